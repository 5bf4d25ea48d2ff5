package telnebex.webclient.cube;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.faster.Catalog;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Study;
import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.CellMarkingCategory;
import telnebex.client.app.explorer.data.CellMarkingVariable;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateCell;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.cube.data.CubeData;
import telnebex.webclient.cube.data.Data;
import telnebex.webclient.cube.data.HingedLabelItem;
import telnebex.webclient.cube.operations.ChooseCategoryOperation;
import telnebex.webclient.cube.operations.CommonCubeOperation;
import telnebex.webclient.cube.operations.CommonGraphOperation;
import telnebex.webclient.cube.operations.GraphOperation;
import telnebex.webclient.cube.operations.MapOperation;
import telnebex.webclient.cube.operations.SpreadsheetOperation;
import telnebex.webclient.cube.operations.TimelineOperation;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.table.TableInfo;
import telnebex.webclient.table.TabulateTableInfo;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.Timer;
import telnebex.webclient.velocity.cube.MultiGraphItem;
import telnebex.webclient.velocity.map.MapView;
import telnebex.webclient.velocity.menu.DimensionChooser;
import telnebex.webclient.velocity.menu.dimensionentries.LevelMenuEntry;
import telnebex.webclient.velocity.menu.dimensionentries.MenuEntry;
import telnebex.webclient.velocity.menu.table.TableMenu;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.context.Context;

/**
 * Per request, builds the data and view state for a cube page: it picks one view mode and puts the
 * template variables into the Velocity context. Most getters are only meaningful after setup() has
 * run.
 */
@SuppressWarnings("unchecked")
public class CubeOperation
{

	private HttpServletRequest request;

	private String clearUrl;

	private String errorMessage;

	private TabulateData data;

	private TabulateTableInfo tableinfo;
	private TableParser parser;
	protected Parameters parameters;
	private Context context;

	private ResourceBundle translation;
	private CommonCubeOperation cubeOperation;

	private boolean tooLarge = false;
	protected Log log = LogFactory.getLog(getClass());
	private boolean redoTableInfo = false;

	public CubeOperation(Parameters p, Context context) throws Exception
	{
		this.parameters = p;
		this.context = context;
		setup();
	}

	public CubeOperation()
	{

	}

	/**
	 * The order matters. The request must be set before doCube(), which reads the session cache.
	 * The translation must be set before prepareVisualElements(), which builds the too-large
	 * message. Data must exist before the clear URL, the visual elements and the table info are
	 * built.
	 */
	public void setup() throws Exception
	{
		setRequest();
		setTranslation();
		doCube();
		setClearUrl();
		prepareVisualElements();
		updateTableInfo();
	}

	private void updateTableInfo()
	{
		// Rebuilds the table info only when redoTableInfo is set. The two calls after it are made
		// only to refresh the session attributes "svgtimeslice" and "svgnumdecimals"; their return
		// values are discarded.
		if(redoTableInfo)
		{
			tableinfo = new TabulateTableInfo(data.getTable(), request);
			this.getSelectedTimeCategory();
			this.getDecimalPlaces();
		}
	}

	/**
	 * Depending on the parameters, set up velocity variables needed for the different view modes
	 * 
	 * @throws WebException
	 */
	protected void prepareVisualElements() throws WebException
	{
		Timer t = new Timer(log);
		t.start();
		// The order of the branches sets precedence: an over-limit table shows only the error, a
		// subset popout beats any submode, and anything unrecognised falls back to the HTML table.
		String subsetmode = parameters.getSubsetMode(); // The choose additional subset of categories? popout
		setIsReferenceCube();
		String submode = parameters.getSubmode() != null ? parameters.getSubmode() : "table";

		if(tooLarge)
		{
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append(translation.getString("too_large_table"));
			errorMessage.append("\n");
			errorMessage.append(translation.getString("too_large_table_explanation"));
			errorMessage.append("\n");
			errorMessage.append(translation.getString("too_large_table_maxcount_prefix"));
			errorMessage.append(" ");
			errorMessage.append(WebProperties.getInstance(false).getMaxNumCells());
			errorMessage.append(".");
			context.put("errormessage", errorMessage.toString());

		}
		else if(subsetmode != null)
		{
			addChooseCategory();
		}
		else if(submode.equals("graph"))
		{
			addGraph();
		}
		else if(submode.equals("timeline"))
		{
			addTimeline();
		}
		else if(submode.equals("map"))
		{
			addMap();
		}
		else if(submode.equals("spreadsheet"))
		{
			addSpreadsheet();
		}
		else
		{
			createHtmlTable();
		}
		// With automatic suppression configured, a table that is not a suppression table gets
		// "suppression" forced to false, whatever an earlier step put there.
		if(WebProperties.getInstance(false).suppressionAuto()){
			if(!data.getTable().isSuppressionTable()){
				context.remove("suppression");
				context.put("suppression", false);
			}
		}
		// Runs in every branch, including the too-large one, so the menu or dimension chooser is
		// always built.
		createDataInfo();
		t.stop("to complete prepareVisualElements()");
	}

