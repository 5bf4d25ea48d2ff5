package telnebex.webclient.metadata;

import java.util.Hashtable;

import telnebex.client.app.explorer.DocNode;

/**
 * Parent node grouping material nodes that share a tag.
 */
public class StudyMaterialParent extends DocNode {
  public StudyMaterialParent(String tag, String content, Hashtable attr) {
    super(tag, "", content, false, "");
    // The Hashtable passed in becomes atts, so the attribute getters read the grouped node's
    // attributes.
    atts = attr;
  }

}
