/*
 * Builds a Swing tree of indicator sources from catalog metadata and tracks which nodes are open
 * or selected. The constructor expands the wrapped object at once. A catalog gains one child per
 * cube of its studies and one nested entry per sub-catalog whose datasets hold cubes, a cube gains
 * its measure variables, and anything else stays a leaf. openTree later walks the finished tree,
 * selecting nodes whose IDs match given cubes and opening their ancestors.
 */
package telnebex.webclient.khp.dimensions;

import java.util.Enumeration;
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
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.utils.HTMLUtils;

public class IndicatorEntry extends DefaultMutableTreeNode {

	private RDFObject object;
	private boolean isOpen;
	private boolean selected;
	private String label;

	public IndicatorEntry(RDFObject object) throws Exception {
		this.object = object;
		createTree();
	}

	private void createTree() throws Exception {
		if (object instanceof Catalog) {
			java.util.List list = ((Catalog) object).getChildren();

			for (Object aList : list) {
				RDFObject rdf = (RDFObject) aList;
				// Studies get no node of their own; their cubes hang directly under this catalog.
				if (rdf instanceof Study) {
					java.util.List cubes = ((Study) rdf).getCubes();
					loadCubes(cubes);
				}
				else if (rdf instanceof Catalog && hasCubes((Catalog) rdf)) {
					add(new IndicatorEntry(rdf));
				}
			}
		}
		else if (object instanceof Cube) {
			addMeasures((Cube) object);
		}
	}

	/**
	 * Measures are the study's variables that are not a cube dimension and have no '#' in their
	 * name, and they are attached only when more than one remains. For example, variables region,
	 * year, rate, count and a#b with dimensions over region and year leave rate and count, so two
	 * children are added. A single survivor leaves the cube a leaf. An exception while filtering
	 * is printed and leaves the cube without children.
	 */
	private void addMeasures(Cube cube) {
		try {
			java.util.List variables = cube.getStudy().getVariables();
			java.util.List dimensions = cube.getDimensions();
			// Used only as a set of dimension variable names; the values are ignored.
			Map<String, String> excluded =
				new Hashtable<>(dimensions.size());

			for (Object dimension : dimensions) {
				telnebex.api.faster.Dimension dim = (telnebex.api.faster.Dimension) dimension;
				excluded.put(dim.getVariable().getName(), "");
			}
			java.util.List<IndicatorEntry> toadd =
				new LinkedList<>();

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

	/**
	 * Checks only the catalog's direct datasets; any error counts as no cubes.
	 */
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

	private void loadCubes(java.util.List cubes) throws Exception {
		if (cubes == null) {
			return;
		}
		for (Object cube : cubes) {
			RDFObject rdfObject = (RDFObject) cube;
			add(new IndicatorEntry(rdfObject));
		}

	}

	public String getId() {
		return object.getID().toString();
	}

	public String getCode() {
		try {
			return object.getShortId();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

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

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Variables borrow their parent cube's text; cubes give an HTML tooltip with a translated
	 * heading and the study abstract, escaped for JavaScript; other objects give null.
	 */
	public String getAbstractText() {
		if (object == null) {
			return null;
		}
		if (object instanceof Variable) {
			return ((IndicatorEntry) getParent()).getAbstractText();
		}
		if (!(object instanceof Cube)) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		builder.append("<div class=\"tooltiphead\">");
		builder.append(WebviewTranslation.getDDITranslation().getString("abstract"));
		builder.append("</div>");
		builder.append("<div class=\"tooltipcontent\">");
		builder.append(((Cube) object).getStudy().getAbstractText());
		builder.append("</div>");

		return HTMLUtils.escapeJavaScript(builder.toString());
	}

	public void openTree(java.util.List<RDFObject> cubes) {
		for (RDFObject cube : cubes) {
			// The break only ends the scan of the list; matching still continues into the
			// children, so several nodes can end up selected.
			if (cube.getID().equals(object.getID())) {
				setParentOpen();
				setSelected();
				break;
			}
		}
		Enumeration children = children();
		while (children.hasMoreElements()) {
			IndicatorEntry indicator = (IndicatorEntry) children.nextElement();
			indicator.openTree(cubes);
		}
	}

	private void setSelected() {
		selected = true;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean open) {
		isOpen = open;
	}

	public void setParentOpen() {
		// Stops at the first parent that is not an IndicatorEntry, such as a plain root node, so
		// that node is never opened.
		if (this.parent != null && this.parent instanceof IndicatorEntry) {
			IndicatorEntry parent = (IndicatorEntry) this.parent;
			parent.setParentOpen();
			parent.setOpen(true);
		}
	}

	public boolean noSpider(){
		if (object instanceof Variable) {
			return "nospider".equals(((Variable)object).getNotes());
		}
		return false;
	}

	public boolean isCatalog() {
		return object instanceof Catalog;
	}

	public boolean isVariable() {
		return object instanceof Variable;
	}
}
