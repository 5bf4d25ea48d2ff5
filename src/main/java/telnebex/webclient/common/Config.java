package telnebex.webclient.common;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.Protocol;
import telnebex.api.Server;
import telnebex.api.ServerEx;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class loads the localdb.rdf file and keeps the list of servers.
 */
public class Config {
    /**
     * Lazily created singleton. Only getInstance assigns it, and a RuntimeException in
     * loadCatalogs leaves it null so that the next call tries again.
     */
    static Config instance = null;
    private Log logger = LogFactory.getLog(this.getClass());
    private List<Server> servers;
    private List<String> serverURLs;
    /**
     * Static, so the map counter is shared by every Config object. Chart and Excel counters are
     * per object.
     */
    private static int mapcount = -1;
    private int chartcount = -1;

    /**
     * WebInit is created before any catalog is loaded.
     */
    private Config() {
        servers = new ArrayList<Server>();
        serverURLs = new ArrayList<String>();
        WebInit.getInstance(); // Instantiate the WebInit class.
        loadCatalogs();
    }

    /**
     * Can run again from getServerListUrl when no URLs were loaded. Each run then adds its servers
     * to the existing lists.
     */
    private void loadCatalogs() {
        /*
         * Only the first existing localdb.rdf in the following locations is loaded
         * 1. $user.dir/../../config/localdb.rdf
         * 2. $TOMCAT_HOME/conf/localdb.rdf
         * 3. $user.home/telnebex_prefs/localdb.rdf
         * 4. $user.home/localdb.rdf
         */
        String tomcat_home = System.getProperty("tomcat.home");
        // Falls back to catalina.home when tomcat.home is not set. If neither is set, the Tomcat
        // conf location is skipped.
        if (tomcat_home == null)
            tomcat_home = System.getProperty("catalina.home");
        logger.info("TOMCAT_HOME is set to: " + tomcat_home);
        String locdb = "localdb.rdf";
        List<File> localdbs = new Vector<File>();
        //Try to load localdb.rdf from the config directory
        localdbs.add(new File(System.getProperty("user.dir") + "/../../config/" + locdb));
        if (tomcat_home != null)
            localdbs.add(new File(tomcat_home + "/conf/" + locdb));
        localdbs.add(new File(System.getProperty("user.home") + "/telnebex_prefs" + "/" + locdb));
        localdbs.add(new File(System.getProperty("user.home") + "/" + locdb));
        for (File localdb : localdbs) {
            if (localdb.exists()) {
                try {
                    logger.debug("The file loaded: " + localdb.toString());
                    Protocol.getDB().load(localdb);
                } catch (Exception e) {
                    logger.error("An exception was raised when trying to load the catalogs/servers from "
                            + localdb.getName() + ": " + e.getMessage());
                }
                // The loop stops at the first file that exists, even if loading it failed, so
                // later locations are never tried.
                break;
            }
        }
        List list = null;
        try {
            list = ServerEx.getAllServers(Protocol.getDB());
        } catch (Exception e) {
            logger.error(e, e);
        }

        try {
            // If getAllServers failed, list is null here and the NullPointerException is rethrown
            // after instance is cleared.
            logger.info(list.size() + " servers was loaded into the NetDB");
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                instance = null;
                throw (RuntimeException) e;
            }
            logger.error("An exception was raised when trying to display the server count: "
                    + e.getMessage());
        }
        try {
            // Entries that are not Server objects are skipped. A checked exception, such as a
            // malformed URL, is only logged and ends the loop, so servers after it are not added.
            for (Object aList : list) {
                if (aList instanceof Server) {
                    Server server = (Server) aList;
                    server.getID().getProtocol();
                    servers.add(server);
                    URL serverURL = new URL(server.getID().toString());
                    serverURLs.add(serverURL.toString());
                }
            }
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                instance = null;
                throw (RuntimeException) e;
            }
            logger.error(e, e);
        }

    }

    /**
     * Return the server list
     *
     * @return A List object that contains all loaded servers
     */
    public List<Server> getServerList() {

        List<String> urls = getServerListUrl();
        if ((urls == null) || (urls.size() == 0))
            return new ArrayList<Server>(0);

        List<Server> servers = new ArrayList<Server>(urls.size());
        for (String s : urls) {
            try {
                servers.add((Server) Protocol.getDB().retrieve(s));
            } catch (Exception e) {
                //if anything is wrong with a single server, just load the rest
                logger.error(e, e);
            }
        }

        return servers;
    }

    /**
     * Returns a complete list of servers. Basic list of loaded servers
     * combined with those coming from the object-parameter or context-parameter.
     *
     * @param request The servlet request (for getting the object/context parameter)
     * @return List of basic server plus the server from object and context parameter.
     */
    public List<Server> getCompleteServerList(HttpServletRequest request) {
        // Only the first value of each parameter is used. Both lookups share one try, so a failure
        // on "object" also skips "context".
        Map<String, String[]> reqmap = request.getParameterMap();
        // Get a basic list of servers
        List<Server> allServers = getServerList();
        try {
            if (reqmap.containsKey("object"))
                allServers.add((Server) Protocol.getDB().retrieve(reqmap.get("object")[0]));
            if (reqmap.containsKey("context"))
                allServers.add((Server) Protocol.getDB().retrieve(reqmap.get("context")[0]));
        } catch (Exception e) {
            logger.warn("Unable to add object or context parameter to list of servers.");
        }
        return allServers;
    }

    /**
     * Return the server list as url strings
     *
     * @return A List object that contains the URLs of all loaded servers
     */
    public synchronized List<String> getServerListUrl() {
        // The internal list is returned directly, and an empty list triggers another load attempt
        // on every call.
        if (serverURLs == null || serverURLs.size() == 0) {
            loadCatalogs(); //try to load them
        }

        return serverURLs;
    }

    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    boolean jboss = false;

    /**
     * When true, CacheCleaner uses the temporary dir itself rather than a context/tmp subfolder.
     */
    public boolean getJBoss() {
        return jboss;
    }

    public void setJBoss(boolean set) {
        this.jboss = set;
    }

    int excelcount = -1;

    /**
     * The first call returns "0" and the count never wraps.
     */
    public synchronized String getExcelCount() {
        excelcount++;
        return Integer.toString(excelcount);
    }

    /**
     * Image getters build their URL from the current skin path on each call, so a change of skin
     * is picked up at once.
     */
    public String getClosedCatalog() {
        return WebProperties.getInstance(false).getSkinPath() + "images/closed.gif";
    }

    public String getClosedSSLCatalog() {
        return WebProperties.getInstance(false).getSkinPath() + "images/closedssl.gif";
    }

    public String getOpenedSSLCatalog() {
        return WebProperties.getInstance(false).getSkinPath() + "images/openssl.gif";
    }

    public String getOpenCatalog() {
        return WebProperties.getInstance(false).getSkinPath() + "images/open.gif";
    }

    public String getDefaultStudy() {
        return WebProperties.getInstance(false).getSkinPath() + "images/dataset.gif";
    }

    public String getDefaultStudyOpen() {
        return WebProperties.getInstance(false).getSkinPath() + "images/dataset_open.gif";
    }

    /**
     * Returns the URL to the default directory level resource image. This image
     * is used when a directory level resource doesn't have a specifical mimetype
     * image.
     *
     * @return The URL to the directory level resource image
     */
    public String getDefaultResource() {
        return WebProperties.getInstance(false).getSkinPath() + "images/resource.gif";
    }

    /**
     * Returns the URL to the open directory level resource image. This image
     * is used when a directory level resource doesn't have a specifical mimetype
     * image.
     *
     * @return The URL to the directory level resource image
     */
    public String getDefaultResourceOpen() {
        return WebProperties.getInstance(false).getSkinPath() + "images/resource_selected.gif";
    }

    /**
     * Returns the URL to the default variable image.
     *
     * @return The URL to the variable image
     */
    public String getDefaultVariable() {
        return WebProperties.getInstance(false).getSkinPath() + "images/variable.gif";
    }

    /**
     * Returns the URL to the default leaf doc image.
     *
     * @return The URL to the leaf doc image
     */
    public String getDefaultLeafDoc() {
        return WebProperties.getInstance(false).getSkinPath() + "images/ddileaf.gif";
    }

    /**
     * Returns the URL to the default variable group sorted up image.
     *
     * @return The URL to the up image
     */
    public String getVarUp() {
        return WebProperties.getInstance(false).getSkinPath() + "images/varup.gif";
    }

    /**
     * Returns the URL to the default variable group sorted down image.
     *
     * @return The URL to the down image
     */
    public String getVarDown() {
        return WebProperties.getInstance(false).getSkinPath() + "images/vardown.gif";
    }

    /**
     * Returns the URL to the default cube image.
     *
     * @return The URL to the cube image
     */
    public String getDefaultCube() {
        return WebProperties.getInstance(false).getSkinPath() + "images/indicator.gif";
    }

    /**
     * Returns the URL to the default left menu arrow.
     *
     * @return The URL to the left menu arrow.
     */
    public String getLeftMenuImage() {
        return WebProperties.getInstance(false).getSkinPath() + "images/menu/left.gif";
    }

    /**
     * Returns the URL to the default right menu arrow.
     *
     * @return The URL to the right menu arrow.
     */
    public String getRightMenuImage() {
        return WebProperties.getInstance(false).getSkinPath() + "images/menu/right.gif";
    }

    /**
     * Returns the URL to the left white menu arrow.
     *
     * @return The URL to the left white menu arrow.
     */
    public String getLeftWhiteMenuImage() {
        return WebProperties.getInstance(false).getSkinPath() + "images/menu/leftwhite.gif";
    }

    /**
     * Returns the URL to the right white menu arrow.
     *
     * @return The URL to the right white menu arrow.
     */
    public String getRightWhiteMenuImage() {
        return WebProperties.getInstance(false).getSkinPath() + "images/menu/rightwhite.gif";
    }

    /**
     * Returns the URL to the cube table image.
     *
     * @return The URL to the cube table image.
     */
    public String getCubeTableImage() {
        // A value set under the key replaces the skin image. The getters below follow the same
        // pattern.
        String s = WebProperties.getInstance(false).getByKey("cube.image.table");
        if (s != null) {
            return s;
        }
        return WebProperties.getInstance(false).getSkinPath() + "images/cube/table.gif";
    }

    /**
     * Returns the URL to the cube graph image.
     *
     * @return The URL to the cube graph image.
     */
    public String getCubeGraphImage() {
        String s = WebProperties.getInstance(false).getByKey("cube.image.graph");
        if (s != null) {
            return s;
        }
        return WebProperties.getInstance(false).getSkinPath() + "images/cube/graph.gif";
    }

    public String getCubeGraphDisabledImage() {
        String s = WebProperties.getInstance(false).getByKey("cube.image.graphdisabled");
        if (s != null) {
            return s;
        }
        return WebProperties.getInstance(false).getSkinPath() + "images/cube/graph-disabled.gif";
    }

    /**
     * Returns the URL to the cube timeline image.
     *
     * @return The URL to the cube timeline image.
     */
    public String getCubeTimelineImage() {
        String s = WebProperties.getInstance(false).getByKey("cube.image.timeline");
        if (s != null) {
            return s;
        }
        return WebProperties.getInstance(false).getSkinPath() + "images/cube/timeline.gif";
    }

    /**
     * Returns the URL to the cube map image.
     *
     * @return The URL to the cube map image.
     */
    public String getCubeMapImage() {
        String s = WebProperties.getInstance(false).getByKey("cube.image.map");
        if (s != null) {
            return s;
        }
        return WebProperties.getInstance(false).getSkinPath() + "images/cube/map.gif";
    }

    /**
     * Returns the URL to the cube no map (empty) image.
     *
     * @return The URL to the cube no map image.
     */
    public String getNoCubeMapImage() {
        String s = WebProperties.getInstance(false).getByKey("cube.image.nomap");
        if (s != null) {
            return s;
        }
        return WebProperties.getInstance(false).getSkinPath() + "images/cube/nomap.gif";
    }

    /**
     * Returns the URL to the cube no timeline (empty) image.
     *
     * @return The URL to the cube no timeline image.
     */
    public String getNoCubeTimelineImage() {
        String s = WebProperties.getInstance(false).getByKey("cube.image.notimeline");
        if (s != null) {
            return s;
        }
        return WebProperties.getInstance(false).getSkinPath() + "images/cube/notimeline.gif";
    }

    public String getSpreadSheetImage() {
        String s = WebProperties.getInstance(false).getByKey("cube.image.excel");
        if (s != null) {
            return s;
        }
        return WebProperties.getInstance(false).getSkinPath() + "images/excel.gif";
    }

    public String getSpreadSheetDisabledImage() {
        String s = WebProperties.getInstance(false).getByKey("cube.image.exceldisabled");
        if (s != null) {
            return s;
        }
        return WebProperties.getInstance(false).getSkinPath() + "images/excel_disabled.gif";
    }

    public String getPrintImage() {
        String s = WebProperties.getInstance(false).getByKey("cube.image.print");
        if (s != null) {
            return s;
        }
        return WebProperties.getInstance(false).getSkinPath() + "images/utskrift_icon.gif";
    }

    public String getHelpImage() {
        String s = WebProperties.getInstance(false).getByKey("cube.image.help");
        if (s != null) {
            return s;
        }
        return WebProperties.getInstance(false).getSkinPath() + "images/help_icon.gif";
    }

    public String getMinusImage() {
        String s = WebProperties.getInstance(false).getByKey("cube.image.minus");
        if (s != null) {
            return s;
        }
        return WebProperties.getInstance(false).getSkinPath() + "images/minus.gif";
    }

    public String getPlusImage() {
        String s = WebProperties.getInstance(false).getByKey("cube.image.plus");
        if (s != null) {
            return s;
        }
        return WebProperties.getInstance(false).getSkinPath() + "images/plus.gif";
    }

    public String getEmptyImage() {
        String s = WebProperties.getInstance(false).getByKey("cube.image.empty");
        if (s != null) {
            return s;
        }
        return WebProperties.getInstance(false).getSkinPath() + "images/empty.gif";
    }

    /**
     * Returns the chart counter. INcreases the counter by one for every call.
     *
     * @return The chart counter (an integer)
     */
    public synchronized int getChartCount() {
        // Counts 0, 1, ... 100001, then starts again at 0.
        if (this.chartcount > 100000)
            this.chartcount = -1;
        this.chartcount++;
        return this.chartcount;
    }


    /**
     * Returns the mapcount counter and increases the counter byt one for every
     * call.
     *
     * @return The map counter (an integer)
     */
    public synchronized int getMapCounter() {
        // The first call returns 0.
        if (mapcount > Integer.MAX_VALUE)
            mapcount = -1;
        mapcount++;
        return mapcount;
    }

    public String getTranslationDir() {
        return WebProperties.getInstance(false).getTranslationFolder();
    }

    public String getScatterPlotImage() {
        return WebProperties.getInstance(false).getSkinPath() + "images/scatterplot.gif";
    }

    public String getPathPrefix() {
        return WebProperties.getInstance(false).getByKey("template.path.prefix");
    }

    public String getIndexPathPrefix() {
        return WebProperties.getInstance(false).getIndexTemplatePath();
    }

    /**
     * Return the maximum length a menu label should have.
     *
     * @return The configured maximum label length, or 15 if none is set
     */
    public int getMaxMenuLabelLength() {
        int ln;
        String length = WebProperties.getInstance(false).getByKey("menus.maxlabellength");
        // A value that is not a number throws NumberFormatException, and a missing key gives 15.
        if (length != null)
            ln = Integer.parseInt(length);
        else
            ln = 15;
        return ln;
    }

}
