package telnebex.client.chart;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.FrequencyPolygonData;
import telnebex.client.app.explorer.data.TelnebexData;
import telnebex.client.app.explorer.data.ScatterPlotData;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.webclient.spider.VariableDocumentation;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.log4j.Logger;
import org.jfree.chart.JFreeChart;

/**
 * Creates the chart matching the given data and requested chart type.
 */
public class Chart {

	/**
	 * Holds the chart built last. getMin, getMax, getName and getMap read it, so calling them
	 * before any create or do method throws NullPointerException.
	 */
	private TelnebexChart chart = null;
	private static final Logger LOG = Logger.getLogger(Chart.class);

	public Chart() {
	}

	/**
	 * Creates a scatter plot, frequency polygon or tabulation chart depending on the data.
	 *
	 * @param    data                a  TelnebexData
	 * @param    type                a  String
	 * @param    key                 a  String
	 * @param    minRange            a  double
	 * @param    maxRange            a  double
	 *
	 * @return     a  JFreeChart
	 */
	public JFreeChart createChart(TelnebexData data, String type, String key, double minRange, double maxRange) {
		// Bounds are normalized so swapped arguments still work. Example: (50, 10) gives min 10
		// and max 50.
		double tmpMax = Math.max(minRange, maxRange);
		double min = Math.min(minRange, maxRange);
		double max = tmpMax;

		JFreeChart theChart = null;
		if (data instanceof ScatterPlotData) {
			theChart = createScatterPlotChart((ScatterPlotData)data, key);
		} else if (data instanceof FrequencyPolygonData) {
			theChart = createFrequencyPolygonChart((FrequencyPolygonData)data, key);
		} else if (data instanceof TabulateData) {
			// Data using measures goes to the descriptive charts, and all other tabulations go to
			// the plain charts.
			if (((TabulateData)data).usesMeasures()) {
				theChart = createDescriptiveChart((TabulateData)data, type, key, min, max);
			} else {
				theChart = createTabulationChart((TabulateData)data, type, key, min, max);
			}
		}

		// Null when the data is none of the three handled types.
		return theChart;
	}

	/**
	 * Creates a tabulation chart.
	 *
	 * @param    tabulateData        a  TabulateData
	 * @param    type                a  String
	 * @param    key                 a  String
	 * @param    min                 a  double
	 * @param    max                 a  double
	 *
	 * @return     a  JFreeChart
	 */

	private JFreeChart createTabulationChart(TabulateData tabulateData, String type, String key, double min, double max) {
		JFreeChart theChart = null;

		// With no requested type, the bars for the variable count are drawn: T11, T21 or T31.
		if (type == null) {
			type = "T" + Math.min(tabulateData.getVariableCount(), 3) + "1";
		}
		// The first character of type is dropped, and the rest selects the chart. An empty type
		// throws StringIndexOutOfBoundsException, and an unknown code leaves the result null.
		String number = type.substring(1, type.length());

		if ("11".equals(number)) { //$NON-NLS-1$

			LOG.debug("doBarsInverted()"); //$NON-NLS-1$
			chart = new BarChart(tabulateData, min, max);
			theChart = ((BarChart)chart).doHorizBarChart(key);
		} else if ("12".equals(number)) { //$NON-NLS-1$

			LOG.debug("doBars()"); //$NON-NLS-1$
			chart = new BarChart(tabulateData, min, max);
			theChart = ((BarChart)chart).doVerticalBarChart(key);
		} else if ("13".equals(number)) { //$NON-NLS-1$

			LOG.debug("doPies()"); //$NON-NLS-1$
			chart = new PieChart(tabulateData);
			theChart = ((PieChart)chart).doPies(key);
		} else if ("21".equals(number)) { //$NON-NLS-1$

			LOG.debug("doBarsInverted()"); //$NON-NLS-1$
			chart = new BarChart(tabulateData, min, max);
			theChart = ((BarChart)chart).doHorizBarChart(key);
		} else if ("22".equals(number)) { //$NON-NLS-1$

			LOG.debug("doBars()"); //$NON-NLS-1$
			chart = new BarChart(tabulateData, min, max);
			theChart = ((BarChart)chart).doVerticalBarChart(key);
		} else if ("23".equals(number)) { //$NON-NLS-1$

			LOG.debug("doStackedBarsInverted()"); //$NON-NLS-1$
			chart = new StackedBarChart(tabulateData, min, max);
			theChart = ((StackedBarChart)chart).doStackedBarsInverted(key);

		} else if ("24".equals(number)) { //$NON-NLS-1$

			LOG.debug("doStackedBars()"); //$NON-NLS-1$
			chart = new StackedBarChart(tabulateData, min, max);
			theChart = ((StackedBarChart)chart).doStackedBars(key);

		} else if ("25".equals(number)) { //$NON-NLS-1$

			LOG.debug("doPies()"); //$NON-NLS-1$
			chart = new MultiplePieChart(tabulateData);
			theChart = ((MultiplePieChart)chart).doPies(key);
		} else if ("31".equals(number)) { //$NON-NLS-1$

			LOG.debug("doBarsInverted()"); //$NON-NLS-1$
			chart = new BarChart(tabulateData, min, max);
			theChart = ((BarChart)chart).doHorizBarChart(key);

		} else if ("32".equals(number)) { //$NON-NLS-1$

			LOG.debug("doStackedBarsInverted()"); //$NON-NLS-1$
			chart = new StackedBarChart(tabulateData, min, max);
			theChart = ((StackedBarChart)chart).doStackedBarsInverted(key);

		}

		return theChart;
	}

