package telnebex.webclient.common;

import java.util.Locale;

import telnebex.api.Protocol;
import telnebex.client.Init;
import telnebex.util.i18n;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebInit {
    private static WebInit ourInstance;
    private Log log = LogFactory.getLog(getClass());
    public static Protocol lightProtocol;

    /**
     * Instantiates the WebInit on first use.
     *
     * @return the shared WebInit instance
     */
    public static synchronized WebInit getInstance() {
        // Synchronized so the constructor runs once. That matters because it changes the JVM-wide
        // default locale.
        if (ourInstance == null)
            ourInstance = new WebInit();

        return ourInstance;
    }

    /**
     * The unavailable Constructor.
     */
    private WebInit() {
        //set the ENGLISH locale by default
        Locale.setDefault(Locale.ENGLISH);
        new i18n(Locale.ENGLISH);

        // initialize the light client
        try {
            // A failure here is only logged, with its message and no stack trace. The instance is
            // still created, so later getInstance() calls do not retry the light client setup.
            Init.lightInit();

        } catch (Exception e) {
            log.error("An exception was raised when trying to initialize " +
                    "the lightclient: " + e.getMessage());
        }
    }
}
