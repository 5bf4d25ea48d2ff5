package telnebex.webclient.velocity.bookmark;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.faster.Study;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.velocity.context.Context;

/**
 * Class to show information for server bookmarks.
 */
public class ServerBookmark {

    private HttpServletRequest request;
    /**
     * Reset on every doAdd call, so it reports only on the current request.
     */
    boolean hasBeenAdded = false;
    private Map names;


    /**
     * Set up information used for bookmarking.
     *
     * @exception Exception if problems when performing operations
     */
    public void setUp(HttpServletRequest request, HttpServletResponse response, Context context) throws Exception {

        this.request = request;
        // The parameter map is taken from the request on each setUp call.
        names = request.getParameterMap();

        doAdd();
    }


    /**
     * Get the URL for a bookmark.
     * This is set to "http://www.telnebex.org/rdf/Object#webclient"
     *
     * @return the bookmark URL
     */
    public static URL getPropertyUrl() throws MalformedURLException {
        String bookmark = "http://www.telnebex.org/rdf/Object#webclient";
        return new URL(bookmark);
    }


    /**
     * Adds the bookmark and the label given (if any)
     */
    private void doAdd() throws Exception {

        // Cleared before the early returns, so a skipped or cancelled request never reports a
        // stale success.
        hasBeenAdded = false;
        // Only the exact, case-sensitive value "true" triggers an add.
        if (!"true".equals(request.getParameter("add")))
            return;

        if ("true".equals(request.getParameter("_cancelled"))) {
            return;
        }

        String bookmarkToAdd = getBookmark(request);
        String label = request.getParameter("bookmarklabel");

        // A missing label is stored as an empty string rather than null.
        if (label == null) {
            label = "";
        }

        if (bookmarkToAdd == null || bookmarkToAdd.length() == 0)
            return;

        Study study = Parameters.get().getStudy();

        String comment = getComment();
        // The bookmark is stored as a string property keyed by getPropertyUrl, together with its
        // label and comment.
        study.AddStringProperty(getPropertyUrl(), bookmarkToAdd, label, comment);
        hasBeenAdded = true;

    }

    public String getComment() {
        String comment = request.getParameter("comment");
        return comment != null ? comment : "";
    }


    /**
     * Creates a bookmark url based on the current url parameters
     *
     * @return the bookmark
     */
    public String getBookmark(HttpServletRequest request) {

        // Builds a relative link: "/velocity" with query "a=1" gives "velocity?a=1". The
        // bookmark-control parameters are removed, so opening the link does not add another
        // bookmark.
        StringBuffer buffer = new StringBuffer();
        String path = request.getServletPath();

        if (path != null && path.startsWith("/")) {
            path = path.substring(1);
        }

        buffer.append(path);
        buffer.append("?");

        String[] remove = {"bookmark", "add", "bookmarklabel", "doBookmark", "comment"};

        buffer.append(URLUtils.excludeQueryParameter(remove));

        return buffer.toString();
    }

    /**
     * Checks whether a bookmark has been added
     *
     * @return TRUE a bookmark has been added
     */
    public boolean getIfHasBeenAdded() {
        return hasBeenAdded;
    }


    /**
     * Checks wheter or not to show the form for adding the bookmarks
     *
     * @return TRUE to show the form for adding
     */
    public boolean hasBeenCancelled() {
        String cancel = request.getParameter("_cancelled");

        if ("true".equals(cancel)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the label for the bookmark
     *
     * @return the bookmark label
     */
    public String getLabel() {
        return request.getParameter("bookmarklabel");
    }


    /**
     * Get the bookamrk from the current url
     */
    public String getBookmark() {
        return getBookmark(request);
    }


    /**
     * Get those elements that should be used by the form posted
     * when a bookmark is added.
     *
     * @return a list of Hashtables where each Hashtable has the properties
     * name with the name of a form element, and value with the value of
     * a form element.
     */
    public List getFormElements() {

        List form = new Vector();

        Enumeration enumeration = request.getParameterNames();

        while (enumeration.hasMoreElements()) {
            String parameter = (String) enumeration.nextElement();

            // Internal, cancel and label fields and any parameter ending in "remove" are left out
            // of the repost form.
            if (parameter.equals("_opID") ||
                    parameter.equals("_cancelled") ||
                    parameter.endsWith("remove") ||
                    parameter.equals("bookmarklabel")) {
                continue;
            }

            String[] array = request.getParameterValues(parameter);

            // A multi-valued parameter yields one entry per value, so every value is posted back.
            for (int i = 0; i < array.length; i++) {
                String s = array[i];
                Hashtable table = new Hashtable();
                // Name and value are HTML-escaped because they are written into form markup.
                table.put("name", HTMLUtils.escapeHtml(parameter));
                table.put("value", HTMLUtils.escapeHtml(s));
                form.add(table);
            }
        }

        return form;
    }

    /**
     * Get the help message for setting bookmarks.
     */
    public String getHelp() {

        ResourceBundle bundle = WebviewTranslation.getTranslation();
        // The translated button names fill the help template's placeholders in this order: add,
        // then cancel.
        String[] keys = {bundle.getString("bookmark_add"), bundle.getString("bookmark_cancel")};

        String template = bundle.getString("bookmark_help");
        return WebviewTranslation.substitute(template, keys, bundle.getLocale());
    }
}
