/*
 * Builds a scatter chart from the active matrix of ScatterPlotData and returns the result of
 * encodeChart. doCorrelationChart fixes the order of steps: prepareData fills the dataset field,
 * createChart hands that dataset to JFreeChart, and doCustomLayout then changes the plot of the
 * chart just made. All point pairs are merged into one series, drawn as small dots, with axis
 * labels taken from the two active variables.
 */
package telnebex.client.chart;

import java.awt.Color;
import java.text.DecimalFormat;

import telnebex.client.app.explorer.data.ScatterPlotData;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYDotRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class CorrelationChart extends TelnebexChart {

	protected XYDataset dataset;
	protected String xLabel;
	protected String yLabel;

	public CorrelationChart(ScatterPlotData data) {
		super();
		this.data = data;
	}

	/**
	 * Each step reads what the step before it produced, so the calls must stay in this order.
	 */
	public JFreeChart doCorrelationChart(String file) {
		prepareData();
		createChart();
		doCustomLayout();
		return encodeChart(file);
	}

	/**
	 * Flattens every series of the active matrix into one XYSeries keyed by the analysis header.
	 * For example, two series of 3 and 4 points give 7 points. Points are paired by index over the
	 * x array, so each y array must be at least as long as its x array.
	 */
	protected void prepareData() {
		XYSeries scatter = new XYSeries(data.getAnalysisHeader());
		ScatterPlotData.ScatterMatrixData smd = ((ScatterPlotData) data).getActiveMatrix();
		for (int i = 0; i < smd.getNumSeries(); i++) {
			double[] xSeries = smd.getXSeries(i);
			double[] ySeries = smd.getYSeries(i);
			for (int j = 0; j < xSeries.length; j++) {
				scatter.add(xSeries[j], ySeries[j]);
			}
		}
		dataset = new XYSeriesCollection();
		((XYSeriesCollection) dataset).addSeries(scatter);
	}

	protected void doCustomLayout() {
		XYPlot plot = (XYPlot) chart.getPlot();
		plot.setNoDataMessage(translation.getString("correlation.chart.no_data"));

		setAxis(plot);

		XYDotRenderer dotRenderer = new XYDotRenderer();

		// Makes series 0 visible, the only series prepareData creates.
		dotRenderer.setSeriesVisible(0, true);
		dotRenderer.setSeriesVisible(1, true);

		dotRenderer.setSeriesPaint(0, getFillColor(0));
		// Makes each point a 2 by 2 pixel dot, so dense data stays readable.
		dotRenderer.setDotHeight(2);
		dotRenderer.setDotWidth(2);
		plot.setRenderer(0, dotRenderer);

		setLabelGenerator(dotRenderer);
	}

	protected void setAxis(XYPlot plot) {
		NumberAxis xAxis = (NumberAxis) plot.getDomainAxis();
		xAxis.setLabel(((ScatterPlotData) data).getFirstActiveVariableName());
		xAxis.setLabelPaint(Color.BLACK);
		// When a variable has time, the "####" pattern prints whole numbers with no grouping
		// separator, so 2004.0 shows as 2004.
		if (((ScatterPlotData) data).hasTime(0)) {
			xAxis.setNumberFormatOverride(new DecimalFormat("####"));
		}
		NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();
		yAxis.setLabel(((ScatterPlotData) data).getSecondActiveVariableName());
		yAxis.setLabelPaint(Color.BLACK);
		if (((ScatterPlotData) data).hasTime(1)) {
			yAxis.setNumberFormatOverride(new DecimalFormat("####"));
		}
	}

	/**
	 * Every item label is the series key, so each point is labelled with the analysis header.
	 */
	protected void setLabelGenerator(XYItemRenderer renderer) {
		StandardXYItemLabelGenerator generator = new StandardXYItemLabelGenerator() {
			@Override
			public String generateLabel(XYDataset xyDataset, int series, int item) {
				return xyDataset.getSeriesKey(series).toString();
			}
		};
		renderer.setBaseItemLabelGenerator(generator);
	}

	protected void createChart() {
		// With HORIZONTAL orientation the domain axis, which setAxis labels with the first
		// variable, is drawn vertically. The chart has no legend, but tooltips are on.
		chart = ChartFactory.createScatterPlot(null, null, null, dataset, PlotOrientation.HORIZONTAL, false, true,
		        false);
	}
}
