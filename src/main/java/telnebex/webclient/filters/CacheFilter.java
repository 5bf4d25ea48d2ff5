/*
 * Serves GET responses from a file-backed cache keyed by an MD5 of the request URI, query string
 * and locale. init must run first: it empties the temporary folder, prepares the digest, turns
 * CacheCleaner.CACHE_ON on and builds the ProxyDirContext held in resources. On a miss, doFilter
 * runs the chain into a memory buffer, binds the bytes under the key and looks the entry up again.
 * On a hit, or after binding, serveResource and copy stream the entry to the client. Pages built
 * for a logged-in session, or carrying a login header, go straight to the client and are never
 * stored.
 */
package telnebex.webclient.filters;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.webclient.cache.CacheCleaner;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.utils.CompatibilityUtils;
import telnebex.webclient.utils.ServletUtils;

import org.apache.log4j.Logger;
import org.apache.naming.resources.CacheEntry;
import org.apache.naming.resources.FileDirContext;
import org.apache.naming.resources.ProxyDirContext;

public class CacheFilter implements Filter {

    ServletContext sc;
    FilterConfig fc;
    private ProxyDirContext resources;
    private static final String POST = "POST";
    private MessageDigest md5;
    
    protected static final String RESOURCES_JNDI_NAME = "java:/comp/Resources";

