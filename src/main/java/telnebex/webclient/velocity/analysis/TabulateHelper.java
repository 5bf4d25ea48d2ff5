package telnebex.webclient.velocity.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.ContentType;
import telnebex.client.app.explorer.data.GroupingTabulateCategory;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateCell;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.utils.SubsetRangeCalculator;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TabulateHelper {

    private List errors;

    protected Log log = LogFactory.getLog(getClass());

    /**
     * The tabulation data whose table is prepared
     */
    protected TabulateData data;

    /**
     * A utility Method. Sorts the categories of a Matrix according to
     * their position in the category hierarchy. The variables should have a
     * rootCategory for the hierarchy to display.
     *
     * @param table The matrix
     */
    protected void sortCategoriesByHierarchy(Matrix table) {
        for (int i = 0; i < table.getOrderOfVars().length; i++) {
            TabulateVariable variable = table.getVariable(i);

            // Save the selected slice category code if it's a layer variable
            String selectedSlice = null;
            // Only layer variables, those at index boundary2 or above, keep a slice. The selection
            // is saved by code and set again after setCategories, so it survives the category
            // array being rebuilt in a different order.
            if (i >= table.getBoundary2()) {
                try {
                    // May throw when nothing is selected; selectedSlice then stays null and no
                    // selection is restored.
                    selectedSlice = variable.getSelectedCatCode();
                } catch (Exception e) {
                    // Variable has no selected category
                }
            }

            // The hierarchy is walked first and the grouping categories are added after it, so
            // grouped categories always end up after every hierarchy category.
            List<TabulateCategory> toshow = new LinkedList<>();

            // Collect the categories in hierarchy order
            traverseVariable(variable.getRootCategory(), variable, toshow);

            // And now add the grouped categories
            List list = variable.getGroupingCategories();
            // A grouping category is kept only if it is showing and the variable also contains its
            // code.
            for (Object aList : list) {
                GroupingTabulateCategory cat = (GroupingTabulateCategory) aList;
                if (cat.getIsShowing()) {
                    if (variable.contains(cat.getCode())) {
                        toshow.add(cat);
                    }
                }
            }

            variable.setCategories(toshow.toArray(new Category[toshow.size()]));

            // If it was a layer variable set the selected slice back
            if (selectedSlice != null) {
                variable.setSelectedCategory(selectedSlice);
            }

        }
    }

    /**
     * Walks depth-first with each parent before its children and keeps only categories the
     * variable contains. A category whose children() is null counts as a leaf.
     */
    private void traverseVariable(TabulateCategory cat, TabulateVariable variable, List<TabulateCategory> toshow) {
        // Apply order to the selected categories
        if (variable.contains(cat.getCode())) {
            toshow.add(cat);
        }

        Enumeration enumer = cat.children();
        if (enumer != null) {
            while (enumer.hasMoreElements()) {
                TabulateCategory element = (TabulateCategory) enumer.nextElement();
                traverseVariable(element, variable, toshow);
            }
        }
    }

    /**
     * A utility Method. Sorts the cells categories of a Matrix according to
     * the request, the categories must be sorted by hierarchy.
     *
     * @param request The analysis request with the sort informations
     * @param data    The data that contains the table
     */
    protected void sortCellsByNumber(HttpServletRequest request, TabulateData data) {
        Matrix table = data.getTable();
        // For descent or ascent
        String order = null;
        // Whether a row or a column is sorted
        String strSort = null;

        strSort = request.getParameter("sort");

        // Without a sort parameter the method returns before any sorting, including the cell sort
        // at the end.
        if (strSort == null) {
            return;
        }
        order = request.getParameter("order");
        // A missing order means ascending; any value other than exactly "desc" is also ascending.
        if (order == null) {
            order = "asc";
        }
        boolean descend = false;
        if (order.equals("desc")) {
            descend = true;
        }
        // The cells are sorted before the row or column is resorted, and again at the end after
        // data.changed().
        table.setCellsNeedsSorting(true);
        table.sortCells();

        // Now resort the row/col according to the selected measure
        if (strSort.equals("row")) {
            // An IllegalStateException returns at once and skips the final data.changed() and
            // sortCells(). Any other exception is printed, and the final resort still runs.
            try {
                int row = Parameters.get().getSortby();
                String rowCode = Parameters.get().getSortbyCode();
                // Three cases. A single variable without measures is a frequency table, where the
                // sort index selects a measure kind (0 to 4). A single variable whose selected
                // measure has a standard deviation is a break table, sorted by a measure name.
                // Anything else sorts a row index.
                if (!data.usesMeasures() && data.getVariableCount() == 1) {
                    sortFrequencyTableForRow(table, row, descend, data);
                } else if (data.usesMeasures() && data.getVariableCount() == 1 && ((MeasureVariable)table.getMeasureList().get(table.getSelectedMeasure())).getHasStdDev()) {
                    // Break Table
                    sortBreakTableForRowCode(table, rowCode, descend);
                } else {
                    // Sort the categories
                    if (rowCode != null && table.isCube()) {
                        // Find the code of the last stub from the row code
                        TabulateVariable var = table.getVariable(table.getBoundary() - 1);
                        Category[] cats = var.getCategories();
                        for (int i = 0; i < cats.length; i++) {
                            Category category = cats[i];
                            // The matched index is folded into the row number as row * cats.length
                            // + i, one block of cats.length entries per row; for example row 2,
                            // three categories and a match at index 1 give 2 * 3 + 1 = 7. Without
                            // a match the row number is used unchanged.
                            if (category.getCode().equals(rowCode)) {
                                // Lets get the index now
                                row = (row * cats.length) + i;
                                break;
                            }
                        }
                    }

                    table.sortRow(row, descend);
                    data.changed();
                }
            } catch (IllegalStateException ise) {
                // Problem with the contents of the sort field.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (strSort.equals("column")) {
            try {
                int col = Parameters.get().getSortby();
                String colCode = Parameters.get().getSortbyCode();
                if (!data.usesMeasures() && data.getVariableCount() == 1) {
                    sortFrequencyTableForColumn(table, col, descend, data);
                } else if (data.usesMeasures() && data.getVariableCount() == 1 && ((MeasureVariable)table.getMeasureList().get(table.getSelectedMeasure())).getHasStdDev()) {
                    // Break Table
                    sortBreakTableForColumnCode(table, colCode, descend);
                } else {
                    // Sort the categories (if it's a cube)
                    if (colCode != null && table.isCube()) {
                        // Find the code of the last column variable from the column code
                        TabulateVariable var = table.getVariable(table.getBoundary2() - 1);
                        Category[] cats = var.getCategories();
                        for (int i = 0; i < cats.length; i++) {
                            Category category = cats[i];
                            // Same folding as for rows: col * cats.length + i, so col 1 with four
                            // categories and a match at index 3 gives 1 * 4 + 3 = 7. Without a
                            // match the column number is used unchanged.
                            if (category.getCode().equals(colCode)) {
                                // Lets get the index now
                                col = (col * cats.length) + i;
                                break;
                            }
                        }
                    }
                    table.sortColumn(col, descend);
                    data.changed();
                }
            } catch (IllegalStateException ise) {
                // Problem with the contents of the sort field.
                ise.printStackTrace();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            data.changed();
            table.sortCells();
        } catch (Exception e) {
            // Ignores
            e.printStackTrace();
        }
    }

    /**
     * Sorts the column with the selected measure.
     *
     * @param table   A break table
     * @param colCtn  The name of the measure to sort by
     * @param descend For descent or ascent
     */
    private void sortBreakTableForColumnCode(Matrix table, String colCtn, boolean descend) {
        // The selected measure field is switched only for the duration of the sort. A previous
        // value of -1 is not restored, so the field chosen for sorting stays selected.
        int measurefield = table.getSelectedMeasureField();
        setSelectedMeasureFieldForSortingCode(colCtn, table);
        table.sortColumn(0, descend);
        // Set back the selected field
        if (measurefield != -1)
            table.setSelectedMeasureField(measurefield);
    }

    /**
     * Sorts the row with the selected measure.
     *
     * @param table   A break table
     * @param rowCtn  The name of the measure to sort by
     * @param descend For descent or ascent
     */
    private void sortBreakTableForRowCode(Matrix table, String rowCtn, boolean descend) {
        int measurefield = table.getSelectedMeasureField();
        setSelectedMeasureFieldForSortingCode(rowCtn, table);
        table.sortRow(0, descend);
        if (measurefield != -1)
            table.setSelectedMeasureField(measurefield);
    }

    /**
     * Set the selected measure for sorting, coming from a string.
     *
     * @param colCtn A string naming a field type (i.e. 'stdev' lowcase)
     * @param table  The table to sort, must be a break table
     */
    private void setSelectedMeasureFieldForSortingCode(String colCtn, Matrix table) {
        // Maps a measure name to a measure field. An unrecognised name leaves the field unchanged,
        // so the sort uses whatever field was already selected. A null name throws here, and the
        // caller's general catch prints it.
        if (colCtn.equals("median")) {
            table.setSelectedMeasureField(ContentType.MEDIAN);
        } else if (colCtn.equals("avg")) {
            table.setSelectedMeasureField(ContentType.MEAN);
        } else if (colCtn.equals("min")) {
            table.setSelectedMeasureField(ContentType.MIN);
        } else if (colCtn.equals("max")) {
            table.setSelectedMeasureField(ContentType.MAX);
        } else if (colCtn.equals("stdev")) {
            table.setSelectedMeasureField(ContentType.STD_DEV);
        } else if (colCtn.equals("sum")) {
            table.setSelectedMeasureField(ContentType.SUM);
        } else if (colCtn.equals("count")) {
            table.setSelectedMeasureField(ContentType.N);
        }
    }

    /**
     * Sorts the column in a frequency table for the selected measure
     *
     * @param table   A manually created matrix for a frequency
     * @param col     The type of measure to sort by
     * @param descend For descent or ascent
     * @param data    The data that contains the table
     */
    private void sortFrequencyTableForColumn(Matrix table, int col, boolean descend, TabulateData data) {
        // Leave the table in the position it was previously
        int prevContType = table.getContentType();

        // 0 sorts by category code; 1 and 2 both sort column 0 under content type 0; 3 sorts by
        // the column-0 cells; 4 sorts under content type 19. Any other value sorts nothing.
        // data.changed() runs between changing the content type and sorting.
        switch (col) {
            case 0:   // column 0 corresponds to the category code
                sortTableByCode(table, descend);
                break;
            case 1:
            case 2:
                table.setContentType(ContentType.RAW);
                data.changed();
                table.sortColumn(0, descend);
                break;
            case 3:
                table.setContentType(ContentType.RAW);
                data.changed();
                sortTableByValidPercentage(table, descend, table.getColumn(0));
                break;
            case 4:
                table.setContentType(ContentType.SEofPCT);
                data.changed();
                table.sortColumn(0, descend);
                break;
        }

        // A previous content type of -1 is not restored, so the type set for sorting stays on the
        // table.
        if (prevContType != -1)
            table.setContentType(prevContType);
    }

    /**
     * Sorts the row in a frequency table for the selected measure
     *
     * @param table   A manually created matrix for a frequency
     * @param row     The type of measure to sort by
     * @param descend For descent or ascent
     * @param data    The data that contains the table
     */
    private void sortFrequencyTableForRow(Matrix table, int row, boolean descend, TabulateData data) {
        int prevContType = table.getContentType();

        // Same mapping as sortFrequencyTableForColumn, applied to row 0.
        switch (row) {
            case 0:   // row 0 corresponds to the category code
                sortTableByCode(table, descend);
                break;
            case 1:
            case 2:
                table.setContentType(ContentType.RAW);
                data.changed();
                table.sortRow(0, descend);
                break;
            case 3:
                table.setContentType(ContentType.RAW);
                data.changed();
                sortTableByValidPercentage(table, descend, table.getRow(0));
                break;
            case 4:
                table.setContentType(ContentType.SEofPCT);
                data.changed();
                table.sortRow(0, descend);
                break;
        }

        if (prevContType != -1)
            table.setContentType(prevContType);
    }

    /**
     * Sorts the first variable of a given matrix using the given list of
     * TabulateCells.
     */
    private void sortTableByValidPercentage(Matrix table, boolean descend, TabulateCell[] cell) {
        // Creating the new ordered list of categories (TabulateCategory)
        Category[] yCat = table.getVariable(0).getCategories();
        // Checked only when assertions are enabled. Each cell is expected to match one category of
        // the first variable.
        assert cell.length == yCat.length;

        // Sort the cell (=sort the categories)
        TabulateCellComparator tabCeComp = new TabulateCellComparator(table.getVariable(0), yCat, descend);
        // Sorting the cells also sorts the categories, because each cell is mapped back to its
        // category through the first entry of its codes.
        Arrays.sort(cell, tabCeComp);

        Category[] cats = new Category[cell.length];
        for (int j = 0; j < cell.length; j++) {
            TabulateCell cellSorted = cell[j];
            // codes[0] is the first variable's code for this cell, and it is looked up to find the
            // category that takes this position.
            String code = cellSorted.getCodes()[0];
            // When descending, the j-th cell after sorting is written from the end of the array:
            // with three cells, j = 0 goes to index 2 and j = 2 to index 0.
            cats[descend ? (cell.length - 1 - j) : j] = table.getVariable(0).getCategory(code);
        }

        // The categories are now reordered
        table.getVariable(0).setCategories(cats);
    }

    /**
     * Sorts the first variable of a given matrix by code.
     */
    private void sortTableByCode(Matrix table, boolean descend) {
        TabulateVariable var = table.getVariable(0);
        Category[] list = var.getCategories();
        CategoryComparator catComp = new CategoryComparator(var, descend);
        Arrays.sort(list, catComp);
        Category[] cats = new Category[list.length];
        for (int j = 0; j < list.length; j++) {
            Category category = list[j];
            // Same placement as in sortTableByValidPercentage: when descending, list[j] lands at
            // cats.length - 1 - j, so with four categories list[0] goes to index 3.
            cats[descend ? (cats.length - 1 - j) : j] = category;
        }
        var.setCategories(cats);
    }

    /**
     * Creates groups requested through the request parameters
     *
     * @param table   The table containing the categories to group
     * @param request Contains the parameters needed to create the new categories
     */
    protected void createGroupedCategories(Matrix table, HttpServletRequest request) {
        // First remove all the grouping categories from the variables
        for (int i = 0; i < table.getOrderOfVars().length; i++) {
            // Every grouping category is removed from every variable, and errors is reset, even
            // when the request has no group parameter.
            TabulateVariable var = table.getVariable(i);
            var.clearGroupingCategories();
        }

        // Create the groups
        errors = new Vector();
        // The translation bundle supplies the messages for the errors list and for the two-number
        // exception.
        ResourceBundle res = WebviewTranslation.getTranslation();
        Map map = request.getParameterMap();

        if (!map.containsKey("group"))
            return;

        String[] groups = (String[]) map.get("group");
        if (groups == null)
            return;

        for (String group : groups) {
            if (group == null)
                continue;

            // operator|variable|decimals|...
            StringTokenizer st = new StringTokenizer(group, "|");
            // Format is operator|variable|decimals|… with further fields depending on the
            // operator. Too few fields makes nextToken throw, and that exception is not caught
            // here. Decimals are parsed as a double and truncated, so "2.7" gives 2.
            String operator = st.nextToken();
            String var = st.nextToken();
            // Get the decimals value
            int decimals = (int) Double.parseDouble(st.nextToken());

            String catCodes = "";
            String value = "";
            String label = "";
            boolean showInit = true;
            boolean number1st = true;
            String val1;
            String val2;

            if (operator.equals("agg") || operator.equals("avg")) {

                // cats|label|showInit
                catCodes = st.nextToken();
                label = st.nextToken();
                if (st.nextToken().equals("false"))
                    showInit = false;

            } else if (operator.equals("add") || operator.equals("mul")) {
                // (code1,code2...)|number|label|showInit
                catCodes = st.nextToken();
                value = st.nextToken();
                label = st.nextToken();
                if (st.nextToken().equals("false"))
                    showInit = false;

            } else if (operator.equals("sub")
                || operator.equals("div")
                || operator.equals("pc")
                || operator.equals("pcGrow")) {
                // Each operand is "C:" followed by a category code or "N:" followed by a number.
                // For example "C:5" and "N:100" give catCodes "5", value "100" and number1st
                // false. Two "C:" operands give catCodes "a,b".
                val1 = st.nextToken();
                val2 = st.nextToken();

                // Variable minus number or number minus variable, two numbers are not allowed
                if (val1.startsWith("N:") && val2.startsWith("N:")) {
                    throw new IllegalStateException(res.getString("group_sub_2nums"));
                }
                // Category codes are prefixed with "C:", numbers with "N:"
                if (val1.startsWith("C:")) {
                    catCodes = val1.substring(2);
                }
                if (val1.startsWith("N:")) {
                    value = val1.substring(2);
                }
                if (val2.startsWith("C:")) {
                    if (catCodes.length() > 0)
                        catCodes += ",";
                    catCodes += val2.substring(2);
                }
                if (val2.startsWith("N:")) {
                    value = val2.substring(2);
                    // number1st becomes false only when the number is the second operand.
                    number1st = false;
                }

                label = st.nextToken();
                if (st.nextToken().equals("false"))
                    showInit = false;

            } else if (operator.equals("pcTot")) {
                val1 = st.nextToken();

                // Category codes are prefixed with "C:"
                if (val1.startsWith("C:")) {
                    catCodes = val1.substring(2);
                }

                label = st.nextToken();
                if (st.nextToken().equals("false"))
                    showInit = false;
            }

            if (label == null) // default to a space
                label = " ";

            // Optional interval name and recode flag
            String intervalName = null;
            // The two trailing fields are optional: an interval name, then a recode flag that is
            // set only when the field is exactly "true".
            if (st.hasMoreTokens()) {
                intervalName = st.nextToken();
            }
            boolean recode = false;

            try {
                String recodeString = null;
                if (st.hasMoreTokens()) {
                    recodeString = st.nextToken();
                }
                if (recodeString != null && recodeString.equals("true")) {
                    recode = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Lookup variable
            TabulateVariable variable = lookupVariable(table, var);

            // A variable code not found in the table is skipped without recording an error.
            if (variable == null) {
                continue;
            }
            // Lookup categories
            TabulateCategory[] cats = getCategories(variable, catCodes);
            // If any listed code is missing, the group is skipped and a translated message is
            // recorded. An unknown operator leaves catCodes empty; that yields an empty array
            // rather than null, and no group is created for it.
            if (cats == null) {
                errors.add("\"" + label + "\" " + res.getString("calcCatRemoved"));
                continue;
            }

            // Create and add category
            GroupingTabulateCategory groupCat = null;
            if (operator.equals("agg")) {
                groupCat = createAggregatedGroup(variable, cats, label, intervalName, showInit, recode);
            } else if (operator.equals("add")) {
                groupCat = createAddGroup(variable, cats, label, intervalName, showInit, value, recode);
            } else if (operator.equals("sub")) {
                groupCat = createSubtractGroup(variable, cats, label, intervalName, showInit, value, number1st, recode);
            } else if (operator.equals("mul")) {
                groupCat = createMultiplumGroup(variable, cats, label, intervalName, showInit, value, recode);
            } else if (operator.equals("div")) {
                groupCat = createDividedGroup(variable, cats, label, intervalName, showInit, value, number1st, recode);
            } else if (operator.equals("pc")) {
                groupCat = createPercentageGroup(variable, cats, label, intervalName, showInit, value, number1st, recode);
            } else if (operator.equals("pcTot")) {
                groupCat = createPercentageOfTotal(variable, cats, label, intervalName, showInit, recode);
            } else if (operator.equals("avg")) {
                groupCat = createAverageGroup(variable, cats, label, intervalName, showInit, recode);
            } else if (operator.equals("pcGrow")) {
                groupCat = createPercentageOfGrowGroup(variable, cats, label, intervalName, showInit, value, recode);
            }

            // Set the decimal precision
            if (groupCat != null) {
                // createAddGroup can return null, in which case no precision is set.
                groupCat.setPreferredNumberOfDecimals(decimals);
            }
        }
    }

    /**
     * Creates a category that represents the percent growth between
     * selected category values.
     *
     * @param numbVal      The number
     * @param recode       Prevent the interval label parsing
     * @return The group created
     */
    private GroupingTabulateCategory createPercentageOfGrowGroup(TabulateVariable variable, TabulateCategory[] cats, String label, String intervalName, boolean showInit, String numbVal, boolean recode) {
        // Get the number
        double number = 0;
        // A value that is not a number is logged and left at 0.
        if (numbVal != null) {
            try {
                number = Double.parseDouble(numbVal);
            } catch (NumberFormatException nfe) {
                // Not interested in a non numeric number
                log.warn("Not a number");
            }
        }
        int operatorNumb = 13;

        GroupingTabulateCategory groupCat = variable.addGroupingCategory(intervalName, label, cats, operatorNumb, number, recode);
        groupCat.setIsShowing(showInit);
        return groupCat;
    }

    /**
     * Creates a category that represents the average of the given categories.
     *
     * @return The group created
     */
    private GroupingTabulateCategory createAverageGroup(TabulateVariable variable, TabulateCategory[] cats, String label, String intervalName, boolean showInit, boolean recode) {
        GroupingTabulateCategory groupCat = variable.addGroupingCategory(intervalName, label, cats, 12, 0, recode);
        groupCat.setIsShowing(showInit);
        return groupCat;
    }

    /**
     * Only the first category passed in is used. The group is built from that category followed by
     * its valid siblings, matched by code so the category itself is not added twice. The category
     * must have a parent.
     */
    private GroupingTabulateCategory createPercentageOfTotal(TabulateVariable variable, TabulateCategory[] cats, String label, String intervalName, boolean showInit, boolean recode) {
        GroupingTabulateCategory groupCat;
        List listCat = new Vector();
        TabulateCategory cat = cats[0];
        listCat.add(cat);
        TabulateCategory parent = (TabulateCategory) cat.getParent();
        // Add the valid siblings of the selected category
        Enumeration children = parent.children();
        while (children.hasMoreElements()) {
            TabulateCategory subCat = (TabulateCategory) children.nextElement();
            if (subCat.getCode().equals(cat.getCode())) {
                continue;
            }
            if (subCat.isValid()) {
                listCat.add(subCat);
            }
        }
        // Transform the list to an array...
        cats = (TabulateCategory[]) listCat.toArray(new TabulateCategory[listCat.size()]);
        groupCat = variable.addGroupingCategory(intervalName, label, cats, 11, 0, recode);
        groupCat.setIsShowing(showInit);
        return groupCat;
    }

    /**
     * Creates and stores a grouping category that represents a percentage
     * of the selected categories or of a category and a number.
     *
     * @param numbVal      The number
     * @param numb1st      Whether the number goes first in the operation
     * @return The group created
     */
    private GroupingTabulateCategory createPercentageGroup(TabulateVariable variable, TabulateCategory[] cats, String label, String intervalName, boolean showInit, String numbVal, boolean numb1st, boolean recode) {
        // Get the number
        double number = 0;
        if (numbVal != null) {
            try {
                number = Double.parseDouble(numbVal);
            } catch (NumberFormatException nfe) {
                // Not interested in a non numeric number
                log.warn("Not a number");
            }
        }

        // With a single category the operation involves the number
        int operatorNumb = 10;
        // With fewer than two categories the operation is between a category and the number, and
        // the operator depends on which operand comes first.
        if (cats.length < 2) {
            if (numb1st) {
                operatorNumb = 9;
            } else {
                operatorNumb = 8;
            }
        }

        GroupingTabulateCategory groupCat = variable.addGroupingCategory(intervalName, label, cats, operatorNumb, number, recode);
        groupCat.setIsShowing(showInit);
        return groupCat;
    }

    private GroupingTabulateCategory createDividedGroup(TabulateVariable variable, TabulateCategory[] cats, String label, String intervalName, boolean showInit, String numbVal, boolean numb1st, boolean recode) {
        // Get the number
        double number = 0;
        if (numbVal != null) {
            try {
                number = Double.parseDouble(numbVal);
            } catch (NumberFormatException nfe) {
                // Not interested in a non numeric number
                log.warn("Not a number");
            }
        }

        int operatorNumb = 7;
        // Same choice as createPercentageGroup: two or more categories use one operator, and a
        // single category uses one of two others depending on whether the number comes first.
        if (cats.length < 2) {
            if (numb1st) {
                operatorNumb = 6;
            } else {
                operatorNumb = 5;
            }
        }

        GroupingTabulateCategory groupCat = variable.addGroupingCategory(intervalName, label, cats, operatorNumb, number, recode);
        groupCat.setIsShowing(showInit);
        return groupCat;
    }

    /**
     * Creates a category formed by a multiplication
     *
     * @param numbVal      The number as a string
     * @return The group created
     */
    private GroupingTabulateCategory createMultiplumGroup(TabulateVariable variable, TabulateCategory[] cats, String label, String intervalName, boolean showInit, String numbVal, boolean recode) {
        // Get the number
        double number = 1;
        // The default stays 1 when no number is given or it does not parse.
        if (numbVal != null) {
            try {
                number = Double.parseDouble(numbVal);
            } catch (NumberFormatException nfe) {
                // Not interested in a non numeric number
                log.warn("Not a number");
            }
        }
        GroupingTabulateCategory groupCat = variable.addGroupingCategory(intervalName, label, cats, 1, number, recode);
        groupCat.setIsShowing(showInit);
        return groupCat;
    }

    /**
     * Creates a category formed by a subtraction of numbers
     *
     * @param numbVal      The number as a string
     * @param numb1st      whether the number should go first or second in the
     *                     operation
     * @return The group created
     */
    private GroupingTabulateCategory createSubtractGroup(TabulateVariable variable, TabulateCategory[] cats, String label, String intervalName, boolean showInit, String numbVal, boolean numb1st, boolean recode) {
        double number = 0;
        if (numbVal != null) {
            try {
                number = Double.parseDouble(numbVal);
            } catch (NumberFormatException nfe) {
                // Not interested in a non numeric number
                log.warn("Not a number");
            }
        }
        int operatorNumb = 4;
        // Same choice as createPercentageGroup, with a different set of operator values.
        if (cats.length < 2) {
            if (numb1st) {
                operatorNumb = 3;
            } else {
                operatorNumb = 2;
            }
        }

        GroupingTabulateCategory groupCat = variable.addGroupingCategory(intervalName, label, cats, operatorNumb, number, recode);
        groupCat.setIsShowing(showInit);
        return groupCat;
    }

    /**
     * Creates a category formed by a mathematical addition.
     *
     * @param cats     An array of categories
     * @param showInit Whether this category should be shown by default
     * @param numbVal  The number as a string
     * @param recode   Whether a parsing should occur
     * @return The group created or null
     */
    private GroupingTabulateCategory createAddGroup(TabulateVariable variable, TabulateCategory[] cats, String label, String intervalName, boolean showInit, String numbVal, boolean recode) {
        double number = 0;
        if (numbVal != null) {
            try {
                number = Double.parseDouble(numbVal);
            } catch (NumberFormatException nfe) {
                // Not interested in a non numeric number
                log.warn("Not a number");
            }
        }
        // Any exception while adding the group is printed, and null is returned instead of
        // propagating.
        try {
            GroupingTabulateCategory groupCat = variable.addGroupingCategory(intervalName, label, cats, 0, number, recode);
            groupCat.setIsShowing(showInit);
            return groupCat;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns an array of categories with the given comma separated list of
     * category codes.
     *
     * @param variable The variable to get categories from
     * @param codeList The comma separated list of codes
     * @return An array of categories or null if a category is not found in the
     *         variable
     */
    private TabulateCategory[] getCategories(TabulateVariable variable, String codeList) {
        // The map is rebuilt on each call, so it includes grouping categories added earlier in the
        // same createGroupedCategories pass; a group can therefore refer to a group defined before
        // it.
        Hashtable space = new Hashtable();
        getHashedCategories(variable, space);
        TabulateCategory[] categories = null;
        List list = new Vector();
        StringTokenizer st = new StringTokenizer(codeList, ",");
        while (st.hasMoreTokens()) {
            String code = st.nextToken();
            // Codes arrive URL-encoded and are decoded before lookup.
            code = URLUtils.decodeCode(code);
            TabulateCategory tabCat = (TabulateCategory) space.get(code);
            if (tabCat == null) {
                // One unknown code makes the whole list fail. An empty code list gives an empty
                // array, not null.
                return null;
            } else {
                list.add(tabCat);
            }
        }

        // Copy the array
        categories = new TabulateCategory[list.size()];
        categories = (TabulateCategory[]) list.toArray(categories);
        return categories;
    }

    /**
     * Finds the variable with the matching code in the given matrix
     *
     * @param table   The matrix
     * @param varCode The code
     * @return The variable or null if the variable is not found
     */
    private TabulateVariable lookupVariable(Matrix table, String varCode) {
        for (int i = 0; i < table.getOrderOfVars().length; i++) {
            TabulateVariable var = table.getVariable(i);
            if (var.getCode().equals(varCode)) {
                return var;
            }
        }
        return null;
    }

    /**
     * Creates and stores an aggregated group category
     *
     * @return The group created
     */
    private GroupingTabulateCategory createAggregatedGroup(TabulateVariable variable, TabulateCategory[] cats, String label, String catCode, boolean showInit, boolean recode) {
        // The interval name arrives here as catCode and is passed on as the first argument, just
        // as for the other operators.
        GroupingTabulateCategory groupCat = variable.addGroupingCategory(catCode, label, cats, -1, 0, recode);
        groupCat.setIsShowing(showInit);
        return groupCat;
    }

    /**
     * Puts in a hash a unique set of categories including the 1st level, the
     * hierarchy and the grouped categories considering the given variable. The
     * code of the category is the key.
     *
     * @param var  The variable maintaining the categories
     * @param used The Hash
     */
    private void getHashedCategories(TabulateVariable var, Hashtable used) {
        // Get first level and hierarchy
        Vector v = new Vector();
        var.getRootCategory().traverseDepthFirst(v);
        for (int j = 0; j < v.size(); j++) {
            TabulateCategory cat = (TabulateCategory) v.elementAt(j);
            used.put(cat.getCode(), cat);
        }
        // Grouping categories go in after the hierarchy, so on a duplicate code the grouping
        // category replaces the hierarchy one.
        List groupCats = var.getGroupingCategories();
        for (int j = 0; j < groupCats.size(); j++) {
            TabulateCategory cat = (TabulateCategory) groupCats.get(j);
            used.put(cat.getCode(), cat);
        }
    }

    /**
     * Verifies the codes of the layers categories. Sets the indicated
     * categories in the response as selected. If there is no category selected
     * by default the last category (for ordinal variables) or the first category is selected.
     *
     * @param request  A request that should contain all the fields specifying
     *                 sections
     * @param variable The variable whose category should be selected
     */
    protected void setLayers(HttpServletRequest request, TabulateVariable variable) {
        // The slice is read from the request parameter named by the variable code plus "slice".
        String cat = request.getParameter(variable.getCode() + "slice");

        // Measure dimension codes may need the full or the short naming
        if (cat != null && !variable.isCodeValid(cat)) {
            // Rewriting applies only to measure-dimension variables whose code is not valid as
            // given. With more than one cube the full name is looked up; otherwise the prefix up
            // to "|" is removed.
            if (variable instanceof MeasureDimensionVariable) {
                if (Parameters.get().getCubes().size() > 1) {
                    cat = addHingeRewrite(variable, cat);
                } else {
                    cat = removeHingeRewrite(cat);
                }
            }
        }

        // A valid slice that is not in the current subset is appended, so it can be selected
        // below.
        if (cat != null && !variable.contains(cat) && variable.isCodeValid(cat)) {
            appendSliceToSubset(variable, cat);
        }

        // The category is selected by its position in the current category array and marked as
        // showing.
        if (cat != null && variable.contains(cat)) {
            Category[] cats = variable.getCategories();
            for (int j = 0; j < cats.length; j++) {
                TabulateCategory category = (TabulateCategory) cats[j];
                if (category.getCode().equals(cat)) {
                    // Selected one
                    variable.setSelectedCategory(j);
                    category.setIsShowing(true);
                    return;
                }
            }
        } else if (!(variable instanceof MeasureDimensionVariable)) {
            // A measure-dimension variable without a usable slice keeps its current selection.
            setDefaultSlice(variable);
        }
    }

    /**
     * Returns the code of the first category from getCategories(1) whose code ends with the given
     * code, for example "x" matching "cube1|x". If nothing matches, the code comes back unchanged.
     */
    private String addHingeRewrite(TabulateVariable variable, String cat) {
        Category[] categories = variable.getCategories(1);
        for (Category category : categories) {
            if (category.getCode().endsWith(cat)) return category.getCode();
        }
        return cat;
    }

    private void appendSliceToSubset(TabulateVariable variable, String cat) {
        Category[] cats = variable.getCategories();
        List<Category> withfilter = new ArrayList<>(cats.length + 1);
        Category toAdd = variable.getCategory(cat);
        for (Category category : cats) {
            withfilter.add(category);
        }
        withfilter.add(toAdd);
        variable.setCategories(withfilter.toArray(new Category[withfilter.size()]));
    }

    /**
     * Sets the first category as the subset if there is no category being
     * currently shown, and selects the last (ordinal) or first category.
     *
     * @param variable The variable in which to check for the categories
     */
    public void setDefaultSlice(TabulateVariable variable) {
        // No category is currently shown
        if ((variable.getCategories() == null) || (variable.getCategories().length == 0)) {
            // Set the first category as the subset
            TabulateCategory toAdd = variable.getRootCategory();
            // With an empty subset the root's first child becomes the only category; a root
            // without children is used itself.
            if (toAdd.getChildCount() > 0) {
                toAdd = (TabulateCategory)toAdd.getChildAt(0);
            }

            variable.setCategories(new Category[]{toAdd});
        }
        // Type 1 selects the last category and every other type the first; with five categories
        // type 1 selects index 4.
        if (variable.getType() == TabulateVariable.TIME) {
            variable.setSelectedCategory(variable.getCategories().length - 1);
        } else {
            variable.setSelectedCategory(0);
        }
    }

    /**
     * Sets the category subset for each variable matching the request fields.
     * Variables with the corresponding field will be subset in this method.
     *
     * @param request A request that should contain all the fields specifying
     *                subsets as values
     * @param table   The table whose variables are subset
     * @param sliced  Whether the slices are applied to all variables
     */
    protected void applySubset(HttpServletRequest request, Matrix table, boolean sliced) {
        // subseton names a variable whose request values are category codes. When values are
        // present it must match a variable in the table, because the lookup result is used without
        // a null check.
        String subseton = request.getParameter("subseton");
        TabulateVariable subsetOnVariable = getSubsetOnVariable(table, subseton);

        // Apply the list based subset if we have one
        if (subseton != null) {
            String[] cats = request.getParameterValues(subseton);
            if (cats != null) {
                List<TabulateCategory> subCats = new ArrayList<>(cats.length);
                for (String catCode1 : cats) {
                    String catCode = URLUtils.decodeCode(catCode1);
                    TabulateCategory category = (TabulateCategory) subsetOnVariable.getCategory(catCode);
                    if (category == null) {
                        continue;
                    }
                    category.setIsShowing(true);
                    subCats.add(category);
                }
                subsetOnVariable.setCategories(subCats.toArray(new Category[subCats.size()]));
            } else {
                // Without values the list subset is dropped, and that variable goes through the
                // normal subset path below.
                subseton = null;
            }
        }

        for (int i = 0; i < table.getOrderOfVars().length; i++) {
            TabulateVariable variable = table.getVariable(i);
            // equals returns false for a null subseton, so every variable is processed when there
            // is no list subset.
            if (variable != null) {
                // The list based subset is already applied
                if (variable.getCode().equals(subseton)) continue;

                // Get the subset
                String subset = request.getParameter(variable.getCode() + "subset");

                // Decode the subset
                subset = URLUtils.decode(subset);

                // In area-profile mode the geographical variable ignores its subset parameter and
                // is subset from the geo id.
                if (isGeographicalVariableAndInAreaProfileMode(variable)) {
                    prepareAreaProfileSubset();
                } else {
                    setSubset(subset, request, variable);
                }

                // Apply also the sliced dimensions
                if (sliced || i >= table.getBoundary2()) {

                    // For every variable when sliced is true, or for layer variables otherwise,
                    // the slice category is appended if it is missing. A variable with null
                    // categories is left alone.
                    String cat = request.getParameter(variable.getCode() + "slice");
                    if (cat != null && cat.length() > 0 && !variable.contains(cat) && variable.isCodeValid(cat)) {
                        Category[] cats = variable.getCategories();
                        if (cats != null) {
                            Category[] withfilter = new Category[cats.length + 1];
                            System.arraycopy(cats, 0, withfilter, 0, cats.length);
                            withfilter[withfilter.length - 1] = variable.getCategory(cat);
                            variable.setCategories(withfilter);
                        }
                    }
                }
            }
        }
    }

    private boolean isGeographicalVariableAndInAreaProfileMode(TabulateVariable variable) {
        return hasGeoId() && variable.getType() == TabulateVariable.GEOGRAPHICAL;
    }

    private void setSubset(String subset, HttpServletRequest request, TabulateVariable variable) {
        // A null or blank subset leaves the variable's categories as they are.
        if (subset != null && subset.trim().length() > 0) {
            doSubset(request, variable, subset);
        }
    }

    private void doSubset(HttpServletRequest request, TabulateVariable variable, String subset) {
        List<Category> cats = SubsetRangeCalculator.expandRange(variable, subset);
        doSubsetFromList(request, variable, cats);
    }

    private void doSubsetFromList(HttpServletRequest request, TabulateVariable variable, List<Category> cats) {
        Category[] categories;
        // A null list from the range expansion becomes an empty array, leaving the variable with
        // no categories.
        if (null != cats) {
            categories = cats.toArray(new Category[cats.size()]);
        } else {
            categories = new Category[0];
        }

        setSubsetOnVariable(categories, variable);
    }


    private void setSubsetOnVariable(Category[] categories, TabulateVariable variable) {
        for (Category categorie : categories) {
            TabulateCategory cat = (TabulateCategory) categorie;
            cat.setIsShowing(true);
        }
        variable.setCategories(categories);
    }

    private TabulateVariable getSubsetOnVariable(Matrix table, String subseton) {
        for (int i = 0; i < table.getOrderOfVars().length; i++) {
            TabulateVariable variable = table.getVariable(i);
            if (variable.getCode().equals(subseton)) {
                return variable;
            }
        }
        return null;
    }

    protected List getErrors() {
        // Returns null both before createGroupedCategories has run and when nothing was recorded,
        // never an empty list.
        return errors != null ? (errors.size() > 0 ? errors : null) : null;
    }

    /**
     * Sets the specified measure according to the parameters
     * "measure" and "measuretype". Note that measure is actually the variable id, not the
     * measure code.
     *
     * @param request The request with the measure type
     * @param table   The table to apply the measure to
     */
    protected void applyMeasures(HttpServletRequest request, Matrix table) {
        try {
            // "common" on a table with a measure dimension only sets field 4 and ignores
            // measuretype.
            String measureID = Parameters.get().getMeasure();

            // Common measures on a table with a measure dimension use the count field
            if ("common".equals(measureID) && tableHasVirtualDimension(table)) {
                table.setSelectedMeasureField(ContentType.N);
                return;
            }

            String measuretype = request.getParameter("measuretype");
            // isVirtualDimensionInLayers guarantees that getMeasureDimensionVariable finds a
            // variable here.
            if (isVirtualDimensionInLayers(table) && measuretype != null) {
                // A non-numeric measuretype throws, and the catch below falls back to measure 0.
                int type = Integer.parseInt(measuretype);

                // check the measure dimension var
                TabulateVariable measureDim = getMeasureDimensionVariable(table);

                // Build the measure dimension category code from the measure type
                String code = measureID;
                // A type with no suffix listed here leaves the code equal to the bare measure id.
                if (type == 0)
                    code += "_avg";
                else if (type == 4)
                    code += "_count";
                else if (type == 2)
                    code += "_max";
                else if (type == 1)
                    code += "_min";
                else if (type == 16)
                    code += "_value";
                log.debug("Setting the code: " + code);

                Category[] cats = measureDim.getCategories();

                int index = -1;
                for (int i = 0; i < cats.length; i++) {
                    Category cat = cats[i];
                    if (cat.getCode().equals(code)) {
                        index = i;
                        break;
                    }
                }
                if (index == -1) {
                    // add the measure in the categories and set it as the selected
                    appendSliceToSubset(measureDim, code);
                    // appendSliceToSubset puts the new category after the existing ones, so it
                    // sits at the old length; with four categories before the append it is at
                    // index 4. cats still refers to the array read before the append.
                    index = cats.length;
                }
                measureDim.setSelectedCategory(index);
            }
        } catch (Exception e) {
            // If any exception occurs, fall back to the first measure
            table.setSelectedMeasure(0);
            // Any failure resets the selection to the first measure and logs the error, so the
            // request still proceeds.
            log.error("Could not apply measure. ", e);
        }
    }

    protected MeasureDimensionVariable getMeasureDimensionVariable(Matrix table) {
        for (int i = 0; i < table.getOrderOfVars().length; i++) {
            TabulateVariable current = table.getVariable(i);
            if (current instanceof MeasureDimensionVariable)
                return (MeasureDimensionVariable) current;
        }
        return null;
    }

    private boolean isVirtualDimensionInLayers(Matrix table) {
        for (int i = 0; i < table.getOrderOfVars().length; i++) {
            TabulateVariable current = table.getVariable(i);
            // A variable counts as a layer when its index is boundary2 or greater.
            if (current instanceof MeasureDimensionVariable && i >= table.getBoundary2())
                return true;
        }
        return false;
    }

    private boolean tableHasVirtualDimension(Matrix table) {
        for (int i = 0; i < table.getOrderOfVars().length; i++) {
            TabulateVariable variable = table.getVariable(i);
            if (variable instanceof MeasureDimensionVariable)
                return true;
        }
        return false;
    }

    /**
     * Takes the text before the first "|" and removes every occurrence of that text followed by
     * "|"; for example "cube1|var" becomes "var". A code without "|" is returned unchanged.
     * replaceAll takes a regular expression, which is why the pipe is escaped.
     */
    public static String removeHingeRewrite(String cat) {
        int i = cat.indexOf("|");
        if (i != -1) {
            String escaped = Pattern.quote(cat.substring(0, i));
            escaped += "\\|";
            cat = cat.replaceAll(escaped, "");
        }
        return cat;
    }

    protected boolean hasGeoId() {
        String geoId = Parameters.get().getGeoId();
        return geoId != null && geoId.length() > 0;
    }

    /**
     * Does nothing without a geo id, without a geographical variable, or when the geo id is not
     * one of its codes. data must be set before this runs.
     */
    protected void prepareAreaProfileSubset() {
        if (!hasGeoId())
            return;

        String geoId = Parameters.get().getGeoId();
        TabulateVariable variable = getGeographicalVariable();
        if (variable != null) {
            TabulateCategory category = (TabulateCategory) variable.getCategory(geoId);
            if (category != null) {
                // Both branches replace the whole subset of the geographical variable.
                TabulateCategory[] newSubset = null;
                // for map, the children of the parent of the geoId category,
                // otherwise the category and all its parents
                if (Parameters.get().isMap())
                    newSubset = getParentDecendant(category);
                else
                    newSubset = getAllParents(category);
                variable.setCategories(newSubset);
                // notify the changes
                data.changed(true);
            }
        }
    }

    /**
     * Returns all children of the category's parent, the category included. The category must have
     * a parent.
     */
    private TabulateCategory[] getParentDecendant(TabulateCategory currentCat) {
        TabulateCategory category = currentCat.getParentCategory();
        int childCount = category.getChildCount();
        List<TabulateCategory> children = new ArrayList<>(childCount);
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                children.add((TabulateCategory) category.getChildAt(i));
            }
        }
        return children.toArray(new TabulateCategory[children.size()]);
    }

    /**
     * Lists the category first, then its ancestors from nearest to root, leaving out any ancestor
     * coded "ALL-LEVEL"; for example a district gives district, region, country.
     */
    private TabulateCategory[] getAllParents(TabulateCategory category) {
        List<TabulateCategory> categories = new LinkedList<>();
        categories.add(category);
        category = category.getParentCategory();
        while (category != null) {
            if (!category.getCode().equals("ALL-LEVEL")) {
                categories.add(category);
            }
            category = category.getParentCategory();
        }
        return categories.toArray(new TabulateCategory[categories.size()]);
    }

    /**
     * Returns the first variable of type 2, or null when the table or such a variable is missing.
     */
    private TabulateVariable getGeographicalVariable() {
        Matrix matrix = data.getTable();

        if (matrix == null)
            return null;
        TabulateVariable[] variables = matrix.getAllVariables();
        for (TabulateVariable variable : variables) {
            if (variable.getType() == TabulateVariable.GEOGRAPHICAL)
                return variable;
        }
        return null;
    }
}
