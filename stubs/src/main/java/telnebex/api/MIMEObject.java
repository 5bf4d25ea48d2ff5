// Stand-in for the data server's client library (telnebex.api.MIMEObject).
package telnebex.api;

import org.xml.sax.InputSource;

/**
 * A document the data server answers with.
 */
public interface MIMEObject {

	String getContent();

	InputSource getInputSource();

	/**
	 * Id of the operation that waits for a login, or null.
	 */
	String getSuspendedOpID();
}
