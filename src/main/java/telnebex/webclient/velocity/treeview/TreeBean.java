/*
 * Holds one node of a tree view: its label, depth, ids, link, tooltip and click text, plus a type,
 * URL, request and RDF object when the richer constructor is used. After construction, callers
 * mark the node's kind with the setIs flag setters. getDefaultImage reads those flags in a fixed
 * priority to pick an icon, and for EGMS resources it maps the first word of the resource type to
 * a skin image. Other getters work things out from the stored object and request: whether a
 * variable is computed, whether the object counts as new, the first cube's id, and the next-level
 * link with the open parameters added.
 */
package telnebex.webclient.velocity.treeview;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.common.EGMSResource;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.Config;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.CompatibilityUtils;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.velocity.metadata.Resource;

public class TreeBean {

	private String label = "";

	private int level = 0;
	
	private boolean leaf = false;
	
	private String id = "";
	
	private String nextlevel = "";
	
	private String script = "";
	
	private String onload = "";

	private String parentid = "";
	
	private String tooltip= "";
	
	private String onclicktext;
	
	/**
	 * Kind flags start false and are set only by the setIs methods; several may be true at once.
	 */
	boolean catalog = false;
	boolean study = false;
	boolean vargroup = false;
	boolean variable = false;
	boolean documentation = false;
	boolean documentationleaf = false;
	boolean egmsresource = false;
	
	private boolean cube;

	private String onclick;
	
	private String type;

	private boolean issecure;

	private String objurl;


	/**
	 * Read by getCompleteNextlevel and passed to Resource for the EGMS icon; null for nodes built
	 * by the two-argument constructor.
	 */
	private HttpServletRequest request;


	/**
	 * Its runtime type drives getIsComputed, the EGMS icon, getIsNew and getCubeUrl.
	 */
	private RDFObject object;
	
	private boolean iserror;
	
	private boolean factSheetDescendant = false;

	/**
	 * The most common node object that holds tree view information
	 * @param label
	 * @param level
	 * @param leaf
	 * @param id
	 * @param nextlevel
	 * @param tooltip
	 * @param onclicktext
	 */
	private TreeBean(String label, int level, boolean leaf, String id, String nextlevel,
			String tooltip, String onclicktext) {
		
		this.label = label;
		this.level = level;
		this.leaf = leaf;
		this.id = id;
		this.nextlevel = nextlevel;
		this.tooltip = tooltip;
		this.onclicktext = onclicktext;
	}
	
	/**
	 * Used to create empty nodes
	 * @param onload
	 * @param parentid
	 */
	public TreeBean(String onload, String parentid) {
		// All other fields keep their initial values: label, id and nextlevel are empty strings,
		// and request and object are null. getCompleteNextlevel needs a request, so it cannot be
		// used on nodes built this way.
		this.onload = onload;
		this.parentid = parentid;
	}

	/**
	 * To be used to gather extra information as well - not just tree rendering data
	 * @param label
	 * @param level
	 * @param leaf
	 * @param id
	 * @param nextlevel
	 * @param tooltip
	 * @param onclicktext
	 */
	public TreeBean(String label, int level, boolean leaf, String id, String nextlevel,
			String tooltip, String onclicktext, String onclick, String type, String objurl, HttpServletRequest request, RDFObject object) {
		// Delegates the shared tree fields to the private constructor, then keeps the values that
		// only this constructor supplies.
		this(label, level, leaf, id, nextlevel, tooltip, onclicktext);
		this.onclick = onclick;
		this.type = type;
		this.objurl = objurl;
		this.request = request;
		this.object = object;
	}

	public String getType() {
		return this.type;
	}
	
	public String getLabel() {
		return this.label;
	}

	public String getObjurl() {
		return this.objurl;
	}
	
	public RDFObject getObject() {
		return object;
	}
	
	public boolean getIsComputed(){
	// True only when the object is a Variable whose expression is non-null and non-empty; any
	// other object type gives false.
	if(object == null){
		return false;
	}
		
	if(object instanceof Variable){
	String formula = ((Variable)object).getExpression();
	if(formula != null && formula.length() > 0){
		return true;
	    }	
	}
		
	return false;
}
	
