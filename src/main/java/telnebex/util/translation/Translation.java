package telnebex.util.translation;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import telnebex.api.I18n;

import org.apache.log4j.Logger;

/**
 * Invokes the translation services of the NES API
 *
 */
public class Translation {
    /**
     * Common messages resource bundle
     */
    public static final String MESSAGES = "common/messages";

    /**
     * Common alias values
     */
    public static final String ALIAS = "common/alias";

    /**
     * Server specific customized messages resource bundle
     */
    public static final String SERVER_CUSTOM_MESSAGES = "server/custom";

    /**
     * Server specific messages resource bundle
     */
    public static final String SERVER_MESSAGES = "server/messages";

    private static Logger logger = Logger.getLogger(Translation.class);

    /**
     * Translates a Keys constant to the local language
     *
     * @param code - the unique identifier
     * @return the string translation, or the key if the translation could not be retrieved
     */
    public static String translate(int code) {
        // Always looks the key up in the MESSAGES table.
        return translate(Keys.getKeyString(code), MESSAGES);
    }

    /**
     * Translates a Keys constant and adds the given parameters to the translation
     *
     * @param code       - the unique identifier
     * @param parameters - A list of parameters for the message format
     * @return the string translation, or the key if the translation could not be retrieved
     */
    public static String translate(int code, Object[] parameters) {
        return translate(Keys.getKeyString(code), parameters, MESSAGES);
    }

    /**
     * Gets the translation of a parameterless key
     *
     * @param label (in English)
     * @param table - the resource table to use, see constants in Translation
     * @return the string translation, or the key if the translation could not be retrieved
     */
    public static String translate(String label, String table) {
        try {
            // Any failure, such as a missing key or no bundle found, is logged and the
            // untranslated label is returned.
            return getTranslation(I18n.getAcceptedLocales(), table).getString(label);
        }
        catch (Exception e) {
            logger.error(e, e);
            return label;
        }
    }

    /**
     * Gets the translation of a parameterized key
     *
     * @param label      (in English)
     * @param parameters - A list of parameters for the message format
     * @return the string translation, or the key if the translation could not be retrieved.
     */
    public static String translate(String label, Object[] parameters) {
        return translate(label, parameters, MESSAGES);
    }

    /**
     * Gets the translation of a specified number of parameters
     *
     * @param label      - The key to the translation
     * @param parameters - the list of parameters to match against, starting from the index 0 i.e {prm1, prm, prm3.}
     * @param table      - the resource table to use, see constants in Translation
     * @return the string translation , or the key if the translation could not be retrieved
     */
    private static String translate(String label, Object[] parameters, String table) {
        if (parameters.length == 0) return translate(label, table);

        String template = translate(label, table);
        // Templates without braces skip MessageFormat, so single quotes in them are kept as
        // written rather than read as escapes.
        if (template.indexOf("{") == -1) return template;

        // Formats with the locale of the bundle actually found, so number and date formats match
        // the translation's language.
        ResourceBundle bundle = getTranslation(I18n.getAcceptedLocales(), table);
        if (bundle == null) return template;
        Locale locale = bundle.getLocale();
        MessageFormat format = new MessageFormat(template, locale);
        return format.format(parameters);
    }

    /**
     * Returns the ResourceBundle for the candidate locales.
     *
     * @param locale - Array of candidate locales
     * @param table  - the resource table to use, see constants in Translation
     * @return A ResourceBundle object, or NULL if none was found
     */
    private static ResourceBundle getTranslation(Locale[] locale, String table) {
        // We look for a ResourceBundle from the local language
        try {
            // The session fallback locale is tried when this call returns null or throws.
            ResourceBundle rb = getTranslationResources(locale, table);
            if (rb == null) rb = getTranslationResources(new Locale[] {I18n.getSessionFallBackLocale()}, table);
            return rb;
        }
        // If we failed to retrieve a valid resource bundle
        // for the given locale, or/and table name, we fall back to default
        // language found in the session's variable
        catch (Exception e) {
            return getTranslationResources(new Locale[] {I18n.getSessionFallBackLocale()}, table);
        }
    }

    /**
     * Wraps the ResourceBundle.getBundle() call to retrieve one of locale[]
     * <br>A bundle whose language matches the candidate locale is preferred;
     * otherwise the first bundle found is used.
     *
     * @param locale         - Array of candidate locales
     * @param resourceBundle - the resource table to use, see constants in Translation
     * @return The ResourceBundle retrieved for one of the candidate locale, NULL otherwise
     */
    public static ResourceBundle getTranslationResources(Locale[] locale, String resourceBundle) {
        ResourceBundle retVal = null;

        for (int i = 0; i < locale.length; i++) {
            try {
                // Uses the current thread's context class loader to locate the bundle files.
                ResourceBundle rb = ResourceBundle.getBundle(resourceBundle, locale[i], Thread.currentThread().getContextClassLoader());
                // getBundle may return a bundle for another locale, or the base bundle, when
                // nothing matches. Only a bundle whose language matches the candidate is returned
                // at once.
                if (locale[i].getLanguage().equalsIgnoreCase(rb.getLocale().getLanguage())) {
                    return rb;
                }
                else {
                    // Otherwise the first bundle found is kept in case no candidate matches, e.g.
                    // candidates [fr, en] with only an en bundle return the en bundle.
                    if (retVal == null) {
                        retVal = rb;
                    }
                }
            }
            catch (Exception e) {
                // A locale with no loadable bundle is skipped, not fatal.
                continue;
            }
        }
        // Null when no candidate locale produced a bundle.
        return retVal;
    }

    /**
     * Gets the ResourceBundle for the current locale(s)
     *
     * @param resName - the resource table to use, see constants in Translation
     * @return The ResourceBundle for the current locale, or NULL is any error occurs
     */
    public static ResourceBundle getResourceBundle(String resName) {
        return getTranslationResources(I18n.getAcceptedLocales(), resName);
    }
}
