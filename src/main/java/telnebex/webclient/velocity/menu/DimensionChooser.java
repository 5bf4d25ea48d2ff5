package telnebex.webclient.velocity.menu;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.ContentType;
import telnebex.client.app.explorer.data.GroupingTabulateCategory;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.menu.dimensionentries.CalculationEntry;
import telnebex.webclient.velocity.menu.dimensionentries.ChooseCategoryEntry;
import telnebex.webclient.velocity.menu.dimensionentries.DeleteCalculationEntry;
import telnebex.webclient.velocity.menu.dimensionentries.EditCalculationEntry;
import telnebex.webclient.velocity.menu.dimensionentries.LevelMenuEntry;
import telnebex.webclient.velocity.menu.dimensionentries.ManualMenuEntry;
import telnebex.webclient.velocity.menu.dimensionentries.MeasureMainEntry;
import telnebex.webclient.velocity.menu.dimensionentries.MeasureMenuEntry;
import telnebex.webclient.velocity.menu.dimensionentries.MenuEntry;
import telnebex.webclient.velocity.menu.dimensionentries.MoveEntry;
import telnebex.webclient.velocity.menu.dimensionentries.SeparatorEntry;
import telnebex.webclient.velocity.menu.dimensionentries.SliceMenuEntry;
import telnebex.webclient.velocity.menu.dimensionentries.SpiderSliceMenuEntry;
import telnebex.webclient.velocity.menu.dimensionentries.SpiderTopMenuEntry;
import telnebex.webclient.velocity.menu.dimensionentries.SpiderTopSliceMenuEntry;
import telnebex.webclient.velocity.menu.dimensionentries.TopCalculationMenu;
import telnebex.webclient.velocity.menu.dimensionentries.TopGroupingMenu;
import telnebex.webclient.velocity.menu.dimensionentries.TopSliceMenu;
import telnebex.webclient.velocity.menu.dimensionentries.TypeMenuEntry;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The dimension menus of a table (webview.ui.new.menus), built from the entries in
 * menu.dimensionentries. It has the shape of the older TableMenu2: one menu tree per table
 * variable, in the order of the variables. Each tree is rooted in a MenuEntry of the variable and
 * holds, separated by separator entries:
 * <ul>
 * <li>the level entries (level 0 only when the all-level makes sense, see displayAllLevel);</li>
 * <li>for a layer variable, the slices: a TopSliceMenu whose slice entries follow the category
 * tree, then the showing calculated categories;</li>
 * <li>the moves to the two other axes (0 stub, 1 head, 2 layers) and, outside cubes, the
 * removal;</li>
 * <li>the choice of categories;</li>
 * <li>when calculations are allowed: a TopCalculationMenu with one CalculationEntry per calculation
 * type, and a TopGroupingMenu to edit or delete the variable's calculated categories.</li>
 * </ul>
 * The root's selected entry is the selected level, or for a layer the selected slice. In a spider
 * chart the geographical variable (type 2) gets a second tree for its reference category. A table
 * with measures gets a measure tree (the statistics of the selected measure), and a frequency table
 * outside cubes a tree for the cell content (column, row, count or total percentages).
 * <p>
 * The sub menus that the page fills in on demand (slices, calculations, groupings) are rendered by
 * their top entries into the map of getSubmenus, keyed by the codes their script handlers use.
 */
public class DimensionChooser {

	private static Log log = LogFactory.getLog(DimensionChooser.class);

	/** Axes as MoveEntry numbers them; REMOVE takes the variable out of the table. */
	private static final int STUB = 0;
	private static final int HEAD = 1;
	private static final int LAYER = 2;
	private static final int REMOVE = -1;

	/** The cell contents offered for a frequency table, in this order. */
	private static final String[] CONTENT_TYPES = new String[] {"col", "row", "raw", "rowcol"};

	private final HttpServletRequest request;

	private final Matrix table;

	private final Parameters parameters;

	private final ResourceBundle translation;

	private final String mode;

	private final String submode;

	private final List<MenuEntry> dimensions = new Vector<MenuEntry>();

