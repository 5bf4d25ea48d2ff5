// Stand-in for the data server's client library (telnebex.api.common.Resource).
package telnebex.api.common;

import telnebex.rdf.RDFObject;

/**
 * An external resource.
 */
public interface Resource extends RDFObject {
}
