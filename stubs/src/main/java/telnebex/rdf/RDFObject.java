// Stand-in for the data server's client library (telnebex.rdf.RDFObject).
package telnebex.rdf;

import java.io.IOException;
import java.net.URL;

import telnebex.api.Protocol;
import telnebex.standin.LocalDB;

/**
 * Base of every data object of the data server.
 */
public interface RDFObject extends RDFObj {

	/**
	 * The object of the store with this URL.
	 */
	static RDFObject retrieve(URL id) throws IOException {
		return (RDFObject) Protocol.getDB().retrieve(id);
	}

	/**
	 * Time (milliseconds) of the last flush of the store's objects; client caches drop their
	 * content when it grows.
	 */
	static long getLastClear() {
		return LocalDB.getLastClear();
	}

	String getLabel();

	String getComment();

	String getShortId();

	String getGenericId();

	String getInternalID();

	/**
	 * Creation time, formatted yyyy-MM-dd HH:mm:ss.S
	 */
	String getCreationDate();

	/**
	 * The server the object belongs to.
	 */
	RDFObject getServer();

	/**
	 * Drops the object from the client's store (not from the server).
	 */
	void remove();

	/**
	 * Marks the object's cached state as out of date.
	 */
	void stale();
}
