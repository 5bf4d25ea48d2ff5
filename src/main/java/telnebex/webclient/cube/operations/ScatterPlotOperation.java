/*
 * Renders scatter plots during construction after setting a locale-based decimal format. Two
 * variables give one graph; with more, each variable pair is made active in turn and rendered, and
 * the list is also put into the Velocity context as "multigraphs". getImages returns this class's
 * own list, or an empty list when no per-pair graphs were made.
 */
package telnebex.webclient.cube.operations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import telnebex.client.app.explorer.data.ScatterPlotData;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.exception.analysis.GraphException;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.velocity.cube.MultiGraphItem;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.velocity.context.Context;

public class ScatterPlotOperation extends CommonGraphOperation {
	private List<MultiGraphItem> images;
	protected Context context;
	private ResourceBundle i18n;
	public ScatterPlotOperation(Parameters par, ScatterPlotData spd, Context ct)throws Exception {
		parameters = par;
		data = spd;
		context = ct;
		i18n = WebviewTranslation.getTranslation();
		Locale l = WebviewTranslation.getRequestedLocale(parameters.getRequest());
			setDecimalFormat(HTMLUtils.getDecimalFormat(l,format));
			makeJFREEGraph(context);			
	}
	
	/**
	 * "noscaleadjust" is set before any render. Fewer than two variables render nothing, and a
	 * GraphException is rethrown unchecked.
	 */
	private void makeJFREEGraph(Context context){
		try {
			context.put("noscaleadjust", true);
			 if (data.getVariableCount() == 2) {
			      makeGraph(false);
			    } 
			  	else if (data.getVariableCount() > 2) {
			      int size = ((ScatterPlotData) data).countVariablePairs();
			      images = new ArrayList<MultiGraphItem>(size);
			      for (int i = 0; i < size; i++) {
			    	((ScatterPlotData)data).setActivePair(i);
			        makeGraph(false);
			        images.add(new MultiGraphItem(((ScatterPlotData)data).getActiveVariableNames(), getImage()));
			      }
			      context.put("multigraphs", images);
			    }
		} catch (GraphException e) {
			throw new IllegalStateException(e);
		} 
		
	}
	
	  private void doGraph(Context context) {
		    
		  }
	  @Override
	  public List<MultiGraphItem> getImages(){
		  // Created lazily, so callers get an empty list in the single-graph case rather than
		  // null.
		  if (images == null){
			  images = new ArrayList<MultiGraphItem>(0);
		  }
		  return images;
	  }

	  

	
	
}
