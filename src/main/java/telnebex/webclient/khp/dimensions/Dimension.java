/*
 * Presents one tabulation variable as a browsable tree of its categories. The DimensionEntry tree
 * is built on the first getRoot call and cached. At that point every first-level category is
 * opened, as is every ancestor of a selected category. A category counts as selected only when the
 * subset flag is set.
 */
package telnebex.webclient.khp.dimensions;

import java.util.Enumeration;

import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateVariable;

public class Dimension {	
	private TabulateVariable variable;
	private final boolean subsetSet;
	private DimensionEntry root;
	
	public Dimension(TabulateVariable variable, boolean subsetSet) {
		this.variable = variable;
		this.subsetSet = subsetSet;
	}
	
	public String toString() {
		return variable.getLabel();
	}
	
	/**
	 * Later calls return the cached tree, so open flags changed by callers are kept.
	 */
	public DimensionEntry getRoot() {
		if (root != null) {
			return root;
		}
		TabulateCategory rootCategory = variable.getRootCategory();
		root = new DimensionEntry(variable, rootCategory, subsetSet);

		openFirstLevel();
		root.openPath();

		return root;
	}

	private void openFirstLevel() {
		Enumeration children = root.children();

		while (children.hasMoreElements()) {
			DimensionEntry dimensionEntry = (DimensionEntry) children.nextElement();
			dimensionEntry.setOpen(true);
		}
	}

	/**
	 * Joins the variable code with a fixed suffix, e.g. code AGE gives AGEsubset.
	 */
	public String getKey() {
		return getVarCode() + "subset";
	}

  public String getVarCode() {
	  return variable.getCode();
  }

	// type 2 denotes a geographic variable
	public boolean isGeo(){
		return variable.getType() == TabulateVariable.GEOGRAPHICAL;
	}

  public boolean isSelected(String catCode) {
	  return subsetSet && variable.contains(catCode);
  }
}
