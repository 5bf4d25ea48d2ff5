/*
 * Checked exception carrying an optional message, with no other state or behaviour.
 */
package telnebex.webclient.exception;

public class UnsupportedObjectException extends Exception {

	public UnsupportedObjectException(String s) {
		super(s);

	}

	public UnsupportedObjectException() {
		super();

	}

}
