// Part of the stand-in for the data server's client library: the case filter of an analysis or a download.
package telnebex.standin;

import java.util.ArrayList;
import java.util.List;

/**
 * A case filter as the client writes it: rows " ( variable op values )" joined by "and"/"or" ("and"
 * binds closer than "or"). The variable is a var ID (analyses) or name[.datafileID] (downloads). The
 * operator is =, &lt;&gt;, &lt;, &lt;=, &gt; or &gt;= (also XML-escaped). Values are numbers
 * separated by commas, or for character variables strings between U+00A4 marks, XML-escaped
 * (analyses) and with quotes doubled. "=" with several values means one of them, "&lt;&gt;" none of
 * them, the other operators any of them. An empty (system missing) value matches no row.
 */
class CaseFilter {

	private static final char MARK = '\u00a4';

	private static class Condition {

		VariableImpl variable;

		int column;

		String op;

		List<String> values = new ArrayList<String>();
	}

	/**
	 * The conditions as a disjunction of conjunctions.
	 */
	private final List<List<Condition>> alternatives = new ArrayList<List<Condition>>();

	/**
	 * Reads the filter; throws IllegalArgumentException for text that is not a filter or names an
	 * unknown variable.
	 */
	CaseFilter(StudyImpl study, Microdata data, String text) {
		String s = text == null ? "" : text.trim();
		List<Condition> current = new ArrayList<Condition>();
		int i = 0;
		while (i < s.length()) {
			i = skipSpace(s, i);
			if (i >= s.length()) {
				break;
			}
			if (!current.isEmpty() || !alternatives.isEmpty()) {
				String word = word(s, i);
				if ("or".equalsIgnoreCase(word)) {
					alternatives.add(current);
					current = new ArrayList<Condition>();
				} else if (!"and".equalsIgnoreCase(word)) {
					throw new IllegalArgumentException("case filter: 'and' or 'or' expected at " + i + ": " + s);
				}
				i = skipSpace(s, i + word.length());
			}
			if (i >= s.length() || s.charAt(i) != '(') {
				throw new IllegalArgumentException("case filter: '(' expected at " + i + ": " + s);
			}
			int end = closing(s, i + 1);
			current.add(condition(study, data, s.substring(i + 1, end).trim()));
			i = end + 1;
		}
		if (!current.isEmpty()) {
			alternatives.add(current);
		}
	}

	/**
	 * True when the filter is empty or the row meets it.
	 */
	boolean accepts(String[] row) {
		if (alternatives.isEmpty()) {
			return true;
		}
		for (List<Condition> all : alternatives) {
			boolean ok = true;
			for (Condition condition : all) {
				if (!meets(condition, row[condition.column])) {
					ok = false;
					break;
				}
			}
			if (ok) {
				return true;
			}
		}
		return false;
	}

	private static boolean meets(Condition condition, String raw) {
		String value = raw.trim();
		if (value.length() == 0) {
			return false;
		}
		if ("<>".equals(condition.op)) {
			for (String wanted : condition.values) {
				if (compare(condition.variable, value, wanted) == 0) {
					return false;
				}
			}
			return true;
		}
		for (String wanted : condition.values) {
			int c = compare(condition.variable, value, wanted);
			if (("=".equals(condition.op) && c == 0) || ("<".equals(condition.op) && c < 0) || ("<=".equals(condition.op) && c <= 0)
					|| (">".equals(condition.op) && c > 0) || (">=".equals(condition.op) && c >= 0)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Numbers compare as numbers when the variable is numeric, everything else as text.
	 */
	private static int compare(VariableImpl variable, String value, String wanted) {
		if ("numeric".equals(variable.getFormat())) {
			try {
				return Double.compare(Double.parseDouble(value), Double.parseDouble(wanted));
			} catch (NumberFormatException e) {
				// not numbers: compare the text
			}
		}
		return value.compareTo(wanted);
	}

	private static Condition condition(StudyImpl study, Microdata data, String row) {
		String[] parts = row.split("\\s+", 3);
		if (parts.length < 3) {
			throw new IllegalArgumentException("case filter: incomplete condition: " + row);
		}
		Condition condition = new Condition();
		condition.variable = variable(study, parts[0]);
		condition.column = data.column(condition.variable.getName());
		if (condition.column < 0) {
			throw new IllegalArgumentException("case filter: no data for " + parts[0]);
		}
		condition.op = unescape(parts[1]);
		if (!condition.op.matches("=|<>|<|<=|>|>=")) {
			throw new IllegalArgumentException("case filter: unknown operator " + parts[1]);
		}
		String values = parts[2].trim();
		if (values.indexOf(MARK) >= 0) {
			int start = values.indexOf(MARK);
			while (start >= 0) {
				int end = values.indexOf(MARK, start + 1);
				if (end < 0) {
					throw new IllegalArgumentException("case filter: unterminated value: " + values);
				}
				condition.values.add(unquote(unescape(values.substring(start + 1, end))));
				start = values.indexOf(MARK, end + 1);
			}
		} else {
			for (String value : values.split(",")) {
				if (value.trim().length() > 0) {
					condition.values.add(value.trim());
				}
			}
		}
		return condition;
	}

	/**
	 * A var ID, or name[.datafileID].
	 */
	private static VariableImpl variable(StudyImpl study, String ref) {
		VariableImpl variable = study.getVariable(ref);
		if (variable != null) {
			return variable;
		}
		String name = ref.indexOf('.') > 0 ? ref.substring(0, ref.indexOf('.')) : ref;
		for (Object o : study.getVariables()) {
			if (o instanceof VariableImpl && name.equals(((VariableImpl) o).getName())) {
				return (VariableImpl) o;
			}
		}
		throw new IllegalArgumentException("case filter: unknown variable " + ref);
	}

	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int semi = s.indexOf(';', i);
			if (c == '&' && semi > i) {
				String entity = s.substring(i + 1, semi);
				String replacement = null;
				if ("lt".equals(entity)) {
					replacement = "<";
				} else if ("gt".equals(entity)) {
					replacement = ">";
				} else if ("amp".equals(entity)) {
					replacement = "&";
				} else if ("quot".equals(entity)) {
					replacement = "\"";
				} else if ("apos".equals(entity)) {
					replacement = "'";
				} else if (entity.matches("#\\d+")) {
					replacement = String.valueOf((char) Integer.parseInt(entity.substring(1)));
				}
				if (replacement != null) {
					sb.append(replacement);
					i = semi + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static String unquote(String s) {
		return s.replace("\"\"", "\"").replace("''", "'");
	}

	private static int skipSpace(String s, int i) {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		return i;
	}

	private static String word(String s, int i) {
		int j = i;
		while (j < s.length() && Character.isLetter(s.charAt(j))) {
			j++;
		}
		return s.substring(i, j);
	}

	/**
	 * The index of the ")" that closes a condition; parentheses inside marked values do not count.
	 */
	private static int closing(String s, int from) {
		boolean inValue = false;
		for (int i = from; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == MARK) {
				inValue = !inValue;
			} else if (c == ')' && !inValue) {
				return i;
			}
		}
		throw new IllegalArgumentException("case filter: ')' expected: " + s);
	}
}
