/*
 * Placeholder leaf with a fixed label, such as error text or a "no bookmarks" message, and no
 * backing object; every instance has the ID "Empty".
 */
package telnebex.webclient.tree.structure;

public class EmptyNode extends TreeNode {

    private String label = null;

    public EmptyNode(String label, boolean isSearch) {
        super(null, isSearch);
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public String getType() {
        return "Empty";
    }

    public String getID() {
        return getType();
    }

    protected void addSpecializedParameters(StringBuffer link) {
    }
}
