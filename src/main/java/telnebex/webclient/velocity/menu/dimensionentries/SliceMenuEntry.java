/*
 * Represents one category node in a variable's slice tree and renders that tree as nested HTML
 * menus. getLink and getJSLink select the slice through a "<code>slice" parameter, and add a
 * "<code>subset" parameter when the variable is in the layers. getSliceMenu walks the tree depth
 * first. For each node that has children, it stores an HTML list of those children in the map
 * under getSliceId, and leaves an empty hidden ul with id "menuX" plus the child's id wherever a
 * deeper list belongs.
 */
package telnebex.webclient.velocity.menu.dimensionentries;

import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.swing.tree.TreeNode;

import telnebex.client.app.explorer.data.GroupingTabulateCategory;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.HTMLUtils;

/**
 * Menu entry for a slice (not top level)
 */
public class SliceMenuEntry extends MenuEntry {

    /**
     * The underlying slice
     */
    protected TabulateCategory slice;

    /**
     * Base URL
     */
    protected String urlbase;

    /**
     * Attribute name to use
     */
    protected String attributename;

    /**
     * Request object
     */
    protected HttpServletRequest request;

    /**
     * Name of the subset parameter, written only when the variable is in the layers.
     */
    private String attributesubsetname;
    /**
     * Constructor
     *
     * @param slice   The underlying slice
     * @param variable to which this slice belongs
     * @param table   The underlying tabulate matrix
     * @param urlbase The base URL to link to
     */
    public SliceMenuEntry(HttpServletRequest req, TabulateVariable variable, TabulateCategory slice, Matrix table, String urlbase) {
        super(req, variable, true, table);
        this.slice = slice;
        this.request = req;
        this.urlbase = urlbase;
        // Example: a variable code AGE gives the parameter names "AGEslice" and "AGEsubset".
        this.attributename = variable.getCode() + "slice";
        this.attributesubsetname = variable.getCode() + "subset";
        this.wantDynamicSubmenu = true;

        // equals is called on the variable's selected category code, so that code must be set. The
        // matching entry is marked selected and styled selectedSlice.
        if (variable.getSelectedCatCode().equals(getSliceCode())) {
            classes.add("selectedSlice");
            selected = true;
        }
    }

    /**
     * @see MenuEntry#getLabel()
     */
    @Override
    public String getLabel() {
        return HTMLUtils.escapeHtml(slice.getLabel());
    }

    @Override
    public String getShortLabel() {
        return getLabel();
    }

    /**
     * @see MenuEntry#getTooltip()
     */
    @Override
    public String getTooltip() {
        // Only the selected entry has a tooltip: its label, then its text on a new line when that
        // text is non-empty. Unselected entries return an empty string.
        String label = getLabel();
        if (selected) {
            String text = slice.getText();
            if (text != null && !"".equals(text)) {
                label = label + "\n" + text;
            }

        } else {
            label = "";
        }
        return label;
    }

    /**
     * @see MenuEntry#getLink()
     */
    @Override
    public String getLink() {
        if (!enabled) {
            return "#";
        }

        // Link form: urlbase&amp;<code>slice=<slice>, followed by the subset parameter only when
        // the variable is in the layers.
        StringBuffer link = new StringBuffer();
        link.append(urlbase);
        link.append("&amp;");
        link.append(HTMLUtils.encode(attributename));
        link.append("=");
        String code = getSliceCode();
        link.append(HTMLUtils.encode(code));
	    if (isInLayers(variable)){
		    link.append("&");
		    link.append(HTMLUtils.encode(attributesubsetname));
		    link.append("=");
		    link.append(HTMLUtils.encode(code));
	    }

        return link.toString();
    }

    @Override
    public String getOnclick() {
        if (enabled) {
            // The quotes come out backslash-escaped, so this markup can itself sit inside a
            // single-quoted script string.
            return " onclick=\"hideTheViewArea(); return buildHref(this, \\'" + variable.getCode() + "\\');\" ";
        }
        return "";

    }

