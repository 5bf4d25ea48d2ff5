package telnebex.webclient.velocity.categories;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.swing.tree.DefaultMutableTreeNode;

import telnebex.client.app.explorer.data.GroupingTabulateCategory;
import telnebex.client.app.explorer.data.MDXTabulateVariable;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.Config;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;

/**
 * Class to show information for the choosecategories page
 */
public class ChooseCategories {

    /**
     * Resource bundle
     */
    protected ResourceBundle translation;

    /**
     * The current request.
     */
    private HttpServletRequest request;

    /**
     * The tabulate data information.
     */
    private TabulateData data;

    /**
     * Create the instance.
     *
     * @param request the current request
     */
    public ChooseCategories(HttpServletRequest request, TabulateData data) {
        this.request = request;
        this.data = data;
        this.translation = WebviewTranslation.getTranslation();
    }


    /**
     * Get the link to the top frame in this view.
     */
    public String getTopFrame() {

        StringBuffer link = getLink();

        // The removed subsetmode and gzip parameters are added again here, so each appears once.
        // "&amp;" is used because the link is written into HTML.
        return link.append("&amp;").append(HTMLUtils.encode("subsetmode")).append("=").append(HTMLUtils.encode("subsetbuttons")).append("&amp;").append(HTMLUtils.encode("gzip")).append("=").append(HTMLUtils.encode("false")).toString();
    }


    /**
     * Get the link to the content frame.
     */
    public String getContentFrame() {

        StringBuffer link = getLink();

        // Ends with a separator, so anything appended later becomes one more parameter.
        return link.append("&amp;").append(HTMLUtils.encode("subsetmode")).append("=").append(HTMLUtils.encode("subset")).append("&amp;").toString();
    }

    /**
     * Get the link of this page without the subsetmode and gzip parameters.
     */
    private StringBuffer getLink() {
        StringBuffer link = new StringBuffer();
        link.append(ServletUtils.getServletUrlPrefix(request, null));
        link.append("?");

        String[] remove = {"subsetmode", "gzip"};
        link.append(URLUtils.excludeQueryParameter(remove));

        return link;
    }

    /**
     * Checks whether the subset type is set to list.
     */
    public boolean getIsList() {
        // Anything other than "list", including a missing parameter, means tree mode.
        return getSubsetType().equals("list");
    }


    /**
     * Gets the categories for a variable in a tree structure.
     *
     * @return DefaultMutableTreeNode root of the tree of categories
     */
    public DefaultMutableTreeNode getCategories() throws WebException {

        Matrix table = data.getTable();

        DefaultMutableTreeNode tree = new DefaultMutableTreeNode(null);

        TabulateVariable subsetvar = getVariable(table);
        // An empty root is returned when no variable matches subseton.
        if (subsetvar == null) return tree;

        // Decide if there should be an "Add all" category at the top of the tree
        boolean addAll = getIfAddAllLevel(subsetvar, table);
        // A variable placed at or after boundary 2 gets only its selected slice category
        // preselected.
        boolean isInLayers = isInLayers(table, subsetvar);

        // fetch the lowest parent category of subsetvar
        TabulateCategory parent = subsetvar.getRootCategory();
        List parents = new ArrayList();

        // Without "add all", the first-level children become the top nodes. With it, the root
        // category itself is the single top node.
        if (!addAll) {
            boolean isMeasureVar = subsetvar instanceof MeasureDimensionVariable;
            for (int i = 0; i < parent.getChildCount(); i++) {
                TabulateCategory tabCat = (TabulateCategory) parent.getChildAt(i);
                // For the virtual variable only rewritten categories are used, unless it is a measure dimension
                if (!subsetvar.getCode().equals("virtual") || tabCat.isRewritten() || isMeasureVar) {
                    parents.add(tabCat);
                }

            }
        } else {
            parents.add(parent);
        }

        // Hidden groupings are left out. -1 applies no grouping cutoff, and CUSTOM_SELECTION keeps
        // grouping selections.
        tree = new CategoryStructure().doCategoryStructure(parents, subsetvar, true, -1, isInLayers, CategoryStructure.CUSTOM_SELECTION);
        return tree;
    }

    private boolean isInLayers(Matrix table, TabulateVariable subsetvar) {

        // Variables are checked in display order. A variable that is not found is treated as not
        // in layers.
        int length = table.getOrderOfVars().length;
        for (int i = 0; i < length; i++) {
            TabulateVariable current = table.getVariable(i);
            if (current.getCode().equals(subsetvar.getCode())) {
                return i >= table.getBoundary2();
            }
        }
        return false;
    }

