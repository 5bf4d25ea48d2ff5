package telnebex.client;

import telnebex.api.Protocol;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Start-up of the light client, the client without a user interface that the web application
 * uses to talk to the data servers.
 */
public class Init {

	private static Log log = LogFactory.getLog(Init.class);

	/**
	 * Initializes the light client: creates the client's object store, so that the server list
	 * (localdb.rdf) can be loaded into it afterwards.
	 */
	public static void lightInit() {
		Protocol.getDB();
		log.info("Light client initialized");
	}
}
