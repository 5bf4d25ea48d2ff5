/*
 * Builds, for one request, the links, titles and menu tabs that Velocity templates read as $menu.
 * That covers view URLs (table, graph, spider, timeline, scatter plot, map, spreadsheet, PDF,
 * download, print, bookmark, embed), the left menu and cube menu as lists of maps keyed by label,
 * href and style, and titles taken from the current study. Almost every URL builder starts from
 * ServletUtils.getServletUrlPrefix, adds a mode or submode, and copies the rest of the query
 * through trimUrl or URLUtils.excludeQueryParameter, joining parameters with "&amp;" for HTML or
 * "&" when escapeAmps is false. Most getters keep their first non-null result in a field, so an
 * instance answers for the request it was first asked about, and setUp clears none of those
 * fields. Failures inside the builders are logged and mostly turn into null or false.
 */
package telnebex.webclient.velocity.menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.faster.Cube;
import telnebex.api.faster.Study;
import telnebex.api.faster.Study3;
import telnebex.api.faster.Study4;
import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.CorrData;
import telnebex.client.app.explorer.data.GroupingTabulateCategory;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.RegressionData;
import telnebex.client.app.explorer.data.ScatterPlotData;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.Config;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.utils.CompatibilityUtils;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.analysis.GraphIcons;
import telnebex.webclient.velocity.bookmark.Embedding;
import telnebex.webclient.velocity.compute.ComputeView;
import telnebex.webclient.velocity.servlet.Parameters;
import telnebex.webclient.velocity.shoppingcart.ShoppingCart;

import org.apache.log4j.Logger;
import org.apache.velocity.context.Context;

/**
 * The following Velocity template variables are set up by this class:
 * 
 * $menu.currentViewUrl The URL of the current view, excluding the 'context'
 * parameter.
 * 
 * $menu.serverBookmarkUrl Returns the URL for the server side bookmarking of
 * current view.
 * 
 * $menu.isInsideStudy returns true if inside a study, false otherwise.
 * 
 * $menu.topTitle The label of the current study.
 */

public class Menu extends CommonMenu {

	/**
	 * Every catch block in this class logs here with the exception as both message and throwable,
	 * then falls through to a null or false result.
	 */
	private static final Logger LOG = Logger.getLogger(Menu.class);

	/**
	 * Keyed by the escapeAmps flag, so there are at most two entries: the &amp; form and the raw &
	 * form. Hashtable rejects null values, which is why results are stored only when non-null. A
	 * null result is worked out again on every call.
	 */
	private final Map<Boolean, String> spreadsheeturls = new Hashtable<Boolean, String>(
			2);
	/**
	 * Same two-entry cache as spreadsheeturls, filled by getPdfUrl; the spider check in getPdfUrl
	 * runs before this cache is read.
	 */
	private final Map<Boolean, String> pdfurls = new Hashtable<Boolean, String>(
			2);
	/**
	 * Result of getMapUrlTfl, which always uses &amp; separators; it stays null when maps are off
	 * or building fails, so those cases are rechecked on every call.
	 */
	private String mapURLTfl = null;
	/**
	 * Velocity context handed to setUp. getTopTitle and getAllowedEmbedTypes write entries into it
	 * and getLeftMenu reads the "cart" entry from it; it stays null when only the constructor has
	 * run.
	 */
	private Context context;
	/**
	 * Like most String fields below, this holds a getter's first non-null result; null means not
	 * built yet, so a getter whose answer is null rebuilds it on each call.
	 */
	private String currentViewUrlNoLanguage;
	private String tableUrl;
	/**
	 * Tri-state cache for getIsInRegression: null until worked out, and left null if working it
	 * out throws.
	 */
	private Boolean inRegression;
	private String graphUrl;
	private String spiderUrl;
	/**
	 * Escaped graph-type list from getGraphTypes(true); a null result is not kept.
	 */
	private List graphTypes;
	private String scatterPlotUrl;
	private String timelineUrl;
	private String weightUrl;
	private String subsetUrl;
	private String computeUrl;
	private String downloadUrl;
	private String printUrl;
	private String serversideBookmarkUrl;
	private String currentViewUrl;
	private String toptitle;
	private String subtitle;
	private String abstractText;
	private String defaultTableUrl;
	private String executeSpreadsheetUrl;
	private String pdfExecutionUrl;
	private String shoppingCartUrl;
	private String backLinkUrl;
	private String mapUrl;
	private String mapQuery;
	/**
	 * Hierarchy level found by mapIsInHierachy, held as a Number so that null can mean not yet
	 * searched.
	 */
	private Number mapIsInHierarchy;
	private String previousMode;
	/**
	 * Tab maps for the left-hand menu; in a cube view this ends up holding the same list object as
	 * cubeMenu.
	 */
	private List<Map<String, String>> leftMenu;
	private List<Map<String, String>> cubeMenu;
	/**
	 * Cached answers of getIfDataIsApplicableForAreaProfiling and isMapAvailable; both methods
	 * store false before checking anything, so even their early exits leave a value behind.
	 */
	private Boolean ifDataIsApplicableForAreaProfiling;
	private Boolean isMapAvailable;

	/**
	 * Stores only the request and translation, so context stays null until setUp runs; getTopTitle
	 * in its interactive-title case, getLeftMenu when a shopping cart link exists, and
	 * getAllowedEmbedTypes need it set.
	 */
	public Menu(final HttpServletRequest request) {
		this.request = request;
		translation = WebviewTranslation.getTranslation();
	}

	/**
	 * Stores the request and the Velocity context and reloads the
	 * translation.
	 */
	public void setUp(final HttpServletRequest request,
			final HttpServletResponse response, final Context context) {
		// None of the cached fields are cleared here, so values built before this call keep
		// describing the request they were built from.
		this.request = request;
		this.context = context;
		translation = WebviewTranslation.getTranslation();
	}

	/**
	 * Caches the study label; catalog views return null without caching, and a null label is
	 * looked up again on every call. The call that fills the cache may also put "interactiveTitle"
	 * into the context, so in that case setUp must already have supplied one.
	 */
	public String getTopTitle() {
		if (toptitle == null) {
			if (isCatalogView()) {
				// A catalog view; don't show the top title
				return null;
			}

			// Documentation study first, then the analysed study; getSubTitle, getAbstractText and
			// getStudyUrl follow the same order.
			Study study = Parameters.get().getStudyDoc();
			if (study == null) {
				study = Parameters.get().getStudy();
			}

			toptitle = study != null ? study.getLabel() : null;

			// Any one of three settings turns the interactive title on: long embedding
			// descriptions while embedding, inline variables while print-previewing, or
			// interactive titles in general.
			if ((Parameters.get().isEmbedding()
					&& WebProperties.getInstance(false)
							.embeddingLongDescription())
					|| (Parameters.get().isPrint() && WebProperties
							.getInstance(false)
							.showPrintPreviewVariablesInline())
					|| WebProperties.getInstance(false)
							.useInteractiveTitles()) {
				// Only cube views whose data is a TabulateData get the title, built by
				// getIndicatorTitle from the data's matrix.
				if (getIsCube() && data != null) {
					if (data instanceof TabulateData) {
						context.put("interactiveTitle",
								getIndicatorTitle(((TabulateData) data)
										.getTable()));
					}

				}

			}
		}

		return toptitle;
	}

	/**
	 * Only a Study4 yields a subtitle, and only when CompatibilityUtils.hasStudy4() reports true;
	 * that check runs before the instanceof test. Any other study leaves subtitle null, so the
	 * lookup repeats on each call.
	 */
	public String getSubTitle() {
		if (subtitle == null) {
			if (isCatalogView()) {
				// A catalog view; don't show the subtitle
				return null;
			}

			Study study = Parameters.get().getStudyDoc();
			if (study == null) {
				study = Parameters.get().getStudy();
			}

			if (study != null && CompatibilityUtils.hasStudy4()
					&& study instanceof Study4) {
				subtitle = ((Study4) study).getStdySubTitl();
			}
		}

		return subtitle;
	}

	/**
	 * Any mode other than documentation, or any submode other than ddi and abstract, returns null
	 * without touching the cache.
	 */
	public String getAbstractText() {
		if (abstractText == null) {
			if (isCatalogView()) {
				// A catalog view; don't show the abstract
				return null;
			}

			if (!"documentation".equals(getMode())) {
				// We only show the abstract in the documentation view
				return null;
			}

			if (!("ddi".equals(getSubMode()) || "abstract".equals(getSubMode()))) {
				// We only show the abstract in the 'ddi' and 'abstract'
				// submodes of the documentation view
				return null;
			}

			Study study = Parameters.get().getStudyDoc();
			if (study == null) {
				study = Parameters.get().getStudy();
			}

			// A study with a null abstract leaves the field null, so these checks run again on the
			// next call.
			if (study != null) {
				abstractText = study.getAbstractText();
			}
		}

		return abstractText;
	}

	/**
	 * Escaped results are cached, except that in a cube view area mode returns a link that stays in area
	 * mode without caching it. Area mode with submode=download gives no table link. Outside cubes
	 * there is no link for a study without data or in documentation mode.
	 */
	public String getTableUrl(final boolean escapeAmps) {
		// Only the escaped form is cached in tableUrl; a call with escapeAmps false always
		// rebuilds and never reads or writes the cache.
		if (tableUrl == null || !escapeAmps) {
			try {
				Study study = getStudy();
				if (study == null)
					return null;

				if (!getHasData())
					return null;

				if (getIsCube()) {
					final String mode = Parameters.get().getMode();
					// A cube table link in area mode keeps mode=area, and the area download
					// submode offers no table link at all. The area link is returned without
					// caching, so it is rebuilt on every call.
					if (mode != null && mode.equals("area")) {
						if (request.getParameter("submode") != null
								&& request.getParameter("submode").equals(
										"download")) {
							return null;
						} else {
							// Parameters are appended directly after getPrefixUrl's result with no
							// separator of their own, as in every cube builder here; example: that
							// prefix followed by "mode=area".
							return new StringBuffer(getPrefixUrl(null,
									escapeAmps)).append(HTMLUtils.encode("mode"))
									.append("=")
									.append(HTMLUtils.encode(mode)).toString();
						}

					}
					// Any other cube mode links to submode=table on the same prefix and caches the
					// escaped form.
					final String url = new StringBuffer(
							getPrefixUrl(null, escapeAmps))
							.append(HTMLUtils.encode("submode")).append("=")
							.append(HTMLUtils.encode("table")).toString();

					if (escapeAmps)
						tableUrl = url;
					return url;
				}

				// Non-cube path: the study itself must have data, and documentation mode gets no
				// table link.
				if (!study.hasData())
					return null;

				if (getMode().equals("documentation"))
					return null;

				// Example: analysis mode "table" with escaping gives the prefix +
				// "?mode=table&amp;" + the trimmed query; trimUrl is told to drop analysistype as
				// well.
				final String url = ServletUtils.getServletUrlPrefix(request, null)
						+ '?' + HTMLUtils.encode("mode") + '='
						+ HTMLUtils.encode(getAnalysisMode())
						+ (escapeAmps ? "&amp;" : "&")
						+ trimUrl(request, true, escapeAmps);
				if (escapeAmps)
					tableUrl = url;
				return url;

			} catch (final Exception e) {
				LOG.error(e, e);
			}
			return null;
		}

		return tableUrl;
	}

