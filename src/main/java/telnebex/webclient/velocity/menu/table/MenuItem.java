/*
 * Holds one table variable's menu data for a page template: label, option list, link, disabled
 * flag and which axis the variable sits on. The axis is tested against MDXQuery constants through
 * boolean getters. The label and code fall back to the variable when no label is given.
 */
package telnebex.webclient.velocity.menu.table;

import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.MDXQuery;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebviewTranslation;

public class MenuItem {

    private String label;
    /**
     * Options are a raw list of hashtables, held by reference and replaceable through setOptions.
     */
    private List<Hashtable> options;
    private TabulateVariable variable;
    /**
     * Compared with MDXQuery.LAYERS, STUB, HEADER and SLICER; the value 100 also counts as the
     * measures axis.
     */
    private int axis;
    private String link;
    private boolean disabled;

    private ResourceBundle translation;

    public MenuItem(TabulateVariable variable, String label, List<Hashtable> options, int axis, String link, boolean disabled, HttpServletRequest request) {
	this.label = label;
	this.options = options;
	this.variable = variable;
	this.axis = axis;
	this.link = link;
	this.disabled = disabled;

	translation = WebviewTranslation.getTranslation();

    }

    public boolean getIsDisabled() {
	return disabled;
    }

    public boolean getIsLayer() {
	return axis == MDXQuery.LAYERS;
    }

    public String getLink() {
	return link;
    }

    public boolean getIsStub() {
	return axis == MDXQuery.STUB;
    }

    public boolean getIsHeader() {
	return axis == MDXQuery.HEADER;
    }

    public boolean getIsMeasure() {
	// 100 marks the measures axis
	return axis == MDXQuery.SLICER || axis == 100;
    }

    /**
     * Label precedence: the slicer axis always gets the translated "meas" text, even when a label
     * was passed. Next comes an explicit label, then the variable's label, and an empty string
     * when there is no variable.
     */
    public String getLabel() {
	if (axis == MDXQuery.SLICER) return translation.getString("meas");
	if (label != null) return label;
	if (variable == null) return ""; // removed variable (can it happen?)
	return variable.getLabel();
    }

    public String getCode() {
	if (variable == null) return ""; // removed variable (can it happen?)
	return variable.getCode();
    }

    public void setOptions(List<Hashtable> options) {
	this.options = options;
    }

    public List<Hashtable> getOptions() {
	return options;
    }

    /**
     * True only for a geographical variable in which at least one level, from index 0 upward, has
     * a non-null map id; the scan stops at the first match.
     */
    public boolean getHasMap() {
        if(variable == null) return false;
        if(variable.getType()!=TabulateVariable.GEOGRAPHICAL) return false;
        int levels = variable.getNumLevels();
        for(int i = 0;i<levels;i++) {
            if(variable.getMapID(i)!=null) {
                return true;
            }
        }
        return false;
    }

}
