/*
 * Builds a JFreeChart bar chart from tabulated data and encodes it to a file. The constructor
 * wraps the data in a CategoryDataset. Each public entry point fixes the orientation and then runs
 * a fixed pipeline: axis labels, chart creation, sizing from bar count and label text, axis and
 * renderer layout, and encoding. Layout branches on the data: a single variable without measures
 * gets a frequency axis paired with a percentage axis, and anything else gets tabulation styling
 * with series colours, tooltips and drill-down links. Sizing must run before layout, because the
 * category margin is derived from the chart size that sizing sets.
 */
package telnebex.client.chart;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.ContentType;
import telnebex.client.app.explorer.data.EmptyCellException;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateCell;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.client.chart.dataset.CategoryDataset;
import telnebex.client.chart.jfreechart.RotatedCategoryAxis;
import telnebex.client.chart.jfreechart.RotatingSubCategoryAxis;
import telnebex.client.chart.tools.ChartFontTools;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.SubCategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.Range;
import org.jfree.ui.RectangleEdge;

/**
 * A class that encapsulates the creation of bar charts
 *
 */
public class BarChart extends TabulateDataChart {

    /**
     * Set by each public entry point before the chart is created; sizing and layout read it to
     * decide which dimension the bars run along.
     */
    protected PlotOrientation orientation;

    protected static final int BAR_WIDTH = 14; //pixel width of a single bar
    /**
     * Passed to the renderer as the largest bar width, expressed as a fraction of the available
     * axis space.
     */
    private static final double MAX_BAR_WIDTH = 0.15;

    private static final Logger LOG = Logger.getLogger(BarChart.class);

    /**
     * Headroom fraction added above the data maximum on the frequency axis; it stays 0 until a
     * frequency chart is built with no requested maximum, and then it becomes 0.1.
     */
    private double factor = 0;

    /**
     * Calls the overridable prepareData, so a subclass override runs before the subclass's own
     * constructor body.
     */
    public BarChart(TabulateData tabulatedata, double min, double max) {
    	setRequestedMin(min);
    	setRequestedMax(max);
    	data = tabulatedata;
        prepareData();
    }

    /**
     * A single variable turns the legend off before the chart is created, so createChart builds it
     * without one.
     */
    protected void prepareData() {
        dataset = new CategoryDataset((TabulateData) data, isStacked());
        if (data.getVariableCount() == 1) {
            legend = false;
        }
    }

    /**
     * Subclasses can return true to have the dataset built as stacked; the value is read only in
     * prepareData.
     */
    protected boolean isStacked() {
        return false;
    }

    public JFreeChart doHorizBarChart(String file) {
      orientation = PlotOrientation.HORIZONTAL;
      return doCommonBarChartWork(file);
    }

    public JFreeChart doVerticalBarChart(String file) {
      orientation = PlotOrientation.VERTICAL;
      return doCommonBarChartWork(file);
    }

    /**
     * Order matters: createChart reads the labels and orientation, sizing reads the created
     * chart's legend and plot, and the margin step in layout reads the size that sizing set.
     */
    private JFreeChart doCommonBarChartWork(String file) {
      setNumericAxisLabel();
      setCategoryAxisLabel();
      createChart();
      doCustomWork();
      doCustomLayout();
      return encodeChart(file);

    }

