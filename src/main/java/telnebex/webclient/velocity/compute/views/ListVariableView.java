/*
 * Reads the selected variable ids and a numeric argument from the HTTP request and turns them into
 * a compute formula through the inherited createFormula. It also echoes the remaining request
 * parameters back as escaped name/value pairs so the form can be re-submitted. getFormula runs
 * only when at least one listed variable could be retrieved and execution was requested. A
 * non-numeric numValue sets the translated error message and stops execution.
 */
package telnebex.webclient.velocity.compute.views;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.Protocol;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.exception.analysis.StopExecutionException;
import telnebex.webclient.utils.HTMLUtils;

/**
 * View for operations with the scheme list of variables
 * 
 *  
 */
public class ListVariableView extends Views {
    /**
     * Creates a new ListVariableView
     * 
     * @param request
     * @param type
     */
    public ListVariableView(HttpServletRequest request, String type) {
        super(request, type);
    }

    /**
     * Returns the formula for the selected variables, or null if it cannot be executed
     */
    public String getFormula() throws WebException {

        if (!canBeExecuted()) {
            return null;
        }

        if (!getIfExecuteIsRequested()) {
            return null;
        }

        try {
            // The number is parsed before createFormula is called, so a value such as "abc" throws
            // here and never reaches the formula builder.
            return createFormula(scheme, Double.parseDouble(getNumValue()), getNumValue());
        } catch (NumberFormatException e) {
        	errormessage =translation.getString("compute_nan");
        	// The user-facing text travels in errormessage, so the exception itself carries an
        	// empty message.
        	throw new StopExecutionException("");
        }
    }

    public String getNumValue() {
        // The default applies only when the parameter is absent: scheme 1 gives "1", any other
        // scheme "0". An empty string that is present is returned as is and then fails parsing.
        if (scheme == 1) {
            return (request.getParameter("numValue") != null) ? request.getParameter("numValue") : Integer.toString(1);
        } else {
            return (request.getParameter("numValue") != null) ? request.getParameter("numValue") : Integer.toString(0);
        }
    }
    
    public boolean canBeExecuted(){
    	// Ids whose retrieval throws are dropped from the list, so if every selected id fails this
    	// returns false.
    	return (getVariables().size()>0);
    }

    public List getVariables() {
        List variables = new Vector();
        String[] varIds = request.getParameterValues("compVar");
        if (varIds != null && varIds.length > 0) {
            for (int i = 0; i < varIds.length; i++) {
                try {
                    // Each failing lookup is printed and skipped; the surviving variables keep the
                    // order of the request values.
                    variables.add(Protocol.getDB().retrieve(varIds[i]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return variables;
    }

    public List getAddForm() {
    	
        List form = new Vector();
        Enumeration enumeration = request.getParameterNames();
        while (enumeration.hasMoreElements()) {
            String parameter = (String) enumeration.nextElement();
            // These control and output fields are left out. Every other parameter, compVar
            // included, yields one entry per value, so compVar=a&compVar=b gives two entries.
            if (!(parameter.equals("remove") ||parameter.equals("_cancelled") ||parameter.equals("_opID")||parameter.equals("numValue")
            		|| parameter.equals("label") ||parameter.equals("store") ||parameter.equals("varname"))) {
                String[] values = request.getParameterValues(parameter);
                for (int i = 0; i < values.length; i++) {
                    Hashtable table = new Hashtable();
                    table.put("name", HTMLUtils.escapeHtml(parameter));
                    String key = HTMLUtils.escapeHtml(values[i]);
                    table.put("value",key);
                    form.add(table);
                }
            }
        }
        return form;
    }
}
