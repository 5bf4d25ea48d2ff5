package telnebex.client.app.explorer.data;

/**
 * One marking of a cell marking variable. The value is the code that marked cells refer to, the
 * label is the short mark shown with the cell value (and in place of an empty marked cell), and
 * the text is the footnote that explains the mark.
 */
public class CellMarkingCategory {

	private String label;
	private String value;
	private String text;

	public CellMarkingCategory() {
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
