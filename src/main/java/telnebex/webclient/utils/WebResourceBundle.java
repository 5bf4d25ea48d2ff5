package telnebex.webclient.utils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * This resource bundle implementation supports multiple resource
 * bundles with same key (in which case it uses last one).
 */
public class WebResourceBundle extends ResourceBundle {
  private Map<String, String> lookup;
  private List<ResourceBundle> bundles;

  // Constructor
  public WebResourceBundle(List<ResourceBundle> bundles) {
    this.bundles = bundles;
    lookup = new HashMap<String,String>();
  }

  @Override
  public Object handleGetObject(String key) {

  // Check for null
  if (key==null) throw new NullPointerException();

    // Search for object
    for (int i=bundles.size()-1; i>=0; i--) {
      ResourceBundle resourceBundle=bundles.get(i);
      try {
        String string=resourceBundle.getString(key);
        if (string==null) continue;
        return string;
      } catch (Exception ignored) {}
    }

    // Not found
    return key;
  }

  @Override
  protected Set<String> handleKeySet(){
    Set<String> toReturn = new HashSet<String>();
    for (int i=bundles.size()-1; i>=0; i--) {
      ResourceBundle resourceBundle=bundles.get(i);
      toReturn.addAll(resourceBundle.keySet());
    }
    return toReturn;
  }

  // Convenience
  public String get(String key) {
    return (String)handleGetObject(key);
  }

    /**
    * Returns an enumeration of the keys.
    *
    * @return an <code>Enumeration</code> of the keys contained in
    *       this <code>ResourceBundle</code> and its parent bundles.
    */
  @Override
  public Enumeration<String> getKeys() {

    ResourceBundle parent = this.parent;
    return new ResourceBundleEnumeration(handleKeySet(),
                               (parent != null) ?parent.getKeys():null);
  }

  /**
  * Retrieve locale of this.
  *
  */
  @Override
  public Locale getLocale(){
    return (bundles.get(0)).getLocale();
  }

}
