/*
 * Supplies math functions for table-algebra expressions that work on either plain numbers or table
 * categories. When every argument is a Double the result is computed at once and returned as a
 * Double. Otherwise the function returns a CellCalculator that later applies the same operation to
 * a matrix cell's frequency and to every measure statistic of that cell, building a new
 * TabulateCell. The two-argument functions pow and log record which argument, if either, is a
 * constant in a mode flag the calculator branches on, and exp, the one-argument log and ln reduce
 * to them by supplying a fixed constant.
 */
package telnebex.client.app.explorer.data.table_algebra;

import telnebex.client.app.explorer.data.CellCalculator;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureStatistic;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateCell;

public class TableAlgebraUtils {
	public static Object sqrt(Object arg) { 
		if (arg instanceof Double){ 
			double value = ((Double)arg).doubleValue();
			return new Double(Math.sqrt(value));
		}else{
			// The calculator reads only cells[0], so the caller must pass at least one cell; a
			// negative frequency or statistic yields NaN through Math.sqrt.
			CellCalculator calculator = new CellCalculator() {
				public TabulateCell calculate(Matrix matrix, TabulateCell[] cells, String[] codes) {
					MeasureStatistic[] tmpMeasures = null;
					MeasureVariable[] measures = null;
					double freq = Math.sqrt(cells[0].getFrequency());			

					TabulateCell result = null;
					// Measures are handled only when the matrix defines them; the statistic at
					// index i in the cell is paired with measure i of the matrix.
					if (matrix.getMeasureArray() != null) {
						measures = matrix.getMeasureArray();
						tmpMeasures = new MeasureStatistic[measures.length];
						for (int i = 0; i < tmpMeasures.length; i++) {
							double mean = Math.sqrt(cells[0].getMeasureStatistic(i).getMean()); 
							double min = Math.sqrt(cells[0].getMeasureStatistic(i).getMin()); 
							double max = Math.sqrt(cells[0].getMeasureStatistic(i).getMax()); 
							double sum = Math.sqrt(cells[0].getMeasureStatistic(i).getSum()); 
							double n =  Math.sqrt(cells[0].getMeasureStatistic(i).getN());
							double nonAdd =  Math.sqrt(cells[0].getMeasureStatistic(i).getNonAdditiveValue());

							// The three statistic slots after n are set to Double.NaN rather than
							// transformed, and the measure's code and additivity are copied from
							// the matrix.
							tmpMeasures[i] = new MeasureStatistic(measures[i].getCode(), 
									mean, min, max, sum, n, 
									Double.NaN, Double.NaN, Double.NaN, 
									nonAdd, measures[i].getAdditivity());
						}

					}
					// With no measure array the cell is built without a measure count, so the
					// result carries only the transformed frequency.
					if (measures != null){
						result = new TabulateCell(codes, freq, matrix.getContentTypeObject(), measures.length);
						result.addMeasureStatistic(tmpMeasures);            
					}
					else{
						result = new TabulateCell(codes, freq, matrix.getContentTypeObject());
					}
					return result;
				}
			};
			return calculator;
		}
	}
	public static Object pow(Object arg1, Object arg2) { 
		// With both arguments constant the power is computed directly, so pow(2.0, 3.0) returns
		// 8.0.
		if (arg1 instanceof Double && arg2 instanceof Double){
			return new Double(Math.pow(((Double)arg1).doubleValue(), ((Double)arg2).doubleValue()));	
		}else{
			// These checks run only when the JVM has assertions enabled; without them any
			// non-Double argument is treated like a category.
			assert(arg1 instanceof Double || arg1 instanceof TabulateCategory) : "illegal argument 1";
			assert(arg2 instanceof Double || arg2 instanceof TabulateCategory) : "illegal argument 2";
			// mode stays 0 when both arguments are categories, becomes 1 when the base is a
			// constant and 2 when the exponent is. For example, pow(2.0, category) takes mode 1
			// and turns a cell frequency of 3 into 8, while pow(category, 2.0) takes mode 2 and
			// turns 3 into 9.
			double value = 0;
			int mode = 0;
			if (arg1 instanceof Double){
				value = ((Double)arg1).doubleValue();
				mode = 1;
			}else if (arg2 instanceof Double){
				value = ((Double)arg2).doubleValue();
				mode = 2;
			}
			// Copied into final locals so the anonymous calculator can capture them.
			final double constant = value;
			final int config = mode;
			CellCalculator calc = new CellCalculator() {
				public TabulateCell calculate(Matrix matrix, TabulateCell[] cells, String[] codes) {
					MeasureStatistic[] tmpMeasures = null;
					MeasureVariable[] measures = null;
					double freq = 0;	
					if (config == 0){ //var1, var2
						// Mode 0 needs two cells: cells[0] supplies the base and cells[1] the
						// exponent.
						freq = Math.pow(cells[0].getFrequency(), cells[1].getFrequency());	
					}else if (config == 1){ //var2, const1
						freq = Math.pow(constant, cells[0].getFrequency());			
					}else{ //var1, const2
						freq = Math.pow(cells[0].getFrequency(), constant);
					}

					TabulateCell result = null;
					if (matrix.getMeasureArray() != null) {
						measures = matrix.getMeasureArray();
						tmpMeasures = new MeasureStatistic[measures.length];
						for (int i = 0; i < tmpMeasures.length; i++) {
							double mean;
							double min;
							double max;
							double sum;
							double n ;
							double nonAdd;							

							// In mode 0 every statistic of the first cell is raised to the mean of
							// the matching measure in the second cell, not to the same statistic.
							if (config == 0){ //var1, var2
								mean = Math.pow(cells[0].getMeasureStatistic(i).getMean(), cells[1].getMeasureStatistic(i).getMean()); 
								min = Math.pow(cells[0].getMeasureStatistic(i).getMin(), cells[1].getMeasureStatistic(i).getMean()); 
								max = Math.pow(cells[0].getMeasureStatistic(i).getMax(), cells[1].getMeasureStatistic(i).getMean()); 
								sum = Math.pow(cells[0].getMeasureStatistic(i).getSum(), cells[1].getMeasureStatistic(i).getMean()); 
								n =  Math.pow(cells[0].getMeasureStatistic(i).getN(), cells[1].getMeasureStatistic(i).getMean());
								nonAdd =  Math.pow(cells[0].getMeasureStatistic(i).getNonAdditiveValue(), cells[1].getMeasureStatistic(i).getMean());
							}else if (config == 1){ //var2, const1
								mean = Math.pow(constant, cells[0].getMeasureStatistic(i).getMean() ); 
								min = Math.pow(constant, cells[0].getMeasureStatistic(i).getMin() ); 
								max = Math.pow(constant, cells[0].getMeasureStatistic(i).getMax() ); 
								sum = Math.pow(constant, cells[0].getMeasureStatistic(i).getSum() ); 
								n = Math.pow(constant, cells[0].getMeasureStatistic(i).getN() );
								nonAdd = Math.pow(constant, cells[0].getMeasureStatistic(i).getNonAdditiveValue() );
							}else{ //var1, const2
								mean = Math.pow(cells[0].getMeasureStatistic(i).getMean(), constant); 
								min = Math.pow(cells[0].getMeasureStatistic(i).getMin(), constant); 
								max = Math.pow(cells[0].getMeasureStatistic(i).getMax(), constant); 
								sum = Math.pow(cells[0].getMeasureStatistic(i).getSum(), constant); 
								n =  Math.pow(cells[0].getMeasureStatistic(i).getN(), constant);
								nonAdd =  Math.pow(cells[0].getMeasureStatistic(i).getNonAdditiveValue(), constant);
							}

							tmpMeasures[i] = new MeasureStatistic(measures[i].getCode(), 
									mean, min, max, sum, n, 
									Double.NaN, Double.NaN, Double.NaN, 
									nonAdd, measures[i].getAdditivity());
						}

					}
					if (measures != null){
						result = new TabulateCell(codes, freq, matrix.getContentTypeObject(), measures.length);
						result.addMeasureStatistic(tmpMeasures);            
					}
					else{
						result = new TabulateCell(codes, freq, matrix.getContentTypeObject());
					}
					return result;
				}
			};
			return calc;
		}

	}
	/**
	 * A Double argument yields Math.pow(e, x); a category yields a mode-1 calculator, so a cell
	 * frequency of 1 becomes about 2.718.
	 */
	public static Object exp(Object arg) { return pow(new Double(Math.E), arg); }

