// Stand-in for the data server's client library (telnebex.api.common.StatementHome).
package telnebex.api.common;

import java.util.List;

import telnebex.api.BasicExecutorLog;
import telnebex.rdf.RDFObject;

/**
 * The home of the statements.
 */
public interface StatementHome extends RDFObject {

	/**
	 * Statements whose object is the object of this type (fStudy, fCatalog, cEGMSResource) and
	 * short id.
	 */
	List findByObject(String type, String shortId, BasicExecutorLog log) throws Exception;
}
