/*
 * Runs one statistical analysis per request and gets its results ready for a Velocity page. setUp
 * reads the request's analysis type, variables, weights and case subsets, then runs the matching
 * XmlAnalysis to get a TelnebexData result. From that result it builds a table parser, a chart, a
 * map or a spreadsheet, plus menu objects, for the context. One instance keeps state between
 * requests: checkForRerun compares the new inputs with those stored from the last call and keeps
 * the earlier data when nothing relevant changed. loadFromCache gets instances from an
 * AnalysisCache held in the session. The public getters are meant to be read after setUp or
 * createEmptyTable has run.
 */
package telnebex.webclient.velocity.analysis;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.Protocol;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.ContentType;
import telnebex.client.app.explorer.data.CorrData;
import telnebex.client.app.explorer.data.FrequencyPolygonData;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TelnebexData;
import telnebex.client.app.explorer.data.Predictor;
import telnebex.client.app.explorer.data.RegressionData;
import telnebex.client.app.explorer.data.ScatterPlotData;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.rdf.RDFObj;
import telnebex.webclient.analysisXml.CorrelationAnalysis;
import telnebex.webclient.analysisXml.DescriptiveAnalysis;
import telnebex.webclient.analysisXml.RegressionAnalysis;
import telnebex.webclient.analysisXml.ScatterPlotAnalysis;
import telnebex.webclient.analysisXml.TabulateAnalysis;
import telnebex.webclient.analysisXml.XMLTabulation;
import telnebex.webclient.analysisXml.XmlAnalysis;
import telnebex.webclient.common.Config;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.cube.CorrelationTableParser;
import telnebex.webclient.cube.FrequencyPolygonTableParser;
import telnebex.webclient.cube.HtmlTableParser;
import telnebex.webclient.cube.RegressionTableParser;
import telnebex.webclient.cube.ScatterPlotTableParser;
import telnebex.webclient.cube.TableParser;
import telnebex.webclient.cube.operations.CommonGraphOperation;
import telnebex.webclient.cube.operations.FrequencyPolygonPlotOperation;
import telnebex.webclient.cube.operations.GraphOperation;
import telnebex.webclient.cube.operations.ScatterPlotOperation;
import telnebex.webclient.cube.operations.TimelineOperation;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.exception.analysis.GraphException;
import telnebex.webclient.exception.analysis.RegressionException;
import telnebex.webclient.exception.analysis.StopExecutionException;
import telnebex.webclient.legacy.Spreadsheet;
import telnebex.webclient.table.CorrelationTableInfo;
import telnebex.webclient.table.RegressionTableInfo;
import telnebex.webclient.table.TableInfo;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.cube.HiddenForm;
import telnebex.webclient.velocity.cube.MultiGraphItem;
import telnebex.webclient.velocity.customization.forebygging.ForeBygging;
import telnebex.webclient.velocity.map.MapView;
import telnebex.webclient.velocity.map.MappingUtils;
import telnebex.webclient.velocity.menu.DimensionChooser;
import telnebex.webclient.velocity.menu.Menu;
import telnebex.webclient.velocity.menu.table.TableMenu;
import telnebex.webclient.velocity.servlet.Parameters;
import telnebex.webclient.velocity.servlet.RequestWrapper;
import telnebex.webclient.velocity.subset.CaseSubsetView;
import telnebex.webclient.velocity.weight.WeightView;

import org.apache.log4j.Logger;
import org.apache.velocity.context.Context;
import org.jfree.util.Log;

/**
 * Integer analysis types select the behaviour all through the class, as getAnalysis shows: 0 is a
 * tabulation, 1 a descriptive tabulation over a measure, 2 a scatter plot, 3 a regression and 4 a
 * correlation. Types below 2 are handled as tabulations wherever the code tests analysistype < 2.
 */
public class Analysis extends CommonAnalysis
{
    /**
     * DecimalFormat pattern with thousands grouping and no fraction digits, so 12345.6 prints as
     * 12,346 in an English locale.
     */
    private static final String NO_DECIMALS_PATTERN = "#,##0";
    /**
     * Result of the last analysis run, or the placeholder matrix built by createEmptyTable. Null
     * means there is nothing to show, and it makes setUp run the analysis again.
     */
    private TelnebexData data;
    /**
     * Inputs of the previous setUp call. checkForRerun sets them at the end of each call and
     * compares them on the next call to decide whether data is stale.
     */
    private String previouscases;
    private String previousweights;
    private String[] previousvariables;
    private int previousanalysistype;
    private static final Logger log = Logger.getLogger(Analysis.class);
    /**
     * Set from WebviewTranslation at the start of setUp. Error and chart messages, level labels
     * and createTabulateVariable all read from it, so it must be set before any of them run.
     */
    protected ResourceBundle translation;
    /**
     * Derived from the current parser in setUp. It is cleared by tidy and by a rerun, and
     * getTableInfo falls back to addTableInfo while it and data are both null.
     */
    private TableInfo tableinfo;
    private TableParser parser;
    /**
     * XML output of the last XmlAnalysis run, returned unchanged by getXml.
     */
    private String currentXml;
    private Locale locale;
    private DimensionChooser dimensionChooser;
    private TableMenu tableMenu;
    /**
     * Request of the latest setUp call. getClearUrl, getCorrelationType, setGraphUrl and
     * getTableInfo read parameters from it after setUp returns.
     */
    private HttpServletRequest request;
    /**
     * Lazily built by getClearUrl and reset by tidy at each setUp, so it is cached only within one
     * request.
     */
    private String clearUrl;
    private String previouscorrelationtype;
    /**
     * Web path of the chart image, built by setGraphUrl from the file name that the chart
     * operation returns.
     */
    private String graphUrl;
    private List<MultiGraphItem> graphs;
    /**
     * Two fraction digits with grouping, so 1234.5 prints as 1,234.50 in an English locale.
     */
    private static final String DEFAULT_TWO_DECIMAL_PATTERN = "#,##0.00";
    /**
     * True while a timeline chart is being built. chartLegwork sets it from the request, and
     * generateJFreeChartTimeline sets it back to false once the chart is built.
     */
    private boolean timeline;
    /**
     * Holds the Map from getSubsets. checkForRerun compares it with equals, so a change to any key
     * or first value counts as changed.
     */
    private Object previousSubsets;
    /**
     * Chart code that chartLegwork settled on after checkIfValidChartType. It is null when no
     * valid code was asked for or when a timeline is drawn.
     */
    private String chartType;

