package telnebex.client.app.explorer.data;

import java.io.Serializable;
import java.util.Observable;

import telnebex.util.Roman;

/** Represents the different types of data that can be produced in Telnebex. Will hold
 *  DataSet specific information for statistical analysis
 *  @see TabulateData
 *  @see DescriptiveData
 *  @see RegressionData
 */
public abstract class TelnebexData extends Observable implements Serializable, Cloneable
{
    protected int numVarsVisible;
    /**
     * Stays -1 until a subclass or setAnalysisType assigns one of the codes 0 to 4.
     */
    protected int analysisType = -1;
    public static final int TABULATE = 0;
    public static final int DESCRIPTIVE = 1;
    public static final int REGRESSION = 2;
    public static final int SCATTER_PLOT = 3;
    /** Identifies data produced by a geospatilal data set oject, i.e a map */
    public static final int GEO_DATA = 4;

    /**Glag to indicate if something bad happened*/
    private boolean error = false;

    /** A string representation of the error that occurred.*/
    private String errorMsg;

    /** This flag describes if the presentations in GUI of point labels/var names is to be
     *  alternated between each line*/
	private boolean alternatingPointLabels = true;

    /** This attribute states the number of line used to present the var names when the different lines is
     *  alternated... it should not be zero*/
	private int	numLines = 2;

	/** By default all point labels are truncated at 23 letters + "..." if this is over the limit eg.
     * truncLabel.length > 23+1
     * the current point label will be changed to this truncated length + "..."
     */
	protected final int POINT_LABLE_MAX_LENGTH = 23;

    /** The truncation length for a point/var label in an analyses*/
	protected int	pointLableTruncAt = POINT_LABLE_MAX_LENGTH;
    /**
     * When false, shortenLabel ignores pointLableTruncAt and cuts only at POINT_LABLE_MAX_LENGTH.
     */
    private boolean useVarClipping = false;

	/** An HTML break line instruction to be used in a JLabel as a line break*/
	public static final String HTML_NO_BREAK_LINE 	= "<html>";
	/**
	 * This value begins with HTML_NO_BREAK_LINE, so checks for it must come before checks for the
	 * shorter prefix.
	 */
	public static final String HTML_BREAK_LINE 		= "<html><br>";


	/* Use roman numbers for numbering the variables*/
	protected static boolean useRomanVarDescriptors = true;


    /**
     * A shallow copy, so reference fields are shared with the original.
     */
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

	/** Returns the maximum number of characters that is allowed in a point label. */
	public int getPointLableMaxLength()
	{
		return POINT_LABLE_MAX_LENGTH;
	}


	/** States if variable names are clipped or not.*/
	public boolean setUseVarClipping(boolean clip){

        // Returns true only when the value actually changes, which lets callers skip a redraw.
        boolean changed = clip != this.useVarClipping;
        
        this.useVarClipping = clip;
        
        return changed;
    }


	/**
	 * Sets the point label maximum length, instead of having that hardwired to <code>POINT_LABLE_MAX_LENGTH</code>.
	 *
	 * @param newTruncSize An integer value, the desired new size for the truncated
     * point label length. Sizes larger than the default maximum label length
     * (<code>POINT_LABLE_MAX_LENGTH</code>) are limited to that maximum, and sizes
     * below 5 are raised to 5.
     * @return boolean - true if the truncation size was changed, otherwise false
     */
	public boolean setPointLableMaxLength( int newTruncSize)
    {
        boolean changed = pointLableTruncAt != newTruncSize;

		// Clamps to the range 5 to 23. A request of 10 stores 10, 30 stores 23, and 2 stores 5.
		if ( newTruncSize < POINT_LABLE_MAX_LENGTH)
        {
            pointLableTruncAt = newTruncSize;
        }
		else
        {
            pointLableTruncAt = POINT_LABLE_MAX_LENGTH;
        }

		// Runs after the upper clamp, so any value below 5 ends at 5.
		if ( newTruncSize < 5)
        {
            pointLableTruncAt = 5;
        }

        return changed;
    }

	/**
	 * Returns the label shortened to pointLableMaxLenght+"..." if necessary
	 *
     * @param s The input string that is to be short ended if the string is longer
     * than the set point label size. The HTML point label descriptors is ignored
     * when the length of the string is acquired
     * @param overrideToMaxLength boolean - states if the label is to be truncated to the max value, instead of it var truncation
	 */
	public String shortenLabel( String s, boolean overrideToMaxLength)
    {
         // Checked only when assertions are enabled. Otherwise a null fails at s.length().
         assert s!= null;

        int prefixLength = 0;
        int labelLength = s.length();
        // The subtraction length
        int truncLength = s.length() > 3 ? 3 : 0;

        // The longer prefix is tested first. Otherwise "<br>" would count as label text. The
        // prefix is excluded from the length and kept in the result.
        if ( s.startsWith( HTML_BREAK_LINE))
        {
            prefixLength = HTML_BREAK_LINE.length();
            labelLength -= prefixLength;
        }
        else if ( s.startsWith( HTML_NO_BREAK_LINE))
        {
            prefixLength = HTML_NO_BREAK_LINE.length();
            labelLength -= prefixLength;
        }

        if ( useVarClipping && !overrideToMaxLength && (labelLength > pointLableTruncAt))
        {
             // Example: with a limit of 10 and "<html>" plus 20 characters, this keeps
             // substring(0, 6+10-3) and adds "...", giving 10 visible characters.
             s = s.substring( 0, prefixLength + pointLableTruncAt - truncLength) + "...";
        }
        else if ( labelLength > POINT_LABLE_MAX_LENGTH)
        {
            // Without clipping, a 30-character label becomes 20 characters plus "...", which is 23
            // in total.
            s = s.substring( 0, prefixLength + POINT_LABLE_MAX_LENGTH - truncLength) + "...";
        }

		return s;
	}


