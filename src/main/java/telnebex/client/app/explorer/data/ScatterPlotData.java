package telnebex.client.app.explorer.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**The class holding the data required by the ScatterPlotView.<br>
 * The data is stored by changing values on this object directly,
 * and when the object is in an appropriate state, the observers
 * will be notified that they can use the data.<br>
 * Only this class should be used to store the data.
 * All values (except the number of variables)is inputted through 
 * setPoints of setVariables in a sequencial order.
 * The values inputted to the points is always in the order in witch
 * the variables is inputted. 
 * The same order of variables is kept in the x/y-series returned from
 * the getXSeries and getYSeries.
 * <br>
 * For this object, the series/index is always 0.
 * 
 * @see telnebex.client.app.explorer.data.TelnebexData
 */
public class ScatterPlotData extends TelnebexData implements Serializable {
    /**The points added through setPoint(ScatterPoint), kept sorted.
     */
    TreeSet points;
    
    /**
     * Index of the next row written by setPoint(double[]) and setPoint(double,int).
     */
    int counter=0;
    double[][] series;
    Variable[] variables;
    int[] orderOfVars;
    /**
     * Number of variables set so far; it is also the slot the next setVariable call fills.
     */
    int tempVarCount=0;
    double[] max;
    double[] min;
    /**
     * Set once convertTree has rebuilt series from points; the getters then stop rebuilding.
     */
    boolean treeConverted=false;
    
    //these variables is used to hold the statistics
    //for the variable that is selected
    double intercept=0;
    double slope=0;
    double devX=0;
    double devY=0;
    double corr=0;                                                      // bivariate correlation
    double corr_t=0;                                                    // bivariate correlation level of significance (t-test)
    double n=0;                                                         // variable n used for corr_t calculation
    
    private static Log logger = LogFactory.getLog(ScatterPlotData.class);
    
    private ArrayList<int[]> variablePairs;
    
    /**each plot is assigned an index to indicate which pair of variables it shows
     * eks. assuming there is 4 variables: 1-4, this class thinks there is 6 plots:
     * <br>
     * 0: 1 - 2 <br>
     * 1: 1 - 3 <br>
     * 2: 1 - 4 <br>
     * 3: 2 - 3 <br>
     * 4: 2 - 4 <br>
     * 5: 3 - 4 <br>
     * activeVariablePair shows the current pair in the above list.
     * <br>
     * indexes refers to array of variables contained in this class.
     * Ie. Variable number 4, has index 3.
     */
    private int activeVariablePair;
    
    /**The class holding the variables to plot, when they are contained in
     * a scatter matrix. This will be the object sent to the plot to tell
     * which variables it should display.
     */
    public class ScatterMatrixData{
        /**The first index which is used to show which variables is contained by
         * this class. The first index refers to the index in ScatterPlotData.variables 
         */
        int firstVar;
        /**The second index which is used to show which variables is contained by
         * this class. The second index refers to the index in ScatterPlotData.variables 
         */
        int secondVar;
        /**a user can ask to add new points to the plot after it has been made,
         * this is used to tell the plot to sort using the same method next time
         */
        TreeSet smdPoints=null;
        
        /**Create a new object containing the variables chosen
         * @param first - a number telling the order of this variable to put on the first axis
         * @param second - a number telling the order of this variable to put on the second axis
         */
        ScatterMatrixData(int first, int second){
            // Both values index variables, series, min and max directly, not orderOfVars.
            firstVar=first;
            secondVar=second;
        }
        
        /**@return A string used as header on the plot
         */
        public String getChartHeader(){
            // For codes "12" and "7" this gives "v12 x v7".
            return "v"+variables[firstVar].getCode()+" x "+"v"+variables[secondVar].getCode();
        }
        
        public int getNumSeries(){
        	return 1;
        }
        
        public double getMinX(){
            return min[firstVar];
        }
        public double getMaxX(){
            return max[firstVar];
        }
        public double getMinY(){
            return min[secondVar];
        }
        public double getMaxY(){
            return max[secondVar];
        }
        /**
         * index is ignored; a matrix cell always has one series.
         */
        public double[] getXSeries(int index){
            return series[firstVar];
        }
        public double[] getYSeries(int index){
            return series[secondVar];
        }
        public int getVar1(){
            return firstVar;
        }
        public int getVar2(){
            return secondVar;
        }
    }
    
