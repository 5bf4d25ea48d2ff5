package telnebex.util;

/**
 * Thrown when the data server refuses access to an object, e.g. a download of restricted data.
 * The web client answers it with the restricted-download page.
 */
public class AccessDeniedException extends Exception {

	private static final long serialVersionUID = 1L;

	public AccessDeniedException(String message) {
		super(message);
	}
}
