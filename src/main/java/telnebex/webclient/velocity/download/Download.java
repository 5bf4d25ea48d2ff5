package telnebex.webclient.velocity.download;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.Bookmark;
import telnebex.api.MIMEObject;
import telnebex.api.common.NSDStatEngine;
import telnebex.api.common.Server;
import telnebex.api.common.StatFormat;
import telnebex.api.faster.Study;
import telnebex.api.faster.Study3;
import telnebex.api.faster.Study5;
import telnebex.webclient.common.Config;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.exception.analysis.AnalysisException;
import telnebex.webclient.exception.analysis.StopExecutionException;
import telnebex.webclient.utils.CompatibilityUtils;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.menu.Menu;
import telnebex.webclient.velocity.servlet.Parameters;
import telnebex.webclient.velocity.subset.CaseSubsetView;
import telnebex.webclient.velocity.subset.VariableSubsetView;

import org.apache.log4j.Logger;

/**
 * Handles downloads
 */
public class Download {
	private static Logger logger = Logger.getLogger(Download.class);
	private String downloadurl;
	private ResourceBundle translation;
	private HttpServletRequest request;
	private Menu menu;
	private String subsetMessage;

	private List<Map<String, String>> downloadFormats;
	private List<Map<String, String>> subsetMenu;
	private List<Map<String, String>> ddiFormats;

	public Download(HttpServletRequest request, Menu menu){
		this.request = request;
		this.menu = menu;
		translation = WebviewTranslation.getTranslation();
    }

	/**
	 * Does the setup for the download page, and checks the query options
	 * @return True if a subset submode is given in the request, false otherwise
	 * @throws Exception If the server encounters problems creating the download
	 */
	public boolean setUp() throws Exception {
		// Format lists are built before any download starts, so the page options exist even when
		// createDownload throws.
		getDownloadTypes();
		getDDIFormats();
		boolean subset = checkForActiveSubset();
		boolean execute = getIfExecute();
		// A cancel always wins over a valid execute request.
		execute = checkIfCancelled(execute);

		if(execute){
			createDownload();
		}
		return subset;
	}

    /**
     * Checks to see if a subset submode is given in the request
     * @return True if a submode is present
     */
	private boolean checkForActiveSubset(){
		return getSubmode() != null;
	}

    /**
     * Gets the download submode from the request
     * @return The submode, e.g. 'cases' or 'variables'
     */
	public String getSubmode(){
		return request.getParameter("submode");
	}

	/**
	 * Checks to see if the cancelled button was pressed
 	 * @param execute True if the request is going to execute a download, false otherwise
	 * @return False if cancel was pressed
	 */
	private boolean checkIfCancelled(boolean execute) {
		String cancelled = request.getParameter("_cancelled");
		if(cancelled != null && cancelled.equals("true")){
			execute = false;
		}
		return execute;
	}

    /**
     * Checks to see if the request has parameters meaning a download should be started
     * @return True if the user sent the correct parameters, false if the user just switched
     *         one of the query options
     */
	private boolean getIfExecute() {
		String format = getFormat();
		boolean execute = false;
		// A download starts only with a non-blank format and execute=true. Changing an option
		// alone just redisplays the page.
		if(format != null && format.length() > 0 && "true".equals(request.getParameter("execute"))){
			execute = true;
		}
		return execute;
	}


	/**
	 * Checks if the user has done some kind of subset, and builds a message describing it
	 * @return The infostring. Null if no data has been subsetted
	 */
	public String getFilterMessage(){
		// Only a non-blank message is cached. A null result is recomputed on every call.
		if(subsetMessage != null) return subsetMessage;
		String filter = CaseSubsetView.makeSubsetLong(request, false);
		VariableSubsetView varSub = new VariableSubsetView(request);
		String variables = varSub.makeSubsetLong();

		if(filter != null || variables != null){
			String filtermessage = "";
			if(filter != null && filter.trim().length() > 0){
				filtermessage += translation.getString("download_cases")+": ";
				filtermessage += filter;
				// The separator depends only on variables being non-null, so a blank variable
				// subset can leave trailing spaces. The trim check below still accepts such a
				// message.
				if(variables != null){
					filtermessage += "   ";
				}
			}
			if(variables != null && variables.trim().length() > 0){
				filtermessage += translation.getString("download_variables");
				filtermessage += variables;
			}
			if(filtermessage != null && filtermessage.trim().length() > 0){
				subsetMessage = filtermessage;
				return filtermessage;
			}

		}else{
			return null;
		}
		return null;
	}

