// Part of the stand-in for the data server's client library: what every data object has (telnebex.rdf.RDFObject).
package telnebex.standin;

import java.net.MalformedURLException;
import java.net.URL;

import telnebex.rdf.RDFObject;

/**
 * A data object of a server: its URL is &lt;server base&gt;/obj/&lt;type&gt;/&lt;key&gt;; the key is its short,
 * generic and internal id.
 */
public abstract class BaseObject implements RDFObject {

	private final ServerImpl server;

	private final URL id;

	private final String key;

	private final String label;

	private final String comment;

	private final String created;

	/**
	 * An object of the server.
	 */
	protected BaseObject(ServerImpl server, String type, String key, String label, String comment, String created) {
		this(server, server.getBase(), type, key, label, comment, created);
	}

	/**
	 * The server object itself (server null) at this base.
	 */
	BaseObject(ServerImpl server, String base, String type, String key, String label, String comment, String created) {
		this.server = server == null ? (ServerImpl) this : server;
		try {
			this.id = new URL(base + "/obj/" + type + "/" + key);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
		this.key = key;
		this.label = label;
		this.comment = comment;
		this.created = created;
	}

	public URL getID() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getComment() {
		return comment;
	}

	public String getShortId() {
		return key;
	}

	public String getGenericId() {
		return key;
	}

	public String getInternalID() {
		return key;
	}

	/**
	 * yyyy-MM-dd HH:mm:ss.S
	 */
	public String getCreationDate() {
		return created;
	}

	public RDFObject getServer() {
		return server;
	}

	/**
	 * Drops the object from the client's store; the server keeps it.
	 */
	public void remove() {
		server.getDB().forget(this);
	}

	/**
	 * Drops what the object has computed from its server's files.
	 */
	public void stale() {
	}

	ServerImpl server() {
		return server;
	}

	@Override
	public String toString() {
		return id.toString();
	}
}
