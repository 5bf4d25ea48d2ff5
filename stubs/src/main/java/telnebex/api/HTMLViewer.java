// Stand-in for the data server's client library (telnebex.api.HTMLViewer).
package telnebex.api;

/**
 * Shows a page the data server sends (a login page on a challenge).
 */
public interface HTMLViewer {

	void setPage(MIMEObject page) throws Exception;
}
