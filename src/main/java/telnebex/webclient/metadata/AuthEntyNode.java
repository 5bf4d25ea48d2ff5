package telnebex.webclient.metadata;

import java.util.ArrayList;
import java.util.List;

import telnebex.client.app.explorer.DocNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;

/**
 * Collects more than one authEnty in a single node.
 * Content is appended to the last collected entity, and
 * the entities are returned as a list.
 */
public class AuthEntyNode extends DocNode {
  private Log log = (Log)LogFactory.getLog(getClass());
  /**
   * Entities are kept in the order addEntity was called. getEntities returns this same list, so
   * callers see later additions.
   */
  private List entities = new ArrayList();

  public AuthEntyNode(String tag, String content, Attributes atts) {
    super(content, tag, atts);
    
  }

  public void addEntity(DocNode docnode) {
    entities.add(docnode);
  }

  public List getEntities() {
    return entities;
  }


  /**
   * Appends the content to the last added authEnty, so each
   * authEnty keeps its own content.
   */
  public void addContent(String string, boolean escapeHTMLChar) {
     
    if (entities == null || entities.size() == 0 ) {
      return;
    } else {
       // Content always goes to the most recently added entity. Content that arrives before any
       // entity is dropped.
       DocNode docnode = (DocNode) entities.get(entities.size() - 1);

       docnode.append(string, escapeHTMLChar);
   }
   
  }
  
}
