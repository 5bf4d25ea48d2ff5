package telnebex.webclient.metadata;

import telnebex.client.app.explorer.DocNode;

import org.xml.sax.Attributes;

/**
 * This node will be for single date tag;
 */
public class DateNode extends DocNode {

  public DateNode (String s, String s1, Attributes atts) {
     super(s, "", s1, false, "", atts);
    
  }
  
  
  /**
   * Returns the date attribute, not the element content; null when the attribute is absent.
   */
  public String getDate() {
    return (String) atts.get("date");
    
  }

  
  

} // END DateNode
