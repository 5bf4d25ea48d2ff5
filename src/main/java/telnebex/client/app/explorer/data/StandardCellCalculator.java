/*
 * Combines the tabulated cells of a matrix into one derived cell, using a numbered scheme and a
 * constant. The calculate method first seeds one MeasureStatistic per matrix measure with the
 * scheme's start value. It then picks a start frequency, a term count and an operation. It folds
 * the first numTerms cells into the frequency and the seeds, in order. Schemes 11, 12 and 13
 * post-process the totals into a share, an average or a percent difference. When the recode flag
 * is set, zero statistics are replaced by real values instead of blanking the result.
 */
package telnebex.client.app.explorer.data;

/**
 * This CellCalculator calculates results from cell operations
 */
class StandardCellCalculator implements CellCalculator {
    
    // Several cell operation types
    private final int PLUS    = 1;
    /**
     * These operation codes are compared with the local operation variable, and in the recode
     * branch also with scheme itself.
     */
    private final int MINUS   = 2;
    private final int MULT    = 3;
    private final int DIV     = 4;
    private final int PLUSMINUS = 5;
    private final int MULTDIV   = 6;
    private final int AGGR      = 7;

    /**
     * Recognised values run from -1 to 13. Any other value sums all cells from zero, using the
     * default seeds.
     */
    private int scheme;
    /**
     * Used as the freq operand by schemes 0, 1, 2, 3, 5, 6, 8, 9 and 12. Schemes 4, 7, 10, 11 and
     * 13 ignore it for freq, and the seeds use it only with recode or in the explicit cases.
     */
    private double constant;
    private boolean recode = false;

    /** 
     * Creates a new StandardCellCalculator object 
     *
     * @param scheme    the scheme to be used in matrix calculation
     * @param constant  the constant to be used in matrix calculation
     * @param recode    true if missing statistics are to be replaced by values
     */
    public StandardCellCalculator(int scheme, double constant, boolean recode){
        this.scheme = scheme;
        this.constant = constant;
        this.recode = recode;
    }

    /** Return the scheme of this CellCalculator */
    public int getScheme(){
        return scheme;
    }

    /** Return the constant of this CellCalculator */
    public double getConstant(){
        return constant;
    }
	
    /** Returns true if recode option is selected  */
    public boolean getRecode(){
        return recode;
    }

