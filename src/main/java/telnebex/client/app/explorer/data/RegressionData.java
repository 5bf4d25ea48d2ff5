package telnebex.client.app.explorer.data;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** This class is a wrapper around the data/elements used to display regression analysis. */
public class RegressionData extends TelnebexData implements  Serializable {



    /**the label for the dependent measure that this analysis is based on. */
    protected String aVarLabel ="";

    /**the code for the dependent measure that this analysis is based on. */
    protected String aVarCode ="";

    /**the name for the dependent measure that this analysis is based on. */
    private String	aVarName="";

    /**Indicate an integered value for the aVarCode attribute. */
    protected int	aVarCodeInt = -1;

    /** The label of the method that is used for selection of variables in this regression. */
    protected String method = "";

    /** The method for handling of missing values in the regression model. */
    protected String missing = "";

    /** The number of predictors in the regression analysis. */
    protected int nPredictors = 0;

    /** The total number of predictors in the regression analysis.
     *  have been entered */
    protected int nPredictorsEntered = 0;

    /** The predictors in the regression analysis. */
    protected Predictor[] predictors = null;

    /** Intercept value in the regression analysis.*/
    protected double intercept = 0.0;

    /** Validity issue*/
    protected double valid = 0.0;

    /** Multiple R for this regression analysis, i.e the multiple correlation coefficient*/
    protected double multipleR = 0.0;

    /** Multiple R sqaured for this regression analysis, i.e the multiple determination coefficient. */
    protected double multipleRSq = 0.0;

    /** The adjusted multiple R squared for this analysis **/
    protected double adjRSq = 0.0;

    /** The test size that is used to determine the goodness of fit for the whole regression model.*/
    protected double Fvalue = 0.0;

    /** The significance of the Fisher test*/
    protected double Fsign = 0.0;

    /**
     * Index of the next free slot in predictors. Only setPredictor advances it.
     */
    private int tempVarCount = 0;

    private static Log logger = LogFactory.getLog( telnebex.client.app.explorer.data.RegressionData.class);

    public RegressionData(){
        // Assigned directly, which bypasses the range check in setAnalysisType.
        this.analysisType = REGRESSION;
    }


    public String getAnalysisHeader()
    {
        StringBuffer buffer = new StringBuffer( 256);

        buffer.append( "\n"); buffer.append( "\t");

        buffer.append( aVarCode); buffer.append( ": ");
        buffer.append( aVarLabel);

        // Requires setNPredictors and one setPredictor call per slot first. An empty slot is null
        // and fails at getCode.
        for ( int i=0; i<nPredictors; i++)
        {
            buffer.append( "\n"); buffer.append( "\t");
            buffer.append( predictors[i].getCode());
            buffer.append( ": "); buffer.append( predictors[i].getLabel());
        }

        return buffer.toString();
    }


    /**
     * Describe a short header for the analysis
     */
    public String getAnalysisHeader( boolean lineBreaks){

        StringBuffer buffer = new StringBuffer();

        buffer.append( "\nAnalysis variable:\n");

        buffer.append( aVarCode); buffer.append( ": ");
        buffer.append( aVarLabel);

        return buffer.toString();
    }


    /**
     * Returns a variable label
     */
    public String getVariableName( int varNum){

        // The index counts predictors only. Here 0 is the first predictor, whereas in
        // getOrderOfVariables position 0 is the dependent variable.
        return predictors[ varNum].getLabel();
    }

    /** Ordered list of var codes indicates the order of the vars*/
    public String[] getOrderOfVariables(){

        // The dependent code comes first, then the predictor codes: aVarCode "y" with predictors
        // "a" and "b" gives {"y","a","b"}. It fails if predictors was never allocated.
        String[] order = new String[ predictors.length + 1];

        order[0] = aVarCode;

        for ( int i=1; i<predictors.length+1; i++)
        {
            order[i] = predictors[i-1].getCode();
        }

        return order;
    }

    /** Adjusted multiple R sqaured for this analysis. */
    public double getAdjRSq() {
        return adjRSq;
    }


    /** Adjusted multiple R sqaured for this analysis. */
    public void setAdjRSq(double adjRsq) {
        this.adjRSq = adjRsq;
    }


    public String getAVarCode(){
        return aVarCode;
    }
    public void setAVarCode(String aVarCode){
        // Trims before storing and parsing, so " 12 " stores "12" and sets aVarCodeInt to 12. A
        // non-numeric code leaves aVarCodeInt unchanged and logs the exception. A null code fails
        // at trim.
        this.aVarCode = aVarCode.trim();

        try{
            this.aVarCodeInt = Integer.parseInt( this.aVarCode);
        }
        catch( NumberFormatException e )
        {
            logger.error( e, e);
        }
    }


    public String getAVarLabel(){
        return aVarLabel;
    }
    public void setAVarLabel(String aVarLabel){
        this.aVarLabel = aVarLabel;
    }

    /** Specify an alternati ve variable name. This should be the variable label in the DDI
     *  in all but a couple of cases.*/
    public void setAVarName( String depVarName ){
        this.aVarName = depVarName;
    }


    /** Return the variable name, or an empty string if this name is not given. */
    public String getAVarName(){
        return aVarName;
    }

    public double getFsign(){
        return Fsign;
    }
    public void setFsign(double Fsign){
        this.Fsign = Fsign;
    }

    public double getFvalue(){
        return Fvalue;
    }
    public void setFvalue(double Fvalue){
        this.Fvalue = Fvalue;
    }

    public double getIntercept(){
        return intercept;
    }
    public void setIntercept(double intercept){
        this.intercept = intercept;
    }

    public String getMethod(){
        return method;
    }
    public void setMethod(String method){
        this.method = method;
    }

    public String getMissing(){
        return missing;
    }
    public void setMissing(String missing){
        this.missing = missing;
    }

    public double getMultipleR(){
        return multipleR;
    }
    public void setMultipleR(double multipleR){
        this.multipleR = multipleR;
    }

    public double getMultipleRSq(){
        return multipleRSq;
    }
    public void setMultipleRSq(double multipleRSq){
        this.multipleRSq = multipleRSq;
    }

    public int getNPredictors(){ return nPredictors; }
    public void setNPredictors(int nPredictors){
        this.nPredictors = nPredictors;
        // Replaces the array with empty slots, and previously stored predictors are dropped.
        predictors = new Predictor[nPredictors]; //set the sizeOf
        tempVarCount = 0;
    }

    public int getNPredictorsEntered(){ return nPredictorsEntered; }
    public void setNPredictorsEntered(int nPredictorsEntered){
        this.nPredictorsEntered = nPredictorsEntered;
    }

    public double getValid(){
        return valid;
    }
    public void setValid(double valid){
        this.valid = valid;
    }


    /** Returns the predictors associated with this analysis. */
    public Predictor[] getPredictors ()
    {
        // Returns the internal array itself, so writes through it change this object.
        return predictors;
    }



    /** Get a predictor once it has been set */
    public Predictor getPredictor( int varNum)
    {
        return predictors[varNum];
    }


    /** set one predictor.
     *
     * Stores the predictor at the next free position in the Predictor[] field.
     */
    public void setPredictor(Predictor predictor )
    {
        // Slots are filled in call order. After setNPredictors(2), a third call throws.
        if ( tempVarCount <  predictors.length)
        {
            predictors[tempVarCount++] = predictor;
        }
        else
        {
           throw new IndexOutOfBoundsException( "Array: predictors is full. ArrayLength: "
                                                 + predictors.length + " -index: " + tempVarCount);
        }
    }
}