    /**A new ScatterPlotData instance to hold the passed range
     * of values.<br>
     * To be observable by the ScatterPlotObservable, this object 
     * will need the minimum and maximum values for each variable. <br>
     * If objects are added to the data object by using this method,
     * this method assumes the user is taking care of the sorting and grouping
     * of points by himself.<br>
     * If the user wants the class to sort the objects when entered
     * he will need to insert the values using setPoint(double[]) 
     * or setPoint(ScatterPoint).
     * 
     * @param numVars How many variables that is going to be set with
     *  this object
     * @see #setMinValues(double[] minVals)
     * @see #setMaxValues(double[] maxVals)
     * @see #setVariable(String code,String label)
     */
    public ScatterPlotData(int numVars)
    {
        numVarsVisible=numVars;
        series = new double[numVars][];
        variables = new Variable[numVars];
        orderOfVars = new int[numVars];
        min=new double[numVars];
        max=new double[numVars];
        analysisType=3;
        points = new TreeSet();
        // length is the number of pairs, n(n-1)/2: for 4 variables 3+2+1+0 = 6. It only sizes the
        // list.
        int length=0;
        for(int i=0;i<numVars;i++){
            length+=numVars-1-i;
        }
        variablePairs=new ArrayList<int[]>(length);
        findVariablePairs(numVars);
        // Starts on the first pair, variables 0 and 1.
        activeVariablePair=0;
    }
    
    
    /**Set the chosen variable.<br> This has to be done in the correct order
     * and <em>before</em> any data is set.<br>
     * The order in witch these values is inputted will be the initial order
     * in which the x/y-series is returned.
     * @param code The variable code, used to set the ordering in the layout.
     * @param label The label used in the layout
     * @throws ArrayIndexOutOfBoundsException if an attempt was made to
     * add more variables then declared when this object was created.
     */
    public void setVariable(String code,String label)throws ArrayIndexOutOfBoundsException{
        // With 4 declared variables the fifth call throws, since tempVarCount would be 4.
        if(tempVarCount>numVarsVisible-1){
                        throw new ArrayIndexOutOfBoundsException("Attempt was made to add more variables than declared when this object was created.");
        }
        variables[tempVarCount]=new Variable(code,label,0);
        // Position i initially holds variable i.
        orderOfVars[tempVarCount]=tempVarCount;
        tempVarCount++;
        
    }

    
    /**Set the chosen variable.<br> This has to be done in the correct order
     * and <em>before</em> any data is set.<br>
     * The order in witch these values is inputted will be the initial order
     * in which the x/y-series is returned.<br>
     * This is exactly the same as setVariable(String code,String label) execpt
     * for the isTime boolean<br>
     * @param code The variable code, used to set the ordering in the layout.
     * @param label The label used in the layout
     * @param time A String containing the value Yes or No. 
     * If  Yes is set, this means the matrix code will attempt to make sure this variable has enough values added for 
     * the scatter matrix to use it for a time series.
     * @throws ArrayIndexOutOfBoundsException if an attempt was made to
     * add more variables then declared when this object was created.
     * @see Matrix#setMinMaxValues()
     */
    public void setVariable(String code,String label,String time){
		if(tempVarCount>numVarsVisible-1)
			throw new ArrayIndexOutOfBoundsException("Attempt was made to add more variables than declared when this object was created.");
		// A ScatterPlotVariable carries the time flag read by hasTime; variables set through the
		// two-argument setVariable always make hasTime return false.
		variables[tempVarCount]=new ScatterPlotVariable(code,label,0,time);
        orderOfVars[tempVarCount]=tempVarCount;
        tempVarCount++;
    }
    
    public Variable getVariable(int index){
        return variables[index];
    }
    
    
    /**Sets the minimum values expected for the x and y values.
     * The array needs to have the same number of values as there is
     * variables. 
     * @param minVals the minimum values, first the minimum value for x then the minimum value for y.
     * @throws Exception When length of array does not match value given in constructor.
     */
    public void setMinValues(double[] minVals)throws Exception{
        if(minVals.length!=numVarsVisible)
            throw new Exception("Array length not matching");
        // The caller's array is kept, not copied, so later changes to it show through.
        min = minVals;
    }
    
