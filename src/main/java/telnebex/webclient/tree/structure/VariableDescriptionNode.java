package telnebex.webclient.tree.structure;

import java.util.Enumeration;
import java.util.List;

import telnebex.api.faster.Section;
import telnebex.api.faster.Study;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.HTMLUtils;

public class VariableDescriptionNode extends TreeNode{

	private Study study;

	public VariableDescriptionNode(Study study, boolean isSearch) {
		super(study, isSearch);
		this.study = study;
	}

	@SuppressWarnings("unchecked")
  public Enumeration children() {
		// Sections are loaded on first access, and again while only the empty placeholder is shown.
		if(hasNoRealChildren()){
			removeAllChildren();
			addChildren();
		}
		return super.children();
	}

	private void addChildren() {
		try {
			List list = study.getSections();
			for (Object aList : list) {
				Section section = (Section) aList;
				add(new SectionNode(section, isSearch));
			}
		} catch (Exception e) {
			// Section failures are only printed. The user-defined node is then left out so sections load on next access.
			e.printStackTrace();
			return;
		}
		if(WebProperties.getInstance(false).allowCalculations()){
			add(new UserVariableNode(study, isSearch));
		}
	}

	public String getLabel() {
		return translation.getString("varDesc");
	}

	public String getType() {
		return "VariableDescription";
	}

	public String getID() {
		// The "varDesc" suffix keeps this id distinct from the study id in the cache.
		return study.getID().toString() + "varDesc";
	}

	protected void addSpecializedParameters(StringBuffer link) {
		link.append("&amp;").append("study=");
		link.append(HTMLUtils.encode(study.getID().toString()));
	}
	public String getStudyID(){
    	return study.getID().toString();
    }
}
