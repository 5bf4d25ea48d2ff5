/*
 * Base class for study-like nodes. A node counts as showing when the request's object parameter
 * equals its ID (ignoring case) and there is neither a node parameter nor a catalog parameter.
 */
package telnebex.webclient.tree.structure;

import javax.servlet.http.HttpServletRequest;

import telnebex.rdf.RDFObject;

public abstract class CommonStudyNode extends TreeNode {
    
    public CommonStudyNode(RDFObject object, boolean isSearch) {
        super(object, isSearch);
    }
    
    public boolean isShowing() {
        HttpServletRequest request = getRequest();
        String catalogID = request.getParameter("catalog");
        // Any catalog parameter makes this false, whatever object is requested.
        if (catalogID != null) return false;
        String theID = request.getParameter("object");
        String node = request.getParameter("node");
        return getID().equalsIgnoreCase(theID) && node == null;
    }
    
}
