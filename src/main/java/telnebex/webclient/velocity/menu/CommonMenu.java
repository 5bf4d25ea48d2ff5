/*
 * Base for the menu classes: builds the URL prefix that menu links start with, answers whether
 * graph, time and data controls apply, and resolves the current study, cube and mode. getPrefixUrl
 * joins the servlet path, the request's query string filtered by getRequestParameters, and, for a
 * cube client, the table layout from getDefaultCubeUrl. The layout is taken from the data's Matrix
 * only when the request does not carry a complete one. The request field, the data object and the
 * cube flag are shared by all of these, so they must be set before the first URL is built: the
 * matrix decision, each URL prefix and the study are cached on first use.
 */
package telnebex.webclient.velocity.menu;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.faster.Cube;
import telnebex.api.faster.Study;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TelnebexData;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.SubsetRangeCalculator;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.servlet.Parameters;

/**
 * CommonMenu is the base class for all menu classes. It defines the most common methods and attributes all menu classes
 * need.
 */
public class CommonMenu {

    protected ResourceBundle translation; // the localized string resources bundle
    protected HttpServletRequest request; // the httpservletrequest
    /**
     * When false, getDefaultCubeUrl returns null, and getHasData and isGraphAvailable take their
     * non-cube branches.
     */
    protected boolean isCube = false; // determines whether it's a cube client or not - only the main menu class sets
                                        // this
    protected TelnebexData data; // the data object (TabulateData or RegressionData object depending on mode)
    private boolean isLogin;
    /**
     * Null means not yet computed; addFromMatrix fills it once from the request, and later calls
     * reuse that answer even if the data object changes.
     */
    private Boolean addFromMatrix;
    /**
     * Caches built prefixes keyed by servlet name plus escapeAmp, so getPrefixUrl(null, true) is
     * stored under "true" and getPrefixUrl("x", false) under "xfalse".
     */
    private Map<String, String> prefix = new Hashtable<String, String>(3);

    // cached study, see getStudy()
    private Study study;

