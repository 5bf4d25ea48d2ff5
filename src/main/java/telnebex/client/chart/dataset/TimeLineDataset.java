/*
 * Turns a tabulated table into a line-chart category dataset. Its columns are the time variable's
 * categories at the lowest visible level, and its rows are the combinations of categories of the
 * other non-layer variables. getDataset resets all state, splits those variables into time and
 * non-time, hashes the unsuppressed cells by their joined codes and fixes the layer variables'
 * codes. handleNonTimeVariable and addAllVariablesToDataset then recurse over the non-time
 * variables to fill a code array, and at each full combination handleTimeVariable looks up one
 * cell per time column. The legend labels collected along the way feed getWidthOfLegendLabel and
 * getItems, so getDataset must run before either of them.
 */
package telnebex.client.chart.dataset;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.EmptyCellException;
import telnebex.client.app.explorer.data.GroupingTabulateCategory;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateCell;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.client.chart.CategoryCodeLabelComparator;
import telnebex.client.chart.tools.ChartFontTools;
import telnebex.webclient.common.WebProperties;

import org.jfree.data.category.DefaultCategoryDataset;

/**
 *
 *  TimeLineDataset.
 *
 */
public class TimeLineDataset {
    private TabulateData data;
    private Map<String, TabulateCell> cells;
    private List<String> legendLabels = new ArrayList<String>();
    private Comparables rowKeys;
    private Comparables columnKeys;
    /**
     * Counts complete category combinations in visiting order and is checked against the table's
     * row suppression.
     */
    private int currentRow = 0;
    private CategoryDataset categoryDataset;
    private TabulateVariable timeVariable;
    private List<TabulateVariable> nonTimeVariables;

    public TimeLineDataset(TabulateData data) {
        this.data = data;
    }

    public DefaultCategoryDataset getDataset() {
        categoryDataset = new CategoryDataset();
        currentRow = 0;
        legendLabels.clear();
        columnKeys = new Comparables();
        rowKeys = new Comparables();
        nonTimeVariables = new LinkedList<TabulateVariable>();
        Matrix table = data.getTable();

        // Only variables before boundary2 are split here; those from boundary2 on are layers. If
        // more than one variable has the time type, the last one wins.
        for (int i = 0; i < table.getBoundary2(); i++) {
            TabulateVariable current = table.getVariable(i);
            // type 1 marks the time variable
            if (current.getType() == TabulateVariable.TIME) {
                timeVariable = current;
            } else {
                nonTimeVariables.add(current);
            }
        }

        hashCells();
        // labels is indexed by position among the non-time variables, while categoryCodes is
        // indexed by position in the table's full variable list.
        String[] labels = new String[nonTimeVariables.size()];
        String[] categoryCodes = applyCodesInLayers(table);
        Map<String, Integer> orderOfVariables = getOrderOfVariables(table);
        addAllVariablesToDataset(categoryCodes, labels, orderOfVariables, 0);

        return categoryDataset;
    }

    private void addAllVariablesToDataset(String[] categoryCodes, String[] labels, Map<String, Integer> orderOfVariables, int currentNonTimeVariable) {
        // Once every non-time variable has a category chosen, the code array describes one row,
        // and the time columns are added for it.
        if (currentNonTimeVariable < nonTimeVariables.size() && nonTimeVariables.size() != 0) {
            handleNonTimeVariable(categoryCodes, labels, orderOfVariables, currentNonTimeVariable);
        } else {
            Matrix table = data.getTable();
            if (!table.isRowSuppressed(currentRow)) {
                handleTimeVariable(categoryCodes, labels, orderOfVariables);
            }
            // The counter also advances for suppressed rows, so it stays aligned with the table's
            // row indices.
            currentRow++;
        }
    }

