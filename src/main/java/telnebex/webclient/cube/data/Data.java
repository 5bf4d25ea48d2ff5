/*
 * Base for the data sets behind a cube view, working on the table held in the inherited data
 * field. updateData reads the request. If the request names stub, header or layer variables, or
 * carries a geographical selection cookie, it reorders the table and applies grouping, subsets,
 * measures and layer choices around a matrix update. Otherwise it restores the snapshot kept in
 * defaultData. Subclasses supply getData, updateMatrix and the cube-specific links. setHingedData
 * moves the whole table into the stub and then narrows shared variables to another table's
 * categories.
 */
package telnebex.webclient.cube.data;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import telnebex.api.faster.Cube;
import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.MDXTabulateVariable;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.velocity.analysis.TabulateHelper;
import telnebex.webclient.velocity.servlet.Parameters;
import telnebex.webclient.velocity.servlet.RequestWrapper;

public abstract class Data extends TabulateHelper {

	/**
	 * Child data sets that getSubCubes exposes and reorder walks; this class never fills the list
	 * itself.
	 */
	protected List<Data> subcubes;
	/**
	 * Snapshot of the starting layout; when null, a request without placement details leaves the
	 * table as it is.
	 */
	DefaultData defaultData;

	public abstract TabulateData getData();

	public abstract boolean isVariableStillPresent(int cubeIndex, String code);

	protected abstract void updateMatrix();

	/**
	 * Multiplies the category counts of the stub and header (positions before boundary2) and
	 * ignores layers. For example, 10 stub categories and 5 header categories give 50 cells, which
	 * is over a limit of 40. A limit of -1 turns the check off.
	 */
	public boolean isCellsOverLimit() {
		int maxNumCellsAllowed = WebProperties.getInstance(false).getMaxNumCells();
		if (maxNumCellsAllowed == -1) {
			//No limit on the number of cells
			return false;
		}

		Matrix table = data.getTable();
		int length = table.getOrderOfVars().length;
		// A long keeps the running product from wrapping as early as an int would.
		long numCellsInView = 1;
		for (int i = 0; i < length; i++) {
			if (i < table.getBoundary2()) {
				numCellsInView *= table.getVariable(i).getCategories().length;
			}
		}
		return (numCellsInView > maxNumCellsAllowed);
	}

	public List<Data> getSubCubes() {
		return subcubes;
	}

	public void updateData() {

		Parameters parameters = RequestWrapper.get();
		Matrix table = data.getTable();
		// Besides the flag, this resets the table boundaries from the request codes.
		boolean requestHasVariablePlacementDetails = orderVariables(table, parameters);
		boolean requestHasGeographicalSelectionCookie = ServletUtils.checkCookiesForGeographicalSelection();
		if (requestHasVariablePlacementDetails || requestHasGeographicalSelectionCookie) {
			// The request carries placement details or a geographical selection
			createGroupedCategories(table, parameters.getRequest());
			// Subset runs here with true before the matrix update, and again with false after it.
			applySubset(parameters.getRequest(), table, true);

			prepareAreaProfileSubset();
			applyMeasures(parameters.getRequest(), table);

			setLayers(table, parameters);
			updateMatrix();
			applySubset(parameters.getRequest(), table, false);
			data.changed(true);

			sortCategoriesByHierarchy(table);
		} else {
			// Fall back to the remembered default layout
			if (defaultData != null) {
				defaultData.recreateDefaultData(data);
			}
		}
		// This runs on both branches, so a placement request updates the matrix twice.
		updateMatrix();
		sortCellsByNumber(parameters.getRequest(), data);
	}

	/**
	 * Layer variables (position boundary2 onward) take their selection from the request. In an
	 * Atlas map view, every non-geographical variable does too.
	 */
	private void setLayers(Matrix table, Parameters parameters) {
		int length = table.getOrderOfVars().length;
		for (int i = 0; i < length; i++) {
			TabulateVariable variable = table.getVariable(i);
			if (i >= table.getBoundary2() || isAtlasMapView(variable)) {
				setLayers(parameters.getRequest(), variable);
			}
		}
	}

	private boolean isAtlasMapView(TabulateVariable variable) {
		if (!Parameters.get().isMap()) {
			// This is not a map view at all
			return false;
		}
		if (variable.getType() == TabulateVariable.GEOGRAPHICAL) {
			return false;
		}
		String mapViewClass = WebProperties.getInstance(false).getMapImplementationClass();
		return mapViewClass.equals("telnebex.webclient.velocity.map.geowise.AtlasMapView");
	}

	/**
	 * Returns true as soon as any requested code names a table variable, even when
	 * setRequestedOrder throws and the old order is kept.
	 */
	private boolean orderVariables(Matrix table, Parameters parameters) {
		Map<String, TabulateVariable> variables = hashVariables();
		String[] requested = getRequestedOrder(variables, parameters, table);
		final boolean requestHasVariablePlacementDetails;
		if ((requested != null) && (requested.length != 0)) {
			requestHasVariablePlacementDetails = true;
			try {
				table.setRequestedOrder(requested);
			} catch (Exception e) {
				// some discrepancy between the url/form request and the actual cube
				// silently ignore and keep previous order.
				log.warn("Url incomplete. Keeping last sort order. Probably due to a new specialdata cube added");
			}
		} else {
			requestHasVariablePlacementDetails = false;
		}
		return requestHasVariablePlacementDetails;
	}

