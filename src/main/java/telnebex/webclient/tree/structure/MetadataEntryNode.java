/*
 * Node for one entry in a study's metadata tree. Its type is the leaf or branch string according
 * to isNodeLeaf, and it allows children only as a branch. Its ID joins the study ID, "Metadata"
 * and the entry's order, so entries with different orders under one study get distinct IDs.
 */
package telnebex.webclient.tree.structure;

import telnebex.api.faster.Study;
import telnebex.webclient.metadata.MetaData;
import telnebex.webclient.utils.HTMLUtils;

public class MetadataEntryNode extends MetadataParentNode {

    private Study study;
    private MetaData node;
    public static final String metadataLeafEntry = "metadataEntryLeaf";
    public static final String metadataEntry = "metadataEntry";
    

    public MetadataEntryNode(Study study, MetaData node, boolean isSearch) {
        super(study, node, isSearch);
        this.study = study;
        this.node = node;
    }

    public String getLabel() {
        return node.getLabel();
    }

    public String getType() {
        if (isNodeLeaf()) {
            return metadataLeafEntry;
        } else {
            return metadataEntry;
        }
    }

    public String getID() {
        return study.getID().toString() + "Metadata" + node.getOrder();
    }

    protected void addSpecializedParameters(StringBuffer link) {
        link.append("&amp;");
        link.append("study=");
        link.append(HTMLUtils.encode(study.getID().toString()));
    }
    /**
     * Derived from getType, so whether children are allowed always agrees with the reported type.
     */
    public boolean getAllowsChildren() {
        return ! metadataLeafEntry.equals(getType());
    }
}