	public static Object abs(Object arg) { 
		if (arg instanceof Double){ 
			double value = ((Double)arg).doubleValue();
			return new Double(Math.abs(value));
		}else{
			// Same shape as the sqrt calculator with Math.abs in place of the root; each statistic
			// is unboxed with doubleValue before the call.
			CellCalculator calculator = new CellCalculator() {
				public TabulateCell calculate(Matrix matrix, TabulateCell[] cells, String[] codes) {
					MeasureStatistic[] tmpMeasures = null;
					MeasureVariable[] measures = null;
					double freq = Math.abs(cells[0].getFrequency());			

					TabulateCell result = null;
					if (matrix.getMeasureArray() != null) {
						measures = matrix.getMeasureArray();
						tmpMeasures = new MeasureStatistic[measures.length];
						for (int i = 0; i < tmpMeasures.length; i++) {
							double mean = Math.abs(cells[0].getMeasureStatistic(i).getMean().doubleValue()); 
							double min = Math.abs(cells[0].getMeasureStatistic(i).getMin().doubleValue()); 
							double max = Math.abs(cells[0].getMeasureStatistic(i).getMax().doubleValue()); 
							double sum = Math.abs(cells[0].getMeasureStatistic(i).getSum().doubleValue()); 
							double n =  Math.abs(cells[0].getMeasureStatistic(i).getN().doubleValue());
							double nonAdd =  Math.abs(cells[0].getMeasureStatistic(i).getNonAdditiveValue().doubleValue());

							tmpMeasures[i] = new MeasureStatistic(measures[i].getCode(), 
									mean, min, max, sum, n, 
									Double.NaN, Double.NaN, Double.NaN, 
									nonAdd, measures[i].getAdditivity());
						}

					}
					if (measures != null){
						result = new TabulateCell(codes, freq, matrix.getContentTypeObject(), measures.length);
						result.addMeasureStatistic(tmpMeasures);            
					}
					else{
						result = new TabulateCell(codes, freq, matrix.getContentTypeObject());
					}
					return result;
				}
			};
			return calculator;
		}
	}
	public static Object log(Object arg, Object base) { 
		if (arg instanceof Double && base instanceof Double){
			// The change-of-base rule ln(arg)/ln(base) gives the logarithm, so log(8.0, 2.0)
			// returns 3.0; a base of 1.0 divides by zero and gives an infinity or NaN instead of
			// throwing.
			return new Double(Math.log(((Double)arg).doubleValue()) / Math.log(((Double)base).doubleValue()));	
		}else{
			assert(arg instanceof Double || arg instanceof TabulateCategory) : "illegal argument 1";
			assert(base instanceof Double || base instanceof TabulateCategory) : "illegal argument 2";
			// As in pow, mode 1 marks a constant argument with the cell as base and mode 2 a
			// constant base. log(category, 10.0) takes mode 2 and turns a frequency of 100 into 2,
			// while log(8.0, category) takes mode 1 and turns a frequency of 2 into 3.
			double value = 0;
			int mode = 0;
			if (arg instanceof Double){
				value = ((Double)arg).doubleValue();
				mode = 1;
			}else if (base instanceof Double){
				value = ((Double)base).doubleValue();
				mode = 2;
			}
			final double constant = value;
			final int config = mode;
			CellCalculator calc = new CellCalculator() {
				public TabulateCell calculate(Matrix matrix, TabulateCell[] cells, String[] codes) {
					MeasureStatistic[] tmpMeasures = null;
					MeasureVariable[] measures = null;
					double freq = 0;	
					if (config == 0){ //var1, var2
						freq = Math.log(cells[0].getFrequency()) / Math.log(cells[1].getFrequency());	
					}else if (config == 1){ //var2, const1
						freq = Math.log(constant) / Math.log(cells[0].getFrequency());			
					}else{ //var1, const2
						freq = Math.log(cells[0].getFrequency()) / Math.log(constant);
					}

					TabulateCell result = null;
					if (matrix.getMeasureArray() != null) {
						measures = matrix.getMeasureArray();
						tmpMeasures = new MeasureStatistic[measures.length];
						for (int i = 0; i < tmpMeasures.length; i++) {
							double mean;
							double min;
							double max;
							double sum;
							double n ;
							double nonAdd;							

							if (config == 0){ //var1, var2
								// In mode 0 the divisor for every statistic is the log of the
								// second cell's mean, mirroring pow.
								mean = Math.log(cells[0].getMeasureStatistic(i).getMean()) / Math.log(cells[1].getMeasureStatistic(i).getMean()); 
								min = Math.log(cells[0].getMeasureStatistic(i).getMin()) / Math.log(cells[1].getMeasureStatistic(i).getMean()); 
								max = Math.log(cells[0].getMeasureStatistic(i).getMax()) / Math.log(cells[1].getMeasureStatistic(i).getMean()); 
								sum = Math.log(cells[0].getMeasureStatistic(i).getSum()) / Math.log(cells[1].getMeasureStatistic(i).getMean()); 
								n =  Math.log(cells[0].getMeasureStatistic(i).getN()) / Math.log(cells[1].getMeasureStatistic(i).getMean());
								nonAdd =  Math.log(cells[0].getMeasureStatistic(i).getNonAdditiveValue()) / Math.log(cells[1].getMeasureStatistic(i).getMean());
							}else if (config == 1){ //var2, const1
								mean = Math.log(constant) / Math.log(cells[0].getMeasureStatistic(i).getMean()); 
								min = Math.log(constant) / Math.log(cells[0].getMeasureStatistic(i).getMin()); 
								max = Math.log(constant) / Math.log(cells[0].getMeasureStatistic(i).getMax()); 
								sum = Math.log(constant) / Math.log(cells[0].getMeasureStatistic(i).getSum()); 
								n = Math.log(constant) / Math.log(cells[0].getMeasureStatistic(i).getN());
								nonAdd = Math.log(constant) / Math.log(cells[0].getMeasureStatistic(i).getNonAdditiveValue());
							}else{ //var1, const2
								mean = Math.log(cells[0].getMeasureStatistic(i).getMean()) / Math.log(constant); 
								min = Math.log(cells[0].getMeasureStatistic(i).getMin()) / Math.log(constant); 
								max = Math.log(cells[0].getMeasureStatistic(i).getMax()) / Math.log(constant); 
								sum = Math.log(cells[0].getMeasureStatistic(i).getSum()) / Math.log(constant); 
								n =  Math.log(cells[0].getMeasureStatistic(i).getN()) / Math.log(constant);
								nonAdd =  Math.log(cells[0].getMeasureStatistic(i).getNonAdditiveValue()) / Math.log(constant);
							}

							tmpMeasures[i] = new MeasureStatistic(measures[i].getCode(), 
									mean, min, max, sum, n, 
									Double.NaN, Double.NaN, Double.NaN, 
									nonAdd, measures[i].getAdditivity());
						}

					}
					if (measures != null){
						result = new TabulateCell(codes, freq, matrix.getContentTypeObject(), measures.length);
						result.addMeasureStatistic(tmpMeasures);            
					}
					else{
						result = new TabulateCell(codes, freq, matrix.getContentTypeObject());
					}
					return result;
				}
			};
			return calc;
		}

	}

	/**
	 * Base-10 logarithm: a Double 1000.0 gives about 3.0, and anything else yields a mode-2
	 * calculator with constant 10.
	 */
	public static Object log(Object arg) { return log(arg, new Double(10.0)); }
	/**
	 * Natural logarithm through the same path with base e, so a Double argument returns ln(x)
	 * divided by ln(e), which is 1.
	 */
	public static Object ln(Object arg) { return log(arg, new Double(Math.E)); }
}
