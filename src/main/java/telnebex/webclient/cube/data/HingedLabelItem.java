package telnebex.webclient.cube.data;

/**
 * The title of one section of a table hinged together from several cubes: the label of the
 * section's cube and optional extra information shown with it.
 */
public class HingedLabelItem {

	private final String label;
	private final String extraInfo;

	public HingedLabelItem(String label) {
		this(label, null);
	}

	/**
	 * @param label the title
	 * @param extraInfo extra information shown with the title, or null
	 */
	public HingedLabelItem(String label, String extraInfo) {
		this.label = label;
		this.extraInfo = extraInfo;
	}

	public String getLabel() {
		return label;
	}

	public String getExtraInfo() {
		return extraInfo;
	}
}
