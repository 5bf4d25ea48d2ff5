/*
 * A study node known only by its link. It starts without a study, uses the link as the study ID
 * and the link plus "wrapper" as the node ID, and loads the study from the Protocol database only
 * when a tooltip is requested. A label given through setLabel overrides the study's own label.
 */
package telnebex.webclient.tree.structure;

import telnebex.api.Protocol;
import telnebex.api.faster.Study;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Study node that wraps a study identified by its link and loads it lazily.
 */
public class StudySearchWrapperNode extends StudyNode {

	private Log LOGGER= LogFactory.getLog(StudySearchWrapperNode.class);
	
	private final String link;
	private String label;
	
	public StudySearchWrapperNode(String link, boolean isSearch) {
	    super(null, isSearch);
	    this.link = link;
	}

    public String getLabel() {
        if(this.label == null)
		 return super.getLabel();
        return this.label; 
    }
    
    public void setLabel(String label){
     this.label = label; 
    }

    public String getID() {
		return link + "wrapper";
    }
    
    public String getStudyID() {
    	return link;
    }
    public String getType() {
    	return "StudySearchWrapper";
    }

	public String getTooltip() {
		if (study == null) {
			try {
				// A failed retrieval is only logged, leaving study null so the next tooltip
				// request tries again.
				study = (Study)Protocol.getDB().retrieve(link);
			} catch (Exception e) {
				LOGGER.error("Unable to get study", e);		
			}
		}			
		return super.getTooltip();
	}
}
