/*
 * Node listing a study's user-defined (derived) variables, rebuilt on every children() call from
 * Study3.GetDerivedVariables when Study3 is available. A login challenge leaves a "Please log in"
 * placeholder, other failures are rethrown, and an empty result shows the "no_userdefined"
 * placeholder.
 */
package telnebex.webclient.tree.structure;

import java.util.Enumeration;
import java.util.List;

import telnebex.api.faster.Study;
import telnebex.api.faster.Study3;
import telnebex.api.faster.Variable;
import telnebex.webclient.utils.CompatibilityUtils;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.velocity.servlet.Parameters;

public class UserVariableNode extends TreeNode {

	private Study study;
	public static final String type = "UserDefined";

	public UserVariableNode(Study study, boolean isSearch){
		super(study, isSearch);
		this.study = study;
	}

	public String getLabel() {
		try{
			// Falls back to the bare key when the lookup fails.
			return translation.getString("user_defined_variables");
		}catch(Exception e){
			return "user_defined_variables";
		}
	}

	public String getType() {
		return type;
	}

	public String getID() {
		// Example: study ID "s1" gives "s1UserDefined".
		return study.getID().toString() + getType();
	}

	public String getStudyID(){
		try{
			// Reads the study from the request parameters, not this node's study, and gives an
			// empty string on any failure.
			return Parameters.get().getStudy().get_stdyID();
		}catch(Exception e){
			return "";
		}
	}

	protected void addSpecializedParameters(StringBuffer link) {
		link.append("&amp;").append("study=");
		link.append(HTMLUtils.encode(study.getID().toString()));
	}

	@SuppressWarnings("unchecked")
  public Enumeration children() {
		// Clearing first (which also deregisters from the cache) stops repeated calls from
		// duplicating variables.
		removeAllChildren();

		try{
			if(CompatibilityUtils.hasStudy3() && study instanceof Study3){
				List variables = ((Study3) study).GetDerivedVariables(null);
				for (Object variable1 : variables) {
					Variable variable = (Variable) variable1;
					add(new VariableNode(variable, isSearch, false, ""));
				}
			}
		}catch(Exception e){
			if(isLogin(e)){
				add(new EmptyNode("Please log in", isSearch));
				e.printStackTrace();
			}else{
				throw (RuntimeException)e;
			}
		}

		// Skipped when the login placeholder was added, since the node is then no longer a leaf.
		if(isLeaf()){
			add(new EmptyNode(translation.getString("no_userdefined"), isSearch));
		}

		// Children are never empty here, so the base call only registers them.
		return super.children();
	}
}
