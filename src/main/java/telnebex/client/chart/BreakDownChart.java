/*
 * Turns tabulated measure statistics into one of two JFreeChart charts: a category chart marking
 * the 99% confidence bounds and mean for each category of the first variable, or a box-and-whisker
 * chart with one box per variable and category. Each public method sets the orientation, builds
 * the dataset, creates the chart, adjusts its plot and hands the chart to encodeChart. Building
 * the dataset records the lowest and largest plotted values and stores the dataset in the
 * inherited field. It must come before the plot is adjusted, because the axis range is derived
 * from those extremes, which are never reset for later charts on the same instance.
 */
package telnebex.client.chart;

import java.util.ArrayList;
import java.util.List;

import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.ContentType;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureStatistic;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateCell;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BoxAndWhiskerRenderer;
import org.jfree.chart.renderer.category.MinMaxCategoryRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.statistics.BoxAndWhiskerItem;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;

/**
 * Generates the Confidence with 99% interval and
 * Box and Whiskers charts needed by measures.
 *
 */
public class BreakDownChart extends TabulateDataChart {

	/**
	 * Set by each public method before the chart is created; read when building either plot and
	 * when deciding whether to tilt category labels.
	 */
	private PlotOrientation orientation;
	/**
	 * Starts at the largest double so the first recorded value replaces it; setMinAndMax treats
	 * this start value as no data seen.
	 */
	private double lowest = Double.MAX_VALUE;
	/**
	 * Starts at the most negative double, not Double.MIN_VALUE, which is positive.
	 */
	private double largest = -Double.MAX_VALUE;

	public BreakDownChart(TabulateData data) {
		this.data = data;
	}

	/**
	 * Creates an chart showing the confidence interval with 99%
	 *
	 * @param    name                a  String
	 *
	 * @return     a  JFreeChart
	 */
	public JFreeChart doConfIntInverted(String name) {
		// Must be set before the chart is created, since createMinAndMaxCategoryChart passes it to
		// the chart factory.
		orientation = PlotOrientation.HORIZONTAL;
		legend = false;

		// The dataset argument is built first, filling lowest, largest and the inherited dataset
		// field that doConfidenceIntervalWork reads.
		createMinAndMaxCategoryChart("", "", "", getConfidenceIntervalDataset(), legend);
		doConfidenceIntervalWork();
		return encodeChart(name);
	}

	/**
	 *  Creates an chart showing the confidence interval with 99%
	 *
	 * @param    name                a  String
	 *
	 * @return     a  JFreeChart
	 */
	public JFreeChart doConfInt(String name) {
		// Vertical also makes doCommonWork tilt the category labels by 45 degrees.
		orientation = PlotOrientation.VERTICAL;
		legend = false;

		createMinAndMaxCategoryChart("", "", "", getConfidenceIntervalDataset(), legend);
		doConfidenceIntervalWork();
		return encodeChart(name);
	}

	/**
	 *  Creates an Box and  Whisker chart
	 *
	 * @param    name                a  String
	 *
	 * @return     a  JFreeChart
	 */
	public JFreeChart doBoxW(String name) {
		orientation = PlotOrientation.VERTICAL;
		return doBoxAndWhiskers(name);
	}

	/**
	 * Creates an Box and  Whisker chart
	 *
	 * @param    name                a  String
	 *
	 * @return     a  JFreeChart
	 */
	public JFreeChart doBoxWInverted(String name) {
		orientation = PlotOrientation.HORIZONTAL;
		return doBoxAndWhiskers(name);
	}

	private JFreeChart doBoxAndWhiskers(String name) {

		// The dataset is built before refineBWChart runs, so the whisker extremes are known when
		// the axis range is set.
		createBoxAndWhiskerChart("", "", "", getBoxAndWhiskerDataset(), false);
		refineBWChart();
		return encodeChart(name);

	}

