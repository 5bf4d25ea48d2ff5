/*
 * Answers page-rendering questions for one HTML request by reading the servlet parameter map. Each
 * getter looks up a named parameter and applies a default when it is absent. Several getters treat
 * a value as a URL and resolve it through Protocol.getDB().retrieve into studies, cubes, catalogs,
 * variables or resources, caching the result in a field, so one wrapper serves one request. The
 * static set builds a wrapper and stores it in the inherited wrapper holder, and clear empties it.
 * Retrieval failures are logged and leave the value null, except in getEmailSubscriptionObject,
 * which lets them reach the caller.
 */
package telnebex.webclient.velocity.servlet;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.Protocol;
import telnebex.api.common.EGMSResource;
import telnebex.api.faster.Catalog;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Study;
import telnebex.api.faster.Study4;
import telnebex.api.faster.Variable;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.utils.CompatibilityUtils;
import telnebex.webclient.utils.HTMLUtils;

import org.apache.log4j.Logger;

/**
 * Convenience wrapper for request for html requests
 *
 *
 */
public class RequestWrapper extends Parameters {
    
	protected static final Logger logger = Logger.getLogger(RequestWrapper.class);
	
    private Study study;
    private Study studydoc;
    /**
     * The request's parameter map, whose values are String arrays; getValue and getValues cast to
     * that type.
     */
    protected Map<String, Object> parameters;
    /**
     * Filled lazily by getCubes; once getCubes has run it is a non-null list, even when no cube
     * parameter exists or every retrieval fails.
     */
    private List<Cube> cube;
    /**
     * Cached by getMode together with its computed default, so later calls return the same mode.
     */
    private String mode;
    private String browselistMode;
    private String language;
    private RDFObject section;
    private Catalog catalog;
	private Catalog setSelectionCatalog;
    private Variable variable;
    private HttpServletRequest request;
    private HttpServletResponse response;
    private ServletContext servletContext;
    private Cube ref_cube;
    private EGMSResource resource;
    private RDFObject context;


    /**
     * Instances come from the static set. The request's parameter map is read at once, so the
     * request must be non-null; the assert fires only when assertions are enabled.
     */
    protected RequestWrapper(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
        this.servletContext = servletContext;
        assert(request != null);
        this.request = request;
        this.response = response;
        this.parameters = request.getParameterMap();
    }

    /**
     * Builds a wrapper for the current call and stores it in the inherited wrapper holder; clear
     * sets that holder to null.
     */
    public static void set(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
        wrapper.set(new RequestWrapper(request, response, servletContext));
    }

    public static void clear() {
    	wrapper.set(null);
    }

    @Override
    public boolean isTimeline() {
        // && binds tighter than ||, so this is true when submode is timeline, or when mode is
        // graph and timeline is "true"; mode=graph&timeline=true gives true with no submode at
        // all.
        return "timeline".equals(getSubmode()) || "graph".equals(getMode()) && "true".equals(getByKey("timeline"));
    }

    @Override
    public boolean isGraph() {
    	// Timeline takes precedence, so mode=graph with timeline=true counts as a timeline, not a
    	// graph.
    	return !isTimeline() && ("graph".equals(getSubmode()) || "graph".equals(getMode()));
    }
    
    @Override
    public boolean isMap() {
    	return "map".equals(getSubmode()) || "map".equals(getMode());
    }

    @Override
    public String getColorScheme() {
        String scheme = getValue("clscm");
        
        // An empty clscm value is treated like an absent one and yields "default".
        if (scheme == null || "".equals(scheme)) {
            scheme = "default";
        }
        
        return scheme;
    }

    @Override
    public String getChartType() {
    	return getValue("charttype");
    }

    @Override
    public String getTabularContentType() {
    	// Falls back to "col" only when the parameter is absent; an empty value is returned as is.
    	return getValue("tabcontenttype") != null ? getValue("tabcontenttype") : "col";
    }

