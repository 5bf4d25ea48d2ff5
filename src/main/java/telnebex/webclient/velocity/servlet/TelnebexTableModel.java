package telnebex.webclient.velocity.servlet;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.faster.Cube;
import telnebex.api.faster.Study;
import telnebex.api.faster.Study4;
import telnebex.client.app.explorer.data.CellMarkingCategory;
import telnebex.client.app.explorer.data.ContentType;
import telnebex.client.app.explorer.data.CorrData;
import telnebex.client.app.explorer.data.FrequencyPolygonData;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TelnebexData;
import telnebex.client.app.explorer.data.RegressionData;
import telnebex.client.app.explorer.data.ScatterPlotData;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.client.app.explorer.data.Variable;
import telnebex.util.Roman;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.cube.CubeOperation;
import telnebex.webclient.cube.RegressionTableParser;
import telnebex.webclient.cube.TableParser;
import telnebex.webclient.cube.operations.MapOperation;
import telnebex.webclient.pdf.PDFGraphGenerator;
import telnebex.webclient.pdf.PDFMapGenerator;
import telnebex.webclient.pdf.PDFTableGenerator;
import telnebex.webclient.table.RegressionTableInfo;
import telnebex.webclient.table.TableInfo;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.analysis.Analysis;
import telnebex.webclient.velocity.analysis.AnalysisCache;
import telnebex.webclient.velocity.cube.MultiGraphItem;
import telnebex.webclient.velocity.cube.area.Profiler;
import telnebex.webclient.velocity.cube.area.TableManager;
import telnebex.webclient.velocity.map.MappingUtils;
import telnebex.webclient.velocity.map.wms.WMSMapView;
import telnebex.webclient.velocity.menu.CommonMenu;
import telnebex.webclient.velocity.subset.CaseSubsetView;
import telnebex.webclient.velocity.weight.WeightView;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.context.Context;

/**
 * Each instance is bound to one request: fields are filled once by the constructor, and toString
 * also reads request parameters and the request URL directly.
 */
public class TelnebexTableModel {

    private HttpServletRequest request;
    private ServletContext servletContext;
    /**
     * Appended as is inside a metadata element by toString, but only when non-null and non-empty.
     */
    private String metadata;
    /**
     * Set only in cube mode, from the Study4 subtitle; printed under the study label when
     * non-null.
     */
    private String subHeader;
    private ResourceBundle translation;
    private TelnebexData data;
    private TableParser parser;
    /**
     * Non-null only in graph modes; it makes toString render a graph and makes regression headers
     * number the variables.
     */
    private String graph;
    private TableInfo tableinfo;

    /**
     * Bold open and close tags placed around each label in the footer line; both fields are
     * package-private and can be changed.
     */
    String startHeader = "<b>";
    String endHeader = "</b>";

    private Log log = LogFactory.getLog(getClass());
    private List<MultiGraphItem> graphs;
    /**
     * Maps a category text to its footnote number, so the same text met in several layer variables
     * reuses one number.
     */
    private Map<String, String> items = new Hashtable<String, String>();
    /**
     * Next footnote number handed out by addVariable; starts at 1 and only grows.
     */
    private int counter = 1;
    /**
     * Only the cube mode sets this; other modes leave it null, so no marking legend is printed.
     */
    private List<CellMarkingCategory> markingLegend;
    /**
     * Set in both table-style and cube map modes; a non-null map is drawn only when graph is null.
     */
    private WMSMapView map;

