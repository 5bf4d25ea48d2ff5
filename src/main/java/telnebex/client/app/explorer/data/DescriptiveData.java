package telnebex.client.app.explorer.data;

import java.io.Serializable;
import java.util.Iterator;
import java.util.TreeSet;

/** 
 * A class to hold descriptives data results.
 *
 */
public class DescriptiveData extends TelnebexData implements Serializable {

	/**
	 * Every query on this object reads from or reorders this table.
	 */
	protected Table resultTable;

	protected int[] orderOfVars;

	/**
	 * Analysis type 1. The cells start sorted ascending on field 0, except when the table has no
	 * variables.
	 */
	public DescriptiveData(Table t) {
		super();
		resultTable = t;
		analysisType = 1;
		numVarsVisible = resultTable.getVariable().length;
		if (numVarsVisible != 0) {
			resultTable.sortCells(0, true);
		}

	}

	/**
	 * Returns a label that represents the nature of the analysis 
	 * and variables B that formed it. Please notice that this is not 
	 * a variable label, the main variable is prepended with 
	 * a Roman number. That number refers to the list of codes ,
	 * ie. the order of variables. <BR> 
     *
     * @param linebreaks y/n whether linebreaks should be included
	 * @returns a nice label
	 */
	public String getAnalysisHeader(boolean linebreaks) {
		StringBuffer result = new StringBuffer();
		result.append("\n"); // why - just looks nice when printing !
		if (TelnebexData.usesRomanVarDescriptors()) {
			result.append(TelnebexData.num2Roman(1));
		} else {
			result.append(" ");
		}
		result.append(resultTable.getAVarLabel());

		result.append(linebreaks ? " BY\n" : " BY ");

		int start = result.length();
		for (int i = 0; i < (resultTable.getVariableCount()); i++) {
			if (!resultTable.getVariable(i).getIsCollapsed()) {
				if (result.length() > start) {
					result.append(linebreaks ? " BY\n" : " BY ");
				}
				if (TelnebexData.usesRomanVarDescriptors()) {
					result.append(num2Roman(i + 2));
				} else {
					result.append(" ");
				}
				result.append(resultTable.getVariable(i).getLabel());
			}

		}
		return result.toString();
	}

	/**
	 * Returns a label that represents the nature of the analysis 
	 * and variables B that formed it. Please notice that this is not 
	 * a variable label, the main variable is prepended with 
	 * a Roman number. That number refers to the list of codes ,
	 * ie. the order of variables. <BR> 
	 *
	 * @returns a nice label
	 */
	public String getAnalysisHeader() {
		return getAnalysisHeader(true);
	}

	public String getVariableName(int index) {
		return resultTable.getVariable(index).getLabel();
	}

	/**
	 * Returns the top row variables (column headers).
	 *
	 * @return The number of variables available for the analysis
	 */
	public int getVariableCount() {
		return resultTable.getVariableCount();
	}

	public Table getTable() {
		return resultTable;
	}

	/**
	 * Element 0 is the main variable's code, followed by the other codes in the table's order. For
	 * example, an order of {2, 0} gives [main, code of 2, code of 0]. The result is always one
	 * longer than the table's order array.
	 */
	public String[] getOrderOfVariables() {
		int[] temp = resultTable.getOrderOfVars();
		String[] order = new String[temp.length + 1];
		order[0] = resultTable.getAVarCode();
		for (int i = 1; i < order.length; i++) {
			order[i] = getTable().getVariable(temp[i - 1]).getCode();
		}

		return order;
	}

