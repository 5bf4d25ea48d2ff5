/*
 * Serves browsable index pages and sitemaps for the configured servers through Velocity templates.
 * handleRequest first sets up the shared viewer with an index-specific template prefix and returns
 * 404 when the index is disabled. It then refreshes the list of reachable servers and picks a
 * template: an error page when none respond, sitemap.vm when the fourth path segment is
 * sitemap.xml or sitemap.txt, and index.vm otherwise. The servers field is replaced on each
 * request by loadServers and read by the template builders during that same request. The language
 * comes from a two-letter fourth path segment when one is present, otherwise from the request's
 * locales.
 */
package telnebex.webclient.velocity.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.I18n;
import telnebex.api.Server;
import telnebex.api.common.EGMSResource;
import telnebex.api.faster.Catalog;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Section;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.Config;
import telnebex.webclient.common.LanguageList;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.htmlviewer.WebHTMLViewer;
import telnebex.webclient.index.IndexDocumentation;
import telnebex.webclient.index.IndexEGMSResource;
import telnebex.webclient.index.IndexSitemapIndex;
import telnebex.webclient.index.IndexUrlObject;
import telnebex.webclient.index.IndexUtils;
import telnebex.webclient.index.URLList;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.velocity.metadata.Documentation;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.Template;
import org.apache.velocity.context.Context;

public class IndexServlet extends TelnebexServlet
{

  public static final char DELIM = '.';
  private static final WebProperties WEBPROP = WebProperties.getInstance(false);;
  private static final Log LOG = LogFactory.getLog(IndexServlet.class);
  
  private static final String SLASH = "/";

  /**
   * Replaced as a whole by loadServers and never changed in place, so a reader sees either the
   * previous list or the new one.
   */
  private volatile List<Server> servers;


// ---------------------------- Constructor
  
  public IndexServlet() {
    LOG.debug("Initializing IndexServlet");
  }


// ---------------------------- Framework methods


  public Template handleRequest(HttpServletRequest request, 
      HttpServletResponse response, Context context)
  {
	  String requestURI = getCleanRequestURI(request);
    LOG.debug("handleRequest: " + requestURI);
    // we use a different template.path.prefix. 
    WebHTMLViewer viewer = this.setUp(request, response, false, Config.getInstance().getIndexPathPrefix() + "," +Config.getInstance().getPathPrefix());
    context.put("viewer", viewer);
    // This check comes after setUp, so session and thread state are in place even when the answer
    // is 404.
    if (!WEBPROP.indexServletEnabled()) {
      try {
        response.sendError(404);
      } catch (IOException e) {
        LOG.error("INDEX is not enabled",e);
      }
      return null;
    }
    
    // Refreshed before branching, so the empty check reflects which servers respond now.
    loadServers();
    
    try {
      // no servers
      if (servers.isEmpty()) {
        return getNoServersTemplate(response, context, request);         
      // sitemap    
      } else if(requestURI.split(SLASH).length == 4 && "sitemap.xml".equals(requestURI.split(SLASH)[3])) { 
        //set output to xml
        return getSitemapTemplate(request, response, context, "xml");
      } else if(requestURI.split(SLASH).length == 4 && "sitemap.txt".equals(requestURI.split(SLASH)[3])) { 
    	  return getSitemapTemplate(request, response, context, "txt");
      // index    
      } else {
        return getIndexTemplate(response, requestURI, context, request);        	    
      }
    } catch (Exception e) {
      LOG.error("Error handling request:" + requestURI, e);
      try {
        response.sendError(500);
      } catch (IOException ioe) {
        LOG.error("Error sending error response", ioe);
      }
    }
    // Reached only after an exception: the error is logged, a 500 is sent and nothing is rendered.
    return null;
  }
  
  /**
   * Sets status 500 but still renders index.vm with error "noValidServers", so the page keeps its
   * translations and properties.
   */
  private Template getNoServersTemplate(HttpServletResponse response, Context context,	HttpServletRequest request) throws Exception {
    // return error template
    LOG.warn("No valid servers in list!");
    response.setStatus(500);
    context.put("error", "noValidServers");
    context.put("rooturl", IndexUtils.getRootUrl(request));
    context.put("indexutils", new IndexUtils());
    addTranslationToContext(context);
    addProperties(context);
    context.put("htmlTitle", "500 - no servers found");
    return getTemplate("index.vm");
  }

