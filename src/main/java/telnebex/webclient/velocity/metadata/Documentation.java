/*
 * Builds the data that the documentation page templates read for one request. It picks a submode
 * from request parameters and the selected cubes, looks up studies, sections and variables, turns
 * category statistics into table rows with percentages and bar widths, lists DDI metadata nodes,
 * and reads single fields from a study's description. The constructor that takes a request and a
 * menu runs setUp, which first performs any pending cart addition and then prefetches what the
 * chosen submode will show. The submode is worked out again on each call rather than stored.
 * Metadata trees come from retrieveMetaData, which keeps a MetaDataCache in the session, and the
 * study-field getters walk the stdyDscr child of that tree found by getStudyDescription.
 */
package telnebex.webclient.velocity.metadata;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.Protocol;
import telnebex.api.Server;
import telnebex.api.faster.Catalog;
import telnebex.api.faster.CategoryStatistic;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Section;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.api.faster.Variable2;
import telnebex.api.faster.Variable3;
import telnebex.api.utils.FileUtils;
import telnebex.client.app.explorer.DocNode;
import telnebex.client.app.explorer.TelnebexAbstractNode;
import telnebex.client.app.explorer.VirtualNode;
import telnebex.rdf.RDFObject;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.webclient.common.Config;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.metadata.MetaData;
import telnebex.webclient.metadata.MetaDataCache;
import telnebex.webclient.metadata.StudyMaterialParent;
import telnebex.webclient.metadata.concept.ConceptItem;
import telnebex.webclient.utils.CompatibilityUtils;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.menu.Menu;
import telnebex.webclient.velocity.servlet.Parameters;
import telnebex.webclient.velocity.servlet.Request;
import telnebex.webclient.velocity.servlet.Translation;
import telnebex.webclient.velocity.shoppingcart.ShoppingCart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Utility class for supporting documentation
 */
public class Documentation {
	/**
	 * Bundle for DDI labels such as the statistics header row; locale is taken from it and sets
	 * the number format in getStatistics, which reloads both if they are null.
	 */
	private ResourceBundle i18nDdi;
	private Log log = LogFactory.getLog(getClass());
	private Locale locale;
	private HttpServletRequest request;
	private Menu menu;
	/**
	 * Translated confirmation message set by addToShoppingCart after a successful add; setUp
	 * clears it first, so it only ever reflects this request's action.
	 */
	public String actionFlashText;
	/**
	 * Static log4j logger used by the comment and welcome-page methods, separate from the
	 * commons-logging instance log used when clearing session entries.
	 */
	private static Logger logger = Logger.getLogger(Documentation.class);

	/**
	 * Request and menu are stored before setUp runs, because setUp reads request parameters and
	 * may touch the session.
	 */
	public Documentation(HttpServletRequest request, Menu menu) throws WebException {
		this.request = request;
		this.menu = menu;
		this.i18nDdi = WebviewTranslation.getDDITranslation();
		this.locale = i18nDdi.getLocale();

		setUp();
	}

	/**
	 * Leaves request and menu null: the study-field getters that check menu return null, and
	 * methods that read the request cannot be used on this instance.
	 */
	public Documentation() {
		this.i18nDdi = WebviewTranslation.getDDITranslation();
		this.locale = i18nDdi.getLocale();
		request = null;
		menu = null;
	}

	// Handles a pending shopping cart action and prefetches what the current
	// submode needs
	private void setUp() throws WebException {
		// The submode is computed before the cart is handled, but the cart action runs no matter
		// which submode is chosen.
		String submode = getSubMode();

		// Reset so a message only appears when this request actually added something.
		actionFlashText = null;
		// Any value of addVariableToCart is treated as the URL of the object to add to the cart.
		String cartVar = request.getParameter("addVariableToCart");
		if (null != cartVar) {
			addToShoppingCart(cartVar);
		}

		// The default, variable and bookmark submodes, and any unrecognised value, prefetch
		// nothing.
		if (!submode.equals("default")) {
			if (submode.equals("catalog")) {
				getCatalog(); // To make sure that the catalog is
				// pre-fetched
			} else if (submode.equals("abstract")) {
				getStudy(); // To make sure that the study is pre-fetched
			} else if (submode.equals("ddi")) {
				retrieveMetaData(getStudyUrl());
			} else if (submode.equals("section")) {
				getSectionChildren(); // To make sure that the section is
				// pre-fetched
			} else if (submode.equals("variable")) {
				// Nothing to prefetch
			} else if (submode.equals("egmsresource")) {
				getResource();
			} else if (submode.equals("cubes")) {
				getCubesStudy();
			} else if (submode.equals("multicube")) {
				// The map is used as a set of study IDs, so metadata is loaded once per distinct
				// study; for example, cubes over studies A, A and B load A and B only.
				List<Cube> cubes = Parameters.get().getCubes();
				Map<String, String> used = new Hashtable<String, String>();
				if (cubes != null && cubes.size() > 0) {
					for (Cube cube : cubes) {
						Study study = cube.getStudy();
						if (!used.containsKey(study.getID().toString())) {
							retrieveMetaData(study.getID().toString());
						}
						used.put(study.getID().toString(), "");
					}
				}
			}
		}

	}

	/**
	 * More than one selected cube forces multicube, overriding any submode parameter; otherwise
	 * the parameter wins, and getDefaultSubMode is used only when it is absent.
	 */
	private String getSubMode() {
		String submode = request.getParameter("submode");

		List<Cube> cubes = Parameters.get().getCubes();
		if (cubes != null && cubes.size() > 0) {
			if (cubes.size() > 1)
				return "multicube";
		}
		if (submode == null)
			submode = getDefaultSubMode();
		return submode;
	}

