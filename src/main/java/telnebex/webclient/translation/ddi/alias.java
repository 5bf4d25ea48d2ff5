/*
 * Builds this bundle's key/value table from a properties file. The file is chosen by the class's
 * own name and the configured fallback language, so every locale gets the same entries. The file
 * is read on each getContents call, and its entries are copied into two-element rows.
 */
package telnebex.webclient.translation.ddi;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ListResourceBundle;
import java.util.PropertyResourceBundle;

import telnebex.webclient.common.WebProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class alias extends ListResourceBundle
{	
	private Log log = LogFactory.getLog(alias.class);

    @Override
    public Object[][] getContents() {
        Class clazz = this.getClass();
		String path = clazz.getName();
        // The class name becomes a classpath path. If the fallback were "en",
        // telnebex.webclient.translation.ddi.alias becomes
        // telnebex/webclient/translation/ddi/alias_en.properties. Because getClass is used, a
        // subclass looks for a file named after itself.
        path = path.replace('.','/');
        
        // find the default fall back language code
        String fallback = WebProperties.getInstance(false).getDefaultFallBackLanguage();
        
        // add the language to the path
        path = path.concat("_" + fallback + ".properties");
        
        log.debug("Selected the fallback language: " + fallback);
        
		ClassLoader loader = clazz.getClassLoader();
        InputStream stream = loader.getResourceAsStream(path);
        
		PropertyResourceBundle propertyBundle;
        try
		{
			propertyBundle = new PropertyResourceBundle(stream);
		}
        catch (Exception e)
		{
            // Any exception while building the bundle ends with an empty table, so the bundle
            // holds no keys. This includes a missing file, for which getResourceAsStream gives
            // null.
            e.printStackTrace();
            return new Object[0][2];
		}
        finally
		{
            // The finally block runs on both paths and closes the stream. A close failure is only
            // logged at debug level.
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException ioe)
                {
                    log.debug("Could not close the properties stream", ioe);
                }
            }
		}
		ArrayList contentList = new ArrayList();

		String[] entry;
		// Each key becomes one {key, value} row.
		for (Enumeration e = propertyBundle.getKeys(); e.hasMoreElements();)
		{
			String key = e.nextElement().toString();
			String value = propertyBundle.getString(key);
			entry = new String[]{key, value};
			contentList.add(entry);
		}
		
		return (Object[][]) contentList.toArray(new Object[0][2]);
	}
}
