// Part of the stand-in for the data server's client library: an organisation (telnebex.api.common.Organisation).
package telnebex.standin;

import telnebex.api.common.Organisation;

/**
 * A distributor of a study's codebook: its name is the label, its abbreviation the comment.
 */
public class OrganisationImpl extends BaseObject implements Organisation {

	private final String uri;

	private final String affiliation;

	OrganisationImpl(ServerImpl server, String key, String label, String comment, String created, String uri, String affiliation) {
		super(server, "cOrganisation", key, label, comment, created);
		this.uri = uri;
		this.affiliation = affiliation;
	}

	public String getUri() {
		return uri;
	}

	public String getAffiliation() {
		return affiliation;
	}
}
