/*
 * DocNode for a contact element whose getters read the affiliation, URI and email attributes from
 * the inherited atts map and cast them to String.
 */
package telnebex.webclient.metadata;

import telnebex.client.app.explorer.DocNode;

import org.xml.sax.Attributes;

/**
 * This node will be for contact tag.
 */
public class ContactNode extends DocNode {

  public ContactNode(String s, String s1, Attributes atts) {
     super(s, "", s1, false, "", atts);
    
  }
  
  
  public String getAffiliation() {
    return (String) atts.get("affiliation");
    
  }
  
  public String getURI() {
     return (String) atts.get("URI");
  }


  public String getEmail() {
    return (String) atts.get("email");
      
  }

} // END ContactNode
