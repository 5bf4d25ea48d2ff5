package telnebex.client.app.explorer.data;

import java.io.Serializable;
import java.util.List;

/** The <code>ContentType</code> class holds the type of content shown
 * in the cells of a cross tabulation and the selected measure.
 */
public class ContentType
        implements Serializable
{
  /**
   * Content types. setContentType accepts these values plus SEofPCT.
   */
  public final static int RAW = 0;
  public final static int DEP = 1;
  public final static int INDEP = 2;
  public final static int TOTAL = 3;
  public final static int MEASURES = 4;

  private int contentType = INDEP;

  /**
   * Measure fields. Their values overlap the content types above, so a number's meaning depends on
   * which setter receives it.
   */
  public final static int MEAN = 0;
  public final static int MIN =  1;
  public final static int MAX =  2;
  public final static int SUM =  3;
  public final static int N =    4;
  public final static int STD_DEV = 5;
  public final static int CONF95MIN = 6;
  public final static int CONF95MAX = 7;
  public final static int CONF99MIN = 8;
  public final static int CONF99MAX = 9;
  public final static int MEDIAN = 10;
  public final static int QUART_1 = 11;
  public final static int QUART_3 = 12;
  public final static int BOX_W_LOW = 13;
  public final static int BOX_W_HIGH = 14;
  public final static int SUM_SQUARES = 15;
  public final static int VALUE = 16;
  public final static int SEofMEAN = 17;
  public final static int PCT = 18;
  public final static int SEofPCT = 19;
  /**
   * An index into measures. It is not range-checked here.
   */
  private int selectedMeasure = 0;
  private MeasureVariable[] measures;

  /** Returns the type of the table contents.
   * @return what is to be displayed in the cells of this content table
   */
  public int getContentType() {
    return this.contentType;
  }

  /**
   * Every list element must be a MeasureVariable, otherwise toArray throws ArrayStoreException.
   */
  public void setMeasures(List measures) {
    this.measures = (MeasureVariable[]) measures.toArray(new MeasureVariable[0]);
  }

  /** Sets the type of the table content.
    * @param contentType The type of the table content according to the constants
    * defined in this class
    */
  public void setContentType(int contentType)
  {
    // Accepts 0 to 4 and SEofPCT (19). Any other value throws.
    if (contentType < 0
        || (contentType > MEASURES && contentType != SEofPCT)
        )
      throw new IllegalArgumentException(
          "Content type must be equal to RAW, DEP, INDEP, TOTAL, SEofPCT or MEASURES");

    this.contentType = contentType;
  }

  public int getSelectedMeasure() {
    return selectedMeasure;
  }

  public void setSelectedMeasure(int selectedMeasure) {
    this.selectedMeasure = selectedMeasure;
  }

  /**
   * Needs setMeasures to have been called first and a valid selectedMeasure.
   */
  public int getSelectedMeasureField() {
    return measures[selectedMeasure].getSelectedField();
  }

  public void setSelectedMeasureField(int field) {
    // Accepts MEAN through PCT (0 to 18) and SEofPCT (19).
    if(!((field <= PCT && field >= MEAN) || field == SEofPCT))
      throw new IllegalArgumentException("field must be equal to MEAN, MIN, MAX, "
          + "SUM, N, STD_DEV, CONF95MIN, CONF95MAX, CONF99MIN, CONF99MAX, MEDIAN, "
          + "QUART_1, QUART_3, BOX_W_LOW, BOX_W_HIGH, SUM_SQUARES, VALUE");

    measures[selectedMeasure].setSelectedField(field);
  }
}
