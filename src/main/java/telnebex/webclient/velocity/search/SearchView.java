/*
 * Builds the values a Velocity search template reads, taking every input from the servlet request,
 * while subclasses supply the search tree, the query, the search type and the prefix put before
 * form parameter names. Criteria rows come from parameters prefix+"t"/"f"/"o"/"b" plus an index,
 * each row holding select-option lists whose chosen entry carries a "selected" key. Catalog
 * checkboxes come either from "preobject" ids or from every configured server. execute() resolves
 * the "object" ids, runs one SearchThread per object concurrently, then merges the results into a
 * flat list, a per-object map and a ResultTree that the result getters expose. The field-count
 * getters report 1 until getRows() has run, and the result getters return null until execute() has
 * run.
 */
package telnebex.webclient.velocity.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import telnebex.api.Protocol;
import telnebex.api.Server;
import telnebex.api.WebExecutorLog;
import telnebex.api.faster.Catalog;
import telnebex.client.app.explorer.TreeNodeData;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.Config;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.exception.search.SearchLoginException;
import telnebex.webclient.htmlviewer.WebHTMLViewer;
import telnebex.webclient.search.SearchThread;
import telnebex.webclient.search.SearchTree;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.velocity.search.dublincore.MenuEntry;
import telnebex.webclient.velocity.search.result.ResultTree;
import telnebex.webclient.velocity.treeview.TreeBean;

import org.apache.log4j.Logger;
import org.apache.velocity.context.Context;

public abstract class SearchView {

	private static final Logger LOGGER = Logger.getLogger(SearchView.class);

	/**
	 * Upper bound on criteria rows read by getRows, and the index range that createFields,
	 * namesNotAdd, getExecuteLink and createAdvancedSearchExpression walk.
	 */
	public static int SUPPORTED_FIELDS = 4;

	protected ResourceBundle i18n = null;

	protected HttpServletRequest request;

	protected String[] RealOperators = { "CONTAINS", "<", ">", "==" };

	protected String[] RealConjunctions = { "AND", "OR", "AND" };

	/**
	 * Loads the translation bundle used for menu labels and the no-hits message.
	 */
	public SearchView(final HttpServletRequest request) {
		this.i18n = WebviewTranslation.getTranslation();
		this.request = request;
	}

	public abstract String getSearchType();

	protected abstract SearchTree getSearchTree();

	protected abstract String getQuery();

	public abstract String getNamePrefix();

	public abstract boolean includeTypeSelection();

	/**
	 * Empty hook that subclasses may override; the base class does nothing here.
	 */
	public void setUp() {
	}

	public boolean isExecute() {
		final String execute = this.request.getParameter("execute");
		return execute != null && execute.equals("true");
	}

	/**
	 * Study is the default: true when includewhat is absent or is any value other than
	 * "includevariable" or "includecube", so exactly one of this and the two getters below is true
	 * for a given request.
	 */
	public boolean getIfStudyIsSelected() {
		final String includewhat = this.request.getParameter(getNamePrefix() + "includewhat");
		if (includewhat == null) {
			return true;
		}
		if (!includewhat.equals("includevariable") && !includewhat.equals("includecube")) {
			return true;
		}
		return false;
	}

	public boolean getIfVariableIsSelected() {
		final String includewhat = this.request.getParameter(getNamePrefix() + "includewhat");
		if (includewhat == null) {
			return false;
		} else {
			return includewhat.equals("includevariable");
		}
	}

	public boolean getIfCubeIsSelected() {
		final String includewhat = this.request.getParameter(getNamePrefix() + "includewhat");
		if (includewhat == null) {
			return false;
		} else {
			return includewhat.equals("includecube");
		}
	}

