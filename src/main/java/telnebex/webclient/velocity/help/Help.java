/*
 * Builds the link to the help page that fits what the user is doing in the web view. The
 * constructor keeps the servlet request and reads the help base URL and the language flag from
 * WebProperties. getHelpFile then takes the mode from Parameters.get(), narrows it with request
 * parameters and appends one relative page path after an optional language segment or frame query.
 * The two private helpers decide the documentation and table branches.
 */
package telnebex.webclient.velocity.help;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.faster.Study;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.velocity.analysis.GraphIcons;
import telnebex.webclient.velocity.servlet.Parameters;

public class Help {
	
	//
	// Those are the symbolic names that can be used to refer to
	// a specific help file.
	//
	public static final String DEFAULT                   = "getting-started/getting-to-know-telnebex-webview.html";
	public static final String BROWSE                    = "getting-started/using-webview.html";
	public static final String SIMPLE_SEARCH             = "search/simple-search.html";
	public static final String ADVANCED_SEARCH           = "search/advanced-search.html";
	public static final String RESULT_SEARCH             = "search/search-results.html";
	//
	// Those are private constants used to build up
	// the names of help files.
	//
	private static final String DESCRIPTION              = "metadata/description.html";
	private static final String TABLE                    = "getting-started/creating-tables.html";
	private static final String GRAPH                    = "getting-started/graphics.html";
	/**
	 * Unlike the other constants, this is a property key, so it is resolved through getByKey with
	 * the caller's language instead of being appended as it stands.
	 */
	private static final String SPIDER                   = "help.link.spider";
	private static final String MAP                      = "getting-started/graphics.html#maps";
	private static final String WEIGHT                   = "tools/weighting.html";
	private static final String SUBSET_CASES             = "tools/subset-by-cases.html";
	private static final String SUBSET_VARIABLES         = "download/subset-data.html";
	private static final String DOWNLOAD                 = "download/download-data-and-documentation.html";
	private static final String ANALYSIS                 = "getting-started/analysis.html";
	private static final String TABLE_MANIPULATE         = "getting-started/manipulate-tables.html";
	private static final String MAIN_COMPUTE             = "tools/compute-and-recode.html";
	private static final String COMPUTE                  = "tools/compute.html";
	private static final String RECODE                   = "tools/recode.html";
	
	//
	// Fields.
	//
	private final HttpServletRequest request;
	
	//
	// Base url to access help.
	// 
	private final String baseUrl;
	
	//
	// Is the help site internationalised, i.e. does
	// it support more than one language.
	//
	private final boolean useLanguage;

	/**
	 * The base URL and language flag are read once here, while the frames setting is read again on
	 * every getHelpFile call.
	 */
	public Help(HttpServletRequest request) {
		this.request = request;
		this.baseUrl = WebProperties.getInstance(false).getHelpBaseUrl();
		this.useLanguage = WebProperties.getInstance(false).useLanguageInHelp();
	}
	
