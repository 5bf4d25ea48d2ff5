/*
 * Renders one segment of a profile page. Plain text passes through unchanged, while a segment that
 * starts with "<nesstarurl" is run as an embedded view. The query of the tag's src URL becomes the
 * parameters of a ProfileRequest wrapped around the page request, and MainServlet handles it with
 * a new ProfilerContext. The filled context is then either merged into a "profiler"-prefixed
 * template to give HTML, or, in PDF mode, its "cube" entry is turned into table, graph or map
 * output by a PDF generator.
 */
package telnebex.webclient.profiler;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.Protocol;
import telnebex.api.WebExecutorLog;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.cube.CubeOperation;
import telnebex.webclient.cube.TableParser;
import telnebex.webclient.cube.operations.CommonCubeOperation;
import telnebex.webclient.cube.operations.CommonGraphOperation;
import telnebex.webclient.cube.operations.MapOperation;
import telnebex.webclient.htmlviewer.WebHTMLViewer;
import telnebex.webclient.pdf.PDFGraphGenerator;
import telnebex.webclient.pdf.PDFMapGenerator;
import telnebex.webclient.pdf.PDFTableGenerator;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.velocity.cube.MultiGraphItem;
import telnebex.webclient.velocity.map.MapView;
import telnebex.webclient.velocity.map.wms.WMSMapView;
import telnebex.webclient.velocity.servlet.DoubleSpaceFilterWriter;
import telnebex.webclient.velocity.servlet.MainServlet;
import telnebex.webclient.velocity.servlet.Request;
import telnebex.webclient.velocity.servlet.RequestWrapper;

import org.apache.velocity.Template;

public class AreaProfilerItem
  {
    
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final String geoId;
    private final String text;
    /**
     * Translation bundle fetched at construction; it supplies the message shown when a PDF has
     * nothing to render.
     */
    private ResourceBundle i18n;

    public AreaProfilerItem(HttpServletRequest request, HttpServletResponse response, String geoId, String text)
      {
        this.request = request;
        this.response = response;
        this.geoId = geoId;
        this.text = text;
        this.i18n = WebviewTranslation.getTranslation();
      }

    public String getContent(boolean pdf)
      {
        // The check has no trailing space, unlike AreaProfiler's marker, so every tag segment that
        // AreaProfiler produces is caught here.
        if (this.text.startsWith("<nesstarurl"))
          {
            try
              {
                return getResult(pdf);
              }
            catch (MalformedURLException e)
              {
                e.printStackTrace();
                // A tag without a src attribute gives an empty source, new URL("") throws, and the
                // segment renders as an empty string.
                return "";
              }
          }
        else
          {
            return this.text;
          }
      }

    private String getResult(boolean pdf) throws MalformedURLException
      {
        String src = getSource();
        HttpServletRequest request = getRequest(src, pdf);
        // Each tag gets a new servlet, set up before use, and a new context, so views do not share
        // template state.
        MainServlet servlet = new MainServlet();
        servlet.setup();
        
        ProfilerContext context = new ProfilerContext();
        WebExecutorLog executorLog = (WebExecutorLog)Protocol.getExecutorLog();      
        WebHTMLViewer loginView = (WebHTMLViewer)executorLog.getHTMLViewer();        
        
        // The rewritten request is registered with Request and RequestWrapper before dispatch, so
        // code inside the servlet sees the view's parameters rather than the page's.
        Request.set(request);
        RequestWrapper.set(request, this.response, null);
        Template template = servlet.doAsRequested(request, response, context, loginView);
        if (pdf)
          {
            // Reads the cube operation that the servlet left in the context. Without a common
            // operation the table is rendered; a graph operation passes its main image and its
            // multi-graph items; a map needs a WMS view. Anything else falls through to the no-map
            // message.
            CubeOperation operation = (CubeOperation)context.get("cube");
            CommonCubeOperation cube = operation.getCommonCubeOperation();
            if (cube == null)
              {
                TableParser parser = operation.getTableParser();
                PDFTableGenerator generator = new PDFTableGenerator(parser.getTable(), false);
                return generator.getContent();
              }
            else if (cube instanceof CommonGraphOperation)
              {                
                String graph = cube.getImage();
                List<MultiGraphItem> graphs = ((CommonGraphOperation)cube).getImages();
                PDFGraphGenerator pdfGraphGenerator = new PDFGraphGenerator(graphs, graph);
                return pdfGraphGenerator.getContent();
              }
            else if (cube instanceof MapOperation)
              {
                MapView mapView = ((MapOperation) cube).getMapView();
                if (mapView instanceof WMSMapView)
                  {
                    PDFMapGenerator pdfMapGenerator = new PDFMapGenerator((WMSMapView) mapView);
                    return pdfMapGenerator.getContent();
                  }                
              }
            return this.i18n.getString("profileNoMapMessage");
          }
        
        else
          {
            StringWriter writer = new StringWriter();
            try
              {
                // Looks for a profiler variant named "profiler" plus the chosen template's name;
                // if loading fails, the original template is merged instead.
                template = servlet.getTemplate("profiler" + template.getName());
              }
            catch (Exception e)
              {
                e.printStackTrace();
              }
            try
              {
                // Output passes through DoubleSpaceFilterWriter; a merge failure is printed and
                // whatever was already written is returned.
                template.merge(context, new DoubleSpaceFilterWriter(writer));
              }
            catch (Exception e)
              {
                e.printStackTrace();
              }
            
            return writer.toString();
          }
      }

    /**
     * The src URL may lack a query; a part without '=' is taken as a name with an empty value.
     * The current geoid overrides one in the query.
     */
    private HttpServletRequest getRequest(String src, boolean pdf) throws MalformedURLException
      {
        URL url = new URL(src);
        String query = url.getQuery();
        ProfileRequest request = new ProfileRequest(this.request);
        // A URL without a query adds no parameters, but geoid and the additional parameters below
        // are still set.
        StringTokenizer tokens = new StringTokenizer(query == null ? "" : query, "&");
        while (tokens.hasMoreTokens())
          {
            String namevalue = tokens.nextToken();
            int spearator = namevalue.indexOf("=");
            String name = spearator < 0 ? namevalue : namevalue.substring(0, spearator);
            String value = spearator < 0 ? "" : namevalue.substring(spearator + 1);
            // Both the name and the value are decoded before being set; a repeated name is set
            // again with the later value.
            request.setParameter(HTMLUtils.decode(name), HTMLUtils.decode(value));
          }
        if (this.geoId != null)
          {
            request.setParameter("geoid", this.geoId);
          }
        // Runs last, after the query parameters and the geoid are in place.
        request.setAdditionalAreaprofileParameters(request, pdf);
        return request;
      }

    private String getSource()
      {
        // Returns the characters between src=" and the next double quote. The search for that
        // closing quote starts one character past the value's start.
        String key = "src=\"";
        int index = this.text.indexOf(key);
        if (index >= 0)
          {
            return this.text.substring(index + key.length(), this.text.indexOf("\"", index + key.length() + 1));
          }
        else
          {
            return "";
          }

      }

    /**
     * True when the tag's source URL contains "submode=map" anywhere.
     */
    public boolean includesMap()
      {
        String src = getSource();
        return src != null && src.indexOf("submode=map") > -1;
      }
  }