    /** Calculates cell results */
    @Override
    public TabulateCell calculate(Matrix matrix, TabulateCell[] cells, String[] codes) {
        // Stays null when the matrix has no measures; every later measure step is guarded by
        // measures != null.
        MeasureStatistic[] tmpMeasureStatistics = null;
        MeasureVariable[] measures = null;
        double freq = 0;
        // Schemes 2, 3, 5, 6, 8 and 9 lower this to 1, and schemes 4, 7, 10 and 13 set it to 2.
        // The cells array must then hold at least that many entries, because indexing it happens
        // outside the try.
        int numTerms = cells.length;
        int operation = PLUS;
        
        // Additivity scheme specified locally 
	int localAdditivity = matrix.getAdditiviyForMeasure(codes);
        
        // A localAdditivity of -1 means no override for these codes; any other value replaces each
        // measure's own additivity in its seed.
        if (matrix.getMeasureArray() != null) {
            measures = matrix.getMeasureArray();
            tmpMeasureStatistics = new MeasureStatistic[measures.length];

            // Each seed carries the same start value as freq, so measures follow the frequency's
            // arithmetic. For example, scheme 8 with constant 4 seeds 25 for both.
            for (int i=0; i<tmpMeasureStatistics.length; i++) {
                int additivity = measures[i].getAdditivity();
                if (localAdditivity != -1) {
                    additivity = localAdditivity;
                }
                switch (scheme) {
                // Without recode, a local additivity of 2 seeds NaN values carrying the constant
                // as the non-additive value. Otherwise a zero placeholder is seeded, which the
                // first real cell statistic replaces.
                case -1:
                    if (recode) {
                        tmpMeasureStatistics[i] = new MeasureStatistic(measures[i].getCode(), new Double(constant), new Double(constant), new Double(constant), new Double(constant), new Double(constant), new Double(Double.NaN), new Double(Double.NaN), new Double(Double.NaN), new Double(constant), additivity);
                    }
                    else if (localAdditivity == 2) {
                        tmpMeasureStatistics[i] = new MeasureStatistic(measures[i].getCode(), new Double(Double.NaN), new Double(Double.NaN), new Double(Double.NaN), new Double(Double.NaN), new Double(Double.NaN), new Double(Double.NaN), new Double(Double.NaN), new Double(Double.NaN), new Double(constant), localAdditivity);
                    }
                    else {
                        tmpMeasureStatistics[i] = new ZeroMeasureStatistic(measures[i].getCode(), additivity);
                    }
                    break;
                case 0:
                case 1:
                case 3:
                case 6:
                case 12:
                    tmpMeasureStatistics[i] = new MeasureStatistic(measures[i].getCode(), new Double(constant), new Double(constant), new Double(constant), new Double(constant), new Double(constant), new Double(Double.NaN), new Double(Double.NaN), new Double(Double.NaN), new Double(constant), additivity);
                    break;
                case 8:
                    tmpMeasureStatistics[i] = new MeasureStatistic(measures[i].getCode(), new Double(100.0 / constant), new Double(100.0 / constant), new Double(100.0 / constant), new Double(100.0 / constant), new Double(100.0 / constant), new Double(Double.NaN), new Double(Double.NaN), new Double(Double.NaN), new Double(100.0 / constant), additivity);
                    break;
                case 9:
                    tmpMeasureStatistics[i] = new MeasureStatistic(measures[i].getCode(), new Double(100.0 * constant), new Double(100.0 * constant), new Double(100.0 * constant), new Double(100.0 * constant), new Double(100.0 * constant), new Double(Double.NaN), new Double(Double.NaN), new Double(Double.NaN), new Double(100.0 * constant), additivity);
                    break;
                case 2:
                    tmpMeasureStatistics[i] = new MeasureStatistic(measures[i].getCode(), new Double(-constant), new Double(-constant), new Double(-constant), new Double(-constant), new Double(-constant), new Double(Double.NaN), new Double(Double.NaN), new Double(Double.NaN), new Double(-constant), additivity);
                    break;
                case 5:
                    tmpMeasureStatistics[i] = new MeasureStatistic(measures[i].getCode(), new Double(1.0 / constant), new Double(1.0 / constant), new Double(1.0 / constant), new Double(1.0 / constant), new Double(1.0 / constant), new Double(Double.NaN), new Double(Double.NaN), new Double(Double.NaN), new Double(1.0 / constant), additivity);
                    break;
                case 7:
                    tmpMeasureStatistics[i] = new MeasureStatistic(measures[i].getCode(), new Double(1), new Double(1), new Double(1), new Double(1), new Double(1), new Double(Double.NaN), new Double(Double.NaN), new Double(Double.NaN), new Double(1), additivity);
                    break;
                case 10:
                    tmpMeasureStatistics[i] = new MeasureStatistic(measures[i].getCode(), new Double(100), new Double(100), new Double(100), new Double(100), new Double(100), new Double(Double.NaN), new Double(Double.NaN), new Double(Double.NaN), new Double(100), additivity);
                    break;
                // Reached by schemes 4, 11 and 13 and by unknown schemes.
                default:
                    if (recode) { 
                        tmpMeasureStatistics[i] = new MeasureStatistic(measures[i].getCode(), new Double(constant), new Double(constant), new Double(constant), new Double(constant), new Double(constant), new Double(Double.NaN), new Double(Double.NaN), new Double(Double.NaN), new Double(constant), additivity);
                    }
                    else {
                        tmpMeasureStatistics[i] = new ZeroMeasureStatistic(measures[i].getCode(), additivity);
                    }
                    break;
		}
            }
        }
        
        // Choose the number of terms, the start value and the operation
        switch(scheme) {
        case -1:
            freq = 0;
            operation = AGGR;
            break;
            
        case 0:
            freq = constant;
            operation = PLUS;
            break;
            
        case 1:
            freq = constant;
            operation = MULT;
            break;
            
        // Subtracts the constant from the first cell: with cell 10 and constant 3, the result is
        // -3 + 10 = 7.
        case 2:
            numTerms = 1;
            freq = -constant;
            operation = PLUS;
            break;
            
        // Gives the constant minus the first cell.
        case 3:
            numTerms = 1;
            freq = constant;
            operation = MINUS;
            break;
            
        // freq stays 0, so the result is 0 + cells[0] - cells[1].
        case 4:
            numTerms = 2;
            operation = PLUSMINUS;
            break;
            
        case 5:
            numTerms = 1;
            freq = 1.0 / constant;
            operation = MULT;
            break;
            
        case 6:
            numTerms = 1;
            freq = constant;
            operation = DIV;
            break;
            
        // The result is 1 * cells[0] / cells[1]; scheme 10 does the same starting from 100.
        case 7:
            numTerms = 2;
            freq = 1;
            operation = MULTDIV;
            break;
            
        case 8:
            numTerms = 1;
            freq = 100.0 / constant;
            operation = MULT;
            break;
            
        case 9:
            numTerms = 1;
            freq = constant * 100.0;
            operation = DIV;
            break;
            
        case 10:
            numTerms = 2;
            freq = 100;
            operation = MULTDIV;
            break;
            
        // Sums every cell from zero; the sum is later turned into the first cell's percentage
        // share.
        case 11:
            numTerms = cells.length;
            freq = 0;
            operation = PLUS;
            break;
            
        case 12:
            freq = constant;
            operation = PLUS;
            break;
            
        // Builds cells[0] - cells[1], which is later scaled to a percentage of cells[1].
        case 13:
            numTerms = 2;
            operation = PLUSMINUS;
            break;
        // The default leaves numTerms at cells.length, freq at 0 and the operation at PLUS, so it
        // sums every cell.
        default:
            break;
        }
        
        // Recalculate each block of the cell separately
        for (int i = 0; i < numTerms; i++) {
            
            // A null cell is skipped, so it leaves freq and all accumulators unchanged for its
            // term.
            TabulateCell tempCell = cells[i];
            
            // Recalculate freq
            if (tempCell != null) {
                // AGGR sums the frequency like PLUS; only the measures use aggregate.
                if (operation == AGGR || operation == PLUS || (operation == PLUSMINUS && i == 0)) {
                    freq += tempCell.getFrequency();
                }
                else if (operation == MINUS || (operation == PLUSMINUS && i == 1)){
                    freq -= tempCell.getFrequency();
                }
                else if ((operation == MULT) || (operation==MULTDIV && i==0)) {
                    freq *= tempCell.getFrequency();
                }
                else if (operation == DIV || (operation == MULTDIV && i == 1)) {
                    freq /= tempCell.getFrequency();
                }

                if(measures!=null){
                    for (int j=0; j<measures.length; j++) {
                                                                
                        // Without recode, one zero statistic in any term replaces the accumulator
                        // with an empty MeasureStatistic, discarding what was built so far.
                        if (tempCell.getMeasureStatistic(j) instanceof ZeroMeasureStatistic && !recode) {
                            tmpMeasureStatistics[j] = new MeasureStatistic();
                        } else {
                            // A zero seed is replaced by a clone of the cell's statistic instead
                            // of being combined with it. The clone keeps the cell's own object
                            // untouched by later add or divide calls.
                            if (tmpMeasureStatistics[j] instanceof ZeroMeasureStatistic && !recode) {
                                // Copy the measure of the first cell into tmpMeasureStatistics
                                tmpMeasureStatistics[j] = (MeasureStatistic)tempCell.getMeasureStatistic(j).clone();
                            } else {
                                // Get measure statistic
                                MeasureStatistic measureStatistic = tempCell.getMeasureStatistic(j);

                                if (recode) {
                                    // An accumulator still holding a zero placeholder is swapped
                                    // for an empty statistic before any arithmetic.
                                    if(tmpMeasureStatistics[j] instanceof ZeroMeasureStatistic) {
                    		   tmpMeasureStatistics[j] = new MeasureStatistic();
                                    }
                                    // Replace a zero statistic by one holding the given value
                                    if(measureStatistic instanceof ZeroMeasureStatistic) {
                                        // The replacement value is 1.0 when scheme equals 1, or
                                        // when scheme equals 7 on the second term; otherwise it is
                                        // 0.0.
                                        double value = 0.0;
                                        if(scheme==PLUS){
                                            value = 1.0;
                                        }else if(scheme==AGGR && i==1){
                                            value = 1.0;
                                        }
                                        measureStatistic = getReplacedMeasureStatistic(tempCell, j, value);
                                    }
                                }
                                // Actually apply operation
                                if (operation == PLUS || (operation == PLUSMINUS && i == 0)) {
                                    tmpMeasureStatistics[j].add(measureStatistic);
                                }
                                else if (operation == MINUS || (operation == PLUSMINUS && i == 1)) {
                                    tmpMeasureStatistics[j].subtract(measureStatistic);
                                }
                                else if ((operation == MULT) || (operation==MULTDIV && i==0)) {
                                    tmpMeasureStatistics[j].multiply(measureStatistic);
                                }
                                else if (operation == DIV || (operation == MULTDIV && i == 1)) {
                                    tmpMeasureStatistics[j].divide(measureStatistic);
                                }else if (operation == AGGR) {
                                    // The aggregate call is told whether the matrix has aggregated
                                    // time dimensions.
                                    tmpMeasureStatistics[j].aggregate(measureStatistic, matrix.hasAggregatedTimeDims());
                                }
                            }
                        }
                    }
                }
            }
        }
        TabulateCell result = null;
        // Any exception thrown in this block leaves result null, and null is then returned. One
        // example is the null pointer raised when cells[1] is null in scheme 13.
        try{
            if(scheme==12){
                // Averages the sum, constant included: with constant 0 and cells 2 and 4, the
                // result is 6 / 2 = 3. numTerms also counts null cells.
                freq = freq / numTerms;
                if(measures!=null){
                    for (int j=0; j<measures.length; j++) {
                        tmpMeasureStatistics[j].divide(new Double(numTerms));
                    }
                }
            }else if(scheme==13){
                // Percent difference against the second cell: with cells 110 and 100, the result
                // is 10 * 100 / 100 = 10.
                freq *= 100.0 / cells[1].getFrequency();
                if(measures!=null){
                    for (int j=0; j<measures.length; j++) {
                        tmpMeasureStatistics[j].multiply(new Double(100.0));
                        tmpMeasureStatistics[j].divide(cells[1].getMeasureStatistic(j));
                    }
                }
            }else if(scheme==11){
                // Share of the first cell in the total: with cells 30, 20 and 50, the result is
                // 100 * 30 / 100 = 30. A zero total gives Infinity or NaN as a double rather than
                // an exception.
                freq = (100 * cells[0].getFrequency()) / freq;

                if(measures!=null){
                    for (int j=0; j<measures.length; j++) {
                        // Only accumulators with a non-null N are converted to a share; the others
                        // keep the plain sum. With recode, a zero first-cell statistic counts as
                        // 0.
                        if(!(tmpMeasureStatistics[j].getN()==null)){
                            MeasureStatistic tmpMsrStat = (MeasureStatistic)cells[0].getMeasureStatistic(j).clone();
                            
                            if(recode && tmpMsrStat instanceof ZeroMeasureStatistic) {
                                tmpMsrStat = getReplacedMeasureStatistic(cells[0], j, 0.0);
                            }

                            tmpMsrStat.multiply(new Double(100.0));
                            tmpMsrStat.divide(tmpMeasureStatistics[j]);
                            tmpMeasureStatistics[j] = tmpMsrStat;
                        }
                    }
                }
            }
            if (measures != null) {
                    // The measure count is passed so the cell can hold the statistics array that
                    // follows.
                    result = new TabulateCell(codes, freq, matrix.getContentTypeObject(),measures.length);
                    result.addMeasureStatistic(tmpMeasureStatistics);
            } else {    // No measures
                    result = new TabulateCell(codes, freq, matrix.getContentTypeObject());
                // Schemes 11 and 13 get the RAW content type only on this no-measure path.
                if (scheme == 11 || scheme == 13) {
                    result.setForcedContentType(ContentType.RAW);
                }
            }
        }catch(Exception e){
            
        }
        return result;
    }

    /**
     * Builds a statistic that keeps the cell's name, non-additive value and additivity. Its first
     * five values are set to the given value, and the next three to NaN.
     */
    private MeasureStatistic getReplacedMeasureStatistic(TabulateCell tempCell, int measureIndex, double value) {
        return new MeasureStatistic(tempCell.getMeasureStatistic(measureIndex).getName(),
                new Double(value),
                new Double(value),
                new Double(value),
                new Double(value),
                new Double(value),
                new Double(Double.NaN),
                new Double(Double.NaN),
                new Double(Double.NaN),
                tempCell.getMeasureStatistic(measureIndex).getNonAdditiveValue(),
                tempCell.getMeasureStatistic(measureIndex).getAdditivity());
    }
}