    /**
     * Handles one request from start to end and fills the context with what the page needs. It
     * throws when a graph is asked for that no chart operation supports, and when regression input
     * is incomplete.
     */
    public void setUp(HttpServletRequest request, HttpServletResponse response, Context context, String mode, ServletContext servletContext) throws Exception
    {
        this.request = request;
        // Clears only the values that belong to one request. data, parser and the previous* fields
        // survive, so an unchanged request can reuse the earlier result.
        tidy();
        Study study = this.getStudy();
        // Only the value spreadsheet changes what happens below, and only in table or regression
        // mode.
        String submode = request.getParameter("submode");

        //Make one of the views the default one
        if(submode == null)
        {
            submode = "table";
        }


        // Must come before getVariables, because the regression checks there throw translated
        // messages.
        this.translation = WebviewTranslation.getTranslation();
        this.locale = this.translation.getLocale();

        // Filter text, weight text and the study are put into the context only when there is a
        // context to hold them.
        if(context != null)
        {
            createFilter(request, context);
            createWeight(request, context);
            createCopyright(context, study.getID().toString());
        }

        // Decided before the variables are read, because getVariables picks its request parameters
        // by this type.
        int analysistype = this.getAnalysisType(request);

        /*
         * The variables in the following formats:
         * If regession: [Dependant Variable, Independant Variable 1, ... Independant Variable N]
         * Else, if measure is the measure variable u are filtering by, [Measure Variable] + [Stub Variables] + [Header Variables] + [Layer Variables].
         * If measure variable is not set, the list will just be: [Stub Variables] + [Header Variables] + [Layer Variables].
         */
        ArrayList<Variable> variables = this.getVariables(request, analysistype, context);

        // Either puts a ForeBygging listing of all variables into the context or puts the variable
        // URL prefix there.
        createUrlPrefixAndListVariables(request, context, variables);

        // Ids in the same order as variables. checkForRerun compares them with the previous call's
        // ids.
        String[] variableIds = this.getVariableIds(variables);
        List<RDFObj> weights = this.getWeights(request);
        // The weight string is the form checkForRerun compares, while the weights list is what the
        // analysis receives.
        String weightString = this.getWeightString(request);

        //Get all the cases conditioned in the UI
        String cases = CaseSubsetView.makeSubset(request, false, false);
        //Get any subsets conditioned the old fashioned way in the tables UI
        Map<String, String> subsets = getSubsets(request);


        //Check if we need to perform the analysis we have run last
        this.checkForRerun(cases, subsets, weightString, variableIds, analysistype);

        // data is null either on the first call or because checkForRerun found the inputs changed.
        if(this.data == null)
        {
            /*
             * Create the correlation type.
             *
             * We do this here as checkForRerun requires this variable, and the new data's retrieval requires it too.
             */
            String correlationType = this.getCorrelationType();

            // Fills data and currentXml. When the variable list is empty it leaves data null,
            // which leads to the emptytable branch below.
            this.getDataObject(variables, study, true, cases, weights, analysistype, correlationType);
            // Gives a tabulation variable with an empty category list its leaf categories, so it
            // still produces rows or columns.
            this.checkIfVariableIsEmpty();
        }

        //Now let's create the proper classes to handle the request from the user interface.
        if(this.data != null)
        {
            // Runs even when the data was reused, because checkForRerun ignores the order of
            // variables and only this step applies the order in the URL.
            if(this.data instanceof TabulateData)
            {
                //Reorder the data to match the variable order given in the URL.
                this.reorderDataAsInUrl((TabulateData) this.data, request);
            }

            // Lets a Menu stored in the context under menuClass see the current data.
            this.applyDataToMenu(context);
            // The parser is rebuilt on every call, even when data was reused. For tabulations this
            // also applies the content type and the measure field chosen in the request to the
            // matrix.
            this.parser = this.getTableParser(request, analysistype);
            this.tableinfo = parser.getTableInfo();
            // Only regression and scatter plot results get a link to the scatter plot graph.
            if(this.data instanceof RegressionData || this.data instanceof ScatterPlotData)
            {
                this.createScatterPlotLink(request, context);
            }

            if("table".equals(mode) || "regression".equals(mode))
            {
                // Writes the spreadsheet to the response. For regression and correlation data the
                // spreadsheet stops further rendering through a StopExecutionException, which
                // generateSpreadsheet catches.
                if("spreadsheet".equals(submode))
                {
                    this.generateSpreadsheet(request, response, this.parser);
                }
                // Only HTML tabulation tables can report hidden totals. The warning text goes into
                // the context under totalsmsg.
                if(this.parser instanceof HtmlTableParser && ((HtmlTableParser) this.parser).warnAboutHiddenTotals())
                {
                    context.put("totalsmsg", this.translation.getString("totals_hidden_warning"));
                }
            }
            else if("graph".equals(mode))
            {
                // Returns false after putting a message into graphmessage, or when the data has
                // only missing values, and in either case no chart is drawn.
                boolean chartOK = this.chartLegwork(request, response, context, true);
                if(chartOK)
                {
                    // timeline is set by chartLegwork from the timeline parameter of this request.
                    if(timeline)
                    {
                        generateJFreeChartTimeline(request, context);
                        if(context != null)
                        {
                            context.put("chartcomponent", "jfreechart");
                        }
                    }
                    else
                    {
                        // Chart codes that the JFreeChart operations accept for tabulations. Codes
                        // starting with T are frequency charts and codes starting with D are
                        // descriptive charts, which matches the prefixes checkIfValidChartType
                        // tests.
                        List<String> jfreeCharts = Arrays.asList(
                                "T11", "T12", "T13", "T21", "T22", "T23", "T24", "T25", "D21", "D22", "D23",
                                "D24", "D25", "D26", "D27", "D31", "D32", "D33", "T31", "T32");
                        // The chart type that chartLegwork picked for this data. With none asked for,
                        // none is picked and a tabulation's chart draws its default.
                        String theChartType = this.chartType;
                        // Throws when a chart type was asked for or the data is not a tabulation,
                        // and the chosen code is not in the list, and the data is neither a
                        // scatter plot nor a frequency polygon. A tabulation with no chart type
                        // asked for passes with a null code. Regression data with no valid code
                        // fails.
                        if((RequestWrapper.get().getChartType() != null || !(data instanceof TabulateData)) && ! jfreeCharts.contains(theChartType) && !(data instanceof ScatterPlotData) && !(data instanceof FrequencyPolygonData))
                        {
                            //Neither a supported chart type nor a scatter plot or frequency polygon.
                            throw new Exception("Chart not supported");
                        }
                        else
                        {
                            generateJFreeChart(request, context);
                            if(context != null)
                            {
                                context.put("chartcomponent", "jfreechart");
                                // T13 and T25 charts are marked so the page does not offer a scale
                                // adjustment.
                                if("T13".equalsIgnoreCase(theChartType) || "T25".equalsIgnoreCase(theChartType))
                                {
                                    context.put("noscaleadjust", true);
                                }
                            }
                        }
                    }
                }
            }
            else if("map".equals(mode))
            {
                // Map failures become a maperror entry in the context rather than an exception.
                generateMap(request, context, study, analysistype, servletContext);
            }

            // Only tabulations get a dimension chooser or a table menu.
            if(this.data instanceof TabulateData)
            {
                this.setDimensionChooser(request, analysistype);
            }

        }
        else if(context != null)
        {
            // Marks the page as having no table when no analysis result exists, for example when
            // no variables were chosen.
            context.put("emptytable", "");
        }
    }

    /**
     * Will try to find and return the parameter that ends with the work subset.
     *
     * This cater for the "old" version of subsets formed from the tables UI.
     * @param request
     * @return
     */
    private Map<String,String> getSubsets(HttpServletRequest request)
    {
        // Keeps only the first value of each parameter whose name ends in subset. Because
        // checkForRerun compares the whole map, adding, removing or changing such a parameter
        // forces a rerun.
        Map<String, String> subsets = new HashMap<String,String>();

        Enumeration<String> parameterNames = request.getParameterNames();
        while(parameterNames.hasMoreElements())
        {
            String parameter = parameterNames.nextElement();
            if(parameter.endsWith("subset"))
            {
                String[] values = request.getParameterValues(parameter);
                subsets.put(parameter,values[0]);
            }
        }
        return subsets;
    }

    /**
     * For tabulations, gives every variable without categories its leaf categories.
     */
    private void checkIfVariableIsEmpty()
    {
        // Safe to call when no analysis ran: null data or data that is not a tabulation is left
        // alone.
        if(this.data == null)
        {
            return;
        }
        if(!(this.data instanceof TabulateData))
        {
            return;
        }
        // Walks every variable position in the matrix's order of variables.
        int length = ((TabulateData)this.data).getTable().getOrderOfVars().length;
        for(int i = 0; i<length; i++)
        {
            TabulateVariable variable = ((TabulateData)data).getTable().getVariable(i);
            Category[] categories = variable.getCategories();
            ArrayList<TabulateCategory> toSet = new ArrayList<TabulateCategory>();
            ArrayList<TabulateCategory> all = new ArrayList<TabulateCategory>();
            //one needs to set the categories at tree level 
            variable.traverseBreadthFirst(all);
            
            // Only an empty array triggers the fill. A null category array is left as it is.
            if(categories != null && categories.length == 0)
            {
                for(int j = 0; j<all.size(); j++)
                {
                    TabulateCategory tabulateCategory = all.get(j);
                    // A category with no children is a leaf. Leaves are collected in the order
                    // traverseBreadthFirst put them in the list.
                    if(tabulateCategory.getChildCount()==0)
                    {
                        toSet.add(tabulateCategory);
                    }
                }
                variable.setCategories(toSet.toArray(new Category[toSet.size()]));
            }
        }
    }

    /**
     * Correlation method from the cor parameter, with listwise when it is absent. checkForRerun
     * and the correlation analysis both read it, so they always agree on its value.
     */
    private String getCorrelationType()
    {
        String correlationType = this.request.getParameter("cor");
        if(correlationType == null)
        {
            correlationType = "listwise";
        }
        return correlationType;
    }

    /**
     * Resets the values derived for one request, so the getters never show menus or URLs from an
     * earlier call.
     */
    private void tidy()
    {
        this.clearUrl = null;
        this.dimensionChooser = null;
        this.tableMenu = null;
        this.tableinfo = null;
    }

    /**
     * Builds a TableInfo from the request alone, for use before any data exists. Type 2 follows
     * regMod, which defaults to corr. Tabulation types, and any type other than 2 to 4, get null.
     */
    private TableInfo addTableInfo(int analysistype, HttpServletRequest request)
    {
        if(analysistype == 4)
        {
            return new CorrelationTableInfo(request);
        }
        else if(analysistype == 3)
        {
            return new RegressionTableInfo(request);
        }
        else if(analysistype == 2)
        {
            if("corr".equals(getRegMode(request)))
            {
                return new CorrelationTableInfo(request);
            }
            else
            {
                return new RegressionTableInfo(request);
            }
        }
        return null;
    }

    private Study getStudy()
    {
        return Parameters.get().getStudy();
    }

