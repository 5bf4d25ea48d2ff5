/*
 * Holds the shared state and helpers for operations that turn tabulated cube data into charts.
 * reorderMatrix makes the matrix's variable order follow a requested list of codes and picks a
 * selected category for each layer variable from request parameters. makeGraph validates the data,
 * reads the requested bounds, draws a Chart and keeps its web path, disk path, image map, notes
 * and final bounds. setDecimalFormat must be called before setMinAndMax, or both bounds fall back
 * to 0.0. Most helpers cast data to TabulateData.
 */
package telnebex.webclient.cube.operations;

import java.text.DecimalFormat;
import java.util.List;

import telnebex.api.faster.Cube;
import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.TelnebexData;
import telnebex.client.app.explorer.data.ScatterPlotData;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.client.chart.Chart;
import telnebex.webclient.chart.WebChart;
import telnebex.webclient.common.Config;
import telnebex.webclient.exception.analysis.GraphException;
import telnebex.webclient.spider.VariableDocumentation;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.log4j.Logger;

public abstract class CommonCubeOperation {
	protected static final Logger log = Logger.getLogger(CommonCubeOperation.class);
	protected TelnebexData data;
	protected Parameters parameters;

	protected double min = 0.0D;
	protected double max = 0.0D;
	protected String image;
	protected String map;
	WebChart chart;
	private List<VariableDocumentation> variableNotes;
	private String key;
	protected String chartType;
	private DecimalFormat decimalFormat;
	protected String format = "#.###";
	protected String filename;

	/**
	 * Returns one code per position of the current variable order, so it has as many entries as
	 * getOrderOfVars.
	 */
	protected String[] getCodeArray() {
		Matrix matrix = ((TabulateData) data).getTable();
		int numVars = matrix.getOrderOfVars().length;
		String[] codearray = new String[numVars];
		for (int i = 0; i < numVars; i++) {
			codearray[i] = matrix.getVariable(i).getCode();
		}
		return codearray;
	}

	/**
	 * First pass: for each position i whose variable code is not a suffix of codearray[i], it
	 * searches positions j >= i for a matching variable and swaps order[i] and order[j]. For
	 * example, order [0,1,2] with codes A,B,C and a request of [C,A,B] becomes [2,1,0] at i=0 and
	 * then [2,0,1] at i=1. Matching uses endsWith, so requested codes may carry a prefix.
	 * codearray needs at least order.length entries.
	 */
	public void reorderMatrix (String[] codearray) {
		Matrix matrix = ((TabulateData) data).getTable();
		int[] order = matrix.getOrderOfVars();
		boolean fromGraph = this instanceof CommonGraphOperation; 
		for (int i = 0; i < order.length; i++) {
			TabulateVariable var = matrix.getVariable(i);
			if (var != null) {
				if (!codearray[i].endsWith(var.getCode())) {
					for (int j = i; j < order.length; j++) {
						TabulateVariable curvar = matrix.getVariable(j);
						if (codearray[i].endsWith(curvar.getCode())) {
							int first = order[i];
							order[i] = order[j];
							order[j] = first;
							break;
						}
					}
				}
			}
		}
		// Second pass, over the layer positions from getBoundary2 on: a "<code>slice" request
		// parameter selects that category. If the variable does not hold it, the category is
		// appended first, except for a measure dimension during a graph operation. Without a
		// parameter, the default slice is used.
		for (int i = matrix.getBoundary2(); i < order.length; i++) {
			TabulateVariable variable = matrix.getVariable(i);
			String slicer = parameters.getByKey(variable.getCode() + "slice");
			if (slicer != null) {
				Category[] cats = variable.getCategories();
				//Check whether the slicer is still in the list or request parameters are redundant/outdated
				if (fromGraph && variable instanceof MeasureDimensionVariable) {
					//Don't reset categories
				} else if (!variable.contains(slicer) && cats != null) {
					Category[] withfilter = new Category[cats.length + 1];
				
					System.arraycopy(cats, 0, withfilter, 0, cats.length);
					withfilter[withfilter.length - 1] = variable.getCategory(slicer);
					variable.setCategories(withfilter);
					cats = withfilter;
				}			
				// If several categories share the code, the last one wins; if none match, the
				// selection is left unchanged.
				for (int j = 0; j < cats.length; j++) {
					TabulateCategory cat = (TabulateCategory) cats[j];
					if (cat.getCode().equals(slicer)) {
						variable.setSelectedCategory(j);
					}
				}
			} else {
				setDefaultSlice(variable);
			}
		}
		((TabulateData) data).changed();
	}
	
	/**
	 * Time variables default to their last category, so the newest period is shown; all other
	 * variables default to their first.
	 */
	public void setDefaultSlice(TabulateVariable variable) {
		if (variable.getType() == TabulateVariable.TIME) {
			variable.setSelectedCategory(variable.getCategories().length - 1);
		} else {
			variable.setSelectedCategory(0);
		}
	}

