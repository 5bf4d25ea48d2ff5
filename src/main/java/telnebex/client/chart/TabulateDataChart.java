/*
 * Base for charts drawn from tabulated data: it holds the dataset and legend flag. Percentage
 * checks compare the request's tabular content type, ignoring case.
 */
package telnebex.client.chart;

import telnebex.webclient.velocity.servlet.Parameters;

import org.jfree.data.general.Dataset;

public class TabulateDataChart extends TelnebexChart {

    protected Dataset dataset;

    protected boolean legend = true;

    protected boolean isRowPercentage() {
        return "row".equalsIgnoreCase(Parameters.get().getTabularContentType());
    }

    protected boolean isColPercentage() {
        return "col".equalsIgnoreCase(Parameters.get().getTabularContentType());
    }

    protected boolean isRowOrColumnPercentage() {
        return isRowPercentage() || isColPercentage();
    }

}
