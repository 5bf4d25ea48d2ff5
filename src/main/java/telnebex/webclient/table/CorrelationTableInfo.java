/*
 * Reads the parameters of a correlation request and turns them into lists and flags for the page.
 * Each "c" value is joined to the study's variable prefix, retrieved from the database and wrapped
 * as a table of variable, label and removal link. The "cor" parameter picks listwise or pairwise
 * handling, defaulting to listwise, and drives the selector entries, the displayed mode and the
 * switch link. The remaining parameters are echoed back as escaped name/value pairs, except for a
 * fixed set that is left out.
 */
package telnebex.webclient.table;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.Protocol;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.util.Roman;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.servlet.Parameters;

/**
 * The Class represents a correlation
 */
public class CorrelationTableInfo extends TableInfo
{
    public CorrelationTableInfo(HttpServletRequest request)
    {
        super(request);
    }
        
    public List getVariables()
    {
        try {
            // When no "c" parameter is present the method returns null, not an empty list, so
            // callers must check for null.
            String vars[] = request.getParameterValues("c");
            if(vars==null) {
                return null;
            }
            
            List variables = new Vector();
    
            // Any exception thrown outside the per-variable block, for example while reading the
            // mode or the prefix, falls to the outer catch and makes the whole method return null.
            String mode = Parameters.get().getMode();
            
            String varPrefix = HTMLUtils.getVariablePrefix(getStudy());
            
            for(int i=0;i<vars.length;i++) {              
                String var = vars[i];
                String url = varPrefix+var;
                
                // A variable that fails to load is skipped after its stack trace is printed, so
                // the returned list can be shorter than the "c" values.
                try {
                    Variable variable = (Variable) Protocol.getDB().retrieve(url);
                    Hashtable table = new Hashtable();
                    table.put("variable",variable);
                    
                    String prefix = "";
                    // In graph mode each label gets a number from its position among the "c"
                    // values; the third value gets "(" + Roman.inWords(3) + ") ". A skipped
                    // variable still uses up its number.
                    if(mode.equals("graph")) {
                        prefix = "("+Roman.inWords(i+1)+") ";
                    }

		    // Only a null label falls back to the name; an empty label is used as it is.
		    table.put("label",(variable.getLabel()!=null)?prefix+variable.getLabel():prefix+variable.getName());
                    table.put("remove",this.getRemovingLink("c",var));
                    
                    variables.add(table);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            
            }
            
            return variables;
            
        } catch (Exception e) {
            e.printStackTrace();	
            return null;
        }
    
        
        
    }


    private Study getStudy() {

        return Parameters.get().getStudy();
    }

    /**
     * Counts the raw "c" values, so two values make the correlation complete even if one of them
     * later fails to load.
     */
    public boolean getIsComplete()
    {
        String vars[] = request.getParameterValues("c");
        if (vars == null) {
            return false;
        }
        if (vars.length >= 2) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean getIsCorrelation()
    {
        return true;
    }

    /**
     * Produces the two selector entries. Only the entry matching the current mode gets a
     * "selected" key, and its presence, not its empty value, is the marker. A "cor" value other
     * than the two modes marks neither entry.
     */
    public List getWiseSelection() {
        List selector = new Vector();
        String selected = this.getWiseSelected();

        Hashtable hash = new Hashtable();        
        hash.put("label",translation.getString("listwise"));
        hash.put("value","listwise");
        
        if(selected.equals("listwise")) {
            hash.put("selected","");
        }

        selector.add(hash);
        
        hash = new Hashtable();        
        hash.put("label",translation.getString("pairwise"));
        hash.put("value","pairwise");
        
        if(selected.equals("pairwise")) {
            hash.put("selected","");
        }
        
        selector.add(hash);

        return(selector);        

    }   

    private String getWiseSelected() {
        
        // With no "cor" parameter the mode is listwise.
        return(request.getParameter("cor")!=null?request.getParameter("cor"):"listwise");
    }
    

    public boolean getIsListSelected() {        

        return getWiseSelected().equals("listwise");

    }
    
    /**
     * Rebuilds the current query without "cor" and appends the opposite mode; any mode other than
     * listwise switches to listwise. The separator is written as "&amp;" so the URL can go into
     * HTML markup as it is.
     */
    public String getSwitchUrl() {        
        
        StringBuffer url = new StringBuffer();

        url.append(ServletUtils.getServletUrlPrefix(request,null));
        url.append("?");

        url.append(URLUtils.excludeQueryParameter(new String[] {"cor"}));

        url.append("&amp;");
        
        if(getIsListSelected()) {
            url.append("cor=pairwise");
        } else {
            url.append("cor=listwise");
        }

        return(url.toString());
        
    }
    

    public boolean getIsCasesOn() {        

        String cases = request.getParameter("cases");
        // Only the exact value "on" counts; a missing or different value gives false.
        return((cases!=null)?cases.equals("on"):false);
        
    }
    

    public boolean getIsSignOn() {        

        String sign = request.getParameter("sign");
        return((sign!=null)?sign.equals("on"):false);

        
    }
    
    public String getSelectedWise() {
        
        // Uses the raw "cor" value as the translation key, so a value with no entry in the bundle
        // makes ResourceBundle.getString throw.
        return translation.getString(this.getWiseSelected());
        
    }
    
    /**
     * Each value of a multi-valued parameter becomes its own entry, with both the name and the
     * value HTML-escaped. Parameters named in getParametersToRemove are left out.
     */
    public List getForm() {        
        
        List form = new Vector();
        
        Enumeration enumeration = request.getParameterNames();
        
        Hashtable remove = getParametersToRemove();
        
        while(enumeration.hasMoreElements()) {
        
            String parameter = (String)enumeration.nextElement();
            
            if(remove.containsKey(parameter)) {
                continue;
            }
            
            String[] values = request.getParameterValues(parameter);
            
            for(int i=0;i<values.length;i++) {
                Hashtable table = new Hashtable();
                
                table.put("name",HTMLUtils.escapeHtml(parameter));
                
                String key = HTMLUtils.escapeHtml(values[i]);
                
                table.put("value",key);
                
                form.add(table);
            
            }    
        
        }
        
        return(form);

    }

    /**
     * Only the keys matter, for the containsKey checks in getForm; the stored values are empty
     * strings.
     */
    private Hashtable getParametersToRemove() {
        
        Hashtable remove = new Hashtable();
        
        remove.put("sign","");
        remove.put("cases","");
        remove.put("onaccess","");
        remove.put("remove","");
        
        return remove;
    }
    
}
