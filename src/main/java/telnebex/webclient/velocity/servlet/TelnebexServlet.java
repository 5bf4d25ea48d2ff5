/*
 * Base Velocity servlet that prepares per-request state and renders templates. Subclasses call
 * setUp at the start of handling. setUp configures Velocity's template prefix, builds the viewer
 * and executor log, binds request objects to thread-held holders, sets accepted locales, frees
 * cached RDF objects when memory runs short, and attaches a CacheCleaner and optionally the
 * current user to the session. mergeTemplate writes output through a filter that collapses
 * repeated spaces, and its finally block clears those holders, so setUp and mergeTemplate bracket
 * each request. addTranslationToContext and addProperties fill the template variables shared by
 * subclasses.
 */
package telnebex.webclient.velocity.servlet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.Catalog;
import telnebex.api.Dataset;
import telnebex.api.I18n;
import telnebex.api.Protocol;
import telnebex.api.Server;
import telnebex.api.WebExecutorLog;
import telnebex.api.acu.User;
import telnebex.api.acu.UserHome;
import telnebex.api.common.Concept;
import telnebex.api.common.Resource;
import telnebex.api.common.Term;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Section;
import telnebex.api.faster.SimpleVariable;
import telnebex.rdf.RDFDB;
import telnebex.rdf.RDFObject;
import telnebex.server.ServletUtils;
import telnebex.webclient.cache.CacheCleaner;
import telnebex.webclient.common.Config;
import telnebex.webclient.common.WebInit;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.htmlviewer.WebHTMLViewer;
import telnebex.webclient.tree.NodeOpener;
import telnebex.webclient.utils.CompatibilityUtils;
import telnebex.webclient.utils.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.Template;
import org.apache.velocity.context.Context;
import org.apache.velocity.runtime.RuntimeSingleton;
import org.apache.velocity.servlet.VelocityServlet;

public abstract class TelnebexServlet extends VelocityServlet {

    private Log LOGGER = LogFactory.getLog(TelnebexServlet.class);
    /**
     * Bytes per megabyte (1024 × 1024), used to report memory use in whole MB.
     */
    static final int MB = 1048576;

    protected WebHTMLViewer setUp(HttpServletRequest request, HttpServletResponse response, boolean flush) {
        // use the template.path.prefix from the config
        return setUp(request, response, flush, null);
    }