	private void addSpreadsheet() throws WebException
	{
		// The operation is not kept, so cubeOperation stays unset and getImageUrl() and
		// getImages() return null in spreadsheet mode.
		new SpreadsheetOperation(parameters, data);

	}

	protected void addMap()
	{
		cubeOperation = new MapOperation(parameters, data);
		MapOperation map = (MapOperation) cubeOperation;
		MapView mapview = map.getMapView();
		context.put("map", mapview);
		if(map.getMapError() != null)
		{
			context.put("maperror", map.getMapError());
		}
	}

	/**
	 * Construct the timeline graph operation and add its graphs to the context
	 */
	protected void addTimeline()
	{
		try
		{
			cubeOperation = new TimelineOperation(parameters, data);
		}
		catch(Exception e)
		{
			// A construction failure is only logged, and cubeOperation keeps whatever it held
			// before.
			log.error(e, e);
			return;
		}
		addGraphsToContext((CommonGraphOperation) cubeOperation, context);
	}

	/**
	 * Construct the graph operation and add its graphs to the context
	 */
	protected void addGraph()
	{
		try
		{
			cubeOperation = new GraphOperation(parameters, data);
		}
		catch(Exception e)
		{
			log.error(e, e);
			context.put("graphmessage", e.getMessage());
			return;
		}
		addGraphsToContext((CommonGraphOperation) cubeOperation, context);
	}

	/**
	 * Add data relating to a graph operation to the context
	 * 
	 * @param operation
	 * @param context
	 */
	protected void addGraphsToContext(CommonGraphOperation operation, Context context)
	{
		// A multi-graph exposes its image list as "multigraphs"; a single graph exposes the
		// operation itself as "graph".
		if(operation.isMultiGraph())
		{
			context.put("multigraphs", operation.getImages());
		}
		else
		{
			context.put("graph", operation);
		}
	}

	private void addChooseCategory()
	{
		context.put("chooseCat", new ChooseCategoryOperation(parameters, data));
	}

	private void setIsReferenceCube()
	{
		// Templates test only whether the key is present, so the empty value is enough. It is set
		// only when a reference cube is shown with no other cubes.
		if(parameters.getCubes().size() == 0 && parameters.getReferenceCube() != null)
		{
			context.put("isReferenceCube", "");
		}
	}

	protected void doCube() throws Exception
	{
		CubeData cubeData = getCubeData();
		// The data must be reordered and updated before reading the table and the over-limit flag,
		// or both would describe stale data.
		cubeData.reorder();
		cubeData.updateData();

		data = cubeData.getData();
		tooLarge = cubeData.isCellsOverLimit();
		tableinfo = new TabulateTableInfo(data.getTable(), request);
	}

	/**
	 * Get or create a CubeData object
	 * 
	 * @return
	 * @throws Exception
	 */
	protected CubeData getCubeData() throws Exception
	{
		CubeCache cubeCache = getCubeCache(request);
		String cubeCacheId = getCombinedCubeCacheId();
		CubeData cubeData = cubeCache.get(cubeCacheId);
		// An empty CubeData is stored before it is filled, so later calls in the same session with
		// the same cube and measure selection share this instance.
		if(cubeData == null)
		{
			cubeData = new CubeData();
			cubeCache.set(cubeCacheId, cubeData);
		}
		return cubeData;
	}

