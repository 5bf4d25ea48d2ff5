/*
 * Represents one level of a variable's hierarchy as a Swing TreeNode: its parent is the owning
 * TabulateVariable and its children are its categories. Categories are kept in a list for order
 * and index access, and their codes are mirrored in a sorted set so that contains is a set lookup.
 * addCategory and replaceCategory keep the list and the set in step. A level can also carry a map
 * ID and a map format.
 */
package telnebex.client.app.explorer.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.tree.TreeNode;

public class Level implements TreeNode, Serializable, Cloneable {
	private final TabulateVariable tabulateVariable;
	private final	List<TabulateCategory> categories;
	private final int level;
	private final String name;
	private String mapID;
	private String mapFormat;
	/**
	 * Holds the codes of the categories in the list; it must change together with categories, or
	 * contains will disagree with the children.
	 */
	private final TreeSet<String> set;
	
	protected Level(final TabulateVariable tabulateVariable, final int level, final String name) {
		this.tabulateVariable = tabulateVariable;
		this.level = level;
		this.name = name;
		this.categories = new ArrayList();
		set = new TreeSet();
	}
	
	protected void sortCategoriesByCode() {
		// Reorders only the list, so the code set needs no change.
		Collections.sort(categories, TabulateVariable.comp);
	}
	
	
	protected Category[] getCategories() {
		 // Returns a fresh array, so changes to it do not alter this level.
		 return categories.toArray(new TabulateCategory[categories.size()]);
	}
	
	protected int getShowingCatCount() {
		int count = 0;
		for (Object acategory : categories) {
			TabulateCategory tabulateCategory = (TabulateCategory) acategory;
			if (tabulateCategory.getIsShowing()) {
				count++;
			}
		}
		return count;
	}
	
	protected void addCategory(final TabulateCategory cat) {
		categories.add(cat);
		set.add(cat.getCode());
	}

	/**
	 * The set is updated even if no category has oldCode. Each list entry whose code equals
	 * oldCode is replaced at the same index, so the order of the children is kept.
	 */
	protected void replaceCategory(final TabulateCategory cat, final String oldCode, final String newCode) {
		set.remove(oldCode);
		set.add(newCode);
		for (int i = 0; i < categories.size(); i++) {
			TabulateCategory tabulateCategory = categories.get(i);
			if (tabulateCategory.getCode().equals(oldCode)) {
				categories.remove(i);
				categories.add(i, cat);
			}
		}
	}
	
	protected int getValidCatCount() {
		int count = 0;
		
		for(TabulateCategory tc : categories) {
			if (tc.isValid())
				count++;
		}
		
		return count;
	}
	
	protected boolean contains(final String code) {
		return set.contains(code);
	}
	
	protected String getName() {
		return name;
	}
	
	public String toString(){
		// Level 0 is shown as "All" whatever its name.
		if (level == 0) {
			return "All";
		}
		return name;
	}
	
	protected int getLevel() {
		return level;
	}
	
	protected void setGeoMap(final String mapID, final String format) {
		this.mapID = mapID;
		this.mapFormat = format;
	}
	
	protected String getMapID() {
		return mapID;
	}
	
	protected String getMapFormat() {
		return mapFormat;
	}

	/*
	 * @see javax.swing.tree.TreeNode#children()
	 */
	public Enumeration children() {
		// Copies the list into a Vector, so later changes to the list do not affect the
		// enumeration.
		return (new Vector(categories)).elements();
	}

	/*
	 * @see javax.swing.tree.TreeNode#getAllowsChildren()
	 */
	public boolean getAllowsChildren() {
		return true;
	}

	/*
	 * @see javax.swing.tree.TreeNode#getChildAt(int)
	 */
	public TreeNode getChildAt(int childIndex) {
		// The cast throws ClassCastException for any category that is not a TreeNode.
		return (TreeNode) categories.get(childIndex);
	}

	/*
	 * @see javax.swing.tree.TreeNode#getChildCount()
	 */
	public int getChildCount() {
		return categories.size();
	}

	/*
	 * @see javax.swing.tree.TreeNode#getIndex(javax.swing.tree.TreeNode)
	 */
	public int getIndex(TreeNode node) {
		return categories.indexOf(node);
	}

	/*
	 * @see javax.swing.tree.TreeNode#getParent()
	 */
	public TreeNode getParent() {
		return tabulateVariable;
	}

	/*
	 * @see javax.swing.tree.TreeNode#isLeaf()
	 */
	public boolean isLeaf() {
		return categories.size() == 0;
	}
}
