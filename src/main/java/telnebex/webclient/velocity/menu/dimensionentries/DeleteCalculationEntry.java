package telnebex.webclient.velocity.menu.dimensionentries;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.GroupingTabulateCategory;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;

/**
 * Menu entry that removes a calculated grouping category: its link is the view without the
 * category's group parameter.
 */
public class DeleteCalculationEntry extends MenuEntry
{

    GroupingTabulateCategory groupCat;

    public DeleteCalculationEntry(HttpServletRequest req, GroupingTabulateCategory groupCat, TabulateVariable variable, boolean isEnabled, Matrix table) {
        super(req, variable, isEnabled, table);
        this.groupCat = groupCat;
        
    }

    /**
     * Translated label (name) of the operation
     */
    public String getLabel(){
        return this.translation.getString("group_delete") + " " + HTMLUtils.escapeHtml(this.groupCat.getLabel());
    }
    
    /**
     * The view's request with every group parameter but the one that ends with this category's
     * code, as the edit form's delete sends it.
     */
    public String getLink(){
        StringBuffer link = new StringBuffer();
        link.append(ServletUtils.getServletUrlPrefix(this.request, null));
        link.append("?");
        link.append(URLUtils.excludeQueryParameter(new String[] {"openBookmark", "group"}));
        String[] groups = this.request.getParameterValues("group");
        for (String group : groups != null ? groups : new String[0]) {
            if (!group.endsWith("|" + this.groupCat.getCode())) {
                link.append("&amp;group=").append(HTMLUtils.encode(group));
            }
        }
        return link.toString();
    }
    
    public String getOnclick(){
        StringBuffer link = new StringBuffer();
        link.append(" onclick=\"return deleteGroupingCat(\\'");
        // The code is escaped so that no character of it can end the quoted script string or the
        // attribute.
        link.append(escapeScriptString(this.groupCat.getCode()));
        link.append("\\')\" ");
        return link.toString();     
    }

    /**
     * Writes every character that is not a plain letter, digit, underscore or hyphen
     * as a script unicode escape, in the same quoted form as the surrounding handler.
     */
    private static String escapeScriptString(String value) {
        // A null code passes through, and the handler then receives the text "null".
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
                out.append(c);
            }
            else {
                out.append("\\\\u").append(String.format("%04x", (int) c));
            }
        }
        return out.toString();
    }
}
