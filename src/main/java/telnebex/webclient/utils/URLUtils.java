/*
 * Builds query strings and parameter maps for the web client from the HTTP request bound to the
 * current thread by Request.get(). getNameValuePairs either copies the request parameters or
 * rebuilds the table layout from a Matrix: stub, header and layer codes, subset ranges, layer
 * slices and the measure. The excludeQueryParameter family copies the request map, may add
 * hidden-form defaults, drops a fixed set of control names and the caller's excludes, rewrites
 * case-subset slots when a derived variable is deleted, and serialises the result with
 * getStringOfMap. The remaining static helpers build server URLs, filenames, language lists and
 * code or URL encodings.
 */
package telnebex.webclient.utils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.Protocol;
import telnebex.api.Server;
import telnebex.api.common.ServerHome;
import telnebex.api.faster.Study;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TelnebexData;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.Config;
import telnebex.webclient.cube.CubeCache;
import telnebex.webclient.cube.CubeOperation;
import telnebex.webclient.cube.data.CubeData;
import telnebex.webclient.velocity.cube.HiddenForm;
import telnebex.webclient.velocity.servlet.Parameters;
import telnebex.webclient.velocity.servlet.Request;

import org.apache.log4j.Logger;

/**
 * Utility class for working with urls
 */
public class URLUtils {

    /**
     * Compared against the dimension argument of addVariable; only the "layers" dimension gets
     * per-variable slice entries.
     */
    private static final String LAYER = "layers";
    /**
     * Charset passed to URLEncoder and URLDecoder in encode and decode.
     */
    public static final String encoding = "UTF-8";

    /**
     * HTML-escaped ampersand, used between pairs when encodeAmps is true and always inside the
     * case-subset fragment built by createCaseSubsetString.
     */
    public static final String urlSep = "&amp;";
    public static final String nameValueSep = "=";

    private static final Logger LOG = Logger.getLogger(URLUtils.class);

    /**
     * Returns parameter name to value arrays describing the current table view, taken either from
     * the request as it stands or rebuilt from the matrix layout.
     */
    public static Map<String, String[]> getNameValuePairs(Matrix matrix) {
        HttpServletRequest request = Request.get();
        Map<String, String[]> reqmap = request.getParameterMap();
        Map<String, String[]> pairs = new HashMap<String, String[]>();
        // The request is reused only when "headers" is present and the chained header, stub and
        // layer tests all pass. firstValue returns null for a missing key, and null counts as not
        // empty. Example: headers=A with no stubs or layers passes every test and takes the copy
        // branch, while a request without headers always rebuilds from the matrix.
        if (!(
                (reqmap.containsKey("headers") && (!"".equals(firstValue(reqmap, "headers")) || reqmap.containsKey("stubs")) && (!"".equals(firstValue(reqmap,
                        "stubs")) || reqmap.containsKey("layers")) && !"".equals(firstValue(reqmap, "layers")))
        )) {

            // Initial capacities follow the matrix boundaries: positions below getBoundary are
            // stubs, positions up to getBoundary2 are headers, and the rest are layers.
            List<TabulateVariable> stubs = new ArrayList(matrix.getBoundary());
            List<TabulateVariable> headers = new ArrayList(matrix.getBoundary2() - matrix.getBoundary());
            List<TabulateVariable> layers = new ArrayList(matrix.getAllVariables().length - matrix.getBoundary2());

            distributeVariables(matrix, stubs, headers, layers);

            // Only checked when assertions are enabled; it requires distributeVariables to have
            // put every position at or past getBoundary2 into layers.
            assert matrix.getAllVariables().length - matrix.getBoundary2() == layers.size();

            // Pass-through parameters go in first; the layout and measure entries are then added
            // by the calls below.
            addOtherNameValuePair(request, pairs);

            addVariable(stubs, pairs, "stubs");
            addVariable(headers, pairs, "headers");
            addVariable(layers, pairs, "layers");
            addMeasureVariable(matrix, pairs);
        } else {

            // Copies every request parameter except onaccess and timestamp, keeping all values of
            // each name.
            Enumeration enumeration = request.getParameterNames();
            while (enumeration.hasMoreElements()) {
                String parameter = (String) enumeration.nextElement();
                if (!"onaccess".equals(parameter)
                        && !"timestamp".equals(parameter)) {
                    String[] urlParams = request.getParameterValues(parameter);
                    pairs.put(parameter, urlParams);
                }
            }

            // subseton names a variable code; that variable's own parameter is replaced by a
            // computed "<code>subset" range, and subseton is dropped.
            if (pairs.containsKey("subseton")){
                String variableCode = pairs.get("subseton")[0];
                TabulateVariable[] vars = matrix.getAllVariables();
                TabulateVariable subsetVar = null;

                // There is no break, so when several variables share the code the last one wins;
                // with no match the pairs stay unchanged.
                for(TabulateVariable var : vars){
                    if (var.getCode().equals(variableCode)) {
                        subsetVar = var;
                    }
                }

                if (null != subsetVar) {
                    pairs.put(variableCode + "subset", new String[]{SubsetRangeCalculator.calculateRange(subsetVar)});
                    pairs.remove("subseton");
                    pairs.remove(variableCode);
                }
            }
        }
        return pairs;
    }