	public String getTableUrl() {
		return getTableUrl(true);
	}

	/**
	 * Only cube views get a default table URL: mode=cube plus the cube and study IDs, e.g.
	 * "?mode=cube&amp;cube=C1&amp;study=S1". For other views it stays null and is worked out again
	 * on each call.
	 */
	public String getDefaultTableUrl(final boolean escapeAmps) {
		// The cache check ignores escapeAmps, so whichever form is built first is returned for
		// later calls with either flag. Non-cube views leave the field null and repeat the checks
		// each call.
		if (defaultTableUrl == null) {
			try {
				Study study = getStudy();
				if (study == null)
					return null;

				Cube cube = getCube();
				if (cube == null)
					return null;

				if (!getHasData())
					return null;

				if (getIsCube()) {
					// Built by hand rather than from the request query, so only mode, cube and
					// study appear, with both IDs passed through HTMLUtils.encode.
					final StringBuffer url = new StringBuffer(
							ServletUtils.getServletUrlPrefix(request, null));
					url.append("?");
					url.append("mode");
					url.append("=cube");

					final String urlSep = escapeAmps ? "&amp;" : "&";
					url.append(urlSep);

					url.append("cube").append("=");
					url.append(HTMLUtils.encode(cube.getID().toString()));

					url.append(urlSep);

					url.append("study").append("=");
					url.append(HTMLUtils.encode(study.getID().toString()));

					defaultTableUrl = url.toString();
				}
			} catch (final Exception e) {
				LOG.error(e, e);
			}
		}

		return defaultTableUrl;
	}

	public String getDefaultTableUrl() {
		return getDefaultTableUrl(true);
	}

	public String getGraphUrl() {
		return getGraphUrl(true);
	}

	public String getGraphUrl(final boolean escapeAmps) {
		// Same caching rule as getTableUrl: only the escaped form is stored in graphUrl.
		if (graphUrl == null || !escapeAmps) {
			final String sep = escapeAmps ? "&amp;" : "&";

			try {
				Study study = getStudy();
				if (study == null)
					return null;

				if (!getHasData())
					return null;

				// In regression analysis a graph exists only for an explicit regMod other than
				// "corr"; a missing regMod is handled like "corr" here.
				if (getAnalysisMode().equals("regression")) {
					final String regMod = request.getParameter("regMod");
					if (regMod == null || regMod.equals("corr"))
						return null;
				}

				if (!isGraphAvailable())
					return null;

				// The cube link copies the whole query minus the add, save, bookmark and comment
				// parameters and appends submode=graph, instead of going through getPrefixUrl like
				// the table link.
				if (getIsCube()) {
					final String url = new StringBuffer(ServletUtils.getServletUrlPrefix(
							request, null))
							.append('?')
							.append(URLUtils.excludeQueryParameter(new String[] {
									"add", "save", "doBookmark", "bookmarklabel",
									"comment" }))
							.append(sep)
							.append(HTMLUtils.encode("submode"))
							.append("=")
							.append(HTMLUtils.encode("graph")).toString();

					if (escapeAmps)
						graphUrl = url;
					return url;
				} else {
					if (!study.hasData())
						return null;

					if (getMode().equals("documentation"))
						return null;

					// Non-cube example: analysis mode "regression" gives the prefix +
					// "?mode=graph&amp;analysismode=regression&amp;" + the trimmed query.
					final String url = new StringBuffer(ServletUtils.getServletUrlPrefix(
							request, null)).append('?')
							.append(HTMLUtils.encode("mode")).append('=')
							.append(HTMLUtils.encode("graph")).append(sep)
							.append(HTMLUtils.encode("analysismode"))
							.append('=')
							.append(HTMLUtils.encode(getAnalysisMode()))
							.append(sep).append(trimUrl(request, true, escapeAmps))
							.toString();
					if (escapeAmps)
						graphUrl = url;
					return url;
				}
			} catch (final Exception e) {
				LOG.error(e, e);
			}
			return null;
		}

		return graphUrl;
	}

	public String getSpiderUrl() {
		return getSpiderUrl(true);
	}

	public String getSpiderUrl(boolean escapeAmps) {
		// Cached on the first non-null result whatever escapeAmps was; non-cube views and cubes
		// without data return null on each call.
		if (spiderUrl == null) {
			// Spider charts are only offered for cubes.
			if (getIsCube() == false) {
				return null;
			}

			if (!getHasData()) {
				return null;
			}

			// For example the result is the prefix URL followed by
			// "submode=graph&amp;charttype=spider".
			StringBuffer sb = new StringBuffer();
			sb.append(getPrefixUrl(null, escapeAmps));

			sb.append(HTMLUtils.encode("submode"));
			sb.append("=");
			sb.append(HTMLUtils.encode("graph"));

			// amp gives the same "&amp;" or "&" choice that the inline ternaries make elsewhere.
			sb.append(amp(escapeAmps));

			sb.append(HTMLUtils.encode("charttype"));
			sb.append("=");
			sb.append(HTMLUtils.encode("spider"));

			spiderUrl = sb.toString();
		}

		return spiderUrl;
	}

