/*
 * Builds a pie chart of the first table variable, with one slice per valid leaf category sized as
 * its percentage of the summed leaf frequencies. doPies runs the steps in order: a hierarchy check
 * whose failure is only logged, summing, filling the dataset, createChart, doCustomLayout, then
 * the superclass encoder. The encoder needs the chart already built and laid out.
 */
package telnebex.client.chart;

import java.awt.Color;
import java.util.LinkedList;
import java.util.List;

import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.exception.analysis.GraphException;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.util.Rotation;
import org.jfree.util.TableOrder;

public class PieChart extends TabulateDataChart {
	private static final Logger LOG = Logger.getLogger(PieChart.class);

	public PieChart(TabulateData data) {
		this.data = data;
	}

	public JFreeChart doPies(String name) {
		try {
			// A GraphException for categories related as ancestor and descendant is only logged,
			// and the chart is still built.
			checkDependencies();
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		dataset = new DefaultPieDataset();

		TabulateVariable v = ((TabulateData) data).getTable().getVariable(0);

		/* Cache categories for this variable */
		Category[] cats = v.getCategories();

		double smallestCell = 0;
		double largestCell = 0;
		double total = 0;

		/* Find smallest, largest cell and grand total */
		for (int i = 0; i < cats.length; i++) {
			TabulateCategory cat = (TabulateCategory) cats[i];
			// Invalid or non-leaf categories are skipped in both loops, so the total and the
			// slices cover the same categories.
			if (!cat.isValid() || !cat.isLeaf()) {
				continue;
			}

			total += cat.getFrequency();
			smallestCell = Math.min(smallestCell, cat.getFrequency());
			largestCell = Math.max(largestCell, cat.getFrequency());
		}

		/* Add data */
		for (int i = 0; i < cats.length; i++) {
			TabulateCategory cat = (TabulateCategory) cats[i];
			if (!cat.isValid() || !cat.isLeaf()) {
				continue;
			}
			// Each slice value is frequency times 100 over the total, so frequencies 30 and 10
			// give 75.0 and 25.0.
			String label = cats[i].getLabel();
			// A missing or empty label falls back to the category code as the slice key.
			if (label == null || label.length() == 0) {
				label = cats[i].getCode();
			}

			((DefaultPieDataset) dataset).setValue(label, (cats[i].getFrequency() * 100.0 / total));
		}

		createChart();
		doCustomLayout();
		return encodeChart(name);
	}

	private void doCustomLayout() {
		chart.getLegend().setPosition(RectangleEdge.RIGHT);
		chart.getLegend().setFrame(BlockBorder.NONE);
		// The cast relies on createChart having produced a pie chart.
		PiePlot plot = (PiePlot) chart.getPlot();
		plot.setDirection(Rotation.CLOCKWISE);
		plot.setOutlinePaint(Color.WHITE);
		plot.setNoDataMessage(translation.getString("graph.nodatamessage"));
		// A null label generator and null shadow paint remove slice labels and shadows, leaving
		// the legend to name the slices.
		plot.setLabelGenerator(null);
		plot.setShadowPaint(null);

		setColors(plot, ((TabulateData) data).getTable().getVariable(0));
	}

	protected void setColors(PiePlot plot, TabulateVariable v) {
		Category[] cats = v.getCategories();
		// Only valid leaves are counted, so the third such category gets getFillColor(2) whatever
		// its array position, and the superclass wraps the index over its color list.
		int catcount = 0;
		for (int i = 0; i < cats.length; i++) {
			TabulateCategory cat = (TabulateCategory) cats[i];
			if (!cat.isValid() || !cat.isLeaf()) {
				continue;
			}

			plot.setSectionPaint(cat.getLabel(), getFillColor(catcount));
			catcount++;
		}
	}

	protected void createChart() {
		// doPies always sets a DefaultPieDataset, which takes the single-pie branch.
		if (dataset instanceof CategoryDataset)
			chart =
				ChartFactory.createMultiplePieChart(
					"",
					(CategoryDataset) dataset,
					TableOrder.BY_COLUMN,
					legend,
					true,
					false);
		else if (dataset instanceof DefaultPieDataset)
			chart = ChartFactory.createPieChart("", (PieDataset) dataset, legend, true, false);
	}

	/**
	 * Method checking if any values are hierarchically related on
	 * a variable.
	 */
	protected void checkDependencies() throws GraphException {
		Category[] varCats = ((TabulateData) data).getTable().getVariable(0).getCategories();
		List<TabulateCategory> descendants = new LinkedList<TabulateCategory>();

		for (int i = 0; i < varCats.length; i++) {
			TabulateCategory cat1 = (TabulateCategory) varCats[i];

			/* Get descendants of this cat */
			descendants.clear();
			// The first entry the traversal adds is taken to be cat1 itself and removed next,
			// leaving only its descendants to check.
			cat1.traverseDepthFirst(descendants);

			/*Remove cat1 itself */
			descendants.remove(0);

			/* For each category check if it is a descendant of any other */
			for (int j = 0; j < varCats.length; j++) {
				if (descendants.contains(varCats[j])) {
					// The message joins both labels with no separator.
					throw new GraphException((cat1.getLabel() + varCats[j].getLabel()));
				}
			}
		}
	}

}
