/*
 * Checked WebException subtype built with or without a message; each instance also creates a
 * commons-logging Log for its runtime class.
 */
package telnebex.webclient.exception.analysis;

import telnebex.webclient.exception.WebException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GraphException extends WebException {

	 private Log log = LogFactory.getLog(getClass());

	public GraphException (String s) {
		super (s);
	}
	
	public GraphException () {
		super ();
	}
}
