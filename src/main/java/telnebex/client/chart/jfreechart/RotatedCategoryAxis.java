package telnebex.client.chart.jfreechart;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPosition;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.CategoryLabelWidthType;
import org.jfree.chart.axis.CategoryTick;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.text.TextBlock;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

/**
 * This class can rotate the category labels automatically
 * - so labels will be readable and not cut off
 */
public class RotatedCategoryAxis extends CategoryAxis {
    /**
     * Used only to measure labels in findAngle. The drawn ticks take their anchors from the
     * current CategoryLabelPosition instead.
     */
    protected TextAnchor textAnchor = TextAnchor.HALF_ASCENT_RIGHT;
    protected TextAnchor rotationAnchor = TextAnchor.HALF_ASCENT_RIGHT;
    protected CategoryLabelPositions categoryLabelPositions;
    protected int categoryLabelPositionOffset;
    private float maximumCategoryLabelWidthRatio;
    protected int checks = DEFAULT_CATEGORY_LABEL_CHECKS;
    /**
     * Default number of checks to do on the labels.
     * this will be used if no value is passed as parameter
     */
    protected static final int DEFAULT_CATEGORY_LABEL_CHECKS = 3;

    /**
     * Creates a new, unnamed <code>CategoryAxis</code> instance.
     */
    public RotatedCategoryAxis() {
        this(null, DEFAULT_CATEGORY_LABEL_CHECKS);
    }

    /**
     * Creates a new <code>CategoryAxis</code> instance with the
     * specified label.
     *
     * @param label the axis label (<code>null</code> permitted).
     */
    public RotatedCategoryAxis(String label) {
        this(label, DEFAULT_CATEGORY_LABEL_CHECKS);
    }

    /**
     * Creates a new <code>CategoryAxis</code> instance with the
     * specified label.
     *
     * @param label          the axis label (<code>null</code> permitted).
     * @param numberOfChecks the number of checks to perform on the labels
     */
    public RotatedCategoryAxis(String label, int numberOfChecks) {
        super(label);
        // A ratio of zero or less makes refreshTicks use the width ratio of the current label
        // position.
        this.maximumCategoryLabelWidthRatio = 0.0f;
        this.categoryLabelPositionOffset = 4;
        // Labels start at 45 degrees upwards. findAngle may replace this with a computed angle on
        // each tick refresh.
        this.categoryLabelPositions = CategoryLabelPositions.UP_45;
        // Zero or a negative value makes findAngle check every category.
        this.checks = numberOfChecks;
    }

    /**
     * Creates the category ticks for the axis, rotating the labels
     * first if they would not fit.
     *
     * @param g2        the graphics device.
     * @param state     the axis state.
     * @param dataArea  the area inside any axes.
     * @param edge      the edge along which the axis lies.
     *
     * @return A list of ticks.
     */
    public List refreshTicks(Graphics2D g2,
                             AxisState state,
                             Rectangle2D dataArea,
                             RectangleEdge edge) {
        List ticks = new java.util.ArrayList();

        // sanity check for data area...
        if ((dataArea.getHeight() <= 0.0) || (dataArea.getWidth() < 0.0)) {
            return ticks;
        }

        CategoryPlot plot = (CategoryPlot) getPlot();
        List cats = plot.getCategoriesForAxis(this);
        double max = 0.0;

        // Must run before the label positions are read below, because it may replace them. The
        // ticks built here then carry the new angle.
        findAngle(g2, dataArea, edge, cats);

        if (cats != null) {
            CategoryLabelPositions clp = getCategoryLabelPositions();

            CategoryLabelPosition position = clp.getLabelPosition(edge);
            // For example, with the ratio left at 0, a position ratio of 0.9 is used.
            float r = this.maximumCategoryLabelWidthRatio;
            if (r <= 0.0) {
                r = position.getWidthRatio();
            }

            float l = 0.0f;
            // Space available to wrap each label. CATEGORY means one category slot. Otherwise it
            // is the data area's extent across the axis: width for a left or right axis, height
            // for a top or bottom one.
            if (position.getWidthType() == CategoryLabelWidthType.CATEGORY) {
                l = (float) calculateCategorySize(cats.size(), dataArea, edge);
            }
            else {
                if (RectangleEdge.isLeftOrRight(edge)) {
                    l = (float) dataArea.getWidth();
                }
                else {
                    l = (float) dataArea.getHeight();
                }
            }
            int categoryIndex = 0;
            Iterator iterator = cats.iterator();
            while (iterator.hasNext()) {
                Comparable category = (Comparable) iterator.next();

                // The label wraps to l * r, e.g. an 80 px slot with ratio 0.9 gives 72 px.
                TextBlock label = createLabel(category, l * r, edge, g2);

                if (edge == RectangleEdge.TOP || edge == RectangleEdge.BOTTOM) {
                    max = Math.max(max,
                            calculateTextBlockHeight(label, position, g2));
                }
                else if (edge == RectangleEdge.LEFT
                        || edge == RectangleEdge.RIGHT) {
                    max = Math.max(max,
                            calculateTextBlockWidth(label, position, g2));

                }
                CategoryTick tick = new CategoryTick(category,
                        label,
                        position.getLabelAnchor(),
                        position.getRotationAnchor(),
                        position.getAngle());
                ticks.add(tick);
                categoryIndex++;
            }

        }

        // The tallest label (top or bottom axis) or widest label (left or right axis) sets the
        // space reserved for the tick labels.
        state.setMax(max);
        return ticks;

    }

