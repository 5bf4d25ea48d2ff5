package telnebex.webclient.velocity.analysis;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.faster.Study;
import telnebex.client.app.explorer.data.ContentType;
import telnebex.client.app.explorer.data.FrequencyPolygonData;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.client.app.explorer.data.TelnebexData;
import telnebex.client.app.explorer.data.RegressionData;
import telnebex.client.app.explorer.data.ScatterPlotData;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.servlet.Parameters;

public class GraphIcons extends CommonAnalysis {


    /**
     * Old chart type codes mapped to their new ones. A code not listed maps to null.
     */
    private static final HashMap<String, String> types = new HashMap<String, String>() {

        private static final long serialVersionUID = 775671520278370776L;

        // Map for mapping the old chart types to new ones
        {
            put("D21", "T12");
            put("D22", "T11");
            put("D23", "T11");
            put("D24", "T12");
            put("D25", "T11");
            put("D26", "T12");
            put("D27", "T11");
            put("D31", "T21");
            put("D32", "T21");
            put("D33", "T21");
        }
    };

    /**
     * Builds the chart icon links. Frequency analysis (type 0) offers T charts and measure
     * analysis (type 1) offers D charts, chosen by variable count. Returns null when no icon
     * applies, including when data is still null.
     */
    public List<HashMap<String, String>> getChartTypes(HttpServletRequest request, TelnebexData dataIn) {
        TelnebexData data = dataIn;
        // Falls back to the cached Analysis. Any exception from the cache is ignored and leaves
        // data null.
        if (null == data) {
            // Tabular data can be null in some cases, check to see if there is
            //  an object in the analysis cache.
            Study study = Parameters.get().getStudy();
            if (null != study) {
                Analysis analysis = null;
                try {
                    analysis = Analysis.loadFromCache(request, study);
                } catch (Exception e) {
                    // Ignore
                }
                if (null != analysis) {
                    data = analysis.getData();
                    if (data instanceof TabulateData) {
                        // Reorder the data
                        reorderDataAsInUrl((TabulateData) data, request);
                    }
                }
            }
        }

        int analysistype = getAnalysisType(data, request);
        int varcount = getVariableCount(request, data, analysistype);

        // A LinkedHashMap keeps the icons in insertion order. Putting an existing key again keeps
        // its first position.
        LinkedHashMap<String, String> image = new LinkedHashMap<String, String>();

        if (analysistype == 0 && data != null) {
            if (varcount == 1) {
                image.put("T11", "bar-hor.png");
                image.put("T12", "bar-ver.png");
                image.put("T13", "pie.png");
            } else if (varcount >= 2) {
                image.put("T21", "bar-hor.png");
                image.put("T22", "bar-ver.png");

                // Stacked icons not for a time variable if variable count is exactly two,
                // no problem for more than 2 variables.
                if (!isTimeInTable(data) || varcount > 2) {
                    image.put("T23", "bar-stc-hor.png");
                    image.put("T24", "bar-stc-ver.png");
                    // Pie icon for only two row variables if dataset is percentage
                    if (varcount == 2 && isPercentage()) {
                        image.put("T25", "pie.png");
                    }
                }
            }
        } else if (analysistype == 1 && data != null) {

            if (varcount == 1) {
                MeasureVariable measure = (MeasureVariable) ((TabulateData) data).getTable().getMeasureList().get(((TabulateData) data).getTable().getSelectedMeasure());

                image.put("D27", "bar-hor.png");
                image.put("D21", "bar-mean-ver.png");
                image.put("D22", "bar-mean.png");
                // Whether the selected measure has a median decides if the box-whisker icons are
                // added.
                if (measure.getHasMedian()) {
                    image.put("D23", "boxwhisk-hor.png");
                    image.put("D24", "boxwhisk-ver.png");
                    image.put("D25", "confint-hor.png");
                    image.put("D26", "confint-ver.png");
                } else {
                    image.put("D27", "bar-hor.png");
                    image.put("D21", "bar-mean-ver.png");
                    image.put("D22", "bar-mean.png");
                    image.put("D25", "confint-hor.png");
                    image.put("D26", "confint-ver.png");

                }

            } else if (varcount > 1) {
                image.put("D33", "bar-hor.png");
                image.put("D31", "bar-mean.png");
                image.put("D32", "confint-hor.png");
            }

        }
        if (image.size() > 0) {
            return createFromArray(image, request, data);
        } else {
            return null;
        }
    }