	/**
	 * Maps each submode to the template type name, for example abstract to summary and variable to
	 * vardoc; an unrecognised submode gives null.
	 */
	public String getType() throws WebException {
		String submode = getSubMode();
		if (submode.equals("default"))
			return "welcome";
		else if (submode.equals("catalog"))
			return "catalog";
		else if (submode.equals("abstract"))
			return "summary";
		else if (submode.equals("ddi"))
			return "ddi";
		else if (submode.equals("section"))
			return "section";
		else if (submode.equals("variable"))
			return "vardoc";
		else if (submode.equals("egmsresource"))
			return "egmsresource";
		else if (submode.equals("cubes"))
			return "cubes";
		else if (submode.equals("bookmark"))
			return "bookmark";
		else if (submode.equals("multicube"))
			return "multicube";
		else
			return null;

	}

	/**
	 * Checks whether the abstract should be displayed.
	 * 
	 * @return true to display abstract
	 */
	public boolean showAbstract() {
		// The abstract shows for the welcome, catalog and summary types; for any other type it
		// shows only when the selected DDI node's key is top, stdyDscr or stdyInfo, compared
		// without case. A WebException gives false.
		boolean allow = false;
		try {
			String type = getType();
			if ("welcome".equalsIgnoreCase(type) || "catalog".equalsIgnoreCase(type) || "summary".equalsIgnoreCase(type)) {
				allow = true;
			} else {
				MetaData metadataNode = getSelectedNode();
				if (null != metadataNode) {
					String nodeKey = metadataNode.getKey();
					if ("top".equalsIgnoreCase(nodeKey) || "stdyDscr".equalsIgnoreCase(nodeKey) || "stdyInfo".equalsIgnoreCase(nodeKey)) {
						allow = true;
					}
				}
			}
		} catch (WebException e) {
			allow = false;
		}

		return allow;
	}

	public Study getCubesStudy() {

		// Uses the first selected cube only; the cubes submode and getEmbedLinkback both rely on
		// its study.
		Cube cube = Parameters.get().getCubes().get(0);
		if (cube != null)
			return cube.getStudy();
		else
			return null;
	}

	/**
	 * A Bookmark is built from the request only in the bookmark submode; every other submode gives
	 * null.
	 */
	public Bookmark getBookmark() {
		String submode = getSubMode();
		if (submode.equals("bookmark"))
			return new Bookmark(request);
		else
			return null;
	}

	public String getQuery() {
		// Returns the current query with the view parameter removed, so templates can append their
		// own view value.
		return URLUtils.excludeQueryParameter(new String[] { "view" });
	}

	public DateFormat getDateFormat() {
		// Short date style in the locale asked for by the request, which can differ from the DDI
		// bundle's locale.
		return DateFormat.getDateInstance(DateFormat.SHORT, WebviewTranslation.getRequestedLocale(request));
	}