    /**Sets the maximum values expected for the x and y values.
     * The array needs to have the same number of values as there is
     * variables.
     * @param maxVals the maximum values, first the maximum value for x then the maximum value for y.
     * @throws Exception When length of array does not match value given in constructor.
     */
    public void setMaxValues(double[] maxVals)throws Exception{
        if(maxVals.length!=numVarsVisible)
            throw new Exception("Array length not matching");
        max = maxVals;
    }

    /**Sets the total size of the data array(s)
     * @param size The total number of points
     */
    public void setArraySize(int size){
        // Must be called before either array-based setPoint, since series rows are null until
        // then. Existing rows are replaced but counter is not reset.
        for(int i =0;i<series.length;i++){
            series[i] = new double[size];
        }
    }
    
    /**Adds a point to the list of points for the specified variable.
     *<br> This has to be done in the correct order of the variables
     * and <em>after</em> all variables has been added.<br>
     * Use setPoint(double[] points) instead.
     * @param point the value
     * @param varIndex the index of the variable the value belongs to
     * @throws Exception Thrown when data array is full already.
     */
	public void setPoint(double point,int varIndex)throws Exception{
		// Only the length of the first row is checked, and counter is not advanced; call
		// incrementCounter after setting every variable of a row.
		if(counter>=series[0].length)throw new Exception("Data array full");
		series[varIndex][counter]=point;
	}
    
    /**This method increases the counter used in the setPoint(double,int) method
     * to move the input onto the next point.<br>
     * Use setPoint(double[] points) instead.
     */
    public void incrementCounter(){
        counter++;
    }
	
    /**Inputs a complete point with all its variables at one. 
     * The input will automatically be sorted.<br>
     * This method should be used if you know the data is not sorted 
     * before it is inputed.
     * If the data is already sorted, then the user will want to make sure
     * that the last method called, was incrementCounter();
     * @param p A ScatterPoint holding the point.
     */
    public void setPoint(ScatterPoint p)
    {
        // A TreeSet keeps one of any points whose compareTo returns 0, so exact duplicates are
        // stored once.
        points.add(p);
    }
    
    /**This method takes one array of points and copys it to the data array as the next set of points.
     * @param points An array of points. Need to have the same number of points as there is variables.
     * @throws Exception Thrown if arrays is of wrong length, or if the data array is full.
     */
    public void setPoint(double[] points)throws Exception{
        if(points.length!=series.length)throw new Exception("Array length not matching");
        // One row per call: for 3 variables the array must hold 3 values, written to column
        // counter of each row.
        if(counter==series[0].length)throw new Exception("Data array full");
        
        for(int i=0;i<series.length;i++){
            series[i][counter]=points[i];
        }
        counter++;
    }
    
    
    //Inherited methods
    
    /**
	 * @see telnebex.client.app.explorer.data.TelnebexData#getAnalysisHeader(boolean)
     */
	public String getAnalysisHeader(boolean lineBreaks){
        return getAnalysisHeader();
    }
    /**
	 * @see telnebex.client.app.explorer.data.TelnebexData#getAnalysisHeader()
     */
	public String getAnalysisHeader(){
        // The text starts with a newline and has no trailing one; each label is numbered from 1.
        StringBuffer sb=new StringBuffer();
        sb.append("\n");
        for(int i=0;i<variables.length;i++){
            sb.append(num2Roman(i+1));
            sb.append(variables[i].getLabel());
            if(i<variables.length-1)sb.append("\n");
        }
        return sb.toString();
    }

	/**
	 * @see telnebex.client.app.explorer.data.TelnebexData#getVariableName(int)
     */
	public String getVariableName(int index) {
        return variables[index].getLabel();
    }
    /**Returns the variable code from the specified order (index).
     * @param index The order of the requested variable
     * @return A String containing the variable code.
     */
    public String getVariableCode(int index) {
        return variables[index].getCode();
    }
    /**
	 * @see telnebex.client.app.explorer.data.TelnebexData#getOrderOfVariables()
     */
	public String[] getOrderOfVariables(){
        String[] order = new String[orderOfVars.length];
        for(int i=0;i<orderOfVars.length;i++){
            // orderOfVars maps a display position to an index in variables.
            order[i]=variables[orderOfVars[i]].getCode();
        }
        return order;
    }
	
