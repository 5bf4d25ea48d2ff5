/*
 * Provides the base menu entry, a Swing tree node whose getters return ready-made HTML fragments:
 * labels, links, onclick and class attributes. Each entry holds the request, the variable and
 * table it acts on, and a translation bundle, and subclasses override getLabel, getLink and
 * getOnclick. The enabled and selected flags are mirrored in a list of CSS classes that getClasses
 * writes out. A parent records one child as its selected entry, and the selection getters derive
 * the collapsed label, tooltip and an asterisk mark from it, cut to a configured maximum length.
 */
package telnebex.webclient.velocity.menu.dimensionentries;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.swing.tree.DefaultMutableTreeNode;

import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.Config;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.servlet.Parameters;
import telnebex.webclient.velocity.servlet.Translation;

public class MenuEntry extends DefaultMutableTreeNode {

    protected TabulateVariable variable;

    protected Matrix table;

    protected ResourceBundle translation;

    protected HttpServletRequest request;

    protected boolean enabled = true;

    /**
     * The child chosen in this entry's submenu; null means no single selection and shows the
     * mixed_level text.
     */
    protected MenuEntry selectedEntry = null;
    
    protected boolean selected = false;
    

    /**
     * Only read through getWantDynamicSubmenu; it stays false unless a subclass sets it.
     */
    protected boolean wantDynamicSubmenu = false;

    /**
     * Shared by every entry; -1 means not loaded yet, and the first entry constructed reads it
     * from Config.
     */
    private static int MAXLABELLENGTH = -1;
    
    /** CSS classes to add for the menu entry */
    public LinkedList<String> classes;

    public MenuEntry(HttpServletRequest req, TabulateVariable variable, boolean isEnabled, Matrix matrix) {
        this.variable = variable;
        this.table = matrix;
        this.translation = Translation.get();
        this.request = req;
        enabled = isEnabled;
        
        this.classes = new LinkedList<String>();
        // Keeps the class list in step with the enabled flag from construction on.
        if (!enabled) {
            this.classes.add("disabled");
        }
        if(MAXLABELLENGTH < 0) {
            MAXLABELLENGTH = Config.getInstance().getMaxMenuLabelLength();
        } 
    }

    public MenuEntry(HttpServletRequest req, TabulateVariable variable, Matrix matrix) {
        this(req, variable, true, matrix);
    }

    public List<MenuEntry> getChildren() {

        Enumeration childs = this.children();
        List<MenuEntry> children = new Vector<MenuEntry>();
        while (childs.hasMoreElements()) {
            // Every child must be a MenuEntry; any other node in the tree makes this cast throw
            // ClassCastException.
            MenuEntry entry = (MenuEntry) childs.nextElement();
            children.add(entry);
        }
        return children;
    }

    public int numChildren() {

        int num = 0;
        Enumeration childs = this.children();
        while (childs.hasMoreElements()) {
            childs.nextElement();
            num++;
        }
        return num;

    }

    public String getLabel() {
        return getShortLabel();
    }
    
    public String getShortLabel(){
        // Needs a non-null variable, so entries built without one, such as ManualMenuEntry,
        // override this method.
        String label = this.variable.getLabel();
        if (label == null || label.length() == 0) {
            label = this.variable.getName();
        }
        
        label = HTMLUtils.escapeHtml(label);        
        
        return label;
    }

    public String getCode() {
        return this.variable.getCode();
    }

    public boolean isEnabled() {
        return this.enabled;
    }
    
    public void setEnabled(boolean ena){
        
        this.enabled = ena;
        // Disabling adds one disabled class per call, and enabling removes every copy, so repeated
        // disables leave none behind.
        if(!this.enabled){
            this.classes.add("disabled");
        }
        else{
            Iterator<String> it = this.classes.iterator();
            while(it.hasNext()){
                String element = it.next();
                if(element.equals("disabled")){
                    it.remove();
                }
            }
        }
    }

    public boolean isDisabled() {
        return !isEnabled();
    }

    private String getRequest() {
        StringBuilder link = new StringBuilder();
        link.append(ServletUtils.getServletUrlPrefix(this.request, null));
        link.append("?");
        String query = URLUtils.excludeQueryParameter(new String[] {"openBookmark"});
        link.append(query);
        return link.toString();
    }

    public String getLink() {
        if (!this.enabled) {
            return "#";
        }
        return getRequest();
    }

