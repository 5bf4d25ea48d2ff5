/*
 * Mirrors a category hierarchy as Swing tree nodes, each with its own open flag. The constructor
 * builds the whole subtree at once by recursion. openPath then walks it depth-first, and for every
 * category the variable reports as contained it opens all of that category's ancestors. The
 * matching node's own flag is left unchanged.
 */
package telnebex.webclient.khp.dimensions;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateVariable;

public class DimensionEntry extends DefaultMutableTreeNode {

	private final TabulateVariable variable;
	private final TabulateCategory category;
	private final boolean subsetSet;
	private boolean isOpen;

	public DimensionEntry(TabulateVariable variable, TabulateCategory category, boolean subsetSet) {
		this.variable = variable;
		this.category = category;
		this.subsetSet = subsetSet;
		addChildren();
	}

	public void openPath() {
		// Matching nodes still recurse into their children, so a selected category below another
		// selected one also opens its path.
		if (subsetSet && variable.contains(category.getCode())) {
			setParentOpen();
		}
		Enumeration children = children();
		while (children.hasMoreElements()) {
			DimensionEntry entry = (DimensionEntry) children.nextElement();
			entry.openPath();
		}
	}

	public boolean  isOpen() {
		return isOpen;
	}

	public void setOpen(boolean open) {
		isOpen = open;
	}

	/**
	 * Recurses to the top first, so every ancestor up to the root gets opened; each parent is cast
	 * to DimensionEntry, so the tree must consist only of these nodes.
	 */
	public void setParentOpen() {

		if (this.parent != null) {
			DimensionEntry parent = (DimensionEntry)this.parent;
			parent.setParentOpen();
			parent.setOpen(true);
		}
	}

	private void addChildren() {
		if (category.isLeaf()) {
			return;
		}
		Enumeration<TabulateCategory> enumeration = category.children();
		while (enumeration.hasMoreElements()) {
			TabulateCategory tabulateCategory = enumeration.nextElement();
			DimensionEntry newChild = new DimensionEntry(variable, tabulateCategory, subsetSet);
			add(newChild);
		}
	}

	public String getCode() {
		return category.getCode();
	}

	public String toString(){
		return category.getLabel();
	}

}
