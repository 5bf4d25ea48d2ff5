/*
 * DocNode for a distributor element whose getters read the abbr, affiliation and URI attributes
 * from the inherited atts map. MetaDataPolisher casts every distrbtr child to this type when
 * grouping them.
 */
package telnebex.webclient.metadata;

import telnebex.client.app.explorer.DocNode;

import org.xml.sax.Attributes;

/**
 * This node will be for distributor tag;
 */
public class Distributor extends DocNode {

  public Distributor (String s, String s1, Attributes atts) {
     super(s, "", s1, false, "", atts);
    
  }
  
  
  public String getAbbreviation() {
    return (String) atts.get("abbr");
    
  }

  public String getAffiliation() {
    return (String) atts.get("affiliation");
    
  }

  public String getUri() {
    return (String) atts.get("URI");
   
  }
  
  
  

} // END Distributor
