/*
 * Checked exception holding an optional message; the analysis exceptions extend it.
 */
package telnebex.webclient.exception;

public class WebException extends Exception {

	public WebException(String s) {
		super(s);
	}

	public WebException() {
		super();
	}

}
