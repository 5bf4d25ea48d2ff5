/*
 * Shows a study's server-side bookmarks as a tree node, and rebuilds its children on every
 * enumeration. On each call to children it first deletes the bookmark statement whose ID matches
 * the request's toRemove parameter, unless _cancelled is "true". It then reloads the remaining
 * bookmark property statements and wraps each one in a StatementNode. A failed lookup gives a
 * single EmptyNode holding the error text, and an empty result gives one holding the no_bookmarks
 * translation.
 */
package telnebex.webclient.tree.structure;

import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import telnebex.api.common.Statement;
import telnebex.api.faster.Study;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.velocity.bookmark.ServerBookmark;

public class BookmarkNode extends TreeNode {
    private Study study;

    public BookmarkNode(Study study, boolean isSearch) {
        super(study, isSearch);
        this.study = study;
    }

    public String getLabel() {
        return translation.getString("tree_bookmarks");
    }

    public String getType() {
        return "Bookmark";
    }

    public String getID() {
        // The "Bookmark" suffix keeps this ID apart from the study's own ID and from the metadata
        // node's ID, which share the same study prefix.
        return study.getID().toString() + "Bookmark";
    }

    protected void addSpecializedParameters(StringBuffer link) {
        link.append("&amp;");
        link.append("study=");
        link.append(HTMLUtils.encode(study.getID().toString()));
    }

    public Enumeration children() {
        if (!isLeaf()) {
            // Clears the previous build so that repeated enumerations don't add duplicate
            // children.
            removeAllChildren();
        }
        assert isLeaf();

        // Matches are collected first and removed afterwards, so deleting never changes the
        // collection being iterated.
        List toRemove = new Vector();
        try {
            Collection properties = study.GetPropertyStatements(ServerBookmark.getPropertyUrl());
            for (Object property : properties) {
                Statement statement = (Statement) property;
                if (checkIfShouldBeRemoved(statement)) 
                    toRemove.add(statement);
            }
            
            for (Object statementToRemove : toRemove) {
                Statement statement = (Statement) statementToRemove;
                try {
                    statement.Remove(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            // Queries again after the deletions so that the removed bookmark doesn't appear among
            // the children.
            properties = study.GetPropertyStatements(ServerBookmark.getPropertyUrl());
            for (Object property : properties) {
                Statement statement = (Statement) property;
                add(new StatementNode(statement, isSearch));
            }
        } catch (Exception e) {
            // Login exceptions are passed on to the caller; any other failure becomes an error
            // leaf in the tree.
            if (isLogin(e)) throw (RuntimeException) e;
            e.printStackTrace();
            add(new EmptyNode(e.toString(), isSearch));
        }

        if (isLeaf()) {
            add(new EmptyNode(translation.getString("no_bookmarks"), isSearch));
        }

        return super.children();
    }

    /**
     * Example: with toRemove=X, a statement whose ID is X returns true. With _cancelled=true
     * nothing is removed, and a missing toRemove matches no ID.
     */
    private boolean checkIfShouldBeRemoved(Statement statement) {
        if ("true".equals(getRequest().getParameter("_cancelled"))) return false;
        String remove = getRequest().getParameter("toRemove");
        return statement.getID().toString().equals(remove);
    }

}
