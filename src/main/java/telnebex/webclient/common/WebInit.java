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
    private boolean lightReady;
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
        else if (!ourInstance.lightReady)
            ourInstance.initLight();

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
        initLight();
    }

    private void initLight() {
        try {
            // A failure here is logged with its stack trace. The instance is still created, and
            // later getInstance() calls retry the light client setup until it succeeds.
            Init.lightInit();
            lightReady = true;

        } catch (Exception e) {
            log.error("An exception was raised when trying to initialize " +
                    "the lightclient: " + e.getMessage(), e);
        }
    }
}