	public int getLevel() {
		return this.level;
	}
	
	public String getTooltip() {
		return this.tooltip;
	}
	
	public String getOnclick() {
		return this.onclick;
	}
	
	public boolean getIsLeaf() {
		return this.leaf;
	}

	public String getDefaultImage() {
		// The check order sets the priority when several flags are set: study, variable,
		// documentation leaf, cube, EGMS resource, then secure catalog. A node with none of them
		// gets the closed catalog image.
		if (this.study) {
			return Config.getInstance().getDefaultStudy();
		}
		
		if (this.variable) {
			return Config.getInstance().getDefaultVariable();
		}

		if (this.documentationleaf) {
			return Config.getInstance().getDefaultLeafDoc();
		}
		
		if (this.cube) {
			return Config.getInstance().getDefaultCube();
		}
		
		if (this.egmsresource) {
			return getEgmsResourceImages();
		}

		if (this.issecure) {
			return Config.getInstance().getClosedSSLCatalog();	
		}

		return Config.getInstance().getClosedCatalog();
	}
	
	private String getEgmsResourceImages() {
		// Falls back to the default resource image when there is no object, when it is not an
		// EGMSResource, when the controlled vocabulary setting is off, or when the resource type
		// is null or empty.
		if((this.object != null) && ((Object) this.object instanceof EGMSResource)){
			if(!WebProperties.getInstance(false).getUseControlledVocabOnEgms()) {
				return Config.getInstance().getDefaultResource();
			}
			EGMSResource egmsresource = (EGMSResource) (Object) this.object;

			Resource resource = new Resource(this.request);

			String resourceType = egmsresource.getResourceType();
			if(resourceType == null || resourceType.length() == 0){	
				return Config.getInstance().getDefaultResource();
			}
			// Only the first piece returned by splitText is matched, ignoring case. For example, a
			// first piece of "spreadsheet" gives the skin path plus images/egms/spreadsheet.gif,
			// while any unmatched concept gives other.gif.
			List splitedWords = resource.splitText((egmsresource.getResourceType() != null)? egmsresource.getResourceType(): "");
			String concept = (String)splitedWords.get(0);

			if(concept.equalsIgnoreCase("Report/document")){
				return WebProperties.getInstance(false).getSkinPath()+"images/egms/report.gif";
			}	
			if(concept.equalsIgnoreCase("Spreadsheet")){
				return WebProperties.getInstance(false).getSkinPath()+"images/egms/spreadsheet.gif";
			}
			if(concept.equalsIgnoreCase("GIS file set")){
				return WebProperties.getInstance(false).getSkinPath()+"images/egms/gis.gif";
			}
			if(concept.equalsIgnoreCase("Image")){
				return WebProperties.getInstance(false).getSkinPath()+"images/egms/image.gif";
			}
			if(concept.equalsIgnoreCase("Mixed type")){
				return WebProperties.getInstance(false).getSkinPath()+"images/egms/mixed.gif";
			}
			if(concept.equalsIgnoreCase("List of resources")){
				return WebProperties.getInstance(false).getSkinPath()+"images/egms/resources.gif";
			}
			if(concept.equalsIgnoreCase("Zipped pack of resources")){
				return WebProperties.getInstance(false).getSkinPath()+"images/egms/zip.gif";	
			}
			return WebProperties.getInstance(false).getSkinPath()+"images/egms/other.gif";	
		}	
		return Config.getInstance().getDefaultResource();
	}

	/**
	 * These setters only ever turn a flag on; no method clears one.
	 */
	public void setIsCatalog() {
		this.catalog = true;
	}
	
	public void setIsStudy() {
		this.study = true;
	}
	
	public void setIsCube() {
		cube = true;
	}
	
	public void setIsVarGroup() {
		this.vargroup = true;
	}
	
	public void setIsVariable() {
		this.variable = true;
	}
	
	public void setIsDocumentation() {
		this.documentation = true;
	}
	
	public void setIsDocumentationLeaf() {
		this.documentationleaf = true;
	}
	
