/*
 * Runs one query against one catalog or study on its own thread and keeps the outcome for the
 * caller to read after join. run either fills the result list, records the exception, or marks a
 * login challenge with the viewer's content, then drops duplicate hits by ID. When a request and a
 * response are given, the thread first binds a web executor log, and it always unbinds the
 * protocol at the end. Callers join, check isChallenge and getException, then may call
 * convertStudyToCube before reading getResult.
 */
package telnebex.webclient.search;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.Protocol;
import telnebex.api.WebExecutorLog;
import telnebex.api.faster.Catalog;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Study;
import telnebex.rdf.RDFObject;
import telnebex.server.ServletUtils;
import telnebex.webclient.htmlviewer.WebHTMLViewer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchThread extends Thread {

    private RDFObject object;
    private String query;
    private List<RDFObject> result;
    private Exception exception;
    protected Log logger = LogFactory.getLog(this.getClass());
    private boolean withpath;
    private HttpServletRequest request;
    private HttpServletResponse response;
    private boolean challenge = false;
    private String loginContent = null;
    private WebHTMLViewer viewer;

    /**
     * withpath is passed on to RangeQuery; request and response must both be non-null for the web
     * executor log to be set up.
     */
    public SearchThread(String query, ThreadGroup group, RDFObject _catalog, boolean withpath, HttpServletRequest request, HttpServletResponse response, WebHTMLViewer viewer) {
        super(group, "");
        object = _catalog;
        this.query = query;
        this.withpath = withpath;
        this.request = request;
        this.response = response;
        this.viewer = viewer;
    }

    /**
     * Uses the default thread group and no request, viewer or withpath, so the query runs with a
     * null executor log and a challenge leaves loginContent null.
     */
    public SearchThread(String query, Study study) {
        this.object = study;
        this.query = query;
    }

    public Exception getException() {
        return this.exception;
    }

    @Override
    public void run() {

        try {
	        WebExecutorLog exe = null;
	        // If this setup fails, exe stays null and the query still runs, just without the web
	        // log.
	        if (request != null && response != null) {
	        	try {
			        	ServletUtils.setProtocol(request.getSession());
				        exe = new WebExecutorLog(null, request, response, viewer);
				        Protocol.setExecutorLog(exe);
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        }
	        
	        logger.debug("Starting a search on " + object);
	        logger.debug("The query: " + query);
	        try {        
	          if (object instanceof Catalog) { 
	        	  result = ((Catalog) object).RangeQuery(query,  new Integer(1), new Integer(10000), new Boolean(withpath),exe);
	          } else if (object instanceof Study) {
	        	  result = ((Study) object).RangeQuery(query,  new Integer(1), new Integer(10000),new Boolean(withpath),exe);
	          }
	          logger.debug("Found " + result.size() + " items at " + object.getLabel());
	
	        } catch (Exception e) {
	        	
	        	// A challenge is recognised only by a RuntimeException whose message equals
	        	// WebExecutorLog.CHALLENGE; the exception is then not stored, so
	        	// Search.executeQueryList throws SearchLoginException with the captured page
	        	// instead.
	        	if (e instanceof RuntimeException) {
	        		e.printStackTrace();
	        		if (e.getMessage() != null && e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
	        			challenge = true;	        			
	        			if (viewer != null)
	        				loginContent = viewer.getContent();
	        		}
	        	}
	        	
	        	// A login challenge is passed on as login content, not as an error
	        	if (!challenge)
	        		exception = e;
	        	logger.error("An error was raised when searching the object: " + object, e);
	        }
	        // Filtering duplicates
	        result = filterDuplicates(result);
	        
	        logger.debug("Ending a search on " + object);
    	} finally {
    		// Disconnect from temporary database connection
    		Protocol.unbind();
    	}
    }


	/**
	 * Filtering duplicates (by id) in a result - server can return duplicates
	 */
    private List<RDFObject> filterDuplicates(List<RDFObject> result) {

    	// A failed or challenged search leaves result null, and null is kept so callers log "No
    	// result returned".
    	if (result == null)
    		return null;

    	List<RDFObject> filtered = new ArrayList<RDFObject>(result.size());
    	// Keeps the first object per ID in its original order, e.g. IDs a, b, a give a, b.
    	Map<String, String> added = new Hashtable<String, String>(result.size());
        for (RDFObject rdfObject : result) {
			
        	// Removing duplicates
			if (!added.containsKey(rdfObject.getID().toString())) {
				
				filtered.add(rdfObject);
				added.put(rdfObject.getID().toString(), "");
			}
			
		}
		
		return filtered;
	}

	public boolean isChallenge() {
    	return challenge;
    }
    
    public String getLoginContent() {
    	return loginContent;
    }

	public List<RDFObject> getResult() {
		return result;
	}
	
	public RDFObject getObject() {
		return this.object;
	}

	
	/**
	 *  Replaces every study in the result by its cubes, if it has any
	 */
	public void convertStudyToCube() {

		// Needs a non-null result, so call only after join and after the challenge and exception
		// checks.
		final List<RDFObject> toConvert = getResult();
		final List<RDFObject> converted = new ArrayList<RDFObject>(toConvert.size());

		// Do for all objects
		for (RDFObject rdfObject : toConvert) {
			
			if (rdfObject instanceof Study) {
			
				Study study = (Study)rdfObject;
				
				try {
					// A study with two cubes is replaced by those two cubes at its place in the
					// list.
					final List<Cube> cubes = study.getCubes();
					if (cubes != null && cubes.size() > 0) {
						
						converted.addAll(cubes);
					} else {
						
						// No cubes - keep the study
						converted.add(rdfObject);
					}				
				} catch (Exception e) {
					
					// If the cubes cannot be read, the study itself stays in the result.
					converted.add(study);
					e.printStackTrace();
				}
			} else {
				
				// Other objects are kept as they are
				converted.add(rdfObject);
			}
		}
		
		result = converted;
	}    
}
