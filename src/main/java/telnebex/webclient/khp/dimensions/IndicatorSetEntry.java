/*
 * Wraps one catalog-level metadata object as a node in the indicator-set tree, holding an open
 * flag and a selection flag. The constructor only stores the object, so the node gets no children
 * there. The caller sets the open and selected state after attaching it. Code and label fall back
 * to null when the object cannot supply them.
 */
package telnebex.webclient.khp.dimensions;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import telnebex.api.faster.Catalog;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.rdf.RDFObject;

public class IndicatorSetEntry extends DefaultMutableTreeNode {
	
	private RDFObject object;
	private boolean isOpen;
	private boolean selected;
	private String label;
	
	/**
	 * No subtree is built here, unlike IndicatorEntry, so these nodes start as leaves.
	 */
	public IndicatorSetEntry(RDFObject object) throws Exception {
		this.object = object;
	}
	

	private void addMeasures(Cube cube) {
		try {
			java.util.List variables = cube.getStudy().getVariables();
			java.util.List dimensions = cube.getDimensions();
			Map<String, String> excluded = new Hashtable<>(dimensions.size());

			for (Object dimension : dimensions) {
				telnebex.api.faster.Dimension dim = (telnebex.api.faster.Dimension) dimension;
				excluded.put(dim.getVariable().getName(), "");
			}
			java.util.List<IndicatorEntry> toadd = new LinkedList<>();

			for (Object item : variables) {
				Variable variable = (Variable) item;
				if (excluded.containsKey(variable.getName())) {
					continue;
				}
				if (variable.getName().indexOf("#") != -1) {
					continue;
				}
				IndicatorEntry entry = new IndicatorEntry(variable);
				toadd.add(entry);
			}
			if (toadd.size() > 1) {
				for (IndicatorEntry indicatorEntry : toadd) {
					add(indicatorEntry);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadCubes(java.util.List cubes) throws Exception {
		if (cubes == null) {
			return;
		}
		for (Object cube : cubes) {
			RDFObject rdfObject = (RDFObject) cube;
			add(new IndicatorEntry(rdfObject));
		}

	}
	
	private boolean hasCubes(Catalog catalog) {
		try {
			java.util.List studies = catalog.getDatasets();
			for (Object studyObject : studies) {
				Study study = (Study) studyObject;
				if (study.getNumCubes().intValue() > 0) {
					return true;
				}
			}
			return false;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean open) {
		isOpen = open;
	}

	public String getId() {
		return object.getID().toString();
	}

	/**
	 * Returns null after printing the stack trace if the object throws.
	 */
	public String getCode() {
		try {
			return object.getShortId();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Falls back to the object's label, or to null after printing the trace if that lookup throws.
	 */
	public String getLabel() {
		if (label != null) {
			return label;
		}
		try {
			return object.getLabel();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Selection can only be switched on; nothing in this class clears it.
	 */
	public void setSelected() {
		selected = true;
	}
	
	public boolean isSelected() {
		return selected;
	}
}
