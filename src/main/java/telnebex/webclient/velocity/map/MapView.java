/*
 * Base class for views that draw a tabulated dataset on a map. run stores the request, data,
 * object and servlet context, clears the per-run caches (cell hash, decimal formats, geographical
 * variable and categories), and then calls the subclass's setUp, so the helpers here are meant to
 * be used after run has started. The helpers find the first geographical variable in the table and
 * select its categories at the level chosen by MappingUtils. For each category they build a tuple
 * of codes from request "slice" parameters or defaults, then look that tuple up in a hash of the
 * table's cells. moveOtherVarsToLayers reorders the matrix so that the geographical variable comes
 * first, with time optionally second and the rest as layers; the remaining methods produce legend
 * text, locale parts and number formats.
 */
package telnebex.webclient.velocity.map;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import telnebex.api.Protocol;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Dimension;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.ContentType;
import telnebex.client.app.explorer.data.GroupingTabulateCategory;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TelnebexData;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateCell;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.SubsetRangeCalculator;
import telnebex.webclient.utils.Timer;
import telnebex.webclient.velocity.analysis.TabulateHelper;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.context.Context;

public abstract class MapView extends TabulateHelper {

    /**
     * Set in run to the full request URI, not only the servlet path.
     */
    protected String servletpath;
    /**
     * Cache from a cell's decimal count to its English-locale format; run replaces it with a new
     * table.
     */
    private Map<Integer, DecimalFormat> decimals;
    /**
     * Localized format for the largest decimal count seen in this run; null until getDecimalFormat
     * is first called.
     */
    protected DecimalFormat format;
    /**
     * -1 means no cell format has been built yet in this run.
     */
    private int maxNumberOfDecimals = -1;
    protected Log logger = LogFactory.getLog(getClass());

    /**
     * Called as the last step of run, after every request field has been set and every cache
     * cleared.
     */
    protected abstract void setUp() throws WebException;

    public abstract void tearDown();


    protected ResourceBundle translation;
    /**
     * Returned by getSubsetString when no subset range applies.
     */
    protected final String NO_SUBSET = "NA";
    protected HttpServletRequest request;
    protected Context context;
    // this is the cube or the data we want to explore
    protected TelnebexData data = null;
    protected boolean urlHasObjects;
    protected RDFObject object;
    /**
     * Cells keyed by their category codes joined with commas; hashCells fills it lazily and run
     * clears it.
     */
    private Hashtable<String, TabulateCell> cells = new Hashtable<String, TabulateCell>();
    /**
     * Cached result of getGeograhicalCategories; run resets it to null.
     */
    private List<Category> geoCats;
    protected ServletContext servletContext;
    /**
     * Cached result of getGeoGraphicalVariable; run resets it to null.
     */
    private TabulateVariable geoVariable;

    /**
     * This method assures the data-variables in the class are fetched and that
     * the setUp method is called.
     * 
     * @throws WebException
     */
    public final void run(HttpServletRequest request, TelnebexData data, boolean urlHasObjects, RDFObject object,
            ServletContext servletContext) throws WebException {
        // The fields are assigned before setUp so that the subclass can read them there.
        this.request = request;
        this.data = data;
        this.urlHasObjects = urlHasObjects;
        this.object = object;
        this.servletContext = servletContext;
        this.servletpath = request.getRequestURI();
        this.translation = WebviewTranslation.getTranslation();
        // The caches below are reset so that an instance reused for another request does not serve
        // formats, cells or categories from the earlier data.
        decimals = new Hashtable<Integer, DecimalFormat>();
        maxNumberOfDecimals = -1;
        format = null;
        cells.clear();
        geoCats = null;
        geoVariable = null;
        setUp();
    }

    /**
     * Reports 0 when no cell format has been built yet, hiding the -1 marker.
     */
    public int getNumDecimals() {
        return maxNumberOfDecimals > -1 ? maxNumberOfDecimals : 0;
    }

