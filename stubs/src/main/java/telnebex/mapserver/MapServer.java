// Stand-in for the WMS map-server model of the data server's client library (telnebex.mapserver.MapServer).
package telnebex.mapserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A WMS map server, read from its GetCapabilities document.
 */
public class MapServer {

	private final GetMapRequest map;

	private final LayersCollection layers;

	public MapServer(InputSource capabilities) throws IOException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			root = factory.newDocumentBuilder().parse(capabilities).getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException(e);
		}
		Element capability = first(children(root, "Capability"));
		Collection<String> formats = new ArrayList<String>();
		Collection<Layer> layerList = new ArrayList<Layer>();
		if (capability != null) {
			Element request = first(children(capability, "Request"));
			Element getMap = request == null ? null : first(children(request, "GetMap"));
			if (getMap != null) {
				for (Element format : children(getMap, "Format")) {
					formats.add(format.getTextContent().trim());
				}
			}
			for (Element layer : children(capability, "Layer")) {
				addLayers(layer, null, layerList);
			}
		}
		map = new GetMapRequest(formats);
		layers = new LayersCollection(layerList);
	}

	private static void addLayers(Element element, String parentSRS, Collection<Layer> layerList) {
		Layer layer = new Layer(element, parentSRS);
		if (layer.getName() != null) {
			layerList.add(layer);
		}
		for (Element child : children(element, "Layer")) {
			addLayers(child, layer.getSelectedSRS(), layerList);
		}
	}

	/**
	 * The GetMap request: its image formats.
	 */
	public GetMapRequest getMap() {
		return map;
	}

	/**
	 * The layers of the map server.
	 */
	public LayersCollection getLayersCollection() {
		return layers;
	}

	static List<Element> children(Element parent, String localName) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
				if (name.equals(localName)) {
					list.add((Element) n);
				}
			}
		}
		return list;
	}

	static String childText(Element parent, String localName) {
		Element e = first(children(parent, localName));
		return e == null ? null : e.getTextContent().trim();
	}

	private static Element first(List<Element> list) {
		return list.isEmpty() ? null : list.get(0);
	}
}
