package telnebex.webclient.velocity.subset;

import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.Protocol;
import telnebex.api.faster.CategoryStatistic;
import telnebex.api.faster.Variable;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.utils.CompatibilityUtils;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.servlet.Parameters;

/**
 * This is a view of what cases have currently been subset by the user.
 * The subset is built from up to five rows, each holding a variable, an
 * operator, a conjunction and the selected cases, all read from the request.
 */
public class CaseSubsetView {

	public static final int fields = 5;
	static final String count = "count";

	private ResourceBundle translation;
	private HttpServletRequest request;

	/**
	 * Constructor.
	 * 
	 * @param request HttpServletRequest
	 */
	public CaseSubsetView(HttpServletRequest request) {
		this.request = request;
		translation = WebviewTranslation.getTranslation();
	}

	/**
	 * Get the number of fields for template printing.
	 * 
	 * @return String
	 */
	public String getFields() {
		return Integer.toString(fields);
	}

	/**
	 * Make the lines from request to velocity template.
	 * 
	 * @return List
	 */
	public List getLines() {

		List rows = new Vector();

		for (int i = 0; i < fields; i++) {
			Hashtable table = new Hashtable();

			Variable var = getVariable(request.getParameter("var" + (i + 1)));
			if (var != null) {
				try {
					String label = var.getLabel();
					if (label == null || label.length() == 0) {
						label = var.getName() + "." + var.getDatafile().getDdiDatafileID();
					}

					table.put("label", label);					
				} catch (Exception e) {
					if(e instanceof RuntimeException) {
						throw (RuntimeException) e;
					}
				}
			}

			table.put("number", Integer.toString(i + 1));

			String cases = request.getParameter("cases" + (i + 1));
			// if variables is numeric no need to quote them.
			boolean quoted = var != null && 
				cases != null && 
				var.getFormat() != null && 
				!var.getFormat().equals("numeric");
			if (quoted) {
				// Create the cases values making each surrounded by &quot;
				cases = escapeCases(cases);
			}
			if (var != null && cases != null) {
				table.put("cases", quoted ? cases : encodeText(cases));
			}
			if (var != null) {
				table.put("types", createTypes(request, i, cases, var));
			}
			if (i > 0) {
				StringBuffer link = new StringBuffer();
				link.append(ServletUtils.getServletUrlPrefix(request, null));
				link.append("?");

				String[] remove = { "ao" + (i + 1) };
				String query = URLUtils.excludeQueryParameter(remove);

				link.append(query);

				table.put("changecon", link.toString());
			}

			StringBuffer link = new StringBuffer();
			link.append(ServletUtils.getServletUrlPrefix(request, null));
			link.append("?");

			String[] remove = { "op" + (i + 1) };
			String query = URLUtils.excludeQueryParameter(remove);

			link.append(query);

			table.put("changeop", link.toString());

			if (var == null) {
				table.put("setit", "#");
			} else {
				if (i == getVisisbleCount()) {
					table.put("setit", makeValueUrl(request, getVisisbleCount(), var));
				} else {
					table.put("setit", "#");
				}
			}

			if (i <= getVisisbleCount()) {
				table.put("classname", "display");
			} else {
				table.put("classname", "hide");
			}

			if (i > 0) {
				table.put("cons", createConjunctions(request, i));
			}

			rows.add(table);
		}

		return rows;

	}

	/**
	 * Escape the cases before being set them into the template.
	 * 
	 * @param cases String
	 * @return String
	 */
	private String escapeCases(String cases) {
		StringTokenizer tokens = new StringTokenizer(cases, ",");
		StringBuffer buffer = new StringBuffer();
		while (tokens.hasMoreTokens()) {
			buffer.append("&quot;");
			buffer.append(encodeText(tokens.nextToken().trim()));
			buffer.append("&quot;");
			if (tokens.hasMoreTokens()) {
				buffer.append(" , ");
			}
		}

		return buffer.toString();
	}

