/*
 * Chooses the tree node a request renders. A TreeRoot is kept per session under "treeRoot", or
 * "treeRootsearch" for search views. getRootNode picks by parameter: "nextlevel" expands one node,
 * "object" or "context" builds a fresh bookmark tree, and otherwise the whole root is returned. A
 * node missing from the root is rebuilt from a study URL or a bookmark tree, with NodeOpener
 * naming the nodes to expand.
 */
package telnebex.webclient.tree;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.Protocol;
import telnebex.api.common.Resource;
import telnebex.api.common.Server;
import telnebex.api.faster.Catalog;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Section;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.Config;
import telnebex.webclient.tree.structure.BookmarkTreeRoot;
import telnebex.webclient.tree.structure.CatalogNode;
import telnebex.webclient.tree.structure.CubeNode;
import telnebex.webclient.tree.structure.ResourceNode;
import telnebex.webclient.tree.structure.SectionNode;
import telnebex.webclient.tree.structure.StudyNode;
import telnebex.webclient.tree.structure.TreeNode;
import telnebex.webclient.tree.structure.TreeRoot;
import telnebex.webclient.tree.structure.VariableDescriptionNode;
import telnebex.webclient.tree.structure.VariableNode;
import telnebex.webclient.utils.HTMLUtils;

import org.apache.log4j.Logger;

public class TreeView
{
	private static final Logger LOGGER = Logger.getLogger(TreeView.class);
	List<Server> servers;
	private TreeRoot root;
	private HttpServletRequest request;

	public TreeView(HttpServletRequest request, boolean isSearch)
	{
		this.request = request;
		this.servers = new ArrayList<Server>();
		String key = "treeRoot";
		loadServerObjects(Config.getInstance().getServerListUrl());
		if (isSearch)
		{
			key = key + "search";
			servers = null;
		}
		setTreeRoot(key);
	}

	private void loadServerObjects(List<String> serverURLS)
	{
		// Each server is retrieved separately. One that fails is logged and left out.
		for (String id : serverURLS)
		{
			try
			{
				servers.add((Server) Protocol.getDB().retrieve(id));
			}
			catch (Exception e)
			{
				LOGGER.error(e,e);
			}
		}
	}

	private void setTreeRoot(String key)
	{
		// The root is built and its top catalogs are added only once per session and key. Later
		// TreeViews reuse the stored root.
		root = (TreeRoot) request.getSession().getAttribute(key);
		if (root == null)
		{
			root = new TreeRoot(servers);
			root.addTopCatalogs();
			request.getSession().setAttribute(key, root);
		}
	}

	public TreeNode getRootNode()
	{
		Map<String, String> parameterMap = request.getParameterMap();

		if (parameterMap.containsKey("nextlevel"))
		{
			String nextlevel = request.getParameter("nextlevel");
			String nextlevelID = null;
			TreeNode childWithId = null;

			// A search-result id is first looked up as given in the session TreeNodeCache. If it
			// is absent, the prefix is stripped: "searchResultX" becomes "X", and a bare
			// "searchResult" returns null.
			if (nextlevel.startsWith("searchResult"))
			{
				nextlevelID = nextlevel;
				childWithId = TreeNodeCache.getInstance(request).getTreeNodeById(nextlevel);
				if (childWithId == null)
				{
					nextlevelID = nextlevel.replaceFirst("searchResult", "");
					if (nextlevelID.isEmpty())
					{
						return null;
					}
				}
			}
			else
			{
				// Other ids are converted to their IP-address form before the lookup in the root.
				nextlevelID = HTMLUtils.getIPAdressFromHostName(nextlevel);
				childWithId = root.getChildWithId(nextlevelID);
			}

			if (childWithId == null)
			{

				// The study is fetched, turned into a node, registered, expanded, and its metadata
				// branches are built. Failures are logged and leave the node null. The result is
				// then looked up again in the root by nextlevelID.
				String study = request.getParameter("study");
				if (study != null)
				{
					try
					{
						Study parent = (Study) Study.retrieve(new java.net.URL(study));
						childWithId = getTreeNodeFromObject(parent);
						TreeNodeCache.getInstance(request).registerNode(childWithId);
						childWithId.children();
					}
					catch (Exception e)
					{
						LOGGER.warn(e);
					}

					if (childWithId == null)
					{
						return null;
					}

					TreeNodeCacheBuilder.buildStudyMetadataCache(childWithId, true);

					// For ids ending in "UserDefined", each VariableDescriptionNode child is also
					// expanded before that lookup.
					if (nextlevel.endsWith("UserDefined"))
					{
						Enumeration<TreeNode> children = childWithId.children();
						while (children.hasMoreElements())
						{
							TreeNode treeNode = children.nextElement();
							if (treeNode instanceof VariableDescriptionNode)
							{
								treeNode.children();
							}
						}
					}
					childWithId = root.getChildWithId(nextlevelID);
				}
				else
				{
					childWithId = buildCacheAndGetNode(nextlevelID);
				}

			}
			return childWithId;

		}
		else if (parameterMap.containsKey("object") || parameterMap.containsKey("context"))
		{
			String context = getContextFromRequest();
			boolean includeTop = "yes".equals(this.request.getParameter("top"));
			String[] objects = request.getParameterValues("object");

			return createDirectTreeRoot(context, objects, includeTop);
		}
		else
		{

			return root;
		}

	}

