/*
 * Keeps tree nodes by id for one HTTP session. The cache lives in the session attribute
 * "treeNodeCache" and is created on first use.
 */
package telnebex.webclient.tree;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import telnebex.webclient.tree.structure.TreeNode;
import telnebex.webclient.utils.HTMLUtils;

/*
 * almost a singleton: one instance per HTTP session
 */
public class TreeNodeCache
{
   Hashtable cached = new Hashtable();
   
   /**
    * The method is static synchronized, so the check-then-set on the session runs for one request
    * at a time across all sessions. Each session therefore gets a single cache.
    */
   public synchronized static TreeNodeCache getInstance(HttpServletRequest request)
   {
      HttpSession session = request.getSession();
      TreeNodeCache theInstance = (TreeNodeCache) session.getAttribute("treeNodeCache");
      if(theInstance == null)
      {
         theInstance = new TreeNodeCache();
         session.setAttribute("treeNodeCache", theInstance);
      }
      return theInstance;
   }
   
   private TreeNodeCache()
   {
   }
   
	/**
	 * Nodes are keyed by the host-to-IP form of their id, so getTreeNodeById finds them only when
	 * given an id already in that form. deRegisterNode converts its key the same way.
	 */
	public void registerNode(TreeNode treeNode) {
		String id = HTMLUtils.getIPAdressFromHostName(treeNode.getID());
		cached.put(id, treeNode);
	}

	public void deRegisterNode(TreeNode treeNode) {
		cached.remove(HTMLUtils.getIPAdressFromHostName(treeNode.getID()));
	}

   public TreeNode getTreeNodeById(String id)
   {
      return (TreeNode) cached.get(id);
    }

    public void clear()
    {
        cached.clear();
    }


}
