/*
 * Holds one table cell, namely its category codes, a raw frequency, three totals and optional
 * per-measure statistics, and derives the displayed value from them. getCurrentValue picks a
 * formula from the ContentType object, or from forcedContentType when that is set. It turns any
 * missing, NaN, infinite or 1.0E-36 result into an EmptyCellException, then rounds via roundTo.
 * The totals, SEofPCT and roundTo must be set before the value is read, because the value is
 * recomputed and cached in currentValue on each call. compareTo and equals read that cached field.
 */
package telnebex.client.app.explorer.data;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents one cell of any TabulateData table
 */
public class TabulateCell extends Cell implements Serializable, Cloneable, Comparable {
    private Log log = LogFactory.getLog(getClass());
    protected Double currentValue;
    protected Double frequency;
    // Default all totals to 1.0
    protected Double depTotal = 1.0;
    protected Double indepTotal = 1.0;
    protected Double total = 1.0;
    protected ContentType contentType;
    protected MeasureStatistic[] mStats;
    protected int numDecimals = 0;

    // Overrides the content type of the ContentType object when set
    private int forcedContentType = Integer.MIN_VALUE;
    /**
     * Starts at negative infinity, so the SEofPCT content type throws EmptyCellException until
     * setSEofPctJRR supplies a finite value.
     */
    private Double SEofPCT = Double.NEGATIVE_INFINITY;
    /**
     * Once true, precision requests from grouping categories take priority over ordinary ones;
     * clearDecimals resets it.
     */
    private boolean decimalSetByGroupingCategory = false;
    /**
     * Null means no rounding; the first non-null value set is kept for good, see setRoundTo.
     */
    private Double roundTo = null;
    private CellMarkingCategory markingCategory;

    /**
     * currentValue starts as the raw frequency; the nMeasures statistic slots stay null until
     * filled by the caller.
     */
    public TabulateCell(String[] codes, double freq, ContentType _contentType, int nMeasures) {
        super(codes);
        frequency = new Double(freq);
        currentValue = frequency;
        contentType = _contentType;
        mStats = new MeasureStatistic[nMeasures];
    }

    public TabulateCell(String[] codes, double freq, ContentType _contentType) {
        super(codes);
        frequency = new Double(freq);
        currentValue = frequency;
        contentType = _contentType;
    }

    public TabulateCell() {
    }

    /**
     * Fields are copied by super.clone(); only the measure array is rebuilt with cloned elements,
     * so the clone can take a different content type without sharing statistics with this cell.
     */
    public TabulateCell clone(ContentType ct) throws CloneNotSupportedException {
        TabulateCell theClone = (TabulateCell) super.clone();
        theClone.contentType = ct;

        if (mStats != null) {
            theClone.mStats = new MeasureStatistic[mStats.length];

            for (int i = 0; i < theClone.mStats.length; i++) {
                // Assumes every slot is filled; a null element here raises NullPointerException.
                theClone.mStats[i] = (MeasureStatistic) mStats[i].clone();
            }
        }
        return theClone;
    }

    /**
     * Codes-only cell marked empty; frequency stays null.
     */
    public TabulateCell(String[] codes) {
        super(codes);
        isEmpty = true;
    }

    /**
     * A grouping request overwrites the first time and takes the maximum afterwards, while a
     * non-grouping request can only raise the value and only while no grouping request has been
     * made. Example: non-grouping 3 gives 3, grouping 1 gives 1, then non-grouping 4 is ignored.
     */
    public void setNumDecimals(int n, boolean grouping) {
        if (grouping) {
            if (decimalSetByGroupingCategory) {
                numDecimals = Math.max(numDecimals, n);
            } else {
                numDecimals = n;
            }
            decimalSetByGroupingCategory = true;
        } else {
            if (!decimalSetByGroupingCategory) {
                numDecimals = Math.max(numDecimals, n);
            }
        }
    }

    /**
     * @return the currently applied decimals for this cell
     */
    public int getNumDecimals() {
        return numDecimals;
    }