    /**
     * Returns the layout as query parameters without a leading separator. It returns null without
     * cube data or with data that is not a TabulateData, and an empty string when the request
     * already defines the layout.
     */
    protected String getDefaultCubeUrl(boolean escapeAmp) {
        if (data == null || !getIsCube()) {
            return null;
        }

        if (data instanceof TabulateData) {

            TabulateData tabulate = (TabulateData) data;
            boolean addFromMatrix = addFromMatrix(tabulate);
            StringBuffer buffer = new StringBuffer();

            if (addFromMatrix) {

                Matrix matrix = tabulate.getTable();
                // Only the array's length is used, as the number of variables in the matrix.
                int[] order = matrix.getOrderOfVars();
                List<TabulateVariable> headerH = new ArrayList<TabulateVariable>(order.length);
                List<TabulateVariable> stubH = new ArrayList<TabulateVariable>(order.length);
                List<TabulateVariable> layerH = new ArrayList<TabulateVariable>(order.length);
                // separate the variables to hold the right positions
                for (int i = 0; i < order.length; i++) {
                    TabulateVariable var = matrix.getVariable(i);
                    // Positions below boundary are stubs, positions from boundary up to boundary2
                    // are headers, and the rest are layers; with boundary 1, boundary2 3 and four
                    // variables, variable 0 is a stub, 1 and 2 are headers and 3 is a layer.
                    if (i < matrix.getBoundary()) {
                        stubH.add(var);
                    } else if (i < matrix.getBoundary2()) {
                        headerH.add(var);
                    } else {
                        layerH.add(var);
                    }
                }

                for (Object aStubH : stubH) {
                    TabulateVariable variable = (TabulateVariable) aStubH;
                    // Every parameter is written with a leading separator, and trimDefaultCubeUrl
                    // drops the first one at the end; each stub also gets a "<code>subset"
                    // parameter with its category range.
                    buffer.append(escapeAmp ? "&amp;" : "&").append(HTMLUtils.encode("stubs")).append("=").append(
                            HTMLUtils.encode(variable.getCode()));
                    buffer.append(escapeAmp ? "&amp;" : "&").append(HTMLUtils.encode(variable.getCode() + "subset")).append("=").append(
                            HTMLUtils.encode(SubsetRangeCalculator.calculateRange(variable)));
                }
                for (Object aHeaderH : headerH) {
                    TabulateVariable variable = (TabulateVariable) aHeaderH;
                    buffer.append(escapeAmp ? "&amp;" : "&").append(HTMLUtils.encode("headers")).append("=").append(
                            HTMLUtils.encode(variable.getCode()));
                    buffer.append(escapeAmp ? "&amp;" : "&").append(HTMLUtils.encode(variable.getCode() + "subset")).append("=").append(
                            HTMLUtils.encode(SubsetRangeCalculator.calculateRange(variable)));
                }
                for (Object aLayerH : layerH) {
                    TabulateVariable variable = (TabulateVariable) aLayerH;
                    buffer.append(escapeAmp ? "&amp;" : "&").append(HTMLUtils.encode("layers")).append("=").append(
                            HTMLUtils.encode(variable.getCode()));
                    // A layer also gets "<code>slice" set to the code of its selected category,
                    // which fixes the slice the table shows.
                    buffer.append(escapeAmp ? "&amp;" : "&").append(HTMLUtils.encode(variable.getCode() + "slice")).append("=");
                    TabulateCategory cat = (TabulateCategory) variable.getCategory(variable.getSelectedCategory());
                    buffer.append(HTMLUtils.encode(cat.getCode()));
                    buffer.append(escapeAmp ? "&amp;" : "&").append(HTMLUtils.encode(variable.getCode() + "subset")).append("=").append(
                            HTMLUtils.encode(SubsetRangeCalculator.calculateRange(variable)));
                }
                if (tabulate.usesMeasures()) {
                    // The measure parameter is the code of the measure at the selected index, and
                    // measuretype is its selected field written as a decimal integer.
                    MeasureVariable measure = (MeasureVariable) matrix.getMeasureList().get(matrix.getSelectedMeasure());
                    buffer.append(escapeAmp ? "&amp;" : "&").append(HTMLUtils.encode("measure")).append("=").append(
                            HTMLUtils.encode(measure.getCode()));
                    buffer.append(escapeAmp ? "&amp;" : "&").append(HTMLUtils.encode("measuretype")).append("=").append(
                            HTMLUtils.encode(Integer.toString(measure.getSelectedField())));
                }
            }
            // Trimming lets getPrefixUrl put its own separator in front of the fragment, so no
            // doubled "&" appears.
            return trimDefaultCubeUrl(buffer.toString());
        }
        return null;
    }

    /**
     * Computes, once per instance, whether the layout must come from the matrix. The answer is
     * true when the request has no headers, stubs or layers, or when it names fewer of them than
     * the table holds. For example, headers=A and stubs=B against a three-variable table gives 2 <
     * 3, so true.
     */
    private boolean addFromMatrix(TabulateData tabulate) {
        if (addFromMatrix == null) {
            String[] headercube = request.getParameterValues("headers") != null ? request.getParameterValues("headers")
                    : new String[0];
            String[] stubcube = request.getParameterValues("stubs") != null ? request.getParameterValues("stubs")
                    : new String[0];
            String[] layerscube = request.getParameterValues("layers") != null ? request.getParameterValues("layers")
                    : new String[0];

            // *** DetermineMatrix ***
            boolean noheaders = false;
            boolean nostubs = false;
            boolean nolayers = false;

            if (headercube.length == 0) {
                noheaders = true;
            }
            if (stubcube.length == 0) {
                nostubs = true;
            }
            if (layerscube.length == 0) {
                nolayers = true;
            }

            // fewer variables in the request than in the table: take them all from the matrix
            if (headercube.length + stubcube.length + layerscube.length < tabulate.getTable().getTotalVariableCount()) {
                noheaders = true;
                nostubs = true;
                nolayers = true;
            }

            // A complete request layout leaves all three flags false; every other case sets all
            // three together, so the conjunction equals "take everything from the matrix".
            addFromMatrix = noheaders && nostubs && nolayers ? true : false;
        }
        return addFromMatrix;
    }

