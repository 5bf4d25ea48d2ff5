package telnebex.client.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.TelnebexData;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.colorscheme.ColorSchemeUtil;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.batik.dom.svg.SVGDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.svggen.SVGGraphics2DIOException;
import org.apache.log4j.Logger;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.imagemap.ImageMapUtilities;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.Plot;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/* This abstract class defines common properties and behaviours that all charts should have  */
public abstract class TelnebexChart {
	/* The data we want to chart */
	protected TelnebexData data;
	/* Background color for the chart */
	public Color backgroundColor = Color.white;
	/* List of used or selected colors */
	private final Color[] colors;
	/* Color for the plot area of a chart*/
	protected final Color plotAreaColor;
	private final Color gridColor;
	/* Min height for a chart image (height) */
	protected int minheight = WebProperties.getInstance(false).getGraphMinHeight();
	/* Min width for a chart image (width) */
	protected int minwidth = WebProperties.getInstance(false).getGraphMinWidth();
	/* Should the chart be resized to matrixsize or be minwitdh/minheight */
	protected boolean resize = WebProperties.getInstance(false).doGraphResize();
	/* Width for a chart image */
	private int width = minwidth;
	/* Height for a chart image */
	private int height = minheight;
	/* Self describing, we need a Chart instance */
	protected JFreeChart chart;
	/* The minimum value in the chart */
	private double min = 0;
	/* The maximum value in the chart */
	private double max;
	/* Client requested minimum value  */
	private double requestedMin = 0;
	/* Client requested maximum value */
	private double requestedMax = 0;
	/* Label that will appear for the numerical axis in the chart*/
	protected String numericAxisLabel = "";
	/* Label that will appear for the categorical axis in the chart*/
	protected String categoryAxisLabel = "";
	/* Name is used to remember name of encoded image*/
	private String name;
	/* Html image map for the chart */
	private String map;
	protected final Font font;
	protected final float curveWidth;
	protected final float gridWidth;

	protected boolean embedded = false;
	
	protected int embedWidth = Integer.MAX_VALUE;
	protected int embedHeight = Integer.MAX_VALUE;

	private static final Logger logger = Logger.getLogger(TelnebexChart.class);

	/* The largest width or height in pixels that a request may ask for */
	private static final int MAX_REQUESTED_SIZE = 2000;

	/* 
	 * ResourceBundle for language translation
	 */
	protected final ResourceBundle translation;

	public TelnebexChart() {
		List<Color> colorList = ColorSchemeUtil.getInstance().getSelectedDiscColors();
		colors = colorList.toArray(new Color[colorList.size()]);
		plotAreaColor = ColorSchemeUtil.getInstance().getSelectedBackgroundColor();
		gridColor = ColorSchemeUtil.getInstance().getSelectedGridColor();
		font = ColorSchemeUtil.getInstance().getSelectedFont();
		curveWidth = ColorSchemeUtil.getInstance().getSelectedCurveWidth();
		gridWidth = ColorSchemeUtil.getInstance().getSelectedGridWidth();
		translation = Parameters.get().getTranslation();
	}

	/**
	 * Encodes the chart and creates the image and map. 
	 * @param id
	 * @return
	 */
	protected JFreeChart encodeChart(String id) {
		setLayout();
		setWidthAndHeight();

		if (Parameters.get().useSVG())
			chart = encodeSVG(id);
		else
			chart = encodePNG(id);

		return chart;
	}

	/**
	 * Encodes the chart to PNG.
	 * Stores the generated image (the bytes) in a temporary file
	 * and sets the image map. 
	 * @param id Used for the temporary file. 
	 * @return
	 */
	protected JFreeChart encodePNG(String id) {
		byte[] result = encodeImage(id);
		/*
		 * The file(name) of the chart is stored for later lookup.
		 */
		name = ServletUtils.getInstance().storeBytesToFile(result, id, ".png");
		return chart;
	}

