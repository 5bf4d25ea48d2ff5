/*
 * Copies another tabulatable variable into an MDX dimension and attaches a caller-supplied list of
 * measure variables, stored as given and null until setMeasureVariables runs.
 */
package telnebex.client.app.explorer.data;

import java.util.List;

public class MeasureDimensionVariable extends MDXTabulateVariable {

   private List<MeasureVariable> measureVars;

   /**
    * Create a new tabulatable variable.
    */
   public MeasureDimensionVariable(TabulateVariable tv) {
      super(tv);
   } 
   
   public void setMeasureVariables(List<MeasureVariable> measureVars) {
      this.measureVars = measureVars;
   }
   
   public List<MeasureVariable> getMeasureVariables() {
      return measureVars;
   }
}
