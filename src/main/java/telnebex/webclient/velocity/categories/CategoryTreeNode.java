/*
 * A Swing tree node that holds, for one category of a variable, the strings and flags a page
 * template needs. These are an id, the escaped label, the variable code as form name, the encoded
 * category code as form value, and whether the node is selected, open, a root or a grouping. The
 * category constructor computes all of them once, from the category, the variable and a web
 * property for how many levels start open. The no-argument constructor makes an empty open root,
 * and CategoryStructure builds trees of these nodes.
 */
package telnebex.webclient.velocity.categories;

import javax.swing.tree.DefaultMutableTreeNode;

import telnebex.client.app.explorer.data.GroupingTabulateCategory;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.URLUtils;

public class CategoryTreeNode extends DefaultMutableTreeNode {

    /*
     ************************************************************************************************
     * Instance variables
     ************************************************************************************************
     */
    String id;
    String catCode;
    String label;
    String name;
    String value;
    boolean selected;
    boolean open;
    boolean root;
    boolean grouping;

    /*
     ************************************************************************************************
     * Constructor
     ************************************************************************************************
     */

    public CategoryTreeNode() {
        id = "";
        catCode = "";
        label = "";
        name = "";
        value = "";
        WebProperties.getInstance(false).getNumberOfLevelsToOpenInChooseCategories();
        open = true;
        root = true;
        grouping = false;
    }

    public CategoryTreeNode(TabulateCategory cat, TabulateVariable var, boolean preselectOnlySlice, int operation) {

        // The id is the code prefixed with c, e.g. code 01 gives c01.
        this.id = "c" + cat.getCode();
        this.catCode = cat.getCode();
        // "&#124;" is turned back into "|" before escaping, so it shows as a bar instead of being
        // escaped a second time.
        this.label = HTMLUtils.escapeHtml(cat.getLabel().replaceAll("&#124;", "|"));
        this.name = var.getCode();
        String cdX = URLUtils.encodeCode(cat.getCode());
        // & is written as &amp; so the encoded code can sit inside an HTML attribute.
        this.value = cdX.replaceAll("&", "&amp;");
        int numOpen = WebProperties.getInstance(false).getNumberOfLevelsToOpenInChooseCategories();
        // -1 opens every level. Otherwise a node is open when its level is at most the setting,
        // e.g. 2 opens levels 1 and 2 and closes level 3.
        this.open = numOpen == -1 || numOpen >= cat.getLevel();
        // With preselectOnlySlice only the variable's single selected code is marked; otherwise
        // every code the variable contains is marked.
        if (preselectOnlySlice) {
            this.selected = cat.getCode().equals(var.getSelectedCatCode());
        } else {
            this.selected = var.contains(cat.getCode());
        }
        // Root here means a level-1 category with more than one child, or a level-2 category whose
        // parent has just one child, so a lone top category passes the root mark to its child.
        this.root = (cat.getLevel() == 1 && cat.getChildCount() > 1) || (cat.getLevel() == 2 && cat.getParentCategory().getChildCount() == 1);
        this.grouping = cat instanceof GroupingTabulateCategory;
        if (grouping) {
            // Grouping nodes start unselected in the calculation operation.
            if (operation == CategoryStructure.CALCULATION) {
                selected = false;
            }
        }
    }

    /*
     ************************************************************************************************
     * Public methods
     ************************************************************************************************
     */

    public String getId() {
        return id;
    }

    public String getCatCode() {
        return catCode;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public boolean getOpen() {
        return open;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean sel) {
        selected = sel;
    }

    /**
     * Returns the stored flag instead of the parent-based test of DefaultMutableTreeNode.
     */
    @Override
    public boolean isRoot() {
        return root;
    }

    public boolean isGrouping() {
        return grouping;
    }

    public int getSize() {
        // children stays null until the first child is added, so an empty node reports 0.
        if (children != null) {
            return children.size();
        } else {
            return 0;
        }
    }
}
