/*
 * Draws a vertical line chart with one series per row over time categories. The constructor stores
 * the data and requested range, enables the legend only for more than one variable, and takes its
 * dataset from TimeLineDataset. doTimeLine must set the axis labels before createChart, because
 * the factory reads them. createChart sets the width before adjustXLabels, which uses it to blank
 * crowded x labels.
 */
package telnebex.client.chart;

import java.awt.BasicStroke;
import java.awt.FontMetrics;

import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.client.chart.dataset.TimeLineDataset;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.RectangleEdge;


public class TimelineChart extends TelnebexChart {

    private final  DefaultCategoryDataset dataset;
    private final boolean legend;
    /**
     * Kept after construction because processLegend asks it for the legend label width.
     */
    private final TimeLineDataset timeLineDataset;

    public TimelineChart(TabulateData data, double min, double max) {
        this.data = data;
        this.setRequestedMin(min);
        this.setRequestedMax(max);
        this.legend = data.getVariableCount() > 1;
        timeLineDataset = new TimeLineDataset(data);
        dataset = timeLineDataset.getDataset();
    }

    public void doTimeLine(String filename) {
        setNumericAxisLabel();
        setCategoryAxisLabel();
        createChart();
        encodeChart(filename);
    }

    /**
     * Blanks x labels when the space each category gets is narrower than a rotated label plus a 10
     * pixel gap. For example, with width 600 and 60 columns the interval is 10. A 12 pixel font at
     * 45 degrees needs 12 * sin 45 ≈ 8.49 + 10 = 18.49, so skiplabels = (int)(28.49 / 10) = 2 and
     * every second label is blanked. The first and last labels are never blanked.
     */
    private void adjustXLabels() {
        // If there are only 2 xvalues on the timeline - no need to consider the labels skip
        if(dataset.getColumnCount()<=2)
        {
            return;
        }
        int WidthOfTimeline = getWidth();

        CategoryAxis xAxis  = ((CategoryPlot)chart.getPlot()).getDomainAxis();
        // Font metrics are read from the graphics of a throwaway 1x1 image, because the chart is
        // not yet rendered.
        java.awt.Graphics2D g2 = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB).createGraphics();
        java.awt.FontMetrics metrics = g2.getFontMetrics(xAxis.getTickLabelFont());
        g2.dispose();

        double angle=90;
        double WidthOfFontHeight =0;
        // calculate the width of the font height for a 90 rotated font or a 45 rotated font
        if(xAxis.getCategoryLabelPositions()==CategoryLabelPositions.DOWN_45||xAxis.getCategoryLabelPositions()==CategoryLabelPositions.UP_45)
        {
            angle=45;
        }
        else if(xAxis.getCategoryLabelPositions()!=CategoryLabelPositions.DOWN_90&&xAxis.getCategoryLabelPositions()!=CategoryLabelPositions.UP_90)
        {
            // Label positions other than 45 or 90 degrees are left unthinned.
            return;
        }


        WidthOfFontHeight = ((FontMetrics) metrics).getHeight()*Math.sin(angle*Math.PI/180);
        //Say a 10 pixel empty gap (which will be each half of div) between labels
        WidthOfFontHeight+=10;

        double interval=((double)WidthOfTimeline)/dataset.getColumnCount();

        int skiplabels=0;
        if (interval<WidthOfFontHeight)
        {
            skiplabels = (int)((WidthOfFontHeight + interval) / interval);
        }
        //no need to filter
        if(skiplabels==0)
        {
            return;
        }

        // if we assume we filter every nth label we still need to adjust some intervals (with now filtered labels) for the remainder
        int adjustskipleft=dataset.getColumnCount()%skiplabels;
        int lastshowedlabel =0;

        //Overwrite all the xLabels that need to be skipped to "" label
        for (int i=1;i<dataset.getColumnCount()-1;i++) {
            int adjustskip=(adjustskipleft>0) ? 1 : 0;
            if(i<lastshowedlabel+skiplabels+adjustskip)
            {
                // Column keys must be CategoryCodeLabelComparator instances. The original label is
                // stored before the visible one is cleared.
                CategoryCodeLabelComparator colkey =   (CategoryCodeLabelComparator)dataset.getColumnKey(i);

                colkey.setOrignalLabel(colkey.getLabel());
                colkey.setLabel("");
            }
            else
            {
                adjustskipleft--;
                lastshowedlabel =i;
            }

        }

    }

    private void createChart() {
        chart = ChartFactory.createLineChart("", categoryAxisLabel, numericAxisLabel, dataset, PlotOrientation.VERTICAL, legend, true, false);
        final CategoryPlot plot = (CategoryPlot)chart.getPlot();
        plot.getRenderer().setBaseToolTipGenerator(new CategoryTooltipGenerator());
        processRenderer((LineAndShapeRenderer)plot.getRenderer());

        // Must run before the width is set, since the legend width widens a non-embedded chart.
        int legendWidth = processLegend();
        if (embedded)
            setWidth(minwidth);
        else
            setWidth(minwidth + legendWidth);

        processDomainAxis(plot.getDomainAxis());
        setColors(plot);

        plot.setRangeAxisLocation(0,AxisLocation.BOTTOM_OR_LEFT);
        setAxisRange(plot.getRangeAxis());
        // Runs last because it needs the final width and the label positions set by
        // processDomainAxis.
        adjustXLabels();
     }



    private void processRenderer(LineAndShapeRenderer renderer) {
        renderer.setBaseStroke(new BasicStroke(curveWidth));

        renderer.setBaseShapesVisible(true);
        renderer.setDrawOutlines(true);
        renderer.setUseFillPaint(true);
    }

    private void processDomainAxis(final CategoryAxis domainAxis) {
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
        domainAxis.setMaximumCategoryLabelLines(1);
    }

    /**
     * The legend is null when the chart was created without one, and the returned width is then 0.
     */
    private int processLegend() {
        int legendWidth = 0;
        LegendTitle legend = chart.getLegend();
        if (legend != null) {
            legend.setPosition(RectangleEdge.RIGHT);
            legend.setFrame(BlockBorder.NONE);
            legendWidth = timeLineDataset.getWidthOfLegendLabel(legend.getItemFont());
        }
        return legendWidth;
    }

    private void setColors(final CategoryPlot plot) {
        final int length = dataset.getRowCount();
        final CategoryItemRenderer renderer = plot.getRenderer();
        // Series colours are assigned by row index, so row k always takes fill colour k.
        for (int k = 0;k<length;k++) {
            renderer.setSeriesPaint(k,getFillColor(k));
        }
    }

    /**
     * Uses the label of the first TIME variable. If there is none, the current category axis label
     * is kept.
     */
    protected void setCategoryAxisLabel() {
        final Matrix table = ((TabulateData)data).getTable();
        final int length = table.getOrderOfVars().length;
        for (int i=0;i<length;i++) {
            TabulateVariable current = table.getVariable(i);
            // type 1 marks the variable that supplies the category axis
            if (current.getType() == TabulateVariable.TIME) {
                categoryAxisLabel = current.getLabel();
                break;
            }
        }
    }
}