    /**
     * Returns null both for a missing key and for an empty value array.
     */
    private static String firstValue(Map<String, String[]> map, String key) {
        String[] values = map.get(key);
        return values != null && values.length > 0 ? values[0] : null;
    }

    /**
     * Copies request parameters into pairs except layout, measure, subset, slice, mail and control
     * names. Names ending in "subset" or "slice" are skipped because addVariable regenerates them;
     * any existing key in pairs is overwritten.
     */
    public static void addOtherNameValuePair(HttpServletRequest request, Map<String, String[]> pairs) {
        Enumeration enumeration = request.getParameterNames();
        while (enumeration.hasMoreElements()) {
            String parameter = (String) enumeration.nextElement();
            if (!"reset".equals(parameter) && !"measuretype".equals(parameter) && !"measure".equals(parameter) && !"stubs".equals(parameter) && !"headers".equals(parameter) && !"layers".equals(parameter) && !parameter.endsWith(
                    "subset") && !parameter.endsWith("slice") && !"subsetmode".equals(parameter) && !"onaccess".equals(parameter
            ) && !"timestamp".equals(
                    parameter) && !"showEmail".equals(parameter) && !"sobject".equals(parameter) && !"email".equals(parameter)
                    && !"unsubscribe".equals(parameter) && !"subscribe".equals(parameter) && !"unsubscribeall"
                    .equals(parameter) && !"visibleLayer".equals(parameter)) {
                String[] urlParams = request.getParameterValues(parameter);
                pairs.put(parameter, urlParams);
            }
        }

    }

    private static String getStudyUrl() throws Exception {

        StringBuffer buffer = new StringBuffer();
        try {
            Study study = Parameters.get().getStudy();
            URL url = new URL(study.getID().toString());
            buffer.append(url.getProtocol());
            buffer.append("://");
            buffer.append(url.getHost());
            // getPort is -1 when the ID names no explicit port, so the default port is left out.
            if (url.getPort() != -1) {
                buffer.append(":");
                buffer.append(url.getPort());
            }
            buffer.append("/obj/fVariable/");
            buffer.append(study.getShortId());
        } catch (MalformedURLException e) {
            // A malformed ID is thrown before anything is appended, so the method then returns an
            // empty string.
            LOG.error(e.getStackTrace());
        }
        return buffer.toString();
    }

    /**
     * Writes the selected measure as "measure" and its selected field index as "measuretype". Cube
     * matrices use the bare measure code; other matrices use the study URL plus "_" plus the code.
     */
    private static void addMeasureVariable(Matrix matrix, Map<String, String[]> pairs) {
        List<MeasureVariable> measures = matrix.getMeasureList();
        if (measures != null) {
            MeasureVariable measure = measures.get(matrix.getSelectedMeasure());
            if (measure != null) {
                if (matrix.isCube()) {
                    pairs.put("measure", new String[]{measure.getCode()});
                } else {

                    try {
                        String[] measure_url = new String[]{getStudyUrl() + "_" + measure.getCode()};
                        pairs.put("measure", measure_url);
                    } catch (Exception e) {
                        // If building the study URL fails, "measure" is not written, but
                        // "measuretype" below still is.
                        LOG.error(e.getStackTrace());
                    }
                }
                pairs.put("measuretype", new String[]{Integer.toString(matrix.getSelectedMeasureField())});
            }
        }
    }

