package telnebex.client.app.explorer;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import telnebex.client.app.explorer.data.MDXTabulateVariable;

/**
 * One query axis. Its tree children are the tabulate variables in display order, and its parent is
 * the query.
 */
public class MDXAxisDimension implements TreeNode, Serializable, Cloneable {

    protected TreeNode parent;
    protected Vector variables;
    private int thisAxisNumber;
    protected String axisName;

    /**
     * Creates a new MDXAxisDimension object.
     *
     * @param axisNumber an <code>int</code> value
     * @param parent a <code>MDXQuery</code> value
     * @param axisName a <code>String</code> value
     */
    public MDXAxisDimension(int axisNumber, MDXQuery parent, String axisName) {
        // Only the four MDXQuery axis constants are accepted; any other number throws.
        if (axisNumber != MDXQuery.HEADER &&
            axisNumber != MDXQuery.STUB &&
            axisNumber != MDXQuery.LAYERS &&
            axisNumber != MDXQuery.SLICER) {
            String mess = "Invalid axis number axis: " + axisNumber;
            throw new IllegalArgumentException(mess);
        }
        this.variables = new Vector();
        this.thisAxisNumber = axisNumber;
        this.parent = parent;
        this.axisName = axisName;

    }

    /**
     * is it the stub, header or layer axis ?
     * @return an <code>int</code> value
     */
    public int getAxisNumber() {
        return this.thisAxisNumber;
    }


    /**
     *
     * @param varCode - the variable code id
     * @return true if this axis contains the variable with the given code
     */
    public boolean containsDimension (String varCode) {
        boolean containsDimension = false;
        int numOfSets = this.getChildCount();
        for (int i=0; i<numOfSets; i++) {
            // Every child must be an MDXTabulateVariable, or this cast fails.
            if (((MDXTabulateVariable) this.variables.elementAt(i)).getCode().equals(varCode)) {
                containsDimension = true;
                break;
            }
        }
        return containsDimension;
    }

    /**
     * Returns true if no sets are hooked onto this axis.
     *
     * @return a <code>boolean</code> value
     */
    public boolean isEmpty() {

        return this.variables.isEmpty();

    }

    /**
     * Adds the variable at the end of this axis. A variable with the same code
     * already on this axis is replaced.
     * @param tabVar a <code>MDXTabulateVariable</code> value
     * @return the path from the parent to this axis
     */

    public TreePath addVariable(MDXTabulateVariable tabVar) {

        String thisVarCode = tabVar.getCode();
        // The parent must be an MDXQuery. The result is -2 when no axis holds the code, and
        // otherwise the number of the axis holding it.
        int partOfAxis = ((MDXQuery) getParent()).axisContainsVariable(thisVarCode);

        //Is this variable is already on a differnt axis, or on
        //the same axis somewhere. If the later, delete this one and put then at the correct place
        //(-2 means the variable is on no axis)
        if ((partOfAxis != -2) && (partOfAxis != this.getAxisNumber())) {
            // A variable may sit on only one axis at a time, so it must be taken off the other
            // axis before being added here.
            throw new IllegalStateException("TablulateVariable " + thisVarCode + " already present on an axis");
        } else if (partOfAxis == this.getAxisNumber()) {
            //Now loop through all variable on this axis to find, and remove
            // the one with the correct code before adding a new one
            Enumeration e = this.children();
            for (MDXTabulateVariable m; e.hasMoreElements(); ) {
                m = (MDXTabulateVariable) e.nextElement();
                if (m.getCode().equals(thisVarCode)) {
                    // The old entry is removed so the re-added variable appears once and ends up
                    // last. The loop breaks right after the removal so the enumeration is not
                    // advanced over the changed vector.
                    this.remove(m);
                    break;
                }
            }
        }

        this.insert(tabVar);
        // Path from the query to this axis, for use by a tree view.
        TreePath treePath = new TreePath(new Object[] {this.getParent(), this});

        return treePath;
    }

    /**
     * Returns the children of the receiver as an
     * <code>Enumeration</code>.
     *
     * @return an <code>Enumeration</code> value
     */
    public Enumeration children() {
        return this.variables.elements();
    }

    /**
     * Returns <code>true</code> if the receiver has children.
     *
     * @return an <code>boolean</code> value
     */
    public boolean getAllowsChildren() {
        // Follows isLeaf, so an empty axis reports that it does not allow children.
        return !isLeaf();
    }

    /**
     * Returns the child <code>TreeNode</code> at
     * <code>childIndex</code>. In effect, this method returns <code>variables[n]</code>.
     *
     * @param childIndex an <code>int</code> value
     * @return a <code>TreeNode</code> value
     */
    public TreeNode getChildAt(int childIndex) {
        return (TreeNode) this.variables.elementAt(childIndex);
    }

    /**
     * Returns the number of childres TreeNodes the receiver contains.
     *
     * @return an <code>int</code> value
     */
    public int getChildCount() {
        return this.variables.size();
    }

    /**
     * Returns the index of <code>node</code> in the receivers children.
     * If the receiver does not contain <code>node</code>, -1 will be
     * returned.
     *
     * @param node a <code>TreeNode</code> value
     * @return an <code>int</code> value
     */
    public int getIndex(TreeNode node) {
        return this.variables.indexOf(node);
    }

    /**
     * Returns the parent <code>TreeNode</code> of the receiver.
     *
     * @return a <code>TreeNode</code> value
     */
    public TreeNode getParent() {
        return this.parent;
    }

    /**
     * Returns true if the receiver is a leaf.
     *
     * @return a <code>boolean</code> value
     */
    public boolean isLeaf() {
        return this.variables.isEmpty();
    }

