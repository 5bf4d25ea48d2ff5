package telnebex.webclient.metadata;

import java.util.Hashtable;
import java.util.Map;

import telnebex.api.I18n;
import telnebex.api.faster.Study;
import telnebex.rdf.RDFObject;
import telnebex.webclient.velocity.servlet.Request;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is for storing information in the user session.
 */
public class MetaDataCache {

  protected Log log = (Log)LogFactory.getLog(getClass());
  
    /* Map for storing the tree.
   * Since we only store one tree, we should not need 
   * more than one.
   */
  private Map storage = new Hashtable(1);

  public final static String key = "metadataCache";
  
  private long timestamp = System.currentTimeMillis();
  
  private String language;
/**
   * Getting MetaData object.
   */ 
  public MetaData get(Study study) throws Exception {
    // Both checks may clear the map, so they run before the lookup; a cleared tree is rebuilt
    // below.
    checkTimeout();
    checkLanguage();


    String url = study.getID().toString();
    if (!storage.containsKey(url)) {
      set(study);
    }
    return (MetaData) storage.get(url);
  }
  
  private void set(Study study) throws Exception {
    storage.clear();
    // Records the language the tree is built in; checkLanguage compares against it.
    language = I18n.getSessionPreferedLanguage();
    storage.put(study.getID().toString(), getMetaData(study));
     
  }
  
  private MetaData getMetaData(Study study) throws Exception {
    MetaData data = new MetaData(study.getID().toString(), 
                                 "top" , 
                                 "top", 
                                 Request.get());
     data.createTree();
     // Order numbers are assigned only after the whole tree exists.
     data.setNodeOrder();
     return data;
  }
  
  /**
   * Cheching if there has been a clear on the RDFOBJECTS,
   * and therefore nessecary to clear this metadata object.
   */
  synchronized private void checkTimeout() {
   // After clearing, the timestamp moves to that clear time, so the same clear does not trigger
   // again.
   if (RDFObject.getLastClear() > this.timestamp) {
     try {
       storage.clear();           
     } catch (Exception e) {
         e.printStackTrace();
     }
     timestamp = RDFObject.getLastClear();
   } 
  }
  
  /**
   * Checking if the language has been changed, and if
   * we need to recreate the Metadata Object.
   */
  private void checkLanguage() {

    // Before the first build no language is recorded, so there is nothing to compare.
    if (language == null) return;
    
    if (!language.equals(I18n.getSessionPreferedLanguage())) {
        storage.clear();
      }
  }

} // END CLASS MetaDataCache
