/*
 * Acts as a Swing tree node that groups a cube's tabulate and measure variables under one name.
 * Children are kept in insertion order in one vector. The code lookups and getAllMeasures scan
 * that vector and filter by runtime type, so both kinds of variable share it.
 */
package telnebex.client.app.explorer;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TabulateVariable;

public class MDXDimensions implements TreeNode {
    private String name;
    private TreeNode parent;
    private Vector dimensions;


    /**
     * Defaults the name, and with it the tree label, to Cube.
     */
    public MDXDimensions() {
        this.dimensions = new Vector();
	name = "Cube"; 
    }

    public MDXDimensions(String name) {
        this.dimensions = new Vector();
	this.name = name;
    }

   public Enumeration children() {
     return this.dimensions.elements();
   }

   /**
    * Allows children only while at least one is present, so an empty node reports no.
    */
   public boolean getAllowsChildren() {
     return !isLeaf();
   }

   public TreeNode getChildAt(int childIndex) {
     return (TreeNode) this.dimensions.elementAt(childIndex);
   }

   public int getChildCount() {
     return this.dimensions.size();
   }

   public int getIndex(TreeNode node) {
     return this.dimensions.indexOf(node);
   }

   public TreeNode getParent() {
     return this.parent;
   }

   public boolean isLeaf() {
     return this.dimensions.isEmpty();
   }

   /**
    * Only this variant sets the child's parent to this node, and it casts the child to
    * TabulateVariable to do so.
    */
   public void insert(TreeNode child,int index) {
      this.dimensions.add(index,child);
      ((TabulateVariable)child).setParent(this);
   }


   public void insert(TreeNode child) {
      this.dimensions.add(child);
   }

   public void setParent(TreeNode parent) {
      this.parent = parent;
   }

   public String toString() {
      return this.name;
   }

   public String getName() {
      return this.name;
   }

    /**
     * Builds a two-step path of parent, then this node, so setParent should be called first.
     */
    public TreePath getExpandableRoot() {
	TreeNode[] pathNodes = new TreeNode[2];
	pathNodes[0] = this.getParent();
	pathNodes[1] = this;
	return new TreePath(pathNodes);
    }

    

    /**
     * Matches on getCode, not on a display name; the first matching child wins, and null means no
     * tabulate variable has that code.
     */
    public TabulateVariable getVariableByName(String name) {
	Object o;
	TabulateVariable tv;
	for(Enumeration _enum = this.children(); _enum.hasMoreElements();) {
	    o = _enum.nextElement();
	    
	    if(o instanceof TabulateVariable) {
		tv = (TabulateVariable)o;
		if(tv.getCode().equals(name)) 
		    return tv;
	    }
	}
	return null;
    }

    public MeasureVariable getMeasureByName(String name) {
	Object o;
	MeasureVariable mv;
	for(Enumeration _enum = this.children(); _enum.hasMoreElements();) {
	    o = _enum.nextElement();
	    
	    if(o instanceof MeasureVariable) {
		mv = (MeasureVariable)o;
		if(mv.getCode().equals(name)) 
		    return mv;
	    }
	}
	return null;
    }

    /**
     * Returns a new list of only the measure children, in child order; it is empty when there are
     * none.
     */
    public List<MeasureVariable> getAllMeasures() {
	List<MeasureVariable> measures = new ArrayList<MeasureVariable>();
	Object o; 
	int length = this.getChildCount();
	for(int i = 0; i < length; i++) {
	    o = this.getChildAt(i);
	    
	    if(o instanceof MeasureVariable) {
		measures.add((MeasureVariable)o);
	    }
	}
	
	return measures;
    }


}
