package telnebex.client.app.explorer.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * This class is used as a container for data that results
 * from any kind of table operation, i.e. CrossTabs and
 * FrequencyTables.
 */
public class TabulateData extends TelnebexData implements Serializable {

    protected static org.apache.log4j.Category log = org.apache.log4j.Category.getInstance(TabulateData.class);
    protected Matrix resultTable;


    /**
     * Instances are only built from a Matrix through the public constructor.
     */
    private TabulateData() {
        analysisType = 0;
        numVarsVisible = 0;
    }

    /**
     * Constructor.
     *
     * @param t     Matrix containing data
     */
    public TabulateData(Matrix t) {
        this();
        setMatrix(t);

    }


    private void setMatrix(Matrix m) {
        resultTable = m;
        numVarsVisible = resultTable.getVariableCount();

        // Sorts only when the matrix has variables.
        if (numVarsVisible != 0) {
            resultTable.sortCells();
        }
    }


    /**
     * Returns a variable header string for this analysis.
     *
     * @return String with the variable header.
     */
    public String getAnalysisHeader() {
        return getAnalysisHeader(true);
    }

    /**
     * The header starts with a newline and lists the measures first, then the variables, joined by
     * BY. With roman descriptors the variables are numbered from 1, and the measures are not
     * counted.
     */
    public String getAnalysisHeader(boolean lineBreaks) {
        StringBuffer result = new StringBuffer();
        result.append("\n");

        List allVariables = new Vector();

        List measures = resultTable.getMeasureList();
        int measuresize = 0;

        if (measures != null) {
            measuresize = measures.size();
            allVariables.addAll(measures);
        }

        if (resultTable.getVariableCount() > 0) {
            allVariables.addAll(Arrays.asList(resultTable.getAllVariables()));
        }


        for (int i = 0; i < allVariables.size(); i++) {
            Variable variable = (Variable) allVariables.get(i);
            if (TelnebexData.usesRomanVarDescriptors() && i > measuresize - 1) {
                result.append(num2Roman(i - measuresize + 1));
            } else {
                result.append(" ");
            }
            result.append(variable.getLabel().trim());

            if (i < allVariables.size() - 1) {
                result.append(lineBreaks ? " BY\n" : " BY ");
            }

        }


        return result.toString();
    }


    /**
     * @param index A variable index
     * @return label (alias) for this variable
     */
    public String getVariableName(int index) {
        return resultTable.getVariable(index).getLabel();
    }

    /**
     * @return Number of variables used in this analysis
     */
    public int getVariableCount() {
        return resultTable.getVariableCount();
    }

    /**
     * @return Number of variables used in this analysis + all measures(summated) used in the anlysis
     */
    public int getTotalVariableCount() {
        return resultTable.getTotalVariableCount();
    }

    /**
     * Utility mehtod to retrieve codes of the variables in a TabulateData
     *
     * @return a String[] holding the codes of the variables in this data.
     */
    public String[] getOrderOfVariables() {
        // Converts the matrix's variable order, held as indices, into variable codes.
        int[] temp = resultTable.getOrderOfVars();
        String[] order = new String[temp.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = getTable().getVariable(temp[i]).getCode();
        }
        return order;
    }

    public Matrix getTable() {
        return resultTable;
    }


    public void changed(boolean sort) {
        setChanged();
        // The matrix is flagged for re-sorting only when sort is true.
        resultTable.setCellsNeedsSorting(sort);
    }

    public void changed() {
        this.changed(true);
    }


    /**
     * An array containing labels for each showing category in variable var
     */
    public String[] getCategoryTitles(int var) {
        TabulateVariable variable = this.getTable().getVariable(var);
        String[] labels = new String[variable.getShowingCatCount()];
        Category cat;
        for (int i = 0; i < labels.length; i++) {

            cat = variable.getCategory(i);
            labels[i] = cat.getLabel();
        }
        return labels;
    }

    public String toString() {
        StringBuffer data = new StringBuffer();
        data.append(getAnalysisHeader());
        return data.toString();
    }


    /**
     * One variable gives its category count. Otherwise the result is the product of the category
     * counts of the collapsed variables from index 1 on, and variable 0 is never included. With no
     * variables the result stays 1.
     */
    public int getColumnsCount() {
        // Either no variables - consistency with rows
        int count = 1;
        if (this.getTable().getVariableCount() == 1) {
            count = this.getTable().getVariable(0).getNumCategories();
        }
        // Variables present, collapsed into column (one line)
        else {
            for (int i = 1; i < this.getTable().getVariableCount(); i++) {
                if (this.getTable().getVariable(i).getIsCollapsed()) {
                    count *= this.getTable().getVariable(i).getNumCategories();
                }
            }
        }
        return count;
    }

