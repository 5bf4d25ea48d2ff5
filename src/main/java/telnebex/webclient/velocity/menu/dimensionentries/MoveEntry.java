/*
 * Builds one menu entry that moves a variable into the table's stub, header or layer section, or
 * removes it from the view, as chosen by toWhere. The constructor turns toWhere into a CSS class
 * and, for layer moves, asks disableLayer whether to disable the entry. getLink rebuilds the
 * servlet URL: it drops the current section, bookmark and chart-type parameters, re-adds every
 * other variable in its present section, and appends the moved variable under its target section.
 * getLink and swapChartType both read the section lists and chart type from Parameters.get(), and
 * swapChartType decides whether the chart type flips between T13 and T25.
 */
package telnebex.webclient.velocity.menu.dimensionentries;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.faster.Study;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.servlet.Parameters;

/**
 * Menu entry for moving variables.
 */
public class MoveEntry extends MenuEntry {

    /**
     * Variable on which we move
     */
    private TabulateVariable variable;

    /**
     * Target: 1 = header, 2 = layer, 0 = stub, -1 = remove
     */
    private final int toWhere;

    /**
     * Kept so getLink can build the servlet URL prefix from the same request.
     */
    private HttpServletRequest request;

    /**
     * Compared, together with mode, against "graph", "timeline" and "map" in getLabel and
     * disableLayer.
     */
    private String submode;

    private String mode;


    /**
     * Constructor
     *
     * @param variable Group/Variables the move is acting on
     * @param table    The matrix object behind the view
     * @param toWhere  Where the variable is supposed to move: 1 = header, 2 = layer, 0 = stub, -1 = remove
     * @param enabled  Whether the link is enabled at all
     */
    public MoveEntry(HttpServletRequest req, TabulateVariable variable, int toWhere, Matrix table, String mode, String submode, boolean enabled) {
        super(req, variable, enabled, table);
        this.variable = variable;
        this.toWhere = toWhere;
        this.request = req;
        // submode and mode must be assigned before the toWhere branch below, because disableLayer
        // reads them.
        this.submode = submode;
        this.mode = mode;
        // A toWhere outside -1..2 adds no CSS class, although getLink and getLabel still treat it
        // as a removal.
        if (toWhere == 1) {
            classes.add("toHead");
        } else if (toWhere == 2) {
          // A disabled layer move keeps its toLayer class, so it is still styled as a layer entry.
          if (disableLayer()){
            setEnabled(false);
          }
          classes.add("toLayer");
        } else if (toWhere == 0) {
            classes.add("toStub");
        } else if (toWhere == -1) {
            classes.add("remove");
        }
    }


    /**
     * @see MenuEntry#getOnclick()
     */
    @Override
    public String getOnclick() {
        if (enabled) {
            // Size is judged from the table, the variable and its number of categories; a layer
            // move always passes false to hideTheViewArea, whatever the size.
            boolean tooLarge = ServletUtils.isTooLarge(table, variable, variable.getCategories().length);
            if (toWhere == 2) {
                tooLarge = false;
            }
            return " onclick=\" return hideTheViewArea(" + tooLarge + ")\" ";
        }
        return "";
    }

