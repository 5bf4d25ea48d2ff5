/*
 * Renders an abstract element as HTML and collects a list of nodes starting from its parent.
 * toHtml emits nothing when the content text is blank; otherwise it writes the inherited
 * rendering, then each ExtLinkNode child. getAllNodes recurses from the parent and builds a
 * pre-order list.
 */
package telnebex.client.app.explorer;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;

public class TelnebexAbstractNode extends DocNode {
	
	public TelnebexAbstractNode(String label, String name, Attributes attributes) {
		super(label, "", name, false, "", attributes);
	}
	
	@Override
	public String toHtml(){
		StringBuffer buffer = new StringBuffer();
		if (Content.toString().trim().length()>0) {
			buffer.append(super.toHtml());
			Enumeration elements = children();
			while (elements.hasMoreElements()){
				DocNode docNode = (DocNode)elements.nextElement();
				if (docNode instanceof ExtLinkNode){
					buffer.append(docNode.toHtml());
				}
			}
		}
		return buffer.toString();
	}
	
	public List getAllNodes(){
		List list = new Vector();
		recurseAllNodes((DocNode)getParent(), list, 0);
		return list;
	}
	
	private void recurseAllNodes(DocNode node, List list, int level){
		Enumeration elements = node.children();
		while (elements.hasMoreElements()){
			DocNode docNode = (DocNode)elements.nextElement();
			// At depth zero only abstract-typed children of the parent are taken; below that every
			// descendant is added before its own children.
			if ((level == 0) && (docNode instanceof TelnebexAbstractNode)) {
				list.add(docNode);
				level ++;
				recurseAllNodes(docNode,list,level);
				level --;
			} else if (level > 0) {
				list.add(docNode);
				level ++;
				recurseAllNodes(docNode,list,level);
				level --;
			}
		}
	}
	
}