	/**
	 * Encode a plain text value for output in the template.
	 * 
	 * @param s String
	 * @return String
	 */
	private static String encodeText(String s) {
		StringBuffer buf = new StringBuffer(s.length() + 10);
		for (int index = 0; index < s.length(); index++) {
			char c = s.charAt(index);
			if (c == '<') {
				buf.append("&lt;");
			} else if (c == '>') {
				buf.append("&gt;");
			} else if (c == '&') {
				buf.append("&amp;");
			} else if (c == '"') {
				buf.append("&quot;");
			} else if (c == '\'') {
				buf.append("&#39;");
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Get the variable related to the request argument.
	 *
	 * @param currentvarurl String
	 * @return Variable
	 */
	private Variable getVariable(String currentvarurl) {

		Variable current = null;

		if (currentvarurl != null) {
			try {
				current = (Variable) Protocol.getDB().retrieve(currentvarurl);
			} catch (Exception e) {
				if(e instanceof RuntimeException) {
					throw (RuntimeException) e;
				}

				e.printStackTrace();
			}
		}

		return current;
	}

	private int getVisisbleCount() {
		String selectedcount = request.getParameter(count);
		if (selectedcount != null) {
			try {
				return Integer.parseInt(selectedcount);
			} catch (NumberFormatException e) {

			}
		}

		return 0;
	}

	/**
	 * Get the url to perform the subset.
	 *
	 * @return String url
	 */
	public String getExecuteUrl() {

		StringBuffer buffer = new StringBuffer();
		buffer.append(ServletUtils.getServletUrlPrefix(request, null));
		buffer.append("?");
		
		String query = request.getQueryString();
		
		if (query != null) {
			String[] remove = { "mode", "submode" };
			query = URLUtils.excludeQueryParameter(remove);
			buffer.append(query);
		}

		String mode = Parameters.get().getMode();
		if (mode == null) {
			mode = "";
		}

		if (mode.equals("download")) {
			// If we are downloading we need to give the download mode.
			buffer.append("&amp;");
			buffer.append(HTMLUtils.encode("mode"));
			buffer.append("=");
			buffer.append(HTMLUtils.encode("download"));

		} else {

			String analysismode = request.getParameter("analysismode");
			String previousmode = request.getParameter("previousmode");

			if (analysismode == null)
				analysismode = "table";
			if (previousmode == null)
				previousmode = analysismode;

			buffer.append("&amp;");
			buffer.append(HTMLUtils.encode("mode"));
			buffer.append("=");
			buffer.append(HTMLUtils.encode(previousmode));
		}

		return buffer.toString();

	}

	/**
	 * Create an url from the request, but add the new variable and conjunction
	 * parameters.
	 *
	 * @param request
	 * @param visible
	 * @param variable
	 * @return String
	 */
	private String makeValueUrl(HttpServletRequest request, int visible, Variable variable) {

		StringBuffer buffer = new StringBuffer();
		buffer.append(ServletUtils.getServletUrlPrefix(request, null));

		buffer.append("?");

		String query = request.getQueryString();
		if (query != null) {
			String[] remove = { "cases" + (visible + 1), "var" + (visible + 1) };
			query = URLUtils.excludeQueryParameter(remove);
		}

		buffer.append(query);

		String ao = "ao" + (visible + 1);
		String op = "op" + (visible + 1);

		if (visible >= 0 && request.getParameter(ao) == null) {
			buffer.append("&amp;");
			buffer.append(HTMLUtils.encode(ao));
			buffer.append("=");
			buffer.append(HTMLUtils.encode("and"));
		}

		if (request.getParameter(op) == null) {
			buffer.append("&amp;");
			buffer.append(HTMLUtils.encode(op));
			buffer.append("=");
			buffer.append(HTMLUtils.encode("="));
		}

		buffer.append("&amp;");
		buffer.append(HTMLUtils.encode("var" + (visible + 1)));
		buffer.append("=");
		buffer.append(HTMLUtils.encode(variable.getID().toString()));

		buffer.append("&amp;");
		buffer.append(HTMLUtils.encode("cases" + (visible + 1)));
		buffer.append("=");

		return buffer.toString();
	}

	/**
	 * Get the current url to select categories for the current variable.
	 * 
	 * @return String
	 */
	public String getCategoriesUrl() {

		int visible = getVisisbleCount();

		Variable variable = getVariable(request.getParameter("var" + (visible + 1)));
		if (variable == null) {
			return null;
		}

		StringBuffer buffer = new StringBuffer();
		buffer.append(ServletUtils.getServletUrlPrefix(request, null));
		buffer.append("?");
		buffer.append(HTMLUtils.encode("mode"));
		buffer.append("=");
		buffer.append(HTMLUtils.encode("categories"));
		buffer.append("&amp;");
		buffer.append(HTMLUtils.encode("variable"));
		buffer.append("=");
		buffer.append(HTMLUtils.encode(variable.getID().toString()));

		String language = Parameters.get().getLanguage();
		String lang = "";
		if (language != null) {
			lang = "&amp;" + HTMLUtils.encode("language") + "=" + HTMLUtils.encode(language);
		}

		buffer.append(lang);

		String op = request.getParameter("op" + (visible + 1));
		if (op == null) {
			op = "=";
		}

		if (op.equals("=")) {
			buffer.append("&amp;");
			buffer.append("multiple=true");
		} else if (op.equals("<")) {
			buffer.append("&amp;");
			buffer.append("lowest=true");
		} else if (op.equals(">")) {
			buffer.append("&amp;");
			buffer.append("highest=true");
		}

		return buffer.toString();

	}

	/**
	 * Remove and return remove parameters for an given row number in the subset.
	 * 
	 * @param row int
	 * @return List
	 */
	private List removeRowFromQuery(int row) {

		String[] remove = new String[] { "ao", "var", "op", "cases" };

		List removal = new Vector();

		for (String element : remove) {
			String s = element;
			s += row;

			removal.add(s);
		}

		return removal;

	}

	/**
	 * Get the url to remove the subset.
	 * 
	 * @return String url
	 */
	public String getClearUrl() {

		String lesslink = "#";
		String query = request.getQueryString();
		if (query != null) {
			List remove = new Vector();

			for (int i = 0; i < fields; i++) {
				remove.addAll(removeRowFromQuery(i + 1));
			}

			remove.add(count);

			query = URLUtils.excludeQueryParameter((String[]) remove.toArray(new String[remove.size()]));

		}

		String servlet = ServletUtils.getServletUrlPrefix(request, null);
		lesslink = servlet + "?" + query;

		return lesslink;
	}

	/**
	 * Get the url to remove last row in the subset.
	 * 
	 * @return String url
	 */
	public String getLessUrl() {

		String lesslink = "#";
		int visible = getVisisbleCount();

		if (visible > 0) {
			String query = request.getQueryString();
			if (query != null) {
				List remove = new Vector();
				remove.addAll(removeRowFromQuery(visible + 1));

				remove.add(count);

				query = URLUtils.excludeQueryParameter((String[]) remove.toArray(new String[remove.size()]));

				query += "&amp;" + count + "=" + (visible - 1);

			}

			String servlet = ServletUtils.getServletUrlPrefix(request, null);
			lesslink = servlet + "?" + query;
		}
		
		return lesslink;

	}

	/**
	 * Get the url to add one more row to the subset.
	 * 
	 * @return String url
	 */
	public String getMoreUrl() {

		String morelink = "#";
		int visible = getVisisbleCount();
		if (visible < 4) {

			String query = request.getQueryString();
			String varurl = request.getParameter("var" + (visible + 1));
			String cases = request.getParameter("cases" + (visible + 1));

			if (cases == null || cases.length() == 0) {
				return "#";
			}

			if (query != null) {
				query = URLUtils.excludeQueryParameter(new String[] { count });
				query += "&amp;" + count + "=" + (visible + 1);
			}

			String servlet = ServletUtils.getServletUrlPrefix(request, null);

			morelink = servlet + "?" + query;

			morelink += "&amp;" + HTMLUtils.encode("var" + (visible + 2)) + "=" + HTMLUtils.encode(varurl);

		}

		return morelink;

	}

	/**
	 * Create the conjunction links for the index'th row.
	 * 
	 * @param request
	 *            The request
	 * @param index
	 * @return Vector A vector of hashtables for velocity looping.
	 */
	private Vector createConjunctions(HttpServletRequest request, int index) {
		Vector con = new Vector();

		String[] string = new String[] { "and" , "or" };
		String[] stringTrans = new String[] { 
				translation.getString("subset_op_and"),
				translation.getString("subset_op_or") };

		String ao = request.getParameter("ao" + (index + 1));
		if (ao == null) {
			ao = string[0];
		}

		for (int i = 0; i < string.length; i++) {
			Hashtable table = new Hashtable();

			String s = string[i];

			table.put("universallabel", s);
			table.put("label", stringTrans[i]);

			if (s.equals(ao)) {
				table.put("selected", "selected");

			}

			con.add(table);
		}

		return con;

	}

	/**
	 * Create the type links for a specific cases row.
	 * 
	 * @param request
	 *            The request object.
	 * @param index
	 *            Current index.
	 * @param cases
	 *            The cases value for this index.
	 * @param variable
	 *            The variable object to use
	 * @return Vector A vector of hashtables for velocity looping.
	 */
	private Vector createTypes(HttpServletRequest request, int index, String cases, Variable variable) {

		boolean[] toAdd = new boolean[] { true, true, true, true, true, true };
		if (cases != null) {

			if (cases.indexOf(",") != -1) {
				// several cases
				toAdd = new boolean[] { true, false, false, true, false, false };
			} else {
				// single case, no commas
				List stats;
				try {
					stats = variable.getStatistics();
					List valStats = new Vector();

					for (int i = 0; i < stats.size(); i++) {
						if (!((CategoryStatistic) stats.get(i)).getIsMissing()) {
							valStats.add(stats.get(i));
						}
					}

					for (int i = 0; i < valStats.size(); i++) {
						CategoryStatistic statistic = (CategoryStatistic) valStats.get(i);
						if (statistic.getCatValue().equals(cases.trim())) {
							if (i == 0) {
								toAdd = new boolean[] { true, true, false, true, true, true };
							} else if (i == valStats.size() - 1) {
								toAdd = new boolean[] { true, true, true, true, false, true };
							}
						}
					}

				} catch (Exception e) {
					if(e instanceof RuntimeException) {
						throw (RuntimeException) e;
					}

					e.printStackTrace();
				}

			}

		}

		Vector types = new Vector();

		String[] escapedOperators = new String[] { "=", "&lt;=", "&lt;", "&lt;&gt;", "&gt;", "&gt;=" };
		String[] operators = new String[] { "=", "<=", "<", "<>", ">", ">=" };

		String op = request.getParameter("op" + (index + 1));
		if (op == null) {
			op = escapedOperators[0];
		}

		Hashtable table;

		for (int i = 0; i < escapedOperators.length; i++) {
			table = new Hashtable();

			String escapedOperator = escapedOperators[i];
			String operator = operators[i];

			table.put("label", escapedOperator);

			if (escapedOperator.equals(op) || operator.equals(op)) {
				table.put("selected", "selected");
			}

			if (toAdd[i]) {
				types.add(table);
			}

		}

		return types;
	}

	/**
	 * Make the stored subset expression.
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param displayfile
	 *            boolean If we should also display the file name.
	 * @return String A string with the subset expression.
	 * @param isDownload Is the file downloaded.
	 */
	public static String makeSubset(HttpServletRequest request, boolean displayfile, boolean isDownload) {
		StringBuffer buffer = new StringBuffer();
		boolean xmlEscape = CompatibilityUtils.hasStudy3();

		String num = request.getParameter(count);
		if (num == null) {
			num = "1";
		}
		int number = 1;
		try {
			number = Integer.parseInt(num);
			number++;
		} catch (NumberFormatException e) {
			number = 1;
		}

		for (int i = 0; i < number; i++) {

			String var = "var" + (i + 1);
			String ao = "ao" + (i + 1);
			String op = "op" + (i + 1);
			String cases = "cases" + (i + 1);

			var = request.getParameter(var);

			Variable variable = null;
			try {
				variable = (Variable) Protocol.getDB().retrieve(var);
			} catch (Exception e) {
			}

			ao = request.getParameter(ao);

			if (ao == null) {
				ao = "and";
			}

			op = request.getParameter(op);
			if (op == null) {
				op = "=";
			}

			cases = request.getParameter(cases);

			if (cases != null && cases.trim().length() > 0 && variable != null) {

				String format = variable.getFormat();
				if (format == null) {
					format = "numeric";
				}

				if (!format.equals("numeric")) {
					// String ones should be escaped somehow
					StringBuffer casebuffer = new StringBuffer();
					StringTokenizer token = new StringTokenizer(cases, ",");

					while (token.hasMoreTokens()) {
						casebuffer.append("\u00a4");
						if (xmlEscape) {
							if (isDownload) {	
								casebuffer.append(doubleQuotes(URLUtils.decodeCode(token.nextToken().trim())));
							} else {
								casebuffer.append(xmlEscape(URLUtils.decodeCode(token.nextToken().trim())));
							}
						} else {
							casebuffer.append(token.nextToken().trim());
						}

						casebuffer.append("\u00a4");

						if (token.hasMoreTokens()) {
							casebuffer.append(" , ");
						}
					}

					cases = casebuffer.toString();
				}

				if (i != 0) {
					buffer.append(" " + ao);
				}

				buffer.append(" ( ");

				if (displayfile) {
					buffer.append(variable.getName());
					try {
						buffer.append("." + variable.getDatafile().getDdiDatafileID());

					} catch (Exception e) {
					}
				} else {
					try {
						buffer.append(variable.getVarID());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				buffer.append(" ");

				if (xmlEscape && op.indexOf('&') == -1) {
					if (isDownload) {
						buffer.append(op);	
					} else {
						buffer.append(xmlEscape(op));
					}					
				} else {
					buffer.append(op);
				}
				buffer.append(" ");

				buffer.append(cases);

				buffer.append(" )");
			}

		}

		return buffer.toString();
	}

	/**
	 * Double the quotes in a given string.
	 * 
	 * @param s String
	 * @return StringBuffer
	 */
	private static StringBuffer doubleQuotes(String s) {

		if (s == null) {
			return null;
		}

		int len = s.length();
		StringBuffer buf = new StringBuffer(len + 2);

		for (int index = 0; index < len; index++) {
			char c = s.charAt(index);

			if (c == '"') { // Double quote in the string
				buf.append("\"\"");
			} else if (c == '\'') { // Single quote in the string
				buf.append("''");
			} else {
				buf.append(c);
			}
		}

		return buf;

	}

	/**
	 * Escape a given xml string.
	 * 
	 * @param s String
	 * @return StringBuffer
	 */
	private static StringBuffer xmlEscape(String s) {

		if (s == null) {
			return null;
		}

		int len = s.length();
		StringBuffer buf = new StringBuffer(len + 10);

		for (int index = 0; index < len; index++) {
			char c = s.charAt(index);

			if (c == '<') {
				buf.append("&lt;");
			} else if (c == '>') {
				buf.append("&gt;");
			} else if (c == '&') {
				buf.append("&amp;");
			} else if (c == '"') {
				buf.append("&#34;&#34;");
			} else if (c == '\'') {
				buf.append("&#39;&#39;");
			} else if (c == '\u00a4') {
				buf.append("&#164;");
			} else {
				buf.append(c);
			}
		}

		return buf;
	}

	/**
	 * Make the stored subset expression, but display the labels.
	 * 
	 * @param request
	 *            The request object.
	 * @param displayfile
	 *            Should we display the file id.
	 * @return A string with the subset expression.
	 */
	public static String makeSubsetLong(HttpServletRequest request, boolean displayfile) {
		StringBuffer buffer = new StringBuffer();

		String num = request.getParameter(count);
		if (num == null) {
			num = "1";
		}
		int number = 1;
		try {
			number = Integer.parseInt(num);
			number++;
		} catch (NumberFormatException e) {
			number = 1;
		}

		for (int i = 0; i < number; i++) {

			String var = "var" + (i + 1);
			String ao = "ao" + (i + 1);
			String op = "op" + (i + 1);
			String cases = "cases" + (i + 1);

			var = request.getParameter(var);

			Variable variable = null;
			try {
				variable = (Variable) Protocol.getDB().retrieve(var);
			} catch (Exception e) {
			}

			ao = request.getParameter(ao);

			if (ao == null) {
				ao = "and";
			}

			op = request.getParameter(op);
			if (op == null) {
				op = "=";
			}

			cases = request.getParameter(cases);

			if (cases != null && cases.trim().length() > 0 && variable != null) {

				if (i != 0) {
					buffer.append(" " + ao);
				}

				buffer.append(" ( ");

				try {
					String label = variable.getLabel();
					if (label == null || label.length() == 0) {
						label = variable.getName() + "." + variable.getDatafile().getDdiDatafileID();
					}

					buffer.append(label);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (displayfile) {
					buffer.append("." + variable.getDatafile().getDdiDatafileID());
				}

				buffer.append(" ");

				buffer.append(op);

				buffer.append(" ");

				StringTokenizer token = new StringTokenizer(cases, ",");

				while (token.hasMoreTokens()) {

					String value = token.nextToken().trim();

					try {
						boolean found = false;
						List list = variable.getStatistics();
						for (int j = 0; j < list.size(); j++) {
							CategoryStatistic categoryStatistic = (CategoryStatistic) list.get(j);

							if (categoryStatistic.getCatValue().equals(URLUtils.decodeCode(value)) || 
									categoryStatistic.getCatValue().equals("'" + value + "'")) { // Label

								String label = categoryStatistic.getLabel();
								if (label == null || label.length() == 0) {
									label = value;
								}

								if (variable.getFormat() != null && 
										!variable.getFormat().equals("numeric")) {
									buffer.append("\"");
								}
								buffer.append(label);
								if (variable.getFormat() != null && 
										!variable.getFormat().equals("numeric")) {
									buffer.append("\"");
								}
								if (token.hasMoreTokens()) {
									buffer.append(" , ");
								}

								found = true;
								break;
							}

						}

						if (!found) {
							// No matching category, use the raw value.
							if (variable.getFormat() != null && 
									!variable.getFormat().equals("numeric")) {
								buffer.append("\"");
							}
							buffer.append(value);
							if (variable.getFormat() != null && 
									!variable.getFormat().equals("numeric")) {
								buffer.append("\"");
							}

							if (token.hasMoreTokens()) {
								buffer.append(" , ");
							}

						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				buffer.append(" )");
			}

		}

		return buffer.toString();

	}

	/**
	 * Check if the variables in the current subset are derived.
	 * 
	 * @param request
	 *            The request object
	 * @return true if some of variable in the subset is derived, false
	 *         otherwise.
	 */
	public static boolean getIfVariablesIsDerived(HttpServletRequest request) {

		String num = request.getParameter(count);
		if (num == null) {
			num = "1";
		}
		int number = 1;
		try {
			number = Integer.parseInt(num);
			number++;
		} catch (NumberFormatException e) {
			number = 1;
		}

		for (int i = 0; i < number; i++) {

			String var = "var" + (i + 1);
			var = request.getParameter(var);

			Variable variable = null;
			try {
				variable = (Variable) Protocol.getDB().retrieve(var);
				if (CompatibilityUtils.hasStudy3() && 
						variable.getExpression() != null && 
						variable.getExpression().length() > 0) {
					return true;
				}
			} catch (Exception e) {
			}
		}

		return false;
	}
}