    /**
     * Sizes the chart from the number of bars, at BAR_WIDTH pixels each, plus the space needed for
     * labels and legend, with each dimension capped at the embed size.
     */
    protected void doCustomWork() {
      CategoryDataset categoryDataset = (CategoryDataset) dataset;
      int numBars = getNumberOfBars();
      int labelLeft = calculateLeftLabelWidth();
      int labelBottom = calculateBottomLabelHeight();

      LegendTitle legendTitle = chart.getLegend();
      int legendWidth = 0;
      if (legendTitle != null) {
        legendWidth = categoryDataset.getLegendWidth(legendTitle.getItemFont());
      }

      // Horizontal bars stack vertically, so the bar count drives the height; for example 10 bars
      // with a 60-pixel label give min(10*14+60, embedHeight) = 200 when the embed height is
      // larger.
      if (orientation==PlotOrientation.HORIZONTAL) {
        setHeight(
            Math.min(
                numBars*BAR_WIDTH + labelLeft,
                embedHeight
                )
            );

        int tmpWidth;
        // Category labels longer than the minimum width take precedence, with 30% of the minimum
        // width added as spacing; the legend width is added afterwards in both cases.
        if (labelBottom > minwidth) {
          tmpWidth = labelBottom + (int) Math.floor(minwidth*0.3);
        } else {
          tmpWidth = minwidth;
        }

        setWidth(
            Math.min(
                tmpWidth + legendWidth,
                embedWidth
                )
            );
      } else {
        // Vertical bars run side by side, so the bar count and the legend drive the width.
        setWidth(
            Math.min(
                numBars*BAR_WIDTH + labelLeft + legendWidth,
                embedWidth
                )
            );

        int tmpHeight;
        // Bottom labels longer than the minimum height get 20% of it added; shorter labels are
        // added to the full minimum height.
        if (labelBottom > minheight) {
          tmpHeight = labelBottom + (int) Math.floor(minheight*0.2);
        } else {
          tmpHeight = minheight + labelBottom;
        }

        setHeight(
            Math.min(
                tmpHeight,
                embedHeight
                )
            );
      }
    }

    /**
     * The axis steps run first so that the frequency or tabulation branch styles the final domain
     * axis; setCategoryAxis installs a rotated axis, which setSubCategoryAxis may replace again.
     */
    protected void doCustomLayout() {
      setCategoryAxis();
      setSubCategoryAxis();
      setDomainAxisMargin();

      // One variable without measures is a plain frequency count, so it gets paired frequency and
      // percentage axes instead of tabulation styling.
      if (data.getVariableCount() == 1 && !((TabulateData) data).usesMeasures()) {
        doFrequencyWork();
      } else {
        doTabulationWork();
      }
    }

    /**
     * Calculate how wide the left label will be, measured as the width of the
     * range axis label text in its font. Returns 0 if there is no label.
     */
    protected int calculateLeftLabelWidth() {
      int width = 0;
      CategoryPlot plot = chart.getCategoryPlot();
      ValueAxis rangeAxis = plot.getRangeAxis();

      String leftLabel = rangeAxis.getLabel();
      if (leftLabel != null) {
        ChartFontTools cft = new ChartFontTools(rangeAxis.getLabelFont());
        width = Math.max(width, cft.getStringWidth(leftLabel));
      }

      return width;
    }

    /**
     * We need to determine how big the bottom label will be. This is found by
     * adding up the length of the widest category label and the widest sublabel
     * (if any). We add the required separation height.
     */
    protected int calculateBottomLabelHeight() {
      int categoryWidth = 0;
      int subCategoryWidth = 0;

      CategoryPlot plot = chart.getCategoryPlot();
      List categories = plot.getCategories();

      ChartFontTools cft = new ChartFontTools(plot.getDomainAxis().getLabelFont());
      categoryWidth = getMaxWidthFromCategories(categories, cft);
      // One line of label height is added to the widest category label width.
      categoryWidth += cft.getStringHeight();

      // The subcategory axis is read from the dataset rather than the plot, so this works before
      // setSubCategoryAxis installs it on the plot.
      RotatingSubCategoryAxis subaxis = (RotatingSubCategoryAxis) ((CategoryDataset) dataset).getSubCategoryAxis();
      if (subaxis != null) {
        cft.setFont(subaxis.getLabelFont());
        List subCategories = subaxis.getSubCategories();
        subCategoryWidth = getMaxWidthFromCategories(subCategories, cft);
      }

      return categoryWidth + subCategoryWidth;
    }

