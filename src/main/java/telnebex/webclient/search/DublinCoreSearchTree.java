package telnebex.webclient.search;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import telnebex.client.app.explorer.TreeNodeData;

/**
 * Search tree for resource metadata fields. If a FastSearchTree was given, it hands out that tree.
 * Otherwise it builds a fixed tree of EGMSResource fields with translated labels.
 */
public class DublinCoreSearchTree extends SearchTree {

    private FastSearchTree search;

    /**
     * A null search is allowed. It makes getDataTree build the fixed field tree instead.
     */
    public DublinCoreSearchTree(FastSearchTree search) {
        this.search = search;
    }

    @Override
    public TreeNode getDataTree() {
        // The returned top node has no user object. The actual tree sits under it as its only
        // child.
        DefaultMutableTreeNode top = new DefaultMutableTreeNode();
        // The cast assumes getResourceTree returns a MutableTreeNode; any other TreeNode throws
        // ClassCastException here. Adding a node that already has a parent detaches it from that
        // parent first, so a tree held by search moves under the new top on each call. Without a
        // search, a fresh field tree is built every time.
        if (search != null)
            top.add((MutableTreeNode) search.getResourceTree());
        else
            top.add((MutableTreeNode)createEGMSTree());
        return top;
    }

    /**
     * Builds the fixed field tree. Nodes made with only a label are groups and carry no field.
     * Nodes made with a label and an "EGMSResource.*" path are the searchable fields. A group's
     * first child usually repeats the group's label and maps to the general field, so the group
     * stays searchable through that child. Child order here is the order shown in the tree.
     */
    private TreeNode createEGMSTree() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        // This root label does not go through trimLabel, so a trailing colon in its translation is
        // kept.
        root.setUserObject(new TreeNodeData(translation
                .getString("search_document")));

