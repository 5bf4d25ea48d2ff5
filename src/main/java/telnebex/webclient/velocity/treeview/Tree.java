/*
 * Stores the given list reference and returns it from getServers unchanged.
 */
package telnebex.webclient.velocity.treeview;

import java.util.List;

public class Tree {
	
	private List servers;
	
	public Tree(List nodes) {
		this.servers = nodes;
	}
	
	public List getServers() {
		return this.servers;
	}
	
}
