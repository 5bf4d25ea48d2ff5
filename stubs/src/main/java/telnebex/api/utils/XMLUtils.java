// Stand-in for the data server's client library (telnebex.api.utils.XMLUtils).
package telnebex.api.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * XML helpers.
 */
public class XMLUtils {

	/**
	 * Escapes a value for an attribute written between single quotes.
	 */
	public static String escapeAttrSingleQuote(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The XML declaration (&lt;?xml ...?&gt;) at the start of a document, or null.
	 */
	public static String getXMLDecl(String doc) {
		if (doc == null) {
			return null;
		}
		int start = 0;
		if (doc.length() > 0 && doc.charAt(0) == '\uFEFF') {
			start = 1;
		}
		if (!doc.startsWith("<?xml", start)) {
			return null;
		}
		int end = doc.indexOf("?>", start);
		if (end < 0) {
			return null;
		}
		return doc.substring(start, end + 2);
	}

	/**
	 * The value of a pseudo-attribute (version, encoding, standalone) of an XML declaration, or
	 * null.
	 */
	public static String scanXMLDecl(String decl, String name) {
		if (decl == null || name == null) {
			return null;
		}
		Matcher m = Pattern.compile("\\s" + Pattern.quote(name) + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')").matcher(decl);
		if (!m.find()) {
			return null;
		}
		return m.group(2) != null ? m.group(2) : m.group(3);
	}
}
