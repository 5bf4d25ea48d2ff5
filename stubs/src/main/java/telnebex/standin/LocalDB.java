// Part of the stand-in for the data server's client library: the in-process object store (telnebex.rdf.RDFDB).
package telnebex.standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

import telnebex.rdf.RDFDB;
import telnebex.rdf.RDFObj;
import telnebex.rdf.RDFObject;

/**
 * The client's object store. load(localdb.rdf) names the servers; each server reads its objects
 * from its data folder (see ServerImpl). The store keeps the objects the client has retrieved;
 * remove() drops an object from it, and the next retrieve takes it from its server again.
 */
public class LocalDB implements RDFDB {

	private static volatile long lastClear;

	private final List<ServerImpl> servers = new CopyOnWriteArrayList<ServerImpl>();

	/** Servers by "protocol://host:port", under the host name and its address. */
	private final Map<String, ServerImpl> serversByBase = new ConcurrentHashMap<String, ServerImpl>();

	/** The objects retrieved so far, by URL. */
	private final Map<String, RDFObj> retrieved = new ConcurrentHashMap<String, RDFObj>();

	private volatile String configDir;

	/**
	 * Time of the last change of the store's content (load, remove).
	 */
	public static long getLastClear() {
		return lastClear;
	}

	/**
	 * Reads a localdb.rdf: &lt;localdb&gt;&lt;server key="..." url="http://localhost:PORT/"
	 * data="folder relative to the file"/&gt;...&lt;/localdb&gt;
	 */
	public synchronized void load(File localdb) throws IOException {
		Element root = Xml.parse(localdb);
		File dir = localdb.getAbsoluteFile().getParentFile();
		for (Element e : Xml.children(root, "server")) {
			String key = Xml.attr(e, "key");
			String url = Xml.attr(e, "url");
			String data = Xml.attr(e, "data");
			if (key == null || url == null || data == null) {
				throw new IOException(localdb + ": a server needs the attributes key, url and data");
			}
			ServerImpl server = new ServerImpl(this, key, new URL(url), new File(dir, data));
			for (ServerImpl old : servers) {
				if (old.getBase().equals(server.getBase())) {
					servers.remove(old);
				}
			}
			servers.add(server);
			DataServerHttp.start(server);
			for (String alias : aliases(new URL(url))) {
				serversByBase.put(alias, server);
			}
		}
		configDir = dir.getPath();
		retrieved.clear();
		lastClear = System.currentTimeMillis();
	}

	/**
	 * The configured servers, in the order of localdb.rdf.
	 */
	public List getServers() {
		return new ArrayList<ServerImpl>(servers);
	}

	/**
	 * The folder of the loaded localdb.rdf, or null.
	 */
	public String getConfigDir() {
		return configDir;
	}

	public RDFObj retrieve(String url) throws IOException {
		return retrieve(new URL(url));
	}

	public RDFObj retrieve(URL url) throws IOException {
		RDFObj object = lookup(url);
		if (object == null) {
			throw new IOException("Unknown object: " + url);
		}
		if (object instanceof BaseObject) {
			((BaseObject) object).server().getUserHome().checkAccess((RDFObject) object);
		}
		return object;
	}

	/**
	 * Like retrieve, but null for an unknown object.
	 */
	public RDFObj lookup(String url) throws IOException {
		return lookup(new URL(url));
	}

	public RDFObj retrieveWithClassChain(URL url) throws IOException {
		return retrieve(url);
	}

	private RDFObj lookup(URL url) {
		ServerImpl server = serversByBase.get(base(url, url.getHost()));
		if (server == null) {
			return null;
		}
		RDFObject object = server.find(url.getPath());
		if (object != null) {
			retrieved.put(object.getID().toString(), object);
		}
		return object;
	}

	public Iterator iterator() {
		return new ArrayList<RDFObj>(retrieved.values()).iterator();
	}

	public RDFDB getContext() {
		return null;
	}

	/**
	 * Drops an object from the store (the server keeps it).
	 */
	void forget(RDFObject object) {
		if (retrieved.remove(object.getID().toString()) != null) {
			lastClear = System.currentTimeMillis();
		}
	}

	private static String base(URL url, String host) {
		int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
		return url.getProtocol().toLowerCase() + "://" + host.toLowerCase() + ":" + port;
	}

	private static List<String> aliases(URL url) {
		List<String> list = new ArrayList<String>();
		list.add(base(url, url.getHost()));
		try {
			for (InetAddress address : InetAddress.getAllByName(url.getHost())) {
				list.add(base(url, address.getHostAddress()));
			}
		} catch (UnknownHostException e) {
			// known by its host name only
		}
		return list;
	}
}
