// Part of the stand-in for the data server's client library: a derived variable (Study3.CreateDerivedVariable, compute and recode).
package telnebex.standin;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import telnebex.api.BasicExecutorLog;
import telnebex.api.faster.Variable;

/**
 * A variable the client made from others with a formula (velocity.compute.Formula, RecodeView):
 * <ul>
 * <li>arithmetic over name[.datafileID] references and numbers with + - * / and parentheses; a case
 * whose referenced value is empty, a missing code or not a number, or that divides by zero, gets
 * no value;</li>
 * <li>a recode, "name[.datafileID] ¤&lt;modifyVar unlistedValues=...&gt;&lt;filter origValue=...
 * intervalHi=... newValue=.../&gt;...&lt;catgry value=... label=.../&gt;&lt;missVal value=.../&gt;&lt;/modifyVar&gt;":
 * each non-empty value (missing codes too) takes the newValue of the first filter it meets (a value,
 * or a range from origValue or Lo to intervalHi or Hi); other values are kept (unlistedValues
 * "origValue"), get no value ("sysmis") or get the unlistedValues value. The catgry elements are its
 * categories, the missVal values its missing codes.</li>
 * </ul>
 * Its values are computed from the microdata when it is created, and the study adds them to its
 * microdata as the column of its name, so it is analysed, filtered and documented like any variable.
 */
class DerivedVariable extends VariableImpl {

	private static final char MARK = '\u00a4';

	/**
	 * A node of an arithmetic formula.
	 */
	private interface Term {

		/**
		 * The value for a case, or null.
		 */
		Double value(String[] row);
	}

	private final StudyImpl study;

	private final String expression;

	private final String[] values;

	private DerivedVariable(StudyImpl study, Element var, Map<String, DatafileImpl> files, String expression, String[] values) {
		super(study, var, files);
		this.study = study;
		this.expression = expression;
		this.values = values;
	}

