package telnebex.webclient.utils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.Protocol;
import telnebex.api.faster.Catalog;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Section;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;

import org.apache.log4j.Logger;

/**
 * Helper methods for jsp's, used to build the url of the right side frame from the request parameters.
 */
public class JSPUtils {

    private static Logger LOGGER = Logger.getLogger(JSPUtils.class);

    /**
     * Return a url for a welcome page (if any exists) or the default page <br/>
     * 
     * @param request servlet request
     * @param response servlet response
     * @param sessionid the session part appended to the page name
     * @return The URL encoded for an iframe based on the presence of request parameters
     * 
     */
    public static String getRightsideURL(HttpServletRequest request, HttpServletResponse response, String sessionid) throws Exception {
        LOGGER.info("Building rightside url");
        StringBuilder url = new StringBuilder();
        // The URL always ends in '?', so each branch below must start with a bare "mode=..." part,
        // and every later part starts with '&'. For example: "rightside.jsp" + sessionid +
        // "?mode=cube&cube=<id>&language=en".
        url.append("rightside.jsp").append(sessionid).append('?');

        String object = request.getParameter("object");

        // There is a possibility that the incoming object is a catalog
        // Then there is a possibility that the object is not encoded but rather is a
        // single item under the context parameter.
        // So if the object isn't here then there is a chance the context
        // has a single parameter in it. If there is then use that.
        if (object == null) {
            object = checkForOtherObjects(request);
        }

        // This runs after the context fallback, so the configured welcome object is used only when
        // neither "object" nor a lone "context" was found. Bookmark requests keep null and are
        // handled by buildURLForNoObject.
        object = checkForWelcomePage(object, request);

        //
        // Build the url to get to the right side frame using the supplied context
        // If context is present pass this along to the right side if a search
        // has been done.
        if (object != null) {
            buildURLForObject(url, object, request);
        } else {
            buildURLForNoObject(url, request);
        }

        // This only tests whether the parameter name is present, so an empty context is still
        // passed on.
        if (requestHasContext(request)) {
            url.append("&context=").append(HTMLUtils.encode(request.getParameter("context")));
        }

        // When both "referer" and "search" are given, "referer" wins. Both are sent on as
        // "referer".
        String searchresult = request.getParameter("referer");

        if (searchresult == null) {
            searchresult = request.getParameter("search");
        }

        if (searchresult != null) {
            url.append("&referer=").append(HTMLUtils.encode(searchresult));
        }

        addWelcomePage(url, request);

        return url.toString();
    }

    private static String checkForOtherObjects(HttpServletRequest request) {
        String object = request.getParameter("context");
        int numObjs = (request.getParameterValues("object") != null ? request.getParameterValues("object").length : 0);
        int numCont = (request.getParameterValues("context") != null ? request.getParameterValues("context").length : 0);
        // The "context" value is taken as the object only when every parameter name in the request
        // is "object" or "context". For example, ?context=X gives a map size of 1 against a count
        // of 1, so X is used. ?context=X&language=en gives 2 against 1, so the result is null.
        // Repeated values also fail, because the map counts names while the counts here count
        // values: context=A&context=B gives 1 against 2.
        if (request.getParameterMap().size() != numObjs + numCont) {
            // We have too many other params - the object we think is here
            // isn't so default it back to null
            object = null;
        }
        return object;
    }

    private static String checkForWelcomePage(String object, HttpServletRequest request) {
        if (object == null && !URLUtils.isBookMarkRequest(request)) {
            // If there is no object then go to the welcome page.
            object = WebProperties.getInstance(true).getWelcomePageObject();
        }
        return object;
    }

    private static void buildURLForObject(StringBuilder url, String object, HttpServletRequest request) throws Exception {
        RDFObject currentobject = null;

        try {
            // Any retrieval failure is swallowed. A null object fails every instanceof test below
            // and falls through to the default documentation page.
            currentobject = (RDFObject) Protocol.getDB().retrieve(URLUtils.getInternalUrl(object));
        } catch (Exception e) {
            // currentobject stays null if the retrieval fails
        }
        // The first matching type wins. Both the faster and the plain API catalog types lead to
        // the catalog page.
        if (currentobject instanceof Variable) {
            addVariableToUrl(url, currentobject);
        } else if (currentobject instanceof Section) {
            addSectionToUrl(url, currentobject);
        } else if (currentobject instanceof Cube) {
            addCubeToUrl(url, currentobject);
        } else if (currentobject instanceof Study) {
            addStudyToUrl(url, currentobject);
        } else if (currentobject instanceof Catalog || currentobject instanceof telnebex.api.Catalog) {
            addCatalogToUrl(url, currentobject);
        } else {
            addDefaultToUrl(url);
        }

        // The language is appended after the mode part for every object type, including the
        // default.
        addLanguageToUrl(url, request);
    }

