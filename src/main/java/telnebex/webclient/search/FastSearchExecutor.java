/*
 * Runs one fast-search query against a single catalog on its own thread and turns the raw reply
 * into search tree nodes. The caller builds the executor with the catalog, query, return type and
 * a shared result map, starts it, and calls getResult only once run has finished. run stores only
 * the server's reply string in stringresult. getResult then parses that string into cube, study,
 * resource and variable nodes, prefixes their ids with an object URL built from the catalog's id,
 * and files them in the shared map under that id's string form.
 */
package telnebex.webclient.search;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.HTMLViewer;
import telnebex.api.Protocol;
import telnebex.api.WebExecutorLog;
import telnebex.api.faster.Catalog;
import telnebex.server.ServletUtils;
import telnebex.webclient.htmlviewer.WebHTMLViewer;
import telnebex.webclient.tree.structure.CubeSearchNode;
import telnebex.webclient.tree.structure.ResourceNode;
import telnebex.webclient.tree.structure.StudySearchNode;
import telnebex.webclient.tree.structure.TreeNode;
import telnebex.webclient.tree.structure.VariableSearchNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Query thread for fastsearch objects.
 * </p>
 */
public class FastSearchExecutor extends Thread {

    protected Log log = LogFactory.getLog(getClass());
    /**
     * The object to execute the query against.
     */
    private Catalog catalog;
    /**
     * The search query
     */
    private String query;
    /**
     * The returntype
     */
    private int returnType;
    /**
     * Include variables in result. Only relevant for studysearch queries
     */
    private boolean includevariable;
    /**
     * A map containing all the fastsearch results, keyed by the catalogs
     * urls.
     */
    private Map<String, List<TreeNode>> sorted;
    /**
     * Request, response and viewer go to the WebExecutorLog that run binds for the query; the
     * request also supplies the session passed to ServletUtils.setProtocol.
     */
    private HttpServletRequest request;
    private HttpServletResponse response;
    private HTMLViewer viewer;
    /**
     * Raw reply of the fast query, written by run and read by getResult; it stays null when the
     * query throws, and getResult then yields an empty list.
     */
    String stringresult;


    /**
     * Constructor requires the query to work with as well as the
     * index to search.
     */
    public FastSearchExecutor(Catalog catalog, String query, int returnType, boolean includevariable, Map<String, List<TreeNode>> sorted, HttpServletRequest request, HttpServletResponse response, HTMLViewer viewer) {
        this.catalog = catalog;
        this.query = query;
        this.returnType = returnType;
        this.includevariable = includevariable;
        // The map is held by reference, so getResult adds into the caller's own map and executors
        // given the same map collect their hits there, one entry per catalog id.
        this.sorted = sorted;
        this.request = request;
        this.response = response;
        this.viewer = viewer;
    }

    /**
     * Execute the fastsearch
     */
    @Override
    public void run() {
        try {
            log.debug("Searching: " + catalog);
            // Without a supplied viewer, a WebHTMLViewer is built from the same request and
            // response.
            if (viewer == null) {
                viewer = new WebHTMLViewer(request, response, false);
            }
            WebExecutorLog exe = new WebExecutorLog(null, request, response, viewer);
            ServletUtils.setProtocol(request.getSession());
            // Protocol and executor log are put in place before FastQuery runs; the finally block
            // unbinds on every exit, including the return after a failure.
            Protocol.setExecutorLog(exe);

            // max 10K answer from server
            stringresult = catalog.FastQuery(query, 1, 10000, false, returnType, null);
        } catch (Exception e) {
            // A failed query is only printed, and stringresult keeps its previous value, which is
            // null for a fresh executor.
            e.printStackTrace();
            return;
        } finally {
            Protocol.unbind();
        }
    }

