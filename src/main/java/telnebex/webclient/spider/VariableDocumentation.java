package telnebex.webclient.spider;

import telnebex.api.faster.Variable;
import telnebex.webclient.utils.HTMLUtils;

/**
 * A class holding the documentation data to show for a variable.
 */
public class VariableDocumentation
{
    /**
     * Not checked for null; every getter reads it.
     */
    private final Variable variable;

    public VariableDocumentation(Variable variable)
    {
        this.variable = variable;
    }

    /**
     * @return the notes of this variable
     */
    public String getText()
    {
        return variable.getNotes();
    }

    /**
     * @return the id of this variable
     */
    public String getId()
    {
        return variable.getVarID();
    }

    /**
     * @return the name of this variable
     */
    public String getName()
    {
        return variable.getName();
    }

    /**
     * @return the HTML-escaped label, or the name if there is no label
     */
    public String getLabel()
    {
    	// A failing getLabel is printed and handled like a missing label, falling back to the
    	// name.
    	String label = null;
    	try
    	{
    		label = variable.getLabel();
    	}
    	catch ( Exception e )
    	{
    		e.printStackTrace();
    	}
    	
    	if ( label == null )
    	{
    		label = variable.getName();
    	}
    	
        // The escaping also applies to the name fallback.
        return HTMLUtils.escapeHtml(label);
    }
}
