/*
 * Builds fixed search trees for the core study, dimension and variable metadata instead of reading
 * them from XML. Group nodes hold only a label, while selectable leaves also carry a field name of
 * the form Type.property, such as Study.title or Variable.name. getStudyTree and getVariableTree
 * must run before getDataTree, because it adds both subtrees without a null check and
 * DefaultMutableTreeNode.add rejects a null child. The dimension tree is built but never put under
 * the data root, and no variable-group tree is built.
 */
package telnebex.webclient.search;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import telnebex.client.app.explorer.TreeNodeData;

public class TelnebexCoreSearch extends SearchTree {


    public TreeNode getDataTree() {

        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        // The root label uses the search_document key, the same key FastSearchTree uses for its
        // roots.
        root.setUserObject(new TreeNodeData(translation.getString("search_document")));

        root.add(studyTree);
        root.add(varTree);

        return root;
    }


    protected void getStudyTree() {
        studyTree = new DefaultMutableTreeNode();

        studyTree.setUserObject(new TreeNodeData(translation.getString("Study_Description")));

        // I frame I

        DefaultMutableTreeNode level1 = new DefaultMutableTreeNode();
        level1.setUserObject(new TreeNodeData(translation.getString("Bibliographic_Citation")));
        studyTree.add(level1);
        // A stitlstmt

        DefaultMutableTreeNode level2 = new DefaultMutableTreeNode();
        level2.setUserObject(new TreeNodeData(translation.getString("Title_Statement")));
        level1.add(level2);

        DefaultMutableTreeNode level3 = new DefaultMutableTreeNode();
        // Leaves pass a second argument, the field name to search; nodes without one only group
        // their children.
        level3.setUserObject(new TreeNodeData(translation.getString("Full_Title"), "Study.title"));
        level2.add(level3);

        level3 = new DefaultMutableTreeNode();
        level3.setUserObject(new TreeNodeData(translation.getString("Identifier"), "Study.stdyID"));
        level2.add(level3);

        // II scpnt

        level1 = new DefaultMutableTreeNode();
        level1.setUserObject(new TreeNodeData(translation.getString("Study_Scope")));
        studyTree.add(level1);

        // B abstract

        level2 = new DefaultMutableTreeNode();
        level2.setUserObject(new TreeNodeData(translation.getString("Abstract"), "Study.abstractText"));
        level1.add(level2);

        // C confdec, (EVS Scheme help)

        level2 = new DefaultMutableTreeNode();
        level2.setUserObject(new TreeNodeData(translation.getString("Keywords"), "Study.keywords"));
        level1.add(level2);

        // D sumdscr

        level2 = new DefaultMutableTreeNode();
        level2.setUserObject(new TreeNodeData(translation.getString("Sum_Data_Desc")));
        level1.add(level2);

        level3 = new DefaultMutableTreeNode();
        // Time coverage nests deeper than the rest: this node holds a Time_period_start node with
        // the timePeriod and periodStart leaves, then a Time_period_end node with the periodEnd
        // leaf.
        level3.setUserObject(new TreeNodeData(translation.getString("Time_Period_Covered"), true));
        level2.add(level3);

        DefaultMutableTreeNode level4 = new DefaultMutableTreeNode();
        level4.setUserObject(new TreeNodeData(translation.getString("Time_period_start"), true));
        level3.add(level4);

        DefaultMutableTreeNode level5 = new DefaultMutableTreeNode();
        // The fourth argument sits where FastSearchTree passes its hidden flag; here it is true on
        // these two leaves and on the Restrictions leaf.
        level5.setUserObject(new TreeNodeData(translation.getString("Time_Period_Covered"), "Study.timePeriod", true, true));
        level4.add(level5);

        level5 = new DefaultMutableTreeNode();
        level5.setUserObject(new TreeNodeData(translation.getString("Time_period_start"), "Study.periodStart", true, true));
        level4.add(level5);

        level4 = new DefaultMutableTreeNode();
        level4.setUserObject(new TreeNodeData(translation.getString("Time_period_end"), "Study.periodEnd", true));
        level3.add(level4);

        level3 = new DefaultMutableTreeNode();
        // Geographic cover takes its label from ddiTranslation under the DDI tag name geogcover,
        // while its siblings use translation keys.
        level3.setUserObject(new TreeNodeData(ddiTranslation.getString("geogcover"), "Study.geographicalCover"));
        level2.add(level3);


        level3 = new DefaultMutableTreeNode();
        level3.setUserObject(new TreeNodeData(translation.getString("Geographic_Unit"), "Study.geographicalUnit"));
        level2.add(level3);

        level3 = new DefaultMutableTreeNode();
        level3.setUserObject(new TreeNodeData(translation.getString("Unit_of_Analysis"), "Study.analyticUnit"));
        level2.add(level3);

        level3 = new DefaultMutableTreeNode();
        level3.setUserObject(new TreeNodeData(translation.getString("Universe"), "Study.universe"));
        level2.add(level3);

        level3 = new DefaultMutableTreeNode();
        level3.setUserObject(new TreeNodeData(translation.getString("Kind_of_Data"), "Study.dataKind"));
        level2.add(level3);

        // III stdymd

        level1 = new DefaultMutableTreeNode();
        level1.setUserObject(new TreeNodeData(translation.getString("Methodology_and_Processing")));
        studyTree.add(level1);

        // A srcorg

        level2 = new DefaultMutableTreeNode();
        // Source has a literal English label instead of a bundle lookup, so it is shown the same
        // in every language.
        level2.setUserObject(new TreeNodeData("Source", "Study.source"));
        level1.add(level2);

        // B mthdlgy

        level2 = new DefaultMutableTreeNode();
        level2.setUserObject(new TreeNodeData(translation.getString("Data_Coll_Methodology")));
        level1.add(level2);

        level3 = new DefaultMutableTreeNode();
        level3.setUserObject(new TreeNodeData(translation.getString("Time_Method"), "Study.timeMeth"));
        level2.add(level3);

        level3 = new DefaultMutableTreeNode();
        level3.setUserObject(new TreeNodeData(translation.getString("Sampling_Procedure"), "Study.sampling"));
        level2.add(level3);

        level3 = new DefaultMutableTreeNode();
        level3.setUserObject(new TreeNodeData(translation.getString("Mode_of_Data_Coll"), "Study.collMode"));
        level2.add(level3);

        level3 = new DefaultMutableTreeNode();
        level3.setUserObject(new TreeNodeData(translation.getString("Weighting"), "Study.weight"));
        level2.add(level3);

        // IV dataacc


        level1 = new DefaultMutableTreeNode();
        level1.setUserObject(new TreeNodeData(translation.getString("Data_Access")));
        studyTree.add(level1);

        // A setAvail
        level2 = new DefaultMutableTreeNode();
        level2.setUserObject(new TreeNodeData(translation.getString("Data_Use_Statement")));
        level1.add(level2);


        level3 = new DefaultMutableTreeNode();
        level3.setUserObject(new TreeNodeData(translation.getString("Restrictions"), "Study.accessConditions", false, true));
        level2.add(level3);

        // B UseStmt

        level2 = new DefaultMutableTreeNode();
        // Location sits directly under Data Access as a sibling of the Data_Use_Statement node,
        // not inside it.
        level2.setUserObject(new TreeNodeData(translation.getString("Location"), "Study.accessPlace"));
        level1.add(level2);


    }