	private JFreeChart createDescriptiveChart(TabulateData tabulateData, String requestedType, String key, double min, double max) {
		String type;
		// With no requested type, one variable gives D27 and two give D33. Any other count leaves
		// just "D", which matches no branch, so the result is null.
		if (requestedType == null) {
			type = "D"; //$NON-NLS-1$
			if (tabulateData.getVariableCount() == 1) {
				type += "27"; //$NON-NLS-1$
			} else if (tabulateData.getVariableCount() == 2) {
				type += "33"; //$NON-NLS-1$
			}
		} else {
			type = requestedType;
		}
		JFreeChart theChart = null;

		// Checked before the prefix parsing because "spider" carries no prefix letter.
		if ("spider".equals(type)) { //$NON-NLS-1$
			LOG.debug("doSpider()"); //$NON-NLS-1$
			chart = new SpiderChart(tabulateData);
			theChart = ((SpiderChart)chart).doSpider(key);

		} else {
			String number = type.substring(1, type.length());

			// Prefix D selects the measure charts, and T selects bar charts drawn from the same
			// data. Any other prefix returns null.
			if (type.charAt(0) == 'D') {
				if ("21".equals(number)) { //$NON-NLS-1$
					LOG.debug("doMeans()"); //$NON-NLS-1$
					chart = new BarChartMean(tabulateData, min, max);
					theChart = ((BarChartMean)chart).doMeans(key);

				} else if ("22".equals(number)) { //$NON-NLS-1$
					LOG.debug("doMeansInverted()"); //$NON-NLS-1$
					chart = new BarChartMean(tabulateData, min, max);
					theChart = ((BarChartMean)chart).doMeansInverted(key);
				} else if ("23".equals(number)) { //$NON-NLS-1$
					LOG.debug("doBoxWInverted()"); //$NON-NLS-1$
					chart = new BreakDownChart(tabulateData);
					theChart = ((BreakDownChart)chart).doBoxWInverted(key);
				} else if ("24".equals(number)) { //$NON-NLS-1$
					LOG.debug("doBoxW()"); //$NON-NLS-1$
					chart = new BreakDownChart(tabulateData);
					theChart = ((BreakDownChart)chart).doBoxW(key);
				} else if ("25".equals(number)) { //$NON-NLS-1$
					LOG.debug("doConfIntInverted()"); //$NON-NLS-1$
					chart = new BreakDownChart(tabulateData);
					theChart = ((BreakDownChart)chart).doConfIntInverted(key);
				} else if ("26".equals(number)) { //$NON-NLS-1$
					LOG.debug("doConfInt()"); //$NON-NLS-1$
					chart = new BreakDownChart(tabulateData);
					theChart = ((BreakDownChart)chart).doConfInt(key);
				} else if ("27".equals(number)) { //$NON-NLS-1$
					LOG.debug("doBarsInverted()"); //$NON-NLS-1$
					chart = new BarChart(tabulateData, min, max);
					theChart = ((BarChart)chart).doHorizBarChart(key);
				} else if ("31".equals(number)) { //$NON-NLS-1$
					LOG.debug("doMeansInverted()"); //$NON-NLS-1$
					chart = new BarChartMean(tabulateData, min, max);
					theChart = ((BarChartMean)chart).doMeansInverted(key);
				} else if ("32".equals(number)) { //$NON-NLS-1$
					LOG.debug("doConfIntInverted()"); //$NON-NLS-1$
					chart = new BreakDownChart(tabulateData);
					theChart = ((BreakDownChart)chart).doConfIntInverted(key);
				} else if ("33".equals(number)) { //$NON-NLS-1$
					LOG.debug("doBarsInverted()"); //$NON-NLS-1$
					chart = new BarChart(tabulateData, min, max);
					theChart = ((BarChart)chart).doHorizBarChart(key);
				}

			} else if (type.charAt(0) == 'T') {
				if ("11".equals(number)) { //$NON-NLS-1$

					LOG.debug("doBarsInverted()"); //$NON-NLS-1$
					chart = new BarChart(tabulateData, min, max);
					theChart = ((BarChart)chart).doHorizBarChart(key);
				} else if ("12".equals(number)) { //$NON-NLS-1$

					LOG.debug("doBarsInverted()"); //$NON-NLS-1$
					chart = new BarChart(tabulateData, min, max);
					theChart = ((BarChart)chart).doVerticalBarChart(key);
				} else if ("21".equals(number)) { //$NON-NLS-1$

					LOG.debug("doBarsInverted()"); //$NON-NLS-1$
					chart = new BarChart(tabulateData, min, max);
					theChart = ((BarChart)chart).doHorizBarChart(key);
				} else if ("22".equals(number)) { //$NON-NLS-1$

					LOG.debug("doBarsInverted()"); //$NON-NLS-1$
					chart = new BarChart(tabulateData, min, max);
					theChart = ((BarChart)chart).doVerticalBarChart(key);
				} else if ("23".equals(number)) { //$NON-NLS-1$
					LOG.debug("doStackedBarsHorizontal"); //$NON-NLS-1$
					chart = new StackedBarChart(tabulateData, min, max);
					theChart = ((StackedBarChart)chart).doStackedBarsInverted(key);
				} else if ("24".equals(number)) { //$NON-NLS-1$
					LOG.debug("doStackedBarsVertical"); //$NON-NLS-1$
					chart = new StackedBarChart(tabulateData, min, max);
					theChart = ((StackedBarChart)chart).doStackedBars(key);

				} else if ("31".equals(number)) { //$NON-NLS-1$

					LOG.debug("doBarsInverted()"); //$NON-NLS-1$
					chart = new BarChart(tabulateData, min, max);
					theChart = ((BarChart)chart).doHorizBarChart(key);
				} else if ("32".equals(number)) { //$NON-NLS-1$

					LOG.debug("doBarsInverted()"); //$NON-NLS-1$
					chart = new BarChart(tabulateData, min, max);
					theChart = ((BarChart)chart).doVerticalBarChart(key);
				}
			}

		}

		return theChart;

	}

