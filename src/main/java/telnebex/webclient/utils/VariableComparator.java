/*
 * Orders Variable objects by the integer that follows the first character of their var ID, so V2
 * sorts before V10, whereas a plain string comparison would put V10 first. IDs whose remainder is
 * not an integer sort after all numeric ones and are compared as strings among themselves.
 */
package telnebex.webclient.utils;

import java.util.Comparator;

import telnebex.api.faster.Variable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VariableComparator implements Comparator {
  private Log log = LogFactory.getLog(getClass());

  public VariableComparator() {
  }

  @Override
  public int compare(Object o1, Object o2) {
    Variable comp1;
    Variable comp2 = null;
    int result = 0;
    try {
      comp1 = (Variable) o1;
      comp2 = (Variable) o2;
      // substring(1) drops the leading character. A remainder that is not an integer throws
      // NumberFormatException and switches to the fallback ordering below.
      int num1 = Integer.parseInt(comp1.getVarID().substring(1));
      int num2 = Integer.parseInt(comp2.getVarID().substring(1));
      // Explicit comparison rather than subtraction, so large values cannot overflow the result.
      result = (num1 < num2 ? -1 : num1 == num2 ? 0 : 1);
    } catch (NumberFormatException nfe) {
      // Invalid Variable ID
      String id1 = ((Variable) o1).getVarID();
      String id2 = ((Variable) o2).getVarID();
      boolean valid1 = isNumericId(id1);
      boolean valid2 = isNumericId(id2);
      // Two IDs of the same kind compare as strings; otherwise the numeric one comes first.
      // Example: V10 sorts before Vx.
      result = (valid1 == valid2 ? id1.compareTo(id2) : (valid1 ? -1 : 1));
    }
    return result;
  }

  private static boolean isNumericId(String id) {
    try {
      Integer.parseInt(id.substring(1));
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }
}