    private static void addVariableToUrl(StringBuilder url, RDFObject currentobject) {
        String currentStudyID = HTMLUtils.getIPAddressFromHostName(((Variable) currentobject).getStudy().getID());
        String currentobjectID = HTMLUtils.getIPAddressFromHostName(currentobject.getID());
        url.append("mode=documentation").append("&submode=variable").append("&study=").append(currentStudyID).append("&variable=")
                .append(currentobjectID);
    }

    private static void addSectionToUrl(StringBuilder url, RDFObject currentobject) {
        String currentobjectID = HTMLUtils.getIPAddressFromHostName(currentobject.getID());
        url.append("mode=documentation").append("&submode=section").append("&section=").append(currentobjectID);
    }

    private static void addCubeToUrl(StringBuilder url, RDFObject currentobject) {
        String currentobjectID = HTMLUtils.getIPAddressFromHostName(currentobject.getID());
        url.append("mode=cube").append("&cube=").append(currentobjectID);
    }

    private static void addStudyToUrl(StringBuilder url, RDFObject currentobject) throws Exception {
        String currentobjectID = HTMLUtils.getIPAddressFromHostName(currentobject.getID());
        Study study = (Study) currentobject;
        // A study with at least one cube opens its first cube instead of its abstract.
        if (study.getNumCubes().intValue() > 0) {
            Cube cube = (Cube) study.getCubes().get(0);
            String currentCubeID = HTMLUtils.getIPAddressFromHostName(cube.getID());
            url.append("mode=cube").append("&cube=").append(currentCubeID);
        } else {
            url.append("mode=documentation").append("&submode=abstract").append("&study=").append(currentobjectID);
        }
    }

    private static void addCatalogToUrl(StringBuilder url, RDFObject currentobject) {
        String currentobjectID = HTMLUtils.getIPAddressFromHostName(currentobject.getID());
        url.append("mode=documentation").append("&submode=catalog").append("&catalog=").append(currentobjectID);
    }

    private static void addDefaultToUrl(StringBuilder url) {
        url.append("mode=documentation").append("&submode=default");
    }

    private static void addLanguageToUrl(StringBuilder url, HttpServletRequest request) {
        String language = request.getParameter("language");
        if (language != null) {
            url.append("&language=").append(HTMLUtils.encode(language));
        }
    }

    private static void buildURLForNoObject(StringBuilder url, HttpServletRequest request) {
        LOGGER.info("No object - show default stuff");

        // Remove query parameters that we won't need. 
        // This will prevent the rightside screen from going into a loop when rightside.jsp and index.jsp screens
        // are reloaded by the welcome page.
        String rightside = URLUtils.excludeQueryParameter(new String[] { "top", "onaccess", "_opID", "context" });

        if (requestIsNotABookmark(request, rightside)) {
            // There isn't one so go to default
            StringBuilder language = new StringBuilder();
            if (request.getParameter("language") != null) {
                language.append("&language=").append(HTMLUtils.encode(request.getParameter("language")));
            }

            url.append("mode=documentation").append("&submode=default").append(language);
        } else {
            // We have some params so use these we're probably here cause
            // we hit a bookmark 'doc'
            url.append(rightside);
        }
    }

    private static boolean requestIsNotABookmark(HttpServletRequest request, String rightsideUrl) {
        // A request whose only parameter is "language" is treated as not a bookmark, as is an
        // empty or null remaining query.
        return (request.getParameterMap().size() == 1 && request.getParameter("language") != null) || rightsideUrl == null
                || rightsideUrl.length() == 0;
    }

    private static boolean requestHasContext(HttpServletRequest request) {
        return request.getParameterMap().containsKey("context");
    }

    private static void addWelcomePage(StringBuilder url, HttpServletRequest request) {
        String welcomePageUri = WebProperties.getInstance(true).getWelcomePageUri();
        // A configured welcome page URI takes precedence over the translated
        // "localised_welcome_page". Neither one is added for bookmark requests.
        if (welcomePageUri != null && !URLUtils.isBookMarkRequest(request)) {
            url.append("&welcomepageuri=").append(welcomePageUri);
        } else if (welcomePageUri == null && WebviewTranslation.getTranslation().containsKey("localised_welcome_page")
                && !URLUtils.isBookMarkRequest(request)) {

            String localisedWelcomeURI = WebviewTranslation.getTranslation().getString("localised_welcome_page");
            if (localisedWelcomeURI != null) {
                url.append("&welcomepageuri=").append(localisedWelcomeURI);
            }
        }
    }

}