   private String getFormat(){
		String format = request.getParameter("format");
		// Whitespace-only counts as no format.
		if(format != null && format.trim().length() == 0) format = null;
		return format;
	}

	/**
	 * Returns true if the user has chosen to download computed variables, returns false
	 * if the user has chosen not to download these variables
	 * @return True if computed variables should be included in the download
	 */
	public boolean getIncludeComputed(){
		String include = request.getParameter("includeComputed");
		return "on".equals(include);
	}

	/**
	 * Reflects if documentation should be included in the downloaded data
	 * @return Boolean depending upon request param includeDocumentation
	 */
	public boolean getIncludeDocumentation() {
		String include = request.getParameter("includeDocumentation");
		return "on".equals(include);
	}


	/**
	 * Checks if it is possible to create an archive download. This is not possible if the
	 * query contains a derived variable, unless the study is a Study5.
	 * A valid study ID is required in the request for this to work!
	 * @return False if it is not possible to download this data as an archive file
	 */
	public boolean canExecute(){
		Study study = Parameters.get().getStudy();
		// Study5 studies can be downloaded even with derived variables in the subset.
		if(CompatibilityUtils.isStudy5(study)) return true;
		return !getIfVariablesIsDerived();
	}

	/**
	 * Checks to see if the users subset includes any derived variables
	 * @return True if derived variables are selected
	 */
	 public boolean getIfVariablesIsDerived(){
		boolean derived = CaseSubsetView.getIfVariablesIsDerived(request);
		if(!derived){
			VariableSubsetView subset = new VariableSubsetView(request);
			derived = subset.getIfVariablesIsDerived();
		}
		return derived;
	 }

	/**
	 * Builds the options for the possible formats for the DDI file, pdf and xml,
	 * marking the selected one.
	 * @return List of options as Maps
	 */
	public List<Map<String, String>> getDDIFormats(){
		if(ddiFormats != null) return ddiFormats;
		// Runs the DDI request before building the options. Runtime failures from it propagate out
		// of this method.
		getDDIXml();
		String selected_format = getDDIFormat();
		ddiFormats = new LinkedList<Map<String, String>>();

		Map<String, String> options = new Hashtable<String, String>();
		options.put("value", "pdf");
		options.put("label", translation.getString("ddi.pdf"));

		// The DDI options mark the choice with an empty "selected" value, unlike the format list,
		// which uses "selected".
		if(selected_format.equals(options.get("value")))
			options.put("selected", "");

		ddiFormats.add(options);

		options = new Hashtable<String, String>();
		options.put("value", "xml");
		options.put("label", translation.getString("ddi.xml"));

		if(selected_format.equals(options.get("value")))
			options.put("selected", "");

		ddiFormats.add(options);

		return ddiFormats;
	}

	/**
	 * Gets the DDI; runtime exceptions are rethrown, other exceptions are printed.
	 * @see Study#GetDDI()
	 */
	private void getDDIXml(){
		try{
			Study study = getStudy();
			study.GetDDI().execute();
		}catch(Exception e){
			if(e instanceof RuntimeException){
				throw (RuntimeException)e;
			}
			e.printStackTrace();
		}
	}