    /**
     * Velocity settings go onto RuntimeSingleton, which is process-wide, so the prefix set here
     * applies until the next setUp call changes it. Failures while building the viewer are logged,
     * and the method may then return null.
     */
    protected WebHTMLViewer setUp(HttpServletRequest request, HttpServletResponse response, boolean flush, String templatePathPrefix) {
        WebProperties.getInstance(false);
        WebInit.getInstance();
        if (null == templatePathPrefix) {
            templatePathPrefix = Config.getInstance().getPathPrefix();
        }
        try {
            RuntimeSingleton.getConfiguration().setProperty(ServletContext.class.getName(), getServletContext());
            RuntimeSingleton.getConfiguration().setProperty("template.path.prefix", templatePathPrefix);
        } catch (Exception e) {
            LOGGER.error(e, e);
        }
        WebHTMLViewer viewer = null;
        try {
            viewer = new WebHTMLViewer(request, response, flush);
            WebExecutorLog exe = new WebExecutorLog(null, request, response, viewer);
            ServletUtils.setProtocol(request.getSession());
            Protocol.setExecutorLog(exe);
            try {
                Request.set(request);
                RequestWrapper.set(request, response, getServletContext());
            } catch (Exception e) {
                LOGGER.error(e, e);
            }
            setLanguage(request);
            checkMemory();
        } catch (Exception e) {
            LOGGER.error(e, e);
        }
        Config.getInstance();

        // Created only once per session and then kept as a session attribute.
        if (request.getSession().getAttribute("cachecleaner") == null) {
            request.getSession().setAttribute("cachecleaner", new CacheCleaner(request.getSession().getId(), request.getContextPath()));
        }

        String userstring = (String) request.getSession().getAttribute("SESSION_USER");
        // Runs only when the session has no user and the request carries onaccess=true. Every
        // configured server is asked for its current user, failures are ignored, and a later
        // server's user overwrites an earlier one's.
        if (userstring == null && "true".equals(request.getParameter("onaccess"))) {
            List<Server> servers = Config.getInstance().getServerList();
            if (servers != null) {
                for (Server s : servers) {
                    try {
                        UserHome users = (UserHome) ((telnebex.api.common.Server) s).GetHome(new URL(User.CLASS_ID), null);
                        User user = users.getCurrentUser(null);
                        if (user != null) {
                            request.getSession().setAttribute("SESSION_USER", user.getShortId());
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }
        }

        return viewer;
    }

    /*
     * Check if the webclient has enough memory to do some more work.
     * If not, clear as much memory as possible.
     */
    private void checkMemory() throws Exception {
        if (!enoughMemory()) {
            clearRDFObjects();
            Runtime rt = Runtime.getRuntime();
            rt.gc();
        }
    }

    /**
     * Enough memory in the JVM?
     */
    private boolean enoughMemory() throws Exception {
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        long free = rt.freeMemory();
        long total = rt.totalMemory();
        // Both conditions must hold. With max 1000 MB, total 800 MB (ratio 0.8) and free 50 MB
        // (below 100 MB), this returns false.
        if (((double) total / (double) max) > 0.75 && free < (max * 0.1)) {
            NumberFormat formatter = NumberFormat.getNumberInstance();

            // Integer division truncates, so 1.5 MB is reported as 1.
            String totalStr = formatter.format((total) / MB);
            LOGGER.warn("Exceeded 0.75 memory cache allowance! [" + totalStr + " MB total]");
            return false;
        }
        return true;
    }

    /**
     * Make space in the State.
     */
    private void clearRDFObjects() {
        clearRDFObjects(Protocol.getDB());
    }

    /**
     * Candidates are gathered first and removed afterwards, so the database is not changed while
     * its iterator is in use. Servers are kept and only marked stale. The method then recurses
     * through each enclosing context until getContext returns null.
     */
    private void clearRDFObjects(RDFDB db) {
        List toRemove = new LinkedList();
        Iterator it = db.iterator();
        while (it.hasNext()) {
            Object rdfObj = it.next();

            if (rdfObj instanceof RDFObject) {
                if (rdfObj instanceof Catalog || rdfObj instanceof Dataset || rdfObj instanceof Cube || rdfObj instanceof SimpleVariable || rdfObj instanceof Section || rdfObj instanceof Resource || rdfObj instanceof Term || rdfObj instanceof Concept) {
                    toRemove.add(rdfObj);
                } else
                {
                    if (rdfObj instanceof Server) {
                        ((RDFObject) rdfObj).stale();
                    }
                }
            }
        }

        for (Iterator iter = toRemove.iterator(); iter.hasNext();) {
            RDFObject rdfObj = (RDFObject) iter.next();
            rdfObj.remove();
            rdfObj.stale();
        }

        if (db.getContext() != null) {
            clearRDFObjects(db.getContext());
        }
    }

    /**
     * Parse the locale requested in the HttpServletRequest
     * and assign this to webviews internationalization
     * ResourceBundle.
     */
    protected void setLanguage(HttpServletRequest request) {
        // When this compatibility check is false, the accepted locales are left as they are.
        boolean setLanguage = CompatibilityUtils.hasAcceptLanguage();
        if (!setLanguage) {
            return;
        }
        if (WebProperties.getInstance(false).useAcceptLanguage()) {
            I18n.setAcceptedLocalesFromRequest(request);
        } else {
            I18n.setAcceptedLocales(I18n.getLocalesFromString(WebProperties.getInstance(false).getDefaultFallBackLanguage()));
        }
    }

    /**
     * Eliminates duplicate space characters from the output. Does not eliminate cr's and lf's but
     * does turn them into single space characters.
     *
     */
    public void mergeTemplate(Template template, Context context, HttpServletResponse response)
            throws Exception {
        Timer merger = new Timer(LOGGER);
        merger.start();
        try {
            template.merge(context, new DoubleSpaceFilterWriter(response.getWriter()));
        } catch (Exception e) {
            LOGGER.error(e, e);
            throw e;
        } finally {
            // Runs even when merging fails, so per-thread state from this request does not carry
            // over to the next request on the same thread.
            NodeOpener.set(null);				// clear the NodeOpener stack
            RequestWrapper.clear();				// clear velocitys refs to servlet request objects.
            Request.set(null);
            Protocol.unbind();
            merger.stop("the velocity merger to complete");
        }
    }

    /**
     * Load property file
     */
    protected Properties loadConfiguration(ServletConfig conf) throws IOException, FileNotFoundException {
        // The servlet config is ignored; properties always come from velocity.properties on this
        // class's class loader, and the stream is closed in the finally block.
        return loadConfiguration();
    }

    public Properties loadConfiguration() throws IOException {
        ClassLoader cl = this.getClass().getClassLoader();
        InputStream is = cl.getResourceAsStream("velocity.properties");
        Properties props = new Properties();
        try {
            props.load(is);
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return props;
    }

    protected void addTranslationToContext(Context context) {
        try {
            ResourceBundle translation = WebviewTranslation.getTranslation();
            context.put("i18n", translation);
            Translation.set(translation);
            Map availableLocales = WebviewTranslation.getAvailableLanguages();
            // availableLanguages is null when fewer than two languages exist.
            if (availableLocales.size() < 2) {
                availableLocales = null;
            }
            context.put("availableLanguages", availableLocales);
            Locale activeTranslationLocale = translation.getLocale();
            // A subclass's URL language takes precedence over the bundle's locale. The display
            // name is given in the bundle's language, so "de" with an English bundle yields
            // "German".
            String activeLanguageISO = getRequestedLanguage();
            if (activeLanguageISO == null) {
                activeLanguageISO = activeTranslationLocale.getLanguage();
            }
            context.put("currentlyActiveLanguageISO", activeLanguageISO);
            Locale activeDataLocale = new Locale(activeLanguageISO);
            context.put("currentlyActiveLanguage", activeDataLocale.getDisplayLanguage(activeTranslationLocale));
        } catch (Exception e) {
            LOGGER.error(e, e);
        }
        try {
            // Kept in its own try, so a failing DDI bundle does not remove the i18n entries
            // already added.
            context.put("i18nDdi", WebviewTranslation.getDDITranslation());
        } catch (Exception e) {
            LOGGER.error(e, e);
        }
    }

    protected String getRequestedLanguage() {
        return Parameters.get().getLanguage();
    }

    protected void addProperties(Context context) {
        context.put("props", WebProperties.getInstance(true));
    }
}
