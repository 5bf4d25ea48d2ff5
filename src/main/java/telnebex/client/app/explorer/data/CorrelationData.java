package telnebex.client.app.explorer.data;

/**
 * Adds nothing to ScatterPlotData. numVars is passed on unchanged as the capacity.
 */
public class CorrelationData
    extends ScatterPlotData
{
    /**
     * Creates a new instance of CorrelationData where <code>numVars</code>
     * determines the number of ScatterPlot objects that can be stored
     * in this CorrelationData.
     *
     * @param numVars The number of ScatterPlot objects that can be stored
     * in this CorrelationData.
     */
    public CorrelationData(int numVars)
    {
        super(numVars);
    }
}
