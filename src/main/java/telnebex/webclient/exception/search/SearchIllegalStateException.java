/*
 * Unchecked IllegalStateException subtype built only with a message; each instance also creates a
 * Log for its runtime class.
 */
package telnebex.webclient.exception.search;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchIllegalStateException extends IllegalStateException {

	private Log log = LogFactory.getLog(getClass());

	public SearchIllegalStateException(String s) {

		super(s);

	}

}