    public void setIsCube(boolean isCube) {
        this.isCube = isCube;
    }

    public boolean getIsCube() {
        return this.isCube;
    }

    public void setDataObject(TelnebexData data) {
        this.data = data;
    }

    /**
     * Strips exactly one leading separator: 5 characters for "&amp;", 1 for "&".
     */
    private String trimDefaultCubeUrl(String defaultcubeurl) {
        // A null string, or one not starting with "&", such as "" when nothing was added, is
        // returned unchanged.
        if (defaultcubeurl != null && defaultcubeurl.startsWith("&")) {
            int start = 1;
            if (defaultcubeurl.startsWith("&amp;")) {
                start = 5;
            }
            defaultcubeurl = defaultcubeurl.substring(start);
        }
        return defaultcubeurl;
    }

    protected String getPrefixUrl() {
        return getPrefixUrl(null, true);
    }

    /**
     * The prefix always ends with "?" or a separator, so callers append "name=value" pairs
     * directly. The matrix decision inside is computed once, so it follows the request and data
     * present at the first call.
     */
    protected String getPrefixUrl(String servlet, boolean escapeAmp) {
        String key = (servlet == null ? "" : servlet) + Boolean.toString(escapeAmp);
        String currentPrefix = prefix.get(key);
        if (currentPrefix == null) {
            StringBuffer url = new StringBuffer(ServletUtils.getServletUrlPrefix(request, servlet));
            url.append("?");
            String mode = getMode();
            url.append(getRequestParameters(escapeAmp));

            // Adds the selected variables as parameters (headers, stubs, subsets, slices..)
            String defaultCubeUrl = getDefaultCubeUrl(escapeAmp);
            // In area mode the table layout is left out of the link.
            if (!mode.equals("area") && defaultCubeUrl != null) {
                appendSeparator(url, escapeAmp);
                url.append(defaultCubeUrl);
            }

            // Outside cube and area modes the link switches to cube mode; getRequestParameters has
            // already removed any other mode value.
            if (!mode.equals("cube") && !mode.equals("area")) {
                if (escapeAmp) {
                    url.append("&amp;");
                } else {
                    url.append("&");
                }
                url.append("mode=cube");
            }

            // The closing separator, which appendSeparator skips when the URL already ends with
            // "?" or one, is what lets callers append parameters without checking.
            appendSeparator(url, escapeAmp);

            currentPrefix = url.toString();
            prefix.put(key, currentPrefix);
        }
        return currentPrefix;
    }

    /**
     * Expects a non-empty buffer. With escapeAmp true, "x?a=1" becomes "x?a=1&amp;", while "x?"
     * and "x?a=1&amp;" stay unchanged.
     */
    protected void appendSeparator(StringBuffer url, boolean escapeAmp) {
        if (url.charAt(url.length() - 1) != '?' && !url.toString().endsWith(escapeAmp ? "&amp;" : "&")) {
            url.append(escapeAmp ? "&amp;" : "&");
        }
    }

    /**
     * Lists parameter names to drop from the current query string and passes them to
     * URLUtils.excludeQueryParameter. This method always casts the data object to TabulateData.
     */
    protected String getRequestParameters(boolean encodeAmp) {
        List<String> toRemove = new ArrayList<String>();
        String mode = Parameters.get().getMode();
        // The mode parameter is kept only when the mode is null or cube; in any other mode it is
        // dropped, and getPrefixUrl may add mode=cube in its place.
        if (mode == null || mode.equals("cube")) {
            toRemove.add("submode");
            toRemove.add("charttype");
            toRemove.add("subsetmode");
        } else {
            toRemove.add("submode");
            toRemove.add("charttype");
            toRemove.add("subsetmode");
            toRemove.add("mode");
        }
        // Remove server side bookmarking keys if they are included in the query string
        removeServerSideBookmarkKeys(toRemove);

        // When the layout comes from the matrix, the request's own layout, subsets and slices are
        // removed so they are not repeated next to the values getDefaultCubeUrl writes.
        boolean addFromMatrix = addFromMatrix((TabulateData) data);
        if (addFromMatrix) {
            toRemove.add("stubs");
            toRemove.add("headers");
            toRemove.add("layers");

            Matrix table = ((TabulateData) data).getTable();
            int length = table.getOrderOfVars().length;
            for (int i = 0; i < length; i++) {
                TabulateVariable variable = table.getVariable(i);
                toRemove.add(variable.getCode() + "subset");
                toRemove.add(variable.getCode() + "slice");
            }

        }
        return URLUtils.excludeQueryParameter(toRemove.toArray(new String[0]), true, encodeAmp);
    }

