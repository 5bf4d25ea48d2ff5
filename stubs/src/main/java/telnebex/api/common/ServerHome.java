// Stand-in for the data server's client library (telnebex.api.common.ServerHome).
package telnebex.api.common;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import telnebex.api.BasicExecutorLog;
import telnebex.api.Protocol;
import telnebex.rdf.RDFObject;

/**
 * The home of the server objects.
 */
public interface ServerHome extends RDFObject {

	static RDFObject retrieve(URL id) throws IOException {
		return (RDFObject) Protocol.getDB().retrieve(id);
	}

	List findAll(BasicExecutorLog log) throws Exception;

	telnebex.api.Server findByKey(String genericId, BasicExecutorLog log) throws Exception;
}