    /**
     * Fetches the language from the translation locale when accept-language is
     * used, otherwise the configured fallback language.
     */
    public String getLanguage(HttpServletRequest request) {
        // Uses the language of the translation locale only when accept-language is enabled;
        // otherwise, or when that language is empty, it uses the configured fallback.
        WebProperties webProperties = WebProperties.getInstance(false);
        if (webProperties.useAcceptLanguage()) {
            Locale locale = WebviewTranslation.getTranslation().getLocale();
            return locale.getLanguage().length() > 0 ? locale.getLanguage() : webProperties
                    .getDefaultFallBackLanguage();
        }
        return webProperties.getDefaultFallBackLanguage();
    }

    public String getCountry(HttpServletRequest request) {
        WebProperties webProperties = WebProperties.getInstance(false);
        if (webProperties.useAcceptLanguage()) {
            Locale locale = WebviewTranslation.getTranslation().getLocale();
            // An empty country gives null, as does a disabled accept-language setting.
            return locale.getCountry().length() > 0 ? locale.getCountry() : null;
        }
        return null;
    }

    public String getVariant(HttpServletRequest request) {
        WebProperties webProperties = WebProperties.getInstance(false);
        if (webProperties.useAcceptLanguage()) {
            Locale locale = WebviewTranslation.getTranslation().getLocale();
            // An empty variant gives null, as does a disabled accept-language setting.
            return locale.getVariant().length() > 0 ? locale.getVariant() : null;
        }
        return null;
    }

    /**
     * The range used in subset filtering.
     * 
     * @return string "NA" if no such range found. (NA == "not applicapble").
     */
    protected String getSubsetString(TabulateVariable variable, TabulateCategory cat) {
        // A leaf has no child categories to filter on, so there is no subset.
        if (cat.isLeaf()) {
            return NO_SUBSET;
        }
        // A subset only exists when the level just below the category has a map id: a category at
        // level 1 needs a map id for level 2.
        int level = variable.getCategoryLevel(cat.getCode());
        String id = variable.getMapID(level + 1);
        if (id == null || id.length() == 0) {
            return NO_SUBSET;
        }
        // The range itself is computed from the parent category by SubsetRangeCalculator.
        return SubsetRangeCalculator.calculateRangeFromParentCategory(variable, cat);
    }

    /**
     * Concatenates stubs, headers and layers in that order, treating null as empty: stubs [a],
     * headers null and layers [b, c] give [a, b, c]. When the URL carries objects, each entry is
     * an object id that is resolved to its Variable and replaced by that variable's var ID.
     */
    private String[] getRequestedArray(String[] stubs, String[] headers, String[] layers, boolean urlHasObjects) {
        if (stubs == null) {
            stubs = new String[0];
        }
        if (headers == null) {
            headers = new String[0];
        }
        if (layers == null) {
            layers = new String[0];
        }
        String[] requestedObj = new String[stubs.length + headers.length + layers.length];
        for (int i = 0; i < stubs.length; i++) {
            requestedObj[i] = stubs[i];
        }
        for (int i = 0; i < headers.length; i++) {
            requestedObj[i + stubs.length] = headers[i];
        }
        for (int i = 0; i < layers.length; i++) {
            requestedObj[i + stubs.length + headers.length] = layers[i];
        }
        if (!urlHasObjects) {
            return requestedObj;
        }
        String[] requested = new String[requestedObj.length];
        for (int i = 0; i < requestedObj.length; i++) {
            try {
                requested[i] = ((Variable) Protocol.getDB().retrieve(requestedObj[i])).getVarID();
            } catch (Exception e) {
                // If the lookup throws, the stack trace is printed and that slot of the result
                // stays null.
                e.printStackTrace();
            }
        }
        return requested;
    }

    /**
     * For each position i whose variable does not carry codearray[i], scans positions i onward for
     * the variable with that code and swaps the two entries of the order array. It then calls
     * setLayers on every variable from boundary2 onward and marks the data as changed.
     */
    private void reorderMatrix(Matrix matrix, String[] codearray, HttpServletRequest request, TelnebexData data) {
        int[] order = matrix.getOrderOfVars();
        for (int i = 0; i < order.length; i++) {
            TabulateVariable var = matrix.getVariable(i);
            if (var == null || var.getCode().equals(codearray[i])) {
                continue;
            }
            for (int j = i; j < order.length; j++) {
                TabulateVariable curvar = matrix.getVariable(j);
                if (curvar != null && curvar.getCode().equals(codearray[i])) {
                    int first = order[i];
                    int last = order[j];
                    order[i] = last;
                    order[j] = first;
                }
            }
        }
        // Positions from boundary2 to the end hold the layer variables.
        for (int i = matrix.getBoundary2(); i < order.length; i++) {
            TabulateVariable variable = matrix.getVariable(i);
            setLayers(request, variable);
        }
        ((TabulateData) data).changed();
    }

