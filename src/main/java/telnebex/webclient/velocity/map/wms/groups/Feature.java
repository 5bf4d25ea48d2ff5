/*
 * Holds one map feature's numeric value and text fields (code, label, subset, preformatted value)
 * plus flags for a missing value and for being too large. Grouping reads only the value and the
 * missing flag when it sorts features into legend groups.
 */
package telnebex.webclient.velocity.map.wms.groups;

public class Feature {
	boolean isMissing = false;
        /**
         * Starts at negative infinity until setValue is called; Grouping leaves a feature's value
         * out of its min/max whenever isMissing is set.
         */
        double value = Double.NEGATIVE_INFINITY;
	String code = null;
	String label = null;
	String subset = null;
	String formattedValue = null;

	private boolean tooLarge;

	public boolean isMissing() {
		return isMissing;
	}

	public void setMissing(boolean missing) {
		isMissing = missing;
	}

	public double getValue() {
		return value;
	}

    public String getFormattedValue() {
        return formattedValue;
    }

    public void setFormattedValue(String val) {
        formattedValue = val;
    }


	public void setValue(double value) {
		this.value = value;
	}

	public String getSubset() {
		return subset;
	}

	public void setSubset(String subset) {
		this.subset = subset;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

    public void setTooLarge(boolean isTooLarge) {
        tooLarge = isTooLarge;
    }

    public boolean isTooLarge() {
        return tooLarge;
    }
}
