package telnebex.webclient.htmlviewer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.HTMLViewer;
import telnebex.api.MIMEObject;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.URLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

	/**
	 * HTML viewer class for web.
	 */
	public class WebHTMLViewer implements HTMLViewer {

	    private Log log = LogFactory.getLog(this.getClass());
		
		private HttpServletResponse response;
		
		private HttpServletRequest request;
		
	    private String action = "";
	    
	    private String content = "";
	    
	    private String serverBaseURL = "";
	    
	    private String originalRequest = "";
	    
	    private String operationId = "";
	    
	    private boolean flush = true;
	    
	    private boolean isLogin = false;
	    
	    private boolean isOnAccess = false;
	    
	    private boolean clientBasedLogin = false;
	    
	    private boolean firstAttempt = true;
	    
	    public boolean isFirstAttempt() {
			return firstAttempt;
		}

		public void setFirstAttempt(boolean firstAttempt) {
			this.firstAttempt = firstAttempt;
		}

		/**
		 * With flush false, setPage only records the challenge and its form details and writes
		 * nothing. A request parameter onaccess=true makes setUpLoginThroughClient keep the
		 * auto-submit script.
		 */
		public WebHTMLViewer(HttpServletRequest request, HttpServletResponse response, boolean flush) {
	        this.response = response;
	        this.flush = flush;
	        this.request = request;
	        if( request.getParameter("onaccess") != null && request.getParameter("onaccess").equals("true")) {
	        	isOnAccess = true;
	        }
	    }
	    
	    @Deprecated
	    public void setPage(URL url) throws Exception {
	    	
	    	isLogin = true;
	    	log.info("A login url is set");
	    	log.warn("WebHTMLViewer.setPage(url) was actually called.");
	    }
	    
	    /**
	     * Starts displaying the content of a html page
	     * @param challenge The MIMEObject that encapsulates the content
	     */
	    public synchronized void setPage(MIMEObject challenge) throws Exception {
	    	
	    	// Set before any early return, so getIsLogin reports the challenge even when nothing
	    	// is written to the response.
	    	isLogin = true;
	    	log.info("A login html is set");
	        content = challenge.getContent();
	        collectInformation(challenge);
	        // With flush off, the caller renders the content itself, for example through
	        // getLoginMessage.
	        if(!flush)
	            return;
	        if(response == null)
	            return;
	        response.setContentType("text/html");
	        if(content == null || response == null)
	            return;
	        ServletOutputStream out = null;
	        // The stream is closed after writing, so nothing more can be added to this response
	        // afterwards.
	        try {
	            out = response.getOutputStream();
	            out.println(content);
	            out.flush();
	            out.close();
	        }
	        catch(IOException ioe) {
	        }
	    }

	    /**
	     * Extracts the form action and the operation id from the HTML content.
	     */
	    private void collectInformation(MIMEObject msg) {
	        if(content == null) {
	            setOperationId(msg.getSuspendedOpID());
	            return;
	        }
	        // Let's start with the action for the form ACTION=
	        int start = content.indexOf("form");
	        // Only the lowercase word "form" is searched for, and the end marker must come after
	        // it.
	        int end = content.indexOf("/form" , start);
	        if(end == -1)
	            end = content.indexOf("/form", start);
	        if(start > -1 && end > -1) {
	            String current = content.substring(start,end);
	            int actionstart = current.indexOf("ACTION");
	            if(actionstart == -1)
	                actionstart = current.indexOf("action");
	            // The value follows the equals sign after the keyword, with optional spacing and
	            // single, double or no quotes. For example, action="/login" gives /login.
	            int valuestart = actionstart == -1 ? -1 : current.indexOf('=', actionstart);
	            if(valuestart > -1) {
	                valuestart++;
	                while(valuestart < current.length() && Character.isWhitespace(current.charAt(valuestart)))
	                    valuestart++;
	                char quote = valuestart < current.length() ? current.charAt(valuestart) : ' ';
	                int actionend;
	                if(quote == '"' || quote == '\'') {
	                    valuestart++;
	                    actionend = current.indexOf(quote, valuestart);
	                } else {
	                    actionend = valuestart;
	                    while(actionend < current.length() && !Character.isWhitespace(current.charAt(actionend))
	                            && current.charAt(actionend) != '>')
	                        actionend++;
	                }
	                if(actionend > -1) {
	                    String action = current.substring(valuestart,actionend);
	                    setAction(action);
	                }
	            }
	        }
	        // Runs whether or not a form was found.
	        setOperationId(msg.getSuspendedOpID());
	    }
	    public String getOperationId() {
	        return operationId;
	    }
	    public String getContent() {
	        return content;
	    }
	    /**
	     * Returns true if something has been set
	     *
	     */
	    public boolean getIsLogin() {
	        return isLogin;
	    }
	    /**
	     * Returns a body message that can be put inside an HTML page
	     * @return A body message that can be inserted into suitable html elements
	     */
	    public String getLoginMessage() {
	    	return getLoginMessage(getContent());
	    }
	    
	    /**
	     * Sets up script up for logon in client.
	     * Should be called if, and needs to be called, if RDA requires login!
	     */
	    public void setUpLoginThroughClient() 
	    throws MalformedURLException {
	    	log.debug("Attemping client based login");
	    	// location of script different at beginning and at end of logon form
	    	String script = "document.forms['logonForm_new'].submit();";
	    	
	    	// Only a session attribute retryLogin equal to "true" marks a repeat attempt. An
	    	// absent or other value counts as the first attempt.
	    	if (null != request.getSession().getAttribute("retryLogin")
	    			&& request.getSession().getAttribute("retryLogin").equals("true"))
	    		this.setFirstAttempt(false);
	    	else
	    		this.setFirstAttempt(true);
	    	// The Login header marks this response as a login challenge.
	    	response.setHeader("Login", "true");
	    	setClientBasedLogin(true);
	    	StringBuffer buffer = new StringBuffer();
	    // generate client based access url
		      	// get server base url
				URL serverBaseURL = null;
				try {
					serverBaseURL = URLUtils.getServerObjectURLFromRequest(request);
				} catch (MalformedURLException mue) {
					throw mue;	
				} catch (Exception e) {
					log.error(e, e);					
				}
				if( null != serverBaseURL)
					this.setServerBaseURL(serverBaseURL.toString());
				
	      		String clientBaseURL = request.getRequestURL().toString();
	      		
	      		// Points the login form back at this client URL with mode=login, instead of the
	      		// action taken from the server's form.
	      		this.setAction(clientBaseURL + "?mode=" + "login");
	      		
		      	// getQueryString returns null when there is no query; then no query part is added.
		      	this.setOriginalRequest(
		      			request.getRequestURL() + (request.getQueryString() == null ? "" : "?" + request.getQueryString())); 
		      	

				
				//debugging
				log.debug("Client login form will submit to " + clientBaseURL + "?mode=" + "login");
			
				// Drops the first auto-submit call plus the one character after it. With onaccess,
				// or without the script, the content is copied unchanged.
				if (null != content && content.indexOf(script) != -1 && !isOnAccess){
					// form with autosubmit at beginning
					buffer.append(content.substring(0, content.indexOf(script)));
					buffer.append(content.substring(content.indexOf(script)+script.length()+1));
					content = buffer.toString();
				}
				else
					// form with autosubmit at end
					buffer.append(content);
	            
	    	
	    }
	    
	    public void setServerBaseURL(String serverURL) {
	    	this.serverBaseURL = serverURL;
	    }
	    
	    public void setOriginalRequest(String requestString) {
	    	this.originalRequest = requestString;
	    }
	    
	    public String getServerBaseURL() {
	    	return this.serverBaseURL;
	    }
	    
	    public String getOriginalRequest() {
	    	// Brackets are escaped so the stored URL can be embedded in HTML.
	    	return HTMLUtils.escapeHtmlBrackets(this.originalRequest);
	    }
	    
	    /**
	     * Returns the text between <body> and </body>; 6 is the length of "<body>". For example,
	     * "<body>Hi</body>" gives "Hi". Null content gives "". The match is case-sensitive, so a
	     * body tag with attributes is not found and the text starts at 0. Without a closing tag,
	     * the last character is dropped.
	     */
	    public String getLoginMessage(String content) {
	        StringBuffer buffer = new StringBuffer();
	        if(content != null) {
	            int start = content.indexOf("<body>");
	            int end = content.indexOf("</body>");
	            if(start == -1)
	                start = 0;
	            else
	                start = start + 6;
	            if(end == -1)
	                end = content.length() -1;
	            buffer.append(content.substring(start,end));
	        }
	        return buffer.toString();
	    }
	    public void setOperationId(String opid) {
	        operationId = opid;
	    }

		public String getAction() {
			return action;
		}
	
		public void setAction(String action) {
			this.action = action;
		}
	
		public void setClientBasedLogin(boolean clientBasedLogin) {
			this.clientBasedLogin = clientBasedLogin;
		}
	
		public boolean isClientBasedLogin() {
			return clientBasedLogin;
		}
	}
