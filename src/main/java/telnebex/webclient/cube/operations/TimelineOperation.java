/*
 * Renders timeline graphs during construction, after setting a locale-based decimal format. When
 * prepareGraph returns a measure dimension, one timeline per measure category is drawn, each
 * paired with the category label and originating cube ID, and the dimension is then moved back to
 * the header boundary; otherwise a single timeline is drawn.
 */
package telnebex.webclient.cube.operations;

import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.MeasureTabulateCategory;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.exception.analysis.GraphException;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.velocity.cube.MultiGraphItem;
import telnebex.webclient.velocity.servlet.Parameters;

/**
 *  This class handles the generation of timeline graphs 
 * 
 *
 */
public class TimelineOperation extends CommonGraphOperation {
	ResourceBundle i18n = WebviewTranslation.getTranslation();
	
	/**
	 * Creates the timeline graphs for the given data.
	 * 
	 * @param parameters
	 * @param data
	 * @throws Exception 
	 */
	public TimelineOperation(Parameters parameters, TabulateData data) throws Exception{
		this.parameters = parameters;
		this.data = data;
		Locale l = WebviewTranslation.getRequestedLocale(parameters.getRequest());
			setDecimalFormat(HTMLUtils.getDecimalFormat(l,format));
			makeJFREEGraph();
	}

	/**
	 * Each category is selected and the data marked changed before makeGraph(true) so that render
	 * shows only that measure.
	 */
	private void makeJFREEGraph() throws GraphException{
		
		MeasureDimensionVariable mdv = prepareGraph();
		if (mdv != null){
			Category[] categories = mdv.getCategories();
	        images = new ArrayList<MultiGraphItem>(categories.length);
	        for (int i = 0; i < categories.length; i++) {
	          mdv.setSelectedCategory(i);
	          ((TabulateData) data).changed();
	          makeGraph(true);
	          // Every category here is cast to MeasureTabulateCategory, and the cube ID stays null
	          // when there is no originating cube.
	          MeasureTabulateCategory currentCat = (MeasureTabulateCategory)categories[i];
	          String cubeID = null;
	          if (currentCat.hasOriginatingCube()){
	        	  cubeID = currentCat.getOriginatingCube().getID().toString();
	          }
	          images.add(new MultiGraphItem(currentCat.getLabel(), getImage(), cubeID));
	        }
	        moveMeasureDimensionToHeader(mdv);
	    }else{
	        makeGraph(true);
	    }
	}
      
    /**
     * If the measure dimension is already at getBoundary2(), only removeFromLayers runs; otherwise
     * its order entry is swapped with the one at that boundary first, e.g. order {0,1,3,2} with
     * boundary2 2 and the measure at index 3 gives {0,1,2,3}.
     */
    private void moveMeasureDimensionToHeader(MeasureDimensionVariable mdv) {
		Matrix table = ((TabulateData)this.data).getTable();
        int length = table.getOrderOfVars().length;
		int measIndex = -1;
		for (int i = 0; i < length; i++) {
			if (table.getVariable(i).getCode().equals(mdv.getCode())){
				measIndex = i;
				break;
			}
		}
		if (measIndex == -1)
			return;
		if (measIndex == table.getBoundary2()){
			table.removeFromLayers();
			return;
		}
		int[] o = table.getOrderOfVars();
		int first = o[table.getBoundary2()];
		o[table.getBoundary2()] = o[measIndex];
		o[measIndex] = first;
		table.removeFromLayers();
		
	}
}
