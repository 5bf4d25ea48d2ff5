/*
 * Root of the tree, with no RDF object and no search flag, that loads each server's top catalogs
 * as CatalogNodes and registers them in the per-request cache. Before serving children or an ID
 * lookup it compares its timestamp with RDFObject's last clear and its stored language with the
 * session's. When either has changed, it drops all children and clears the cache, and the next
 * children() call loads everything again.
 */
package telnebex.webclient.tree.structure;

import java.net.URL;
import java.util.Enumeration;
import java.util.List;

import telnebex.api.I18n;
import telnebex.api.common.Server;
import telnebex.api.faster.Catalog;
import telnebex.rdf.RDFObject;
import telnebex.webclient.tree.TreeNodeCache;
import telnebex.webclient.velocity.servlet.Request;

import org.apache.log4j.Logger;

public class TreeRoot extends TreeNode{

	private final static Logger logger = Logger.getLogger(TreeRoot.class);

	private final List<Server> servers;

	/**
	 * Time of the last clear already acted on, compared against RDFObject.getLastClear.
	 */
	private long timestamp = System.currentTimeMillis();
	private String selectedLanguage = I18n.getSessionPreferedLanguage();

	public TreeRoot(List<Server> servers) {
		super(null, false);
		this.servers = servers;
	}

	public void addTopCatalogs() {
		if(servers != null){
			for(Server server : servers){
				try {
					// A failing server is logged and the others are still added.
					addServerCatalogs(server);
				} catch (Exception e) {
					logger.warn(e);
				}
			}
		}
	}

	private void addServerCatalogs(Server server) throws Exception {
		List catalogs = server.getCatalogs();
		for (Object catalog1 : catalogs) {
			Catalog catalog = (Catalog) catalog1;
			if (canCatalogBeAdded(catalog)) {
				CatalogNode treeNode = new CatalogNode(catalog);
				add(treeNode);
				// These children are added outside children(), so they are registered directly.
				addCatalogNodeToCache(treeNode);
			} 
		}
	}


	private void addCatalogNodeToCache(CatalogNode catalog) {
		TreeNodeCache.getInstance(Request.get()).registerNode(catalog);
	}
	 
	@SuppressWarnings("unchecked")
  public Enumeration children() {
	 // The stale check runs first, so a root it has just emptied falls into the reload below.
	 checkForStaleTreeToRefresh();
	   // While only the empty placeholder is shown, as after all servers failed, the catalogs are
	   // fetched again.
	   if (hasNoRealChildren()) {
	     removeAllChildren();
	     addTopCatalogs();
	   }
		 // If every server failed or none exist, this adds the empty placeholder, which the next
		 // call retries.
		 return super.children();
	}

	public String getLabel() {
		return null;
	}

	public String getType() {
		return "Root";
	}

	public String getID() {
		return null;
	}

	protected void addSpecializedParameters(StringBuffer link) {}

	public TreeNode getChildWithId(URL id){
		return getChildWithId(id.toString());
	}

	public TreeNode getChildWithId(String id){
	  if (servers != null) {
		  checkForStaleTreeToRefresh();
		}
		// Lookup goes only through the cache, so a node never loaded by a children() call yields
		// null.
		TreeNode node = getTreeNodeFromCache(id);
		if (node != null) {
       // Runs the found node's child loading before it is returned.
       node.triggerLogin();
    }

		return node;
	}

  /**
   * Synchronized, so concurrent checks on the same root do not rebuild it twice at once.
   */
  private synchronized void checkForStaleTreeToRefresh() {
    if (RDFObject.getLastClear() > timestamp) {
      try {
        removeAllChildren();
        clearTreeNodeCache();
      } catch (Exception e) {
        logger.warn(e);
      }
      // Advancing the timestamp makes each clear trigger one rebuild only.
      timestamp = RDFObject.getLastClear();
    } else if(!I18n.getSessionPreferedLanguage().equals(selectedLanguage)){
      logger.debug(" *** DELETEME *** Running leftover mumbo jumbo code which means the code should stay :-D");
      try {
        removeAllChildren();
        clearTreeNodeCache();
      } catch (Exception e) {
        logger.warn(e);
      }
      selectedLanguage = I18n.getSessionPreferedLanguage();
    }
  }

  private void clearTreeNodeCache() {
    TreeNodeCache.getInstance(Request.get()).clear();
  }

  private TreeNode getTreeNodeFromCache(String id) {
    return TreeNodeCache.getInstance(Request.get()).getTreeNodeById(id);
  }
}
