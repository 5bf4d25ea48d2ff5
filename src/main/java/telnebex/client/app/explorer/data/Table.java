package telnebex.client.app.explorer.data;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class stores all the data in a table. Inlcuding each variable with all
 * categories, analysis variable, the cell data, collapsed data.
 * Also provides methods for sorting the data.
 */
public class Table implements Comparator, Serializable{
	
	protected String aVarCode = "";    //code of analysis variable
	protected String aVarLabel = "";   //label of analysis variable
	protected DescriptiveCell cells[] = null;	// an array with every cell in the table
	protected DescriptiveCell totalCell=null;// cell treated as a full table summarization
    
    protected CellNode[] indexCells;
    /**
     * Indexed by a variable's original position (a value from orderOfVars), not by its display
     * position. The constructor allocates one entry per variable.
     */
    protected boolean[] levelIsCollapsed;
    protected boolean hasCollapsedData=false;
    protected boolean hasChangedOrder=false;   //orderOfVars has been changed
    protected boolean treeNeedsSorting=true;  //always sort treeSet if new data or order
    protected int[] orderOfVars;
    protected TreeSet sortedTree;
    protected int variableLevel = 0;
    protected String variableLabel = null;
	protected Variable variables[]; //all the variables of the table
	protected int tempVarCount = 0, tempCellCount = 0; // index for setting variables
	protected int sortField = 0; // field the tree is sorted by
    protected boolean sortAscending=true;
    protected Vector freqPolyCells=null;
	// SORT FIELDS
	public static final int CODE = 0,
		LABEL = 1,
		MEDIAN = 2,
		MEAN = 3, 
		MIN = 4,
		MAX = 5,
		STD_DEV = 6,
		SUM = 7,
		N = 8,
		CONF_95_MIN = 9,
		CONF_95_MAX = 10,
		CONF_99_MIN = 11,
		CONF_99_MAX = 12,
		QUART_1 = 13,
		QUART_3 = 14,
		BOX_W_LOW = 15,
		BOX_W_HIGH = 16,
        SUM_SQUARES = 17;
	protected String aVarName = "";
	private static Log logger = LogFactory.getLog(Table.class);

    /**
     * Creates a table object. Needs to know the number of variables that will
     * be in this table. setNumCells(int) must also be called at some point to set the number
     * of total number of cells.
     * This is a very special way of creating a table.
	 */
	public Table(int nOfVars) {
		variables = new Variable[nOfVars];
		levelIsCollapsed = new boolean[nOfVars];
        sortedTree = new TreeSet(this);
        orderOfVars = new int[nOfVars];
		for (int i=0; i<orderOfVars.length; i++) orderOfVars[i]=i;

	}

    /**
     * Creates a table object. Needs to know the number of variables that will
     * be in this table, and the total number of cells.
     */
	public Table(int nOfVars, int totNCats) {
	      variables = new Variable[nOfVars];
	      levelIsCollapsed = new boolean[nOfVars];
          cells = new DescriptiveCell[totNCats];
		  orderOfVars = new int[nOfVars];
		  for (int i=0; i<orderOfVars.length; i++) orderOfVars[i]=i;
		  sortedTree = new TreeSet(this);
	}

    /**
     * Creates the cell array with the given size if it has not been
     * created yet.
     */
	public void setNumCells(int N) {
		// Only the first call takes effect. With the one-argument constructor, this must come
		// before setCell.
		if (cells == null) cells = new DescriptiveCell[N];
	}

	/**
	 * Sets the analysis variable
	 */
	public void setAnalysisVariable(String c, String label) {
		aVarCode = c;
		aVarLabel = label;
	}

	public void setAnalysisVariable(String c, String label, String name) {
		setAnalysisVariable(c,label);
		aVarName = name;
	}



	public String getAVarName(){
		return aVarName;
	}


	public String getAVarCode() {
		return aVarCode;
	}

	public String getAVarLabel() {
		return aVarLabel;
	}



    /**
     * Gets the field the table is sorted by. Constants are like Table.N
     */
	public int getSortField(){
		return sortField;
	}

