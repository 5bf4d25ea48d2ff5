/*
 * Checked WebException subtype that only forwards an optional message to its superclass
 * constructor.
 */
package telnebex.webclient.exception.analysis;

import telnebex.webclient.exception.WebException;

public class TooFewVariablesException extends WebException{

	public TooFewVariablesException () {
		super();
	}
	
	public TooFewVariablesException (String s) {
		super(s);
	}
}
