// Stand-in for the data server's client library (telnebex.server.configuration.TelnebexConfig).
package telnebex.server.configuration;

import telnebex.api.Protocol;
import telnebex.standin.LocalDB;

/**
 * Settings of the data server installation.
 */
public class TelnebexConfig {

	/**
	 * The folder of the web client's welcome pages: the folder of the loaded localdb.rdf, or
	 * null before it is loaded.
	 */
	public static String getWebviewDir() {
		return ((LocalDB) Protocol.getDB()).getConfigDir();
	}
}
