/*
 * Wraps a list of frequency polygon bins, plus box-and-whisker data, and turns the bins into one
 * plotted series. The constructor stores a read-only view of the list and computes the peak
 * density once. The x and y series are rebuilt from the bins on every call, and getMin and getMax
 * read the two ends of the x series. The series methods always report exactly one series, an empty
 * variable order and no variable names.
 */
package telnebex.client.app.explorer.data;

import java.util.Collections;
import java.util.List;

/** 
 * A class to hold frequency polygon data results.
 *
 */

public class FrequencyPolygonData extends TelnebexData implements Cloneable {

	private List polygonCells;

	private TabulateCell boxWhiskData;

	private String varLabel;

	private List normalPolygonCells = null;

	/**
	 * The value starts at 0.45, and calculateMaxDensity can only raise it, so the reported peak
	 * never falls below 0.45 even when every bin density is smaller.
	 */
	private double maxDensity = 0.45;
	
	private double min = Double.MAX_VALUE;
	
	private double max = Double.MIN_VALUE;

	private boolean hasSeofMeanJRR = false;

	private boolean hasPlausibleValues;
	
	/**
	 * Creates frequency polygon data from the given polygon cells.
	 * 
	 * @param p
	 *            the polygon cells
	 * @param boxWhiskData
	 *            the box-and-whisker data
	 */
	public FrequencyPolygonData(List p, TabulateCell boxWhiskData) {
		this.polygonCells = Collections.unmodifiableList(p);
		this.boxWhiskData = boxWhiskData;
		this.numVarsVisible = 0;
		this.analysisType = 1;
		this.normalPolygonCells = p;
		// This call must come after polygonCells is set, since it scans that list.
		calculateMaxDensity();
	}

	public String getVarLabel() {
		return varLabel;
	}

	public void setVarLabel(String varLabel) {
		this.varLabel = varLabel;
	}

	/**
	 * Calculates maximum density
	 * 
	 * 
	 */
	protected void calculateMaxDensity() {
		// A linear scan keeps the largest density; for example, densities 0.3, 0.6 and 0.5 raise
		// maxDensity from 0.45 to 0.6.
		for (int i = 0; i < polygonCells.size(); i++) {
			if (((FreqPolygonCell) polygonCells.get(i)).getDensity()
					.doubleValue() > maxDensity)
				maxDensity = ((FreqPolygonCell) polygonCells.get(i))
						.getDensity().doubleValue();
		}
	}
	
	public double getMaxDensity() {
		return maxDensity;
	}
	
	public double getMax() {
		double[] vals = getXSeries(0);
		return vals[vals.length - 1];
	}

	public double getMin() {
		return getXSeries(0)[0];
	}
	
	public List getNormalPolygonCells() {
		return normalPolygonCells;
	}

	public TabulateCell getBoxWhiskData() {
		return boxWhiskData;
	}

	public List getPolygonCells() {
		return polygonCells;
	}
	
	public String getAnalysisHeader() {
		return varLabel;
	}

	public String getAnalysisHeader(boolean lineBreaks) {
		return getAnalysisHeader();
	}

	public String[] getOrderOfVariables() {
		return new String[0];
	}

	public String getVariableName(int varNum) {
		return null;
	}

	public int getNumSeries() {
		return 1;
	}

	/**
	 * Builds size + 2 points: the first bin's lower bound, each bin's midpoint, then the last
	 * bin's upper bound, so bins [0,10] and [10,20] give 0, 5, 15, 20. An empty list makes get(0)
	 * throw, and index is not used.
	 */
	public double[] getXSeries(int index) {
		double[] xSeries = new double[polygonCells.size() + 2];
		FreqPolygonCell freqCell = (FreqPolygonCell) polygonCells.get(0);
		xSeries[0] = freqCell.getMin();
		for (int i = 1; i <= polygonCells.size(); i++) {
			freqCell = (FreqPolygonCell) polygonCells.get(i - 1);
			xSeries[i] = (freqCell.getMax() + freqCell.getMin()) / 2;
		}
		freqCell = (FreqPolygonCell) polygonCells.get(polygonCells.size() - 1);
		xSeries[xSeries.length - 1] = freqCell.getMax();

		return xSeries;
	}

	/**
	 * Matches getXSeries point for point, with zero density at both outer bounds, so bin densities
	 * 0.2 and 0.4 give 0, 0.2, 0.4, 0.
	 */
	public double[] getYSeries(int index) {
		double[] ySeries = new double[polygonCells.size() + 2];
		ySeries[0] = 0;
		for (int i = 1; i <= polygonCells.size(); i++) {
			ySeries[i] = ((FreqPolygonCell) polygonCells.get(i - 1))
					.getDensity().doubleValue();
		}
		ySeries[ySeries.length - 1] = 0;

		return ySeries;
	}

	/**
	 * @param hasSeofMeanJRR The hasSeofMeanJRR to set.
	 */
	public void setHasSEofMeanJRR(boolean hasSeofMeanJRR) {
		this.hasSeofMeanJRR = hasSeofMeanJRR;
	}

	/**
	 * @return Returns the hasSeofMeanJRR.
	 */
	public boolean hasSEofMeanJRR() {
		return hasSeofMeanJRR;
	}

	/**
	 * @return Returns the hasPlausibleValues.
	 */
	public boolean isHasPlausibleValues() {
		return hasPlausibleValues;
	}

	/**
	 * @param hasPlausibleValues
	 *            The hasPlausibleValues to set.
	 */
	public void setHasPlausibleValues(boolean hasPlausibleValues) {
		this.hasPlausibleValues = hasPlausibleValues;
	}
}
