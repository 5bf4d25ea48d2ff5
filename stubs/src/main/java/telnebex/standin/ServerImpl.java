// Part of the stand-in for the data server's client library: a data server (telnebex.api.Server and telnebex.api.common.Server).
package telnebex.standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

import telnebex.api.BasicExecutorLog;
import telnebex.api.common.NSDStatEngine;
import telnebex.api.utils.FileUtils;
import telnebex.rdf.RDFObject;

/**
 * A data server, read from the server.xml of its data folder: its catalogs with their studies,
 * cubes and resources. Every object of the server is known here by the path of its URL.
 */
public class ServerImpl extends BaseObject implements telnebex.api.Server, telnebex.api.common.Server {

	/**
	 * The version of the server's interface: 3 and above, getComment() is the welcome text.
	 */
	private static final String VERSION = "3";

	private final LocalDB db;

	private final String base;

	private final File dataDir;

	private final boolean emailEnabled;

	private final Map<String, RDFObject> objects = new ConcurrentHashMap<String, RDFObject>();

	private final List<CatalogImpl> catalogs = new ArrayList<CatalogImpl>();

	private final List<EGMSResourceImpl> resources = new ArrayList<EGMSResourceImpl>();

	private final ServerHomeImpl serverHome;

	private final CatalogHomeImpl catalogHome;

	private final StatementHomeImpl statementHome;

	private final UserHomeImpl userHome;

	private final Subscriptions subscriptions = new Subscriptions();

	private int statements;

	ServerImpl(LocalDB db, String key, URL url, File dataDir) throws IOException {
		this(db, key, base(url), dataDir, Xml.parse(new File(dataDir, "server.xml")));
	}

	private ServerImpl(LocalDB db, String key, String base, File dataDir, Element root) throws IOException {
		super(null, base, "cServer", key, Xml.attr(root, "label"), welcome(root, dataDir),
				Dates.creationDate(Xml.attr(root, "created"), new File(dataDir, "server.xml")));
		this.db = db;
		this.base = base;
		this.dataDir = dataDir;
		this.emailEnabled = "true".equals(Xml.attr(root, "emailEnabled"));
		register(this);
		serverHome = new ServerHomeImpl(this);
		register(serverHome);
		catalogHome = new CatalogHomeImpl(this);
		register(catalogHome);
		statementHome = new StatementHomeImpl(this);
		register(statementHome);
		userHome = new UserHomeImpl(this);
		register(userHome);
		for (Element e : Xml.children(root, "catalog")) {
			catalogs.add(readCatalog(e));
		}
	}

	/**
	 * The server's URL with its host's address, the form the client gives the object URLs.
	 */
	private static String base(URL url) throws IOException {
		int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
		return url.getProtocol() + "://" + InetAddress.getByName(url.getHost()).getHostAddress() + ":" + port;
	}

	private static String welcome(Element root, File dataDir) throws IOException {
		String file = Xml.attr(root, "welcome");
		return file == null ? null : FileUtils.readAll(new File(dataDir, file));
	}

	private CatalogImpl readCatalog(Element element) throws IOException {
		String key = Xml.attr(element, "key");
		CatalogImpl catalog = new CatalogImpl(this, key, Xml.text(element, "labl"), Xml.text(element, "comment"),
				Dates.creationDate(Xml.attr(element, "created"), new File(dataDir, "server.xml")));
		register(catalog);
		markProtected(element, catalog);
		for (org.w3c.dom.Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element child = (Element) n;
			String name = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
			BaseObject object;
			if (name.equals("catalog")) {
				object = readCatalog(child);
			} else if (name.equals("study")) {
				object = new StudyImpl(this, Xml.attr(child, "key"), new File(dataDir, Xml.attr(child, "folder")));
			} else if (name.equals("resource")) {
				EGMSResourceImpl resource = new EGMSResourceImpl(this, Xml.attr(child, "key"), new File(dataDir, Xml.attr(child, "file")));
				resources.add(resource);
				register(resource);
				object = resource;
			} else {
				continue;
			}
			markProtected(child, object);
			if (object instanceof StudyImpl && "true".equals(Xml.attr(child, "restricted"))) {
				((StudyImpl) object).restrictDownloads();
			}
			catalog.add(object);
			statements++;
			StatementImpl statement = new StatementImpl(this, "S" + statements, catalog, object);
			register(statement);
			statementHome.add(statement);
		}
		return catalog;
	}

	private void markProtected(Element element, RDFObject object) {
		if ("true".equals(Xml.attr(element, "protected"))) {
			userHome.protect(object);
		}
	}

	/**
	 * Makes an object known by the path of its URL.
	 */
	void register(RDFObject object) {
		objects.put(object.getID().getPath(), object);
	}

	/**
	 * Forgets an object the server no longer has.
	 */
	void unregister(RDFObject object) {
		objects.remove(object.getID().getPath());
	}

	/**
	 * The object with this URL path, or null.
	 */
	RDFObject find(String path) {
		return objects.get(path);
	}

	/**
	 * The resources that name the study (by key) as related.
	 */
	List getRelatedMaterials(String studyKey) {
		List<EGMSResourceImpl> list = new ArrayList<EGMSResourceImpl>();
		for (EGMSResourceImpl resource : resources) {
			if (resource.isRelatedTo(studyKey)) {
				list.add(resource);
			}
		}
		return list;
	}

	LocalDB getDB() {
		return db;
	}

	/**
	 * protocol://host:port
	 */
	String getBase() {
		return base;
	}

	UserHomeImpl getUserHome() {
		return userHome;
	}

	File getDataDir() {
		return dataDir;
	}

	boolean isEmailEnabled() {
		return emailEnabled;
	}

	public List getCatalogs() {
		return new ArrayList<CatalogImpl>(catalogs);
	}

	public RDFObject GetHome(URL classId, BasicExecutorLog log) throws Exception {
		String id = classId.toString();
		if (id.equals(telnebex.api.Server.CLASS_ID)) {
			return serverHome;
		}
		if (id.equals(telnebex.api.faster.Catalog.CLASS_ID)) {
			return catalogHome;
		}
		if (id.equals(telnebex.api.acu.User.CLASS_ID)) {
			return userHome;
		}
		throw new Exception("No home for the class " + id);
	}

	public String GetVersion(BasicExecutorLog log) throws Exception {
		return VERSION;
	}

	/**
	 * Signs the current web session in; a wrong user name or password throws.
	 */
	public void Login(String user, String password, BasicExecutorLog log) throws Exception {
		userHome.login(user, password);
	}

	public String SubscribeResource(RDFObject object, String email, BasicExecutorLog log) throws Exception {
		return subscriptions.subscribe(object, email, null);
	}

	public String SubscribeResourceFromClient(RDFObject object, String email, String webClientUrl, BasicExecutorLog log) throws Exception {
		return subscriptions.subscribe(object, email, webClientUrl);
	}

	public String UnsubscribeResource(RDFObject object, String email, BasicExecutorLog log) throws Exception {
		return subscriptions.unsubscribe(object, email);
	}

	public String UnsubscribeUser(String email, BasicExecutorLog log) throws Exception {
		return subscriptions.unsubscribeAll(email);
	}

	/**
	 * The metadata of the sample data is in English.
	 */
	public String[] getAvailableLanguages() {
		return new String[] {"en"};
	}

	/**
	 * The formats of data downloads (DataSubsets).
	 */
	public NSDStatEngine getStatEngine() {
		return DataSubsets.ENGINE;
	}
}
