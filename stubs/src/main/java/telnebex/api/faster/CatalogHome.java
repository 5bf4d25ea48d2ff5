// Stand-in for the data server's client library (telnebex.api.faster.CatalogHome).
package telnebex.api.faster;

import java.io.IOException;
import java.net.URL;

import telnebex.api.BasicExecutorLog;
import telnebex.api.Protocol;
import telnebex.rdf.RDFObj;
import telnebex.rdf.RDFObject;

/**
 * The home of the catalogs.
 */
public interface CatalogHome extends RDFObject {

	static RDFObject retrieve(URL id) throws IOException {
		return (RDFObject) Protocol.getDB().retrieve(id);
	}

	/**
	 * The catalog with this generic id.
	 */
	RDFObj findByKey(String genericId, BasicExecutorLog log) throws Exception;
}
