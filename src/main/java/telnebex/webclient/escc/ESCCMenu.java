package telnebex.webclient.escc;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.menu.Menu;

/**
 * Menu whose map links carry the current table layout as stubs, headers and layers query
 * parameters.
 */
public class ESCCMenu extends Menu {

	public ESCCMenu(HttpServletRequest request) {
		super(request);
	}

	@Override
	public String getMapUrl(boolean escapeAmps) {
		try {
			if (!WebProperties.getInstance(false).isMapEnabled())
				return null;
			if (!isMapAvailable())
				return null;
			// A cube map link is the full layout prefix plus submode=map. Any other map link puts
			// mode=map before the trimmed current request URL.
			if (isCube) {
				return getESCCPrefixUrl(null, escapeAmps)
						+ HTMLUtils.encode("submode") + "="
						+ HTMLUtils.encode("map");
			}
			String urlSep = escapeAmps ? "&amp;" : "&";
			return ServletUtils.getServletUrlPrefix(request, null) + "?"
					+ HTMLUtils.encode("mode") + "=" + HTMLUtils.encode("map")
					+ urlSep + trimUrl(request, true, escapeAmps);
		} catch (Exception e) {
			// Any failure is handled like an unavailable map: the caller gets null.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Cached map URL, so it is only computed once per menu instance.
	 */
	String esccMapUrl = null;

	@Override
	public String getMapUrl() {
		// Only a non-null result is cached, so while the map is unavailable the URL is recomputed
		// on every call.
		if (esccMapUrl == null)
			esccMapUrl = getMapUrl(true);
		return esccMapUrl;
	}

	/**
	 * Create the URL prefix, with all parameters we need included.
	 * 
	 * @param escapeAmps
	 *            true if & escapes should be used in URL.
	 * @return the URL prefix, ending with a parameter separator.
	 */
	private String getESCCPrefixUrl(String servlet, boolean escapeAmps) {
		String urlSep = escapeAmps ? "&amp;" : "&";
		StringBuffer url = new StringBuffer(ServletUtils.getServletUrlPrefix(
				request, servlet));
		url.append("?");
		// These parameters are removed from the current query and rebuilt below from the table, so
		// each one appears only once, with current values.
		List<String> toRemove = new ArrayList<String>();
		toRemove.add("stubs");
		toRemove.add("headers");
		toRemove.add("layers");
		toRemove.add("submode");
		String urlWithoutVariables = URLUtils.excludeQueryParameter(toRemove
				.toArray(new String[0]), true, escapeAmps);
		url.append(urlWithoutVariables);
		if (data != null) {
			if (data instanceof TabulateData) {
				Matrix table = ((TabulateData) data).getTable();
				TabulateVariable[] variables = table.getAllVariables();
				for (TabulateVariable variable : variables) {
					// Variables of type 2 keep their position as stubs, headers or layers. All others are
					// sent as layers.
					if (variable.getType() != TabulateVariable.GEOGRAPHICAL) {
						url.append(urlSep).append(HTMLUtils.encode("layers"))
								.append("=").append(variable.getCode());
					} else {
						// Put as "stubs", "headers" or "layers"
						String geoPlacement = null;
						int count = table.getOrderOfVars().length;
						// A position below getBoundary() is a stub, and one below getBoundary2()
						// is a header. Past both, it is a layer.
						for (int i = 0; i < count; ++i) {
							TabulateVariable current = table.getVariable(i);
							if (current.getCode().equals(variable.getCode())) {
								if (i < table.getBoundary())
									geoPlacement = "stubs";
								else if (i < table.getBoundary2())
									geoPlacement = "headers";
								else
									geoPlacement = "layers";
							}
						}
						assert geoPlacement != null;
						url.append(urlSep).append(
								HTMLUtils.encode(geoPlacement)).append("=")
								.append(variable.getCode());
					}
				}
			}
		}
		// The prefix ends with a separator so callers can append the next parameter directly.
		appendSeparator(url, escapeAmps);
		return url.toString();
	}

}