	/**
	 * Uses the locale format when one is set; otherwise plain Double.toString, e.g. 2.5 gives
	 * "2.5".
	 */
	public String getMin() {
		if (decimalFormat != null)
			return decimalFormat.format(min);
		return Double.toString(min);
	}

	public String getMax() {
		if (decimalFormat != null)
			return decimalFormat.format(max);
		return Double.toString(max);
	}

	public String getImage() {
		return image;
	}

	/**
	 * On a validation failure, image and map are cleared so that an older chart is not shown, and
	 * the error is rethrown. The chart key is the session id followed by the chart serial, e.g.
	 * "abc" and 7 give "abc7". After drawing, min and max are replaced by the chart's own bounds.
	 */
	public void makeGraph(boolean timeline) throws GraphException {
		try {
			checkForValidity(timeline);
		} catch (GraphException ge) {
			image = null;
			map = null;
			throw ge;
		}
		setMinAndMax();
		Chart chart = new Chart();
		int serial = Config.getInstance().getChartCount();
		key = parameters.getSessionId() + serial;
		if (timeline) {
			chart.doTimeline((TabulateData) data, key, min, max);
		} else {
			chart.createChart(data, chartType, key, min, max);
		}
		getMinAndMaxFromChart(chart);
		// The same chart name gives both the web path under the context's /temp folder and the
		// disk path in the temporary directory.
		image = parameters.getContextPath() + "/temp/" + chart.getName();
		filename = ServletUtils.getTemporaryDir() + "/" + chart.getName();
		map = chart.getMap();
		variableNotes = chart.getVariableNotes();
	}
	
	public String getKey() {
		return key;
	}
	
	public String getFilename() {
		return filename;
	}

	private void getMinAndMaxFromChart(Chart chart) {
		min = chart.getMin();
		max = chart.getMax();
	}

	/**
	 * Each bound is parsed on its own; a missing value, a parse error or an unset format makes
	 * that bound 0.0.
	 */
	protected void setMinAndMax() {
		try {
			String tmpMin = parameters.getMin(); 
			min = decimalFormat.parse(tmpMin).doubleValue();
		} catch (Exception e) {
			min = 0.0D;
		}
		try {
			String tmpMax = parameters.getMax();
			max = decimalFormat.parse(tmpMax).doubleValue();
		} catch (Exception e) {
			max = 0.0D;
		}
	}

	/**
	 * Starts from the first cube's label and adds ", <category label>" for each layer variable,
	 * unless its selected category is at level 1 and is the only category there. For example,
	 * "Population" with region "North" at level 2 gives "Population, North". Any exception is
	 * logged and "" is returned.
	 */
	protected String getIndicatorTitle() {
		Matrix matrix = ((TabulateData) data).getTable();
		try {
			String label = ((Cube) parameters.getCubes().get(0)).getLabel();
			for (int i = 0; i < matrix.getOrderOfVars().length; i++) {
				if (i >= matrix.getBoundary2()) {
					TabulateVariable var = matrix.getVariable(i);
					TabulateCategory cat = (TabulateCategory) var.getCategories()[var.getSelectedCategory()];
					if (var.getCategoryLevel(cat.getCode()) != 1
							|| var.getCategories(var.getCategoryLevel(cat.getCode())).length != 1) {
						label += ", ";
						label += cat.getLabel();
					}
				}
			}
			return label;
		} catch (Exception e) {
			log.error(e);
		}
		return "";
	}

	public String getMap() {
		return map;
	}

	public List<VariableDocumentation> getVariableNotes() {
		return variableNotes;
	}

	public void setDecimalFormat(DecimalFormat decimalFormat) {
		this.decimalFormat = decimalFormat;
	}
	
	/**
	 * More than three variables are rejected unless the data is a scatter plot or a timeline. For
	 * chart types T13 and T25, more than two variables are rejected, and exactly two need the
	 * tabular content type "row" or "col" in any case.
	 */
	protected void checkForValidity(boolean timeline) throws GraphException {
		int numberOfVars = data.getVariableCount();
		if (numberOfVars > 3 && !(data instanceof ScatterPlotData) && !timeline) {
			throw new GraphException("graphtolarge");
		}
		
		if ("T13".equalsIgnoreCase(chartType) || "T25".equalsIgnoreCase(chartType)) {
			if (numberOfVars > 2) {
				throw new GraphException("pielimitexceeded");
			} else {
				// The content type comes from Parameters.get(), not from the parameters field.
				String type = Parameters.get().getTabularContentType();
				if (numberOfVars == 2 && !"row".equalsIgnoreCase(type) && !"col".equalsIgnoreCase(type)) {
					throw new GraphException("illegalpietype");
				}
			}
		}
	}
}
