/*
 * Sends back one value kept in the user's session as a UTF-8 response body, with GET and POST
 * handled the same way. When a "dec" parameter is present the body is the session's decimal count
 * written as "number:N"; otherwise it is the session's time slice string. If the chosen value is
 * missing or empty, nothing is written.
 */
package telnebex.webclient.escc;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FilterServlet extends HttpServlet {

	public FilterServlet() {
		super();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {

		doIt(request, response);

	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		doIt(request, response);

	}

	private void doIt(HttpServletRequest request, HttpServletResponse response) {

		// get filter
		//
		String slice = null;

		// Only the presence of "dec" matters, not its value; for example a session holding 2 gives
		// the body "number:2".
		if (request.getParameter("dec") != null) {
			Integer decimals = (Integer) request.getSession().getAttribute("svgnumdecimals");
			if (decimals != null)
				slice = "number:" + decimals.toString();
		}
		else {
			// The cast assumes this attribute, when set, is a String.
			slice = (String) request.getSession().getAttribute("svgtimeslice");
		}
		if (slice != null && slice.length() > 0) {
			try {
				ServletOutputStream servletOutputStream = response
						.getOutputStream();
				byte[] bytes = slice.getBytes("UTF-8");
				// The buffer is sized to exactly the payload before writing, and the flushes that
				// follow commit the response.
				response.setBufferSize(bytes.length);
				servletOutputStream.write(bytes);
				servletOutputStream.flush();
				response.flushBuffer();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
}