	/**
	 * Encodes the chart to SVG.
	 * @param id used for temporary file name
	 * @return the chart object. 
	 */
	protected JFreeChart encodeSVG(String id) {
		DOMImplementation domImpl =
			SVGDOMImplementation.getDOMImplementation();
		Document document = domImpl.createDocument("http://www.w3.org/2000/svg", "svg", null);

		// Create an instance of the SVG Generator
		SVGGraphics2D svgGenerator = new SVGGraphics2D(document);
		svgGenerator.getGeneratorContext().setPrecision(6);
		// Ask the chart to render into the SVG Graphics2D implementation
		svgGenerator.setSVGCanvasSize(new Dimension(getWidth(), getHeight()));
		chart.draw(svgGenerator, new Rectangle2D.Double(0, 0, getWidth(), getHeight()));

		try {
			File temp = ServletUtils.createTempFile(id, ".svg");
			FileWriter out = new FileWriter(temp);
			boolean written = false;
			try {
				svgGenerator.stream(out, false);
				out.flush();
				written = true;
			} catch (SVGGraphics2DIOException e) {
				logger.error("Could not write SVG chart", e);
			} finally {
				out.close();
			}
			if (written)
				name = temp.getName();
		} catch (IOException ioex) {
			logger.error("Could not write SVG chart", ioex);
		}
		return chart;
	}

	private void setWidthAndHeight() {
		/* If minwidth and minheight should be used */
		checkMinSizes();
		if (resize) {
			setWidth(Math.max(minwidth, getWidth()));
			setHeight(Math.max(minheight, getHeight()));
		} else {
			setWidth(minwidth);
			setHeight(minheight);
		}
	}

	protected void checkMinSizes(){

		HttpServletRequest request = Parameters.get().getRequest();

		if (request.getParameterMap().containsKey("height")){
			minheight = getRequestedSize(request, "height", minheight);
			height = minheight;
		}

		if (request.getParameterMap().containsKey("width")){
			minwidth = getRequestedSize(request, "width", minwidth);
			width = minwidth;
		}

		if (request.getParameterMap().containsKey("embed") && request.getParameter("width") != null && request.getParameter("height") != null){
			embedded = true;
			embedWidth = getRequestedSize(request, "width", embedWidth);
			embedHeight = getRequestedSize(request, "height", embedHeight);
		}

	}

	/**
	 * A size parameter in pixels, at most MAX_REQUESTED_SIZE. A value that is not an integer gives
	 * the fallback.
	 */
	private int getRequestedSize(HttpServletRequest request, String parameter, int fallback) {
		try {
			return Math.min(Integer.parseInt(request.getParameter(parameter)), MAX_REQUESTED_SIZE);
		} catch (NumberFormatException nfe) {
			logger.warn("Given argument for " + parameter + " is not an Integer, falling back to " + fallback);
			return fallback;
		}
	}

	protected void setHeight(int height) {
		this.height = height;
	}

	protected int getHeight() {
		return height;
	}

	protected void setWidth(int width) {
		this.width = width;
	}

	protected int getWidth() {
		return width;
	}

	private byte[] encodeImage(String name) {
		byte[] result = new byte[0];

		try {
			ChartRenderingInfo chartinfo = new ChartRenderingInfo(new StandardEntityCollection());
			ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
			ChartUtilities.writeChartAsPNG(byteArrayOut, chart, getWidth(), getHeight(), chartinfo);
			byteArrayOut.flush();
			byteArrayOut.close();

			StringWriter strWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(strWriter);

			ImageMapUtilities.writeImageMap(writer, name, chartinfo);

			writer.flush();
			writer.close();

			/* Set the produced html image map */
			setMap(strWriter.getBuffer().toString());
			/* Put image temporarily in byte array */
			result = byteArrayOut.toByteArray();
		} catch (IOException e) {
			
			logger.error(e.getStackTrace());
		}
		return result;
	}

