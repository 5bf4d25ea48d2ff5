// Stand-in for the data server's client library (telnebex.api.faster.SimpleVariable).
package telnebex.api.faster;

import telnebex.rdf.RDFObject;

/**
 * A plain variable.
 */
public interface SimpleVariable extends RDFObject {
}
