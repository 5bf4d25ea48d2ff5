/*
 * Defines a menu entry with a fixed label, code and link, tied to no variable or table and always
 * enabled when built. Null fields read as empty strings, and an entry with no link gets a click
 * handler that returns false instead of hiding the view area.
 */
package telnebex.webclient.velocity.menu.dimensionentries;

import javax.servlet.http.HttpServletRequest;

public class ManualMenuEntry extends MenuEntry {

    protected String label;
    protected String code;
    protected String link;
    
    public ManualMenuEntry(HttpServletRequest request, String label, String code, String link){
        super(request, null, true, null);
        
        this.label = label;
        this.code = code;
        this.link = link;
    }
    
    public ManualMenuEntry(HttpServletRequest request, String label, String code){
        this(request, label, code, null);
    }
    
    public ManualMenuEntry(HttpServletRequest request, String label){
        // With only a label, the label doubles as the code.
        this(request, label, label, null);
    }
    
    public String getLabel(){
        if(this.label != null){
            return this.label;    
        }
        return "";
    }
    
    public String getShortLabel(){
        return getLabel();
    }
    
    public String getLink(){
       if(this.link != null){
           return this.link;
       }
       return "";
    }
    
    public String getCode(){
        if(this.code != null){
            return this.code;
        }
        return "";
    }
    
    public String getOnclick(){
        // An empty link, whether null or given as "", cancels the click; any other link uses the
        // base handler.
        if("".equals(getLink())){
            return " onclick=\"return false\" ";
        }
        return super.getOnclick();
    }
    
    public String toString(){
        return getLabel();
    }
}
