/*
 * Builds the menu entry that opens category selection for one variable in an inline popup. Unlike
 * the entries that copy the query, getLink rebuilds the parameters from the Matrix through
 * URLUtils.getNameValuePairs, drops openBookmark, and appends subsetmode=subset and subseton set
 * to the variable code, all joined by &amp; for use inside an HTML attribute. The short
 * "choosecatshort" text is the popup title and target window name, while getLabel returns the
 * longer "choosecat" text.
 */
package telnebex.webclient.velocity.menu.dimensionentries;

import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;

public class ChooseCategoryEntry extends MenuEntry {
    
    String popupWindowName = null;
    
    public ChooseCategoryEntry(HttpServletRequest req, TabulateVariable variable, boolean isEnabled, Matrix table) {
        super(req, variable, isEnabled, table);

        // Without a translation bundle the window name stays null, and getOnclick and
        // getExtraAttrs then append the text "null".
        if(this.translation != null){
            this.popupWindowName = this.translation.getString("choosecatshort");
        }
    } 
    
    public String getLabel(){
        return this.translation.getString("choosecat");
    }
    
    public String getLink(){    
        
        if(!this.enabled){
            return "#";
        }
        StringBuffer link = new StringBuffer();
        link.append(ServletUtils.getServletUrlPrefix(this.request, null));
        link.append("?");        
        Map<String, String[]> pairs = URLUtils.getNameValuePairs(this.table);
        Map<String, String> remove = new Hashtable<String, String>();
        // openBookmark is the only parameter dropped from the copied pairs.
        remove.put("openBookmark", "");
        // The last flag escapes the pair separators as &amp;, matching the separators appended
        // below.
        link.append(URLUtils.getStringOfMap(pairs, remove, new Hashtable<String, String>(), true, true));
        link.append("&amp;");
        link.append(HTMLUtils.encode("subsetmode"));
        link.append("=");
        link.append(HTMLUtils.encode("subset"));
        link.append("&amp;");
        link.append(HTMLUtils.encode("subseton"));
        link.append("=");
        link.append(HTMLUtils.encode(this.variable.getCode()));                
        return link.toString();
    }
    
    public String getOnclick(){
        StringBuffer link = new StringBuffer();
        // Plain single quotes here give onclick="return inlinePopup(this, 'title')".
        link.append(" onclick=\"return inlinePopup(this, '");
        link.append(this.popupWindowName);
        link.append("')\" ");
        return link.toString();    	
    }
    
    public String getExtraAttrs(){
        StringBuffer link = new StringBuffer();
        link.append(" target=\"");
        link.append(this.popupWindowName);
        link.append("\" ");
        return link.toString();    	
    }
    
}
