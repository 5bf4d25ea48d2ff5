/*
 * Builds one menu entry per hierarchy level of a variable, whose link switches the variable's
 * subset to the categories of that level. The constructor marks the entry selected when that level
 * holds the variable's selected categories and, in map mode, disables levels without a map ID.
 * getLink rebuilds the parameters from the Matrix, drops the old subset and openBookmark, and
 * appends a new subset made of the level's range plus the codes of the grouping categories now
 * showing. getId gives the element id, and getOnclick hands a size check to the page script.
 */
package telnebex.webclient.velocity.menu.dimensionentries;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.GroupingTabulateCategory;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.SubsetRangeCalculator;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.servlet.Parameters;

public class LevelMenuEntry extends MenuEntry {

    /**
     * Hierarchy level; level 0 is labelled with the translated ALL_LEVEL text.
     */
    private int level;
    private String attributename;
    /**
     * Shadows the inherited field; both hold the variable passed to the constructor.
     */
    private TabulateVariable variable;
    
    
    public LevelMenuEntry(HttpServletRequest req, TabulateVariable variable, int level, boolean isEnabled, Matrix table, boolean isMap) {
        super(req, variable, isEnabled, table);
        this.level = level;
        this.variable = variable; 
        // Subset parameter name, e.g. code REG gives REGsubset; getLink removes it from the copied
        // pairs and then appends it with the new value.
        attributename = variable.getCode() + "subset";
        // Sets the flag directly rather than through setSelected, so only the selectedLevel class
        // is added, not selected.
        if(variable.getLevelOfSelectedCategories() == level) {
            classes.add("selectedLevel");
            selected = true;
        }
        if(isMap){
    
            // Only in map mode, and only when this level has no map ID, is the entry disabled;
            // setEnabled also adds the disabled class.
            if(this.variable.getMapID(level) == null){
             this.setEnabled(false);}   
          
        }
        if(variable.getLevelOfSelectedCategories() == level) {
            this.classes.add("selectedLevel");
            selected = true;
        }
    }


    public String getLevelId() {
        String id = this.getId();
        return "id=\"" + id + "\"";
    }




    public String getId() {
       // Variable name plus level, e.g. name Region at level 2 gives Region_level_2.
       return variable.getName() + "_level_" + level;
        
    }

    public String getOnclick(){
        if(this.enabled){
            // ServletUtils.isTooLarge for this level's category count is written as true or false
            // into the call, and returning its result lets the script cancel the click.
            return  " onclick=\"return hideTheViewArea(" + ServletUtils.isTooLarge(this.table, this.variable, this.variable.getNumCategoriesAtLevel(this.level)) + ")\" ";
        }
        return "";
    }
    
    public String getLabel() {
        return getShortLabel();
    }
    
    public String getShortLabel(){
        if (this.level == 0) {
            // Reads the translation through Parameters rather than the inherited bundle.
            return Parameters.get().getTranslation().getString("ALL_LEVEL");
        }else{
          return this.variable.getLevelName(this.level);  
        }
        
    }

    /**
     * escapeAmps chooses &amp; for HTML attributes or a bare & for plain URLs. Both the copied
     * pairs and the appended separator follow it.
     */
    public String getLink(boolean escapeAmps) {
        if (!enabled) {
            return "#";
        }
        StringBuffer link = new StringBuffer();
        link.append(ServletUtils.getServletUrlPrefix(request, null));
        link.append("?");
        Map<String, String[]> pairs = URLUtils.getNameValuePairs(table);
        Map<String, String> remove = new Hashtable<String, String>();
        remove.put(attributename, "");
        remove.put("openBookmark", "");
        
        link.append(URLUtils.getStringOfMap(pairs, remove, new Hashtable<String, String>(), true, escapeAmps));
        // Both the copied pairs and this separator follow escapeAmps, so the URL never mixes &amp;
        // and bare &.
        String urlSep = escapeAmps ? "&amp;" : "&"; 
        link.append(urlSep);
        link.append(HTMLUtils.encode(attributename));
        link.append("=");
        link.append(HTMLUtils.encode(getSubset()));

        return link.toString();
        
    }

    
    
    public String getLink() {
        return getLink(true);
    }


    /**
     * Subset range of this level, followed by the codes of the showing grouping categories.
     */
    private String getSubset() {

        String subset = SubsetRangeCalculator.calculateRangeFromLevel(this.variable, this.level);
        List<GroupingTabulateCategory> list = this.variable.getGroupingCategories();
        // Each showing grouping category adds ",code", e.g. range R with showing groups G1 and G2
        // gives R,G1,G2.
        for (Iterator<GroupingTabulateCategory> iter = list.iterator(); iter.hasNext();) {
            GroupingTabulateCategory category = iter.next();
            if (category.getIsShowing()) {
                subset += "," + category.getCode();
            }
        }
        return subset;
    }
    
    
}
