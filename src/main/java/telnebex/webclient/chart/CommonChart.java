package telnebex.webclient.chart;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.TelnebexData;
import telnebex.client.chart.TelnebexChart;
import telnebex.webclient.common.WebviewTranslation;

/**
 * Holds the data, the request and the translation bundle shared by the chart classes.
 */
public class CommonChart{

	protected TelnebexChart nchart;
	TelnebexData data;
	protected ResourceBundle i18n;
	private HttpServletRequest request;

	
	
	/**
	 * Constructor for the chart class. Stores the data and request and loads the translation bundle.
	 */
	public CommonChart(TelnebexData data, HttpServletRequest request) {
		this.data = data;
		this.request = request;
		// The bundle is loaded once, when the chart is constructed.
		i18n = WebviewTranslation.getTranslation();
		
	}
			
	
		
	/**
	 * Returns an error message if the data array is too big for a chart to be created.
	 *  
	 * @return Always null; no cell limit is checked here.
	 */
	public String getIfToManyCells()
	{	
		return null;
	}

}
