package telnebex.client.app.explorer.data;

import telnebex.api.faster.Cube;

/**
 * An item that implementS both sets of marker interfaces that represent the TabulateData
 * tree structure.
 */
public class MeasureTabulateCategory extends TabulateCategory
{
    private MeasureVariable measureVariable;
    private Cube originatingCube;

    public MeasureTabulateCategory(String code, String label,double freq, boolean valid)
    {
        super(code,label,freq,valid);
    }

    /** This constructor lets the creation of a MeasureTabulateCategory from its generic super class TabulateCategory.*/
    public MeasureTabulateCategory(TabulateCategory toReturn)
    {
        // With no cube given, hasOriginatingCube() returns false until setOrignatingCube is
        // called.
        this(toReturn, null);
    }

    /** This constructor lets the creation of a MeasureTabulateCategory from its generic super class TabulateCategory.*/
    public MeasureTabulateCategory(TabulateCategory toReturn, Cube originatingCube)
    {
        // Copies code, label, frequency, validity and the showing and expanded flags, then
        // decimals and roundTo, so the new category displays like the source. The measure variable
        // is not copied and stays null until setOrignalMeasureVariable is called.
        super(toReturn.getCode(), toReturn.getLabel(),
              toReturn.getFrequency(), toReturn.isValid(), toReturn.isShowing, toReturn.isExpanded);
        super.setPreferredNumberOfDecimals(toReturn.getPreferredNumberOfDecimals());
        super.setRoundTo (toReturn.getRoundTo());
        this.originatingCube = originatingCube;
    }

    public void setOrignalMeasureVariable(MeasureVariable measureVariable)
    {

        this.measureVariable = measureVariable;
    }

    public MeasureVariable getOriginalMeasureVariable()
    {
        return this.measureVariable;
    }

    public Cube getOriginatingCube(){	return originatingCube;	}

    public void setOrignatingCube(Cube originatingCube)
    {
		this.originatingCube = originatingCube;
	}

    /** This method verifies if this object contains a reference to an originating cube.
     * @return boolean - true if an originating cube has been set, otherwise false.
     */
    public boolean hasOriginatingCube()
    {
        boolean result = false;
        if(originatingCube != null)
        {
            result = true;
        }
        return result;
    }
}