        // AUDIENCE
        DefaultMutableTreeNode tmp1 = new DefaultMutableTreeNode();
        tmp1.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_audience"))));
        root.add(tmp1);
        // tmp1, tmp2 and tmp3 are reused for each level. tmp1 is the current top-level entry, tmp2
        // its child and tmp3 a grandchild. Each must get a new node before its setUserObject call,
        // or the label of a node already in the tree would be overwritten.
        DefaultMutableTreeNode tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_audience")), "EGMSResource.audience"));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_education_level")),
                "EGMSResource.educationLevel"));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_mediator")), "EGMSResource.mediator"));
        tmp1.add(tmp2);
        // CONTRIBUTOR
        tmp1 = new DefaultMutableTreeNode();
        // Contributor has no subfields, so this top-level node carries the field path itself and
        // is a leaf.
        tmp1.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_contributor")), "EGMSResource.contributor"));
        root.add(tmp1);
        // COVERAGE
        tmp1 = new DefaultMutableTreeNode();
        tmp1.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_coverage"))));
        root.add(tmp1);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_coverage")), "EGMSResource.coverage"));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_spatial")), "EGMSResource.spatial"));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_temporal")), "EGMSResource.temporal"));
        tmp1.add(tmp2);
        // CREATOR
        tmp1 = new DefaultMutableTreeNode();
        tmp1.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_creator")), "EGMSResource.creator"));
        root.add(tmp1);
        // DATE
        tmp1 = new DefaultMutableTreeNode();
        tmp1.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date"))));
        root.add(tmp1);
        tmp2 = new DefaultMutableTreeNode();
        // Date fields use the four-argument TreeNodeData constructor with true, false. A new date
        // field should pass the same flags as its siblings.
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date")), "EGMSResource.resourceDate", true, false));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        // Date available is a group inside Date, which adds a third level. Its start and end
        // children map to two separate fields.
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_available"))));
        tmp1.add(tmp2);
        DefaultMutableTreeNode tmp3 = new DefaultMutableTreeNode();
        tmp3.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_available_start")),
                "EGMSResource.DateAvailable", true, false));
        tmp2.add(tmp3);
        tmp3 = new DefaultMutableTreeNode();
        tmp3.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_available_end")),
                "EGMSResource.DateAvailableEnd", true, false));
        tmp2.add(tmp3);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_created")),
                "EGMSResource.dateCreated", true, false));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_accepted")),
                "EGMSResource.dateAccepted", true, false));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_copyrighted")),
                "EGMSResource.dateCopyrighted", true, false));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_submitted")),
                "EGMSResource.dateSubmitted", true, false));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_issued")),
                "EGMSResource.dateIssued", true, false));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_modified")),
                "EGMSResource.datesModified", true, false));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        // Same three-level layout as date available, with separate start and end fields.
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_valid"))));
        tmp1.add(tmp2);
        tmp3 = new DefaultMutableTreeNode();
        tmp3.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_valid_start")),
                "EGMSResource.dateValid", true, false));
        tmp2.add(tmp3);
        tmp3 = new DefaultMutableTreeNode();
        tmp3.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_valid_end")),
                "EGMSResource.dateValidEnd", true, false));
        tmp2.add(tmp3);
        // DC:DESCRIPTION
        tmp1 = new DefaultMutableTreeNode();
        tmp1.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_comment"))));
        root.add(tmp1);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_comment")), "EGMSResource.comment"));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_abstracttext")),
                "EGMSResource.abstractText"));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_contents")),
                "EGMSResource.tableOfContents"));
        tmp1.add(tmp2);
        // DC:FORMAT
        tmp1 = new DefaultMutableTreeNode();
        tmp1.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_format"))));
        root.add(tmp1);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_format")), "EGMSResource.format"));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_format_extent")), "EGMSResource.extent"));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_format_medium")), "EGMSResource.medium"));
        tmp1.add(tmp2);
        // DC:IDENTIFIER
        tmp1 = new DefaultMutableTreeNode();
        tmp1.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_identifier"))));
        root.add(tmp1);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_identifier")), "EGMSResource.identifier"));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_bib_citation")),
                "EGMSResource.bibliographicCitation"));
        tmp1.add(tmp2);
        // DC:LANGUAGE
        tmp1 = new DefaultMutableTreeNode();
        tmp1.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_languages")), "EGMSResource.language"));
        root.add(tmp1);
        // DC:PUBLISHER
        tmp1 = new DefaultMutableTreeNode();
        tmp1.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_publisher")), "EGMSResource.publisher"));
        root.add(tmp1);
        // DC:RELATION
        tmp1 = new DefaultMutableTreeNode();
        tmp1.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_relation"))));
        root.add(tmp1);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_relation")), "EGMSResource.relation"));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_conforms_to")), "EGMSResource.conformsTo"));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_has_format")), "EGMSResource.hasFormat"));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_has_version")), "EGMSResource.hasVersion"));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_has_part")), "EGMSResource.hasPart"));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_is_format_of")), "EGMSResource.isFormatOf"));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_is_part_of")), "EGMSResource.isPartOf"));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_is_referenced_by")),
                "EGMSResource.isReferencedBy"));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_is_replaced_by")),
                "EGMSResource.isReplacedBy"));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_is_required_by")),
                "EGMSResource.isRequiredBy"));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_is_version_of")),
                "EGMSResource.isVersionOf"));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_referenced")),
                "EGMSResource.resourceReferences"));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_required")),
                "EGMSResource.requires"));
        tmp1.add(tmp2);
        tmp2 = new DefaultMutableTreeNode();
        tmp2.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_replaced")),
                "EGMSResource.replaces"));
        tmp1.add(tmp2);
        // DC:RIGHTS
        tmp1 = new DefaultMutableTreeNode();
        tmp1.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_rights")),
                "EGMSResource.rights"));
        root.add(tmp1);
        // DC:SOURCE
        tmp1 = new DefaultMutableTreeNode();
        tmp1.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_source")), "EGMSResource.source"));
        root.add(tmp1);
        // DC:STATUS
        tmp1 = new DefaultMutableTreeNode();
        tmp1.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_status")), "EGMSResource.status"));
        root.add(tmp1);
       // DC:SUBJECT
        tmp1 = new DefaultMutableTreeNode();
        tmp1.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_subject")), "EGMSResource.subject"));
        root.add(tmp1);
        // DC:TITLE
        tmp1 = new DefaultMutableTreeNode();
        tmp1.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_label")), "EGMSResource.label"));
        root.add(tmp1);
        // DC:TYPE
        tmp1 = new DefaultMutableTreeNode();
        tmp1.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_resource_type")), "EGMSResource.resourceType"));
        root.add(tmp1);
        // The caller owns the returned nodes. Nothing here keeps a reference to them.
        return root;
    }

	@Override
	protected void getStudyTree() {
		// NOT USED IN THIS PRODUCT
		
	}

	protected void getOtherTree() {
		// NOT USED IN THIS PRODUCT
	}
	
	@Override
	protected void getDimensionTree() {
		// NOT USED IN THIS PRODUCT
	}
	
	@Override
	protected void getVariableGroupTree() {
		// NOT USED IN THIS PRODUCT
	}
	
	@Override
	protected void  getVariableTree() {
		// NOT USED IN THIS PRODUCT
	}

    /**
     * Returns the label without one trailing colon. For example, "Date:" gives "Date" and "Date::"
     * gives "Date:". Null or empty input gives "", so a null label never reaches TreeNodeData.
     */
    private String trimLabel(String label) {
        // fix for label ending with :
        if (label == null || label.length() == 0)
            return "";
        if (label.charAt(label.length() - 1) == ':')
            return label.substring(0, label.length() - 1);
        else
            return label;
    }

}