    /**
     * Gets the categories for a variable in sorted order.
     *
     * @return List all categories for the tree (list) view
     */
    private List getCategoriesSorted(Matrix table) {

        String subsettype;

        subsettype = getSubsetType();
        TabulateVariable subsetvar = getVariable(table);

        Vector cats = new Vector();

        // Is it in list mode? Then we have to sort it
        if (subsettype.equals("list")) {

            Vector categories = new Vector();

            subsetvar.getRootCategory().traverseDepthFirst(categories);

            for (int i = 0; i < categories.size(); i++) {

                TabulateCategory tabulateCategory = (TabulateCategory) categories.elementAt(i);

                // Every insert keeps cats sorted, so the finished list is ordered by label.
                insertNode(tabulateCategory, cats, 0, cats.size());
            }

            // End list mode

        } else {
            // For tree mode we just append them all without sorting them
            subsetvar.getRootCategory().traverseDepthFirst(cats);
        }

        List grouped = subsetvar.getGroupingCategories();

        for (int i = 0; i < grouped.size(); i++) {

            GroupingTabulateCategory grouping = (GroupingTabulateCategory) grouped.get(i);

            // Hidden groupings are left out in both modes.
            if (grouping.getIsShowing()) {
                if (subsettype.equals("list")) {
                    // For list mode we sort them
                    insertNode(grouping, cats, 0, cats.size());
                } else {
                    // For tree mode we just append them in at the end
                    cats.add(grouping);
                }
            }
        }

        return (cats);
    }

    /**
     * Send in the list menu if there is a list mode.
     * Puts out the href, label and style for the menu.
     */
    public List getMenues() {

        String subsettype = getSubsetType();

        String[] remove = {"subsettype"};
        StringBuffer buffer = new StringBuffer();

        buffer.append(ServletUtils.getServletUrlPrefix(request, null));
        buffer.append("?");
        // subsettype is removed so the tree and list links can each set it once while keeping the
        // other parameters.
        buffer.append(URLUtils.excludeQueryParameter(remove));

        List menu = new Vector();

        // Each menu entry is a Hashtable with leftsrc, rightsrc, style, href and label keys. The
        // entry matching the current subsettype is styled "selected".
        Hashtable treemenu = new Hashtable();

        treemenu.put("leftsrc", Config.getInstance().getLeftWhiteMenuImage());
        treemenu.put("rightsrc", Config.getInstance().getRightWhiteMenuImage());

        if (subsettype.equals("tree")) {
            treemenu.put("style", "selected");
        } else {
            treemenu.put("style", "notselected");
        }

        StringBuffer treeView = new StringBuffer(buffer.toString());
        treeView.append("&amp;");
        treeView.append(HTMLUtils.encode("subsettype"));
        treeView.append("=");
        treeView.append(HTMLUtils.encode("tree"));

        treemenu.put("href", treeView.toString());

        String label = translation.getString("tree");

        if (label == null) {
            label = "Tree";
        }

        treemenu.put("label", label);
        menu.add(treemenu);

        Hashtable listmenu = new Hashtable();
        listmenu.put("leftsrc", Config.getInstance().getLeftWhiteMenuImage());
        listmenu.put("rightsrc", Config.getInstance().getRightWhiteMenuImage());

        if (subsettype.equals("list")) {
            listmenu.put("style", "selected");
        } else {
            listmenu.put("style", "notselected");
        }

        label = translation.getString("list");
        if (label == null) {
            label = "List";
        }
        listmenu.put("label", label);

        StringBuffer listView = new StringBuffer(buffer.toString());
        listView.append("&amp;");
        listView.append(HTMLUtils.encode("subsettype"));
        listView.append("=");
        listView.append(HTMLUtils.encode("list"));

        listmenu.put("href", listView.toString());
        menu.add(listmenu);

        return (menu);
    }


    /**
     * Finds the current selected variable.
     *
     * @return TabulateVariable the variable or null
     */
    private TabulateVariable getVariable(Matrix table) {

        String subseton = request.getParameter("subseton");
        TabulateVariable variables[] = table.getAllVariables();

        for (int i = 0; i < variables.length; i++) {
            TabulateVariable variable = variables[i];

            // Codes must match exactly. A missing subseton parameter matches nothing and returns
            // null.
            if (variable.getCode().equals(subseton)) {
                return variable;
            }
        }

        return null;
    }


    /**
     * Gets the current subset type.
     *
     * @return the subset type, defaults to be tree view
     */
    private String getSubsetType() {

        String subsettype = request.getParameter("subsettype");

        if (subsettype == null) {
            subsettype = "tree";
        }
        return subsettype;
    }