    public String getOnclick() {
        if (this.enabled) {
            StringBuffer s = new StringBuffer();
            // The enabled handler calls hideTheViewArea with no size argument and does not return
            // its result, unlike LevelMenuEntry.
            s.append(" onclick=\"hideTheViewArea(");
            s.append(")\" ");
            return s.toString();
        }
        return "";
    }
    
    public String isTooLarge(){
        // Returns "true" or "false" as text; an entry without a variable always gives "false",
        // otherwise all the variable's categories are counted.
        return Boolean.toString(this.variable != null ? ServletUtils.isTooLarge(this.table, this.variable, this.variable.getCategories().length) : false);
    }
    
    public String getExtraAttrs(){
        return "";
    }

    public String getClasses(){

        // No classes gives an empty string rather than an empty class attribute.
        if (this.classes.size() < 1) {
            return "";
        }
        
        boolean first = true;
        StringBuffer link = new StringBuffer();
        // Classes are joined by single spaces with a space on each side of the attribute, e.g.
        // disabled then selected give class="disabled selected".
        link.append(" class=\"");
        ListIterator it = this.classes.listIterator(0);
        while(it.hasNext()){
            if(first){
                first = false;
            }
            else{
                link.append(" ");
            }
            String classname = (String) it.next();
            link.append(classname);
        }
        link.append("\" ");
        return link.toString();        
    }
    
    public void setSelectedEntry(MenuEntry entry) {
        this.selectedEntry = entry;
    }

    public MenuEntry getSelectedEntry() {
        return this.selectedEntry;
    }

    public String getEllipsisizedLabel() {
        return ellipsisizeLabel(this.getShortLabel());
    }

    public String getEllipsisizedSelected() {
        String label = this.getSelectedLabel();
        return ellipsisizeLabel(label);
    }


    /**
     * Label of the selected entry, marked with "*" when it differs from its tooltip.
     */
    protected String getSelectedLabel() {
        MenuEntry sel = getSelectedEntry();
        if (sel != null) {
            String label = sel.getLabel();
            // Short label and tooltip are compared ignoring case; in this class both come from
            // getShortLabel, so only a subclass with a different tooltip gets the mark.
            if (!sel.getShortLabel().toLowerCase().equals(sel.getTooltip().toLowerCase())){
                label += "*";
            }
            return label;

        }
        // Without a selected entry the translated mixed_level text is shown.
        return this.translation.getString("mixed_level");
    }

    protected String ellipsisizeLabel(String label) {
        return HTMLUtils.ellipsisize(label, MAXLABELLENGTH, true);
    }

    public boolean hasSelection() {
        return getSelectedEntry() != null;
    }

    public boolean showSelectionLabel() {
        if (hasSelection()) {
            MenuEntry sel = getSelectedEntry();
            // The selection label shows only when it differs, ignoring case, from this entry's own
            // label; with no selection it always shows.
            if (sel != null && !sel.getShortLabel().toLowerCase().equals(this.getLabel().toLowerCase())){                
                return true;
            }
            return false;
        }
        else {
            return true;
        }
    }


    public String getFullSelected() {
        MenuEntry sel = getSelectedEntry();
        String label;
        if(sel != null){
            // Takes the selected child's tooltip, or an empty string when nothing is selected.
            label = sel.getTooltip();
        }
        else{
            label = "";
        }
        return label;
    }

    public String getTooltip() {
        return getShortLabel();
    }

    public boolean hasChildren() {
        return numChildren() > 0;
    }
    
    /**  
     * @return this node's selected state.
     **/
    public boolean isSelected() {
        return selected;
    }
    
    /**@param sel - this node's new selected state.**/
    public void setSelected(boolean sel) {
        selected = sel;
        if(this.selected){
            // As with setEnabled, selecting adds the class once per call and deselecting removes
            // every copy.
            this.classes.add("selected");
        }
        else{
            Iterator<String> it = this.classes.iterator();            
            while(it.hasNext()){
                String element = it.next();
                if(element.equals("selected")){
                    it.remove();
                }
            }
        }
    }
    
    public static boolean isInLayers(TabulateVariable variable) {
        String[] layers = Parameters.get().getCubeLayerVariableCodes();
        // Gives false when the cube has no layer variables; otherwise true only when a layer code
        // equals the variable's code.
        if(layers == null || layers.length == 0) {
            return false;

        }
        for (String layer : layers) {
            if(layer.equals(variable.getCode())) {
                return true;
            }
        }
        return false;
    }
    
    public boolean getWantDynamicSubmenu(){
        return wantDynamicSubmenu;
    }


    
    
}
