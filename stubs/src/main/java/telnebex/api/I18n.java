// Stand-in for the data server's client library (telnebex.api.I18n).
package telnebex.api;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The languages accepted by the current request, bound to the current thread.
 */
public class I18n {

	private static final Locale FALLBACK = Locale.ENGLISH;

	private static final ThreadLocal<Locale[]> ACCEPTED = new ThreadLocal<Locale[]>();

	/**
	 * The accepted locales of the current thread, most wanted first; the fallback locale when
	 * none are set.
	 */
	public static Locale[] getAcceptedLocales() {
		Locale[] locales = ACCEPTED.get();
		if (locales == null || locales.length == 0) {
			return new Locale[] {FALLBACK};
		}
		return locales;
	}

	public static void setAcceptedLocales(Locale[] locales) {
		if (locales == null) {
			ACCEPTED.remove();
		} else {
			ACCEPTED.set(locales);
		}
	}

	public static void setAcceptedLocalesFromRequest(HttpServletRequest request) {
		setAcceptedLocales(getLocales(request));
	}

	public static Locale getSessionFallBackLocale() {
		return FALLBACK;
	}

	/**
	 * The language code of the first accepted locale.
	 */
	public static String getSessionPreferedLanguage() {
		return getAcceptedLocales()[0].getLanguage();
	}

	/**
	 * The locale of a language tag such as "en", "en-GB" or "en_GB".
	 */
	public static Locale findLocale(String tag) {
		if (tag == null) {
			return null;
		}
		String[] parts = tag.trim().split("[-_]");
		if (parts.length == 1) {
			return new Locale(parts[0].toLowerCase());
		}
		return new Locale(parts[0].toLowerCase(), parts[1].toUpperCase());
	}

	/**
	 * The locales of a comma-separated list such as "en" or "en,no".
	 */
	public static Locale[] getLocalesFromString(String languages) {
		List<Locale> locales = new ArrayList<Locale>();
		if (languages != null) {
			for (String part : languages.split(",")) {
				String tag = part.trim();
				int q = tag.indexOf(';');
				if (q >= 0) {
					tag = tag.substring(0, q).trim();
				}
				if (tag.length() > 0 && !tag.equals("*")) {
					locales.add(findLocale(tag));
				}
			}
		}
		return locales.toArray(new Locale[locales.size()]);
	}

	/**
	 * The locales of the request's Accept-Language header, most wanted first.
	 */
	public static Locale[] getLocales(HttpServletRequest request) {
		List<Locale> locales = new ArrayList<Locale>();
		Enumeration e = request.getLocales();
		while (e.hasMoreElements()) {
			locales.add((Locale) e.nextElement());
		}
		return locales.toArray(new Locale[locales.size()]);
	}

	/**
	 * The language codes of the request's Accept-Language header, comma-separated, or null
	 * without that header.
	 */
	public static String getRequestLocalesAsString(HttpServletRequest request) {
		if (request.getHeader("Accept-Language") == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Locale locale : getLocales(request)) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(locale.getLanguage());
		}
		return sb.toString();
	}
}
