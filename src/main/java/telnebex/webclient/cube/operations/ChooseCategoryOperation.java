/*
 * Builds the category chooser from the request and data carried by a Parameters object, and reads
 * the subset mode, which must not be null.
 */
package telnebex.webclient.cube.operations;

import telnebex.client.app.explorer.data.TabulateData;
import telnebex.webclient.velocity.categories.ChooseCategories;
import telnebex.webclient.velocity.servlet.Parameters;

public class ChooseCategoryOperation extends ChooseCategories {

	public ChooseCategoryOperation(Parameters parameters, TabulateData data) {
		super(parameters.getRequest(), data);
		String subsetmode = parameters.getSubsetMode();
		if (subsetmode.equals("subsetframe")) {
		}
		
	}

}
