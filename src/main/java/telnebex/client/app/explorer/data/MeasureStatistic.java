/*
 * Holds one cell's statistics for a measure as boxed Doubles, where null means a value is absent,
 * and combines cells field by field. The constructors fill more or fewer fields and chain down to
 * the 22-argument one, padding the rest with NaN. aggregate merges another cell according to the
 * additivity code. add, subtract, multiply and divide apply element-wise arithmetic to n, sum,
 * min, max, mean, stdDev and nonAdditiveValue only. getMeasureField picks one field by a
 * ContentType code, turning NaN, infinite values and unknown codes into 1E-36.
 */
package telnebex.client.app.explorer.data;

import java.io.Serializable;

/**
 * A measures statistics
 */
public class MeasureStatistic implements Serializable, Cloneable {

   /**
    * Set only through the constructors; it is separate from varName, which setMeasureName writes.
    */
   private String name;
   private Double mean;
   private Double min;
   private Double max;
   private Double sum;
   /**
    * Count field; the three-argument constructor stores its single value here.
    */
   private Double n;
   private Double stdDev;
   
   private Double conf95min;
   private Double conf95max;
   private Double conf99min;
   private Double conf99max;
   
   private Double median;
   private Double quart_1;
   private Double quart_3;
   private Double box_w_low;
   private Double box_w_high;
   
   private Double sum_squares;
   
   private Double se_of_mean;
   private Double pct;
   private Double se_of_pct;

   private Double nonAdditiveValue;
   /**
    * One of FLOW, STOCK or NON_ADDITIVE; aggregate reads it to decide whether merging combines the
    * values or clears them.
    */
   private int additivity;
   
   /**
    * In aggregate, FLOW always merges, STOCK merges unless time dimensions are aggregated, and
    * NON_ADDITIVE never merges.
    */
   public static final int FLOW = 0;
   public static final int STOCK = 1;
   public static final int NON_ADDITIVE = 2;
   private String varName;

   /**
    * Stores value as n only, so every other statistic stays null; the arithmetic methods then
    * leave those fields null, though aggregate can still seed min and max from another cell.
    */
   public MeasureStatistic(String name, Double value, int additivity) {
      this.n = value;
      this.name = name;
      this.additivity = additivity;
   }
   
   public MeasureStatistic(
                  String name, 
                  Double mean, 
                  Double min, 
                  Double max, 
                  Double sum, 
                  Double n,
                  Double se_of_mean,                
                  Double pct,
                  Double se_of_pct,
                  Double nonAdditiveValue, 
                  int additivity) {
      // Fills stdDev and the four confidence bounds with NaN and delegates; the arguments follow
      // the order of the 16-argument constructor below.
      this(name, mean, min, max, sum, n, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, se_of_mean, pct, se_of_pct, nonAdditiveValue, additivity);      
   }   

   public MeasureStatistic(
                  String name, 
                  Double mean, 
                  Double min, 
                  Double max, 
                  Double sum, 
                  Double n,
                  Double stdDev,                
                  Double conf95min,
                  Double conf95max,
                  Double conf99min,
                  Double conf99max,                                 
                  Double se_of_mean,                
                  Double pct,
                  Double se_of_pct,
                  Double nonAdditiveValue, 
                  int additivity) {
      // Pads median through sum_squares with NaN; the full constructor takes additivity before
      // nonAdditiveValue, so the last two arguments appear in the opposite order here.
      this(name, mean, min, max, sum, n, stdDev, conf95min, conf95max, conf99min, conf99max, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, se_of_mean, pct, se_of_pct, additivity, nonAdditiveValue);     
   }  
   
