package telnebex.webclient.tree.structure;

import java.util.Collections;
import java.util.Enumeration;

import telnebex.api.Protocol;
import telnebex.api.faster.Study;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  This node is used for the Search result list.
 * 
 */
public class StudySearchNode extends StudyNode {
   
    private Log LOGGER = LogFactory.getLog(StudySearchNode.class);
    
    private final String link;
    
    private final String label;
    
    public StudySearchNode(String link, String label, boolean isSearch) {
        // No study is set yet. Only the link and label are known until children() loads it.
        super(null, isSearch);
        this.link = link;
        this.label = label;
        
    }
    
    public String getLabel() {
        return label;
    }
    
    public String getID() {
        return link;
    }

    /**
     * Loads the study and inserts the children into the tree.
     */
    public Enumeration children() {
        try {
            // The study is retrieved again on every call, but StudyNode only builds children while
            // there are none. On failure the error is logged and the previous study is used; if
            // there is none yet, no children are built so that a later call can retry.
            study = (Study)Protocol.getDB().retrieve(link);
        } catch (Exception e) {
            LOGGER.error("Unable to get study", e);
            if (study == null) {
                return Collections.enumeration(Collections.emptyList());
            }
        }
        return super.children();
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
        if (WebProperties.getInstance(false).microdataDisplayMetadata()) {
            link.append(HTMLUtils.encode("abstract"));
        } else {
            link.append(HTMLUtils.encode("ddi"));
        }       
        link.append("&amp;");
        link.append(HTMLUtils.encode("study"));
        link.append("=");
        // Uses the link as the study parameter, so building the link does not load the study.
        link.append(HTMLUtils.encode(getID()));
        link.append(getLanguage());
        addContext(link);
        return link.toString();
    }

    public String getTooltip() {
        // Returns the label only, which avoids loading the study.
        return getLabel();
    }
}
