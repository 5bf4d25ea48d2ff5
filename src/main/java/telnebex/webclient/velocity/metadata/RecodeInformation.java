package telnebex.webclient.velocity.metadata;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import telnebex.api.faster.Variable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class RecodeInformation {

	private String expression;
	private Document doc;
	private NodeList filter;
	private NodeList catgry;
	private NodeList missVal;
	private Map<String, Element> cats;
	private Map<String, Element> missing;

	public RecodeInformation (Variable variable) throws IOException, SAXException {
		expression = variable.getExpression();
		parseXml();
	}

	public String getFormula() {
		if (expression.indexOf("\u00a4") != -1) {
			return expression.substring(0, expression.indexOf("\u00a4"));
		} else {
			return expression;
		}
	}

	public boolean getIsRecode() {
		return expression.indexOf("\u00a4") != -1;
	}

	public boolean getIsOtherAsIs() {
		if (!getIsRecode()) {
			return false;
		}
		return getOtherValue().equals("origValue");
	}

	public boolean getIsOtherSysmis() {
		if (!getIsRecode()) {
			return false;
		}
		return getOtherValue().equals("sysmis");
	}

	/**
	 * Gives the literal replacement for unlisted values, or null when they are kept as-is or set
	 * to system-missing.
	 */
	public String getOtherNewValue() {
		if (getIsOtherAsIs() || getIsOtherSysmis()) {
			return null;
		} else {
			return getOtherValue();
		}
	}

	public String getOtherLabel() {
		if (getIsOtherAsIs() || getIsOtherSysmis()) {
			return null;
		} else {
			String other = getOtherValue();
			assert (cats.containsKey(other));
			Element element = cats.get(other);
			// This is the label of the catgry whose value equals the replacement for unlisted
			// values.
			return (element.getAttribute("label")!=null?element.getAttribute("label"):"");
		}
	}

	public String getOtherMissing() {
		if (getIsOtherAsIs() || getIsOtherSysmis()) {
			return null;
		} else {
			// Returns "Y" when the replacement value is declared in a missVal element, otherwise
			// an empty string.
			return (missing.containsKey(getOtherNewValue())?"Y":"");
		}
	}

	private String getOtherValue() {
		// This reads only the first modifyVar element and needs doc to have been parsed.
		NodeList elements = doc.getElementsByTagName("modifyVar");
		Element element = (Element) elements.item(0);
		return element.getAttribute("unlistedValues");
	}

	public List getRecodes() {
		if (!getIsRecode()) {
			return null;
		} else {
			int numFilter = filter.getLength();
			List<Map<String, String>> list =  new ArrayList<Map<String,String>>(numFilter);
			for (int i = 0; i < numFilter; i++) {
				Map<String, String> values = new Hashtable<String, String>(4);
				Element node = (Element) filter.item(i);
				String orig = node.getAttribute("origValue");
				String interval = node.getAttribute("intervalHi");
				// A non-empty intervalHi turns the original value into a range, so origValue 1
				// with intervalHi 5 gives "1 - 5".
				if (interval != null && interval.length() != 0) {
					interval = " - " + interval;
				} else {
					interval = "";
				}
				String newValue = node.getAttribute("newValue");
				Element cat = cats.get(newValue);
				String label = cat.getAttribute("label");
				// The "missing" key is set only for declared missing values, so callers test
				// whether it is present.
				if (missing.containsKey(newValue)) {
					values.put("missing", "Y");
				}
				values.put("from", orig + interval );
				values.put("to", newValue);
				values.put("label", label);
				list.add(values);
			}
			return list;
		}
	}

	private void parseXml() throws IOException, SAXException {
		// With no separator, doc and every cache stay null.
		if (expression.indexOf("\u00a4") == -1) {
			return;
		}
		String xml = expression.substring(expression.indexOf("\u00a4") + 1);
		if (xml != null && xml.length() != 0) {
			DOMParser parser = new DOMParser();
			parser.setErrorHandler(new MyErrorHandler());
			try {
				// Setting this feature drops ignorable whitespace nodes. If it fails, the error is
				// only printed and parsing goes on.
				parser.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// do not resolve external entities or DTDs
			try {
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The XML string is encoded as UTF-8 bytes so the parser reads it as a byte stream.
			InputSource input = new InputSource(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			parser.parse(input);
			doc = parser.getDocument();
			filter = doc.getElementsByTagName("filter");
			catgry = doc.getElementsByTagName("catgry");
			missVal = doc.getElementsByTagName("missVal");
			// These caches must be built after the NodeLists are assigned, because both cache
			// methods read the catgry and missVal fields.
			cats = cacheCatgry();
			missing = cacheMissing();
		}
	}

	private Map<String, Element> cacheMissing() {
		int numMissing = missVal.getLength();
		Map<String, Element> cached = new Hashtable<String, Element>();
		for (int i = 0; i < numMissing; i++) {
			Element node = (Element) missVal.item(i);
			// If two missVal elements share a value, the later one replaces the earlier entry.
			cached.put(node.getAttribute("value"), node);
		}
		return cached;
	}

	public boolean getHasMissing() {
		// Checks for null itself, so it also works when no recode XML was parsed.
		return missVal != null && missVal.getLength() > 0;
	}

	private Map<String, Element> cacheCatgry() {
		int numCatgry = catgry.getLength();
		Map<String, Element> cached = new Hashtable<String, Element>(numCatgry);
		for (int i = 0; i < numCatgry; i++) {
			Element node = (Element) catgry.item(i);
			// If two catgry elements share a value, the later one wins, which affects the labels
			// looked up by newValue.
			cached.put(node.getAttribute("value"), node);
		}
		return cached;
	}

	/**
	 * Rethrowing in error makes recoverable parse errors abort parseXml and the constructor, while
	 * warnings only go to the debug log.
	 */
	static class MyErrorHandler extends DefaultHandler {
		private Log log = LogFactory.getLog(getClass());

		public void error(SAXParseException e)
		throws SAXParseException {
			throw e;
		}

		public void warning(SAXParseException err)
		throws SAXParseException {
			log.debug("in RecodeInformation:");
			log.debug("** Warning, line "
					+ err.getLineNumber() + ", uri "
					+ err.getSystemId());
			log.debug("   " + err.getMessage());
		}
	}

}