    /**
     * NOTE: SORT IS _NOT_ INITIALIZED WHEN CELLS ARE INSERTED!!
     */
    public boolean getSortAscending(){
        return sortAscending;
    }

    /**
     * Sets a variable on the current position position of variables.
     * If variables is full, an IndexOutOfBoundsException is thrown.
     */
	public void setVariable(String code, String label, int nCats) throws IndexOutOfBoundsException{
		// Variables fill in call order. Each setVariable overload shares one counter.
		if (tempVarCount < variables.length)
			this.variables[tempVarCount++] = new Variable(code,label,nCats);
		else	throw new IndexOutOfBoundsException("Array: variables is full. ArrayLength: "+variables.length +" -index: "+tempVarCount) ;
	}


	public void setVariable(String code, String label, int nCats, String name){
		if (tempVarCount < variables.length)
			this.variables[tempVarCount++] = new Variable(code,label,nCats,name);
		else  throw new IndexOutOfBoundsException("Array: variables is full. ArrayLength: "+variables.length +" -index: "+tempVarCount) ;
	}

	public Variable getVariable(int index){
		try {
            if (!hasCollapsed())
                return variables[orderOfVars[index]];
            else{
                // Counts visible variables only. For example, with order {0,1,2}, variable 1
                // collapsed and index 1: at i=1 index becomes 2, the loop also visits i=2, and
                // variables[2] is returned.
                for (int i=0; i<=index; i++)
                    if (variables[orderOfVars[i]].getIsCollapsed())
                        index++;
		        return variables[orderOfVars[index]];
            }
		} catch (ArrayIndexOutOfBoundsException e) { logger.error(e,e);}
        return null;
	}

	public void setFrequencyPolygonCells(Vector cells){
		for(int i=0;i<cells.size();i++){
			// Every element is checked before storing, so a rejected vector leaves the previous
			// one in place. An empty vector is accepted.
			if(!(cells.get(i) instanceof FreqPolygonCell))
				throw new ClassCastException(" Cell# "+i+ " is not a FreqPolygonCell");
		}
		freqPolyCells=cells;
	}

	public Vector getFrequencyPolygonCells(){
		return freqPolyCells;
	}

	public Variable[] getVariable(){
		return variables;
	}

	public TreeSet getSortedTree(){
		if (treeNeedsSorting) sortCells();
		return sortedTree;
	}


	public void sortCells(){

		// The recursion tracks depth through its own parameter, which starts at -1; this field is
		// not read there.
		variableLevel = variables.length;
		sortedTree = getSubTree(null, -1, -1);
		treeNeedsSorting=false;
	}

    /**
     * Sets the field to sort the table by. The table is sorted again on the
     * next call to getSortedTree().
     * @param sortBy a sort field constant such as Table.MEDIAN or Table.LABEL
     * @param asc if the sort order should be ascending
     */
	public void setSortField(int sortBy, boolean asc){
        // Only a real change marks the tree dirty. Sorting itself waits for the next
        // getSortedTree().
        if (sortBy!=sortField || asc!=sortAscending) {
    		sortField = sortBy;
    		sortAscending = asc;
            treeNeedsSorting=true;
        }
	}
    public void setSortField(int sortBy){
        if (sortBy!=sortField) {
            sortField = sortBy;
            treeNeedsSorting=true;
        }
    }
    public void setSortAscending(boolean asc){
        if (asc!=sortAscending) {
            sortAscending = asc;
            treeNeedsSorting=true;
        }
    }
    public void sortCells(int sortField, boolean asc){
        this.sortField = sortField;
        sortAscending = asc;
        variableLevel = variables.length;
        sortedTree = getSubTree(null, -1, -1);
        treeNeedsSorting=false;
    }

