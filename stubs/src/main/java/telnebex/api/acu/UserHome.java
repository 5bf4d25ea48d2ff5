// Stand-in for the data server's client library (telnebex.api.acu.UserHome).
package telnebex.api.acu;

import telnebex.api.BasicExecutorLog;
import telnebex.rdf.RDFObject;

/**
 * The home of the users.
 */
public interface UserHome extends RDFObject {

	/**
	 * The user signed in on this session, or null.
	 */
	User getCurrentUser(BasicExecutorLog log) throws Exception;
}
