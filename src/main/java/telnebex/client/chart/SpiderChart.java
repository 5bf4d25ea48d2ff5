/*
 * Builds a spider-web (radar) chart for one tabulation and encodes it under a caller-supplied key.
 * The constructor fixes the chart size from the page dimensions and builds the dataset around a
 * reference category, so a chart is ready to draw once it is constructed. doSpider then configures
 * the plot and legend before encoding. getIdList supplies the plot with one identifier per measure
 * category. getVariableNotes separately matches those measure categories to study variables for
 * documentation.
 */
package telnebex.client.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import telnebex.api.faster.Cube;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.CubeManager;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.MeasureTabulateCategory;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.client.chart.dataset.SpiderWebDataset;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.cube.CubeOperation;
import telnebex.webclient.spider.VariableDocumentation;
import telnebex.webclient.utils.colorscheme.ColorSchemeUtil;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.TelnebexSpiderWebPlot;
import org.jfree.chart.plot.SpiderWebPlot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;

public class SpiderChart extends  TelnebexChart {

    private final SpiderWebDataset dataset;
    private final TabulateData tabulateData;
    /**
     * Width-to-height ratio the constructor forces on the chart, so width is always 1.5 times
     * height after rounding down.
     */
    private static final double ASPECT = 1.5;
    private static final Logger LOG = Logger.getLogger(SpiderChart.class);

    public SpiderChart(TabulateData tabulateData) {

        this.tabulateData = tabulateData;
        // Each dimension is the page size minus its configured spacing, but never less than the
        // inherited minimum.
        int spiderHeight = Math.max(Parameters.get().getPageHeight() - WebProperties.getInstance(false).getSpiderWebHeightSpacing(), minheight);
        int spiderWidth = Math.max(Parameters.get().getPageWidth() -  WebProperties.getInstance(false).getSpiderWebWidthSpacing(), minwidth);
        // Whichever side is too long for the 1.5 ratio is shrunk. For example, with 800 high and
        // 1000 wide, 800 * 1.5 = 1200 > 1000, so height becomes (int)(1000 / 1.5) = 666. With 600
        // high and 1000 wide, width becomes 900.
        if (spiderHeight * ASPECT > spiderWidth) {
            spiderHeight = (int) (spiderWidth / ASPECT);
        } else {
            spiderWidth = (int) (spiderHeight * ASPECT);
        }
        setHeight(spiderHeight);
        setWidth(spiderWidth);
        // The reference category may be null when the table has no geographical variable.
        this.dataset = new SpiderWebDataset(tabulateData, getReferenceCategory(tabulateData));
    }

    /**
     * Returns the reference category of the first GEOGRAPHICAL variable in the matrix, or null if
     * there is none.
     */
    private TabulateCategory getReferenceCategory(TabulateData tabulateData) {
        Matrix table = tabulateData.getTable();
        TabulateCategory foundCategory = null;
        for (int i = 0; i < table.getOrderOfVars().length; i++) {
            TabulateVariable current = table.getVariable(i);
            // type 2 marks the variable that holds the reference category
            if (current.getType() == TabulateVariable.GEOGRAPHICAL) {

                // The code comes from the current request parameters. When it is absent or names
                // no category of this variable, the variable's root category is used instead.
                String refCatCode = Parameters.get().getReferenceCatCode();
                if (refCatCode == null){
                    foundCategory = CubeOperation.getRootCategory(current);
                }else{
                    foundCategory = (TabulateCategory) current.getCategory(refCatCode);
                    if (foundCategory == null) {
                        foundCategory = CubeOperation.getRootCategory(current);
                    }
                }

                // Only the first matching variable is considered.
                break;
            }
        }
        return foundCategory;
    }

    /**
     * The plot is rebuilt on every call, so repeated calls start again from the current dataset
     * and properties.
     */
    public JFreeChart doSpider(String key) {
        createChart();
        return encodeChart(key);
    }

    private void createChart() {
        // The id list is built in the same order as the measure categories, one entry per
        // category.
        SpiderWebPlot plot = new TelnebexSpiderWebPlot(dataset, getIdList(tabulateData.getTable()));
        Font selectedFont = ColorSchemeUtil.getInstance().getSelectedFont();

        plot.setInteriorGap( WebProperties.getInstance(false).getSpiderWebInteriorGap() );
        plot.setWebFilled(false);
        plot.setMaxValue(WebProperties.getInstance(false).getSpiderWebAxisMaxValue());
        plot.setAxisLinePaint(ColorSchemeUtil.getInstance().getSelectedGridColor());
        plot.setAxisLineStroke(new BasicStroke(0.4f));
        // Series 0 gets its fill colour and a thinner 0.7 outline but no outline paint. The
        // remaining series are handled in the loop, which therefore starts at 1.
        plot.setSeriesPaint(0, getFillColor(0));
        plot.setSeriesOutlineStroke(0, new BasicStroke(0.7f));
        plot.setLabelFont(selectedFont);
        plot.setLabelPaint( Color.BLACK );
        int numOfSeries = plot.getDataset().getRowCount();

        // When the dataset has zero or one row, this loop does nothing.
        for (int i=1; i<numOfSeries; i++) {
            plot.setSeriesOutlinePaint(i, getFillColor(i));
            plot.setSeriesPaint(i, getFillColor(i));
            plot.setSeriesOutlineStroke(i, new BasicStroke(1.5f));
        }

        plot.setToolTipGenerator( new CategoryTooltipGenerator() );

        chart = new JFreeChart("", selectedFont, plot, false);
        chart.setPadding(new RectangleInsets(0.0, 0.0, 0.0, 0.0));
        chart.setBorderVisible(false);
        LegendTitle legend = new LegendTitle(plot);
        legend.setItemFont (selectedFont);
        String legendPosition = WebProperties.getInstance(false).getSpiderWebLegendPosition();
        // A missing or unrecognised legend position property falls through to the final branch.
        if ("bottom".equals(legendPosition)){
            legend.setPosition(RectangleEdge.BOTTOM);
        }else if ("top".equals(legendPosition)){
            legend.setPosition(RectangleEdge.TOP);
        }else if ("left".equals(legendPosition)){
            legend.setPosition(RectangleEdge.LEFT);
        }else if ("right".equals(legendPosition)){
            legend.setPosition(RectangleEdge.RIGHT);
        }else{
            legend.setPosition(RectangleEdge.BOTTOM);   // bottom default
        }
        chart.addSubtitle(legend);

    }