	// create a list of maps to be displayed in the template
	protected List<Map<String, String>> createConjunctions(
			final List<String> conjunctions,
			final int j) {
		// One option map per conjunction, with its list index as value; the index named by
		// prefix+"b"+j gets an empty "selected" key that the template tests for presence. A
		// missing or non-numeric parameter selects index 0, and an out-of-range number selects
		// nothing; e.g. b2="1" with ["AND","OR"] marks OR.
		final List<Map<String, String>> fields = new LinkedList<Map<String, String>>();
		String sel = this.request.getParameter(getNamePrefix() + "b" + j);
		if (sel == null) {
			sel = "0";
		}

		int selected = 0;
		try {
			selected = Integer.parseInt(sel);
		} catch (final NumberFormatException e) {
			selected = 0;
		}

		for (int i = 0; i < conjunctions.size(); i++) {
			final Map<String, String> table = new HashMap<String, String>();
			final String s = conjunctions.get(i);
			table.put("label", "" + s.toString());
			table.put("value", Integer.toString(i));
			if (i == selected) {
				table.put("selected", "");
			}
			fields.add(table);
		}

		return fields;
	}

	// create a list of maps to be displayed in the template
	protected List<Map<String, String>> createLabels(final List<String> labels, final int j) {
		// Same scheme as createConjunctions, but reading prefix+"f"+j; null entries fail the
		// instanceof test and are skipped, while the remaining entries keep their original list
		// index as value.
		final List<Map<String, String>> fields = new LinkedList<Map<String, String>>();

		final String s = this.request.getParameter(getNamePrefix() + "f" + j);
		String sel = null;
		if (s == null) {
			sel = "0";
		} else {
			sel = s;
		}

		int selected = 0;
		try {
			selected = Integer.parseInt(sel);
		} catch (final NumberFormatException e) {
			selected = 0;
		}

		for (int i = 0; i < labels.size(); i++) {
			final Map<String, String> table = new HashMap<String, String>();
			final Object obj = labels.get(i);
			if (obj instanceof String) {
				final String label = labels.get(i);
				table.put("label", label);
				table.put("value", "" + i);
				if (i == selected) {
					table.put("selected", "");
				}
				fields.add(table);
			}
		}

		return fields;
	}

	// create a list of maps to be displayed in the template
	protected List<Map<String, String>> createOperators(
			final List<String> operators,
			final int j) {
		// Same scheme as createConjunctions, reading the chosen index from prefix+"o"+j.
		final List<Map<String, String>> fields = new LinkedList<Map<String, String>>();

		String sel = this.request.getParameter(getNamePrefix() + "o" + j);
		if (sel == null) {
			sel = "0";
		}

		int selected = 0;
		try {
			selected = Integer.parseInt(sel);
		} catch (final NumberFormatException e) {
			selected = 0;
		}

		for (int i = 0; i < operators.size(); i++) {
			final Map<String, String> table = new HashMap<String, String>();
			final String s = operators.get(i);
			table.put("label", s.toString());
			table.put("value", Integer.toString(i));
			if (i == selected) {
				table.put("selected", "");
			}
			fields.add(table);
		}

		return fields;
	}

	public List<Map<String, Object>> getCatalogs() {
		final String[] objects = this.request.getParameterValues("object");
		final Map<String, String> selected = new HashMap<String, String>();
		if (objects != null) {
			for (final String object : objects) {
				selected.put(object, "");
			}
		}

		// select counts the checked "object" ids but is forced to 1 when execute=true, so select
		// is 0 only when nothing is checked on a non-executing request; getObjectInfo then checks
		// every catalog.
		int select = selected.size();
		if (this.request.getParameter("execute") != null && this.request.getParameter("execute").equals("true")) {
			select = 1;
		}

		final String[] preobjects = this.request.getParameterValues("preobject");
		List<Map<String, Object>> obj;
		// Explicit preobject ids take precedence over listing the servers' catalogs.
		if (preobjects != null && preobjects.length > 0) {
			obj = prepareObjectsFromURL(selected, select, preobjects);
		} else {
			obj = getObjectsFromServers(selected, select);
		}

		return obj;
	}

	private List<Map<String, Object>> getObjectsFromServers(
			final Map<String, String> selected,
			final int select) {
		List<Map<String, Object>> obj;
		obj = new LinkedList<Map<String, Object>>();
		// A server whose catalog lookup throws is logged and skipped, so the other servers'
		// catalogs are still listed.
		final List<Server> servers = getListOfServers();
		for (int j = 0; j < servers.size(); j++) {
			final Server server = servers.get(j);
			try {
				final List<Catalog> catalogs = server.getCatalogs();
				if (catalogs != null) {
					for (int i = 0; i < catalogs.size(); i++) {
						final Catalog catalog = catalogs.get(i);
						final Map<String, Object> table = getObjectInfo(selected, select, catalog);
						obj.add(table);
					}
				}
			} catch (final Exception e) {
				LOGGER.warn("An error occurred while getting catalog", e);
			}
		}
		return obj;
	}

