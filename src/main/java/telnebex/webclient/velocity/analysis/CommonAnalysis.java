package telnebex.webclient.velocity.analysis;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.Protocol;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.velocity.servlet.Parameters;

/**
 * Class <code>CommonAnalysis</code> provides some common methods for the analysis classes.
 *
 */
public class CommonAnalysis {


    /**
     * Reorders the data in tabulateData so that it reflects the stubs. headers and layers in the
     * request.
     */
    protected void reorderDataAsInUrl(TabulateData tabulateData, HttpServletRequest request) {

        // Reorder the data from url parameters
        String[] codearray = getRequestedArray(getValidVariables(request.getParameterValues("stubs")),
                getValidVariables(request.getParameterValues("headers")), getValidVariables(request.getParameterValues("layers")));
        // The codearray holds stub IDs, then header IDs, then layer IDs, so stubs take the first
        // positions.
        reorderMatrix(tabulateData.getTable(), codearray);
        // Set the new boundary
        int boundary = getValidSize(getValidVariables(request.getParameterValues("stubs")));
        // Boundary ends the stubs and boundary2 ends the headers. For example, 2 valid stubs and 1
        // valid header give 2 and 3.
        int boundary2 = boundary + getValidSize(getValidVariables(request.getParameterValues("headers")));
        tabulateData.getTable().setBoundary(boundary);
        tabulateData.getTable().setBoundary2(boundary2);
        tabulateData.changed();

    }


    /**
     * Counts only the values the DB retrieves without throwing. Null or empty input gives 0.
     */
    private int getValidSize(String[] parameterValues) {
        if (parameterValues == null || parameterValues.length == 0) {
            return 0;
        }
        int count = 0;
        for (String parameterValue : parameterValues) {
            try {
                Protocol.getDB().retrieve(parameterValue);
                count++;
            } catch (Exception e) {
            }
        }
        return count;
    }

    /**
     * Null arrays are treated as empty. Entries that fail retrieval or the Variable cast are
     * skipped with a stack trace, so the result can be shorter than the input.
     */
    protected String[] getRequestedArray(String[] stubs, String[] headers, String[] layers) {
        if (stubs == null) {
            stubs = new String[0];
        }
        if (headers == null) {
            headers = new String[0];
        }
        if (layers == null) {
            layers = new String[0];
        }

        List requested = new Vector();

        for (String stub : stubs) {
            try {
                requested.add(((Variable) Protocol.getDB().retrieve(stub)).getVarID());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (String header : headers) {
            try {
                requested.add(((Variable) Protocol.getDB().retrieve(header)).getVarID());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (String layer : layers) {        
            try {
                requested.add(((Variable) Protocol.getDB().retrieve(layer)).getVarID());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (String[]) (String[])requested.toArray(new String[requested.size()]);

    }


    /**
     * Swaps entries in the variable order of the matrix so that it follows the codes in codearray.
     */

    protected void reorderMatrix(Matrix matrix, String[] codearray) {
        // Swaps are made in place in the array returned by getOrderOfVars. Positions beyond the
        // end of codearray keep their variables.
        int[] order = matrix.getOrderOfVars();

        for (int i = 0; i < order.length && i < codearray.length; i++) {
            TabulateVariable var = matrix.getVariable(i);
            if (var != null) {
                if (!var.getCode().equals(codearray[i])) {
                    // The search does not stop at the first match. Every later variable with the
                    // requested code is swapped into position i.
                    for (int j = i; j < order.length; j++) {
                        TabulateVariable curvar = (TabulateVariable) matrix.getVariable(j);
                        if (curvar.getCode().equals(codearray[i])) {
                            int first = order[i];
                            int last = order[j];
                            order[i] = last;
                            order[j] = first;
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks whether an array of strings are valid urls, or if they can be constructed into valid
     * URLS (relative URLs). Returns the input for null or empty input.
     *
     * @param vars the array of vars to check
     * @return the valid URLs in the input
     */
    public static String[] getValidVariables(String[] vars) {
        // Null or empty input is returned unchanged, so callers must still check for null.
        if (vars == null || vars.length == 0) {
            return vars;
        }
        List result = new Vector();
        for (String var : vars) {
            try {
                Protocol.getDB().retrieve(var);
                result.add(var);
            } catch (MalformedURLException relative) {
                // A MalformedURLException is taken to mean a relative reference, which is resolved
                // against the current study's variable URL.
                Study study = Parameters.get().getStudy();
                String url = HTMLUtils.getVariableUrl(study, var);
                try {
                    Protocol.getDB().retrieve(url);
                    result.add(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (String[]) result.toArray(new String[result.size()]);
    }

}