	/**
	 * Stub, header and layer codes are joined in that order, and the boundaries are set to the
	 * running counts. For 2 valid stub codes, 1 header and 1 layer, boundary becomes 2, boundary2
	 * becomes 3 and four codes are returned. With no valid code at all, the saved boundaries are
	 * put back and an empty array is returned.
	 */
	private String[] getRequestedOrder(Map<String, TabulateVariable> variables, Parameters parameters, Matrix table) {
		int boundary = table.getBoundary();
		int boundary2 = table.getBoundary2();
		List<String> order = new ArrayList<String>();
		order.addAll(checkValidCodes(variables, parameters.getCubeStubVariableCodes()));
		table.setBoundary(order.size());
		order.addAll(checkValidCodes(variables, parameters.getCubeHeaderVariableCodes()));
		table.setBoundary2(order.size());
		order.addAll(checkValidCodes(variables, parameters.getCubeLayerVariableCodes()));
		if (order.size() == 0) {

			table.setBoundary(boundary);
			table.setBoundary2(boundary2);

		}
		return order.toArray(new String[0]);
	}

	/**
	 * Keeps the codes that name a table variable, in request order. A null array yields an empty
	 * list, and duplicate codes are kept.
	 */
	private List<String> checkValidCodes(Map<String, TabulateVariable> variables, String[] varCodes) {
		List<String> codes = new ArrayList<String>(varCodes != null ? varCodes.length : 0);
		if (varCodes != null) {
			for (String stub : varCodes) {
				if (variables.containsKey(stub)) {
					codes.add(stub);
				}
			}
		}
		return codes;
	}

	/**
	 * Keys every table variable by its code; when two variables share a code, the later one wins.
	 */
	protected Map<String, TabulateVariable> hashVariables() {
		Matrix table = data.getTable();
		Map<String, TabulateVariable> variables = new Hashtable<String, TabulateVariable>();
		TabulateVariable[] vars = table.getAllVariables();
		for (TabulateVariable var : vars) {
			variables.put(var.getCode(), var);
		}
		return variables;
	}

	/**
	 * Copies through TabulateVariable and MDXTabulateVariable. A measure dimension variable is
	 * wrapped once more and given the source's measure list.
	 */
	protected MDXTabulateVariable cloneVariable(TabulateVariable variable) {
		MDXTabulateVariable clonedVariable;
		if (variable instanceof MeasureDimensionVariable) {
			clonedVariable = new MeasureDimensionVariable(new MDXTabulateVariable(new TabulateVariable(variable)));
			((MeasureDimensionVariable) clonedVariable).setMeasureVariables(((MeasureDimensionVariable) variable).getMeasureVariables());
		} else {
			clonedVariable = new MDXTabulateVariable(new TabulateVariable(variable));
		}
		return clonedVariable;
	}

	public void reorder() {
		for (Data cubeData : subcubes) {
			cubeData.reorder();
			// The table is marked changed once per subcube, so an empty list leaves it unmarked.
			data.changed(true);
		}
	}

	/**
	 * Aligns this table with another one. All variables go to the stub first. Each variable found
	 * by code in both tables then gets the other table's categories, in the other table's order,
	 * keeping only codes valid here and dropping repeats. If none survive, the variable keeps its
	 * categories.
	 */
	public void setHingedData(TabulateData hingedData) {
		moveToStub();
		Map<String, TabulateVariable> validVars = hashVariables();
		TabulateVariable[] variable = hingedData.getTable().getAllVariables();
		for (TabulateVariable tabulateVariable : variable) {
			if (validVars.containsKey(tabulateVariable.getCode())) {
				Map<String, String> added = new Hashtable<String, String>();
				TabulateVariable current = validVars.get(tabulateVariable.getCode());
				Category[] hingedCats = tabulateVariable.getCategories();
				List<Category> validCats = new ArrayList<Category>(hingedCats.length);
				for (Category hingedCat : hingedCats) {
					String code = hingedCat.getCode();
					if (current instanceof MeasureDimensionVariable) {
						// Measure dimension codes are compared after the first "|", so "A|x" is
						// looked up as "x".
						int prefix = code.indexOf("|");
						if (prefix != -1) {
							code = code.substring(prefix + 1);
						}
					}
					if (current.isCodeValid(code) && !added.containsKey(code)) {
						validCats.add(current.getCategory(code));
						added.put(code, "");
					}
				}
				if (!validCats.isEmpty()) {
					current.setCategories(validCats.toArray(new Category[validCats.size()]));
					data.changed();
				}
			}
		}

	}

	/**
	 * Each layer variable is cut down to its selected category before the boundaries move, so only
	 * that slice remains once it joins the stub.
	 */
	protected void moveToStub() {
		Matrix table = data.getTable();
		int boundary2 = table.getBoundary2();
		for (int i = 0; i < table.getOrderOfVars().length; i++) {
			if (i >= boundary2) {
				TabulateVariable variable = table.getVariable(i);
				TabulateCategory selected = (TabulateCategory) variable.getCategories()[variable.getSelectedCategory()];
				variable.setCategories(new Category[]{selected});
			}
		}
		int boundary = table.getOrderOfVars().length;
		boundary2 = table.getOrderOfVars().length;
		// Setting both boundaries to the variable count puts every variable in the stub.
		table.setBoundary(boundary);
		table.setBoundary2(boundary2);
		data.changed(true);
	}

	public abstract String getBackLink();

	public abstract Cube getOriginatingCube();
}
