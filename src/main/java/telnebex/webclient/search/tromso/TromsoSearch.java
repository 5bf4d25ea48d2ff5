/*
 * Builds a search form as a Swing tree with one branch of study fields and one of variable fields,
 * each leaf joining a translated label to a field path such as "Variable.name". getStudyTree and
 * getVariableTree assign the inherited studyTree and varTree fields, and getDataTree attaches both
 * to a new root, so it depends on those two builders having run first. The other, dimension and
 * variable group hooks build nothing, leaving those two branches as the whole form.
 */
package telnebex.webclient.search.tromso;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import telnebex.client.app.explorer.TreeNodeData;
import telnebex.webclient.search.SearchTree;

public class TromsoSearch extends SearchTree
{
    private static final String	dummyText = "N/A";

    /**
     * Build the tree with user defined search options.
     * @return the search tree, built from the study tree and the
     * variable tree
     */
    @Override
    public TreeNode getDataTree()
    {
    	// The root carries only a translated heading; the searchable entries all live in the two
    	// branches.
    	DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    	root.setUserObject(new TreeNodeData(translation.getString("search_document")));
    	// A null branch makes add throw IllegalArgumentException, and add removes a node from any
    	// previous parent, so calling this twice moves both branches under the newest root and
    	// leaves the earlier one empty.
    	root.add(studyTree);
    	root.add(varTree);
    	return root;
    }

    /**
     * No other tree for this search.
     */
    protected void getOtherTree()
    {
        // No branch is built here, so getDataTree has nothing further to attach.
        return;
    }

    /**
     * No dimension tree for this search.
     */
    @Override
    protected void getDimensionTree()
    {
        return;
    }

    /**
     * create studyTree and study Search Tree
     */
    @Override
    protected void getStudyTree()
    {
    	// A fresh node replaces studyTree on every call, dropping any branch built before.
    	studyTree = new DefaultMutableTreeNode();
    	studyTree.setUserObject(new TreeNodeData(translation.getString("Study_Description_Simplified")));
    	// Each entry needs its own node, since adding one node twice would move it rather than
    	// copy it; child order follows add order.
    	DefaultMutableTreeNode node = new DefaultMutableTreeNode();
    	node.setUserObject(new TreeNodeData(translation.getString("Full_Title"), "Study.title", false, true));
    	studyTree.add(node);
    	node = new DefaultMutableTreeNode();
    	node.setUserObject(new TreeNodeData(translation.getString("Identifier"), "Study.stdyID", false, true));
    	studyTree.add(node);
    	node = new DefaultMutableTreeNode();
    	node.setUserObject(new TreeNodeData(translation.getString("Abstract"), "Study.abstractText", false, true));
    	studyTree.add(node);
    	node = new DefaultMutableTreeNode();
    	node.setUserObject(new TreeNodeData(translation.getString("Keywords"), "Study.keywords", false, true));
    	studyTree.add(node);
    	node = new DefaultMutableTreeNode();
    	// The time-period entries are the only study fields built with true as the third argument;
    	// the rest use false.
    	node.setUserObject(new TreeNodeData(translation.getString("Time_Period_Covered"), "Study.timePeriod", true, true));
    	studyTree.add(node);
    	node = new DefaultMutableTreeNode();
    	node.setUserObject(new TreeNodeData(translation.getString("Time_period_start"), "Study.periodStart", true, true));
    	studyTree.add(node);
    	node = new DefaultMutableTreeNode();
    	node.setUserObject(new TreeNodeData(translation.getString("Time_period_end"), "Study.periodEnd", true, true));
    	studyTree.add(node);
    	node = new DefaultMutableTreeNode();
    	// Unlike its siblings, this label is read from ddiTranslation with a lowercase key, so its
    	// text must be changed in that bundle.
    	node.setUserObject(new TreeNodeData(ddiTranslation.getString("geogcover"), "Study.geographicalCover", false, true));
    	studyTree.add(node);
    	node = new DefaultMutableTreeNode();
    	node.setUserObject(new TreeNodeData(translation.getString("Geographic_Unit"), "Study.geographicalUnit", false, true));
    	studyTree.add(node);
    	node = new DefaultMutableTreeNode();
    	node.setUserObject(new TreeNodeData(translation.getString("Unit_of_Analysis"), "Study.analyticUnit", false, true));
    	studyTree.add(node);
    	node = new DefaultMutableTreeNode();
    	node.setUserObject(new TreeNodeData(translation.getString("Universe"), "Study.universe", false, true));
    	studyTree.add(node);
    	node = new DefaultMutableTreeNode();
    	node.setUserObject(new TreeNodeData(translation.getString("Kind_of_Data"), "Study.dataKind", false, true));
    	studyTree.add(node);
    	node = new DefaultMutableTreeNode();
    	node.setUserObject(new TreeNodeData(translation.getString("Time_Method"), "Study.timeMeth", false, true));
    	studyTree.add(node);
    	node = new DefaultMutableTreeNode();
    	node.setUserObject(new TreeNodeData(translation.getString("Sampling_Procedure"), "Study.sampling", false, true));
    	studyTree.add(node);
    	node = new DefaultMutableTreeNode();
    	node.setUserObject(new TreeNodeData(translation.getString("Mode_of_Data_Coll"), "Study.collMode", false, true));
    	studyTree.add(node);
    	node = new DefaultMutableTreeNode();
    	node.setUserObject(new TreeNodeData(translation.getString("Weighting"), "Study.weight", false, true));
    	studyTree.add(node);
    	node = new DefaultMutableTreeNode();
    	node.setUserObject(new TreeNodeData(translation.getString("Restrictions"), "Study.accessConditions", false, true));
    	studyTree.add(node);
    	node = new DefaultMutableTreeNode();
    	node.setUserObject(new TreeNodeData(translation.getString("Location"), "Study.accessPlace", false, true));
    	studyTree.add(node);
    }

    /**
     * No variable group tree for this search.
     */
    @Override
    protected void getVariableGroupTree()
	{
	}

    /**
     * Create the variable tree for search form
     */
    @Override
    protected void getVariableTree()
    {
    	// varTree is rebuilt from scratch on every call, as studyTree is.
    	varTree = new DefaultMutableTreeNode();
    	varTree.setUserObject(new TreeNodeData(translation.getString("Variable_Description_Simplified")));
    	DefaultMutableTreeNode node = new DefaultMutableTreeNode();
    	node.setUserObject(new TreeNodeData(translation.getString("Variable_Name"), "Variable.name", false, true));
    	varTree.add(node);
    	node = new DefaultMutableTreeNode();
    	node.setUserObject(new TreeNodeData(translation.getString("Variable_Question"), "Variable.questionText", false, true));
    	varTree.add(node);
    	node = new DefaultMutableTreeNode();
    	node.setUserObject(new TreeNodeData(translation.getString("Variable_Label"), "Variable.label", false, true));
 		varTree.add(node);
 		node = new DefaultMutableTreeNode();
    	node.setUserObject(new TreeNodeData(translation.getString("Variable_Concept"), "Variable.concept", false, true));
    	varTree.add(node);
    	node = new DefaultMutableTreeNode();
    	// This final leaf points at a CategoryStatistic path, not a Variable one, while keeping
    	// the false, true flags used across the branch.
    	node.setUserObject(new TreeNodeData(translation.getString("Category_Label"), "CategoryStatistic.label", false, true));
		varTree.add(node);
    }
}
