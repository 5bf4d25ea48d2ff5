// Stand-in for the data server's client library (telnebex.api.common.Statement).
package telnebex.api.common;

import telnebex.api.BasicExecutorLog;
import telnebex.rdf.RDFObject;

/**
 * A statement about an object: a user bookmark, or the link of a catalog entry to its catalog.
 */
public interface Statement extends RDFObject {

	RDFObject getSubject();

	String getObjectAsString();

	void Remove(BasicExecutorLog log) throws Exception;
}