    private void handleTimeVariable(String[] categoryCodes, String[] labels, Map<String, Integer> orderOfVariables) {
        List<TabulateCategory> timeCategories = getCategoriesFromTimeVariable();
        // Requires that a time variable was found. Its slot in categoryCodes is overwritten for
        // each column below.
        int timeOrder = orderOfVariables.get(timeVariable.getCode()).intValue();

        // When there are non-time variables, the row key stays null here and is built from the new
        // legend label at the first unsuppressed column.
        CategoryCodeLabelComparator rowKey = storeLegendLabelAndGetRowKey(labels);
        String label = getCurrentLegendLabel();

        Matrix table = data.getTable();
        for (int i = 0; i < timeCategories.size(); i++) {
            // Suppression is checked by position i within the filtered, possibly sorted, time
            // category list.
            if (!table.isColumnSuppressed(i)) {
                Category timeCategory = timeCategories.get(i);
                categoryCodes[timeOrder] = timeCategory.getCode();
                // The key is built the same way as in hashCells, so it matches the cell whose
                // codes equal the current combination.
                String key = getCodesAsString(categoryCodes);
                TabulateCell cell =  cells.get(key);
                Double number;
                try {
                    number = cell.getCurrentValue();
                } catch (EmptyCellException e) {
                    // An empty cell is added as a null value.
                    number = null;
                }
                CategoryCodeLabelComparator colKey = columnKeys.get(timeCategory.getLabel(), timeCategory.getCode());
                // Example: the labels Men and Oslo give the legend label "Men, Oslo", and the row
                // key pairs that label with the first column's cell key.
                if (rowKey == null)
                    rowKey = rowKeys.get(label, key);

                categoryDataset.addValue(number, rowKey, colKey);
                categoryDataset.addDecimal(cell.getNumDecimals(), rowKey, colKey);
            }
        }
    }

    private List<TabulateCategory> getCategoriesFromTimeVariable() {
        // Only categories on this one level become columns. If no non-grouping category is
        // showing, the level is -1.
        int lowestVisibleLevel = getLowestVisibleLevelOfTimeVariable();
        List<Category> tempTimeCategories = new ArrayList<Category>(Arrays.asList(timeVariable.getCategories()));
        List<TabulateCategory> timeCategories = new ArrayList<TabulateCategory>();

        for (Category cat : tempTimeCategories) {
            if (cat.getLevel() == lowestVisibleLevel)
                timeCategories.add((TabulateCategory)cat);
        }
        sortTimeVariableCategories(timeCategories);
        return timeCategories;
    }

    public int getLowestVisibleLevelOfTimeVariable() {
        int level = -1;
        Category[] cats = timeVariable.getCategories();
        for (Category cat1 : cats) {
            TabulateCategory cat = (TabulateCategory) cat1;
            // Grouping categories and hidden ones are ignored, and the highest level number among
            // the rest is kept.
            if (!(cat instanceof GroupingTabulateCategory) && cat.getIsShowing())
                level = Math.max(level, timeVariable.getCategoryLevel(cat.getCode()));
        }
        return level;
    }

    private void sortTimeVariableCategories(List<TabulateCategory> timeCategories) {
        // When the property is on, TabulateCategory's natural ordering is used; otherwise the
        // variable's own category order is kept.
        if (WebProperties.getInstance(false).shouldTimeVariableCategoriesBeSorted())
            Collections.sort(timeCategories);
    }

    private CategoryCodeLabelComparator storeLegendLabelAndGetRowKey(String[] labels) {
            CategoryCodeLabelComparator rowKey = null;

            // Without non-time variables there is a single row keyed "Time", and no legend label
            // is stored.
            if (nonTimeVariables.size() == 0)
                rowKey = rowKeys.get("Time", "Time");
            else {
                String label = createTitle(labels);
                legendLabels.add(label);
            }

            return rowKey;
        }

    private String getCurrentLegendLabel() {
        String label;
        if (legendLabels.size() > 0) {
            label = legendLabels.get(legendLabels.size() - 1);
        } else {
            label = "";
        }
        return label;
    }

    private void handleNonTimeVariable(String[] categoryCodes, String[] labels, Map<String, Integer> orderOfVariables, int currentNonTimeVariable) {
        TabulateVariable currentVariable = nonTimeVariables.get(currentNonTimeVariable);
        int currentVariableIndex = orderOfVariables.get(currentVariable.getCode()).intValue();
        Category[] categories = currentVariable.getCategories();
        for (Category category : categories) {
            String label = category.getLabel();
            String categoryCode = category.getCode();

            // Both slots are overwritten on each iteration, so nothing needs resetting when the
            // recursion returns.
            labels[currentNonTimeVariable] = label;
            categoryCodes[currentVariableIndex] = categoryCode;
            // Passing the next index down and restoring it afterwards lets the loop continue with
            // the same variable. Example: variables with 2 and 3 categories produce 6 rows in
            // nested order.
            currentNonTimeVariable++;
            addAllVariablesToDataset(categoryCodes, labels, orderOfVariables, currentNonTimeVariable);
            currentNonTimeVariable--;
        }
    }

