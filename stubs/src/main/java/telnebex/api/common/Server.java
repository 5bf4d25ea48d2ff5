// Stand-in for the data server's client library (telnebex.api.common.Server).
package telnebex.api.common;

import java.net.URL;
import java.util.List;

import telnebex.api.BasicExecutorLog;
import telnebex.rdf.RDFObject;

/**
 * A data server: its homes, version, sign-in and e-mail subscriptions.
 */
public interface Server extends RDFObject {

	/**
	 * The home object of a class id (User.CLASS_ID, api.Server.CLASS_ID, faster.Catalog.CLASS_ID).
	 */
	RDFObject GetHome(URL classId, BasicExecutorLog log) throws Exception;

	/**
	 * The server's version number.
	 */
	String GetVersion(BasicExecutorLog log) throws Exception;

	void Login(String user, String password, BasicExecutorLog log) throws Exception;

	String SubscribeResource(RDFObject object, String email, BasicExecutorLog log) throws Exception;

	String SubscribeResourceFromClient(RDFObject object, String email, String webClientUrl, BasicExecutorLog log) throws Exception;

	String UnsubscribeResource(RDFObject object, String email, BasicExecutorLog log) throws Exception;

	String UnsubscribeUser(String email, BasicExecutorLog log) throws Exception;

	/**
	 * The top catalogs (the same as api.Server.getCatalogs()).
	 */
	List getCatalogs();

	/**
	 * Language codes of the server's metadata.
	 */
	String[] getAvailableLanguages();

	NSDStatEngine getStatEngine();
}
