/*
 * Turns the search form parameters of an HTTP request into a Lucene-style query string, runs it
 * concurrently against a set of catalogs and wraps the hits in a ResultTree. execute picks one of
 * two paths: a simple search unfolds the single word parameter over both the study and the
 * resource field trees, while an advanced search combines up to SearchView.SUPPORTED_FIELDS rows
 * of text, conjunction and field index. Each user expression is first normalized by
 * parenthesizeAndCleanExpression; getUnfoldedQuery then replaces every plain word with an OR of
 * field-qualified terms that getQuery builds from a FastSearchTree. The sorted map is filled by
 * the FastSearchExecutor threads inside performSearch, so getNoHits only reflects a search after
 * execute has run, and the counter field is state shared by getQuery, getTopNode and
 * traverseNodes.
 */
package telnebex.webclient.search;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.tree.DefaultMutableTreeNode;

import telnebex.api.BasicExecutorLog;
import telnebex.api.HTMLViewer;
import telnebex.api.Protocol;
import telnebex.api.Server;
import telnebex.api.WebExecutorLog;
import telnebex.api.faster.Catalog;
import telnebex.client.app.explorer.TreeNodeData;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.Config;
import telnebex.webclient.tree.structure.TreeNode;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.velocity.search.SearchView;
import telnebex.webclient.velocity.search.result.ResultTree;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

public class FastSearch {

    private HttpServletRequest request;
    private final HttpServletResponse response;
    /**
     * Shared with every FastSearchExecutor and later handed to the ResultTree; it is a Hashtable,
     * so the concurrent executors write through synchronized methods.
     */
    Map<String, List<TreeNode>> sorted;
    protected Log log = LogFactory.getLog(getClass());
    /**
     * Pre-order index of the node currently visited by getTopNode and traverseNodes; getQuery
     * resets it before each lookup, to 0 for study trees and 1 for resource trees.
     */
    private int counter;
    /**
     * Return types that select which field tree getQuery reads and what the executors return.
     */
    private static final int STUDY = 0;
    private static final int CUBE = 1;
    private static final int VARIABLE = 2;
    private static final int RESOURCE = 3;
    /**
     * Passed only by the simple search, which queries study and resource fields together.
     */
    private static final int STUDY_CUBE_RESOURCE=4;

    /**
     * request must be assigned before getObjects runs, because getObjects reads the object
     * parameters; the map is sized by the number of catalogs selected.
     */
    public FastSearch(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        sorted = new Hashtable<String, List<TreeNode>>(getObjects().size());
    }

    public ResultTree execute() {
        List<TreeNode> result = new LinkedList<TreeNode>();
        List<RDFObject> obj = getObjects();
        String searchtype = getSearchType();

        // A missing searchtype parameter counts as simple, via getSearchType.
        if (searchtype.equals("simple")) {
            // For word "cat" the query has the shape "( <study fields for cat>) OR ( <resource
            // fields for cat>)", so a hit in either field tree matches.
            StringBuffer query = new StringBuffer();
            String req = request.getParameter("word");
            query.append("( ");
            query.append(getUnfoldedQuery(STUDY, req, -1));
            query.append(") ");
            query.append("OR ( ");
            query.append(getUnfoldedQuery(RESOURCE, req, -1));
            query.append(") ");
            String luceneQuery = query.toString().trim();
            if (luceneQuery.length() > 0) {
                log.debug("Searching for: " + luceneQuery);
                result.addAll(performSearch(obj, luceneQuery, STUDY_CUBE_RESOURCE));
            } else {
                log.error("There is no query to execute");
            }
        } else {
            result.addAll(doAdvancedSearch());
        }

        // The ResultTree gets the same sorted map the executors filled, plus the human-readable
        // form from getSearchedFor.
        ResultTree tree = new ResultTree(result, getIncludeVariable(), request, getSearchedFor(), sorted, obj);
        tree.setParentId(request.getParameter("id"));
        return tree;

    }