    /**
     * Returns the widest toString() rendering in the given font, or 0 for an empty list.
     */
    private int getMaxWidthFromCategories(List categories, ChartFontTools tools) {
      int value = 0;

      Iterator iter = categories.iterator();
      while (iter.hasNext()) {
        Comparable category = (Comparable) iter.next();
        String label = category.toString();
        value = Math.max(value, tools.getStringWidth(label));
      }

      return value;
    }

    /**
     * Only the old axis label is passed to the replacement, so other settings on the default axis
     * do not carry over.
     */
    private void setCategoryAxis() {
      CategoryPlot plot = chart.getCategoryPlot();

      CategoryAxis oldAxis = plot.getDomainAxis();

      RotatedCategoryAxis axis = new RotatedCategoryAxis(oldAxis.getLabel());
      plot.setDomainAxis(axis);
    }

    /**
     * With two variables in a non-cube table, the second variable labels the category axis;
     * otherwise the first does. A missing variable or label leaves the current label unchanged.
     */
    protected void setCategoryAxisLabel() {
        int index;
        if (((TabulateData) data).getVariableCount() == 2 && !((TabulateData) data).getTable().isCube()) {
            index = 1;
        } else {
            index = 0;
        }
        TabulateVariable variable = ((TabulateData) data).getTable().getVariable(index);
        if (variable != null) {
            String label = variable.getLabel();
            if (label != null) {
                categoryAxisLabel = label;
            }
        }
    }

    /**
     * Acts only when the dataset built a subcategory axis. That axis replaces the domain axis, and
     * the dataset's grouped renderer and fixed legend replace the defaults when present.
     */
    private void setSubCategoryAxis() {
      SubCategoryAxis subAxis = ((CategoryDataset) dataset).getSubCategoryAxis();
      if (subAxis != null) {
        CategoryPlot categoryPlot = (CategoryPlot) chart.getPlot();

        categoryPlot.setDomainAxis(subAxis);

        BarRenderer renderer = ((CategoryDataset) dataset).getGroupedRenderer();
        if (renderer != null) {
          categoryPlot.setRenderer(renderer);
        }

        ArrayList<String> legend = ((CategoryDataset) dataset).getLegend();
        if (legend != null) {
          LegendItemCollection legendItems = createLegendItems(legend);
          categoryPlot.setFixedLegendItems(legendItems);
        }
      }
    }

    /**
     * Converts a 5-pixel gap into the fraction of the category-axis length that CategoryAxis
     * margins expect; horizontal charts lay categories along the height. For example, a width of
     * 400 gives 5/400 = 0.0125 at each end.
     */
    private void setDomainAxisMargin() {
      CategoryPlot categoryPlot = chart.getCategoryPlot();

      double margin = 5;
      double modifier;

      if (orientation==PlotOrientation.HORIZONTAL) {
        modifier = 1/((double) getHeight());
      } else {
        modifier = 1/((double) getWidth());
      }
      margin = margin*modifier;

      CategoryAxis categoryAxis = categoryPlot.getDomainAxis();
      categoryAxis.setLowerMargin(margin);
      categoryAxis.setUpperMargin(margin);
    }

    /**
     * Item colours come from getFillColor by position, the same indices setSerieColors uses within
     * a group, so the legend entries match the grouped bars.
     */
    private LegendItemCollection createLegendItems(List<String> legends) {
      LegendItemCollection result = new LegendItemCollection();

      int counter = 0;
      for (String label : legends) {
        LegendItem item = new LegendItem(label, "-", null, null, Plot.DEFAULT_LEGEND_ITEM_BOX, getFillColor(counter));
        result.add(item);
        counter++;
      }

      return result;
    }

    /**
     * Do work required to tabulate charts.
     */
    private void doTabulationWork() {
        // The renderer is cast to BarRenderer here and in setBarOutlines, so this path needs the
        // plot to hold a bar renderer.
        CategoryPlot plot = (CategoryPlot) chart.getPlot();

        setLegend();
        CategoryItemRenderer renderer = plot.getRenderer();
        setBarOutlines(renderer);
        setDomainAxisLabelPosition(plot);
        setSerieColors(renderer);
        plot.setRangeAxisLocation(0, AxisLocation.BOTTOM_OR_LEFT);
        setAxisRange(plot.getRangeAxis());
        setTooltips(plot);
        setDrillDownURL(plot);

        ((BarRenderer) renderer).setMaximumBarWidth(MAX_BAR_WIDTH);
    }

