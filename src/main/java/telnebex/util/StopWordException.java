package telnebex.util;

/**
 * Thrown by a search when a query word is a stop word. The message is the word itself.
 */
public class StopWordException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param word the stop word found in the query
	 */
	public StopWordException(String word) {
		super(word);
	}
}
