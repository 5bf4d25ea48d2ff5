// Part of the stand-in for the data server's client library: a variable group (telnebex.api.faster.Section).
package telnebex.standin;

import java.util.ArrayList;
import java.util.List;

import telnebex.api.faster.Section;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;

/**
 * A varGrp of the codebook; its key is &lt;study key&gt;_&lt;group ID&gt; when the ID is VG&lt;n&gt;, else
 * &lt;study key&gt;_VG&lt;n&gt; with n counting the groups in document order.
 */
public class SectionImpl extends BaseObject implements Section {

	private final StudyImpl study;

	private final List<Section> subSections = new ArrayList<Section>();

	private final List<Variable> variables = new ArrayList<Variable>();

	private SectionImpl parent;

	SectionImpl(StudyImpl study, String key, String label, String comment) {
		super(study.server(), "fSection", key, label, comment, study.getCreationDate());
		this.study = study;
	}

	void addVariable(Variable variable) {
		variables.add(variable);
	}

	void addSubSection(Section section) {
		subSections.add(section);
	}

	void setParent(SectionImpl parent) {
		this.parent = parent;
	}

	public List<Section> getSubSections() {
		return new ArrayList<Section>(subSections);
	}

	public List<Variable> getVariables() {
		return new ArrayList<Variable>(variables);
	}

	public Study getStudy() {
		return study;
	}

	public Section getSection() {
		return parent;
	}
}
