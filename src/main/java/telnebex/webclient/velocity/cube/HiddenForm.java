package telnebex.webclient.velocity.cube;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.GroupingTabulateCategory;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TelnebexData;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.SubsetRangeCalculator;
import telnebex.webclient.utils.URLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class that creates a set of hidden html form fields that centralizes the
 * navigation of Telnebex Webclient's cube based analysis service, transporting
 * state across pages in an analysis session. Essentially this class or its
 * subclasses should be used when a user decides upon some action that has an
 * impact on the data display. The request data is resubmitted in such a way as
 * to mimic a GET request originating from a page link.
 */
public class HiddenForm extends UrlHelper {

	private final Log log = LogFactory.getLog(this.getClass());

	private final HttpServletRequest request;

	private final TelnebexData data;

	/**
	 * We're instantiating the class with the data necessary to create the
	 * hiddenfields.
	 * 
	 * @param request
	 * @param data
	 */

	public HiddenForm(final HttpServletRequest request, final TelnebexData data) {
		this.request = request;
		this.data = data;
	}

	/**
	 * Returns a list of maps, each holding a name/value pair that represents a
	 * hidden form field.
	 * 
	 * @return
	 */

	public List<Map<String, String>> getForm() {

		ArrayList<Map<String, String>> form = new ArrayList<Map<String, String>>();

		String[] headercube =
			request.getParameterValues("headers") != null
				? request.getParameterValues("headers")
				: new String[0];
		String[] stubcube =
			request.getParameterValues("stubs") != null
				? request.getParameterValues("stubs")
				: new String[0];
		String[] layercube =
			request.getParameterValues("layers") != null
				? request.getParameterValues("layers")
				: new String[0];
		// data must be TabulateData; any other TelnebexData fails with ClassCastException.
		Matrix matrix = ((TabulateData) data).getTable();
		boolean noheaders = false;
		boolean nostubs = false;
		boolean nolayers = false;
		if (headercube.length == 0) {
			noheaders = true;
		}
		if (stubcube.length == 0) {
			nostubs = true;
		}
		if (layercube.length == 0) {
			nolayers = true;
		}

		// Fewer header, stub and layer values than table variables also counts as a fresh request.
		// Example: 3 variables and a request with 1 header and 1 stub gives 2 < 3, so defaults are
		// used.
		if (headercube.length + stubcube.length + layercube.length < matrix
		    .getTotalVariableCount()) {
			noheaders = true;
			nostubs = true;
			nolayers = true;
		}

		/*
		 * If the request does not originate from the previous tabulate request,
		 * we use the variable and category codes as default arguments for the
		 * newly created form.
		 */

		if (noheaders && nostubs && nolayers) {

			Map<String, String[]> defaultParams = URLUtils.getNameValuePairs(matrix);
			Set<Map.Entry<String, String[]>> set = defaultParams.entrySet();
			for (Map.Entry<String, String[]> entry : set) {

				String key = entry.getKey();
				String[] values = entry.getValue();
				// openBookmark is dropped here and in the request branch, so the form never
				// carries it.
				if("openBookmark".equals(key)) {
					continue;
				}
				// Default values are added without HTML escaping, unlike the request-derived ones.
				for (String value : values) {
					Map<String, String> element = new HashMap<String, String>();
					element.put("name", key);
					element.put("value", value);

					form.add(element);
				}

			}

		} else {

			/*
			 * The request parameters are recorded in the template so that
			 * navigation remains consistent between pages.
			 */
			for (Enumeration enumeration = request.getParameterNames(); enumeration
			        .hasMoreElements();) {
				String parameter = (String) enumeration.nextElement();
				// put all the global parameters in
				String subseton = request.getParameter("subseton");
				// Null becomes an empty string so the concatenation below never yields
				// "nullsubset".
				if (subseton == null) {
					subseton = "";
				}
				// Slices, "group", "measuretype" and the subset range are rebuilt from the matrix
				// below, so copying them here would duplicate them. The other names are one-shot
				// actions or page controls.
				if ("reset".equals(parameter) || "_opID".equals(parameter)
				    || "_cancelled".equals(parameter)
				    || parameter.endsWith("slice") || parameter.endsWith("remove")
				    || "remove".equals(parameter) || "subsetmode".equals(parameter)
				    || "measuretype".equals(parameter)
				    || "subseton".equals(parameter) || parameter.equals(subseton)
				    || (subseton + "subset").equals(parameter)
				    || "sort".equals(parameter) || "order".equals(parameter)
				    || parameter.equals("by") || parameter.equals("byc")
				    || "group".equals(parameter) || "onaccess".equals(parameter)
				    || parameter.equals("showEmail")
				    || parameter.equals("sobject") || parameter.equals("email")
				    || parameter.equals("subscribe")
				    || parameter.equals("unsubscribe")
				    || parameter.equals("unsubscribeall")
				    || "openBookmark".equals(parameter)
				    || "visibleLayer".equals(parameter)) {
					continue;
				}
				String[] array = request.getParameterValues(parameter);
				for (String s : array) {
					Map<String, String> table = new HashMap<String, String>();
					table.put("name", HTMLUtils.escapeHtml(parameter));
					s = HTMLUtils.escapeHtml(s);
					table.put("value", s);
					form.add(table);
				}
			}

			// this is a special variable...
			String subseton = request.getParameter("subseton");
			// Only the variable whose code equals subseton gets a "<code>subset" field;
			// alphanumeric ranges are HTML-escaped, numeric ones are not.
			if (subseton != null) {
				for (int j = 0; j < matrix.getOrderOfVars().length; j++) {
					TabulateVariable var = matrix.getVariable(j);
					if (var.getCode().equals(subseton)) {
						Map<String, String> table = new HashMap<String, String>();
						table.put("name", subseton + "subset");
						if (var.isAlphaNumeric()) {
							table.put("value", HTMLUtils.escapeHtml(SubsetRangeCalculator
																		.calculateRange(var)));
						} else {
							table.put("value", SubsetRangeCalculator.calculateRange(var));
						}
						form.add(table);
					}
				}
			}
			// now to the slices
			// and groupings
			int[] orders = matrix.getOrderOfVars();
			// orders only supplies the count; variables are fetched by position j.
			for (int j = 0; j < orders.length; j++) {

				TabulateVariable var = matrix.getVariable(j);
				addGroupingCategories(var, form);

				Map<String, String> table = new HashMap<String, String>();
				table.put("name", var.getCode() + "slice");
				String value = request.getParameter(var.getCode() + "slice");
				// A requested slice is kept only if the variable contains it. Otherwise type 1
				// variables default to the last category and others to the first. Any exception
				// there falls back to "0".
				if (value != null && var.contains(value)) {
					table.put("value", value);

				} else {
					try {
						if (var.getType() == TabulateVariable.TIME) {
							table
							    .put("value", var.getAllCategory(var.getCategories().length - 1)
							                     .getCode());
						} else {
							table.put("value", var.getAllCategory(0).getCode());
						}
					} catch (Exception e) {
						table.put("value", "0");
					}
				}
				form.add(table);
			}

			try {
				// Without a selected measure the form is still returned, just without
				// "measuretype".
				int field = matrix.getSelectedMeasureField();
				Map<String, String> table = new HashMap<String, String>();
				table.put("name", "measuretype");
				table.put("value", field + "");
				form.add(table);

			} catch (Exception e) {
				log.warn("No measure assigned");
			}
		}

		// Both branches pass through quote escaping.
		return escapeQuotes(form);
	}

