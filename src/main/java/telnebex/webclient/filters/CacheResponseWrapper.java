package telnebex.webclient.filters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Captures the body for the cache: it is gzip-compressed into the given buffer and nothing of it
 * reaches the client; CacheFilter sends the stored bytes itself. The response is marked with
 * Content-Encoding: gzip, since those bytes are what it receives. finishResponse() completes the
 * compressed body in the buffer.
 */
public class CacheResponseWrapper extends HttpServletResponseWrapper {

	private final HttpServletResponse response;
	private final ByteArrayOutputStream buffer;
	private ServletOutputStream stream;
	private PrintWriter writer;

	/**
	 * @param response the response the cached body is sent on later
	 * @param buffer receives the compressed body
	 */
	public CacheResponseWrapper(HttpServletResponse response, ByteArrayOutputStream buffer) {
		super(response);
		this.response = response;
		this.buffer = buffer;
	}

	private ServletOutputStream createOutputStream() throws IOException {
		response.addHeader("Content-Encoding", "gzip");
		return new GZIPServletOutputStream(new GZIPOutputStream(buffer));
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if (stream == null)
			stream = createOutputStream();
		return stream;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (writer == null)
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
		return writer;
	}

	/**
	 * Ignored: the length of the compressed body differs.
	 */
	@Override
	public void setContentLength(int len) {
	}

	/**
	 * Flushes into the buffer only; the real response is not committed.
	 */
	@Override
	public void flushBuffer() throws IOException {
		if (writer != null)
			writer.flush();
		else if (stream != null)
			stream.flush();
	}

	/**
	 * Writes the rest of the compressed body and the gzip trailer into the buffer.
	 */
	public void finishResponse() throws IOException {
		if (writer != null)
			writer.close();
		else if (stream != null)
			stream.close();
	}

	private static class GZIPServletOutputStream extends ServletOutputStream {

		private final GZIPOutputStream out;

		GZIPServletOutputStream(GZIPOutputStream out) {
			this.out = out;
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
		}

		@Override
		public void flush() throws IOException {
			out.flush();
		}

		@Override
		public void close() throws IOException {
			out.close();
		}
	}
}
