/*
 * Builds the top-level "slices" menu entry for a table and renders its submenu as an HTML
 * fragment. The link is a fallback for browsers without JavaScript, rebuilt from the table's URL
 * parameters. The mouse handlers open and close the menu by an id derived from the code.
 * createMenu writes one list item per child into a map keyed by this entry's code. Children that
 * have their own children get an empty hidden list, and their submenus are added to the same map
 * through getSliceMenu.
 */
package telnebex.webclient.velocity.menu.dimensionentries;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.Matrix;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.servlet.Translation;

public class TopSliceMenu extends ManualMenuEntry {

	protected ResourceBundle translation = Translation.get();
	protected String code;

	public TopSliceMenu(HttpServletRequest request, String code, Matrix table) {
		super(request, null);
		this.code = code;
		this.table = table;
		wantDynamicSubmenu = true;
	}
	
	public String getLabel() {
		return translation.getString("slices");
	}
	
	public String getLink() {
		// A disabled entry links to "#", so the page does not navigate.
		if(!enabled) {
			return "#";
		} else {
			Map<String, String[]> pairs = URLUtils.getNameValuePairs(table);
			Map<String, String> remove = new Hashtable<String, String>();

			// nojs and openBookmark are passed in the removal map, and nojs is then appended
			// explicitly as true, so the link always ends with nojs=true.
			remove.put("nojs", ""); // remove nojs parameter
			remove.put("openBookmark", "");

			StringBuffer link = new StringBuffer();
			link.append(ServletUtils.getServletUrlPrefix(request, null));
			link.append("?");
			link.append(URLUtils.getStringOfMap(pairs, remove, new Hashtable<String, String>(), true, true));
			// The separator is the HTML-escaped ampersand because the link is written into an HTML
			// attribute; TypeMenuEntry uses a plain "&" instead.
			link.append("&amp;");
			link.append(HTMLUtils.encode("nojs"));
			link.append("=");
			link.append(HTMLUtils.encode("true"));
			return link.toString();
		}
	}

	public String getCode() {
		return code;
	}
	
	public String getExtraAttrs() {
		// The menu id is "aX" followed by the code, so code "7" gives 'aX7' in both the mouseover
		// and mouseout handlers.
		return " onmouseover=\"insertTopMenu(this,'aX"+getCode()+"'); \"" + " onmouseout=\"removeMenu('aX"+getCode()+"')\"" + "  onclick=\"setJustOpened(true);\"";
	}
	
	public String getOnclick() {
		// Returning false cancels the href, so a click does not follow the nojs link when scripts
		// run.
		return " onclick=\"return false\" ";
	}
	
	public void createMenu(LinkedHashMap<String,String> list) {	
		// A positive value truncates labels to that many characters; zero or less keeps full
		// labels.
		final int ellipsisize = WebProperties.getInstance(true).ellipsisizeTopSliceMenus();
		// Nothing is put into the map when there are no children or the entry is disabled.
		if(hasChildren() && enabled) {
			StringBuffer html = new StringBuffer();
			List<MenuEntry> children = getChildren();
			for(MenuEntry child : children) {

				// is this a separator?
				
				SliceMenuEntry sliceChild = null;
				String label = null;
				// A child with no children that is not enabled is treated as a separator, and only
				// a SeparatorEntry gets a label there. Every other child must be a SliceMenuEntry,
				// or the cast throws ClassCastException.
				if(!child.hasChildren() && !child.isEnabled()) {
					if(child instanceof SeparatorEntry) {
						label = child.getLabel();
					}
				} else {
					sliceChild = (SliceMenuEntry)child;
					label = (ellipsisize>0)?HTMLUtils.ellipsisize(sliceChild.getLabel(),ellipsisize,true):sliceChild.getLabel();
					// Escaping after truncation means the length limit counts raw characters and
					// never cuts an entity in half.
					label = HTMLUtils.escapeHtml(label); 
				}
				
				if(child.hasChildren()) {
					html.append("<li class=\"parentmenu\" ");
					html.append(sliceChild.getExtraAttrs());
					html.append(">");
				} else {
					html.append("<li>");
				}
				if(child.isEnabled()) {
					html.append("<a ");
					html.append(sliceChild.getClasses());
					html.append(" ");
					html.append(sliceChild.getOnclick());
					// The title compares the escaped label with the raw one, so a label such as
					// "A&B" also gets a title even when it was not shortened.
					if(ellipsisize>0 && !label.equals(sliceChild.getLabel())) html.append(" title=\""+HTMLUtils.escapeHtml(sliceChild.getLabel())+"\"");
					html.append(" href=\"");
					html.append(sliceChild.getJSLink());
					html.append("\">");
					html.append(label);
					html.append("</a>");					
				} else {
					// Disabled children, separators included, are rendered as a span with no link.
					html.append("<span ");
					html.append(child.getClasses());
					html.append(">");
					html.append(label);
					html.append("</span>");
				}
				if(child.hasChildren()) {
					// The hidden list's id is "menuX" plus the slice id, and getSliceMenu adds
					// that child's fragment to the same map.
					html.append("<ul id=\"menuX"+sliceChild.getSliceId()+"\" style=\"display: none\"></ul>");
					html.append("</li>");
					sliceChild.getSliceMenu(list);
				} else {
					html.append("</li>");
				}
			}
			// Any earlier fragment stored under the same code is replaced.
			list.put(getCode(),html.toString());
		}
	}
	
}
