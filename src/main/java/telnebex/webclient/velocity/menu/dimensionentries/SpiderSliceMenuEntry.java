/*
 * Slice entry for picking a reference category. It writes a "refCat" parameter instead of the
 * slice parameter, and it marks selection against the given reference code rather than the
 * variable's selected category. Both links also carry a "<code>subset" list built by getSubset:
 * showing grouping categories first, then, in depth-first sorted order, each category that is this
 * slice or is contained in the variable.
 */
package telnebex.webclient.velocity.menu.dimensionentries;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.GroupingTabulateCategory;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.utils.HTMLUtils;

/**
 * Slice menu entry for choosing a reference category.
 */
public class SpiderSliceMenuEntry extends SliceMenuEntry {

    /**
     * Constructor
     *
     * @param variable  variable the slice belongs to
     * @param slice     the underlying slice
     * @param table     the underlying tabulate matrix
     * @param urlbase   the base URL to link to
     * @param selRefCat code of the currently selected reference category
     */
    public SpiderSliceMenuEntry(HttpServletRequest req, TabulateVariable variable, TabulateCategory slice, Matrix table, String urlbase, String selRefCat) {
        super(req, variable, slice, table, urlbase);
        this.attributename = "refCat";
        // Overrides the superclass constructor's marking: an entry it styled as selected loses
        // that style unless it matches selRefCat.
        if (getSliceCode().equals(selRefCat)){
           classes.add("selectedSlice");
           selected = true;
        } else {
            selected = false;
            classes.remove("selectedSlice");
        }
    }

    /**
     * The first flag keeps commas only between items. Example: showing group G1, contained
     * categories 1 and 3, and this slice 2 give "G1,1,2,3".
     */
    private String getSubset(){
        boolean first = true;
        StringBuilder subset = new StringBuilder();
        List<GroupingTabulateCategory> list = variable.getGroupingCategories();
        for(GroupingTabulateCategory category : list){
           if(category.getIsShowing()){
            if(!first) subset.append(","); else first = false;
               subset.append(category.getCode());
           }
        }
        String[] cats = variable.getAllCategoriesDepthFirstSorted();
        for(int i=0;i<cats.length;i++){
            if(cats[i].equals(getSliceCode()) || variable.contains(cats[i])) {
                if(!first) subset.append(","); else first = false;
                    subset.append(cats[i]);
            }
        }
        return subset.toString();
    }



    /**
      * @see MenuEntry#getLink()
      */
    @Override
    public String getLink() {
       // Link form: urlbase&amp;<code>subset=<list>&amp;refCat=<slice>.
       if (!enabled) {
            return "#";
       }
       final StringBuffer link = new StringBuffer();
       link.append(urlbase);
       link.append("&amp;");
       link.append(HTMLUtils.encode(this.variable.getCode() + "subset"));
       link.append("=");
       link.append(HTMLUtils.encode(getSubset()));
       link.append("&amp;");
       link.append(HTMLUtils.encode(this.attributename));
       link.append("=");
       link.append(HTMLUtils.encode(getSliceCode()));
       return  link.toString();
    }

    /**
      * @see MenuEntry#getLink()
      */
    @Override
    public String getJSLink() {
       if (!enabled) {
            return "#";
       }
       final StringBuffer link = new StringBuffer();
       // Same order as getLink, with the "&" and "?" separators of SliceMenuEntry.getJSLink.
       link.append("&");
       link.append(HTMLUtils.encode(this.variable.getCode() + "subset"));
       link.append("=");
       link.append(HTMLUtils.encode(getSubset()));
       link.append("?");
       link.append(HTMLUtils.encode(this.attributename));
       link.append("=");
       link.append(HTMLUtils.encode(getSliceCode()));
       return  link.toString();
    }

    @Override
    public String getOnclick(){
       if (enabled) {
           // The id "refcat" plus the variable code matches SpiderTopMenuEntry.getCode.
           return " onclick=\"return buildHref(this, \\'refcat" + this.variable.getCode() + "\\'); hideTheViewArea()\" ";
        }
        return "";

    }


}
