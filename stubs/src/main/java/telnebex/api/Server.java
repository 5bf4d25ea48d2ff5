// Stand-in for the data server's client library (telnebex.api.Server).
package telnebex.api;

import java.util.List;

import telnebex.rdf.RDFObject;

/**
 * A data server.
 */
public interface Server extends RDFObject {

	String CLASS_ID = "http://www.telnebex.org/rdf/common/Server";

	/**
	 * The top catalogs; each is both an api.Catalog and a faster.Catalog.
	 */
	List getCatalogs();
}
