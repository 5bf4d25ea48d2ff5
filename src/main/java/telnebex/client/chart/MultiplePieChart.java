/*
 * Turns a two-variable tabulation into a grid of pie charts. The constructor picks row or column
 * order from the table's percentage type. doPies then builds a category dataset from the table
 * cells, creates the multiple pie chart, styles the shared sub-pie and returns the result of
 * encodeChart. Slice colours follow the variable whose categories form the slices, and that
 * variable depends on the chosen order.
 */
package telnebex.client.chart;

import java.util.List;

import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.EmptyCellException;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TabulateCell;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.ui.RectangleEdge;
import org.jfree.util.Rotation;
import org.jfree.util.TableOrder;

public class MultiplePieChart extends PieChart {
	
	private static final Logger LOG = Logger.getLogger(MultiplePieChart.class);

	protected final TableOrder tableOrder;

	public MultiplePieChart(TabulateData data) {
		super(data);
		// Row percentages make each table row one pie, and column percentages make each column one
		// pie. Any other table leaves tableOrder null, and the factory in createChart rejects a
		// null order with an IllegalArgumentException.
		if (isRowPercentage()) {
			tableOrder = TableOrder.BY_ROW;
		} else if (isColPercentage()) {
			tableOrder = TableOrder.BY_COLUMN;
		} else {
			LOG.error("Cannot create multiple pie charts from tables not ordered as column or row percentage");
			tableOrder = null;
		}
	}

	@Override
	public JFreeChart doPies(String filename) {
		
		// A failure in checkDependencies is only logged, and the chart is still built.
		try {
			checkDependencies();
		} catch (final Exception e) {
			LOG.error(e.getStackTrace());
		}
		doMultiplePies();
		createChart();
		doCustomLayout();
		return encodeChart(filename);
	}

	/**
	 * Prepare the data
	 */
	private void doMultiplePies() {
		// Variable 0 gives the dataset rows and variable 1 gives the columns. The cells are read
		// in row order, so cell index = i * slices + j. With 2 row categories and 3 column
		// categories, cells 0 to 2 fill row 0 and cells 3 to 5 fill row 1. The cell list must
		// therefore be ordered with variable 1 changing fastest.
		final Matrix table = ((TabulateData) data).getTable();
		final TabulateVariable sliceVariable = table.getVariable(1);
		final TabulateVariable chartVariable = table.getVariable(0);
		final Category[] chartCategories = chartVariable.getCategories();
		final Category[] sliceCategories = sliceVariable.getCategories();
		final double[][] numbers = new double[chartCategories.length][sliceCategories.length];
		final String[] chartLabels = new String[chartCategories.length];
		final String[] sliceLabels = new String[sliceCategories.length];
		final List<TabulateCell> cells = table.getCells();
		int counter = 0;
		double number = 0.0;
		for (int i = 0; i < chartCategories.length; i++) {
			for (int j = 0; j < sliceCategories.length; j++) {
				try {
					number = cells.get(counter).getCurrentValue();
				} catch (final EmptyCellException ece) {
					// An empty cell counts as a zero slice, so the table layout stays intact.
					number = 0d;
				}
				numbers[i][j] = number;
				sliceLabels[j] = sliceCategories[j].getLabel();
				counter++;
			}
			chartLabels[i] = chartCategories[i].getLabel();
		}
		dataset = DatasetUtilities.createCategoryDataset(chartLabels,
														 sliceLabels,
														 numbers);
	}

	private void doCustomLayout() {
		chart.getLegend().setPosition(RectangleEdge.RIGHT);
		chart.getLegend().setFrame(BlockBorder.NONE);
		final MultiplePiePlot multiplePiePlot = (MultiplePiePlot) chart.getPlot();
		multiplePiePlot.setBackgroundPaint(plotAreaColor);

		// The multiple pie plot uses this one template chart for every sub-pie, so these settings
		// apply to all pies.
		final JFreeChart subchart = multiplePiePlot.getPieChart();
		final PiePlot plot = (PiePlot) subchart.getPlot();
		plot.setOutlinePaint(plotAreaColor);
		plot.setBackgroundPaint(plotAreaColor);
		plot.setNoDataMessage(translation.getString("graph.nodatamessage"));
		plot.setDirection(Rotation.CLOCKWISE);
		// Slice labels are removed, and the right-hand legend names the slices instead.
		plot.setLabelGenerator(null);
		plot.setShadowPaint(null);
		
		TabulateVariable variableToBaseColorsOn;
		// In BY_COLUMN order each pie is a column, so its slices are the categories of variable 0.
		// In BY_ROW order the slices are the categories of variable 1.
		if (TableOrder.BY_COLUMN == tableOrder) {
			variableToBaseColorsOn = ((TabulateData) data).getTable().getVariable(0);
		} else if (TableOrder.BY_ROW == tableOrder) {
			variableToBaseColorsOn = ((TabulateData) data).getTable().getVariable(1);
		} else {
			variableToBaseColorsOn = null;
		}
		setColors(plot, variableToBaseColorsOn);
	}

	@Override
	protected void createChart() {
		// The legend flag comes from the inherited legend field, tooltips are on and URLs are off.
		chart = ChartFactory.createMultiplePieChart("", (CategoryDataset) dataset, tableOrder, legend, true, false);
	}
}
