/*
 * Stacked variant of the bar chart that keeps the parent's construction, orientation and encoding
 * paths. It replaces only chart creation, with the stacked factory, and reports itself as stacked.
 */
package telnebex.client.chart;

import telnebex.client.app.explorer.data.TabulateData;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.category.CategoryDataset;

public class StackedBarChart extends BarChart {

    public StackedBarChart(TabulateData data, double min, double max) {
        super(data, min, max);
    }

    /**
     * Uses the orientation and legend flag already held by the parent. Tooltips are on and URLs
     * are off.
     */
    protected void createChart() {
        chart = ChartFactory.createStackedBarChart("", categoryAxisLabel, numericAxisLabel, (CategoryDataset)dataset, orientation, legend, true, false);
    }

    public JFreeChart doStackedBarsInverted(String file) {
        return  super.doHorizBarChart(file);
    }

    public JFreeChart doStackedBars(String file) {
        return super.doVerticalBarChart(file);
    }

    protected boolean isStacked() {
        return true;
    }

    protected int getNumberOfBars() {
        // The cast targets the package's own CategoryDataset, not the JFreeChart interface used in
        // createChart.
        return ((telnebex.client.chart.dataset.CategoryDataset)dataset).getLength();
    }

}
