/*
 * Wraps a category's code and display label for use as a chart dataset key. Ordering, equality and
 * hash use only the code, so keys with the same code and different labels count as the same;
 * toString returns the label, and orignallabel holds a fallback label that starts empty.
 */
package telnebex.client.chart;

/**
 * Object wrapper for a category's code and label.
 * Compares and tests equality by code only.
 */
public class CategoryCodeLabelComparator implements Comparable<CategoryCodeLabelComparator> {

	private String label;
	private String code;
	private String orignallabel;

	public CategoryCodeLabelComparator(String label, String code) {
		this.label = label;
		this.code = code;
		orignallabel = "";
	}

	public String getOrignalLabel() {
		return orignallabel;
	}

	public void setOrignalLabel(String label) {
		orignallabel = label;
	}

	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setCode(String code) {
		this.code = code;
	}
	@Override
	public int compareTo(CategoryCodeLabelComparator theOtherOne) {
		int returnValue;
		// The parameter type makes this true for any non-null argument; null gives -1.
		if (theOtherOne instanceof CategoryCodeLabelComparator) {
			returnValue = getCode().compareTo(theOtherOne.getCode());
		} else {
			returnValue = -1;
		}

		return returnValue;
	}
	@Override
	public boolean equals(Object theOtherOne) {
		boolean equal;
		if (theOtherOne instanceof CategoryCodeLabelComparator) {
			CategoryCodeLabelComparator input = (CategoryCodeLabelComparator)theOtherOne;
			equal = getCode().equals(input.getCode());
		} else {
			equal = false;
		}

		return equal;
	}
	@Override
	public int hashCode() {
		// Hashes the code to agree with equals; a null code hashes to 0.
		return code == null ? 0 : code.hashCode();
	}
	public String getCode() {
		return code;
	}
	@Override
	public String toString() {
		return label;
	}
}
