package telnebex.webclient.utils;

import java.util.Comparator;

import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateVariable;

/**
 *
 * A comparator to be used to sort categories for a TabulateVariable
 *
 *
 */
public class CategoryComparator implements Comparator
{

  private TabulateVariable variable;
  private boolean isAlphaNumeric;

  public CategoryComparator(TabulateVariable variable) {

    this.variable = variable;
    isAlphaNumeric = variable.isAlphaNumeric();
  }

  /**
   * Compares 2 categories, taking into account the special categories
   *
   * @param o1 a TabulateCategory
   * @param o2 a TabulateCategory
   * @return a negative number, zero or a positive number as the first category sorts before, equal to or after the second
   */
  @Override
  public int compare(Object o1, Object o2)
  {
    TabulateCategory cat1 = (TabulateCategory)o1; TabulateCategory cat2 = (TabulateCategory)o2;

    // Sort order: ALL-LEVEL first, then valid before invalid categories, then by code.
    if (cat1.getCode().equals("ALL-LEVEL") && cat2.getCode().equals("ALL-LEVEL"))
      return 0;

    if (cat1.getCode().equals("ALL-LEVEL"))
      return -1; // All level is always first
    else if (cat2.getCode().equals("ALL-LEVEL"))
      return 1; // All level is always first

    else if (cat1.isValid() && !cat2.isValid())
      return -1; // Missing always last

    else if (!cat1.isValid() && cat2.isValid())
      return 1; // Missing always last

    else if (isAlphaNumeric)
    {
      Comparable oo1 = cat1.getCode();
      Comparable oo2 = cat2.getCode();

      return oo1.compareTo(oo2);
    }
    else // Codes should be numeric (double); otherwise they are compared as text
    {
      // If both codes fail to parse as a double, they are compared as text; numeric codes sort before text codes.
      try
      {
        double num1 = Double.parseDouble(cat1.getCode());
        double num2 = Double.parseDouble(cat2.getCode());

        double toReturn = num1 - num2;
        // The difference is reduced to -1, 0 or 1 before the int cast. Otherwise small differences
        // would truncate to 0. For example, 0.5 - 0.2 = 0.3 gives 1, whereas (int)0.3 would be 0.
        toReturn = toReturn == 0D ? 0D : toReturn / Math.abs(toReturn);

        return (int)toReturn;
      }
      catch (NumberFormatException nfe)
      {
        // Some text cats get there despite not returning isAlphaNumeric yet.
        boolean isNum1 = isNumeric(cat1.getCode());
        boolean isNum2 = isNumeric(cat2.getCode());
        if (isNum1 != isNum2)
          return isNum1 ? -1 : 1;
        return (cat1.getCode()).compareTo(cat2.getCode());
      }
    }
  }

  public static boolean isNumeric(String code)
  {
    try
    {
      Double.parseDouble(code);
      return true;
    }
    catch (NumberFormatException nfe)
    {
      return false;
    }
  }

}
