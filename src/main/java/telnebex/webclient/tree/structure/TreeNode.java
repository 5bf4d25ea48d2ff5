/*
 * Base node for a browse tree rendered as HTML, built on Swing's DefaultMutableTreeNode and
 * holding an RDF object and a search flag. Subclasses supply the label, type, ID and extra link
 * parameters, and getDrillDownLink builds the URL from the request's servlet prefix, the ID,
 * language, search flag and context before calling the subclass hook. children() registers every
 * current child in the per-request TreeNodeCache and removeAllChildren deregisters them, so the
 * cache follows the tree. Open state combines a local flag with the NodeOpener table keyed by ID.
 */
package telnebex.webclient.tree.structure;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.swing.tree.DefaultMutableTreeNode;

import telnebex.api.WebExecutorLog;
import telnebex.api.faster.Catalog;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.tree.NodeOpener;
import telnebex.webclient.tree.TreeNodeCache;
import telnebex.webclient.utils.CompatibilityUtils;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.velocity.servlet.Parameters;
import telnebex.webclient.velocity.servlet.Request;

public abstract class TreeNode extends DefaultMutableTreeNode {

	protected ResourceBundle translation;
	private boolean open =  false;

	private RDFObject rdfObject;
	protected boolean isSearch;

	public TreeNode(RDFObject rdfObject, boolean isSearch){
		this.rdfObject = rdfObject;
		this.isSearch = isSearch;
		// The bundle is fetched once here and kept for the node's whole life.
		translation = getTranslation();
	}

	private ResourceBundle getTranslation(){
		return WebviewTranslation.getTranslation();
	}

	public boolean isOpen(){
		Hashtable<String, String> toOpen = NodeOpener.get();
		// An ID listed in NodeOpener opens the node whatever the local flag says; the flag is only
		// consulted otherwise.
		if(toOpen != null && toOpen.containsKey(getID())){
			return true;
		}
		return open;
	}

	public void setIsOpen(boolean open){
		this.open = open;
	}

	public abstract String getLabel();

	public abstract String getType();

	public abstract String getID();

	protected HttpServletRequest getRequest(){
		return Request.get();
	}

	public boolean isShowing() {
		return false;
	}

	/**
	 * The separators are HTML-escaped ("&amp;") so the link can go straight into markup. The
	 * language, search flag and context are added before the subclass parameters.
	 */
	public String getDrillDownLink(){
		// Example: ID "x", language "en" and search set give
		// prefix?mode=tree&amp;nextlevel=x&amp;language=en&amp;search=true, then context and
		// subclass parameters.
		StringBuffer link = new StringBuffer();
		link.append(ServletUtils.getServletUrlPrefix(getRequest(), null));
		link.append("?");
		link.append("mode").append("=tree");
		link.append("&amp;").append("nextlevel=");
		link.append(HTMLUtils.encode(getID()));
		// getLanguage already starts with its own separator, or is empty, so none is added here.
		link.append(getLanguage());

		if(isSearch){
			link.append("&amp;");
			link.append("search=true");
		}

		addContext(link);

		addSpecializedParameters(link);
		return link.toString();
	}

	protected abstract void addSpecializedParameters(StringBuffer link);

	protected void addContext(StringBuffer link) {
		// Context is copied only when the request carries it, and its value is encoded.
		if(getRequest().getParameterMap().containsKey("context")){
			link.append("&amp;").append("context=").append(HTMLUtils.encode(getRequest().getParameter("context")));
		}
	}


	@SuppressWarnings("unchecked")
  public Enumeration<TreeNode> children() {
		Enumeration<TreeNode> children = super.children();
		// This first pass only registers the existing children in the cache and consumes the
		// enumeration.
		while(children.hasMoreElements()){
			TreeNode treeNode = children.nextElement();
			TreeNodeCache.getInstance(Request.get()).registerNode(treeNode);
		}
		// A fresh enumeration is returned below because the first one is used up and a placeholder
		// may just have been added.
		addEmptyNode();
		return super.children();
	}

	/**
	 * True while the node has no children, or only the empty placeholder, so that its children
	 * may be fetched again.
	 */
	protected boolean hasNoRealChildren() {
		return getChildCount() == 0 || getFirstChild() instanceof EmptyNode;
	}

	private void addEmptyNode(){
		// isLeaf is true when there are no children, so a childless node always shows the
		// "next_empty" placeholder.
		if(isLeaf()){
			add(new EmptyNode(translation.getString("next_empty"), isSearch));
		}
	}

	public void removeAllChildren() {
		// Each child, placeholder included, is taken out of the cache before the tree drops it.
		if(!isLeaf()){
			Enumeration<TreeNode> children = super.children();
			while(children.hasMoreElements()){
				TreeNode treeNode = children.nextElement();
				TreeNodeCache.getInstance(Request.get()).deRegisterNode(treeNode);
			}
		}
		super.removeAllChildren();
	}

	public String getLanguage() {
		String language = Parameters.get().getLanguage();
		StringBuffer lang = new StringBuffer();
		if(language != null){
			// Yields "&amp;language=xx", or an empty string when the request has no language.
			lang.append("&amp;").append(HTMLUtils.encode("language"))
			.append("=").append(HTMLUtils.encode(language));
		}
		return lang.toString();
	}

	protected boolean isLogin(Exception e){
		// A login request is recognised only as a RuntimeException whose message equals
		// WebExecutorLog.CHALLENGE.
		return e instanceof RuntimeException && e.getMessage() != null && e.getMessage().equals(WebExecutorLog.CHALLENGE) ;
	}

	protected boolean canCatalogBeAdded(Catalog catalog){
		boolean canBeAdded = true;
		try {
			// A catalog is refused only when the filter is on and it has zero datasets; an
			// exception during the check is printed and the catalog is kept.
			if(WebProperties.getInstance(false).filterEmptyCatalogs() && catalog.getDatasets().size() == 0){
				canBeAdded = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return canBeAdded;
	}

	public boolean isSearch(){
		return isSearch;
	}

	public RDFObject getRDFObject(){
		return rdfObject;
	}

	protected boolean isServerSideBookmarksAllowed(){
		return CompatibilityUtils.hasStudy3() && WebProperties.getInstance(false).allowServerSideBookmarks();
	}

	public boolean isNew() {
		if(rdfObject == null){
			return false;
		}
		// Example: 7 days gives 7 × 86,400,000 = 604,800,000 ms; the long factor keeps the product
		// from overflowing int.
		long millSecsADay = 1000L * 60 * 60 * 24;
		int day = WebProperties.getInstance(false).getDaysObjectIsMarkedForNew();
		try{
			// No time zone is set, so the date is parsed in the JVM's default zone.
			SimpleDateFormat gmtDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String isoDate = rdfObject.getCreationDate();
			if(isoDate == null || isoDate.length() == 0){
				return false;
			}
			Date deployed = gmtDate.parse(isoDate);
			long now = System.currentTimeMillis();
			long created = deployed.getTime();
			// Parse failures are printed below and the node counts as not new.
			return now - created <= day * millSecsADay;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

  public void triggerLogin() {
    // Runs the subclass's child loading only for its side effects, such as login handling; the
    // result is discarded.
    children();
  }
}
