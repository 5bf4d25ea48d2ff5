/*
 * Document node whose name is always otherMat; only the label varies.
 */
package telnebex.client.app.explorer;

public class OtherStudyNode extends DocNode {
	
	
	public OtherStudyNode(String label){
		super(label, "", "otherMat", false, "");
	}
	
}
