/*
 * Simple search variant: an empty name prefix makes the base class read unprefixed parameters,
 * type selection is always offered, and no search tree or query is supplied.
 */
package telnebex.webclient.velocity.search;

import javax.servlet.http.HttpServletRequest;

import telnebex.webclient.search.SearchTree;

public class SimpleSearchView extends SearchView {

	private final String searchtype = "simple";

	public SimpleSearchView(final HttpServletRequest request) {
		super(request);
	}

	@Override
	protected SearchTree getSearchTree() {
		return null;
	}

	public void createSearch() {
	}

	@Override
	public String getSearchType() {
		return this.searchtype;
	}

	@Override
	protected String getQuery() {
		return null;
	}

	@Override
	public String getNamePrefix() {
		return "";
	}

	@Override
	public boolean includeTypeSelection() {
		return true;
	}
}