    @Override
    public int getMetadataNodeIndex() {
        // Gives -1 both for a missing node and for a non-integer one such as node=abc, so a caller
        // cannot tell either case from an explicit node=-1.
        if (getValue("node") != null) {
        	try {
        		return Integer.parseInt(getValue("node"));
        	} 
        	catch (NumberFormatException e) {
        		return -1;
        	}
        }
        return -1;	
    }
    
    @Override
    public String getMeasure() {
    	String value = getValue("measure");
    	return value != null ? value : "common";
    }
    
    @Override
    public Cube getReferenceCube() {
    	// Retrieved once and then cached. If ref is absent or retrieval fails, the field stays
    	// null and every later call tries again.
    	if (ref_cube == null) {
    		String url = getValue("ref");
    		if (url != null) {
    			try {
    				// A stored object that is not a Cube raises ClassCastException, which the same
    				// handler catches and logs.
    				ref_cube = (Cube) Protocol.getDB().retrieve(url);
    			}
    			catch (Exception e) {
    				logger.error(e);
    			}
    		}
    	}
    	return ref_cube;
    }
    
    @Override
    public boolean isPrint() {
        return "true".equals(getValue("doprint"));
    }

    @Override
    public boolean isInAreaProfileMode() {
    	return "true".equals(getValue("inareaprofile"));
    }

    @Override
    public boolean isTable() {
    	
    	// Order of checks: mode cube with no map, graph or timeline submode is a table; otherwise
    	// a non-blank mode is a table only if the mode or the submode is "table"; a blank mode is
    	// a table when the submode is null or "table".
    	final String someMode = getMode();
    	final String someSubmode = getSubmode();

    	if ("cube".equals(someMode) && !"map".equals(someSubmode) && !"graph".equals(someSubmode) && !"timeline".equals(someSubmode)) {
    		return true;
    	}

    	// getMode never returns null, so the else branch is reached only when the mode parameter
    	// is present but blank; for example, "mode=" with no submode gives true.
    	if (someMode != null  && !someMode.trim().equals("")) {
    		if (someMode.equals("table"))
    			return true;
    		if (someSubmode != null && !someSubmode.trim().equals("") && someSubmode.equals("table")) {
    			return true;
    		}
    	}
    	else if (someSubmode == null || someSubmode.equals("table")) {
    		return true;
    	}

    	return false;
    }

    @Override
    public boolean isCube() {
    	// Triggers cube retrieval through getCubes and is true only if at least one cube URL
    	// resolved.
    	return getCubes().size() > 0;
    }

    @Override
    public Study getStudy() {
        // Only the first parameter present is tried, in the order study, cube, variable. A study
        // parameter that fails to resolve therefore does not fall back to the cube or variable,
        // and the lookup is retried on the next call.
        if (study == null) {
            if (parameters.containsKey("study")) {
            	try {
            		// Only the first value is used when the study parameter repeats.
            		study = (Study) Protocol.getDB().retrieve(((String[]) parameters.get("study"))[0]);
            	}
            	catch (Exception e) {
            		logger.error(e);
            	}
            }
            else if (parameters.containsKey("cube")) {
            	if (getCubes().size() > 0) {
            		study = getCubes().get(0).getStudy();
            	}
            }
            else if (parameters.containsKey("variable")) {
            	Variable variable = getVariable();
            	if (variable != null) {
            		study = variable.getStudy();
            	}
            }
        }
        return study;
    }

    @Override
    public Study getStudyDoc() {
        // Like the other single-object lookups, this caches only after a successful retrieval; a
        // failed one is retried on each call.
        if (studydoc == null && parameters.containsKey("studydoc")) {
        	try {
        		studydoc = (Study) Protocol.getDB().retrieve(getValue("studydoc"));
        	}
        	catch (Exception e) {
        		logger.error(e);
        	}
        }
        return studydoc;
    }