    /**
     * For each variable, writes "<code>subset" with its range and records its code in order; the
     * dimension key is written only when the list is non-empty. Example: headers [A, B] gives
     * headers=[A, B], Asubset and Bsubset.
     */
    private static void addVariable(List<TabulateVariable> variables, Map<String, String[]> pairs, String dimension) {
        String[] stubCodes = new String[variables.size()];
        int counter = 0;

        for (TabulateVariable variable : variables) {
            stubCodes[counter] = variable.getCode();

            // Ranges of alphanumeric variables are HTML-escaped before storing; numeric ones are
            // stored as calculated.
            if (variable.isAlphaNumeric()) {
                pairs.put(
                    variable.getCode() + "subset",
                    new String[]{HTMLUtils.escapeHtml(SubsetRangeCalculator.calculateRange(variable))}
                );
            } else {
                pairs.put(variable.getCode() + "subset", new String[]{SubsetRangeCalculator.calculateRange(variable)});
            }

            if (dimension.equals(LAYER)) {
                // Layer variables also carry the code of their currently selected category as
                // "<code>slice".
                pairs.put(variable.getCode() + "slice", new String[]{variable.getCategory(variable.getSelectedCategory()).getCode()});
            }
            counter++;
        }

        if (stubCodes.length > 0) {
            pairs.put(dimension, stubCodes);
        }
    }

    /**
     * Splits variables by position i using the two boundaries. Example: boundary 1, boundary2 3
     * and four positions give stubs [v0], headers [v1, v2] and layers [v3]. The loop length comes
     * from getOrderOfVars, but each variable is fetched by position.
     */
    private static void distributeVariables(Matrix matrix, List<TabulateVariable> stubs, List<TabulateVariable> headers, List<TabulateVariable> layers) {
        int[] order = matrix.getOrderOfVars();
        for (int i = 0; i < order.length; i++) {

            TabulateVariable var = matrix.getVariable(i);
            if (i < matrix.getBoundary()) {
                stubs.add(var);
            } else if (i < matrix.getBoundary2()) {
                headers.add(var);
            } else {
                layers.add(var);
            }
        }
    }

    /**
     * URL-encodes names and values and joins pairs with "&amp;".
     */
    public static String excludeQueryParameter(String excludes[]) {
        return excludeQueryParameterEscapeAmps(excludes);
    }

    public static String excludeQueryParameterEscapeAmps(String excludes[]) {
        return excludeQueryParameter(excludes, true, true);
    }

    /**
     * URL-encodes but joins pairs with a plain "&", including inside the case-subset fragment.
     */
    public static String excludeQueryParameterDontEscapeAmps(String excludes[]) {
        return excludeQueryParameter(excludes, true, false);
    }