    /**
     * @see MenuEntry#getLink()
     */
    @Override
    public String getLink() {
        // Disabled entries link to "#", so none of the query building below runs for them.
        if (!enabled) {
            return "#";
        }
        StringBuffer link = new StringBuffer();
        String code = variable.getCode();
        // place is reassigned before each parameter is written; its starting value is never used
        // on its own.
        String place = "stubs";
        String prefix = "";

        link.append(ServletUtils.getServletUrlPrefix(request, null));
        link.append("?");

        // These parameters are removed from the carried-over query because the rest of this method
        // writes the section and chart-type parameters afresh; keeping them would repeat them in
        // the link.
        String query = URLUtils.excludeQueryParameter(
                new String[]{
                    "headers",
                    "stubs",
                    "layers",
                    "openBookmark",
                    "charttype"
                }
        );
        if (!Parameters.get().isCube()) {
            StringBuilder varurl = new StringBuilder();
            Study study = Parameters.get().getStudy();
            URL urlprefix = study.getID();
            varurl.append(urlprefix.getProtocol());
            varurl.append("://");
            varurl.append(urlprefix.getHost());
            varurl.append(":");
            varurl.append(urlprefix.getPort());
            varurl.append("/obj/fVariable/");
            // If the short ID cannot be read, the stack trace is printed and the URL continues
            // with "_" and no short ID.
            try {
                varurl.append(study.getShortId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            varurl.append("_");
            prefix = HTMLUtils.encode(varurl.toString());
            // The prefixed code is what the section loops compare against to leave the moved
            // variable out, and what swapChartType receives.
            code = varurl.toString() + code;
        }

        link.append(query);
        // Missing section lists become empty arrays, so the emptiness test and the loops below
        // need no null checks.
        String[] stubs = Parameters.get().getCubeStubVariableCodes();
        if (stubs == null) {
            stubs = new String[0];
        }

        String[] heads = Parameters.get().getCubeHeaderVariableCodes();
        if (heads == null) {
            heads = new String[0];
        }

        String[] filters = Parameters.get().getCubeLayerVariableCodes();
        if (filters == null) {
            filters = new String[0];
        }

        //Check if we have to change the chart type
        String charttype = Parameters.get().getChartType();
        // The chart type is toggled only when it is T13 or T25, in any case, and swapChartType
        // agrees. The result is always upper-case: "t13" with a swap becomes "T25".
        if (
                charttype != null && !"".equals(charttype)
                && ("T13".equalsIgnoreCase(charttype) || "T25".equalsIgnoreCase(charttype))
                && swapChartType(code)
        ) {
            charttype = "T13".equalsIgnoreCase(charttype) ? "T25" : "T13";
        }
        // A view without a chart type passes none on (not the text "null").
        if (charttype != null) {
            link.append("&amp;");
            link.append("charttype");
            link.append("=");
            link.append(charttype);
        }

        // When the request names no sections at all, sections come from the table's boundaries.
        // Example: with boundary 1, boundary2 3 and four variables, index 0 is a stub, 1 and 2 are
        // headers, and 3 is a layer.
        if ((stubs.length == 0) && (heads.length == 0) && (filters.length == 0)) {

            // The quickest way to add the variables for the old chart
            int[] order = table.getOrderOfVars();
            for (int i = 0; i < order.length; i++) {
                String varCode = table.getVariable(i).getCode();
                if (!varCode.equals(code)) {
                    place = "stubs";
                    if (i >= table.getBoundary()) {
                        place = "headers";
                    }
                    // This test runs after the header test and overrides it. If getBoundary2 is
                    // not above getBoundary, no variable ends up in the headers.
                    if (i >= table.getBoundary2()) {
                        place = "layers";
                    }
                    link.append("&amp;");
                    link.append(HTMLUtils.encode(place));
                    link.append("=");
                    link.append(HTMLUtils.encode(varCode));
                }
            }
        } else {

            // takeover the section itself

            for (String varCode : stubs) {
                // The moved variable is left out, so it appears only once, in its target section
                // at the end. This comparison is case-sensitive, while swapChartType's layer check
                // ignores case.
                if (!varCode.equals(code)) {
                    place = "stubs";
                    link.append("&amp;");
                    link.append(HTMLUtils.encode(place));
                    link.append("=");
                    link.append(HTMLUtils.encode(varCode));
                }
            }
            for (String varCode : heads) {
                if (!varCode.equals(code)) {
                    place = "headers";
                    link.append("&amp;");
                    link.append(HTMLUtils.encode(place));
                    link.append("=");
                    link.append(HTMLUtils.encode(varCode));
                }
            }

            for (String varCode : filters) {
                if (!varCode.equals(code)) {
                    place = "layers";
                    link.append("&amp;");
                    link.append(HTMLUtils.encode(place));
                    link.append("=");
                    link.append(HTMLUtils.encode(varCode));
                }
            }
        }

        // Any toWhere other than 1, 2 or 0 is written as "remove". Example: toWhere -1 for AGE in
        // a cube ends the link with "&amp;remove=AGE".
        link.append("&amp;");
        //Add the variable
        if (toWhere == 1) {
            link.append(HTMLUtils.encode("headers"));
        } else if (toWhere == 2) {
            link.append(HTMLUtils.encode("layers"));
        } else if (toWhere == 0) {
            link.append(HTMLUtils.encode("stubs"));
        } else {
            link.append(HTMLUtils.encode("remove"));
        }
        link.append("=");
        // prefix is already encoded, so only the bare variable code is encoded here.
        link.append(prefix);
        link.append(HTMLUtils.encode(variable.getCode()));
        return link.toString();
    }

    /**
     * Check whether moving the variable with the given code requires
     * swapping the chart type between T13 and T25.
     *
     * @param code code of the variable being moved
     */
    protected boolean swapChartType(String code) {
        // Counts only stubs and headers; layers matter just for the removal case.
        boolean swap = false;
        String[] stubs = Parameters.get().getCubeStubVariableCodes();
        if (stubs == null) {
            stubs = new String[0];
        }

        String[] heads = Parameters.get().getCubeHeaderVariableCodes();
        if (heads == null) {
            heads = new String[0];
        }

        String[] filters = Parameters.get().getCubeLayerVariableCodes();
        if (filters == null) {
            filters = new String[0];
        }


        // Case-insensitive check of whether the variable currently sits in the layers.
        boolean isInFilter = false;
        for (String filterCode : filters) {
            if (code.equalsIgnoreCase(filterCode)) {
                isInFilter = true;
                break;
            }
        }


        // A stub or header move swaps when exactly one variable is in stubs and headers together.
        // A layer move swaps when there are exactly two. A removal swaps when there are two and
        // the variable is not a layer. Example: stubs [A], headers [B] and toWhere 2 give true. A
        // stub or header move with any other count matches none of the branches and returns false.
        if (
           (toWhere == 1
                ||
            toWhere == 0
           )
           &&
           ((stubs.length + heads.length) == 1)
        ) {
                if ((stubs.length + heads.length) == 1) {
                    swap = true;
                }
        } else if (toWhere == 2) {
            if ((stubs.length + heads.length) == 2) {
                swap = true;
            }
        } else if (toWhere == -1) {
            if (!isInFilter && (stubs.length + heads.length) == 2) {
                swap = true;
            }
        }

        return swap;
    }


    /**
     * @see MenuEntry#getLabel()
     */
    @Override
    public String getLabel() {
        // Tests are case-sensitive, and timeline, graph and map are checked in that order, each
        // against submode or mode. Example: submode "map" with mode "graph" gives the graph text,
        // because graph is tested first.
        if (toWhere == 1) {
            return translation.getString("movetohead");
        } else if (toWhere == 2) {
            return translation.getString("movetolayers");
        } else if (toWhere == 0) {
            if("timeline".equals(submode) || "timeline".equals(mode)){
                return translation.getString("layertograph");
            } else if("graph".equals(submode) || "graph".equals(mode)){
                return translation.getString("layertograph");
            } else if("map".equals(submode) || "map".equals(mode)){
                return translation.getString("layertomap");
            } else {
                return translation.getString("movetostub");
            }

        } else {
            if("timeline".equals(submode) || "timeline".equals(mode)){
                return translation.getString("removefromgraph");
            } else if("graph".equals(submode) || "graph".equals(mode)){
                return translation.getString("removefromgraph");
            } else if("map".equals(submode) || "map".equals(mode)){
                return translation.getString("removefrommap");
            }  else {
                return translation.getString("removefromtable");
            }
        }
    }

    /**
     * Return true if the layers have to be disabled
     * when viewing a graph
     */
    protected boolean disableLayer() {
        // Unlike getLabel, this comparison ignores case; only "graph" counts, not "timeline" or
        // "map".
        boolean disableLayer = false;
        //If it's a graph with only one variable,
        //placing it in the layer is not allowed.
        if (
           ("graph".equalsIgnoreCase(submode) || "graph".equalsIgnoreCase(mode))
           && table.getVariableCount() == 1
        ) {
            disableLayer = true;
        }
        return disableLayer;
    }

}
