/*
 * Marks every response as not cacheable, then compresses it through GZIPResponseWrapper only when
 * the client's accept-encoding names gzip and no rule below has cleared that value. init must run
 * before doFilter, since the MIME lookup uses the stored ServletContext.
 */
package telnebex.webclient.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GZIPFilter implements Filter {

    private ServletContext sc;
    
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {

	    HttpServletRequest request = (HttpServletRequest)req;
	    HttpServletResponse response = (HttpServletResponse)res;


		String ae = request.getHeader("accept-encoding");
			
		String mode = request.getParameter("mode");
				
		
		//forcing no cache
		response.addHeader("Cache-Control", "no-cache");							
		response.addHeader("Expires-Absolute", "01/01/1980");
		response.addHeader("Expires", "-1");
		response.addHeader("pragma", "no-cache");

		
		// The MIME type is guessed from the request URI, so images, JavaScript and CSS go
		// uncompressed, while an unknown type leaves gzip possible.
		String mt = sc.getMimeType(request.getRequestURI());
		
		if (mt != null) {
				
				if (mt.startsWith("image/")) {					
					//do not gz images
					ae = null;					
				} else if (mt.equals("text/javascript") || mt.equals("text/css")) {					
					ae = null;
				}
		}
		
		
	    String gzip = request.getParameter("gzip");
		
		//the client can switch gzip off
		if (gzip != null && gzip.equals("false")) {							
				ae = null;
		}
	    
	    
	    // Only html output, the default when output is absent, may be compressed; any other value
	    // turns gzip off, as mode=image does below.
	    if (ae != null) {
			String output = request.getParameter("output") != null ? request.getParameter("output") : "html";
		    if (!output.equals("html")) {
		    	ae = null;
		    }
	    }
	    
		
		if (mode != null && mode.equals("image")) {
			ae = null;
		}
	    
        if (ae != null && ae.indexOf("gzip") != -1) {
            GZIPResponseWrapper wrappedResponse = new GZIPResponseWrapper(request,response,sc);
            chain.doFilter(req,wrappedResponse);
            // finishResponse runs after the chain so the wrapper can complete the compressed
            // stream before returning.
            wrappedResponse.finishResponse();
            return;  
        }
        
        chain.doFilter(req, res);
	}
	    
	public void init(FilterConfig filterConfig) {
		this.sc = filterConfig.getServletContext();
	}

	/**
	 * Destroy method for this filter 
	 */
	public void destroy() {		
	}
}
