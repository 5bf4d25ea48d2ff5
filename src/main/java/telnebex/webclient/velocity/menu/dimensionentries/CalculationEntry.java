/*
 * Builds a menu entry that opens a calculation form for one variable in an inline popup. The
 * constructor looks up the translated name for "cal." plus the type once; that text is both the
 * popup title in getOnclick and the target window in getExtraAttrs, while getLabel looks it up
 * again and adds an ellipsis entity. getLink writes an &amp;-separated URL that repeats the
 * current query and adds insertmode=insertgroup, togroup with the variable code and calType with
 * the type.
 */
package telnebex.webclient.velocity.menu.dimensionentries;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;

public class CalculationEntry extends MenuEntry {
    
    /**
     * Translated operation name, used both as the inlinePopup title and as the target window name.
     */
    String popupWindowName = "";
    String type;
    
    public CalculationEntry(HttpServletRequest req, TabulateVariable variable, boolean isEnabled, Matrix table, String type) {
        super(req, variable, isEnabled, table);
        this.type = type;
        this.popupWindowName = this.translation.getString("cal." + type);        
    }
    
    /**
     * Translated label (name) of the operation
     */
    public String getLabel(){
        return this.translation.getString("cal." + type) + "&hellip;";
    }
    
    public String getLink(){
        // A disabled entry links to "#" and gets none of the calculation parameters.
        if(!this.enabled){
            return "#";
        }
        StringBuffer link = new StringBuffer();
        link.append(ServletUtils.getServletUrlPrefix(this.request, null));
        link.append("?");        
        // The raw query string is only tested for null; the text appended comes from
        // URLUtils.excludeQueryParameter with openBookmark left out.
        String query = this.request.getQueryString();
        if(query != null){
            query = URLUtils.excludeQueryParameter(new String[] {"openBookmark"});
        }
        else{
            query = "";
        }
        link.append(query);
        link.append("&amp;");
        link.append(HTMLUtils.encode("insertmode"));
        link.append("=");
        link.append(HTMLUtils.encode("insertgroup"));
        link.append("&amp;");
        link.append(HTMLUtils.encode("togroup"));
        link.append("=");
        link.append(HTMLUtils.encode(this.variable.getCode()));        
        link.append("&amp;");
        link.append(HTMLUtils.encode("calType")); 
        link.append("=");
        link.append(HTMLUtils.encode(type));             
        return link.toString();
    }
    
    public String getOnclick(){
        StringBuffer link = new StringBuffer();
        // The doubled backslash writes \' into the output, so the title sits between escaped
        // single quotes, unlike ChooseCategoryEntry.
        link.append(" onclick=\"return inlinePopup(this, \\'");
        link.append(this.popupWindowName);
        link.append("\\')\" ");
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
