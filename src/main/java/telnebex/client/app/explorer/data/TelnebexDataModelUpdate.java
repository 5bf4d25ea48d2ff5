package telnebex.client.app.explorer.data;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.log4j.Priority;

/** This class is used to notify TelnebexDataViews that there has been changes in the TelnebexData
 *  model. The class uses static integers to identify what kind of update has taken
 *  place. Typically an update to a simple graph may be that one or more values
 *  have changed, while the update to a row in a table may trigger a more 
 *  exstensive update that involves a whole new tree structure. 
 *  */
public class TelnebexDataModelUpdate implements Serializable
{

    /** No update has taken place.*/
    public static final int NO_UPDATE = 0;

    /** Values has changed but not the overall structure*/
    public static final int VALUES_CHANGED = 1;

     /** If this integer is contained in an TelnebexDataModelUpdate, the structure
      *  of the TelnebexData model has changed, eg the expand/collapse action may
      *  be set by the user*/
     public static final int STRUCTURE_CHANGED = 2;


    /** Adding or removing a variable will require a complex calculation.*/
    public static final int VAR_COMPOSITION_CHANGED = 3;

    /** A variable has been removed from the data model, triggering a calculation*/
    public static final int VAR_REMOVED = 4;
    
    /** A variable has been added to the data model, triggering a calculation*/
    public static final int VAR_ADDED = 5;


    /**
     * The constructor accepts any value from 0 to MULTI.
     */
    public static final int SINGLE = 9;
    public static final int MULTI = 10;


    protected static org.apache.log4j.Category log = org.apache.log4j.Category.getInstance(TabulateData.class);
    private int message = NO_UPDATE;


    public TelnebexDataModelUpdate(int message)
    {
        if ( message <0 ||  message > MULTI){
            throw new IllegalArgumentException( "Parameter message out of legal range: " + message);
        }

        this.message = message;
    }

    public int getMessage(){

        return message;
    }



     /**
     * A String that describes the class/component
     * @return String - a descriptive string where the class name and the static
     * variable name of the parameter message is retrieved via the reflection.
     */
    public String toString(){
        // getFields returns public fields only, so the protected log field is not examined. A
        // public static non-int field would make getInt throw, and that exception is caught and
        // logged.
        Field[] fields = getClass().getFields();

        boolean found = false;
        int i=0;

        String fieldName = null;

        while ( !found && i < fields.length)
        {
            try{
                // For a static field the object argument to getInt is ignored. The constant values
                // are distinct, so at most one field matches.
                if ( Modifier.isStatic( fields[i].getModifiers())
                      && message == fields[i].getInt( fields[i]))
                {
                  found = true;
                  fieldName = fields[i].getName();
                }
            }
            catch( IllegalArgumentException e)
            {
                if( log.isEnabledFor( Priority.ERROR))
                    log.error(e, e);
            }
            catch( IllegalAccessException e)
            {
                if( log.isEnabledFor( Priority.ERROR))
                    log.error(e, e);
            }
          i++;
        }

        // Without assertions enabled, an unmatched code returns "TelnebexDataModelUpdate.null".
        assert found: "If the field is not found, something is very wrong";

        return "TelnebexDataModelUpdate." + fieldName;
    }

}
