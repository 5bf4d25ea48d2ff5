// Part of the stand-in for the data server's client library: a catalog (telnebex.api.Catalog and telnebex.api.faster.Catalog).
package telnebex.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import telnebex.api.BasicExecutorLog;
import telnebex.api.WebExecutorLog;
import telnebex.api.faster.Study;
import telnebex.rdf.RDFObject;

/**
 * A catalog of server.xml: its sub-catalogs, studies and resources in the order written there.
 */
public class CatalogImpl extends BaseObject implements telnebex.api.Catalog, telnebex.api.faster.Catalog {

	private final List<RDFObject> children = new CopyOnWriteArrayList<RDFObject>();

	CatalogImpl(ServerImpl server, String key, String label, String comment, String created) {
		super(server, "fCatalog", key, label, comment, created);
	}

	void add(RDFObject child) {
		children.add(child);
	}

	public List<RDFObject> getChildren() {
		return new ArrayList<RDFObject>(children);
	}

	/**
	 * The studies of the catalog.
	 */
	public List getDatasets() {
		List<Study> list = new ArrayList<Study>();
		for (RDFObject child : children) {
			if (child instanceof Study) {
				list.add((Study) child);
			}
		}
		return list;
	}

	public boolean isEmailEnabled() {
		return server().isEmailEnabled();
	}

	public String FastQuery(String query, int from, int max, boolean b, int returnType, BasicExecutorLog log) throws Exception {
		return SearchEngine.fastQuery(this, query, from, max, returnType);
	}

	public List<RDFObject> RangeQuery(String query, Integer from, Integer max, Boolean withPath, WebExecutorLog log) throws Exception {
		return SearchEngine.rangeQuery(this, query, from, max);
	}
}
