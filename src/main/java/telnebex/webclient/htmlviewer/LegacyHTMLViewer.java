package telnebex.webclient.htmlviewer;

import java.net.URL;

import telnebex.api.HTMLViewer;
import telnebex.api.MIMEObject;

/**
 * HTML viewer class for RDA
 */
public class LegacyHTMLViewer implements HTMLViewer {
    /**
     * A url to a login page
     * @param url The URL to the page
     */
    public void setPage(URL url) throws Exception {
        // Only logs the URL; nothing is displayed.
        System.out.println("Setting viewer url " + url.toString());
    }
    /**
     * Starts displaying the content of a html page
     * @param content The MIMEObject that encapsulates the content
     */
    public void setPage(MIMEObject content) throws Exception {
        // This viewer never displays MIME content; every call throws.
        throw new Exception("Deeeeeeeeeeeeeeeeeeeerp!");
    }
}
