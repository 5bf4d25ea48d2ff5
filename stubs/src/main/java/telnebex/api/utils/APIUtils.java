// Stand-in for the data server's client library (telnebex.api.utils.APIUtils).
package telnebex.api.utils;

import java.net.URL;

import telnebex.api.Protocol;
import telnebex.api.common.Server;
import telnebex.rdf.RDFObject;

/**
 * Helpers around data objects.
 */
public class APIUtils {

	/**
	 * The server of the object with this URL.
	 */
	public static Server getServer(String url) throws Exception {
		RDFObject object = (RDFObject) Protocol.getDB().retrieve(new URL(url));
		return (Server) object.getServer();
	}
}
