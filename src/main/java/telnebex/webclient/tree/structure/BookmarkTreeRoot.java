/*
 * Builds the top level of a tree from a server list, a context URI and a set of requested object
 * URIs. The constructor normalises the context and each object URI, which may contact the server
 * over HTTP. addTopCatalogs then chooses roots from includeTop, the direct-bookmark flag and
 * whether objects or a context were given, and hands the objects to TreeViewPathFinder to open
 * their paths. Each root goes through addAndRegisterTreeNodeFromObject, which keys addedRoots by
 * the IP form of the object's ID to skip duplicates, and registers the node in the request's
 * TreeNodeCache.
 */
package telnebex.webclient.tree.structure;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import telnebex.api.Protocol;
import telnebex.api.common.Server;
import telnebex.api.faster.Catalog;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Section;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.Config;
import telnebex.webclient.tree.TreeNodeCache;
import telnebex.webclient.tree.TreeView;
import telnebex.webclient.tree.TreeViewPathFinder;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.velocity.servlet.Request;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;
import org.jfree.util.Log;

public class BookmarkTreeRoot extends TreeRoot {
    
    private static final Logger LOGGER = Logger.getLogger(BookmarkTreeRoot.class);
    
    private String context = null;
    private String[] objects = null;
    private final boolean includeTop;
    private final boolean isDirectBookmarkRequest;
    /**
     * Holds the IP-form IDs of roots already added; the values are unused. The map is created in
     * findAndAddRootsToTopOfTree, so the checks that read it depend on that having run first.
     */
    private Map<String,String> addedRoots;

    public BookmarkTreeRoot(List<Server> servers, String context, String[] telnebexObjects, boolean includeTop, boolean directURL) {
        super(servers);
        if (null != context){
            // Sanitising can issue a network request per URI, so constructing this root may be
            // slow when the context or objects are bare hosts.
            this.context = sanitiseTelnebexObjectURI(context);
        }
        if (telnebexObjects != null) {
            objects = new String[telnebexObjects.length];
            for (int i = 0; i < objects.length; i++) {
                objects[i] = sanitiseTelnebexObjectURI(telnebexObjects[i]);
            }
        }
        this.includeTop = includeTop;
        this.isDirectBookmarkRequest = directURL;        
    }
    
    private String sanitiseTelnebexObjectURI(String telnebexObjectURL) {
        /**
         * This is some clever/stupid servername coersion. At no point do we test 
         * to see if the address can be resolved by the client server but we do do some checks. 
         * 1)	If the string cannot be parsed as a URL the scheme will default to http
         * 2)	If the port is not supplied we defer to the browsers defaults 
         * 3)   If no path is defined we try to POST /srv.jsp and on a 301 redirect (i.e. jboss/apache2) we add that to the path. 
         * Otherwise we use the IP rather than the hostname. 
         * 
         * i.e. passed string http://telnebex.example/
         * returns 'http://203.0.113.15/ || https://telnebex.example/apache2/ || http://203.0.113.15/apache2/
         */
       
        String serverObjectURLAsString = null;
        URL serverURL = null;
        try {
            // Tries the string as a full URL first.
            serverURL = new URL(telnebexObjectURL);
        } catch (MalformedURLException urlException) {
            LOGGER.warn("Could not create URL. Will try adding default protocol and port");
        }
        
        if (null == serverURL){
            try {
                // Can we create the URL based on the Context passed
                serverURL = new URL("http", telnebexObjectURL, -1, "");
            } catch (MalformedURLException urlException) {
                LOGGER.warn("Could not create URL. Falling back to string");
            }
        }
        
        // An empty file part, with no path or query, means a bare host, so the server is probed
        // for a redirect; otherwise the host is replaced by its IP form.
        if (serverURL.getFile().equals("")){
            serverObjectURLAsString = tryToDeriveServerObjectURL(serverURL).toString();
         }
         else{
            serverObjectURLAsString = HTMLUtils.getIPAddressFromHostName(serverURL);
        }
        telnebexObjectURL = serverObjectURLAsString ;
        return telnebexObjectURL;
    }
    