	/**
	 * Extract all the cubes for the studies corresponding to the parameter studies
	 * 
	 * @return
	 */
	public List<Cube> getCubes()
	{
		List<Cube> cubes = new LinkedList<Cube>();
		List<Study> studies = getStudies();
		for(Iterator<Study> iterator = studies.iterator(); iterator.hasNext();)
		{
			Study study = iterator.next();
			try
			{
				List<Cube> children2 = study.getCubes();
				// Studies with no cube list, or whose cube lookup fails, are skipped.
				if(children2 != null)
				{
					cubes.addAll(children2);
				}
			}
			catch(Exception e)
			{
				log.error(e, e);
			}
		}

		return cubes;
	}

	/**
	 * Get the session cubecache
	 * 
	 * @param request
	 * @return
	 */
	public static CubeCache getCubeCache(HttpServletRequest request){
		boolean unfold = Parameters.get().unfold(); 
		String key = "cubeCache";
		// Folded and unfolded views use separate session caches, so data built for one mode is
		// never served to the other.
		if(unfold){
			key = key + "unfold";
		}
		CubeCache cubeCache = (CubeCache) request.getSession().getAttribute(key);
		if(cubeCache == null)
		{
			cubeCache = new CubeCache();
			request.getSession().setAttribute(key, cubeCache);
		}
		return cubeCache;
	}

	/**
	 * Get a string which combines the cube IDs of the cubes represented in the current table and
	 * their measures that are included in the current view to be used as a cache ID
	 * 
	 * @return
	 */
	private String getCombinedCubeCacheId()
	{
		StringBuilder ids = new StringBuilder();
		Parameters p = Parameters.get();
		List<Cube> cubes = p.getCubes();

		// The key is the reference cube ID, then each cube ID followed by its selected measure
		// names. For example, reference "R" and cube "C1" with measures "m1" and "m2" give
		// "RC1m1m2". Changing the measures therefore selects a different cache entry.
		if(p.getReferenceCube() != null)
		{
			ids.append(p.getReferenceCube().getID().toString());
		}

		for(Iterator<Cube> iterator = cubes.iterator(); iterator.hasNext();)
		{
			Cube cube = iterator.next();
			ids.append(cube.getID().toString());
			try
			{
				String shortId = cube.getShortId();
				if(p.getValuesByKey(shortId) != null && p.getValuesByKey(shortId) instanceof String[])
				{
					String[] measureVariableNames = p.getValuesByKey(shortId);
					for(int i = 0; i < measureVariableNames.length; i++)
					{
						ids.append(measureVariableNames[i]);
					}
				}
			}
			catch(Exception e)
			{
				// A failure reading the measures is logged; that cube then contributes only its
				// ID.
				log.error(e, e);
			}
		}

		return ids.toString();
	}

	/**
	 * Create an HTML table to be displayed with the statistical data selected
	 */
	private void createHtmlTable()
	{
		Timer t = new Timer(log);
		t.start();
		parser = new CubeTableParser(data.getTable());
		t.stop("to complete createHtmlTable()");
	}

	/** The dimension chooser */
	private DimensionChooser dimensionChooser;

	/**
	 * @return the dimensionChooser
	 */
	public telnebex.webclient.velocity.menu.DimensionChooser getDimensionChooser()
	{
		return dimensionChooser;
	}

	/**
	 * @return a list containing all the level menu entries belonging to the dimension chooser
	 */
	public List<LevelMenuEntry> getLevelMenuEntries()
	{
		// Walks each dimension subtree depth-first and keeps only the level entries. The dimension
		// chooser exists only when new menus are enabled, so call this only in that mode.
		List<LevelMenuEntry> result = new LinkedList<LevelMenuEntry>();
		List<MenuEntry> entries = this.getDimensionChooser().getDimensions();
		for(MenuEntry menuEntry : entries)
		{
			Enumeration children = menuEntry.depthFirstEnumeration();
			while(children.hasMoreElements())
			{
				MenuEntry entry = (MenuEntry) children.nextElement();
				if(entry instanceof LevelMenuEntry)
				{
					result.add((LevelMenuEntry) entry);	
				}
			}
		}
		return result;
	}

	/** The table menu */
	private TableMenu tableMenu;

	/**
	 * Create the variables needed for the table text ...
	 */
	protected void createDataInfo()
	{
		// Exactly one of dimensionChooser and tableMenu is built; the other stays null.
		if(WebProperties.getInstance(false).useNewMenus()){
			dimensionChooser = new DimensionChooser(request, this.data, Parameters.get());
		}else{
			tableMenu = new TableMenu(request, data);
		}
	}

