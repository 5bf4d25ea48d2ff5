/*
 * Turns a tabulation of one, two or three variables into a JFreeChart category dataset for bar
 * charts. The tabular constructor sorts the table cells and picks a path by variable count. Each
 * path adds values under CategoryCodeLabelComparator row and column keys and stores a decimal
 * count under the same keys, which getDecimalFormat later turns into a cached number format. The
 * three-variable path also builds a grouped renderer, a two-level domain axis and legend labels,
 * and can skip categories whose cells are all empty. The getters return what the constructor
 * computed, so they only carry data after the tabular constructor has run.
 */
package telnebex.client.chart.dataset;

import java.awt.Font;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.ContentType;
import telnebex.client.app.explorer.data.EmptyCellException;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TabulateCell;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.client.chart.CategoryCodeLabelComparator;
import telnebex.client.chart.jfreechart.GroupedBarRenderer;
import telnebex.client.chart.jfreechart.RotatingSubCategoryAxis;
import telnebex.client.chart.tools.ChartFontTools;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.velocity.servlet.Parameters;

import org.jfree.chart.axis.SubCategoryAxis;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.GroupedStackedBarRenderer;
import org.jfree.chart.urls.CategoryURLGenerator;
import org.jfree.data.DefaultKeyedValues2D;
import org.jfree.data.KeyToGroupMap;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Bar chart dataset built from a tabulation of one, two or three variables.
 * Suppressed rows, columns and categories are left out of the chart.
 */