    /**
     * Buffer size, in bytes, requested of the response before a cached entry is written.
     */
    protected int output = 2048;
    /**
     * Size in bytes of the read buffer used when an entry has no byte array already loaded.
     */
    protected int input = 2048;
    
  
    private static final Logger LOG = Logger.getLogger(CacheFilter.class);

    
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest)req;

		// POST requests, requests with cache=false, and any request while the cache is off bypass
		// caching entirely.
		if (!CacheCleaner.CACHE_ON || POST.equalsIgnoreCase(request.getMethod()) || "false".equals(request.getParameter("cache") ) ) {
			chain.doFilter(req, res);
		} else {

			HttpServletResponse response = (HttpServletResponse)res;

			// Concatenation turns a missing query into the text null, so /a with no query gives
			// the id /anull followed by the locale string, while /a?x=1 gives /ax=1 followed by
			// it.
			String id = getRequestString(request);
			// The key is 32 lowercase hex digits, or null when init could not create an MD5
			// digest.
			String key = md5sum(id);
			
			try {
				CacheEntry cacheEntry = resources.lookupCache(key);
				
				boolean isNew = false;
				
				// A key with no stored entry yet is built now by running the rest of the chain.
				if (!cacheEntry.exists) {
				
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					boolean made = false;
					try {
							CacheResponseWrapper wrappedResponse = new CacheResponseWrapper(response, baos);
							// The wrapper sends downstream output into baos instead of to the
							// client; finishResponse completes it before the buffer is read.
							chain.doFilter(req, wrappedResponse);
	
							wrappedResponse.finishResponse();
							made = true;
							
							// getSession() creates a session when none exists. Either test keeps a
							// personal page out of the shared cache while still sending it to this
							// client.
							if (response.containsHeader("login") || request.getSession().getAttribute("SESSION_USER") != null)  {
								ServletOutputStream servletOutputStream = response.getOutputStream();
								servletOutputStream.write(baos.toByteArray());
								servletOutputStream.flush();
								return;
							}
			
							// An empty body is not bound, so the next identical request builds the
							// page again.
							if (baos.size() > 0) {
									ByteArrayInputStream bais = new ByteArrayInputStream (baos.toByteArray());
									resources.bind(key,bais);	
									//.... and finally get it from cache again
									cacheEntry = resources.lookupCache(key);
									// isNew marks an entry built by this request, which gets no
									// gzip or no-cache headers below.
									isNew = true;
							}
					} catch (Exception e) {
						LOG.error("Could not build cache entry for " + id, e);
						// A page that was made but could not be stored (e.g. another request stored
						// the same key first) is sent from the buffer.
						if (made) {
							ServletOutputStream servletOutputStream = response.getOutputStream();
							servletOutputStream.write(baos.toByteArray());
							servletOutputStream.flush();
							return;
						}
						// A failure before the page was complete is rethrown as IOException or
						// ServletException, with anything else wrapped in ServletException.
						if (e instanceof IOException) throw (IOException) e;
						if (e instanceof ServletException) throw (ServletException) e;
						throw new ServletException(e);
					}
				}//if not in cache already
				
				String ae = request.getHeader("accept-encoding");
				
				String gzip = request.getParameter("gzip");
				
				//the client can switch gzip off
				if (gzip != null && gzip.equals("false")) {							
						ae = null;
				}
				
				// Content-Encoding gzip and the no-cache headers are added only when serving an
				// entry that was already cached, and only when accept-encoding names gzip and
				// gzip=false did not clear it.
				if (!isNew) {
					if (ae != null && ae.indexOf("gzip") != -1) {				
							response.addHeader("Content-Encoding", "gzip");
							response.addHeader("Cache-Control", "no-cache");
							response.addHeader("Expires-Absolute", "01/01/1980");
							response.addHeader("Expires", "-1");
							response.addHeader("pragma", "no-cache");
					}
				}
				
				try {
						// Any failure while serving the entry falls back to running the chain with
						// the original request and response.
						serveResource(cacheEntry, response);
						return;
				} catch (Exception e) {
					chain.doFilter(req, res);
					return;
				}
				
				
			} catch (NoSuchMethodError nsmerror) {
				chain.doFilter(req, res);
				return;
			}
			
			
		}
		
	}

	private String getRequestString(HttpServletRequest request) {
		String id = request.getRequestURI()+request.getQueryString();
		id += addLocale (request);
		return id;
	}
	
	private String addLocale (HttpServletRequest request) {
		return WebviewTranslation.getRequestRFC(request);
	}

	
	public void init(FilterConfig filterConfig) throws UnavailableException {
		CompatibilityUtils.hasStudy4();
		// With the system property cache set to off, nothing is set up: resources stays null and
		// CACHE_ON is not changed here.
		if (!"off".equals(System.getProperty("cache"))) {
			this.fc = filterConfig;
			this.sc = filterConfig.getServletContext();
			
			File folder = ServletUtils.createTempDir();
			
			if (folder.exists()){
				// Only files directly inside the folder are deleted, so each start begins with an
				// empty cache.
				for (File f : folder.listFiles()) f.delete();
			}
			
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				// A null digest later makes md5sum return null for every key.
				md5 = null;
				e.printStackTrace();
			}			

			//we need to turn it ON
			CacheCleaner.CACHE_ON = true;
			
			// Bound entries are written as files under the temporary folder through this
			// FileDirContext, with the ProxyDirContext in front providing lookupCache.
			FileDirContext fileDirContext = new FileDirContext();
			fileDirContext.setAllowLinking(true);
			fileDirContext.setDocBase(folder.getAbsolutePath());
			fileDirContext.setCached(true);
		    fileDirContext.setCacheMaxSize(100 * 1024);
			
		    resources = new ProxyDirContext(new Hashtable<>(), fileDirContext);	
		}//is the cache off?
	}

	public void destroy() {
		this.sc = null;
		this.fc = null;
	}
	
   protected void serveResource(CacheEntry cacheEntry, HttpServletResponse response) throws IOException, ServletException {

        // Find content type.
        String contentType = cacheEntry.attributes.getMimeType();
        
        // An entry without a MIME type is given text/html;charset=UTF-8, and the type is stored on
        // the entry, so later serves of it skip this step.
        if (contentType == null) {
        	//give it the type it always gets....
        	contentType = "text/html;charset=UTF-8";
            cacheEntry.attributes.setMimeType(contentType);
        }

        ServletOutputStream ostream=null;

        try {
            ostream = response.getOutputStream();
        } catch (IllegalStateException e) {
            throw e;
        }

        response.setStatus(HttpServletResponse.SC_OK);

        if (contentType != null) {
            response.setContentType(contentType);
        }

        try {
        	// setBufferSize throws IllegalStateException once content has been written, so that
        	// case is ignored and the current buffer is kept.
        	response.setBufferSize(output);
		} catch (IllegalStateException e) {
		}

        if (ostream != null) {
                copy(cacheEntry, ostream);
        }
    }

    protected void copy(CacheEntry cacheEntry, ServletOutputStream ostream)
        throws IOException {

        InputStream resourceInputStream = null;

        // Optimization: If the binary content has already been loaded, send
        // it directly
        if (cacheEntry.resource != null) {
            // When the entry's bytes are already in memory, they are written in one call and no
            // stream is opened.
            byte buffer[] = cacheEntry.resource.getContent();
            if (buffer != null) {
                ostream.write(buffer, 0, buffer.length);
                return;
            }
            resourceInputStream = cacheEntry.resource.streamContent();
        }

        InputStream istream =
            new BufferedInputStream(resourceInputStream, input);

        // copyRange returns its IOException instead of throwing it, so the input stream is closed
        // before the error is rethrown.
        IOException exception = copyRange(istream, ostream);

        // Clean up
        try {
            istream.close();
        } catch (Throwable t) {
        }

        if (exception != null) {
            throw exception;
        }

    }

    protected IOException copyRange(InputStream istream,
                                    ServletOutputStream ostream) {

        IOException exception = null;

        byte buffer[] = new byte[input];
        int len;
        try {
            // Reads up to input bytes per pass and writes exactly the count read, until read
            // returns -1.
            while ((len = istream.read(buffer)) != -1) {
                ostream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            exception = e;
        }

        return exception;

    }
    
    
    // the digest is shared between request threads
    private synchronized String md5sum(String input, boolean uppercase) {
    	if (md5 == null) return null;
    	
		// reset clears state left by the previous call before the new input is hashed.
		md5.reset();
		// getBytes() uses the platform default charset, so the same id can hash differently under
		// different defaults.
		md5.update(input.getBytes());
		byte[] digest = md5.digest();
		
		StringBuffer checksum = new StringBuffer();
		
		for (byte b:digest) {
			// Masking with 0xFF maps negative bytes into 0 to 255, e.g. byte -1 gives "ff". A
			// single digit is zero-padded, e.g. 10 gives "a" and then "0a", so each byte takes two
			// characters.
			String s = Integer.toHexString(0xFF & b);
			if (s.length() == 1) s = "0" + s;
			if (uppercase) s = s.toUpperCase();
			checksum.append(s);
		}
		return checksum.toString();
	}
	private String md5sum(String input) {
		return md5sum(input,false);
	}
    
}
