/*
 * Tree node for a catalog, whose children are rebuilt from the catalog's contents on each
 * enumeration. Sub-catalogs become CatalogNodes when canCatalogBeAdded accepts them, and resources
 * become ResourceNodes. Studies become StudyNodes, except studies with cubes but no data, which
 * add one on-top CubeNode per cube instead. The node also opens by default up to a configured
 * depth, builds a documentation link when the catalog has a comment, and matches itself against
 * the request's catalog parameter.
 */
package telnebex.webclient.tree.structure;

import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.common.Resource;
import telnebex.api.faster.Catalog;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Study;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;

import org.apache.log4j.Logger;

public class CatalogNode extends TreeNode {
    private Catalog catalog;

    private static final Logger LOG = Logger.getLogger(CatalogNode.class);

    public CatalogNode(Catalog catalog) {
        super(catalog, false);
        this.catalog = catalog;
    }

    public Enumeration children() {
        try {

            // Clearing first keeps repeated enumerations from stacking duplicate children.
            removeAllChildren();

            addChildren();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.children();
    }

    private void addChildren() {
        try {
            List list = catalog.getChildren();
            // An exception partway through stops further additions, but the children already added
            // are kept.
            for (int i = 0; i < list.size(); i++) {
                RDFObject object = (RDFObject) list.get(i);
                if (object instanceof Catalog) {
                    if (canCatalogBeAdded((Catalog)object))
                        add(new CatalogNode((Catalog) object)); 
                } else if (object instanceof Study) {
                    Study study = (Study) object;
                    // If the study has cubes and no data a cube node should
                    // be added
                    // as a subnode
                    if (study.getNumCubes().intValue() > 0 && !study.hasData()) {
                        List cubes = study.getCubes();
                        for (int j = 0; j < cubes.size(); j++) {
                            Cube cube = (Cube) cubes.get(j);
                            // Passing true as the third argument marks these cubes as on top, so
                            // each can get its metadata and bookmark children.
                            add(new CubeNode(cube, false, true));
                        }
                    } else {
                        add(new StudyNode((Study) object, false));
                    }
                } else if (object instanceof Resource) {
                    add(new ResourceNode((Resource) object, false));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getLabel() {
        try {
            return catalog.getLabel();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getType() {
        return "Catalog";
    }

    public String getID() {
        return catalog.getID().toString();
    }
    
    protected void addSpecializedParameters(StringBuffer link) {
    }
    
    /**
     * Example: with openToLevel 3, nodes at levels 0, 1 and 2 report open, and deeper nodes use
     * their stored state. A value of 1 or less turns default opening off.
     */
    public boolean isOpen() {
        int level = getLevel(); 
        int openToLevel = WebProperties.getInstance(false).openToLevel();
        if (openToLevel >1 && level < openToLevel && !super.isOpen()) {
            return true;
        } 
        return super.isOpen();
        
    }
    
    /**
     * Returns an href attribute fragment, quotes included, that points to the catalog
     * documentation view. It returns null when the comment is empty or loading fails.
     */
    public String getCommentLink() {
        try {
            String comment = catalog.getComment();

            if (comment != null && comment.length() > 0) {
                StringBuffer link = new StringBuffer();
                link.append("href=\"");

                link.append(ServletUtils.getServletUrlPrefix(getRequest(), null));
                link.append("?");
                link.append("mode=documentation&amp;submode=catalog&amp;catalog=");
                link.append(HTMLUtils.encode(catalog.getID().toString()));
                link.append(getLanguage());
                link.append("\"");

                return link.toString();
            }
        } catch (Exception e) {
            LOG.error(e,e);
        }

        return null;
    }

    /**
     * Unlike getCommentLink, this trims first, so a comment made only of whitespace counts as
     * none.
     */
    public boolean catalogHasComment() {
        String comment = null;
        try {
            comment = catalog.getComment();
        } catch (Exception e) {
            // this should not happen so we go with null
        }
        return comment != null && !comment.trim().equals("");
    }
    
    public boolean isShowing() {
        HttpServletRequest request = getRequest();
        String theID = request.getParameter("catalog");
        // The comparison ignores case; when the catalog parameter is absent it yields false.
        return catalog.getID().toString().equalsIgnoreCase(theID);
    }
}
