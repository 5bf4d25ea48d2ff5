/*
 * Builds the search field tree for study level metadata only; the variable, variable group and
 * dimension hooks are left empty. run in SearchTree loads the translations and then calls
 * getStudyTree, so it must run before getDataTree or the simple study query. Each leaf pairs a
 * translated label with a Study field name that addTreeToQuery writes into the server query.
 */
package telnebex.webclient.search.bco;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import telnebex.client.app.explorer.TreeNodeData;
import telnebex.webclient.search.SearchTree;

/**
 *
 *
 * BCOSearch.java enables search by study level metadata.
 *
 */
public class BCOSearch extends SearchTree {


	/**
	   * Get the tree allowed in the search by Class
	   * @return TreeNode is the searchable ddi tree
	   */
	 @Override
	 public TreeNode getDataTree() {

        // The root is level 0 and is never shown by getAdvancedLabels, which indents labels from
        // level 2 onward.
        DefaultMutableTreeNode dataTree = new DefaultMutableTreeNode();
        dataTree.setUserObject(new TreeNodeData(translation.getString("search_document")));

        // studyTree is null until run has called getStudyTree, and adding a null child throws
        // IllegalArgumentException. Because add first removes a node from its old parent, each
        // call moves the same studyTree under the new root rather than copying it.
        dataTree.add(studyTree);

        return dataTree;
	   }

/**
 * These trees stay null, so makeSimpleVarQuery, makeSimpleVarGrpQuery and makeSimpleDimensionQuery
 * pass a null node to addTreeToQuery, which returns null.
 */
@Override
protected void getVariableTree() {}

@Override
protected void getVariableGroupTree() {}
@Override
protected void getDimensionTree() {}

	/**
	   * Creates the fields to query using Study level metadata
	   */
			@Override
protected void getStudyTree() {
			    // The order in which children are added is the order of the labels and of the
			    // query terms. The first field reached gets no leading OR or AND in
			    // addTreeToQuery.
			    studyTree = new DefaultMutableTreeNode();

            studyTree.setUserObject(new TreeNodeData(translation.getString("metadata")));

            DefaultMutableTreeNode ID = new DefaultMutableTreeNode();
            ID.setUserObject(new TreeNodeData(ddiTranslation.getString("idno"), "Study.stdyID"));
            studyTree.add(ID);


            DefaultMutableTreeNode titleStatement = new DefaultMutableTreeNode();
            titleStatement.setUserObject(new TreeNodeData(ddiTranslation.getString("titl"), "Study.title" ));
            studyTree.add(titleStatement);

            DefaultMutableTreeNode subjectCategory = new DefaultMutableTreeNode();
            subjectCategory.setUserObject(new TreeNodeData(ddiTranslation.getString("topcclas"), "Study.subcat" ));
            studyTree.add(subjectCategory);

            DefaultMutableTreeNode subjectKeywords = new DefaultMutableTreeNode();
            subjectKeywords.setUserObject(new TreeNodeData(ddiTranslation.getString("keyword"), "Study.keywords" ));
            studyTree.add(subjectKeywords);

            DefaultMutableTreeNode subjectProgramme = new DefaultMutableTreeNode();
            subjectProgramme.setUserObject(new TreeNodeData(ddiTranslation.getString("sername"), "Study.seriesName" ));
            studyTree.add(subjectProgramme);
			
            DefaultMutableTreeNode coverageSpat = new DefaultMutableTreeNode();
            coverageSpat.setUserObject(new TreeNodeData(ddiTranslation.getString("geogcover"), "Study.geographicalCover" ));
            studyTree.add(coverageSpat);

            // This node and coverageTempStart are given only a label. addTreeToQuery descends into
            // the children of any node whose server string is null, so a search here reaches the
            // time period fields below it.
            DefaultMutableTreeNode coverageTempRoot = new DefaultMutableTreeNode();
            coverageTempRoot.setUserObject( new TreeNodeData(translation.getString("Time_Period_Covered")));
            studyTree.add(coverageTempRoot);

            DefaultMutableTreeNode coverageTempStart = new DefaultMutableTreeNode();
            coverageTempStart.setUserObject( new TreeNodeData(translation.getString("Time_period_start")));
            coverageTempRoot.add(coverageTempStart);

            // The depth sets the indent. In getAdvancedLabels this node is at level 4, dataTree,
            // studyTree, coverageTempRoot and coverageTempStart being levels 0 to 3, so its label
            // gets three indent steps. A direct study field such as ID is at level 2 and gets one
            // step.
            DefaultMutableTreeNode coverageTempSingle = new DefaultMutableTreeNode();
            coverageTempSingle.setUserObject( new TreeNodeData(translation.getString("Time_Period_Covered"),
                    "Study.timePeriod", true, true ));
            coverageTempStart.add(coverageTempSingle);

            DefaultMutableTreeNode coverageTempStartHidden = new DefaultMutableTreeNode();
            coverageTempStartHidden.setUserObject( new TreeNodeData(translation.getString("Time_period_start"),
                    "Study.periodStart", true, true ));
            coverageTempStart.add(coverageTempStartHidden);

            // This node is attached to coverageTempRoot, not coverageTempStart, so it sits at
            // level 3, beside the start group rather than inside it.
            DefaultMutableTreeNode coverageTempEnd = new DefaultMutableTreeNode();
            coverageTempEnd.setUserObject( new TreeNodeData(translation.getString("Time_period_end"),
                    "Study.periodEnd", true ));
            coverageTempRoot.add(coverageTempEnd);

            DefaultMutableTreeNode description = new DefaultMutableTreeNode();
            description.setUserObject(new TreeNodeData(ddiTranslation.getString("abstract"), "Study.abstractText"));
            studyTree.add(description);

            DefaultMutableTreeNode dateAvail = new DefaultMutableTreeNode();
            dateAvail.setUserObject(new TreeNodeData(ddiTranslation.getString("distdate"), "Study.distributionDate", true));
            studyTree.add(dateAvail);

            DefaultMutableTreeNode source = new DefaultMutableTreeNode();
            source.setUserObject( new TreeNodeData(ddiTranslation.getString("datasrc"), "Study.source"));
            studyTree.add(source);
			
			  DefaultMutableTreeNode creator = new DefaultMutableTreeNode();
            creator.setUserObject(new TreeNodeData(ddiTranslation.getString("producer"), "Study.stdyProducer"));
            studyTree.add(creator);

            DefaultMutableTreeNode contributor = new DefaultMutableTreeNode();
            contributor.setUserObject(new TreeNodeData(ddiTranslation.getString("othid"), "Study.stdyContributor"));
            studyTree.add(contributor);

            DefaultMutableTreeNode publisher = new DefaultMutableTreeNode();
            publisher.setUserObject(new TreeNodeData(ddiTranslation.getString("distrbtr"), "Organisation.comment"));
            studyTree.add(publisher);

            DefaultMutableTreeNode status = new DefaultMutableTreeNode();
            status.setUserObject(new TreeNodeData(ddiTranslation.getString("stdyclas"), "Study.stdyClass"));
            studyTree.add(status);

            DefaultMutableTreeNode copyRight = new DefaultMutableTreeNode();
            copyRight.setUserObject(new TreeNodeData(ddiTranslation.getString("copyright"), "Study.stdyCopyright"));
            studyTree.add(copyRight);

		}
/**
 * Empty hook for an additional tree
 */
protected void getOtherTree() {}



}