    /**
     * Codes are joined with commas in the same way as in hashCells, so {"NO", "2020"} becomes the
     * key "NO,2020".
     */
    protected TabulateCell findCell(String codes[]) {
        // The hash is filled once per run and not rebuilt later. If the table has no cells it
        // stays empty, so every call hashes again.
        if (cells.isEmpty()) {
            hashCells();
        }
        StringBuffer key = new StringBuffer();
        for (int i = 0; i < codes.length; i++) {
            if (i > 0) {
                key.append(",");
            }
            key.append(codes[i]);
        }
        // The assert only runs when assertions are enabled; otherwise an unknown key makes
        // Hashtable.get return null.
        assert cells.containsKey(key.toString());
        return cells.get(key.toString());
    }

    /**
     * Builds one comma-joined key per table cell; if two cells share a key, the one seen later
     * overwrites the earlier one.
     */
    protected void hashCells() {
        Timer timer = new Timer(log);
        timer.start();
        Matrix table = ((TabulateData) data).getTable();
        ((TabulateData) data).changed();
        List<TabulateCell> tabCells = table.getCells();
        for (Object tabCell : tabCells) {
            TabulateCell cell = (TabulateCell) tabCell;
            String[] codes = cell.getCodes();
            StringBuffer key = new StringBuffer();
            for (int j = 0; j < codes.length; j++) {
                if (j > 0) {
                    key.append(",");
                }
                key.append(codes[j]);
            }
            cells.put(key.toString(), cell);
        }
        timer.stop("to hash cells");
    }

    /**
     * Takes the first GEOGRAPHICAL variable in table order and caches it until the next run; if
     * the table has none, the result stays null and the search repeats on every call.
     */
    protected TabulateVariable getGeoGraphicalVariable() {
        if (geoVariable == null) {
            Matrix table = ((TabulateData) data).getTable();
            for (int i = 0; i < table.getOrderOfVars().length; i++) {
                if (table.getVariable(i).getType() == TabulateVariable.GEOGRAPHICAL) {
                    geoVariable = table.getVariable(i);
                    break;
                }
            }
        }
        return geoVariable;
    }

    /**
     * Find tabulatecell that correspond to the catégories
     * 
     * @return list of tabulate cell in order of the categories. All cells might
     *         not be there.
     */
    protected List<TabulateCell> getCells() throws WebException {
        // Returns one cell per geographical category, in the same order; the codes of the other
        // variables come from getCodes with no extra variable. findCell can add null where no cell
        // matches.
        List<Category> geoCats = getGeograhicalCategories();
        List<TabulateCell> cells = new LinkedList<TabulateCell>();
        for (Object geoCat : geoCats) {
            TabulateCategory category = (TabulateCategory) geoCat;
            String[] codes = getCodes(category, null, null);
            cells.add(findCell(codes));
        }
        assert geoCats.size() == cells.size();
        return cells;
    }

    /**
     * The cache is reused only when it is non-empty, so an empty result is rebuilt on every call.
     */
    protected List<Category> getGeograhicalCategories() throws WebException {
        if (geoCats != null && geoCats.size() > 0) {
            return geoCats;
        }
        TabulateVariable variable = getGeoGraphicalVariable();
        geoCats = new LinkedList<Category>();
        // getMapLevel throws WebException when neither the request nor the variable gives a level.
        int mapLevel = MappingUtils.getMapLevel(getGeoGraphicalVariable());
        for (int i = 0; i < variable.getCategories().length; i++) {
            TabulateCategory category = (TabulateCategory) variable.getCategories()[i];
            // Grouping categories, hidden categories and categories not at the map level are all
            // left out.
            if (category instanceof GroupingTabulateCategory) {
                continue;
            }
            if (!category.getIsShowing()) {
                continue;
            }
            if (variable.getCategoryLevel(category.getCode()) != mapLevel) {
                continue;
            }
            geoCats.add(category);
        }
        return geoCats;
    }