	/**
	 * Returns the calculated mean. This is an aggregated number and thus is
	 * dependent on the fact that the previous mean variable must not be
	 * <B>indefinitely</B> collapsed, otherwise NaN will be returned.
	 * 
	 */
	public double getMeanTotal() {
		// With no total cell, the mean is pooled from the top-level nodes as total sum over total
		// count. For example, sums 10 and 20 with counts 2 and 3 give 30 / 5 = 6. An empty tree
		// gives 0 / 0, which is NaN.
		if (resultTable.getTotalCell() == null) {
			double sum = 0.0;
			double N = 0.0;
			TreeSet cellNodes = resultTable.getSortedTree();
			Iterator i = cellNodes.iterator();
			DescriptiveCell tempCell = null;
			while (i.hasNext()) {

				tempCell = (DescriptiveCell) ((CellNode) i.next()).getCell();

				// field 7 holds the sum, field 8 the number of cases
				sum += tempCell.getField(Table.SUM);
				N += tempCell.getField(Table.N);
			}
			return sum / N;
		}
		return resultTable.getTotalCell().getMean();
	}

	/**
	 * This pools the mean the same way over the given subtree. An empty subtree gives NaN.
	 */
	public double getMeanTotal(TreeSet subTree) {
		Iterator i = subTree.iterator();
		double sum = 0.0;
		double N = 0.0;
		DescriptiveCell tempCell = null;
		while (i.hasNext()) {

			tempCell = (DescriptiveCell) ((CellNode) i.next()).getCell();

			sum += tempCell.getField(Table.SUM);
			N += tempCell.getField(Table.N);
		}

		return sum / N;
	}

	/**
	 * Call this when changes in the state of the result matrix occur
	 * 
	 */
	public void changed() {
		setChanged();
	}

	public Cell getTotal() {
		return resultTable.getTotalCell();
	}

	/**
	 * Returns the minimum field value. This only works on deeply collapsed
	 * matrices though (only 1 column, and only 1 cell-row per doubly collapsed
	 * variable). Otherwise only the top rows are accounted for.
	 * Cells holding 1e-36 are treated as empty and skipped.
	 * 
	 * @param SORT_FIELD
	 * @return the minimum value
	 */
	public double getMin(int SORT_FIELD) {
		// The table is re-sorted ascending on the requested field so that the first node of each
		// (sub)tree holds its smallest value. Only 1 to 3 variables are handled; any other count
		// returns Double.MAX_VALUE. If a whole run holds 1e-36, that value is returned.
		double result = Double.MAX_VALUE;
		int sortField = resultTable.getSortField();
		boolean asc = resultTable.getSortAscending();
		TreeSet tree = null;
		if (sortField != SORT_FIELD || asc != true) {
			resultTable.sortCells(SORT_FIELD, true);
		}
		tree = resultTable.getSortedTree();
		switch (getVariableCount()) {
		case 1:
			result = ((DescriptiveCell) ((CellNode) tree.first()).getCell())
					.getField(SORT_FIELD);
			if (result == 1e-36) {
				Iterator i = tree.iterator();
				while (result == 1e-36 && i.hasNext()) {
					result = ((DescriptiveCell) ((CellNode) i.next()).getCell())
							.getField(SORT_FIELD);
				}
			}
			break;
		// The result is the least of the smallest non-empty value found under each top node.
		case 2:
			Iterator i = tree.iterator();
			CellNode node = null;
			double temp = 0.0;
			while (i.hasNext()) {
				node = (CellNode) i.next();
				temp = ((DescriptiveCell) ((CellNode) node.getSubTree()
						.first()).getCell()).getField(SORT_FIELD);
				if (temp == 1e-36) {
					Iterator j = node.getSubTree().iterator();
					while (temp == 1e-36 && j.hasNext()) {
						temp = ((DescriptiveCell) ((CellNode) j.next())
								.getCell()).getField(SORT_FIELD);
					}
				}
				if (temp < result)
					result = temp;
			}
			break;
		case 3:
			// @TODO too expensive? Maybe need to implement caching algo
			i = tree.iterator();
			node = null;
			temp = 0.0;
			while (i.hasNext()) {
				Iterator k = ((CellNode) i.next()).getSubTree().iterator();
				while (k.hasNext()) {
					node = (CellNode) k.next();
					temp = ((DescriptiveCell) ((CellNode) node.getSubTree()
							.first()).getCell()).getField(SORT_FIELD);
					if (temp == 1e-36) {
						Iterator j = node.getSubTree().iterator();
						while (temp == 1e-36
								&& j.hasNext()) {
							temp = ((DescriptiveCell) ((CellNode) j.next())
									.getCell()).getField(SORT_FIELD);
						}
					}
					if (temp < result)
						result = temp;
				}
			}
			break;
		}
		// This puts back the caller's sort field and direction, which were changed above.
		resultTable.setSortField(sortField, asc); // restore

		return result;
	}

