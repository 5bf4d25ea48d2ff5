package telnebex.webclient.metadata;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import telnebex.client.app.explorer.DocNode;
import telnebex.client.app.explorer.VirtualNode;

/**
 * Regroups repeated sibling elements of a DDI tree under VirtualNode parents, changing the tree in
 * place.
 */
public class MetaDataPolisher {
  
  private DocNode root;
    
  public void polish(DocNode root) {
    this.root = root;
    DocNode docDscr = root.getChildTagged("docDscr");
    // polish requires a docDscr child; without one this line throws. The polish methods return
    // early on null arguments.
    DocNode docSrc = docDscr.getChildTagged("docSrc");
    DocNode stdyDscr = root.getChildTagged("stdyDscr");

    // polishing nesting for fund agency, and distributor.
    polishFundAg(docDscr);
    polishFundAg(docSrc);
    polishFundAg(stdyDscr);
    
    // polish distStmt.
    polishDistStmt(docDscr);
    polishDistStmt(docSrc);
    polishDistStmt(stdyDscr);
    
    // polish other nestings;
    polishNodes();
    
  }
  
  private void polishNodes() {
    DocNode stdyDscr = root.getChildTagged("stdyDscr");
    // Each lookup chain has its own try, so a missing intermediate element skips only that group.
    try {
      DocNode node = stdyDscr.getChildTagged("stdyInfo").getChildTagged("sumDscr");
      if (node != null) {
        polishNode(node, "nation");
      }
    } catch (Exception e) {
      // This is just a way of not caring if the nodes are there or not.
    }
    try {
      DocNode node = stdyDscr.getChildTagged("method").getChildTagged("dataColl");
      if (node != null) {
         polishNode(node, "dataCollector");
       }
    } catch (Exception e) {
      // This is just a way of not caring if the nodes are there or not.
    }
    try {
      DocNode node = stdyDscr.getChildTagged("dataAccs").getChildTagged("setAvail");
      if (node != null) {
        polishNode(node, "accsPlac");
       }
     } catch (Exception e) {
       // This is just a way of not caring if the nodes are there or not.
     }
     try {
       DocNode node = stdyDscr.getChildTagged("dataAccs").getChildTagged("useStmt");
       if (node != null) {
         polishNode(node, "contact");
        }
      } catch (Exception e) {
        // This is just a way of not caring if the nodes are there or not.
      }
    
  }
  
  /**
   * Example: children [a, nation, b, nation] with tag nation become [a, V(nation, nation), b],
   * where V is the virtual node placed at polishIndex 1.
   */
  private void polishNode(DocNode parent, String tag) {
    
    // children with the given tag, to be grouped under a virtual node.
    List polish = new Vector();
    // we need to store the other tags. A simple way to store them.
    List others = new Vector();
    int polishIndex = -1;
    if (parent == null) {
      return;
    }
    Enumeration enumeration = parent.children();
    int counter = 0;
    while (enumeration.hasMoreElements()) {

      DocNode node = (DocNode) enumeration.nextElement();
      if (node.getTag().equals(tag)) {
        // The group is placed where the first matching child was.
        polish.add(node);
        if (polishIndex == -1) {
          polishIndex = counter;
        }
      } else {
        others.add(node);
      }
      counter++;
    }
 
    // Need to treat the children that I am not going pull up as well.
    // need to remove them  from their parent.
    int childcount = parent.getChildCount();
    // Removal runs from the end so the remaining indexes stay valid.
    for (int i = childcount-1; i >= 0; i--) {
      parent.remove(i);
    }
  
    if (polish.size() > 0)  {
      // Creating a virtual node, that we can use as parent. 
      VirtualNode vir;
      // The virtual node is built from the first match. Every match, including the first, is then
      // added under it.
      vir = new VirtualNode((DocNode) polish.get(0));
    
      for (int i = 0; i < polish.size(); i++) {
        DocNode docNode = (DocNode) polish.get(i);
        vir.add(docNode);
      }
    
      // polishIndex counts all children but indexes others. This works because no child before the
      // first match was moved into polish.
      others.add(polishIndex, vir);
    }
    
    // readd them to node.
    for (int i = 0; i < others.size(); i++) {
      DocNode docNode = (DocNode) others.get(i);
      parent.add(docNode);
    }

    // finished pulling up in part of the tree.
  
  }
  
  
  /**
   * docSrc holds distStmt directly; other parents hold it under citation. Children are regrouped
   * in the fixed order distrbtr, contact, depositr, depDate, distDate, one VirtualNode each.
   * Children with other tags are removed and not re-added.
   */
  private void polishDistStmt(DocNode parent) {
    // Need to do the same for distStmt.
    if (parent == null) {
      return;
    }
    DocNode distStmt = null;
    try {
      if ("docSrc".equals(parent.getTag())) {
        distStmt = parent.getChildTagged("distStmt");
      } else {
        distStmt = parent.getChildTagged("citation").getChildTagged("distStmt");
      }
    } catch (Exception e) {
      // This is just cathcing the the find only.
      return;
    }

    if (distStmt == null) {
      return;
    }
    // Creating vectors to store distStmt children.
    List distrbtr = new Vector();
    List contact = new Vector();
    List depositr = new Vector();
    List depDate = new Vector();
    List distDate = new Vector();
    
    Enumeration enumeration = distStmt.children();

    while(enumeration.hasMoreElements()) {
      DocNode node = (DocNode) enumeration.nextElement();
      // Sort the children by tag; other tags are dropped.
      if (node.getTag().equals("distrbtr")) {
        distrbtr.add(node);
      } else if (node.getTag().equals("contact")) {
        contact.add(node);
      } else if (node.getTag().equals("depositr")) {
        depositr.add(node);
      } else if (node.getTag().equals("depDate")) {
        depDate.add(node);
      } else if (node.getTag().equals("distDate")) {
        distDate.add(node);
      } 
    }
    int childcount = distStmt.getChildCount();
    // Need to remove them from their parent.
    for (int i = childcount -1; i >= 0; i--) {
      distStmt.remove(i);
    } 
    // Putting the distributr stuff back in distStmt
    if (distrbtr.size() > 0) {
      VirtualNode vir;
      vir = new VirtualNode((DocNode) distrbtr.get(0));
      for (int i = 0; i < distrbtr.size(); i++) {
        // Every distrbtr child must be a Distributor. A failing cast throws after distStmt has
        // already been emptied.
        Distributor distributor = (Distributor) distrbtr.get(i);
        vir.add(distributor);
      }
      distStmt.add(vir);
    }
    // the contacts need also to be added.
    if (contact.size() > 0) {
      VirtualNode vir;
      vir = new VirtualNode((DocNode) contact.get(0));
      for (int i = 0; i < contact.size(); i ++) {
        DocNode node = (DocNode) contact.get(i);
        vir.add(node);
      }
      distStmt.add(vir);
    }
    
    if (depositr.size() > 0) {
      VirtualNode vir;
      vir = new VirtualNode((DocNode) depositr.get(0));
      for (int i = 0; i < depositr.size(); i ++) {
        DocNode node = (DocNode) depositr.get(i);
        vir.add(node);
      }
      distStmt.add(vir);
    }
    // depDate should now be added to distStmt
    if (depDate.size() > 0) {
      VirtualNode vir;
      vir = new VirtualNode((DocNode) depDate.get(0));
      for (int i = 0; i < depDate.size(); i ++) {
        DocNode node = (DocNode) depDate.get(i);
        vir.add(node);
      }
      distStmt.add(vir);
    }
    // distDate should now be added to distStmt.
    if (distDate.size() > 0) {
      VirtualNode vir;
      vir = new VirtualNode((DocNode) distDate.get(0));
      for (int i = 0; i < distDate.size(); i ++) {
        DocNode node = (DocNode) distDate.get(i);
        vir.add(node);
      }
      distStmt.add(vir);
    }
  }

 
  