	private List<Map<String, Object>> prepareObjectsFromURL(
			final Map<String, String> selected,
			final int select,
			final String[] preobjects) {
		List<Map<String, Object>> obj;
		obj = new LinkedList<Map<String, Object>>();
		for (final String preobject : preobjects) {
			try {
				// Looks each id up in the Protocol database; a failed lookup or a non-RDFObject
				// result is logged and dropped from the list.
				final RDFObject searchObject = (RDFObject) Protocol.getDB().retrieve(preobject);
				final Map<String, Object> table = getObjectInfo(selected, select, searchObject);
				obj.add(table);
			} catch (final Exception e) {
				LOGGER.warn(e);
			}
		}
		return obj;
	}

	private Map<String, Object> getObjectInfo(
			final Map<String, String> selected,
			final int select,
			final RDFObject searchObject) throws Exception {
		final Map<String, Object> table = new HashMap<String, Object>();
		table.put("id", searchObject.getID());
		table.put("label", searchObject.getLabel());
		// Checked when the id was submitted or when nothing is selected at all; e.g. no "object"
		// and no execute gives select 0 and all boxes checked, while execute=true with no "object"
		// checks none.
		if (selected.containsKey(searchObject.getID().toString()) || select == 0) {
			table.put("checked", "");
		}
		return table;
	}

	private List<Server> getListOfServers() {
		List<Server> servers;
		try {
			servers = Config.getInstance().getServerList();
		} catch (final Exception e) {
			LOGGER.warn("Unable to get list of servers", e);
			servers = new ArrayList<Server>();
		}
		return servers;
	}

	public Collection<MenuEntry> getSearchMenu() {
		final Collection<MenuEntry> menu = new LinkedList<MenuEntry>();
		// Returns null rather than an empty menu when Dublin Core search is off, so callers must
		// handle null.
		if (!WebProperties.getInstance(false).isDublinCoreSearchEnabled()) {
			return null;
		}
		// A missing searchtype counts as "advanced"; neither entry is marked selected for any
		// value other than "advanced" or "dublincore".
		final String searchtype =
				this.request.getParameter("searchtype") != null ?
						this.request.getParameter("searchtype") :
						"advanced";

		MenuEntry entry = new MenuEntry(this.request);
		if (searchtype.equals("advanced")) {
			entry.setIsSelected(true);
		}
		entry.setIsAdvancedSearch(true);
		entry.setLabel(this.i18n.getString("search_advanced"));
		menu.add(entry);

		entry = new MenuEntry(this.request);
		if (searchtype.equals("dublincore")) {
			entry.setIsSelected(true);
		}
		entry.setIsAdvancedSearch(false);
		entry.setLabel(this.i18n.getString("search_dublincore"));
		menu.add(entry);

		return menu;
	}

	protected int getNumberOfFields() {
		// 1 until the rows have been built
		return this.rows != null ? this.rows.size() : 1;
	}

	public boolean getIfLessIsDisabled() {
		return getNumberOfFields() == 1;
	}

	public boolean getIfMoreIsDisabled() {
		return getNumberOfFields() == SUPPORTED_FIELDS;
	}

	public String getCurrentFieldCount() {
		return Integer.toString(getNumberOfFields());
	}

	private List<Map<String, Object>> rows;