    /**
     * Core of the exclude methods: it mutates the given map (subset replacement, study host
     * resolution) and returns its serialised form plus any rebuilt case-subset fragment.
     */
    private static String excludeQueryParameterWithCompleteParameter(
        String excludes[],
        boolean urlEncode,
        boolean encodeAmps,
        Map<String, String[]> map
    ) {

        HttpServletRequest request = Request.get();
        // optionally remove parameter names or values
        Map<String, String> remove = new HashMap<String, String>();
        Map<String, String> removeValues = new HashMap<String, String>();
        for (String exclude : excludes) {
            remove.put(exclude, "");
        }
        // Adds the fixed control and mail parameter names to the caller's excludes.
        markParameterNamesForRemoval(remove);

        // Also fills removeValues with the derived variable being deleted, so getStringOfMap drops
        // that value under every name even when this returns false.
        boolean caseSubsetUpdate = checkIfDerivedVariableIsRemoved(request, removeValues);
        String subset = "";
        if (caseSubsetUpdate) {
            // All five case-subset slots and count are removed from the map output and re-emitted,
            // renumbered, by createCaseSubsetString.
            removeCaseSubsetNames(remove);
            subset = createCaseSubsetString(request, removeValues);
            if (!encodeAmps) {
                // The fragment is built with "&amp;" and starts with a separator, so it is
                // converted here to match plain-ampersand output.
                subset = subset.replace(urlSep, "&");
            }
        }

        // Same subseton replacement as getNameValuePairs, but skipped when subsetmode is present;
        // the variable is looked up in the cached cube named by the first "cube" value.
        if ( map.containsKey("subseton") && !map.containsKey("subsetmode")){
            String variableCode = map.get("subseton")[0];
            TabulateVariable[] vars = null;
            TabulateVariable subsetVar = null;
            CubeCache cc = CubeOperation.getCubeCache(request);

            if (null != cc){
                String[] cubes = (String[]) map.get("cube");
                if (null != cubes && cubes.length>0){
                    CubeData cubeData = (CubeData) cc.get(cubes[0]);
                    Matrix matrix = cubeData.getData().getTable();
                    vars = matrix.getAllVariables();
                }
            }

            if (null != vars){
                for(TabulateVariable var : vars){
                    if (var.getCode().equals(variableCode))subsetVar = var;
                }
            }

            if (null != subsetVar) {
                map.put(variableCode+"subset",new String[]{SubsetRangeCalculator.calculateRange(subsetVar)});
                map.remove("subseton");
                map.remove(variableCode);
            }
        }

        // Only the first study value is kept, and it is replaced by the result of
        // HTMLUtils.getIPAdressFromHostName.
        String[] studies = (String[]) map.get("study");
        if (studies != null && studies.length > 0) {
            map.put("study", new String[]{HTMLUtils.getIPAdressFromHostName(studies[0])});
        }
        return getStringOfMap(map, remove, removeValues, urlEncode, encodeAmps) + subset;
    }

    /**
     * Like excludeQueryParameter, but for TabulateData the hidden-form defaults fill in names the
     * request lacks; request values take precedence.
     */
    public static String excludeQueryParameterWithDefaultCubeData(String excludes[], boolean urlEncode,boolean encodeAmps, TelnebexData data) {

        HttpServletRequest request = Request.get();
        if (request == null) {
            throw new IllegalStateException("No HttpServletRequest bound to this thread");
        } else {
            // A copy of the request map, so the puts and removes made later do not touch the
            // request's own map.
            Map<String, String[]> map = new HashMap<String, String[]>(
                request.getParameterMap());

            if (data instanceof TabulateData){
               extractDataFromHiddenFormAndAddToMapObjectInInputParameter(data, request, map);
            }
            return excludeQueryParameterWithCompleteParameter(excludes, urlEncode,
                encodeAmps, map);
        }

    }

    /**
     * Adds only names absent from the map, so existing request parameters are never replaced by
     * defaults.
     */
    private static void extractDataFromHiddenFormAndAddToMapObjectInInputParameter(TelnebexData data, HttpServletRequest request, Map<String, String[]> map) {
        Map<String, String[]> defaultParameters = getDefaultParametersFromForm(data, request);
        for (String key : defaultParameters.keySet()){
           if (!map.containsKey(key)) {
               map.put(key, defaultParameters.get(key));
           }
        }
    }

    /**
     * Returns an empty map when data is null; otherwise the hidden form's name/value rows, grouped
     * by name.
     */
    private static Map<String, String[]> getDefaultParametersFromForm(TelnebexData data, HttpServletRequest request) {
        HiddenForm form = new HiddenForm(request, data);
        if (form!=null && data!=null){
            List<Map<String, String>> defaultparameters = form.getForm();
            return flattenDefaultParameters(defaultparameters);
        }
        return new HashMap();
    }

