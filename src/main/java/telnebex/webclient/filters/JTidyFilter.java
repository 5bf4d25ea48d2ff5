/*
 * Passes HTML responses through JTidy before they reach the client. init reads jtidy.properties
 * from the class path into one shared Tidy instance. For URIs whose MIME type is unknown or
 * text/html, doFilter buffers the downstream output through JTidyResponseWrapper, parses it into
 * tidied text and writes those bytes with a matching Content-Length. Other types go down the chain
 * untouched.
 */
package telnebex.webclient.filters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.tidy.Tidy;

public class JTidyFilter implements Filter {

	private FilterConfig filterConfig = null;
	private Tidy tidy = null;
	private ServletContext sc;
	
	public void init( FilterConfig filterConfig) throws ServletException
	{
		this.filterConfig = filterConfig;
		try
		{
			tidy = new Tidy();
			sc = filterConfig.getServletContext();	
			ClassLoader cl = getClass().getClassLoader();
			InputStream is = cl.getResourceAsStream("jtidy.properties");  
			Properties tidyprops = new Properties();
			try {
				tidyprops.load(is);
			} finally {
				if (is != null) is.close();
			}
			tidy.setConfigurationFromProps(tidyprops);
		}
		catch ( IOException e ) {
			// A failure reading the properties stops the filter from starting by wrapping the
			// IOException in a ServletException.
			throw new ServletException("problem initializing jTidy",e);
		}
	}
	
	public void destroy() {
		this.filterConfig = null;
		this.tidy = null;
	}

	public void doFilter ( ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		String type = sc.getMimeType(((HttpServletRequest)request).getRequestURI());
		if (type == null || type.startsWith("text/html")) {
			StringWriter myErrorOut = new StringWriter();
			PrintWriter error = new PrintWriter(myErrorOut);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			JTidyResponseWrapper wrapper = new JTidyResponseWrapper((HttpServletResponse)response, baos);
			chain.doFilter(request, wrapper);
			// The buffered body is decoded with the response's character encoding, the one it was
			// written in, and the tidied page is sent in that encoding too.
			Reader ugly = new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()), response.getCharacterEncoding());
			StringWriter pretty = new StringWriter();
			// The one Tidy object is shared by all requests, so setting its error writer and
			// parsing are done under one lock to keep each request's messages and output together.
			synchronized (this) {
				tidy.setErrout(error);
				tidy.parseDOM(ugly, pretty);
			}
			byte[] tidied = pretty.toString().getBytes(response.getCharacterEncoding());
			// The length is that of the tidied bytes, not of what the chain produced.
			response.setContentLength(tidied.length);
			response.getOutputStream().write(tidied);
		} else {
			chain.doFilter(request,response);
		}
	}
}