    protected List<TabulateCategory> getAlphaSortedGeographicalCategories() throws WebException {
        // Equal labels give -1 instead of 0, so categories that share a label are all kept in the
        // TreeSet rather than dropped as duplicates; their order among themselves is not fixed by
        // the label.
        Comparator<TabulateCategory> comp = new Comparator<TabulateCategory>() {

            public int compare(TabulateCategory cat1, TabulateCategory cat2) {
                if (cat1.getLabel().equals(cat2.getLabel())) {
                    return -1;
                }
                // String.compareTo compares character values, so uppercase sorts before lowercase:
                // "Zeta" comes before "alpha".
                return cat1.getLabel().compareTo(cat2.getLabel());
            }
        };
        List<Category> list = getGeograhicalCategories();
        TreeSet<TabulateCategory> sortedcats = new TreeSet<TabulateCategory>(comp);
        for (Object aList : list) {
            TabulateCategory category = (TabulateCategory) aList;
            sortedcats.add(category);
        }
        List<TabulateCategory> result = new ArrayList<TabulateCategory>(sortedcats.size());
        for (TabulateCategory sortedcat : sortedcats) {
            result.add(sortedcat);
        }
        return result;
    }

    /**
     * Maps each geographical category code to its cells.
     * 
     * @throws WebException
     */
    public Hashtable<String, TabulateCell[]> getHashedCells() throws WebException {
        // When boundary2 is 2, each geographical code maps to an array holding one cell per
        // category of the other vertical variable, in that variable's category order. Otherwise
        // each code maps to a one-element array.
        List<Category> cats = getGeograhicalCategories();
        Hashtable<String, TabulateCell[]> values = new Hashtable<String, TabulateCell[]>();
        Matrix table = ((TabulateData) data).getTable();
        if (table.getBoundary2() == 2) {
            TabulateVariable secondVariable = getGeoOpositeVariable();
            Category[] categories = secondVariable.getCategories();
            for (Object cat : cats) {
                TabulateCategory tabulateCategory = (TabulateCategory) cat;
                List<TabulateCell> cells = new Vector<TabulateCell>(categories.length);
                for (Category categorie : categories) {
                    TabulateCategory category = (TabulateCategory) categorie;
                    cells.add(findCell(getCodes(tabulateCategory, secondVariable, category)));
                }
                values.put(tabulateCategory.getCode(), cells.toArray(new TabulateCell[0]));
            }
        } else {
            List<TabulateCell> cells = getCells();
            // Relies on getCells returning its cells in the order of cats, since both are built
            // from the same category list.
            for (int i = 0; i < cells.size(); i++) {
                values.put(((TabulateCategory) cats.get(i)).getCode(), new TabulateCell[]{cells.get(i)});
            }
        }
        return values;
    }

    /*
     * Returns a cached format for the cell's number of decimals and keeps the
     * localized format for the highest number of decimals seen.
     */
    protected DecimalFormat getDecimalFormat(TabulateCell cell) {
        int number = cell.getNumDecimals();
        if (decimals.containsKey(number)) {
            return decimals.get(number);
        }
        StringBuilder s = new StringBuilder("###0");
        for (int i = 0; i < number; i++) {
            if (i == 0) {
                s.append(".");
            }
            s.append("0");
        }
        DecimalFormat decimalFormat = getDecimalFormatByPattern(s.toString(), false);
        decimals.put(number, decimalFormat);
        // Because the maximum starts at -1, the first call in a run always sets the localized
        // format, even for 0 decimals.
        if (number > maxNumberOfDecimals) {
            format = getDecimalFormatByPattern(s.toString(), true);
            maxNumberOfDecimals = number;
        }
        return decimalFormat;
    }

    /**
     * A localized format uses the request translation's locale; otherwise English is used, whose
     * decimal separator is a period.
     */
    private DecimalFormat getDecimalFormatByPattern(String pattern, boolean localized) {
        return HTMLUtils.getDecimalFormat(
                (localized ? Parameters.get().getTranslation().getLocale() : Locale.ENGLISH), pattern);
    }

