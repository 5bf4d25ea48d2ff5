/*
 * Loads one cube's default table through CubeManager and prepares it in order: area-profile
 * subset, hierarchy sort, default selected categories, a DefaultData snapshot, then a measure
 * filter from the request. The snapshot is taken before the filter, so restoring defaults brings
 * back the unfiltered measure list. updateMatrix asks the manager to recompute only while the view
 * is within the cell limit. getBackLink turns the measures into a query string.
 */
package telnebex.webclient.cube.data;

import java.util.LinkedList;
import java.util.List;

import telnebex.api.faster.Cube;
import telnebex.api.faster.Variable;
import telnebex.client.app.explorer.data.CubeManager;
import telnebex.client.app.explorer.data.CubeManagerErrorHandler;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.velocity.servlet.Parameters;

public class SingleData extends Data implements CubeManagerErrorHandler {

	private CubeManager manager;
	private final Cube cube;

	@Override
	public Cube getOriginatingCube() {
		return cube;
	}

	public SingleData(Cube cube) throws Exception {
		this.cube = cube;
		data = new CubeManager(cube,false).getDefaultCubeData(true);
		manager = data.getTable().getCubeManager();
		// Cube errors come back to cubeError, which prints them.
		manager.setErrorHandler(this);
		prepareAreaProfileSubset();
		sortCategoriesByHierarchy(data.getTable());
		setCorrectCategorySelected(data.getTable());
		defaultData();
		setMeasures();
	}

	private void defaultData() {
		defaultData = new DefaultData();
		defaultData.rememberDefaultData(data);
	}

	/**
	 * Time variables select their last category and other variables their first, so a time
	 * variable with 5 categories gets index 4. Measure dimension variables are skipped.
	 */
	private void setCorrectCategorySelected(Matrix table) {
		int length = table.getOrderOfVars().length;
		for (int i = 0; i < length; i++) {
			TabulateVariable current = table.getVariable(i);
			if (!(current instanceof MeasureDimensionVariable)) {
				if (current.getType() == TabulateVariable.TIME) {
					current.setSelectedCategory(current.getCategories().length - 1);
				} else {
					current.setSelectedCategory(0);
				}
			}
		}
	}

	@Override
	public TabulateData getData() {
		return data;
	}

	@Override
	public void cubeError(Exception e) {
		e.printStackTrace();
	}

	@Override
	public boolean isVariableStillPresent(int cubeIndex, String code) {
		// A single cube keeps all its variables, whatever the index and code.
		return true;
	}

	@Override
	public void updateMatrix() {
		boolean tooLarge = isCellsOverLimit(); 
		// Over the limit, the manager is not called, yet the data is still marked changed.
		if (!tooLarge && manager != null) {
			manager.updateMatrix();
		}
		data.changed(true);
	}

	@Override
	public void reorder() {
		// For one cube, reordering consists only of collapsing everything into the stub.
		moveToStub();
	}

	@Override
	public String getBackLink() {
		// With one measure the link names the cube. With several, it has one variable parameter
		// per measure. Every pair ends with an escaped "&amp;", including the last.
		StringBuilder builder = new StringBuilder();
		MeasureDimensionVariable variable = getMeasureDimensionVariable(data.getTable());
		List<MeasureVariable> measures = variable.getMeasureVariables();
		if (measures.size() == 1) {
			builder.append("cube=");
			builder.append(HTMLUtils.encode(cube.getID().toString()));
			builder.append("&amp;");
		} else {

			for (MeasureVariable measureVariable : measures) {
				String variableID = getVariableID(measureVariable);
				// Measures with no study variable of the same name are left out of the link.
				if (variableID == null) {
					continue;
				}
				assert (variableID != null);
				builder.append("variable=");
				builder.append(HTMLUtils.encode(variableID));
				builder.append("&amp;");

			}
		}
		return builder.toString();
	}

	/**
	 * Returns the first study variable whose name equals the measure's name. It returns null when
	 * none matches or the lookup throws.
	 */
	private String getVariableID(MeasureVariable measureVariable) {
		try {
			List variables = cube.getStudy().getVariables();
			for (Object variable1 : variables) {
				Variable variable = (Variable) variable1;
				if (variable.getName().equals(measureVariable.getName())) {
					return variable.getID().toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Request values stored under the cube's short id act as code prefixes for the measure
	 * dimension, and categories are kept in depth-first order. With no values the variable is left
	 * alone; values that match nothing leave it with no categories.
	 */
	private void setMeasures() {
		try {
			String id = cube.getShortId();
			String[] ids = Parameters.get().getValuesByKey(id);
			if(ids == null || ids.length == 0) return;
			MeasureDimensionVariable variable = getMeasureDimensionVariable(data.getTable());
			List<TabulateCategory> subset = new LinkedList<TabulateCategory>();
			List<TabulateCategory> categories = new LinkedList<TabulateCategory>();
			variable.getRootCategory().traverseDepthFirst(categories);
			for (TabulateCategory tabulateCategory : categories) {
				if(isIncluded(tabulateCategory,ids)) {
					subset.add(tabulateCategory);
				}
			}
			variable.setCategories(subset.toArray(new TabulateCategory[0]));
			data.changed(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A match needs the id followed by an underscore, so "m3" takes "m3_total" but not
	 * "m30_total".
	 */
	private boolean isIncluded(TabulateCategory tabulateCategory, String[] ids) {
		String code = tabulateCategory.getCode();
		for (String id : ids) {
			if(code.startsWith(id + "_")) {
				return true;
			}
		}
		return false;
	}


}
