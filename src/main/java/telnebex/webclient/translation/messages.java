package telnebex.webclient.translation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ListResourceBundle;
import java.util.PropertyResourceBundle;

import telnebex.webclient.common.WebProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * It fetches the label resources for a specific language.
 */
public class messages extends ListResourceBundle {

    private Log log = LogFactory.getLog(this.getClass());

    /**
     * The overridden method, reads the properties file for the default fallback language
     * given by telnebex.webclient.common.WebProperties.
     */
    public Object[][] getContents() {
        Object contents[][] = null;

        // First, we need to locate the "messages_XX.properties" file
        // that's related to this file. We do that by using Java's
        // class-loader to find where the class itself resides, and then
        // append the appropriate filename directly to the name of the class

        Class c = this.getClass();
        String path = c.getName();
        path = path.replace('.', '/');
        // The file suffix comes from the configured fallback language. For "en" the path becomes
        // telnebex/webclient/translation/messages_en.properties.
        String fallback = WebProperties.getInstance(false).getDefaultFallBackLanguage();
        path = path.concat("_" + fallback
                + ".properties");

        log.debug("Selected the fallback language: " + fallback);
        ClassLoader loader = c.getClassLoader();

        // Load the appropriate PropertyResourceBundle using the
        // ClassLoader.getResourceAsStream() method

        InputStream is = loader.getResourceAsStream(path);
        PropertyResourceBundle prb;
        try {
            // A missing file for that language makes getResourceAsStream return null, and this
            // throws. The catch then gives an empty bundle, so lookups find no keys instead of
            // stopping the page.
            prb = new PropertyResourceBundle(is);
        } catch (Exception e) {
            e.printStackTrace();
            return new Object[0][2];
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.debug("Could not close the message bundle stream", e);
                }
            }
        }

        ArrayList contentList = new ArrayList();
        String key;
        String value;

        // Once weve got the PropertyResourceBundle, create a 2D array

        Enumeration enumeration = prb.getKeys();

        while (enumeration.hasMoreElements()) {
            key = enumeration.nextElement().toString();
            value = prb.getString(key);

            String[] entry = {key, value};
            contentList.add(entry);
        }
        // Each row must be a {key, value} pair as ListResourceBundle expects. The key order
        // follows the properties enumeration and is not fixed.
        contents = (Object[][]) contentList.toArray(new Object[0][2]);
        return contents;
    }
}
