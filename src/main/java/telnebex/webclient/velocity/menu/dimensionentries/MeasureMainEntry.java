package telnebex.webclient.velocity.menu.dimensionentries;

import javax.servlet.http.HttpServletRequest;

public class MeasureMainEntry extends ManualMenuEntry {

  protected String measureName;

  /**
   * @param request the servlet request
   * @param label the label for the entry
   * @param code the code of the entry
   * @param measureName the name/label of the measurement 
   */
  public MeasureMainEntry(HttpServletRequest request, String label, String code, String measureName) {
    super(request, label, code);
    this.measureName = measureName;
    
  }
  
  
  /**
   * With a measure name the text reads "<measureName>, <selected label in lower case>", otherwise
   * just the selected label. Both forms are cut to the configured maximum length.
   */
  public String getEllipsisizedSelected() {
    StringBuilder label = new StringBuilder();
    if(measureName!=null) {
      label.append(measureName);
      label.append(", ");
      label.append(getSelectedLabel().toLowerCase());
    }
    else {
      label.append(this.getSelectedLabel());
    }
    
    return ellipsisizeLabel(label.toString());
  }

}
