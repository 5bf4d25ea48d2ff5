/*
 * Supplies the advanced search page with its search tree and page settings. When
 * CompatibilityUtils.hasStudy4() is true it builds a FastSearchTree over the study node. Otherwise
 * it instantiates the class named in the web properties. Either tree is run against the current
 * request.
 */
package telnebex.webclient.velocity.search;

import javax.servlet.http.HttpServletRequest;

import telnebex.webclient.common.WebProperties;
import telnebex.webclient.search.FastSearchNodes;
import telnebex.webclient.search.FastSearchTree;
import telnebex.webclient.search.SearchTree;
import telnebex.webclient.utils.CompatibilityUtils;

/**
 * Implementation for the advanced search tree
 */
public class AdvancedSearchView extends SearchView {

    private final String searchtype = "advanced";


    public AdvancedSearchView(HttpServletRequest request) {
        super(request);
    }

    public String getSearchType() {
        return "advanced";
    }

    protected SearchTree getSearchTree() {
        SearchTree search = null;

        /* If lucene is available, use the fast search tree
         * If not: use the configured search tree implementation
         */
        try {
            if (isLuceneAvailable()) {
                search = new FastSearchTree(FastSearchNodes.getInstance().getStudyNode(), false);
                search.run(request);
            } else {
                // Reflective creation needs a public no-argument constructor in the configured
                // class. Any exception here or in run is only printed, so the caller gets either
                // null or a tree whose run did not finish.
                search = (SearchTree) Class.forName(WebProperties.getInstance(false).getSearchTreeImplementationClass()).newInstance();
                search.run(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return search;
    }


    /**
     * Advanced search builds no query here.
     */
    protected String getQuery() {
        return null;
    }

    public String getNamePrefix() {
        return "";
    }

    public boolean includeTypeSelection() {
        return true;
    }

    public boolean isLuceneAvailable() {
        return CompatibilityUtils.hasStudy4();     
    }

}
