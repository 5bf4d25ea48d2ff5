package telnebex.client.chart;

import java.awt.BasicStroke;

import telnebex.client.app.explorer.data.ScatterPlotData;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.plot.XYPlot;

/** Creates a chart with a line drawn to visualize a
 *  single linear regression. 
 *  
 */
public class RegressionChart extends CorrelationChart {

    /* X coordinates of the regression line end points */
    protected double[] regX;
    /* Y coordinates of the regression line end points */
    protected double[] regY;

    public RegressionChart(ScatterPlotData data) {
        super(data);
        regY = new double[2];
        regX = new double[2];
    }

    public JFreeChart doScatterPlot(String key) {
        prepareData();
        createChart();
        doCustomLayout();
        return encodeChart(key);
    }

    /* 
     * Prepares data. Produces data objects that the superclass can translate into
     * a dataset, and computes the end points of the regression line.
     */

    protected void prepareData() {
        super.prepareData();
        
        ScatterPlotData.ScatterMatrixData smData = ((ScatterPlotData) data).getScatterMatrixData(0, 1);
        double slope = ((ScatterPlotData) data).getSlope();
        double intercept = ((ScatterPlotData) data).getIntercept();

        if (slope >= 0) {
            regX[0] = Math.max(smData.getMinX(), (smData.getMinY() - intercept) / slope);
            regX[1] = Math.min(smData.getMaxX(), (smData.getMaxY() - intercept) / slope);
        }
        else {
            regX[0] = Math.max(smData.getMinX(), (smData.getMaxY() - intercept) / slope);
            regX[1] = Math.min(smData.getMaxX(), (smData.getMinY() - intercept) / slope);
        }

        regY[0] = intercept + regX[0] * slope;
        regY[1] = intercept + regX[1] * slope;

    }

    protected void doCustomLayout() {
        super.doCustomLayout();

        XYPlot plot = (XYPlot) chart.getPlot();
        setRegressionLine(plot);
    }

    /* Draws the regression line */
    protected void setRegressionLine(XYPlot plot) {
        XYLineAnnotation regression = new XYLineAnnotation(regX[0], regY[0], regX[1], regY[1], new BasicStroke(2f, 1, 1), getFillColor(1));
        plot.addAnnotation(regression);
    }
}