  private void polishFundAg(DocNode topNode) {
    
    if (topNode == null) {
      return;
    }
    DocNode prodStmt = null;
    try {
      if ("docSrc".equals(topNode.getTag())) {
        prodStmt = topNode.getChildTagged("prodStmt");
      } else {
         // Same lookup rule as polishDistStmt: docSrc holds prodStmt directly, other parents under
         // citation.
         prodStmt = topNode.getChildTagged("citation").getChildTagged("prodStmt");
        }
      } catch (Exception e) {
      // If it does not exist, there are no fundAgs.
      return;
    }  
    
    if (prodStmt == null) {
      return;
    }
    Enumeration enumeration = prodStmt.children();
    // the fundAg children, to be grouped under a virtual node.
    List fundAgs = new Vector();
    // the grantNo children, matched to the funding agencies below.
    List grantNos = new Vector();
    // indexes of the children to remove.
    List remove = new Vector();
    int counter = 0;
    while (enumeration.hasMoreElements()) {

      DocNode docNode = (DocNode) enumeration.nextElement();
      if (docNode.getTag().equals("fundAg")) {
        fundAgs.add(docNode);
        // Indexes are recorded in ascending order, so removing them in reverse keeps the earlier
        // ones valid.
        remove.add(new Integer(counter));
      } else if (docNode.getTag().equals("grantNo")) {
        grantNos.add(docNode);
        remove.add(new Integer(counter));
      }
      counter++;
    }
    // Without any fundAg, grantNo children stay in place.
    if (fundAgs.size() == 0) {
      return;
    }
    // Removing all children that I have put in the vec.
    for (int i = remove.size() -1; i >= 0; i--) {
      // grantNo children are not re-added. Their content survives only as grants on the agencies.
      prodStmt.remove(((Integer) remove.get(i)).intValue());
    }
    // Creating a virtual node, that we can use as parent. 
    VirtualNode vir;
    vir = new VirtualNode((DocNode) fundAgs.get(0));
    // now we can add this virtualnode to prodStmt.
    prodStmt.add(vir);
    // This will add all fundAgs to this node.
    for (int i = 0; i < fundAgs.size(); i++) {
      vir.add((DocNode) fundAgs.get(i));
    }
    /*
     * Need to walk though the funding agencies and apply a grant only
     * for the apropiate agency name. A grant without agency applies to
     * every agency, unless a later grant matches the agency.
    */
    for (int i = 0; i < fundAgs.size(); i++) {
      // Every fundAg must be a FundingAgencyNode for this cast.
      FundingAgencyNode fundingAgencyNode = (FundingAgencyNode) fundAgs.get(i);
      String abbr = fundingAgencyNode.getAbbreviation();
      // Agencies are matched by the abbr attribute, falling back to the element content.
      if (abbr == null) {
        abbr = fundingAgencyNode.getContent();
      }
      // Example: grants [g1 without agency, g2 with agency X, g3 without agency]. Agency X gets
      // g1, then g2, and stops. Agency Y gets g1, then g3, because the last grant without agency
      // wins.
      for (int j = 0; j < grantNos.size(); j++) {
        DocNode docNode = (DocNode) grantNos.get(j);
        String grantabbr = docNode.getAttribute("agency");
        if (grantabbr == null) {
          fundingAgencyNode.setGrant(docNode.getContent());
        } else if (grantabbr.equals(abbr)) {
          fundingAgencyNode.setGrant(docNode.getContent());
          break;
        }
      }
    }
  } // END polishFundAG
  
}
