/*
 * Draws a bar chart of the values in the table's first column, using a renderer given the total
 * cell's value as the mean. The mean and the column's extremes are computed in prepareData, which
 * the parent constructor calls. The entry points skip the parent's axis-label step and replace its
 * sizing with renderer and range-axis setup, then reuse the parent's layout and encoding.
 */
package telnebex.client.chart;

import telnebex.client.app.explorer.data.EmptyCellException;
import telnebex.client.app.explorer.data.TabulateCell;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.chart.jfreechart.MeanBarRenderer;

import org.apache.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;

public class BarChartMean extends BarChart {

	/**
	 * These fields are assigned during the parent constructor through prepareData, so they must
	 * stay without initializers; initializers would run afterwards and overwrite the computed
	 * values.
	 */
	private double meanValue;

  private double calculatedMin;
  private double calculatedMax;

	private static final Logger LOG = Logger
			.getLogger(BarChartMean.class);

	public BarChartMean(TabulateData tabulatedata, double min, double max) {
		super(tabulatedata,min,max);
	}

	public JFreeChart doMeans(String file) {
    orientation = PlotOrientation.VERTICAL;
    createChart();
    doCustomWork();
    doCustomLayout();
    return encodeChart(file);
	}

  public JFreeChart doMeansInverted(String file) {
    orientation = PlotOrientation.HORIZONTAL;
    createChart();
    doCustomWork();
    doCustomLayout();
    return encodeChart(file);
  }

  protected void prepareData() {
    super.prepareData();
    setMeanValue();
    calculateMinAndMaxValues();
  }

  /**
   * Empty cells count as 0; with no cells, min and max stay at their extreme starting values.
   */
  protected void calculateMinAndMaxValues() {
  	calculatedMin = Double.MAX_VALUE;
    calculatedMax = -Double.MAX_VALUE;

    TabulateCell[] cellsInMeanColumn = ((TabulateData) data).getTable().getColumn(0);

    for (TabulateCell cell : cellsInMeanColumn) {
      double value;
      try {
        value = cell.getCurrentValue();
      } catch (EmptyCellException e) {
        value = 0;
      }

      calculatedMin = Math.min(calculatedMin, value);
      calculatedMax = Math.max(calculatedMax, value);
    }
  }

  protected void setMeanValue() {
		try {
			meanValue = ((TabulateData) data).getTable().getTotalCell()
					.getCurrentValue();
		} catch (EmptyCellException e) {
			// fall back to zero when the total cell is empty
			LOG.warn("Total cell is empty");
			meanValue = 0;
		}
	}

  /**
   * A zero min or max means none was set, so the column's extremes are used. The range then gets
   * 5% padding at each end; for example, 2 to 12 becomes 1.5 to 12.5.
   */
  protected void doCustomWork() {
    CategoryPlot plot = (CategoryPlot) chart.getPlot();
    plot.setRenderer(new MeanBarRenderer(meanValue));

  	if (getMin()==0) {
  		setMin(calculatedMin);
  	}

  	if (getMax()==0) {
  		setMax(calculatedMax);
  	}

  	ValueAxis axis = plot.getRangeAxis();

    double diff = (getMax()-getMin())*0.05;
    axis.setRange(getMin()-diff, getMax()+diff);
  }
}
