/*
 * Builds a leaf help entry for an empty search result. The constructor splits the translated
 * "no_hits_causes" text on "|" into a list of causes, which templates read through getCauses and
 * hasCauses. The label, type and ID are fixed, and the node always reports itself as open.
 */
package telnebex.webclient.tree.structure;

import java.util.LinkedList;
import java.util.StringTokenizer;

import telnebex.rdf.RDFObject;

public class NoHitsHelpNode extends TreeNode {

    LinkedList<java.lang.String> causes = new LinkedList<java.lang.String>();

    public NoHitsHelpNode(RDFObject rdfObject, boolean isSearch) {
        super(rdfObject, isSearch);
        
        String causesString = translation.getString("no_hits_causes");
        // StringTokenizer skips empty tokens, so "a||b" yields two causes and an empty string
        // yields none, which makes hasCauses false.
        StringTokenizer st = new StringTokenizer(causesString, "|");
        while(st.hasMoreTokens()) {
            causes.add(st.nextToken());
        }
        
        allowsChildren = false;
    }

    public String getLabel() {
        return translation.getString("no_hits_help");
    }
    
    public LinkedList<java.lang.String> getCauses() {
        return causes;
    }
    
    public boolean hasCauses() {
        return (causes.size() > 0);
    }

    public String getType() {
        return "NoHitsHelp";
    }

    public String getID() {
        return "EmptySearchResult";
    }

    public boolean isOpen() {
        return true;
    }

    protected void addSpecializedParameters(StringBuffer link) {
    }
}
