/*
 * Orders TabulateCell objects first by whether the category named by each cell's first code is
 * valid, and then by the cells' own compareTo. The category is looked up on the variable, falling
 * back to the variable's grouping categories.
 */
package telnebex.webclient.velocity.analysis;

import java.util.Comparator;
import java.util.List;

import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateCell;
import telnebex.client.app.explorer.data.TabulateVariable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TabulateCellComparator implements Comparator {

    private Log log = LogFactory.getLog(this.getClass());

    private TabulateVariable variable;

    private Category[] categories;

    private boolean descending;

    public TabulateCellComparator(TabulateVariable variable, Category[] categories, boolean descending) {
        this.variable = variable;
        this.categories = categories;
        this.descending = descending;
    }

    @Override
    public int compare(Object o1, Object o2) {
        TabulateCell cell1 = (TabulateCell) o1;
        TabulateCell cell2 = (TabulateCell) o2;

        // Equal cells return 0 before any category lookup is made.
        if (cell1.equals(cell2)) return 0;

        TabulateCategory category1 = getCategory(cell1);
        TabulateCategory category2 = getCategory(cell2);

        // Invalid categories are sorted last, or first when descending
        if (!category1.isValid()) {
            // When both categories are invalid, the cells' own order decides, so descending does
            // not reverse it.
            if (!category2.isValid()) return cell1.compareTo(cell2);
            // If category1 is invalid and category2 is valid, ascending returns 1 and puts cell1
            // after cell2, while descending returns -1 and puts it first.
            if (descending) return -1;
            else return 1;
        }

        if (!category2.isValid()) {
            if (descending) return 1;
            else return -1;
        }

        // Two valid categories use compareTo directly, so descending does not affect them.
        return cell1.compareTo(cell2);
    }

    private TabulateCategory getCategory(TabulateCell cell) {
        String code = cell.getCodes()[0];
        TabulateCategory category = (TabulateCategory) variable.getCategory(code);
        if (category == null) {
            // The code may belong to one of the grouping categories
            List groups = variable.getGroupingCategories();
            // Grouping categories are matched by exact code, and the first match is returned.
            for (int i = 0; i < groups.size(); i++) {
                TabulateCategory cat = (TabulateCategory) groups.get(i);
                if (cat.getCode().equals(code)) return cat;
            }
            assert category != null;
        }
        return category;
    }
}