    /**
     * Finds the approopriate label angle.
     * Given the plotArea, the edge and the categories
     * it will check (number of checks are specified in the constructor)
     * if the labels do overlap and if they do it will rotate the labels
     * by recalculating the label angle
     *
     * @param g2       the graphics
     * @param plotArea the area were data is plotted
     * @param edge     the edge were the axis is
     * @param cats     the categories
     */
    protected void findAngle(Graphics2D g2, Rectangle2D plotArea, RectangleEdge edge, List cats) {
        // Only the first myChecks categories are measured. Each label that does not fit replaces
        // the label positions, so later checks measure at the new angle and the last replacement
        // wins.
        if (cats.size() == 0) {
            return;
        }
        int myChecks = checks;
        // checks to be done are either the number of categories
        // or the checks specified in the constructor
        if (cats.size() < myChecks || myChecks <= 0) {
            // For example, 2 categories with checks 3 give 2 checks, and checks 0 checks every
            // category.
            myChecks = cats.size();
        }
        for (int i = 0; i < myChecks; i++) {
            Comparable category = (Comparable) cats.get(i);
            // get the middle coordiante of the category
            // depends on whether the axis is horizontal or vertical
            double categoryMiddle = getCategoryMiddle(i, cats.size(), plotArea, edge);

            String label = category.toString();
            // This changes a static TextUtilities setting, so it affects every later text
            // measurement in the process, not only this axis.
            TextUtilities.setUseFontMetricsGetStringBounds(true);
            CategoryLabelPositions clps = getCategoryLabelPositions();
            CategoryLabelPosition pos = clps.getLabelPosition(edge);
            // get the bounds of the label
            Shape boundsShape = TextUtilities.calculateRotatedStringBounds(
                    label, g2, 0.0f, 0.0f, this.textAnchor, pos.getAngle(),
                    this.rotationAnchor);
            Rectangle2D bounds = boundsShape.getBounds2D();
            // Diagonal of the rotated bounds, e.g. a 30 x 40 box gives 50.
            double labelLength = Math.sqrt(Math.pow(bounds.getWidth(), 2) + Math.pow(bounds.getHeight(), 2));
            double labelSize;
            double maxSize;
            // get the real label size and the maximum possible size
            // where it is possible to write the label
            if (RectangleEdge.isLeftOrRight(edge)) {
                labelSize = bounds.getHeight();
                // Room for this label is the lower-margin share of the area plus the distance to
                // this category's middle, so later categories get more room.
                maxSize = plotArea.getWidth() * getLowerMargin() + categoryMiddle;
            }
            else {
                labelSize = bounds.getWidth();
                maxSize = plotArea.getHeight() * getLowerMargin() + categoryMiddle;
            }
            // if the label is larger than the maximum possible size
            // it won't fit and we should rotate it
            if (labelSize >= maxSize) {
                // The angle is in radians. For example, maxSize 30 and labelLength 60 give
                // acos(0.5) = 1.047, i.e. 60 degrees.
                double newAngle = Math.acos(maxSize / labelLength);
                this.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(newAngle));
            }
        }
    }

    /**
     * sets the number of checks to perform on the labels
     *
     * @param numberOfChecks the number of checks
     */
    public void setNumberOfChecks(int numberOfChecks) {
        this.checks = numberOfChecks;
    }
}