    /**
     * The dimension labels are literal strings, and the leaves follow the same Type.property field
     * form as the study and variable trees.
     */
    protected void getDimensionTree() {

        dimTree = new DefaultMutableTreeNode();
        dimTree.setUserObject(new TreeNodeData("Dimension"));

        DefaultMutableTreeNode level2 = new DefaultMutableTreeNode();
        level2.setUserObject(new TreeNodeData("Comment", "Dimension.comment"));
        dimTree.add(level2);

        level2 = new DefaultMutableTreeNode();
        level2.setUserObject(new TreeNodeData("Label", "Dimension.label"));
        dimTree.add(level2);

        level2 = new DefaultMutableTreeNode();
        level2.setUserObject(new TreeNodeData("Rank", "Dimension.rank"));
        dimTree.add(level2);
    }

    /**
     * Left empty, and getDataTree never adds a variable-group section.
     */
    protected void getVariableGroupTree() {

    }

    /**
     * Five flat leaves sit under one root; the last, Category_Label, searches
     * CategoryStatistic.label, a category field placed among the variable fields.
     */
    protected void getVariableTree() {

        varTree = new DefaultMutableTreeNode();
        varTree.setUserObject(new TreeNodeData(translation.getString("Variable_Description")));

        DefaultMutableTreeNode level2 = new DefaultMutableTreeNode();
        level2.setUserObject(new TreeNodeData(translation.getString("Variable_Name"), "Variable.name"));
        varTree.add(level2);

        level2 = new DefaultMutableTreeNode();
        level2.setUserObject(new TreeNodeData(translation.getString("Variable_Question"), "Variable.questionText"));
        varTree.add(level2);

        level2 = new DefaultMutableTreeNode();
        level2.setUserObject(new TreeNodeData(translation.getString("Variable_Label"), "Variable.label"));
        varTree.add(level2);

        level2 = new DefaultMutableTreeNode();
        level2.setUserObject(new TreeNodeData(translation.getString("Variable_Concept"), "Variable.concept"));
        varTree.add(level2);

        level2 = new DefaultMutableTreeNode();
        level2.setUserObject(new TreeNodeData(translation.getString("Category_Label"), "CategoryStatistic.label"));
        varTree.add(level2);
    }
}
