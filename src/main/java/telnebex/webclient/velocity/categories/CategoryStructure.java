/*
 * Builds a tree of CategoryTreeNode objects for a variable. Each given parent category is added
 * under an empty root node, and its descendants are copied depth-first below it. The variable's
 * grouping categories are then added flat under the same root. The int constants are operation
 * codes passed unchanged to every node, where CALCULATION clears the selection of grouping nodes.
 */
package telnebex.webclient.velocity.categories;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.velocity.analysis.TabulateHelper;

/**
 * Builds the category tree structure of a variable.
 */
public class CategoryStructure extends TabulateHelper {

    /**
     * Operation codes handed to each CategoryTreeNode; CategoryTreeNode itself checks only
     * CALCULATION.
     */
    public static int TREE = 0;
    public static int LIST = 1;
    public static int CALCULATION = 2;
    public static int CUSTOM_SELECTION = 3;


    private void recurseCategories(TabulateCategory category,
                                   TabulateVariable variable,
                                   DefaultMutableTreeNode tree,
                                   boolean preselectOnlySlice, int operation) {
        // A leaf ends the recursion. Otherwise each child is added to the tree before its own
        // children, which keeps the category order.
        if (category.isLeaf()) {
            return;
        }
        for (int i = 0; i < category.getChildCount(); i++) {
            TabulateCategory cat = (TabulateCategory) category.getChildAt(i);
            CategoryTreeNode node = new CategoryTreeNode(cat, variable, preselectOnlySlice, operation);
            tree.add(node);
            recurseCategories(cat, variable, node, preselectOnlySlice, operation);
        }
    }

    private void addGroupedCategories(TabulateVariable variable, DefaultMutableTreeNode tree, boolean hideDeletedGroups, int calc_index, boolean preselectOnlySlice, int operation) {
        List list = variable.getGroupingCategories();
        for (int i = 0; i < list.size(); i++) {
            TabulateCategory category = (TabulateCategory) list.get(i);
            // i counts every grouping in the list, hidden ones included, so a calc_index of 2
            // keeps at most the groupings at positions 0 and 1.
            if (hideDeletedGroups && !category.getIsShowing()) {
                continue;
            }
            // Only groupings before calc_index are shown when a calculation index is given
            if (calc_index >= 0 && i >= calc_index) {
                continue;
            }
            CategoryTreeNode node = new CategoryTreeNode(category, variable, preselectOnlySlice, operation);
            tree.add(node);

        }
    }

    public CategoryTreeNode doCategoryStructure(List parents,
                                                TabulateVariable variable,
                                                boolean hideDeletedGroups,
                                                int calc_index,
                                                boolean preselectOnlySlice,
                                                int operation) {

        CategoryTreeNode tree = null;

        {
            // The no-argument node has empty strings with root and open set, so it carries no
            // category.
            tree = new CategoryTreeNode();
            for (int i = 0; i < parents.size(); i++) {
                TabulateCategory par = (TabulateCategory) parents.get(i);
                CategoryTreeNode node = new CategoryTreeNode(par, variable, preselectOnlySlice, operation);
                tree.add(node);
                recurseCategories(par, variable, node, preselectOnlySlice, operation);
            }
        }
        // Groupings are added after all parent subtrees, directly under the root.
        addGroupedCategories(variable, tree, hideDeletedGroups, calc_index, preselectOnlySlice, operation);
        return (tree);
    }

    protected int getNumCatsFirstlevel(TabulateVariable subsetvar) {
        int num = 1;
        // Returns the number of top-level categories below the variable's root category; the
        // initial 1 is always overwritten.
        num = subsetvar.getRootCategory().getChildCount();
        return num;
    }
}
