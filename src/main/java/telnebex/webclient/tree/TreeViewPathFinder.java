/*
 * Works out which tree nodes must be open for each requested object to show under a
 * BookmarkTreeRoot, then stores their ids in NodeOpener for this thread. For each object, the
 * root's top children are tried in turn. The path runs from the object up to its study, then up
 * through RDF statements until the top child is reached. The first top child whose id lands in the
 * result wins, and the study's metadata nodes are added too.
 */
package telnebex.webclient.tree;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import telnebex.api.Protocol;
import telnebex.api.common.EGMSResource;
import telnebex.api.common.Statement;
import telnebex.api.common.StatementHome;
import telnebex.api.faster.Catalog;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Section;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.rdf.RDFObject;
import telnebex.webclient.tree.structure.BookmarkTreeRoot;
import telnebex.webclient.tree.structure.TreeNode;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.log4j.Logger;

public class TreeViewPathFinder {
	private static final Logger LOGGER = Logger
			.getLogger(TreeViewPathFinder.class);

	private final String[] objects;
	private final BookmarkTreeRoot treeRoot;

	private final Map<String, String> objectsToOpen = new Hashtable<String, String>();

	public TreeViewPathFinder(String[] objects, BookmarkTreeRoot treeRoot) {
		// The array is copied, so later changes to the caller's array do not change the objects
		// handled.
		this.objects = (String[]) objects.clone();
		this.treeRoot = treeRoot;
	}

	/**
	 * An exception for one object is logged and the rest still run. The combined set is stored
	 * once at the end.
	 */
	public void findObjectsToOpenInPath() {
		for (String object : objects) {
			try {
				traverseChildrenToOpenInPath(object);
			} catch (Exception e) {
				LOGGER.warn(e);
			}
		}
		addObjectsToOpenToThread();
	}

	@SuppressWarnings("unchecked")
	private void traverseChildrenToOpenInPath(String objectID) throws Exception {
		RDFObject pathTo = (RDFObject) Protocol.getDB().retrieve(objectID);
		Enumeration children = this.treeRoot.children();
		while (children.hasMoreElements()) {
			TreeNode treeNode = (TreeNode) children.nextElement();
			RDFObject pathFrom = treeNode.getRDFObject();
			Map<String, String> currentToOpen = openObjectWithIterator(
					pathFrom, pathTo);
			// A top child is accepted only if its own normalized id is in the set, meaning the
			// upward search reached it. Otherwise the next top child is tried.
			if (currentToOpen.containsKey(HTMLUtils
					.getIPAddressFromHostName(pathFrom.getID()))) {
				this.objectsToOpen.putAll(currentToOpen);
				checkMeatadataNodesToOpen(pathTo);
				break;
			}
		}
	}

	private Map<String, String> openObjectWithIterator(RDFObject from,
			RDFObject to) {
		Map<String, String> toOpen = new Hashtable<String, String>();
		Study study = null;

		// Objects with the same normalized id need only themselves opened. Objects whose hosts
		// resolve to different addresses give an empty set, which rejects this top child.
		if (areRDFObjectsEqual(from, to)) {
			toOpen.put(HTMLUtils.getIPAddressFromHostName(to.getID()), "");
			return toOpen;
		}

		if (!areRDFObjectsFromSameHost(from, to)) {
			return toOpen;
		}

		// Each type adds its own entries. A variable adds itself plus its section chain, or the
		// study's "UserDefined" node. A section adds its chain and takes its study from the tree
		// root. A cube adds itself. Any other type leaves study null.
		if ((to instanceof Variable)) {
			Variable current = (Variable) to;
			study = current.getStudy();
			toOpen.put(HTMLUtils.getIPAddressFromHostName(current.getID()), "");
			try {
				Map<String, String> variableSections = handleTraversedVariable(
						current, study);
				toOpen.putAll(variableSections);
			} catch (Exception e) {
				LOGGER.warn(e);
			}
		} else if ((to instanceof Section)) {
			Section current = (Section) to;
			study = this.treeRoot.getStudyOfSection(current);

			Map<String, String> sectionsToOpen = traverseSection(current);
			toOpen.putAll(sectionsToOpen);
		} else if ((to instanceof Cube)) {
			toOpen.put(HTMLUtils.getIPAddressFromHostName(to.getID()), "");
			study = ((Cube) to).getStudy();
		}
		toOpen.putAll(handleTraversedStudy(study, to));

		// The upward search starts at the study for variables, sections and cubes, and at the
		// target itself otherwise.
		RDFObject start = getNewStartingPoint(to, study);
		StatementHome statement = HTMLUtils.getStatementHome(start);

		Map<String, String> foundTraversingUp = startTraversingUp(from, start,
				statement);
		toOpen.putAll(foundTraversingUp);

		return toOpen;
	}