	/**
	 * Not cached; getGraphTypes() caches the escaped result. Cube views pass the prefix URL and
	 * escape flag to GraphIcons.getCubeChartTypes, while non-cube views hand
	 * GraphIcons.getChartTypes the request itself, so escapeAmps is not passed on there.
	 */
	@SuppressWarnings("unchecked")
	public List getGraphTypes(boolean escapeAmps) {
		try {
			final Study study = getStudy();
			if (study == null)
				return null;

			if (!getHasData())
				return null;

			if (!isGraphAvailable())
				return null;

			if (getIsCube())
				return new GraphIcons().getCubeChartTypes(data,
						getPrefixUrl(null, escapeAmps), escapeAmps);
			else
				return new GraphIcons().getChartTypes(request, data);
		} catch (final Exception e) {
			LOG.error(e, e);
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	public List getGraphTypes() {
		// A null result is not stored, so GraphIcons is asked again on the next call.
		if (graphTypes == null) {
			graphTypes = getGraphTypes(true);
		}
		return graphTypes;
	}

	/**
	 * getCurrentVelocityUrl() ends with top=yes, so the flag follows an &amp; separator. The
	 * result is always in escaped form.
	 */
	public String getExecuteSpreadsheetURL() {
		if (executeSpreadsheetUrl == null) {
			// getCurrentVelocityUrl always ends with "top=yes", so the result reads
			// "...&amp;top=yes&amp;executespreadsheet=true".
			executeSpreadsheetUrl = new StringBuilder(getCurrentVelocityUrl())
					.append("&amp;").append("executespreadsheet")
					.append("=true").toString();
		}

		return executeSpreadsheetUrl;
	}

	public String getSpreadsheetUrl() {
		return getSpreadsheetUrl(true);
	}

	public String getSpreadsheetUrl(boolean escapeAmp) {
		// Each escape form has its own cache entry, so the escaped and raw URLs are built and
		// stored separately.
		String currentSpreadsheetUrl = spreadsheeturls.get(escapeAmp);
		if (currentSpreadsheetUrl == null) {
			try {
				Study study = getStudy();
				if (study == null)
					return null;

				if (!getHasData())
					return null;

				final String mode = Parameters.get().getMode();

				final String sep = escapeAmp ? "&amp;" : "&";

				if (getIsCube()) {
					// In a cube, spreadsheets exist only for the table submode; no submode at all
					// also counts as the table.
					if ((request.getParameter("submode") != null)
							&& !(request.getParameter("submode")
									.equals("table"))) {
						return null;
					}
					// Area mode has to survive into the spreadsheet link, so "mode=area" is added
					// after the other parameters.
					String area = "";
					if (mode != null && mode.equals("area")) {
						area = new StringBuilder().append(sep).append("mode")
								.append("=area").toString();
					}
					// Example in escaped form for an area view: prefix +
					// "submode=spreadsheet&amp;gzip=false&amp;mode=area"; outside area mode the
					// last part is left off.
					currentSpreadsheetUrl = new StringBuffer(getPrefixUrl(
							null, escapeAmp))
							.append(HTMLUtils.encode("submode"))
							.append("=")
							.append(HTMLUtils.encode("spreadsheet"))
							.append(escapeAmp ? sep : "&")
							.append(HTMLUtils.encode("gzip"))
							.append("=")
							.append(HTMLUtils.encode("false"))
							.append(area)
							.toString();
				} else {
					// Outside cubes only the table and regression modes, or no mode parameter at
					// all, get a spreadsheet link.
					if (mode != null && !mode.equals("table")
							&& !mode.equals("regression")) {
						return null;
					}
					// Unlike the other builders this passes "/velocity" to getServletUrlPrefix.
					// Example: analysis mode "table" gives that prefix + "?mode=table&amp;" +
					// trimmed query + "&amp;submode=spreadsheet&amp;gzip=false".
					currentSpreadsheetUrl = ServletUtils.getServletUrlPrefix(
							request, "/velocity")
							+ "?"
							+ HTMLUtils.encode("mode")
							+ "="
							+ HTMLUtils.encode(getAnalysisMode())
							+ sep
							+ trimUrl(request, true, escapeAmp)
							+ sep
							+ HTMLUtils.encode("submode")
							+ "="
							+ HTMLUtils.encode("spreadsheet")
							+ sep
							+ HTMLUtils.encode("gzip")		
							+ "="
							+ HTMLUtils.encode("false");

				}
			} catch (final Exception e) {
				LOG.error(e, e);
			}
			// Null results, including ones caused by an exception, are not stored, so they are
			// retried on the next call.
			if (currentSpreadsheetUrl != null) {
				spreadsheeturls.put(escapeAmp, currentSpreadsheetUrl);
			}
			return currentSpreadsheetUrl;
		}

		return currentSpreadsheetUrl;
	}

	public String getPdfExecutionURL() {
		if (pdfExecutionUrl == null) {
			// Same shape as getExecuteSpreadsheetURL, ending in "&amp;executepdf=true", and always
			// escaped.
			pdfExecutionUrl = new StringBuilder(getCurrentVelocityUrl())
					.append("&amp;").append("executepdf").append("=true")
					.toString();
		}

		return pdfExecutionUrl;
	}

	public String getPdfUrl() {
		return getPdfUrl(true);
	}

	public String getPdfUrl(boolean escapeAmp) {
		// Don't generate a PDF URL if we are viewing the spider
		if (Parameters.get().isSpider())
			return null;

		// Read after the spider test, so a cached URL is never handed out while the spider is
		// shown.
		String currentpdfurl = pdfurls.get(escapeAmp);
		if (currentpdfurl == null) {
			try {
				final Study study = getStudy();
				if (study == null)
					return null;

				if (!getHasData())
					return null;

				final String mode = Parameters.get().getMode();
				final String urlSep = escapeAmp ? "&amp;" : "&";

				if (getIsCube()) {
					// A missing submode is treated as "table".
					final String submode = request.getParameter("submode") != null ? request
							.getParameter("submode") : "table";
					// Only these four submodes yield a PDF; any other submode returns null.
					if (submode.equals("table") || submode.equals("graph")
							|| submode.equals("timeline")
							|| submode.equals("map")) {
						String appendSubmode = "";
						if (submode.equals("graph")) {
							appendSubmode += urlSep + "submode=graph";
						} else if (submode.equals("timeline")) {
							appendSubmode += urlSep + "submode=timeline";
						} else if (submode.equals("map")) {
							// A map PDF is offered only when getMapImplementationClass() returns
							// exactly the empty string; any other value, null included, ends with
							// null. forpdf=true then follows submode=map.
							if (!"".equals(WebProperties.getInstance(false)
									.getMapImplementationClass()))
								return null;
							appendSubmode += urlSep + "submode=map";
							appendSubmode += urlSep + "forpdf=true";
						}
						// The chart type comes from Parameters and is HTML-encoded; when none is
						// set nothing is appended.
						String charttype = Parameters.get().getChartType();
						if (charttype != null) {
							charttype = new StringBuilder().append(urlSep)
									.append("charttype").append("=")
									.append(HTMLUtils.encode(charttype)).toString();
						} else {
							charttype = "";
						}

						String area = "";
						if ("area".equals(mode)) {
							area = (escapeAmp ? urlSep : "&") + "mode=area";
						}

						// Parameter order is gzip, submode, area, chart type. Example: a graph in
						// area mode with chart type "bar" gives the /pdf prefix +
						// "gzip=false&amp;submode=graph&amp;mode=area&amp;charttype=bar".
						currentpdfurl = new StringBuffer(
								getPrefixUrl("/pdf", escapeAmp))
								.append(HTMLUtils.encode("gzip"))
								.append("=")
								.append(HTMLUtils.encode("false"))
								.append(appendSubmode).append(area)
								.append(charttype).toString();
					} else {
						return null;
					}
				} else {

					// Non-cube PDFs exist for the table, regression, graph and map modes, or when
					// there is no mode parameter.
					if (mode != null && !mode.equals("table")
							&& !mode.equals("regression")
							&& !mode.equals("graph") && !mode.equals("map"))
						return null;
					// analysismodes
					final String analysismode = request
							.getParameter("analysismode") != null ? urlSep
							+ "analysismode="
							+ HTMLUtils.encode(request.getParameter("analysismode")) : "";
					// for correlation or regression
					final String analysistype = request
							.getParameter("analysistype") == null ? ""
							: urlSep + "analysistype="
									+ HTMLUtils.encode(request.getParameter("analysistype"));

					// A mode parameter is copied as given; only the analysis-mode fallback goes
					// through HTMLUtils.encode.
					currentpdfurl = ServletUtils.getServletUrlPrefix(request,
							"/pdf")
							+ "?"
							+ HTMLUtils.encode("mode")
							+ "="
							+ (mode != null ? mode : HTMLUtils.encode(getAnalysisMode()))
							+ urlSep
							+ trimUrl(request, true, escapeAmp)
							+ urlSep
							+ HTMLUtils.encode("gzip")
							+ "="
							+ HTMLUtils.encode("false")
							+ analysismode + analysistype;
					// Map PDFs apply the same empty-implementation-class rule, read through
					// WebProperties.getInstance(true), and add submode=map, forpdf=true and any
					// measure parameter, encoded.
					if ("map".equals(mode)) {
						String url = "";
						if (!"".equals(WebProperties.getInstance(true)
								.getMapImplementationClass()))
							return null;

						url = currentpdfurl + urlSep + "submode=map";
						url += urlSep + "forpdf=true";

						final String urlMeasure = request.getParameter("measure");

						if (urlMeasure != null) {
							url += urlSep + "measure=" + HTMLUtils.encode(urlMeasure);
						}
						currentpdfurl = url;
					}

				}

			} catch (final Exception e) {
				LOG.error(e, e);
			}

			if (currentpdfurl != null) {
				pdfurls.put(escapeAmp, currentpdfurl);
			}
			return currentpdfurl;
		}

		return currentpdfurl;
	}

	/**
	 * Returns true if the header variables of the current table span more
	 * than 255 columns.
	 */

	public boolean getIfTableIsWide() {

		// Header variables are those at positions from getBoundary() up to but not including
		// getBoundary2(); non-table data or a thrown exception gives false.
		try {

			if (data == null)
				return false;

			if (!(data instanceof TabulateData))
				return false;

			final Matrix table = ((TabulateData) data).getTable();

			List<TabulateVariable> headerVars = new ArrayList<TabulateVariable>(
					table.getBoundary2() - table.getBoundary());

			// Positions run over the length of getOrderOfVars(), and each variable is fetched by
			// its position through getVariable(i).
			final int[] order = table.getOrderOfVars();

			for (int i = 0; i < order.length; i++) {

				if (i >= table.getBoundary() && i < table.getBoundary2()) {

					headerVars.add(table.getVariable(i));
				}
			}

			// Columns is the product of category counts. Example: header variables with 10, 12 and
			// 3 categories give 360, which exceeds 255; with no header variables the product stays
			// 1.
			int columns = 1;

			for (TabulateVariable headerVar : headerVars) {

				columns = columns * headerVar.getCategories().length;
			}

			if(columns > 255){
				return true;
			}

		} catch (final Exception e) {
			LOG.error(e, e);
		}

		return false;

	}

	/**
	 * Caches the escaped result only; a null result is rebuilt on each call.
	 */
	public String getTimelineUrl() {
		if (timelineUrl == null) {
			timelineUrl = getTimelineUrl(true);
		}

		return timelineUrl;
	}

	/**
	 * Not cached. Cube example: prefix + "submode=timeline". Non-cube example: prefix +
	 * "?mode=graph&amp;timeline=true&amp;" + trimmed query, with documentation mode getting
	 * nothing.
	 */
	public String getTimelineUrl(boolean escapeAmps) {
		try {
			final Study study = getStudy();
			if (study == null)
				return null;

			if (!getHasData())
				return null;

			if (!isTimeAvailable())
				return null;

			if (getIsCube()) {
				return getPrefixUrl(null, escapeAmps)
						+ HTMLUtils.encode("submode") + "="
						+ HTMLUtils.encode("timeline");
			} else {
				if (getMode().equals("documentation"))
					return null;

				final String sep = escapeAmps ? "&amp;" : "&";
				return ServletUtils.getServletUrlPrefix(request, null)
						+ '?' + HTMLUtils.encode("mode") + '='
						+ HTMLUtils.encode("graph") + sep
						+ HTMLUtils.encode("timeline") + '='
						+ HTMLUtils.encode("true") + sep
						+ trimUrl(request, true, escapeAmps);
			}
		} catch (final Exception e) {
			LOG.error(e, e);
		}

		return null;
	}

	/**
	 * True only when the data is a TabulateData whose matrix orders exactly one variable and that
	 * variable has type TabulateVariable.TIME; any other data gives false.
	 */
	public boolean timeOnly() {
		if (!(data instanceof TabulateData))
			return false;

		// If there is more than one dimension within the table, then it is
		// not time only:

		final Matrix matrix = ((TabulateData) data).getTable();
		if (matrix.getOrderOfVars().length != 1)
			return false;

		final TabulateVariable var = matrix.getVariable(0);
		return var.getType() == TabulateVariable.TIME;
	}

	public String getScatterPlotUrl() {
		if (scatterPlotUrl == null) {
			scatterPlotUrl = getScatterPlotUrl(true);
		}

		return scatterPlotUrl;
	}

	/**
	 * Not cached. The link needs a non-cube study with data, regression analysis mode, a view
	 * outside documentation, and at most one predictor when the data is RegressionData. Example:
	 * two predictors make getNPredictors() 2, so there is no link.
	 */
	public String getScatterPlotUrl(boolean escapeAmps) {
		try {
			if (getIsCube())
				return null;

			final Study study = getStudy();
			if (study == null)
				return null;

			if (!getAnalysisMode().equals("regression"))
				return null;

			if (!getHasData())
				return null;

			if (getMode().equals("documentation"))
				return null;

			// Disable if more than two variables from regression:

			if (data instanceof RegressionData) {
				if (((RegressionData) data).getNPredictors() > 1)
					return null;
			}

			final String sep = escapeAmps ? "&amp;" : "&";
			// analysistype is fixed at 2 and analysismode carries the current analysis mode, e.g.
			// prefix + "?mode=graph&amp;analysismode=regression&amp;analysistype=2&amp;" + trimmed
			// query.
			return ServletUtils.getServletUrlPrefix(request, null) + '?'
					+ HTMLUtils.encode("mode") + '=' + HTMLUtils.encode("graph")
					+ sep + HTMLUtils.encode("analysismode") + '='
					+ HTMLUtils.encode(getAnalysisMode()) + sep
					+ HTMLUtils.encode("analysistype") + '='
					+ HTMLUtils.encode(Integer.toString(2)) + sep
					+ trimUrl(request, true, escapeAmps);
		} catch (final Exception e) {
			LOG.error(e, e);
		}

		return null;
	}

	@SuppressWarnings("deprecation")
	public String getSubsetUrl() {
		// Subset, weight and compute links share one shape: a non-cube study with data, &amp;
		// separators, the current analysis mode, previousmode from getPreviousMode, and a trimmed
		// query that keeps analysistype because trimUrl gets false for removeAnalysisType.
		if (subsetUrl == null) {
			try {
				final Study study = getStudy();
				if (getIsCube() || study == null || !study.hasData())
					return null;

				subsetUrl = ServletUtils.getServletUrlPrefix(request, null)
						+ '?' + HTMLUtils.encode("mode") + '='
						+ HTMLUtils.encode("subset") + "&amp;"
						+ HTMLUtils.encode("analysismode") + '='
						+ HTMLUtils.encode(getAnalysisMode()) + "&amp;"
						+ HTMLUtils.encode("previousmode") + '='
						+ HTMLUtils.encode(getPreviousMode()) + "&amp;"
						+ trimUrl(request, false, true);
			} catch (final Exception e) {
				LOG.error(e, e);
			}
		}

		return subsetUrl;
	}

	@SuppressWarnings("deprecation")
	public String getWeightUrl() {
		// Same rules as getSubsetUrl, with mode=weight.
		if (weightUrl == null) {
			try {
				final Study study = getStudy();
				if (getIsCube() || study == null || !study.hasData())
					return null;

				weightUrl = ServletUtils.getServletUrlPrefix(request, null)
						+ '?' + HTMLUtils.encode("mode") + '='
						+ HTMLUtils.encode("weight") + "&amp;"
						+ HTMLUtils.encode("analysismode") + '='
						+ HTMLUtils.encode(getAnalysisMode()) + "&amp;"
						+ HTMLUtils.encode("previousmode") + '='
						+ HTMLUtils.encode(getPreviousMode()) + "&amp;"
						+ trimUrl(request, false, true);
			} catch (final Exception e) {
				LOG.error(e, e);
			}
		}

		return weightUrl;
	}

	@SuppressWarnings("deprecation")
	public String getComputeUrl() {
		if (computeUrl == null) {
			try {
				// Compute also needs Study3 support and a study that is a Study3; a null from any
				// of these checks is not cached.
				if (!CompatibilityUtils.hasStudy3())
					return null;

				final Study study = getStudy();
				if (getIsCube() || study == null || !study.hasData())
					return null;

				if (!(study instanceof Study3))
					return null;

				computeUrl = ServletUtils.getServletUrlPrefix(request, null)
						+ '?' + HTMLUtils.encode("mode") + '='
						+ HTMLUtils.encode("compute") + "&amp;"
						+ HTMLUtils.encode("analysismode") + '='
						+ HTMLUtils.encode(getAnalysisMode()) + "&amp;"
						+ HTMLUtils.encode("previousmode") + '='
						+ HTMLUtils.encode(getPreviousMode()) + "&amp;"
						+ trimUrl(request, false, true);
			} catch (final Exception e) {
				LOG.error(e, e);
			}
		}

		return computeUrl;
	}

	public String getDownloadUrl() {
		// Caches the escaped form; getDownloadUrl(false) is never cached.
		if (downloadUrl == null) {
			downloadUrl = getDownloadUrl(true);
		}

		return downloadUrl;
	}

	public String getDownloadUrl(final boolean escapeAmps) {
		try {

			String urlSep = escapeAmps ? "&amp;" : "&";

			// The microdata download applies only when the view is not a cube and no cube is named
			// in the parameters; otherwise the cube branch runs.
			if (!getIsCube() && !cubeIsDefinedOnUrl()) {
				final Study study = getStudy();
				if (study == null)
					return null;

				// Example: prefix + "?mode=download&amp;analysismode=table&amp;" + trimmed query
				// when the analysis mode is table.
				return ServletUtils.getServletUrlPrefix(request, null) + '?'
						+ HTMLUtils.encode("mode") + '='
						+ HTMLUtils.encode("download") + urlSep
						+ HTMLUtils.encode("analysismode") + '='
						+ HTMLUtils.encode(getAnalysisMode()) + urlSep
						+ trimUrl(request, true, escapeAmps);
			} else { // If it is indeed cube download:

				// Cube downloads are withheld when getIsLogin() is true or WebProperties does not
				// allow cube metadata download.
				if (getIsLogin()) {
					return null;
				}

				if (!WebProperties.getInstance(false).allowCubeMetadataDownload()) {
					return null;
				}

				try {

					String area = "";

					final String mode = Parameters.get().getMode();
					if (mode != null && mode.equals("area")) {
						area = new StringBuilder().append(urlSep)
								.append("mode").append("=area").toString();
					}

					// After any mode=area, appendAreaAllowed may add hasArea=true. Example in
					// escaped form: prefix + "submode=download&amp;mode=area&amp;hasArea=true".
					area += appendAreaAllowed(escapeAmps);

					return getPrefixUrl(null, escapeAmps)
							+ HTMLUtils.encode("submode") + "="
							+ HTMLUtils.encode("download") + area;
				} catch (Exception e) {
					LOG.error(e, e);
				}
			}
		} catch (final Exception e) {
			LOG.error(e, e);
		}

		return null;
	}

	public String getShoppingCartUrl() {
		// Cached on first success and always escaped; while the cart is disabled the property is
		// read again on every call.
		if (shoppingCartUrl == null) {
			try {
				if (!WebProperties.getInstance(false).shoppingCartEnabled())
					return null;

				// trimUrl() keeps the url parameters for
				// study/cube/analysismode.

				shoppingCartUrl = ServletUtils.getServletUrlPrefix(request,
						null)
						+ '?'
						+ HTMLUtils.encode("mode")
						+ '='
						+ HTMLUtils.encode("shoppingcart")
						+ "&amp;"
						+ trimUrl(request, true, true);
			} catch (final Exception e) {
				LOG.error(e, e);
			}
		}

		return shoppingCartUrl;
	}
	
	

	public String getBackLinkUrl() {
		// Same pattern as getShoppingCartUrl with mode=backlink, gated by backLinkEnabled.
		if (backLinkUrl == null) {
			try {
				if (!WebProperties.getInstance(false).backLinkEnabled())
					return null;

				// trimUrl() keeps the url parameters for
				// study/cube/analysismode.

				backLinkUrl = ServletUtils.getServletUrlPrefix(request,
						null)
						+ '?'
						+ HTMLUtils.encode("mode")
						+ '='
						+ HTMLUtils.encode("backlink")
						+ "&amp;"
						+ trimUrl(request, true, true);
			} catch (final Exception e) {
				LOG.error(e, e);
			}
		}

		return backLinkUrl;
	}

	/**
	 * Returns an empty string or the separator plus "hasArea=true". It stays empty when the
	 * request already has a hasArea key, whatever its value, so the flag is never doubled, and
	 * also when area profiling is off or the data does not fit it.
	 */
	private String appendAreaAllowed(boolean escapeAmps) {
		String area = "";

		if (!request.getParameterMap().containsKey("hasArea")
				&& getIfAreaProfilingIsEnabled()
				&& getIfDataIsApplicableForAreaProfiling()) {
			final String sep = escapeAmps ? "&amp;" : "&";
			area += sep + "hasArea=true";
		}

		return area;
	}

	public String getPrintUrl() {
		// Any existing doprint parameter is dropped before doprint=true is appended, so the link
		// holds it once.
		if (printUrl == null) {
			try {
				printUrl = ServletUtils.getServletUrlPrefix(request, null)
						+ '?'
						+ URLUtils.excludeQueryParameter(new String[] { "doprint" })
						+ "&amp;" + HTMLUtils.encode("doprint") + '='
						+ HTMLUtils.encode("true");
			} catch (final Exception e) {
				LOG.error(e, e);
			}
		}

		return printUrl;
	}

	public boolean getIsInRegression() {
		// Cube views are never in regression; otherwise the answer is whether the analysis mode is
		// "regression". A thrown exception leaves the cache null, so this call returns false and
		// the next call tries again.
		if (inRegression == null) {
			try {
				if (isCube) {
					inRegression = false;
				} else {
					inRegression = getAnalysisMode().equals("regression");
				}
			} catch (final Exception e) {
				LOG.error(e, e);
			}
		}

		return Boolean.TRUE.equals(inRegression);
	}

	public boolean getIsInCorrelation() {
		// Correlation means regression analysis with regMod=corr explicitly on the request.
		return getIsInRegression() && "corr".equals(request.getParameter("regMod"));
	}

	public boolean disableScatterPlot() {
		// True for regression data that is not correlation and has more than two variables; no
		// data gives false.
		return ((data != null) && getIsInRegression() && !getIsInCorrelation() && (data
				.getVariableCount() > 2));
	}

	/**
	 * Not cached; getMapUrl() caches the escaped form. Needs maps enabled and a usable map ID per
	 * isMapAvailable; cube example prefix + "submode=map", non-cube example prefix +
	 * "?mode=map&amp;" + trimmed query.
	 */
	public String getMapUrl(final boolean escapeAmps) {
		try {
			if (!WebProperties.getInstance(false).isMapEnabled())
				return null;

			if (!isMapAvailable())
				return null;

			if (isCube) {
				return getPrefixUrl(null, escapeAmps)
						+ HTMLUtils.encode("submode") + "="
						+ HTMLUtils.encode("map");
			} else {
				final String urlSep = escapeAmps ? "&amp;" : "&";
				return ServletUtils.getServletUrlPrefix(request, null)
						+ '?' + HTMLUtils.encode("mode") + '='
						+ HTMLUtils.encode("map") + urlSep
						+ trimUrl(request, true, escapeAmps);
			}
		} catch (final Exception e) {
			LOG.error(e, e);
		}

		return null;
	}

	public String getMapUrl() {
		if (mapUrl == null) {
			mapUrl = getMapUrl(true);
		}

		return mapUrl;
	}

	public String getMapUrlTfl() {
		// Unlike getMapUrl this gives a link even when isMapAvailable() is false, as long as maps
		// are enabled; in that case maplevel is appended. Example: level 2 gives "&amp;maplevel=2"
		// at the end.
		if (mapURLTfl == null) {
			try {
				if (!WebProperties.getInstance(false).isMapEnabled())
					return null;

				// mapIsInHierachy returns -1 only when maps are disabled and no level is cached
				// yet, which the check above normally rules out.
				final int level = mapIsInHierachy();
				if (level == -1)
					return null;

				String mapRequest = "";
				if (!isMapAvailable()) {
					mapRequest = "&amp;maplevel=" + Integer.toString(level);
				}

				// This cube branch uses getPrefixUrl() without arguments, unlike the other cube
				// builders.
				if (isCube) {
					mapURLTfl = getPrefixUrl() + HTMLUtils.encode("submode")
							+ "=" + HTMLUtils.encode("map") + mapRequest;
				} else {
					mapURLTfl = ServletUtils
							.getServletUrlPrefix(request, null)
							+ '?'
							+ HTMLUtils.encode("mode")
							+ '='
							+ HTMLUtils.encode("map")
							+ "&amp;"
							+ trimUrl(request, true, true) + mapRequest;
				}
			} catch (final Exception e) {
				LOG.error(e, e);
			}
		}

		return mapURLTfl;

	}

	public String getMapQuery() {
		// Produces a query string with no servlet prefix and no leading '?'. Cube views join
		// getRequestParameters(true) and getDefaultCubeUrl(true) and end with submode=map; other
		// views give "mode=map&amp;" + trimmed query.
		if (mapQuery == null) {
			try {
				if (!WebProperties.getInstance(false).isMapEnabled())
					return null;

				if (!isMapAvailable())
					return null;

				if (isCube) {
					final StringBuffer url = new StringBuffer();

					// Append the existing url parameters to the base
					// servlet url.
					url.append(getRequestParameters(true));

					// The separator is added only when the buffer does not already end with '?',
					// which avoids "?&amp;". The buffer must not be empty here, since charAt(-1)
					// would throw.
					if (url.charAt(url.length() - 1) != '?') {
						url.append("&amp;");
					}

					// Append the default url parameters for the current cube
					// to the base servlet url.
					url.append(getDefaultCubeUrl(true));

					if (url.charAt(url.length() - 1) != '?') {
						url.append("&amp;");
					}

					mapQuery = url.toString() + HTMLUtils.encode("submode")
							+ "=" + HTMLUtils.encode("map");
				} else {
					mapQuery = HTMLUtils.encode("mode") + '='
							+ HTMLUtils.encode("map") + "&amp;"
							+ trimUrl(request, true, true);
				}
			} catch (final Exception e) {
				LOG.error(e, e);
			}
		}

		return mapQuery;
	}

	public String getServerBookmarkUrl(final boolean escapeAmps) {

		// Cached whatever escapeAmps is, so the first call decides the separators. doBookmark=true
		// comes first, and older bookmark, label, add and comment parameters are left out of the
		// copied query.
		if (serversideBookmarkUrl == null) {
			try {

				if (!isServerSideBookmarkAvailable())
					return null;

				final String urlSep = escapeAmps ? "&amp;" : "&";
				final StringBuffer url = new StringBuffer(
						ServletUtils.getServletUrlPrefix(request, null));
				url.append("?");

				url.append(HTMLUtils.encode("doBookmark"));
				url.append("=");
				url.append(HTMLUtils.encode("true"));

				url.append(urlSep);

				url.append(URLUtils.excludeQueryParameter(new String[] {
						"bookmark", "bookmarklabel", "doBookmark", "add",
						"comment" }, true, escapeAmps));

				serversideBookmarkUrl = url.toString();
			} catch (final Exception e) {
				LOG.error(e, e);
			}

		}

		return serversideBookmarkUrl;
	}

	public String getServerBookmarkUrl() {
		return getServerBookmarkUrl(true);
	}

	public boolean isServerSideBookmarkAvailable() {
		// Checked in order: bookmarks allowed in WebProperties and Study3 support; with both study
		// and studydoc on the URL, only outside a catalog and when both IDs match as strings;
		// studydoc alone gives false; otherwise a study must be found and no catalog open.
		try {

			if (!WebProperties.getInstance(false).allowServerSideBookmarks())
				return false;

			if (!CompatibilityUtils.hasStudy3())
				return false;

			if (request.getParameterMap().containsKey("study")
					&& request.getParameterMap().containsKey("studydoc")) {
				return Parameters.get().getCatalog() == null
						&& Parameters.get().getStudy().getID().toString()
								.equals(Parameters.get().getStudyDoc().getID()
										.toString());
			}

			if (request.getParameterMap().containsKey("studydoc")) {
				return false;
			}

			final String studyurl = getStudyUrl();

			if (studyurl == null)
				return false;

			if (Parameters.get().getCatalog() != null)
				return false;

			// getStudyUrl returns the study ID, so this asks for a non-empty ID string.
			if (studyurl.length() > 0)
				return true;

		} catch (final Exception e) {
			LOG.error(e, e);
		}

		return false;
	}

	/**
	 * Returns the url of the embed page for the current view state.
	 */
	public String getEmbedUrl() {
		// Always escaped and never cached. doEmbed=true is placed first and any earlier doEmbed,
		// bookmark, add or comment parameters are left out of the rest.
		final String urlSep = "&amp;";

		final StringBuffer url = new StringBuffer(ServletUtils.getServletUrlPrefix(
				request, null));
		url.append("?");

		url.append(HTMLUtils.encode("doEmbed"));
		url.append("=");
		url.append(HTMLUtils.encode("true"));

		url.append(urlSep);
		url.append(URLUtils.excludeQueryParameter(new String[] { "bookmark",
				"bookmarklabel", "doBookmark", "add", "comment", "doEmbed" },
				true, true));

		return url.toString();
	}

	public int getAllowedEmbedTypes() {
		// Adds Embedding icon constants for each view the current state can show, and the test
		// pattern & ICON_GRAPH treats them as flags. The raw builders are called, so
		// getTableUrl(false) and getGraphUrl(false) bypass their caches and fill none.
		int pattern = 0;
		int varCount = 0;

		if (getTimelineUrl(false) != null) {
			pattern += Embedding.ICON_TIMELINE_GRAPH;
		}
		if (getTableUrl(false) != null) {
			pattern += Embedding.ICON_TABLE;
		}
		if (getGraphUrl(false) != null) {
			pattern += Embedding.ICON_GRAPH;
		}
		if (isMapAvailable()) {
			pattern += Embedding.ICON_MAP;
		}

		// In regression analysis the ordinary graph icon is removed again, and the scatter icon is
		// added for ScatterPlotData or when exactly two variables are involved.
		if (getIsInRegression()) {
			if ((pattern & Embedding.ICON_GRAPH) != 0) {
				pattern -= Embedding.ICON_GRAPH;
			}
			if (data instanceof ScatterPlotData) {
				pattern += Embedding.ICON_SCATTER_PLOT;
			} else if (data instanceof CorrData) {
				// For CorrData the count is getNumVars(); for RegressionData with a non-null
				// getAVarName() it is the predictors plus one. Example: one predictor gives 2, so
				// the scatter icon is added; a count below two puts isEmbeddable=false into the
				// context.
				varCount = ((CorrData) data).getNumVars();
			} else if (data instanceof RegressionData
					&& ((RegressionData) data).getAVarName() != null) {
				varCount = ((RegressionData) data).getPredictors().length + 1;
			}
			if (varCount == 2) {
				pattern += Embedding.ICON_SCATTER_PLOT;
			} else if (varCount < 2) {
				context.put("isEmbeddable", false);
			}

		}

		return pattern;
	}

	/**
	 * Will return a boolean if the request parameter "onaccess" is set.
	 */
	public boolean getIsOnAccessGranted() {
		// The onaccess parameter is a boolean.
		return (request.getParameter("onaccess") != null)
				&& request.getParameter("onaccess").equals("true");
	}

	public boolean getIsMapEnabled() {
		return WebProperties.getInstance(false).isMapEnabled();
	}

	/**
	 * Finds if any of the variables has mapID defined for the categories.
	 * Returns the hierarchy level at which mapIDs are defined.
	 * 
	 * @return The highest level of the hierarchy for which mapIDs are defined,
	 *         1 if none is found, or -1 if maps are disabled.
	 */
	private int mapIsInHierachy() {
		// Searches positions below getBoundary2() for geographical variables and keeps the last
		// level index j with a non-null map ID, later variables overwriting earlier ones. Example:
		// map IDs at levels 0 and 2 give 2. With none found the cached value is 1; the -1 for
		// disabled maps is not cached.
		if (mapIsInHierarchy == null) {

			if (!WebProperties.getInstance(false).isMapEnabled())
				return -1;
			if (data != null && data instanceof TabulateData) {
				final Matrix table = ((TabulateData) data).getTable();
				TabulateVariable variable;
				final int[] order = table.getOrderOfVars();
				for (int i = 0; i < order.length; i++) {
					variable = table.getVariable(i);
					if ((i < table.getBoundary2())
							&& ((variable.getType() == TabulateVariable.GEOGRAPHICAL))) {
						final int numLevel = variable.getNumLevels();
						for (int j = 0; j < numLevel; j++) {
							if (variable.getMapID(j) != null) {
								mapIsInHierarchy = j;
							}
						}
					}
				}
			}

			if (mapIsInHierarchy == null) {
				mapIsInHierarchy = 1;
			}

		}
		return mapIsInHierarchy.intValue();
	}

	/**
	 * Gives the true value if any of the categories of any of the variables has
	 * a mapID defined for it.
	 */
	public boolean isMapAvailable() {
		// Set to false before the search, so disabled maps, non-table data and thrown exceptions
		// all leave false cached.
		if (isMapAvailable == null) {

			isMapAvailable = false;
			try {
				TabulateVariable variable;

				if (!WebProperties.getInstance(false).isMapEnabled())
					return false;

				if (data != null && data instanceof TabulateData) {
					final Matrix table = ((TabulateData) data).getTable();
					final int[] order = table.getOrderOfVars();
					for (int i = 0; i < order.length; i++) {
						variable = table.getVariable(i);
						// Only positions below getBoundary2() are searched, as in mapIsInHierachy.
						if (i < table.getBoundary2()) {
							for (final Category element : variable
									.getCategories()) {
								TabulateCategory category = (TabulateCategory) element;
								// A category counts when it is not a GroupingTabulateCategory and
								// the map ID for its level, found through getCategoryLevel of its
								// code, is non-null and does not end in ".zip" in any letter case.
								// The first such category returns true.
								if (!(category instanceof GroupingTabulateCategory)
										&& (variable
												.getMapID(variable
														.getCategoryLevel(category
																.getCode())) != null)
										&& !variable
												.getMapID(
														variable.getCategoryLevel(category
																.getCode()))
												.toLowerCase().endsWith(".zip")) {
									isMapAvailable = true;
									return isMapAvailable;
								}
							}
						}
					}
				}

				isMapAvailable = false;

			} catch (final Exception e) {
				LOG.error(e, e);
			}
		}

		return isMapAvailable;
	}

	/**
	 * A catalog parameter makes this a catalog view, in which getTopTitle, getSubTitle and
	 * getAbstractText all return null.
	 */
	private boolean isCatalogView() {
		return Parameters.get().getCatalog() != null;
	}

	private String getPreviousMode() {

		// Keeps the current mode when it is graph, regression, table or map; otherwise the
		// previousmode parameter; otherwise "table". Example: mode weight with previousmode=graph
		// gives "graph", and without that parameter "table". A failure leaves the field null.
		if (previousMode == null) {
			try {
				String previousmode = getMode();
				String prevmode = request.getParameter("previousmode");

				if (previousmode.equals("graph")
						|| previousmode.equals("regression")
						|| previousmode.equals("table")
						|| previousmode.equals("map")) {
				} else if (prevmode != null)
					previousmode = prevmode;
				else
					previousmode = "table";
				previousMode = previousmode;
			} catch (final Exception e) {
				LOG.error(e, e);
			}
		}
		return previousMode;
	}

	public List<Map<String, String>> getLeftMenu() {
		// Built once and cached; an exception leaves it null so the next call rebuilds. A cube
		// named in the parameters sets the instance to cube mode and returns the cube menu
		// instead.
		if (leftMenu == null) {
			// First check if any cubes are defined in the URL. If so,
			// this will trigger a special cube view:
			if (cubeIsDefinedOnUrl()) {
				setIsCube(true);
				leftMenu = createCubeMenu();
				return leftMenu;
			}

			try {

				String mode = Parameters.get().getMode();
				// No mode parameter means the documentation view.
				if (mode == null) {
					mode = "documentation";
				}

				boolean iscube = false;
				List<Cube> cubes;
				final Cube cube;
				// mode=cube is shown as the table tab with iscube set; mode=area also sets iscube
				// but keeps its own name.
				if (mode.equals("cube")) {
					mode = "table";
					iscube = true;

				}
				if (mode.equals("area")) {
					iscube = true;
				}

				cubes = Parameters.get().getCubes();
				cube = cubes.isEmpty() ? null : cubes.get(0);
				if (mode.equals("documentation") && cube != null)
					iscube = true;

				// Any mode outside this list, for example "backlink", is treated as documentation
				// when tabs are styled.
				if (!mode.equals("table") && !mode.equals("area")
						&& !mode.equals("graph") && !mode.equals("map")
						&& !mode.equals("regression") && !mode.equals("weight")
						&& !mode.equals("subset") && !mode.equals("download")
						&& !mode.equals("shoppingcart")
						&& !mode.equals("compute"))
					mode = "documentation";

				final List<Map<String, String>> menu = new ArrayList<Map<String, String>>();

				// First tab: description. In documentation mode it is selected and links to the
				// current query minus studydoc, bookmark parameters and, with Study3 support, the
				// Compute parameters.
				Map<String, String> item = new Hashtable<String, String>();
				item.put("label", translation.getString("description"));
				if (mode.equals("documentation")) {
					item.put("style", "selected");

					String docquery = request.getQueryString();
					if (docquery != null) {

						// Remove the bookmark related information.
						final List<String> remove = new ArrayList<String>(
								Arrays.asList("studydoc", "bookmark",
										"bookmarklabel", "doBookmark", "add",
										"comment"));

						// Remove the Compute related information.
						if (CompatibilityUtils.hasStudy3()) {
							final Hashtable table = ComputeView
									.getParametersToRemove(true);
							final Enumeration enumerate = table.keys();

							while (enumerate.hasMoreElements()) {
								final String key = (String) enumerate
										.nextElement();
								remove.add(key);
							}
						}

						docquery = URLUtils.excludeQueryParameter(remove
								.toArray(new String[remove.size()]));
					} else
						docquery = "";

					item.put("href", ServletUtils.getServletUrlPrefix(request,
							null)
							+ '?' + docquery);
				} else {
					// From other modes the description link returns to documentation carrying
					// previousmode (the request's previousmode, else the current mode) and
					// analysismode (that same value, or "area" when analysismode=area).
					String previousmode = mode;
					final String prevmode = request
							.getParameter("previousmode");

					if (prevmode != null)
						previousmode = prevmode;
					String analysismode = previousmode;

					if (request.getParameter("analysismode") != null
							&& request.getParameter("analysismode").equals(
									"area")) {
						analysismode = "area";
					}
					// For a non-cube study without data the description tab stays selected, unless
					// the shopping cart is open, because the table and analysis tabs below need
					// data.
					if (!iscube && getStudy() != null && !getStudy().hasData()
							&& cube == null && !mode.equals("shoppingcart")) {

						item.put("style", "selected");
					} else
						item.put("style", "notselected");

					final StringBuffer link = new StringBuffer(
							ServletUtils.getServletUrlPrefix(request, null));
					link.append("?");

					link.append(trimUrl(request, true, true));
					link.append("&amp;");

					link.append(HTMLUtils.encode("mode"));
					link.append("=");
					link.append(HTMLUtils.encode("documentation"));

					link.append("&amp;");
					link.append(HTMLUtils.encode("analysismode"));
					link.append("=");
					link.append(HTMLUtils.encode(analysismode));

					link.append("&amp;");
					link.append(HTMLUtils.encode("previousmode"));
					link.append("=");
					link.append(HTMLUtils.encode(previousmode));

					if (mode.equals("documentation")) {
						link.append(addIfShowDDIMetadata(true));
					}

					item.put("href", link.toString());
				}
				item.put("leftsrc", Config.getInstance().getLeftMenuImage());
				item.put("rightsrc", Config.getInstance().getRightMenuImage());

				menu.add(item);

				// C. URL for table:
				// Has sense only if there is a dataset inside the study:
				if (getStudy() != null && getStudy().hasData()) {
					item = new Hashtable<String, String>();
					item.put("label", translation.getString("tabulation"));

					// In table or area mode the tab is selected and relinks to the current view:
					// mode=table for plain data, mode=area in area views, and mode=cube in other
					// cube views.
					if (mode.equals("table") || mode.equals("area")) {
						item.put("style", "selected");

						// Ensure that data defaults to a table if current view
						// is the table
						if (!iscube) {
							item.put("href", ServletUtils
									.getServletUrlPrefix(request, null)
									+ '?'
									+ HTMLUtils.encode("mode")
									+ '='
									+ HTMLUtils.encode("table")
									+ "&amp;"
									+ trimUrl(request, true, true));
						} else {
							// If we are in an area view, then stay in that
							// mode. Else assume cube is indeed present.

							if (mode.equals("area")) {

								item.put("href", ServletUtils
										.getServletUrlPrefix(request, null)
										+ '?'
										+ HTMLUtils.encode("mode")
										+ '='
										+ HTMLUtils.encode(mode)
										+ "&amp;"
										+ trimUrl(request, true, true));

							} else {
								item.put("href", ServletUtils
										.getServletUrlPrefix(request, null)
										+ '?'
										+ HTMLUtils.encode("mode")
										+ '='
										+ HTMLUtils.encode("cube")
										+ "&amp;"
										+ trimUrl(request, true, true));
							}
						}
					} else {
						// From other modes the style comes from isAnalysisAvail; a disabled tab
						// gets no href.
						final String available = isAnalysisAvail(request);
						item.put("style", available);
						if (!available.equals("disabled")) {
							String analysismode = request
									.getParameter("analysismode");

							if (analysismode == null) {
								if (mode.equals("regression")) {
									analysismode = "regression";
								} else
									analysismode = "table";
							}

							// The table tab is still marked selected in views such as a graph
							// whose analysis mode is table or area, e.g. mode=graph with no
							// analysismode parameter.
							if (!mode.equals("documentation")
									&& !mode.equals("regression")
									&& (!mode.equals("shoppingcart"))

									&& (analysismode.equals("table") || analysismode
											.equals("area")))
								item.put("style", "selected");

							final StringBuffer link = new StringBuffer();
							link.append(ServletUtils.getServletUrlPrefix(
									request, null));
							link.append("?");

							link.append(HTMLUtils.encode("mode"));
							link.append("=");
							// Cube views link with the analysis mode as the mode; non-cube views
							// use area or table.
							if (iscube)
								link.append(HTMLUtils.encode(analysismode));
							else {
								if (analysismode != null
										&& analysismode.equals("area"))
									link.append(HTMLUtils.encode(analysismode));
								else
									link.append(HTMLUtils.encode("table"));
							}

							// Without a study parameter the current study's ID is added so the
							// link stays inside the study; getStudy() is non-null here because of
							// the check above.
							if (request.getParameter("study") == null) {
								link.append("&amp;");
								link.append("study=");
								link.append(getStudy().getID().toString());
							}
							link.append("&amp;");
							link.append(trimUrl(request, true, true));

							item.put("href", link.toString());
						}
					}

					menu.add(item);
				}

				// E. Analysis mode - has sense only within a studydoc
				if (getStudy() != null && getStudy().hasData()) {

					// Adds the analysis tab under the same data condition.
					addRegressionMenu(request, menu, iscube, mode);
				}

				// F. Add the shopping cart entry if available.
				final String shoppingCartUrl = getShoppingCartUrl();
				if (shoppingCartUrl != null) {
					final Map<String, String> shopping = new Hashtable<String, String>();

					// Append the size of the shopping cart to the label if the
					// cart is populated.
					String label = translation.getString("shoppingcart");
					// The cart is read from the Velocity context; a populated cart adds its size
					// to the label, e.g. " (3)".
					final ShoppingCart cart = (ShoppingCart) context
							.get("cart");
					if (cart != null && cart.isPopulated()) {
						label += " (" + cart.getShoppingCartSize() + ")";
					}

					shopping.put("label", label);
					shopping.put("href", shoppingCartUrl);
					shopping.put("style", mode.equals("shoppingcart") ? "selected"
							: "notselected");

					menu.add(shopping);
				}

				// Stored only after the whole list is built.
				leftMenu = menu;
			} catch (final Exception e) {
				LOG.error(e, e);
			}
		}
		return leftMenu;
	}

	/**
	 * Used to create the (cube) menu used in cubeonly mode.
	 * 
	 * @return List of menu entries. Each entry maps "id", "label", "href",
	 *         "unescaped" and "style" (selected|notselected|disabled).
	 */
	private List<Map<String, String>> createCubeMenu() {

		// Built once per Menu. Both setLinks calls are needed: the first stores the &amp; form
		// under "href", the second the raw form under "unescaped".
		if (cubeMenu == null) {

			cubeMenu = new LinkedList<Map<String, String>>();

			// setTabsSelectStatus and setLinks compare this against documentation, cube and area;
			// setTabsSelectStatus selects the description tab for modes outside its list.
			String mode = getMode();

			final Map<String, String> description = new Hashtable<String, String>();
			description.put("id", "menudesc");

			final Map<String, String> cube = new Hashtable<String, String>();
			cube.put("id", "menutable");

			final Map<String, String> area = new Hashtable<String, String>();
			area.put("id", "menuarea");

			setTabsSelectStatus(mode, description, cube, area);

			setLinks(mode, description, cube, area, true);
			setLinks(mode, description, cube, area, false);

			addLabel(description, cube, area);

			// Default tab order is description, table, area, cart, back link. showTableTabFirst
			// puts description after the table; inlineMetaData without showTableTabFirst leaves
			// the description tab out.
			if (WebProperties.getInstance(false).inlineMetaData()
					|| WebProperties.getInstance(false).showTableTabFirst()) {
			} else
				cubeMenu.add(description);
			cubeMenu.add(cube);

			if (WebProperties.getInstance(false).showTableTabFirst())
				cubeMenu.add(description);

			// The area tab is listed only when area profiling is enabled and the data fits it, the
			// same condition under which setLinks gives it a link outside area mode.
			if (getIfAreaProfilingIsEnabled()
					&& getIfDataIsApplicableForAreaProfiling()) {

				cubeMenu.add(area);

			}

			// Add the shopping cart entry if available.
			final String shoppingCartUrl = getShoppingCartUrl();
			if (shoppingCartUrl != null) {
				final Map<String, String> shopping = new Hashtable<String, String>();
				// Unlike the left menu, this cart label carries no item count.
				shopping.put("label", translation.getString("shoppingcart"));
				shopping.put("href", shoppingCartUrl);
				shopping.put("id", "menushopping");
				shopping.put("style", mode.equals("shoppingcart") ? "selected"
						: "notselected");

				cubeMenu.add(shopping);
			}

			// Add Backlink Tab if available
			final String backLinkUrl = getBackLinkUrl();
			if (backLinkUrl != null) {
				final Map<String, String> backlink = new Hashtable<String, String>();
				String label = translation.getString("backlinklabel");
				backlink.put("label", label);
				backlink.put("href", backLinkUrl);
				backlink.put("id", "backlink");
				backlink.put("style", mode.equals("backlink") ? "selected"
						: "notselected");

				cubeMenu.add(backlink);
			}

		}
		return cubeMenu;
	}

	private void addLabel(final Map<String, String> description,
			final Map<String, String> cube, final Map<String, String> area) {

		// The area tab label comes from the "area" key when area profiling is enabled, otherwise
		// from "analysis".
		cube.put("label", translation.getString("tabulation"));
		description.put("label", translation.getString("description"));
		if (getIfAreaProfilingIsEnabled()) {
			area.put("label", translation.getString("area"));
		} else {
			area.put("label", translation.getString("analysis"));
		}

	}

	private void setLinks(final String mode,
			final Map<String, String> description,
			final Map<String, String> cube, final Map<String, String> area,
			final boolean escapeAmps) {

		// createCubeMenu calls this twice, so the same three maps get escaped links under "href"
		// and raw ones under "unescaped".
		String key = escapeAmps ? "href" : "unescaped";

		// In documentation mode the description tab links to the current query unchanged;
		// elsewhere it sets mode=documentation, drops mode and submode, then adds hasArea and
		// submode=ddi when they apply.
		if (mode.equals("documentation")) {
			final StringBuffer link = new StringBuffer(ServletUtils
					.getServletUrlPrefix(request, null));
			link.append("?");
			link.append(URLUtils.excludeQueryParameter(new String[] {},
					true, escapeAmps));
			description.put(key, link.toString());
		} else {
			final StringBuffer link = new StringBuffer(ServletUtils
					.getServletUrlPrefix(request, null));
			link.append("?");

			final String urlSep = escapeAmps ? "&amp;" : "&";

			link.append("mode").append("=documentation").append(urlSep);
			link.append(URLUtils.excludeQueryParameter(new String[] {
					"mode", "submode" },true, escapeAmps));
			link.append(appendAreaAllowed(escapeAmps));
			link.append(addIfShowDDIMetadata(escapeAmps));
			description.put(key, link.toString());
		}

		// The table tab keeps the query minus submode when already in cube mode; from other modes
		// it sets mode=cube and drops mode, submode and hasArea.
		if (mode.equals("cube")) {
			final StringBuffer link = new StringBuffer(ServletUtils
					.getServletUrlPrefix(request, null));
			link.append("?");
			link.append(URLUtils.excludeQueryParameter(new String[] { "submode" },
					true, escapeAmps));

			cube.put(key, link.toString());
		} else {
			final StringBuffer link = new StringBuffer(ServletUtils
					.getServletUrlPrefix(request, null));
			link.append("?");

			link.append("mode").append("=cube").append(amp(escapeAmps));
			link.append(URLUtils.excludeQueryParameter(new String[] { "mode",
					"submode", "hasArea" }, true, escapeAmps));
			cube.put(key, link.toString());
		}

		// The area tab follows the same pattern with mode=area; outside area mode, when area
		// profiling is off or not applicable, it gets no link key.
		if (mode.equals("area")) {

			final StringBuffer link = new StringBuffer(ServletUtils
					.getServletUrlPrefix(request, null));
			link.append("?");
			link.append(URLUtils.excludeQueryParameter(new String[] { "submode" },
					true, escapeAmps));
			area.put(key, link.toString());

		} else if (getIfAreaProfilingIsEnabled()
				&& getIfDataIsApplicableForAreaProfiling()) {

			final StringBuffer link = new StringBuffer(ServletUtils
					.getServletUrlPrefix(request, null));
			link.append("?");

			link.append("mode").append("=area").append(amp(escapeAmps));
			link.append(URLUtils.excludeQueryParameter(new String[] { "mode",
					"submode", "hasArea" }, true, escapeAmps));
			area.put(key, link.toString());
		}

	}

	/**
	 * Used to show metadata only if webproperties.xml has enabled it for
	 * cube/microdata metadata.
	 * 
	 * @param escapeAmps
	 * @return empty string if ddi metadata is enabled in properties, otherwise
	 *         submode=ddi
	 */

	private String addIfShowDDIMetadata(final boolean escapeAmps) {

		final StringBuffer link = new StringBuffer();

		// Cube views consult cubeDisplayMetadata and other views microdataDisplayMetadata; only
		// when the relevant one is off does the link force submode=ddi.
		boolean displayDDI = false;

		// For example a cube view with cubeDisplayMetadata off and escaped separators gives
		// "&amp;submode=ddi"; with it on, the result is "".
		if (getIsCube()) {

			if (WebProperties.getInstance(false).cubeDisplayMetadata()) {
				displayDDI = true;
			}

		} else if (WebProperties.getInstance(false).microdataDisplayMetadata()) {
			displayDDI = true;
		}

		if (!displayDDI) {

			final String urlSep = escapeAmps ? "&amp;" : "&";
			link.append(urlSep);
			link.append("submode=ddi");
		}

		return link.toString();

	}

	private void setTabsSelectStatus(final String mode,
			final Map<String, String> description,
			final Map<String, String> cube, final Map<String, String> area) {

		// Example: mode "table" is none of the listed modes, so description is selected and the
		// table tab notselected; mode "cube" selects only the table tab. The shopping cart and
		// back-link modes select none of the three.
		String key = "style";
		boolean neither = false;

		if (!mode.equals("documentation") && !mode.equals("cube")
				&& !mode.equals("area") && !mode.equals("shoppingcart") && (!mode.equals("backlink")))
			neither = true;
		if (mode.equals("documentation"))
			description.put(key, "selected");
		else
			description.put(key, "notselected");

		if (mode.equals("cube"))
			cube.put(key, "selected");
		else
			cube.put(key, "notselected");

		if (mode.equals("area"))
			area.put(key, "selected");
		else if (getIfAreaProfilingIsEnabled()
				&& getIfDataIsApplicableForAreaProfiling())
			area.put(key, "notselected");
		else
			area.put(key, "disabled");

		if (neither)
			description.put(key, "selected");

	}

	private boolean cubeIsDefinedOnUrl() {
		// True when Parameters lists at least one cube.
		final List<Cube> cubes = Parameters.get().getCubes();
		return (cubes.size() > 0);
	}

	private boolean getIfDataIsApplicableForAreaProfiling() {
		// hasArea=true on the request settles it as true. Otherwise only TabulateData with one or
		// two ordered variables qualifies: a single geographical variable, or two where at least
		// one is a MeasureDimensionVariable and at least one is geographical. Two geographical
		// variables without a measure dimension give false.
		if (ifDataIsApplicableForAreaProfiling == null) {

			// Set before any check, so every later return leaves a cached answer, including the
			// plain false returns for missing data or more than two variables.
			ifDataIsApplicableForAreaProfiling = false;

			if (request.getParameter("hasArea") != null
					&& request.getParameter("hasArea").equals("true")) {
				ifDataIsApplicableForAreaProfiling = true;
				return ifDataIsApplicableForAreaProfiling;
			}

			if (data == null)
				return false;

			else if (!(data instanceof TabulateData)) {
				ifDataIsApplicableForAreaProfiling = false;
				return ifDataIsApplicableForAreaProfiling;
			}

			final TabulateData tab = (TabulateData) data;
			final Matrix table = tab.getTable();

			if (table.getOrderOfVars().length > 2)
				return false;

			// A single geographic variable is applicable.
			TabulateVariable firstVariable = table.getVariable(0);

			if (table.getOrderOfVars().length == 1
					&& (firstVariable.getType() == TabulateVariable.GEOGRAPHICAL)) {

				ifDataIsApplicableForAreaProfiling = true;
				return ifDataIsApplicableForAreaProfiling;

			} else if (table.getOrderOfVars().length == 2) {

				// check, if a measure dimension and a geographical variable
				// are inside.

				TabulateVariable secondVariable = table.getVariable(1);
				if ((((firstVariable instanceof MeasureDimensionVariable) || (secondVariable instanceof MeasureDimensionVariable)))
						&& (((firstVariable.getType() == TabulateVariable.GEOGRAPHICAL) || (secondVariable
								.getType() == TabulateVariable.GEOGRAPHICAL)))) {
					ifDataIsApplicableForAreaProfiling = true;
					return ifDataIsApplicableForAreaProfiling;
				}
			}

		}
		return ifDataIsApplicableForAreaProfiling;
	}

	private boolean getIfAreaProfilingIsEnabled() {

		return WebProperties.getInstance(false).isAreaProfilingEnabled();
	}

	@SuppressWarnings("deprecation")
	private void addRegressionMenu(final HttpServletRequest request,
			final List<Map<String, String>> menu, final boolean iscube,
			final String mode) {

		final ResourceBundle i18n = WebviewTranslation.getTranslation();

		final Map<String, String> item = new Hashtable<String, String>();
		item.put("label", i18n.getString("analysis"));

		// regMod is added only when the request has none: "reg" when correlation is disabled,
		// otherwise "corr", always joined with &amp;. Example: "&amp;regMod=corr" with correlation
		// enabled.
		String regMod = "";
		if (request.getParameter("regMod") == null) {
			regMod = "&amp;regMod=";
			if (!WebProperties.getInstance(false).enableCorrelation()) {
				regMod += "reg";
			} else
				regMod += "corr";
		}

		// In regression mode the tab is selected, but cube views get no href.
		if (mode.equals("regression")) {

			item.put("style", "selected");
			if (!iscube)
				item.put("href", ServletUtils.getServletUrlPrefix(request,
						null)
						+ '?'
						+ HTMLUtils.encode("mode")
						+ '='
						+ HTMLUtils.encode("regression")
						+ "&amp;"
						+ trimUrl(request, true, true) + regMod);
		} else {
			// Otherwise isRegressionAvail sets the style, and a tab that is not disabled links to
			// mode=regression&amp;analysismode=regression plus the trimmed query and any default
			// regMod.
			final String available = isRegressionAvail(request);
			item.put("style", available);
			if (!available.equals("disabled")) {
				final StringBuffer link = new StringBuffer();

				link.append(ServletUtils.getServletUrlPrefix(request, null));

				link.append("?");

				link.append(HTMLUtils.encode("mode"));
				link.append("=");
				link.append(HTMLUtils.encode("regression"));

				link.append("&amp;");
				link.append(HTMLUtils.encode("analysismode"));
				link.append("=");
				link.append(HTMLUtils.encode("regression"));

				link.append("&amp;");
				link.append(trimUrl(request, true, true));

				link.append(regMod);
				item.put("href", link.toString());
			}
		}
		item.put("leftsrc", Config.getInstance().getLeftMenuImage());
		item.put("rightsrc", Config.getInstance().getRightMenuImage());

		menu.add(item);
	}

	private String isRegressionAvail(final HttpServletRequest request) {
		// Decided in order: mode=cube disables; a non-documentation view with regression analysis
		// selects, where a missing analysismode falls back to regression or table by mode; a study
		// enables only when it has data; without a study, dep or indep parameters enable;
		// otherwise disabled.
		final String mode = Parameters.get().getMode();
		if (mode != null && mode.equals("cube")) {
			return "disabled";
		}

		String analysismode = request.getParameter("analysismode");

		if (analysismode == null) {
			if ("regression".equals(mode)) {
				analysismode = "regression";
			} else
				analysismode = "table";
		}

		if (!"documentation".equals(mode)
				&& analysismode.equals("regression")) {
			return "selected";
		}

		Study study;

		study = Parameters.get().getStudy();

		if (study != null) {
			if (!study.hasData())
				return "disabled";
			else
				return "notselected";
		}

		if (request.getParameter("dep") != null)
			return "notselected";

		if (request.getParameterValues("indep") != null)
			return "notselected";

		return "disabled";
	}

	/**
	 * Returns the request query without view-state parameters: navigation, bookmark, cart and
	 * Compute ones, plus analysistype when removeAnalysisType is true. Most non-cube builders
	 * route through it, so adding a name here drops that parameter from all their links. A missing
	 * query gives an empty string.
	 */
	protected String trimUrl(final HttpServletRequest request,
			final boolean removeAnalysisType, final boolean escapeAmps) {
		String query = request.getQueryString();
		if (query != null) {

			final List<String> remove = new ArrayList<String>(30);

			remove.add("_opID");
			remove.add("_cancelled");

			remove.add("mode");
			remove.add("submode");
			remove.add("subsetmode");
			remove.add("catalog");
			remove.add("section");
			remove.add("variable");
			remove.add("studydoc");
			remove.add("execute");
			remove.add("remove");
			remove.add("analysismode");
			remove.add("previousmode");
			remove.add("timeline");
			remove.add("bookmark");
			remove.add("bookmarklabel");
			remove.add("doBookmark");
			remove.add("add");
			remove.add("comment");
			remove.add("addVariableToCart");
			remove.add("removeVariableFromCart");
			remove.add("downloadCart");
			remove.add("clearCart");
			remove.add("addVG");

			if (removeAnalysisType) {
				remove.add("analysistype");
			}

			// Remove Compute parameters as well:
			if (CompatibilityUtils.hasStudy3()) {
				// With Study3 support the keys of ComputeView.getParametersToRemove(true) are
				// dropped too, the same set getLeftMenu removes from the documentation link.
				final Hashtable table = ComputeView.getParametersToRemove(true);
				final Enumeration enumerate = table.keys();

				while (enumerate.hasMoreElements()) {
					final String key = (String) enumerate.nextElement();
					remove.add(key);
				}
			}

			query = URLUtils.excludeQueryParameter(remove.toArray(new String[remove
					.size()]), true, escapeAmps);
		} else
			query = "";
		return query;
	}

	private String isAnalysisAvail(final HttpServletRequest request) {
		// Checked in order: any cube in Parameters gives notselected; a study gives disabled
		// without data and notselected with it; without a study, the stubs or headers parameters
		// give notselected; otherwise disabled.
		final Study study = Parameters.get().getStudy();
		final List<Cube> cubes = Parameters.get().getCubes();
		final Cube cube = cubes.isEmpty() ? null : cubes.get(0);
		if (cube != null)
			return "notselected";

		if (study != null) {
			if (!study.hasData())
				return "disabled";
			else
				return "notselected";
		}

		if (request.getParameterValues("stubs") != null)
			return "notselected";

		if (request.getParameterValues("headers") != null)
			return "notselected";

		return "disabled";
	}

	/**
	 * Returns the study's ID as a string, not a URL; null when neither studydoc nor study is set.
	 */
	private String getStudyUrl() {
		Study study = Parameters.get().getStudyDoc();
		if (study == null) {
			study = Parameters.get().getStudy();
		}

		return study != null ? study.getID().toString() : null;
	}

	public boolean getIfHasGettingStartedButton() {

		final String getting = WebProperties.getInstance(false)
				.getGettingStartedUrl();

		return getting != null && getting.length() > 0;
	}

	/**
	 * Example: prefix + "?mode=documentation&amp;hidemenu=true&amp;submode=catalog&amp;catalog="
	 * followed by the configured value as given, without encoding.
	 */
	@SuppressWarnings("deprecation")
	public String getGettingStartedUrl() {
		if (!getIfHasGettingStartedButton())
			return null;

		final String getting = WebProperties.getInstance(false)
				.getGettingStartedUrl();

		final StringBuffer url = new StringBuffer();
		url.append(ServletUtils.getServletUrlPrefix(request, null));
		url.append("?");

		url.append("mode")
				.append("=documentation&amp;hidemenu=true&amp;submode=catalog&amp;");
		url.append("catalog").append("=");
		url.append(getting);
		return url.toString();
	}

	public boolean getIsHidden() {
		return "true".equals(request.getParameter("hidemenu"));
	}

	public boolean getIsChunked() {
		return (request.getParameter("chunked") != null)
				&& request.getParameter("chunked").equals("true");
	}

	@SuppressWarnings("deprecation")
	public List getSubmenu() {
		// && binds tighter than ||, so the submenu shows when the analysis mode is not table and
		// either the mode is regression or the mode is graph with a regMod parameter; correlation
		// must also be enabled. Example: mode=graph without regMod gives null.
		final String analysismode = getAnalysisMode();
		if (!analysismode.equals("table")
				&& (getMode().equals("regression") || getMode().equals("graph")
						&& request.getParameter("regMod") != null)) {

			if (WebProperties.getInstance(false).enableCorrelation()) {
				return getAnalysisSubMenu();
			}
		}

		return null;
	}

	@SuppressWarnings("deprecation")
	private List getAnalysisSubMenu() {
		// Correlation comes first, then regression.
		final List<Map> menu = new ArrayList<Map>();
		Map entry;
		// F. Correlation - subitem of regression

		entry = getCorrelationEntry();

		menu.add(entry);

		entry = getRegressionEntry();
		menu.add(entry);

		return menu;
	}

	private Map getRegressionEntry() {
		final Map<String, String> entry = new Hashtable<String, String>();
		entry.put("label", translation.getString("regression"));

		// Regression is selected only for regMod=reg, while correlation counts as selected when
		// regMod is absent or "corr", matching the "corr" default that addRegressionMenu adds when
		// correlation is on.
		if (request.getParameter("regMod") != null
				&& request.getParameter("regMod").equals("reg")) {
			entry.put("style", "selected");
		} else {
			entry.put("style", "notselected");
		}

		StringBuffer link = getSubMenuLink("reg");
		entry.put("href", link.toString());

		return entry;
	}

	private Map getCorrelationEntry() {
		final Map<String, String> entry = new Hashtable<String, String>();
		entry.put("label", translation.getString("correlation"));

		if (request.getParameter("regMod") != null
				&& !request.getParameter("regMod").equals("corr")) {
			entry.put("style", "notselected");
		} else {
			entry.put("style", "selected");
		}

		StringBuffer link = getSubMenuLink("corr");
		entry.put("href", link.toString());

		return entry;
	}

	private StringBuffer getSubMenuLink(String param) {
		final StringBuffer link = new StringBuffer();

		link.append(ServletUtils.getServletUrlPrefix(request, null));

		link.append("?");

		// regMod, mode and analysistype are dropped before mode=regression and the chosen regMod
		// are appended, so each appears once.
		link.append(URLUtils.excludeQueryParameter(new String[] { "regMod",
				"mode", "analysistype" }));

		link.append("&amp;");

		link.append("mode").append("=regression");

		link.append("&amp;");

		link.append("regMod=");

		link.append(HTMLUtils.encode(param));

		return link;
	}

	/**
	 * Not cached; getCurrentViewUrl() caches the escaped form. The request path is cut at the last
	 * "/" (or, for a request ending in "/api.js", at the last "/velocity") and "/index.jsp?"
	 * added. Example: ".../app/velocity" becomes ".../app/index.jsp?" + query without context +
	 * "&amp;top=yes".
	 */
	public String getCurrentViewUrl(boolean escapeAmps) {

		final StringBuilder builder = new StringBuilder();

		String url = request.getRequestURL().toString();
		if (url.endsWith("/api.js"))
			builder.append(url.substring(0, url.lastIndexOf("/velocity")));
		else
			builder.append(url.substring(0, url.lastIndexOf("/")));
		builder.append("/index.jsp?");

		getQueryString(builder, new String[] { "context" }, escapeAmps);

		return builder.toString();
	}

	/**
	 * Returns the URL of the current view, excluding the 'context' parameter.
	 */
	public String getCurrentViewUrl() {
		if (currentViewUrl == null) {
			currentViewUrl = getCurrentViewUrl(true);
		}

		return currentViewUrl;
	}

	public String getCurrentViewUrlNoLanguage() {

		// Raw "&" separators, with language excluded and top=yes at the end;
		// getCurrentViewWithLanguage appends a language to this cached value.
		if (currentViewUrlNoLanguage == null) {

			final StringBuilder builder = new StringBuilder();

			final String url = request.getRequestURL().toString();
			builder.append(url.substring(0, url.lastIndexOf("/")));
			builder.append("/index.jsp?");

			getQueryString(builder, new String[] { "language" }, false);

			currentViewUrlNoLanguage = builder.toString();
		}

		return currentViewUrlNoLanguage;
	}

	public String getCurrentViewWithLanguage(final String language) {
		String url = getCurrentViewUrlNoLanguage();

		// The language value is HTML-encoded and joined with "&amp;".
		url += "&amp;language=" + HTMLUtils.encode(language);

		return url;
	}

	private void getQueryString(final StringBuilder builder,
			final String[] excludes, final boolean encodeAmps) {

		// Always exclude "top"; it is appended again below.

		final String[] newExcludes = new String[excludes.length + 1];

		// Example: excludes {"context"} become {"context","top"}. The remaining query is produced
		// by URLUtils.excludeQueryParameterWithDefaultCubeData, which also receives the current
		// data.
		System.arraycopy(excludes, 0, newExcludes, 0, excludes.length);

		newExcludes[newExcludes.length - 1] = "top";

		builder.append(URLUtils.excludeQueryParameterWithDefaultCubeData(
				newExcludes, true, encodeAmps, data));

		// Finally append the standard parameter:

		builder.append(encodeAmps ? "&amp;" : "&");
		builder.append("top").append("=").append(
				"yes");

	}

	/**
	 * Returns the URL-encoded version of {@link #getCurrentViewUrl()}.
	 * 
	 * @see #getCurrentViewUrl()
	 */
	public String getCurrentViewUrlEncoded() {
		return HTMLUtils.encode(getCurrentViewUrl());
	}

	public String getCurrentViewUrlEncoded(final boolean escapeAmps) {
		return HTMLUtils.encode(getCurrentViewUrl(escapeAmps));
	}

	/**
	 * Always &amp; separators with only top excluded, on the "/velocity?" path beside the current
	 * request; getExecuteSpreadsheetURL and getPdfExecutionURL extend it.
	 */
	public String getCurrentVelocityUrl() {
		final StringBuilder builder = new StringBuilder();

		String url = request.getRequestURL().toString();
		builder.append(url.substring(0, url.lastIndexOf("/")));
		builder.append("/velocity?");

		getQueryString(builder, new String[] {}, true);

		return builder.toString();
	}

	/**
	 * Returns "true" or "false" depending on whether we are currently inside a
	 * study.
	 */
	public boolean isInsideStudy() {

		return (getStudy() != null);

	}

	/**
	 * Cube views only, with the data cast to TabulateData. measures reflects the last
	 * MeasureDimensionVariable seen, true when it has more than two relevant categories; type
	 * turns true once any geographical variable appears. Example: a measure with 3 relevant
	 * categories plus a region variable gives true.
	 */
	public boolean isSpiderAvailable() {
		if (isCube == false) {
			return false;
		}
		boolean measures = false;
		boolean type = false;
		Matrix m = ((TabulateData) data).getTable();

		for (int i = 0; i < m.getVariableCount(); i++) {
			if (m.getVariable(i) instanceof MeasureDimensionVariable) {
				measures = m.getVariable(i).getRelevantCatCount() > 2;
			} else if (m.getVariable(i).getType() == TabulateVariable.GEOGRAPHICAL) {
				type = true;
			}
		}
		return measures && type;
	}

	private String amp(boolean escapeAmps) {
		return escapeAmps ? "&amp;" : "&";
	}

}
