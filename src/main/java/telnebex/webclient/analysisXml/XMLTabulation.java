/*
 * Prepares a tabulation result for display from the layout choices in the request. The constructor
 * stores the data, request and analysis type, loads the translation bundle and at once calls
 * prepareData, which splits the table's variables into stubs, headers and layers, assigns variable
 * codes, applies grouping, subsets and layer selections, and sorts categories and cells. getTotals
 * then derives two flags from the stored boundaries and the analysis type.
 */
package telnebex.webclient.analysisXml;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.Protocol;
import telnebex.api.faster.Variable;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.velocity.analysis.GraphIcons;
import telnebex.webclient.velocity.analysis.TabulateHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XMLTabulation extends TabulateHelper {
    private Log log = LogFactory.getLog(this.getClass());
    private TabulateData data;
    private HttpServletRequest request;
    private int analysistype;
    ResourceBundle translation;
    DecimalFormat form, no_decimal;

    public XMLTabulation(TabulateData data, HttpServletRequest request, int analysistype) {
        this.data = data;
        this.request = request;
        this.analysistype = analysistype;
        this.translation = WebviewTranslation.getTranslation();
        // All preparation happens during construction, so the request parameters are read here,
        // before any other method of this object runs.
        prepareData();
    }

    private void prepareData() {
        Matrix table = data.getTable();
        String[] stubs = GraphIcons.getValidVariables(request.getParameterValues("stubs"));
        String[] headers = GraphIcons.getValidVariables(request.getParameterValues("headers"));
        String[] layers = GraphIcons.getValidVariables(request.getParameterValues("layers"));
        List variableUrls = new Vector();
        // setVariableCode pairs variableUrls entry i with table variable i, so appending stubs,
        // then headers, then layers must match the table's variable order.
        int stubslength = 0;
        int headerslength = 0;
        if (stubs != null) {
            variableUrls.addAll(Arrays.asList(stubs));
            stubslength = stubs.length;
        }
        if (headers != null) {
            variableUrls.addAll(Arrays.asList(headers));
            headerslength = headers.length;
        }
        if (layers != null) {
            variableUrls.addAll(Arrays.asList(layers));
        }
        // Example: two stubs, one header and one layer give boundary 2 and boundary2 3, so indexes
        // 0 and 1 are stubs, 2 is the header and 3 onward are layers.
        table.setBoundary(stubslength);
        table.setBoundary2(stubslength + headerslength);
        setVariableCode(table, variableUrls);
        createGroupedCategories(table, request);

        applySubset(request, data.getTable(), false);
        applyLayers(table, request);
        // Each variable's hierarchy is sorted before sortCategoriesByHierarchy runs, and
        // data.changed() is signalled after that step and again after the cell sort.
        table.setCellsNeedsSorting(true);
        for (int i = 0; i < table.getOrderOfVars().length; i++) {
            table.getVariable(i).sortHierarchy();
        }
        sortCategoriesByHierarchy(table);
        data.changed();
        sortCellsByNumber(request, data);
        data.changed();
    }

    private void setVariableCode(Matrix table, List urls) {
        Hashtable contains = new Hashtable();
        String measure = request.getParameter("measure");
        // Only the first measure variable gets the code; a longer list is warned about and its
        // other entries are left unchanged.
        if (measure != null) {
            List list = table.getMeasureList();
            if (list != null) {
                if (list.size() > 1) {
                    log.warn("The measure list is larger than 1");
                }
                // A failed lookup, or a result that is not a Variable, is printed and the measure
                // keeps its previous code.
                try {
                    Variable var = (Variable) Protocol.getDB().retrieve(measure);
                    MeasureVariable measureVar = (MeasureVariable) list.get(0);
                    measureVar.setCode(var.getVarID());
                    contains.put(var.getVarID(), "");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        int[] order = table.getOrderOfVars();
        for (int i = 0; i < order.length; i++) {
            TabulateVariable current = table.getVariable(i);
            try {
                // If fewer URLs than table variables were given, get(i) throws and that variable
                // gets no new code.
                Variable variable = (Variable) Protocol.getDB().retrieve((String) urls.get(i));
                current.setCode(variable.getVarID());
                contains.put(variable.getVarID(), "");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void applyLayers(Matrix table, HttpServletRequest request) {
        Vector layers = new Vector();
        // Variables at index boundary2 and above are the layers; with none, the method returns
        // before calling setLayers.
        for (int k = 0; k < table.getOrderOfVars().length; k++) {
            if (k >= table.getBoundary2())
                layers.add(table.getVariable(k));
        }
        if (layers.size() == 0)
            return;
        for (int i = 0; i < layers.size(); i++) {
            TabulateVariable variable = (TabulateVariable) layers.get(i);
            setLayers(request, variable);
        }
    }

    public boolean[] getTotals() {
        boolean[] result = new boolean[2];
        result[0] = true;
        result[1] = true;
        Matrix table = data.getTable();
        // Both flags start true and only analysis type 0 can clear them, based on the stub count
        // (boundary) and the stub-plus-header count (boundary2).
        if (analysistype == 0) {
            int boundary = table.getBoundary();
            int boundary2 = table.getBoundary2();
            // One variable in total: a single stub (1 > 0) clears the first flag, a single header
            // (0 > 1 fails) clears the second.
            if (boundary2 == 1) {
                if (boundary > (boundary2 - boundary)) {
                    result[0] = false;
                }
                else {
                    result[1] = false;
                }
            }
            else if (boundary == 0 && boundary2 > 0) {
                // Two or more headers with no stubs clear the second flag.
                result[1] = false;
            }
            else {
                // No headers, including an empty layout where both boundaries are 0, clears the
                // first flag; stubs and headers both present leave both flags true.
                if (boundary == boundary2) {
                    result[0] = false;
                }
                if (boundary == 0 && boundary2 > 0 && table.getOrderOfVars().length - boundary2 > 0) {
                    result[0] = false;
                    result[1] = false;
                }
            }
        }
        return result;
    }
}