    /**
     * Checks if the variable has any maps
     *
     * @return TRUE if this variable has one or more maps related to it
     */
    private boolean hasVariableMaps(TabulateVariable variable) {

        int levels = variable.getNumLevels();

        for (int i = 0; i < levels; i++) {

            String mapId = variable.getMapID(i);

            // A non-empty map id on any level is enough.
            if (mapId != null && mapId.length() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets the availability of a geo subset
     *
     * @return true if geo subset is available
     */
    public boolean getIfGeoSubsetIsAvailable() {

        TabulateVariable subsetvar = getVariable(data.getTable());

        // Needs a matching variable of type 2 that also has a map on some level.
        if (subsetvar != null && subsetvar.getType() == TabulateVariable.GEOGRAPHICAL && hasVariableMaps(subsetvar))
            return true;
        else
            return false;
    }

    /**
     * Should we offer also the possibility of choosing all categories,
     * this is not necessarily always possible with measure dimensions
     */
    private boolean getIfAddAllLevel(TabulateVariable subsetvar, Matrix table) {

        // "Add all" is never offered for a measure dimension or for a single first-level category.
        // It is also withheld for additivity 2, and for type 1 variables with additivity 1.
        boolean addAll = true;
        // if we are in the measure dimension, we should not load "add all" category, this not possible
        if (subsetvar instanceof MeasureDimensionVariable) {
            return false;
        }
        // No Add All if only one category
        if (subsetvar.getRootCategory().getChildCount() == 1) {
            addAll = false;
        }
        // If we are selecting a measure variable and we should not display a grouping option
        int additive = -1;
        if (subsetvar instanceof MDXTabulateVariable) {
            try {
                additive = ((MeasureVariable) table.getMeasureList().get(table.getSelectedMeasure())).getAdditivity();
            } catch (Exception e) {
                additive = -1;
            }
        }
        if (additive == MeasureVariable.NON_ADDITIVE) {
            addAll = false;
        }
        // If subsetvariable is a (semi) additive measure variable, we should not load the "add all"
        if (subsetvar.getType() == TabulateVariable.TIME && additive == MeasureVariable.STOCK) {
            addAll = false;
        }

        return addAll;
    }

    /**
     * Inserts a category into a list sorted by label (or code when the label is empty),
     * narrowing the range by halves before inserting linearly.
     *
     * @param tabulateCategory the category that is to be inserted
     * @param result           the Vector that holds the sorted categories
     * @param start            the first index of the range to search
     * @param end              the index after the last one of the range to search
     */
    protected void insertNode(TabulateCategory tabulateCategory, Vector result, int start, int end) {
        // Reached only for an empty vector, where appending is correct. Recursive calls always
        // keep at least two elements in range.
        if (start == end) {
            result.add(tabulateCategory);
            return;
        }
        // Ranges of five or fewer are scanned linearly. The category goes before the first element
        // it does not exceed, otherwise after the range's last element. Labels compare
        // case-insensitively, and an empty label falls back to the code.
        if ((end - start) <= 5) {
            for (int i = start; i < end; i++) {
                String currentLabel = tabulateCategory.getLabel();
                if (currentLabel == null || currentLabel.length() == 0)
                    currentLabel = tabulateCategory.getCode();
                String nextLabel = ((TabulateCategory) result.elementAt(i)).getLabel();
                if (nextLabel == null || nextLabel.length() == 0)
                    nextLabel = ((TabulateCategory) result.elementAt(i)).getCode();
                int what = currentLabel.compareToIgnoreCase(nextLabel);
                if (what <= 0) {
                    result.insertElementAt(tabulateCategory, i);
                    break;
                } else if (i == end - 1) {
                    result.insertElementAt(tabulateCategory, i + 1);
                }

            }
        } else {
            // The midpoint of the range: start 0 and end 10 give 5. A label equal to the
            // midpoint's continues to the right half.
            int half = (end - start) / 2 + start;
            String currentLabel = tabulateCategory.getLabel();
            if (currentLabel == null || currentLabel.length() == 0)
                currentLabel = tabulateCategory.getCode();
            String nextLabel = ((TabulateCategory) result.elementAt(half)).getLabel();
            if (nextLabel == null || nextLabel.length() == 0)
                nextLabel = ((TabulateCategory) result.elementAt(half)).getCode();
            if (currentLabel.compareToIgnoreCase(nextLabel) >= 0) {
                insertNode(tabulateCategory, result, half + 1, end);
            } else {
                insertNode(tabulateCategory, result, start, half);
            }
        }

    }
}