	private void checkMeatadataNodesToOpen(RDFObject metadataObject) {
		RDFObject objectToCheck;

		if ((metadataObject instanceof Cube)) {
			objectToCheck = ((Cube) metadataObject).getStudy();
		} else {
			objectToCheck = metadataObject;
		}

		if ((objectToCheck instanceof Study))
			try {
				findMetadataToOpenForStudy(objectToCheck);
			} catch (Exception e) {
				LOGGER.warn(e);
			}
	}

	/**
	 * With a study, its id is added, plus its "varDesc" id when the target is a variable or
	 * section. Without a study, the target's own id is added unless it is a variable or section.
	 */
	private Map<String, String> handleTraversedStudy(Study study, RDFObject to) {
		Map<String, String> found = new Hashtable<String, String>();

		if (study != null) {
			found.put(HTMLUtils.getIPAddressFromHostName(study.getID()), "");
			if ((to instanceof Variable) || (to instanceof Section)) {
				String virtualVariableDescription = HTMLUtils
						.getIPAddressFromHostName(study.getID()) + "varDesc";
				found.put(virtualVariableDescription, "");
			}
		} else {
			if (!((to instanceof Variable)) && !((to instanceof Section)))
				found.put(HTMLUtils.getIPAddressFromHostName(to.getID()), "");
		}
		return found;
	}

	private RDFObject getNewStartingPoint(RDFObject to, Study study) {
		if (((to instanceof Variable)) || ((to instanceof Section))
				|| ((to instanceof Cube))) {
			to = study;
		}
		return to;
	}

	/**
	 * Turns the metadata node index into an id suffix. For example, 0 gives "", 3 gives "3", and
	 * -1 throws. Other negative values also give "".
	 */
	private String getMetadataNodeIndex() throws Exception {
		String value = "";
		int nodeIndex = Parameters.get().getMetadataNodeIndex();

		if (nodeIndex == -1) {
			throw new Exception("NodeIndex is -1");
		}

		if (nodeIndex > 0)
			value = String.valueOf(nodeIndex);
		return value;
	}

	/**
	 * Searches depth-first upward. findByObject returns statements whose object is `to`, and their
	 * subjects are its parents. A parent equal to `from` is added and ends the search. Otherwise
	 * each parent is added and searched from in turn. On failure it is removed again, unless it
	 * was already present. Example: from catalog C to study S, where catalog B lists S and C lists
	 * B. S yields B, B yields C, so B and C are added.
	 */
	private boolean traverseUp(RDFObject from, RDFObject to,
			Map<String, String> toOpen, StatementHome statement) {
		String objectType = "";

		if ((to instanceof Study))
			objectType = "fStudy";
		else if ((to instanceof Catalog))
			objectType = "fCatalog";
		else if ((to instanceof EGMSResource)) {
			objectType = "cEGMSResource";
		}
		try {
			List list = statement.findByObject(objectType, to.getShortId(), null);

			boolean onTop = false;

			for (Object element : list) {
				Statement matchingStatement = (Statement) element;
				if (areRDFObjectsEqual(matchingStatement.getSubject(), from)) {
					onTop = true;
					toOpen.put(
							HTMLUtils
									.getIPAddressFromHostName(matchingStatement
											.getSubject().getID()), "");
					return true;
				}
			}

			if (!onTop) {
				boolean found = false;
				for (Object element : list) {
					if (found) {
						return true;
					}
					Statement listStatement = (Statement) element;

					String subjectKey = HTMLUtils
							.getIPAddressFromHostName(listStatement.getSubject()
									.getID());
					boolean added = toOpen.put(subjectKey, "") == null;
					found = traverseUp(from, listStatement.getSubject(), toOpen,
							statement);
					if (found) {
						return true;
					}
					if (added) {
						toOpen.remove(subjectKey);
					}
				}
				return false;
			}
		} catch (Exception e) {
			if ((e instanceof RuntimeException)) {
				throw ((RuntimeException) e);
			}
			LOGGER.warn(e);
		}
		return false;
	}

	private Map<String, String> startTraversingUp(RDFObject from,
			RDFObject to, StatementHome statement) {
		Map<String, String> toOpen = new Hashtable<String, String>();

		traverseUp(from, to, toOpen, statement);

		return toOpen;
	}

