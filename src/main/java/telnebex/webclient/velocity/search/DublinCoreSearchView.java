package telnebex.webclient.velocity.search;

import javax.servlet.http.HttpServletRequest;
import javax.swing.tree.DefaultMutableTreeNode;

import telnebex.webclient.search.DublinCoreSearchTree;
import telnebex.webclient.search.FastSearchNodes;
import telnebex.webclient.search.FastSearchTree;
import telnebex.webclient.search.SearchTree;
import telnebex.webclient.utils.CompatibilityUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Search page implementation for Dublin Core search
 */
public class DublinCoreSearchView extends SearchView {

    private Log log = LogFactory.getLog(getClass());
    public static final String searchtype = "dublincore"; // control name

    public DublinCoreSearchView(HttpServletRequest request) {
        super(request);
    }

    public String getSearchType() {
        return searchtype;
    }

    public String getNamePrefix() {
        return "db";
    }

    public boolean includeTypeSelection() {
        return false;
    }

    /**
     * Creates and runs the Dublin Core search tree
     *
     * @return the search tree, backed by the resource node if fastSearch is available
     */
    protected SearchTree getSearchTree() {
        SearchTree search = null;

        try {
            /* Add the appropriate tree depending on if fastSearch is available */
            if (isLuceneAvailable()) {
                FastSearchTree tree = new FastSearchTree(FastSearchNodes.getInstance().getResourceNode(), false);
                search = new DublinCoreSearchTree(tree);
            } else {
                search = new DublinCoreSearchTree(null);
            }
            // Both branches share this run call. If the constructor throws first, search stays
            // null and null is returned.
            search.run(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return search;
    }


    /**
     * No specific to create the search. Everything is already set up via SearchTree
     */
    public void createSearch() {
    }

    public void setUp() {
    }

    /**
     * Creates a query from the values in the three select boxes
     *
     * @return String()   the query created from them
     */
    public String getQuery() {
        // Each row is read by index as [conjunction index, node index, operator index, search
        // word].
        String[][] array = createFields();
        StringBuffer expression = new StringBuffer();
        expression.append("Get EGMSResource where ");
        boolean first = true;

        for (int i = 0; i < array.length; i++) {

            /* retrieve the values need for creating the queries */
            String[] strings = array[i];
            String conjunction = null;
            // Rows without a word are skipped. If every word is missing, the result is just "Get
            // EGMSResource where " with no condition after it.
            String word = strings[3];

            /* continue if there is anything in the search text field */
            if (word != null) {

                /* retrieve real value for conjunction */
                if (strings[0] != null) {
                    // The conjunction, node and operator indexes must be numeric. Integer.parseInt
                    // throws NumberFormatException on anything else, and an index outside
                    // RealConjunctions or RealOperators throws ArrayIndexOutOfBoundsException.
                    conjunction =
                            RealConjunctions[Integer.parseInt(strings[0])];
                }

                /* get the currently selected object in the tree */
                DefaultMutableTreeNode node =
                        getCurrentNode(Integer.parseInt(strings[1]));

                /* get the selected operator */
                String operator = RealOperators[Integer.parseInt(strings[2])];

                // Only append the conjunction if this is not the first search
                // pair
                if (conjunction != null && !first) {
                    expression.append(" ");
                    expression.append(conjunction);
                    expression.append(" ");
                }
                first = false;
                // getSearchTree() builds and runs a new tree for every filled row. The last
                // argument is true only when the conjunction index is 2; a missing conjunction
                // passes false.
                expression.append(getSearchTree().addTreeToQuery(true,
                        node,
                        operator,
                        word,
                        strings[0] != null ? Integer.parseInt(strings[0]) == 2 : false));
            }
        }
        return expression.toString();
    }

    public boolean isLuceneAvailable() {
        return CompatibilityUtils.hasStudy4();              
    }
}