	/**
	 * Passing null means no language segment or language parameter is ever added.
	 */
	public String getHelpFile() {
		return getHelpFile(null);
		
	}
	/**
	 * Builds the help url for the current mode, optionally for the given language.
	 */
	public String getHelpFile(String language) {
		Boolean usingFrames    = WebProperties.getInstance(false).useFramesInHelp();
		String mode            = Parameters.get().getMode();
		// A missing mode becomes "frameset", which matches no branch below and so ends at the
		// DEFAULT page.
		if (mode == null) mode = "frameset";
		StringBuilder file     = new StringBuilder(baseUrl);
		// Without frames the language becomes a path segment, e.g. base B with "fr" gives B +
		// "fr/" + the page path; with frames it goes into the query instead.
		if (language != null && useLanguage && ! usingFrames) {
			file.append(language);
			file.append('/');
		}
		//
		// Frameurl 
		//
		if (usingFrames) {
			// The ampersand is written as "&amp;", so the result is meant to be placed in HTML
			// markup, not used as a raw URL.
			if (language != null && useLanguage) file.append("?language=").append(language).append("&amp;mode=");
			else file.append("?mode=");
		}
		if (mode.equals("documentation")) {
			// The caller only tests for "default", so "variable" and "abstract" both lead to the
			// description page.
			String submode = getDefaultSubMode(request);
			if (submode.equals("default")) {
				file.append(DEFAULT);
			}
			else file.append(DESCRIPTION);
		} else if (mode.equals("table")) {
			// Tables with at least one valid variable group get the manipulation page; empty ones
			// get the creation page.
			if (analysisAvailable(request)) {
				file.append(TABLE_MANIPULATE);
			} else {
				file.append(TABLE);
			}
		} else if (mode.equals("graph")) {
			file.append(GRAPH);
		} else if (mode.equals("weight")) { 
			file.append(WEIGHT);
		} else if (mode.equals("subset")) {
			file.append(SUBSET_CASES);
		} else if (mode.equals("download")) {
			// Any submode value, even an empty one, selects the subset page; only an absent
			// parameter gives the download page.
			String submode = request.getParameter("submode");
			if (submode == null) file.append(DOWNLOAD);
			else file.append(SUBSET_VARIABLES);
		} else if (mode.equals("searchresult")) {
			file.append(RESULT_SEARCH);
		} else if (mode.equals("searchview")) {
			String searchtype = request.getParameter("searchtype");
			// A missing searchtype counts as simple; any value other than "simple" gives advanced
			// search.
			if (searchtype == null) searchtype = "simple";
			if (searchtype.equals("simple")) file.append(SIMPLE_SEARCH);
			else file.append(ADVANCED_SEARCH);
		} else if (mode.equals("treeview")) {
			file.append(BROWSE);
		} else if (mode.equals("regression")) {
			file.append(ANALYSIS);
		} else if (mode.equals("cube")) {
			String submode = request.getParameter("submode");
			// With no submode the cube is treated as a table; an unknown submode falls to DEFAULT.
			if (submode == null) submode = "table";
			if (submode.equals("table")) file.append(TABLE_MANIPULATE);
			else if (submode.equals("graph") || submode.equals("timeline")) {
				if (Parameters.get().isSpider()) file.append(WebProperties.getInstance(false).getByKey(SPIDER, language));
				else file.append(GRAPH);
			}
			else if (submode.equals("map")) file.append(MAP);
			else {
				file.append(DEFAULT);
			}
		} else if (mode.equals("compute")) {
			String type = request.getParameter("scheme");
			if (type == null) file.append(MAIN_COMPUTE);
			// Should a check be made here to determine if compute or recode?
			else if (type.equals("20")) file.append(RECODE);
			else {
				file.append(COMPUTE);
			}
		} else {
			file.append(DEFAULT);
		}
		return file.toString();
	}
	
	/**
	 * Private helpers.
	 */
	private boolean analysisAvailable(HttpServletRequest request) {
		// Groups are checked in this order and the first one for which getValidVariables returns
		// non-null ends the check with true.
		if (GraphIcons.getValidVariables(request.getParameterValues("measure")) != null) return true;
		if (GraphIcons.getValidVariables(request.getParameterValues("stubs")) != null) return true;
		if (GraphIcons.getValidVariables(request.getParameterValues("headers")) != null) return true;
		if (GraphIcons.getValidVariables(request.getParameterValues("layers")) != null) return true;
		return false;
	}
	
	private String getDefaultSubMode(HttpServletRequest request) {
		String[] row         = request.getParameterValues("row");
        String[] columns     = request.getParameterValues("columns");
        String value         = "default";
		// Later checks override earlier ones: a study or study document yields "abstract" even
		// when row or columns are present.
		if (row != null || columns != null) value = "variable";
		Study study = Parameters.get().getStudy();
		if (study != null) value = "abstract";
		study = Parameters.get().getStudyDoc();
		if (study != null) value = "abstract";
		return value;
	}
}