    /**
     * Adds the names of the parameters used to add a bookmark, so that they are removed from the query string.
     * 
     * @param toRemove
     *            The List to which Strings must be added
     */
    protected void removeServerSideBookmarkKeys(List<String> toRemove) {
        toRemove.add("add");
        toRemove.add("save");
        toRemove.add("doBookmark");
        toRemove.add("bookmarklabel");
        toRemove.add("comment");
    }

    /**
     * Determines whether the graph control must be enabled / visible.
     * 
     * @return <code>true</code> if graph is available else <code>false</code>
     */
    protected boolean isGraphAvailable() {
        // Outside the cube client, a graph is offered whenever getHasData reports data.
        if (isCube) {
            return isCubeGraphAvailable();
        } else {
            if (getHasData()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Determines whether the graph control must be visible or not for cube client.
     * 
     * @return <code>true</code> if graph is available in cube client else <code>false</code>
     */
    protected boolean isCubeGraphAvailable() {

        // Area mode never shows a graph. In every other mode the data object is cast to
        // TabulateData below.
        if (getMode().equals("area")) {
            return false;
        }

        Matrix matrix = ((TabulateData) data).getTable();
        String timeid = null;
        // Only the first variable of type 1 is recorded; timeid stays null when none exists.
        for (int i = 0; i < matrix.getOrderOfVars().length; i++) {
            TabulateVariable variable = matrix.getVariable(i);
            int type = variable.getType();
            // type 1 marks the time variable
            if (type == 1) {
                timeid = variable.getCode();
                break;
            }
        }

        // Don't create graph when stub or header is a measure dimension or when both
        // have one measure and the other time
        if (matrix.getBoundary2() == 1) {
            if (matrix.getVariable(0) instanceof MeasureDimensionVariable) {
                return false;
            }
        } else if (matrix.getBoundary2() == 2) {
            TabulateVariable first = matrix.getVariable(0);
            TabulateVariable second = matrix.getVariable(1);

            // The && clauses bind before ||, so this rejects a measure dimension paired with time
            // in either order.
            if (first instanceof MeasureDimensionVariable && second.getType() == TabulateVariable.TIME
                    || second instanceof MeasureDimensionVariable && first.getType() == TabulateVariable.TIME) {
                return false;
            }
        }

        // *** DetermineMatrix ***
        boolean noheaders = false;
        boolean nostubs = false;
        boolean nolayers = false;

        // Unlike addFromMatrix, this reads the request as is, without comparing the count with the
        // table's variables.
        String[] headercube = request.getParameterValues("headers");
        String[] stubcube = request.getParameterValues("stubs");
        String[] layerscube = request.getParameterValues("layers");

        if (headercube == null || headercube.length == 0) {
            noheaders = true;
        }
        if (stubcube == null || stubcube.length == 0) {
            nostubs = true;
        }
        if (layerscube == null || layerscube.length == 0) {
            nolayers = true;
        }

        // Don't create graph when the table is empty or its only table variable is time
        if (noheaders && nostubs && nolayers) {
            // A boundary2 of 0 means the matrix has neither stubs nor headers.
            if (matrix.getBoundary2() == 0) {
                return false;
            } else if (matrix.getBoundary2() == 1) {
                if (matrix.getVariable(0).getType() == TabulateVariable.TIME) {
                    return false;
                }
            }
        } else if (noheaders && nostubs) {
            // Only layers are given in the request, with no stub or header to plot.
            return false;
        } else {
            // Don't create graph if only time is selected
            int size = 0;
            if (headercube != null) {
                size += headercube.length;
            }
            if (stubcube != null) {
                size += stubcube.length;
            }
            // The check applies only when exactly one stub or header is requested. For example,
            // stubs=<time code> with no headers gives size 1, codes[0] equal to timeid, and no
            // graph.
            if (size == 1) {
                String codes[] = new String[size];
                int i = 0;
                if (stubcube != null) {
                    for (String stubcube1 : stubcube) {
                        codes[i++] = stubcube1;
                    }
                }

                if (headercube != null) {
                    for (String headercube1 : headercube) {
                        codes[i++] = headercube1;
                    }
                }
                if (codes[0].equals(timeid)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Determines whether the time control must be enabled / visible in the cube client. The presence of the control
     * depends on whether there are headers and / or stubs and whether one of them is time.
     * 
     * @return <code>true</code> if time control is available in the cube <code>false</code> otherwise
     */
    protected boolean isTimeAvailable() {

        // Without tabulated data there is no time variable to control.
        if (!(data instanceof TabulateData)) {
            return false;
        }

        String timeid = null;
        boolean intable = false;
        Matrix matrix = ((TabulateData) data).getTable();
        for (int i = 0; i < matrix.getOrderOfVars().length; i++) {
            TabulateVariable tabulateVariable = matrix.getVariable(i);
            int type = tabulateVariable.getType();
            // type 1 marks the time variable
            if (type == 1) {
                timeid = tabulateVariable.getCode();
                // The time variable counts as in the table when its position is below boundary2,
                // that is, when it is a stub or a header.
                if (i < matrix.getBoundary2()) {
                    intable = true;
                }
                break;
            }
        }
        if (timeid == null) {
            return false;
        }

        // *** DetermineMatrix ***
        boolean noheaders = false;
        boolean nostubs = false;
        boolean nolayers = false;

        String[] headercube = request.getParameterValues("headers");
        String[] stubcube = request.getParameterValues("stubs");
        String[] layerscube = request.getParameterValues("layers");

        if (headercube == null || headercube.length == 0) {
            noheaders = true;
        }
        if (stubcube == null || stubcube.length == 0) {
            nostubs = true;
        }
        if (layerscube == null || layerscube.length == 0) {
            nolayers = true;
        }

        if (noheaders && nostubs && nolayers) {
            // if the time variable is in the matrix it means that it was set in the client through
            // drag and drop
            if (intable) {
                return true;
            }
        } else {
            if (stubcube != null) {
                for (String s : stubcube) {
                    // A requested variable counts as time when its code ends with the time
                    // variable's code; an exact match is not required.
                    if (s.endsWith(timeid)) {
                        return true;
                    }
                }
            }
            if (headercube != null) {
                for (String s : headercube) {
                    if (s.endsWith(timeid)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * In the cube client any data object counts as data. Otherwise the analysis mode decides, and
     * a mode other than table or regression gives false.
     */
    public boolean getHasData() {
        boolean hasData = false;
        if (getIsCube()) {
            hasData = data != null ? true : false;
        } else {
            String analysismode = getAnalysisMode();
            if (analysismode.equals("table")) {
                hasData = isTabulationAvailable();
            } else if (analysismode.equals("regression")) {
                hasData = isRegressionAvailable();
            }
        }
        return hasData;
    }

    protected boolean isTabulationAvailable() {
        // Reads the study straight from Parameters, not through the cached getStudy, and counts
        // any stubs, headers, layers or measure parameter as a tabulation request.
        Study study = Parameters.get().getStudy();
        if (study == null) {
            return false;
        }
        String[] variables = request.getParameterValues("stubs");
        if (variables != null) {
            return true;
        }
        variables = request.getParameterValues("headers");
        if (variables != null) {
            return true;
        }
        variables = request.getParameterValues("layers");
        if (variables != null) {
            return true;
        }
        String measure = request.getParameter("measure");
        return measure != null ? true : false;
    }

    /**
     * The regMod parameter defaults to "corr". Regression needs both independent and dependent
     * variables, and correlation needs at least two "c" values; any other submode gives false.
     */
    protected boolean isRegressionAvailable() {
        Study study = getStudy();
        if (study == null || !study.hasData()) {
            return false;
        }
        String submode = request.getParameter("regMod");
        if (submode == null) {
            submode = "corr";
        }
        if (submode.equals("reg")) {
            String[] indep = request.getParameterValues("indeps");
            String[] dep = request.getParameterValues("dep");
            if (indep != null && dep != null) {
                return true;
            }
        } else if (submode.equals("corr")) {
            return request.getParameterValues("c") != null && request.getParameterValues("c").length > 1;
        }
        return false;
    }

    /**
     * A study that is found is cached for later calls. A null result is not cached, so the lookup,
     * with its fallback to the first cube's study, runs again on the next call.
     */
    public Study getStudy() {
        if (study == null) {
            study = Parameters.get().getStudy();
            // Fall back to the study of the first cube
            if (study == null) {
                List<Cube> cubes = Parameters.get().getCubes();
                Cube cube = null;
                if (cubes.size() > 0) {
                    cube = cubes.get(0);
                }

                if (cube != null) {
                    study = cube.getStudy();
                }
            }
        }
        return study;
    }

    /**
     * Expects at least one cube, since it reads the list's first element without checking its
     * size.
     */
    public Cube getCube() {
        List<Cube> cubes = Parameters.get().getCubes();
        return cubes.get(0);
    }

    public Study getTempStudy() {
        return Parameters.get().getStudyDoc();
    }

    /**
     * A null mode is reported as "documentation", so callers can compare with equals without a
     * null check.
     */
    protected String getMode() {
        String mode = Parameters.get().getMode();
        if (mode == null) {
            mode = "documentation";
        }
        return mode;
    }

    protected String getSubMode() {
        return Parameters.get().getSubmode();
    }

    /**
     * An explicit analysismode parameter wins; otherwise regression mode maps to "regression" and
     * every other mode to "table".
     */
    protected String getAnalysisMode() {
        String analysismode = request.getParameter("analysismode");
        if (analysismode == null) {
            String mode = getMode();
            if (mode.equals("regression")) {
                analysismode = "regression";
            } else {
                analysismode = "table";
            }
        }
        return analysismode;
    }

    public void setIsLogin(boolean login) {
        this.isLogin = login;
    }

    public boolean getIsLogin() {
        return this.isLogin;
    }

    /**
     * In the indicator menu the interesting variables are the ones positioned from boundary2 on.
     * 
     * returns the title for the data result screen
     */
    public static String getIndicatorTitle(Matrix matrix) {
        StringBuilder label = new StringBuilder();

        try {
            boolean first = true;

            // Starts at boundary2, so only layer variables contribute to the title.
            for (int i = matrix.getBoundary2(); i < matrix.getOrderOfVars().length; i++) {
                TabulateVariable var = matrix.getVariable(i);
                TabulateCategory cat = (TabulateCategory) var.getCategories()[var.getSelectedCategory()];
                // A selected category at level 1 whose level holds a single category is left out
                // of the title unless interactive titles are enabled.
                if (var.getCategoryLevel(cat.getCode()) == 1 && var.getCategories(var.getCategoryLevel(cat.getCode())).length == 1) {
                    // No filter icon will be displayed so append it only if the interactive titles preference is set
                    if (!WebProperties.getInstance(false).useInteractiveTitles()) {
                        continue;
                    }
                }
                // The first label is preceded by an HTML minus entity and later ones by commas.
                // For example, layers labelled A and B give " &minus; A, B".
                if (first) {
                    label.append(" &minus; ");
                    first = false;
                } else {
                    label.append(", ");
                }
                label.append(cat.getLabel());
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
        return label.toString();
    }

}
