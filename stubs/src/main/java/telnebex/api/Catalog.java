// Stand-in for the data server's client library (telnebex.api.Catalog).
package telnebex.api;

import java.util.List;

import telnebex.rdf.RDFObject;

/**
 * A catalog of data sets.
 */
public interface Catalog extends RDFObject {

	List getDatasets();
}
