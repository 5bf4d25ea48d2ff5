package telnebex.webclient.velocity.analysis;

import static telnebex.webclient.utils.CategoryComparator.isNumeric;

import java.util.Comparator;

import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateVariable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Orders categories with "ALL-LEVEL" first, then numeric codes in ascending order, then codes as
 * strings.
 */
public class CategoryComparator implements Comparator {

    private Log log = LogFactory.getLog(this.getClass());

    private TabulateVariable variable;

    private boolean descending;

    public CategoryComparator(TabulateVariable variable, boolean descending) {
        this.variable = variable;
        this.descending = descending;
    }

    @Override
    public int compare(Object o1, Object o2) {
        TabulateCategory cat1 = (TabulateCategory) o1;
        TabulateCategory cat2 = (TabulateCategory) o2;

        // The code "ALL-LEVEL" is always sorted first.
        if (cat1.getCode().equals("ALL-LEVEL") && cat2.getCode().equals("ALL-LEVEL")) return 0;
        if (cat1.getCode().equals("ALL-LEVEL")) return -1;
        if (cat2.getCode().equals("ALL-LEVEL")) return 1;

        try {
            // Both codes must parse as numbers. If either one fails, the pair is ordered in the
            // catch below. The numeric order ignores descending.
            double num1 = Double.parseDouble(cat1.getCode());
            double num2 = Double.parseDouble(cat2.getCode());
            double toReturn = (num1 - num2);

            // Reduces the difference to -1, 0 or 1 so the int cast cannot truncate a fraction to
            // 0. For example, 2.5 - 2.0 = 0.5 gives 1.
            toReturn = (toReturn == 0)?0:toReturn/Math.abs(toReturn);
            return (int) toReturn;
        } catch (NumberFormatException nfe) {
            // A numeric code sorts before a text code. Compare the other codes as strings; the
            // descending order only applies to variables that are not alphanumeric
            boolean isNum1 = isNumeric(cat1.getCode());
            if (isNum1 != isNumeric(cat2.getCode())) return isNum1 ? -1 : 1;
            if (!variable.isAlphaNumeric()) {
                int code = cat1.getCode().compareTo(cat2.getCode());
                if (descending) {
                    if (code > 0) return -1;
                    return (code < 0) ? 1 : 0;
                } else {
                    return code;
                }
            }

            return cat1.getCode().compareTo(cat2.getCode());
        }
    }
}
