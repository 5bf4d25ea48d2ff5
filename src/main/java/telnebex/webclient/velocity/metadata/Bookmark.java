/*
 * Looks up the RDF object whose id is the request's "bookmark" parameter and returns its label and
 * comment HTML-escaped for display. The object is fetched on first access and cached. Any failure
 * prints a stack trace and yields null.
 */
package telnebex.webclient.velocity.metadata;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.Protocol;
import telnebex.rdf.RDFObject;
import telnebex.webclient.utils.HTMLUtils;

/**
 * Represents a bookmark
 */
public class Bookmark {

	private HttpServletRequest request;
	private RDFObject rdfObject = null;

	public Bookmark (HttpServletRequest request) {
		this.request = request;
	}

	public String getLabel() {
		try {
			return prepareForDisplay( getObject().getLabel());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getComment() {
		try {
			return prepareForDisplay( getObject().getComment());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private String prepareForDisplay(String comment) {
		if (comment == null)
			return null;
		return new HTMLUtils().escapeHtml(comment, true);
	}


	public RDFObject getObject() {
		// The lookup runs again on each call while the cache is still null, so a failed or empty
		// retrieve is never cached.
		if (rdfObject == null) {
			try {
				rdfObject = (RDFObject) Protocol.getDB().retrieve(request.getParameter("bookmark"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rdfObject;
	}
}
