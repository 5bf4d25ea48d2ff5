/*
 * Builds a sitemap during construction by walking the tree below a server: its catalogs, then each
 * catalog's children, recursively. Each visited object adds one entry. The entry's URL is built
 * from the request URL, the language and the chain of ancestors held in path, indexed by the
 * current depth. getXML and getTxt only concatenate the entries' own renderings.
 */
package telnebex.webclient.index;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.common.Server;
import telnebex.api.common.ServerHome;
import telnebex.api.faster.Catalog;
import telnebex.api.faster.CatalogHome;
import telnebex.api.faster.Study4;
import telnebex.rdf.RDFObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IndexSitemap {
    /**
     * Separates the encoded name, short type and short id within one path segment.
     */
    private static final char DELIM='.';

    private static final Log logger = LogFactory.getLog(IndexSitemap.class);

    private final HttpServletRequest request;

    private final List<IndexSitemapURL> sitemapURLs;

    private final Server server;

    /**
     * Used only as a set of visited IDs, so the values are always null. A repeat raises the
     * duplicate count but does not stop the object from being visited again.
     */
    private final Map<String, String> objHash;

    private final String lang;

    /**
     * path.get(i) holds the object being visited at depth i. Entries deeper than depth are left
     * over from earlier branches, and getPath ignores them.
     */
    private final List<IndexUrlObject> path;

    private int depth;

    private int duplicates;

    public IndexSitemap(Server server, HttpServletRequest request, String language) throws Exception{
        this.server=server;
        this.request=request;
        this.lang = language;
        this.sitemapURLs=new LinkedList<IndexSitemapURL>();
        this.objHash=new HashMap<String, String>();
        this.path = new ArrayList<IndexUrlObject>();
        this.duplicates = 0;
        depth=0;
        Long t = System.currentTimeMillis();
        iterateObject(server);
        Long spent = System.currentTimeMillis()-t;
        logger.debug("It took "+(spent/1000) + " seconds to iterate "+ objHash.size() + " objects, including " + duplicates + " duplicates");
    }
    private void iterateObject(RDFObject object) throws Exception{

        /*
         *  A study that has cubes is indexed through its first cube instead.
         */
        if(object instanceof Study4 && ((Study4)object).getNumCubes()>0){
            // The swap happens before the ID is read. The cube, not the study, is therefore
            // counted, recorded in path and written to the sitemap.
            object=((Study4)object).getCubes().get(0);
        }

        String objID = object.getID().toString();
        if(objHash.size()%10==0){
            logger.debug("Objects parsed: "+objHash.size() + " duplicates: "+duplicates + " cur: "+objID);
        }
        if(objHash.containsKey(objID)){
            duplicates++;
        }
        objHash.put(objID, null);
        // Depth grows by one per recursion, so size equals depth when a level is first reached.
        // Otherwise the slot left by an earlier sibling branch is overwritten.
        if(path.size()<=depth){
            path.add(depth, new IndexUrlObject(object));
        }else{
            path.set(depth, new IndexUrlObject(object));
        }
        sitemapURLs.add(new IndexSitemapURL(getPath(object),object.getCreationDate()));
        if(object instanceof Server || object instanceof telnebex.api.Server){
            // Catalogs and children are not read from the visited object itself. The object's
            // generic ID is looked up again through a home obtained from the constructor's server.
            RDFObject rdfobj = server.GetHome(new URL(telnebex.api.Server.CLASS_ID),null);
            ServerHome serverHome = (ServerHome) ServerHome.retrieve(rdfobj.getID());
            telnebex.api.Server s = serverHome.findByKey(object.getGenericId(), null);
            for(Catalog catalog:(List<Catalog>) s.getCatalogs()){
                if(catalog!=null){
                    depth++;
                    iterateObject(catalog);
                    depth--;
                }
            }
        }
        else if(object instanceof Catalog){
            RDFObject rdfobj = server.GetHome(new URL(Catalog.CLASS_ID), null);
            CatalogHome catalogHome = (CatalogHome) CatalogHome.retrieve(rdfobj.getID());
            Catalog c = (Catalog)catalogHome.findByKey(object.getGenericId(), null);
            if(!c.getChildren().isEmpty()){
                for(RDFObject child:c.getChildren()){
                    if(child!=null){
                        depth++;
                        iterateObject(child);
                        depth--;
                    }
                }
            }
        }
    }
    private String getPath(RDFObject obj) throws Exception{
        StringBuilder sb = new StringBuilder();
        String requestURL = request.getRequestURL().toString();
        String server=request.getRequestURL().toString();
        if(server.contains("sitemap.xml")){
            server=requestURL.split("/sitemap.xml")[0];
        }else{
            server=requestURL.split("/sitemap.txt")[0];
        }
        sb.append(server).append("/").append(lang).append("/");

        for(int i=0; i<=depth;i++){
            IndexUrlObject iub=path.get(i);
            if(i==0){
            // server
                sb.append(iub.getId());
                sb.append("/");
            }else{
                // shortenID must run before getShortType, because it sets the shortened flag that
                // decides whether the short type becomes d or h.
                String id=iub.shortenID();
                sb.append(IndexUtils.urlEncode(iub.getName()));
                sb.append(DELIM);
                sb.append(iub.getShortType());
                sb.append(DELIM);
                sb.append(id);
                sb.append("/");
            }
        }

        // obj
        sb.append(IndexUtils.getTypeFromURL(obj.getID())).append("/").append(IndexUtils.getIDFromURL(obj.getID()));

        return sb.toString();
    }

    public String getXML(){
        StringBuilder sb=new StringBuilder();
        for(IndexSitemapURL url:sitemapURLs){
            sb.append(url.getXML());
        }
        return sb.toString();
    }
    public String getTxt(){
        StringBuilder sb=new StringBuilder();
        for(IndexSitemapURL url:sitemapURLs){
            sb.append(url.getTxt()).append("\n");
        }
        return sb.toString();
    }
}