	/**
	 * Gets the current study and the url to the DDI file.
	 * @return The URL to the DDI
	 */
	public String getDDIFile(){
		try{
			return getStudy().getID().toString();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Gets the current study
	 * @return The current study
	 * @throws Exception If some error occurs
	 */
	private Study getStudy() throws Exception{
		return Parameters.get().getStudy();
	}

	/**
	 * Returns the parameter responsible for the format from the DDI download. <br>
	 * If missing, <code>"pdf"</code> is returned.
	 * @return The format
	 */
	public String getDDIFormat(){
		String selected_format = request.getParameter("ddiformat");
		if(selected_format == null) selected_format = "pdf";
		return selected_format;
	}

	/**
	 * Returns the sessionid or null if the session id is from cookie
	 * @return Session id or null if cookie
	 */
	public String getSessionId(){
		// When the session is not tracked by cookie, this returns a path parameter for URL
		// rewriting. Note that getSession() creates a session if none exists.
		if(!request.isRequestedSessionIdFromCookie()){
			return ";jsessionid="+request.getSession().getId();
		}
		return null;
	}

    /**
     * Gets the download format options for the program the user should use to analyse the downloaded data
     * This information may be retrieved through the StatEngine interface on the server if available
     * @return A list of Maps that represent the options
     */
	public List<Map<String, String>> getDownloadTypes() {
		if (downloadFormats != null) return downloadFormats;
        String format = request.getParameter("format");
		Study study = Parameters.get().getStudy();
		// The assert only runs with assertions enabled. The explicit check returns null without
		// caching, so later calls try again.
		assert study != null;
		if(study == null) return null;
		
		// A study without data gets a single label-only option with no value.
		if(!study.hasData()){
			downloadFormats = getNoDownloadFormats(format);
		}else{
			downloadFormats = buildListOfFormats(format, study);
		}
		return downloadFormats;
    }

	/**
	 * Retrieves the download formats from the server, or uses the hardcoded option if the server do not support the StatEngine
	 * and builds the list of HTML Option options for the browser
	 * @param format The current selected format
	 * @param study The currently selected study
	 * @return List of HTML options objects as Maps with as much information as possible.
	 */
	private List<Map<String, String>> buildListOfFormats(String format, Study study) {
		List<String> theFormats = null;
		if (studySupportsServerSideFormatList(study)){
			theFormats = new LinkedList<String>();
			// The placeholder must be first, because buildHTMLOptionsList treats index 0 as the
			// default option. If the stat engine fails, only the placeholder remains.
			theFormats.add("select_format");
			try{
				List<StatFormat> list = getFormatsFromStatEngine(study);
				for(int i=0; i<list.size(); i++){
					StatFormat form = list.get(i);
					theFormats.add(form.getFormatKeyword());
				}
			}catch(Exception e){
				logger.error(e);
			}
		}else{
			theFormats = buildDefaultFormatList();
		}
		return buildHTMLOptionsList(format, theFormats);
	}

	/**
	 * Check if the study is a Study 3 and that the Bean supports it
	 * @param study The current study
	 * @return True if the download list of formats should be retrieved from the server
	 */
	private boolean studySupportsServerSideFormatList(Study study){
		if(CompatibilityUtils.hasStudy3() && study instanceof Study3){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Retrieves the formats from the servers StatEngine. This operation requires that the Server supports the StatEngine
	 * @param study The current study
	 * @return List of StatFormat objects
	 * @throws Exception If an error occurs on the server
	 */
	private List<StatFormat> getFormatsFromStatEngine(Study study) throws Exception {
		// Assumes the study's server is the common Server type that exposes a stat engine.
		NSDStatEngine engine = ((Server)study.getServer()).getStatEngine();
		return engine.getStatFormats();
	}

    /**
     * Builds the formatlist by using a hardcoded set of format values
     * @return List of formats
     */
	private List<String> buildDefaultFormatList() {
		String[] statFormats = {		/*default*/ "select_format", "SPSS", "SPSSPORT", "NSD96", "STATA", "DIF", "SAS"};
		return Arrays.asList(statFormats);
	}

	/**
	 * Translates the list of statistical formats to HTML Options. The format string is replaced with
	 * a label taken from the translation. Makes the first option the selected if no format is given
	 * @param format The current selected format
	 * @param theFormats List of the formats
	 * @return List of Options as Maps
	 */
	private List<Map<String, String>> buildHTMLOptionsList(String format, List<String> theFormats) {
		List<Map<String, String>> formatsList = new LinkedList<Map<String, String>>();

		for(int i = 0; i < theFormats.size(); i++){
			String key = theFormats.get(i);

			Map<String, String> options = new Hashtable<String, String>();
			/*option*/
			if(i > 0){
				options.put("value", key);
				if(optionIsSelected(format, key)){
					options.put("selected", "selected");
				}
			/*default option*/
			}else{
				if(format == null){
					options.put("selected", "selected");
				}
			}
			// The label key is "download_" plus the format, e.g. "download_SPSS".
			options.put("label",translation.getString("download_"+key));

			formatsList.add(options);
		}
		return formatsList;
	}

	private boolean optionIsSelected(String format, String key) {
		return format != null && format.equals(key);
	}

    /**
     * Returns a list of the formats available when the study has no data
     * @param format The current selected format
     * @return A list containing a message that explains the situation
     */
	private List<Map<String, String>> getNoDownloadFormats(String format) {
		List<Map<String, String>> formatsList = new LinkedList<Map<String, String>>();
		Map<String, String> options = new Hashtable<String, String>();
		options.put("label", translation.getString("study.nodata"));
		if(format == null){
			options.put("selected", "selected");
		}
		formatsList.add(options);
		return formatsList;
	}

	public List<Map<String, String>> getSubsetMenu() {
		if (subsetMenu != null) return subsetMenu;
		String submode = getSubmode();
		subsetMenu = new LinkedList<Map<String, String>>();
		Map<String, String> table;

		// Dropping submode and execute keeps the menu links from restarting a download or keeping
		// the old tab.
		String[] remove = {"submode", "execute"};
		String url = ServletUtils.getServletUrlPrefix(request, null) + "?" + URLUtils.excludeQueryParameter(remove);
		table = new Hashtable<String, String>();
		table.put("label", translation.getString("download_cases"));
		table.put("leftsrc", Config.getInstance().getLeftWhiteMenuImage());
		table.put("rightsrc", Config.getInstance().getRightWhiteMenuImage());
		StringBuffer cases = new StringBuffer(url);
		// The links are written into markup, hence "&amp;".
		cases.append("&amp;");
		cases.append(HTMLUtils.encode("submode"));
		cases.append("=");
		cases.append(HTMLUtils.encode("cases"));
		table.put("href", cases.toString());
		if("cases".equals(submode)){
			table.put("style", "selected");
		}else{
			table.put("style", "notselected");
		}
		subsetMenu.add(table);

		table = new Hashtable<String, String>();
		table.put("label", translation.getString("download_variables"));
		table.put("leftsrc", Config.getInstance().getLeftWhiteMenuImage());
		table.put("rightsrc", Config.getInstance().getRightWhiteMenuImage());
		StringBuffer variables = new StringBuffer(url);
		variables.append("&amp;");
		variables.append(HTMLUtils.encode("submode"));
		variables.append("=");
		variables.append(HTMLUtils.encode("variables"));
		table.put("href", variables.toString());
		if("variables".equals(submode)){
			table.put("style", "selected");
		}else{
			table.put("style", "notselected");
		}
		subsetMenu.add(table);
		return subsetMenu;
	}

    /**
     * Builds the download on the server
     * @throws Exception if the server cannot create the download
     */
	private void createDownload() throws Exception {
		String format = getFormat();
		Study study = Parameters.get().getStudy();
		if(study == null) throw new WebException("No study defined");

		String cases = CaseSubsetView.makeSubset(request, true, true);
		VariableSubsetView varSub = new VariableSubsetView(request);
		String variablesubset = varSub.getVariableSubsetString(true);

		boolean includeComputed = getIncludeComputed();
		Bookmark bookmark = null;
		// Only the Study5 call can pass includeComputed. The older Subset call has no such
		// argument.
		if(CompatibilityUtils.hasStudy5() && CompatibilityUtils.isStudy5(study)){
			bookmark = ((Study5)study).Download(variablesubset, cases, format, includeComputed);
		}else{
			bookmark = study.Subset(variablesubset, cases, format, "", "");
		}
		// The bookmark result is expected to be a URL string. A malformed one throws
		// MalformedURLException.
		URL serverDownloadURL = new URL(executeBookmark(bookmark));

		StringBuffer buffer = new StringBuffer();
		buffer.append(serverDownloadURL.getProtocol());
		buffer.append("://");
		buffer.append(serverDownloadURL.getHost());
		if(serverDownloadURL.getPort()!=-1) {
			buffer.append(":");
			buffer.append(serverDownloadURL.getPort());
		}
		String serverHost = buffer.toString();
		String	file = serverDownloadURL.getPath();

		if (getIncludeDocumentation()) {
			// This link passes through the PDF servlet and uses "&amp;" separators. The plain link
			// below uses "&".
			downloadurl = getDownloadUrl(study) + "&amp;file="+file+"&amp;server="+serverHost;
		}
		else {
			downloadurl = "streamServerFile.jsp?file="+file+"&server="+serverHost;
		}
	}

	/** Returns the URL to the downloaded data file and documentation
	 * @param study The study for which download was ordered
	 * @return Link to downloaded data file and documentation
	 */
	private String getDownloadUrl(Study study) {
		// s and gs are carried over URL-encoded, and only when present in the request.
		String s = (request.getParameter("s") != null) ? "&amp;s="+encodeQueryValue(request.getParameter("s")) : "";
		String gs = (request.getParameter("gs") != null) ? "&amp;gs="+encodeQueryValue(request.getParameter("gs")) : "";
		String server = URLUtils.getServerAddressFromRequest(request);
		String studyURL = study.getID().toString();
		String mode = "/pdf?&mode=ddiToPDF&executepdf=true&study=";
		StringBuilder redirectURL = new StringBuilder();
		redirectURL.append(server);
		redirectURL.append(request.getContextPath());
		redirectURL.append(mode);
		redirectURL.append(studyURL);
		redirectURL.append(s);
		redirectURL.append(gs);

		return redirectURL.toString();
	}

	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The JVM always supports UTF-8, so this is not expected to occur.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Escapes the five markup-significant characters. Null passes through as null.
	 */
	private static String escapeMarkup(String value) {
		if (value == null) return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


	public String getDownloadurl() {
		return downloadurl;
	}

	/**
	 * Creates the table of request parameters for the download page form.
	 * @return The list of fully specified table items
	 */
	public List<Map<String, String>> getForm(){
			List<Map<String, String>> form = new LinkedList<Map<String, String>>();
			Enumeration<String> enumeration = request.getParameterNames();
			while(enumeration.hasMoreElements()){
				String key = enumeration.nextElement();
				//Removing some unncessary parameters
				if(!"_opID".equals(key) && !"onaccess".equals(key)
						&& !"_cancelled".equals(key)
						&& !"includeDocumentation".equals(key)
						&& !key.equals("mode")
						&& !"format".equals(key)
						&& !"ddiformat".equals(key)
						&& !"execute".equals(key)
						&& !"includeComputed".equals(key))
				{
					String[] values = request.getParameterValues(key);
					// Each value of a multi-valued parameter becomes its own hidden entry.
					for(String value : values){
						Map<String, String> table = new Hashtable<String, String>();
						table.put("name", escapeMarkup(key));
						table.put("value", escapeMarkup(value));
						form.add(table);
					}
				}
			}
			if(menu.getIsCube()){
				Map<String, String> table = new Hashtable<String, String>();
				table.put("name", "mode");
				table.put("value", "cube");
				form.add(table);
			}else{
				Map<String, String> table = new Hashtable<String, String>();
				table.put("name", "mode");
				table.put("value", "download");
				form.add(table);
			}
			return form;
	}


	/**
	 * Executes a bookmark and returns the result.
	 * @param bookmark The Bookmark to execute
	 * @return The result of execution as a string
	 */
	private String executeBookmark(Bookmark bookmark) throws Exception {
		MIMEObject object = bookmark.execute();
		if(object==null) {
			// A null result stops page processing instead of building a link.
			throw new StopExecutionException("stop");
		}
		String content = object.getContent();
		checkForError(content);
		return content;
	}

	private void checkForError(String content) throws AnalysisException {
		int indeks =content.indexOf("<error>");
		if(indeks != -1)
		{
			int end = content.indexOf("</error>");
			// The offset 7 is the length of "<error>". For example, "<error>bad</error>" yields
			// "bad".
			throw new AnalysisException(content.substring(indeks + 7,end));
		}

	}

	/**
	 * If the current study has data and is not a cube, this parameter will be set to true
	 * @return True if data download is available
	 */
	public boolean getIsDataDownloadAvailable(){
		// Cubes are checked first, so hasData is never asked for a cube.
		if(menu.getIsCube()){
			return false;
		}else{
			if(!menu.getStudy().hasData()){
				return false;
			}
		}
		return true;
	}


}
