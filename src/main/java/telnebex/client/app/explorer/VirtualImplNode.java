/*
 * Appears as a leaf with no visible children, while getSubNodes copies its real children, read
 * through children(true), into a new list.
 */
package telnebex.client.app.explorer;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;

public class VirtualImplNode extends DocNode {
	
	
	public VirtualImplNode(String label, String name, Attributes attributes){
		super(label, "", name, false, "", attributes);
	}
	
	public List getSubNodes(){
		Enumeration elements = children(true);
		List dists = new Vector();
		while (elements.hasMoreElements()){
			DocNode docNode = (DocNode) elements.nextElement();
			dists.add(docNode);
		}
		return dists;
	}
	
	@Override
	public boolean isLeaf() {
		return true;
	}
	
	@Override
	public Enumeration children() {
		  return children(false);
	}
	
	/**
	 * The children() override passes false and gets the empty enumeration, so its callers see no
	 * children.
	 */
	public Enumeration children(boolean real){
		if (real){
			return super.children();
		}
		return EMPTY_ENUMERATION;
	}

	
	
}
