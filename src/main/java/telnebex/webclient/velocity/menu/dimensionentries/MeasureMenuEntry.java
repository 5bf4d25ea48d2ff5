package telnebex.webclient.velocity.menu.dimensionentries;

import javax.servlet.http.HttpServletRequest;

import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.servlet.Parameters;

/**
 * Menu entry for the measures of the cube
 */
public class MeasureMenuEntry extends ManualMenuEntry {
  
  /**
   * Measure number, sent as the measuretype parameter.
   */
  int meastype;

  /**
   * Constructor for measures
   * @param request the servlet request
   * @param label the label of the measurement
   * @param meastype the measurement number/type
   * @param selectedmeas the currently selected measurement number/type
   * @param param the current parameter object
   */
  public MeasureMenuEntry(HttpServletRequest request, String label, int meastype, int selectedmeas, Parameters param) {
    super(request, label);
    this.meastype = meastype;
    // Marks the entry whose number equals the currently selected measure.
    if(meastype == selectedmeas) {
      selected = true;
      classes.add("selectedMeas");
    }

    
  }
  

  public String getLink() {
    if(!this.enabled){
      return "#";
    }
    StringBuffer link = new StringBuffer();
    link.append(ServletUtils.getServletUrlPrefix(this.request, null));
    link.append("?");        
    // Any existing measuretype is dropped first so that the new value is not sent twice. The
    // number is an int and is appended without encoding.
    String query = URLUtils.excludeQueryParameter(new String[]{"measuretype"});    
    link.append(query);
    link.append("&");
    link.append(HTMLUtils.encode("measuretype"));
    link.append("=");
    link.append(meastype);    
    return link.toString();
  }
}
