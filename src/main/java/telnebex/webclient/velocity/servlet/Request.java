/*
 * Keeps one HttpServletRequest per thread: set stores it, get returns it (null if nothing was set
 * on this thread), and remove clears it so a reused thread does not keep an old request.
 */
package telnebex.webclient.velocity.servlet;

import javax.servlet.http.HttpServletRequest;

public class Request {

    private static ThreadLocal<HttpServletRequest> requestStore = new ThreadLocal<HttpServletRequest>() {};

    /**
     * Get request
     */
    public static HttpServletRequest get() {
        return requestStore.get();
    }

    /**
     * Set request
     */
    public static void set(HttpServletRequest request) {
        requestStore.set(request);
    }

    public static void remove() {
        requestStore.remove();
    }
}
