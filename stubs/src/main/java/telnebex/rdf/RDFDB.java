// Stand-in for the data server's client library (telnebex.rdf.RDFDB).
package telnebex.rdf;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;

/**
 * The client's object store.
 */
public interface RDFDB {

	/**
	 * Throws MalformedURLException for a string that is not a URL and an IOException for a URL
	 * the store does not know.
	 */
	RDFObj retrieve(String url) throws IOException;

	RDFObj retrieve(URL url) throws IOException;

	RDFObj lookup(String url) throws IOException;

	RDFObj retrieveWithClassChain(URL url) throws IOException;

	/**
	 * Reads the servers named in a localdb.rdf file.
	 */
	void load(File localdb) throws IOException;

	/**
	 * The objects the store holds.
	 */
	Iterator iterator();

	/**
	 * The enclosing store, or null.
	 */
	RDFDB getContext();
}
