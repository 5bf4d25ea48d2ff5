package telnebex.webclient.tree.structure;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.faster.Study;
import telnebex.webclient.metadata.MetaData;
import telnebex.webclient.metadata.MetaDataCache;
import telnebex.webclient.velocity.servlet.Request;

public abstract  class MetadataParentNode extends TreeNode {
	/**
	 * This node operates directly on the metadata object so it needs to know the study
	 * that it is dealing with.
	 */
	protected Study study;

	/**
	 * Sometimes it is not practical to start a metadata tree from the beginning and instead
	 * node needs to be told to start somewhere in the tree. This is what current holds.
	 * If current is null then it starts from the root.
	 */
	protected telnebex.webclient.metadata.MetaData current = null;

	final public static String metadataKey = "Metadata";

    
    
    public MetadataParentNode(Study study, telnebex.webclient.metadata.MetaData current, boolean isSearch) {
        super(study, isSearch);
        this.current = current;
        this.study = study;
    }
	
    

	/**
	 * Gets hold of the MetaData structure of the study, using the session's metadata cache.
	 */
	protected telnebex.webclient.metadata.MetaData getMetadata() {
		HttpServletRequest request = Request.get();
		// The cache is kept in the session under "metadataCache" and created on first use, so a
		// session loads each study's metadata from the cache instead of the server after the first
		// request.
		MetaDataCache cache = (MetaDataCache) request.getSession().getAttribute("metadataCache");
		if (cache == null) {
			cache = new MetaDataCache();
			request.getSession().setAttribute("metadataCache", cache);
		}
		try {
			// the cache will retrieve the metadata form Telnebex Server if does not exist in the cache
			return cache.get(this.study);
		} catch (Exception e) {
			// Runtime exceptions propagate; checked exceptions are printed and the method returns
			// null, which addChildren treats as having no children.
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			} else {
				e.printStackTrace();
			}
		}
		return null;
	}

	protected void addChildren() {
		// first retrieve the metadata from the cache or
		// from the server if it is not loaded
		MetaData root = getMetadata();

		/**
		 * Once a keyword node has been listed, the following siblings are no longer listed.
		 */
		boolean keyword = false;

		/* If we have a current, then make sure it has children. It will have children
		 * if it is not a leaf node.
		 */
		MetaData data = null;
		if (current == null) {
			data = root;
		} else {
			data = current;
			// isNodeLeaf reads current, so it is only called here, where current is known to be
			// non-null.
			if (isNodeLeaf()) {
				return;
			}
		}
		
		if (data != null) {
			if (!data.isLeaf()) {
				
				/* Walk the first child and then its row of siblings.
				 */

				MetaData child = (MetaData) data.getFirstChild();
				// The first child is always added, even if its key is docDscr; only the siblings
				// after it are filtered.
				add(new MetadataEntryNode(study, child, isSearch));
				if (child.getKey().equals("keyword")) {
					keyword = true;
				}
				child = (MetaData) child.getNextSibling();
				while (child != null) {
				
					// we need to exclude the docDscr
					if (!child.getKey().trim().equalsIgnoreCase("docDscr")) {
						// The flag is set after the add, so the "keyword" node itself is listed
						// and only the siblings after it are dropped.
						if (!keyword) {
							add(new MetadataEntryNode(study, child, isSearch));
						}
					}

					if (child.getKey().equals("keyword")) {
						keyword = true;
					}

					child = (MetaData) child.getNextSibling();
				}
			}
		}
	}

	protected boolean isNodeLeaf() {
		
		// is this node at the end of a tree

		if (current.getIsVirtualParent()) {
			// a virtual parent always has children to open
			return false;
		}
			
		/**
		 * Below the first level only othrStdyMat has children.
		 */
		if (current.getLevel() > 1 && !current.getKey().equals("othrStdyMat")) {
			return true;
		}
		return false;
	}

	/**
	 * The children are created each time, since the cache takes care of
	 * loading information from the server
	 */
	public Enumeration children() {
		// The children are rebuilt on every call, so no child nodes are kept between requests.
		this.removeAllChildren();
		addChildren();
		return super.children();
	}

	public int getOrder() {
		// A node started from the root has no current and sorts with order 0.
		return current != null?current.getOrder():0;
	}

	public boolean isShowing() {
		HttpServletRequest request = getRequest();
		String node = request.getParameter("node");
		if (node == null)
			return false;
		// Node "0" selects the ID ending in exactly "Metadata"; node "3" selects an ID ending in
		// "Metadata3".
		if ("0".equals(node))
			return getID().endsWith(metadataKey);
		else
			return getID().endsWith(metadataKey + node);
	}

}
