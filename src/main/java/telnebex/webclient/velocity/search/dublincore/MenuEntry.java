package telnebex.webclient.velocity.search.dublincore;

import javax.servlet.http.HttpServletRequest;

import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides core functionality for the menu entries. It mainly deals 
 * with keeping track of whether or not the entry is selected. 
 *
 */
public class MenuEntry {
	private Log log;
	private boolean selected;
	private HttpServletRequest request;
	private boolean advancedsearch;
	private String label;
	
	/**
	 * Constructor.
	 * 
	 * @param request
	 */
	public MenuEntry(HttpServletRequest request){
		this.log = LogFactory.getLog(this.getClass());
		this.selected = false;
		this.request = request;  
		this.advancedsearch = true;
	}
	
	
	 /**
	  * Marked this menuentry as being selected. 
	  * 
	  * @param selected
	  */
	public void setIsSelected(boolean selected){
		this.selected = selected;
	}
	
	
	/** 
	 * Checks whether or not this menu entry is selected. 
	 * 
	 * @return true if the entry is selected. 
	 */
	public boolean getIsSelected(){
		return this.selected;
	}
	
	
	/**
	 * Gets the target link for the menuentry. 
	 * @return the target link.
	 */
	public String getLink(){
		StringBuffer query = new StringBuffer(ServletUtils.getServletUrlPrefix(request, null));
		query.append("?");
		query.append(URLUtils.excludeQueryParameter(new String[]{"searchtype", "execute"})); 
		query.append("&amp;");
		
		if(getIsAdvancedSearch()){
			query.append("searchtype=advanced"); 
		} else {
			query.append("searchtype=dublincore"); 
		}
		
		return query.toString();
	}
	
	
	/**
	 * Marks this menuentry as being an advanced entry.
  *
  * @param advancedsearch
	 */
	public void setIsAdvancedSearch(boolean advancedsearch){
		this.advancedsearch = advancedsearch; 
	}
	
	
	/**
	 * Checks whether or not the current entry is the entry used for the advanced
	 * search. 
	 * 
	 * @return true if it is the advanced search entry.
	 */
	public boolean getIsAdvancedSearch(){
		return this.advancedsearch;  
	}
	
	
	/**
	 * Sets the label of this menu entry. 
	 *  
	 * @param label
	 */
	public void setLabel(String label){
		this.label = label; 
	}
	
	
	/**
	 * Gets the label used in this menu entry.  
	 * 
	 * @return the label.
	 */
	public String getLabel(){
		return this.label;
	}
}
