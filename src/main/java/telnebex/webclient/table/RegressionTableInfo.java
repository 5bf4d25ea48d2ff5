package telnebex.webclient.table;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.Protocol;
import telnebex.api.faster.Variable;
import telnebex.util.Roman;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class for managing and presentation of regression tables
 * Extends TableInfo
 */
public class RegressionTableInfo extends TableInfo {

    private Log log = LogFactory.getLog(this.getClass());

    public RegressionTableInfo(HttpServletRequest request) {
        super(request);
    }

    /**
     * Fetches dependant variable
     * @return Hashtable containg the dep.variable as faster object, the label
     * and the uri to be used when removing the variable.
     */
    public Hashtable getDepVar() {
        // The "dep" parameter holds the id that is looked up in the Protocol database. Without it
        // no dependent variable is chosen, and the method returns null.
        String dep = request.getParameter("dep");
        if (dep == null) {
            return null;
        }
        Hashtable table = new Hashtable();
        try {
            Variable variable = (Variable) Protocol.getDB().retrieve(dep);
            String label = variable.getLabel();
            // A null or empty label falls back to the variable name, so the page always has text
            // to show.
            if (label == null || label.length() == 0) {
                label = variable.getName();
            }
            table.put("label", label);
            // The removal link rebuilds the current query with this "dep" value left out.
            table.put("remove", getRemovingLink("dep", dep));
            table.put("variable", variable);
            return table;
        } catch (Exception e) {
            log.error("Could not load the variable: " + dep, e);
        }
        return null;
    }

    /**
     * Fetches independant variables
     * @return List containing Hashtables containing the ind.variable as faster object, the label
     * and the uri to be used when removing the variable.
     */
    public List getIndepVars() {
        try {
            // "indeps" can repeat. Each id is loaded on its own. An id that fails to load is
            // skipped, so the list can be shorter than the parameters, or even empty.
            String[] indep = request.getParameterValues("indeps");
            if (indep == null) {
                return null;
            }
            List inDeps = new Vector();
            for (int i = 0; i < indep.length; i++) {
                Hashtable table = new Hashtable();
                String s = indep[i];
                try {
                    Variable inDep = (Variable) Protocol.getDB().retrieve(s);
                    // Here only a null label falls back to the name. An empty label is kept as it
                    // is.
                    table.put("label", inDep.getLabel() != null ? inDep.getLabel() : inDep.getName());
                    table.put("remove", getRemovingLink("indeps", s));
                    table.put("variable", inDep);
                    inDeps.add(table);
                } catch (Exception e) {
                    log.error("Could not load the variable: " + s);
                }
            }
            return inDeps;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Roman getRoman() {

        return Roman.getInstance();
    }

    public boolean getIsComplete() {
        // Only null is checked, so an empty list of independents still counts as complete.
        if (getDepVar() != null && getIndepVars() != null) {
            return true;
        }
        return false;
    }

    /**
     * Gets a link that can be inserted into a correlation table containing the correlation
     * for the variables included in the query.
     * @return String containing the link to use in a correlation query, or null if variables hasn't been selected
     */
    public String getCorrelationLink() {
    	// Correlation can be switched off in the web properties. In that case no link is offered.
    	if (!WebProperties.getInstance(false).enableCorrelation()) {
    		return null;
    	}
        if (!getIsComplete()) {
            return null;
        }
        StringBuffer link = new StringBuffer();
        link.append(ServletUtils.getServletUrlPrefix(request, null));
        link.append("?");
        // The old regMod and c values are dropped, so the link carries one mode and only the new c
        // list.
        link.append(URLUtils.excludeQueryParameter(new String[]{"regMod", "c"}));
        // The separator is written as "&amp;" because the link goes straight into HTML.
        link.append("&amp;");
        link.append("regMod=corr");

        // The dependent variable comes first, then the independents in request order. For dep A
        // and indeps B, C the link ends in "regMod=corr&amp;c=A&amp;c=B&amp;c=C", using each
        // variable's var id.
        List variables = new Vector();
        variables.add(((Variable) getDepVar().get("variable")));
        List list = getIndepVars();
        for (int i = 0; i < list.size(); i++) {
            variables.add(((Hashtable) list.get(i)).get("variable"));
        }
        for (int i = 0; i < variables.size(); i++) {
            Variable variable = (Variable) variables.get(i);
            link.append("&amp;");
            link.append("c=");
            link.append(variable.getVarID());
        }

        return link.toString();
    }
}