    private String createTitle(String[] labels) {
        StringBuilder titleString = new StringBuilder();
        boolean first = true;
        for (String title : labels) {
            if (!first)
                titleString.append(", ");
            titleString.append(title);
            first = false;
        }
        return titleString.toString();
    }

    /**
     * Maps each variable code to its index in getAllVariables, or to -1 if the code is not found
     * there.
     */
    private Map<String, Integer> getOrderOfVariables(Matrix table) {
        int length = table.getAllVariables().length;
        Map<String, Integer> orders = new Hashtable<String, Integer>(length);

        for (int i = 0; i < length; i++) {
            TabulateVariable current = table.getVariable(i);
            int order = getPositionOfVariable(table, current);
            orders.put(current.getCode(), order);
        }
        return orders;
    }

    private String[] applyCodesInLayers(Matrix table) {
        int length = table.getOrderOfVars().length;
        String[] codes = new String[length];
        for (int i = 0; i < length; i++) {
            // Positions from boundary2 on hold layer variables, fixed to their selected category.
            // The other slots are filled during the recursion.
            if (i >= table.getBoundary2()) {
                TabulateVariable variable = table.getVariable(i);
                codes[getPositionOfVariable(table, variable)] = variable.getCategories()[variable.getSelectedCategory()].getCode();
            }
        }
        return codes;
    }

    private int getPositionOfVariable(Matrix table, TabulateVariable variable) {
        TabulateVariable[] variables = table.getAllVariables();
        for (int i = 0; i < variables.length; i++) {
            TabulateVariable tabulateVariable = variables[i];
            if (tabulateVariable.getCode().equals(variable.getCode())) {
                return i;
            }
        }
        return -1;
    }

    protected void hashCells() {
        Matrix table = data.getTable();
        // data.changed() runs before the cells are read. Cells in suppressed rows are left out of
        // the map.
        data.changed();
        List<TabulateCell> tabCells = table.getCells();
        cells = new Hashtable<String, TabulateCell>(tabCells.size());
        for (int i = 0; i < tabCells.size(); i++) {
            if (!table.isCellInSuppressedRow(i))  {
                TabulateCell cell = tabCells.get(i);
                String[] codes = cell.getCodes();
                cells.put(getCodesAsString(codes), cell);
            }
        }
    }

    /**
     * Example: the codes {"A", "2001"} give the key "A,2001".
     */
    private String getCodesAsString(String[] codes) {
        StringBuffer key = new StringBuffer();
        for (int j = 0; j < codes.length; j++) {
            if (j > 0) {
                key.append(',');
            }
            key.append(codes[j]);
        }
        return key.toString();
    }

    /**
     * Each legend column adds a fixed 20 plus its widest label, with 4 between adjacent columns.
     * Example: 25 labels make 2 columns, giving 44 plus the two widest label widths.
     */
    public int getWidthOfLegendLabel(Font font) {
        int columns = calculateNumberOfColumns();
        int width = 0;

        width += columns * 20;
        width += (columns - 1) * 4;

        ChartFontTools cft = new ChartFontTools(font);
        for (int i = 0; i < columns; i++) {
            width += findLongestLabelForColumn(i, cft);
        }
        return width;
    }

    // legend holds 19 labels per column
    private int calculateNumberOfColumns() {
        // Rounds size/19 up: 38 labels give 2 columns, and 39 give 3.
        double divident = legendLabels.size() / 19.0;
        double v = Math.floor(divident);
        int columns;

        if (v < divident)
            columns = (int)v + 1;
        else
            columns = (int)v;
        return columns;
    }

    private int findLongestLabelForColumn(int columnIndex, ChartFontTools cft) {
        // Column c covers labels 19c through 19c+18, cut off at the end of the list. The column
        // count comes from calculateNumberOfColumns, so no column is empty.
        int length = Integer.MIN_VALUE;
        int fromIndex = columnIndex * 19;
        int toIndex = fromIndex + 19;
        if (toIndex > legendLabels.size())
            toIndex = legendLabels.size();

        for (int k = fromIndex; k < toIndex; k++) {
            String s = legendLabels.get(k);
            length = Math.max(length, cft.getStringWidth(s));
        }
        return length;
    }

    /**
     * Returns the live list, which the next getDataset call clears and refills.
     */
    public List<String> getItems() {
        return legendLabels;
    }
}