	public Collection<Map<String, Object>> getRows() {
		// removerow, addrowafter and num are parsed with Integer.parseInt, so a non-numeric value
		// throws out of this method; absent values become -1.
		final String tmp_removerow = this.request.getParameter(getNamePrefix() + "removerow");
		final int remove = tmp_removerow != null ? Integer.parseInt(tmp_removerow) : -1;

		final String tmp_addafter = this.request.getParameter(getNamePrefix() + "addrowafter");
		final int addAfter = tmp_addafter != null ? Integer.parseInt(tmp_addafter) : -1;

		final String tmp_howmany = this.request.getParameter(getNamePrefix() + "num");
		final int howmany = tmp_howmany != null ? Integer.parseInt(tmp_howmany) : -1;

		this.rows = new ArrayList<Map<String, Object>>();
		// Without num this is a first visit: a single row 0 is built and removal and insertion
		// requests are ignored.
		if (howmany == -1) {
			addRow(0);
		} else {
			// Rows are first rebuilt from indexes 0..min(num,SUPPORTED_FIELDS)-1, then one is
			// removed, then a blank one inserted, and finally ids are renumbered. The addrowafter
			// index therefore refers to the list after removal; e.g. num=3, addrowafter=0 yields
			// four rows with the new one at position 1, ids 0..3.
			final int rowCount = Math.min(howmany, SUPPORTED_FIELDS);
			for (int i = 0; i < rowCount; i++) {
				addRow(i);
			}

			if (remove > -1) {
				this.rows.remove(remove);
			}

			if (addAfter > -1) {
				addRowAfter(addAfter);
			}

			sanitizeRowIds();
		}

		return this.rows;
	}

	public void addRow(final int i) {
		this.rows.add(buildRow(i));
	}

	private void addRowAfter(final int i) {
		// buildRow(-1) reads parameters suffixed "-1", which the form's renumbered ids do not use,
		// so the inserted row starts empty and gets a conjunction list.
		this.rows.add(i + 1, buildRow(-1));
	}

	/**
	 * Row map for request index i; the word defaults to "" because Hashtable rejects null values.
	 * Only rows after the first, or inserted rows (-1), get a conjunction list since the first row
	 * has nothing before it to combine with.
	 */
	private Map<String, Object> buildRow(final int i) {
		final SearchTree search = getSearchTree();
		final List<String> conjunctions = search.getConjuntionsList();
		final List<String> labels = search.getAdvancedLabels();
		final List<String> operators = search.getOperatorsList();

		final Map<String, Object> table = new Hashtable<String, Object>();
		String word = null;
		word = this.request.getParameter(getNamePrefix() + "t" + i);
		if (word == null) {
			word = "";
		}
		table.put("word", word);
		table.put("id", Integer.toString(i));
		table.put("fields", createLabels(labels, i));
		table.put("operators", createOperators(operators, i));
		if (i > 0 || i == -1) {
			table.put("conjunctions", createConjunctions(conjunctions, i));
		}
		return table;
	}

	/**
	 * Renumbers ids to match list positions after a removal or insertion and strips the
	 * conjunctions from whichever row is now first, e.g. former row 1 after row 0 was removed. Ids
	 * become Integer here, whereas buildRow stored strings.
	 */
	private void sanitizeRowIds() {
		int c = 0;
		for (final Map<String, Object> m : this.rows) {
			if (c == 0) {
				m.remove("conjunctions");
			}
			m.put("id", c);
			c++;
		}
	}

