/*
 * Velocity Context backed by a Hashtable; it collects the values MainServlet puts in for one
 * embedded profile view.
 */
package telnebex.webclient.profiler;

import java.util.Hashtable;
import java.util.Map;

import org.apache.velocity.context.Context;

public class ProfilerContext implements Context
  {
    /**
     * Hashtable rejects null keys and values, so a put of null throws NullPointerException.
     */
    Map<String, Object> items = new Hashtable<String, Object>();

    @Override
    public Object put(String string, Object object)
      {
        return items.put(string, object);
      }

    @Override
    public Object get(String string)
      {
        return items.get(string);
      }

    @Override
    public boolean containsKey(Object object)
      {
        return items.containsKey(object);
      }

    public Object[] getKeys()
      {
        // Returns a snapshot array of the keys; later changes to the context do not alter it.
        return items.keySet().toArray();
      }

    @Override
    public Object remove(Object object)
      {        
        return items.remove(object);
      }
  }