	/** Rendered on first use, see getSubmenus. */
	private LinkedHashMap<String, String> submenus;

	public DimensionChooser(HttpServletRequest request, TabulateData data, Parameters parameters) {
		this.request = request;
		this.table = data.getTable();
		this.parameters = parameters;
		this.translation = parameters.getTranslation();
		this.mode = parameters.getMode();
		this.submode = parameters.getSubmode();
		createMenus();
	}

	/**
	 * @return the root entries of the menu trees: one per table variable (in spider charts followed
	 *         by the reference category tree of the geographical variable), then the measure tree
	 *         and the cell content tree when offered
	 */
	public List<MenuEntry> getDimensions() {
		return dimensions;
	}

	/**
	 * The sub menus that are inserted on demand, as HTML list items keyed by the code the entry's
	 * script handler passes (the variable code for slices, "calc" or "dyn" plus the variable code
	 * for calculations and groupings, the slice id for nested slices).
	 *
	 * @return code to HTML, in menu order
	 */
	public Map<String, String> getSubmenus() {
		if (submenus == null) {
			submenus = new LinkedHashMap<String, String>();
			for (MenuEntry dimension : dimensions) {
				Enumeration entries = dimension.preorderEnumeration();
				while (entries.hasMoreElements()) {
					Object entry = entries.nextElement();
					if (entry instanceof TopSliceMenu) {
						((TopSliceMenu) entry).createMenu(submenus);
					} else if (entry instanceof TopCalculationMenu) {
						((TopCalculationMenu) entry).createMenu(submenus);
					} else if (entry instanceof TopGroupingMenu) {
						((TopGroupingMenu) entry).createMenu(submenus);
					}
				}
			}
		}
		return submenus;
	}

	private void createMenus() {
		boolean isCube = parameters.isCube();
		for (TabulateVariable variable : table.getAllVariables()) {
			int axis = getAxisOfVariable(variable);
			if (axis < 0) {
				log.warn("Variable " + variable.getCode() + " is not in the table order, no menu");
				continue;
			}
			dimensions.add(createDimensionMenu(variable, axis, isCube));
			if (parameters.isSpider() && variable.getType() == TabulateVariable.GEOGRAPHICAL) {
				dimensions.add(createReferenceCategoryMenu(variable));
			}
		}

		List<MeasureVariable> measures = table.getMeasureList();
		if (measures != null && measures.size() > 0) {
			dimensions.add(createMeasureMenu(measures.get(table.getSelectedMeasure())));
		}

		if (!isCube && table.getContentType() != ContentType.MEASURES) {
			dimensions.add(createContentTypeMenu());
		}
	}

	private MenuEntry createDimensionMenu(TabulateVariable variable, int axis, boolean isCube) {
		MenuEntry root = new MenuEntry(request, variable, table);

		addLevelEntries(root, variable);
		addSeparator(root);

		if (axis == LAYER) {
			addSliceMenu(root, variable);
			addSeparator(root);
		}

		if (axis != STUB) {
			addMoveTo(root, variable, STUB);
		}
		if (axis != HEAD) {
			addMoveTo(root, variable, HEAD);
		}
		if (axis != LAYER) {
			addMoveTo(root, variable, LAYER);
		}
		if (!isCube && isRemovable(variable)) {
			addMoveTo(root, variable, REMOVE);
		}

		addSeparator(root);
		root.add(new ChooseCategoryEntry(request, variable, true, table));

		boolean allowCalculations = isCube ? WebProperties.getInstance(false).allowCubeCalculations()
				: WebProperties.getInstance(false).allowCalculations();
		if (allowCalculations) {
			addSeparator(root);
			root.add(createCalculationMenu(variable));
			List<GroupingTabulateCategory> groupings = getShowingGroupingCategories(variable);
			if (groupings.size() > 0) {
				root.add(createGroupingMenu(variable, groupings));
			}
		}
		return root;
	}

