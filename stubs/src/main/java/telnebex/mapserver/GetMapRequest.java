// Stand-in for the WMS map-server model of the data server's client library (the GetMap request description).
package telnebex.mapserver;

import java.util.Collection;

/**
 * The GetMap request of a WMS capabilities document.
 */
public class GetMapRequest {

	private final Collection<String> formats;

	GetMapRequest(Collection<String> formats) {
		this.formats = formats;
	}

	/**
	 * The image formats (MIME types) the map server renders.
	 */
	public Collection<String> getFormats() {
		return formats;
	}
}
