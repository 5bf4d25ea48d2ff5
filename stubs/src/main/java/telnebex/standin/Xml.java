// Part of the stand-in for the data server's client library: reading the XML files of a data folder.
package telnebex.standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * DOM helpers. Element names are matched by local name, so namespaced DDI files work too.
 */
public class Xml {

	public static Element parse(File file) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(file).getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException(file + ": " + e.getMessage(), e);
		}
	}

	private static String name(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	/**
	 * The child elements with this name, in document order.
	 */
	public static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		if (parent == null) {
			return list;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && name(n).equals(name)) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/**
	 * The elements at the end of a path of child names such as "citation/titlStmt/titl".
	 */
	public static List<Element> all(Element parent, String path) {
		List<Element> current = new ArrayList<Element>();
		if (parent == null) {
			return current;
		}
		current.add(parent);
		for (String step : path.split("/")) {
			List<Element> next = new ArrayList<Element>();
			for (Element e : current) {
				next.addAll(children(e, step));
			}
			current = next;
		}
		return current;
	}

	/**
	 * The first element at the end of the path, or null.
	 */
	public static Element first(Element parent, String path) {
		List<Element> list = all(parent, path);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The trimmed text of the first element at the end of the path, or null.
	 */
	public static String text(Element parent, String path) {
		Element e = first(parent, path);
		return e == null ? null : normalize(e.getTextContent());
	}

	/**
	 * The trimmed text of an element, or null for no element.
	 */
	public static String text(Element e) {
		return e == null ? null : normalize(e.getTextContent());
	}

	/**
	 * The trimmed texts of all elements at the end of the path, or null when there are none.
	 */
	public static String[] texts(Element parent, String path) {
		List<String> list = new ArrayList<String>();
		for (Element e : all(parent, path)) {
			list.add(normalize(e.getTextContent()));
		}
		return list.isEmpty() ? null : list.toArray(new String[list.size()]);
	}

	/**
	 * An attribute, or null when it is absent.
	 */
	public static String attr(Element e, String name) {
		if (e == null || !e.hasAttribute(name)) {
			return null;
		}
		return e.getAttribute(name);
	}

	private static String normalize(String s) {
		return s.trim().replaceAll("\\s+", " ");
	}
}
