// Stand-in for the data server's client library (telnebex.api.Bookmark).
package telnebex.api;

/**
 * Handle of an operation on the data server; execute() runs it and returns the answer.
 */
public interface Bookmark {

	MIMEObject execute() throws Exception;

	String getURL();
}
