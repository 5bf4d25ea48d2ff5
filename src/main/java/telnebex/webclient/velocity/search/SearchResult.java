/*
 * Runs the search chosen by the "searchtype" request parameter and holds its hits for a result
 * page. setUp dispatches to a simple, advanced or "cubeEgmsresource" search. Each builds a Search
 * over the objects named in the request, stores the flat hit list in result, and merges each
 * search thread's hits into sorted, keyed by the searched object's ID URL. When there are hits,
 * setUp wraps result and sorted in a ResultTree. The hit-dependent getters read result, so setUp
 * must run first; before that they behave as if no search ran.
 */
package telnebex.webclient.velocity.search;

import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.Protocol;
import telnebex.api.Server;
import telnebex.api.faster.Catalog;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.Config;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.search.Search;
import telnebex.webclient.search.SearchThread;
import telnebex.webclient.velocity.search.result.ResultTree;
import telnebex.webclient.velocity.treeview.TreeBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchResult {

    ResourceBundle i18n;
    private HttpServletRequest request;
    private HttpServletResponse response;
    private List<RDFObject> result;
    private Log log = LogFactory.getLog(this.getClass());
    private ResultTree tree;
    Map<String, List<RDFObject>> sorted;


    public SearchResult(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        i18n = WebviewTranslation.getTranslation();
        // getObjects is called here only to size the map; setUp calls it again through
        // getTheSearchView, so every requested object is retrieved twice.
        sorted = new Hashtable<String, List<RDFObject>>(getObjects().size());
    }


    public void setUp() throws Exception {

        // Any other search type runs no search and leaves result null, so no tree is built and
        // getNoHits and getNumberOfHits both return null.
        String searchtype = getSearchType();

        i18n = WebviewTranslation.getTranslation();
              
        /* Let's find out what kind of search we have, and call the correct method */
        if (searchtype.equals("simple")) {
            doSimpleSearch();
        } else if (searchtype.equals("advanced")) {
            doAdvancedSearch();
        } else if (searchtype.equals("cubeEgmsresource")) {
            doEGMSSearch();
        }


        // The tree exists only when there are hits; otherwise getResultTree returns null.
        if (result != null && result.size() > 0) {        	
        	tree = new ResultTree(result, getIncludeVariable(), request, getSearchedFor(), sorted, getObjects(), true);
        	tree.setParentId(request.getParameter("id"));
        }
    }


    public ResultTree getResultTree() {
        return this.tree;
    }


    /**
     * Fetch value for hidden form field and return it.
     * Only set for variable searches.
     */
    public String getRequestUrl() {

        if (getIsInVarSearch()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("index.jsp?object=");
            // Only the fixed prefix is returned; nothing is appended to it here.
            return buffer.toString();
        } else {
            return null;
        }
    }


    /**
     * Is the search a variable search
     */
    public boolean getIsInVarSearch() {
        /* every search with includewhat = variable */
        return getIncludeVariable();
    }

    /* ------------------- Search methods ------------------- */

    /**
     * Method does the simple EGMSResourceSearch
     *
     * @throws Exception
     */
    private void doEGMSSearch() throws Exception {
        Search search = getTheSearchView();

        // A missing or empty word leaves an empty list rather than null, so getNoHits then reports
        // the "searchresult" message.
        List theHits = new Vector();
        String word = request.getParameter("word");
        if (word != null && word.length() > 0) {

        	theHits.addAll(search.getSimpleSearchListKeywordCube(word, request, response));
            // Threads are merged after each of the two calls, so the threads the search holds at
            // that moment end up in sorted. Hits for a URL already present are appended to its
            // list.
            mapThreads(search.getThreads(), sorted);
            
            theHits.addAll(search.getEGmsResourceKeywordSearch(word, request, response));
            mapThreads(search.getThreads(), sorted);
        }
        result = theHits;
    }

    private void doAdvancedSearch() throws Exception {

        Search search = getTheSearchView();

        final boolean includestudy = getIncludeStudy();
        final boolean includevariable = getIncludeVariable();
        final boolean includecube = getIncludeCube();

        result = search.getAdvancedSearchList(createFields(request), includestudy, includevariable, includecube, request, response);
        mapThreads(search.getThreads(), sorted);

        log.debug("Finsihed loading search result");

        /* remove studies that have cubes, and variables of such studies, from the search result */
        log.debug("Starting to filter the search result");
        // Filtering runs whenever includewhat is absent, "includevariable" or any value other than
        // "includecube". Studies that have cubes are dropped, and so are variables whose study has
        // cubes; every other object is kept. For example, {A: [study with 2 cubes, variable of a
        // study with 0 cubes, cube]} becomes {A: [variable, cube]}. result is then rebuilt only
        // from these per-object lists, in Hashtable key order.
        if (includevariable || includestudy) {

            List<RDFObject> filteredTotalResult = new ArrayList<RDFObject>(result.size());
            // Replacing the value of an existing key is not a structural change, so the put inside
            // the loop does not disturb this key iteration.
            Set<String> keys = sorted.keySet();

            for (String key : keys) {

                List<RDFObject> oldResult = sorted.get(key);
                List<RDFObject> newResult = new ArrayList<RDFObject>(oldResult.size());

                for (RDFObject rdfObject : oldResult) {
                    if (rdfObject instanceof Study) {
                        if (((Study) rdfObject).getNumCubes().intValue() == 0) {
                            newResult.add(rdfObject);
                        }
                    } else if (rdfObject instanceof Variable) {
                        Variable variable = (Variable) rdfObject;
                        if (variable.getStudy().getNumCubes().intValue() == 0) {
                            newResult.add(rdfObject);
                        }
                    } else {
                        newResult.add(rdfObject);
                    }
                }
                filteredTotalResult.addAll(newResult);
                sorted.put(key, newResult);
            }
            result = filteredTotalResult;
        }
        log.debug("Finished filtering the search result");
    }

    /**
     * Method does the simple search
     *
     * @throws Exception
     */
    private void doSimpleSearch() throws Exception {

        Search search = getTheSearchView();

        final boolean includestudy = getIncludeStudy();
        final boolean includevariable = getIncludeVariable();

        /* Do the search */
        List theHits = null;
        String word = request.getParameter("word");
        // A missing or empty word leaves result null, so getNoHits returns null and getDocument
        // can still offer the document tree.
        if (word != null && word.length() > 0) {

            /* get the search result */
            theHits = search.getSimpleSearchList(word, includestudy, includevariable, request, response);

            // tmpList receives the converted hits, while sorted later receives the thread results
            // unconverted, so the two can differ for studies with cubes.
            List<RDFObject> tmpList = new ArrayList<RDFObject>(theHits.size());

            /* Show the cubes of studies that have cubes instead of the studies in the search result */
            convertCubeToStudy(theHits, tmpList);

            /* Maps all search threads into sorted map */
            mapThreads(search.getThreads(), sorted);

            /* collect dublin core search requests, if dublin core search is enabled */
            if (WebProperties.getInstance(false).isDublinCoreSearchEnabled()) {

                // These keyword hits are added without the study-to-cube conversion.
                tmpList.addAll( search.getEGmsResourceKeywordSearch(word, request, response));
                mapThreads(search.getThreads(), sorted);
            }
            result = tmpList;
        }
    }

    private void mapThreads(List<SearchThread> threads, Map<String, List<RDFObject>> sorted) {

        for (SearchThread searchThread : threads) {
            // Objects are grouped by the string form of their ID URL, so two threads on the same
            // object share one entry.
            final URL url = searchThread.getObject().getID();
            if (sorted.containsKey(url.toString())) {
                sorted.get(url.toString()).addAll(searchThread.getResult());
            } else {
                // The thread's own result list is stored, not a copy, so later merges for the same
                // URL append into that list.
                sorted.put(url.toString(), searchThread.getResult());
            }
        }
    }

    /**
     * Each Study whose getCubes returns a non-empty list is replaced by its cubes, and anything
     * else is copied unchanged. For example, [study S with cubes C1 and C2, variable V] becomes
     * [C1, C2, V]. If getCubes throws, the study itself is kept.
     */
    private void convertCubeToStudy(List simpleSearchList, List<RDFObject> theHits) {

        for (Object aSimpleSearchList : simpleSearchList) {

            RDFObject rdfObject = (RDFObject) aSimpleSearchList;
            if (rdfObject instanceof Study) {
                Study study = (Study) rdfObject;
                try {
                    List<Cube> cubes = study.getCubes();
                    if (cubes != null && cubes.size() > 0) {
                        theHits.addAll(cubes);
                    } else {
                        theHits.add(rdfObject);
                    }
                } catch (Exception e) {
                    theHits.add(study);
                    e.printStackTrace();
                }
            } else {
                theHits.add(rdfObject);
            }
        }
    }


    /* --------------------- Private methods -------------------------- */


    /**
     * Do we want to include cubes
     */
    private boolean getIncludeCube() {
        String includewhat = request.getParameter("includewhat");
        if (includewhat != null && includewhat.equals("includecube")) {
            return true;
        }
        return false;
    }

    /**
     * Do we want to include variables
     */
    private boolean getIncludeVariable() {
        String includewhat = request.getParameter("includewhat");
        if (includewhat != null && includewhat.equals("includevariable")) {
            return true;
        }
        return false;
    }

    /**
     * Do we want to include studies
     */
    private boolean getIncludeStudy() {
        // Together with getIncludeCube and getIncludeVariable, exactly one flag is true for any
        // includewhat value. "includecube" selects cubes, "includevariable" selects variables, and
        // null or any other value selects studies.
        String includewhat = request.getParameter("includewhat");
        if (includewhat == null) {
            return true;
        }
        if (includewhat.equals("includecube")) {
            return false;
        }
        if (includewhat.equals("includevariable")) {
            return false;
        }
        return true;
    }

    /**
     * We return null to skip displaying the normal document tree
     * if results are found.
     *
     * @return TreeBean
     */
    public TreeBean getDocument() {
        // Any hits suppress the document tree. Without hits it is shown only when the request
        // carries an "id" parameter.
        if (result != null && result.size() > 0) {
            return null;
        }

        String parentid = request.getParameter("id");
        if (parentid != null) {
            return new TreeBean("copyTree()", parentid);
        }
        return null;
    }

    /**
     * Will return something in the case when no results was found
     *
     * @return String
     */
    public String getNoHits() {
        // An empty list means a search ran and found nothing; null means no search ran, and no
        // message is shown then.
        if (result != null && result.size() == 0) {
            return i18n.getString("searchresult");
        }
        return null;
    }

    public String getNumberOfHits() {
        // Zero hits yields null rather than "0", the same as when no search ran.
        return result != null ? (result.size() > 0 ? Integer.toString(result.size()) : null) : null;
    }

    public String getSearchedFor() {
        // Advanced searches have no single word, so their expression is rebuilt from the b* and t*
        // parameters.
        if (getSearchType().equals("advanced")) {
            return createAdvancedSearchExpression();
        } else {
            return request.getParameter("word");
        }
    }

    private Search getTheSearchView() {
        /* create a new search for the requested objects */
        List<RDFObject> obj = getObjects();

        Search search = null;
        // getObjects never returns null, so in practice this test only separates an empty list,
        // which is passed on as null.
        if (obj != null && obj.size() > 0) {
            search = new Search(obj, request);
        } else {
            search = new Search(null, request);
        }
        return search;
    }

    /**
     * The objects to search, taken from the "object" request parameters
     *
     * @return List
     */
    private List<RDFObject> getObjects() {
        // Each "object" value is looked up through Protocol.getDB(). A Server expands to its
        // catalogs, and any other object is added itself. A lookup that throws is printed and that
        // value skipped, so the list can be shorter than the parameter array.
        String[] objects = request.getParameterValues("object");
        List<RDFObject> obj = new LinkedList<RDFObject>();

        /* creates a list of RDFObjects based on objects, if no object is available,
                   the catalogs of all configured servers will be added. */
        if (objects != null) {
            for (String object : objects) {

                try {
                    RDFObject rdfobject = (RDFObject) Protocol.getDB().retrieve(object);

                    if (rdfobject instanceof Server) {
                        List<Catalog> catalogs = ((Server) rdfobject).getCatalogs();
                        for (Catalog catalog : catalogs) {
                            obj.add(catalog);
                        }
                    } else {
                        obj.add((RDFObject) Protocol.getDB().retrieve(object));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            try {

                // With no "object" parameter, every catalog of every configured server is
                // searched. A server whose catalogs cannot be read is skipped, and the others are
                // still added.
                List<Server> servers = Config.getInstance().getServerList();

                for (Server server : servers) {
                    try {
                        List<Catalog> catalogs = server.getCatalogs();
                        for (Catalog catalog : catalogs) {
                            obj.add(catalog);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                log.error("Could not read the configured server list", e);
            }
        }

        return obj;
    }

    /**
     * Retrieve search type
     */
    private String getSearchType() {
        String searchtype = request.getParameter("searchtype");
        if (searchtype == null) {
            // A missing type defaults to the simple search.
            searchtype = "simple";
        }
        return searchtype;
    }

    /**
     * This is true when we are doing a search for a variable from a search
     * in a study.
     */
    public boolean getIsVariableSearchInStudy() {
        // True only for a variable search when "runvariablesearch" is anything but "true",
        // including absent.
        String includewhat = request.getParameter("includewhat");
        if (includewhat != null && includewhat.equals("includevariable")) {
            String runvar = request.getParameter("runvariablesearch");
            if (runvar != null && runvar.equals("true")) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * If the search is advanced, concenate the fields to one string in order to
     * use this as search expression
     *
     * @return the concenated string
     */
    private String createAdvancedSearchExpression() {
        // Row i reads b(i+1) and t(i+1); conjunction codes 0, 1 and 2 map to AND, OR and NOT. For
        // example, b1 absent, t1="cat", b2="1", t2="dog" gives "cat OR dog". A space is added
        // before each row once the buffer is non-empty, even when that row's text is empty, so an
        // empty middle row leaves a double space. A conjunction on the first row is kept, so
        // b1="0" gives "AND cat".
        StringBuffer words = new StringBuffer();

        for (int i = 0; i < SearchView.SUPPORTED_FIELDS; i++) {

            String conjunction = request.getParameter("b" + (i + 1) + "");
            String line = request.getParameter("t" + (i + 1) + "");

            if (words.length() > 0) words.append(" ");

            if (line != null && line.length() > 0) {
                if (conjunction != null) {

                    if ("0".equals(conjunction)) {
                        words.append("AND");
                    }
                    if ("1".equals(conjunction)) {
                        words.append("OR");
                    }
                    if ("2".equals(conjunction)) {
                        words.append("NOT");
                    }
                    words.append(" ");
                }

                words.append(line);
            }
        }
        return words.toString();
    }

    private String[][] createFields(HttpServletRequest request) {
        // Produces one row per supported field, with columns b, f, o and t in that order, holding
        // the raw parameter strings. Absent parameters are null, and row i uses the suffix i+1.
        String[][] fields = new String[SearchView.SUPPORTED_FIELDS][4];

        for (int i = 0; i < SearchView.SUPPORTED_FIELDS; i++) {
            for (int k = 0; k < fields[0].length; k++) {

                // field[b*] : [connective] represented as int
                if (k == 0) {
                    fields[i][k] = request.getParameter("b" + (i + 1) + "");
                }
                // field[f*] : [node] - represented as int
                else if (k == 1) {
                    fields[i][k] = request.getParameter("f" + (i + 1) + "");
                }
                // field[o*] : [operator] represented as int
                else if (k == 2) {
                    fields[i][k] = request.getParameter("o" + (i + 1) + "");
                }
                // field[t*] : [searchword] represented as String
                else if (k == 3) {
                    fields[i][k] = request.getParameter("t" + (i + 1) + "");
                }
            }
        }
        return fields;
    }


}
