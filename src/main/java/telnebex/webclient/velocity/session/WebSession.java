package telnebex.webclient.velocity.session;

/**
 * A session object meant to hold user interface details for the duration of the current session
 */
public class WebSession {

    /**
     * Starts at -1 so the first id is 0; ids run from 0 to 100001, then wrap back to 0.
     */
    int count = -1;

    private static WebSession instance;

    public synchronized static WebSession getInstance() {
        if (instance == null) {
            instance = new WebSession();
        }
        return instance;
    }

    private WebSession() {
    }

    /**
     * @return int - an id used to differentiate between jstrees on the session;
     *         the counter starts again at 0 once it has passed 100000
     */
    public synchronized int getNodeCount() {
        if (count > 100000) {
            count = -1;
        }
        count++;
        return count;
    }
}
