package telnebex.webclient.spider;

import javax.swing.tree.DefaultMutableTreeNode;

import telnebex.api.faster.Section;
import telnebex.client.app.explorer.data.TabulateCategory;

/**
 * Tree node whose user object is either a Section or a measure (TabulateCategory); toString
 * supplies the displayed label.
 */
public class SpiderTreeNode extends DefaultMutableTreeNode
{

    public SpiderTreeNode(Object userObject)
    {
       try
       {
          // Sets the inherited field directly; the node still allows children, as with the
          // no-argument constructor.
          this.userObject = userObject;
       }
       catch (Exception e)
       {
          e.printStackTrace();
       }
    }
    
    public boolean isSection()
    {
        return userObject instanceof Section;
    }
    
    public boolean isMeasure()
    {
        return userObject instanceof TabulateCategory;
    }
    
    /**
     * @see Object#toString()
     */
    @Override
    public String toString()
    {
       try
       {
          // Shows the label instead of the user object's own toString; any exception from a label
          // getter yields "".
          if (isSection())
          {
             return ((Section) userObject).getLabel();
          }
          else if (isMeasure())
          {
             return ((TabulateCategory) userObject).getLabel();
          }
          else
          {
             return "";
          }
       }
       catch (Exception e)
       {
          return "";
       }
    }
    
    /**
     * This method returns the code of the TabulateCategory that userobject 
     * points to
     * @return the code of the measure associated with this node or an 
     * empty string if the node isn't a measure.
     */
    public String getCode()
    {
       try 
       {
          // Section nodes and nodes of any other type have no code and return "".
          if (isMeasure())
          {
             return ((TabulateCategory) userObject).getCode();
          }
          else
          {
             return "";
          }
       }
       catch (Exception e)
       {
          e.printStackTrace();
          return "";
       }
    }

}
