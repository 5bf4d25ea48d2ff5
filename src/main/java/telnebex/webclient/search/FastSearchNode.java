/*
 * Swing tree node that FastSearchNodes builds from the DDI XML, holding a dotted field path, a tag
 * name and two flags for FastSearchTree.
 */
package telnebex.webclient.search;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Node representing the fastsearch DDI XML structure. It contains a virtual leaf...
 */
public class FastSearchNode extends DefaultMutableTreeNode {
    private String field, tag;
    private boolean leaf;
    private boolean isAttribute = false;

    public FastSearchNode(String field, String tag, boolean leaf) {
        super();
        this.field = field;
        this.tag = tag;
        this.leaf = leaf;
    }

    public String getField() {
        return field;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Returns the XML leaf attribute flag, which FastSearchTree uses as its hidden value.
     */
    public boolean virtualLeaf() {
        return leaf;
    }

    public void setIsAttribute(boolean val) {
        isAttribute = val;
    }

    public boolean isAttribute() {
        return isAttribute;
    }
}