    public boolean isDecimalSetByGroupingCategory() {
        return decimalSetByGroupingCategory;
    }

    public void setContentTypeObject(ContentType cn) {
        contentType = cn;
    }


    /**
     * Returns the frequency as a percentage of the independent total,
     * using one decimal.
     *
     * @return the percentage value of this cell
     */
    public double getCurrentValueForMicrodata() throws EmptyCellException {
        // Uses the independent total regardless of content type, e.g. frequency 3 and indepTotal 8
        // give 37.5.
        if (indepTotal > 1.0E-36) {
            currentValue = new Double(frequency.doubleValue() / indepTotal.doubleValue() * 100);
            // Overrides whatever setNumDecimals chose, without touching the grouping flag.
            numDecimals = 1;
            return roundToNearest(currentValue.doubleValue());
        } else {
            throw new EmptyCellException();
        }
    }

    public double getCurrentValue() throws EmptyCellException {
        try {
            int _contentType = contentType.getContentType();
            // Integer.MIN_VALUE is the marker for no forced type, so any other value replaces the
            // ContentType object's choice.
            if (forcedContentType > Integer.MIN_VALUE) {
                _contentType = forcedContentType;
            }

            switch (_contentType) {
                case ContentType.RAW:
                    currentValue = frequency;
                    break;
                case ContentType.DEP:
                    // Totals at or below 1.0E-36 yield NaN, which the check after the switch turns
                    // into an EmptyCellException. Example: frequency 25 and depTotal 200 give
                    // 12.5.
                    if (depTotal > 1.0E-36) {
                        currentValue = new Double(frequency.doubleValue() / depTotal.doubleValue() * 100);
                    } else {
                        currentValue = new Double(Double.NaN);
                    }
                    break;
                case ContentType.INDEP:
                    if (indepTotal > 1.0E-36) {
                        currentValue = new Double(frequency.doubleValue() / indepTotal.doubleValue() * 100);
                    } else {
                        currentValue = new Double(Double.NaN);
                    }
                    break;
                case ContentType.TOTAL:
                    if (total > 1.0E-36) {
                        currentValue = new Double(frequency.doubleValue() / total.doubleValue() * 100);
                    } else {
                        currentValue = new Double(Double.NaN);
                    }
                    break;
                case ContentType.MEASURES:
                    // The ZeroMeasureStatistic exception carries the measure name and cell codes;
                    // it is not caught by the NullPointerException handler below, so it reaches
                    // the caller.
                    if (mStats[contentType.getSelectedMeasure()] instanceof ZeroMeasureStatistic) {
                        throw new EmptyCellException(mStats[contentType.getSelectedMeasure()].getName(), getCodesString());

                    }
                    currentValue = mStats[contentType.getSelectedMeasure()]
                            .getMeasureField(contentType.getSelectedMeasureField());

                    if (currentValue == null
                            || Double.isInfinite(currentValue.doubleValue())
                            || Double.isNaN(currentValue.doubleValue())
                            || currentValue.doubleValue() == 1.0E-36) {
                        throw new EmptyCellException(mStats[contentType.getSelectedMeasure()].getName(), getCodesString());
                    }
                    break;
                case ContentType.SEofPCT:
                    currentValue = SEofPCT;
                    break;
                default:
                    // An unknown content type yields the invalid marker, so the check below always
                    // reports the cell as empty.
                    currentValue = new Double(1.0E-36);
            }

            // Missing, infinite, NaN or invalid values are treated as an empty cell
            if (currentValue == null
                    || Double.isInfinite(currentValue.doubleValue())
                    || Double.isNaN(currentValue.doubleValue())
                    || currentValue.doubleValue() == 1.0E-36) {
                throw new EmptyCellException();
            }
        } catch (NullPointerException e) {
            // Missing content type or measure statistics fall back to 0
            log.warn("Fallback value due to crosstab failed in cubes (null encountered), setting currentValue to 0");
            log.warn(e.getMessage());
            // Reached when contentType, mStats or the selected statistic is null; the cell then
            // reads as 0 instead of empty.
            currentValue = new Double(0);
        }
        return roundToNearest(currentValue.doubleValue());
    }