    /**
     * Uses the same return type for every row, derived from the includewhat and searchtype
     * parameters.
     */
    private Collection<? extends TreeNode> doAdvancedSearch() {
        String query = getAdvancedQuery();
        int returnType = getReturnType();
        List<RDFObject> objects = getObjects();
        return performSearch(objects, query, returnType);
    }

    /**
     * Rows are read from parameters bN (conjunction), fN (field node index) and tN (text); empty
     * rows are skipped. Conjunction 1 closes and reopens the outer group, so with t0=cat, t1=dog
     * with b1=1 and t2=fish with b2=0 the result is "((cat…)) OR ((dog…) AND (fish…))", giving AND
     * a tighter binding than OR.
     */
    private String getAdvancedQuery() {

        StringBuilder builder = new StringBuilder();
        builder.append("(");
        for (int i = 0; i < SearchView.SUPPORTED_FIELDS; i++) {
            String conjunction = request.getParameter("b" + i);
            // A missing conjunction defaults to AND and a missing node index to 0.
            if (conjunction == null) {
                conjunction = "0";
            }
            String node = request.getParameter("f" + i);
            if (node == null) {
                node = "0";
            }
            String word = request.getParameter("t" + i);
            if (word != null && word.length() != 0) {

                // Any conjunction code other than 1 or 2 falls back to AND.
                if (i > 0) {
                    switch (Integer.parseInt(conjunction)) {
                        case 0:
                            builder.append(" AND ");
                            break;
                        case 1:
                            builder.append(") OR (");
                            break;
                        case 2:
                            builder.append(" NOT ");
                            break;
                        default:
                            builder.append(" AND ");
                            break;
                    }
                }
                builder.append("(");
                // A non-numeric bN or fN value makes Integer.parseInt throw NumberFormatException
                // out of the search.
                builder.append(getUnfoldedQuery(getReturnType(), word, Integer.parseInt(node)));
                builder.append(")");
            }
        }
        builder.append(")");
        log.debug("The query: " + builder.toString());
        return builder.toString();
    }

    /**
     * Walks the normalized expression token by token: runs of parentheses and spaces are copied as
     * they are, a quoted phrase is taken up to its closing quote, and an unquoted word ends at a
     * quote, parenthesis or space. Each real word or phrase is replaced by "(" + getQuery(...) +
     * ")", so "(cat) OR (dog)" becomes "((Qcat)) OR ((Qdog))", where Q stands for the
     * field-qualified OR list.
     */
    private String getUnfoldedQuery(int type, String expression, int node) {

        expression = parenthesizeAndCleanExpression(expression);

        StringBuilder b = new StringBuilder();
        String word = "";

        int pointer = 0;
        int length = 1;
        boolean foundWord = false;
        boolean foundQuote = false;

        while (pointer < expression.length()) {
            length = 1;

            while (pointer < expression.length() && (expression.charAt(pointer) == '(' || expression.charAt(pointer) == ' ' || expression.charAt(pointer) == ')')) {
                b.append(expression.charAt(pointer));
                pointer++;
            }

            if (pointer < expression.length()) {
                foundWord = true;
                // A token starting with a double quote is read as a phrase, spaces included.
                if (expression.charAt(pointer) == '\"') {
                    foundQuote = true;
                }
            }

            if (foundQuote) {
                while (foundWord && pointer + length < expression.length() && expression.charAt(pointer + length) != '\"') {
                    length++;
                }
                foundQuote = false;
                foundWord = true;

                // Includes the closing quote when one exists; an unterminated phrase runs to the
                // end of the expression.
                if (pointer + length < expression.length()) {
                    length++;
                }

            } else {

                // measure the length of this unquoted word
                while (foundWord && pointer + length < expression.length() && expression.charAt(pointer + length) != '\"'
                        && (expression.charAt(pointer + length) != '(') && (expression.charAt(pointer + length) != ' ') &&
                        (expression.charAt(pointer + length) != ')'))
                    length++;
            }

            if (foundWord) {

                word = expression.substring(pointer, pointer + length).trim();
                // Operators, empty tokens and an empty phrase "" are copied unchanged instead of
                // being expanded into field terms.
                if (!word.equals("OR") && !word.equals("AND") && !word.equals("NOT") &&
                        !word.equals("") && !word.equals("\"\"")) {
                    b.append("(");
                    b.append(getQuery(type, word, node));
                    b.append(")");
                } else {
                    b.append(word.trim());
                }
                pointer += length;
                foundWord = false;
            }
        }
        return b.toString();
    }