    /**
     * Groups rows by their "name" entry and appends each "value" in list order, growing the array
     * by one per repeat. Example: rows (a,1) and (a,2) give a=[1, 2].
     */
    private static Map<String, String[]> flattenDefaultParameters(List<Map<String, String>> defaultparameters) {
        Map<String, String[]> flatDefaultParameters = new HashMap<String, String[]>();
        for(Map<String, String> parameter : defaultparameters){
            String name = parameter.get("name");
            String[] values = flatDefaultParameters.get(name);
            if (values!=null){
                String[] oldValues = flatDefaultParameters.get(name);
                values = new String[oldValues.length+1];
                System.arraycopy(oldValues, 0, values, 0, oldValues.length);
            }
            else {
                values = new String[1];
            }
            values[values.length-1] = parameter.get("value");
            flatDefaultParameters.put(name, values);

        }
        return flatDefaultParameters;
    }

    /**
     * Returns the current HTTP request with some set of parameters excluded.
     *
     * @param excludes an array of parameter names that should not be included
     * @param urlEncode boolean indicating if names and values shluld be
     * urlEncoded
     *
     * @return a URL query String without the upheld parameters
     */
    public static String excludeQueryParameter(
        String excludes[],
        boolean urlEncode,
        boolean encodeAmps
    ) {

        HttpServletRequest request = Request.get();
        if (request == null) {
            throw new IllegalStateException("No HttpServletRequest bound to this thread");
        } else {
            Map<String, String[]> map = new HashMap<String, String[]>(
                request.getParameterMap());

            return excludeQueryParameterWithCompleteParameter(excludes, urlEncode,
                encodeAmps, map);
        }
    }

    /**
     * Flattens the request parameters into one {name, value} map per value, skipping the fixed
     * control and mail names; the order follows the request map's entry iteration.
     */
    public static List<Map<String, String>> getUrlParameters() {
        

        HttpServletRequest request = Request.get();
        if (request == null) {
            throw new IllegalStateException("No HttpServletRequest bound to this thread");
        } else {

            Map<String, String[]> requested = request.getParameterMap();
            // optionally remove parameter names

            Map<String, String> remove = new HashMap<String, String>();
            markParameterNamesForRemoval(remove);

            List<Map<String, String>> result = new LinkedList<Map<String, String>>();
            Set<Map.Entry<String, String[]>> set = requested.entrySet();
            for (Map.Entry<String, String[]> entry : set) {
                String key = entry.getKey();

                if (!remove.containsKey(key)) {
                    String[] value = entry.getValue();
                    for (String s : value) {
                        Map<String, String> item = new HashMap<String, String>(2);
                        item.put("name", key);
                        item.put("value", s);
                        result.add(item);
                    }
                }
            }
            return result;
        }
    }

    /**
     * create the string which represents the case subset
     *
     * @param request - request
     * @param removeValues - data to filter
     * @return String which represents case subset
     */
    private static String createCaseSubsetString(HttpServletRequest request, Map removeValues) {
        // create new values
        String[][] array = new String[5][4];
        // Each row holds ao, var, op and cases for slot i+1. Rows whose var is missing or marked
        // for removal stay all null, and row 0 never reads an ao value.
        for (int i = 0; i < array.length; i++) {

            String var = request.getParameter("var" + (i + 1));
            // keep only values which is not marked to delete
            if (var != null && !removeValues.containsKey(var)) {
                if (i > 0) {
                    array[i][0] = request.getParameter("ao" + (i + 1));
                }
                array[i][1] = request.getParameter("var" + (i + 1));
                array[i][2] = request.getParameter("op" + (i + 1));
                array[i][3] = request.getParameter("cases" + (i + 1));
            }
        }

        // create url string
        StringBuilder buffer = new StringBuilder();
        int count = 0;
        // Kept rows are renumbered consecutively. Example: var1=A, var2=B (removed), var3=C gives
        // slot 1 from A and slot 2 from C with ao3 as its ao2. ao1 is written with an empty value,
        // a missing op defaults to "=", and missing cases default to empty.
        for (String[] anArray : array) {
            if (anArray[1] != null) {
                buffer.append(urlSep);
                buffer.append("ao").append(count + 1);
                buffer.append('=');
                if (count > 0) {
                    buffer.append(HTMLUtils.encode(anArray[0] != null ? anArray[0] : ""));
                }
                buffer.append(urlSep);
                buffer.append("var").append(count + 1);
                buffer.append('=');
                buffer.append(HTMLUtils.encode(anArray[1]));
                buffer.append(urlSep);
                buffer.append("op").append(count + 1);
                buffer.append('=');
                buffer.append(HTMLUtils.encode(anArray[2] != null ? anArray[2] : "="));
                buffer.append(urlSep);
                buffer.append("cases").append(count + 1);
                buffer.append('=');
                buffer.append(HTMLUtils.encode(anArray[3] != null ? anArray[3] : ""));
                count++;
            }
        }

        // count is written only when at least one slot was emitted and equals the number of kept
        // slots minus one; two kept slots give count=1.
        if (buffer.length() > 0) {
            buffer.append(urlSep);
            buffer.append("count=");
            buffer.append(Integer.toString(count > 0 ? count - 1 : 0));
        }

        return buffer.toString();
    }

