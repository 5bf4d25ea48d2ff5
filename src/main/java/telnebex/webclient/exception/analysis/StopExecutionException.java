/*
 * Checked WebException subtype, constructed either bare or with a message, adding no fields.
 */
package telnebex.webclient.exception.analysis;

import telnebex.webclient.exception.WebException;

public class StopExecutionException extends WebException {

	public StopExecutionException () {
		super();
	}

	public StopExecutionException (String s) {
		super(s);
	}
}
