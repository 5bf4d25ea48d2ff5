package telnebex.webclient.index;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.Server;

public class IndexSitemapIndex {

    ArrayList<IndexSitemap> sitemaps;
    private Exception failure;

    /**
     * Only the first server is crawled, and it is cast to the common Server type. Any exception,
     * including one from an empty list, is printed and leaves sitemaps empty. getXML and getTxt
     * then throw IllegalStateException carrying that exception as its cause.
     */
    public IndexSitemapIndex(List<Server> servers, HttpServletRequest request, String language){
        this.sitemaps=new ArrayList<IndexSitemap>(servers.size());
        try{
            sitemaps.add(new IndexSitemap((telnebex.api.common.Server) servers.get(0),request,language));
        }catch (Exception e){
            failure=e;
            e.printStackTrace();
        }
    }
    public String getXML(){
        return first().getXML();
    }
    public String getTxt(){
        return first().getTxt();
    }
    private IndexSitemap first(){
        if(sitemaps.isEmpty()){
            throw new IllegalStateException("No sitemap available", failure);
        }
        return sitemaps.get(0);
    }
}
