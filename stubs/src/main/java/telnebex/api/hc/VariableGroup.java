// Stand-in for the data server's client library (telnebex.api.hc.VariableGroup).
package telnebex.api.hc;

import telnebex.rdf.RDFObject;

/**
 * A variable group.
 */
public interface VariableGroup extends RDFObject {
}
