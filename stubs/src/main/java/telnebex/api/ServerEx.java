// Stand-in for the data server's client library (telnebex.api.ServerEx).
package telnebex.api;

import java.util.List;

import telnebex.rdf.RDFDB;
import telnebex.standin.LocalDB;

/**
 * Access to the servers a store is configured with.
 */
public class ServerEx {

	/**
	 * The servers named in the store's localdb.rdf.
	 */
	public static List getAllServers(RDFDB db) {
		return ((LocalDB) db).getServers();
	}
}
