/*
 * Arranges the matrix from the request's stubs, headers and layers before graphing. prepareGraph
 * reads those three parameters. When some were given but cover fewer than all variables, it adds
 * the measure dimension to the layers. It then builds the full list of codes, moves the measure
 * dimension to the end of that list and into the layers, and calls reorderMatrix. The images list
 * holds the output of multi-graph operations.
 */
package telnebex.webclient.cube.operations;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.velocity.cube.MultiGraphItem;
import telnebex.webclient.velocity.servlet.Parameters;

public abstract class CommonGraphOperation extends CommonCubeOperation{

	protected List<MultiGraphItem> images;
	
	/**
	 * Concatenates stubs, headers and layers in that order, treating null as empty, e.g. [A], [B]
	 * and null give [A,B]; if all are empty, it falls back to the matrix's current codes.
	 */
	protected String[] getRequestedArray(String[] stubs, String[] headers, String[] layers, Matrix matrix) {
		if (stubs == null) {
			stubs = new String[0];
		}
		if (headers == null) {
			headers = new String[0];
		}
		if (layers == null) {
			layers = new String[0];
		}
		String[] requested = new String[stubs.length + headers.length + layers.length];
		for (int i = 0; i < stubs.length; i++) {
			requested[i] = stubs[i];
		}
		for (int i = 0; i < headers.length; i++) {
			requested[i + stubs.length] = headers[i];
		}
		for (int i = 0; i < layers.length; i++) {
			requested[i + stubs.length + headers.length] = layers[i];
		}
		if (requested.length == 0) {
			requested = new String[matrix.getOrderOfVars().length];
			for (int i = 0; i < requested.length; i++) {
				requested[i] = matrix.getVariable(i).getCode();
			}
		}
		return requested;
	}
	
	protected MeasureDimensionVariable prepareGraph() {
		HttpServletRequest request = Parameters.get().getRequest();
		Matrix matrix = ((TabulateData) data).getTable();
			
		int boundary = matrix.getBoundary();
		int boundary2 = matrix.getBoundary2();
		String[] stubParam = request.getParameterValues("stubs");
		String[] headParam = request.getParameterValues("headers");
		String[] layerParam = request.getParameterValues("layers");
		
		// empty is computed before the nulls are replaced, so compensateMsrDim runs only when the
		// request named at least one group.
		boolean empty = (stubParam == null && headParam == null && layerParam == null);
		if (headParam == null) {
			headParam = new String[0];
		}
		if (stubParam == null) {
			stubParam = new String[0];
		}
		if (layerParam == null) {
			layerParam = new String[0];
		}	
		
		if (!empty) {
			layerParam = compensateMsrDim (stubParam, headParam, layerParam, matrix);
		}
		
		String[] codearray = getRequestedArray(stubParam, headParam, layerParam, matrix);
					
		MeasureDimensionVariable measureDimension = moveMeasureDimensionToLayers(matrix, codearray, boundary2, boundary);
		reorderMatrix(codearray);
		return measureDimension;
	}
	
	/**
	 * Appends the measure dimension's code to the layers when fewer codes were named than the
	 * matrix holds, e.g. two named out of three; only one code is ever added, however many are
	 * missing.
	 */
	protected String[] compensateMsrDim (String[] stubs, String[] headers, String[] layers, Matrix table) {
		
		if ((stubs.length + headers.length + layers.length) < table.getTotalVariableCount()) {
			MeasureDimensionVariable msrDim = getMeasureDimensionVariable(table);
			String[] dest = new String[layers.length + 1];
			System.arraycopy(layers, 0, dest, 0, layers.length);
			dest[dest.length - 1] = msrDim.getCode();
			layers = dest;
		}
		return layers;
	}
	
	public MeasureDimensionVariable getMeasureDimensionVariable(Matrix table) {
		TabulateVariable[] variables = table.getAllVariables();
		for (TabulateVariable variable : variables) {
			if (variable instanceof MeasureDimensionVariable) {
				return (MeasureDimensionVariable) variable;
			}
		}
		return null;
	}
	
	/**
	 * Acts only when the first measure dimension sits before boundary2; otherwise it returns null.
	 * Its code is then moved to the end of codearray by successive swaps, e.g. [M,A,B] to [A,M,B]
	 * to [A,B,M]. addToHeader is called when it sat before boundary. addToLayers is called even if
	 * the code is absent from codearray.
	 */
	protected MeasureDimensionVariable moveMeasureDimensionToLayers(Matrix matrix, String[] codearray, int boundary2, int boundary) {
		int varLength = matrix.getTotalVariableCount();
		MeasureDimensionVariable measDim = null;
		for (int i = 0; i < varLength; i++) {
			TabulateVariable current = matrix.getVariable(i);
			if (current instanceof MeasureDimensionVariable) {
				if (i < boundary2) {
					measDim = (MeasureDimensionVariable) current;
				}
				break;
			}
		}
		if (measDim == null) {
			return null;
		}
		
		boolean found = false;
		
		for (int k = 0; k < codearray.length; k++) {
			if (!found) {
				if (codearray[k].equals(measDim.getCode())) {
					if (k < boundary) {
						matrix.addToHeader(); 
					}
					found = true;
				} else {
					continue;
				}
			}
			if (k != codearray.length -1) {
				String tmp = codearray[k+1];
				codearray[k+1] = codearray[k];
				codearray[k] = tmp;
			}
		}
		matrix.addToLayers();
		return measDim;
	}
	
	public List<MultiGraphItem> getImages() {
		return images;
	}
	
	/**
	 * True only when there are at least two images.
	 */
	public boolean isMultiGraph() {
		return images != null && images.size() > 1;
	}
}
