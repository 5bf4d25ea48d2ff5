/*
 * Assembles the top level of the indicator tree from a mixed list of servers and catalogs. Each
 * server adds one IndicatorEntry per catalog it lists, each catalog adds one entry, and other
 * objects are ignored. The children of the unlabelled root are opened, and openTree passes the
 * cubes to select down to each of them.
 */
package telnebex.webclient.khp.dimensions;

import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import telnebex.api.Catalog;
import telnebex.api.Server;
import telnebex.rdf.RDFObject;

public class Indicators {

	private List<RDFObject> objects;
	private DefaultMutableTreeNode root;

	public Indicators(List<RDFObject> objects) throws Exception {
		this.objects = objects;
		createTree();
	}

	private void createTree() throws Exception {

		root = (new DefaultMutableTreeNode());
		for (RDFObject object : objects) {
			if (object instanceof Server) {
				Server server = (Server) object;
				// Errors are printed and skipped per server and per catalog, so one bad source
				// does not stop the others.
				try {
					List<Catalog> catalogs = server.getCatalogs();
					for (Catalog catalog : catalogs) {
						try {
						root.add(new IndicatorEntry(catalog));
						  
					  }
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (object instanceof Catalog) {
				try {
					root.add(new IndicatorEntry(object));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		openFirstLevel(root);
	}

  private void openFirstLevel(DefaultMutableTreeNode root) {
	  Enumeration children = root.children();

		while (children.hasMoreElements()) {
			IndicatorEntry entry = (IndicatorEntry) children.nextElement();
			entry.setOpen(true);
		}
  }
  
	public DefaultMutableTreeNode getRoot() {
		return root ;
	}

	/**
	 * Ancestor opening inside the entries stops below this root because it is not an
	 * IndicatorEntry.
	 */
	public void openTree(List<RDFObject> cubes) {
		Enumeration enumeration = root.children();
		while (enumeration.hasMoreElements()) {
			IndicatorEntry entry = (IndicatorEntry) enumeration.nextElement();
			entry.openTree(cubes);
		}
	}
}
