/*
 * Cell holding descriptive statistics for one combination of category codes: mean, N, extremes,
 * sums, standard deviation, confidence bounds and box-plot quartiles. Three constructors build a
 * full cell, a collapsed cell with only the basic figures, or a placeholder with codes only.
 * getField maps Table field constants to these values and returns 1e-36 for anything unknown, the
 * same value each constructor puts in every field it leaves unset.
 */
package telnebex.client.app.explorer.data;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DescriptiveCell extends Cell implements Serializable {

    private static Log logger = LogFactory.getLog(DescriptiveCell.class);

    protected double mean;
    protected double N;  // => is actually a value
    protected double min;
    protected double max;
    protected double sum;
    protected double sumSquares;
    protected double stdDev;
    protected double conf95min;
    protected double conf95max;
    protected double conf99min;
    protected double conf99max;
    protected double boxW_low;
    protected double quart_1;
    protected double median;
    protected double quart_3;
    protected double boxW_high;


    public DescriptiveCell(String[] categoryCode, double mean, double N, double min, double max,
                           double sum, double sumSquares, double stdDev,
                           double conf95min, double conf95max, double conf99min, double conf99max,
                           double boxW_low, double quart_1, double median, double quart_3, double boxW_high) {

        super(categoryCode);

        this.mean = mean;
        this.N = N;
        this.min = min;
        this.max = max;
        this.sum = sum;
        this.sumSquares = sumSquares;
        this.stdDev = stdDev;
        this.conf95min = conf95min;
        this.conf95max = conf95max;
        this.conf99min = conf99min;
        this.conf99max = conf99max;
        this.boxW_low = boxW_low;
        this.quart_1 = quart_1;
        this.median = median;
        this.quart_3 = quart_3;
        this.boxW_high = boxW_high;
        // Full cells are not collapsed, so getUCodes returns their codes unchanged.
        collapsed = false;
    }



    /**
     * This constructor is for collapsed cells
     */

    public DescriptiveCell(String[] categoryCode, double mean, double N, double min, double max,
                           double sum, double stdDev, double sumSquares) {
        // The argument order here is sum, stdDev, sumSquares, unlike the full constructor, which
        // takes sumSquares before stdDev.
        super(categoryCode);

        this.mean = mean;
        this.N = N;
        this.min = min;
        this.max = max;
        this.sum = sum;
        this.stdDev = stdDev;
        this.sumSquares = sumSquares;
        // Marks the cell collapsed so getUCodes drops the entries equal to collapsed from its
        // codes.
        collapsed = true;

        // Confidence bounds and box-plot values are not supplied for collapsed cells and get the
        // shared 1e-36 value.
        conf95min = 1e-36;
        conf95max = 1e-36;
        conf99min = 1e-36;
        conf99max = 1e-36;

        boxW_low = 1e-36;
        quart_1 = 1e-36;
        median = 1e-36;
        quart_3 = 1e-36;
        boxW_high = 1e-36;

    }



    /**
     * This constructor is for initial values when we queried the cube for data.
     * It does not contain any data - just the codes.
     */

    public DescriptiveCell(String[] catCodes) {
        super(catCodes);
        
        // Every statistic gets the shared 1e-36 value; only the codes carry information.
        mean = 1e-36;
        N = 1e-36;
        min = 1e-36;
        max = 1e-36;
        sum = 1e-36;
        sumSquares = 1e-36;
        stdDev = 1e-36;
        conf95min = 1e-36;
        conf95max = 1e-36;
        conf99min = 1e-36;
        conf99max = 1e-36;
        boxW_low = 1e-36;
        quart_1 = 1e-36;
        median = 1e-36;
        quart_3 = 1e-36;
        boxW_high = 1e-36;

        // set cell status
        collapsed = false;
        // This is the only constructor that sets isEmpty to true, marking a cell that has codes
        // but no data yet.
        isEmpty = true;
    }



    /**
     * Returns the unique cell codes in the cell
     * If the Cell has not been collapsed it just returns the cell codes
     * <p>
     * <B>Note</B>
     * <p> Array has different length depending on whether or not the cell has been collapsed
     */

    public String[] getUCodes() {
        if (collapsed == false) {
            return getCodes();
        } else {

            // The first pass counts codes that are not the word collapsed after trimming, to size
            // the result; the second copies those codes untrimmed. Example: {a, collapsed, b}
            // gives {a, b}.
            int count = 0;
            for (int i = 0; i < categoryCodes.length; i++) {
                if (!categoryCodes[i].trim().equals("collapsed")) {
                    count++;
                }
            }

            String[] catCodes = new String[count];

            int inc = 0;
            for (int i = 0; i < categoryCodes.length; i++) {
                if (!categoryCodes[i].trim().equals("collapsed")) {
                    catCodes[inc] = categoryCodes[i];
                    inc++;
                }

            }

            return catCodes;
        }
    }



    /**
     * Reads one statistic by its Table field constant, so a caller can pick a value generically
     * instead of calling a named getter.
     */
    public double getField(int FIELD) {

        switch (FIELD) {

            case Table.MEDIAN:
                return median;

            case Table.MEAN:
                return mean;

            case Table.MIN:
                return min;

            case Table.MAX:
                return max;

            case Table.STD_DEV:
                return stdDev;


            case Table.SUM:
                return sum;


            case Table.N:
                return N;


            case Table.CONF_95_MIN:
                return conf95min;


            case Table.CONF_95_MAX:
                return conf95max;

            case Table.CONF_99_MIN:
                return conf99min;

            case Table.CONF_99_MAX:
                return conf99max;


            case Table.QUART_1:
                return quart_1;

            case Table.QUART_3:
                return quart_3;

            case Table.BOX_W_LOW:
                return boxW_low;

            case Table.BOX_W_HIGH:
                return boxW_high;

            case Table.SUM_SQUARES:
                return sumSquares;

            default:
                // Values above 16 or below 0 log that no field matches, 0 to 2 log a hint to use
                // getCode or getLabel, and any other unmatched value logs nothing; every case
                // returns 1e-36.
                if (FIELD > 16 || FIELD < 0) {
                    logger.debug(FIELD + " not associated with a field");
                } else if (FIELD >= 0 && FIELD < 3) {
                    logger.debug("Use method  0: getCode or 1: getLabel instead");
                }
                return 1e-36;
        }
    }


    public double getMean() {
        return mean;
    }

    public double getN() {
        return N;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getSum() {
        return sum;
    }


    public double getSumSquares() {
        return sumSquares;
    }


    public double getStdDev() {
        return stdDev;
    }

    public double getConf95Min() {
        return conf95min;
    }

    public double getConf95Max() {
        return conf95max;
    }

    public double getConf99Min() {
        return conf99min;
    }

    public double getConf99Max() {
        return conf99max;
    }

    public double getBoxW_Low() {
        return boxW_low;
    }

    public double getQuart_1() {
        return quart_1;
    }

    public double getMedian() {
        return median;
    }

    public double getQuart_3() {
        return quart_3;
    }

    public double getBoxW_High() {
        return boxW_high;
    }


    /**
     * Reports the isEmpty flag, which the codes-only constructor sets to true.
     */
    public boolean isEmpty(){
        return this.isEmpty;
    }

    
    /**
     * Lists only the category codes, each followed by a space, as in Codes:[ a b ] plus a newline;
     * no statistics are included.
     */
    public String toString() {

        StringBuffer buffer = new StringBuffer();

        buffer.append("Codes:[ ");
        for (String categoryCode : categoryCodes) {
            buffer.append(categoryCode + " ");
        }
        buffer.append("]\n");
        return buffer.toString();
    }
}
