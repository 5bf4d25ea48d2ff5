/*
 * Wraps one concept string and, when the shared web properties allow concept links, turns it into
 * a portal search link; getLink relies on toString returning the raw concept.
 */
package telnebex.webclient.metadata.concept;

import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.HTMLUtils;

public class ConceptItem {

	private final String concept;

	public ConceptItem(String concept) {
		this.concept = concept;
	}

	public boolean hasLink() {
		return WebProperties.getInstance(false).allowConceptLinks();
	}

	/**
	 * Returns null when links are disabled; otherwise the concept "age" gives the search value
	 * "concept:age and type:Variable" before encoding, followed by the portal object as the url
	 * parameter.
	 */
	public String getLink() {
		if (!hasLink()) {
			return null;
		}
		final StringBuilder link = new StringBuilder();
		link.append(getPortal());
		link.append("?");
		link.append("search=");
		final StringBuilder value = new StringBuilder();
		value.append("concept:");
		value.append(this);
		value.append(" and type:Variable");
		link.append(HTMLUtils.encode(value.toString()));

		link.append("&amp;");
		link.append("url=");
		link.append(HTMLUtils.encode(getPortalObject()));
		return link.toString();
	}

	@Override
	public String toString() {
		return concept;
	}

	private String getPortal() {
		return WebProperties.getInstance(false).getByKey("display.documentation.variable.concepts.portalurl");
	}

	private String getPortalObject() {
		return WebProperties.getInstance(false).getByKey("display.documentation.variable.concepts.portal.object");
	}
}