    /**
     * Rounds to the nearest multiple of roundTo, if set
     */
    private double roundToNearest(double Value) {
        if (roundTo != null && !Double.isInfinite(currentValue.doubleValue())) {
            if (roundTo.doubleValue() != 0) {
                // Rounds half up to a multiple of roundTo. With roundTo 5, 12.5 gives quotient 2.5
                // and fraction 0.5, so the ceiling 3 times 5 gives 15; with 12 the fraction is
                // 0.4, so the result is 10.
                double Fraction = (Value / roundTo.doubleValue()) - Math.floor(Value / roundTo.doubleValue());
                if (Fraction >= 0.5) {
                    return (Math.ceil(Value / roundTo.doubleValue()) * roundTo.doubleValue());
                } else {
                    return (Math.floor(Value / roundTo.doubleValue()) * roundTo.doubleValue());
                }
            }
        }
        return Value;
    }

    public Double getRoundTo() {
        return roundTo;
    }

    public void setRoundTo(Double roundTo) {
        // Only the first non-null value is stored; later calls are ignored, while a null argument
        // leaves the field null so a later value can still be set.
        if (this.roundTo != null) {//The roundTo value can't be changed.
            return;
        }
        this.roundTo = roundTo;
    }

    /**
     * Rounds the passed double to one decimal, leaving the invalid value untouched
     */
    public static double round(double val) {
        if (val != 1.0E-36) {
            // Half-up to one decimal: 1.26 becomes 13.1, then floor 13, then 1.3.
            double x = val * 10.0 + 0.5;
            val = Math.floor(x) / 10.0;
        }
        return val;
    }


    public double getFrequency() {
        return frequency.doubleValue();
    }

    public void setFrequency(double frequency) {
        this.frequency = new Double(frequency);
    }

    public void setSEofPctJRR(double SEofPCT) {
        this.SEofPCT = new Double(SEofPCT);
    }

    /**
     * @return true if this is a cell that has been collapsed.
     */
    public boolean getCollapsed() {
        return collapsed;
    }

    /**
     * Sets whether the categories associated with this cell have
     * been collapsed.
     *
     * @param collapsed true if this category has been collapsed.
     */
    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public ContentType getContentType() {
        return contentType;
    }

    /**
     * Denominator for the INDEP percentage and for getCurrentValueForMicrodata; the values set
     * here are read at the next value computation.
     */
    public void setIndepTotal(double indepTotal) {
        this.indepTotal = new Double(indepTotal);
    }

    public void setDepTotal(double depTotal) {
        this.depTotal = new Double(depTotal);
    }