    /**
     * Removes the names of case subset
     *
     * @param remove Map which filtered data is inserted into
     */
    private static void removeCaseSubsetNames(Map<String, String> remove) {

        // Covers slots 1 to 5, the same range read by createCaseSubsetString and
        // checkIfDerivedVariableIsRemoved.
        for (int i = 1; i <= 5; i++) {
            remove.put("ao" + i, "");
            remove.put("var" + i, "");
            remove.put("op" + i, "");
            remove.put("cases" + i, "");
        }
        remove.put("count", "");
    }


    /**
     * checks if a derived variable gets removed from a case subset
     *
     * @return - true if variable in case subset get removed
     */
    private static boolean checkIfDerivedVariableIsRemoved(HttpServletRequest request, Map<String, String> remove) {

        // variable gets deleted
        if ((request.getParameter("delete") != null) && (request.getParameter("derived") != null)) {
            // Reached only when both delete and derived are present; the derived value is marked
            // for removal before the slots are searched.
            String derived = request.getParameter("derived");
            // variable gets only deleted not used for case subset
            remove.put(derived, "");

            // Returns true on the first slot whose var equals the derived variable.
            for (int i = 1; i <= 5; i++) {
                String var = request.getParameter("var" + i);
                if (var != null) {
                    // variable gets used in case subset remove parameter from
                    // subset
                    if (var.equals(derived)) return true;
                }
            }
            // variable is not in case subset
            return false;
        }
        // no variable gets deleted
        return false;
    }

    /**
     * marks parameter names for removal
     *
     * @param map - which removed names are inserted into
     */
    private static void markParameterNamesForRemoval(Map<String, String> map) {
        // Names put here are skipped by getStringOfMap and getUrlParameters; the map values are
        // unused, and only the keys matter.
        map.put("_opID", "");
        map.put("_cancelled", "");
        map.put("remove", "");
        map.put("timestamp", "");
        map.put("openBookmark", "");
        map.put("addVariableToCart", "");
        map.put("onaccess", "");
        map.put("executepdf", "");
        map.put("executespreadsheet", "");
        map.put("showFeedback", "");

        // Remove all the parameters for sending email from the Url.
        map.put("showEmail", "");
        map.put("email", "");
        map.put("sobject", "");
        map.put("unsubscribe", "");
        map.put("subscribe", "");
        map.put("unsubscribeall", "");
    }