  private Template getIndexTemplate(HttpServletResponse response,
			String requestURI, Context context,
			HttpServletRequest request)
			throws Exception {
	   // properties
	    URLList urls = null;
	    String htmlTitle = null;
	  	//redirect to a valid language if needed
	    if (requestURI.split(SLASH).length > 3 && !IndexUtils.isValidLang(requestURI)) {
	      try {
	        LOG.warn("Invalid language, redirecting..");
	        response.sendRedirect(IndexUtils.setURLLanguage(requestURI, WEBPROP.getDefaultFallBackLanguage()));
	        return null;
	      } catch (IOException e) {
	        LOG.error("Error redirecting",e);
	      }                    
	    }
	    addTranslationToContext(context);
	    context.put("languagelist", LanguageList.instance());
	    addProperties(context);
	    context.put("utils", new HTMLUtils(request));
	    context.put("stringutils", new StringUtils());
	    //documentation
	    Documentation documentation = null;
	    try {
	      // A failure here is only logged and the key is left out. For studies and cubes,
	      // putActiveObjectInContext later replaces "documentation" with an IndexDocumentation.
	      documentation = new Documentation(request, null);
	    } catch (WebException e) {
	    	  LOG.error(e,e);
	    }
	    if (documentation != null) {
	      context.put("documentation", documentation);
	    }  	
	    // base list
	    try {
	      // URLList resolves the path against the reachable servers. An exception whose message is
	      // "resourceNotFound" gives 404, and any other exception gives 500. In both cases urls
	      // stays null and the page renders with a fixed title and an error key.
	      urls = new URLList(requestURI, servers);
	      putActiveObjectInContext(urls, context);
	    } catch(Exception e) {
	      if (e.getMessage()!=null && "resourceNotFound".equals(e.getMessage())) {
	    	    LOG.warn("Resource Not Found - giving 404 response", e);
	        response.setStatus(404);
	        response.sendError(404);
	        context.put("error", "404");
	        htmlTitle = "404 - resource not found";
	      } else {
	    	    LOG.error(e,e);
	        response.setStatus(500);
	        response.sendError(500);
	        context.put("error", "500");
	        htmlTitle = "500 - server error";
	      }
	    }
	    context.put("indexurls", urls);
	    context.put("servers", servers);
	    context.put("indexutils", new IndexUtils());
	    context.put("rooturl", IndexUtils.getRootUrl(request));
	    context.put("canonicalURL", IndexUtils.getCanonicalURL(request));
	
	    
	    // Add links to the study if a study is found in the hierarchy
			if(urls!=null && urls.getActiveStudy()!=null) {
				try {
					RDFObject study = urls.getActiveStudy();
					context.put("currentStudyLabel", study.getLabel());
					context.put("currentStudyWebViewURL", IndexUtils.getWebviewURL(request, urls.getActiveStudy(), null));
					context.put("downloadStudyURL", IndexUtils.getStudyDownloadURL(request, study));
				} catch (Exception e) {
					LOG.error(e,e);
				}
			}
			
	    if (urls == null) { // global
	      context.put("webviewurl", request.getRequestURL().toString().split("/index")[0] + "/" );
	    } else {
	      context.put("webviewurl", IndexUtils.getWebviewURL(request, urls.getActiveRDFObj(), urls.getActiveStudy()));
	    }
	    if (htmlTitle == null) {
	      htmlTitle = urls.getHtmlTitle();
	    }
	    context.put("htmlTitle", htmlTitle);
	    return getTemplate("index.vm");
	}
  
  /**
   * "xml" selects text/xml. Any other type gets text/plain plus a "txt" key that the template can
   * test. The sitemap is built from the servers found reachable on this request.
   */
  private Template getSitemapTemplate(HttpServletRequest request, HttpServletResponse response, Context context, String type) throws Exception {
    if("xml".equals(type)){
       response.setContentType("text/xml");
    } else {
       response.setContentType("text/plain");
       context.put("txt", "");
    }
    IndexSitemapIndex sitemap = new IndexSitemapIndex(servers, request, WEBPROP.getDefaultFallBackLanguage());
    context.put("sitemap", sitemap);
    return getTemplate("sitemap.vm");    
  }
  
