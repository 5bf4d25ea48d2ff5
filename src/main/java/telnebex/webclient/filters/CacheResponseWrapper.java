package telnebex.webclient.filters;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Captures the body for the cache: it is gzip-compressed into the given buffer and nothing of it
 * reaches the client; CacheFilter sends the stored bytes itself. The response is marked with
 * Content-Encoding: gzip, since those bytes are what it receives. finishResponse() completes the
 * compressed body in the buffer, and flushing only flushes into the buffer.
 */
public class CacheResponseWrapper extends GZIPResponseWrapper {

	private final ByteArrayOutputStream buffer;

	/**
	 * @param response the response the cached body is sent on later
	 * @param buffer receives the compressed body
	 */
	public CacheResponseWrapper(HttpServletResponse response, ByteArrayOutputStream buffer) {
		super(null, response, null);
		this.buffer = buffer;
	}

	@Override
	protected OutputStream target() {
		return buffer;
	}
}
