package telnebex.webclient.velocity.menu.dimensionentries;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.Matrix;

/**
 * Top level slice menu for choosing a reference category.
 */
public class SpiderTopSliceMenuEntry extends TopSliceMenu {

    /**
     * Constructor
     *
     * @param variableCode Variable code the menu spawns from
     * @param table Its tabulate matrix
     */
    public SpiderTopSliceMenuEntry(HttpServletRequest request, String variableCode, Matrix table) {
        super(request, variableCode, table);
        // Replaces the code set by the superclass, so child slice ids start with "refcat", e.g.
        // "refcatV1X3".
        code = "refcat" + variableCode;
    }

    /**
     * @see MenuEntry#getLabel()
     */
    @Override
    public String getLabel() {
        return translation.getString("reference_cat");
    }

}
