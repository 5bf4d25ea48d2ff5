package telnebex.client.app.explorer.data;

import telnebex.client.app.explorer.InsufficientQueryException;

/**
 * An implementation of MeasureVariable for a MDX result.
 *
 */

public class MDXMeasureVariable extends MeasureVariable {

	/**
	 * @param code
	 * @param label
	 * @param additivity
	 * @param hasSum
	 * @param hasCount
	 * @param hasAvg
	 * @param hasMin
	 * @param hasMax
	 * @param defaultDisplay
	 * @param decimals
	 */
	public MDXMeasureVariable(String code, String label, int additivity,
			boolean hasSum, boolean hasCount, boolean hasAvg, boolean hasMin,
			boolean hasMax, int defaultDisplay, int decimals) {
		// Std dev, median and value are always false with this constructor.
		super(code, label, additivity, hasSum, hasCount, hasAvg, hasMin,
				hasMax, false, false, false, defaultDisplay, decimals);
	}

	/**
	 * This copies every flag from mv, including std dev, median and value.
	 */
	public MDXMeasureVariable(MeasureVariable mv) {
		super(mv.getCode(), mv.getLabel(), mv.getAdditivity(), mv.getHasSum(), mv
				.getHasCount(), mv.getHasAvg(), mv.getHasMin(), mv.getHasMax(),
				mv.getHasStdDev(), mv.getHasMedian(), mv.getHasValue(), mv
						.getDefaultDisplay(), mv.getDecimals());
	}

	/**
	 * @param code
	 * @param label
	 * @param additivity
	 * @param hasSum
	 * @param hasCount
	 * @param hasAvg
	 * @param hasMin
	 * @param hasMax
	 * @param hasStdDev
	 * @param hasMedian
	 * @param hasValue
	 * @param defaultDisplay
	 * @param decimals
	 */
	public MDXMeasureVariable(String code, String label, int additivity,
			boolean hasSum, boolean hasCount, boolean hasAvg, boolean hasMin,
			boolean hasMax, boolean hasStdDev, boolean hasMedian,
			boolean hasValue, int defaultDisplay, int decimals) {
		super(code, label, additivity, hasSum, hasCount, hasAvg, hasMin,
				hasMax, hasStdDev, hasMedian, hasValue, defaultDisplay,
				decimals);
	}

	// TODO - needs implementation
	public String getMDXContrib() {
		return "Not implemented yet!";
	}
	
	/**
	 * Gets the XML contribution for the webservice
	 */
	public String getXMLRequestContrib() throws InsufficientQueryException
	{
		StringBuffer varContribution = new StringBuffer();
		// Code "m1" with additivity 2 gives <measure name='m1' aggrMeth='2'/>. Additivity 0 or
		// less omits aggrMeth, giving <measure name='m1' />.
		varContribution.append("<measure name='"+ this.getCode()+"' ");
		if(this.getAdditivity() > 0)
		{
			varContribution.append("aggrMeth='"+ this.getAdditivity() +"'");
		}
		varContribution.append("/>");
		return varContribution.toString();
	}

}