	/**
	Creates a sorted TreeSet for the specified combination. Each CellNode for every category at the specified
	level is added to the treeSet and this method is recursively called for this categorys sub level if the
	CellNode-object has a subcategory of the same variable family.
	*/
	protected TreeSet getSubTree(String[] catCodes, int level, int variableLevel){
		TreeSet sorted = new TreeSet(this);
		level++;
		variableLevel++;

		// find next non-collapsed level
		for (int i=level; i<variables.length; i++)
			if (levelIsCollapsed[orderOfVars[level]]) level++;

		if (level<variables.length){
			Category[] tempCats = variables[orderOfVars[level]].getCategories();
			String[] tempCodes = new String[level+1];
            // Skipped levels keep this placeholder. summarize() accepts any code on a collapsed
            // level, so the placeholder is never matched against data.
            for (int i=0; i<tempCodes.length; i++) tempCodes[i]="collapsed";

			if (catCodes!=null){
				for(int i=0; i<catCodes.length; i++){
					tempCodes[i] = catCodes[i];
				}
			}

			for (Category tempCat : tempCats) {
				tempCodes[level] = tempCat.getCode();
				// The copy is needed because tempCodes is overwritten on the next pass while this
				// node and its subtree keep their own code path.
				String[] temp = new String[tempCodes.length];
				for (int k=0; k<tempCodes.length; k++)
					temp[k] = tempCodes[k];
				CellNode tempcellnode = new CellNode(summarize(temp,level));
				sorted.add(tempcellnode);
				// Stops descending once the last visible variable is reached, so leaves have no
				// subtree.
				if (variableLevel!= this.getVariableCount()-1)
					tempcellnode.attatchTreeSet(getSubTree(temp,level,variableLevel));
			}
		}
		return sorted;
	}


	/**
	Summarizes all element on the specified level with the same code, into one cell.
	*/
	protected DescriptiveCell summarize(String[] codes, int level){
		DescriptiveCell tempCell=null;
		String[] code=null;
		double mean=0,N=0,min=Double.MAX_VALUE,max=-Double.MAX_VALUE,sum=0,stdDev=0,sumSquares=0;
		boolean match = false;
		for (int i=0; i<cells.length; i++){
			code = cells[i].getCodes();
			int l = -1;
			for (int j=0; j<=level; j++)
				if (codes[j].equals(code[orderOfVars[j]]) || levelIsCollapsed[orderOfVars[j]]) l++;

			// A full leaf path with no collapse and no reordering maps to exactly one stored cell.
			// It is returned as is, keeping fields such as median and quartiles that pooling
			// cannot rebuild.
			if(l==level && l==variables.length-1 && !hasCollapsedData && !hasChangedOrder) return cells[i];
			if(l==level){
				match = true;
	 			N += cells[i].getN();

				// min starts above any value, so the first match always sets it.
				if (min>cells[i].getMin())
					min = cells[i].getMin();

				if (max<cells[i].getMax())
					max = cells[i].getMax();

				sum += cells[i].getSum();
				sumSquares += cells[i].getSumSquares();
			}
		}
		if(match){
			// Pooled mean and sample standard deviation from the pooled sums. For example, N=3,
			// sum=7, sumSquares=19 gives mean 2.33 and sqrt((19-49/3)/2) = 1.15. With N=1 the
			// divisor is zero and stdDev is not finite.
			mean = sum/N;
			stdDev=Math.sqrt(
						(
							sumSquares
							-(Math.pow(sum,2)/N)
						)
						/(N-1)
			);
			tempCell = new DescriptiveCell(codes,mean,N,min,max,sum,stdDev,sumSquares);
			return tempCell;
		}
		else{
			// No cell matched, so the result carries only the codes.
			tempCell = new DescriptiveCell(codes);
			return tempCell;
		}
	}

	public void expandLevel(int level) {
        // The caller passes a display position; flags are kept by original position.
        level=orderOfVars[level];
        levelIsCollapsed[level]=false;
        variables[level].setIsCollapsed(false);
        // hasCollapsedData is cleared only once no variable is collapsed any more.
        if (variables.length==getVariableCount()) hasCollapsedData=false;
        treeNeedsSorting=true;
	}

    public void collapseLevel(int level) {
        level=orderOfVars[level];
        levelIsCollapsed[level]=true;
        variables[level].setIsCollapsed(true);
        hasCollapsedData=true;
        treeNeedsSorting=true;
    }

    /**
     * Returns the number of variables currently in use - collapsed vars not included
     */
    public int getVariableCount() {
        int count=0;
        for (int i=0; i<variables.length; i++) {
            if (!variables[i].getIsCollapsed()) count++;
        }
        return count;
    }

