package telnebex.client.app.explorer.data;

import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

import telnebex.api.utils.XMLUtils;

/**
 * A leaf node for a Swing tree: it never has children, and getParent returns only what setParent
 * stored.
 */
public class MeasureVariable  extends Variable implements TreeNode, Cloneable{
	
	/**
	 * Additivity codes. The two-argument constructor uses NON_ADDITIVE.
	 */
	public static final int FLOW = 0;
	public static final int STOCK = 1;
	public static final int NON_ADDITIVE = 2;
	
	private int additivity;
	private int decimals;
	private boolean	hasSum=false, hasCount=false, hasAvg=false, hasMin=false, hasMax=false, hasStdDev=false, hasMedian=false, hasValue=false;
	private int defaultDisplay = ContentType.N;
	private TreeNode parent;
	private int selectedField =0;


	private List<MeasureVariable> measureVars;
	private boolean hasSeofMeanJRR = false;
	/** Define if there is a variant of this object that is used to compute standard error of percent */
	private boolean hasSEofPCTJRR;
	/** Define if there is a variant of this object that is used to compute basic percentages*/
	private boolean hasPct;
	private String cellMarkingVar;
	private boolean plausibeValue;

	private Double roundTo;
	
	public int getSelectedField() {
		return selectedField;
	}

	public void setSelectedField(int selectedField) {
		this.selectedField = selectedField;
	}

	/**
	 * Creates a new non-additive MeasureVariable object
	 */
	public MeasureVariable( String code, String label){
		this(code,label,NON_ADDITIVE);
	}

	/**
	 * Creates a new MeasureVariable object
	 */
	public MeasureVariable( String code, String label, int additivity){
		// Defaults: no statistics flags, hasValue true, defaultDisplay 16 and one decimal.
		this(code, label, additivity, false,false,false,false,false,false,false,true,ContentType.VALUE, 1);
	}

	/**
	 * Creates a new MeasureVariable object
	 */
	public MeasureVariable( String code, String label, int additivity, boolean hasSum, boolean hasCount, boolean hasAvg, boolean hasMin, boolean hasMax, int defaultDisplay){
		// Unlike the three-argument constructor, this leaves hasValue false.
		this(code, label, additivity, hasSum, hasCount, hasAvg, hasMin, hasMax, false, false, false, defaultDisplay, 1);
	}


	/**
	 * Creates a new MeasureVariable object
	 */
	public MeasureVariable( String code, String label, int additivity, boolean hasSum, boolean hasCount, boolean hasAvg, boolean hasMin, boolean hasMax, boolean hasStdDev, boolean hasMedian, boolean hasNonAdditiveValue, int defaultDisplay, int decimals){
		// Every constructor ends here, so the initial defaultDisplay of 4 is always overwritten.
		super(code,label);
		this.additivity = additivity;
		this.hasSum = hasSum;
		this.hasCount = hasCount;
		this.hasAvg = hasAvg;
		this.hasMin = hasMin;
		this.hasMax = hasMax;
		this.hasStdDev = hasStdDev;
		this.hasMedian = hasMedian;
		this.hasValue = hasNonAdditiveValue;

		this.decimals = decimals;

		this.defaultDisplay = defaultDisplay;
		// The name is set to the code.
		setName(code);
	}

	/**
	 * Copy constructor for the MeasureVariable object
	 */
	public MeasureVariable(MeasureVariable variable){
		// Copies only the constructor arguments. Parent, selectedField, the measure list, the SE
		// and percent flags, plausible values, roundTo and cellMarkingVar are not carried over.
		this(variable.getCode(),
			variable.getLabel(),
			variable.getAdditivity(),
			variable.hasSum,
			variable.hasCount,
			variable.hasAvg,
			variable.hasMin,
			variable.hasMax,
			variable.hasStdDev,
			variable.hasMedian,
			variable.hasValue,
			variable.defaultDisplay,
			variable.decimals);
	}




	/**
	 * Accessor for property hasSum
	 */
	public boolean getHasSum(){
		return hasSum;
	}

	
	/**
	 * Accessor for property hasCount
	 */
	public boolean getHasCount(){
		return hasCount;
	}

	/**
	 * Accessor for property hasAvg
	 */
	public boolean getHasAvg(){
		return hasAvg;
	}

