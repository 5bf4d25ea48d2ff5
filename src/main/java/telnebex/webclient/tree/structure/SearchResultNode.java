package telnebex.webclient.tree.structure;

/**
 * A search-result node with a caller-supplied label and ID. It has no backing object, is marked as
 * a search node and starts open.
 */
public class SearchResultNode extends TreeNode {

	private final String id;
	private String label;

	public SearchResultNode(String label, String id) {
		super(null, true);
		this.id = id;
		setIsOpen(true);
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public String getType() {
		return "searchResultNode";
	}

	public String getID() {
		return id;
	}

	protected void addSpecializedParameters(StringBuffer link) {
	}
}
