// Stand-in for the WMS map-server model of the data server's client library (the layer tree).
package telnebex.mapserver;

import java.util.Collection;

/**
 * The layers of a WMS capabilities document.
 */
public class LayersCollection {

	private final Collection<Layer> childLayers;

	LayersCollection(Collection<Layer> childLayers) {
		this.childLayers = childLayers;
	}

	/**
	 * Every named layer, in document order.
	 */
	public Collection<Layer> getChildLayers() {
		return childLayers;
	}
}