	/**
	 * Accessor for property hasMin
	 */
	public boolean getHasMin(){
		return hasMin;
	}

	/**
	 * Accessor for property hasMax
	 */
	public boolean getHasMax(){
		return hasMax;
	}

	/**
	 * Accessor for property hasStdDev
	 */
	public boolean getHasStdDev(){
		return hasStdDev;
	}

	/**
	 * Accessor for property hasMedian
	 */
	public boolean getHasMedian(){
		return hasMedian;
	}

	/**
	 * Accessor for property hasValue
	 */
	public boolean getHasValue(){
		return hasValue;
	}

	/**
	 * Accessor for property additivity
	 */
	public int getAdditivity(){
		return additivity;
	}

	/**
	 * Accessor for property defaultDisplay
	 */
	public int getDefaultDisplay(){
		return defaultDisplay;
	}

	public void setParent(TreeNode parent){
		this.parent = parent;
	}

	/**
	 * Returns a showable representation for a MeasureVariable variable
	 */
	public String toString(){
		return getLabel();
	}



	/**
	 * Accessor for property decimals
	 */
	public int getDecimals(){
		return decimals;
	}
	/**
	 * Returns null, not an empty enumeration, so callers must check isLeaf or getChildCount before
	 * iterating.
	 */
	public Enumeration children(){ return null;}



	/**
	 *  This Class does not allow children
	 */
	public boolean getAllowsChildren(){
		return false;
	}
	

	/**
	 *  This Class does not allow children
	 */
	public TreeNode getChildAt(int childIndex){
		return null;
	}
	

	/**
	 *  This Class does not allow children
	 */
	public int getChildCount(){
		return 0;
	}

	/**
	 *  This Class does not allow children
	 */
	public int getIndex(TreeNode node){
		return -1;
	}



	/**
	 *  Returns the parent node of this variable
	 */
	public TreeNode getParent(){
		return parent;
	}


	/**
	 *  This Class is always a leaf
	 */
	public boolean isLeaf(){
		return true;
	}

	/**
	 * Generates the XML string needed in a prepare data request
	 *
	 * @return String - where the variable name in the XML is given by:
	 * the code use of the Variable followed by a measure spesific suffix.
	 */
	public String getPrepareDataXML(){
		// Writes one var element per enabled statistic, always in the order count, sum, min, max,
		// avg. StdDev, median and value are not written. For code "x" with count and avg set, the
		// result is "<var name='x_count' />\n<var name='x_avg' />\n". With no flags set, it
		// returns an empty string.
		StringBuffer buf = new StringBuffer();
		if(getHasCount()){
			buf.append("<var name='");
			// Attributes are single-quoted, so the code is escaped for that quote.
			buf.append(XMLUtils.escapeAttrSingleQuote(getCode()));
			buf.append("_count' />\n");
		}
		if(getHasSum()){
			buf.append("<var name='");
			buf.append(XMLUtils.escapeAttrSingleQuote(getCode()));
			buf.append("_sum' />\n");
		}
		if(getHasMin()){
			buf.append("<var name='");
			buf.append(XMLUtils.escapeAttrSingleQuote(getCode()));
			buf.append("_min' />\n");
		}
		if(getHasMax()){
			buf.append("<var name='");
			buf.append(XMLUtils.escapeAttrSingleQuote(getCode()));
			buf.append("_max' />\n");
		}
		if(getHasAvg()){
			buf.append("<var name='");
			buf.append(XMLUtils.escapeAttrSingleQuote(getCode()));
			buf.append("_avg' />\n");
		}
		return buf.toString();
	}