	public boolean getHasCatalogs() {
		final String[] objects = this.request.getParameterValues("object");
		if (objects == null || objects.length == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Produces one name/value map per value of every request parameter the form does not render
	 * itself, so multi-valued parameters yield several entries and unlisted names such as
	 * removerow pass through.
	 */
	public Collection<Map<String, String>> getFormEntries() {
		final Collection<Map<String, String>> list = new LinkedList<Map<String, String>>();
		final Map<String, String[]> map = this.request.getParameterMap();
		final Map<String, String> filter = namesNotAdd();
		for (final String name : map.keySet()) {
			if (filter.containsKey(name)) {
				continue;
			}
			final String[] values = map.get(name);
			if (values != null) {
				for (final String value : values) {
					final Map<String, String> table = new HashMap<String, String>();
					table.put("name", name);
					table.put("value", value);
					list.add(table);
				}
			}
		}
		return list;
	}

	/**
	 * Only the keys matter; they cover the prefixed row parameters for indexes below
	 * SUPPORTED_FIELDS and the fixed names the form sets itself.
	 */
	private Map<String, String> namesNotAdd() {
		final Map<String, String> map = new HashMap<String, String>();
		map.put(getNamePrefix() + "includewhat", "");
		map.put(getNamePrefix() + "num", "");
		map.put("searchtype", "");
		map.put("execute", "");
		map.put("object", "");
		for (int i = 0; i < SUPPORTED_FIELDS; i++) {
			map.put(getNamePrefix() + "t" + i, "");
			map.put(getNamePrefix() + "b" + i, "");
			map.put(getNamePrefix() + "f" + i, "");
			map.put(getNamePrefix() + "o" + i, "");

		}
		return map;
	}

	/**
	 * Returns null when no object is checked. Otherwise builds a searchresult URL that drops the
	 * name prefix: e.g. prefix "x", objects a and b, xt0="foo", xo0="1" give
	 * ...?mode=searchresult&id=search&object=a&object=b&t0=foo&o0=1&searchtype=... .
	 */
	public String getExecuteLink() {
		final String[] objects = this.request.getParameterValues("object");
		if (objects == null || objects.length <= 0) {
			return null;
		}
		final StringBuffer url = new StringBuffer();
		url.append(ServletUtils.getServletUrlPrefix(this.request, null));
		url.append("?");
		url.append("mode");
		url.append('=');
		url.append("searchresult");
		url.append("&id=search");
		for (final String object : objects) {
			url.append('&');
			url.append("object=");
			url.append(HTMLUtils.encode(object));
		}

		String word;
		String b;
		String o;
		String f;
		final String[] words = new String[SUPPORTED_FIELDS];
		for (int i = 0; i < words.length; i++) {
			// Only rows with a non-empty term contribute, and their b, o and f values are appended
			// only when present.
			word = this.request.getParameter(getNamePrefix() + "t" + i);
			if (word != null && word.length() > 0) {
				url.append("&t");
				url.append(i);
				url.append('=');
				url.append(HTMLUtils.encode(word));
				b = this.request.getParameter(getNamePrefix() + "b" + i);
				appendToUrl(url, i, b, "b");

				o = this.request.getParameter(getNamePrefix() + "o" + i);
				appendToUrl(url, i, o, "o");

				f = this.request.getParameter(getNamePrefix() + "f" + i);
				appendToUrl(url, i, f, "f");
			}
		}
		url.append('&');
		url.append("searchtype=");
		url.append(HTMLUtils.encode(getSearchType()));

		final String includewhat = this.request.getParameter(getNamePrefix() + "includewhat");
		if (includewhat != null) {
			url.append("&includewhat=");
			url.append(HTMLUtils.encode(includewhat));
		}
		final String language = this.request.getParameter("language");
		if (language != null && language.length() > 0) {
			url.append("&language=");
			url.append(HTMLUtils.encode(language));
		}
		return url.toString();
	}

	/**
	 * Appends "&"+param+i+"=" plus the encoded value, or nothing when the value is null.
	 */
	private void appendToUrl(
			final StringBuffer url,
			final int i,
			final String b,
			final String param) {
		if (b == null) {
			return;
		}
		url.append('&');
		url.append(param);
		url.append(i);

		url.append('=');
		url.append(HTMLUtils.encode(b));
	}

	/**
	 * Row i holds the unprefixed b, f, o and t parameters in that column order, with null where a
	 * parameter is absent; these are the names that getExecuteLink writes.
	 */
	protected String[][] createFields() {
		final String[][] fields = new String[SUPPORTED_FIELDS][4];
		for (int i = 0; i < SUPPORTED_FIELDS; i++) {
			for (int k = 0; k < fields[0].length; k++) {
				if (k == 0) {
					fields[i][k] = this.request.getParameter("b" + i + "");
				} else if (k == 1) {
					fields[i][k] = this.request.getParameter("f" + i + "");
				} else if (k == 2) {
					fields[i][k] = this.request.getParameter("o" + i + "");
				} else if (k == 3) {
					fields[i][k] = this.request.getParameter("t" + i + "");
				}
			}
		}
		return fields;
	}

	/**
	 * Counts visible nodes in preorder across the root's children, excluding the root; hidden
	 * nodes take no index but their descendants are still visited. The order matches
	 * getTreeAsList, so index i is element i of that list, and an index past the end returns null.
	 */
	protected DefaultMutableTreeNode getCurrentNode(final int index) {
		final SearchTree tree = getSearchTree();
		final List<TreeNode> nodes = new LinkedList<TreeNode>();
		final int numOfChildren = tree.getDataTree().getChildCount();
		for (int i = 0; i < numOfChildren; i++) {
			nodes.add(tree.getDataTree().getChildAt(i));
		}

		int counter = 0;
		for (int i = 0; i < nodes.size(); i++) {
			final DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) nodes.get(i);
			final Enumeration<DefaultMutableTreeNode> enumeration = treeNode.preorderEnumeration();
			while (enumeration.hasMoreElements()) {
				final DefaultMutableTreeNode node = enumeration.nextElement();
				if (((TreeNodeData) node.getUserObject()).isHidden()) {
					continue;
				}
				if (counter == index) {
					return node;
				}
				counter++;
			}
		}
		return null;
	}

	private List<RDFObject> result;

	private ResultTree tree;

	public void execute(final HttpServletResponse response, final Context context) throws Exception {
		// Resolves the objects, runs all searches to completion, then builds the flat result and
		// the per-object map before the ResultTree that combines both.
		final List<RDFObject> objects = getObjects();
		final List<SearchThread> threads = new ArrayList<SearchThread>(objects.size());
		startThreads(objects, response, threads);

		// Throws SearchLoginException if any thread hit a login challenge, in which case result
		// and tree keep their previous values.
		this.result = getResults(threads);

		// Keyed by the searched object's id string.
		final Map<String, List<RDFObject>> sorted = new Hashtable<String, List<RDFObject>>(objects.size());
		getSortedResult(threads, sorted);

		this.tree = new ResultTree(this.result, false, this.request, getSearchedFor(), sorted, objects, true);
		this.tree.setParentId(this.request.getParameter("id"));
	}

	/**
	 * Threads with a null result are skipped; when the same object id occurs twice, the second
	 * thread's hits are appended to the list the first thread returned.
	 */
	private void getSortedResult(
			final List<SearchThread> threads,
			final Map<String, List<RDFObject>> sorted) {
		String url;
		for (final SearchThread searchThread : threads) {
			url = searchThread.getObject().getID().toString();
			if (searchThread.getResult() == null) {
				continue;
			}
			if (sorted.containsKey(url)) {
				sorted.get(url).addAll(searchThread.getResult());
			} else {
				sorted.put(url, searchThread.getResult());
			}
		}
	}

	/**
	 * Ids whose lookup fails are printed and dropped, so the list can be shorter than the
	 * submitted ids.
	 */
	private List<RDFObject> getObjects() {
		final String[] objects = this.request.getParameterValues("object");
		final List<RDFObject> objs = new ArrayList<RDFObject>(objects.length);
		for (final String object : objects) {
			try {
				objs.add((RDFObject) Protocol.getDB().retrieve(object));
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		return objs;
	}

	/**
	 * Offers the id-based tree bean only when there are no hits, including before execute(), and
	 * the request carries an id.
	 */
	public TreeBean getDocument() {
		if (this.result == null || this.result.size() <= 0) {
			final String parentid = this.request.getParameter("id");
			if (parentid != null) {
				return new TreeBean("copyTree()", parentid);
			}
		}
		return null;
	}

	/**
	 * Non-null only after execute() found zero hits; before execute() result is null and no
	 * message is given.
	 */
	public String getNoHits() {
		if (this.result != null && this.result.size() == 0) {
			return this.i18n.getString("searchresult");
		} else {
			return null;
		}
	}

	public String getSearchedFor() {
		return createAdvancedSearchExpression();
	}

	/**
	 * The hit count as text only when at least one hit exists; zero hits and not-yet-executed both
	 * give null.
	 */
	public String getNumberOfHits() {
		return this.result != null ?
				(this.result.size() > 0 ? Integer.toString(this.result.size()) : null) :
				null;
	}

	/**
	 * Joins the unprefixed t0..t3 terms, prefixing each non-empty term with the word for its b
	 * index: 0 is AND, 1 is OR, 2 is NOT, others add nothing. E.g. t0="cat", b0="0", t1="dog",
	 * b1="1" gives "AND cat OR dog".
	 */
	private String createAdvancedSearchExpression() {
		final StringBuffer words = new StringBuffer();
		String conjunction;
		String line;
		for (int i = 0; i < SUPPORTED_FIELDS; i++) {
			conjunction = this.request.getParameter("b" + i);
			line = this.request.getParameter("t" + i);
			if (line == null) {
				continue;
			}
			if (words.length() > 0) {
				words.append(" ");
			}
			if (line != null && line.length() > 0 && conjunction != null) {
				if ("0".equals(conjunction)) {
					words.append("AND");
				}
				if ("1".equals(conjunction)) {
					words.append("OR");
				}
				if ("2".equals(conjunction)) {
					words.append("NOT");
				}
				words.append(" ");
			}
			words.append(line);
		}
		return words.toString();
	}

	/**
	 * Flattens results in thread order; the first thread reporting a challenge aborts the merge
	 * with its login content.
	 */
	private List<RDFObject> getResults(final Collection<SearchThread> threads) {
		final List<RDFObject> result = new LinkedList<RDFObject>();
		for (final Object thread : threads) {
			final SearchThread searchThread = (SearchThread) thread;
			if (searchThread.isChallenge()) {
				throw new SearchLoginException(searchThread.getLoginContent());
			}
			final List<RDFObject> list = searchThread.getResult();
			if (list != null) {
				result.addAll(list);
			}
		}
		return result;
	}

	private void startThreads(
			final List<RDFObject> objects,
			final HttpServletResponse response,
			final List<SearchThread> threads) throws Exception {
		// All threads are started before any join so the per-object searches run concurrently, and
		// each shares the request, the response and the executor log's HTML viewer.
		final ThreadGroup group = new ThreadGroup("search threads");
		final WebHTMLViewer viewer = (WebHTMLViewer) ((WebExecutorLog) Protocol.getExecutorLog()).getHTMLViewer();
		for (final RDFObject object : objects) {
			final SearchThread thread =
					new SearchThread(getQuery(), group, object, false, this.request, response, viewer);
			thread.start();
			threads.add(thread);
		}
		// Joining every thread ensures results are read only after the searches have ended; an
		// interrupted join is printed and the loop continues with the next thread.
		for (final Object thread1 : threads) {
			final SearchThread searchThread = (SearchThread) thread1;
			try {
				searchThread.join();
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Visible node data in the same preorder as getCurrentNode, skipping hidden nodes but not
	 * their descendants.
	 */
	public List<TreeNodeData> getTreeAsList() {
		final DefaultMutableTreeNode root = (DefaultMutableTreeNode) getSearchTree().getDataTree();
		final List<TreeNodeData> fields = new LinkedList<TreeNodeData>();
		final List<TreeNode> nodes = new LinkedList<TreeNode>();
		final int numOfChildren = root.getChildCount();
		for (int i = 0; i < numOfChildren; i++) {
			nodes.add(root.getChildAt(i));
		}
		for (int j = 0; j < nodes.size(); j++) {
			final DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) nodes.get(j);
			final Enumeration<DefaultMutableTreeNode> enumeration = treeNode.preorderEnumeration();
			while (enumeration.hasMoreElements()) {
				final DefaultMutableTreeNode node = enumeration.nextElement();
				final TreeNodeData data = (TreeNodeData) node.getUserObject();
				if (data.isHidden()) {
					continue;
				}
				data.isDateField();
				fields.add(data);
			}
		}
		return fields;
	}

	public boolean getIsVariableSearchAllowed() {
		return WebProperties.getInstance(false).isVariableSearchAllowed();
	}

	public boolean getIsCubeSearchAllowed() {
		return WebProperties.getInstance(false).isCubeSearchAllowed();
	}

	public boolean getIsStudySearchAllowed() {
		return WebProperties.getInstance(false).isStudySearchAllowed();
	}

	/**
	 * Null until execute() has completed without a login challenge.
	 */
	public ResultTree getResultTree() {
		return this.tree;
	}
}
