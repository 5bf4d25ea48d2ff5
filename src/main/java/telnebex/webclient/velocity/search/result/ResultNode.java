/*
 * Wraps one RDF object as a Swing tree node and exposes what a search result page needs: a label,
 * whether it is a study or a variable, its ids, and, for variables only, a JavaScript click
 * handler.
 */
package telnebex.webclient.velocity.search.result;

import javax.swing.tree.DefaultMutableTreeNode;

import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.rdf.RDFObject;

public class ResultNode extends DefaultMutableTreeNode {
	
	private final RDFObject object; 
	
	
	public ResultNode(RDFObject object){
		this.object = object;
	}
	
	
	/**
	 * Prefers the object's label and falls back to its short id; a null object or any exception
	 * gives an empty string.
	 */
	public String getLabel(){
		if(object == null) return ""; 
		try {
			return (object.getLabel() != null ? object.getLabel() : object.getShortId()); 
		} catch(Exception ex){
			ex.printStackTrace(); 
			return ""; 
		}
	}
	
	
	public boolean getIsStudy(){
		return (object instanceof Study); 
	}
	
	
	public boolean getIsVariable(){
		return (object instanceof Variable); 
	}
	
	
	public String getObjUrl(){
		return (object != null ? object.getID().toString() : "");
	}
	
	
	public String getStudyUrl(){
		return (getIsStudy() ? object.getID().toString() : ((Variable) object).getStudy().getID().toString()); 
	} 
	
	
	public String getVarID(){
		return (getIsVariable() ? ((Variable) object).getVarID() : ""); 
	}
	
	
	/**
	 * Example: object id X, study id S and variable id V give return
	 * displayVariable('','X&amp;studydoc=S','numeric','V',true,event).
	 */
	public String getOnClick(){
		if(!getIsVariable()) return ""; 
		else {
			StringBuffer onclick = new StringBuffer();
			onclick.append("return displayVariable('','");
			onclick.append(getObjUrl());
			onclick.append("&amp;");
			onclick.append("studydoc").append("="); 
			onclick.append(getStudyUrl()); 
			onclick.append("','numeric','"); 
			onclick.append(getVarID()); 
			onclick.append("',true,event)"); 
			return onclick.toString();
		}
	}
}
