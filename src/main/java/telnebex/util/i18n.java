package telnebex.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The client's own labels (axis names, level names, table row labels), read from the bundle
 * telnebex/util/i18n.properties. It is set up once with a locale and then used statically.
 */
public class i18n {

	private static final String BUNDLE_NAME = "telnebex.util.i18n";

	private static Log log = LogFactory.getLog(i18n.class);

	private static ResourceBundle bundle;

	/**
	 * Loads the labels for the given locale; later getString calls use them.
	 */
	public i18n(Locale locale) {
		load(locale);
	}

	/**
	 * Looks up a label. The bundle of the default locale is loaded on first use if no i18n was
	 * created yet.
	 *
	 * @return the label, or the key itself when the bundle has no such key
	 */
	public static String getString(String key) {
		ResourceBundle b = bundle;
		if (b == null)
			b = load(Locale.getDefault());
		if (b == null)
			return key;
		try {
			return b.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	private static synchronized ResourceBundle load(Locale locale) {
		try {
			// Only properties files: the bundle shares its name with this class, which is no bundle.
			bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale, i18n.class.getClassLoader(),
					ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
		} catch (MissingResourceException e) {
			log.error("No label bundle " + BUNDLE_NAME + " found: " + e.getMessage());
		}
		return bundle;
	}
}
