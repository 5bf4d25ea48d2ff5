package telnebex.webclient.velocity.menu.dimensionentries;

import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TabulateVariable;

/**
 * Menu entry for inserting groups into a Variable
 */
public class TopGroupingMenu extends MenuEntry {

	/**
	 * Constructor
	 * @param variable Variable on which the group is to be inserted
	 * @param enabled Whether the menu is enabled
	 * @param table TabulateMatrix of the underlying data
	 */
	public TopGroupingMenu(HttpServletRequest req, TabulateVariable variable, boolean enabled, Matrix table) {
		super(req, variable, enabled, table);
        // The children are rendered on demand through createMenu.
        this.wantDynamicSubmenu = true;
	}

	/**
	 * @see MenuEntry#getLabel()
	 */
	@Override
	public String getLabel() {
		return (translation.getString("insertgroup"));
	}

	/**
	 * @see MenuEntry#getExtraAttrs()
	 */
	@Override
	public String getExtraAttrs() {
        // Hover key is "aX" plus the code, e.g. "aXdynV1".
        return " onmouseover=\"insertTopMenu(this,'aX" + getCode() + "'); \" onmouseout=\"removeMenu('aX" + getCode() + "');\" onclick=\"setJustOpened(true);\"";
    }

	/**
	 * @see MenuEntry#getCode()
	 */
	@Override
	public String getCode() {
		// The "dyn" prefix keeps this code apart from the "calc" code of the calculation menu.
		return "dyn" + variable.getCode();
	}

    /**
     * Unlike TopCalculationMenu, labels are inserted as returned, neither shortened nor escaped
     * here.
     */
    public void createMenu(LinkedHashMap<String, String> list){
        List<MenuEntry> children = getChildren();
        StringBuilder html = new StringBuilder();
        for(MenuEntry child : children){
            html.append
                    ("<li>" +
                    "<a " + child.getOnclick() +
                    "href=\"" +
                    child.getLink() +
                    "\">" +
                    child.getLabel() + "</a>");
        }
        list.put(this.getCode(), html.toString());
    }
}