    @Override
    public List<Cube> getCubes() {
        // The list is created before retrieval, so repeated calls reuse it. Cube values are
        // retrieved in order and failed ones are skipped, so index 0 is the first cube that
        // resolved, not necessarily the first parameter value.
        if (cube == null) {
        	cube = new Vector<Cube>();
    		if (parameters.containsKey("cube")) {
    			String[] values = getValues("cube");
    			for (String value: values) {
    				try {
    					cube.add((Cube)Protocol.getDB().retrieve(value));
    				}
    				catch (Exception e) {
    					logger.error(e);
    				}
    			}
    		}
        }
        return cube;
    }

    @Override
    public String getMode() {
        if (mode == null) {
            mode = getValue("mode");
        }
        
        // Without a mode parameter the default depends on whether Parameters.get() has a study:
        // "documentation" if it has none, "table" otherwise.
        if (mode == null) {
        	if (Parameters.get().getStudy() == null) {
	            mode = "documentation";
	        }
	        else {
	            mode = "table";
	        }
        }
        
        return mode;
    }
    
    public String getBrowselistMode() {
        if (browselistMode == null) {
            browselistMode = getValue("browselistmode");
        }
        
        // Only the raw parameter is cached; the "default" fallback is applied anew on each call.
        return (browselistMode != null)? browselistMode : "default";
    }

    @Override
    public String getLanguage() {
        // Null when no language parameter exists; getSelectedLanguage supplies the fallbacks.
        if (language == null) {
            language = getValue("language");
        }
        return language;
    }

    @Override
    public RDFObject getSection() {
        // No presence check comes first, so an absent section parameter passes null to retrieve;
        // any exception this raises is logged and the field stays null.
        if (section == null) {
        	try {
        		section = (RDFObject) Protocol.getDB().retrieve(getValue("section"));
        	}
        	catch (Exception e) {
        		logger.error(e);
        	}
        }
        return section;
    }

    @Override
    public Catalog getCatalog() {
        // Cached only after retrieval succeeds; a failed lookup is retried on the next call.
        if (catalog == null && parameters.containsKey("catalog")) {
        	try {
        		catalog = (Catalog) Protocol.getDB().retrieve(getValue("catalog"));
        	}
        	catch (Exception e) {
        		logger.error(e);
        	}
        }
        return catalog;
    }
    
	@Override
	public Catalog getSetSelectionCatalog() {
        if (setSelectionCatalog == null && parameters.containsKey("setselectioncatalog")) {
        	try {
        		setSelectionCatalog = (Catalog) Protocol.getDB().retrieve(getValue("setselectioncatalog"));
        	}
        	catch (Exception e) {
        		logger.error(e);
        	}
        }
        return setSelectionCatalog;
    }

    @Override
    public Variable getVariable() {
        // Same caching rule as getCatalog: only a successful retrieval is kept.
        if (variable == null && parameters.containsKey("variable")) {
        	try {
        		variable = (Variable) Protocol.getDB().retrieve(getValue("variable"));
        	}
        	catch (Exception e) {
        		logger.error(e);
        	}
        }
        return variable;
    }

    @Override
    public int getGroupingType() {
    	// An absent shaderType uses the configured map default. A non-integer value throws
    	// NumberFormatException to the caller, unlike getMetadataNodeIndex, which maps bad input
    	// to -1.
    	String value = getValue("shaderType");
    	
    	int retval;
    	
    	if (value == null) {
    		retval = WebProperties.getInstance(false).getMapDefaultGroupingStrategy();
    	} else {
    		retval = Integer.parseInt(value);
    	}
    	return retval;
    }

    @Override
    public int getNumberOfMapGroups() {
    	// Four groups when ngrp is absent; a non-numeric value throws NumberFormatException.
    	String value = getValue("ngrp");
        if (value == null)
        	return 4;
        return Integer.parseInt(value);
    }

    @Override
    public boolean getIsNameLabelsEnabled() {
        String value = getValue("nlbl");
        // Labels default to enabled: a missing nlbl means on, and any present value other than
        // exactly "on" means off.
        return null == value || value.equals("on");
    }
    