	private void findMetadataToOpenForStudy(RDFObject objectToCheck)
			throws Exception {
		TreeNode cachedChildNode = findLeafChild(objectToCheck);
		traverseUpFromLeafToFindMetadata(objectToCheck, cachedChildNode);
	}

	/**
	 * The metadata id is the raw study id plus "Metadata" plus the index suffix. If the root lacks
	 * that node, the study's metadata branches are built and the lookup is repeated. The id is
	 * added to the open set either way.
	 */
	private TreeNode findLeafChild(RDFObject objectToCheck) throws Exception {
		String idToFind = getMetadataIdToFind(objectToCheck);
		TreeNode child = this.treeRoot.getChildWithId(idToFind);

		if (child == null) {
			TreeNode study = TreeView.getTreeNodeFromObject(objectToCheck);
			TreeNodeCacheBuilder.buildStudyMetadataCache(study, true);
			child = this.treeRoot.getChildWithId(idToFind);
		}

		assert (child != null);

		this.objectsToOpen.put(idToFind, "");

		return child;
	}

	/**
	 * Adds each ancestor's id, stopping at the node whose id equals the study's id, at the
	 * BookmarkTreeRoot, or at a null parent. The stopping node is not added.
	 */
	private void traverseUpFromLeafToFindMetadata(RDFObject objectToCheck,
			TreeNode leaf) {
		TreeNode parent = (TreeNode) leaf.getParent();
		while (keepAddingParents(objectToCheck, parent)) {
			this.objectsToOpen.put(parent.getID(), "");
			parent = (TreeNode) parent.getParent();

			if ((parent instanceof BookmarkTreeRoot))
				parent = null;
		}
	}

	private boolean keepAddingParents(RDFObject objectToCheck, TreeNode node) {
		return (node != null)
				&& (!node.getID().equals(objectToCheck.getID().toString()));
	}

	private String getMetadataIdToFind(RDFObject objectToCheck)
			throws Exception {
		String nodeString = getMetadataNodeIndex();
		return objectToCheck.getID().toString() + "Metadata" + nodeString;
	}

	/**
	 * Two objects are equal only when both ids exist and give the same IP-normalized string.
	 */
	private boolean areRDFObjectsEqual(RDFObject first, RDFObject second) {
		boolean equal = false;

		URL firstID = first.getID();
		URL secondID = second.getID();

		if ((null != firstID) && (null != secondID)) {
			equal = compareURLSbyIP(firstID, secondID);
		}

		return equal;
	}

	private boolean compareURLSbyIP(URL first, URL second) {
		String firstIP = HTMLUtils.getIPAddressFromHostName(first);
		String secondIP = HTMLUtils.getIPAddressFromHostName(second);
		return firstIP.equals(secondIP);
	}

	/**
	 * Both hosts are resolved through DNS, and an unknown host counts as different.
	 */
	private boolean areRDFObjectsFromSameHost(RDFObject first, RDFObject second) {
		boolean equal = false;

		URL firstURL = first.getID();
		URL secondURL = second.getID();
		try {
			InetAddress firstAddress = InetAddress.getByName(firstURL.getHost());
			InetAddress secondAddress = InetAddress
					.getByName(secondURL.getHost());
			equal = firstAddress.equals(secondAddress);
		} catch (UnknownHostException exception) {
			equal = false;
		}
		return equal;
	}

	private Map<String, String> handleTraversedVariable(Variable current,
			Study study) throws Exception {
		Map<String, String> toOpen = new Hashtable<String, String>();

		// Only the first section is followed.
		List sections = current.getSections();
		if (sections.size() > 0) {
			Map<String, String> sectionsToOpen = traverseSection((Section) sections
					.get(0));
			toOpen.putAll(sectionsToOpen);
		} else {
			String userdefinedVariableSection = HTMLUtils
					.getIPAddressFromHostName(study.getID()) + "UserDefined";
			toOpen.put(userdefinedVariableSection, "");
		}

		return toOpen;
	}

	/**
	 * Adds the section, then recursively each section returned by getSection(), until it is null.
	 */
	public Map<String, String> traverseSection(Section section) {
		Map<String, String> toOpen = new Hashtable<String, String>();

		if (section != null) {
			toOpen.put(HTMLUtils.getIPAddressFromHostName(section.getID()), "");
			Map<String, String> moreToOpen = traverseSection(section
					.getSection());
			toOpen.putAll(moreToOpen);
		}

		return toOpen;
	}

	/**
	 * TreeView reads this table through NodeOpener.get() when it expands open nodes on the same
	 * thread.
	 */
	private void addObjectsToOpenToThread() {
		NodeOpener.set((Hashtable) this.objectsToOpen);
	}
}
