/*
 * Builds the menu entry that opens the form for editing an existing calculated grouping category.
 * getLink repeats the current query and adds insertmode=insertgroup, edit=true, togroup with the
 * variable code and toedit with the category code, joined by &amp; for HTML attributes. getOnclick
 * opens that link in an inline popup titled by getWindowName, which joins the translated edit text
 * with the operation name found through the operator that UrlHelper reads from the category.
 */
package telnebex.webclient.velocity.menu.dimensionentries;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.GroupingTabulateCategory;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.cube.UrlHelper;

public class EditCalculationEntry extends MenuEntry {

    /**
     * The grouping category being edited; its label, code and operator feed the label, the toedit
     * parameter and the window title.
     */
    GroupingTabulateCategory groupCat;
    
    public EditCalculationEntry(HttpServletRequest req, GroupingTabulateCategory groupCat, TabulateVariable variable, boolean isEnabled, Matrix table) {
        super(req, variable, isEnabled, table);
        this.groupCat = groupCat;
    }
    
    /**
     * Title such as "<edit_category> — <operation>", where &#8212; is an em dash. The operation
     * key is "cal." plus the category's operator, the same key scheme that CalculationEntry uses
     * for its type.
     */
    public String getWindowName() {

        UrlHelper helper = new UrlHelper();
        return this.translation.getString("edit_category") + " &#8212; " + this.translation.getString("cal." + helper.getOperator(this.groupCat));
    }
    
    /**
     * Translated label (name) of the operation
     */
    public String getLabel(){
        return this.translation.getString("group_edit") + " " + HTMLUtils.escapeHtml(this.groupCat.getLabel());
    }
    
        
    public String getLink(){    
        // A disabled entry links to "#" only; getOnclick still writes the popup handler.
        if(!this.enabled){
            return "#";
        }
        StringBuffer link = new StringBuffer();
        link.append(ServletUtils.getServletUrlPrefix(this.request, null));
        link.append("?");        
        String query = this.request.getQueryString();
        // Only the null test uses the raw query; the copied parameters come from
        // URLUtils.excludeQueryParameter with openBookmark left out, and a request with no query
        // adds nothing before the first &amp;.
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
        link.append(HTMLUtils.encode("edit"));
        link.append("=");
        link.append(HTMLUtils.encode("true"));
        link.append("&amp;");
        link.append(HTMLUtils.encode("togroup"));
        link.append("=");
        link.append(HTMLUtils.encode(this.variable.getCode()));
        link.append("&amp;");
        link.append(HTMLUtils.encode("toedit"));
        link.append("=");
        link.append(HTMLUtils.encode(this.groupCat.getCode()));                     
        return link.toString();
    }
    
    public String getOnclick(){
        StringBuffer link = new StringBuffer();
        // The \\' sequences put \' around the title in the output, so the markup reads return
        // inlinePopup(this, \'title\').
        link.append(" onclick=\"return inlinePopup(this, \\'");
        link.append(this.getWindowName());
        link.append("\\')\" ");
        return link.toString();     
    }
}
