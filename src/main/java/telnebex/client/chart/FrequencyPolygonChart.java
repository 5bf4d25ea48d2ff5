/*
 * Draws one of two charts from FrequencyPolygonData and returns the result of encodeChart.
 * doFreqencyPolygonChart puts a frequency area and a normal distribution line on one XY plot, with
 * a separate range axis for each. doBoxAndWhisker builds a horizontal box plot from one selected
 * measure statistic. Its private steps share state: getBoxAndWhiskerDataset stores the whisker
 * bounds in lowest and largest. setMinAndMax later reads those bounds, so the dataset must be
 * built before the layout step runs.
 */
package telnebex.client.chart;

import java.awt.BasicStroke;

import telnebex.client.app.explorer.data.FrequencyPolygonData;
import telnebex.client.app.explorer.data.MeasureStatistic;
import telnebex.client.app.explorer.data.TabulateCell;
import telnebex.client.chart.dataset.FrequencyPolygonDataset;
import telnebex.client.chart.dataset.NormalPolygonDataset;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BoxAndWhiskerRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.statistics.BoxAndWhiskerItem;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;

public class FrequencyPolygonChart extends TelnebexChart {
	
	
	/** Margin used on the category axis */
	private static final double MARGIN = 0.4;
	/** Used to store the lowest value */
	private double lowest = Double.MIN_VALUE;
	/** Used to store the largest value */
	private double largest = Double.MAX_VALUE;

	
	public FrequencyPolygonChart(FrequencyPolygonData data) {
		super();
		this.data = data;
	}
	
	
	/**
	 * Dataset 0, the frequency area, uses the primary axis. Dataset 1, the normal polygon, is
	 * mapped to range axis 1, so each gets its own scale. The normal curve is drawn as a 2.5 wide
	 * line with no point shapes. FORWARD order draws dataset 0 first, which leaves the line on top
	 * of the area.
	 */
	public JFreeChart doFreqencyPolygonChart(String key) {	
		chart = ChartFactory.createXYAreaChart(
			"", data.getAnalysisHeader(), translation.getString("tab.freq"),
			new FrequencyPolygonDataset((FrequencyPolygonData)data),
			PlotOrientation.VERTICAL,
			false,
			true,
			false);
			
		XYPlot plot = chart.getXYPlot();
		plot.getRenderer(0).setSeriesPaint(0, getFillColor(0));
		plot.setDataset(1, new NormalPolygonDataset((FrequencyPolygonData)data));
		plot.mapDatasetToRangeAxis(1, 1);
		
		ValueAxis normalAxis = new NumberAxis(
			translation.getString("meas.normaldist"));
		plot.setRangeAxis(1, normalAxis);
		
		XYItemRenderer renderer = new XYLineAndShapeRenderer(true, false);
		renderer.setSeriesPaint(0, getFillColor(1));
		renderer.setSeriesStroke(0, new BasicStroke(2.5f));
		plot.setRenderer(1, renderer);	
		plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		
		return encodeChart(key);
	}
	
	/**
	 * createBoxAndWhiskerChart fills lowest and largest through the dataset, and
	 * doBoxAndWhiskerWork then reads them, so the two calls can't be swapped.
	 */
	public JFreeChart doBoxAndWhisker(String key) {
		createBoxAndWhiskerChart();
		doBoxAndWhiskerWork();
		
		return encodeChart(key);
	}

	/** Create the chart
	 */
	private void createBoxAndWhiskerChart()
	{
		final CategoryAxis xAxis = new CategoryAxis();
		final NumberAxis yAxis = new NumberAxis(
			translation.getString("meas.value"));
		// Lets the value axis start away from zero, so a box far from zero isn't squashed.
		yAxis.setAutoRangeIncludesZero(false);
		
		final BoxAndWhiskerRenderer renderer = new BoxAndWhiskerRenderer();
		
		final CategoryPlot plot = new CategoryPlot(
			getBoxAndWhiskerDataset(),
			xAxis,
			yAxis,
			renderer);
		
		chart = new JFreeChart(
			"",
			JFreeChart.DEFAULT_TITLE_FONT,
			plot,
			false);
	}

	/**
	 * Builds a dataset holding a single box-and-whisker item from the
	 * selected measure statistic, and stores the whisker bounds.
	 *
	 * @return the box-and-whisker dataset.
	 */
	private DefaultBoxAndWhiskerCategoryDataset getBoxAndWhiskerDataset() {

		DefaultBoxAndWhiskerCategoryDataset dataset
			= new DefaultBoxAndWhiskerCategoryDataset();
		
		final TabulateCell boxWhisk = 
			((FrequencyPolygonData)data).getBoxWhiskData();
		final MeasureStatistic stat = 
			boxWhisk.getSelecteMeasureStatistic();

		// The regular whisker ends come from box_w_low and box_w_high. The outlier bounds are
		// fixed at 1.0 and 15.0, and no outlier list is given.
		final BoxAndWhiskerItem item = new BoxAndWhiskerItem(
			stat.getMean(),
			stat.getMedian(),
			stat.getQuart_1(),
			stat.getQuart_3(),
			stat.getBox_w_low(),
			stat.getBox_w_high(),
			Double.valueOf(1.0),
			Double.valueOf(15.0),
			null);
		
		// The dataset holds one item with an empty row key and an empty column key, which gives a
		// single box.
		dataset.add(item, "", "");

		lowest =  stat.getBox_w_low();
		largest = stat.getBox_w_high();
		
		return dataset;
	}
	
	/**
	 * Lays out the box-and-whisker plot horizontally and sets axis margins,
	 * range and height.
	 */
	private void doBoxAndWhiskerWork() {
		final CategoryPlot plot = (CategoryPlot) chart.getPlot();
		// Horizontal orientation lays the value axis along the bottom and the single category up
		// the side.
		plot.setOrientation(PlotOrientation.HORIZONTAL);
		final BoxAndWhiskerRenderer renderer = (BoxAndWhiskerRenderer) plot.getRenderer();
		renderer.setSeriesPaint(0, getFillColor(0),true);
		plot.setRangeAxisLocation(0, AxisLocation.BOTTOM_OR_LEFT);
		final ValueAxis rangeAxis = plot.getRangeAxis();
		rangeAxis.setLowerMargin(0.1);
		rangeAxis.setUpperMargin(0.1);
		final CategoryAxis domainAxis = plot.getDomainAxis();
		// With one category, margins of 0.4 at each end leave about 20% of the axis length for the
		// box.
		domainAxis.setLowerMargin(MARGIN);
		domainAxis.setUpperMargin(MARGIN);
		
		setMinAndMax(rangeAxis);
		
		minheight = 100;
		setHeight(minheight);
	}
	
	/**
	 * A bound is computed only when its current value is 0. The whisker span is then widened by
	 * 10% on that side, and the new value is stored with setMin or setMax. For example, whiskers
	 * at 10 and 30 give a diff of 2, so the range becomes 8 to 32. A nonzero bound that is already
	 * set is kept as it is.
	 */
	private void setMinAndMax(ValueAxis axis) {
		
		double min, max;
		final double diff = (largest - lowest) * 0.1; 
		if (lowest != Double.MAX_VALUE &&
			getMin() == 0) {
			min = lowest - diff;
			setMin(min);
		} else {
			min = getMin();
		}
		
		if (largest != Double.MIN_VALUE &&
			getMax() == 0) {
			max = largest + diff;
			setMax(max);
		} else {
			max = getMax();
		}
		
		axis.setRange(min, max);
	}
}