	public void setIsEGMSResource() {
		this.egmsresource = true;
	}

	public void setIsSecureCatalog() {
		this.issecure = true;
	}	

	public void setIsError() {
		this.iserror = true;		
	}
	
	public boolean getIsError() {
		return iserror;
	}

	public String getId() {
		return this.id;
	}
	
	/**
	 * Returns nextlevel exactly as stored, still HTML-escaped and without the open parameters that
	 * getCompleteNextlevel adds.
	 */
	public String gethref() {
		return this.nextlevel;
	}
	
	public String getCompleteNextlevel() {
		String next = nextlevel;
		// nextlevel is stored HTML-escaped. Turning &amp; back into & lets the extra parameters be
		// joined with a raw &. For example, "t?a=1&amp;b=2" with one open value becomes
		// "t?a=1&b=2&open=" followed by that value, encoded.
		next = next.replaceAll("&amp;", "&");
		// Each open value in the current request is added, so expanded branches carry over to the
		// next-level link; with no open parameter, the unescaped nextlevel is returned alone.
		String[] open = this.request.getParameterValues("open");
		if (open != null) {
			for (int i = 0; i < open.length; i++) {
				next += "&" + HTMLUtils.encode("open") +"=" + HTMLUtils.encode(open[i]);
			}	
		}
		return next;
	}

	public String getScript() {
		return this.script;
	}
	
	public String getOnload() {
		return this.onload;
	}
	
	public String getParentId() {
		return this.parentid;
	}
	
	public String getOnclicktext() {
		return this.onclicktext;
		
	}

	public void setIsFactSheetDescendant(boolean factSheetDescendant) {
		this.factSheetDescendant = factSheetDescendant;
	}

	public boolean getIsFactSheetDescentdant(){
		return factSheetDescendant;
	}

	private EGMSResource identifier;
	
	public void setExternalURL(EGMSResource identifier) {
		// Only this resource's identifier is used, by getExternalURL; while it is unset,
		// getExternalURL returns null.
		this.identifier = identifier;
	}
	
	public String getExternalURL() {
		if(identifier == null){
			return null;
		}
		return identifier.getIdentifier();
	}

	public boolean getIsNew(){
		// False when there is no object, when the study3 compatibility check fails, or when the
		// creation date is missing or cannot be parsed.
		if(object == null){
			return false;
		}

		if (!CompatibilityUtils.hasStudy3()) {
			return false;
		}

		// 24 * 60 * 60 * 1000 = 86,400,000 ms. day * millSecsADay is computed as a long, so with
		// day = 7 the window is 604,800,000 ms without int overflow.
		long millSecsADay = 24 * 60 * 60 * 1000;
		int day = WebProperties.getInstance(false).getDaysObjectIsMarkedForNew();

		try {
			// No time zone is set on the format, so the creation date is read in the JVM's default
			// zone.
			SimpleDateFormat gmtDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String isoDate = object.getCreationDate(); 
			if(isoDate == null || isoDate.length() == 0){
				return false;
			}
			Date deployed = gmtDate.parse(isoDate);
			long now = System.currentTimeMillis();
			long created = deployed.getTime();

			// A creation date later than now gives a negative difference and so also counts as
			// new.
			return (now - created <= day * millSecsADay);
		}
		catch (Exception ex) {
			// Any parse or runtime failure is printed, and the object is then treated as not new.
			ex.printStackTrace();
			return false;
		}
	}
	
	private boolean hasCubes = false;
	
	/**
	 * Must be called with true before getCubeUrl returns anything other than null.
	 */
	public void hasCubes(boolean hasCubes) {
		this.hasCubes = hasCubes;
	}
	
	public boolean getHasCubes() {
		return this.hasCubes;
	}
	
	public String getCubeUrl() {
		if (!this.hasCubes) {
			return null;
		}
		try {
			// Expects the object to be a Study with at least one Cube; a different type, an empty
			// cube list or a null id ends in the catch and returns null.
			return (((Cube)((Study)object).getCubes().get(0)).getID().toString());
		}
		catch (Exception e) {
			return null;
		}
	}
	
}
