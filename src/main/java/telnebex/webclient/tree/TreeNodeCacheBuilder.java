/*
 * Walks a study node's subtree and calls children() on each non-empty node it visits, so those
 * children get built. At the top level it descends only into children of type "Metadata". Below
 * that, it descends into every non-empty child.
 */
package telnebex.webclient.tree;

import java.util.Enumeration;

import telnebex.webclient.tree.structure.EmptyNode;
import telnebex.webclient.tree.structure.TreeNode;

public class TreeNodeCacheBuilder {
	public static void buildStudyMetadataCache(TreeNode study,
			boolean topElement) {
		if (study == null) {
			return;
		}
		// A null node or a null enumeration ends this branch quietly.
		Enumeration<TreeNode> children = study.children();
		if (children == null) {
			return;
		}
		while (children.hasMoreElements()) {
			TreeNode current = children.nextElement();
			if (!isNodeEmpty(current)) {
				handleNonEmptyNode(current, topElement);
			}
		}
	}

	private static boolean isNodeEmpty(TreeNode node) {
		return node instanceof EmptyNode;
	}

	private static void handleNonEmptyNode(TreeNode node, boolean topElement) {
		if (topElement) {
			if (isMetadataParentNode(node)) {
				buildStudyMetadataCache(node, false);
			}
		} else {
			buildStudyMetadataCache(node, false);
		}
	}

	private static boolean isMetadataParentNode(TreeNode node) {
		return node.getType().equals("Metadata");
	}
}