    @Override
    public List<String> getVisibleMapLayers() {
    	// Reads the request directly instead of the cached map. It returns a new mutable list each
    	// time, empty when no visibleLayer is sent, so callers may add to it.
    	String[] queriedLayers = request.getParameterValues("visibleLayer");
    	List<String> layers;
    	if (queriedLayers == null) {
    		layers = new LinkedList<String>();
    	} else {
    		layers = new LinkedList<String>(Arrays.asList(queriedLayers));
    	}
    	return layers; 
    }

    @Override
    public boolean getIsValueLabelsEnabled() {
        String value = getValue("vlbl");
        // Same rule as name labels: a missing vlbl means on, and anything but "on" means off.
        return null == value || value.equals("on");
    }

    @Override
    public String getByKey(String key) {
        // Returns only the first value of a repeated parameter; getValuesByKey returns all of
        // them.
        return getValue(key);
    }

    @Override
    public String[] getValuesByKey(String key) {
        // Returns the array held in the parameter map, or null when the key is absent.
        return getValues(key);
    }

	@Override
	public HttpServletRequest getRequest() {
		return request;
	}

    @Override
    public HttpServletResponse getResponse() {
        return response;
    }
    
	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}

    /**
     * Retrieve the translations.
     *
     * @return the translation bundle.
     */
    @Override
    public ResourceBundle getTranslation() {
        return WebviewTranslation.getTranslation();
    }

    /**
     * Retrieve the DDI translations.
     *
     * @return the translation bundle.
     */
    @Override
    public ResourceBundle getDDITranslation() {
        return WebviewTranslation.getDDITranslation();
    }
    
	@Override
	public String[] getCubeStubVariableCodes() {
		
		// Stub, header and layer codes all go through forceURLsAsIPs before being returned.
		String[] codes = getValues("stubs");
		
		return forceURLsAsIPs(codes);
		
	}

	@Override
	public String[] getCubeHeaderVariableCodes() {
		String[]codes = getValues("headers");
		
		return forceURLsAsIPs(codes);
	}

    @Override
    public String[] getCubeLayerVariableCodes() {
		String[] codes = getValues("layers");
		
		return forceURLsAsIPs(codes);
	}
	
	/**
	 * Rewrites the array in place with HTMLUtils.getIPAdressFromHostName for each entry and
	 * returns the same array; a null array is returned unchanged. The array is the one stored in
	 * the parameter map, so later reads of that key through this wrapper see the rewritten codes,
	 * and a second call converts them again.
	 */
	private String[] forceURLsAsIPs (String [] codes) {
		
		if (null != codes) {
			for (int i = 0; i < codes.length; i++) {
				codes[i] = HTMLUtils.getIPAdressFromHostName(codes[i]);
			}
		}
		
		return codes;
	}

	@Override
	public String getSubsetMode() {
		return getValue("subsetmode");
	}
	
    @Override
    public String getContextPath() {
        return request.getContextPath();
    }

	@Override
	public String getSessionId() {
		// request.getSession() creates a session when none exists, so this call can start one.
		return request.getSession().getId();
	}

	@Override
	public String getMin() {
		return getValue("min");
	}

	@Override
	public String getMax() {
		return getValue("max");
	}

	@Override
	public String getSubmode() {
		return getValue("submode");
	}

	@Override
	public String getBoundingBox() {
		return getValue("bbox");
	}

	@Override
	public String getMaskRatio() {
		return getValue("maskratio");
	}
	
	@Override
	public String getMaskOrient() {
		return getValue("maskorient");
	}

    @Override
    public boolean showFeedback() {
        String value = getValue("showFeedback");
        return "true".equals(value);
    }

    @Override
    public boolean showEMail() {
        String value = getValue("showEmail");
        return "true".equals(value);
    }

	@Override
	public boolean hasEMailObject() {
		// Gives false unless CompatibilityUtils.hasStudy4() holds. The sources are checked in the
		// order catalog, study, resource, cubes, and the first one present decides. An exception
		// while asking a source is logged and falls through to the next source.
		if (CompatibilityUtils.hasStudy4())
		{		
			Catalog catalog = getCatalog();		
			if (catalog != null) {
				try {
					return catalog.isEmailEnabled();
				} catch (Exception e) {
					logger.error(e);	
				}
			}
			
			Study study = getStudy();
			if (study != null) {
				// A study that is not a Study4 ends the search with false, without consulting the
				// resource or the cubes.
				if ((Object) study instanceof Study4) {
					try {
						return study.isEmailEnabled();
					} catch (Exception e) {
						logger.error(e);	
					}
				}
				else
					return false;
			}
			
			EGMSResource resource = getResource();		
			if (resource != null) {
				try {
					return resource.isEmailEnabled();
				} catch (Exception e) {
					logger.error(e);	
				}
			}
			
			List cubes = getCubes();
			if(cubes != null && cubes.size() > 0) {
				// One cube with e-mail enabled is enough; cubes that throw are logged and skipped.
				for(Object cubeObject : cubes) {
					Cube cube = (Cube)cubeObject;
					try {
						if (!cube.isEmailEnabled())
							continue;
						else
							return true;
					} catch (Exception e) {
						logger.error(e);	
					}
				}
			}
		}

		return false;
	}

	@Override
	public int getSortby() {
		// Throws NumberFormatException when "by" is absent (parseInt(null)) or is not an integer,
		// so callers need the parameter present.
		return Integer.parseInt(getValue("by"));
	}

	@Override
	public String getSortbyCode() {
		return getValue("byc");
	}
	
	@Override
	public String getObject () {
		return getValue ("object");
	}
	
	@Override
	public String getMapLevel() {
		return getValue ("maplevel");
	}
	
	@Override
	public boolean isPDFExecution() {
		return "true".equals(getValue("executepdf"));
	}
	
	@Override
	public boolean useSVG() {
		// "pdf" must appear after the first character of the servlet path: "/pdfoutput" gives
		// index 1 and so true, while a path that starts with "pdf" does not count. Otherwise
		// shouldSVGbeForced() decides.
		return request.getServletPath().indexOf("pdf") > 0 || shouldSVGbeForced();
	}
	
	
	@Override
	public boolean isSpreadsheetExecution() {
		return "true".equals(getValue("executespreadsheet"));
	}
	
	@Override
	public String getEmailSubscriptionAddress() {
		return getValue("email");
	}
	
	@Override
	public RDFObject getEmailSubscriptionObject() throws Exception {
		// Not cached: each call retrieves again, and retrieval errors reach the caller. An absent
		// or empty sobject yields null.
		String url = getValue("sobject");
		if (url != null && url.length() > 0) {
			return (RDFObject)Protocol.getDB().retrieve(url);
		}
		return null;
	}
	
	@Override
	public String getEmailObject() 
	{
		// Returns the ID of the first source present, in the order catalog, study, first cube,
		// resource. This order differs from hasEMailObject, which checks the resource before the
		// cubes. Each getter may trigger its own retrieval.
		if (getCatalog() != null)
			return getCatalog().getID().toString();
		
		if (getStudy() != null)
			return getStudy().getID().toString();
		
		if (getCubes() != null && getCubes().size()>0)
			return getCubes().get(0).getID().toString();
		
		if (getResource() != null)
			return getResource().getID().toString();
		
		return null;
	}
	
	@Override
	public boolean getIfUnsubscribe() {
		// Presence alone counts, so "unsubscribe=" with an empty value is still true; the same
		// holds for unsubscribeall.
		return getValue("unsubscribe") != null;
	}
	
	@Override
	public boolean getIfUnsubscribeAll() {
		return getValue("unsubscribeall") != null;
	}
	
	@Override
	public EGMSResource getResource() {
        
    	String url;
    	
    	// An absent or empty resource parameter returns null without caching. A failed retrieval
    	// is logged and leaves the field null, so the next call retries.
    	if (resource == null) {
    		
    		url = getValue("resource");
    		
    		if (url == null || url.length() == 0) {
    			return null;
    		}
        	
    		try {
        		resource = (EGMSResource) Protocol.getDB().retrieve(url);
        	}
        	catch (Exception e) {
        		logger.error(e);
        	}
    	}
    	
    	return resource;
    }
	
    @Override
    public RDFObject getContext() {
        
    	String url;
    	
    	// Same pattern as getResource, keyed on the context parameter.
    	if (context == null) {
    		
    		url = getValue("context");
    		
    		if (url == null || url.length() == 0) {
    			return null;
    		}
        	
    		try {
        		context = (RDFObject) Protocol.getDB().retrieve(url);
        	}
        	catch (Exception e) {
        		logger.error(e);
        	}
    	}
    	
    	return context;
    }

	@Override
	public String getReferenceCatCode() {
		return getValue("refCat");
	}

	@Override
	public boolean getSpiderPointLabelsEnabled() {

		//do not display labels in the spider by default!
		String value = getValue("pointlabels");
		// Point labels stay off unless pointlabels is present; any other value than exactly
		// "false", including an empty one, turns them on.
		return value != null && !value.equals("false");
		
	}
	
	@Override
	public boolean getSpiderAxsisLabelsEnabled() {
		
		//do not display labels in the spider by default!
		String value = getValue("axsislabels");
		// Same rule as point labels, for the axsislabels parameter.
		return value != null && !value.equals("false");
		
	}

	@Override
	public boolean isSpider() {
	
		// Depends on the submode, not the mode: mode=graph without submode=graph is not a spider
		// even with charttype=spider. isSpiderBrowselist covers mode barometer.
		return "graph".equals(getSubmode()) && "spider".equals(getChartType());
	}

	@Override
	public int getPageHeight() {
		
		// Defaults to 600 when absent; a non-integer value throws NumberFormatException.
		String height = getValue("page_height");
		
		if (height == null) {
			height = "600";
		}
		
		return Integer.parseInt(height);
	}
	
	@Override
	public int getPageWidth() {
		
		// Defaults to 800 when absent; a non-integer value throws NumberFormatException.
		String width = getValue("page_width");
		
		if (width == null) {

			width = "800";
		}
		
		return Integer.parseInt(width);
	}
	
	@Override
	public boolean unfold(){
		
		return "true".equals(getValue("unfold"));
	}
	
	private String getValue(String key) {
		// Returns the first value for a key, or null when the key is absent.
		return parameters.containsKey(key) ? ((String[]) parameters.get(key))[0] : null;
	}
	
	private String[] getValues(String key) {
		return parameters.containsKey(key) ? (String[]) parameters.get(key) : null;
	}

	public boolean isSpiderBrowselist() {
		return "barometer".equals(getMode()) && "spider".equals(getChartType());
	}
	
	@Override
	public String getSelectedLanguage(){
		WebProperties properties = WebProperties.getInstance(false);
		

		
		// With accept-language use enabled, the language parameter wins, then the raw
		// Accept-Language header as sent; a header such as "de-DE,de;q=0.9" is returned whole, not
		// parsed. With the setting off, even an explicit language parameter is ignored and the
		// configured fallback is returned.
		if(properties.useAcceptLanguage()){
			
			
			String language = getLanguage();
			if(language != null && language.length() > 0){
	            return language;
	        }
			
			String header = request.getHeader("accept-language");
			if(header != null && header.length() > 0){
				return header;
			}
		}
		
		
		return properties.getDefaultFallBackLanguage();
	}

	@Override
	public String getGeoId() {
		return getValue("geoid");
	}

	@Override
	public boolean isEmbedding() {
		boolean isEmbedding =false;
		// Only presence matters, so "embed=" with an empty value still enables embedding.
		String embed = getByKey("embed"); 
		if(embed != null){
			isEmbedding = true;
		}
		return isEmbedding;
		
	}

	public boolean isSubmitFrame() {
		return "true".equals(getValue("submitframe"));
	}
	
}