	/**
	This sets the next variable in the array of variables.
	Make sure you initialize a new variable-object for every
	variable.
	*/
	public void setVariable(Variable v) throws IndexOutOfBoundsException{
		if (tempVarCount < variables.length)
			variables[tempVarCount++] = v;
		else throw new IndexOutOfBoundsException("Array: variables is full. ArrayLength: "+variables.length +" -index: "+tempVarCount) ;
	}

    public void setCell(DescriptiveCell c) throws IndexOutOfBoundsException{
		if (tempCellCount < cells.length)
			this.cells[tempCellCount++] = c;
		else throw new IndexOutOfBoundsException("Array: cells is full. ArrayLength: "+cells.length +" -index: "+tempCellCount) ;
	}

	public void setTotalCell
		(
		double mean,
		double N,
		double min,
		double max,
		double sum,
		double sumSquares,
		double stdDev,
		double conf95min,
		double conf95max,
		double conf99min,
		double conf99max,
		double boxW_low,
		double quart_1,
		double median,
		double quart_3,
		double boxW_high

		){



		totalCell = new DescriptiveCell(
							null,
							mean,
							N,
							min,
							max,
							sum,
							sumSquares,
							stdDev,
							conf95min,
							conf95max,
							conf99min,
							conf99max,
							boxW_low,
							quart_1,
							median,
							quart_3,
							boxW_high
						);
	}

	public DescriptiveCell getTotalCell(){
		// Computed once and cached afterwards. It reads the sortedTree field directly, so the tree
		// must already be built. Only top-level nodes are pooled. On an empty tree N stays 0 and
		// mean is NaN.
		if (totalCell == null){

			double conf95min=0.0D,conf95max=0.0D;
			double min=Double.MAX_VALUE,max=-Double.MAX_VALUE,sum=0.0D,median=0.0D;
			double N=0.0D,mean=0.0D,stdDev=0.0D,sumSquares=0.0D;
			double conf99min=0.0D,conf99max=0.0D;
			double boxW_low=0.0D;
			double quart_1=0.0D;
			double quart_3=0.0D;
			double boxW_high=0.0D;

			int counter = 0;

			DescriptiveCell tempCell;

			for (Iterator i = sortedTree.iterator();i.hasNext();) {
				counter++;
				tempCell = (DescriptiveCell)((CellNode)i.next()).getCell();

				N   += tempCell.getField(Table.N);

				if (min>tempCell.getField(MIN)){
					min = tempCell.getField(MIN);
				}

				if (max<tempCell.getField(MAX)){
					max=tempCell.getField(MAX);
				}
				sum         += tempCell.getField(SUM);
				sumSquares  += tempCell.getField(SUM_SQUARES);
				stdDev      += tempCell.getField(STD_DEV);


				//FOLLOWING ARE NOT CALCULATED SINCE THE VALUES ARE IMPOSSIBLE
				//TO CALCULATE THIS WAY.
				conf95min = 1E-36;
				conf95max = 1E-36;
				conf99min = 1E-36;
				conf99max = 1E-36;
				boxW_low  = 1E-36;
				quart_1   = 1E-36;
				median    = 1E-36;
				quart_3   = 1E-36;
				boxW_high = 1E-36;
			}

			// Same pooling as in summarize(), over the top-level cells.
			mean   = sum/N;
			stdDev = Math.sqrt
					(
						(
							sumSquares
							-
							Math.pow(sum,2)/N
						)
						/
						(N-1)
				   );








			totalCell = new DescriptiveCell(
							null,
							mean,
							N,
							min,
							max,
							sum,
							sumSquares,
							stdDev,
							conf95min,
							conf95max,
							conf99min,
							conf99max,
							boxW_low,
							quart_1,
							median,
							quart_3,
							boxW_high
						);
		}

		return totalCell;
	}

