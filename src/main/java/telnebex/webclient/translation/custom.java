package telnebex.webclient.translation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ListResourceBundle;
import java.util.PropertyResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fetches the custom label resources from the Norwegian ("no") properties file
 * that lies next to this class.
 */
public class custom extends ListResourceBundle {

    private Log log = LogFactory.getLog (this.getClass());

    /**
     * The overridden method, reads the key/value pairs of the file custom_no.properties.
     */
     public Object[][] getContents() {
        Object contents[][] = null;

        // First, we need to locate the "custom_XX.properties" file
        // that's related to this file. We do that by using Java's
        // class-loader to find where the class itself resides, and then
        // append the appropriate filename directly to the name of the class

        Class c = this.getClass();
        // The resource path is built from the class name:
        // telnebex/webclient/translation/custom_no.properties. It is always the "no" file, whatever
        // the requested locale.
        String path = c.getName();
        path = path.replace('.', '/');
        String fallback = "no";
        path = path.concat("_" + fallback
                           + ".properties");
        log.debug("Selected the fallback language: "+fallback);
        ClassLoader loader = c.getClassLoader();

        // Load the appropriate PropertyResourceBundle using the
        // ClassLoader.getResourceAsStream() method

        InputStream is = loader.getResourceAsStream(path);
        PropertyResourceBundle prb;
        try {
            // If the file is missing, getResourceAsStream returns null and this constructor
            // throws. The catch then returns an empty bundle instead of failing the lookup.
            prb = new PropertyResourceBundle(is);
        } catch (Exception e) {
            e.printStackTrace();
            return new Object[0][2];
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    log.debug("Could not close " + path, e);
                }
            }
        }

        ArrayList contentList = new ArrayList();
        String key;
        String value;

        // Once we've got the PropertyResourceBundle, create a 2D array

        Enumeration enumeration = prb.getKeys();

        while (enumeration.hasMoreElements()) {
            key = enumeration.nextElement().toString();
            value = prb.getString(key);

            String[] entry = {key, value};
            contentList.add(entry);
        }
        // ListResourceBundle requires each row to be a {key, value} pair, so that order must hold.
        contents = (Object[][]) contentList.toArray(new Object[0][2]);
        return contents;
    }
}
