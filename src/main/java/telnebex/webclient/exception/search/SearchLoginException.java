/*
 * Unchecked exception, constructed with or without a message, adding nothing else.
 */
package telnebex.webclient.exception.search;

public class SearchLoginException extends RuntimeException {

	public SearchLoginException (String s) {
		super(s);
	}
	
	public SearchLoginException () {
		super();
	}
}
