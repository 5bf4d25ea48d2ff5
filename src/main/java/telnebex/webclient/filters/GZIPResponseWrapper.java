package telnebex.webclient.filters;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Compresses the body written through it with gzip on its way to the client and marks the
 * response with Content-Encoding: gzip. finishResponse() must run after the chain to complete
 * the compressed stream.
 */
public class GZIPResponseWrapper extends HttpServletResponseWrapper {

	private final HttpServletResponse response;
	private ServletOutputStream stream;
	private PrintWriter writer;

	/**
	 * @param request the request being answered
	 * @param response the response to compress
	 * @param context the web application's context
	 */
	public GZIPResponseWrapper(HttpServletRequest request, HttpServletResponse response, ServletContext context) {
		super(response);
		this.response = response;
	}

	/**
	 * The header is set when the body starts, so redirects and errors without a body stay as
	 * they are.
	 */
	private ServletOutputStream createOutputStream() throws IOException {
		response.addHeader("Content-Encoding", "gzip");
		return new StreamServletOutputStream(new GZIPOutputStream(target()));
	}

	/**
	 * Where the compressed body goes: the client.
	 */
	protected OutputStream target() throws IOException {
		return response.getOutputStream();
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

	@Override
	public void flushBuffer() throws IOException {
		if (writer != null)
			writer.flush();
		else if (stream != null)
			stream.flush();
	}

	/**
	 * Writes the rest of the compressed body and the gzip trailer.
	 */
	public void finishResponse() throws IOException {
		if (writer != null)
			writer.close();
		else if (stream != null)
			stream.close();
	}

	/**
	 * A servlet output stream that writes to, flushes and closes the given stream.
	 */
	static class StreamServletOutputStream extends ServletOutputStream {

		private final OutputStream out;

		StreamServletOutputStream(OutputStream out) {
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