    protected int getNumberOfBars() {
      CategoryDataset categoryDataset = (CategoryDataset) dataset;
      return categoryDataset.getLength();
    }

    private void setTooltips(CategoryPlot plot) {
        plot.getRenderer().setBaseToolTipGenerator(new CategoryTooltipGenerator());
    }

    /**
     * The dataset itself serves as the URL generator for each bar.
     */
    private void setDrillDownURL(CategoryPlot plot) {
        plot.getRenderer().setBaseItemURLGenerator((CategoryDataset) dataset);
    }

    /**
     * Runs only when the legend flag is set and the chart actually has a legend.
     */
    private void setLegend() {
        if (legend) {
            LegendTitle legend = chart.getLegend();
            if (legend != null) {
                legend.setPosition(RectangleEdge.RIGHT);
                legend.setFrame(BlockBorder.NONE);
            }
        }
    }

    /**
     * Bars are drawn with a black outline.
     */
    private void setBarOutlines(CategoryItemRenderer renderer) {
        /* Set that subsequent bars are drawn with no interspace */
        ((BarRenderer) renderer).setItemMargin(0);
        ((BarRenderer) renderer).setDrawBarOutline(true);
        renderer.setBaseOutlinePaint(Color.black);
    }

    /**
     * Sub-category axes keep their own label positions; other vertical charts tilt labels by 45
     * degrees.
     */
    private void setDomainAxisLabelPosition(CategoryPlot plot) {
        CategoryAxis domainAxis = plot.getDomainAxis();
        /* Set the label positions for bars without a sub category axis */
        if (orientation == PlotOrientation.VERTICAL && !(domainAxis instanceof RotatingSubCategoryAxis)) {
            domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
        }
        domainAxis.setMaximumCategoryLabelLines(1);
    }

    /**
     * Without groups, row k gets fill colour k. With groups, colours restart every seriesCount
     * rows; for example 3 series over 6 rows give colours 0,1,2,0,1,2, so matching series share a
     * colour across groups.
     */
    private void setSerieColors(CategoryItemRenderer renderer) {
      int seriesCount = ((CategoryDataset) dataset).getGroupedRowCount();
      if (seriesCount==0) {
        int length = ((CategoryDataset) dataset).getRowCount();
        for (int k=0; k < length; k++) {
          renderer.setSeriesPaint(k, getFillColor(k));
        }
      } else {
        int length = ((CategoryDataset) dataset).getRowCount();
        int counter = 0;
        // colours repeat for each group of seriesCount rows
        while (counter < length) {
          for (int k=0; k<seriesCount; k++) {
            renderer.setSeriesPaint(counter, getFillColor(k));
            counter++;
          }
        }
      }
    }

    public PlotOrientation getOrientation() {
      return this.orientation;
    }

    public void setOrientation(PlotOrientation orientation) {
      this.orientation = orientation;
    }

