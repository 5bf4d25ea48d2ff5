// Stand-in for the data server's client library (telnebex.api.faster.Catalog).
package telnebex.api.faster;

import java.util.List;

import telnebex.api.BasicExecutorLog;
import telnebex.api.WebExecutorLog;
import telnebex.rdf.RDFObject;

/**
 * A catalog: sub-catalogs, studies, cubes and external resources.
 */
public interface Catalog extends RDFObject {

	String CLASS_ID = "http://www.telnebex.org/rdf/faster/Catalog";

	/**
	 * Sub-catalogs, studies, cubes and e-GMS resources.
	 */
	List<RDFObject> getChildren();

	/**
	 * The studies of the catalog.
	 */
	List getDatasets();

	boolean isEmailEnabled();

	/**
	 * Server-side text search; the hits joined by U+00A4.
	 */
	String FastQuery(String query, int from, int max, boolean b, int returnType, BasicExecutorLog log) throws Exception;

	/**
	 * The objects below the catalog that match a query.
	 */
	List<RDFObject> RangeQuery(String query, Integer from, Integer max, Boolean withPath, WebExecutorLog log) throws Exception;
}
