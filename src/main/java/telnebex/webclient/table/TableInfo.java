package telnebex.webclient.table;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a single class for handling tabulation tables, correlation
 * tables AND regression tables.
 */
public class TableInfo {

    private Log log = LogFactory.getLog(this.getClass());

    /**
     * The request the class uses. Protected so that subclasses
     * can use it too.
     */
    protected HttpServletRequest request;
    
    protected ResourceBundle translation;

    /**
     * Ok, so this constructor is protected since the class only
     * exists in the scope of the subclasses.
     *
     * @param request the current servlet request.
     */
    protected TableInfo(HttpServletRequest request) {
        this.request = request;
        // The translation bundle is fetched once per instance and shared with subclasses for all
        // labels.
        this.translation = WebviewTranslation.getTranslation();
    }


    /**
     * Creates a link to remove a variable with the request parameter
     * key and variable id.
     *
     * @param key The key for the request parameter containing the variable
     * @param var The faster id of the variable to remove.
     * @return The link to use when removing the variable.
     */
    protected String getRemovingLink(String key, String var) {
        // The link is the servlet prefix plus the current query without key, then every value of
        // key except var, HTML-encoded. For indeps=x, y, z and var y the link ends in
        // "&amp;indeps=x&amp;indeps=z". Every value equal to var is dropped.
        StringBuffer link = new StringBuffer();
        link.append(ServletUtils.getServletUrlPrefix(request, null));
        link.append("?");
        link.append(URLUtils.excludeQueryParameter(new String [] {key}));
        String[] vars = request.getParameterValues(key);
        String s;
        // The key must be present in the request, because getParameterValues returns null for an
        // absent key.
        for(int i=0;i<vars.length;i++){
        	s = vars[i];
        	if (!s.equals(var)) {
        		link.append("&amp;");
        		link.append(key);
        		link.append("=");
        		link.append(HTMLUtils.encode(s));

        	}
        }
        return link.toString();
    }

    /**
     * This method is used to see if the requested table has 
     * been specified enough to be be ready for calculation.
     * For the class TableInfo, this implementation returns true. For the class regressioninfo
     * it will differ.
     * @return if all the necessary information for this type of table to be
     * calculated has been specified.
     */
    public boolean getIsComplete() {
    	// A plain table needs no extra selection before it can be calculated.
    	return true;
    }
}
