/*
 * Converts a parsed DDI structure, a tree of FastSearchNode objects, into TreeNodeData display
 * trees for the search form. A breadth-first search under the start node finds the study,
 * variable-group and variable sections by tag, and each is copied recursively with labels from the
 * DDI translation bundle. getDataTree joins whichever of the three were found under one root.
 * getResourceTree instead copies the children of the egms element, using the general translation
 * bundle with an egms_ key prefix.
 */
package telnebex.webclient.search;

import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import telnebex.client.app.explorer.TreeNodeData;
import telnebex.webclient.velocity.servlet.Parameters;

/**
 * A tree generated from the search node which contains the DDI data tree...
 */
public class FastSearchTree extends SearchTree {

    private DefaultMutableTreeNode startNode;
    private ResourceBundle dditranslation;
    // whether the ultimate result of this search tree will be a query or not.
    private final boolean query;

    /**
     * Operators and conjunctions are created only after both translation bundles and the start
     * node are set.
     */
    public FastSearchTree(DefaultMutableTreeNode startNode, boolean query) {
        this.query = query;
        dditranslation = Parameters.get().getDDITranslation();
        translation = Parameters.get().getTranslation();
        this.startNode = startNode;
        createOperators();
        createConjunctions();
    }


    public TreeNode getDataTree() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        root.setUserObject(new TreeNodeData(translation.getString("search_document")));

        if (studyTree != null) root.add(studyTree);
        if (varGrpTree != null) root.add(varGrpTree);
        if (varTree != null) root.add(varTree);
        return root;
    }

    protected void getStudyTree() {
        FastSearchNode studyDscr = getNodeByTag(startNode, "stdyDscr");
        if (studyDscr != null) {
            studyTree = new DefaultMutableTreeNode();
            studyTree.setUserObject(new TreeNodeData(
                    dditranslation.getString(studyDscr.getTag().toLowerCase()),
                    studyDscr.getField(), false, studyDscr.virtualLeaf()));

            // recursively traverse everything else
            traverse(studyDscr, studyTree, null);
        }
    }

    private void traverse(FastSearchNode node, DefaultMutableTreeNode parent, String translationPrefix) {
        // Each child becomes a TreeNodeData labelled from dditranslation under prefix plus
        // lower-cased tag; a missing key makes ResourceBundle.getString throw
        // MissingResourceException, which stops the whole copy.
        if (node.getChildCount() == 0) return;
        if (translationPrefix == null) translationPrefix = "";

        for (int i = 0; i < node.getChildCount(); i++) {
            FastSearchNode xmlNode = (FastSearchNode) node.getChildAt(i);
            // The hidden flag starts from the virtual-leaf marking, and the check below can only
            // turn it on, never off.
            boolean hidden = xmlNode.virtualLeaf();
            // Do not select attribute nodes in a row-based search
            if(!query && xmlNode.isAttribute()) hidden = true;
            DefaultMutableTreeNode current = new DefaultMutableTreeNode();
            current.setUserObject(new TreeNodeData(
                    dditranslation.getString(
                            translationPrefix + xmlNode.getTag().toLowerCase()),
                            xmlNode.getField(),
                            false,
                            hidden));
            parent.add(current);
            // The prefix is passed down unchanged, so under egms_ every descendant looks up egms_
            // plus its own tag; tag Title gives the key egms_title.
            traverse(xmlNode, current, translationPrefix);
        }
    }

    private FastSearchNode getNodeByTag(DefaultMutableTreeNode studyNode, String tag) {
        if (tag == null) return null;
        // breadthFirstEnumeration starts with studyNode itself, so the start node and every
        // descendant must be a FastSearchNode or the cast fails; the shallowest match wins, and at
        // equal depth the earlier child wins.
        Enumeration children = studyNode.breadthFirstEnumeration();
        while (children.hasMoreElements()) {
            FastSearchNode node = (FastSearchNode) children.nextElement();
            if (tag.equals(node.getTag())) return node;
        }
        return null;
    }

    protected void getVariableGroupTree() {
        FastSearchNode varGrp = getNodeByTag(startNode, "varGrp");
        if (varGrp != null) {
            varGrpTree = new DefaultMutableTreeNode();
            varGrpTree.setUserObject(new TreeNodeData(
                    dditranslation.getString(varGrp.getTag().toLowerCase()),
                    varGrp.getField(), false, varGrp.virtualLeaf()));
            traverse(varGrp, varGrpTree, null);
        }
    }

    protected void getVariableTree() {
        FastSearchNode var = getNodeByTag(startNode, "var");
        if (var != null) {
            varTree = new DefaultMutableTreeNode();
            varTree.setUserObject(new TreeNodeData(
                    dditranslation.getString(var.getTag().toLowerCase()),
                    var.getField(), false, var.virtualLeaf()));
            traverse(var, varTree, null);
        }
    }

    protected void getDimensionTree() {
        // no dimensions in this tree
    }

    public TreeNode getResourceTree() {
        // This switches the field to the general bundle, and it stays switched for any study,
        // variable-group or variable tree this object builds afterwards.
        dditranslation = Parameters.get().getTranslation();
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        root.setUserObject(new TreeNodeData(translation.getString("search_document")));

        // Expects an "egms" element under the start node; without one, the root stays empty.
        FastSearchNode resource = getNodeByTag(startNode, "egms");
        // add children recursively
        if (resource != null) traverse(resource, root, "egms_");

        return root;
    }
}