    /**Number of Series in the current bivariate plot
     * This normally returns 1.
     * @return Number of series in the plot, see description. 
     */
	public int getNumSeries()
	{
		// One y-series per variable after the first, so 2 variables give 1 series.
		return numVarsVisible-1;
	}
    
    /**
     * Replaces series with the tree's contents in its sort order. An empty tree leaves the rows
     * entered through setPoint(double[]) or setPoint(double,int) as they are. Each point may hold
     * at most numVarsVisible values; shorter points leave zeros in the remaining rows.
     */
    protected void convertTree(){
    	if(points.isEmpty() && counter > 0)return;
    	long s = System.currentTimeMillis();
    	for(int i=0;i<numVarsVisible;i++){
    		series[i]=new double[points.size()];
    	}
    	Iterator i = points.iterator();
    	int j=0;
    	ScatterPoint p;
    	double[] temp=null;
    	while(i.hasNext()){
    		p = (ScatterPoint)i.next();
    		temp=p.getPoints();
    		for(int k=0;k<temp.length;k++){
    			series[k][j]=temp[k];
    		}
    		j++;
    	}
    	s= System.currentTimeMillis()-s;
    	treeConverted=true;
    }
    
    /**This is a method added to allow the points to get sorted later by
     * adding new points.<br>
     * @param smd - the holder of the x and y axis
     * @return a sorted tree with all the variables passed to the method
     */
    public TreeSet getPoints(ScatterMatrixData smd){
        // A null holder returns the tree unchanged.
        if(smd==null)return points;
        if(smd.smdPoints==null){
            // first() throws NoSuchElementException on an empty tree. Only the first point's
            // answer decides whether to re-sort; every point then gets the same sort variables
            // before insertion, because a TreeSet orders elements only as they are added.
            if(((ScatterPoint)points.first()).setSortVars(smd)){
                TreeSet newTree=new TreeSet();
                Iterator i=points.iterator();
                ScatterPoint sp=null;
                while(i.hasNext()){
                    sp=(ScatterPoint)i.next();
                    sp.setSortVars(smd);
                    // In the new order points equal on both plot variables compare as 0, so only
                    // one of them is kept in newTree.
                    newTree.add(sp);
                }
                points=newTree;
                convertTree();
            }
        }else{
            // A holder that already has its own tree gets null.
            return null;
        }
        return points;
    }
    
    
    public double[] getXSeries(int index){
    	// The first call rebuilds series from points.
    	if(!treeConverted)convertTree();
        return series[0];
    }
    public double[] getYSeries(int index){
    	if(!treeConverted)convertTree();
        // Index 0 is the second variable, since series[0] is always x.
        return series[index+1];
    }
	
    //	Methods without any content
	public String[] getSeriesLabels(){return null;}
	public String[] getPointLabels(){return null;}
	public String getDataSourceName(){return null;}

    /**Get the intercept calculated in the analises
     * printing the scatter plot
     * @return The intercept
     */
    public double getIntercept(){return intercept;}
    /**
	 * Set the intercept calculated in the analises
     * printing the scatter plot
     * @param inter The intercept
     */
    public void setIntercept(double inter){
        intercept=inter;
        setChanged();
    }
    
    /**
	 * Get the slope value
     * @return The slope value
     */
    public double getSlope(){return slope;}
    
    
    /**
	 * Sets the slope value
     * @param Slope The slope value
     */
    public void setSlope(double Slope){
        slope=Slope;
        setChanged();
    }
    
    /**Get the deviation in x
     * @return The deviation in x
     */
    public double getDeviationX(){return devX;}
    
    /**
	 * Sets the deviation in x
     * @param Dx The deviation in x
     */
    public void setDeviationX(double Dx){
        devX=Dx;
        setChanged();
    }
    
    /**Get the deviation in y
     * @return The deviation in y
     */
    public double getDeviationY(){return devY;}
    
    /**
	 * Sets the deviation in y
     * @param Dy The deviation in y
     */
    public void setDeviationY(double Dy){
        devY=Dy;
        setChanged();
    }
    
    public double[] getMax(){
        return max;
    }
    
    public double[] getMin(){
        return min;
    }
    