	/**
	 *  Returns the maximum field value.
	 * 
	 * @param SORT_FIELD
	 * @return the maximum value, see the same method for minimum values
	 */
	public double getMax(int SORT_FIELD) {
		double result = Double.MAX_VALUE;
		// Double.MIN_VALUE is the smallest positive double, so the lowest start value is
		// -MAX_VALUE.
		result = -result;
		int sortField = resultTable.getSortField();
		boolean asc = resultTable.getSortAscending();
		TreeSet tree = null;
		// This sorts descending so that the first node of each (sub)tree holds its largest value.
		// Variable counts other than 1 to 3 return -Double.MAX_VALUE.
		if (sortField != SORT_FIELD || asc != false) {
			resultTable.sortCells(SORT_FIELD, false);
		}
		tree = resultTable.getSortedTree();
		switch (getVariableCount()) {
		case 1:
			result = ((DescriptiveCell) ((CellNode) tree.first()).getCell())
					.getField(SORT_FIELD);
			if (result == 1e-36) {
				Iterator i = tree.iterator();
				while (result == 1e-36 && i.hasNext()) {
					result = ((DescriptiveCell) ((CellNode) i.next()).getCell())
							.getField(SORT_FIELD);
				}
			}
			break;
		case 2:
			Iterator i = tree.iterator();
			CellNode node = null;
			double temp = 0.0;
			while (i.hasNext()) {
				node = (CellNode) i.next();
				temp = ((DescriptiveCell) ((CellNode) node.getSubTree()
						.first()).getCell()).getField(SORT_FIELD);
				if (temp == 1e-36) {
					Iterator j = node.getSubTree().iterator();
					while (temp == 1e-36 && j.hasNext()) {
						temp = ((DescriptiveCell) ((CellNode) j.next())
								.getCell()).getField(SORT_FIELD);
					}
				}
				if (temp > result)
					result = temp;
			}
			break;
		case 3:
			// @TODO too expensive? Maybe need to implement caching algo
			i = tree.iterator();
			node = null;
			temp = 0.0;
			while (i.hasNext()) {
				Iterator k = ((CellNode) i.next()).getSubTree().iterator();
				while (k.hasNext()) {
					node = (CellNode) k.next();
					temp = ((DescriptiveCell) ((CellNode) node.getSubTree()
							.first()).getCell()).getField(SORT_FIELD);
					if (temp == 1e-36) {
						Iterator j = node.getSubTree().iterator();
						while (temp == 1e-36
								&& j.hasNext()) {
							temp = ((DescriptiveCell) ((CellNode) j.next())
									.getCell()).getField(SORT_FIELD);
						}
					}
					if (temp > result)
						result = temp;
				}
			}
			break;
		}
		resultTable.setSortField(sortField, asc); // restore

		return result;
	}

	/**
	 * This produces a dump of the descriptives data. For testing.
	 * 
	 */
	public String toString() {
		StringBuffer table = new StringBuffer(1024);
		table.append(getAnalysisHeader() + "\n");
		Cell[] cells = getTable().getCell();
		for (int i = 0; i < cells.length; i++) {
			table.append(cells[i] + "\n");
		}

		return table.toString();
	}

}