	/**
	 * One entry per level; level 0 only when displayAllLevel holds. The selected level becomes the
	 * root's selected entry (a layer's selected slice replaces it).
	 */
	private void addLevelEntries(MenuEntry root, TabulateVariable variable) {
		boolean displayAllLevel = displayAllLevel(variable);
		boolean isMap = isView("map");
		for (int i = 0; i < variable.getNumLevels(); i++) {
			if (i != 0 || displayAllLevel) {
				LevelMenuEntry level = new LevelMenuEntry(request, variable, i, true, table, isMap);
				root.add(level);
				if (level.isSelected()) {
					root.setSelectedEntry(level);
				}
			}
		}
	}

	/**
	 * As TableMenu2: no all-level for a single root category, nor for a measure that must not be
	 * summed over this variable; always for a measure with a standard deviation.
	 */
	private boolean displayAllLevel(TabulateVariable variable) {
		if (variable.getRootCategory().getChildCount() == 1) {
			// single root => aggregation level is not needed
			return false;
		}
		List<MeasureVariable> measureList = table.getMeasureList();
		if (measureList != null && measureList.size() > 0) {
			MeasureVariable measure = measureList.get(table.getSelectedMeasure());
			if (measure.getHasStdDev()) {
				return true;
			}
			if (measure.getAdditivity() == MeasureVariable.NON_ADDITIVE) {
				return false;
			}
			if (variable.getType() == TabulateVariable.TIME && measure.getAdditivity() == MeasureVariable.STOCK) {
				return false;
			}
		}
		return true;
	}

	private void addMoveTo(MenuEntry root, TabulateVariable variable, int where) {
		root.add(new MoveEntry(request, variable, where, table, mode, submode, true));
	}

	/**
	 * As TableMenu: the time variable of a timeline and the geographical variable of a map stay.
	 */
	private boolean isRemovable(TabulateVariable variable) {
		if (parameters.isTimeline() && variable.getType() == TabulateVariable.TIME) {
			return false;
		}
		if (isView("map") && variable.getType() == TabulateVariable.GEOGRAPHICAL) {
			return false;
		}
		return true;
	}

	private void addSeparator(MenuEntry menu) {
		menu.add(new SeparatorEntry(request));
	}

	/**
	 * Adds the slices of a layer to its root. Choosing a slice replaces the variable's slice
	 * parameter (and, when the variable is in the layers parameter, its subset), so both are left
	 * out of the base URL. The selected slice becomes the root's selected entry.
	 */
	private void addSliceMenu(MenuEntry root, TabulateVariable variable) {
		TopSliceMenu top = new TopSliceMenu(request, variable.getCode(), table);
		String[] exclude;
		if (MenuEntry.isInLayers(variable)) {
			exclude = new String[] {variable.getCode() + "slice", variable.getCode() + "subset", "openBookmark"};
		} else {
			exclude = new String[] {variable.getCode() + "slice", "openBookmark"};
		}
		MenuEntry selected = addSlices(top, variable, getUrlBase(exclude), false, null);
		root.add(top);
		if (selected != null) {
			root.setSelectedEntry(selected);
		}
	}

	/**
	 * The reference category tree of a spider chart. Choosing a category sets refCat and the
	 * variable's subset, so both are left out of the base URL.
	 */
	private MenuEntry createReferenceCategoryMenu(TabulateVariable variable) {
		SpiderTopMenuEntry root = new SpiderTopMenuEntry(request, variable, table);
		SpiderTopSliceMenuEntry top = new SpiderTopSliceMenuEntry(request, variable.getCode(), table);
		String urlbase = getUrlBase(new String[] {variable.getCode() + "subset", Parameters.REF_CAT, "openBookmark"});
		MenuEntry selected = addSlices(top, variable, urlbase, true, parameters.getReferenceCatCode());
		root.add(top);
		root.setSelectedEntry(selected);
		return root;
	}