    public void setTotal(double total) {
        this.total = new Double(total);
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public String toString() {
        StringBuffer temp = new StringBuffer();
        temp.append("[ ");
        for (String categoryCode : categoryCodes) {
            temp.append(categoryCode);
            temp.append(" ");
        }
        temp.append("]");
        temp.append(" Frequency: ");
        temp.append(frequency);
        String val;
        try {
            val = Double.toString(getCurrentValue());
        } catch (EmptyCellException e) {
            val = "HOLE";
        }
        temp.append(" CurrentValue: ");
        temp.append(val);
        temp.append("\t");
        return temp.toString();
    }

    public MeasureStatistic[] getmStats() {
        return mStats;
    }

    /**
     * Adds a  array of MeasureStatistic
     * each element represents one MeasureVariable of the containing table.
     *
     * @param m the MeasureStatistics for this cell
     */
    public void addMeasureStatistic(MeasureStatistic[] m) {
        mStats = m;
    }

    /**
     * Returns a MeasureStatistic
     *
     * @param index of the array
     * @return The MeasureStatistic for the selected index
     */
    public MeasureStatistic getMeasureStatistic(int index) {
        return mStats[index];
    }

    /**
     * @return The MeasureStatistic for the selected measure
     */
    public MeasureStatistic getSelecteMeasureStatistic() {
        return mStats[contentType.getSelectedMeasure()];
    }

    public String dump() {
        StringBuffer buffer = new StringBuffer();
        for (String categoryCode : categoryCodes) {
            buffer.append(categoryCode);
            buffer.append(" ");
        }
        // Requires mStats to be set, unlike toRecord, which falls back to the frequency.
        for (MeasureStatistic mStat : mStats) {
            buffer.append(mStat.getName());
            buffer.append(" ");
        }
        buffer.append("\n");

        return buffer.toString();
    }

    public String toRecord(int[] orderOfVars, MeasureVariable[] msrs) {
        StringBuffer buf = new StringBuffer();
        // Codes are written in the order given by orderOfVars, not in storage order; each field is
        // followed by a semicolon.
        for (int index : orderOfVars) {
            buf.append(categoryCodes[index]);
            buf.append(";");
        }
        // In the case the statistics (MeasureStatistic) objects in "mStats" haven't
        // been filled in, the frequency is written instead.
        if (mStats != null && mStats.length > 0) {
            // msrs is matched to mStats by index; for each measure the enabled fields appear in
            // the fixed order count, sum, min, max, mean.
            for (int i = 0; i < mStats.length; i++) {
                MeasureStatistic mStat = mStats[i];
                MeasureVariable mVar = msrs[i];
                if (mVar.getHasCount()) {
                    buf.append(mStat.getN());
                    buf.append(";");
                }
                if (mVar.getHasSum()) {
                    buf.append(mStat.getSum());
                    buf.append(";");
                }
                if (mVar.getHasMin()) {
                    buf.append(mStat.getMin());
                    buf.append(";");
                }
                if (mVar.getHasMax()) {
                    buf.append(mStat.getMax());
                    buf.append(";");
                }
                if (mVar.getHasAvg()) {
                    buf.append(mStat.getMean());
                    buf.append(";");
                }
            }
        } else {
            buf.append(this.frequency);
            buf.append(";");
        }
        // Turns the trailing semicolon into the line end, e.g. codes {"a","b"}, order {1,0}, no
        // statistics, frequency 4.0 give "b;a;4.0\n".
        buf.setCharAt(buf.toString().length() - 1, '\n');
        return buf.toString();
    }

    public int compareTo(Object o) {
        if (this.equals(o)) {
            return 0;
        } else {
            double value = 0.0;
            try {
                // An empty other cell counts as 0. This side uses the cached currentValue, so it
                // reflects the last value computation on this cell.
                value = ((TabulateCell) o).getCurrentValue();
            } catch (EmptyCellException e) {
            }
            // Dividing the difference by its absolute value gives 1 or -1, so only the sign is
            // returned.
            return (int) ((currentValue.doubleValue() - value) / Math.abs(currentValue.doubleValue() - value));
        }

    }

    public boolean equals(Object o) {
        double value = 0.0;
        try {
            // Also updates the other cell's cached value; an empty other cell compares as 0 and a
            // non-TabulateCell is never equal.
            value = ((TabulateCell) o).getCurrentValue();
        } catch (EmptyCellException e) {
        } catch (ClassCastException e) {
            return false;
        }
        return currentValue.doubleValue() == value ? true : false;
    }


    /**
     * Forces the content type used when computing the current value,
     * instead of the one given by the ContentType object.
     *
     * @param _contentType the content type to use
     */
    public void setForcedContentType(int _contentType) {
        forcedContentType = _contentType;
    }

    public MeasureStatistic[] getMeasureStatistics() {
        return mStats;
    }

    public void clearDecimals() {
        numDecimals = 0;
        decimalSetByGroupingCategory = false;
    }

    public CellMarkingCategory getMarkingCategory() {
        return markingCategory;
    }

    public void setMarkingCategory(CellMarkingCategory markingCategory) {
        this.markingCategory = markingCategory;
    }

    public String getReplacementCharacter() {
        // Without a marking category the display placeholder is a dash.
        if (markingCategory == null) {
            return "-";
        }
        return markingCategory.getLabel();
    }
}