   public MeasureStatistic(
                  String name, 
                  Double mean, 
                  Double min, 
                  Double max, 
                  Double sum, 
                  Double n,
                  Double stdDev,                
                  Double conf95min,
                  Double conf95max,
                  Double conf99min,
                  Double conf99max,   
                  Double median,
                  Double quart_1,
                  Double quart_3,
                  Double box_w_low,
                  Double box_w_high,
                  Double sum_squares,
                  Double se_of_mean,                
                  Double pct,
                  Double se_of_pct,
                  int additivity,
                  Double nonAdditiveValue) {
     // Assigns each argument as given, nulls and NaN included, with no checks.
     this.name = name;
     this.mean = mean;
     this.min = min; 
     this.max = max;
     this.sum = sum;
     this.n = n;
     this.stdDev = stdDev;
     this.conf95min = conf95min;
     this.conf95max = conf95max;
     this.conf99min = conf99min;
     this.conf99max = conf99max; 
     this.median = median;
     this.quart_1 = quart_1;
     this.quart_3 = quart_3;
     this.box_w_low = box_w_low;
     this.box_w_high = box_w_high;  
     this.sum_squares = sum_squares;
     this.se_of_mean = se_of_mean;
     this.pct = pct;
     this.se_of_pct = se_of_pct;  
     this.nonAdditiveValue = nonAdditiveValue; 
     this.additivity = additivity;    
   } 
   
   /**
    * this() sets nothing, so all other statistics stay null; the double is boxed and additivity is
    * forced to NON_ADDITIVE, which makes aggregate clear the value.
    */
   public MeasureStatistic(String name, double nonAdditiveValue) {
      this();
      this.name = name;
      this.nonAdditiveValue = nonAdditiveValue;
      this.additivity = NON_ADDITIVE;
   }
   
   public MeasureStatistic() { }
   
   public String getName() {
      return name;
   }
   
   public Double getMean() {
      return mean;
   }
   
   public Double getMin() {
      return min;
   }
   
   public Double getMax() {
      return max;
   }
   
   public Double getSum() {
      return sum;
   }

   public Double getN() {
      return n;
   }

   public Double getStdDev() {
      return stdDev;
   }
   
   public Double getConf95max() {
      return conf95max;
   }
   
   public Double getConf95min() {
      return conf95min;
   }
   
   public Double getConf99max() {
      return conf99max;
   }
   
   public Double getConf99min() {
      return conf99min;
   }
   
   public Double getBox_w_high() {
      return box_w_high;
   }
   
   public Double getBox_w_low() {
      return box_w_low;
   }

   public Double getMedian() {
      return median;
   }

   public Double getQuart_1() {
      return quart_1;
   }

   public Double getQuart_3() {
      return quart_3;
   }
   
   public Double getSum_squares() {
      return sum_squares;
   }
   
   public Double getSEofMean() {
      return se_of_mean;
   }
   
   public Double getPCT() {
      return pct;
   }
   
   public Double getSEofPCT() {
      return se_of_pct;
   }
   
   public Double getNonAdditiveValue() {
      return nonAdditiveValue;
   }
   
   public int getAdditivity() {
      return additivity;
   }
   
   /**
    * Folds m into this cell in place. aggregatedTimeDims matters only for STOCK measures, which
    * are cleared instead of combined when it is true.
    */
   public void aggregate(MeasureStatistic m, boolean aggregatedTimeDims) {
      // Values that can't be combined are cleared to null; only the seven fields listed change, so
      // the confidence, quartile and percentage fields keep their values.
      if (additivity == NON_ADDITIVE || 
             (additivity == STOCK && aggregatedTimeDims)) {
         n = null;
         sum = null;
         min = null;
         max = null;
         mean = null;
         stdDev = null;
         nonAdditiveValue = null;
      } 
      else {
         // n and sum accumulate only when both sides hold a value, so a null here stays null.
         // Example: n 2 and sum 10 merged with n 3 and sum 5 give n 5 and sum 15.
         if ( m.getN() != null ) {
            n = (n == null) ? null : new Double(n.doubleValue() + m.getN().doubleValue());
         }
         if ( m.getSum() != null ) {
            sum = (sum == null) ? null : new Double(sum.doubleValue() + m.getSum().doubleValue());
         }
         // A null min or max counts as the widest possible bound, so the other cell's value seeds
         // it. For example, min null merged with m min 4 gives 4, and a later m min 2 gives 2.
         if ( m.getMin() != null) {
            min = Math.min(min == null ? Double.MAX_VALUE : min.doubleValue(), m.getMin().doubleValue());
         }
         if ( m.getMax() != null) {
            max = Math.max(max == null ? -Double.MAX_VALUE : max.doubleValue(), m.getMax().doubleValue());
         }      
         // mean is rederived from the merged totals (15 / 5 = 3 in the example above) and set to 0
         // when n is 0, so no division by zero occurs.
         if (n != null && sum != null) {
            mean = (n.doubleValue() == 0) ? 0 : sum.doubleValue() / n.doubleValue();
         }
         // stdDev and nonAdditiveValue are not recomputed and become null after any additive
         // merge.
         stdDev = null;
         nonAdditiveValue = null;
      }
   } 

