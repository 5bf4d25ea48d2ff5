package telnebex.webclient.index;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import telnebex.api.Protocol;
import telnebex.api.common.Server;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parses an index request path into an ordered list. The server comes first, its descendants
 * follow, and the focused object is last.
 */
public class URLList {
	private final String			requestUri;
	private final static char		DELIM	= '.';
	private final List<IndexUrlObject>	urls;
	private Server					activeServer;
	private RDFObject				activeStudy;
	private final static Log		log		= LogFactory.getLog(URLList.class);

	/**
	 * Builds a URLList from the String giving the request URI and a list of servers.
	 * @param request
	 * @param servers
	 * @throws Exception
	 */
	public URLList(String request, List<telnebex.api.Server> servers) throws Exception {
		super();
		activeServer = null;
		activeStudy = null;
		requestUri = request;
		urls = new ArrayList<>();
		buildURLList(servers);
	}

	
	public String getLinkToObject(RDFObject child) throws Exception {
		return getLinkToObject(child, "");
	}

	/**
	 * Creates the standard link path (e.g. /index/active.server.id/obj1name.obj1type.obj1short_id/.../childname/childtype/childid) 
	 * to the RDFObject given by param child.
	 * @param child
	 * @param lang String
	 * @throws Exception
	 */
	public String getLinkToObject(RDFObject child, String lang) throws Exception {
		// Side effect: this replaces the active server used by every later link.
		setActiveServer((telnebex.api.common.Server)child.getServer());
		
		// A study that has cubes is treated as its first cube
		if (IndexUtils.isCube(child)) {
			child = IndexUtils.getCube(child);
		} 
		
		IndexUrlObject focuseObj = new IndexUrlObject(child);

		return getLinkToObject(focuseObj, lang);
	}
	
	public String getLinkToObject(IndexUrlObject focuseObj, String lang) throws Exception {
				
		StringBuilder sb = new StringBuilder();
		sb.append(parseIndexLocation(lang));
		sb.append("/");
		
		// A null or server focus links to the bare index location.
		if(focuseObj==null || focuseObj.isServer()) {
			return sb.toString();
		}
		
		sb.append(getActiveServer().getInternalID());
		sb.append("/");

		// Appends the ancestors in path order until the focused ID is met. If the focus is not in
		// the list, every entry is appended.
		for(int i = 1; i < urls.size(); i++) {    // urls.get(0) (aka the server) is irrelevant
			IndexUrlObject iub = urls.get(i);
				
			if(iub.getId().equals(focuseObj.getId())) {
				break;
			}
			String id = iub.shortenID();
			sb.append(IndexUtils.urlEncode(iub.getName()));
			sb.append(DELIM);
			sb.append(iub.getShortType());
			sb.append(DELIM);
			sb.append(id);
			sb.append("/");
		}
			
		// Append the requested child to the link
		sb.append(IndexUtils.urlEncode(focuseObj.getName()));
		sb.append("/");
		sb.append(focuseObj.getType());
		sb.append("/");
		sb.append(focuseObj.getId());
		
		return sb.toString();
	}

	public List<IndexUrlObject> getBreadcrumbList() throws Exception {
		if (urls.size() < 1)
			return null;
		for(IndexUrlObject url : urls){
			url.setLink(getLinkToObject(url, ""));
		}
		// Every entry gets a link, but the focused last entry is left out of the breadcrumbs.
		return urls.subList(0, urls.size() - 1);
	}
	
	public IndexUrlObject getFocusedObject(){
		if(urls == null || urls.isEmpty())
			return null;
		return urls.get(urls.size()-1); 
	}
	
	public IndexUrlObject getServerObj(){
		return (urls.isEmpty() ? null : urls.get(0));
	}

	/**
	 * Copies the path up to and including the segment after "index", replacing that segment with
	 * lang when lang has two characters. For example, "/webview/index/en/s/..." with "fr" gives
	 * "/webview/index/fr". A path ending at "index" gets a language appended.
	 */
	public String parseIndexLocation(String lang) {
		String[] parts = requestUri.split("/");
		StringBuilder sb = new StringBuilder();
		boolean last = false;
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];