    /**
     * Joins name=value pairs, skipping names in remove and individual values in removeValues, with
     * no leading separator. Key order is the map's iteration order. Example: {a: [1, 2]} with
     * encodeAmps gives a=1&amp;a=2.
     */
    public static String getStringOfMap(Map map, Map remove, Map removeValues, boolean urlEncode, boolean encodeAmps) {

        if (map.isEmpty()) return "";

        StringBuffer buffer = new StringBuffer();
        boolean first = true;
        for (Object o : map.keySet()) {
            String name = (String) o;
            if (remove.containsKey(name)) continue;
            String[] values = (String[]) map.get(name);
            for (String value : values) {
                if (removeValues.containsKey(value)) continue;
                if (!first) {
                    if (encodeAmps)
                        buffer.append(urlSep);
                    else
                        buffer.append('&');
                }
                first = false;
                if (urlEncode) {
                    buffer.append(HTMLUtils.encode(name));
                } else {
                    buffer.append(name);
                }
                buffer.append('=');
                if (urlEncode) {
                    buffer.append(HTMLUtils.encode(value));
                } else {
                    buffer.append(value);
                }
            }
        }
        return buffer.toString();
    }

    /**
     * True as soon as any parameter other than language and context appears. Example: ?language=en
     * gives false, and ?language=en&cube=x gives true.
     */
    public static boolean isBookMarkRequest(HttpServletRequest request) {
        Map<String, Object> objects = request.getParameterMap();
        boolean isBookmark = false;
        for (String key : objects.keySet()) {
            if (!("language".equals(key) || "context".equals(key))) {
                isBookmark = true;
                break;
            }
        }

        return isBookmark;
    }

    /**
     * Returns the given URL unchanged.
     */
    public static String getInternalUrl(String input) {
        return input;
    }

    /**
     * Method for returning a safe filename from a study label
     * If the studies label is bigger then 25 chars always use timestamp instead
     *
     * @param study - Study to create safe filename from
     * @return String - safe file name
     */
    public static String getSafeFilename(Study study) {
        // Returns "noname" for a null study; a label that is too long or unsuitable, or any
        // exception while reading it, yields the current time in milliseconds.
        String fallbackLabel = String.valueOf(System.currentTimeMillis());
        String label = "noname";
        try {
            if (study != null) {
                label = study.getLabel();

                // The regex deletes every ASCII character except : / & * < > | " ?, so anything
                // left means a forbidden or non-ASCII character. Example: "Pop 2001" is kept,
                // while "A/B" and "Åre" fall back.
                if (label.length() > 25 || label.replaceAll("[\\x00-\\x7F&&[^:\\/&*<>|\"?]]", "").length() > 0)
                    label = fallbackLabel;
            }
        } catch (Exception e) {
            label = fallbackLabel;
        }

        return label;
    }

    /**
     * Attempts to determine the current server's DNS name, based on address:port of the current HttpServletRequest.
     */
    public static String getServerAddressFromRequest(HttpServletRequest request) {
        StringBuffer buffer = new StringBuffer();
        if (request.isSecure()) buffer.append("https://");
        else buffer.append("http://");
        buffer.append(request.getServerName());
        buffer.append(':');
        buffer.append(request.getServerPort());
        return buffer.toString();
    }

    /**
     * Utility method to find the internal ID assigned to the application server base URL the user is currently
     * requesting from.
     * @param request The current request
     * @return The ID of the first server found at the server home of the base URL.
     * @throws MalformedURLException
     * @throws Exception
     */
    public static URL getServerObjectURLFromRequest(HttpServletRequest request) throws MalformedURLException, Exception {
        URL requestURL = null;
        Map<String, String[]> reqmap = request.getParameterMap();

        Collection<String> parametersWithServerURI = new ArrayList<String>();
        parametersWithServerURI.add("object");
        parametersWithServerURI.add("context");
        parametersWithServerURI.add("server");
        parametersWithServerURI.add("study");
        parametersWithServerURI.add("cube");
        parametersWithServerURI.add("variable");
        parametersWithServerURI.add("stubs");
        parametersWithServerURI.add("layer");
        parametersWithServerURI.add("header");
        parametersWithServerURI.add("catalog");
        parametersWithServerURI.add("resource");
        parametersWithServerURI.add("section");
        parametersWithServerURI.add("nextlevel");

        for (String parameter : parametersWithServerURI) {
            if (reqmap.containsKey(parameter)) {
                String[] value = (String[]) reqmap.get(parameter);
                try {
                    // A value that is not a URL is logged and the next listed parameter is tried;
                    // requestURL stays null after a failure, so the loop does not stop.
                    requestURL = new URL(value[0]);
                } catch (MalformedURLException mue) {
                    LOG.warn("Parameter " + parameter + "did not contain valid URI as expected.");
                }
                if(null != requestURL) break;
            }
        }

        if (null == requestURL) {
            LOG.warn("No direct server uri found in parameters. Will try to use request uri");
            requestURL = new URL(request.getRequestURL().toString());
        }

        String baseURL = requestURL.getProtocol() + "://" + requestURL.getHost()
                + (requestURL.getPort() != -1 ? ":" + requestURL.getPort() : "");
        telnebex.api.common.ServerHome home = (ServerHome) Protocol.getDB().retrieve(baseURL + "/obj/cServerHome/ServerHome");
        // Uses the first entry of findAll(null), so a server home with several servers yields only
        // the first.
        Server server = (Server) home.findAll(null).get(0);
        return server.getID();
    }

