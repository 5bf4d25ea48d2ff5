/*
 * Draws two charts from frequency polygon data while the object is being built: a frequency
 * polygon and then a box-and-whisker chart. Each chart is keyed by session id plus chart serial
 * and is added, with an empty title, to this class's images list. The list goes into the Velocity
 * context as "multigraphs", with "noscaleadjust" set to true. The decimal format follows the
 * request locale. Afterwards, image and map hold the second chart's values.
 */
package telnebex.webclient.cube.operations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import telnebex.client.app.explorer.data.FrequencyPolygonData;
import telnebex.client.chart.Chart;
import telnebex.webclient.common.Config;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.exception.analysis.GraphException;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.velocity.cube.MultiGraphItem;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.velocity.context.Context;

public class FrequencyPolygonPlotOperation extends CommonGraphOperation {

	/**
	 * Hides the inherited images field; the getImages override at the end returns this list.
	 */
	private List<MultiGraphItem> images;

	protected Context	context;

	public FrequencyPolygonPlotOperation(Parameters parameters, FrequencyPolygonData data, Context context) throws GraphException {
		this.parameters = parameters;
		this.data = data;
		this.context = context;
		Locale locale = WebviewTranslation.getRequestedLocale(parameters.getRequest());
		setDecimalFormat(HTMLUtils.getDecimalFormat(locale, format));
		makeJFREEGraph();
	}
	
	/**
	 * The polygon is drawn before the box-and-whisker, which fixes the order of the list; a
	 * failure is printed and then rethrown to the constructor.
	 */
	private void makeJFREEGraph() throws GraphException {
		try {
			images = new ArrayList<MultiGraphItem>(2);
			context.put("noscaleadjust", true);
			makeFrequencyPolygon();
			makeBoxAndWhisker();
			context.put("multigraphs", images);
		} catch (GraphException e) {
			e.printStackTrace();
			throw e;
		}		
	}
	
	private void makeFrequencyPolygon() throws GraphException {
		Chart chart = new Chart();
		int serial = Config.getInstance().getChartCount();
		String key = parameters.getSessionId() + serial;
		chart.createFrequencyPolygonChart((FrequencyPolygonData)data, key);
		image = parameters.getContextPath() + "/temp/" + chart.getName();
		images.add(new MultiGraphItem("", getImage()));		
		map = chart.getMap();
	}

	private void makeBoxAndWhisker() throws GraphException {
		Chart chart = new Chart();
		int serial = Config.getInstance().getChartCount();
		String key = parameters.getSessionId() + serial;
		chart.createMeasureBoxAndWhisker((FrequencyPolygonData)data, key);
		image = parameters.getContextPath() + "/temp/" + chart.getName();
		images.add(new MultiGraphItem("", getImage()));		
		map = chart.getMap();
	}

	public List<MultiGraphItem> getImages() {
		return images;
	}
}