    /**
     * This method fetches the cells of one group and returns them as a
     * single array of values.
     * This is as such a contextless method that doesn't check to see
     * if the cell from TabulateData should be returned or ignored.
     *
     * @param groupRow    Row index of the group.
     * @param groupColumn Column index of the group.
     * @param measureField   If a measure variable is used, the measure field to read. Otherwise, -1 should be used.
     * @return Array of data that represents the contents of the group in the table
     */
    public double[] getGroup(int groupRow, int groupColumn, int measureField) {

        boolean ignoreMeasureField = false;

        if (measureField == -1) {
            ignoreMeasureField = true;
        }

        int cellIndex, endIndex, lastVarCatCount = 0;
        double[] groupData;

        // Checked only when assertions are enabled.
        assert getTable().getBoundary() > 0 : "Wont work if the boundry is at var 0";

        List cells = getTable().getCells();
        int rowCount = 1;

        // Measure cells for one group are spaced rowCount apart, where rowCount is the product of
        // the header variables' showing categories. Example: rowCount 6, groupRow 2 and
        // groupColumn 1 read cells 13, 19, 25 and so on.
        if (usesMeasures()) {
            //if using measures the last header before the stub is values (tabcellmeasure)
            lastVarCatCount = this.getTable().getVariable(getTable().getBoundary() - 1).getShowingCatCount();
            groupData = new double[lastVarCatCount];
            int header2 = getTable().getBoundary();
            int totalheaderVariables = getTable().getBoundary2();

            for (int i = header2; i < totalheaderVariables; i++) {
                rowCount *= this.getTable().getVariable(i).getShowingCatCount();
            }

            groupRow *= rowCount;
            MeasureStatistic mStat = null;
            TabulateCell cell;

            for (int i = 0; i < groupData.length; i++) {
                try {
                    if (ignoreMeasureField) {
                        groupData[i] = ((TabulateCell) cells.get(groupRow + groupColumn)).getCurrentValue();
                    } else {
                        cell = (TabulateCell) cells.get(groupRow + groupColumn);
                        mStat = (cell).getSelecteMeasureStatistic();

                        if (mStat instanceof ZeroMeasureStatistic) {
                            log.debug("Encountered a ZeroMeasureStatistic, using Cell.INVALID_VALUE");
                            // 1.0E-36 is the invalid-value marker, the same one used for empty
                            // cells.
                            groupData[i] = 1.0E-36;
                        } else {
                            try {
                                groupData[i] = TabulateCell.round(cell.getSelecteMeasureStatistic().getMeasureField(measureField));
                            } catch (NullPointerException e) {
                                // A null selected measure field reads as 0.
                                groupData[i] = 0;
                            }
                        }
                    }
                } catch (EmptyCellException e) {
                    groupData[i] = 1.0E-36;
                }

                // Replace NaN with 0.0
                if (Double.isNaN(groupData[i])) {
                    groupData[i] = 0.00;
                }
                groupRow += rowCount;
            }

        } else {
            // Without measures, a group is a contiguous run of lastVarCatCount cells. Example:
            // with 3 categories, a header count of 6, groupRow 2 and groupColumn 1, the group
            // starts at cell 12 and covers cells 12 to 14.
            lastVarCatCount = this.getTable().getVariable(getTable().getBoundary2() - 1).getShowingCatCount();
            groupData = new double[lastVarCatCount];

            cellIndex = (groupRow * lastVarCatCount) + (groupColumn * this.getHeaderCatCount());
            endIndex = cellIndex + lastVarCatCount;
            int i = 0;
            while (cellIndex < endIndex) {
                try {
                    groupData[i] = ((TabulateCell) cells.get(cellIndex)).getCurrentValue();
                } catch (EmptyCellException e) {
                    groupData[i] = 1.0E-36;
                }
                // Replace NaN with 0.0
                if (Double.isNaN(groupData[i])) {
                    groupData[i] = 0.00;
                }
                cellIndex++;
                i++;
            }
        }

        return groupData;
    }


    /**
     * Product of the showing categories of the variables from boundary up to boundary2. An empty
     * range gives 1.
     */
    public int getHeaderCatCount() {
        int count = 1;
        for (int i = this.getTable().getBoundary(); i < this.getTable().getBoundary2(); i++) {
            count *= this.getTable().getVariable(i).getShowingCatCount();
        }
        return count;
    }

    /**
     * Product of the showing categories of the variables before boundary. A boundary of 0 gives 1.
     */
    public int getStubCatCount() {
        int count = 1;
        for (int i = 0; i < this.getTable().getBoundary(); i++) {
            count *= this.getTable().getVariable(i).getShowingCatCount();
        }
        return count;
    }

    public boolean usesMeasures() {
        // Content type 4 is the measure content type, matching case 4 in TabulateCell.
        return (this.getTable().getContentType() == ContentType.MEASURES);
    }

    public String getDataSourceName() {
        return "";
    }

    public int getNumRows() {
        int value = 0;
        // Needs at least one variable and adds one row to variable 0's category count.
        value = resultTable.getVariable(0).getNumCategories() + 1;
        return value;
    }

    public String getName() {
        return " ";
    }
}
