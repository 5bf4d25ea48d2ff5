/*
 * Checked WebException subtype with no state beyond an optional message passed to the superclass.
 */
package telnebex.webclient.exception.analysis;

import telnebex.webclient.exception.WebException;

public class RegressionException extends WebException {

	public RegressionException(String s) {
		super(s);
	}

	public RegressionException() {
		super();
	}

}
