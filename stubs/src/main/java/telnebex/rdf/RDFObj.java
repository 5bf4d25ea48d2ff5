// Stand-in for the data server's client library (telnebex.rdf.RDFObj).
package telnebex.rdf;

import java.net.URL;

/**
 * Anything the object store holds: it is known by its URL.
 */
public interface RDFObj {

	URL getID();
}
