package telnebex.client.chart.jfreechart;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.SubCategoryAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.data.category.CategoryDataset;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

/**
 * A SubCategoryAxis that keeps its sub-category labels readable on a top or bottom edge.
 * <ul>
 * <li>The category labels stay horizontal while the widest one fits its category. Otherwise they
 * are rotated upwards, at least 45 degrees and steeper when the categories are too narrow for
 * slanted labels to keep apart.</li>
 * <li>The sub-category labels are drawn upright (reading upwards) when the widest one does not fit
 * its share of a category. The axis then reserves their width instead of their height.</li>
 * </ul>
 * On a left or right edge both kinds of labels are drawn as by SubCategoryAxis.
 * <p>
 * SubCategoryAxis has no getter for its sub-categories, so this class records them as they are
 * added.
 */
public class RotatingSubCategoryAxis extends SubCategoryAxis {

	private static final long serialVersionUID = 1L;

	/** The smallest angle of rotated category labels. */
	private static final double MINIMUM_ANGLE = Math.PI / 4.0;

	/** The sub-categories, in the order they were added. */
	private List<Comparable> subCategories = new ArrayList<Comparable>();

	/** Set by reserveSpace: whether the sub-category labels are drawn upright. */
	private boolean uprightSubLabels = false;

	public RotatingSubCategoryAxis(String label) {
		super(label);
	}

	/**
	 * Adds a sub-category and records it for getSubCategories.
	 */
	public void addSubCategory(Comparable subCategory) {
		super.addSubCategory(subCategory);
		this.subCategories.add(subCategory);
	}

	/**
	 * @return the sub-categories (the labels) in the order they were added; read-only
	 */
	public List getSubCategories() {
		return Collections.unmodifiableList(this.subCategories);
	}

	/**
	 * Chooses the category label positions for the given area before the ticks are made.
	 */
	public List refreshTicks(Graphics2D g2, AxisState state, Rectangle2D dataArea, RectangleEdge edge) {
		if (RectangleEdge.isTopOrBottom(edge) && dataArea.getWidth() > 0.0) {
			chooseCategoryLabelPositions(g2, dataArea, edge);
		}
		return super.refreshTicks(g2, state, dataArea, edge);
	}

	/**
	 * Horizontal labels when the widest fits one category; otherwise labels rotated upwards by the
	 * angle at which neighbouring labels, one category apart, are a line height apart, but at least
	 * 45 degrees. For example, categories 20 px wide with 15 px high labels give about 49 degrees.
	 */
	protected void chooseCategoryLabelPositions(Graphics2D g2, Rectangle2D area, RectangleEdge edge) {
		List categories = ((CategoryPlot) getPlot()).getCategoriesForAxis(this);
		if (categories == null || categories.isEmpty()) {
			return;
		}
		g2.setFont(getTickLabelFont());
		FontMetrics fm = g2.getFontMetrics();
		double widest = 0.0;
		for (Object category : categories) {
			widest = Math.max(widest, TextUtilities.getTextBounds(category.toString(), g2, fm).getWidth());
		}
		double slot = calculateCategorySize(categories.size(), area, edge);

		CategoryLabelPositions positions = CategoryLabelPositions.STANDARD;
		if (widest > slot) {
			double angle = Math.PI / 2.0;
			if (fm.getHeight() < slot) {
				angle = Math.asin(fm.getHeight() / slot);
			}
			positions = CategoryLabelPositions.createUpRotationLabelPositions(Math.max(angle, MINIMUM_ANGLE));
		}
		if (!positions.equals(getCategoryLabelPositions())) {
			setCategoryLabelPositions(positions);
		}
	}

	/**
	 * Reserves the space of SubCategoryAxis and decides whether the sub-category labels are drawn
	 * upright; if so, adds the difference between their width and height.
	 */
	public AxisSpace reserveSpace(Graphics2D g2, Plot plot, Rectangle2D plotArea, RectangleEdge edge,
			AxisSpace space) {
		space = super.reserveSpace(g2, plot, plotArea, edge, space);
		this.uprightSubLabels = false;
		if (!isVisible() || !RectangleEdge.isTopOrBottom(edge) || this.subCategories.isEmpty()) {
			return space;
		}
		int categoryCount = getCategoryCount();
		if (categoryCount == 0) {
			return space;
		}
		g2.setFont(getSubLabelFont());
		FontMetrics fm = g2.getFontMetrics();
		double widest = getWidestSubLabel(g2, fm);
		double slot = calculateCategorySize(categoryCount, plotArea, edge) / this.subCategories.size();
		if (widest > slot) {
			this.uprightSubLabels = true;
			double height = TextUtilities.getTextBounds("X", g2, fm).getHeight();
			space.add(widest - height, edge);
		}
		return space;
	}

	/**
	 * Draws the sub-category labels upright when reserveSpace decided so, each centred on its share
	 * of the category; otherwise as SubCategoryAxis does.
	 */
	protected AxisState drawSubCategoryLabels(Graphics2D g2, Rectangle2D plotArea, Rectangle2D dataArea,
			RectangleEdge edge, AxisState state, PlotRenderingInfo plotState) {
		if (!this.uprightSubLabels || !RectangleEdge.isTopOrBottom(edge)) {
			return super.drawSubCategoryLabels(g2, plotArea, dataArea, edge, state, plotState);
		}
		g2.setFont(getSubLabelFont());
		g2.setPaint(getSubLabelPaint());
		FontMetrics fm = g2.getFontMetrics();
		double widest = getWidestSubLabel(g2, fm);
		int categoryCount = getCategoryCount();
		int subCategoryCount = this.subCategories.size();
		float y = (float) state.getCursor();
		for (int c = 0; c < categoryCount; c++) {
			double x0 = getCategoryStart(c, categoryCount, dataArea, edge);
			double x1 = getCategoryEnd(c, categoryCount, dataArea, edge);
			double width = (x1 - x0) / subCategoryCount;
			for (int i = 0; i < subCategoryCount; i++) {
				float x = (float) (x0 + (i + 0.5) * width);
				String label = this.subCategories.get(i).toString();
				if (edge == RectangleEdge.BOTTOM) {
					// the end of the text at the axis, the text running down from it
					TextUtilities.drawRotatedString(label, g2, x, y, TextAnchor.CENTER_RIGHT, -Math.PI / 2.0,
							TextAnchor.CENTER_RIGHT);
				} else {
					TextUtilities.drawRotatedString(label, g2, x, y, TextAnchor.CENTER_LEFT, -Math.PI / 2.0,
							TextAnchor.CENTER_LEFT);
				}
			}
		}
		if (edge == RectangleEdge.BOTTOM) {
			state.cursorDown(widest);
		} else {
			state.cursorUp(widest);
		}
		return state;
	}

	private double getWidestSubLabel(Graphics2D g2, FontMetrics fm) {
		double widest = 0.0;
		for (Comparable subCategory : this.subCategories) {
			widest = Math.max(widest, TextUtilities.getTextBounds(subCategory.toString(), g2, fm).getWidth());
		}
		return widest;
	}

	/**
	 * The number of categories, counted as SubCategoryAxis counts them: the columns of the plot's
	 * dataset.
	 */
	private int getCategoryCount() {
		CategoryDataset dataset = ((CategoryPlot) getPlot()).getDataset();
		if (dataset == null) {
			return 0;
		}
		return dataset.getColumnCount();
	}
}