    /**
     * Exact, case-sensitive match against Lucene's English stop word list, so "the" is removed but
     * "The" is kept.
     */
    private boolean isStopWord(String word) {
        String[] stopWords = StandardAnalyzer.STOP_WORDS;
        for (String stop : stopWords) {
            if (word.equals(stop)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Normalizes free text in three passes: it separates quotes from adjacent words, drops stop
     * words outside quotes, then inserts AND between adjacent terms, maps +word and -word to AND
     * and NOT, closes an odd quote and balances parentheses. For example "cat dog" becomes "(cat
     * AND dog)" and "cat OR dog" becomes "(cat) OR (dog)".
     */
    private String parenthesizeAndCleanExpression(String expression) {

        // insert a space between a word and an adjacent opening (or closing) double quote
        StringBuilder str = new StringBuilder();
        StringBuilder word = new StringBuilder();
        int startParan = 0;
        int quote = 0;
        int endParan = 0;
        int pointer = 0;
        char curr;
        char prev = ' ';

        boolean foundQuote = false;
        boolean firstWord = true;

        int leading_spaces = 0;
        for (; pointer < expression.length(); pointer++) {
            curr = expression.charAt(pointer);
            if (curr == '\"')
                foundQuote = !foundQuote;

            // Pass one: ab"cd"x becomes ab "cd" x, because an opening quote after a non-space gets
            // a space before it and a closing quote gets one after it.
            if (prev != ' ') {
                if (curr == '\"') {
                    if (foundQuote) {
                        str.append(' ');
                        str.append(curr);
                    } else {
                        str.append(curr);
                        str.append(' ');
                    }
                } else
                    str.append(curr);
            } else
                str.append(curr);
            prev = curr;
        }
        expression = str.toString();

        // remove stop words outside quotes, keeping OR, AND and NOT

        str = new StringBuilder();
        pointer = 0;
        foundQuote = false;
        curr = ' ';

        // Pass two: characters inside quotes are copied directly, while words outside them are
        // buffered until a space and dropped if they are stop words, though OR, AND and NOT are
        // kept.
        for (; pointer < expression.length(); pointer++) {
            curr = expression.charAt(pointer);
            if (curr == '\"')
                foundQuote = !foundQuote;
            if (foundQuote) {
                str.append(curr);
                continue;
            } else if (curr != ' ') {
                word.append(curr);
                continue;
            } else {
                if (!word.toString().equals("OR") && !word.toString().equals("AND") &&
                        !word.toString().equals("NOT") && isStopWord(word.toString())) {
                    word = new StringBuilder();
                    continue;
                } else {
                    str.append(word.toString());
                    str.append(' ');
                    word = new StringBuilder();
                }
            }
        }
        str.append(word.toString());
        expression = str.toString();

        // Splitting at OR makes each OR operand its own group, so the implicit ANDs added later
        // stay inside one operand.
        expression = expression.replace(" OR ", ") OR (");

        foundQuote = false;
        pointer = 0;
        leading_spaces = 0;
        prev = ' ';
        curr = ' ';
        str = new StringBuilder();
        str.append("(");

        for (; pointer < expression.length(); pointer++) {
            curr = expression.charAt(pointer);
            if (curr == ' ')
                curr = ' ';

            if (curr == '\"') {
                foundQuote = !foundQuote;
                quote++;
            }
            if (!foundQuote) {

                if (curr == '(') {
                    startParan++;
                    firstWord = true;
                } else if (curr == ')')
                    endParan++;
                else if (curr == ' ') {
                    leading_spaces++;
                }
                if (prev == ' ' || prev == '\"') {
                    if (curr != ' ') {
                        // A + or - directly followed by a non-space becomes an AND or NOT prefix;
                        // the sign itself is not copied.
                        if (curr == '+' && pointer + 1 < expression.length() && expression.charAt(pointer + 1) != ' ')
                            str.append("AND ");
                        else if (curr == '-' && pointer + 1 < expression.length() && expression.charAt(pointer + 1) != ' ')
                            str.append("NOT ");
                        // Before each later word, getConjunction adds "AND " unless an explicit
                        // operator is involved. In "cat dog" the d at index 4 sees t two places
                        // back, not OR, NOT or AND, so "AND " is inserted.
                        if (!firstWord && curr != ')' && curr != '+' && curr != '-') {
                            str.append(getConjunction(pointer, leading_spaces, curr, prev, expression));
                        }
                        if (curr != '-' && curr != '+')
                            str.append(curr);
                    }
                } else {
                    firstWord = false;
                    leading_spaces = 0;
                    str.append(curr);
                }
            } else {
                // Inside a quote only the opening quote character may get a conjunction, so a
                // phrase joins its neighbours like a word.
                if (!firstWord && curr == '\"')
                    str.append(getConjunction(pointer, leading_spaces, curr, prev, expression));
                str.append(curr);
            }
            prev = curr;
        }
        // An odd number of quotes means the last phrase is unterminated, so a closing quote is
        // added.
        if (quote % 2 > 0)
            str.append('\"');

        // Extra opening parentheses are closed at the end and extra closing ones are matched by
        // openings inserted at the front.
        while (startParan > endParan) {
            str.append(')');
            endParan++;
        }
        while (endParan > startParan) {
            str.insert(0, '(');
            startParan++;
        }
        str.append(')');

        return str.toString();

    }

    /**
     * Returns "" when the word starting at pointer is OR, AND or NOT followed by a space or the
     * end, or when the word ending leading_spaces + 2 positions back is one of them; otherwise
     * returns "AND ". In "cat) OR (dog" the O at index 5 is followed by R and a space, so no AND
     * is inserted before OR.
     */
    private String getConjunction(int pointer, int leading_spaces, char curr, char prev, String expression) {

        if ((pointer + 1 < expression.length() && (curr == 'O' && expression.charAt(pointer + 1) == 'R' && (pointer + 2 == expression.length() || expression.charAt(pointer + 2) == ' '))
                || (pointer + 2 < expression.length() && curr == 'A' && expression.charAt(pointer + 1) == 'N' && expression.charAt(pointer + 2) == 'D' && (pointer + 3 == expression.length() || expression.charAt(pointer + 3) == ' '))
                || (pointer + 2 < expression.length() && curr == 'N' && expression.charAt(pointer + 1) == 'O' && expression.charAt(pointer + 2) == 'T' && (pointer + 3 == expression.length() || expression.charAt(pointer + 3) == ' '))
                ) || (pointer - (leading_spaces + 3) > 0 && expression.charAt(pointer - (leading_spaces + 2)) == 'R' && expression.charAt(pointer - (leading_spaces + 3)) == 'O' && (pointer - (leading_spaces + 3) == 0 || expression.charAt(pointer - (leading_spaces + 4)) == ' ') || (pointer - (leading_spaces + 4) > 0 && expression.charAt(pointer - (leading_spaces + 2)) == 'T' && expression.charAt(pointer - (leading_spaces + 3)) == 'O' && expression.charAt(pointer - (leading_spaces + 4)) == 'N' && (pointer - (leading_spaces + 4) == 0 || expression.charAt(pointer - (leading_spaces + 5)) == ' ')) || (pointer - (leading_spaces + 4) > 0 && expression.charAt(pointer - (leading_spaces + 2)) == 'D' && expression.charAt(pointer - (leading_spaces + 3)) == 'N' && expression.charAt(pointer - (leading_spaces + 4)) == 'A' && (pointer - (leading_spaces + 4) == 0 || expression.charAt(pointer - (leading_spaces + 5)) == ' '))))

            // no implicit AND next to an explicit OR, AND or NOT
            return ("");
        else
            return ("AND ");

    }

    /**
     * Returns the searched words without operators or parentheses; advanced rows are
     * HTML-unescaped and joined with spaces before being normalized like a query.
     */
    public String getSearchWords() {
        String result;
        if (getSearchType().equals("simple")) {
            result = request.getParameter("word");
        } else {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < SearchView.SUPPORTED_FIELDS; i++) {
                String word = request.getParameter("t" + i);
                if (word != null && word.length() > 0) {
                    word = HTMLUtils.htmlUnescape(word);
                    builder.append(word);
                    builder.append(' ');
                }
            }
            result = builder.toString();
        }
        // The word-boundary patterns remove only whole operator words, so "ORANGE" stays intact.
        return parenthesizeAndCleanExpression(result).replaceAll("\\bAND\\b", "").replaceAll("\\bNOT\\b", "").replaceAll("\\bOR\\b", "").replace("(", "").replace(")", "");
    }

    /**
     * includewhat takes priority over searchtype: cube or variable first, then dublincore maps to
     * resource, and anything else to study.
     */
    private int getReturnType() {
        String include = request.getParameter("includewhat");
        String type = request.getParameter("searchtype");

        if ("includecube".equals(include)) {
            return CUBE;
        }

        if ("includevariable".equals(include)) {
            return VARIABLE;
        }

        if ("includevariable".equals(include)) {
            return VARIABLE;
        }


        if ("dublincore".equals(type)) {
            return RESOURCE;
        }

        return STUDY;
    }

    /**
     * Builds one FastSearchExecutor per catalog, all sharing the same query, request, response,
     * viewer and sorted map.
     */
    private List<TreeNode> performSearch(List<RDFObject> obj, String query, int returnType) {

        // run one search thread per catalog and collect their results
        List<TreeNode> result = new LinkedList<TreeNode>();

        HTMLViewer viewer = null;
        // A viewer is passed only when the protocol's executor log is a WebExecutorLog; otherwise
        // the executors get null.
        BasicExecutorLog executorlog = Protocol.getExecutorLog();
        if (executorlog instanceof WebExecutorLog) {
            viewer = ((WebExecutorLog) executorlog).getHTMLViewer();
        }

        List<FastSearchExecutor> threads = new LinkedList<FastSearchExecutor>();


        for (RDFObject anObj : obj) {
            Catalog catalog = (Catalog) anObj;
            FastSearchExecutor executor = new FastSearchExecutor(catalog, query, returnType, getIncludeVariable(), sorted, request, response, viewer);
            threads.add(executor);
        }

        // All executors are started before the first join, so the catalogs are searched
        // concurrently; results are appended in catalog order.
        for (FastSearchExecutor fastSearchExecutor : threads) {
            fastSearchExecutor.start();
        }

        for (FastSearchExecutor fastSearchExecutor : threads) {
            try {
                fastSearchExecutor.join();
                result.addAll(fastSearchExecutor.getResult());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Builds "(field1: word OR field2: word …)" from the server strings of a field tree. Study,
     * cube and variable read the study tree, resource reads the resource tree, and any other type
     * leaves topNode null, so null is returned.
     */
    private String getQuery(int returnType, String word, int nodeIndex) {

        StringBuilder builder = new StringBuilder();
        javax.swing.tree.TreeNode topNode = null;
        int limit = -1;

        if (returnType == STUDY || returnType == CUBE || returnType == VARIABLE) {
            FastSearchTree tree = new FastSearchTree(FastSearchNodes.getInstance().getStudyNode(), true);
            tree.run(request);
            topNode = tree.getDataTree();
            counter = 0;
        } else if (returnType == RESOURCE) {
            FastSearchTree tree = new FastSearchTree(FastSearchNodes.getInstance().getResourceNode(), true);
            tree.run(request);
            topNode = tree.getResourceTree();
            // For resources, node index 0 keeps the whole tree and index 1 is its first child,
            // because counter starts at 1; for studies, index -1 keeps the whole tree and 0 is the
            // first child.
            limit = 0;
            counter = 1;
        }

        // the requested topNode was not found
        if (topNode == null || topNode.getChildCount() == 0) {
            return null;
        }


        builder.append("(");

        // get the top node
        if (nodeIndex > limit) {
            // getTopNode returns null when nodeIndex lies beyond the last counted node.
            topNode = getTopNode((DefaultMutableTreeNode) topNode, nodeIndex);
        }

        // include the top node's own server string
        boolean first = true;
        // The chosen node's own server string comes first and turns off the leading OR for the
        // traversal.
        TreeNodeData data = (TreeNodeData) ((DefaultMutableTreeNode) topNode).getUserObject();
        if (data != null) {
            boolean noContent = (data.getServerString() == null || data.getServerString().trim().length() == 0);
            if (!noContent) {
                first = false;
                builder.append(data.getServerString());
                builder.append(": ");
                builder.append(word);
            }
        }

        // traverse rest of the tree and collect server strings
        traverse((DefaultMutableTreeNode) topNode, builder, word, first);

        builder.append(")");

        return builder.toString();
    }

    /**
     * Numbers the nodes below the root in pre-order, starting from counter, and returns the one
     * whose number equals nodeIndex.
     */
    private DefaultMutableTreeNode getTopNode(DefaultMutableTreeNode topNode, int nodeIndex) {

        int childCount = topNode.getChildCount();
        for (int i = 0; i < childCount; i++) {
            DefaultMutableTreeNode current = (DefaultMutableTreeNode) topNode.getChildAt(i);
            if (nodeIndex == counter) {
                return current;
            }
            counter++;
            // traverse rest of the child nodes
            DefaultMutableTreeNode found = traverseNodes(current, nodeIndex);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Continues the pre-order numbering below node; a hidden node is counted but its subtree is
     * neither numbered nor searched.
     */
    public DefaultMutableTreeNode traverseNodes(DefaultMutableTreeNode node, int nodeIndex) {
        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {

            DefaultMutableTreeNode current = (DefaultMutableTreeNode) node.getChildAt(i);

            if (nodeIndex == counter) {
                return current;
            }
            counter++;


            TreeNodeData data = (TreeNodeData) current.getUserObject();
            if (data.isHidden()) {
                continue;
            }

            DefaultMutableTreeNode found = traverseNodes(current, nodeIndex);
            if (found != null) {
                return found;
            }
        }
        return null;
    }


    /**
     * Depth-first walk that appends "serverString: word" for each descendant with a non-blank
     * server string, joining them with OR.
     */
    public void traverse(DefaultMutableTreeNode node, StringBuilder builder, String word, boolean first) {

        int count = node.getChildCount();
        if (count == 0) {
            return;
        }

        for (int i = 0; i < count; i++) {

            DefaultMutableTreeNode current = (DefaultMutableTreeNode) node.getChildAt(i);
            TreeNodeData data = (TreeNodeData) current.getUserObject();

            boolean noContent = (data == null || data.getServerString() == null || data.getServerString().trim().length() == 0);
            if (!noContent) {

                if (!first) {
                    builder.append(" OR ");
                }
                first = false;
                builder.append(data.getServerString());
                builder.append(": ");
                builder.append(word);

            }
            // When the recursion appended anything, later siblings need a leading OR even if this
            // node had no server string of its own.
            int before = builder.length();
            traverse(current, builder, word, first);
            if (builder.length() > before) {
                first = false;
            }
        }
    }


    /**
     * Builds the expression shown to the user, normalized the same way as the query text.
     */
    public String getSearchedFor() {
        String type = getSearchType();
        if (type.equals("advanced") || type.equals("dublincore")) {
            return parenthesizeAndCleanExpression(createAdvancedSearchExpression());
        } else {
            return parenthesizeAndCleanExpression(request.getParameter("word"));
        }
    }

    private String getSearchType() {
        String searchtype = request.getParameter("searchtype");
        if (searchtype == null) {
            searchtype = "simple";
        }
        return searchtype;
    }

    /**
     * Joins the non-empty rows with the operator word of their bN code, so t0=cat with t1=dog and
     * b1=1 reads "cat OR dog" when b0 is absent; an unknown code adds only a space.
     */
    private String createAdvancedSearchExpression() {
        StringBuffer words = new StringBuffer();
        for (int i = 0; i < SearchView.SUPPORTED_FIELDS; i++) {
            String conjunction = request.getParameter("b" + i);
            String line = request.getParameter("t" + i);
            if (line != null && line.length() > 0) {
                if (words.length() > 0) {
                    words.append(" ");
                }
                if (conjunction != null) {
                    if ("0".equals(conjunction)) {
                        words.append("AND");
                    }
                    if ("1".equals(conjunction)) {
                        words.append("OR");
                    }
                    if ("2".equals(conjunction)) {
                        words.append("NOT");
                    }
                    words.append(" ");
                }
                words.append(line);
            }
        }
        return words.toString();
    }

    /**
     * True only when includewhat is exactly "includevariable".
     */
    private boolean getIncludeVariable() {
        String includewhat = request.getParameter("includewhat");
        if (includewhat != null && includewhat.equals("includevariable")) {
            return true;
        }
        return false;
    }

    /**
     * Each object parameter is looked up in the protocol database; a Server expands to all its
     * catalogs and anything else is cast to Catalog. A failure on one id is printed and that id is
     * skipped.
     */
    private List<RDFObject> getObjects() {
        String[] objects = request.getParameterValues("object");
        List<RDFObject> obj = new LinkedList<RDFObject>();

        if (objects != null) {
            for (String object : objects) {
                try {
                    // test if we are dealing with a catalog or server
                    RDFObject rdfobject = (RDFObject) Protocol.getDB().retrieve(object);
                    if (rdfobject instanceof Server) {
                        List<Catalog> catalogs = ((Server) rdfobject).getCatalogs();
                        for (Catalog catalog : catalogs) {
                            obj.add(catalog);
                        }
                    } else {
                        obj.add((Catalog) Protocol.getDB().retrieve(object));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With no object parameters, the catalogs of every configured server are used; a
            // failing server is skipped, and a failure to get the server list leaves the list
            // empty.
            try {
                List<Server> servers = Config.getInstance().getServerList();
                for (Server server : servers) {
                    try {
                        List<Catalog> catalogs = server.getCatalogs();
                        for (Catalog catalog : catalogs) {
                            obj.add(catalog);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
            }
        }
        return obj;
    }

    /**
     * Sums the hits over all lists in sorted; it returns the translated "searchresult" message
     * when there are none and null otherwise.
     */
    public String getNoHits() {
        int counter = 0;
        for (Map.Entry<String, List<TreeNode>> entry : sorted.entrySet()) {
            counter += entry.getValue().size();
        }
        if (counter == 0) {
            return Parameters.get().getTranslation().getString("searchresult");
        } else {
            return null;
        }

    }
}
