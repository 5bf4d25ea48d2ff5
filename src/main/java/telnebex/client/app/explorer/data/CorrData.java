package telnebex.client.app.explorer.data;

/**
 * Correlation results for a fixed number of variables. addVariable and addValue fill the slots in
 * call order.
 */
public class CorrData
    extends TelnebexData
{
    /** Used for listwise missing deletion */
    public static final int LISTWISE = 0;

    /** Used for pairwise missing deletion */
    public static final int PAIRWISE = 1;

    private Variable[]      variables;
    private CorrValue[]     values;
    private int             tmpNumVars   = 0;
    private int             tmpNumValues = 0;
    private int missDeletion;

    /**
     * Creates a new CorrData instance with the specified number of variables to
     * correlate and the specified missing deletion method used.
     *
     * @param numVars The number of variables used for correlation
     * @param missDeletion The missing deletion method used
     * @exception IllegalArgumentException When <code>numVars</code> is less than
     * one or if <code>missDeletion</code> is illegal
     */
    public CorrData(int numVars, int missDeletion)
    {
        super();

        // Only LISTWISE (0) and PAIRWISE (1) are accepted.
        if (missDeletion < 0 || missDeletion > 1)
            throw new IllegalArgumentException("illegal value for missDeletion");
        if (numVars < 1)
            throw new IllegalArgumentException(
                  "numVars must be greater than or equal to 1");

        variables = new Variable[numVars];
        // One value per unordered pair of variables. For example, 4 variables give 4*3/2 = 6
        // slots.
        values = new CorrValue[numVars*(numVars-1)/2];
        this.missDeletion = missDeletion;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException once all numVars slots are filled.
     */
    public void addVariable(String code, String label) {
        variables[tmpNumVars] = new Variable(code, label);
        ++tmpNumVars;
    }

    /**
     * Capacity is fixed at numVars*(numVars-1)/2 values and is exceeded the same way.
     */
    public void addValue(String codeX, String codeY,
                         double value, double weightedN, double significance)
    {
        values[tmpNumValues] = new CorrValue(codeX, codeY, value, weightedN, significance);
        ++tmpNumValues;
    }

    /**
     * Returns the missing deletion method used for this CorrData set
     *
     * @return The missing deletion method used
     */
    public int getMissDeletion()
    {
        return missDeletion;
    }

    public int getNumVars() {
        return variables.length;
    }


  public Variable[] getVariables() {
    return this.variables;
  }
  /**
   * Gives the same result as getAnalysisHeader().
   */
  public String getAnalysisHeader(boolean lineBreaks) {
    return this.getAnalysisHeader();
  }

  /** Returns a header listing the variable labels, each prefixed by a roman numeral.
   * @return String
   */
  public String getAnalysisHeader() {
    // Starts with a newline and adds none after the last label. For example, two variables give a
    // newline, num2Roman(1) plus the first label, a newline, then num2Roman(2) plus the second
    // label.
    StringBuffer sb = new StringBuffer();
    sb.append("\n");
    for(int i = 0; i < variables.length; i++)
    { sb.append(num2Roman(i+1));
      final Variable variable = variables[i];
      sb.append(variable.getLabel());
      if(i < variables.length - 1) sb.append("\n");
    }
    return sb.toString();
  }

  public String getVariableName(int index) {
    return variables[index].getCode();
  }
  public String[] getOrderOfVariables() {
    String[] order = new String[variables.length];
    for(int i = 0; i < variables.length; i++)
  { order[i] = variables[i].getCode();
  }
    return order;
  }



    /**
     * Returns the variable in this CorrData with the specified code or null if no
     * variable is found with the specified code
     *
     * @return The Variable with the specified code or null if the variable was
     * not found
     */
    public Variable getVariableByName(String code)
    {
        // Returns the first variable whose code matches.
        for (int i = 0; i < variables.length; ++i)
        {
            final Variable variable = variables[i];
            if (variable.getCode().equals(code))
                return variable;
        }
        return null;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public CorrValue[] getValues()
    {
        return values;
    }

    /**
     * Order-independent linear search: (a,b) also matches a value stored as (b,a).
     */
    public CorrValue getValue(String codeX, String codeY) {
        for (int i = 0; i < values.length; i++) {
            final CorrValue value = values[i];
            final String[] codes = value.getCodes();
            if ((codes[0].equals(codeX) && codes[1].equals(codeY)) ||
                (codes[0].equals(codeY) && codes[1].equals(codeX)))
            {
                return value;
            }
        }
        return null;
    }

}
