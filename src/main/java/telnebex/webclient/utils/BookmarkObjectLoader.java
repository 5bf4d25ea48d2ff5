/*
 * Retrieves, through Protocol.getDB(), every object a request refers to, so that the request's
 * servers, catalogs, studies, cubes and variables have each been retrieved once before the page is
 * built. loadAllObjectsInUrL walks a fixed order: servers and their catalogs, then "context" ids,
 * then the right-side, treeview, result-tree and search-view parameters, whose values are
 * themselves query strings parsed into maps. Every id passes through URLUtils.getInternalUrl
 * before retrieval, and loadObjects is the shared step that retrieves all values of one key.
 * getObjectsToOpenInTree retrieves the same kinds of ids from the plain parameter map and then
 * chooses which ids the tree should expand. The only instance state is the logger.
 */
package telnebex.webclient.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import telnebex.api.Catalog;
import telnebex.api.Protocol;
import telnebex.api.Server;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Study;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.Config;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.velocity.servlet.Parameters;
import telnebex.webclient.velocity.servlet.RequestWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Preloads objects specified in the HTTP request URL starting from server objects and ending in
 * structures that are subsequently queried.
 *
 */
public class BookmarkObjectLoader
{
  private Log log = LogFactory.getLog(getClass());


  /**
   * Loads all objects specified in the URL.
   *
   * Server, Catalogs, Datasets
   * treeview: Datasets, (Cubes + Cube structure), Study (+ Variablegroups), (Variables), Open Group
   * searchview: Datasets, (Cubes + Cube structure), Study (+ Variablegroups), (Variables)
   * searchresultree: Datasets, (Cubes + Cube structure), Study (+ Variablegroups), (Variables)
   * rightside: Variables, Variablegroups, Cubes, Study,
   *
   * @param request User session request
   */
  public void loadAllObjectsInUrL(HttpServletRequest request)
  {
    // Load Servers
    String[] objects = request.getParameterValues("object");
    if (objects != null)
    {
      for (int i = 0; i < objects.length; i++)
      {
        try {
          RDFObject object = (RDFObject)Protocol.getDB().retrieve(URLUtils.getInternalUrl(objects[i]));
          // Only a Server result leads on to its catalogs; any other object is retrieved and left
          // as is.
          if (object instanceof Server) {
            // Iterate over all catalogs and Datasets
            loadAllCatalogs((Server)object);
          }
        } catch (Exception e) {
          // Runtime exceptions end the whole load, while checked ones are printed and the loop
          // moves on to the next id.
          if (e instanceof RuntimeException)
            throw (RuntimeException)e;
          e.printStackTrace();
        }
      }
    }
    else {
      // configured servers
      List<String> servers = Config.getInstance().getServerListUrl();
      // With no "object" parameter, every server in the configured list is loaded instead; these
      // entries are retrieved as given, without URLUtils.getInternalUrl.
      for (int i = 0; i < servers.size(); i++) {
        try {
          Server server = (Server)Protocol.getDB().retrieve(servers.get(i));
          loadAllCatalogs(server);
        } catch (Exception e) {
          if (e instanceof RuntimeException)
            throw (RuntimeException)e;
          e.printStackTrace();
        }
      }
    }
    // Load explicitly requested catalogs and datasets
    objects = request.getParameterValues("context");
    if (objects != null)
    {
      for (int i = 0; i < objects.length; i++)
      {
        try {
          Protocol.getDB().retrieve(URLUtils.getInternalUrl(objects[i]));
        } catch (Exception e) {
          if (e instanceof RuntimeException)
            throw (RuntimeException)e;
          e.printStackTrace();
        }
      }
    }
    loadRightSide(request);
    loadTreeview(request);
    loadResultTree(request);
    loadSearchWindow(request);
  }

  private  void loadAllCatalogs(Server server) throws Exception
  {
    List catalogs = server.getCatalogs();

    // When this setting is off, only the catalog list is fetched and the datasets of each catalog
    // are not touched here.
    if (WebProperties.getInstance(false).filterEmptyCatalogs())
    {
      for (int i = 0; i < catalogs.size(); i++)
      {
        Catalog catalog = (Catalog)catalogs.get(i);
        // Touch the datasets so empty catalogs can be filtered
        catalog.getDatasets().size();
      }
    }
  }