	/**
	 * Reads the formula and computes the values from the study's microdata; a formula that cannot be
	 * read, or names a variable the study does not have, throws an Exception with the reason.
	 */
	static DerivedVariable create(StudyImpl study, String varId, String name, String label, String formula, Microdata data) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element var = doc.createElement("var");
		var.setAttribute("ID", varId);
		var.setAttribute("name", name);
		if (label != null && label.length() > 0) {
			append(var, "labl", label);
		}
		String[] values = new String[data.rows().size()];
		VariableImpl source;
		int mark = formula.indexOf(MARK);
		if (mark >= 0) {
			source = reference(study, formula.substring(0, mark).trim());
			Element modifyVar = parseRecode(formula.substring(mark + 1));
			var.setAttribute("intrvl", "discrete");
			recode(source, modifyVar, data, values);
			List<Element> categories = Xml.children(modifyVar, "catgry");
			Collections.sort(categories, new Comparator<Element>() {
				public int compare(Element a, Element b) {
					return compareCodes(a.getAttribute("value"), b.getAttribute("value"));
				}
			});
			Element invalrng = doc.createElement("invalrng");
			for (Element missVal : Xml.children(modifyVar, "missVal")) {
				Element item = doc.createElement("item");
				item.setAttribute("VALUE", missVal.getAttribute("value"));
				invalrng.appendChild(item);
			}
			var.appendChild(invalrng);
			for (Element category : categories) {
				Element catgry = doc.createElement("catgry");
				append(catgry, "catValu", category.getAttribute("value"));
				if (category.getAttribute("label").length() > 0) {
					append(catgry, "labl", category.getAttribute("label"));
				}
				var.appendChild(catgry);
			}
		} else {
			List<VariableImpl> references = new ArrayList<VariableImpl>();
			Term term = new Parser(study, data, formula, references).parse();
			source = references.isEmpty() ? null : references.get(0);
			var.setAttribute("intrvl", "contin");
			for (int i = 0; i < values.length; i++) {
				Double d = term.value(data.rows().get(i));
				values[i] = d == null || d.isNaN() || d.isInfinite() ? "" : Analyses.num(d);
			}
		}
		Map<String, DatafileImpl> files = new HashMap<String, DatafileImpl>();
		if (source != null && source.getDatafile() instanceof DatafileImpl) {
			DatafileImpl file = (DatafileImpl) source.getDatafile();
			files.put(file.getDdiDatafileID(), file);
			var.setAttribute("files", file.getDdiDatafileID());
		}
		Element format = doc.createElement("varFormat");
		format.setAttribute("type", "numeric");
		var.appendChild(format);
		return new DerivedVariable(study, var, files, formula, values);
	}

	/**
	 * Adds the values as the column of this variable's name.
	 */
	void addTo(Microdata data) {
		data.addColumn(getName(), values);
	}

	private static void append(Element parent, String name, String text) {
		Element e = parent.getOwnerDocument().createElement(name);
		e.setTextContent(text);
		parent.appendChild(e);
	}

	/**
	 * A variable of the study by name[.datafileID].
	 */
	private static VariableImpl reference(StudyImpl study, String ref) throws Exception {
		String name = ref.indexOf('.') > 0 ? ref.substring(0, ref.indexOf('.')) : ref;
		for (Variable v : study.getVariables()) {
			if (v instanceof VariableImpl && name.equals(v.getName())) {
				return (VariableImpl) v;
			}
		}
		throw new Exception("Unknown variable in the formula: " + ref);
	}

	private static int compareCodes(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	// ---------------------------------------------------------------- recode

	/**
	 * The modifyVar element; HTML entity names (the client escapes labels as HTML) are read as their
	 * characters.
	 */
	private static Element parseRecode(String xml) throws Exception {
		Matcher m = Pattern.compile("&([A-Za-z][A-Za-z0-9]*);").matcher(xml);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String entity = m.group(1);
			boolean xmlEntity = entity.equals("lt") || entity.equals("gt") || entity.equals("amp") || entity.equals("quot") || entity.equals("apos");
			m.appendReplacement(sb, Matcher.quoteReplacement(xmlEntity ? m.group() : StringEscapeUtils.unescapeHtml(m.group())));
		}
		m.appendTail(sb);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// like the client's RecodeInformation, read no external entities or DTDs
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(sb.toString()))).getDocumentElement();
			if (!"modifyVar".equals(root.getNodeName())) {
				throw new Exception("modifyVar expected");
			}
			return root;
		} catch (org.xml.sax.SAXException e) {
			throw new Exception("The recode cannot be read: " + e.getMessage(), e);
		}
	}

	private static void recode(VariableImpl source, Element modifyVar, Microdata data, String[] values) throws Exception {
		int column = data.column(source.getName());
		if (column < 0) {
			throw new Exception("No data for " + source.getName());
		}
		List<Element> filters = Xml.children(modifyVar, "filter");
		String unlisted = modifyVar.getAttribute("unlistedValues");
		for (Element filter : filters) {
			if ("unlistedValues".equals(filter.getAttribute("origValue"))) {
				unlisted = filter.getAttribute("newValue");
			}
		}
		for (int i = 0; i < values.length; i++) {
			String raw = data.rows().get(i)[column].trim();
			if (raw.length() == 0) {
				values[i] = "";
				continue;
			}
			Double x = toNumber(raw);
			String value = null;
			for (Element filter : filters) {
				String orig = filter.getAttribute("origValue");
				if (x == null || "unlistedValues".equals(orig)) {
					continue;
				}
				String hi = filter.getAttribute("intervalHi");
				double low = "Lo".equals(orig) ? Double.NEGATIVE_INFINITY : number(orig);
				double high = hi.length() == 0 ? low : "Hi".equals(hi) ? Double.POSITIVE_INFINITY : number(hi);
				if (x >= low && x <= high) {
					value = filter.getAttribute("newValue");
					break;
				}
			}
			if (value == null) {
				if ("sysmis".equals(unlisted)) {
					value = "";
				} else if (unlisted.length() == 0 || "origValue".equals(unlisted)) {
					value = source.canonicalValue(raw);
				} else {
					value = unlisted;
				}
			}
			values[i] = value;
		}
	}

	private static Double toNumber(String s) {
		try {
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static double number(String s) throws Exception {
		Double d = toNumber(s);
		if (d == null) {
			throw new Exception("Not a number in the recode: " + s);
		}
		return d;
	}

	// ---------------------------------------------------------------- arithmetic

	/**
	 * expression := term (("+"|"-") term)*; term := factor (("*"|"/") factor)*; factor := ("+"|"-")
	 * factor | number | reference | "(" expression ")".
	 */
	private static class Parser {

		private final StudyImpl study;

		private final Microdata data;

		private final String s;

		private final List<VariableImpl> references;

		private int pos;

		Parser(StudyImpl study, Microdata data, String s, List<VariableImpl> references) {
			this.study = study;
			this.data = data;
			this.s = s;
			this.references = references;
		}

		Term parse() throws Exception {
			Term term = expression();
			skip();
			if (pos < s.length()) {
				throw error();
			}
			return term;
		}

		private Exception error() {
			return new Exception("The formula cannot be read at " + pos + ": " + s);
		}

		private void skip() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		private boolean at(char c) {
			skip();
			if (pos < s.length() && s.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		private Term expression() throws Exception {
			Term left = term();
			while (true) {
				if (at('+')) {
					left = operation('+', left, term());
				} else if (at('-')) {
					left = operation('-', left, term());
				} else {
					return left;
				}
			}
		}

		private Term term() throws Exception {
			Term left = factor();
			while (true) {
				if (at('*')) {
					left = operation('*', left, factor());
				} else if (at('/')) {
					left = operation('/', left, factor());
				} else {
					return left;
				}
			}
		}

		private Term factor() throws Exception {
			if (at('-')) {
				return operation('-', constant(0.0), factor());
			}
			if (at('+')) {
				return factor();
			}
			if (at('(')) {
				Term inner = expression();
				if (!at(')')) {
					throw error();
				}
				return inner;
			}
			skip();
			int start = pos;
			if (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
				while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.' || s.charAt(pos) == 'e' || s.charAt(pos) == 'E'
						|| ((s.charAt(pos) == '-' || s.charAt(pos) == '+') && (s.charAt(pos - 1) == 'e' || s.charAt(pos - 1) == 'E')))) {
					pos++;
				}
				Double d = toNumber(s.substring(start, pos));
				if (d == null) {
					throw error();
				}
				return constant(d);
			}
			while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "_.@#$".indexOf(s.charAt(pos)) >= 0)) {
				pos++;
			}
			if (pos == start) {
				throw error();
			}
			final VariableImpl variable = reference(study, s.substring(start, pos));
			final int column = data.column(variable.getName());
			if (column < 0) {
				throw new Exception("No data for " + variable.getName());
			}
			references.add(variable);
			return new Term() {
				public Double value(String[] row) {
					String raw = row[column].trim();
					if (raw.length() == 0 || variable.isMissingValue(raw)) {
						return null;
					}
					return toNumber(raw);
				}
			};
		}

		private static Term constant(final double d) {
			return new Term() {
				public Double value(String[] row) {
					return d;
				}
			};
		}

		private static Term operation(final char op, final Term left, final Term right) {
			return new Term() {
				public Double value(String[] row) {
					Double a = left.value(row);
					Double b = right.value(row);
					if (a == null || b == null) {
						return null;
					}
					switch (op) {
					case '+':
						return a + b;
					case '-':
						return a - b;
					case '*':
						return a * b;
					default:
						return b == 0 ? null : a / b;
					}
				}
			};
		}
	}

	/**
	 * The formula as the client sent it.
	 */
	@Override
	public String getExpression() {
		return expression;
	}

	/**
	 * Derived variables are written in the server's own syntax.
	 */
	@Override
	public String getSyntax() {
		return "telnebex";
	}

	/**
	 * Deletes the variable and its column from the study.
	 */
	@Override
	public void Remove(BasicExecutorLog log) throws Exception {
		study.removeDerivedVariable(this);
	}
}
