package telnebex.webclient.filters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Captures the body into the given buffer for JTidy; nothing of it reaches the client. The filter
 * reads the buffer right after the chain without closing anything, so every write goes straight
 * into the buffer.
 */
public class JTidyResponseWrapper extends HttpServletResponseWrapper {

	private final ByteArrayOutputStream buffer;
	private ServletOutputStream stream;
	private PrintWriter writer;

	/**
	 * @param response the response being captured
	 * @param buffer receives the body
	 */
	public JTidyResponseWrapper(HttpServletResponse response, ByteArrayOutputStream buffer) {
		super(response);
		this.buffer = buffer;
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if (stream == null)
			stream = new GZIPResponseWrapper.StreamServletOutputStream(buffer);
		return stream;
	}

	/**
	 * The writer encodes with the response's character encoding and flushes after each write.
	 */
	@Override
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()), true) {
				@Override
				public void write(int c) {
					super.write(c);
					flush();
				}

				@Override
				public void write(char[] buf, int off, int len) {
					super.write(buf, off, len);
					flush();
				}

				@Override
				public void write(String s, int off, int len) {
					super.write(s, off, len);
					flush();
				}
			};
		}
		return writer;
	}

	/**
	 * Flushes into the buffer only; the real response is not committed.
	 */
	@Override
	public void flushBuffer() throws IOException {
		if (writer != null)
			writer.flush();
	}
}
