/*
 * Wraps a request so that parameter values, the parameter map and single headers come back with
 * angle brackets, quotes and parentheses replaced by HTML character references. Every accessor
 * goes through filterCrossSiteScripting, which passes null through unchanged.
 */
package telnebex.webclient.filters;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class CrossSiteScriptingRequestWrapper
    extends HttpServletRequestWrapper {

    public CrossSiteScriptingRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public String[] getParameterValues(String parameter) {
        String[] parametervalues = super.getParameterValues(parameter);
        if (parametervalues == null) {
            return null;
        }
        int len = parametervalues.length;
        String[] safevalues = new String[len];
        for (int i = 0; i < len; i++)
            safevalues[i] = filterCrossSiteScripting(parametervalues[i]);
        return safevalues;
    }

    public String getParameter(String parameter) {
        return filterCrossSiteScripting(super.getParameter(parameter));
    }

    /**
     * Builds a new map from getParameterValues for each key, so map values are escaped the same
     * way and the underlying map is not modified.
     */
    public Map getParameterMap() {
        Map unsafemap = super.getParameterMap();
        Iterator iterator = unsafemap.keySet().iterator();
        HashMap<String, String[]> safemap = new HashMap<String, String[]>();
        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            safemap.put(key,getParameterValues(key));
        }
        return safemap;
    }

    public String getHeader(String name) {
        return filterCrossSiteScripting(super.getHeader(name));
    }

    private String filterCrossSiteScripting(String unsafestr) {
        if (unsafestr == null) {
            return null;
        }
        // Ampersands are left as they are, so text already holding an entity keeps it; e.g. <a
        // href='x'> becomes &lt;a href=&#x27;x&#x27;&gt;.
        unsafestr = unsafestr.replaceAll("<","&lt;").replaceAll(">","&gt;");
        unsafestr = unsafestr.replaceAll("'","&#x27;");
        unsafestr = unsafestr.replaceAll("\"","&quot;");
        // The parentheses are escaped with backslashes because replaceAll reads its first argument
        // as a regular expression.
        unsafestr = unsafestr.replaceAll("\\(","&#40;").replaceAll("\\)",
            "&#41;");
        return unsafestr;
    }

}
