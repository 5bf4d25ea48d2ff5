// Stand-in for the data server's client library (telnebex.api.acu.Role).
package telnebex.api.acu;

import telnebex.rdf.RDFObject;

/**
 * A role of a user; getShortId() is its name ("anonymous" for the anonymous user).
 */
public interface Role extends RDFObject {
}
