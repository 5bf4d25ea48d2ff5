package telnebex.client.app.explorer;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A cube dimension as a mutable tree node. Its children are the root members, and the label is the
 * display text.
 */
public class MDXDimension implements MutableTreeNode {
    private int rank;
    private String name;
    private String label;
    private String type;
    private MutableTreeNode parent;
    private Vector rootMembers;

    public MDXDimension(int rank, String name, String label, String type) {
        this.rank = rank;
        this.name = name;
        this.label = label;
        this.type = type;
        rootMembers = new Vector();
    }

    public Enumeration children() {
        return rootMembers.elements();
    }

    public boolean getAllowsChildren() {
        // A dimension with no root members reports that it does not allow children.
        return !isLeaf();
    }

    public TreeNode getChildAt(int childIndex) {
        return (TreeNode) rootMembers.elementAt(childIndex);
    }

    public int getChildCount() {
        return rootMembers.size();
    }

    public int getIndex(TreeNode node) {
        return rootMembers.indexOf(node);
    }

    public TreeNode getParent() {
        return parent;
    }

    public boolean isLeaf() {
        return rootMembers.isEmpty();
    }

    /**
     * Inserts the child at index and makes this its parent.
     * 
     * @param child
     * @param index
     */
    public void insert(MutableTreeNode child, int index) {
        // The index must be within 0..size, or Vector.add throws ArrayIndexOutOfBoundsException.
        // The child's parent is set only after it is in the list.
        rootMembers.add(index, child);
        child.setParent(this);
    }
    
    /**
     * Inserts to child at the end of the children.
     * 
     * @param child
     */
    public void insert(MutableTreeNode child) {
        rootMembers.add(child);
        child.setParent(this);                
    }
    
    /**
     * Removes the child at index.
     * 
     * @param index
     */
    public void remove(int index) {
        // Neither remove method resets the removed child's parent.
        rootMembers.removeElementAt(index);
    }

    /**
     * Removes the mutable tree node node. If node is not in the tree, a no-op.
     */
    public void remove(MutableTreeNode node) {
        rootMembers.removeElement(node);
    }
    
    /**
     * Not implemented.
     * 
     * @param userObject
     */
    public void setUserObject(Object userObject) {
    }
    
    
    /**
     * The parent must be a MutableTreeNode. With no parent set, this throws NullPointerException.
     */
    public void removeFromParent() {
        ((MutableTreeNode)getParent()).remove(this);        
    }
        
    public void setParent(MutableTreeNode Parent) {
        this.parent = Parent;        
    }
    
    public String toString() {
        return this.label;
    }
}