	/**
	 * Adds the slice entries under the top slice menu: the category tree (from the root category
	 * when displayAllLevel holds, otherwise from its children), then the showing calculated
	 * categories after a separator.
	 *
	 * @param spider whether the entries choose the reference category of a spider chart
	 * @param refCat the current reference category code (spider only; may be null)
	 * @return the selected entry, or null
	 */
	private MenuEntry addSlices(MenuEntry top, TabulateVariable variable, String urlbase, boolean spider, String refCat) {
		MenuEntry selected = null;
		TabulateCategory root = variable.getRootCategory();
		if (displayAllLevel(variable)) {
			selected = addSlice(top, variable, root, urlbase, spider, refCat);
		} else {
			for (TabulateCategory category : root.getSubCategories()) {
				MenuEntry found = addSlice(top, variable, category, urlbase, spider, refCat);
				if (found != null) {
					selected = found;
				}
			}
		}
		List<GroupingTabulateCategory> groupings = getShowingGroupingCategories(variable);
		if (groupings.size() > 0) {
			addSeparator(top);
			for (GroupingTabulateCategory grouping : groupings) {
				MenuEntry found = addSlice(top, variable, grouping, urlbase, spider, refCat);
				if (found != null) {
					selected = found;
				}
			}
		}
		return selected;
	}

	/**
	 * Adds the entry of a category and, below it, the entries of its sub-categories (a slice entry
	 * reports the category's children as its own).
	 *
	 * @return the selected entry in this part of the tree, or null
	 */
	private MenuEntry addSlice(MenuEntry parent, TabulateVariable variable, TabulateCategory category, String urlbase,
			boolean spider, String refCat) {
		SliceMenuEntry entry;
		if (spider) {
			entry = new SpiderSliceMenuEntry(request, variable, category, table, urlbase, refCat);
		} else {
			entry = new SliceMenuEntry(request, variable, category, table, urlbase);
		}
		parent.add(entry);
		MenuEntry selected = entry.isSelected() ? entry : null;
		if (!(category instanceof GroupingTabulateCategory)) {
			for (TabulateCategory child : category.getSubCategories()) {
				MenuEntry found = addSlice(entry, variable, child, urlbase, spider, refCat);
				if (found != null) {
					selected = found;
				}
			}
		}
		return selected;
	}

	/**
	 * One entry per calculation type of analysis.calculation.order.
	 */
	private MenuEntry createCalculationMenu(TabulateVariable variable) {
		TopCalculationMenu menu = new TopCalculationMenu(request, variable, true, table);
		StringTokenizer types = new StringTokenizer(WebProperties.getInstance(false).getCalculationTypeOrder(), ",");
		while (types.hasMoreTokens()) {
			menu.add(new CalculationEntry(request, variable, true, table, types.nextToken().trim()));
		}
		return menu;
	}

	/**
	 * Edit and delete entries for each calculated category of the variable.
	 */
	private MenuEntry createGroupingMenu(TabulateVariable variable, List<GroupingTabulateCategory> groupings) {
		TopGroupingMenu menu = new TopGroupingMenu(request, variable, true, table);
		for (GroupingTabulateCategory grouping : groupings) {
			menu.add(new EditCalculationEntry(request, grouping, variable, true, table));
			menu.add(new DeleteCalculationEntry(request, grouping, variable, true, table));
		}
		return menu;
	}

	private List<GroupingTabulateCategory> getShowingGroupingCategories(TabulateVariable variable) {
		List<GroupingTabulateCategory> showing = new Vector<GroupingTabulateCategory>();
		for (GroupingTabulateCategory grouping : variable.getGroupingCategories()) {
			if (grouping.getIsShowing()) {
				showing.add(grouping);
			}
		}
		return showing;
	}