	public void setCell(String[] categoryCode, double mean, double N, double min, double max,
						double sum, double sumSquares, double stdDev, double conf95min, double conf95max,
						double conf99min, double conf99max, double boxW_low, double quart_1,
						double median, double quart_3, double boxW_high) throws IndexOutOfBoundsException{
		if (tempCellCount < cells.length)
			cells[tempCellCount++] = new DescriptiveCell(categoryCode, mean, N, min,
										max, sum, sumSquares, stdDev, conf95min,
										conf95max, conf99min, conf99max, boxW_low,
										quart_1, median, quart_3, boxW_high);
		else throw new IndexOutOfBoundsException("Array: cells is full. ArrayLength: "+cells.length +" -index: "+tempCellCount) ;
	}


	public DescriptiveCell getCell(int index){
		try {
			return cells[index];
		} catch (ArrayIndexOutOfBoundsException e) { logger.warn(e, e);}
        return null;
	}

	public Vector getCells(TreeSet tree, Vector last){
		// Leaves are appended to the caller's vector in sorted order, so last must not be null. On
		// an exception the vector is returned with what was added so far.
		Vector newcells = last;
		Iterator iterator=tree.iterator();
		CellNode node=null;
		try{
			for (int i=0; i<tree.size(); i++) {
	            node = (CellNode) iterator.next();
				if (node.hasSubTree()){
					getCells(node.getSubTree(),newcells);
				}
				else
	            newcells.add(node.getCell());
			}
		}
		catch(Exception e){
			logger.error(e, e);
		}
		return newcells;


	}

	public DescriptiveCell[] getCell(){
		return cells;
	}

	/**
	 * Used in comparing to cells according to sort field
	 */
	protected int compareDouble(double val1, double val2){
		// Double.compareTo gives a total order, with NaN after every number.
		return new Double(val1).compareTo(new Double(val2));
	}

	/**
	 * Used in comparing to cells according to label
	 */
	protected int compareLabel(Cell c1, Cell c2){
		return compareAlphanumeric(
				getCatLabel(c1.getCodes()),getCatLabel(c2.getCodes()));
	}

	/**
	 * Used in comparing two cells according to code and level
	 */
	protected int compareCode(Cell c1, Cell c2) throws IndexOutOfBoundsException{
		// Only the last code is compared, so both cells must come from the same level of one
		// subtree.
		String[] code1 = c1.getCodes();
		String[] code2 = c2.getCodes();
		if(code1.length != code2.length)
			throw new IndexOutOfBoundsException(
				"Tried to compare two cells from different levels");
		return compareAlphanumeric(
				code1[code1.length-1],code2[code2.length-1]);
	}

	/**
	 * This method is to sort alphanumeric elements correctly in compareTo
	 */
	protected int compareAlphanumeric(String one, String two){
		// Returned if something other than a parse failure is thrown, for example on a null
		// string.
		int match = -2;
		try{
			try{
				Double val1  = new Double(Double.parseDouble(one));
				Double val2  = new Double(Double.parseDouble(two));
				// Both strings parse as numbers, so "9" sorts before "10". Otherwise, as plain
				// strings, "10" would sort before "9".
				match = (val1).compareTo(val2) ;
			}
			catch(NumberFormatException e){
				match = one.compareTo(two);
			}
		}
		catch(Throwable a) { }
		return match;
	}

	/**
	Takes a list of category codes and returns the category label
	*/
	protected String getCatLabel(String[] codes){
		// codes.length-1 is a position in orderOfVars that already counts collapsed variables,
		// so the variable is looked up through orderOfVars directly.
		int catIndex = variables[orderOfVars[codes.length-1]].codeToIndex(codes[codes.length-1]);
		return variables[orderOfVars[codes.length-1]].getCategory(catIndex).getLabel();
	}

