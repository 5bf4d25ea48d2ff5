/*
 * Listens for its own binding to an HTTP session and, on unbinding, removes that session's
 * temporary files. The constructor records the session ID and servlet context and starts a Timer.
 * valueUnbound asks ServletUtils to clean up the session. Unless CACHE_ON is true, it then deletes
 * every entry whose name contains the session ID in two folders: the temporary directory (with
 * context/tmp appended when not running on JBoss) and the directory returned by
 * ServletUtils.createTempDir. addVariableForDeletion adds Variables to a list under the object
 * lock.
 */
package telnebex.webclient.cache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import telnebex.api.faster.Variable;
import telnebex.webclient.common.Config;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class that makes sure files belonging to a session are removed when the session
 * is unbound.
 */

public class CacheCleaner implements HttpSessionBindingListener {

    private String sessionid;
    private String context;
    private Log log = LogFactory.getLog(this.getClass());

    Timer timer;

    String separator = File.separator;

    List<Variable> variables;

    public CacheCleaner(String sessionid, String context) {
        this.sessionid = sessionid;
        this.context = context;
        timer = new Timer(log);
        timer.start();
        variables = new ArrayList<Variable>();
    }

    /**
     * Only logs the computed path and the session timeout; nothing is created or deleted on
     * binding.
     */
    public void valueBound(HttpSessionBindingEvent event) {
        String path = ServletUtils.getTemporaryDir();
        if (!Config.getInstance().getJBoss())
            path += separator + context + separator + "tmp";
        log.debug("Path: " + path);
        log.debug("Setting the session timeout to " + event.getSession().getMaxInactiveInterval());
    }

    public void valueUnbound(HttpSessionBindingEvent event) {

        String tmpcontext;
        // Strips a leading slash, e.g. "/app" becomes "app", so the path is built as temp +
        // separator + app + separator + tmp.
        if (context.startsWith("/")) {
            tmpcontext = context.substring(1);
        } else
            tmpcontext = context;
//		 Remove all sessions related to this servlet context
        ServletUtils.getInstance().doClean(sessionid);
        String path = ServletUtils.getTemporaryDir();
        if (!Config.getInstance().getJBoss())
            path += separator + tmpcontext + separator + "tmp";
        // CACHE_ON is static, so setting it to true keeps the files of every session, not just
        // this one.
        if (CACHE_ON == false) {
            log.debug("Starting to clear the cache for this session at " + path);
            File file = new File(path);
            clearFolder(file);

            file = ServletUtils.createTempDir();
            log.debug("Starting to clear the cache for this session at " + file);
            clearFolder(file);
        }

    }

    /**
     * Recursively deletes only the direct children whose names contain the session ID. A path that
     * is not a directory, or whose listFiles returns null, is left untouched.
     */
    private void clearFolder(File file) {
        if (file.isDirectory()) {
//	    		Remove any leftovers 
            File[] files = file.listFiles();
            if (files != null) {
                for (File currentFile : files) {
                    if (currentFile.getName().indexOf(sessionid) != -1) {

                        ServletUtils.recursiveDelete(currentFile);
                    }

                }
            }
        }
    }

    /**
     * Adds the variable to an overview of the variables that should be deleted from the cache upon session destruction
     * @param variable The variable to be added to the overview
     */
    public synchronized void addVariableForDeletion(Variable variable) {
        variables.add(variable);
    }

    public static boolean CACHE_ON = false;

}