	/**
	 * The statistics the selected measure offers, as TableMenu lists them; each entry sets the
	 * measuretype parameter to the statistic's field number. The percentage entries are offered only
	 * when the last variable is the last one in the head.
	 */
	private MenuEntry createMeasureMenu(MeasureVariable measure) {
		String measureName = measure.getLabel();
		if (measureName == null || measureName.trim().length() == 0) {
			measureName = measure.getName();
		}
		MeasureMainEntry root = new MeasureMainEntry(request, translation.getString("meas"), "measure", measureName);
		int selectedField = table.getSelectedMeasureField();

		if (measure.getHasValue()) {
			addMeasure(root, "meas.value", ContentType.VALUE, selectedField);
		}
		if (measure.getHasMedian()) {
			addMeasure(root, "meas.median", ContentType.MEDIAN, selectedField);
		}
		if (measure.getHasAvg()) {
			addMeasure(root, "meas.avg", ContentType.MEAN, selectedField);
		}
		if (measure.hasSEofMeanJRR()) {
			addMeasure(root, measure.hasPlausibeValues() ? "measure_se_pv_of_mean" : "measure_se_of_mean",
					ContentType.SEofMEAN, selectedField);
		}
		if (measure.getHasCount()) {
			addMeasure(root, "meas.count", ContentType.N, selectedField);
		}
		if (measure.getHasMin()) {
			addMeasure(root, "meas.min", ContentType.MIN, selectedField);
		}
		if (measure.getHasMax()) {
			addMeasure(root, "meas.max", ContentType.MAX, selectedField);
		}
		if (measure.getHasStdDev()) {
			addMeasure(root, "meas.stdev", ContentType.STD_DEV, selectedField);
		}
		if (measure.getHasSum()) {
			addMeasure(root, "meas.sum", ContentType.SUM, selectedField);
		}

		TabulateVariable[] variables = table.getAllVariables();
		TabulateVariable last = variables[variables.length - 1];
		if (last.getCode().equals(table.getVariable(table.getBoundary2() - 1).getCode())) {
			if (measure.hasPct()) {
				addMeasure(root, "measure_pct", ContentType.PCT, selectedField);
			}
			if (measure.hasSEofPCTJRR()) {
				addMeasure(root, measure.hasPlausibeValues() ? "measure_se_pv_of_pct" : "measure_se_of_pct",
						ContentType.SEofPCT, selectedField);
			}
		}
		return root;
	}

	private void addMeasure(MenuEntry root, String key, int field, int selectedField) {
		MeasureMenuEntry entry = new MeasureMenuEntry(request, translation.getString(key), field, selectedField, parameters);
		root.add(entry);
		if (entry.isSelected()) {
			root.setSelectedEntry(entry);
		}
	}

	/**
	 * The cell content of a frequency table; it cannot be changed with a single variable.
	 */
	private MenuEntry createContentTypeMenu() {
		ManualMenuEntry root = new ManualMenuEntry(request, translation.getString("tab.type"), Parameters.tabContentTypeKEY);
		for (String type : CONTENT_TYPES) {
			TypeMenuEntry entry = new TypeMenuEntry(request, translation.getString("tab." + type), type, parameters);
			root.add(entry);
			if (entry.isSelected()) {
				root.setSelectedEntry(entry);
			}
		}
		if (table.getVariableCount() == 1) {
			root.setEnabled(false);
		}
		return root;
	}

	/**
	 * The servlet URL with the current table state, less the given parameters.
	 */
	private String getUrlBase(String[] exclude) {
		Map<String, String[]> pairs = URLUtils.getNameValuePairs(table);
		Map<String, String> remove = new Hashtable<String, String>();
		for (String name : exclude) {
			remove.put(name, "");
		}
		StringBuffer link = new StringBuffer();
		link.append(ServletUtils.getServletUrlPrefix(request, null));
		link.append("?");
		link.append(URLUtils.getStringOfMap(pairs, remove, new Hashtable<String, String>(), true, true));
		return link.toString();
	}

	/**
	 * Positions below boundary are stub, positions at or above boundary2 are layers, the rest head;
	 * -1 for a variable that is not in the table order.
	 */
	private int getAxisOfVariable(TabulateVariable variable) {
		for (int i = 0; i < table.getOrderOfVars().length; i++) {
			if (variable.getCode().equals(table.getVariable(i).getCode())) {
				if (i < table.getBoundary()) {
					return STUB;
				}
				if (i >= table.getBoundary2()) {
					return LAYER;
				}
				return HEAD;
			}
		}
		return -1;
	}

	/**
	 * The view is the mode of a study (table, graph, map) or the submode of a cube.
	 */
	private boolean isView(String view) {
		return view.equals(mode) || view.equals(submode);
	}
}
