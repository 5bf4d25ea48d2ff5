package telnebex.client.chart.jfreechart;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.KeyToGroupMap;
import org.jfree.data.category.CategoryDataset;

/**
 * Draws the bars of a category side by side, like BarRenderer, but collects the series into groups
 * given by a KeyToGroupMap (row key to group). It is the unstacked counterpart of
 * GroupedStackedBarRenderer and goes with a SubCategoryAxis that has one sub-category label per
 * group.
 * <p>
 * Within a category the groups follow each other in the order of the map, separated by the group
 * margin. Within a group the bars of its series follow each other in row order, separated by the
 * item margin, and are centred in the group's slot. Groups without a visible series take no room.
 * The range is the one of plain bars, so findRangeBounds is inherited.
 */
public class GroupedBarRenderer extends BarRenderer {

	private static final long serialVersionUID = 1L;

	/** Maps each row key to its group. Keys that are not mapped belong to the default group. */
	private KeyToGroupMap seriesToGroupMap = new KeyToGroupMap();

	/**
	 * Share of the axis length left as gaps between the groups of all categories, e.g. 0.05 gives
	 * 5 % spread over the (groups - 1) gaps of each category.
	 */
	private double groupMargin = 0.0;

	public GroupedBarRenderer() {
		super();
	}

	/**
	 * Sets the map from series (row) keys to groups and redraws.
	 */
	public void setSeriesToGroupMap(KeyToGroupMap map) {
		this.seriesToGroupMap = map;
		fireChangeEvent();
	}

	/**
	 * Sets the share of the axis length used for the gaps between groups and redraws.
	 */
	public void setGroupMargin(double margin) {
		this.groupMargin = margin;
		fireChangeEvent();
	}

	/**
	 * The bar width is the group's slot divided by the largest number of bars in one group, less
	 * the item margin, and at most the maximum bar width.
	 */
	protected void calculateBarWidth(CategoryPlot plot, Rectangle2D dataArea, int rendererIndex,
			CategoryItemRendererState state) {
		CategoryDataset dataset = plot.getDataset(rendererIndex);
		if (dataset == null) {
			return;
		}
		CategoryAxis domainAxis = plot.getDomainAxisForDataset(rendererIndex);
		double space = getSpace(plot, dataArea);
		List<List<Integer>> groups = getVisibleRowsByGroup(dataset, state);
		int categories = dataset.getColumnCount();
		int bars = getLargestGroupSize(groups);
		if (categories == 0 || bars == 0) {
			return;
		}
		double groupWidth = calculateGroupWidth(space, domainAxis, categories, groups.size());
		double used = groupWidth;
		if (bars > 1) {
			used = groupWidth * (1.0 - getItemMargin());
		}
		state.setBarWidth(Math.min(used / bars, space * getMaximumBarWidth()));
	}

	/**
	 * The start of the bar along the domain axis: the start of its category, plus the slots and
	 * gaps of the groups before its own, plus its place among the bars of its group.
	 *
	 * @param visibleRow the index among the visible series, as BarRenderer.drawItem passes it
	 */
	protected double calculateBarW0(CategoryPlot plot, PlotOrientation orientation, Rectangle2D dataArea,
			CategoryAxis domainAxis, CategoryItemRendererState state, int visibleRow, int column) {
		CategoryDataset dataset = plot.getDataset(plot.getIndexOf(this));
		int[] visible = state.getVisibleSeriesArray();
		int row = visible != null ? visible[visibleRow] : visibleRow;

		double space = getSpace(plot, dataArea);
		int categories = dataset.getColumnCount();
		List<List<Integer>> groups = getVisibleRowsByGroup(dataset, state);
		double categoryStart = domainAxis.getCategoryStart(column, categories, dataArea, plot.getDomainAxisEdge());

		int groupIndex = 0;
		int position = 0;
		for (int g = 0; g < groups.size(); g++) {
			int p = groups.get(g).indexOf(Integer.valueOf(row));
			if (p >= 0) {
				groupIndex = g;
				position = p;
				break;
			}
		}

		double groupWidth = calculateGroupWidth(space, domainAxis, categories, groups.size());
		double groupGap = 0.0;
		if (groups.size() > 1) {
			groupGap = space * this.groupMargin / (categories * (groups.size() - 1));
		}
		int bars = getLargestGroupSize(groups);
		double barGap = 0.0;
		if (bars > 1) {
			barGap = groupWidth * getItemMargin() / (bars - 1);
		}

		double barWidth = state.getBarWidth();
		int barsInGroup = groups.get(groupIndex).size();
		double barsLength = barsInGroup * barWidth + (barsInGroup - 1) * barGap;
		double groupStart = categoryStart + groupIndex * (groupWidth + groupGap);
		return groupStart + (groupWidth - barsLength) / 2.0 + position * (barWidth + barGap);
	}

	/**
	 * The width of one group's slot: the axis length less its margins, the category gaps (only with
	 * more than one category) and the group gaps (only with more than one group), shared by all
	 * groups of all categories.
	 */
	private double calculateGroupWidth(double space, CategoryAxis domainAxis, int categories, int groups) {
		double factor = 1.0 - domainAxis.getLowerMargin() - domainAxis.getUpperMargin();
		if (categories > 1) {
			factor = factor - domainAxis.getCategoryMargin();
		}
		if (groups > 1) {
			factor = factor - this.groupMargin;
		}
		return (space * factor) / (categories * Math.max(groups, 1));
	}

	/**
	 * The visible rows collected by group, the groups in the order of the map. Groups with no
	 * visible row are left out.
	 */
	private List<List<Integer>> getVisibleRowsByGroup(CategoryDataset dataset, CategoryItemRendererState state) {
		int[] visible = state.getVisibleSeriesArray();
		if (visible == null) {
			visible = new int[dataset.getRowCount()];
			for (int i = 0; i < visible.length; i++) {
				visible[i] = i;
			}
		}
		List<List<Integer>> byGroup = new ArrayList<List<Integer>>();
		for (int i = 0; i < this.seriesToGroupMap.getGroupCount(); i++) {
			byGroup.add(new ArrayList<Integer>());
		}
		for (int row : visible) {
			Comparable group = this.seriesToGroupMap.getGroup(dataset.getRowKey(row));
			byGroup.get(this.seriesToGroupMap.getGroupIndex(group)).add(Integer.valueOf(row));
		}
		Iterator<List<Integer>> iterator = byGroup.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().isEmpty()) {
				iterator.remove();
			}
		}
		return byGroup;
	}

	private int getLargestGroupSize(List<List<Integer>> groups) {
		int largest = 0;
		for (List<Integer> group : groups) {
			largest = Math.max(largest, group.size());
		}
		return largest;
	}

	/**
	 * The length of the data area along the domain axis.
	 */
	private double getSpace(CategoryPlot plot, Rectangle2D dataArea) {
		if (plot.getOrientation() == PlotOrientation.HORIZONTAL) {
			return dataArea.getHeight();
		}
		return dataArea.getWidth();
	}
}
