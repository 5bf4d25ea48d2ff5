// Stand-in for the data server's client library (telnebex.api.ServerHome).
package telnebex.api;

import java.util.List;

import telnebex.rdf.RDFObject;

/**
 * The home of the server objects.
 */
public interface ServerHome extends RDFObject {

	List findAll(BasicExecutorLog log) throws Exception;
}
