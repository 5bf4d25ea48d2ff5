/*
 * Builds a study node's children the first time children is called. It adds a metadata node, then
 * either one node per section or a single variable-description node, then a bookmark node, then
 * cube nodes, each gated by a WebProperties setting or a check on the study. Subclasses may set
 * the protected study field before children runs. getLink and getTooltip build the documentation
 * URL and the "id: label" text from the same study.
 */
package telnebex.webclient.tree.structure;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import telnebex.api.faster.Cube;
import telnebex.api.faster.Section;
import telnebex.api.faster.Study;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StudyNode extends CommonStudyNode {

   private Log LOGGER = LogFactory.getLog(StudyNode.class);
   
   protected Study study;
   
   public StudyNode(Study study, boolean isSearch) {
        super(study, isSearch);
        this.study = study;
    }

    /**
	 * Inserts the children into the tree.
	 */
    public Enumeration children() {
		// We don't wanna add the children if we already have them.

        if (getChildCount() == 0) {
            // Children are built only while the node is empty, so later calls reuse them. If every
            // add was skipped, the next call tries again.
            addChildren();
        }

        return super.children();
    }
    
	private void addChildren() {
		// The order of these calls fixes the display order of the children.
		addMetadataNode();   
		addVariableNode();
		addBookmarkNode();
		addCubes();
	}

	private void addBookmarkNode() {
		if (isServerSideBookmarksAllowed()) {
			add(new BookmarkNode(study, isSearch));
		}
	}

	private void addVariableNode() {
		if (hasVariables()) {
			// When displayVarDesc is set, a single variable-description node replaces the
			// per-section nodes.
			if (!telnebex.webclient.common.WebProperties.getInstance(false).displayVarDesc()) {
				addSections();
			} else {
				addVariableDescriptionNode();
			}
		}
	}

	private void addMetadataNode() {
		if (WebProperties.getInstance(false).microdataDisplayMetadata()) {
			add(new MetadataNode(study, isSearch));
		}
	}
	
	private void addCubes() {
		if (WebProperties.getInstance(false).displayCube()) {
			try {
				List cubes = study.getCubes();
				// A null cube list adds nothing. An exception while listing is logged, and any
				// cubes added before it stay in the tree.
				if (cubes != null) {
					Iterator it = cubes.iterator();
					while (it.hasNext()) {
						Cube cube = (Cube)it.next();
					    add(new CubeNode(cube, isSearch, false));
					}
				}
			} catch (Exception e) {
				LOGGER.error("Couldn't add cubes to study node", e);
			}
		}
	}

	private void addVariableDescriptionNode() {
		add(new VariableDescriptionNode(study, isSearch));
	}

	private void addSections() {
		try {
			List list = study.getSections();
			Iterator iter = list.iterator();

			while (iter.hasNext()) {
				Section section = (Section) iter.next();
				add(new SectionNode(section, isSearch));
			}

		} catch (Exception e) {
			LOGGER.error("Couldn't add sections to study node", e);
		}
	}
	
	private boolean hasVariables() {
		// first we check to see if the study has sections
		if (study != null) {
			try {
				List sections = study.getSections();
				// A study with no sections counts as having no variables. If listing the sections
				// fails, the check goes on to the cube test.
				if (sections.size() == 0) {
					return false;
				}
			} catch (Exception e) {
				LOGGER.error("Error checking for study sections", e);
			}
		}
		
		// then we check for cubes
		if (study != null) {
			try {
				// Reports variables when the study has data or has no cubes. For example, a study
				// with hasData false and three cubes returns false. An error here counts as having
				// variables.
				return study.hasData() || study.getNumCubes().intValue() <= 0 ? true : false;
			} catch (Exception e) {
				LOGGER.error("Error checking for cubes", e);
				return true;
			}
		}
		
		// A null study is treated as having variables.
		return true;
	}

	public String getLabel() {
        return study.getLabel();
    }

    public String getType() {
        return "Study";
    }

    public String getID() {
        return study.getID().toString();
    }

    protected void addSpecializedParameters(StringBuffer link) {
    }

    
	public String getLink() {
		StringBuffer link = new StringBuffer();
		link.append(ServletUtils.getServletUrlPrefix(getRequest(), null));
		link.append("?v=2");
		link.append("&amp;");
		link.append(HTMLUtils.encode("mode"));
		link.append("=");
		link.append(HTMLUtils.encode("documentation"));
		link.append("&amp;");
		link.append(HTMLUtils.encode("submode"));
		link.append("=");
		// The submode follows the metadata display setting: "abstract" when it is on, "ddi"
		// otherwise.
		if (WebProperties.getInstance(false).microdataDisplayMetadata()) {
			link.append(HTMLUtils.encode("abstract"));
		} else {
			link.append(HTMLUtils.encode("ddi"));
		}		
		link.append("&amp;");
		link.append(HTMLUtils.encode("study"));
		link.append("=");
		link.append(HTMLUtils.encode(getStudyID()));
		link.append(getLanguage());
		addContext(link);
		return link.toString();
	}

	protected String getStudyID() {
		return study.getID().toString();
	}
	
	public String getTooltip() {
		try {
			// If the study ID cannot be read, the tooltip falls back to the label alone.
			return study.getId() + ": " + getLabel();
		} catch (Exception e) {
			LOGGER.error("Unable to load tooltip", e);
			return getLabel();
		}
	}
}