	/**
	 * If the user has specified that html can be stored inside fields (e.g.
	 * subset organizations in Batch Dissemination Feature) Velocity might
	 * populate a field with html that needs to be escaped for proper
	 * transmission via the form fields.
	 * 
	 * @param htmlList
	 * @return
	 */

	private ArrayList<Map<String, String>> escapeQuotes(
	    ArrayList<Map<String, String>> htmlList) {

		// With HTML disallowed the list is returned untouched. Otherwise double quotes in every
		// value become &quot;, e.g. a"b becomes a&quot;b.
		if (!WebProperties.getInstance(false).allowHtml()) {
			return htmlList;
		}

		ArrayList<Map<String, String>> form = new ArrayList<Map<String, String>>();

		for (Map<String, String> aHtmlList : htmlList) {
			for (Map.Entry<String, String> e : aHtmlList.entrySet()) {
				// Replacing the value of an existing key is not a structural change, so putting
				// while iterating entrySet is allowed. The maps are changed in place.
				aHtmlList.put(e.getKey(), e.getValue().replaceAll("\"", "&quot;"));
			}
			form.add(aHtmlList);
		}
		return form;
	}

	/**
	 * Adds one "group" field per grouping category. A WebException means createGroupLink dropped
	 * the group, which is only logged at debug level.
	 */
	private void addGroupingCategories(final TabulateVariable var,
	                                   final ArrayList<Map<String, String>> form) {

		List<GroupingTabulateCategory> group = var.getGroupingCategories();

		for (GroupingTabulateCategory category : group) {

			try {

				Map<String, String> table = new HashMap<String, String>();

				table.put("name", "group");
				table.put("value", HTMLUtils.escapeHtml(createGroupLink(var, category)));

				form.add(table);
			} catch (WebException e) {
				log.debug("Remove the group: " + category.getCode());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

}
