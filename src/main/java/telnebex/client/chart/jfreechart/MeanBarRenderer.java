package telnebex.client.chart.jfreechart;

import org.jfree.chart.renderer.category.BarRenderer;

/**
 * Bar renderer for charts of means: each bar starts at the overall mean instead of at zero, so a
 * value above the mean is drawn as a bar going up (or right) from the mean and a value below it as
 * a bar going down (or left). BarChartMean sets the range axis itself, to the span of the values.
 */
public class MeanBarRenderer extends BarRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * @param mean the value the bars start from, the mean of the whole table
	 */
	public MeanBarRenderer(double mean) {
		super();
		setBase(mean);
	}
}