    /**
     * Inserts a TreeNode object at a given position in the
     * receiver node.
     *
     * @param child a <code>TreeNode</code> value
     * @param index an <code>int</code> value
     */
    protected void insert(TreeNode child, int index) {
        this.variables.insertElementAt(child, index);
        ((MDXTabulateVariable) child).setParent(this);
    }

    /**
     * Inserts a TreeNode object at the end of the
     * receiver node.
     *
     * @param child a <code>TreeNode</code> value
     */
    protected void insert(TreeNode child) {
        ((MDXTabulateVariable) child).setParent(this);
        this.variables.add(child);
    }

    /**
     * Sets the new parent for the receiver.
     *
     * @param parent a <code>TreeNode</code> value
     */
    public void setParent(TreeNode parent) {
        this.parent = parent;
    }


    /**
     * The removed node's parent is left pointing at this axis.
     */
    public TreeNode remove(TreeNode node) {
        this.variables.remove(node);
        return node;
    }

    public TreeNode remove(int index) {
        // An out-of-range index throws here, before anything is removed.
        TreeNode node = this.getChildAt(index);
        this.variables.removeElementAt(index);
        return node;
    }

    /**
     * Returns the string representation of this object.
     *
     * @return a <code>String</code> value
     */
    public String toString() {
        return this.axisName;
    }

    /**
     * Returns the MDX Query substring for this dimension
     * @return The String representation of this Dimension as MDX
     */
    public String getMDXContrib() {
        if (this.getChildCount() == 0) {
            // An empty axis adds nothing to the MDX string.
            return "";
        }

        //Get all contribs into a vector, then call crossjoin to create string
        Vector setContributions = new Vector(this.getChildCount());
        Enumeration e = this.children();
        while (e.hasMoreElements()) {
            setContributions.add(((MDXTabulateVariable) e.nextElement()).getMDXContrib());
        }
        // One set A gives "A". Two sets A, B give "{ CrossJoin ( A, B )}". Three sets A, B, C give
        // "{ CrossJoin ( A, { CrossJoin ( B, C )} )}".
        return crossJoinSets(setContributions);
    }


    public String getXMLRequestContrib(boolean isAdditive) throws InsufficientQueryException {
        return getXMLRequestContrib(isAdditive, null);
    }

    public String getXMLRequestContrib(boolean isAdditive, List cellCodes) throws InsufficientQueryException {
        StringBuilder mdxBuf = new StringBuilder();

        try {
            // Only axes 0 and 1 must hold variables. Other axes may be empty and contribute "".
            if ((this.getChildCount() == 0) && ((this.thisAxisNumber == 0) || (this.thisAxisNumber == 1) )) {       // axes 0 and 1 must not be empty
                throw new InsufficientQueryException();
            } else {
                Enumeration e = this.children();

                while (e.hasMoreElements()) {
                    //If the cellCodes is not null this is value request, else descriptive request
                    if (cellCodes != null) {
                        mdxBuf.append(((MDXTabulateVariable) e.nextElement()).getXMLRequestContrib(cellCodes, isAdditive));
                    } else {
                        mdxBuf.append(((MDXTabulateVariable) e.nextElement()).getXMLRequestContrib(isAdditive));
                    }
                }

            }
        } catch (InsufficientQueryException iExp) {
            // The caller gets a fresh exception without the message or cause of the one caught.
            throw new InsufficientQueryException();
        }

        return mdxBuf.toString();
    }


    /**
     * Returns a crossjoined set-string for all members/membersets on this dimension axis
     * @param stringVector - the sets to crossjoin
     * @return the crossjoined result set
     */
    private String crossJoinSets(Vector stringVector) {
        StringBuffer crossJoined = new StringBuffer();

        int numOfSets = stringVector.size();

        if (numOfSets == 1) {
            crossJoined.append((String) stringVector.firstElement());
        } else if (numOfSets > 1) {
            // Each recursion level copies the remaining sets minus the head, so n sets make n-1
            // copies.
            Vector rest = new Vector (stringVector);
            rest.removeElementAt(0);
            crossJoined.append("{ CrossJoin ( " + (String) stringVector.firstElement() +", "
                          + this.crossJoinSets(rest) + " )}");
        }
        return crossJoined.toString();
    }

    /**
     * The code for resorting the variable on this axis, the selected one is moved to
     * the new.
     * @param to an <code>int</code> value
     * @param from an <code>int</code> value
     * @throws ArrayIndexOutOfBoundsException - throws
     */
    public void move(int to, int from) throws ArrayIndexOutOfBoundsException {

        // Only "to" is clamped to 0..size. An out-of-range "from" throws
        // ArrayIndexOutOfBoundsException from Vector.remove.
        if (to < 0) to = 0;
        if (to > variables.size()) to = variables.size();

        Object move;
        // "to" counts positions before the removal. Moving downward, the removal shifts later
        // indexes by one, hence to - 1. For example, with size 4, move(4, 0) puts element 0 last,
        // while move(1, 3) puts element 3 at index 1.
        if (to <= from) {
            move = this.variables.remove(from);
            this.variables.insertElementAt(move, to);
        }
        else {
            move = this.variables.remove(from);
            this.variables.insertElementAt(move, to - 1);
        }

    }

    /**
     * This is for printing this object for debugging reasons.
     * @return a <code>String</code> that inneholder the objects value
     */
    public String dump() {
        // Debug output: the axis name, then each variable's own dump.
        StringBuffer buffer = new StringBuffer();

        buffer.append("MDXAxisDimension.dump\n");
        buffer.append("The AxisName: " + this.axisName + "\n");
        for (int i = 0; i < variables.size(); i++) {
            MDXTabulateVariable variable = (MDXTabulateVariable)variables.elementAt(i);
            buffer.append(variable.dump());
        }

        return buffer.toString();
    }

}
