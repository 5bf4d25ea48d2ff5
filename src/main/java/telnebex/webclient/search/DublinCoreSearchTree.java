/*
 * Builds the tree of searchable metadata fields offered for document search. getDataTree puts one
 * subtree under an unlabelled top node: the resource tree of a supplied FastSearchTree if there is
 * one, otherwise a fixed hierarchy built by createEGMSTree. In that hierarchy each node holds a
 * TreeNodeData with a translated label, taken from the inherited translation lookup and passed
 * through trimLabel. Searchable nodes also carry a property path such as "EGMSResource.audience",
 * while nodes with only a label just group their children. The empty study, other, dimension,
 * variable group and variable hooks leave getDataTree as the one tree this class supplies.
 */
package telnebex.webclient.search;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import telnebex.client.app.explorer.TreeNodeData;

/**
 * SearchTree variant whose field tree follows Dublin Core element groups, as the section comments
 * inside createEGMSTree name them.
 */
public class DublinCoreSearchTree extends SearchTree {

    /**
     * Optional source of a ready-made tree. When it is non-null, its resource tree is shown and
     * the built-in hierarchy is never created.
     */
    private FastSearchTree search;

    /**
     * Accepts null, which makes getDataTree fall back to the locally built field hierarchy.
     */
    public DublinCoreSearchTree(FastSearchTree search) {
        this.search = search;
    }

    @Override
    public TreeNode getDataTree() {
        // A new top node is made on every call, and nothing is cached, so each call builds the
        // subtree again or fetches it again from search. DefaultMutableTreeNode.add takes a
        // MutableTreeNode, hence the casts. createEGMSTree always returns a
        // DefaultMutableTreeNode, but a getResourceTree result that is not mutable would throw
        // ClassCastException here. Swing's add also detaches a node from any earlier parent, so a
        // resource tree that is returned twice moves to the newest top node.
        DefaultMutableTreeNode top = new DefaultMutableTreeNode();
        if (search != null)
            top.add((MutableTreeNode) search.getResourceTree());
        else
            top.add((MutableTreeNode)createEGMSTree());
        // The top node has no user object, and its single child is the real root of the field
        // tree.
        return top;
    }

    /**
     * Appends the groups in display order, because add puts each child last. The root gets 17
     * top-level entries, from audience through resource type. A group that needs subfields gets a
     * label-only header, and its first child usually reuses the header's translation key with the
     * group's own path. For example, "egms_coverage" is both the header and the
     * "EGMSResource.coverage" field. A group with a single field puts the path on the top node
     * itself, as contributor does.
     */
    private TreeNode createEGMSTree() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        // The root label is the only one not passed through trimLabel, so a trailing colon in its
        // translation is kept.
        root.setUserObject(new TreeNodeData(translation
                .getString("search_document")));