    private URL tryToDeriveServerObjectURL(URL baseServerURL) {
        // Here's where we need to identify if there is a jboss instance running on the target specificed by
        // baseServerURL
        // make a call to POST /srv.jsp and see what happens. If a 301 is returned we're golden. 
        // this won't accomadate jboss instances that don't sit off root, or other cases where the srv.jsp file 
        // is inaccessible and mapped to another location.. 
        // 
        URL resultURL = baseServerURL;
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost method = new HttpPost(baseServerURL.toString() + "/srv.jsp");
        try {
            HttpResponse response = httpClient.execute(method);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY) {
                Header locationHeader = response.getLastHeader("Location");
                String newLocation = (null == locationHeader) ? null : locationHeader.getValue();
                if (null != newLocation && !newLocation.equals(baseServerURL.getPath())){
                    // Looks like we've got something useful. Lets try and create the URL from the new location
                    resultURL = new URL(baseServerURL, newLocation);
                }
            }
        } catch (IOException e){
            Log.error(e, e);
        } finally {
            // Shuts the connection manager down in every case, so each call releases the client it
            // created.
            httpClient.getConnectionManager().shutdown();
        }
        return resultURL;
    }
    


    /**
     * The roots must be added before the path finder runs, because it opens paths within the nodes
     * already attached to this root.
     */
    public void addTopCatalogs() {
        findAndAddRootsToTopOfTree();
        if (anyObjectsToOpenInPath()) {
            TreeViewPathFinder pathFinder = new TreeViewPathFinder(objects, this);
            pathFinder.findObjectsToOpenInPath();
        }
    }
    
    private void findAndAddRootsToTopOfTree() {
        addedRoots = new Hashtable();
        // Order of precedence: includeTop first, then explicit objects, then the context.
        if (includeTop) {
            // add everything to top of tree
            findAndAddObjectsToIncludeToTop();
        } else if (anyObjectsToAdd()) {
            // add the objects to top of tree
            appendRequestedObjectAsRoot();
        } else if (anyContextToAdd()) {
            appendContextToRoot(context);
        }

    }

    private boolean anyObjectsToOpenInPath() {
        return anyObjectsToAdd();
    }

    /**
     * A direct bookmark request with a context adds only the context. Without a context, it adds
     * each object's server catalogs plus every configured server. A non-direct request adds only
     * the objects' server catalogs.
     */
    private void findAndAddObjectsToIncludeToTop() {
        if (anyObjectsToAdd()) {
            if (isDirectBookmarkRequest) {
                if (anyContextToAdd()) {
                    appendContextToRoot(context);
                } else {
                    appendObjectsToRoot();
                    appendServersFromLocalDB();
                }
            } else {
                appendObjectsToRoot();
            }
        } else if (anyContextToAdd()) {
            appendContextToRoot(context);
        } else {
            appendServersFromLocalDB();
        }
    }

    private boolean anyContextToAdd() {
        // The context is still wanted only while its sanitised string is absent from addedRoots.
        return context != null && (addedRoots.containsKey(context) == false); 
    }

    private boolean anyObjectsToAdd() {
        return objects != null && objects.length > 0;
    }
    
    /**
     * Each requested object adds the catalogs of its own server; objects that fail to load are
     * logged and skipped so that the rest still load.
     */
    private void appendObjectsToRoot() {
        for (String object : objects) {
            try {
                RDFObject rdfobj = (RDFObject) Protocol.getDB().retrieve(object);
                appendContextToRoot(rdfobj.getServer());
            } catch (Exception e) {
                LOGGER.warn(e);
            }
        }
    }
    
    private void appendContextToRoot(String context){
        try {
            RDFObject obj = (RDFObject) Protocol.getDB().retrieve(context);
            appendContextToRoot(obj);
        } catch (Exception e) {
            LOGGER.warn(e);
        }        
    }
    
    /**
     * A server is expanded into its catalogs; any other object becomes a single root.
     */
    private void appendContextToRoot(RDFObject obj) throws Exception {
        if (obj instanceof Server) {
            addCatalogsFromServer((Server) obj);
        } else {
            addAndRegisterTreeNodeFromObject(obj);
        }    
    }

    private void appendServersFromLocalDB() {
        List servers = Config.getInstance().getServerList();
        for (Object someObject : servers) {
            Server server = (Server)someObject;
            String serverAsIPaddress = HTMLUtils.getIPAddressFromHostName(server.getID());
            // Configured servers whose IP-form ID is already registered are skipped, and a failure
            // on one server is logged so that the next still loads.
            if (!addedRoots.containsKey(serverAsIPaddress)) {
                try {
                    addCatalogsFromServer(server);
                } catch (Exception e) {
                    LOGGER.warn(e);
                }
            }
        }
    }

    private void addCatalogsFromServer(Server server) throws Exception {
        List catalogs = server.getCatalogs();
        for (Object item : catalogs) {
            Catalog catalog = (Catalog) item;
            HTMLUtils.getIPAddressFromHostName(catalog.getID());
            addAndRegisterTreeNodeFromObject(catalog);
        }
    }
    
    /**
     * Each object, or each catalog of a server object, is lifted to its study when it is a
     * section, variable or cube. A null study is skipped, as when a section has no study anywhere
     * up its chain.
     */
    private void appendRequestedObjectAsRoot() {
        for (String object : objects) {
            List<RDFObject> topObjects;
            try {
                topObjects = getTopObjects(object);
            }
            catch (Exception e) {
                LOGGER.warn(e);
                topObjects = new ArrayList<RDFObject>(0);
            }
            for (RDFObject rdf : topObjects) {
                if (rdf instanceof Section) {
                    Section theSection = (Section) rdf;
                    Study theStudy = getStudyOfSection(theSection);
                    rdf = theStudy;
                } else if (rdf instanceof Variable) {
                    rdf = ((Variable) rdf).getStudy();
                } else if (rdf instanceof Cube) {
                    rdf = ((Cube) rdf).getStudy();
                }
                if (rdf != null) {
                    addAndRegisterTreeNodeFromObject(rdf);
                }

            }
        }
    }
    
    private List<RDFObject> getTopObjects(String object) throws Exception {
        List<RDFObject> topObjects = new ArrayList<RDFObject>();
        RDFObject obj = (RDFObject) Protocol.getDB().retrieve(object);
        if (obj instanceof Server) {
            List catalogs = ((Server) obj).getCatalogs();
            for (Object catalog : catalogs) {
                topObjects.add((RDFObject) catalog);
            }
        } else {
            topObjects.add(obj);
        }
        return topObjects;
    }

    private void addAndRegisterTreeNodeFromObject(RDFObject obj) {
        String IPifiedID = HTMLUtils.getIPAddressFromHostName(obj.getID());
        // Deduplicates roots by IP-form ID, so the same object reached through both a hostname and
        // an IP address is added once.
        if (!addedRoots.containsKey(IPifiedID)) {
            TreeNode node = TreeView.getTreeNodeFromObject(obj);
            add(node);
            TreeNodeCache.getInstance(Request.get()).registerNode(node);
            addedRoots.put(IPifiedID, "");
        }

    }   
    
    /**
     * Walks up the parent sections until one has a study. Example: section A has no study and its
     * parent B has study S, so the result is S; if the chain ends first, the result is null.
     */
    public Study getStudyOfSection(Section section){
        if (section.getStudy() != null)        
            return section.getStudy();
        else{
            Section current = section.getSection();
            while (current != null){
                if (current.getStudy() != null)
                    return current.getStudy();
                current = current.getSection();
            }
        }
        return null;           
    }
}