	/**
	 * Generates the XML string needed in a moveCube request
	 *
	 * @return String - where the variable name in the XML is given by:
	 * the code use of the Variable followed by a measure spesific suffix.
	 */
	public String getMoveCubeXML(){
		// The source suffixes must match the variable names written by getPrepareDataXML, such as
		// code_sum.
		StringBuffer buf = new StringBuffer();
		buf.append("<moveMsr name='");
		buf.append(XMLUtils.escapeAttrSingleQuote(getCode()));
		buf.append("' label='");
		buf.append(XMLUtils.escapeAttrSingleQuote(getLabel()));
		buf.append("' additivity='");
		buf.append(additivity == STOCK ? "stock" : additivity == NON_ADDITIVE ? "non-additive" : "flow");
		buf.append("' ");
		if(getHasCount()){
			buf.append("countSource='");
			buf.append(XMLUtils.escapeAttrSingleQuote(getCode()));
			buf.append("_count' ");
		}
		if(getHasSum()){
			buf.append("sumSource='");
			buf.append(XMLUtils.escapeAttrSingleQuote(getCode()));
			buf.append("_sum' ");
		}
		if(getHasMin()){
			buf.append("minSource='");
			buf.append(XMLUtils.escapeAttrSingleQuote(getCode()));
			buf.append("_min' ");
		}
		if(getHasMax()){
			buf.append("maxSource='");
			buf.append(XMLUtils.escapeAttrSingleQuote(getCode()));
			buf.append("_max' ");
		}
		if(getHasAvg()){
			buf.append("avgSource='");
			buf.append(XMLUtils.escapeAttrSingleQuote(getCode()));
			buf.append("_avg' ");
		}
		buf.append(" />\n");
		return buf.toString();
	}

	/**
	 * Format a MeasureVariable variable as a DDI component
	 *
	 * @param seqNo the sequence number used in the variable ID
	 */
	public String toDDI (int seqNo){

		StringBuffer buf = new StringBuffer ();

		// The ID is "V" followed by the sequence number, so seqNo 3 gives ID='V3'.
		buf.append ("<var ID='V");
		buf.append (seqNo);
		buf.append ("' name='");
		buf.append (XMLUtils.escapeAttrSingleQuote(getCode()));
		buf.append ("' files='F1' dcml='1' intrvl='contin'>\n");

		buf.append("<labl level='variable'>");
		buf.append(XMLUtils.escapeAttrSingleQuote(getLabel()));
		buf.append("</labl>\n");

		buf.append ("</var>\n");
		return buf.toString ();
	}

	public void setMeasureVariables(  List<MeasureVariable> measureVars){
		// Stores the caller's list reference itself, so later changes to that list are visible
		// here.
		this.measureVars = measureVars;
	}

	public List<MeasureVariable> getMeasureVariables(){
		return measureVars;
	}


	public void setHasSEofMeanJRR(boolean hasSeofMeanJRR){
		this.hasSeofMeanJRR = hasSeofMeanJRR;
	}

	/** Describe the characteristic of the MeasueVariable*/
	public boolean hasSEofMeanJRR(){
		return hasSeofMeanJRR;
	}

	public void setHasSEofPCTJRR(boolean hasSEofPCTJRR) {
		this.hasSEofPCTJRR = hasSEofPCTJRR;
	}

	/** Describe the characteristic of the MeasueVariable*/
	public boolean hasSEofPCTJRR() {
		return hasSEofPCTJRR;
	}

	/**
	 * to describe the characterics of the MeasureVariable
	 */
	public void setHasPct(boolean hasPct) {
			this.hasPct = hasPct;
	}

	/**
	 *  Describe the characteristic of the MeasureVariable
	 */
	public boolean hasPct() {
			return hasPct;
	}

	public void setIsPlausibleValues(boolean plausibeValue){
		
		this.plausibeValue = plausibeValue;
	}

	/** Describe the characteristic of the MeasureVariable*/
	public boolean hasPlausibeValues(){
		return plausibeValue;
	}


	/**
	 * Describe a presize roundoff digit for the variable in context of floating point issues.
	 */
	public void setRoundTo(Double roundTo){

		// Null means it is unknown whether a precise roundoff exists.
		this.roundTo = roundTo;
	}

	/**
	 * Describe the roundoff digit for the variable in context of floating point issues.
	 * A precize value describes how many digit after the cutoff that is to be displayed.
	 * If the value is null, it is unknown if the value has a precize roundoff.
	 * @return Double - the roundoff digit or null if the value is unknown
	 */
	public Double getRoundTo(){
		return roundTo;
	}


	public String getCellMarkingVar() {
		return cellMarkingVar;
	}

	public void setCellMarkingVar(String cellMarkingVar) {
		this.cellMarkingVar = cellMarkingVar;
	}

}
