package telnebex.webclient.table;

import java.util.ResourceBundle;

import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebProperties;

/** A class for managing the creation of labels in tables */

public class DimensionLabel
{
    ResourceBundle translation;
    private TabulateVariable variable;
    
    public DimensionLabel(TabulateVariable variable, ResourceBundle language)
    {
        translation = language;
        this.variable = variable;
    }

     /**
         Returns the label for this variable. This might be the variable name or the label
     */
    public String getLabel()
    {
        String label = variable.getLabel();
        boolean showLevels = WebProperties.getInstance(true).showLevels();
        
        if (label==null || label.length()==0)
            label = variable.getName();
            
        // A level of -1 marks mixed levels. Otherwise the level name is added only when there are
        // more than two levels and it differs, ignoring case, from the variable's own label.
        if (showLevels)
        {
            int level = variable.getLevelOfSelectedCategories();
            if (level == -1)
            {
                label += ", " + translation.getString("mixed_level");
            }
            else
            {
                String name = variable.getLevelName(level);
                if (variable.getNumLevels() > 2 && !name.equalsIgnoreCase(variable.getLabel()))
                    label += ", " + name;
            }
        }

        return label;
    }
}
