package telnebex.webclient.common;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.I18n;
import telnebex.util.translation.Translation;
import telnebex.webclient.utils.CompatibilityUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.utils.WebResourceBundle;
import telnebex.webclient.velocity.servlet.Request;

/**
 * A class containing utility methods for accessing translation resources.
 */
public class WebviewTranslation {

    /**
     * Null means not checked yet. The first request computes the value and it is reused for the
     * life of the class.
     */
    private static Boolean isPost350 = null;

    /**
     * Gets the translations for the given bundle name and translations found in
     * the request. If the translation resources could not be build, the default
     * language will be fetched.
     *
     * @param request The HttpServletRequest for getting the translation
     * @param base    The name of the resource bundle
     * @return The translation resources
     */
    private static ResourceBundle getTranslation(HttpServletRequest request, String base) {
        try {
            Locale[] currentLocales = getCurrentLocales(request);
            // An empty locale array is turned into an exception so that the catch below falls back
            // to the default-language bundle. Any other failure takes the same route.
            if (currentLocales.length < 1) {
                throw new Exception("Ouch, no locale found");
            }
            return Translation.getTranslationResources(currentLocales, base);
        } catch (Exception e) {
            // Unlike the path above, this fallback is not guarded, so an exception thrown while
            // loading the default bundle reaches the caller.
            return loadDefaultBundle(base);
        }
    }

    /**
     * This method takes a look at the translation mechanism used in configuration of the webview.
     *
     * @param request the HTTP request
     * @return the locales to use for the request
     * @see #getAvailableLanguages()
     */
    private static Locale[] getCurrentLocales(HttpServletRequest request) {
        if (isPost350 == null) {
            isPost350 = CompatibilityUtils.hasStudy4();
        }

        // Use new API if post 350.
        if (isPost350) {
            // On this path the request object is not read, so a "language" request parameter has
            // no effect here.
            if (WebProperties.getInstance(false).useAcceptLanguage()) {
                return I18n.getAcceptedLocales();
            }
            // Fallback on old behaviour and just always return the default language.
            return new Locale[]{new Locale(WebProperties.getInstance(false).getDefaultFallBackLanguage())};
        }

        // Pre 350 methods
        if (WebProperties.getInstance(false).useAcceptLanguage()) {
            return getLocales(request);
        }
        // Fallback on old behaviour and just always return the default language.
        return new Locale[]{new Locale(WebProperties.getInstance(false).getDefaultFallBackLanguage())};
    }


    /**
     * Gets the Locales from the "language" request parameter, or else from the accept language of the request.
     */
    @Deprecated
    public static Locale[] getLocales(HttpServletRequest request) {
        Locale[] locale;
        // An explicit "language" parameter wins over the browser header and yields exactly one
        // locale.
        String language = request.getParameter("language");
        if (language != null) {
            locale = new Locale[]{new Locale(language)};
        } else {
            Enumeration children = request.getLocales();
            List<Locale> locales = new LinkedList<Locale>();
            while (children.hasMoreElements()) {
                Locale locale1 = (Locale) children.nextElement();
                locales.add(locale1);
            }
            locale = locales.toArray(new Locale[0]);
            String header = request.getHeader("accept-language");
            // With no Accept-Language header, the servlet API's getLocales() returns just the
            // server default locale. That result is replaced here so that the configured fallback
            // language comes first.
            if (header == null || header.length() == 0) {
                // the client sent nothing in the accept-language header
                // we default on fallback language and system default locale
                Locale fallbackLocale = new Locale(WebProperties.getInstance(false).getDefaultFallBackLanguage());
                Locale systemDefault = Locale.getDefault();
                locale = new Locale[]{fallbackLocale, systemDefault};
            }
        }
        return locale;
    }

    /**
     * Loads the default translation resources (ie the default language resource bundle).
     *
     * @param base Used for loading the right file amongst teh resources.
     * @return The default translation file.
     */
    private static ResourceBundle loadDefaultBundle(String base) {
        return Translation.getTranslationResources(new Locale[]{new Locale(WebProperties.getInstance(false).getDefaultFallBackLanguage())}, base);
    }

    /**
     * Gets the translation based on the data in the current request.
     *
     * @return A ResourceBundle that contains the package's translated resources
     * @throws IllegalStateException No HttpServletRequest is bound to this thread
     */
    public static ResourceBundle getTranslation() {
        HttpServletRequest request = Request.get();
        if (request == null)
            throw new IllegalStateException(
                    "There is no HttpServletRequest bound to this thread");

        // There are at most two bundles, added in a fixed order: the common messages first, then
        // the optional custom ones.
        List<ResourceBundle> bundles = new ArrayList<ResourceBundle>(2);
        try {
            ResourceBundle common = getTranslation(request, "telnebex/webclient/translation/messages");
            bundles.add(common);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ResourceBundle custom = getTranslation(request, "telnebex/webclient/translation/custom");
            if (custom != null) {
                bundles.add(custom);
            }
        } catch (Exception e) {
            // Custom translations are optional, so this is not an error.
        }

        return new WebResourceBundle(bundles);
    }

