// Stand-in for the data server's client library (telnebex.api.acu.User).
package telnebex.api.acu;

import java.util.List;

import telnebex.rdf.RDFObject;

/**
 * A user of a data server; getShortId() is the user name.
 */
public interface User extends RDFObject {

	String CLASS_ID = "http://www.telnebex.org/rdf/acu/User";

	/**
	 * Role objects.
	 */
	List getRoles();
}