    /**
     * get the resulting tree..
     */
    public List<TreeNode> getResult() {
        try {
            List<TreeNode> subresult = new LinkedList<TreeNode>();

            // An empty or missing reply skips parsing, but the empty list is still registered in
            // the map below.
            if (stringresult != null && stringresult.length() > 0) {
                // get object prefix
                String prefix = getURLPrefix(catalog.getID());
                // the hits are separated by '\u00a4'
                StringTokenizer hits = new StringTokenizer(stringresult, "\u00a4", false);
                // Each hit looks like [id],[label] or [id],[label],[studyid],[studylabel]; for
                // [fStudy7],[Census] the id is the text between the opening bracket and the first
                // separator, and the label is the tail after it without the final bracket.
                while (hits.hasMoreTokens()) {
                    // extract the data
                    String hit = hits.nextToken();
                    /*
                     *  there are four possible fields, separated by "],["
                     *  - object type identifier
                     *  - label
                     *  - studyid
                     *  - study label
                     */
                    int separator = hit.indexOf("],[");
                    String id = null;
                    String label = null;
                    String studyid = null;
                    String studylabel = null;
                    int previous = 0;
                    int counter = 0;
                    // Separators are walked left to right; counter says which field ends at the
                    // current separator, and previous + 3 skips the three separator characters.
                    while (separator != -1) {
                        if (counter == 0) {
                            id = hit.substring(1, separator);
                        } else if (counter == 1) {
                            label = hit.substring(previous + 3, separator);
                        } else if (counter == 2) {
                            studyid = hit.substring(previous + 3, separator);
                        } else if (counter == 3) {
                            studylabel = hit.substring(previous + 3, separator);
                        }

                        previous = separator;
                        separator = hit.indexOf("],[", separator + 3);

                        // When the last separator follows field 0 or field 2, the remaining text
                        // up to but not including the final character is the closing field: the
                        // label of a two-field hit or the study label of a four-field hit.
                        if ((counter == 0 || counter == 2) && separator == -1) {
                            String substring = hit.substring(previous + 3, hit.length() - 1);
                            if (counter == 0) {
                                label = substring;
                            } else if (counter == 2) {
                                studylabel = substring;
                            }
                        }
                        counter++;
                    }

                    if ("]".equals(label)) {
                        // a lone "]" stands for an empty entry
                        label = "";
                    }
                    if ("]".equals(studylabel)) {
                        // a lone "]" stands for an empty entry
                        studylabel = "";
                    }

                    // A hit with no "],[" leaves id null and is skipped. Ids with any
                    // other prefix are dropped.
                    if (id == null) {
                        continue;
                    }
                    // The node type comes from the id prefix; only variable hits use the study id
                    // and study label, and the study id gets the same object prefix as the hit id.
                    if (id.startsWith("fCube")) {
                        subresult.add(new CubeSearchNode(prefix + id, label, true, true));
                    } else if (id.startsWith("fStudy")) {
                        subresult.add(new StudySearchNode(prefix + id, label, true));
                    } else if (id.startsWith("cEGMSResource")) {
                        subresult.add(new ResourceNode(prefix + id, true));
                    } else if (id.startsWith("fVariable")) {
                        subresult.add(new VariableSearchNode(prefix + id, label, true, includevariable, prefix + studyid, studylabel));
                    }
                }
            }
            // insert the nodes in correct position
            if (sorted.containsKey(catalog.getID().toString())) {
                // An existing entry for this catalog id is extended, so hits pile up under one key
                // when several results for the same catalog are collected.
                sorted.get(catalog.getID().toString()).addAll(subresult);
            } else {
                sorted.put(catalog.getID().toString(), subresult);
            }
            log.debug("Found " + subresult.size() + (subresult.size()==1? " hit": " hits"));
            // When the key was new, this is the same list object now stored in the map.
            return subresult;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null is returned only when parsing or map access throws.
        return null;
    }


    /**
     * Joins the scheme, "://", the host, a colon and port only when getPort is not -1, then
     * "/obj/"; port 8080 adds ":8080" before "/obj/", and no port adds nothing.
     */
    private String getURLPrefix(URL id) {
        StringBuilder b = new StringBuilder();
        b.append(id.getProtocol());
        b.append("://");
        b.append(id.getHost());
        int port = id.getPort();
        if (port != -1) {
            b.append(":");
            b.append(port);
        }
        b.append("/obj/");
        return b.toString();
    }


}