	public JFreeChart createFrequencyPolygonChart(FrequencyPolygonData data, String file) {
		chart = new FrequencyPolygonChart(data);
		return ((FrequencyPolygonChart)chart).doFreqencyPolygonChart(file);
	}

	private JFreeChart createScatterPlotChart(ScatterPlotData data, String file) {
		JFreeChart theChart;
		HttpServletRequest request = Parameters.get().getRequest();
		String regression = request.getParameter("regMod"); //$NON-NLS-1$
		// Reads regMod from the current request. "corr" in any case selects the correlation chart,
		// and anything else, including a missing parameter, selects regression.
		if ("corr".equalsIgnoreCase(regression)) { //$NON-NLS-1$
			chart = new CorrelationChart(data);
			theChart = ((CorrelationChart)chart).doCorrelationChart(file);

		} else {
			chart = new RegressionChart(data);
			theChart = ((RegressionChart)chart).doScatterPlot(file);

		}
		return theChart;
	}

	public JFreeChart createMeasureBoxAndWhisker(FrequencyPolygonData data, String file) {
		// An existing frequency polygon chart is reused, and then the data argument is ignored.
		if (chart == null || !(chart instanceof FrequencyPolygonChart)) {
			chart = new FrequencyPolygonChart(data);
		}

		return ((FrequencyPolygonChart)chart).doBoxAndWhisker(file);
	}

	public double getMin() {
		return chart.getMin();
	}

	public double getMax() {
		return chart.getMax();
	}

	/**
	 * Creates a timeline chart. It does not return the chart.
	 * The getMap() method then returns the data needed to draw the chart.
	 *
	 * @param    data                a  TabulateData
	 * @param    name                a  String
	 * @param    minValue            a  double
	 * @param    maxValue            a  double
	 *
	 * @see #getMap
	 */
	public void doTimeline(TabulateData data, String name, double minValue, double maxValue) {
		// Nothing is returned. Read the result afterwards through getMap and getName.
		chart = new TimelineChart(data, minValue, maxValue);
		((TimelineChart)chart).doTimeLine(name);
	}

	public String getName() {
		return chart.getName();
	}

	public String getMap() {
		return chart.getMap();
	}

	/**
	 * Returns a list of VariableDocumentation subtypes, ie; the variable labels and their
	 * associated notes.
	 *
	 * @return     a  List
	 */
	public List<VariableDocumentation> getVariableNotes() {
		List<VariableDocumentation> list;
		// Only spider charts carry variable notes. Other charts get an empty list.
		if (chart instanceof SpiderChart) {
			list = ((SpiderChart)chart).getVariableNotes();
		} else {
			list = new ArrayList<VariableDocumentation>(0);
		}
		return list;
	}

}