  /**
   * Puts information about the resource in the requested URL in the context, based on the resource type.
   * So specific attributes are available for each type.
   * @param urls
   * @param context
   * @throws Exception
   */
  protected void putActiveObjectInContext(URLList urls, Context context) throws Exception
  {
    // With no active server nothing type-specific is added, and the page falls back to the general
    // entries set by getIndexTemplate.
    telnebex.api.common.Server server = urls.getActiveServer();
    if (server == null) {
      return;
    }

    // Dispatches on the focused object's type. A cube gets documentation from its parent study. A
    // variable is wrapped in a one-element list under "variables". Unknown types are only logged.
    IndexUrlObject focusedObject = urls.getFocusedObject();
    if (focusedObject.isStudy()) {
      Study s = (Study) focusedObject.getRdfObj();
      IndexDocumentation idoc = new IndexDocumentation(s);
      context.put("study", s);
      context.put("documentation", idoc);
    } else if (focusedObject.isCatalog()) {
      Catalog c = (Catalog) focusedObject.getRdfObj();
      context.put("catalog", c);
    }else if (focusedObject.isCube()) {
      Cube c = (Cube) focusedObject.getRdfObj();
      IndexDocumentation idoc = new IndexDocumentation(c.getStudy());
      context.put("cube", c);
      context.put("documentation", idoc);
    } else if (focusedObject.isVariable()) {
      Variable v = (Variable) focusedObject.getRdfObj();
      ArrayList<Variable> variables = new ArrayList<Variable>();
      variables.add(v);
      context.put("variables", variables);
    } else if (focusedObject.isSection()) {
      Section s = (Section) focusedObject.getRdfObj();
      context.put("section", s);
    } else if (focusedObject.isEgmsResource()) {
      EGMSResource e = (EGMSResource) focusedObject.getRdfObj();
      IndexEGMSResource iegms = new IndexEGMSResource(e);
      context.put("myResource", iegms);
      context.put("resource", e);
    } else {
      LOG.error("Unknown object type requested (found: "+focusedObject.getType()+")");
    }
  }


  /**
   * A language given in the URL takes precedence over the locales the request sends.
   */
  @Override
  protected void setLanguage(HttpServletRequest request) {
	String language = getRequestedLanguage();
	Locale[] locales;
	if (language == null) {
	      locales = I18n.getLocales(request);
	} else {
		  locales = I18n.getLocalesFromString(language);
	}
	I18n.setAcceptedLocales(locales);
  }
  
  protected String getRequestedLanguage() {
  	// requestURI may be just "/"
  	String requestURI = getCleanRequestURI(Parameters.get().getRequest());
    // For "/a/b/en/x" this returns "en". Any two ASCII letters match, and validity is checked
    // separately by IndexUtils.isValidLang. A path of just "/" has too few segments and gives
    // null.
    if (requestURI.split(SLASH).length > 3 && requestURI.split(SLASH)[3].matches("[a-zA-Z]{2}")) {
      return requestURI.split(SLASH)[3];
    } 
    return null;
  }
  
  /**
   * Gets the request URI, normalized and url-decoded.
   * 
   * @param request
   * @return
   */
  private String getCleanRequestURI(HttpServletRequest request)
  {
	// the requested URI has to be decoded before it can be checked
    String requestURI = IndexUtils.collapseSlashes(request.getRequestURI());
    // Decoding comes after collapseSlashes, so the checks on the path see the decoded characters.
    return HTMLUtils.decode(requestURI);
  }
 
  // ---------------------------- Protected methods
  
  protected void loadServers() 
  {
    // Each configured server is probed by its ID, and any exception drops it for this request. The
    // new list is assigned only at the end, so the field never holds a half-built list.
    List<Server> all = Config.getInstance().getServerList();
    // Remove unavailable servers
    ArrayList<Server> exists = new ArrayList<Server>();
    for (Server obj : all) {
      try {
        IndexUtils.getServer(obj.getID().toString());
      } catch (Exception e) {
        LOG.warn("server unavailable : "+obj);
        continue;
      }
      exists.add(obj);
    }
    servers = exists;
  }

}