    /**
     * The map implementation is chosen from the data. tearDown runs in the finally block whenever
     * a map was created, even after a WebException. The hidden form is added whether or not the
     * map succeeded.
     */
    private void generateMap(HttpServletRequest request, Context context, Study study, int analysistype, ServletContext servletContext) throws InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        MapView map = null;
        try
        {
            map = MappingUtils.getMapImpl(this.data);
            map.run(request, this.data, true, study, servletContext);
            context.put("map", map);
        }
        catch(WebException e)
        {
            // A WebException does not abort the page: its message is shown under maperror. Class
            // loading and instantiation errors are declared and pass through to the caller.
            log.error(e.getStackTrace());
            context.put("maperror", e.getMessage());
        }
        finally
        {
            if(map != null)
            {
                map.tearDown();
            }
        }
        HiddenForm form = new HiddenForm(request, this.data);
        context.put("hiddenform", form);
    }

    /**
     * Regression and correlation results use the spreadsheet's own generator. Tabulations and
     * other results are written from the parser's table.
     */
    private void generateSpreadsheet(HttpServletRequest request, HttpServletResponse response, TableParser generator) throws WebException
    {
        Spreadsheet sheet = new Spreadsheet();
        if(this.data instanceof RegressionData || this.data instanceof CorrData)
        {
            try
            {
                sheet.generateSpreadsheet(request, response, this.data, "test");
            }
            catch(StopExecutionException see)
            {
                /*
                 * We expect a stop execution exception here as we have rendered a spreadsheet,
                 * so lets just skip past the rest of the page rendering.
                 */
                Log.error("Got expected stop execution exception from spreadsheet.");
            }
            catch(WebException we)
            {
                throw we;
            }
        }
        else
        {
            // Other results are written as a table taken from the parser built in setUp, so the
            // parser must already exist.
            sheet.makeTable(response, generator.getTable(), "", data, request);
        }
    }

    /**
     * Returns the Menu it updated, or null when there is no context or no menu in it.
     */
    private Menu applyDataToMenu(Context context)
    {
        if(context == null)
        {
            return null;
        }
        Menu menu = (Menu) context.get("menuClass");
        if(menu != null)
        {
            menu.setDataObject(this.data);
        }

        return menu;
    }

    /**
     * Runs the analysis that matches analysistype and stores its result and XML. With no variables
     * it does nothing and data stays null.
     */
    private void getDataObject(List<Variable> variables, Study study, boolean useXml, String cases, List<RDFObj> weights, int analysistype, String correlationType) throws Exception
    {
        if(!variables.isEmpty())
        {
            XmlAnalysis analy = getAnalysis(study, useXml, cases, weights, variables, analysistype, correlationType);
            // Gives the analysis the translated labels for the all level and for the category
            // level.
            analy.setStrings(this.translation.getString("ALL_LEVEL"), this.translation.getString("CATEGORIES"));
            this.data = analy.run();
            this.currentXml = analy.getXmlOutput();

            /*
             * If we are missing the measure variable we don't want to show missing.
             * If we only have one variable no category was selected. Thus, we show missing.
             */
            if(this.data instanceof TabulateData)
            {
                // A one-variable tabulation shows its hidden categories, such as missing values.
                // Tabulations with more variables drop every category that is not showing.
                if(variables.size() == 1)
                {
                    setMissingToBeDisplayed((TabulateData)data);
                }
                else
                {
                    removeNotShowing((TabulateData) data);

                }
            }
        }
    }

    /**
     * Removes any categories that are not showing, including missing values.
     *
     * It also checks invalid categories as a backup.
     * @param tabulateData
     */
    private void removeNotShowing(TabulateData tabulateData)
    {
        // For each variable, keeps a category only if it is valid, is showing and is contained in
        // the variable under its code.
        for(int i = 0; i < tabulateData.getTable().getAllVariables().length; i++)
        {
            TabulateVariable variable = tabulateData.getTable().getVariable(i);
            ArrayList<TabulateCategory> valid = new ArrayList<TabulateCategory>();

            Category[] cats = variable.getCategories();

            for(Category item : cats)
            {
                TabulateCategory cat = (TabulateCategory) item;
                if(cat.isValid() && cat.getIsShowing() && variable.contains(cat.getCode()))
                {
                    valid.add(cat);
                }
            }
            variable.setCategories(valid.toArray(new Category[valid.size()]));
            // This check runs only when the JVM enables assertions.
            assert variable.getGroupingCategories().size() == 0;
        }
    }

    /**
     * Expects exactly one variable, which is checked only with assertions enabled. It marks every
     * hidden category as showing.
     */
    private void setMissingToBeDisplayed(TabulateData tabulateData)
    {
        assert (tabulateData.getVariableCount() == 1);
        boolean changed = false;

        TabulateVariable variable = tabulateData.getTable().getVariable(0);

        Category[] categories = variable.getCategories();

        for(Category item : categories)
        {
            TabulateCategory category = (TabulateCategory) item;
            if(!category.getIsShowing())
            {
                category.setIsShowing(true);
                changed = true;
            }
        }

        // changed() is called only when at least one category was switched, so unchanged data is
        // not marked as changed.
        if(changed)
        {
            tabulateData.changed();
        }
    }

    /**
     * Builds the URL of the reset link on first use and caches it until the next setUp. Parameter
     * values come from the request saved by setUp.
     */
    public String getClearUrl()
    {
        if(this.clearUrl != null)
        {
            return this.clearUrl;
        }

        // Read again from the saved request, because the analysis type is not kept in a field.
        int analysistype = this.getAnalysisType(this.request);
        StringBuffer url = new StringBuffer();
        url.append(ServletUtils.getServletUrlPrefix(this.request, null));

        // Tabulations (types 0 and 1) drop the layout, measure, sort and mode parameters, plus
        // every parameter ending in subset, and return to mode=table. With no query string the
        // kept part is empty, which gives prefix?mode=table&amp;.
        if(analysistype < 2)
        {
            // The local query only decides whether parameters are removed. The kept parameters
            // come from URLUtils.excludeQueryParameter, which receives only the names to drop.
            String query = this.request.getQueryString();
            if(query != null)
            {

                String[] remove = {
                        "stubs", "headers", "layers", "measure", "measuretype", "tabcontenttype", "analysistype",
                        "graphtype", "mode", "group", "sort", "order", "by", "byc"};

                ArrayList<String> removals = new ArrayList<String>();
                removals.addAll(Arrays.asList(remove));
                // Every parameter whose name ends in subset is dropped as well, so the reset also
                // clears subsets set in the old table UI.
                Iterator<String> iterator = this.request.getParameterMap().keySet().iterator();
                while(iterator.hasNext())
                {
                    String key = iterator.next();
                    if(key.endsWith("subset"))
                    {
                        removals.add(key);
                    }
                }
                query = URLUtils.excludeQueryParameter(removals.toArray(new String[removals.size()]));
            }
            else
            {
                query = "";
            }
            url.append('?');
            url.append(HTMLUtils.encode("mode"));
            url.append('=');
            url.append(HTMLUtils.encode("table"));
            // The separator is &amp; because the URL is written into HTML.
            url.append("&amp;");
            url.append(query);
        }
        else
        {
            // Read directly, without getRegMode's default, so a missing regMod goes to the
            // regression branch. For example regMod=corr drops c, analysistype, mode and cor and
            // gives prefix?mode=regression&amp; followed by the rest.
            String regMod = this.request.getParameter("regMod");
            String[] remove;
            if("corr".equals(regMod))
            {
                remove = new String[] {"c", "analysistype", "mode", "cor"};
            }
            else
            {
                remove = new String[] {"dep", "indeps", "analysistype", "mode"};
            }
            String query = URLUtils.excludeQueryParameter(remove);
            url.append('?');
            url.append(HTMLUtils.encode("mode"));
            url.append('=');
            url.append(HTMLUtils.encode("regression"));
            url.append("&amp;");
            url.append(query);
        }

        this.clearUrl = url.toString();
        return this.clearUrl;
    }

    /**
     * With listallvariables=true it puts a ForeBygging object into the context, writing to the
     * context without checking it first. Otherwise it builds the prefix used for variable links.
     */
    private void createUrlPrefixAndListVariables(HttpServletRequest request, Context context, ArrayList<Variable> variables) throws Exception
    {
        if("true".equals(request.getParameter("listallvariables")))
        {
            ForeBygging forebygging = new ForeBygging(request, variables);
            context.put("forebygging", forebygging);
        }
        else
        {
            try
            {
                Study study = this.getStudy();
                URL url = new URL(study.getID().toString());
                StringBuffer buffer = new StringBuffer();
                buffer.append(url.getProtocol());
                buffer.append("://");
                buffer.append(url.getHost());
                // URL.getPort returns -1 when the id has no explicit port, so the colon and port
                // are written only when one was given.
                if(url.getPort() != -1)
                {
                    buffer.append(':');
                    buffer.append(url.getPort());
                }
                buffer.append("/obj/fVariable/");
                buffer.append(study.getShortId());
                buffer.append('_');
                if(context != null)
                {
                    context.put("urlPrefix", buffer.toString());
                }
            }
            catch(MalformedURLException e)
            {
                // An unparsable study id is logged and leaves urlPrefix out of the context.
                log.error(e.getStackTrace());
            }
        }
    }

    /**
     * Marks data as stale when the analysis type, the case subset, the old-style subsets or the
     * weights differ from the previous call, or when the variables differ. Both order and count
     * are taken into account, as the steps below show.
     */
    private void checkForRerun(String cases, Map<String, String> subsets, String weights, String[] variables, int analysistype)
    {
        boolean reload = false;
        if(this.data != null)
        {
            // Needs the previous* fields to be set whenever data is set. They are set at the end
            // of every call to this method.
            if(this.previousanalysistype != analysistype || !this.previouscases.equals(cases) || !this.previousSubsets.equals(subsets) || !this.previousweights.equals(weights) || variables.length != this.previousvariables.length)
            {
                reload = true;
            }
            else
            {
                // Order of the variables is ignored: asking for [a, b] after [b, a] finds each id
                // and keeps the data. A variable moved between stubs and headers therefore does
                // not force a rerun.
                for(String variable : variables)
                {
                    boolean found = false;

                    for(String previousvariable : this.previousvariables)
                    {
                        if(previousvariable.equals(variable))
                        {
                            found = true;
                        }
                    }

                    if(!found)
                    {
                        reload = true;
                    }
                }
            }
        }

        //Now let's check if we're changing the correlation type and need to do a rerun.
        String correlationType = this.getCorrelationType();
        // The correlation method matters only for type 4. Changing cor for any other type does not
        // force a rerun.
        if(analysistype == 4)
        {
            if(!correlationType.equals(this.previouscorrelationtype))
            {
                reload = true;
            }
        }

        // Clearing data makes setUp run the analysis again, and parser and tableinfo are dropped
        // with it.
        if(reload)
        {
            log.debug("The analysis is stale, and needs a rerun");
            this.data = null;
            this.parser = null;
            this.tableinfo = null;
        }

        // The inputs are recorded even when no rerun is needed, so the next call compares with
        // this one.
        this.previouscases = cases;
        this.previousSubsets = subsets;
        this.previousweights = weights;
        this.previousvariables = variables;
        this.previousanalysistype = analysistype;
        this.previouscorrelationtype = correlationType;
    }

    /**
     * Checks whether the current data can be charted and prepares it. It returns false after
     * setting a graphmessage, or when a one-variable frequency table has only missing values. It
     * also sets chartType and timeline for setUp.
     */
    private boolean chartLegwork(HttpServletRequest request, HttpServletResponse response, Context context, boolean useXml)
    {
        boolean runChart = true;

        /*
         * Just make the layer variables aligned to the right if they aren't already.
         */
        if(useXml && data instanceof TabulateData)
        {
            // Boundary values follow the layout: createEmptyTable sets boundary to the stub count
            // and boundary2 to stubs plus headers. A boundary2 of 0 therefore leaves everything in
            // the layers, which cannot be charted.
            if(((TabulateData) data).getTable().getBoundary2() == 0)
            {
                context.put("graphmessage", this.translation.getString("allVarsInLayersGraph"));
                return false;
            }
            else
            {
                // With several variables the matrix is reordered so that it has both a stub part
                // and a header part.
                if(data.getVariableCount() > 1)//Don't reset there's only one.
                {
                    this.reorderMatrixForGraph(data);
                }
            }

        }


        /*
         * Test if the variables only contains missing values for the frequency graph.
         */
        try
        {
            // A one-variable frequency table without any valid category throws here. The chart is
            // then skipped without a graphmessage, but the chart type is still worked out.
            this.checkForFreqOnlyMissing(data);
        }
        catch(Exception e)
        {
            log.error("Caught exception while preparting for chart: " + e.getMessage());
            log.error(e.getStackTrace());
            runChart = false;
        }



        /*
         * Test if this is a valid chart type.
         */
        chartType = Parameters.get().getChartType();
        // Replaces the requested code with the code that fits the data's kind and variable count,
        // or with null.
        chartType = this.checkIfValidChartType(data, chartType);

        // Descriptive tabulations can chart at most 2 variables and frequency tabulations at most
        // 3. More gives the graphtolarge message.
        if(data instanceof TabulateData)
        {
            if(((TabulateData) data).usesMeasures())
            {
                //At most 2 variables can be graphed for a descriptive tabulation.
                if(data.getVariableCount() > 2)
                {
                    context.put("graphmessage", this.translation.getString("graphtolarge"));
                    runChart = false;
                }
            }
            else
            {
                //At most 3 variables can be graphed for a frequency tabulation.
                if(data.getVariableCount() > 3)
                {
                    context.put("graphmessage", this.translation.getString("graphtolarge"));
                    runChart = false;
                }
            }
        }

        if(runChart)
        {
            Config.getInstance().getChartCount();

            // A timeline reorders the matrix and clears chartType, since setUp then draws a
            // timeline and not a chart of that type.
            this.timeline = "true".equals(request.getParameter("timeline"));

            if(this.timeline)
            {
                this.prepareDataForTimeline(request, data);
                chartType = null;
            }
            // Regression labels get numbered prefixes: the dependent variable takes num2Roman(1)
            // and predictor i takes num2Roman(i + 2). Two predictors therefore give prefixes for
            // 1, 2 and 3.
            if(data instanceof RegressionData)
            {
                ArrayList<String> variable_labels = new ArrayList<String>();
                RegressionData regression = (RegressionData) data;
                variable_labels.add(TelnebexData.num2Roman(1) + regression.getAVarLabel());
                Predictor[] predictors = regression.getPredictors();
                for(int i = 0; i < predictors.length; i++)
                {
                    variable_labels.add(TelnebexData.num2Roman(i + 2) + predictors[i].getLabel());
                }

                context.put("variable_labels", variable_labels);
            }
        }
        return runChart;
    }

    /**
     * Picks the chart operation by data type and puts its main image and its image list where the
     * page can read them.
     */
    private void generateJFreeChart(HttpServletRequest request, Context context) throws GraphException
    {
        CommonGraphOperation go = null;
        if(data instanceof TabulateData)
        {
            try
            {
                // Constructor failures for tabulation and scatter plot charts are only logged. go
                // then stays null and the GraphException below is thrown.
                go = new GraphOperation(RequestWrapper.get(), (TabulateData)data);
            }
            catch(Exception e)
            {
                log.error(e);
            }
        }
        else if(data instanceof ScatterPlotData)
        {
            try
            {
                go = new ScatterPlotOperation(RequestWrapper.get(), (ScatterPlotData)data, context);
            }
            catch(Exception e)
            {
                log.error(e);
            }
        }
        else if(data instanceof FrequencyPolygonData)
        {
            // The frequency polygon constructor is not wrapped, so its exceptions pass straight to
            // the caller.
            go = new FrequencyPolygonPlotOperation(RequestWrapper.get(), (FrequencyPolygonData)data, context);
            context.put("freqchart", true);
        }
        // Reached with a null go for failed constructors and for any unhandled data type,
        // regression for example. The message names the data class.
        if(go == null)
        {
            throw new GraphException("Data type '" + data.getClass() + "' not supported.");
        }
        context.put("graph", go);
        // graphUrl is derived from the image path through setGraphUrl, and the same value goes
        // into graphimage below.
        setGraphUrl(go.getImage());
        this.graphs = go.getImages();

        context.put("graphimage", this.graphUrl);
    }

    /**
     * Casts data to TabulateData, so only tabulations can be drawn as a timeline. It is called
     * after prepareDataForTimeline has reordered the matrix.
     */
    private void generateJFreeChartTimeline(HttpServletRequest request, Context context) throws GraphException
    {

        try
        {
            TimelineOperation to = new TimelineOperation(RequestWrapper.get(), (TabulateData)data);
            setGraphUrl(to.getImage());
            context.put("graphimage", this.graphUrl);
            context.put("graph", to);
        }
        //A RepeatedDataPointException is thrown if you try to choose two variables and one of them are multidimensional.
        catch(Exception rdpex)
        {
            // Any exception becomes a GraphException with the translated repeated-point text. The
            // original message is not passed on.
            throw new GraphException(createRepeatedDataPointMessage(rdpex));
        }
        // Reached only on success. After a failure timeline stays true until the next chartLegwork
        // call sets it from the request.
        this.timeline = false;
    }

    /**
     * Ignores the exception it receives and returns the same translated text every time.
     */
    private String createRepeatedDataPointMessage(Exception e)
    {
        return this.translation.getString("repatedpointingraph");
    }

    /**
     * Applies only to frequency tabulations with one variable. An empty category array also counts
     * as having no valid category and throws.
     */
    private void checkForFreqOnlyMissing(TelnebexData data) throws Exception
    {
        if(data instanceof TabulateData)
        {
            TabulateData tabulate = (TabulateData) data;
            if(!tabulate.usesMeasures())
            {
                if(tabulate.getTable().getOrderOfVars().length == 1)
                {
                    boolean hasValid = false;

                    Category[] cats = tabulate.getTable().getVariable(0).getCategories();

                    for(Category item : cats)
                    {
                        TabulateCategory cat = (TabulateCategory) item;
                        if(cat.isValid())
                        {
                            hasValid = true;
                        }
                    }

                    if(!hasValid)
                    {
                        throw new Exception(this.translation.getString("onlymissinginfreq"));
                    }
                }
            }
        }
    }

    /**
     * Fits a requested chart code to the data. Null or empty codes come back unchanged. Anything
     * that is not a tabulation, and any code without a rule here, gives null.
     */
    private String checkIfValidChartType(TelnebexData data, String chartType)
    {
        if(chartType == null || chartType.length() == 0)
        {
            return chartType;
        }

        if(data instanceof TabulateData)
        {
            TabulateData tabulate = (TabulateData) data;

            // T codes are frequency charts and D codes are descriptive charts. A code of the wrong
            // family for the data gives null.
            if(tabulate.usesMeasures() && chartType.charAt(0) == 'T')
            {
                return null;
            }

            if(!tabulate.usesMeasures() && chartType.charAt(0) == 'D')
            {
                return null;
            }

            // Frequency charts come in families sized by variable count. T11, T21 and T31 cover 1,
            // 2 and 3 or more variables; T12 with T22 and T13 with T25 stop at 2; T23 with T32
            // cover 2 and 3; T24 fits only 2. A code is moved to its family member for the current
            // count.
            if(!tabulate.usesMeasures())
            {
                // For example T11 with two variables becomes T21 and with three becomes T31. With
                // zero variables no test matches, and the method falls through to null at the end.
                if("T11".equals(chartType))
                {
                    if(tabulate.getVariableCount() == 1)
                    {
                        return chartType;
                    }

                    if(tabulate.getVariableCount() == 2)
                    {
                        return "T21";
                    }

                    if(tabulate.getVariableCount() >= 3)
                    {
                        return "T31";
                    }
                }
                else if("T12".equals(chartType))
                {
                    if(tabulate.getVariableCount() == 1)
                    {
                        return chartType;
                    }

                    if(tabulate.getVariableCount() == 2)
                    {
                        return "T22";
                    }

                    if(tabulate.getVariableCount() >= 3)
                    {
                        return null;
                    }
                }
                else if("T13".equals(chartType))
                {
                    if(tabulate.getVariableCount() == 1)
                    {
                        return chartType;
                    }

                    if(tabulate.getVariableCount() == 2)
                    {
                        return "T25";
                    }

                    if(tabulate.getVariableCount() >= 3)
                    {
                        return null;
                    }
                }
                else if("T21".equals(chartType))
                {
                    if(tabulate.getVariableCount() == 1)
                    {
                        return "T11";
                    }

                    if(tabulate.getVariableCount() == 2)
                    {
                        return chartType;
                    }

                    if(tabulate.getVariableCount() >= 3)
                    {
                        return "T31";
                    }
                }
                else if("T22".equals(chartType))
                {
                    if(tabulate.getVariableCount() == 1)
                    {
                        return "T12";
                    }
                    else if(tabulate.getVariableCount() == 2)
                    {
                        return chartType;
                    }
                    else if(tabulate.getVariableCount() >= 3)
                    {
                        return null;
                    }
                }
                else if("T23".equals(chartType))
                {
                    if(tabulate.getVariableCount() == 2)
                    {
                        return chartType;
                    }
                    else if(tabulate.getVariableCount() == 3)
                    {
                        return "T32";
                    }
                    else
                    {
                        return null;
                    }
                }
                else if("T24".equals(chartType))
                {
                    if(tabulate.getVariableCount() == 2)
                    {
                        return chartType;
                    }
                    else
                    {
                        return null;
                    }
                }
                else if("T25".equals(chartType))
                {
                    if(tabulate.getVariableCount() == 1)
                    {
                        return "T13";
                    }
                    else if(tabulate.getVariableCount() == 2)
                    {
                        return chartType;
                    }
                    else if(tabulate.getVariableCount() >= 3)
                    {
                        return null;
                    }
                }
                else if("T31".equals(chartType))
                {

                    if(tabulate.getVariableCount() == 1)
                    {
                        return "T11";
                    }

                    if(tabulate.getVariableCount() == 2)
                    {
                        return "T21";
                    }

                    if(tabulate.getVariableCount() >= 3)
                    {
                        return chartType;
                    }
                }
                else if("T32".equals(chartType))
                {
                    if(tabulate.getVariableCount() == 2)
                    {
                        return "T23";
                    }
                    else if(tabulate.getVariableCount() == 3)
                    {
                        return chartType;
                    }
                    else
                    {
                        return null;
                    }
                }
            }
            else
            {
                // Descriptive codes: D21, D23, D24 and D26 fit only a single variable. D22, D25
                // and D27 turn into D31, D32 and D33 when there is more than one variable, and
                // back the other way for one variable.
                if("D21".equals(chartType) || "D23".equals(chartType) || "D24".equals(chartType) || "D26".equals(chartType))
                {
                    if(tabulate.getVariableCount() == 1)
                    {
                        return chartType;
                    }
                    else
                    {
                        return null;
                    }
                }
                else if("D22".equals(chartType))
                {
                    if(tabulate.getVariableCount() == 1)
                    {
                        return chartType;
                    }
                    else if(tabulate.getVariableCount() > 1)
                    {
                        // For example D22 asked for a two-variable descriptive table becomes D31.
                        return "D31";
                    }
                    else
                    {
                        return null;
                    }
                }
                else if("D25".equals(chartType))
                {
                    if(tabulate.getVariableCount() == 1)
                    {
                        return chartType;
                    }
                    else if(tabulate.getVariableCount() > 1)
                    {
                        return "D32";
                    }
                    else
                    {
                        return null;
                    }
                }
                else if("D27".equals(chartType))
                {
                    if(tabulate.getVariableCount() == 1)
                    {
                        return chartType;
                    }
                    else if(tabulate.getVariableCount() > 1)
                    {
                        return "D33";
                    }
                    else
                    {
                        return null;
                    }
                }
                else if("D31".equals(chartType))
                {
                    if(tabulate.getVariableCount() == 1)
                    {
                        return "D22";
                    }
                    else if(tabulate.getVariableCount() > 1)
                    {
                        return chartType;
                    }
                    else
                    {
                        return null;
                    }
                }
                else if("D32".equals(chartType))
                {
                    if(tabulate.getVariableCount() == 1)
                    {
                        return "D25";
                    }
                    else if(tabulate.getVariableCount() > 1)
                    {
                        return chartType;
                    }
                    else
                    {
                        return null;
                    }
                }
                else if("D33".equals(chartType))
                {
                    if(tabulate.getVariableCount() == 1)
                    {
                        return "D27";
                    }
                    else if(tabulate.getVariableCount() > 1)
                    {
                        return chartType;
                    }
                    else
                    {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A boundary of 0 means no stub variables, and boundary equal to boundary2 means no header
     * variables. Each case calls the matrix method that fills the empty part, so the chart gets
     * both axes.
     */
    private void reorderMatrixForGraph(TelnebexData data)
    {
        log.debug("Reordering the matrix");
        Matrix matrix = ((TabulateData) data).getTable();

        if(matrix.getBoundary() == 0)
        {
            matrix.addToStub();
        }
        else if(matrix.getBoundary() == matrix.getBoundary2())
        {
            matrix.addToHeader();
        }
    }

    /**
     * Builds the parser that renders the current data. Casts follow the analysis type, so data
     * must match it. A type above 4 or below 0 that is not a tabulation type gives null.
     */
    private TableParser getTableParser(HttpServletRequest request, int analysistype)
    {
        TableParser parser = null;
        if(analysistype < 2)
        {
            if(data instanceof FrequencyPolygonData)
            {
               parser = new FrequencyPolygonTableParser((FrequencyPolygonData)data, request);
            }
            else
            {
                TabulateData tabular = (TabulateData) this.data;
                // XMLTabulation works out which totals to show from the request, and its errors
                // are handed to the parser.
                TabulateHelper tabulation = new XMLTabulation(tabular, request, analysistype);
                boolean[] totals = ((XMLTabulation)tabulation).getTotals();
                // Getting the decimal format also sets the matrix content type or the measure
                // field, so the table shows the numbers the request asked for.
                parser = new HtmlTableParser(tabular, false, totals[0], totals[1], false, true, request, this.getDecimalFormat(tabular.getTable(), request, analysistype), true);
                parser.setErrors(tabulation.getErrors());
            }
        }
        else if(analysistype == 3)
        {
            parser = new RegressionTableParser((RegressionData) this.data, request);
        }
        else if(analysistype == 4)
        {
        	parser = new CorrelationTableParser((CorrData) this.data, request);
        }
        else if(analysistype == 2)
        {
        	parser = new ScatterPlotTableParser((ScatterPlotData) this.data, request);
        }
        return parser;
    }

    /**
     * Sets exactly one of dimensionChooser or tableMenu, chosen by the useNewMenus property. The
     * other field stays null because tidy cleared both.
     */
    private void setDimensionChooser(HttpServletRequest request, int analysistype)
    {
        boolean addtype = false;
        if(WebProperties.getInstance(false).useNewMenus())
        {
            this.dimensionChooser = new DimensionChooser(request, (TabulateData) this.data, Parameters.get());
        }
        /*
         * Old menus
         */
        else
        {
            // Only plain tabulations, type 0, ask the old menu to add a type choice.
            if(analysistype == 0)
            {
                addtype = true;
            }
            this.tableMenu = new TableMenu(request, (TabulateData) this.data, addtype, true);
        }
    }

    public final DimensionChooser getDimensionChooser()
    {
        return this.dimensionChooser;
    }

    public final TableMenu getTableMenu()
    {
        return this.tableMenu;
    }

    /**
     * Picks the number format and the matrix content or measure field from the request. It starts
     * from one decimal in the current locale.
     */
    private DecimalFormat getDecimalFormat(Matrix table, HttpServletRequest request, int analysistype)
    {
        DecimalFormat format = this.getDecimalFormatByPattern("#,##0.0");

        if(analysistype == 0)
        {
            String content = Parameters.get().getTabularContentType();
            format.applyPattern("#,##0.0");
            // Unweighted raw counts are whole numbers and get no decimals, while weighted counts
            // keep one decimal. An unknown tabcontenttype keeps one decimal and leaves the content
            // type as it was.
            if("raw".equals(content))
            {
                table.setContentType(ContentType.RAW);
                //we want decimals when weighted.
                if(!table.isWeighted())
                {
                    format.applyPattern(NO_DECIMALS_PATTERN);
                }
            }
            else if("col".equals(content))
            {
                table.setContentType(ContentType.INDEP);
            }
            else if("row".equals(content))
            {
                table.setContentType(ContentType.DEP);
            }
            else if("rowcol".equals(content))
            {
                table.setContentType(ContentType.TOTAL);
            }
            else if("seofpct".equals(content))
            {
                table.setContentType(ContentType.SEofPCT);
                format.applyPattern(DEFAULT_TWO_DECIMAL_PATTERN);
            }
        }
        else
        {
            // Measure tables take the field from measuretype. A missing or non-numeric value
            // becomes 0; measuretype=abc, for example, gives field 0.
            String type = request.getParameter("measuretype");
            int field = 0;

            //Measure field selected by the measuretype parameter.
            try
            {
                if(type != null)
                {
                    field = Integer.parseInt(type);
                }
            }
            catch(NumberFormatException e)
            {
                field = 0;
            }

            MeasureVariable measure = (MeasureVariable) table.getMeasureList().get(0);
            // Asking for the median of a measure without one falls back to field 0.
            if(field == ContentType.MEDIAN && !measure.getHasMedian())
            {
                field = 0;
            }

            // Counts show no decimals. The other statistics show two decimals.
            if(field == ContentType.N)
            {
                table.setSelectedMeasureField(ContentType.N);
                format.applyPattern(NO_DECIMALS_PATTERN);
            }
            else if(field == ContentType.SUM)
            {
                format.applyPattern(DEFAULT_TWO_DECIMAL_PATTERN);
                table.setSelectedMeasureField(ContentType.SUM);
            }
            else if(field == ContentType.MAX)
            {
                format.applyPattern(DEFAULT_TWO_DECIMAL_PATTERN);
                table.setSelectedMeasureField(ContentType.MAX);
            }
            else if(field == ContentType.MIN)
            {
                format.applyPattern(DEFAULT_TWO_DECIMAL_PATTERN);
                table.setSelectedMeasureField(ContentType.MIN);
            }
            else if(field == ContentType.MEAN)
            {
                format.applyPattern(DEFAULT_TWO_DECIMAL_PATTERN);
                table.setSelectedMeasureField(ContentType.MEAN);
            }
            else if(field == ContentType.STD_DEV)
            {
                format.applyPattern(DEFAULT_TWO_DECIMAL_PATTERN);
                table.setSelectedMeasureField(ContentType.STD_DEV);
            }
            else if(field == ContentType.MEDIAN)
            {
                format.applyPattern(DEFAULT_TWO_DECIMAL_PATTERN);
                table.setSelectedMeasureField(ContentType.MEDIAN);
            }
            else if(field == ContentType.PCT)
            {
                table.setSelectedMeasureField(ContentType.PCT);
                format.applyPattern(DEFAULT_TWO_DECIMAL_PATTERN);
            }
            else if(field == ContentType.SEofPCT)
            {
                // The standard error views are allowed only when allowPercentageView holds.
                // Otherwise the table falls back to the mean shown without decimals.
                if(this.allowPercentageView(table))
                {
                    table.setSelectedMeasureField(ContentType.SEofPCT);
                    format.applyPattern(DEFAULT_TWO_DECIMAL_PATTERN);
                }
                else
                {
                    table.setSelectedMeasureField(ContentType.MEAN);
                    format.applyPattern(NO_DECIMALS_PATTERN);
                }
            }
            else if(field == ContentType.SEofMEAN)
            {
                if(this.allowPercentageView(table))
                {
                    table.setSelectedMeasureField(ContentType.SEofMEAN);
                    format.applyPattern(DEFAULT_TWO_DECIMAL_PATTERN);
                }
                else
                {
                    table.setSelectedMeasureField(ContentType.MEAN);
                    format.applyPattern(NO_DECIMALS_PATTERN);
                }
            }

            // Set for every measure table after its field is chosen, not for type 0.
            table.setCellsNeedsSorting(true);
        }
        return format;
    }

    /**
     * Holds when the last of getAllVariables has the same code as the variable at boundary2 - 1.
     * It needs at least one variable and a boundary2 of 1 or more.
     */
    private boolean allowPercentageView(Matrix matrix)
    {
        TabulateVariable[] breaks = matrix.getAllVariables();
        TabulateVariable lastBreak = breaks[breaks.length - 1];
        int boundary2 = matrix.getBoundary2();
        return lastBreak.getCode().equals(matrix.getVariable(boundary2 - 1).getCode());
    }

    /**
     * Returns a decimal formatter for the locale and the pattern given.
     */
    private DecimalFormat getDecimalFormatByPattern(String pattern)
    {
        return HTMLUtils.getDecimalFormat(this.locale, pattern);
    }

    /**
     * Maps analysis types 0 to 4 to their analysis classes and returns null for any other type.
     * Only the correlation analysis receives the correlation method.
     */
    private XmlAnalysis getAnalysis(Study study, boolean useXml, String cases, List weights, List<Variable> variables, int analysistype, String correlationType)
    {
        XmlAnalysis analy = null;
        if(analysistype == 0)
        {
            analy = new TabulateAnalysis(study, useXml, cases, weights, variables);
        }
        else if(analysistype == 1)
        {
            analy = new DescriptiveAnalysis(study, useXml, cases, weights, variables);

        }
        else if(analysistype == 3)
        {
            analy = new RegressionAnalysis(study, useXml, cases, weights, variables);
        }
        else if(analysistype == 2)
        {
            analy = new ScatterPlotAnalysis(study, useXml, cases, weights, variables);
        }
        else if(analysistype == 4)
        {
            analy = new CorrelationAnalysis(study, useXml, cases, weights, variables, correlationType);
        }
        return analy;
    }

    /**
     * Joins the short ids of the weights parameter values with " , ". Weight ids w1 and w2 with
     * short ids A and B give "A , B". Unlike getWeights it keeps duplicates, and a failed lookup
     * throws out of setUp.
     */
    private String getWeightString(HttpServletRequest request) throws Exception
    {
        String[] weightsar = request.getParameterValues("weights");
        StringBuffer weights = new StringBuffer();
        if(weightsar != null)
        {
            for(int i = 0; i < weightsar.length; i++)
            {
                String s = weightsar[i];
                if(i > 0)
                {
                    weights.append(" , ");
                }
                weights.append(((Variable) Protocol.getDB().retrieve(s)).getShortId());
            }
        }
        return weights.toString();
    }

    /**
     * Looks up each distinct weight id once. The map only marks ids already seen. Ids that fail to
     * load are logged and left out.
     */
    private ArrayList<RDFObj> getWeights(HttpServletRequest request)
    {
        ArrayList<RDFObj> list = new ArrayList<RDFObj>();
        HashMap<String, String> used = new HashMap<String, String>();
        String[] weights = request.getParameterValues("weights");
        if(weights != null)
        {
            for(int i = 0; i < weights.length; i++)
            {
                if(!used.containsKey(weights[i]))
                {
                    used.put(weights[i], "");

                    try
                    {
                        list.add(Protocol.getDB().retrieve(weights[i]));
                    }
                    catch(Exception e)
                    {
                        log.warn(e.getStackTrace());
                    }
                }
            }
        }

        return list;
    }

    /**
     * Builds the variable list in the order the analysis expects: for regressions the dependent
     * variable first, for tabulations the measure and then stubs, headers and layers. Ids that
     * fail to load or resolve to null are skipped, so the list can be shorter than the request.
     */
    private ArrayList<Variable> getVariables(HttpServletRequest request, int analysistype, Context context) throws RegressionException
    {
        ArrayList<Variable> list = new ArrayList<Variable>();
        if(analysistype == 3)
        {
            this.getRegressionVariables(request, list, context);
        }
        else if(analysistype == 4)
        {
            this.getCorrelationVariables(request, list);
        }
        //Scatter plot
        else if(analysistype == 2)
        {
            // getRegMode defaults to corr, so a scatter plot without regMod uses the correlation
            // variables.
            String regMod = this.getRegMode(request);
        	//This is scatter plot with Correlation.
        	if("corr".equals(regMod))
        	{
        		this.getCorrelationVariables(request, list);
        	}
        	//Scatter plot with Regression
        	else
        	{
        		this.getRegressionVariables(request, list, context);
        	}
        }
        else
        {
            String measure = null;

            // Only the first valid measure value is used.
            String[] measureParameterValues = this.getValidVariables(request.getParameterValues("measure"));
            if(measureParameterValues != null)
            {
                measure = measureParameterValues[0];
            }

            String[] stubs = this.getValidVariables(request.getParameterValues("stubs"));
            String[] headers = this.getValidVariables(request.getParameterValues("headers"));
            String[] layers = this.getValidVariables(request.getParameterValues("layers"));

            if(measure != null)
            {
                try
                {
                    Variable variable = (Variable) Protocol.getDB().retrieve(measure);
                    if(variable != null)
                    {
                        list.add(variable);
                    }
                }
                catch(Exception e)
                {
                    log.error("Could not load the variable: " + measure);
                }
            }
            if(stubs != null)
            {
                for(String stub : stubs)
                {
                    try
                    {
                        Variable variable = (Variable) Protocol.getDB().retrieve(stub);
                        if(variable != null)
                        {
                            list.add(variable);
                        }
                    }
                    catch(Exception e)
                    {
                        log.error("Could not load the stub variable: " + stub);
                    }
                }
            }
            if(headers != null)
            {
                for(String header : headers)
                {
                    try
                    {
                        Variable variable = (Variable) Protocol.getDB().retrieve(header);
                        if(variable != null)
                        {
                            list.add(variable);
                        }
                    }
                    catch(Exception e)
                    {
                        log.error("Could not load the header variable: " + header);
                    }
                }
            }
            if(layers != null)
            {
                for(String layer : layers)
                {
                    try
                    {
                        Variable variable = (Variable) Protocol.getDB().retrieve(layer);
                        if(variable != null)
                        {
                            list.add(variable);
                        }
                    }
                    catch(Exception e)
                    {
                        log.error("Could not load the layer variable: " + layer);
                    }
                }
            }
        }

        return list;
    }

    /**
     * Returns regMod, or corr when the parameter is absent.
     */
    private String getRegMode(HttpServletRequest request) {
		String regMod = request.getParameter("regMod");
		
		//Sane default
		if(regMod == null) {
			regMod = "corr";
		}
		
		return regMod;
	}

	/**
	 * Adds the dependent variable and then the independents. A dependent that fails to load is
	 * only logged, which shifts the independents to the front. Giving only one side puts
	 * emptytable into the context and throws a translated RegressionException. Giving neither adds
	 * nothing.
	 */
	private void getRegressionVariables(HttpServletRequest request, ArrayList<Variable> variables, Context context) throws RegressionException
    {
        String dep = request.getParameter("dep");
        String[] indep = request.getParameterValues("indeps");

        if(dep != null)
        {
            try
            {
                variables.add((Variable) Protocol.getDB().retrieve(dep));
            }
            catch(Exception e)
            {
                log.error("Could not load the dependent variable");
            }
        }

        if(indep != null)
        {
            for(String s : indep)
            {
                try
                {
                    variables.add((Variable) Protocol.getDB().retrieve(s));
                }
                catch(Exception e)
                {
                    log.error("Could not load the independent variable: " + s);
                }
            }
        }

        // Both branches write to the context, so a non-null context is needed when only one side
        // is given.
        if(dep != null && indep == null)
        {
            context.put("emptytable", "");
            throw new RegressionException(this.translation.getString("regression_addIndep"));
        }
        else if(dep == null && indep != null)
        {
            context.put("emptytable", "");
            throw new RegressionException(this.translation.getString("regression_addDep"));
        }
    }

    /**
     * Values of c are given the study's variable prefix before validation, so prefix P and c=x
     * look up Px. Any failure is logged and stops adding, which leaves whatever was already added.
     */
    private void getCorrelationVariables(HttpServletRequest request, ArrayList<Variable> variables)
    {
        try
        {
            Study study = this.getStudy();
            String prefix = HTMLUtils.getVariablePrefix(study);
            String[] corrs = request.getParameterValues("c");
            if(corrs != null)
            {
                //the ones that are retrieved from the carts won't include the variable prefix which needs to be added here
                String[] tmpCorrs = new String[corrs.length];
                for(int i=0; i < corrs.length; i++)
                {
                    tmpCorrs[i] = prefix + corrs[i];
                }
                tmpCorrs = this.getValidVariables(tmpCorrs);
                
                for(String corr : tmpCorrs)
                {
                    try
                    {
                        variables.add((Variable) Protocol.getDB().retrieve(corr));
                    }
                    catch(Exception e)
                    {
                        log.error("Could not load variable " + corr);
                    }
                }
            }
        }
        catch(Exception e)
        {
            log.error("An exception occurred while retrieving correlation variables: " + e.getStackTrace());
        }
    }

    /**
     * Ids are in the same order as the list, which keeps them in step with how the variables were
     * requested.
     */
    private String[] getVariableIds(ArrayList<Variable> varObjs)
    {
        String[] variables = new String[varObjs.size()];
        for(int i = 0; i < varObjs.size(); i++)
        {
            Variable variable = varObjs.get(i);
            variables[i] = variable.getID().toString();
        }

        return variables;
    }

    /**
     * Regression mode wins: regMod=reg gives 3, and corr or a missing regMod gives 4. Without
     * analysistype, analysismode=regression gives 3. Otherwise the default is 0, a measure
     * parameter makes it 1, and a numeric analysistype overrides both. So
     * measure=X&analysistype=abc gives 1 with a warning, and analysistype=2 gives 2.
     */
    private int getAnalysisType(HttpServletRequest request)
    {
        String type = request.getParameter("analysistype");
        String mode = Parameters.get().getMode();

        if("regression".equals(mode))
        {
        	String regMode = this.getRegMode(request);
            if("reg".equals(regMode))
            {
                return 3;
            }
            // regMode is never null here because getRegMode supplies a default. Any other value
            // falls through to the checks below.
            if(regMode.equals("corr"))
            {
            	return 4;
            }
        }

        if(type == null)
        {
            // Use this one which is used by the chartview
            String analysisMode = request.getParameter("analysismode");
            if("regression".equals(analysisMode))
            {
                return 3;
            }
        }

        int analysistype = 0;

        String measure = request.getParameter("measure");
        if(measure != null)
        {
            analysistype = 1;
        }

        if(type != null)
        {
            try
            {
                analysistype = Integer.parseInt(type);
            }
            catch(NumberFormatException e)
            {
                log.warn("Unable to format number " + type);
            }
        }

        return analysistype;
    }

    /**
     * Puts the study looked up by its id into the context under study. A failed lookup throws out
     * of setUp.
     */
    private void createCopyright(Context context, String studyurl) throws Exception
    {
        if(studyurl != null)
        {
            Study study = (Study)Protocol.getDB().retrieve(studyurl);
            context.put("study", study);
        }
    }

    private void createWeight(HttpServletRequest request, Context context)
    {
        String weight = WeightView.getWeightText(request);
        // Blank weight text is left out of the context.
        if(weight != null && weight.trim().length() > 0)
        {
            context.put("weight", weight);
        }
    }

    private void createFilter(HttpServletRequest request, Context context)
    {
        String filter = CaseSubsetView.makeSubsetLong(request, false);
        // Blank filter text is left out of the context.
        if(filter != null && filter.trim().length() > 0)
        {
            context.put("filter", filter);
        }
    }

    /**
     * There is no link for regressions with more than one predictor. The link is
     * prefix?mode=graph&amp;analysismode=regression&amp;analysistype=2, followed by the current
     * query minus mode, analysistype, analysismode and charttype.
     */
    private void createScatterPlotLink(HttpServletRequest request, Context context)
    {
        if(this.data instanceof RegressionData && ((RegressionData) this.data).getNPredictors() > 1)
        {
            return;
        }
        StringBuffer scatter = new StringBuffer();
        scatter.append(ServletUtils.getServletUrlPrefix(request, null));

        scatter.append('?');
        scatter.append(HTMLUtils.encode("mode"));
        scatter.append('=');
        scatter.append(HTMLUtils.encode("graph"));
        scatter.append("&amp;");
        scatter.append(HTMLUtils.encode("analysismode"));
        scatter.append('=');
        scatter.append(HTMLUtils.encode("regression"));
        scatter.append("&amp;");
        scatter.append(HTMLUtils.encode("analysistype"));
        scatter.append('=');
        scatter.append(HTMLUtils.encode(Integer.toString(2)));

        String query = request.getQueryString();
        if(query != null)
        {

            String[] remove = {"mode", "analysistype", "analysismode", "charttype"};
            query = URLUtils.excludeQueryParameter(remove);
            // Adds '&' only when the kept query does not already start with one. This link uses
            // plain '&' between those parts, while the fixed parameters above use &amp;.
            if(query.charAt(0) == '&')
            {
                scatter.append(query);
            }
            else
            {
                scatter.append('&');
                scatter.append(query);
            }
        }

        // The page reads the link from scatterplot as href, img and title, and isScatterPlot marks
        // that the link exists.
        HashMap<String, String> scatterTable = new HashMap<String, String>();
        scatterTable.put("href", scatter.toString());
        scatterTable.put("img", Config.getInstance().getScatterPlotImage());
        scatterTable.put("title", "ScatterPlot");
        context.put("scatterplot", scatterTable);
        context.put("isScatterPlot", "");
    }

    /**
     * Reorders a tabulation for a timeline. The time variable goes to the last place before
     * boundary2 for measure tables and to the front for frequency tables. Afterwards only the
     * first variable stays in the stub.
     */
    private void prepareDataForTimeline(HttpServletRequest request, TelnebexData data)
    {
        String timeid = null;
        int timeindex = -1;
        Matrix matrix = ((TabulateData) data).getTable();
        for(int i = 0; i < matrix.getOrderOfVars().length; i++)
        {
            TabulateVariable var = matrix.getVariable(i);
            if(var.getType() == TabulateVariable.TIME)
            {
                // There is no break, so with several time variables the last one found is used.
                timeid = var.getCode();
            }
        }

        // The temporary boundary must be set before reorderMatrix receives the new code order.
        matrix.setBoundary(matrix.getBoundary2());

        String[] codearray = getRequestedArray(this.getValidVariables(request.getParameterValues("stubs")),
                this.getValidVariables(request.getParameterValues("headers")),
                this.getValidVariables(request.getParameterValues("layers")));

        // timeindex stays -1 when the time variable is not among the requested codes, and then
        // neither loop below moves anything.
        for(int i = 0; i < codearray.length; i++)
        {
            String s = codearray[i];
            if(s.equals(timeid))
            {
                timeindex = i;
                break;
            }
        }
        if(((TabulateData) data).usesMeasures())
        {
            // Swaps move the time variable forward one place at a time. With [A, T, B] and
            // boundary2 3, T moves once to give [A, B, T].
            for(int i = timeindex; i >= 0 && i < matrix.getBoundary2() - 1; i++)
            {
                String tmp = codearray[i];
                codearray[i] = codearray[i + 1];
                codearray[i + 1] = tmp;
            }
        }
        else
        {
            // Swaps move the time variable back to the front: [A, B, T] becomes [A, T, B] and then
            // [T, A, B].
            for(int i = timeindex; i > 0; i--)
            {
                String tmp = codearray[i];
                codearray[i] = codearray[i - 1];
                codearray[i - 1] = tmp;
            }
        }
        matrix.setBoundary(1);
        this.reorderMatrix(matrix, codearray);
        ((TabulateData) data).changed(true);
    }

    /**
     * Returns false only when the variable's root category has exactly one child.
     */
    protected boolean getIfAddAll(TabulateVariable subsetvar, Matrix table)
    {
        boolean addAll = true;
        
        if(subsetvar.getRootCategory().getChildCount() == 1)
            addAll = false;

        return addAll;
    }

    /**
     * Builds a placeholder tabulation without running an analysis, so menus and the hidden form
     * can render before any variables produce data. Non-tabulation types only get the filter and
     * weight text.
     */
    public void createEmptyTable(HttpServletRequest request, HttpServletResponse response, Context context) throws RegressionException
    {
        int analysistype = this.getAnalysisType(request);
        if(analysistype < 2)
        {
        	List<Variable> variables = this.getVariables(request, analysistype, context);
            int boundary = 0;
            int boundary2 = 1;

            // The boundary is the number of stubs and boundary2 is stubs plus headers, so 2 stubs
            // and 1 header give 2 and 3. Without headers boundary2 stays 1.
            if(this.getValidVariables(request.getParameterValues("stubs")) != null)
            {
                boundary = this.getValidVariables(request.getParameterValues("stubs")).length;
            }

            if(this.getValidVariables(request.getParameterValues("headers")) != null)
            {
                boundary2 = this.getValidVariables(request.getParameterValues("headers")).length + boundary;
            }

            int varSize = variables.size();
            int start = 0;
            
            // For descriptive tables the first variable is the measure. It is left out of the
            // matrix and becomes a default MeasureVariable below.
            if(analysistype == 1)
            {
            	varSize--;
            	start = 1;
            }
            
            Matrix matrix = new Matrix(varSize, false);


            for(int i = start; i < variables.size(); i++)
            {
                Variable variable = variables.get(i);
                try
                {
                    matrix.setVariable(createTabulateVariable(variable));
                }
                catch(Exception e)
                {
                    log.error(e.getStackTrace());
                }
            }

            // Make a default measure
            if(analysistype == 1)
            {
                MeasureVariable[] measures = new MeasureVariable[1];
                try
                {
                    measures[0] = new MeasureVariable(variables.get(0).getShortId(),
                            variables.get(0).getLabel(), 0, true, true, true,
                            true, true, true, false, false, 0 ,1);
                }
                catch(Exception e)
                {
                    log.error(e.getStackTrace());
                }
                matrix.setMeasures(measures);
            }

            this.data = new TabulateData(matrix);

            // The boundaries are set on the matrix that the new TabulateData already wraps.
            matrix.setBoundary(boundary);
            matrix.setBoundary2(boundary2);

            HiddenForm form = new HiddenForm(request, this.data);
            context.put("hiddenform", form);
            // Passes type 0, so in the old menus this placeholder table gets the type choice even
            // for descriptive requests.
            this.setDimensionChooser(request, 0);

            // Removes the spreadsheet, graph and drag-table entries, since a placeholder table has
            // nothing for them to show.
            context.remove("spreadsheeturl");
            context.remove("graphurl");
            context.remove("dragtable");
        }
        this.createFilter(request, context);
        this.createWeight(request, context);

    }

    /**
     * Makes a two-level variable: an ALL-LEVEL category on level 0 and one dummy category on level
     * 1, placed under the root. The dummy category is the variable's only shown category.
     */
    private TabulateVariable createTabulateVariable(Variable variable) throws Exception
    {
        String code = variable.getVarID();
        String label = variable.getLabel();
        TabulateVariable var = new TabulateVariable(code, label, 1);
        var.addLevel(0, this.translation.getString("ALL_LEVEL"));
        var.addCategory(new TabulateCategory("ALL-LEVEL", this.translation.getString("ALL_LEVEL"), 0.0, true), 0, this.translation.getString("ALL_LEVEL"));
        var.addLevel(1, this.translation.getString("CATEGORIES"));

        ArrayList<TabulateCategory> categories = new ArrayList<TabulateCategory>();
        TabulateCategory cat = new TabulateCategory("dummy", this.translation.getString("CATEGORIES"), 0.0, true);
        var.addCategory(cat, 1, this.translation.getString("CATEGORIES"));
        var.getRootCategory().addSubCategory(cat);

        categories.add(cat);
        var.setCategories(categories.toArray(new Category[categories.size()]));
        return var;
    }

    public final TelnebexData getData()
    {
        return this.data;
    }

    /**
     * While no data and no table info exist, it builds a fresh TableInfo from the saved request on
     * each call without caching it. Tabulation types get null there.
     */
    public final TableInfo getTableInfo()
    {
        if(this.data == null && this.tableinfo == null)
        {
            return this.addTableInfo(this.getAnalysisType(this.request), this.request);
        }
        return this.tableinfo;
    }

    public final TableParser getTableParser()
    {
        return this.parser;
    }

    public final String getXml()
    {
        return this.currentXml;
    }

    /**
     * Returns the codes of the measure, if any, and of every tabulation variable as map keys with
     * empty values. Non-tabulation data gives an empty map.
     */
    public final HashMap<String, String> getVariablesInUse()
    {
        HashMap<String, String> contains = new HashMap<String, String>();
        if(!(this.data instanceof TabulateData))
        {
            return contains;
        }
        Matrix table = ((TabulateData) this.data).getTable();

        if(((TabulateData) this.data).usesMeasures())
        {
            List<MeasureVariable> list = table.getMeasureList();
            if(list != null)
            {
                try
                {
                    MeasureVariable measureVar = list.get(0);
                    contains.put(measureVar.getCode(), "");
                }
                catch(Exception e)
                {
                    log.error(e.getStackTrace());
                }
            }
        }

        int[] order = table.getOrderOfVars();
        for(int i = 0; i < order.length; i++)
        {
            TabulateVariable current = table.getVariable(i);
            try
            {
                contains.put(current.getCode(), "");
            }
            catch(Exception e)
            {
                log.error(e.getStackTrace());
            }
        }
        return contains;
    }

    public final String getGraphUrl()
    {
        return this.graphUrl;
    }

    /**
     * Keeps only the part after the last '/' and places it under the context path's temp folder. A
     * context of /web with chart image /x/c1.png gives /web/temp/c1.png. A null or empty name
     * clears graphUrl.
     */
    private void setGraphUrl(String filename)
    {
        if(filename != null && !"".equals(filename))
        {
            this.graphUrl = this.request.getContextPath() + "/temp/" + filename.substring(filename.lastIndexOf('/') + 1);
        }
        else
        {
            this.graphUrl = null;
        }
    }

    /**
     * Never returns null: before any chart is drawn it returns a new empty list.
     */
    public final List<MultiGraphItem> getGraphs()
    {
        if(this.graphs == null)
        {
            return new ArrayList<MultiGraphItem>();
        }
        return this.graphs;
    }
    
    /**
     * Returns the cached analysis for the study, creating the session's analysis cache if it does not exist yet.
     */
    public static Analysis loadFromCache(HttpServletRequest request, Study study) throws Exception
    {
        AnalysisCache analysisCache = (AnalysisCache)request.getSession().getAttribute("analysisCache");
        if(null == analysisCache)
        {
            analysisCache = new AnalysisCache();
            request.getSession().setAttribute("analysisCache", analysisCache);
        }

        // The cache decides whether an existing instance for this study is reused. That reuse is
        // what lets checkForRerun skip unchanged analyses.
        return analysisCache.get(study);
    }
}