	public int compare(Object o1, Object o2){
		DescriptiveCell  c1 = (DescriptiveCell)( (CellNode)o1  ).getCell();
		DescriptiveCell  c2 = (DescriptiveCell)( (CellNode)o2  ).getCell();

		int result = 0;
		switch (sortField) {
			case CODE :
				result = compareCode(c1, c2);
				break;
			case LABEL :
				result = compareLabel(c1, c2);
				break;
			case MEDIAN :
				// Collapsed cells built by summarize() carry no order statistics, so they are
				// ordered by code instead.
				if(c1.getIsCollapsed() || c2.getIsCollapsed())
					result = compareCode(c1, c2);
				else
					result = compareDouble(c1.getMedian(),c2.getMedian());
				break;
			case MEAN :
				result = compareDouble(c1.getMean(),c2.getMean());
				break;
			case MIN :
					result = compareDouble(c1.getMin(),c2.getMin());
				break;
			case MAX :
					result = compareDouble(c1.getMax(),c2.getMax());
				break;
			case STD_DEV :
				if(c1.getIsCollapsed() || c2.getIsCollapsed())
					result = compareCode(c1, c2);
				else
					result = compareDouble(c1.getStdDev(),c2.getStdDev());
				break;
			case SUM :
				result = compareDouble(c1.getSum(),c2.getSum());
				break;
			case N :
					result = compareDouble(c1.getN(),c2.getN());
				break;
			case CONF_95_MIN :
				if(c1.getIsCollapsed() || c2.getIsCollapsed())
					result = compareCode(c1, c2);
				else
					result = compareDouble(c1.getConf95Min(),c2.getConf95Min());
				break;
			case CONF_95_MAX :
				if(c1.getIsCollapsed() || c2.getIsCollapsed())
					result = compareCode(c1, c2);
				else
					result = compareDouble(c1.getConf95Max(),c2.getConf95Max());
				break;
			case CONF_99_MIN :
				if(c1.getIsCollapsed() || c2.getIsCollapsed())
					result = compareCode(c1, c2);
				else
					result =
						compareDouble(c1.getConf99Min(),c2.getConf99Min());
				break;
			case CONF_99_MAX :
				if(c1.getIsCollapsed() || c2.getIsCollapsed())
					result = compareCode(c1, c2);
				else
					result =
						compareDouble(c1.getConf99Max(),c2.getConf99Max());
				break;
			case QUART_1 :
					if(c1.getIsCollapsed() || c2.getIsCollapsed())
						result = compareCode(c1, c2);
					else
						result =
							compareDouble(c1.getQuart_1(),c2.getQuart_1());
				break;
			case QUART_3 :
					if(c1.getIsCollapsed() || c2.getIsCollapsed())
						result = compareCode(c1, c2);
					else
						result =
							compareDouble(c1.getQuart_3(),c2.getQuart_3());
				break;
			case BOX_W_LOW :
				if(c1.getIsCollapsed() || c2.getIsCollapsed())
					result = compareCode(c1, c2);
				else
					result = compareDouble(c1.getField(BOX_W_LOW),
						c2.getField(BOX_W_LOW));
				break;
			case BOX_W_HIGH :
				if(c1.getIsCollapsed() || c2.getIsCollapsed())
					result = compareCode(c1, c2);
				else
					result = compareDouble(c1.getField(BOX_W_HIGH),
						c2.getField(BOX_W_HIGH));
				break;
		}
	  // Direction is applied before the tie-break, so ties are always ordered by ascending code.
	  if (sortAscending == false) result = -(result);
	  // TreeSet treats a result of 0 as a duplicate and drops the element. The code tie-break
	  // keeps categories with equal values. Sort fields without a case here, such as SUM_SQUARES,
	  // fall straight through to code order.
	  if (result == 0 ){
	   result = compareCode(c1 , c2);
	  }
	  return result;
	}

	public int[] getOrderOfVars() {
        return orderOfVars;
	}

    public boolean hasChangedOrder() {
        return hasChangedOrder;
    }

	public void setOrderOfVars(int[] _orderOfVars) {
        hasChangedOrder=false;
		// Copied, so later changes to the caller's array do not affect the table.
		orderOfVars = new int[_orderOfVars.length];
        for (int i=0; i<_orderOfVars.length; i++) orderOfVars[i] = _orderOfVars[i];
        // Any position that differs from the identity order counts as a reorder. This disables the
        // stored-leaf shortcut in summarize().
        for (int i=0; i<orderOfVars.length; i++)
            if (orderOfVars[i]!=i) hasChangedOrder=true;
        treeNeedsSorting=true;
	}

    public boolean hasCollapsed() {
        return hasCollapsedData;
    }

}
