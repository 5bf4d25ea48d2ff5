/*
 * Checked exception extending WebException that carries nothing beyond an optional message.
 */
package telnebex.webclient.exception.analysis;

import telnebex.webclient.exception.WebException;

public class AnalysisException extends WebException {

	public AnalysisException(String s) {
		super(s);
	}
	
	public AnalysisException() {
		super();
	}

}
