/*
 * Renders a horizontal rule between menu entries: always disabled, with no variable or table, and
 * its label is the markup itself.
 */
package telnebex.webclient.velocity.menu.dimensionentries;

import javax.servlet.http.HttpServletRequest;

public class SeparatorEntry extends MenuEntry {

  public SeparatorEntry(HttpServletRequest request) {
        super(request, null, false, null);
    }

    /**
     * @see MenuEntry#getLabel()
     */
    @Override
    public String getLabel() {
        return "<hr class=\"menuseparator\" />";
    }
}
