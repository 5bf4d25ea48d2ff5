/*
 * Samples a normal curve to overlay on a frequency polygon chart. The constructor reads the mean
 * and standard deviation from the box-whisker cell and spreads 200 x positions across mean ± 3
 * standard deviations. It stores each x in firstRow and the curve height at that x in lastRow. The
 * JFreeChart getters then serve these two arrays as one series, so all the work happens once, at
 * construction.
 */
package telnebex.client.chart.dataset;

import java.util.List;

import telnebex.client.app.explorer.data.ContentType;
import telnebex.client.app.explorer.data.EmptyCellException;
import telnebex.client.app.explorer.data.FreqPolygonCell;
import telnebex.client.app.explorer.data.FrequencyPolygonData;
import telnebex.client.app.explorer.data.TabulateCell;

import org.jfree.data.xy.AbstractIntervalXYDataset;
import org.jfree.data.xy.IntervalXYDataset;

public class NormalPolygonDataset extends AbstractIntervalXYDataset implements IntervalXYDataset {

	private FrequencyPolygonData data;
	int normalInterval = 200;
	double[] firstRow;
	double[] lastRow;
	boolean expandLimits = true;

	public NormalPolygonDataset(FrequencyPolygonData frequencyPolygonData) {
		data = frequencyPolygonData;
		// The cell list must not be empty, because its first and last cells give the midpoints
		// used for clipping.
		List cells = data.getNormalPolygonCells();
		TabulateCell tabCell = data.getBoxWhiskData();
		FreqPolygonCell firstCell = (FreqPolygonCell)cells.get(0);
		FreqPolygonCell lastCell = (FreqPolygonCell)cells.get(cells.size() - 1);
		firstRow = new double[normalInterval];
		lastRow = new double[normalInterval];
		double firstPoint = (firstCell.getMax() + firstCell.getMin())/2,
		       lastPoint = (lastCell.getMax() + lastCell.getMin())/2,
		       stdev = getStandardDeviation(tabCell),
		       mean = getMean(tabCell);
		final int maxDev = 3;  //restrict normal polygon
		// Example: a mean of 10 and a stdev of 2 give a range of 4 to 16.
		double startPoint = mean - maxDev * stdev,
		       endPoint   = mean + maxDev * stdev;
		// Clipping to the outer cell midpoints applies only when expandLimits is false. With its
		// initial value of true, the curve keeps the full range.
		if (expandLimits == false && startPoint < firstPoint) startPoint = firstPoint;
	    if (expandLimits == false && endPoint > lastPoint) endPoint = lastPoint;
		// With 200 steps, the example increment is 12/200 = 0.06, so x runs 4, 4.06, ..., 15.94
		// and never reaches endPoint itself.
		double count = startPoint,
			   increment = (endPoint - startPoint)/normalInterval;
		for (int i = 0; i < normalInterval; i++) {
			firstRow[i] = count;
			// The 1E-36 fallback for an empty or zero stdev keeps this division from dividing by zero.
			lastRow[i] = normalPolygon((count - mean)/stdev);
			count += increment;
		}
	}
	
	private double getMean(TabulateCell tabCell) {
		// Switches the shared cell's selected measure before reading it. The constructor reads
		// stdev first, so the cell is left set to MEAN afterwards.
		tabCell.getContentType().setSelectedMeasureField(ContentType.MEAN);
		double mean = 0.0d;
		try {
			mean = tabCell.getCurrentValue();
		} catch (EmptyCellException e) {
			mean = 1E-36d;
		}
		return mean;
	}

	private double getStandardDeviation(TabulateCell tabCell) {
		tabCell.getContentType().setSelectedMeasureField(ContentType.STD_DEV);
		double stdev = 0.0d;
		try {
			stdev = tabCell.getCurrentValue();
		} catch (EmptyCellException e) {
			stdev = 1E-36;
		}
		if (stdev == 0.0d) stdev = 1E-36;
		return stdev;
	}

	/**
	 * Returns exp(-z²/2) times a fixed coefficient, and zero beyond five deviations. Inside the ±3
	 * range built above, the cutoff is never reached.
	 */
	protected double normalPolygon(double z) {
		if (Math.abs(z) > 5.0) return 0.0;
		return 0.39894228 * Math.exp(-(z * z/2)); 
	}
	
	public int getSeriesCount() { return 1;	}

	@Override
	public Comparable getSeriesKey(int series) { return ""; }
	
	public String getSeriesName(int series) {
		assert series == 0;
		return "";
	}
	
	public Number getStartX(int series, int item) {
		assert series == 0;
		return new Double(firstRow[item]);
	}

	/**
	 * End equals start, so each item is a point rather than a span.
	 */
	public Number getEndX(int series, int item) {
		assert series == 0;
		return new Double(firstRow[item]);
	}

	public Number getStartY(int series, int item) {
		assert series == 0;
		return new Double(lastRow[item]);
	}

	public Number getEndY(int series, int item) {
		assert series == 0;
		return new Double(lastRow[item]);
	}

	public int getItemCount(int series) {
		assert series == 0;
		return firstRow.length;
	}
	
	public Number getX(int series, int item) {
		assert series == 0;
		return new Double(firstRow[item]);
	}

	public Number getY(int series, int item) {
		assert series == 0;
		return new Double(lastRow[item]);
	}

}