        // AUDIENCE
        DefaultMutableTreeNode topNode = new DefaultMutableTreeNode();
        // Label-only header. It has no path, so it only groups the three audience fields added
        // below it.
        topNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_audience"))));
        root.add(topNode);
        // topNode, fieldNode and subFieldNode are reused for each level. topNode is the current
        // top-level entry, fieldNode its child and subFieldNode a grandchild. Each must get a new
        // node before its setUserObject call, or the label of a node already in the tree would be
        // overwritten.
        DefaultMutableTreeNode fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_audience")), "EGMSResource.audience"));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_education_level")),
                "EGMSResource.educationLevel"));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_mediator")), "EGMSResource.mediator"));
        topNode.add(fieldNode);
        // CONTRIBUTOR
        topNode = new DefaultMutableTreeNode();
        // Contributor has no subfields, so the top-level node itself carries the searchable path.
        topNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_contributor")), "EGMSResource.contributor"));
        root.add(topNode);
        // COVERAGE
        topNode = new DefaultMutableTreeNode();
        topNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_coverage"))));
        root.add(topNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_coverage")), "EGMSResource.coverage"));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_spatial")), "EGMSResource.spatial"));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_temporal")), "EGMSResource.temporal"));
        topNode.add(fieldNode);
        // CREATOR
        topNode = new DefaultMutableTreeNode();
        topNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_creator")), "EGMSResource.creator"));
        root.add(topNode);
        // DATE
        topNode = new DefaultMutableTreeNode();
        // The date group goes three levels deep. Its children are date fields, plus two label-only
        // headers, "available" and "valid", whose start and end fields hang below them as
        // grandchildren.
        topNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date"))));
        root.add(topNode);
        fieldNode = new DefaultMutableTreeNode();
        // Every date field passes the four-argument TreeNodeData with true and false, while all
        // non-date fields use the two-argument form. A new date field should follow the same
        // pattern so it gets the same treatment as its siblings.
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date")), "EGMSResource.resourceDate", true, false));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        // Label-only middle header. Its start and end fields are added to this fieldNode through
        // subFieldNode before fieldNode is replaced again.
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_available"))));
        topNode.add(fieldNode);
        // subFieldNode is declared here, where the first grandchild level starts, and it is reused
        // for the "valid" pair further down.
        DefaultMutableTreeNode subFieldNode = new DefaultMutableTreeNode();
        subFieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_available_start")),
                "EGMSResource.DateAvailable", true, false));
        fieldNode.add(subFieldNode);
        subFieldNode = new DefaultMutableTreeNode();
        subFieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_available_end")),
                "EGMSResource.DateAvailableEnd", true, false));
        fieldNode.add(subFieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_created")),
                "EGMSResource.dateCreated", true, false));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_accepted")),
                "EGMSResource.dateAccepted", true, false));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_copyrighted")),
                "EGMSResource.dateCopyrighted", true, false));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_submitted")),
                "EGMSResource.dateSubmitted", true, false));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_issued")),
                "EGMSResource.dateIssued", true, false));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_modified")),
                "EGMSResource.datesModified", true, false));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        // Second label-only header in the date group. subFieldNode is given fresh nodes again
        // below so that the "available" grandchildren keep their labels.
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_valid"))));
        topNode.add(fieldNode);
        subFieldNode = new DefaultMutableTreeNode();
        subFieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_valid_start")),
                "EGMSResource.dateValid", true, false));
        fieldNode.add(subFieldNode);
        subFieldNode = new DefaultMutableTreeNode();
        subFieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_date_valid_end")),
                "EGMSResource.dateValidEnd", true, false));
        fieldNode.add(subFieldNode);
        // DC:DESCRIPTION
        topNode = new DefaultMutableTreeNode();
        topNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_comment"))));
        root.add(topNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_comment")), "EGMSResource.comment"));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_abstracttext")),
                "EGMSResource.abstractText"));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_contents")),
                "EGMSResource.tableOfContents"));
        topNode.add(fieldNode);
        // DC:FORMAT
        topNode = new DefaultMutableTreeNode();
        topNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_format"))));
        root.add(topNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_format")), "EGMSResource.format"));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_format_extent")), "EGMSResource.extent"));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_format_medium")), "EGMSResource.medium"));
        topNode.add(fieldNode);
        // DC:IDENTIFIER
        topNode = new DefaultMutableTreeNode();
        // Identifier group. The bibliographic citation field is filed here, under the identifier
        // header rather than as a top-level entry.
        topNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_identifier"))));
        root.add(topNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_identifier")), "EGMSResource.identifier"));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_bib_citation")),
                "EGMSResource.bibliographicCitation"));
        topNode.add(fieldNode);
        // DC:LANGUAGE
        topNode = new DefaultMutableTreeNode();
        // Language and publisher are single-field groups with the path on the top node.
        topNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_languages")), "EGMSResource.language"));
        root.add(topNode);
        // DC:PUBLISHER
        topNode = new DefaultMutableTreeNode();
        topNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_publisher")), "EGMSResource.publisher"));
        root.add(topNode);
        // DC:RELATION
        topNode = new DefaultMutableTreeNode();
        topNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_relation"))));
        root.add(topNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_relation")), "EGMSResource.relation"));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_conforms_to")), "EGMSResource.conformsTo"));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_has_format")), "EGMSResource.hasFormat"));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_has_version")), "EGMSResource.hasVersion"));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_has_part")), "EGMSResource.hasPart"));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_is_format_of")), "EGMSResource.isFormatOf"));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_is_part_of")), "EGMSResource.isPartOf"));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_is_referenced_by")),
                "EGMSResource.isReferencedBy"));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_is_replaced_by")),
                "EGMSResource.isReplacedBy"));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_is_required_by")),
                "EGMSResource.isRequiredBy"));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_is_version_of")),
                "EGMSResource.isVersionOf"));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_referenced")),
                "EGMSResource.resourceReferences"));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_required")),
                "EGMSResource.requires"));
        topNode.add(fieldNode);
        fieldNode = new DefaultMutableTreeNode();
        fieldNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_replaced")),
                "EGMSResource.replaces"));
        topNode.add(fieldNode);
        // DC:RIGHTS
        topNode = new DefaultMutableTreeNode();
        topNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_rights")),
                "EGMSResource.rights"));
        root.add(topNode);
        // DC:SOURCE
        topNode = new DefaultMutableTreeNode();
        topNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_source")), "EGMSResource.source"));
        root.add(topNode);
        // DC:STATUS
        topNode = new DefaultMutableTreeNode();
        topNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_status")), "EGMSResource.status"));
        root.add(topNode);
       // DC:SUBJECT
        topNode = new DefaultMutableTreeNode();
        topNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_subject")), "EGMSResource.subject"));
        root.add(topNode);
        // DC:TITLE
        topNode = new DefaultMutableTreeNode();
        // The title group uses the "egms_label" translation key and the "EGMSResource.label" path,
        // not keys named after title.
        topNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_label")), "EGMSResource.label"));
        root.add(topNode);
        // DC:TYPE
        topNode = new DefaultMutableTreeNode();
        topNode.setUserObject(new TreeNodeData(trimLabel(translation
                .getString("egms_resource_type")), "EGMSResource.resourceType"));
        root.add(topNode);
        // This root becomes the only child of the top node built in getDataTree.
        return root;
    }

	/**
	 * This hook and the four below it have empty bodies, so they add nothing beyond what
	 * getDataTree returns.
	 */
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
     * Returns "" for null or empty input, so TreeNodeData never gets a null label from here.
     * Otherwise at most one trailing colon is removed. "Audience:" becomes "Audience" and "Date::"
     * becomes "Date:". "Date: " stays unchanged, because its last character is a space.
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
