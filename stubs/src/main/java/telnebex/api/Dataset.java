// Stand-in for the data server's client library (telnebex.api.Dataset).
package telnebex.api;

import telnebex.rdf.RDFObject;

/**
 * A data set.
 */
public interface Dataset extends RDFObject {
}
