// Stand-in for the WMS map-server model of the data server's client library (telnebex.mapserver.Box).
package telnebex.mapserver;

/**
 * A bounding box of a layer, as written in the capabilities document.
 */
public class Box {

	private final String minX;

	private final String minY;

	private final String maxX;

	private final String maxY;

	Box(String minX, String minY, String maxX, String maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	public String getMinX() {
		return minX;
	}

	public String getMinY() {
		return minY;
	}

	public String getMaxX() {
		return maxX;
	}

	public String getMaxY() {
		return maxY;
	}
}