    /**
     * Only defined when exactly two variables are vertical: it returns whichever of positions 0
     * and 1 is not the geographical one, or null if neither qualifies.
     */
    protected TabulateVariable getGeoOpositeVariable() {
        Matrix table = ((TabulateData) data).getTable();
        if (table.getBoundary2() != 2) {
            return null;
        }
        TabulateVariable geo = getGeoGraphicalVariable();
        for (int i = 0; i < 2; i++) {
            if (!table.getVariable(i).getCode().equals(geo.getCode())) {
                return table.getVariable(i);
            }
        }
        return null;
    }

    /**
     * Produces one code per variable in the order of getAllVariables. The geographical variable
     * gets geoCat's code and the variable `other` gets addCategory's code. Every other variable
     * takes its code from the request parameter named after the variable's code plus "slice".
     */
    protected String[] getCodes(TabulateCategory geoCat, TabulateVariable other, TabulateCategory addCategory) {
        TabulateData tabular = (TabulateData) data;
        String[] codes = new String[tabular.getOrderOfVariables().length];
        TabulateVariable[] variables = tabular.getTable().getAllVariables();
        for (int i = 0; i < variables.length; i++) {
            TabulateVariable variable = variables[i];
            String code;
            if (variable.getType() == TabulateVariable.GEOGRAPHICAL) {
                code = geoCat.getCode();
            } else if (other != null && addCategory != null && other.getCode().equals(variable.getCode())) {
                code = addCategory.getCode();
            } else {
                code = request.getParameter(variable.getCode() + "slice");
            }
            // Without a code, the first category is used, or the last one for a TIME variable. For
            // example, variable "V12" with no "V12slice" parameter and not of type time gets its
            // first category's code.
            if (code == null) {
                int index = 0;
                if (variable.getType() == TabulateVariable.TIME) {
                    index = variable.getCategories().length - 1; // Use latest time
                }
                code = variable.getCategories()[index].getCode();
            }
            codes[i] = code;
        }
        return codes;
    }

    /**
     * Overwrites some of the settings in the tabular object to remove vertical
     * non-geograhical vars.
     * 
     * @throws WebException
     */
    protected void moveOtherVarsToLayers() throws WebException {
        // Finds the codes of the geographical and time variables; if a type occurs more than once,
        // the last one found is used. A missing geographical variable is an error.
        String geoid = null;
        String timeid = null;
        Matrix matrix = ((TabulateData) data).getTable();
        TabulateVariable[] vars = matrix.getAllVariables();
        for (TabulateVariable var : vars) {
            if (var.getType() == TabulateVariable.GEOGRAPHICAL) {
                geoid = var.getCode();
            } else if (var.getType() == TabulateVariable.TIME) {
                timeid = var.getCode();
            }
        }
        if (geoid == null) {
            throw new WebException("This cube has no geographical dimension");
        }
        // sort the selected vars with the geographical variable first
        String[] codearray = getRequestedArray(request.getParameterValues("stubs"),
                request.getParameterValues("headers"), request.getParameterValues("layers"), urlHasObjects);
        int geoindex = -1;
        for (int i = 0; i < codearray.length; i++) {
            if (codearray[i].equals(geoid)) {
                geoindex = i;
                break;
            }
        }
        if (geoindex < 0) {
            throw new WebException("Could not find the geographical code in the variable array");
        }
        // Bubbles the geographical code to the front while keeping the order of the others: [a, b,
        // G, c] becomes [a, G, b, c] and then [G, a, b, c].
        if (geoindex > 0) {
            for (int i = geoindex; i > 0; i--) {
                String tmp = codearray[i];
                codearray[i] = codearray[i - 1];
                codearray[i - 1] = tmp;
            }
        }
        if (!codearray[0].equals(geoid)) {
            throw new WebException("The sorting failed. The geographical variable is not at the first index.");
        }
        // A boundary of 1 means that only the geographical variable stays vertical.
        int boundaries = 1;
        // When a subclass keeps time, the time code is swapped into index 1 and the boundary
        // becomes 2; if the time code is not in the requested array, the boundary stays 1.
        if (!moveTimeToLayers() && timeid != null) {
            int timeIndex = -1;
            for (int i = 0; i < codearray.length; i++) {
                if (codearray[i].equals(timeid)) {
                    timeIndex = i;
                    break;
                }
            }
            if (timeIndex > 1) {
                String temp = codearray[timeIndex];
                codearray[timeIndex] = codearray[1];
                codearray[1] = temp;
            }
            boundaries = timeIndex > 0 ? 2 : 1;
        }
        // Both boundaries get the same value, so reorderMatrix treats every variable after the
        // vertical ones as a layer.
        matrix.setBoundary(boundaries);
        matrix.setBoundary2(boundaries);
        reorderMatrix(matrix, codearray, request, data);
        ((TabulateData) data).changed();

    }