    /**
     * Sets the type of analyese that is to be represented in the TelnebexData
     *
     * @exception UnsupportedOperationException if the type is not a known analysis type
     */
    public void setAnalysisType(int type) throws UnsupportedOperationException
    {
        // Must be in the valid range of numeric and geo data value codes
       if (type < 0 || type > 4)
        {
            // The range 0 to 4 matches the constants TABULATE through GEO_DATA.
            throw new UnsupportedOperationException("No analysis type associated with number" + type);
        }

        analysisType = type;
    }

    /**
     * Returns the number of variables, including code, labels etc, in the model
     */
    public int getVariableCount()
    {
        return this.numVarsVisible;
    }



    /**
     * Returns the type of analyses this TelnebexData is representing
     */
    public int getAnalysisType()
    {
        return analysisType;
    }

    /**
     * Returns the header for this analysis
     */
    public abstract String getAnalysisHeader();

    /**
     * Returns optionally the header for this analysis with html line breaks
     */
    public abstract String getAnalysisHeader(boolean lineBreaks);


    /** Indicates if Romen varaiable lables shall be used. */
    public static boolean usesRomanVarDescriptors(){

        return useRomanVarDescriptors;
    }


    public static void setUseRomanVarDescriptors(boolean useRomanVarDescriptors ){

        // The setting is static, so it applies to all instances at once.
        TelnebexData.useRomanVarDescriptors = useRomanVarDescriptors;
    }


    /** Converts an integer value to a roman identifier. The return value always has a trailing
     *  space so there should not be a need for adding extra trailing spaces in the human readable text.
     * @param number - an integer to be converted to a roman char.
     * @return String - the roman indicator.*/
    public static String num2Roman(int number){

        // Wraps the words in parentheses and adds a trailing space.
        return "(" + Roman.inWords(number) + ") ";
    }


    /**
     * Returns the variable label for this analysis
     */
    public abstract String getVariableName(int varNum);

    /**
     * Returns the codes in an array, in the correct order.
     */
    public abstract String[] getOrderOfVariables();

    /**
     * Mark the analysis as erronous.
     */
    public void setError(){
        this.error=true;
    }

    /**
     * Test error having occurred during the analysis.
     */
    public boolean isError(){
        return error;
    }


    /**
     Return the error message that explains what went wrong
     */
    public String getErrorMsg(){
        return errorMsg;
    }

    /** Sets the string representation of the erronous fail.
     */
    public void setErrorMsg(String s){
        this.errorMsg=s;
    }


    /**
     * Returns the number of lines that is to be used to alternate the
     * variables names
     */
    public int getNumLines(){
       return this.numLines;
    }


    /**
     * States if the analyese is using alternating point lables
     */
    public boolean isAlternatingPointLabels()
    {
        return alternatingPointLabels;
    }


    /**
     * set if the point labels shall be spread out in two lines to fit them on the screen
     * @return true if the setting was changed
     */
    public boolean setAlternatingPointLabels( boolean alternatingPointLabels)
    {
        boolean changed = this.alternatingPointLabels != alternatingPointLabels;
        this.alternatingPointLabels = alternatingPointLabels;
        return changed;
    }



    /**
     * This method uses the alternatongPointLabels attribute and the current index to determine if a line break
     * is to be inserted or not
     */
    public String alterningLines( int index, String s)
    {
        if ( alternatingPointLabels)
        {
            // numLines has no setter and stays 2, so even indices get a line break and odd ones do
            // not.
            if ( (index % numLines) == 0)
            {
                s = HTML_BREAK_LINE + s;
            }
            else
            {
                s =HTML_NO_BREAK_LINE + s;
            }
        }
        else{ s =HTML_NO_BREAK_LINE + s;}

        return s;
    }


    public static String dblArrayToString(double[] toPrint){
       StringBuffer sb = new StringBuffer();
       // Each value is followed by a space. An empty array gives "".
       for (int i = 0; i < toPrint.length; i++) {
           sb.append(toPrint[i]);
           sb.append(" ");
       }
       return sb.toString();
   }

    private boolean weighted=false;
    public void setIsWeighted(boolean weighted){
        this.weighted=weighted;
    }
    public boolean getIsWeighted(){ return weighted;}

}