	private void refineBWChart() {

		// The casts hold because createBoxAndWhiskerChart built a CategoryPlot with a
		// BoxAndWhiskerRenderer.
		CategoryPlot plot = (CategoryPlot)chart.getPlot();

		RectangleInsets insets = new RectangleInsets(4, 0, 0, 0);
		plot.setInsets(insets);

		BoxAndWhiskerRenderer renderer = (BoxAndWhiskerRenderer)plot.getRenderer();
		renderer.setSeriesPaint(0, getFillColor(0), true);

		doCommonWork(plot);

	}

	private void doConfidenceIntervalWork() {
		CategoryPlot plot = (CategoryPlot)chart.getPlot();

		// The three fixed items follow the row order Lowest, Highest, Mean, so their colours match
		// the series paints set below.
		if (legend) {
			chart.getLegend().setPosition(RectangleEdge.RIGHT);
			chart.getLegend().setFrame(BlockBorder.NONE);
			LegendItemCollection legends = new LegendItemCollection();
			String[] labels = {
				"Lowest", "Highest", "Mean"
			};
			for (int j = 0; j < labels.length; j++) {
				legends.add(new LegendItem(labels[j], "-", null, null, Plot.DEFAULT_LEGEND_ITEM_BOX, getFillColor(j)));

			}
			plot.setFixedLegendItems(legends);
		}

		// Replaces the bar renderer made by the chart factory, so each category shows its values
		// as markers joined by a line from lowest to highest.
		MinMaxCategoryRenderer renderer = new MinMaxCategoryRenderer();

		// There is one row each for Lowest, Highest and Mean, so three series get colours; with no
		// categories there are no rows and the loop does nothing.
		int length = ((DefaultCategoryDataset)dataset).getRowCount();

		for (int i = 0; i < length; ++i) {
			renderer.setSeriesPaint(i, getFillColor(i));

		}
		plot.setRenderer(renderer);

		doCommonWork(plot);

	}

	private void doCommonWork(CategoryPlot plot) {
		plot.setRangeAxisLocation(0, AxisLocation.BOTTOM_OR_LEFT);
		CategoryAxis domainAxis = plot.getDomainAxis();

		setMargins(domainAxis);
		setMinAndMax(plot);

		if (orientation == PlotOrientation.VERTICAL) {
			domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
		}

	}

	/**
	 * Each side margin is half a box spread over all boxes: with 2 variables and 3 columns, boxes
	 * is 6 and each margin is 0.5 / 6, about 0.083 of the axis length.
	 */
	private void setMargins(CategoryAxis domainAxis) {
		double margin = .5D;

		double boxes = data.getVariableCount() * ((TabulateData)data).getColumnsCount();

		double modifier = 1 / boxes;

		margin *= modifier;

		domainAxis.setLowerMargin(margin);
		domainAxis.setUpperMargin(margin);
	}

	private void setMinAndMax(CategoryPlot plot) {
		// The padding is a tenth of the data span: with lowest 20 and largest 70, diff is 5,
		// giving a range of 15 to 75.
		double diff = (largest - lowest) * .1;
		double min = getMin();
		// An inherited minimum of 0 counts as unset and is replaced once a value has been seen,
		// while a nonzero minimum is kept; the new value is stored back so later getMin calls
		// return it.
		if (lowest != Double.MAX_VALUE && min == 0) {
			min = lowest - diff;
			setMin(min);
		}
		double max = getMax();
		if (largest != -Double.MAX_VALUE && max == 0) {
			max = largest + diff;
			setMax(max);
		}
		ValueAxis range = plot.getRangeAxis();
		range.setRange(min, max);
	}

