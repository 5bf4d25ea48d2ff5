/*
 * Leaf node for one variable whose children() is always empty and bypasses cache registration and
 * placeholders. The label falls back to the variable's name, the tooltip joins name, optional
 * datafile ID and label, and search results get an open-in-context link.
 */
package telnebex.webclient.tree.structure;

import java.util.Enumeration;
import java.util.Vector;

import telnebex.api.faster.Datafile;
import telnebex.api.faster.Variable;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;

@SuppressWarnings("unchecked")
public class VariableNode extends TreeNode {

	private Variable variable;
	private String sectionID;
	private boolean variableSearch;

	public VariableNode(Variable variable, boolean isSearch, boolean isVariableSearch, String sectionID) {
		super(variable, isSearch);
		this.variable = variable;
		variableSearch = isVariableSearch;
		this.sectionID = sectionID;
	}

	public String getLabel() {
		try {
			String label = variable.getLabel();
			// A null or empty label falls back to the name; any exception gives null.
			if(label == null || label.length() == 0){
				label = variable.getName();
			}
			return label;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Enumeration children() {
		// Overrides the base version, so no placeholder is added and nothing is registered.
		return new Vector().elements();
	}

	public String getType() {
		return "Variable";
	}

	public String getSectionID(){
		return sectionID;
	}

	public String getID() {
		return variable.getID().toString();
	}

	protected void addSpecializedParameters(StringBuffer link) {}

	public String getFormat(){
		return variable.getFormat();
	}

	public String getVarID(){
		return variable.getVarID();
	}

	/**
	 * Example: name "age", datafile ID "F1", label "Age in years" give "age.F1: Age in years";
	 * without a datafile ID, "age: Age in years".
	 */
	public String getTooltip(){
		String id = null;
		try {
			Datafile datafile = variable.getDatafile();
			if(datafile != null){
				id = datafile.getDdiDatafileID();
			}
			if(id != null){
				id = "." + id;
			}else{
				id = "";
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			id = "";
		}
		return variable.getName() + id + ": " + getLabel();
  }

  public String getOpenInContextLink(){
		// Only search results get this link; null otherwise.
		if(!isSearch()){
			return null;
		}
		StringBuffer link = new StringBuffer();
		link.append(ServletUtils.getServletUrlPrefix(getRequest(), ""));
		link.append("/index.jsp");
		link.append("?");
		// A single parameter, so no separator follows.
		link.append("object=").append(HTMLUtils.encode(getID()));

		return link.toString();
	}

	public boolean isVariableSearch(){
		return variableSearch;
	}
}