	public List getVariables() {
		// Explicit variable parameters take priority; only when there are none are the ids
		// gathered from the table layout parameters.
		String[] vars = request.getParameterValues("variable");
		if (vars == null) {
			List<String> variables = getAllVariables();
			vars = (String[]) variables.toArray(new String[] {});
		}

		// After the fallback vars is never null, so this returns null when neither source gave any
		// id.
		if (vars == null || vars.length == 0)
			return null;

		List<Variable> variables = new ArrayList<Variable>();
		for (String var : vars) {
			// Each id is fetched from the database one by one; a failed fetch is printed and
			// skipped, so the list can be shorter than the ids but keeps their order.
			try {
				Variable variable = (Variable) Protocol.getDB().retrieve(var);
				variables.add(variable);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return variables;
	}

	/**
	 * Recode information needs the Study3 API, an expression, and syntax "telnebex". I/O and parse
	 * errors give null.
	 */
	public RecodeInformation getComputeAndRecode(Variable variable) {
		try {
			// Recoding is offered only when the Study3 API is present, the variable has an
			// expression and its syntax is exactly telnebex.
			if (!CompatibilityUtils.hasStudy3())
				return null; // Cannot recode if this api version does not
			// exist..

			String expression = variable.getExpression();
			// A plain Variable keeps this empty syntax, so only a Variable2 with the right syntax
			// can produce RecodeInformation.
			String syntax = "";

			if (variable instanceof Variable2) {
				syntax = ((Variable2) variable).getSyntax();
			}
			if (expression != null && "telnebex".equals(syntax)) {
				return new RecodeInformation(variable);
			} else {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (SAXException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Return a list of all the variable ids
	 */
	private List<String> getAllVariables() {
		// Ids are gathered in a fixed order, stubs, headers, layers, measure, indeps, dep, then
		// correlation, and only the first occurrence is kept. Example: stubs=[a,b] and
		// headers=[b,c] give [a,b,c].
		Map<String, String> usedVariables = new Hashtable<String, String>();
		List<String> variables = new ArrayList<String>();

		String[] stubs = request.getParameterValues("stubs");
		addVariables(variables, stubs, usedVariables);

		String[] headers = request.getParameterValues("headers");
		addVariables(variables, headers, usedVariables);

		String[] layers = request.getParameterValues("layers");
		addVariables(variables, layers, usedVariables);

		String[] measure = request.getParameterValues("measure");
		addVariables(variables, measure, usedVariables);

		String[] indeps = request.getParameterValues("indeps");
		addVariables(variables, indeps, usedVariables);

		String[] dep = request.getParameterValues("dep");
		addVariables(variables, dep, usedVariables);

		String[] corr = getCorrelationVariables();
		addVariables(variables, corr, usedVariables);

		return variables;
	}

	private String[] getCorrelationVariables() {
		// Correlation parameters hold short ids that are turned into full ids with the study's
		// prefix. This goes through getStudy, which also clears stored analysis entries from the
		// session.
		String[] corr = request.getParameterValues("c");
		if (corr != null) {
			String[] corrTmp = new String[corr.length];
			for (int i = 0; i < corr.length; i++) {
				corrTmp[i] = expandCorrVariables(getStudy(), corr[i]);
			}
			corr = corrTmp;
		}
		return corr;
	}

	/**
	 * usedVariables is shared across calls so that an id repeated in a later parameter group is
	 * dropped; a null array adds nothing.
	 */
	private void addVariables(List<String> variables, String[] varIds, Map<String, String> usedVariables) {
		if (varIds == null)
			return;
		for (String varId : varIds) {
			if (!usedVariables.containsKey(varId)) {
				usedVariables.put(varId, "");
				variables.add(varId);
			}
		}
	}

	/*
	 * Prefixes the correlation variable id with the study's variable prefix
	 */
	private String expandCorrVariables(Study study, String varId) {
		// Plain concatenation: the prefix goes in front of the short id, for example prefix P and
		// id v3 give Pv3.
		return HTMLUtils.getVariablePrefix(study) + varId;
	}

	/**
	 * Only the first external note URI is returned; variables that are not Variable2, and empty
	 * arrays, give null.
	 */
	public String getExtNotesURI(Variable variable) {
		if (variable instanceof Variable2) {
			String[] urls = ((Variable2) variable).getExtNotesURI();
			if (urls != null && urls.length > 0)
				return urls[0];
		}

		return null;
	}

	/**
	 * Same rule as the URI: first title of a Variable2, otherwise null.
	 */
	public String getExtNotesTitle(Variable variable) {
		if (variable instanceof Variable2) {
			String[] titles = ((Variable2) variable).getExtNotesTitle();
			if (titles != null && titles.length > 0)
				return titles[0];
		}

		return null;
	}

	public String getExtNotesRole(Variable variable) {
		if (variable instanceof Variable2) {
			// The role is a single value, returned as the Variable2 gives it.
			return ((Variable2) variable).getExtNotesRole();
		}

		return null;
	}

	// format the categories and return them
	public List getStatistics(Variable variable) throws Exception {
		// Builds one map per category with value, label, N, NW, missing, width and percentage,
		// plus a header row at the front. Null statistics give an empty list.
		List statistics = variable.getStatistics();

		List<Map<String, Object>> categories = new ArrayList<Map<String, Object>>();

		if (i18nDdi == null)
			i18nDdi = WebviewTranslation.getDDITranslation();
		if (locale == null)
			locale = i18nDdi.getLocale();

		// One decimal place with grouping, in the DDI locale; used both for weighted counts and
		// for percentages.
		DecimalFormat form = HTMLUtils.getDecimalFormat(locale, "#,##0.0");

		// Variables needed for the graph
		double maxDern = 0;
		// Only non-missing categories add to validTotal and maxDern. Missing ones still get a
		// percentage and a width below, measured against the valid total.
		double validTotal = 0;

		boolean hasN = false;
		boolean hasNW = false;

		if (statistics != null) {

			// we want to add them in reverse
			for (int i = statistics.size() - 1; i >= 0; i--) {
				// Walking backwards while inserting at index 0 keeps categories in the same order
				// as statistics, so categories.get(i) matches statistics.get(i) in the second
				// loop.
				Map<String, Object> stat = new Hashtable<String, Object>();
				CategoryStatistic statistic = (CategoryStatistic) statistics.get(i);

				String code = statistic.getCatValue();
				if (code == null)
					code = "";
				stat.put("value", code);

				String label = statistic.getLabel();
				if (label == null)
					label = "";

				stat.put("label", label);
				Integer freq = statistic.getFrequency();
				if (freq != null) {
					// N is stored as the raw Integer, while NW below is stored as a formatted
					// string.
					stat.put("N", freq);
					// hasN and hasNW become true as soon as any category has the value, and they
					// stay true for the categories processed after it.
					hasN = true;
				}

				Double weightedFreq = statistic.getWeightedFrequency();
				if (weightedFreq != null) {
					stat.put("NW", form.format(weightedFreq));
					hasNW = true;
				}

				// Missing categories are marked with an empty-string entry and are left out of
				// validTotal and the largest-bar search.
				Boolean missing = statistic.getIsMissing();
				if (missing != null && missing.booleanValue()) {
					stat.put("missing", "");
				} else {
					// Once weighted counts have been seen, valid categories are summed by weight.
					// A null weighted count here throws on unboxing, and the catch switches
					// weighted mode off.
					if (hasNW) {
						try {

							validTotal += weightedFreq.doubleValue();
							maxDern = Math.max(maxDern, weightedFreq.doubleValue());
						} catch (Exception e) {
							hasNW = false;
						}
					} else {
						try {

							// Unweighted path: a null frequency throws on unboxing, and the catch
							// turns hasN off instead of stopping the whole table.
							validTotal += freq.intValue();
							maxDern = Math.max(maxDern, freq.intValue());
						} catch (Exception e) {
							// skip it
							hasN = false;
						}
					}
				}
				// Inserted at the front because the loop runs from the last statistic to the
				// first.
				categories.add(0, stat);
			}

			// If the number of valid responses exists on a Variable3, then use
			// that.
			if (CompatibilityUtils.hasVariable3() && variable instanceof Variable3) {
				// A positive count of valid responses from a Variable3 replaces the summed total.
				// The weighted count is used when hasNW is set, and the plain count otherwise.
				Variable3 current = (Variable3) variable;
				if (hasNW) {
					Double d = current.getWeightedNoValidResponses();
					if (d != null && d.doubleValue() > 0) // Just in case some one is sending empty stuff
						validTotal = d.doubleValue();
				} else {
					Integer i = current.getNoValidResponses();
					if (i != null && i.intValue() > 0) // Just in case some one is sending empty stuff
						validTotal = i.intValue();
				}
			}

			// Turns maxDern into a pixels-per-percent scale, so the largest valid category gets
			// about 72px. Example: validTotal 200 and largest 50 give 0.72*200/50 = 2.88.
			if (maxDern > 0)
				maxDern = 0.72f * validTotal / maxDern;
			else
				maxDern = 0;
		}

		for (int i = 0; statistics != null && i < statistics.size(); i++) {
			CategoryStatistic statistic = (CategoryStatistic) statistics.get(i);

			Map<String, Object> category = (Map<String, Object>) categories.get(i);

			// Stays 0 when neither count exists or when validTotal is 0, so the division below
			// never runs with a zero total.
			double percentage = 0;

			try {
				if (hasNW) {
					if (validTotal > 0)
						percentage = statistic.getWeightedFrequency().doubleValue() * 100.0 / validTotal;
					else
						percentage = 0;
				} else if (hasN) {
					if (validTotal > 0)
						percentage = statistic.getFrequency().intValue() / validTotal * 100.0;
					else
						percentage = 0;
				}
			} catch (Exception e) {
				// If we have a buggy API, just skip the percentages
			}

			if (hasN || hasNW) {
				// Width is percentage times scale plus 1, truncated. With scale 2.88, 25% gives
				// (int)(73.0) = 73px.
				String width = "" + ((int) (percentage * maxDern + 1)) + "px";
				// Tiny shares below 0.05% get 0px, so the +1 does not draw a sliver for near-empty
				// categories.
				if (percentage < 0.05)
					width = "0px";
				category.put("width", width);
				category.put("percentage", form.format(percentage) + "%");
			}
		}

		if (categories.size() > 0) {
			// The header row is added only when there are categories. It carries translated column
			// names, and N and NW only when those columns exist; templates tell it apart by its
			// header key.
			Map<String, Object> header = new Hashtable<String, Object>();
			header.put("header", "");
			header.put("value", i18nDdi.getString("values"));
			header.put("label", i18nDdi.getString("categories"));
			if (hasN)
				header.put("N", i18nDdi.getString("n"));
			if (hasNW)
				header.put("NW", i18nDdi.getString("nw"));
			header.put("missing", "");

			categories.add(0, header);
		}

		return categories;
	}

	/**
	 * Have weighted summary statistics
	 */
	public boolean hasWeightedSummaryStatistics(Variable variable) {
		// True only for a Variable3 on an API version that supports it, and only if any one of the
		// four weighted summaries is present.
		if (CompatibilityUtils.hasVariable3() && variable instanceof Variable3) {
			Variable3 current = (Variable3) variable;
			return current.getWeightedNoValidResponses() != null || current.getWeightedNoInvalidResponses() != null
					|| current.getWeightedStdValue() != null || current.getWeightedMeanValue() != null;
		}

		return false;
	}

	public Resource getResource() {
		// A new Resource is built from the request on each call; setUp calls it in the
		// egmsresource submode.
		return new Resource(request);
	}

	/**
	 * Order of precedence: several cubes give multicube; a single cube gives ddi when a node
	 * parameter is present and abstract otherwise; any layout variables give variable; a study
	 * gives abstract; otherwise default.
	 */
	private String getDefaultSubMode() {
		List<Cube> cubes = Parameters.get().getCubes();
		Cube cube = null;
		if (cubes != null && cubes.size() > 0) {
			if (cubes.size() > 1) {
				return "multicube";
			}
			cube = cubes.get(0);

		}
		if (cube != null) {
			if (request.getParameter("node") != null) {
				return "ddi";
			} else
				return "abstract";
		}

		// Gathering variables here can reach getStudy through the correlation parameters, which
		// clears stored analysis entries from the session.
		List variables = getAllVariables();
		if (variables.size() > 0) {
			// Setting documentation as mode will show all the selected
			// variables
			// by default
			return "variable";
		}

		Study study = Parameters.get().getStudy();
		if (study != null)
			return "abstract";

		return "default";
	}

	public Section getSection() {
		// Gives null both when no section is in the URL and when the object there is not a
		// Section, for example a Study.
		try {
			RDFObject obj = getRDFObject();
			if (!(obj instanceof Section))
				return null;

			return (Section) obj;
		} catch (WebException e) {
			return null;
		}
	}

	/**
	 * A Study lists its sections, or its variables if it has none; a Section lists its subsections
	 * followed by its variables. Each child becomes a map with label and href, and an empty result
	 * gives null.
	 */
	public List getSectionChildren() throws WebException {
		RDFObject object = getRDFObject();

		List list = null;
		if (object instanceof Study) {
			try {
				list = ((Study) object).getSections();
			} catch (Exception e) {
				// Lookup failures are rewrapped as WebException with only the message kept.
				throw new WebException(e.getMessage());
			}

			if (list == null || list.isEmpty()) {
				try {
					list = ((Study) object).getVariables();
				} catch (Exception e) {
					throw new WebException(e.getMessage());
				}
			}
		} else if (object instanceof Section) {
			List<RDFObject> all = new ArrayList<RDFObject>();
			try {
				list = ((Section) object).getSubSections();
				all.addAll(list);
			} catch (Exception e) {
				throw new WebException(e.getMessage());
			}

			try {
				list = ((Section) object).getVariables();
				all.addAll(list);
				list = all;
			} catch (Exception e) {
				throw new WebException(e.getMessage());
			}

		}

		if (list == null)
			return null;

		List<Map<String, String>> result = new ArrayList<Map<String, String>>();

		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			RDFObject rdf = (RDFObject) iterator.next();

			Map<String, String> table = new Hashtable<String, String>();

			String label;
			try {
				// A label that is null or fails to load becomes an empty string, so every row has
				// a label.
				label = rdf.getLabel();
				if (label == null)
					label = "";
			} catch (Exception e) {
				label = "";
			}

			table.put("label", label);

			// The raw query string is only tested for null; the text used comes from
			// excludeQueryParameter with mode, submode and section removed, and the link adds its
			// own values back.
			String query = request.getQueryString();
			if (query != null) {
				String[] remove = new String[] { "mode", "submode", "section" };

				query = URLUtils.excludeQueryParameter(remove);
			}
			if (query == null)
				query = "";
			String link = null;
			// Children that are neither Section nor Variable get a null href.
			if (rdf instanceof Section) {
				// Parameters are joined with "&amp;" because the link is written into HTML.
				// Section and variable entries differ only in the submode value and the id
				// parameter.
				StringBuffer buffer = new StringBuffer(query);
				// With an empty query the link reads
				// prefix?&amp;mode=documentation&amp;submode=section&amp;section=<id>.
				buffer.append("&amp;");
				buffer.append(HTMLUtils.encode("mode"));
				buffer.append("=");
				buffer.append(HTMLUtils.encode("documentation"));
				buffer.append("&amp;");
				buffer.append(HTMLUtils.encode("submode"));
				buffer.append("=");
				buffer.append(HTMLUtils.encode("section"));
				buffer.append("&amp;");
				buffer.append(HTMLUtils.encode("section"));
				buffer.append("=");
				buffer.append(HTMLUtils.encode(rdf.getID().toString()));

				link = ServletUtils.getServletUrlPrefix(request, null) + "?" + buffer.toString();
			} else if (rdf instanceof Variable) {
				StringBuffer buffer = new StringBuffer(query);
				buffer.append("&amp;");
				buffer.append(HTMLUtils.encode("mode"));
				buffer.append("=");
				buffer.append(HTMLUtils.encode("documentation"));
				buffer.append("&amp;");
				buffer.append(HTMLUtils.encode("submode"));
				buffer.append("=");
				buffer.append(HTMLUtils.encode("variable"));
				buffer.append("&amp;");
				buffer.append(HTMLUtils.encode("variable"));
				buffer.append("=");
				buffer.append(HTMLUtils.encode(rdf.getID().toString()));

				link = ServletUtils.getServletUrlPrefix(request, null) + "?" + buffer.toString();
			}

			table.put("href", link);
			result.add(table);
		}

		return result.size() > 0 ? result : null;
	}

	private RDFObject getRDFObject() throws WebException {
		// Every section-based method relies on this: a missing section parameter becomes a
		// WebException rather than null.
		RDFObject section = Parameters.get().getSection();

		if (section == null)
			throw new WebException("No section defined in the url");

		return section;
	}

	public List getDDINodes() throws WebException {
		// Lists the selected node, when shown, followed by its visible descendants in depth-first
		// order. The list cannot be modified, and when no node matches the result is null.
		MetaData found = getSelectedNode();

		if (found != null) {
			// The top and studyDscr element should be displayed.
			List<DocNode> nodes = new ArrayList<DocNode>();
			// A StudyMaterialParent is always shown, even when it is a virtual parent; any other
			// node is shown only if it is not virtual and has a DocNode.
			if (found.getDocNode() instanceof StudyMaterialParent) {
				nodes.add(found.getDocNode());
			} else
			// If it's not a virtual parent, then display the element
			if (!found.getIsVirtualParent() && found.getDocNode() != null) {
				nodes.add(found.getDocNode());
			}
			traverseNodes(found, nodes);
			return Collections.unmodifiableList(nodes);
		} else
			// No selected node, then return nothing
			return null;
	}

	/**
	 * Get the currently selected node's metadata node. If no node is specified, use the most overview one...
	 */
	protected MetaData getSelectedNode() {
		// No node index, given as -1, means order 0, the top of the tree. The first node in
		// preorder whose order matches is returned, or null when none does.
		MetaData data = retrieveMetaData(getStudyUrl());

		int order = getNodeIndex();
		// Treat it as if no node is selected.
		if (order == -1)
			order = 0;

		MetaData found = null;
		for (Enumeration enumeration = data.preorderEnumeration(); enumeration.hasMoreElements();) {
			MetaData metadata = (MetaData) enumeration.nextElement();

			if (metadata.getOrder() == order) {
				found = metadata;
				break;
			}
		}
		return found;
	}

	/**
	 * Returns the documentation nodes for each distinct study of the selected cubes.
	 */
	public List getSelectedMultiNodes() {
		List<Cube> cubes = Parameters.get().getCubes();
		// Builds one node list per distinct study among the selected cubes, using the same
		// inclusion rules as getDDINodes; studies whose metadata is null are left out.
		List<List<DocNode>> found = new ArrayList<List<DocNode>>(cubes.size());
		Map<String, String> used = new Hashtable<String, String>();
		if (cubes.size() > 0) {
			for (Cube cube : cubes) {
				Study study = cube.getStudy();
				if (!used.containsKey(study.getID().toString())) {
					MetaData current = retrieveMetaData(study.getID().toString());
					if (current != null) {

						List<DocNode> nodes = new ArrayList<DocNode>();
						if (current.getDocNode() instanceof StudyMaterialParent) {
							nodes.add(current.getDocNode());
						} else if (!current.getIsVirtualParent() && current.getDocNode() != null) {
							nodes.add(current.getDocNode());
						}
						traverseNodes(current, nodes);
						found.add(nodes);
					}
				}
				used.put(study.getID().toString(), "");
			}
		}

		return found;
	}

	public String getDDIXml() throws WebException {
		// Raw DDI XML of the study chosen by getStudyUrl, read from the cached metadata tree.
		return retrieveMetaData(getStudyUrl()).getDDIXml();
	}

	private int getNodeIndex() {
		return Parameters.get().getMetadataNodeIndex();
	}

	protected String getStudyUrl() {
		// Fallback order: the documented study, then the current study, then the first cube's
		// study; gives null if none is set.
		Study study = Parameters.get().getStudyDoc();
		if (study == null)
			study = Parameters.get().getStudy();

		if (study == null) {
			// Try in the context of cubes as well
			List<Cube> cubes = Parameters.get().getCubes();
			if (cubes != null && cubes.size() > 0) {
				study = cubes.get(0).getStudy();
			}

		}
		return study != null ? study.getID().toString() : null;
	}

	/**
	 * Depth-first walk. Virtual parents are hidden unless they are a StudyMaterialParent, but
	 * their children are still visited. A TelnebexAbstractNode is hidden together with its whole
	 * subtree.
	 */
	private void traverseNodes(MetaData node, List<DocNode> nodes) {
		for (Enumeration e = node.children(); e.hasMoreElements();) {
			MetaData data = (MetaData) e.nextElement();

			DocNode current = data.getDocNode();
			boolean add = true;

			if (data.getIsVirtualParent() && !(current instanceof StudyMaterialParent)) {
				add = false;
			}

			if (current instanceof TelnebexAbstractNode) {
				add = false;

			}

			if (add) {
				nodes.add(current);
			}

			if (current instanceof TelnebexAbstractNode) {

			}
			// Abstract nodes and their contents are not traversed
			if (!(current instanceof TelnebexAbstractNode)) {
				traverseNodes(data, nodes);
			}

		}
	}

	/**
	 * Finding a study has a side effect: each call removes the stored analysis entries from the
	 * session.
	 */
	public Study getStudy() {
		Study study = Parameters.get().getStudyDoc();
		if (study == null)
			study = Parameters.get().getStudy();

		if (study != null) {
			removeAllStoredAnalysis();
		}

		return study;
	}

	private void removeAllStoredAnalysis() {
		try {
			// Collect the matching keys first, then remove them from the session
			List<String> keys = new ArrayList<String>();
			for (Enumeration e = request.getSession().getAttributeNames(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				// Matches keys that start with http and either end in analysis or contain /fCube.
				if (key.startsWith("http") && (key.endsWith("analysis") || key.indexOf("/fCube") != -1)) {
					log.debug("Removing " + key + " from the session.");
					keys.add(key);
				}
			}

			// Now, remove all entries from the session
			for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				log.debug("Removing the key: " + key);
				request.getSession().removeAttribute(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public Catalog getCatalog() {
		return Parameters.get().getCatalog();
	}

	/**
	 * Returns the comment from the servers.
	 * 
	 */
	public String getComment() {
		// Only the first configured server is asked. On version 3 or higher its comment is used; a
		// blank comment then gives null, not the welcome page.
		Config conf = Config.getInstance();
		Server thisServer = null;
		List<Server> knownServers = conf.getServerList();
		if (null != knownServers && knownServers.size() > 0) {
			thisServer = knownServers.get(0);
		}
		else {
			logger.warn("No servers found.");
		}
		
		if (null != thisServer) {
			try {
				telnebex.api.common.Server server = (telnebex.api.common.Server) Protocol.getDB().retrieve(thisServer.getID());

				// A version string that is not a number throws, is logged, and falls back to the
				// welcome page.
				Integer version = Integer.parseInt(server.GetVersion(null));
				if (version.intValue() >= 3)
					return prepareComment((telnebex.api.common.Server) server);

			}
			catch (Exception e) {
				logger.error(e, e);
			}

		}

		/*
		 * Otherwise fall back to the language dependent welcome page.
		 */
		return getOldComment();
	}

	private String getOldComment() {
		// The welcome file is read from the webview directory; a read failure is logged and gives
		// an empty string.
		String welcomePath = TelnebexConfig.getWebviewDir() + File.separator + getLanguageDependentWelcomePage();
		String welcomeText = "";

		try {
			welcomeText = FileUtils.readAll(new File(welcomePath));
		}
		catch (IOException ioe) {
			logger.error(ioe);
		}

		return welcomeText;
	}

	private String prepareComment(telnebex.api.common.Server server) throws Exception {
		String serverComment = server.getComment();
		if (isNullOrWhiteSpaceOnly(serverComment))
			return null;

		return serverComment;
	}

	/**
	 * A failed study lookup is printed and leaves study null, which is still passed to the cache.
	 * The cache lives in the session under metadataCache and is created the first time it is
	 * needed.
	 */
	private MetaData retrieveMetaData(String studyurl) {
		Study study = null;
		try {
			study = (Study) Protocol.getDB().retrieve(studyurl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpServletRequest request = Request.get();

		MetaDataCache cache = (MetaDataCache) request.getSession().getAttribute("metadataCache");
		if (cache == null) {
			cache = new MetaDataCache();
			request.getSession().setAttribute("metadataCache", cache);
		}

		try {
			return cache.get(study);
		} catch (Exception e) {
			// Runtime exceptions from the cache are rethrown; checked ones are printed and give
			// null.
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;

			e.printStackTrace();

			return null;
		}
	}

	/**
	 * Returns the time period or collection date nodes of the study as a list of <code>DocNode</code>.
	 */
	public List<DocNode> getTemporals(String type) {
		// collectionDate selects the collection start date and collDate nodes; any other type
		// selects the period start and timePrd nodes. The date only decides whether to look at
		// all.
		if (menu == null)
			return null;

		Study study = menu.getStudy();
		if (study == null)
			return null;

		Date date = study.getPeriodStart();
		if ("collectionDate".equals(type))
			date = study.getCollectionStart();

		if (date == null)
			return null;

		DocNode data = getStudyDescription(study);
		try {
			// Any gap in the stdyDscr, stdyInfo and sumDscr path throws, is caught and gives null.
			DocNode current = data.getChildTagged("stdyInfo").getChildTagged("sumDscr");

			return getTimePeriods(current, type);
		} catch (Exception e) {
			e.printStackTrace();
			// Do nothing, not found
		}

		return null;
	}

	/**
	 * Looks only at the direct children of sumDscr. A missing or childless sumDscr gives an empty
	 * list, unlike the null that getTemporals gives for other failures.
	 */
	private List<DocNode> getTimePeriods(DocNode sumDscr, String type) {
		String token = "timePrd";

		if ("collectionDate".equals(type))
			token = "collDate";
		// If the sumdscr does not exist, we still have no DocNodes
		if (sumDscr == null)
			return new ArrayList<DocNode>(0);

		if (sumDscr.getChildCount() == 0)
			return new ArrayList<DocNode>(0);

		List<DocNode> times = new ArrayList<DocNode>();

		for (int i = 0; i < sumDscr.getChildCount(); i++) {
			DocNode next = (DocNode) sumDscr.getChildAt(i);

			if (next.getTag().equals(token))
				times.add(next);
		}

		return times;
	}

	public String getDateAvailable() {
		if (menu == null)
			return null;

		Study study = menu.getStudy();
		if (study == null)
			return null;

		// Nothing is shown unless the study reports a distribution date; the text shown comes from
		// the DDI date attribute.
		Date date = study.getDistributionDate();
		if (date == null)
			return null;

		DocNode data = getStudyDescription(study);
		try {
			DocNode current = data.getChildTagged("citation").getChildTagged("distStmt").getChildTagged("distDate");
			// distDate is expected to be a VirtualNode; its first subnode's ISO date attribute is
			// formatted in the request locale, and any failure gives null.
			List list = ((VirtualNode) current).getSubNodes();
			current = ((DocNode) list.get(0)); // Unsafe, but any exception is
												// caught below
			return new HTMLUtils(request).getIsoAsLocaleFormattedDate(current.getAttribute("date"));
		} catch (Exception e) {
			// Just don't show anything
		}

		return null;
	}

	private DocNode getStudyDescription(Study study) {
		// Returns the first direct child of the study root tagged stdyDscr, or null. Callers reach
		// into the result inside try blocks, so a null just makes them return null.
		MetaData node = retrieveMetaData(study.getID().toString());

		for (Enumeration enumeration = node.children(); enumeration.hasMoreElements();) {
			MetaData data = (MetaData) enumeration.nextElement();
			DocNode docNode = data.getDocNode();

			if (docNode.getTag().equals("stdyDscr"))
				return docNode;
		}

		return null;
	}

	public List getConceptItems(Variable variable) {
		// One ConceptItem per concept string, in order.
		String[] concepts = variable.getConcept();
		List<ConceptItem> result = new ArrayList<ConceptItem>(concepts.length);
		for (int i = 0; i < concepts.length; i++) {
			result.add(new ConceptItem(concepts[i]));
		}

		return result;
	}

	public void addToShoppingCart(String varurl) {
		// The cart lives in the session under cart and is created the first time it is needed.
		ShoppingCart cart = (ShoppingCart) request.getSession().getAttribute("cart");

        if (cart == null) {
        	cart = new ShoppingCart();
        	request.getSession().setAttribute("cart", cart);
        }

        try {    	
        	// The object is fetched only to pick the message: section, study, or anything else as
        	// a variable. If the fetch fails, nothing is added and no message is set.
        	RDFObject obj = (RDFObject)Protocol.getDB().retrieve(varurl);
        	String flashString;
        	
        	if (obj instanceof Section) {
        		flashString = "shoppingcart_sectionadded";
        	}else if (obj instanceof Study) {
        		flashString = "shoppingcart_studyadded";
        	}else {
        		flashString = "shoppingcart_varadded";
        	}
        	
        	cart.addObject(varurl);
        	actionFlashText = WebviewTranslation.getTranslation().getString(flashString);        	
        }catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	public String getActionFlashText() {
		return actionFlashText;
	}

	public String getStudyScopeNotes() {
		if (menu == null)
			return null;

		Study study = menu.getStudy();
		if (study == null)
			return null;

		DocNode data = getStudyDescription(study);
		try {
			// Reads stdyInfo/notes content; a missing element gives null, and so does a missing
			// menu or study.
			return data.getChildTagged("stdyInfo").getChildTagged("notes").getContent();
		} catch (Exception e) {
			// Do nothing, not found
		}

		return null;
	}

	public String getAvailabilityStatus() {
		if (menu == null)
			return null;

		Study study = menu.getStudy();
		if (study == null)
			return null;

		DocNode data = getStudyDescription(study);
		try {
			// Path dataAccs/setAvail/avlStatus; any missing step gives null.
			return data.getChildTagged("dataAccs").getChildTagged("setAvail").getChildTagged("avlStatus").getContent();
		} catch (Exception e) {
			// Do nothing, not found
		}

		return null;
	}

	public String getDisclaimer() {
		if (menu == null)
			return null;

		Study study = menu.getStudy();
		if (study == null)
			return null;

		DocNode data = getStudyDescription(study);
		try {
			// Path dataAccs/useStmt/disclaimer, read the same way as the other study-field
			// getters.
			return data.getChildTagged("dataAccs").getChildTagged("useStmt").getChildTagged("disclaimer").getContent();
		} catch (Exception e) {
			// Do nothing, not found
		}

		return null;
	}

	public String getAccessConditions() {
		if (menu == null)
			return null;

		Study study = menu.getStudy();
		if (study == null)
			return null;

		DocNode data = getStudyDescription(study);
		try {
			// Path dataAccs/useStmt/conditions; absent elements give null.
			return data.getChildTagged("dataAccs").getChildTagged("useStmt").getChildTagged("conditions").getContent();
		} catch (Exception e) {
			// Do nothing, not found
		}
		return null;
	}

	public String getOrigArch() {
		if (menu == null)
			return null;

		Study study = menu.getStudy();
		if (study == null)
			return null;

		DocNode data = getStudyDescription(study);
		try {
			// Path dataAccs/setAvail/origArch.
			return data.getChildTagged("dataAccs").getChildTagged("setAvail").getChildTagged("origArch").getContent();
		} catch (Exception e) {
			// Do nothing, not found
		}
		return null;
	}

	public String getSubTitle() {
		if (menu == null)
			return null;

		Study study = menu.getStudy();
		if (study == null)
			return null;

		DocNode data = getStudyDescription(study);
		try {
			// Path citation/titlStmt/subTitl.
			return data.getChildTagged("citation").getChildTagged("titlStmt").getChildTagged("subTitl").getContent();
		} catch (Exception e) {
			// Do nothing, not found
		}
		return null;
	}

	public String getResearchInstrument() {
		if (menu == null)
			return null;

		Study study = menu.getStudy();
		if (study == null)
			return null;

		DocNode data = getStudyDescription(study);
		try {
			// Path method/dataColl/resInstru.
			return data.getChildTagged("method").getChildTagged("dataColl").getChildTagged("resInstru").getContent();
		} catch (Exception e) {
			// Do nothing, not found
		}
		return null;
	}

	public String getConOps() {
		if (menu == null)
			return null;

		Study study = menu.getStudy();
		if (study == null)
			return null;

		DocNode data = getStudyDescription(study);
		try {
			// Path method/dataColl/ConOps, matched with this exact case.
			return data.getChildTagged("method").getChildTagged("dataColl").getChildTagged("ConOps").getContent();
		} catch (Exception e) {
			// Do nothing, not found
		}
		return null;
	}

	public String getCollSize() {
		if (menu == null)
			return null;

		Study study = menu.getStudy();
		if (study == null)
			return null;

		DocNode data = getStudyDescription(study);
		try {
			// Path dataAccs/setAvail/collSize.
			return data.getChildTagged("dataAccs").getChildTagged("setAvail").getChildTagged("collSize").getContent();
		} catch (Exception e) {
			// Do nothing, not found
		}
		return null;
	}

	/**
	 * 
	 * @return HTML links to the related materials of the cube's study.
	 */
	public Vector getEmbedLinkback() {
		// Each child of the first relMat node found becomes an anchor that opens in a new window.
		// An entry whose holdings URL is empty is skipped, and an empty title is replaced by the
		// URL.
		Vector<String> links = new Vector<String>();
		Study study = getCubesStudy();
		MetaData node = retrieveMetaData(study.getID().toString());
		if (node != null) {
			MetaData otherMaterials = getOtherMaterials(node);
			if (otherMaterials != null) {
				Enumeration children = otherMaterials.children();
				while (children.hasMoreElements()) {
					MetaData child = (MetaData) children.nextElement();
					DocNode info = child.getDocNode();
					String label = info.getChildTagged("citation").getChildTagged("titlStmt").getChildTagged("titl").getContent();
					String address = info.getChildTagged("citation").getChildTagged("holdings").getURL();
					if ("".equals(address))
						continue;
					if ("".equals(label)) {
						label = address;
					}
					StringBuilder link = new StringBuilder();
					link.append("<a href=\"");
					// Both the URL and the label are escaped before they are placed into the
					// anchor markup.
					link.append(escapeMarkup(address));
					link.append("\" target=\"_blank\">");
					link.append(escapeMarkup(label));
					link.append("</a>");
					links.addElement(link.toString());
				}
			}
		}
		return links;
	}

	/**
	 * Escapes the five HTML-special characters and gives an empty string for null. Example: Tom &
	 * "Jo" becomes Tom &amp; &quot;Jo&quot;.
	 */
	private static String escapeMarkup(String text) {
		if (text == null)
			return "";
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Looks for the first relMat element and returns it
	 */
	private MetaData getOtherMaterials(MetaData node) {
		// Depth-first: each child is checked and then searched before its next sibling, so the
		// first relMat in document order is returned, or null.
		MetaData now = null;
		Enumeration e = node.children();
		while (e.hasMoreElements()) {
			MetaData n = (MetaData) e.nextElement();
			if ("relMat".equalsIgnoreCase(n.getKey())) {
				return n;
			}
			now = getOtherMaterials(n);
			if (now != null) {
				break;
			}
		}
		return now;
	}

	public String getLanguageDependentWelcomePage() {

		String defaultPage = "static/welcome.html";

		// The default page is used when the bundle returns the key itself as the value of
		// welcome_page.
		ResourceBundle bundle = Translation.get();

		String key = "welcome_page";
		String string = bundle.getString(key);
		if (key.equals(string))
			return defaultPage;

		return string;
	}

	/**
	 * True for null and for strings that trim to nothing, such as a few spaces.
	 */
	private boolean isNullOrWhiteSpaceOnly (String comment) {
		if (comment == null) 
			return true;
		
		String trimmedComment = comment.trim();
		if (trimmedComment.length() == 0)
			return true;
		
		return false;
	}	
}