	/**
	 * @return the tableMenu
	 */
	public TableMenu getTableMenu()
	{
		return tableMenu;
	}

	public TabulateData getData()
	{
		return data;
	}

	public telnebex.webclient.table.TableInfo getTableInfo()
	{
		return tableinfo;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	/**
	 * @param errorMessage
	 *            The errorMessage to set.
	 */
	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public telnebex.webclient.cube.TableParser getTableParser()
	{
		return parser;
	}

	public String getGraphUrl()
	{
		return null;

	}

	public String getImageUrl()
	{
		if(cubeOperation != null)
		{
			return cubeOperation.getImage();
		}
		else
		{
			return null;
		}
	}

	public List<MultiGraphItem> getImages()
	{
		if(cubeOperation != null && cubeOperation instanceof CommonGraphOperation)
		{
			return ((CommonGraphOperation) cubeOperation).getImages();
		}
		else
		{
			return null;
		}
	}

	public String getClearUrl()
	{
		return clearUrl;
	}

	/**
	 * @return the link used to go back to the geographically organized table. The link includes the
	 *         selected studies and relevant category subsets
	 */
	public String getBackLink()
	{
		Cube referenceCube = parameters.getReferenceCube();
		// Without a reference cube there is no geographic table to return to.
		if(referenceCube == null) return null;
		try
		{
			StringBuilder link = new StringBuilder();
			link.append(ServletUtils.getServletUrlPrefix(request, "/kommune"));
			link.append("?");

			Catalog catalog = parameters.getCatalog();
			if(catalog != null){
				link.append("mode=documentation");
				// Parameters are joined with "&amp;" because the link is written into HTML.
				link.append("&amp;");
				link.append("submode=catalog");
				link.append("&amp;");
				link.append("catalog=");
				link.append(HTMLUtils.encode(catalog.getID().toString()));				
			}else{
				link.append("mode=documentation");
				link.append("&amp;");
				link.append("submode=default");			
			}
			link.append("&amp;");

			link.append("ref=");
			link.append(HTMLUtils.encode(referenceCube.getID().toString()));
			link.append("&amp;");

			List<Cube> cubes = parameters.getCubes();
			CubeData cubeData = getCubeData();
			List<Data> subcubes = cubeData.getSubCubes();
			for(int i = 0; i < subcubes.size(); i++)
			{
				// Sub-cube 0 is the reference cube and is already covered by the "ref" parameter.
				if(i == 0) continue; // Ignore reference cube
				Data data = subcubes.get(i);
				link.append(data.getBackLink());
			}

			// Need to find out which geo code was used ...
			Data referenceData = subcubes.get(0);
			String geoCode = null;
			Matrix referenceTable = referenceData.getData().getTable();
			for(int i = 0; i < referenceTable.getOrderOfVars().length; i++)
			{
				TabulateVariable variable = referenceTable.getVariable(i);
				// Type 2 marks the region variable; only the first one found is used.
				if(variable.getType() == TabulateVariable.GEOGRAPHICAL) // region variable
				{
					geoCode = variable.getCode();
					break;
				}
			}
			if(geoCode != null)
			{
				// The region subset is carried in a request parameter named after the variable
				// code plus "subset", and it is copied through unchanged.
				String subsetCode = geoCode + "subset";
				String subset = parameters.getRequest().getParameter(subsetCode);
				if(subset != null)
				{
					link.append(subsetCode);
					link.append("=");
					link.append(HTMLUtils.encode(subset));
				}
			}
			return link.toString();
		}
		catch(Exception e)
		{
			// Any failure while building the link yields null rather than a partial link.
			log.error(e, e);
			return null;
		}
	}

	/**
	 * Sets up the link that points to this page, without including any page specific parameters
	 * like selected variables and categories
	 */
	public void setClearUrl()
	{
		StringBuffer url = new StringBuffer();
		Parameters p = Parameters.get();
		Cube reference = Parameters.get().getReferenceCube();
		// With a reference cube, the current query string is reused as it is. Otherwise a fresh
		// URL is built from the study, the first cube only, and the language.
		if(reference != null)
		{
			url.append(ServletUtils.getServletUrlPrefix(request, null));
			url.append("?");
			url.append(Parameters.get().getRequest().getQueryString());
		}
		else
		{
			url.append(ServletUtils.getServletUrlPrefix(request, null));
			url.append("?");
			url.append("mode").append("=").append("cube");
			if(p.getStudy() != null)
			{
				url.append("&amp;");
				url.append("study").append("=");
				url.append(HTMLUtils.encode(p.getStudy().getID().toString()));
			}
			if(p.getReferenceCube() != null)
			{
				url.append("&amp;");
				url.append("ref").append("=");
				url.append(HTMLUtils.encode(p.getReferenceCube().getID().toString()));
			}
			if(p.getCubes().size() > 0)
			{
				url.append("&amp;");
				url.append("cube").append("=");
				url.append(HTMLUtils.encode(((Cube) p.getCubes().get(0)).getID().toString()));
			}
			String language = p.getLanguage();
			if(language != null && language.length() > 0)
			{
				url.append("&amp;");
				url.append("language").append("=");
				url.append(HTMLUtils.encode(language));
			}
		}
		clearUrl = url.toString();
	}

	/**
	 * 
	 * @return The titles for the different sections, if the table has been hinged together from
	 *         multiple cubes. If only one cube is selected and there is no reference cube, this
	 *         method will return null.
	 */
	public List<HingedLabelItem> getHingedTitles()
	{
		List<Cube> cubes = parameters.getCubes();
		boolean hasReferenceCube = parameters.getReferenceCube() != null;

		// Only a reference cube gives one translated title. At most one cube and no reference cube
		// gives null. Otherwise there is one title per cube, taken from its label.
		if(cubes.size() == 0 && hasReferenceCube)
		{
			List<HingedLabelItem> titles = new ArrayList<HingedLabelItem>(1);
			titles.add(new HingedLabelItem(translation.getString("hinge_reference_cube"), null));
			return titles;
		}
		else if(cubes.size() <= 1 && !hasReferenceCube)
		{
			return null;
		}

		List<HingedLabelItem> titles = new ArrayList<HingedLabelItem>(cubes.size());

		try
		{
			Cube cube;

			if(cubes.size() == 1 && hasReferenceCube)
			{
				cube = cubes.get(0);
				String label = cube.getLabel();
				titles.add(new HingedLabelItem(label));
			}
			else
			{
				CubeData cubeData = getCubeData();
				Matrix table = cubeData.getData().getTable();
				for(int i = 0; i < cubes.size(); i++)
				{
					StringBuilder extraInfo = new StringBuilder();
					cube = cubes.get(i);
					String label = cube.getLabel();
					titles.add(new HingedLabelItem(label));
				}
			}
		}
		catch(Exception e)
		{
			// Failures are logged and the titles gathered so far are returned.
			log.error(e, e);
		}
		return titles;
	}

	/**
	 * 
	 * @return A list of all the studies in this table
	 */
	public List<Study> getStudies()
	{
		List<Cube> cubes = parameters.getCubes();
		List<Study> studies = new ArrayList<Study>(cubes.size());
		for(Iterator<Cube> iterator = cubes.iterator(); iterator.hasNext();)
		{
			Cube cube = iterator.next();
			// Gives one entry per cube, in cube order, so a study shared by several cubes appears
			// more than once.
			studies.add(cube.getStudy());
		}
		return studies;
	}

	public boolean isTooLarge()
	{
		return tooLarge;
	}

	/**
	 * @return a list of the raw geo category codes in the matrix or null if unable to find geo
	 *         variable / category ids.
	 */
	public List<String> getGeoCategoryCodes(){
		return getGeoCatCodes(false);
	}
	
	/**
	 * @return a list of geo category codes appended to the variable code in form <var><cat>
	 */
	public List<String> getGeoCategoryCodesWithVarPrefix(){
		return getGeoCatCodes(true);
	}
	
	/**
	 * @param withVarPrefix
	 * @return
	 */
	private List<String> getGeoCatCodes(boolean withVarPrefix){
		TabulateData data = getData();
		if(data == null){
			return null;
		}else{
			Matrix table = data.getTable();
			
			// Returns null when there is no data or no region variable. With the prefix, variable
			// code "kom" and category "0301" give "kom0301".
			for (int i = 0; i < table.getOrderOfVars().length; i++) {
				TabulateVariable current = table.getVariable(i);
				if(current.getType() == TabulateVariable.GEOGRAPHICAL){ // region variable
					Category[] categories = current.getCategories();
					List<String> result = new ArrayList<String>(categories.length);
					for (int j = 0; j < categories.length; j++) {
						Category category = categories[j];
						if(withVarPrefix){
							result.add(current.getCode() + category.getCode());
						}else{
							result.add(category.getCode());
						}
					}					
					return result;
				}
			}
			return null;
		}

	}
	
	/**
	 * @return the label for the time category selected.
	 */
	public String getSelectedTimeCategory()
	{
		TabulateData data = this.getData();
		String selected = null;
		if(data != null)
		{
			Matrix table = data.getTable();
			for (int i = 0; i < table.getAllVariables().length; i++)
			{
				TabulateVariable variable = table.getVariable(i);
				// Type 1 marks a time variable. If several exist, the last one wins; the label
				// falls back to the code when it is null.
				if(variable.getType() == TabulateVariable.TIME) // time variable
				{
					String code = variable.getSelectedCatCode();
					Category category = variable.getCategory(code);
					selected = category.getLabel() != null ? category.getLabel() : code;
				}
			}
		}
		// The attribute is removed when nothing is selected, so a value from an earlier page is
		// not left behind.
		if(selected != null){
			request.getSession().setAttribute("svgtimeslice", selected);
		}else{
			request.getSession().removeAttribute("svgtimeslice");
		}
		return selected;
	}
	
	/**
	 * @return the number of decimal places in the displayed table, based on the table cells highest
	 *         number of decimal places but ignoring cells whose decimals are set by a grouping
	 *         category
	 */
	public int getDecimalPlaces()
	{
		List<TabulateCell> cells = data.getTable().getCells();
		// Cells without decimals, or an empty table, give 0. For example, cells with 1 and 3
		// decimals plus a grouping-set cell with 4 give 3.
		int decimals = 0;
		for(TabulateCell tabulateCell : cells)
		{
			if(tabulateCell.isDecimalSetByGroupingCategory()) continue;
			decimals = Math.max(decimals, tabulateCell.getNumDecimals());
		}
		request.getSession().setAttribute("svgnumdecimals", decimals);
		return decimals;
	}

	/**
	 * @return a list of the distinct cell marking categories of all the cell marking variables
	 */
	public List<CellMarkingCategory> getMarkingLegend()
	{
		List<CellMarkingVariable> markings = data.getTable().getCellMarkingVariables();
		List<CellMarkingCategory> result = new LinkedList<CellMarkingCategory>();
		Map<String, String> added = new Hashtable<String, String>();
		for(CellMarkingVariable cellMarkingVariable : markings)
		{
			List<CellMarkingCategory> marks = cellMarkingVariable.getCategories();
			for(CellMarkingCategory cellMarkingCategory : marks)
			{
				// Deduplicates by category value, keeping the first category seen and the order in
				// which values first appear. Values must be non-null because Hashtable rejects
				// null keys.
				if(!added.containsKey(cellMarkingCategory.getValue()))
				{
					added.put(cellMarkingCategory.getValue(), "");
					result.add(cellMarkingCategory);
				}
			}

		}
		return result;
	}

	/**
	 * @return the cubeOperation
	 */
	public CommonCubeOperation getCommonCubeOperation()
	{
		return cubeOperation;
	}

	/**
	 * If categories are selected at a level, return the parent of the first category; otherwise
	 * return the variable root category, or its single child if it has only one
	 * 
	 * @param current
	 * @return
	 */
	public static TabulateCategory getRootCategory(TabulateVariable current)
	{
		int level = current.getLevelOfSelectedCategories();
		// -1 means there is no selected level. Otherwise the parent of category 0 is the root of
		// the selected level.
		if(level != -1)
		{
			TabulateCategory category = (TabulateCategory) current.getCategory(0);
			return category.getParentCategory();
		}
		TabulateCategory root = current.getRootCategory();
		// A root with a single child is skipped, so the view starts at the first meaningful level.
		if(root.getChildCount() == 1)
		{
			root = (TabulateCategory) root.getFirstChild();
		}
		return root;
	}

	protected void setTranslation()
	{
		this.translation = parameters.getTranslation();
	}

	protected void setRequest()
	{
		this.request = parameters.getRequest();
	}
	
}
