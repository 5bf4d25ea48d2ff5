/*
 * Menu entry that switches the table's tabular content type. It marks itself selected, with the
 * CSS class selectedType, when the request's current content type equals its own type. Its link
 * repeats the current query and appends the new type.
 */
package telnebex.webclient.velocity.menu.dimensionentries;

import javax.servlet.http.HttpServletRequest;

import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.servlet.Parameters;

public class TypeMenuEntry extends ManualMenuEntry {

	String type;
	
	public TypeMenuEntry(HttpServletRequest request, String label, String type, Parameters param) {
		super(request,label);
		
		this.type = type;
		
		String content = param.getTabularContentType();
		// getTabularContentType must not return null, or this comparison throws.
		if(content.equals(type)) {
			selected = true;
			classes.add("selectedType");
		}
		
	}
	
	public String getLink() {
		if (!enabled) {
			return "#";
		} else {
			StringBuffer link = new StringBuffer();
			link.append(ServletUtils.getServletUrlPrefix(request, null));
			link.append("?");
			// Both parameters are dropped so that the tabcontenttype appended below replaces the
			// current value instead of adding a second one.
			String query = URLUtils.excludeQueryParameter(new String[] {"tabcontenttype", "openBookmark"});
			link.append(query);
			link.append("&");
			link.append(HTMLUtils.encode("tabcontenttype"));
			link.append("=");
			link.append(HTMLUtils.encode(type));
			return link.toString();
		}

	}
}
