/*
 * Tree node whose children are search hits, with an error flag callers set and read.
 */
package telnebex.webclient.search;

import javax.swing.tree.DefaultMutableTreeNode;

public class SearchResult extends DefaultMutableTreeNode {

	boolean error = false;

	public void setError(boolean b) {
		this.error = b;
		
	}
	
	public boolean getError() {
		return this.error;
	}
}
