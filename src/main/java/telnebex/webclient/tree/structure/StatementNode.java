/*
 * Shows a Statement as a bookmark entry in the tree. The label falls back to a translated
 * placeholder, and the link reopens the bookmark by appending its ID to the statement's object
 * string. The tooltip is the statement's comment flattened onto one line. getDrilldownWithRemove
 * needs the parent to be a BookmarkNode.
 */
package telnebex.webclient.tree.structure;

import telnebex.api.common.Statement;

public class StatementNode extends TreeNode {

    private Statement statement;
    
    public StatementNode(Statement statement, boolean isSearch) {
        super(statement, isSearch);
        this.statement = statement;
    }

    public String getLabel() {
        try {
            String label = statement.getLabel();
            // Null and empty labels both get the "bookmark_nolabel" translation.
            if (label == null || label.length() == 0) {
				label = translation.getString("bookmark_nolabel");
            }
            return label;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getType() {
        return "Statement";
    }

    public String getID() {
        return statement.getID().toString();
    }

    protected void addSpecializedParameters(StringBuffer link) {
    }

    public String getLink() {
        StringBuffer link = new StringBuffer();
        // The object string is followed directly by "&amp;", so it has to end in a query part
        // already.
        link.append(statement.getObjectAsString());
        link.append("&amp;");
        link.append("openBookmark=");
        link.append(getID());
        return link.toString();
    }

    public String getTooltip() {
        try {
            return stripSpecialChars(statement.getComment());
        } catch (Exception e) {
            return "";
        }
    }
    
    public String getDrilldownWithRemove() {
        // The cast throws ClassCastException if this node sits under any other parent type. The ID
        // is appended as toRemove without encoding.
        return (((BookmarkNode)parent).getDrillDownLink()
        	+ "&amp;toRemove=" + getID());
    }

    /**
     * Replaces newlines in the comment with spaces.
     */
	private String stripSpecialChars(String comment) {
		if (comment == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		char c;
		for (int i = 0, n = comment.length(); i < n; ++i) {
			c = comment.charAt(i);
			switch (c) {
				// Only '\n' is replaced, so "a\r\nb" becomes "a\r b"; every other character passes
				// through unchanged.
				case '\n' : buffer.append(" "); break;
				default: buffer.append(c); break;
			}
		}
		return buffer.toString();
	}


}