	private DefaultBoxAndWhiskerCategoryDataset getBoxAndWhiskerDataset() {
		Matrix table = ((TabulateData)data).getTable();
		List<TabulateCell> cells = table.getCells();

		DefaultBoxAndWhiskerCategoryDataset boxDataset = new DefaultBoxAndWhiskerCategoryDataset();

		for (int i = 0; i < table.getVariableCount(); i++) {
			TabulateVariable variable = table.getVariable(i);
			Category[] categories = variable.getCategories();

			for (int j = 0; j < categories.length; j++) {
				TabulateCategory cat = (TabulateCategory)categories[j];
				// Cells form a flat list ordered by variable then category, with every variable
				// taken to have as many categories as this one: with 3 categories, variable 1 and
				// category 2 read cell 5.
				TabulateCell cell = cells.get(i * categories.length + j);
				MeasureStatistic stat = cell.getSelecteMeasureStatistic();
				BoxAndWhiskerItem item = new BoxAndWhiskerItem(
					stat.getMean(),
					stat.getMedian(),
					stat.getQuart_1(),
					stat.getQuart_3(),
					stat.getBox_w_low(),
					stat.getBox_w_high(),
					Double.valueOf(1D), // the axis outliers not used
					Double.valueOf(15D), // the axis outliers not used
					new ArrayList<Number>());
				// Rows are keyed by variable label and columns by category label.
				boxDataset.add(item, variable.getLabel(), cat.getLabel());

				// Extremes come from the whisker ends, so the axis range spans whole whiskers.
				lowest = Math.min(lowest, stat.getBox_w_low().doubleValue());
				largest = Math.max(largest, stat.getBox_w_high().doubleValue());

			}

		}

		dataset = boxDataset;
		return boxDataset;

	}

	private DefaultCategoryDataset getConfidenceIntervalDataset() {

		Matrix table = ((TabulateData)data).getTable();

		int tmpMeasureField = table.getSelectedMeasureField();

		// MEAN stays selected while the cells are read, and the selection saved above is put back
		// before returning.
		table.setSelectedMeasureField(ContentType.MEAN);

		List<TabulateCell> cells = table.getCells();

		DefaultCategoryDataset dcd = new DefaultCategoryDataset();

		// Only the first variable's categories are plotted, taking cells from the start of the
		// list in order.
		TabulateVariable variable = table.getVariable(0);
		Category[] categories = variable.getCategories();

		for (int i = 0; i < categories.length; i++) {
			TabulateCategory cat = (TabulateCategory)categories[i];
			TabulateCell cell = cells.get(i);

			MeasureStatistic stat = cell.getSelecteMeasureStatistic();
			// Null bounds are still added as null values but are left out of the extremes below.
			dcd.addValue(stat.getConf99min(), "Lowest", cat.getLabel());
			dcd.addValue(stat.getConf99max(), "Highest", cat.getLabel());
			dcd.addValue(stat.getMean(), "Mean", cat.getLabel());
			if (stat.getConf99min() != null) {
				lowest = Math.min(lowest, stat.getConf99min().doubleValue());
			}

			if (stat.getConf99max() != null) {
				largest = Math.max(largest, stat.getConf99max().doubleValue());
			}

		}

		dataset = dcd;

		table.setSelectedMeasureField(tmpMeasureField);
		return dcd;
	}

	private void createBoxAndWhiskerChart(String title, String xAxisLabel, String yAxisLabel, DefaultBoxAndWhiskerCategoryDataset dataset, boolean legend) {

		CategoryAxis xAxis = new CategoryAxis(xAxisLabel);
		NumberAxis yAxis = new NumberAxis(yAxisLabel);
		yAxis.setAutoRangeIncludesZero(false);
		BoxAndWhiskerRenderer renderer = new BoxAndWhiskerRenderer();

		CategoryPlot plot = new CategoryPlot(dataset, xAxis, yAxis, renderer);

		plot.setOrientation(orientation);
		chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, legend);

	}

	private void createMinAndMaxCategoryChart(String title, String xAxisLabel, String yAxisLabel, DefaultCategoryDataset dataset, boolean legend) {
		// The trailing flags turn tooltips on and URLs off; the bar renderer created here is
		// replaced in doConfidenceIntervalWork.
		chart = ChartFactory.createBarChart(title,
			xAxisLabel, yAxisLabel,
			dataset,
			orientation,
			legend,
			true,
			false);
	}

}
