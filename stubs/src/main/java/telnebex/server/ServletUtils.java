// Stand-in for the data server's client library (telnebex.server.ServletUtils).
package telnebex.server;

import javax.servlet.http.HttpSession;

import telnebex.standin.SessionBinding;

/**
 * Binds the client library to the web session of the current request.
 */
public class ServletUtils {

	/**
	 * The client library's per-session state (such as the signed-in user) lives in this session
	 * for the current thread's operations.
	 */
	public static void setProtocol(HttpSession session) {
		SessionBinding.bind(session);
	}
}
