/*
 * Shows a material entry as a leaf with no visible children, while keeping its parsed children
 * reachable for lookups. children() hides them, children(true) exposes them, and getChildTagged
 * searches that real list with a case-insensitive tag match. This lets getLabel walk citation,
 * titlStmt and titl.
 */
package telnebex.client.app.explorer;

import java.util.Enumeration;

import org.xml.sax.Attributes;

public class MaterialNode extends DocNode {
	
	public MaterialNode(String label, String name){
		super(label, "", name, false, "");
	}
	
	public MaterialNode(String label, String name, Attributes attributes){
		super(label, "", name, false, "", attributes);
	}
	
	
	public String getLabel() {
		try {
			// If any step in the chain is absent, getChildTagged returns null and the next call
			// throws; the catch turns that into a null label.
			DocNode found = getChildTagged("citation").getChildTagged("titlStmt").getChildTagged("titl");
			if (found==null){
				return null;
			}
			return found.getContent();
		} catch (Exception e) { 
			return null;
		}
	}
	
	
	@Override
	public boolean isLeaf(){
		return true;
	}
	
	
	@Override
	public Enumeration children() {
		  return children(false);
	}
	
	public Enumeration children(boolean real){
		if (real){
			return super.children();
		}
		else {
		  return EMPTY_ENUMERATION;
		}
	}
	
	
	@Override
	public DocNode getChildTagged(String tags){
		Enumeration e = children(true);
		while (e.hasMoreElements()){
			DocNode tmp = (DocNode) e.nextElement();
			if (tmp.getTag().equalsIgnoreCase(tags)){
				return tmp;
			}
		}
		return null;
	}
	
}
