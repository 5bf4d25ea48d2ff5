/*
 * Root of a study's metadata subtree, built with no MetaData entry of its own. Its label is the
 * translated "metadata" key, or the raw key when no translation is available, and its ID is the
 * study ID plus "Metadata".
 */
package telnebex.webclient.tree.structure;

import telnebex.api.faster.Study;
import telnebex.webclient.utils.HTMLUtils;

public class MetadataNode extends MetadataParentNode {

     public MetadataNode(Study study, boolean isSearch) {
        super(study, null, isSearch);
        this.study = study;
    }

    public String getLabel() {
        String key = "metadata";
        return translation != null ? translation.getString(key) : key;  
    }

    public String getType() {
        return "Metadata";
    }

    public String getID() {
        return study.getID().toString() + "Metadata";
    }

    /**
     * The study parameter lets the node's link find the study whose metadata is shown.
     */
    protected void addSpecializedParameters(StringBuffer link) {
        link.append("&amp;");
        link.append("study=");
        link.append(HTMLUtils.encode(study.getID().toString()));
    }
}