    /**
     * Each measure category code is cut back to the text before its last underscore, for example
     * "POP_3" becomes "POP", and that prefix is looked up among the study's variables by name.
     * Categories with no matching variable are skipped, and the result keeps the order of the
     * measure categories.
     */
    public List<VariableDocumentation> getVariableNotes(){

        Matrix matrix = tabulateData.getTable();
        Map<String, Variable> variableMap = getVariableMap(matrix);
        MeasureDimensionVariable measureDimension = getMeasureDimensionVariable(matrix);
        List<VariableDocumentation> result = new LinkedList<VariableDocumentation>();

        // When there is no cube manager, the map is empty and the result stays empty.
        if (variableMap != null){
            Category[] subCategories = measureDimension.getCategories();
            for (Category category : subCategories) {
                String keyBase = category.getCode();
                String key = keyBase.substring(0,keyBase.lastIndexOf('_'));
                Variable variable = variableMap.get(key);
                if (variable != null){
                    result.add(new VariableDocumentation(variable));
                }
            }
        }
        return result;
    }

    /**
     * Maps each study variable by name, so a later variable with a duplicate name replaces the
     * earlier one. With no cube manager the map is empty. If reading the variables fails, the
     * error is logged and whatever was collected so far is returned.
     */
    private Map<String, Variable> getVariableMap(Matrix matrix) {
        Map<String, Variable> list = new HashMap<String, Variable>();
        CubeManager cubeManager = matrix.getCubeManager();
        if (cubeManager != null) {
            Study study = cubeManager.getCube().getStudy();
            try {
                List<Variable> variables = study.getVariables();
                for (Variable variable : variables) {
                    list.put(variable.getName(), variable);
                }
            } catch (Exception e) {
                LOG.error(e.getStackTrace());
            }
        }
        return list;
    }

    /**
     * Gathers the categories of every measure-dimension variable in matrix order. Each category is
     * cast to MeasureTabulateCategory, so every such category must be of that type.
     */
    private List<String> getIdList(Matrix matrix) {
        List<MeasureTabulateCategory> measureTabulateCategories = new ArrayList<MeasureTabulateCategory>();
        for (int i = 0; i < matrix.getVariableCount(); i++) {
            TabulateVariable possiblyMeasureDimension = matrix.getVariable(i);
            if (possiblyMeasureDimension instanceof MeasureDimensionVariable) {
                Category[] measurecategories = possiblyMeasureDimension.getCategories();
                for (Category tabCat : measurecategories) {
                    measureTabulateCategories.add((MeasureTabulateCategory) tabCat);
                }
            }
        }

        List<String> idList = new ArrayList<String>();
        CubeManager cubeManager = matrix.getCubeManager();
        try {
            for (MeasureTabulateCategory measureTabulateCategory: measureTabulateCategories) {
                // Without a cube manager, the id is the originating cube's ID as a string, or a
                // null entry when the category has no originating cube. The list size still
                // matches the number of categories.
                if (cubeManager == null) {
                    Cube originatingCube = measureTabulateCategory.getOriginatingCube();
                    String cubeId = null;
                    if (originatingCube != null){
                         cubeId = originatingCube.getID().toString();
                    }
                    idList.add(cubeId);
                } else {
                    // With a cube manager, the id is the name of the original measure variable.
                    idList.add(measureTabulateCategory.getOriginalMeasureVariable().getName());
                }
            }
        } catch (Exception e) {
            // A failure part-way leaves the ids collected so far, so the list can be shorter than
            // the category count.
            LOG.error(e.getStackTrace());
        }

        return idList;
    }

    /**
     * Returns the first measure-dimension variable, or null when the matrix has none.
     */
    private MeasureDimensionVariable getMeasureDimensionVariable(Matrix matrix) {
        final int length = matrix.getOrderOfVars().length;
        MeasureDimensionVariable variable = null;
        for (int i = 0; i < length; i++) {
            if (matrix.getVariable(i) instanceof MeasureDimensionVariable) {
                variable = (MeasureDimensionVariable) matrix.getVariable(i);
                break;
            }
        }
        return variable;
    }



}
