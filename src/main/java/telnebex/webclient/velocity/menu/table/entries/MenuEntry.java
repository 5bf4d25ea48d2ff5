/*
 * Base node of the per-variable menu trees, built on a Swing tree node that keeps its children in
 * insertion order. Each node holds its variable and a translation bundle that subclasses use for
 * their labels. getChildren copies the child nodes into a new list on every call. isDisabled is
 * false here and overridden by separators.
 */
package telnebex.webclient.velocity.menu.table.entries;

import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebviewTranslation;

public class MenuEntry extends DefaultMutableTreeNode {

    protected TabulateVariable variable;

    protected ResourceBundle translation;

    public MenuEntry(TabulateVariable variable) {
	this.variable = variable;
	translation = WebviewTranslation.getTranslation();
    }

    public List<MenuEntry> getChildren() {
	Enumeration childs = children();
	List<MenuEntry> children = new Vector<MenuEntry>();
	while (childs.hasMoreElements()) {
	    // The cast requires every child to be a MenuEntry; any other node type throws
	    // ClassCastException.
	    MenuEntry entry = (MenuEntry) childs.nextElement();
	    children.add(entry);
	}
	return children;
    }

    public String getLabel() {
	String label = variable.getLabel();
	// A null or empty label falls back to the variable's name.
	if (label == null || label.length() == 0) label = variable.getName();
	return label;
    }

    public boolean isDisabled() {
	return false;
    }

}
