/*
 * Top-level menu item for the reference category. Its code is "refcat" plus the variable code, the
 * same id that SpiderSliceMenuEntry passes to buildHref, and its label is the translated
 * reference_cat text.
 */
package telnebex.webclient.velocity.menu.dimensionentries;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TabulateVariable;

/**
 * Top Level Menu Entry for setting a reference category.
 */
public class SpiderTopMenuEntry extends MenuEntry {

    /**
     * Constructor
     */
    public SpiderTopMenuEntry(HttpServletRequest req, TabulateVariable variable, Matrix table) {
        super(req, variable, table);
    }

    /**
     * @see MenuEntry#getCode()
     */
    @Override
    public String getCode() {
        return "refcat" + variable.getCode();
    }

    /**
     * @see MenuEntry#getEllipsisizedLabel()
     */
    @Override
    public String getEllipsisizedLabel() {
        return translation.getString("reference_cat");
    }
}
