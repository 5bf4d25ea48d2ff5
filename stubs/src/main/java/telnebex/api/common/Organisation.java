// Stand-in for the data server's client library (telnebex.api.common.Organisation).
package telnebex.api.common;

import telnebex.rdf.RDFObject;

/**
 * An organisation, such as a distributor of a study.
 */
public interface Organisation extends RDFObject {

	String getUri();

	String getAffiliation();
}
