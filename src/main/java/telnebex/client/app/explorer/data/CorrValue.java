package telnebex.client.app.explorer.data;

/**
 * One correlation between two variables, with its weighted case count and significance. It has no
 * setters, so the values never change after construction.
 */
public class CorrValue
{
    private String codeX;
    private String codeY;
    private double value;
    private double weightedN;
    private double significance;

    /**
     * Creates a new instance of CorrValue
     */
    public CorrValue(String codeX, String codeY, double value, double weightedN,
                     double significance)
    {
        this.codeX = codeX;
        this.codeY = codeY;
        this.value = value;
        this.weightedN = weightedN;
        this.significance = significance;
    }

    /**
     * Returns the codes of this correlation value
     *
     * @return An array containing the codes
     */
    public String[] getCodes()
    {
        // A new array on each call, always {codeX, codeY}. CorrData.getValue compares both orders
        // against it.
        return new String[] {codeX, codeY};
    }

    /**
     * Returns the value of this correlation
     *
     * @return The value of this correlation
     */
    public double getValue()
    {
        return value;
    }

    /**
     * Returns the weighted number of cases used for this correlation
     *
     * @return The weighted number of cases used for this correlation
     */
    public double getWeightedN()
    {
        return weightedN;
    }

    /**
     * Returns the significance of this correlation
     *
     * @return The significance of this correlation
     */
    public double getSignificance()
    {
        return significance;
    }
}
