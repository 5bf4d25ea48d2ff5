/*
 * Captures a table's variable order, the category array at each position, the selected categories
 * and both boundaries, and later writes them back to a table. rememberDefaultData must run before
 * recreateDefaultData, which reads the arrays it fills.
 */
package telnebex.webclient.cube.data;

import java.util.ArrayList;
import java.util.List;

import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.ContentType;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;

public class DefaultData {

	private String[] defaultOrder;
	private List<Category[]> subsets;
	private int[] slice;
	private int defaultBoundary2;
	private int defaultBoundary;

	public void rememberDefaultData(TabulateData data) {
		Matrix table = data.getTable();
		defaultOrder = new String[table.getOrderOfVars().length];
		subsets = new ArrayList<Category[]>(defaultOrder.length);
		slice = new int[defaultOrder.length];
		for (int i = 0; i < defaultOrder.length; i++) {
			defaultOrder[i] = table.getVariable(i).getCode();
			subsets.add(table.getVariable(i).getCategories());
			slice[i] = table.getVariable(i).getSelectedCategory();
		}
		defaultBoundary = table.getBoundary();
		defaultBoundary2 = table.getBoundary2();
	}

	public void recreateDefaultData(TabulateData data) {
		Matrix table = data.getTable();
		int[] order = table.getOrderOfVars();

		// Moves each remembered code back to its position by swapping its entry in the order array
		// with a later match.
		for (int i = 0; i < order.length; i++) {
			TabulateVariable var = table.getVariable(i);
			if (var != null && !var.getCode().equals(defaultOrder[i])) {
				for (int j = i; j < order.length; j++) {
					TabulateVariable curvar = table.getVariable(j);
					if (curvar.getCode().equals(defaultOrder[i])) {
						int first = order[i];
						order[i] = order[j];
						order[j] = first;
					}
				}
			}
		}
		table.setBoundary(defaultBoundary);
		table.setBoundary2(defaultBoundary2);
		// The measure choice resets to the first measure and the N field.
		table.setSelectedMeasure(0);
		table.setSelectedMeasureField(ContentType.N);

		// The order is read again after the swaps, so categories are restored by the new
		// positions.
		order = table.getOrderOfVars();
		for (int i = 0; i < order.length; i++) {
			TabulateVariable variable = table.getVariable(i);
			variable.setCategories(subsets.get(i));
			// Only layer positions get their remembered selected category back.
			if (i >= defaultBoundary2) {
				variable.setSelectedCategory(slice[i]);
			}
		}
		table.setCellsNeedsSorting(true);
	}
}