    /**
     * By default time becomes a layer like every other non-geographical variable; subclasses that
     * return false keep it as the second vertical variable.
     */
    protected boolean moveTimeToLayers() {
        return true;
    }

    /**
     * The name of the mapfile for the current land variable.
     */
    protected String getMapName() {
        // Gives the map id at the current map level; if getMapLevel throws, the error is logged
        // and null is returned.
        TabulateVariable variable = getGeoGraphicalVariable();
        String mapId = null;
        try {
            mapId = variable.getMapID(MappingUtils.getMapLevel(variable));
        } catch (WebException e) {
            logger.error(e, e);
        }
        return mapId;
    }

    /*
     * Indicates if this maps use filtering.
     */
    public boolean runInSubset(HttpServletRequest request) {
        // By default no subset filtering is applied.
        return false;
    }

    /**
     * Are we exploring a cube or a subcollection.
     * 
     * @return true if the explorer is on a cube without stddev measures, false
     *         otherwise.
     */
    public boolean getIsCube() {
        // The data must be TabulateData that uses measures, and the first measure in the list must
        // have no standard deviation.
        if (data == null) {
            return false;
        }
        if (!(data instanceof TabulateData)) {
            return false;
        }
        if (!((TabulateData) data).usesMeasures()) {
            return false;
        }
        if (((MeasureVariable) ((TabulateData) data).getTable().getMeasureList().get(0)).getHasStdDev()) {
            return false;
        }
        return true;
    }

    /**
     * @return the cube id or null.
     */
    public String getCubeID() {
        // When getIsCube is true, the explored object is cast to Cube.
        if (!getIsCube()) {
            return null;
        }
        if (object == null) {
            return null;
        }
        return ((Cube) object).getID().toString();
    }

    /**
     * Get a readably header describing the measure and percentage (where
     * relevant).
     */
    public String getLegendHeader() {
        // Tries the sources in order and returns null if none yields text. First come the
        // selected-category labels of measure-dimension variables placed at boundary2 or after,
        // joined by ", " (for example "A, B"). Next comes the translated text for the content
        // type, or "tab.percentVal" when there is no measure list. Last comes the label of the
        // "measure" parameter.
        if (data != null) {
            StringBuffer sb = new StringBuffer();
            boolean first = true;
            Matrix td = ((TabulateData) data).getTable();
            for (int i = 0; i < td.getOrderOfVars().length; i++) {
                if (i < td.getBoundary2()) {
                    continue;
                }
                TabulateVariable variable = td.getVariable(i);
                if (variable instanceof MeasureDimensionVariable) {
                    TabulateCategory category = (TabulateCategory) variable.getCategory(variable.getSelectedCategory());
                    if (!first) {
                        sb.append(", ");
                    }
                    sb.append(category.getLabel());
                    first = false;
                }
            }
            if (sb.length() == 0) {
                if (td.getMeasureList() != null) {
                    String type = null;
                    // Only the content types listed here have a legend text; any other value
                    // leaves the buffer empty.
                    switch (td.getContentType()) {
                        case 0:
                            type = translation.getString("tab.raw");
                            break;
                        case 1:
                            type = translation.getString("tab.row");
                            break;
                        case 2:
                            type = translation.getString("tab.col");
                            break;
                        case 3:
                            type = translation.getString("tab.rowcol");
                            break;
                        case 19:
                            type = translation.getString("tab.pctSe");
                            break;
                    }
                    if (type != null) {
                        sb.append(type);
                    }
                }
                else {
                    sb.append(translation.getString("tab.percentVal"));
                }
            }
            // Reached with an empty buffer only when a measure list exists and its content type
            // matched no case.
            if (sb.length() == 0) {
                getMeasureVariableForLegend(sb);
            }
            return (sb.length() == 0 ? null : sb.toString());
        }
        return null;
    }