  private void loadSearchWindow(HttpServletRequest request) {

    String searchview = request.getParameter("searchview");
    if (searchview != null) {
      Hashtable map = parseUrl(searchview);
      loadObjects(map, "object");
    }
  }

  private void loadResultTree(HttpServletRequest request) {

    String searchresultree = request.getParameter("searchresultree");
    if (searchresultree != null) {
      Hashtable map = parseUrl(searchresultree);
      loadObjects(map, "object");
    }
  }

  private void loadTreeview(HttpServletRequest request) {

    String treeview = request.getParameter("treeview");
    if (treeview != null) {
      Hashtable map = parseUrl(treeview);
      loadObjects(map,"open");
    }

  }

  /**
   * HttpUtils.parseQueryString decodes a query string into a Hashtable whose values are String
   * arrays, which is the shape loadObjects expects; a malformed string throws
   * IllegalArgumentException.
   */
  private Hashtable parseUrl(String searchview) {
    return HttpUtils.parseQueryString(searchview);
  }

  private void loadRightSide(HttpServletRequest request) {

    List maps = new Vector();

    String rightside = request.getParameter("rightside");
    if (rightside != null) {
      maps.add(parseUrl(rightside));
    }

    // The request's own parameters are handled after the embedded right-side query, so ids given
    // either way are retrieved, and an id in both is retrieved twice.
    maps.add(request.getParameterMap());

    for (int i = 0; i < maps.size(); i++)
    {
      Map map = (Map)maps.get(i);

      loadObjects(map, "study");
      loadObjects(map, "cube");
      loadObjects(map, "section");
      loadObjects(map, "catalog");
      loadObjects(map, "variable");
      loadObjects(map, "measure");
      loadObjects(map, "stubs");
      loadObjects(map, "headers");
      loadObjects(map, "layers");
      loadObjects(map, "dep");
      loadObjects(map, "indeps");
      loadObjects(map, "context");
      loadObjects(map, "object");
      loadObjects(map, "open");
    }
  }


  /**
   * Map values must be String arrays, as both the parameter map and parseUrl provide; an absent
   * key does nothing, and a checked exception on one value is dropped so the remaining values are
   * still retrieved.
   */
  private void loadObjects(Map map, String key) {
    if (map.containsKey(key)) {
      String[] attributes = (String[])map.get(key);
      for (int i = 0; i < attributes.length; i++) {
        try {
          log.debug("Retrieving " + attributes[i]);
          Protocol.getDB().retrieve(URLUtils.getInternalUrl(attributes[i]));
        } catch (Exception e) {
          if (e instanceof RuntimeException)
            throw (RuntimeException)e;
        }
      }
    }
  }
  /**
   * Parses the urls of a window and returns a string containing the encoded url parts, so they cann be written to
   * html.
   *
   * @param query The query to be parsed
   * @return Returns the encoded query or the empty string if the query is null
   */
  public String parseAndEncode(String query) {
    // A null query yields the empty string without any parsing.
    if (query == null)
      return "";

    return URLUtils.getStringOfMap(parseUrl(query),new Hashtable(), new Hashtable(), true, true);
  }