	/**
	 * Sets layout for a chart;
	 *
	 */
	private void setLayout() {
		/* Set layout of a Plot instance */
		Plot plot = chart.getPlot();
		plot.setBackgroundPaint(plotAreaColor);
		chart.setBackgroundPaint(backgroundColor);

		/* Set a few layout features of a CategoryPlot */
		if (plot instanceof CategoryPlot) {
			CategoryPlot plot1 = (CategoryPlot) plot;
			plot1.setDomainGridlinePaint(gridColor);
			plot1.setRangeGridlinePaint(gridColor);
			Stroke gridStroke = new BasicStroke(gridWidth);
			plot1.setDomainGridlineStroke(gridStroke);
			plot1.setRangeGridlineStroke(gridStroke);

			Font axisFont = new Font(font.getName(), font.getStyle(), 12);
			Font tickFont = new Font(font.getName(), font.getStyle(), 10);

			/* Check if we are plotting time series */
			if (plot1 instanceof CombinedDomainCategoryPlot) {
				List subplots = ((CombinedDomainCategoryPlot) plot1).getSubplots();
				for (Iterator it = subplots.iterator(); it.hasNext();) {
					CategoryPlot subplot = (CategoryPlot) it.next();
					CategoryAxis subaxis = subplot.getDomainAxis();
					subaxis.setLabelFont(axisFont);
					subaxis.setTickLabelFont(tickFont);
				}
			}
			else {
				/* Set numerical axis label font face and size */
				ValueAxis rangeAxis = plot1.getRangeAxis();
				rangeAxis.setLabelFont(axisFont);
				rangeAxis.setTickLabelFont(tickFont);
			}
			/* Set categorical axis label font face and size */
			CategoryAxis domainAxis = plot1.getDomainAxis();
			domainAxis.setLabelFont(axisFont);
			domainAxis.setTickLabelFont(tickFont);
		}
	}

	/**
	 * Method returning an appropriate paint for
	 * a series. 
	 * @param index
	 * @return Paint that should be used.
	 */
	protected Color getFillColor(int index) {
		return colors[index % colors.length];
	}

	public double getMin() {
		return min;
	}

	protected void setMin(double min) {
		this.min = min;
	}

	protected void setRequestedMin(double min) {
		this.requestedMin = min;
	}

	protected double getRequestedMin() {
		return requestedMin;
	}

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	protected void setRequestedMax(double max) {
		this.requestedMax = max;
	}

	protected double getRequestedMax() {
		return requestedMax;
	}

	/**
	 * Finds the measures tabulate variable and gets its selected category
	 * label and sets that as numericAxisLabel
	 *
	 */
	protected void setNumericAxisLabel() {
		TabulateCategory selectedCat = getSelectedMeasureCategory();
		if (selectedCat != null) {
			String label = selectedCat.getLabel();
			if (label != null)
				numericAxisLabel = label;
		}
	}

	/**
	 * Returns TabulateCategory for selected measure
	 * @return
	 */
	private TabulateCategory getSelectedMeasureCategory() {
		Matrix matrix = ((TabulateData) data).getTable();
		int size = matrix.getOrderOfVars().length;
		TabulateVariable v;
		TabulateCategory measureCategory = null;
		for (int i = 0; i < size; i++) {
			v = matrix.getVariable(i);
			if (v instanceof MeasureDimensionVariable) {
				measureCategory = (TabulateCategory) v.getCategory(v.getSelectedCategory());
				break;
			}
		}

		return measureCategory;
	}

	/**
	 * Sets the label of the first table variable as categoryAxisLabel
	 *
	 */
	protected void setCategoryAxisLabel() {
		TabulateVariable tabV = ((TabulateData) data).getTable().getVariable(0);
		if (tabV != null) {
			String label = tabV.getLabel();
			if (label != null)
				categoryAxisLabel = label;
		}
	}

	public String getName() {
		return name;
	}

	protected void setAxisRange(ValueAxis axis) {
		if (axis == null)
			return;
		
		if (getRequestedMin() != getRequestedMax()) {
			axis.setLowerBound(getRequestedMin());
			axis.setUpperBound(getRequestedMax());
		}
		setMin(axis.getLowerBound());
		setMax(axis.getUpperBound());
	}

	public String getMap() {
		return map;
	}

	private void setMap(String map) {
		this.map = map;
	}
}