    /**Indicates that the data has changed
     * for instance, setPoint() now adds a new point 
     * without tell all observers about it.
     */
    public void changed(){
    	setChanged();
    }
    
    public ScatterMatrixData getScatterMatrixData(int firstVar,int secondVar){
    	if(!treeConverted)convertTree();
        // The indices are not range-checked here; a bad index throws only when the holder's
        // getters are used.
        return new ScatterMatrixData(firstVar,secondVar);
    }
    
    /**To be called by the utility to tell the user of this scatter plot data
     * how many plots can be viewed within the matrix.
     * @return An array of ScatterMatrixData, if only 2 variables is set, 
     * the array will only have one object, with 3 the array will have 3 
     * objects, 4 will result in 6 objects, 5 in 10 objects and so on.
     */
    public ScatterMatrixData[] getScatterMatrixData(){
    	if(!treeConverted)convertTree();
        // n(n-1)/2 holders: 5 variables give 10, matching the pair order built by
        // findVariablePairs.
        ScatterMatrixData[] smd = new ScatterMatrixData[(numVarsVisible*(numVarsVisible-1))/2];
        int index=0;
        for(int i=0;i<orderOfVars.length;i++){
            for(int j=i+1;j<orderOfVars.length;j++){
                smd[index]=new ScatterMatrixData(i,j);
                index++;
            }
        }
        return smd;
    }
    
    public double getCorr() {
        return corr;
    }
    
    public void setCorr(double corr) {
        this.corr = corr;
        setChanged();
    }
    
    public double getCorr_t() {
        return corr_t;
    }
    
    public void setCorr_t(double corr_t) {
        this.corr_t = corr_t;
        setChanged();
    }
    
    public double getN() {
        return n;
    }
    
    public void setN(double n) {
        this.n = n;
        setChanged();
    }
    
    /**prepare the matrix by finding all pairs of
     * variables
     * @param numVars the number of variables
     */
    private void findVariablePairs(int numVars){
        // Builds the pair order listed on activeVariablePair: (0,1), (0,2), ..., (n-2,n-1).
        for(int i=0;i < numVars-1;i++){
            for(int j=i+1;j<numVars;j++){
                int[]tmp=new int[2];
                tmp[0]=i;
                tmp[1]=j;
                variablePairs.add(tmp);
            }
        }
    }
    public ScatterMatrixData getActiveMatrix(){
        // Past the last pair this returns null; setActivePair does not check the value.
        if(activeVariablePair>=variablePairs.size())return null;
        int[]tmp=variablePairs.get(activeVariablePair);
        return getScatterMatrixData(tmp[0],tmp[1]);
    }
    public void setActivePair(int active){
        activeVariablePair=active;
    }
    public int countVariablePairs(){
        return variablePairs.size();
    }
    
    public String getFirstActiveVariableName() {
        String name;
        
        try{
            // On IndexOutOfBoundsException the error is logged and the name is empty, so
            // getActiveVariableNames still returns " - " around whatever names were found.
            name = getVariableName(variablePairs.get(activeVariablePair)[0]);
                }catch(IndexOutOfBoundsException e){
                    logger.error(e,e);
                    name = "";
                }
        
        return name;
    }
    
    public String getSecondActiveVariableName() {
        String name;
        
        try{
            name = getVariableName(variablePairs.get(activeVariablePair)[1]);
                }catch(IndexOutOfBoundsException e){
                    logger.error(e,e);
                    name = "";
                }
        
        return name;
    }
    
    public String getActiveVariableNames(){
        StringBuilder name =new StringBuilder();
        name.append(getFirstActiveVariableName());
        name.append(" - ");
        name.append(getSecondActiveVariableName());
        
        return name.toString();
    }
    
    public boolean hasTime(int idx){
        try{
        	// idx 0 is the first variable of the active pair, 1 the second. Plain Variables are
        	// never treated as time variables.
        	if(!(variables[variablePairs.get(activeVariablePair)[idx]] instanceof ScatterPlotVariable))return false;
            return  ((ScatterPlotVariable)variables[variablePairs.get(activeVariablePair)[idx]]).isTime();
        }catch(IndexOutOfBoundsException e){
            logger.error(e,e);
            return false;
        }
        
        
    }
    
}
