/*
 * Groups VirtualImplNode entries under a node shown as a leaf. addSubNode creates and adds one
 * entry per call. getSubNodes lists the entries through children(true), because children() hides
 * them.
 */
package telnebex.client.app.explorer;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;

public class VirtualNode extends DocNode {
	
	
	
	/**
	 * Takes only the tag and name of the given node.
	 */
	public VirtualNode(DocNode clone){
		super(clone.getTag(), clone.getName());
	}
	
	public VirtualNode(String label, String name){
		super(name, label);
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
	
	public void addSubNode(String label, String name, Attributes attributes){
		add(new VirtualImplNode(label, name, attributes));
	}
	
	
	public Enumeration children(boolean real){
		if (real){
			return super.children();
		}
		return EMPTY_ENUMERATION;
	}
	
	@Override
	public boolean isLeaf() {
		return true;
	}
	
	@Override
	public Enumeration children() {
		  return children(false);
	}

	
	
}