    /**
     * Returns a list of maps with information for the container to create a list of
     * available chart types. The list is determined by the nature of the input.
     *
     * @return a list of maps from chart parameter names to values.
     */
    public List<Map<String, String>> getCubeChartTypes(TelnebexData data, String typeurl, boolean escapeAmps) {
        // Prepare a list or names, urls and icon urls for the chart type icons
        List<Map<String, String>> list = new Vector<Map<String, String>>();
        // This method assumes data is TabulateData.
        int varcount = data.getVariableCount();
        String[] stubs = Parameters.get().getCubeStubVariableCodes();
        if (stubs == null) {
            stubs = new String[0];
        }
        String[] headers = Parameters.get().getCubeHeaderVariableCodes();
        if (headers == null) {
            headers = new String[0];
        }
        String[] layers = Parameters.get().getCubeLayerVariableCodes();
        if (layers == null) {
            layers = new String[0];
        }
        Matrix matrix = ((TabulateData) data).getTable();
        // Calculate how many real variables are in the table
        if (stubs.length <= 0 && headers.length <= 0 && layers.length <= 0) {
            // No variables in the parameters: count from the matrix.
            for (int i = 0; i < matrix.getOrderOfVars().length; i++) {
                if (i < matrix.getBoundary2()) {
                    if (matrix.getVariable(i).getType() == TabulateVariable.TIME) {
                        // Time variables are not counted.
                        varcount--;
                    } else if (matrix.getVariable(i) instanceof MeasureDimensionVariable) {
                        varcount--;
                    }
                }
            }
        } else {
            // Counts stubs and headers, minus one for a time variable and one for a measure
            // dimension. For example, 2 stubs and 1 header including time give 2.
            varcount = stubs.length + headers.length;
            if (isTimeInTable(stubs, headers, matrix)) {
                varcount = varcount - 1;
            }
            if (isMeasureDimensionInTable(stubs, headers, matrix)) {
                varcount--;
            }
        }

        String[] image = null;
        String[] type = null;

        // One or more row variables: bar chart
        if (varcount == 1) {
            image = new String[] {"bar-hor.png", "bar-ver.png"};
            type = new String[] {"T11", "T12"};
        } else if (varcount == 2) {
            image = new String[] {"bar-hor.png", "bar-ver.png", "bar-stc-hor.png", "bar-stc-ver.png"};
            type = new String[]{"T21", "T22", "T23", "T24"};
        } else if (varcount > 2) {
            image = new String[] {"bar-hor.png", "bar-ver.png", "bar-stc-hor.png", "bar-stc-ver.png"};
            // With more than two variables, the bar codes change to T31/T32 while the stacked
            // codes stay T23/T24.
            type = new String[] {"T31", "T32", "T23", "T24"};
        }

        String pre = WebProperties.getInstance(false).getSkinPath() + "images/graph/";
        if (image != null) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(typeurl);
            buffer.append(HTMLUtils.encode("submode"));
            buffer.append("=");
            buffer.append(HTMLUtils.encode("graph"));

            for (int i = 0; i < image.length; i++) {
                Map<String, String> entry = new Hashtable<String, String>(3);
                // XHTML requires ampersands be escaped when present in attribute values
                String urlSep = escapeAmps ? "&amp;" : "&";
                entry.put("href", buffer.toString() + urlSep + HTMLUtils.encode("charttype") + "=" + HTMLUtils.encode(type[i]));
                entry.put("src", pre + image[i]);
                // The name is the file name without ".png", for example "bar-stc-hor".
                entry.put("name", image[i].substring(0, image[i].lastIndexOf(".png")));
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * Verify if the Measuredimension variable is in the table or not.
     */
    private boolean isMeasureDimensionInTable(String[] stubs, String[] headers, Matrix matrix) {

        // Only the first measure dimension variable is examined, and only stubs and headers are
        // searched, not layers.
        for (int i = 0; i < matrix.getOrderOfVars().length; i++) {
            if (matrix.getVariable(i) instanceof MeasureDimensionVariable) {
                String measurecode = matrix.getVariable(i).getCode();
                for (String stub : stubs) {
                    if (stub.equals(measurecode)) {
                        return true;
                    }
                }
                for (String header : headers) {
                    if (header.equals(measurecode)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;

    }


    private boolean isTimeInTable(TelnebexData data) {
        if (data == null) {
            return false;
        } else {
            String[] stubs = Parameters.get().getCubeStubVariableCodes();
            if (stubs == null) {
                stubs = new String[0];
            }
            String[] headers = Parameters.get().getCubeHeaderVariableCodes();
            if (headers == null) {
                headers = new String[0];
            }
            Matrix m = ((TabulateData) data).getTable();
            return isTimeInTable(stubs, headers, m);
        }
    }

    /**
     * Looks if the current table has a time variable in any of the row dimensions (time variable
     * types are assumed to fit into quota category).
     *
     * @return true if there is time.
     */
    private boolean isTimeInTable(String[] stubs, String[] headers, Matrix matrix) {
        // Only the first time variable is examined. endsWith lets a full variable URL that ends in
        // the time code match.
        for (int i = 0; i < matrix.getOrderOfVars().length; i++) {
            if (matrix.getVariable(i).getType() == TabulateVariable.TIME) {
                String timecode = matrix.getVariable(i).getCode();
                for (String stub : stubs) {
                    if (stub.endsWith(timecode)) {
                        return true;
                    }
                }
                for (String header : headers) {
                    if (header.endsWith(timecode)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * The type of the data decides first. Without a match, the previousmode parameter decides, and
     * it defaults to "table".
     */
    private int getAnalysisType(TelnebexData data, HttpServletRequest request) {

        // 0 = frequency graphs, 1 = measure graphs, 2 = correlation, 3 = regression
        if (data != null) {
            if (data instanceof RegressionData) {
                return 3;
            }

            if (data instanceof FrequencyPolygonData) {
                return 1;
            }

            if (data instanceof TabulateData) {
                // A table whose content type is 4 is shown with measure graphs.
                if (((TabulateData) data).getTable().getContentType() == ContentType.MEASURES) {
                    return 1;
                }
            }
            if (data instanceof ScatterPlotData) {
                return 2;
            }
        }

        String mode = request.getParameter("previousmode");
        if (mode == null) {
            mode = "table";
        }
        if (mode.equals("table")) {
            if (request.getParameter("measure") != null) {
                return 1;
            } else {
                return 0;
            }
        }
        if (mode.equals("regression")) {
            return 3;
        }
        return 0;
    }

    /**
     * Prefers the count from the tabulated data. Otherwise, for types 0 and 1 it counts valid stub
     * and header values (layers excluded). Other types give 0.
     */
    private int getVariableCount(HttpServletRequest request, TelnebexData data, int analysistype) {
        // calculate the number of parameters (more than 1 needed for graphs other than measure)
        // Preferably the number is gathered after the tabulation is finished since it is possible to
        // ask for more variables than are allowed when manually typing in parameters.

        if (data != null) {
            return data.getVariableCount();
        } else {
            if (analysistype <= 1) {
                int varCount = 0;
                if (getValidVariables(request.getParameterValues("stubs")) != null) {
                    varCount += getValidVariables(request.getParameterValues("stubs")).length;
                }
                if (getValidVariables(request.getParameterValues("headers")) != null) {
                    varCount += getValidVariables(request.getParameterValues("headers")).length;
                }
                return varCount;
            } else {
                return 0;
            }
        }

    }

    /**
     * Each link is the servlet prefix and the filtered query, followed by mode=graph and
     * analysismode=table. Then comes charttype, or for regression data a second
     * analysismode=regression. Separators are always "&amp;".
     */
    private List<HashMap<String, String>> createFromArray(LinkedHashMap<String, String> img, HttpServletRequest request, TelnebexData data) {
        // remake query to remove graph parameters

        String query = request.getQueryString();
        if (query != null) {
            String[] remove = {"charttype", "analysistype", "mode", "timeline", "add", "save", "doBookmark", "bookmarklabel", "comment"};
            query = URLUtils.excludeQueryParameter(remove);
        }

        String pre = WebProperties.getInstance(false).getSkinPath() + "images/graph/";
        Vector<HashMap<String, String>> images = new Vector<HashMap<String, String>>();
        Set<Map.Entry<String, String>> entries = img.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            String image = entry.getValue();
            String type = entry.getKey();

            HashMap<String, String> table = new HashMap<String, String>();
            StringBuffer url = new StringBuffer();
            url.append(ServletUtils.getServletUrlPrefix(request, null));
            url.append('?');

            if (query != null) {
                url.append(query);
            }

            // XHTML requires ampersands be escaped when present in attribute values
            String urlSep = "&amp;";

            url.append(urlSep);
            url.append(HTMLUtils.encode("mode"));
            url.append('=');
            url.append(HTMLUtils.encode("graph"));
            url.append(urlSep);
            url.append(HTMLUtils.encode("analysismode"));
            url.append('=');
            url.append(HTMLUtils.encode("table"));

            if (!(data instanceof RegressionData)) {
                url.append(urlSep);
                url.append(HTMLUtils.encode("charttype"));
                url.append('=');
                url.append(HTMLUtils.encode(type));

            } else {
                url.append(urlSep);
                url.append(HTMLUtils.encode("analysismode"));
                url.append('=');
                url.append(HTMLUtils.encode("regression"));
            }
            table.put("href", url.toString());

            table.put("src", pre + image);

            table.put("name", image.substring(0, image.lastIndexOf(".png")));
            images.add(table);
        }
        return images;
    }

    /**
     * Row and column percentages both count as percentage, ignoring case.
     */
    private boolean isPercentage() {
        String type = Parameters.get().getTabularContentType();
        return ("row".equalsIgnoreCase(type) || "col".equalsIgnoreCase(type));
    }

    /**
     * Used for supporting old links that use the old chart types.
     *
     * @param old
     * @return the new chart type if any
     */
    public static String mapChartType(String old) {
        // Returns null for any code not in the map, including codes that are already new.
        return types.get(old);
    }

}