			if (part != null && part.length() != 0) {
				sb.append("/");

				// last element changes
				if (last) {
					if (lang.length() == 2) {
						sb.append(lang);
					} else {
						sb.append(part);
					}
					break;
				} else {
					sb.append(part);
					if ("index".equalsIgnoreCase(part)) {
						last = true; // next element is what we change

						// "index" is the last element, so "/lang" is appended
						if (i == parts.length - 1) {
							sb.append("/");
							if (lang.length() == 2) {
								sb.append(lang);
							} else {
								sb.append(getLanguage());
							}
						}
					}
				}
			}
		}

		return sb.toString();
	}
	
	/**
	 * The request's language takes precedence over the locale of the translation bundle.
	 */
	private String getLanguage() {
		String activeTranslationLocale;
		String activeLanguageISO = Parameters.get().getLanguage();
		if (activeLanguageISO == null) {
			ResourceBundle translation = WebviewTranslation
					.getTranslation();
			Locale active = translation.getLocale();
			activeTranslationLocale = active.getLanguage();
			activeLanguageISO = activeTranslationLocale;
		}
		return activeLanguageISO;
	}

	public String getLanguageLink(String language) {
		try {
			return getLinkToObject(this.getFocusedObject(), language);
		} catch (Exception e) {
			return null;
		}
	}

	public IndexUrlObject get(int i) {
		return urls.get(i);
	}

	/**
	 * Takes a list of servers and the requestUri and makes a list of IndexUrlObjects,
	 * loading the object behind each one.
	 * @throws Exception
	 */
	private void buildURLList(List<telnebex.api.Server> servers) throws Exception {
		// Leaves "server/label.type.id/.../name/type/id". Fewer than two segments leave the list
		// empty.
		String[] urlObjects = parseUri(requestUri).split("/");
		int numOfObj = urlObjects.length;

		if (numOfObj < 2)
			return;

		// find the server named by the first element
		for (telnebex.api.Server s : servers) {
			if (urlObjects[0].equalsIgnoreCase(s.getInternalID())) {
				activeServer = IndexUtils.getServer(s.getID().toString());
				break;
			}
		}
		
		if (activeServer == null)
			throw new Exception("resourceNotFound");
		// add server node
		urls.add(new IndexUrlObject(urlObjects[0],"cServer",urlObjects[0]));
		
		try {
			// Middle segments are "label.type.id". urlEncode turns dots in labels into dashes, so
			// the first DELIM ends the label, and the ID keeps any further dots. A missing DELIM,
			// or only two or three segments, raises an index error that is reported as
			// resourceNotFound.
			for (int i = 1; i < numOfObj - 3; i++) { // last triplet is handled below
				String node = urlObjects[i];
				String label = node.substring(0, node.indexOf(DELIM));
				node = node.substring(node.indexOf(DELIM) + 1);
				String type = node.substring(0, node.indexOf(DELIM));
				node = node.substring(node.indexOf(DELIM) + 1);
				String id = node;
				
				urls.add(new IndexUrlObject(label, type, id));
			}

			// add last node
			urls.add(new IndexUrlObject(urlObjects[numOfObj - 3],
					urlObjects[numOfObj - 2], urlObjects[numOfObj - 1]));
		}  catch (IndexOutOfBoundsException iob) {
			throw new IndexOutOfBoundsException("resourceNotFound");
		} 
		
		// load each object from the server base, expanding shortened IDs
		// against the most recent study or cube
		StringBuilder serverBase = new StringBuilder();
		// Everything before the first "obj/" in the server ID, then "obj/".
		serverBase.append(activeServer.getID().toString().split("obj/")[0]).append("obj/");
		// The order matters because shortened IDs are expanded against the last study or cube
		// loaded earlier in this loop.
		for (IndexUrlObject iub : urls) {
			if(iub.isServer()) continue;
			
			if(iub.isIdShortened()){
				iub.expandID(activeStudy);
			}
			
			StringBuilder url = new StringBuilder()
				.append(serverBase)
				.append(iub.getType())
				.append("/")
				.append(iub.getId());
			
			try {
				RDFObject obj = (RDFObject)Protocol.getDB().retrieve(url.toString()); 
				iub.setName(obj.getLabel());
				iub.setRdfObj(obj);
				if(iub.isStudy() || iub.isCube()){
					activeStudy = obj;
				}
			} catch (Exception e) { 
				log.error("Failed to load: "+url.toString(),e);
				throw new Exception("resourceNotFound",e);
			}
		}
	}

	/**
	 * Drops the empty, context, "index" and language segments. A bare index path gives "".
	 */
	protected String parseUri(String uri) {
		if(uri.endsWith("/index") || uri.endsWith("/index/") ) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		String[] parts = uri.split("/");
		for(int i=4; i < parts.length; i++){
			sb.append(parts[i]).append("/");
		}
		return sb.toString();
	}
	
	public IndexUrlObject getActiveIndexObj() {
		if(!urls.isEmpty())
			return urls.get(urls.size()-1);
		return null;
	}

	public String getHtmlTitle() {
		String defaultTitle = "Telnebex Metadata Index";
		// Fewer than five split parts means there is no server in the path.
		if (requestUri.split("/").length < 5)
			return defaultTitle;
		try {
			StringBuilder sb = new StringBuilder();

			sb.append(IndexUtils.ucFirst(activeServer.getLabel())).append(" - ");
			sb.append(IndexUtils.getPrettyType(requestUri));
			sb.append(" : ");
			sb.append(IndexUtils.ucFirst(getActiveIndexObj().getName()));
			sb.append(" &mdash; ").append(defaultTitle);
			return sb.toString();

		} catch (Exception e1) { // any failure falls back to the default title
			return defaultTitle;
		}
	}

	public void setActiveServer(Server activeServer) {
		this.activeServer = activeServer;
	}

	public Server getActiveServer() {
		return activeServer;
	}

	/**
	 * Last object of type 'study' or 'cube' loaded along the path
	 * @return RDFObject
	 */
	public RDFObject getActiveStudy() {
		return activeStudy;
	}


	public RDFObject getActiveRDFObj() {
		if(getActiveIndexObj()!=null)
			return getActiveIndexObj().getRdfObj();
		return null;
	}
}
