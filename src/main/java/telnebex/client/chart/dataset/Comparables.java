/*
 * Hands out one shared CategoryCodeLabelComparator per label and code pair, kept in maps nested by
 * label then code. Repeated requests return the same instance, so CategoryDataset gets consistent
 * row and column keys.
 */
package telnebex.client.chart.dataset;

import java.util.HashMap;

import telnebex.client.chart.CategoryCodeLabelComparator;

/**
 * Hands out one shared CategoryCodeLabelComparator per label and code pair.
 */
public class Comparables {

    private HashMap<String,HashMap<String,CategoryCodeLabelComparator>> list;

    public Comparables() {
        list = new HashMap<String,HashMap<String,CategoryCodeLabelComparator>>();
    }

    public CategoryCodeLabelComparator get(String label, String code) {

        CategoryCodeLabelComparator comparable;
        // Creates and stores a comparator when the label or the code level is missing, so the
        // result is never null.
        HashMap<String,CategoryCodeLabelComparator> comparables = list.get(label);

        if (comparables == null) {
            comparable = new CategoryCodeLabelComparator(label, code);
            HashMap<String,CategoryCodeLabelComparator> newLabels = new HashMap<String,CategoryCodeLabelComparator>();
            newLabels.put(code, comparable);
            list.put(label, newLabels);
        } else {
            comparable = comparables.get(code);
            if (comparable == null) {
                comparable = new CategoryCodeLabelComparator(label, code);
                comparables.put(code, comparable);
            }
        }
        return comparable;
    }
}
