package telnebex.webclient.tree.structure;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import telnebex.api.faster.Section;
import telnebex.api.faster.Variable;

/**
 *	Tree node for a section, listing its sub-sections and variables.
 */
public class SectionNode extends TreeNode {

	private Section section;

	public SectionNode(Section section, boolean isSearch) {
		super(section, isSearch);
		this.section = section;
	}

	public Enumeration children() {
		// Children are built on the first call only. A section with no sub-sections and no
		// variables is queried again on every call.
		if (hasNoRealChildren()) {
			removeAllChildren();
			addChildren();
		}
		return super.children();
	}

	private void addChildren() {
		try {
			// Sub-sections come before variables. An exception stops the listing and no nodes
			// are added, so the listing is tried again on the next call.
			List nodes = new ArrayList();
			List list = section.getSubSections();
			Iterator iter = list.iterator();

			while (iter.hasNext()) {
				Section subSection = (Section) iter.next();
				nodes.add(new SectionNode(subSection, isSearch));
			}			

			List variables = section.getVariables();
			Iterator vIter = variables.iterator();
			while (vIter.hasNext()) {
				Variable variable = (Variable) vIter.next();
				nodes.add(new VariableNode(variable, isSearch, false, section.getShortId()));
			}
			Iterator nIter = nodes.iterator();
			while (nIter.hasNext()) {
				add((TreeNode) nIter.next());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public String getLabel() {
		try {
			return section.getLabel();
		} catch (Exception e) {
			// A label that fails to load gives null.
			return null;
		}
	}

	public String getType() {
		return "Section";
	}

	public String getID() {
		return section.getID().toString();
	}
    
    protected void addSpecializedParameters(StringBuffer link) {
	}
    
    public String getTooltip() {
        return getLabel();
    }
}
