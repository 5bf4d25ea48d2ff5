/*
 * Tree node for a cube, whose link opens the cube view with the cube ID, the study ID when
 * available, the context and the language. Only a cube created as on-top gets children. On first
 * enumeration it lazily adds a MetadataNode and a BookmarkNode for the cube's study, each only
 * when enabled, and only on-top cubes give a drill-down link.
 */
package telnebex.webclient.tree.structure;

import java.util.Enumeration;

import telnebex.api.faster.Cube;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;

import org.apache.log4j.Logger;

public class CubeNode extends CommonStudyNode {

    protected Cube cube;

    /**
     * Set when the cube sits directly under a catalog, as CatalogNode creates it; it gates both
     * the children and the drill-down link.
     */
    private boolean onTop;
 
    private static final Logger logger = Logger.getLogger(CubeNode.class);

    public CubeNode(Cube cube, boolean isSearch, boolean isOnTop) {
        super(cube, isSearch);
        this.cube = cube;
        this.onTop = isOnTop;
    }

    public String getLabel() {
        try {
            return cube.getLabel();
        } catch (Exception e) {
            logger.error(e,e);
            return null;
        }
    }

    public String getType() {
        return "Cube";
    }

    public String getID() {
        return cube.getID().toString();
    }

    public String getLink() {
        StringBuffer link = new StringBuffer();
        link.append(ServletUtils.getServletUrlPrefix(getRequest(), null));
        // The version parameter goes first, so every later parameter can start with &amp;.
        link.append("?v=2");

        link.append("&amp;");
        link.append(HTMLUtils.encode("mode"));
        link.append("=");
        link.append(HTMLUtils.encode("cube"));

        link.append("&amp;");
        link.append(HTMLUtils.encode("cube"));
        link.append("=");
        link.append(HTMLUtils.encode(cube.getID().toString()));
        
        try {
            StringBuffer studyLink = new StringBuffer();
            studyLink.append("&amp;");
            studyLink.append(HTMLUtils.encode("study"));
            studyLink.append("=");
            studyLink.append(HTMLUtils.encode(cube.getStudy().getID().toString()));
            link.append(studyLink.toString());
        }
        catch (NullPointerException ne){
            logger.warn("Could not fetch StudyID from cube object. Skipping study= part of URL");
        }

        addContext(link);
        link.append(getLanguage());

        return link.toString();
    }

    public Enumeration children() {
        
        // Add the metadata and bookmark nodes if not already added (only for Cube object on the root level)
        if (onTop && getChildCount() == 0 && getAllowsChildren()) {
            addMetadataNode(); 
            addBookmarkNode();
        }
        return super.children();
    }
    
    public boolean getAllowsChildren()  {
        // True when either kind of child could exist. A cube that isn't on top may still return
        // true, yet it gets no children.
        return WebProperties.getInstance(false).cubeDisplayMetadata() || isServerSideBookmarksAllowed();
    }

    private void addBookmarkNode() {
        if (isServerSideBookmarksAllowed()) {
            add(new BookmarkNode(cube.getStudy(), isSearch));
        }
    }

    private void addMetadataNode() {
        if(WebProperties.getInstance(false).cubeDisplayMetadata()) {
            add(new MetadataNode(cube.getStudy(), isSearch));
        }
    }
    
    public String getDrillDownLink() {
        if (onTop && getAllowsChildren()) {
            return super.getDrillDownLink();
        } 
        return null;
    }

    protected void addSpecializedParameters(StringBuffer link) {
    }
    
    public String getTooltip() {
        try {
            // The tooltip reads "studyId: label"; if the study can't be read, it falls back to the
            // label alone.
            return cube.getStudy().getId()+": "+getLabel();
        } catch (Exception e) {
            logger.error(e,e);
            return getLabel();
        }
    }

    public boolean isOnTop() {
        return onTop;
    }

}
