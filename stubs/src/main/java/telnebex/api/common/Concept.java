// Stand-in for the data server's client library (telnebex.api.common.Concept).
package telnebex.api.common;

import telnebex.rdf.RDFObject;

/**
 * A concept of a vocabulary.
 */
public interface Concept extends RDFObject {
}