    /**
     * @see MenuEntry#getLink()
     */
    public String getJSLink() {
        // A fragment without urlbase, used as the child href in getSliceMenu. Example: variable
        // AGE, slice 10, in the layers, with plain codes, gives "&AGEslice=10?AGEsubset=10".
        if (!enabled) {
            return "#";
        }

        StringBuffer link = new StringBuffer();
        link.append("&");
        link.append(HTMLUtils.encode(attributename));
        link.append("=");
        String code = getSliceCode();
        link.append(HTMLUtils.encode(code));
	    if (isInLayers(variable)){
		    link.append("?");
		    link.append(HTMLUtils.encode(attributesubsetname));
		    link.append("=");
		    link.append(HTMLUtils.encode(code));
	    }

        return link.toString();
    }

    /**
     * @return the code of the underlying slice
     */
    public String getSliceCode() {
        return slice.getCode();
    }

  /**
   * Returns the code for the menu entry which is its position within the slice tree
   */
  public String getSliceId() {
    // Only the immediate parent's code is prefixed, not the whole path. A parent that is not a
    // TopSliceMenu must be a SliceMenuEntry, or the cast fails.
    String label = "";
    TreeNode parent = getParent();
    if(parent != null) {
      if(parent instanceof TopSliceMenu)
        label = (((TopSliceMenu)parent).getCode() + "X");
      else
        label = (((SliceMenuEntry)parent).getSliceCode() + "X");
    }
    // Example: parent code AGE and slice "10-14" give "AGEX10_14", since every character that is
    // not alphanumeric becomes "_".
    return (label + slice.getCode()).replaceAll("[^A-Za-z0-9]", "_");
  }

    /**
     * Recursively render the slice tree
     * @param list receives the rendered submenu HTML, keyed by slice id
     */
    public void getSliceMenu( LinkedHashMap<String, String> list) {
        // A value of 0 or less turns label shortening off.
        int ellipsisize = WebProperties.getInstance(true).ellipsisizeMenus();

        // Leaves and disabled nodes add no map entry; their parent's list still shows them.
        if(hasChildren()&&enabled){
            StringBuffer html = new StringBuffer();
            List<MenuEntry> children = getChildren();
            for(MenuEntry achild : children) {
                // The cast requires every child to be a SliceMenuEntry.
                SliceMenuEntry child = (SliceMenuEntry)achild;
                String label = (ellipsisize >0 ? HTMLUtils.ellipsisize(child.getLabel(),ellipsisize,true) : child.getLabel());


                if(child.hasChildren()) {
                    html.append("<li class=\"parentmenu\" ").append(child.getExtraAttrs()).append(">");
                } else {
                    html.append("<li>");
                }
                if(child.isEnabled()) {
                    html.append("<a ").append(child.getClasses()).append(" ");
                    html.append(child.getOnclick());
                    // A title with the full label is added only when shortening actually changed
                    // it. Labels arrive already escaped from getLabel.
                    if(ellipsisize >0 && !label.equals(child.getLabel())) html.append(" title=\"" + child.getLabel() + "\"");
                    html.append(" href=\"").append(child.getJSLink()).append("\">");
                    html.append(label);
                    html.append("</a>");
                } else {
                    html.append("<span ").append(child.getClasses()).append(">");
                    html.append(label);
                    html.append("</span>");
                }

                if(child.hasChildren()) {
                    html.append("<ul id=\"menuX").append(child.getSliceId()).append("\" style=\"display: none\"></ul>");
                }
                html.append("</li>");

                // The recursion runs before this node's own put, so deeper lists enter the
                // LinkedHashMap before their parent's. Example: for a root with child A that has
                // children, A's entry comes first.
                child.getSliceMenu(list);
            }
            list.put(getSliceId(), html.toString());


        }
    }


    @Override
    public boolean hasChildren() {
       // A grouping category counts as a leaf whatever its child count.
       return !(slice instanceof GroupingTabulateCategory) && slice.getChildCount() > 0;
    }

    @Override
    public String getExtraAttrs() {
        // Hover handlers use "aX" plus the slice id, the same id that getSliceMenu puts after
        // "menuX".
        if(hasChildren())
            return  "onmouseover=\"insertMenu(\\'aX" + getSliceId() + "\\')\" onmouseout=\"removeMenu(\\'aX" + getSliceId() + "\\')\"";
        else
            return "";
    }
}