   /**
    * Treats time dimensions as not aggregated, so STOCK measures are combined the same way as
    * FLOW.
    */
   public void aggregate(MeasureStatistic m) {
      aggregate(m, false);
   }
   
   /**
    * Shifts each non-null field among n, sum, min, max, mean, stdDev and nonAdditiveValue by d; a
    * null d changes nothing and null fields stay null. subtract, multiply and divide with a Double
    * follow the same pattern.
    */
   public void add(Double d) {
      if (d == null) return;
      n = (n == null) ? null : new Double(n.doubleValue() + d.doubleValue());
      sum = (sum == null) ? null : new Double(sum.doubleValue() + d.doubleValue());
      min = (min == null) ? null : new Double(min.doubleValue() + d.doubleValue());  
      max = (max == null) ? null : new Double(max.doubleValue() + d.doubleValue()); 
      mean = (mean == null) ? null : new Double(mean.doubleValue() + d.doubleValue()); 
      stdDev = (stdDev == null) ? null : new Double(stdDev.doubleValue() + d.doubleValue());  
      nonAdditiveValue = (nonAdditiveValue == null) ? null : new Double(nonAdditiveValue.doubleValue() + d.doubleValue()); 
   }
   
   /**
    * Field-wise sum with m. A field changes only when both this and m hold a value, so a null on
    * either side leaves it as it was. min and max are added, not compared: min 3 plus m min 4
    * gives 7.
    */
   public void add(MeasureStatistic m) {
      if ( m.getN() != null ) {
         n = (n == null) ? null : new Double(n.doubleValue() + m.getN().doubleValue());
      }
      if ( m.getSum() != null ) {
         sum = (sum == null) ? null : new Double(sum.doubleValue() + m.getSum().doubleValue());
      }
      if ( m.getMin() != null) {
         min = (min == null) ? null : new Double(min.doubleValue() + m.getMin().doubleValue());; 
      }
      if ( m.getMax() != null) {
         max = (max == null) ? null : new Double(max.doubleValue() + m.getMax().doubleValue());; 
      }      
      if ( m.getMean() != null) {
         mean = (mean == null) ? null : new Double(mean.doubleValue() + m.getMean().doubleValue());
      }
      if ( m.getStdDev() != null) {
         stdDev = (stdDev == null) ? null : new Double(stdDev.doubleValue() + m.getStdDev().doubleValue());
      }      
      if ( m.getNonAdditiveValue() != null) {
         nonAdditiveValue = (nonAdditiveValue == null) ? null : new Double(nonAdditiveValue.doubleValue() + m.getNonAdditiveValue().doubleValue());
      }          
   }
   
   public void subtract(Double d) {
      if (d == null) return;
      n = (n == null) ? null : new Double(n.doubleValue() - d.doubleValue());
      sum = (sum == null) ? null : new Double(sum.doubleValue() - d.doubleValue());      
      min = (min == null) ? null : new Double(min.doubleValue() - d.doubleValue());
      max = (max == null) ? null : new Double(max.doubleValue() - d.doubleValue());
      mean = (mean == null) ? null : new Double(mean.doubleValue() - d.doubleValue());
      stdDev = (stdDev == null) ? null : new Double(stdDev.doubleValue() - d.doubleValue());
      nonAdditiveValue = (nonAdditiveValue == null) ? null : new Double(nonAdditiveValue.doubleValue() - d.doubleValue());      
   } 
   
