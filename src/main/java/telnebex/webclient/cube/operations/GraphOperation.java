/*
 * Builds chart images for tabulated data; the constructor sets a locale-based decimal format and
 * then arranges the table and renders at once. prepareDataForGraph rewrites the variable order:
 * time goes to a filter, geography leads the stubs, and outside spider charts a measure dimension
 * is moved aside. When that measure dimension is returned, one image is rendered per measure
 * category and the dimension is then put back at the header boundary. The D32 chart type instead
 * renders once per variable, each variable in turn leading the order, and any other type renders a
 * single graph.
 */
package telnebex.webclient.cube.operations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.MeasureTabulateCategory;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.exception.analysis.GraphException;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.velocity.cube.MultiGraphItem;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GraphOperation extends CommonGraphOperation {
	ResourceBundle i18n;
	private static Log logger = LogFactory.getLog(GraphOperation.class);
	

	/**
	 * Construction does all the work, so the decimal format has to be set before makeJFREEGraph
	 * renders; the images are ready once this returns.
	 */
	public GraphOperation(Parameters parameters, TabulateData data) throws Exception{
		this.parameters = parameters;
		this.data = data;
		this.i18n = WebviewTranslation.getTranslation();
		Locale l = WebviewTranslation.getRequestedLocale(parameters.getRequest());
			setDecimalFormat(HTMLUtils.getDecimalFormat(l,format));
			makeJFREEGraph();

	}

	
	private void makeJFREEGraph() throws GraphException{
	
		// A non-null result means a measure dimension was taken out of the table, so each of its
		// categories gets its own graph.
		MeasureDimensionVariable mdv = prepareDataForGraph();
		if (mdv != null){
			Category[] categories = mdv.getCategories();
			images = new ArrayList<MultiGraphItem>(categories.length);
			for (int i = 0; i < categories.length; i++) {
				// Selecting the category before createMeasureGraphItem limits that render to this
				// one measure.
				mdv.setSelectedCategory(i);
				MultiGraphItem graphItem = createMeasureGraphItem(mdv, categories[i]);
				images.add(graphItem);
			}
			// Runs only after every category has been rendered, so the layout changes once all
			// images exist.
			moveMeasureDimensionToHeader(mdv);
	    }else{
		    if ("D32".equalsIgnoreCase(chartType)){
		    	// one graph per variable, each with that variable first in the order
		    	Matrix table = ((TabulateData)this.data).getTable();
		    	int vars = table.getVariableCount();
		    	images = new ArrayList<MultiGraphItem>(vars);

		    	// Each pass rotates the current order, marks the data changed and renders; for
		    	// example, the previous pass leaves {1,2,0}, and when i is 2 this pass sets
		    	// {2,0,1} and labels the image with variable 2.
		    	for (int i = 0; i < vars; i++){
		    		String label = table.getVariable(i).getLabel();
		    		int[] order= table.getOrderOfVars();
		    		int[] newOrder = shiftOrder(order, i);
		    		table.setOrderOfVars(newOrder);
		    		((TabulateData)this.data).changed();
		    		makeGraph(false);
		    		images.add(new MultiGraphItem(label, getImage()));
		    	}
		    }else{
		    	makeGraph(false);
		    }
	    }
	}
	
	/**
	 * Marks the data changed so the render reflects the category just selected, then pairs the
	 * image with a label and a cube ID. A measure category with no originating cube gets a null
	 * ID, while a category of any other type gets an empty string.
	 */
	private MultiGraphItem createMeasureGraphItem(MeasureDimensionVariable mdv, Category category) throws GraphException {
		((TabulateData)this.data).changed();
		makeGraph(false);
		String cubeID = null;
		String label = "";
		if (category instanceof MeasureTabulateCategory){
			MeasureTabulateCategory currentCat = (MeasureTabulateCategory)category;
			if (currentCat.hasOriginatingCube()){
				cubeID = currentCat.getOriginatingCube().getID().toString();
			}
			label = currentCat.getLabel();
		}else{
			cubeID = "";
			label = category.getLabel();
		}
		return new MultiGraphItem(label, getImage(), cubeID);
	}
	
	/**
	 * Finds the measure dimension by code; if it is absent nothing changes. Otherwise the order
	 * entries at its index and at getBoundary2() are swapped before removeFromLayers runs, e.g.
	 * order {3,1,0,2} with boundary2 2 and the measure at index 3 gives {3,1,2,0}.
	 */
	private void moveMeasureDimensionToHeader(MeasureDimensionVariable mdv) {
		Matrix table = ((TabulateData)this.data).getTable();
        int numberOfVariables = table.getOrderOfVars().length;
		int measIndex = -1;
		for (int i = 0; i < numberOfVariables; i++) {
			if (table.getVariable(i).getCode().equals(mdv.getCode())){
				measIndex = i;
				break;
			}
		}
		if (measIndex == -1)
			return;
		if (measIndex != table.getBoundary2()){
			int[] o = table.getOrderOfVars();
			int first = o[table.getBoundary2()];
			o[table.getBoundary2()] = o[measIndex];
			o[measIndex] = first;
		}
		table.removeFromLayers();
	}

	/**
	 * Returns null when no chart was built.
	 */
	public String getIfToManyCells() {
		if (this.chart != null) {
			return chart.getIfToManyCells();
		} else {
			return null;
		}
	}


	/**
	 * Rewrites codearray, the requested variable order, along with the matrix boundaries, and
	 * returns the measure dimension moved to layers, or null when none was moved or the chart is a
	 * spider chart.
	 */
	private MeasureDimensionVariable prepareDataForGraph() {
		//moves time to filters
		//moves geography to stubs
		//moves the rest to layers
		
		Matrix matrix = ((TabulateData)this.data).getTable();
		boolean isSpiderWeb = isSpiderWebRequest();
		int boundary = matrix.getBoundary();
		int boundary2 = matrix.getBoundary2();
		this.chartType = parameters.getChartType();
		// With exactly three stub and header positions, and neither time nor a measure dimension
		// among them, the table is left untouched.
		if (boundary2 == 3 && !isTimeInTable(matrix) && !isMeasureDimensionInTable(matrix)){
			return null;
		}
		HttpServletRequest request = Parameters.get().getRequest();
		String timeid = null;
		int timeindex = -1;
		String geoid = null;
		int geoindex = -1;
		// Find the codes of the time and geography variables.
		TabulateVariable[] dimensions = matrix.getAllVariables();
		for (TabulateVariable var : dimensions){
			if (var.getType() == TabulateVariable.TIME){
				timeid = var.getCode();
			}else if( var.getType() == TabulateVariable.GEOGRAPHICAL){
				geoid = var.getCode();
			}
		}
		String[] stubParameters = request.getParameterValues("stubs");
		String[] headParameters  = request.getParameterValues("headers");
		String[] layerParameters = request.getParameterValues("layers");
		// A request with none of the three layout parameters skips compensateMsrDim; any missing
		// array becomes empty so the later calls never get null.
		boolean oldBookmarkWithoutMeasureAsDimension = ((stubParameters == null && headParameters == null && layerParameters == null));
		if (headParameters == null){
			headParameters = new String[0];
		}
		if (stubParameters == null){
			stubParameters = new String[0];
		}
		if (layerParameters == null){
			layerParameters = new String[0];
		}
		if (!oldBookmarkWithoutMeasureAsDimension){
			layerParameters = compensateMsrDim(stubParameters, headParameters, layerParameters, matrix);
		}
		String[] codearray = getRequestedArray(stubParameters, headParameters, layerParameters, matrix);
		//move time to layers, if there are dimensions besides time.
		moveTimeToLayers(timeid, codearray, timeindex, matrix, boundary2, boundary);
		// Read again because moving time to a filter changes both boundaries.
		boundary = matrix.getBoundary();
		boundary2 = matrix.getBoundary2();
		MeasureDimensionVariable msrDim = null;
		if (!isSpiderWeb){
			msrDim = moveMeasureDimensionToLayers(matrix, codearray, boundary2, boundary);
		}	
	
		//label sorting order
		//headers come first, then stubs
		String[] stubs = new String[matrix.getBoundary()];
		String[] headers = new String[matrix.getBoundary2() - matrix.getBoundary()];
		int stubscounter = 0;
		int headerscounter = 0;
		for (int i = 0; i < matrix.getVariableCount(); i++){
			if (i < matrix.getBoundary()){
				stubs[stubscounter] = codearray[i];
				stubscounter ++;
			}else if (i < matrix.getBoundary2()){
				headers[headerscounter]	= codearray[i];
				headerscounter ++;
			}
		}
		// Headers move ahead of stubs and codes from boundary2 on keep their places, e.g. boundary
		// 1 and boundary2 3 turn {A,B,C,D} into {B,C,A,D}.
		System.arraycopy(headers, 0, codearray, 0, headers.length);
		System.arraycopy(stubs, 0, codearray, headers.length, stubs.length);

		
		moveGeoToStub(geoid, codearray, geoindex, matrix);
		if (isSpiderWeb){ //spiderweb
			moveMeasureDimensionToStub(matrix, codearray);
			// Spider charts get two stub positions, led by the measure dimension, and no headers;
			// other charts keep a single stub.
			matrix.setBoundary(2);
			matrix.setBoundary2(2);
		}else{
			matrix.setBoundary(1); //timeline
		}	
		//reorder the data so that the vectors of the matrix correspond to the stub/filter order.
		if (shouldDataBeReordered(matrix)){
			reorderMatrix(codearray);
		}
		return msrDim;
	}

	/**
	 * Takes the first MeasureDimensionVariable, finds the last position of its code in codearray
	 * and bubbles that code to index 0, keeping the others in order; if nothing is found, index
	 * stays -1 and the loop does not run.
	 */
	private void moveMeasureDimensionToStub(Matrix matrix, String[] codearray) {
		String id = null;
		for (int i = 0; i < matrix.getOrderOfVars().length; i++){
			TabulateVariable var = matrix.getVariable(i);
			if (var instanceof MeasureDimensionVariable){
				id = var.getCode();
				break;
			}
		}
		int index = -1;
		if (id != null){
			for (int i = 0; i < codearray.length; i++){
				String s = codearray[i];
				if (s.equals(id)){
					index = i;
				}
			}
		}
		for (int i = index; i > 0; i--) {
			String tmp = codearray[i];
			codearray[i] = codearray[i - 1];
			codearray[i - 1] = tmp;
		}
	}


	/**
	 * Only positions below getBoundary2(), the stubs and headers, are checked.
	 */
	private boolean isTimeInTable(Matrix matrix) {
		int boundary2 = matrix.getBoundary2();
		TabulateVariable current;
		for (int i = 0; i < boundary2; i++){
			current = matrix.getVariable(i);
			if (current.getType() == TabulateVariable.TIME){
				return true;
			}
		}
		return false;
	}
	
	private boolean isMeasureDimensionInTable(Matrix matrix) {
		int boundary2 = matrix.getBoundary2();
		TabulateVariable current;
		for (int i = 0; i < boundary2; i++){
			current = matrix.getVariable(i);
			if (current instanceof MeasureDimensionVariable){
				return true;
			}
		}
		return false;
	}


	/**
	 * Cube tables are always reordered; other tables are reordered unless the tabular content type
	 * is "row" or "col", in any letter case.
	 */
	private boolean shouldDataBeReordered(Matrix matrix) {
		if (matrix.isCube())
			return true;
		String contentType = Parameters.get().getTabularContentType();
		if ("row".equalsIgnoreCase(contentType) || "col".equalsIgnoreCase(contentType))
			return false;
		return true;
	}


	/**
	 * Bubbles the geography code to index 0, keeping the others in order, only when it sits
	 * between index 1 and boundary2 - 1; e.g. {T,X,G} with boundary2 3 becomes {G,T,X}.
	 */
	private void moveGeoToStub(String geoid, String[] codearray, int geoindex, Matrix matrix) {
		if (geoid != null){
			for (int i = 0; i < codearray.length; i++){
				if (codearray[i].equals(geoid)){
					geoindex = i;
					break;
				}
			}
			if (geoindex < matrix.getBoundary2() && geoindex > 0){
				for (int i = geoindex; i > 0; i--){
					String tmp = codearray[i];
					codearray[i] = codearray[i -1];
					codearray[i - 1] = tmp;
				}
			}
		}	
	}


	/**
	 * Cube tables match the time code exactly; other tables accept any code ending with it.
	 */
	private void moveTimeToLayers(String timeid, String[] codearray, int timeindex, Matrix matrix, int boundary2, int boundary) {
		if (timeid != null && codearray.length > 1){ //no need to do this if just 1 dimension
			for (int i = 0; i < codearray.length; i++){
				if (matrix.isCube()){
					if (codearray[i].equals(timeid)){
						timeindex = i;
						break;
					}
				}else{
					if (codearray[i].endsWith(timeid)){
						timeindex = i;
						break;
					}
				}
			}
			// The time code bubbles to the end of codearray, e.g. {T,X,Y} becomes {X,Y,T}, to
			// match its new filter position.
			if (timeindex < boundary2){
				String[] previousCodes = codearray.clone();
				//iterate forward from time index
				for (int i = timeindex; i < codearray.length; i++){
					if (i != codearray.length - 1){ // prevent outofbounds
						String tmp = codearray[i + 1];
						codearray[i + 1] = codearray[i];
						codearray[i] = tmp;
					 }
				}
				try {
				
					// Time found among the stubs goes through addToHeader before
					// moveVariableToFilter.
					if (timeindex < boundary){
						matrix.addToHeader();
					}
	
					matrix.moveVariableToFilter(timeindex);
				} catch (IllegalStateException e){
					logger.error(e, e);
					// Restoring the copy keeps codearray in its order from before the move.
					System.arraycopy(previousCodes, 0, codearray, 0, codearray.length);
				}
				((TabulateData)this.data).changed(true);
			 }
		}
	}


	/**
	 * Returns order unchanged when first already leads it; otherwise it sorts the given array in
	 * place and rotates it to start at first, e.g. {2,0,1} with first 1 sorts to {0,1,2} and
	 * yields {1,2,0}.
	 */
	private int[] shiftOrder(int[] order, int first) {
		if (order[0] == first)
			return order;
		Arrays.sort(order);
		int start = Arrays.binarySearch(order, first);
		int[] tmp = new int[order.length];
		for (int i = 0; i < order.length; i++) {
			int idx = (i+start);
			idx = idx >= order.length ? idx % order.length : idx;
			tmp[i] = order[idx];
		}
		return tmp;
	}
	
	/**
	 * Matches "spider" exactly, with case, unlike the D32 check.
	 */
	private boolean isSpiderWebRequest() {
		return "spider".equals(parameters.getChartType());
	}
}
