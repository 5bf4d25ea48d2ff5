// Part of the stand-in for the data server's client library: the web session bound to the current thread.
package telnebex.standin;

import javax.servlet.http.HttpSession;

/**
 * The web session of the current thread's request (set by telnebex.server.ServletUtils.setProtocol).
 */
public class SessionBinding {

	private static final ThreadLocal<HttpSession> SESSION = new ThreadLocal<HttpSession>();

	public static void bind(HttpSession session) {
		SESSION.set(session);
	}

	public static HttpSession get() {
		return SESSION.get();
	}

	public static void unbind() {
		SESSION.remove();
	}
}