    /**
     * Method for getting all available languages .
     */
    public static ArrayList<String> getAvailableLanguages () {
        // Collects the languages of every configured server of the common Server type. Duplicates
        // across servers are kept, a server reporting null contributes a fixed three-code default,
        // and a server whose lookup throws is logged and contributes nothing.
        ArrayList<String> languageList = new ArrayList<String>();
        Config config = Config.getInstance();
        List<Server> allServers = config.getServerList();
        for (Server server : allServers) {
            if (server instanceof telnebex.api.common.Server) {
                try {
                    String[] availableLanguages = ((telnebex.api.common.Server) server).getAvailableLanguages();
                    if (availableLanguages == null) {
                        availableLanguages = new String[]{"en", "no", "cy"};
                    }
                    for (String language : availableLanguages) {
                        languageList.add(language);
                    }
                }
                catch (Exception e) {
                    LOG.error(e.getStackTrace());
                }
            }
        }
        return languageList;
    }

    /**
     * Method to decode code from its storage format
     *
     * @param  code - Code string to decode.
     * @return code - Decoded code string.
     */

    public static String decodeCode(String code){

        // Turns the d#44;/d#45; markers written by encodeCode, and their HTML-entity forms, back
        // into commas and hyphens. Example: 1d#45;2d#44;3 gives 1-2,3.
        code = code.replaceAll("&amp;#44;", ",");
        code = code.replaceAll("&#44;", ",");
        code = code.replaceAll("&#45;", "-");
        code = code.replaceAll("&amp;#45;", "-");
        code = code.replaceAll("d#44;", ",");
        code = code.replaceAll("d#45;", "-");

        return code;
    }

    /**
     * Method to make code safe for storage
     *
     * @param  code - code string to encode
     * @return code - encoded code string.
     */

    public static String encodeCode(String code){

        // Replaces commas and hyphens with marker text that decodeCode reverses. Example: 1-2,3
        // gives 1d#45;2d#44;3.
        code = code.replaceAll(",", "d#44;");
        code = code.replaceAll("-", "d#45;");

        return code;
    }

    /**
     * Encodes given string with UTF-8 encoding. If unsuccessful, return the original string
     * parameters: whatToEncode - the string to be encoded
     * returns: encoded string, null if whatToEncode is null
     */
    public static String encode(String whatToEncode) {
        if (whatToEncode == null) return null;
        try {
            // URLEncoder uses form encoding, so a space becomes "+".
            return URLEncoder.encode(whatToEncode, encoding);
        } catch (UnsupportedEncodingException e) {
            LOG.error(e, e);
            return whatToEncode;
        }
    }

    /**
     * Decodes given string with UTF-8 encoding. If unsuccessful, return the original string
     * parameters: whatToDecode - the string to be decoded
     * returns: decoded string, null if whatToDecode is null
     */
    public static String decode(String whatToDecode) {
        if (whatToDecode == null) return null;
        try {
            // Form decoding turns "+" back into a space.
            return URLDecoder.decode(whatToDecode, encoding);
        } catch (UnsupportedEncodingException e) {
            LOG.error(e, e);
            return whatToDecode;
        }
    }

}