    //Work for bar chart with one categorical variable and no interactions
    private void doFrequencyWork() {
      // Switches the table to raw counts before any values are read.
      Matrix table = ((TabulateData) data).getTable();
      table.setContentType(ContentType.RAW);

      TabulateVariable variable = table.getVariable(0);
      Category categories[] = variable.getValidCategories();
      double total = 0;
      // min and max start at 0, so the frequency range always includes zero.
      double min = 0;
      double max = 0;

      double minPercentage = 0;
      double maxPercentage = 0;

      // A zero requested max means none was given; the data max then gets 10% headroom.
      if (getRequestedMax() == 0) {// if max not defined by user
      	factor = 0.1;
      }

      // Without layer variables, the counts come from the valid leaf categories of the first
      // variable; otherwise every cell of the table is summed, skipping empty ones.
      if (table.getNumLayerVars() == 0) {
        for (Category baseCategory : categories) {
          TabulateCategory category = (TabulateCategory) baseCategory;
          if (category.isValid() && category.isLeaf()) {
            total += category.getFrequency();
            min = Math.min(min, category.getFrequency());
            max = Math.max(max, category.getFrequency());
          }
        }
      } else {
        List<TabulateCell> cells = table.getCells();
        for (TabulateCell c : cells) {
          try {
            double val = c.getCurrentValue();
            total += val;
            min = Math.min(min, val);
            max = Math.max(max, val);
          } catch (EmptyCellException e) {
            // empty cells are skipped
            LOG.warn("Empty cell exception handled");
          }
        }
      }

      // The percentages divide by total; a zero total leaves the axes auto-ranged. The same factor is applied
      // to both axes to keep them aligned. For example, max 80 and total 400 give a frequency axis
      // top of 88 and a percentage top of 88*100/400 = 22.
      if (getRequestedMax() == 0) {
      	// if user didn't define the max take the max value of the data
      	maxPercentage = ((max + (max*factor))*100)/total;
      } else {
        // A requested max is used as given; factor is still 0 here unless an earlier call set it.
        max = getRequestedMax();
				maxPercentage = (max*100)/total;
      }
      // A zero requested min means none was given; the percentage min then stays 0 while the
      // frequency min keeps the data minimum.
      if (getRequestedMin() != 0) {
      	min = getRequestedMin();
      	minPercentage = (min*100)/total;
      }
      setRangeAxes(minPercentage, maxPercentage, min, max);
    }

    /**
     * Bars with a single variable have two range axes: a frequency axis, which
     * gets the factor added to its max, and a percentage axis.
     */
    private void setRangeAxes(double minPercentage, double maxPercentage, double min, double max) {

        // The frequency axis replaces the primary range axis at index 0 and sits on the top or
        // right edge; the percentage axis is secondary at index 1 on the bottom or left.
        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        setARangeAxis(plot, min, max + (max * factor), translation.getString("tab.freq"), 0, AxisLocation.TOP_OR_RIGHT);
        setARangeAxis(plot, minPercentage, maxPercentage, translation.getString("tab.percentAll"), 1, AxisLocation.BOTTOM_OR_LEFT);

        // Series 0 takes the first fill colour.
        plot.getRenderer().setSeriesPaint(0, getFillColor(0));

        CategoryAxis domainAxis = plot.getDomainAxis();

        if (orientation == PlotOrientation.VERTICAL) {
            domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
        } else {
            domainAxis.setCategoryLabelPositions(CategoryLabelPositions.STANDARD);
        }

        // Unlike tabulation charts, labels here may wrap onto two lines.
        domainAxis.setMaximumCategoryLabelLines(2);
        setTooltips(plot);
        setDrillDownURL(plot);

    }

    /**
     * Serves both the frequency and the percentage axis despite the parameter names. A range is
     * applied only when max exceeds min; otherwise the axis keeps auto-ranging, for example when
     * every count is 0.
     */
    private void setARangeAxis(CategoryPlot plot, double minPercentage, double maxPercentage, String label, int index,
            AxisLocation location) {
        NumberAxis axis = new NumberAxis(label);
        axis.setAutoRangeIncludesZero(false);
        axis.setLabelPaint(Color.BLACK);
        axis.setTickLabelPaint(Color.BLACK);
        if (maxPercentage > minPercentage) {
            axis.setRange(new Range(minPercentage, maxPercentage));
        }

        plot.setRangeAxis(index, axis);
        plot.setRangeAxisLocation(index, location);
    }

    /**
     * The title is empty and the legend follows the legend flag; tooltips and URLs are enabled so
     * that the generators the renderer gets later are used.
     */
    protected void createChart() {
      chart = ChartFactory.createBarChart(
          "", categoryAxisLabel, numericAxisLabel,
          (CategoryDataset) dataset, orientation, legend, true, true
          );
    }
}
