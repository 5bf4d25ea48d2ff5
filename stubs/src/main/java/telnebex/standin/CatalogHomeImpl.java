// Part of the stand-in for the data server's client library: the home of a server's catalogs (telnebex.api.faster.CatalogHome).
package telnebex.standin;

import telnebex.api.BasicExecutorLog;
import telnebex.rdf.RDFObj;
import telnebex.rdf.RDFObject;

/**
 * At &lt;server base&gt;/obj/fCatalogHome/CatalogHome.
 */
public class CatalogHomeImpl extends BaseObject implements telnebex.api.faster.CatalogHome {

	CatalogHomeImpl(ServerImpl server) {
		super(server, "fCatalogHome", "CatalogHome", "CatalogHome", null, server.getCreationDate());
	}

	/**
	 * The catalog with this generic id, or null.
	 */
	public RDFObj findByKey(String genericId, BasicExecutorLog log) throws Exception {
		RDFObject object = server().find("/obj/fCatalog/" + genericId);
		return object instanceof CatalogImpl ? object : null;
	}
}