	private TreeNode buildCacheAndGetNode(String nextlevel)
	{

		try
		{
			String context = getContextFromRequest();
			// includeTop is true when the request has no "context" parameter. The new root
			// replaces this view's root field, but not the root stored in the session.
			TreeRoot altRoot = (TreeRoot) createDirectTreeRoot(context, new String[] { nextlevel },
					request.getParameter("context") == null);

			this.root = altRoot;
			// Open nodes are expanded before the lookup, so their children exist when
			// getChildWithId searches. Any exception returns null.
			traverseAllOpenNodes(altRoot);

			return altRoot.getChildWithId(nextlevel);
		}
		catch (Exception e)
		{

			LOGGER.warn(e);
			return null;
		}
	}

	private String getContextFromRequest()
	{

		HTMLUtils htmlUtils = new HTMLUtils(request);
		return (htmlUtils.getContext());

	}

	private void traverseAllOpenNodes(TreeNode node)
	{

		Hashtable<String, String> toOpen = NodeOpener.get();

		// A node is expanded only if it has no id or its id is in this thread's NodeOpener table.
		// Subtrees of unopened nodes are not visited.
		if ((node.getID() == null) || (toOpen.containsKey(node.getID())))
		{
			Enumeration<TreeNode> children = node.children();
			while (children.hasMoreElements())
			{
				TreeNode treeNode = children.nextElement();
				traverseAllOpenNodes(treeNode);
			}
		}
	}

	private TreeNode createDirectTreeRoot(String context, String[] objects, boolean includeTop)
	{
		// Clears this thread's open table before the bookmark root is built, so entries left from
		// an earlier build on the same thread are dropped.
		NodeOpener.set(null);
		boolean directURL = "true".equals(this.request.getParameter("directbookmark"));
		return new BookmarkTreeRoot(null, context, objects, includeTop, directURL);
	}

	public static TreeNode getTreeNodeFromObject(RDFObject obj)
	{
		if (obj instanceof Catalog)
		{
			return new CatalogNode((Catalog) obj);
		}
		else if (obj instanceof Study)
		{
			Study study = (Study) obj;

			// A study with cubes but no data of its own is shown as a CubeNode for its first cube.
			// If getCubes throws, null is returned, as it is for any type not listed.
			if ((study.getNumCubes().intValue() > 0) && !study.hasData())
			{
				List<Cube> cubes = null;
				try
				{
					cubes = study.getCubes();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (cubes != null)
				{
					return new CubeNode(cubes.get(0), false, true);
				}
			}
			else
			{
				return new StudyNode(study, false);
			}
		}

		else if (obj instanceof Section)
		{
			return new SectionNode((Section) obj, false);
		}

		else if (obj instanceof Variable)
		{
			return new VariableNode((Variable) obj, false, false, "");
		}

		else if (obj instanceof Cube)
		{
			return new CubeNode((Cube) obj, false, false);
		}

		else if (obj instanceof Resource)
		{
			return new ResourceNode((Resource) obj, false);
		}

		return null;

	}

	public TreeRoot getTreeRoot()
	{
		return root;
	}

}
