// Stand-in for the WMS map-server model of the data server's client library (telnebex.mapserver.Layer).
package telnebex.mapserver;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A layer of a WMS capabilities document.
 */
public class Layer {

	private final String name;

	private final String title;

	private final String abstractText;

	private final String selectedSRS;

	private final Box projectionBoundingBox;

	Layer(Element layer, String parentSRS) {
		name = MapServer.childText(layer, "Name");
		title = MapServer.childText(layer, "Title");
		abstractText = MapServer.childText(layer, "Abstract");
		List<String> srs = new ArrayList<String>();
		for (Element e : MapServer.children(layer, "SRS")) {
			srs.add(e.getTextContent().trim());
		}
		for (Element e : MapServer.children(layer, "CRS")) {
			srs.add(e.getTextContent().trim());
		}
		selectedSRS = srs.isEmpty() ? parentSRS : srs.get(0).split("\\s+")[0];
		Box box = null;
		for (Element e : MapServer.children(layer, "BoundingBox")) {
			String boxSRS = e.hasAttribute("SRS") ? e.getAttribute("SRS") : e.getAttribute("CRS");
			if (box == null || boxSRS.equals(selectedSRS)) {
				box = new Box(e.getAttribute("minx"), e.getAttribute("miny"), e.getAttribute("maxx"), e.getAttribute("maxy"));
			}
		}
		projectionBoundingBox = box;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getAbstractText() {
		return abstractText;
	}

	/**
	 * The layer's spatial reference system (its first SRS/CRS, or its parent's), e.g. EPSG:4326.
	 */
	public String getSelectedSRS() {
		return selectedSRS;
	}

	/**
	 * The layer's bounding box in the selected SRS (or its first bounding box), or null.
	 */
	public Box getProjectionBoundingBox() {
		return projectionBoundingBox;
	}
}