   /**
    * Same pattern as add(MeasureStatistic) but computes this minus m for each field.
    */
   public void subtract(MeasureStatistic m) {
      if ( m.getN() != null ) {
         n = (n == null) ? null : new Double(n.doubleValue() - m.getN().doubleValue());
      }
      if ( m.getSum() != null ) {
         sum = (sum == null) ? null : new Double(sum.doubleValue() - m.getSum().doubleValue());
      }
      if ( m.getMin() != null) {
         min = (min == null) ? null : new Double(min.doubleValue() - m.getMin().doubleValue());
      }
      if ( m.getMax() != null) {
         max = (max == null) ? null : new Double(max.doubleValue() - m.getMax().doubleValue());
      }      
      if ( m.getMean() != null) {
         mean = (mean == null) ? null : new Double(mean.doubleValue() - m.getMean().doubleValue());
      }
      if ( m.getStdDev() != null) {
         stdDev = (stdDev == null) ? null : new Double(stdDev.doubleValue() - m.getStdDev().doubleValue());
      }      
      if ( m.getNonAdditiveValue() != null) {
         nonAdditiveValue = (nonAdditiveValue == null) ? null : new Double(nonAdditiveValue.doubleValue() - m.getNonAdditiveValue().doubleValue());
      }          
   }
   
   public void multiply(Double d) {
      if (d == null) return;
      n = (n == null) ? null : new Double(n.doubleValue() * d.doubleValue());
      sum = (sum == null) ? null : new Double(sum.doubleValue() * d.doubleValue());      
      min = (min == null) ? null : new Double(min.doubleValue() * d.doubleValue());
      max = (max == null) ? null : new Double(max.doubleValue() * d.doubleValue());
      mean = (mean == null) ? null : new Double(mean.doubleValue() * d.doubleValue());
      stdDev = (stdDev == null) ? null : new Double(stdDev.doubleValue() * d.doubleValue());
      nonAdditiveValue = (nonAdditiveValue == null) ? null : new Double(nonAdditiveValue.doubleValue() * d.doubleValue());      
   } 
   
   /**
    * Field-wise product with m under the same null rules; for example, sum 6 times m sum 0.5 gives
    * 3. Fields outside the seven listed are untouched.
    */
   public void multiply(MeasureStatistic m) {
      if ( m.getN() != null ) {
         n = (n == null) ? null : new Double(n.doubleValue() * m.getN().doubleValue());
      }
      if ( m.getSum() != null ) {
         sum = (sum == null) ? null : new Double(sum.doubleValue() * m.getSum().doubleValue());
      }
      if ( m.getMin() != null) {
         min = (min == null) ? null : new Double(min.doubleValue() * m.getMin().doubleValue());
      }
      if ( m.getMax() != null) {
         max = (max == null) ? null : new Double(max.doubleValue() * m.getMax().doubleValue());
      }      
      if ( m.getMean() != null) {
         mean = (mean == null) ? null : new Double(mean.doubleValue() * m.getMean().doubleValue());
      }
      if ( m.getStdDev() != null) {
         stdDev = (stdDev == null) ? null : new Double(stdDev.doubleValue() * m.getStdDev().doubleValue());
      }      
      if ( m.getNonAdditiveValue() != null) {
         nonAdditiveValue = (nonAdditiveValue == null) ? null : new Double(nonAdditiveValue.doubleValue() * m.getNonAdditiveValue().doubleValue());
      }          
   }

   /**
    * Dividing by zero follows double arithmetic and gives infinity or NaN rather than an
    * exception; getMeasureField later reports those as 1E-36.
    */
   public void divide(Double d) {
      if (d == null) return;
      n = (n == null) ? null : new Double(n.doubleValue() / d.doubleValue());
      sum = (sum == null) ? null : new Double(sum.doubleValue() / d.doubleValue());      
      min = (min == null) ? null : new Double(min.doubleValue() / d.doubleValue());
      max = (max == null) ? null : new Double(max.doubleValue() / d.doubleValue());
      mean = (mean == null) ? null : new Double(mean.doubleValue() / d.doubleValue());
      stdDev = (stdDev == null) ? null : new Double(stdDev.doubleValue() / d.doubleValue());
      nonAdditiveValue = (nonAdditiveValue == null) ? null : new Double(nonAdditiveValue.doubleValue() / d.doubleValue());      
   } 

