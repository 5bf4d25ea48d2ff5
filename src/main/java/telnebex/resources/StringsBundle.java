package telnebex.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ListResourceBundle;
import java.util.PropertyResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is our base class for local bundles.
 * Each derived class parses all its properties
 * and exposes them as elements of the getContents() method.
 */
public class StringsBundle extends ListResourceBundle
{
    private static Log logger = LogFactory.getLog(StringsBundle.class);

    /***************************************************************************
     * Assume a properties file named "<className>_en.properties"
     * and extract all (key -> value) pairs.
     ***************************************************************************
     */
    public Object[][] getContents()
    {
        Class clazz = this.getClass();
        String path = clazz.getName();

        // class loader resource paths always use '/'
        path = path.replace('.', '/');
        // For example, telnebex.resources.Foo becomes telnebex/resources/Foo_en.properties. Only the
        // _en file is ever read, whatever the locale.
        path = path.concat("_en.properties");

        ClassLoader loader = clazz.getClassLoader();
        // Yields null when the file is absent. The bundle constructor then fails and the catch
        // below handles it.
        InputStream inputStream = loader.getResourceAsStream(path);

        PropertyResourceBundle prb;
        try
        {
            prb = new PropertyResourceBundle(inputStream);
        } catch (Exception e)
        {
            logger.error(e, e);
            // A read failure gives empty contents, so every key lookup in this bundle misses
            // instead of the error propagating.
            return new Object[0][2];
        } finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                } catch (Exception e)
                {
                    logger.error(e, e);
                }
            }
        }

        ArrayList contentList = new ArrayList();
        for (Enumeration keys = prb.getKeys(); keys.hasMoreElements();)
        {
            String key = keys.nextElement().toString();
            String   value = prb.getString(key);
            String[] entry = new String[] {key, value };

            contentList.add(entry);
        }

        // Each row is a {key, value} pair, the shape ListResourceBundle expects.
        return (Object[][]) contentList.toArray(new Object[0][2]);
    }
}
