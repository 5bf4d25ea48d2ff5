/*
 * DocNode for a funding agency element whose getters read the abbr and role attributes. The grant
 * is held in a separate field that MetaDataPolisher fills after matching grantNo elements to the
 * agency by abbreviation or content.
 */
package telnebex.webclient.metadata;

import telnebex.client.app.explorer.DocNode;

import org.xml.sax.Attributes;

/**
 * This node will be for fundAg tag;
 */
public class FundingAgencyNode extends DocNode {
  
   
  private String grant;
   

  public FundingAgencyNode(String s, String s1, Attributes attr) {
     super(s, "", s1, false, "", attr);
    
  }
  
  
  public String getAbbreviation() {
  
    return (String) atts.get("abbr");
  }
  
  public String getRole() {
    
    return (String) atts.get("role");
  }
  
  public void setGrant(String grant) {
    this.grant = grant;
  }
  
  public String getGrant() {
    return grant;
  }
  
  
} // END FundingAgencyNode