   /**
    * Divides this by m field by field; a zero in m gives infinity or NaN in that field instead of
    * throwing.
    */
   public void divide(MeasureStatistic m) {
      if ( m.getN() != null ) {
         n = (n == null) ? null : new Double(n.doubleValue() / m.getN().doubleValue());
      }
      if ( m.getSum() != null ) {
         sum = (sum == null) ? null : new Double(sum.doubleValue() / m.getSum().doubleValue());
      }
      if ( m.getMin() != null) {
         min = (min == null) ? null : new Double(min.doubleValue() / m.getMin().doubleValue());
      }
      if ( m.getMax() != null) {
         max = (max == null) ? null : new Double(max.doubleValue() / m.getMax().doubleValue());
      }      
      if ( m.getMean() != null) {
         mean = (mean == null) ? null : new Double(mean.doubleValue() / m.getMean().doubleValue());
      }
      if ( m.getStdDev() != null) {
         stdDev = (stdDev == null) ? null : new Double(stdDev.doubleValue() / m.getStdDev().doubleValue());
      }      
      if ( m.getNonAdditiveValue() != null) {
         nonAdditiveValue = (nonAdditiveValue == null) ? null : new Double(nonAdditiveValue.doubleValue() / m.getNonAdditiveValue().doubleValue());
      }          
   }
   
   
   /**
    * Selects one statistic by a ContentType code. A null field is returned as null, while NaN,
    * infinity and any unrecognised code all come back as 1E-36. For example, on a clone SEofMEAN
    * holds NaN, so this returns 1E-36.
    */
   public Double getMeasureField(int selectedMeasureField) {
      final Double currentValue;
      switch(selectedMeasureField) {
         
         case ContentType.MEAN: //Mean
            currentValue = getMean();
            break;            
         case ContentType.MIN: //Min
            currentValue = getMin();
            break;            
         case ContentType.MAX: //Max
            currentValue = getMax();
            break;            
         case ContentType.SUM: //Sum
            currentValue = getSum();
            break;            
         case ContentType.N: //N
            currentValue = getN();
            break;
         case ContentType.STD_DEV: //StdDev
            currentValue = getStdDev();
            break;              
         case ContentType.CONF95MIN: //Conf95min
            currentValue = getConf95min();
            break;            
         case ContentType.CONF95MAX: //Conf95max
            currentValue = getConf95max();
            break;            
         case ContentType.CONF99MIN: //Conf99min
            currentValue = getConf99min();
            break;            
         case ContentType.CONF99MAX: //Conf99max
            currentValue = getConf99max();
            break;
         case ContentType.MEDIAN: //Median
            currentValue = getMedian();
            break;
         case ContentType.QUART_1: //Q1 LOWER QUARTILE
            currentValue = getQuart_1();
            break;
         case ContentType.QUART_3: //Q3 UPPER QUARTILE
            currentValue = getQuart_3();
            break;            
         case ContentType.BOX_W_LOW: //BOX WISKER LOWER
            currentValue = getBox_w_low();
            break;
         case ContentType.BOX_W_HIGH: //BOX WISKER UPPER
            currentValue = getBox_w_high();
            break;
         case ContentType.SUM_SQUARES: //SUM OF SQUARES
            currentValue = getSum_squares();
            break;
         case ContentType.VALUE: //Non Additive Value
            currentValue = getNonAdditiveValue();
            break;
         case ContentType.SEofMEAN: // Std Err of Mean
            currentValue = se_of_mean;
            break;
         case ContentType.PCT: //PCT
            currentValue = pct;
            break;
         case ContentType.SEofPCT: //Std Err of PCT
            currentValue = se_of_pct;
            break;
         default:
            currentValue = 1E-36d;
      }
      // Null is checked before the NaN test, so an absent value stays distinct from an unusable
      // one.
      if (currentValue == null) {
         return null;
      }
      if (Double.isNaN(currentValue.doubleValue()) ||
                Double.isInfinite(currentValue.doubleValue())) {
         return new Double(1E-36d);
      }
      return currentValue;
   }
   
   /**
    * Builds the copy through the full constructor. The standard error and percentage fields are
    * given NaN instead of their current values, and varName is not carried over.
    */
   protected Object clone() {
      return new MeasureStatistic(name, mean, min, max, sum, n, stdDev, conf95min, conf95max,
            conf99min, conf99max, median, quart_1, quart_3, box_w_low, box_w_high, sum_squares,
             Double.NaN, Double.NaN, Double.NaN, additivity, nonAdditiveValue);
      
   }
   
   /**
    * Writes varName, not name, so getName still returns the value passed to the constructor.
    */
   public void setMeasureName(String varName) {
      this.varName = varName;
   }

   public String getMeasureName() {
      return varName;
   }
}
