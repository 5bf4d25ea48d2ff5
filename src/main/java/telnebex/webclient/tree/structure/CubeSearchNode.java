/*
 * Cube node built from a search hit's URI and label rather than from a loaded Cube. The cube is
 * looked up by URI in the database when the link is built and not yet loaded, and again on every
 * enumeration of children, so the inherited child logic has a real cube to work on.
 */
package telnebex.webclient.tree.structure;

import java.util.Collections;
import java.util.Enumeration;

import telnebex.api.Protocol;
import telnebex.api.faster.Cube;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;

public class CubeSearchNode extends CubeNode {

    /**
     * The cube's URI, used both as this node's ID and as the cube parameter of the link.
     */
    private final String link;

    private final String label;

    public CubeSearchNode(String link, String label, boolean isSearch, boolean isOnTop) {
        super(null, isSearch, isOnTop);
        this.link = link;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String getID() {
        return link;
    }

    public String getLink() {
        StringBuffer link = new StringBuffer();
        link.append(ServletUtils.getServletUrlPrefix(getRequest(), null));
        link.append("?v=2");

        link.append("&amp;");
        link.append(HTMLUtils.encode("mode"));
        link.append("=");
        link.append(HTMLUtils.encode("cube"));

        link.append("&amp;");
        link.append(HTMLUtils.encode("cube"));
        link.append("=");
        link.append(HTMLUtils.encode(this.link));

        // Loads the cube on demand. If loading fails, the link is still returned, just without a
        // study parameter.
        if (cube == null) {
            try {
                cube = (Cube) Protocol.getDB().retrieve(this.link);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cube != null) {
            link.append("&amp;");
            link.append(HTMLUtils.encode("study"));
            link.append("=");
            link.append(HTMLUtils.encode(cube.getStudy().getID().toString()));
        }

        addContext(link);
        link.append(getLanguage());

        return link.toString();
    }

    public Enumeration children() {
        try {
            cube = (Cube) Protocol.getDB().retrieve(link);
        } catch (Exception e) {
            e.printStackTrace();
            // If the lookup fails and no cube was loaded earlier, an empty enumeration is returned
            // instead of running the parent logic with a null cube. If a cube was loaded earlier,
            // that cube is used.
            if (cube == null) {
                return Collections.enumeration(Collections.EMPTY_LIST);
            }
        }
        return super.children();
    }

    public String getTooltip() {
        return getLabel();
    }

}
