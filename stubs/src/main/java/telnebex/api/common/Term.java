// Stand-in for the data server's client library (telnebex.api.common.Term).
package telnebex.api.common;

import telnebex.rdf.RDFObject;

/**
 * A term of a vocabulary.
 */
public interface Term extends RDFObject {
}