public class CategoryDataset
        extends DefaultCategoryDataset
        implements CategoryURLGenerator {

    /**
     * Source tabulation; stays null with the no-argument constructor, so no data path runs.
     */
    private TabulateData tabular;
    /**
     * Chooses the stacked renderer and the stacked bar count in the create methods.
     */
    private final boolean stacked;
    /**
     * Variable whose categories become series in the three-variable chart;
     * createThreeVariablesChart picks it from the table boundary.
     */
    TabulateVariable legend;

    /**
     * Rows of values, one inner list per series, filled by the one- and two-variable paths and
     * written out by addValues; the three-variable path adds values directly and leaves this as an
     * empty list.
     */
    ArrayList<ArrayList<Double>> number = null;
    /**
     * Decimal counts per row, parallel to number; the single-variable path leaves it empty, so
     * addValues falls back to zero decimals there.
     */
    ArrayList<ArrayList<Integer>> prefdecimals = null;
    /**
     * Cells keyed by their codes joined with commas; built by hashCells and read by getCells.
     */
    private Map<String, TabulateCell> cells;
    /**
     * Two-level domain axis, outer variable over inner categories; built only by the
     * three-variable path.
     */
    private SubCategoryAxis subCategoryAxis;
    /**
     * Grouped renderer, built only by the three-variable path and null otherwise.
     */
    private BarRenderer renderer;

    /**
     * Number of distinct legend categories kept in the three-variable chart.
     */
    private int groupedRowCount = 0;
    /**
     * Legend texts in first-seen order, filled by the two- and three-variable paths; null for a
     * single variable.
     */
    private ArrayList<String> legendLabels;

    /**
     * Decimal counts stored under the same row and column keys as the chart values; read back by
     * getDecimalFormat.
     */
    DefaultKeyedValues2D decimals;
    /**
     * Cache of formats by decimal count, so each pattern is built once.
     */
    Map<Integer, DecimalFormat> decimalStorage = new Hashtable<Integer, DecimalFormat>();
    /**
     * Locale captured at construction and used for every DecimalFormat built later.
     */
    private Locale locale;

    /**
     * Bar count set by each create method; stacking changes how it is derived.
     */
    private int numberOfBars = 0;


    // these three arrays are used latter to suppress
    private boolean[] useOuter;
    /**
     * These flag arrays stay null unless automatic suppression is on; an index is true when at
     * least one of its cells holds a value, and the suppression checks treat a null array or an
     * out-of-range index as not suppressed.
     */
    private boolean[] useInner;
    private boolean[] useLegend;

    /**
     * Creates new CategoryDataset
     */
    public CategoryDataset(TabulateData tabular, boolean isStacked) {
        locale = WebviewTranslation.getTranslation().getLocale();
        this.tabular = tabular;
        this.stacked = isStacked;
        decimals = new DefaultKeyedValues2D();
        // Builds all values, keys and the renderer right away, so the tabular must already hold
        // its final table and selections.
        prepareData();
    }

    /**
     * Create an empty category dataset
     *
     */
    public CategoryDataset() {
        // No tabular is set and prepareData does not run, so there are no values and the renderer,
        // axis and legend stay null.
        stacked = false;
        decimals = new DefaultKeyedValues2D();
        locale = WebviewTranslation.getTranslation().getLocale();
    }

    /**
     * Method getLength.
     *
     * @return int.
     */
    public int getLength() {
        // Same value as getNumberOfBars.
        return numberOfBars;
    }


    /**
     * Method prepareData.
     */
    private void prepareData() {

        /*
         * Ordering of the cells of the matrix, says nothing about how the object are ordered.
         * It is more for output purpose
         */
        tabular.getTable().sortCells();

        // Only one, two or three variables produce data; any other count leaves the dataset empty
        // with zero bars.
        if (tabular.getVariableCount() == 1) {
            createSingeVariableData();
        } else if (tabular.getVariableCount() == 2) {
            createTwoVariablesChart();

        } else if (tabular.getVariableCount() == 3) {
            createThreeVariablesChart();
        }
    }

    /**
     * This creates the three variable graphs.
     */
    private void createThreeVariablesChart() {
        Matrix table = tabular.getTable();
        // The cell map must exist before getCells runs, both here and inside suppressCells,
        // because both look cells up in it.
        hashCells();
        TabulateVariable outer, inner;
        // A boundary of 1 puts the first variable in the legend; otherwise the third variable is
        // the legend and the first two become outer and inner.
        if (table.getBoundary() == 1) {
            legend = table.getVariable(0);
            outer = table.getVariable(1);
            inner = table.getVariable(2);
        } else {
            legend = table.getVariable(2);
            outer = table.getVariable(0);
            inner = table.getVariable(1);
        }
        // Fills the suppression flags before the loops below consult them.
        suppressCells(inner, outer, legend);
        Category[] innerCategories = inner.getCategories();
        Category[] legendCategories = legend.getCategories();
        Category[] outerCategories = outer.getCategories();
        int legendLength = legendCategories.length;
        // Number of cells per outer category in the ordered list; for example 3 legend and 2 inner
        // categories give 6.
        int mappedLength = legendLength * innerCategories.length;
        // The list has inner outermost, legend next and outer innermost, so the cell for inner i,
        // legend j, outer k sits at index (i * legendLength + j) * outerLength + k.
        List<TabulateCell> orderedCells = getCells(table, outer, inner, legend,
                mappedLength,
                outerCategories, innerCategories, legendCategories);
        KeyToGroupMap map = new KeyToGroupMap("G1");
        ArrayList<Category> legends = new ArrayList<Category>();
        ArrayList<Category> subCategories = new ArrayList<Category>();
        Category firstCategory, innerCategory, legendCategory;
        String code;
        Number n;
        TabulateCell tabulateCell;
        // cellCounter is kept equal to the index of the current cell in orderedCells, so every
        // skipped block must still advance it; it starts at -1 because it is incremented before
        // each read.
        int cellCounter = -1;
        Comparables firstComparables = new Comparables();
        Comparables codeLabelComparables = new Comparables();
        CategoryCodeLabelComparator codeLabelComparator, firstComparator;
        for (int i = 0; i < innerCategories.length; i++) {
            if (isInnerCategorySuppressed(i)) {
                // Skips this inner category's whole block; 3 legend by 4 outer categories skip 12
                // cells.
                cellCounter += legendCategories.length * outerCategories.length;
            } else {
                innerCategory = innerCategories[i];
                for (int j = 0; j < legendCategories.length; j++) {
                    if (isLegendCategorySuppressed(j)) {
                        // Skips one legend row of outer cells.
                        cellCounter += outerCategories.length;
                    } else {
                        legendCategory = legendCategories[j];


                        // two legend categories with the same label are not necessarily the same,
                        // so the inner and legend codes are part of the key too

                        code = innerCategory.getCode() + "¤" + legendCategory.getCode();

                        // The series key is shared per legend label and combined code, so each
                        // inner and legend pair gets its own series even when legend labels
                        // repeat.
                        firstComparator = firstComparables.get(legendCategory.getLabel(), code);
                        if (firstComparator == null) {
                            throw new RuntimeException("firstComparator is null. Label: '" + legendCategory.getLabel() + "', code: '" + code + "'");
                        }
                        for (int k = 0; k < outerCategories.length; k++) {
                            // Advanced before the suppression check, so a suppressed outer
                            // category still uses up its slot.
                            cellCounter++;
                            firstCategory = outerCategories[k];
                            if (isOuterCategorySuppressed(k)) {

                            } else {
                                tabulateCell = orderedCells.get(cellCounter);
                                try {
                                    // An empty cell is stored as a null value, not as zero.
                                    n = new Double(tabulateCell.getCurrentValue());
                                } catch (EmptyCellException e) {

                                    n = null;
                                }
                                // Column keys are the outer categories, one shared comparator per
                                // label and code across all series.
                                codeLabelComparator = codeLabelComparables.get(firstCategory.getLabel(), firstCategory.getCode());

                                if (codeLabelComparator == null) {
                                    throw new RuntimeException("codeLabelComparator is null. Label: '" + firstCategory.getLabel() + "', code: '" + firstCategory.getCode() + "'");
                                }

                                // The decimal count goes under the same keys as the value, so
                                // getDecimalFormat can find it.
                                addDecimal(tabulateCell.getNumDecimals(), firstComparator, codeLabelComparator);
                                addValue(n, firstComparator, codeLabelComparator);
                            }
                        }
                        // Series are grouped by inner category index: each series of inner
                        // category i joins group G(i+1), which makes the renderer cluster those
                        // bars.
                        map.mapKeyToGroup(firstComparator, "G" + (i + 1));
                        // Legend categories repeat for every inner category, so only the first
                        // occurrence is kept.
                        addLegendLabel(legendCategory, legends);
                    }
                }
                // Only inner categories that were not skipped become sub-category labels on the
                // axis.
                subCategories.add(innerCategory);
            }
        }
        // Every slot, suppressed or not, has been counted, so the counter ends on the last index
        // of the list.
        assert cellCounter + 1 == orderedCells.size();
        // For 2 inner, 3 legend and 4 outer categories this gives 24; the stacked branch divides
        // it by 2 to 12.
        numberOfBars = cellCounter + 1;
        if (stacked) {
            numberOfBars = (cellCounter + 1) / innerCategories.length; // bars per inner category
            renderer = new GroupedStackedBarRenderer();
            ((GroupedStackedBarRenderer) renderer).setSeriesToGroupMap(map);


        } else {
            renderer = new GroupedBarRenderer();
            ((GroupedBarRenderer) renderer).setSeriesToGroupMap(map);
        }

        // The group margin shrinks with the number of domain slots: 2 inner by 4 outer categories
        // give 0.05 / 8 = 0.00625.
        if (renderer instanceof GroupedBarRenderer) {
            ((GroupedBarRenderer) renderer).setGroupMargin(0.05 * (1.0 / (innerCategories.length * outerCategories.length)));
        }

        // Values were already added directly, so number is just left as an empty list.
        number = new ArrayList<ArrayList<Double>>();
        subCategoryAxis = createSubCategoryAxis(outer, inner, subCategories);
        // Count of legend categories kept, used to size the legend label list.
        groupedRowCount = legends.size();
        storeLegendLabels(legends);
    } // createThreeVariablesChart

    /**
     * Stores the decimal count under the same row and column keys as the matching value;
     * getDecimalFormat reads it back with those keys.
     */
    public void addDecimal(int numDecimals, Comparable firstComparator, Comparable codeLabelComparator) {
        decimals.addValue(numDecimals, firstComparator, codeLabelComparator);
    }

    private void addLegendLabel(Category c, ArrayList<Category> labels) {
        // Uses Category equality, so equal categories are added once, in first-seen order.
        if (!labels.contains(c)) {
            labels.add(c);
        }
    }

    /**
     * Method storeLegendLabels.
     *
     * @param categories ArrayList.
     */
    private void storeLegendLabels(ArrayList<Category> categories) {
        // Labels are copied in order with no fallback to the category code, unlike the axis
        // labels.
        legendLabels = new ArrayList<String>(groupedRowCount);
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            legendLabels.add(category.getLabel());
        }
    }

    //map the suppresed stuff
    private void suppressCells(TabulateVariable inner, TabulateVariable outer, TabulateVariable legend) {
        // Without automatic suppression the flag arrays stay null and nothing is hidden.
        if (WebProperties.getInstance(false).suppressionAuto()) {
            Category[] innerCategories = inner.getCategories();
            Category[] legendCategories = legend.getCategories();
            Category[] outerCategories = outer.getCategories();
            useOuter = new boolean[outerCategories.length]; //this is on the outside parrt on the pillers
            useInner = new boolean[innerCategories.length];  //segaments down here
            useLegend = new boolean[legendCategories.length]; // legend
            // Uses the same ordering as createThreeVariablesChart, so the indexes i, j and k below
            // match the cell at cellcounter.
            List<TabulateCell> orderedCells = getCells(tabular.getTable(), outer, inner, legend,
                    legendCategories.length * innerCategories.length,
                    outerCategories, innerCategories, legendCategories);
            TabulateCell c;
            int cellcounter = 0;
            for (int i = 0; i < innerCategories.length; i++) {  //segments
                for (int j = 0; j < legendCategories.length; j++) {  //legend 
                    for (int k = 0; k < outerCategories.length; k++) {  //outer bar 
                        c = orderedCells.get(cellcounter);
                        Double v = null;
                        try {
                            // An EmptyCellException leaves v null and marks nothing, so a category
                            // ends up suppressed only if every one of its cells is empty.
                            v = new Double(c.getCurrentValue());
                        }
                        catch (EmptyCellException e) {

                        }
                        if (v != null) {
                            boolean[] useLegend = this.useLegend;
                            boolean[] useInner = this.useInner;
                            // Any value marks its outer, inner and legend categories as used; a
                            // flag is only ever set to true.
                            useOuter[k] = true;
                            useInner[i] = true;
                            useLegend[j] = true;
                        }
                        cellcounter++;
                    }
                }
            }
        }
    }

    /**
     * Method getSubCategoryAxis.
     *
     * @return SubCategoryAxis.
     */
    public SubCategoryAxis getSubCategoryAxis() {
        return subCategoryAxis;
    }

    /**
     * Method getLegend.
     *
     * @return ArrayList.
     */
    public ArrayList<String> getLegend() {
        return legendLabels;
    }

    /**
     * Method getGroupedRowCount.
     *
     * @return int.
     */
    public int getGroupedRowCount() {
        return groupedRowCount;
    }

    /**
     * Method createSubCategoryAxis.
     *
     * @param first Variable.
     * @param second Variable.
     * @param categories ArrayList.
     *
     * @return SubCategoryAxis.
     */
    private SubCategoryAxis createSubCategoryAxis(TabulateVariable first,
                                                  TabulateVariable second,
                                                  ArrayList<Category> categories) {
        // The axis title has the form "outer / inner" and falls back to variable names when labels
        // are empty.
        String firstLabel = first.getLabel();
        if (firstLabel == null || firstLabel.length() == 0) {
            firstLabel = first.getName();
        }
        String secondLabel = second.getLabel();
        if (secondLabel == null || secondLabel.length() == 0) {
            secondLabel = second.getName();
        }
        SubCategoryAxis domainAxis = new RotatingSubCategoryAxis(firstLabel + " / " + secondLabel);
        // The margin scales with the number of sub-category labels; 4 labels give 0.05 / 4 =
        // 0.0125.
        domainAxis.setCategoryMargin(0.05 * (1.0 / categories.size()));
        String label;
        for (Category category : categories) {
            label = category.getLabel();
            // A missing label falls back to the category code.
            if (label == null || label.length() == 0) {
                label = category.getCode();
            }
            domainAxis.addSubCategory(label);
        }
        return domainAxis;
    }

    /**
     * This is used to order the cells of the table in a way that makes them usable
     */
    private List<TabulateCell> getCells(Matrix table,
                                        TabulateVariable first,
                                        TabulateVariable second,
                                        TabulateVariable legend,
                                        int mappedLength,
                                        Category[] firstCategories,
                                        Category[] secondCategories,
                                        Category[] legendCategories) {
        // Positions of the three variables in getAllVariables, used as slots in the codes key.
        int firstOrder = getOrder(table, first);
        int secondOrder = getOrder(table, second);
        int legendOrder = getOrder(table, legend);
        String codes[];
        List<TabulateCell> orderedCells = new ArrayList<TabulateCell>(mappedLength * firstCategories.length);
        codes = new String[table.getAllVariables().length];
        // Layer variables keep their selected category's code in every key, so only cells of the
        // current layer selection are picked.
        applyCodesInLayers(table, codes);
        // The loop nesting sets the order: second outermost, legend next, first innermost, so the
        // first variable varies fastest.
        for (Category secondCategory : secondCategories) {
            codes[secondOrder] = secondCategory.getCode();
            for (Category legendCategory : legendCategories) {
                codes[legendOrder] = legendCategory.getCode();
                for (Category aFirstCategories : firstCategories) {
                    codes[firstOrder] = aFirstCategories.getCode();
                    // The key is joined exactly as in hashCells, which the lookup needs to find
                    // the cell.
                    TabulateCell cell = cells.get(getCodesAsString(codes));
                    assert cell != null;
                    orderedCells.add(cell);
                }
            }
        }
        return orderedCells;
    }

    /**
     * Method applyCodesInLayers.
     *
     * @param table Matrix.
     * @param codes String[].
     */
    private void applyCodesInLayers(Matrix table,
                                    String[] codes) {
        TabulateVariable variable;
        int length = table.getOrderOfVars().length;
        for (int i = 0; i < length; i++) {
            // Only positions from getBoundary2 onward are filled as layer variables; the earlier
            // positions are set by the caller's loops.
            if (i >= table.getBoundary2()) {
                variable = table.getVariable(i);
                // Each layer variable puts the code of its selected category into its own slot.
                codes[getOrder(table, variable)] = variable.getCategories()[variable.getSelectedCategory()].getCode();
            }
        }
    }

    /**
     * Method getOrder.
     *
     * @param table Matrix.
     * @param variable Variable.
     *
     * @return int.
     */
    private int getOrder(Matrix table,
                         TabulateVariable variable) {
        TabulateVariable[] variables = table.getAllVariables();
        TabulateVariable tabulateVariable;
        for (int i = 0; i < variables.length; i++) {
            tabulateVariable = variables[i];
            // Matches by variable code, not by identity; -1 is returned when no variable has that
            // code.
            if (tabulateVariable.getCode().equals(variable.getCode())) return i;
        }
        return -1;
    }

    /**
     * Method createTwoVariablesChart.
     */
    private void createTwoVariablesChart() {
        // When a measure without standard deviation is selected the first two variables are
        // swapped for reading, and the second call at the end swaps them back.
        swapVariables();
        Matrix table = tabular.getTable();
        TabulateVariable yVariable, xVariable;
        // By default the first variable gives the series (y) and the second the domain categories
        // (x); row percentages reverse this.
        yVariable = table.getVariable(0);
        xVariable = table.getVariable(1);
        if (isRowPercentage()) {
            yVariable = table.getVariable(1);
            xVariable = table.getVariable(0);
        }
        int lengthX = xVariable.getCategories().length;
        int lengthY = yVariable.getCategories().length;
        number = new ArrayList<ArrayList<Double>>();
        prefdecimals = new ArrayList<ArrayList<Integer>>();
        List<TabulateCell> cells = table.getCells();
        if (isRowPercentage()) {
            // Row-percentage cells are reordered into the series-by-category order the loop below
            // reads.
            cells = sortCellsForRowPercentage(cells, lengthX, lengthY);
        }
        ArrayList<CategoryCodeLabelComparator> labelsY = new ArrayList<CategoryCodeLabelComparator>();
        ArrayList<CategoryCodeLabelComparator> labelsX = new ArrayList<CategoryCodeLabelComparator>();
        legendLabels = new ArrayList<String>(lengthY);
        // counter tracks the current cell index in reading order, starting at -1 because it is
        // incremented before use.
        int counter = -1;
        ArrayList<Integer> dec;
        for (int i = 0; i < lengthY; i++) { // segaments
            if (table.isRowSuppressed(i)) {
                // A suppressed row skips its whole run of lengthX cells.
                counter += lengthX;
            } else {
                ArrayList<Double> doubles = new ArrayList<Double>();
                dec = new ArrayList<Integer>();
                for (int j = 0; j < lengthX; j++) {  //legen
                    // Incremented before the column check, so a suppressed column still uses up
                    // its cell.
                    counter++;
                    if (table.isColumnSuppressed(j)) {

                    } else {
                        try {
                            TabulateCell tabulateCell = cells.get(counter);
                            dec.add(new Integer(tabulateCell.getNumDecimals()));
                            doubles.add(new Double(tabulateCell.getCurrentValue()));
                        }
                        catch (EmptyCellException e) {
                            // An empty cell is charted as zero.
                            doubles.add(new Double(0));
                        }
                        Category category = (Category) xVariable.getCategories()[j];
                        // One label per kept column is appended on every kept row; addValues reads
                        // only the first entries, which match because suppressed columns are the
                        // same for each row.
                        labelsX.add(new CategoryCodeLabelComparator(category.getLabel(), category.getCode()));
                    }
                }
                number.add(doubles);
                prefdecimals.add(dec);
                Category category = (Category) yVariable.getCategories()[i];

                String label = category.getLabel();

                // The series label has no fallback to the category code.
                legendLabels.add(label);
                labelsY.add(new CategoryCodeLabelComparator(label, category.getCode()));
            }
        }
        // The second swap restores the variable order changed at the start.
        swapVariables();
        if (stacked) {
            // Stacked charts count one bar per x category, suppressed or not; otherwise the last
            // counter value is used, so 3 rows by 4 columns give 11.
            numberOfBars = lengthX;
        } else {
            numberOfBars = counter;
        }

        // Writes number row by row, rows keyed by labelsY and columns by labelsX.
        addValues(labelsY, labelsX);
    }

    private boolean isRowPercentage() {
        Parameters param = Parameters.get();
        // Row percentages are selected through the request parameters' tabular content type,
        // compared ignoring case.
        return "row".equalsIgnoreCase(param.getTabularContentType());
    }

    /**
     * This sorts the list of cells for the tabular into a order used in stacked bar charts
     *
     * @param cells The unordered cells of the table.  Ordered in row major order
     * @param length1 The length of the axis used for the rows
     * @param length2 The length of the axis used for the columns
     * @return List of TabulateCells in the Order needed for the stacked bar chart
     */
    private List<TabulateCell> sortCellsForRowPercentage(List<TabulateCell> cells, int length1, int length2) {
        List<TabulateCell> tmpCells = new ArrayList<TabulateCell>(cells.size());
        List<List<TabulateCell>> parts = new ArrayList<List<TabulateCell>>(length1);
        // Splits the list into length1 runs of length2 cells; the list needs at least length1 *
        // length2 cells or subList throws.
        for (int i = 0; i < length1; i++) {
            int start = i * length2;
            int end = start + length2;
            parts.add(cells.subList(start, end));
        }
        // Takes element n of every run in turn, transposing the layout: runs [c0,c1,c2] and
        // [c3,c4,c5] give c0,c3,c1,c4,c2,c5.
        for (int n = 0; n < length2; n++) {
            for (List<TabulateCell> someCells : parts) {
                tmpCells.add(someCells.get(n));
            }
        }

        return tmpCells;
    }

    /**
     * Method createSingeVariableData.
     */
    private void createSingeVariableData() {
        TabulateVariable variable = tabular.getTable().getVariable(0);
        // Valid categories drive both the labels and the cell reads, and category index i must
        // match cell index i.
        Category[] categories = variable.getValidCategories();
        number = new ArrayList<ArrayList<Double>>();
        prefdecimals = new ArrayList<ArrayList<Integer>>();
        ArrayList<CategoryCodeLabelComparator> labelsX = addDomainAxisLabels(categories);
        // One bar per non-suppressed category.
        numberOfBars = labelsX.size();
        // The content type is set to RAW around distributeCells and restored right after, so the
        // cells are read under RAW and the table returns to its previous type.
        int oldContentType = getMicroContentType();
        distributeCells(categories);
        resetMicroContentType(oldContentType);
        ArrayList<CategoryCodeLabelComparator> labelsY = new ArrayList<CategoryCodeLabelComparator>();
        // A single series with an empty label and code holds all bars.
        labelsY.add(new CategoryCodeLabelComparator("", ""));
        addValues(labelsY, labelsX);
    }

    /**
     * Method addDomainAxisLabels.
     *
     * @param categories Category[].
     *
     * @return ArrayList.
     */
    private ArrayList<CategoryCodeLabelComparator> addDomainAxisLabels(Category[] categories) {
        ArrayList<CategoryCodeLabelComparator> labels = new ArrayList<CategoryCodeLabelComparator>();
        String label;
        Matrix m = tabular.getTable();
        for (int i = 0; i < categories.length; i++) {
            // Suppression is checked by the same row index distributeCells uses, so labels and
            // values stay aligned.
            if (m.isRowSuppressed(i)) {
            } else {
                label = categories[i].getLabel();
                if (label == null || label.length() == 0) {
                    label = categories[i].getCode();
                }
                labels.add(new CategoryCodeLabelComparator(label, categories[i].getCode()));
            }
        }
        return labels;
    }

    /**
     * Method distributeCells.
     *
     * @param categories Category[].
     */
    private void distributeCells(Category[] categories) {
        Matrix m = tabular.getTable();
        List cells = m.getCells();
        ArrayList<Double> numbers = new ArrayList<Double>();
        ArrayList<Integer> decimals = new ArrayList<Integer>();
        TabulateCell tabulateCell;
        for (int i = 0; i < categories.length; i++) {
            if (m.isRowSuppressed(i)) {
            } else {
                try {
                    // Cell i is taken as the cell of category i.
                    tabulateCell = (TabulateCell) cells.get(i);
                    decimals.add(new Integer(tabulateCell.getNumDecimals()));
                    numbers.add(new Double(tabulateCell.getCurrentValue()));
                }
                catch (EmptyCellException e) {
                    // An empty cell is charted as zero.
                    numbers.add(new Double(0));
                }
            }
        }
        numbers.trimToSize();
        // Replaces number with a single row holding every kept value.
        number = new ArrayList<ArrayList<Double>>();
        number.add(numbers);
    }

    /**
     * Method getMicroContentType.
     *
     * @return int.
     */
    private int getMicroContentType() {
        // Returns -1 when measures are used, meaning nothing was changed; otherwise the current
        // type, switching the table to RAW if it is not already.
        int oldContentType = -1;
        if (!tabular.usesMeasures()) {
            oldContentType = tabular.getTable().getContentType();
            if (oldContentType != ContentType.RAW) {
                tabular.getTable().setContentType(ContentType.RAW);
            }
        }
        return oldContentType;
    }

    /**
     * Method resetMicroContentType.
     *
     * @param oldContentType int.
     */
    private void resetMicroContentType(int oldContentType) {
        // Undoes only what getMicroContentType changed: nothing with measures or when the type was
        // already RAW.
        if (!tabular.usesMeasures()) {
            if (oldContentType != ContentType.RAW) {
                tabular.getTable().setContentType(oldContentType);
            }
        }
    }

    /**
     * Method addValues.
     *
     * @param labelsY ArrayList.
     * @param labelsX ArrayList.
     */
    private void addValues(ArrayList<CategoryCodeLabelComparator> labelsY, ArrayList<CategoryCodeLabelComparator> labelsX) {
        for (int r = 0; r < number.size(); r++) {
            // Row r of number becomes series labelsY[r], so labelsY needs at least as many entries
            // as number has rows.
            Comparable rowKey = labelsY.get(r);
            ArrayList<Double> numbers = number.get(r);
            ArrayList<Integer> decimals = null;
            try {
                // The single-variable path leaves prefdecimals empty, so this throws and every
                // value gets 0 decimals.
                decimals = prefdecimals.get(r);
            } catch (IndexOutOfBoundsException iob) {
                // this vector is only used for two variable tabulations
                decimals = null;
            }
            Comparable columnKey;
            for (int c = 0; c < numbers.size(); c++) {
                columnKey = labelsX.get(c);
                int numberOfDecimals = (decimals != null) ? decimals.get(c).intValue() : 0;
                this.addValue(numbers.get(c), rowKey, columnKey);
                this.addDecimal(numberOfDecimals, rowKey, columnKey);
            }
        }
    }

    /**
     * Method swapVariables.
     */
    private void swapVariables() {
        if (tabular.usesMeasures()) {//only make the swap if necessary
            MeasureVariable variable = (MeasureVariable) tabular.getTable().getMeasureList().get(tabular.getTable().getSelectedMeasure());
            // The swap applies only when the selected measure has no standard deviation.
            if (!variable.getHasStdDev()) {
                // Swaps the first two entries of the order array in place and marks the tabulation
                // changed; calling this twice restores the original order.
                int[] order = tabular.getTable().getOrderOfVars();
                int tmp = order[0];//first swap the order of the varaibles
                order[0] = order[1];
                order[1] = tmp;
                tabular.changed();
            }
        }
    }

    /**
     * Method hashCells.
     */
    protected void hashCells() {
        Matrix table = tabular.getTable();
        tabular.changed();
        cells = new Hashtable<String, TabulateCell>();
        TabulateCell cell;
        String[] codes;
        List<TabulateCell> tabCells = table.getCells();
        // A later cell with the same joined codes replaces an earlier one.
        for (TabulateCell tabCell : tabCells) {
            cell = tabCell;
            codes = cell.getCodes();
            cells.put(getCodesAsString(codes), cell);
        }
    }

    /**
     * Method getCodesAsString.
     *
     * @param codes String[].
     *
     * @return String.
     */
    private String getCodesAsString(String[] codes) {
        StringBuffer key = new StringBuffer();
        for (int j = 0; j < codes.length; j++) {
            // Joins codes with commas, so {"a","b","c"} becomes "a,b,c"; a null code is written as
            // "null".
            if (j > 0) key.append(",");
            key.append(codes[j]);
        }
        return key.toString();
    }

    /**
     * Method generateURL.
     *
     * @param dataset CategoryDataset.
     * @param series int.
     * @param category int.
     *
     * @return String.
     */
    public String generateURL(org.jfree.data.category.CategoryDataset dataset,
                              int series,
                              int category) {
        // chart items carry no links
        return null;
    }

    /**
     * Method getGroupedRenderer.
     *
     * @return BarRenderer.
     */
    public BarRenderer getGroupedRenderer() {
        return renderer;
    }

    /**
     * Method getLeftLabelWidht.
     *
     * @return int.
     */
    public int getLeftLabelWidht() {
        return 0;
    }

    /**
     * Method getBottomLabelHeight.
     *
     * @return int.
     */
    public int getBottomLabelHeight() {
        return 0;
    }

    /**
     * Method getLegendWidth.
     * Used when creating 3 Variable charts
     *
     * @param font Font.
     *
     * @return int.
     */
    public int getLegendWidth(Font font) {
        // Returns the width of the widest legend label in the given font, or 0 when no labels were
        // stored.
        if (legendLabels == null) return 0;
        int width = 0;
        ChartFontTools cft = new ChartFontTools(font);
        String legendLabel;
        for (String legendLabel1 : legendLabels) {
            legendLabel = legendLabel1;
            width = Math.max(width, cft.getStringWidth(legendLabel));
        }
        return width;
    }

    /**
     * Method getDecimalFormat.
     *
     * @param rowKey Comparable.
     * @param columnKey  Comparable.
     *
     * @return DecimalFormat.
     */
    public DecimalFormat getDecimalFormat(Comparable rowKey, Comparable columnKey) {
        // Reads the decimal count that addDecimal stored under these keys, so the keys must be
        // ones used when adding values.
        return getDecimalFormat(decimals.getValue(rowKey, columnKey).intValue());
    }

    /**
     * Method getDecimalFormat.
     *
     * @param number int.
     *
     * @return DecimalFormat.
     */
    private DecimalFormat getDecimalFormat(int number) {
        // Formats are cached per decimal count, so repeated lookups reuse one instance.
        if (decimalStorage.containsKey(number)) {
            return decimalStorage.get(number);
        } else {
            // Builds a grouping pattern with the requested fraction digits: 0 gives "#,##0" and 2
            // gives "#,##0.00"; a negative count acts like 0.
            StringBuilder s = new StringBuilder("#,##0");
            for (int i = 0; i < number; i++) {
                if (i == 0) s.append(".");
                s.append("0");
            }
            DecimalFormat decimalFormat = HTMLUtils.getDecimalFormat(locale, s.toString());
            decimalStorage.put(number, decimalFormat);
            return decimalFormat;
        }
    }

    /**
     * Method getNumberOfBars.
     *
     * @return int.
     */
    public int getNumberOfBars() {
        return numberOfBars;
    }

    /**
     * Method isOuterCategorySuppressed.
     *
     * @param index int.
     *
     * @return boolean.
     */
    private boolean isOuterCategorySuppressed(int index) {
        // Not suppressed when no flags exist or the index is past them.
        if (useOuter != null && useOuter.length > index) {
            return !useOuter[index];
        } else
            return false;
    }

    /**
     * Method isInnerCategorySuppressed.
     *
     * @param index int.
     *
     * @return boolean.
     */
    private boolean isInnerCategorySuppressed(int index) {
        if (useInner != null && useInner.length > index) {
            return !useInner[index];
        } else
            return false;
    }

    /**
     * Method isLegendCategorySuppressed.
     *
     * @param index int.
     *
     * @return boolean.
     */
    private boolean isLegendCategorySuppressed(int index) {
        if (useLegend != null && useLegend.length > index) {
            return !useLegend[index];
        } else
            return false;
    }

}