  /**
   * Loads all the url objects.<br>
   * Returns the objects in the right side and also the objects to open in the treeview.
   * This one has a drawback: There is no difference between objects the opening in the treeview
   * and objects opening in the right side of the screen.
   *
   * @param request
   * @return Returns Objects to open in the treeview
   */
  public String[] getObjectsToOpenInTree(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {

    // A RequestWrapper is installed only when none is set, before Parameters.get() is used for the
    // study and the mode further down.
    if (RequestWrapper.get() == null) {
      RequestWrapper.set(request, response, servletContext);
    }

    Map map = request.getParameterMap();

    loadObjects(map, "study");
    loadObjects(map, "cube");
    loadObjects(map, "section");
    loadObjects(map, "catalog");
    loadObjects(map, "variable");
    loadObjects(map, "measure");
    loadObjects(map, "stubs");
    loadObjects(map, "headers");
    loadObjects(map, "layers");
    loadObjects(map, "dep");
    loadObjects(map, "indeps");
    loadObjects(map, "c");
    loadObjects(map, "resource");

    List list = new Vector();

    // Selection order: a study wins over "resource", which wins over "catalog"; with none of the
    // three the result is an empty array.
    if (map.containsKey("study")) {
      Study study = Parameters.get().getStudy();

      // A cube id beats every variable list; if its retrieval fails, the trace is printed and
      // nothing is added for it.
      if (map.containsKey("cube")) {
        try {
          Cube cube = (Cube)Protocol.getDB().retrieve(URLUtils.getInternalUrl(request.getParameter("cube")));
          list.add(cube.getID().toString());
        } catch (Exception e) {
          e.printStackTrace();
        }

      }
      else {
        int type = getAnalysisType(request);
        List analysisvariables = new Vector();

        // Types 0 and 1 take the tabulation lists (measure, stubs, headers, layers), and any
        // higher type takes the regression lists; for example, analysistype=3 with dep=a and
        // indeps=b,c collects a, b and c.
        if (type <= 1) {
          if (map.containsKey("measure"))
            analysisvariables.addAll(getCollection((String[])map.get("measure")));
          if (map.containsKey("stubs"))
            analysisvariables.addAll(getCollection((String[])map.get("stubs")));
          if (map.containsKey("headers"))
            analysisvariables.addAll(getCollection((String[])map.get("headers")));
          if (map.containsKey("layers"))
            analysisvariables.addAll(getCollection((String[])map.get("layers")));
        }
        else {
          if (map.containsKey("dep"))
            analysisvariables.addAll(getCollection((String[])map.get("dep")));
          if (map.containsKey("indeps"))
            analysisvariables.addAll(getCollection((String[])map.get("indeps")));
          // Each "c" value gets the study's variable prefix put in front of it, or nothing when no
          // study is available.
          if (map.containsKey("c")) {
            String prefix = "";

            if (study != null) {
              prefix = HTMLUtils.getVariablePrefix(study);
            }
            String[] cs = (String[])map.get("c");
            for (int i = 0; i < cs.length; i++) {
              cs[i] = prefix + cs[i];
            }

            analysisvariables.addAll(getCollection(cs));
          }
        }

        // Fallbacks apply only while nothing was collected: first "variable", then "section", and
        // last the study ids themselves.
        if (analysisvariables.isEmpty() && map.containsKey("variable"))
          analysisvariables.addAll(getCollection((String[])map.get("variable")));

        if (analysisvariables.isEmpty() && map.containsKey("section"))
          analysisvariables.addAll(getCollection((String[])map.get("section")));

        if (analysisvariables.isEmpty())
          list.addAll(getCollection((String[])map.get("study")));

        if (!analysisvariables.isEmpty())
          list.addAll(analysisvariables);

      }
    }
    else if (map.containsKey("resource")) {
      // A single "cat" value replaces the whole "resource" list.
      if (map.containsKey("cat"))
        list.add(request.getParameter("cat"));
      else
        list.addAll(getCollection((String[])map.get("resource")));

    }
    else if (map.containsKey("catalog")) {
      String[] catalogs = (String[])map.get("catalog");
      for (int i = 0; i < catalogs.length; i++) {
        list.add(catalogs[i]);
      }
    }

    return (String[])list.toArray(new String[0]);
  }

  private Collection getCollection(String[] strings) {
    return Arrays.asList(strings);
  }

  /**
   * A mode of "regression" returns 3 at once; without "analysistype", an analysismode of
   * "regression" also returns 3. Otherwise a "measure" parameter sets 1, and a parseable
   * "analysistype" overrides that: analysistype=2 with a measure gives 2, while analysistype=x
   * with a measure stays 1.
   */
  private int getAnalysisType(HttpServletRequest request) {
    String type = request.getParameter("analysistype");
    String mode = Parameters.get().getMode();

    if (mode != null && mode.equals("regression")) {
      return 3;
    }

    if (type == null) {
      String analysisMode = request.getParameter("analysismode");
      if (analysisMode != null && analysisMode.equals("regression")) {
        return 3;
      }
    }

    int analysistype = 0;
    String measure = request.getParameter("measure");
    if (measure != null)
      analysistype = 1;

    if (type != null) {
      try {
        analysistype = Integer.parseInt(type);
      } catch (NumberFormatException e) {
      }
    }

    return analysistype;
  }
}
