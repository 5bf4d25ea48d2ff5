/*
 * Builds the tree of indicator sets shown under one top catalog. Each child catalog that directly
 * holds a study with at least one cube becomes an IndicatorSetEntry under a root carrying the top
 * catalog. The entry whose ID matches the bookmarked catalog is marked selected, and every entry
 * is opened. All the work happens in the constructor; getRoot just hands out the result.
 */
package telnebex.webclient.khp.dimensions;

import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import javax.swing.tree.DefaultMutableTreeNode;

import telnebex.api.faster.Catalog;
import telnebex.api.faster.Study;
import telnebex.rdf.RDFObject;

public class IndicatorSets {

	private Catalog catalog;
	private Catalog bookmarkedCatalog;
	private List<RDFObject> objects;
	private DefaultMutableTreeNode root;

	public IndicatorSets(Catalog catalog, Catalog bookmarkedCatalog) throws Exception {
		this.catalog = catalog;
	    this.bookmarkedCatalog = bookmarkedCatalog;
		objects = catalog.getChildren();
		createTree();
	}

	private void createTree() throws Exception {

		root = (new DefaultMutableTreeNode(catalog));
		for (RDFObject object : objects) {
			if (object instanceof Catalog) {
				// A failure on one catalog is printed and that catalog is skipped, so the rest
				// still load.
				try {
					if (hasCubeChildren((Catalog)object)) {
					    IndicatorSetEntry setCatalog = new IndicatorSetEntry(object);
						root.add(setCatalog);
					    // Objects.equals lets the IDs be compared even when one is null; with no
					    // bookmark, nothing is selected.
					    if (bookmarkedCatalog != null && Objects.equals(bookmarkedCatalog.getID(), object.getID())) {
					        setCatalog.setSelected(); 
					    }
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		openFirstLevel(root);
	}
	
	/**
	 * Nested catalogs are not searched; only studies directly under this catalog count.
	 */
	private boolean hasCubeChildren(Catalog catalog) throws Exception {
		if (catalog.getChildren().size() <= 0) {
			return false;
		}
		for (Object child : catalog.getChildren()) {
			if (child instanceof Study) {
				Study s = (Study) child;
				if (s.getNumCubes().intValue() > 0) {
					return true;
				}
			}
		}
		return false;
	}

  private void openFirstLevel(DefaultMutableTreeNode root) {
	  Enumeration children = root.children();

		while (children.hasMoreElements()) {
			// Only IndicatorSetEntry nodes are added to the root, so this cast holds.
			IndicatorSetEntry entry = (IndicatorSetEntry) children.nextElement();
			entry.setOpen(true);
		}
  }
  
	public DefaultMutableTreeNode getRoot() {
		return root ;
	}

}
