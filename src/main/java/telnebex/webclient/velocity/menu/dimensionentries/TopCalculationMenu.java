/*
 * Top-level calculation menu for a variable. Its code is "calc" plus the variable code, and
 * getExtraAttrs binds hover and click handlers to "aX" plus that code. createMenu renders every
 * child as a list item with its onclick, link and label, and stores the markup in the map under
 * the same code.
 */
package telnebex.webclient.velocity.menu.dimensionentries;

import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.HTMLUtils;

/**
 * Top level menu for calculations on a variable.
 */
public class TopCalculationMenu extends MenuEntry {

    public TopCalculationMenu(HttpServletRequest req, TabulateVariable variable, boolean enabled, Matrix table){
        super(req, variable, enabled, table);
        this.wantDynamicSubmenu = true;

    }


	/**
	 * @see MenuEntry#getLabel()
	 */
	@Override
	public String getLabel() {
		return (translation.getString("group"));
	}

    /**
     * @see MenuEntry#getExtraAttrs()
     */
    @Override
    public String getExtraAttrs() {
        return " onmouseover=\"insertTopMenu(this,\'aX" + this.getCode() + "\'); \""
                + " onmouseout=\"removeMenu('aX" + this.getCode() + "')\""
                + "  onclick=\"setJustOpened(true);\"";
    }

     /**
     * @see MenuEntry#getCode()
     */
    @Override
    public String getCode() {
        return "calc" + variable.getCode();
    }


    public void createMenu(LinkedHashMap<String, String> list){
        List<MenuEntry> children = getChildren();
        StringBuilder html = new StringBuilder();
        for(MenuEntry calcChild : children){
            // Each label is shortened first and escaped afterwards, so the length limit counts
            // unescaped characters.
            int ellipsisize = WebProperties.getInstance(true).ellipsisizeMenus();
            String label = (ellipsisize >0 ? HTMLUtils.ellipsisize(calcChild.getLabel(),ellipsisize,true) : calcChild.getLabel());
            label = HTMLUtils.escapeHtml(label);
            html.append(
                    "<li>" +
                    "<a " + calcChild.getOnclick() +
                    "href=\"" +
                    calcChild.getLink() +
                    "\">" +
                    label + "</a>");
        }
        // Example: variable AGE is stored under the key "calcAGE".
        list.put(this.getCode(), html.toString());
    }
}