    /**
     * Gets the translation list for this webview instance, merging the list
     * defined in the webview properties with the list coming from the server.
     *
     * @return A Map that has the language code as keys and the language name as
     *         values, sorted by language code
     */
    public static Map<String, String> getAvailableLanguages() {
        HttpServletRequest request = Request.get();
        if (request == null)
            throw new IllegalStateException(
                    "There is no HttpServletRequest bound to this thread");

        ArrayList<String> availableLanguages = new ArrayList<String>();

        //read languages from properties
        String webViewTranslationList = WebProperties.getInstance(false).getAvailableLanguages();
        // Entries are split on commas only and are not trimmed, so the configured list must be
        // written without spaces, e.g. "en,fr,nn".
        StringTokenizer languageTokenizer = new StringTokenizer(webViewTranslationList, ",");
        while (languageTokenizer.hasMoreTokens()) {
            String webviewTranslation = languageTokenizer.nextToken();
            // Nynorsk aliases are folded to "nn", so "no_no_ny" and "nn" in the list produce one
            // entry instead of two.
            if (isLanguageNewNorwegian(webviewTranslation)) webviewTranslation = "nn";
            Locale l = new Locale(webviewTranslation);
            if (!availableLanguages.contains(l.getLanguage()))
                availableLanguages.add(l.getLanguage());
        }

        //read languages from server
        ArrayList<String> serverLanguages = URLUtils.getAvailableLanguages();

        //merge language lists
        //to make this working, the language has to be spelled correctly in the server config file !
        for (String serverLang : serverLanguages) {
            // Server codes are not passed through Locale as the configured ones are, so they must
            // already be exactly in the form used above.
            if (isLanguageNewNorwegian(serverLang)) serverLang = "nn";
            if (!availableLanguages.contains(serverLang)) availableLanguages.add(serverLang);
        }

        // Sorting by code fixes the order, and the LinkedHashMap keeps it for whoever iterates the
        // result.
        Collections.sort(availableLanguages);
        Map<String, String> languageList = new LinkedHashMap<String, String>(availableLanguages.size());
        for (String language : availableLanguages) {
            Locale l = new Locale(language);
            // The name is given in its own language. For a code Java does not know, the code
            // itself comes back, e.g. "xx" becomes "Xx" after capitalising. An empty display name
            // would make charAt(0) throw.
            String displayLanguage = l.getDisplayName(l);
            //set first letter to uppercase
            char firstLetter = displayLanguage.charAt(0);
            firstLetter = Character.toUpperCase(firstLetter);
            displayLanguage = firstLetter + displayLanguage.substring(1);
            languageList.put(language, displayLanguage);
        }

        return languageList;
    }

    /**
     * Gets the RFC language code (ie the codes from the "accepted-language" header), for the specified request. The method will
     * first look for a request parameter called "language" and will use that one if found, ortherwise the method will
     * either use the "accept-language" header needed and if nothing is found there it will use the default fallback language as defined in the
     * configuration file.
     *
     * @param request The HTTP servlet request
     * @return RFC language code
     */
    public static String getRequestRFC(HttpServletRequest request) {
        String locale;
        if (WebProperties.getInstance(false).useAcceptLanguage()) {
            String language = request.getParameter("language");
            if (language != null) {
                locale = language;
            } else {
                // The raw header is returned whole, quality values included, e.g. "fr-CH,
                // fr;q=0.9".
                locale = request.getHeader("accept-language");
                if (locale == null) {
                    locale = "";
                }
            }
        } else {
            locale = WebProperties.getInstance(false).getDefaultFallBackLanguage();
        }

        // This also catches an empty "language" parameter and an empty header, both of which end
        // up at the fallback language.
        if (locale == null || locale.length() == 0) {
            locale = WebProperties.getInstance(false).getDefaultFallBackLanguage();
        }
        return locale;
    }

    public static Locale getRequestedLocale(HttpServletRequest request) {

        return I18n.findLocale(getRequestRFC(request));

    }

    /**
     * Gets the DDI translation based on the data in the current request.
     *
     * @return A ResourceBundle that contains the package's translated resources
     */
    public static ResourceBundle getDDITranslation() {
        // There is no null check here. When no request is bound, the resulting failure is caught
        // inside getTranslation(request, base), and the default-language bundle is used.
        HttpServletRequest request = Request.get();

        List<ResourceBundle> bundles = new ArrayList<ResourceBundle>(2);
        try {
            ResourceBundle common = getTranslation(request, "telnebex/webclient/translation/ddi/alias");
            bundles.add(common);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ResourceBundle custom = getTranslation(request, "telnebex/webclient/translation/ddi/custom");
            if (custom != null) {
                bundles.add(custom);
            }
        } catch (Exception e) {
            // custom translations are optional
        }

        return new WebResourceBundle(bundles);
    }

    /**
     * Substitutes the given parameters into the placeholders of a string.
     *
     * @param string The input string
     * @return The input string with the parameters substituted
     */
    public static String substitute(String string, Object[] parameters, Locale locale) {
        // parameters must not be null. With no parameters, or no "{" in the text, the string is
        // returned untouched and MessageFormat's quote rules never apply. "It's {0}" is returned
        // as is, but formatted it would become "Its {0}".
        if (parameters.length == 0)
            return string;

        if (string.indexOf("{") == -1)
            return string;

        MessageFormat format = new MessageFormat(string, locale);

        return format.format(parameters);
    }

    /**
     * returns true if the l (language parameter) is Norwegian in New Norwegian version
     * otherwise, it returns false
     *
     * @param l language parameter
     * @return boolean true if language is New Norwegian, otherwise false
     */

    public static boolean isLanguageNewNorwegian(String l) {
        // Matching ignores case, so "NN" and "No--Ny" also count. A null argument throws
        // NullPointerException.
        if (l.equalsIgnoreCase("nn")) return true;
        else if (l.equalsIgnoreCase("no_no_ny")) return true;
        else if (l.equalsIgnoreCase("no--ny")) return true;
        else return false;
    }

}
