// Stand-in for the data server's client library (telnebex.api.WebExecutorLog).
package telnebex.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The executor log of a web request: it carries the viewer that shows pages the server sends,
 * such as a login page.
 */
public class WebExecutorLog extends BasicExecutorLog {

	/**
	 * Message of the RuntimeException thrown when an operation needs a login.
	 */
	public static final String CHALLENGE = "telnebex.api.WebExecutorLog.CHALLENGE";

	private final HTMLViewer viewer;

	public WebExecutorLog(BasicExecutorLog parent, HttpServletRequest request, HttpServletResponse response, HTMLViewer viewer) {
		this.viewer = viewer;
	}

	public HTMLViewer getHTMLViewer() {
		return viewer;
	}
}