    private void getMeasureVariableForLegend(StringBuffer buffer) {
        // Appends nothing when the "measure" parameter is absent or the database lookup throws.
        String measure = request.getParameter("measure");
        if (measure != null) {
            try {
                Variable measureVar = (Variable) Protocol.getDB().retrieve(measure);
                buffer.append(measureVar.getLabel());
                addSelectedMeasureField(buffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void addSelectedMeasureField(StringBuffer b) {
        Matrix table = ((TabulateData) data).getTable();
        // Appends ", " and then the translated name of the selected measure field.
        int field = table.getSelectedMeasureField();
        b.append(", ");
        switch (field) {
            case ContentType.MEAN:
                b.append(translation.getString("meas.avg"));
                break;
            case ContentType.MIN:
                b.append(translation.getString("meas.min"));
                break;
            case ContentType.MAX:
                b.append(translation.getString("meas.max"));
                break;
            case ContentType.SUM:
                b.append(translation.getString("meas.sum"));
                break;
            case ContentType.N:
                b.append(translation.getString("meas.count"));
                break;
            case ContentType.STD_DEV:
                b.append(translation.getString("meas.stdev"));
                break;
            case ContentType.VALUE:
                b.append(translation.getString("meas.value"));
        }

    }

    /**
     * @return the variable to use for the fetching categories description.
     */
    public Variable getVariable() {
        // Without a geographical variable or a study, the result is null.
        TabulateVariable variable = getGeoGraphicalVariable();
        if (variable == null) {
            return null;
        }
        Study study = getStudy();
        if (study == null) {
            return null;
        }
        String code;
        // here check if it's a cube:
        if (!getIsCube()) {
            // For non-cube data, the Variable is retrieved from the database under the study's
            // variable prefix followed by the code.
            code = variable.getCode();
            assert code.startsWith("V");
            try {
                return (Variable) Protocol.getDB().retrieve(getVariableUrl(study, code));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else { // return the cube's.
            // For a cube, it returns the variable of the first dimension whose variable name
            // equals the geographical code, or null if none matches.
            code = variable.getCode();
            assert object instanceof Cube;
            try {
                List dimensions = ((Cube) object).getDimensions();
                for (int i = 0; i < dimensions.size(); i++) {
                    Dimension dimension = (Dimension) dimensions.get(i);
                    if (dimension.getVariable().getName().equals(code)) {
                        return dimension.getVariable();
                    }
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    private String getVariableUrl(Study study, String code) {
        StringBuffer prefix = new StringBuffer(HTMLUtils.getVariablePrefix(study));
        prefix.append(code);
        return prefix.toString();
    }

    private Study getStudy() {
        // The study comes from the per-request Parameters.
        return Parameters.get().getStudy();
    }

    /**
     * Returns the codes of the vertical variables, positions 0 to boundary2 - 1, or null when the
     * data is not TabulateData.
     */
    protected String[] getVarCodes() {
        if (data == null) {
            return null;
        }
        if (!(data instanceof TabulateData)) {
            return null;
        }
        Matrix table = ((TabulateData) data).getTable();
        String vars[] = new String[table.getBoundary2()];
        for (int i = 0; i < vars.length; i++) {
            vars[i] = table.getVariable(i).getCode();
        }
        return vars;
    }

    /**
     * @return all the categories of the geographical variable (all levels),
     *         keyed by code.
     */
    protected Hashtable<String, TabulateCategory> getGeographicalCategoriesHash() {
        // Unlike getGeograhicalCategories, this keeps every category, grouping and hidden ones
        // included, at all levels; it is rebuilt on each call.
        TabulateVariable variable = getGeoGraphicalVariable();
        Hashtable<String, TabulateCategory> geoCats = new Hashtable<String, TabulateCategory>();
        Category[] categories = variable.getCategories();
        for (int i = 0; i < variable.getCategories().length; i++) {
            TabulateCategory category = (TabulateCategory) categories[i];
            geoCats.put(category.getCode(), category);
        }
        return geoCats;
    }

    /**
     * Defaults that subclasses may override.
     */
    public boolean getIfRemoveMenues() {
        return false;
    }

    public boolean isSvgPrint() {
        return false;
    }

    public void preferSVG() {
    }
}
