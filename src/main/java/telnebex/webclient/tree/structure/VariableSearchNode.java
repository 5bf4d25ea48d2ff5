/*
 * VariableNode built from a search hit's strings instead of a Variable, passing a null variable
 * and overriding the accessors that would read it. The ID is the given link, format and var ID are
 * empty, the tooltip is the label, and getStudyNode builds a StudySearchNode for the hit's study.
 */
package telnebex.webclient.tree.structure;

import telnebex.webclient.utils.HTMLUtils;

public class VariableSearchNode extends VariableNode{

	private final String link;
	private final String label;
	private final String studyid;
	private final String studylabel;

	public VariableSearchNode(String link, String label, boolean isSearch, boolean isVariableSearch, String studyid, String studylabel) {
		// The null variable also makes the inherited isNew return false, since there is no RDF
		// object.
		super(null,  isSearch, isVariableSearch, "");
		this.link = link;
		this.label = label;
		this.studyid = studyid;
		this.studylabel = studylabel;
	}

	public String getLabel() {
		return label;
	}

	public String getID() {
		return link;
	}

	public String getFormat(){
		return "";
	}

	public String getVarID(){
		return "";
	}

	public String getTooltip(){
		return getLabel();
	}

	public StudyNode getStudyNode(){
		StudyNode node = null;
		try {
			// A failure here is printed and null is returned.
			node = new StudySearchNode(studyid, studylabel, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return node;
	}

    /**
     * Unlike the parent, the link is built whatever the search flag, uses raw "&" separators and
     * is relative.
     */
    public String getOpenInContextLink() {
        StringBuffer buffer = new StringBuffer();
        // Example: study "s1" and link "v9" give
        // index.jsp?v=2&submode=variable&top=yes&mode=documentation&study=s1&variable=v9 when
        // encoding leaves them unchanged.
        buffer.append("index.jsp?v=2&submode=variable&top=yes&mode=documentation&study=");
        buffer.append(HTMLUtils.encode(studyid));
        buffer.append("&variable=");
        buffer.append(HTMLUtils.encode(link));
        return buffer.toString();
    }
}