    /**
     * The modes table, graph, regression and map go through a cached Analysis. Cube goes through
     * CubeOperation and area through Profiler. Any other mode leaves every data field null.
     */
    public TelnebexTableModel(HttpServletRequest request, HttpServletResponse response,
            Context context, ServletContext servletContext, String metadata) {
        this.servletContext = servletContext;
        this.metadata = metadata;
        this.request = request;
        graph = null;
        data = null;
        translation = WebviewTranslation.getTranslation();
        // Read before the try block, so a failure here propagates to the caller instead of being
        // printed.
        Study study = Parameters.get().getStudy();
        try {
            String mode = Parameters.get().getMode();
            if (mode.equals("table") || mode.equals("graph") || mode.equals("regression")
                    || mode.equals("map")) {
                // The cache is created on first use and stored in the session, so later requests
                // in the same session get the same Analysis objects per study.
                AnalysisCache analysisCache = (AnalysisCache) request.getSession().getAttribute(
                        "analysisCache");
                if (analysisCache == null) {
                    analysisCache = new AnalysisCache();
                    request.getSession().setAttribute("analysisCache", analysisCache);
                }
                Analysis analysis = analysisCache.get(study);
                // setUp has to run before the getters below, which read what it prepared for this
                // request and mode.
                analysis.setUp(request, response, context, mode, null);

                data = analysis.getData();
                parser = analysis.getTableParser();
                tableinfo = analysis.getTableInfo();
                if (mode.equals("graph")) {
                    graph = analysis.getGraphUrl();
                    graphs = analysis.getGraphs();
                } else if (mode.equals("map")) {
                    // The cast assumes the map implementation for this data is a WMSMapView; a
                    // ClassCastException ends up in the catch below with map still null.
                    map = (WMSMapView) MappingUtils.getMapImpl(data);            
                    // Runs the map view against the current request, data and study before
                    // toString asks PDFMapGenerator for its content.
                    map.run(request, data, true, study, null);
                    
                }
            } else if (mode.equals("cube")) {
                
               // A missing submode is treated as table, so only graph, timeline and map change
               // what is collected below.
               String submode = Parameters.get().getSubmode() != null ? Parameters.get().getSubmode() : "table";
               // Cube mode needs a Study4; any other study type throws here and leaves parser,
               // data and tableinfo null.
               subHeader = ((Study4) study).getStdySubTitl();
               CubeOperation operation = new CubeOperation(Parameters.get(), context);
               parser = operation.getTableParser();
               data = operation.getData();
               tableinfo = operation.getTableInfo();
               markingLegend = operation.getMarkingLegend();
               // Timeline output is handled like a graph: both fill graph and graphs from the
               // operation's images.
               if (submode.equals("graph") || submode.equals("timeline")) {
                   graph = operation.getImageUrl();
                   graphs = operation.getImages();
               } else if (submode.equals("map")) {
                   // Builds the map from the cube operation's data rather than from a separate
                   // Analysis.
                   MapOperation mapOperation = new MapOperation(Parameters.get(), operation.getData());
                   map = (WMSMapView) mapOperation.getMapView();
                 
               }
            } else if (mode.equals("area")) {
                Profiler profiler = new Profiler(request);
                data = profiler.getData();
                tableinfo = profiler.getTableInfo();
                parser = profiler.getTableParser();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when cube mode ran and the study returned a non-null subtitle.
     */
    public boolean hasSubheader(){
      return this.subHeader != null;
    }
    
    /**
     * Section order matters to the consumer: before holds the page header, after holds the footer
     * line, and content holds the main output. Inside content, the rendering choice goes graph
     * first, then map, then regression tables, then the plain table.
     */
    public String toString() {
        // Widths are in millimetres; for example, a 40 mm logo leaves 276 − 40 = 236 mm for the
        // study label column.
        double fullWidth = 276; //full page width - left and right margins
        double customerLogoWidth = WebProperties.getInstance(false).getPdfLogoSizeInMM(); // customer logo width
        double studyLabelWidth = fullWidth - customerLogoWidth; //  study label width    
        
        StringBuffer html = new StringBuffer();
        html.append("<before>");
        html.append("<table cols=\"" + studyLabelWidth + "mm " 
                     + customerLogoWidth + "mm\" font-size=\"10pt\">" + "<tr>");
        html.append("<td><h3>");
        html.append(getStudyLabel());
        html.append("</h3>");
        if (subHeader != null){
          html.append(subHeader);
        }
        html.append("</td>");
        html.append("<td>");
        addLogo(html);
        html.append("</td>");
        html.append("</tr></table>");
        html.append("</before>");
        html.append("<after>");
        html.append("<table font-size=\"6pt\" cols=\"790pt\" space-after=\"10pt\">");
        html.append("<tr><td>");
        // Stub, header, layer and measure lists and the table type are left out when the parser is
        // a TableManager or when variables are shown inline in the study label.
        if (!(parser instanceof TableManager)  && 
         !WebProperties.getInstance(false).showPrintPreviewVariablesInline()) {//TableManager already has headers and stubs so no need to print them separately.
            if (WebProperties.getInstance(false).getPdfVerboseMetadata()) {
                addStubVariables(html);
                addHeaderVariables(html);
            }
            // With interactive titles the indicator title already appears in the study label, so
            // layer and measure lists are skipped.
            if (!WebProperties.getInstance(false).useInteractiveTitles()) {
                addLayerVariables(html);
                addMeasureVariables(html);
            }
            addTableType(html);
        } 
        
        // Adds the variables that describe correlation or regression output; scatter plots depend
        // on the regMod request parameter, compared case-insensitively, and any other value adds
        // nothing.
        if (data instanceof CorrData) {
            addCorrDataVariables((CorrData) data, html);
        } else if (data instanceof RegressionData) {
            addRegressionHeaders(graph, html);
        }
        else if(data  instanceof ScatterPlotData){
            String regressionMode = request.getParameter("regMod");
            if("corr".equalsIgnoreCase(regressionMode)){
                addCorrDataVariablesForScatterPlot((ScatterPlotData) data, html);
            }
            else if("reg".equalsIgnoreCase(regressionMode)){
                addRegressionHeaders(graph, html);
            }
        }
        
        addResourceLink(html);
        addCopyright(html);
        if (WebProperties.getInstance(false).showSourceInPDF()) {
            addSource(html);
        }
        addPageNumber(html);
        html.append("</td>");
        html.append("</tr></table>");
        html.append("</after>");
        html.append("<content>");

        // graph is checked first, so a graph request never renders its table even if a parser
        // exists.
        if (graph != null) {
            addGraph(html);
        } else if(map!=null){
            addMap(html);
        } else if (data instanceof RegressionData) {
            // Regression output is two stacked tables; this cast assumes regression data always
            // comes with a RegressionTableParser.
            addTable(html,  ((RegressionTableParser) parser).getTopTable());
            addTable(html, ((RegressionTableParser) parser).getBottomTable());
        } else {
            // A null parser or a failing getTable is printed and skipped, and then the cell
            // marking legend is skipped too.
            try {
                addTable(html, parser.getTable());
                 addCellMarkingLegend(html);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The star legend is added only for correlation data, after the table and before the
        // footnotes.
        if (data instanceof CorrData) {
         getCorrelationLegend(html);        
        }
        // These three blocks come after the main output and each adds nothing when it has nothing
        // to show.
        addItemLevelMetadata(html);
        addCaseSubsetInfo(html);
        addWeightInfo(html);
        if (metadata != null && !metadata.isEmpty()) {
            html.append("<metadata>");
            html.append(metadata);
            html.append("</metadata>");
        }
        html.append("</content>");
        return html.toString();
    }

    /**
     * Writes a caption and one two-column row per marking category, with label and text appended
     * as given; does nothing for a null or empty legend.
     */
    private void addCellMarkingLegend(StringBuffer html) {
     if( markingLegend!= null && markingLegend.size() >0){
       StringBuilder builder = new StringBuilder();
       builder.append("<caption>");
       builder.append(translation.getString("cellMarkings"));
       builder.append("</caption>");
       builder.append("<markings>");
       for(CellMarkingCategory cellMarkingCategory :  markingLegend){
        builder.append("<tr>");
        builder.append("<td>");
        builder.append(cellMarkingCategory.getLabel());
        builder.append("</td>");
        builder.append("<td>");
        builder.append(cellMarkingCategory.getText());
        builder.append("</td>");
        builder.append("</tr>");
       }
       builder.append("</markings>");
       html.append(builder);
      }
    }

    /**
     * Writes each item-level note as a div with a superscript number counted from 1 by a local
     * counter, so three notes get 1, 2 and 3 whatever the instance counter is.
     */
    private void addItemLevelMetadata(StringBuffer html) {
        if (parser != null) {
            List<String> items = parser.getItemLevelMetadata();
            if (items != null && items.size() > 0) {
                html.append("<footer>");
                int counter = 1;
                for (String s : items) {
                    html.append("<div>");
                    html.append("<sup>");
                    html.append(Integer.toString(counter));
                    html.append("</sup>");
                    html.append(s);
                    html.append("</div>");
                    counter++;
                }
                html.append("</footer>");
            }
        }
    }

    /**
     * tableinfo must be a RegressionTableInfo here or the cast throws. When a graph is drawn, each
     * variable gets a number matching the graph: Roman.inWords(1) for the dependent variable, and
     * i + 2 for predictor i. With two predictors, the predictors get the forms of 2 and 3.
     */
    private void addRegressionHeaders(String graph, StringBuffer html) {
        RegressionTableInfo info = (RegressionTableInfo) tableinfo;
        html.append(startHeader);
        html.append(HTMLUtils.escapeHtml(translation.getString("dependent_header")));
        html.append(endHeader);
        html.append(": ");
        if (graph != null) {
            html.append("(");
            html.append(Roman.inWords(1));
            html.append(") ");
        }
        html.append(info.getDepVar().get("label"));
        html.append(" | ");
        html.append(startHeader);
        html.append(translation.getString("independent_header"));
        html.append(endHeader);
        html.append(": ");
        // Each predictor is a Hashtable whose "label" entry is printed; commas go between
        // predictors but not after the last.
        List predictors = info.getIndepVars();
        for (int i = 0; i < predictors.size(); i++) {
            Hashtable hashtable = (Hashtable) predictors.get(i);
            if (graph != null) {
                html.append("(");
                html.append(Roman.inWords(i + 2));
                html.append(") ");
            }
            html.append(hashtable.get("label"));
            if (i != predictors.size() - 1) {
                html.append(", ");
            }
        }
        html.append(" | ");
    }

    /**
     * Prints each variable's label, or its name when the label is null. The pre-increment compares
     * the running count with the total, so three variables give "A, B, C" with no trailing comma.
     */
    private void addCorrDataVariables(CorrData corr, StringBuffer html) {
        Variable[] vars = corr.getVariables();
        html.append(startHeader);
        html.append(translation.getString("correlationvariables"));
        html.append(endHeader);
        html.append(" ");
        int counter = 0;
        int numVars = vars.length;
        for (Variable var : vars) {
            html.append(var.getLabel() != null ? var.getLabel() : var.getName());
            if (++counter != numVars) {
                html.append(", ");
            }
        }
        html.append(" | ");
    }

    /**
     * Same output as addCorrDataVariables, but reads the variables by index from the scatter plot
     * data.
     */
    private void addCorrDataVariablesForScatterPlot(ScatterPlotData corr, StringBuffer html) {
        html.append(startHeader);
        html.append(translation.getString("correlationvariables"));
        html.append(endHeader);
        html.append(" ");
        int numVars = corr.getVariableCount();
        for (int i=0 ; i<numVars ; i++) {
            Variable var = corr.getVariable(i);
            html.append(var.getLabel() != null ? var.getLabel() : var.getName());
            if (i != numVars - 1) {
                html.append(", ");
            }
        }
        html.append(" | ");
    }

    /**
     * PDFGraphGenerator receives both the graph list and the single graph URL and produces the
     * content markup.
     */
    private void addGraph(StringBuffer html) {
        html.append(new PDFGraphGenerator(graphs, graph).getContent());
    }
    
    private void addMap(StringBuffer html) {
        html.append(new PDFMapGenerator(map).getContent());
    }

    /**
     * The subset description is HTML-escaped and printed only when it is not blank after trimming.
     */
    private void addCaseSubsetInfo(StringBuffer html) {
        String filter = CaseSubsetView.makeSubsetLong(request, false);
        if (filter != null && filter.trim().length() > 0) {
            html.append("<div class=\"filter\">");
            html.append(translation.getString("table_Filter"));
            html.append(": ");
            html.append(HTMLUtils.escapeHtml(filter));
            html.append("</div>");
        }
    }

    /**
     * Same rule as the filter line: escaped, and omitted when the weight text is null or blank.
     */
    private void addWeightInfo(StringBuffer html) {
        String weight = WeightView.getWeightText(request);
        if (weight != null && weight.trim().length() > 0) {
            html.append("<div class=\"filter\">");
            html.append(translation.getString("table_Weight"));
            html.append(": ");
            html.append(HTMLUtils.escapeHtml(weight));
            html.append("</div>");
        }
    }

    private void addCopyright(StringBuffer html) {
        List<Study> studies = getStudies();
        Study firstStudy = studies.get(0);
        String copyrightMessage = ServletUtils.getCopyrightMessage(firstStudy);
        if (copyrightMessage != null) {
            html.append(startHeader);
            html.append(translation.getString("copyright_label"));
            html.append(endHeader);
            html.append(" ");
            html.append(copyrightMessage);
            html.append(" | ");
        }
    }

    /**
     * Prefers the first study's producer and falls back to its source; the item is omitted when
     * both are null or empty.
     */
    private void addSource(StringBuffer html) {
        List<Study> studies = getStudies();
        Study firstStudy = studies.get(0);
        String source = firstStudy.getStdyProducer();
        if (source == null || source.isEmpty()) {
            source = firstStudy.getSource();
        }
        if (source != null && !source.isEmpty()) {
            html.append(startHeader);
            html.append(translation.getString("egms_source"));
            html.append(endHeader);
            html.append(" ");
            html.append(source);
            html.append(" | ");
        }

    }
    /**
     * Emits a pageNumberSequence element instead of a literal number, so the number is filled in
     * when the page markup is rendered.
     */
    private void addPageNumber(StringBuffer html) {
        html.append(startHeader);
        html.append(translation.getString("page"));
        html.append(": ");
        html.append(endHeader);
        html.append(" <pageNumberSequence/>");
    }

    /**
     * Tells the generator whether the parser is a TableManager, whose tables already carry their
     * own headers and stubs.
     */
    private void addTable(StringBuffer html, List table) {
        boolean isTableManager = (parser instanceof TableManager);
        html.append(new PDFTableGenerator(table, isTableManager).getContent());
    }

    /**
     * Appends a background-color attribute by cell type: white for matrix and light grey for the
     * other listed types. An unknown type, or a missing "type" key (read as ""), only logs a
     * warning and adds no attribute.
     */
    private void addBackGroundColor(Hashtable element, StringBuffer content) {
        String type = element.containsKey("type") ? (String) element.get("type") : "";
        if (type.equals("matrix")) {
            content.append(" background-color=\"rgb(255, 255, 255)\"");
        } else if (type.equals("sum")) {
            content.append(" background-color=\"rgb(236, 236, 236)\"");
        } else if (type.equals("headlabel")) {
            content.append(" background-color=\"rgb(236, 236, 236)\"");
        } else if (type.equals("header")) {
            content.append(" background-color=\"rgb(236, 236, 236)\"");
        } else if (type.equals("headerlast")) {
            content.append(" background-color=\"rgb(236, 236, 236)\"");
        } else if (type.equals("stublabel")) {
            content.append(" background-color=\"rgb(236, 236, 236)\"");
        } else if (type.equals("stub")) {
            content.append(" background-color=\"rgb(236, 236, 236)\"");
        } else if (type.equals("stub border")) {
            content.append(" background-color=\"rgb(236, 236, 236)\"");
        } else if (type.equals("empty")) {
            content.append(" background-color=\"rgb(236, 236, 236)\"");
        } else if (type.equals("emptystub")) {
            content.append(" background-color=\"rgb(236, 236, 236)\"");
        } else if (type.equals("sign1")) {
            content.append(" background-color=\"rgb(236, 236, 236)\"");
        } else if (type.equals("sign2")) {
            content.append(" background-color=\"rgb(236, 236, 236)\"");
        } else if (type.equals("sign3")) {
            content.append(" background-color=\"rgb(236, 236, 236)\"");
        } else if (type.equals("regressionlabel")) {
            content.append(" background-color=\"rgb(236, 236, 236)\"");
        } else if (type.equals("tablehead")) {
            content.append(" background-color=\"rgb(236, 236, 236)\"");
        } else {
            log.warn("The type not added: " + type);
        }
    }

    /**
     * Prints the percentage type only for TabulateData that uses no measures, is not in map mode
     * and has more than one variable. A content type not listed below prints the label with empty
     * text.
     */
    private void addTableType(StringBuffer html) {
        if (!(data instanceof TabulateData)) {
            return;
        }
        if (((TabulateData) data).usesMeasures()) {
            return;
        }
        if ("map".equals(Parameters.get().getMode())) {
            return;
        }
        Matrix table = ((TabulateData) data).getTable();
        if (table.getOrderOfVars().length == 1) {
            return;
        }
        html.append(startHeader);
        html.append(translation.getString("tab.type"));
        html.append(": ");
        html.append(endHeader);
        String type = "";
        if (table.getContentType() == ContentType.INDEP) {
            type = translation.getString("tab.col");
        } else if (table.getContentType() == ContentType.DEP) {
            type = translation.getString("tab.row");
        } else if (table.getContentType() == ContentType.RAW) {
            type = translation.getString("tab.raw");
        } else if (table.getContentType() == ContentType.TOTAL) {
            type = translation.getString("tab.rowcol");
        } else if(table.getContentType() == ContentType.SEofPCT){
            type = translation.getString("tab.pctSe");
        }
        html.append(type);
        html.append(" | ");
    }

    /**
     * Returns the servlet-context resource as a URL string, or null when the resource does not
     * exist or its path is malformed.
     */
    private String getLogoImagePath(String filename) {
        try {
            URL resource = servletContext.getResource(filename);
            if (resource == null) {
                return null;
            }
            return resource.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Checks a path on the server's file system, relative to the process working directory when
     * not absolute.
     */
    private boolean checkFileExists(String filename) {
        File f = new File(filename);
        return f.exists();
    }

    /**
     * A PNG logo is preferred over a JPG. When neither exists, no header element is written and
     * the logo cell stays empty, although its column width was still reserved.
     */
    private void addLogo(StringBuffer html) {
        String logoImagePath = getLogoImagePath("/static/header_pdf.png");
        if (logoImagePath == null) {
            logoImagePath = getLogoImagePath("/static/header_pdf.jpg");
        }
        if (logoImagePath != null) {
            html.append( "<header href=\""+logoImagePath+"\" width=\""
             + WebProperties.getInstance(false).getPdfLogoSizeInMM() + "mm\" />");
         }
    }

    /**
     * Cuts the request URL back to the application base and appends index.jsp with the filtered
     * current query. For a path ending in /app/velocity/api.js it keeps /app; for other paths it
     * drops only the last segment.
     */
    public String getFullResourceURL() {
        StringBuilder sb = new StringBuilder();
        String url = request.getRequestURL().toString();
        if (url.endsWith("/api.js")) {
            sb.append(url.substring(0, url.lastIndexOf("/velocity")));
        } else {
            sb.append(url.substring(0, url.lastIndexOf("/")));
        }
        sb.append("/index.jsp?");
        sb.append(URLUtils.excludeQueryParameter(new String[] { "" }, true, true));
        return sb.toString();
    }

    /**
     * A configured custom URL wins; otherwise the link is the request URL's directory.
     */
    private String getResourceURL() {
        if (hasCustomResourceURL()) {
            return getCustomResourceURL();
        } else {
            return getDefaultResourceURL();
        }
    }

    /**
     * Treats a translation equal to its own key as a sign that no custom URL is configured.
     */
    private boolean hasCustomResourceURL() {
        String customResourceKey = "custom_pdf_resource_url";
        if (isKeyAndTranslationStringIdentical(customResourceKey)) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isKeyAndTranslationStringIdentical(String translationKey) {
        return translationKey.equals(translation.getString(translationKey));
    }

    private String getCustomResourceURL() {
        return translation.getString("custom_pdf_resource_url");
    }

    /**
     * Drops everything after the last slash of the request URL, so a request for /app/print gives
     * /app.
     */
    private String getDefaultResourceURL() {
        return request.getRequestURL().toString().substring(0,
                request.getRequestURL().toString().lastIndexOf("/"));
    }
    
    private void addResourceLink(StringBuffer html) {
        String url = getResourceURL();
        html.append(startHeader);
        html.append(translation.getString("resource_link"));
        html.append(endHeader);
        html.append(" ");
        html.append(url);
        html.append(" | ");
    }

    /**
     * Builds one "dataset" line per study. Underscores are followed by a zero-width space entity
     * so long labels can wrap, and the minus entity is turned into a plain hyphen.
     */
    public String getStudyLabel() {
            StringBuilder html = new StringBuilder();
            List<Study> studies = getStudies();
            for (Study study : studies) {
                html.append(HTMLUtils.escapeHtml(translation.getString("dataset")));
                html.append(" ");
                html.append(HTMLUtils.escapeHtml(study.getLabel()).replace("_", "_&#8203;"));
                // This branch casts data to TabulateData without checking, so interactive titles
                // expect tabulated data here.
                if (WebProperties.getInstance(false).useInteractiveTitles()) {
                    html.append("<i>");
                    html.append(HTMLUtils
                     .escapeHtml(CommonMenu.getIndicatorTitle((((TabulateData) data)
                      .getTable()))).replace("_", "_&#8203;").replace("&minus;", "-"));
                    html.append("</i>");
                }
                    // Unlike the interactive branch, the inline indicator title is appended
                    // without escaping and only when data is TabulateData.
                    if (WebProperties.getInstance(false).showPrintPreviewVariablesInline() && (data != null && data instanceof TabulateData)) {
                        html.append(CommonMenu.getIndicatorTitle((((TabulateData) data)
                      .getTable())).replace("&minus;", "-"));
                    }
            }            
            return html.toString();        
    }

    /**
     * Frequency polygons print their variable label. Tabulated data prints the selected measure
     * only when it uses measures and the first measure has a standard deviation.
     */
    private void addMeasureVariables(StringBuffer html) {
        if (!(data instanceof TabulateData) && !(data instanceof FrequencyPolygonData)) {
            return;
        }
        if (data instanceof FrequencyPolygonData) {
            html.append("<div>");
            html.append(HTMLUtils.escapeHtml(translation.getString("meas")));
            html.append(": ");
            html.append(HTMLUtils.escapeHtml(((FrequencyPolygonData) data).getVarLabel()));
            html.append("</div>");
        } else {
            TabulateData tabulateData = (TabulateData) data;
            if (!tabulateData.usesMeasures()) {
                return;
            }
            Matrix table = ((TabulateData) data).getTable();
            List<MeasureVariable> measureList = table.getMeasureList();
            if (!measureList.get(0).getHasStdDev()) {
                return;
            }
            if (measureList.size() == 1 && measureList.get(0).getHasStdDev() == false && measureList.get(0).getAdditivity() == MeasureVariable.NON_ADDITIVE) {
                return;
            }
            try {

                html.append("<div>");
                // getSelectedMeasure is used as an index into the measure list; exceptions here
                // are printed and the rest of the block is skipped.
                MeasureVariable measureVar = measureList.get(table.getSelectedMeasure());
                html.append(HTMLUtils.escapeHtml(translation.getString("meas")));
                html.append(": ");
                html.append(HTMLUtils.escapeHtml(measureVar.getLabel()));
                // The measure field is added only when both a stub (boundary > 0) and a header
                // (boundary2 > boundary) exist; for example, boundary 1 and boundary2 2 show it.
                if ((table.getBoundary() != 0) && (table.getBoundary() != table.getBoundary2())) {
                    addSelecteMeasureField(table,html);
                }
                html.append("</div>");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always writes the comma; a field constant not listed here leaves the comma with no name
     * after it.
     */
    private void addSelecteMeasureField(Matrix table, StringBuffer buffer) {        
        buffer.append(", ");
        int selected_field = table.getSelectedMeasureField();
        if (selected_field == ContentType.MEAN) {
            buffer.append(HTMLUtils.escapeHtml(translation.getString("meas.avg")));
        } else if (selected_field == ContentType.N) {
            buffer.append(HTMLUtils.escapeHtml(translation.getString("meas.count")));
        } else if (selected_field == ContentType.MIN) {
            buffer.append(HTMLUtils.escapeHtml(translation.getString("meas.min")));
        } else if (selected_field == ContentType.MAX) {
            buffer.append(HTMLUtils.escapeHtml(translation.getString("meas.max")));
        } else if (selected_field == ContentType.STD_DEV) {
            buffer.append(HTMLUtils.escapeHtml(translation.getString("meas.stdev")));
        } else if (selected_field == ContentType.SUM) {
            buffer.append(HTMLUtils.escapeHtml(translation.getString("meas.sum")));
        }
    }

    /**
     * Layer variables are the indexes from boundary2 to the end of the variable order. With 4
     * variables and boundary2 2, indexes 2 and 3 are printed, each with its selected category.
     */
    private void addLayerVariables(StringBuffer html) {
        if (!(data instanceof TabulateData)) {
            return;
        }
        Matrix table = ((TabulateData) data).getTable();
        int boundary2 = table.getBoundary2();
        if (boundary2 >= table.getOrderOfVars().length) {
            return;
        }
        html.append(startHeader);
        html.append(HTMLUtils.escapeHtml(translation.getString("variablesInLayers")));
        html.append(": ");
        html.append(endHeader);
        int maxLength = table.getOrderOfVars().length;
        for (int i = boundary2; i < maxLength; i++) {
            addVariable(html, table, i, true);
            if (i + 1 < maxLength) {
                html.append(", ");
            }
        }
        html.append(" | ");
    }

    /**
     * Header variables are the indexes from boundary up to boundary2 − 1; equal boundaries mean
     * there is no header and nothing is printed.
     */
    private void addHeaderVariables(StringBuffer html) {
        if (!(data instanceof TabulateData)) {
            return;
        }
        Matrix table = ((TabulateData) data).getTable();
        int boundary = table.getBoundary();
        int boundary2 = table.getBoundary2();
        if (boundary == boundary2) {
            return;
        }
        html.append(startHeader);
        html.append(HTMLUtils.escapeHtml(translation.getString("variablesInHeader")));
        html.append(": ");
        html.append(endHeader);
        for (int i = boundary; i < boundary2; i++) {
            addVariable(html, table, i, false);
            if (i + 1 < boundary2) {
                html.append(", ");
            }
        }
        html.append(" | ");
    }

    /**
     * Stub variables are the indexes 0 to boundary − 1; a boundary of 0 means no stub, and nothing
     * is printed.
     */
    public void addStubVariables(StringBuffer html) {
        if (!(data instanceof TabulateData)) {
            return;
        }
        Matrix table = ((TabulateData) data).getTable();
        int boundary = table.getBoundary();
        if (boundary == 0) {
            return;
        }
        html.append(startHeader);
        html.append(HTMLUtils.escapeHtml(translation.getString("variablesInStub")));
        html.append(": ");
        html.append(endHeader);
        for (int i = 0; i < boundary; i++) {
            addVariable(html, table, i, false);
            if (i + 1 < boundary)
                html.append(", ");
        }
        html.append(" | ");
    }

    /**
     * For layer (sliced) variables, adds the selected category's label, or its code when the label
     * is null. A MeasureDimensionVariable shows only the category; other variables show "variable,
     * category". Category texts get footnote numbers from the shared items map. The label is
     * escaped; the superscript is appended as markup.
     */
    private void addVariable(StringBuffer html, Matrix table, int i, boolean sliced) {
        TabulateVariable variable = table.getVariable(i);
        String label = getLabel(variable);
        String categoryText ="";
        if (sliced) {
            if (variable instanceof MeasureDimensionVariable) {
                label = "";
            } else {
                label = label + ", ";
            }
            TabulateCategory category = ((TabulateCategory) variable.getCategory(variable
                    .getSelectedCategory()));
            label = label + (category.getLabel() != null ? category.getLabel() : category.getCode());
            if (category.getText() != null) {
                // The first new text gets the current counter and bumps it; a text seen before
                // reuses its stored number, so footnotes stay consistent across the stub, header
                // and layer lists.
                if (!this.items.containsKey(category.getText())) {
                    items.put(category.getText(), Integer.toString(this.counter));
                    this.counter++;
                }
                categoryText = "<sup>" + items.get(category.getText()) + "</sup>";

            }
        }
        html.append(HTMLUtils.escapeHtml(label));
        html.append(categoryText);
    }


    /**
     * Falls back to the name for a null or empty label. When levels are shown, a level of −1 adds
     * the mixed-level text. Otherwise the level name is added only when the variable has more than
     * two levels and that name differs, ignoring case, from the variable's own label. With three
     * levels, label Area and level Region, the result is "Area, Region".
     */
    public String getLabel(TabulateVariable variable) {
        String label = variable.getLabel();
        boolean showLevels = WebProperties.getInstance(true).showLevels();

        if ((label == null) || (label.length() == 0)) {
            label = variable.getName();
        }
        if (!showLevels) {
            return label;
        }
        int level = variable.getLevelOfSelectedCategories();
        if (level == -1) {
            label = label + ", " + translation.getString("mixed_level");
        } else {
            String name = variable.getLevelName(level);
            if ((variable.getNumLevels() > 2) && (!name.equalsIgnoreCase(variable.getLabel()))) {
                label = label + ", " + name;
            }
        }
        return label;
    }

    private Study getStudy() {
        return Parameters.get().getStudy();
    }

    /**
     * Returns one study per cube when cubes are present, otherwise a list holding just the current
     * study, so it is never empty.
     */
    private List<Study> getStudies() {
        List<Study> studies = new ArrayList<Study>();
        List<Cube> cubes = Parameters.get().getCubes();
        if (cubes != null && cubes.size() > 0) {
            for (Cube cube : cubes) {
                studies.add(cube.getStudy());
            }
        } else {
            studies.add(getStudy());
        }
        return studies;
    }
    
    
    /**
     * Writes a three-column legend: a blank row, the ** and * rows with their translated meanings,
     * and another blank row.
     */
    public void getCorrelationLegend(StringBuffer html) {
        html.append("<legend cols=\"1pt 40pt 70pt \">");
        html.append("<tr>");
        html.append("<td></td>");
        html.append("<td></td>");
        html.append("<td></td>");
        html.append("</tr>");
        html.append("<tr>");
        html.append("<td> </td>");
        html.append("<td>**</td>");
        html.append("<td>" + HTMLUtils.escapeHtml(translation.getString("correlation_second_sign")) + "</td>");
        html.append("</tr>");
        html.append("<tr>");
        html.append("<td> </td>");
        html.append("<td>*</td>");
        html.append("<td>" + HTMLUtils.escapeHtml(translation.getString("correlation_third_sign")) + "</td>");
        html.append("</tr>");
        html.append("<tr>");
        html.append("<td></td>");
        html.append("<td></td>");
        html.append("<td></td>");
        html.append("</tr>");
        html.append("</legend>");
    }
}
