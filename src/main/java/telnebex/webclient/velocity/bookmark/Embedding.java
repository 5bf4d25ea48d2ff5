/*
 * Builds the URLs and iframe HTML used to embed the current page in another page, all derived from
 * the URL and query string of the held servlet request. getEmbedUrl extends getBaseUrl with an
 * embed flag, and getBaseHtml wraps that URL in an iframe sized by the width and height fields.
 * getViewUrl and getSpinnerUrl cut the request URL back to a prefix and add a fixed page or image
 * path. The static members decide whether a data object in a given mode can be embedded, and map a
 * mode name to one of the part flags.
 */
package telnebex.webclient.velocity.bookmark;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.CorrData;
import telnebex.client.app.explorer.data.TelnebexData;
import telnebex.client.app.explorer.data.RegressionData;
import telnebex.webclient.utils.URLUtils;

public class Embedding {

    private HttpServletRequest request;
    /**
     * Width and height default to 200 and are written as the iframe attributes in getBaseHtml.
     */
    private int width = 200;
    private int height = 200;
    /**
     * Text placed between the iframe tags in getBaseHtml, as the iframe's fallback content.
     */
    private String screenReaderMessage = "Click here to go to embedded object.";


    public Embedding(HttpServletRequest request) {

        this.request = request;

    }

    public String getBaseUrl() {

        StringBuffer baseUrl = new StringBuffer(request.getRequestURL().toString());

        // The segment "embedded" is appended straight onto the full request URL with no separator,
        // so the result depends on how that URL ends.
        baseUrl.append("embedded");

        baseUrl.append("?");

        // doEmbed is left out of the copied query string, so the embedded URL does not carry it.
        String[] remove = {"doEmbed"};

        baseUrl.append(URLUtils.excludeQueryParameter(remove, true, true));

        return baseUrl.toString();

    }

    public static boolean checkIsEmbeddable(TelnebexData data, String mode) {

        // Only the regression and table modes are checked here; any other mode reaches the final
        // return true. mode must not be null, since equals is called on it.
        if (mode.equals("regression") || mode.equals("table")) {
            if (data != null) {
                if (mode.equals("table")) {
                    return true;
                } else {
                    try {
                        // Correlation data needs more than one variable. Other data is cast to
                        // RegressionData and needs a named variable and at least one predictor,
                        // and a failed cast yields false.
                        if (data instanceof CorrData) {
                            if (((CorrData) data).getNumVars() > 1) {
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            if (((RegressionData) data).getAVarName() != null &&
                                    ((RegressionData) data).getPredictors().length > 0) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    } catch (ClassCastException cce) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
        return true;
    }

    public String getEmbedUrl() {

        StringBuffer embedUrl = new StringBuffer(getBaseUrl());

        // Written as "&amp;" because this URL is placed inside the iframe src attribute in
        // getBaseHtml.
        embedUrl.append("&amp;");
        embedUrl.append("embed=1");

        return embedUrl.toString();

    }

    public String getViewUrl() {
        StringBuilder sb = new StringBuilder();
        String url = request.getRequestURL().toString();
        if (url.endsWith("/api.js")) {
           sb.append(url.substring(0,url.lastIndexOf("/velocity")));
        } else   {
           sb.append(url.substring(0,url.lastIndexOf("/")));
        }
        sb.append("/index.jsp?");
        // top is removed along with the embed and sizing parameters and then appended as top=yes,
        // so it appears exactly once.
        sb.append(URLUtils.excludeQueryParameter(new String[] {
            "embed", "width", "height", "context", "top"
        },true,true));

        sb.append("&amp;");
        sb.append("top");
        sb.append("=");
        sb.append("yes");

        return sb.toString();
    }

    public String getBaseHtml() {

        StringBuffer html = new StringBuffer();

        html.append("<iframe src=\"");
        html.append(getEmbedUrl());
        html.append("\" height=\"");
        html.append(height);
        html.append("\" width=\"");
        html.append(width);
        html.append("\">");

        html.append(screenReaderMessage);

        html.append("</iframe>");

        return html.toString();

    }

    public String getSpinnerUrl() {


        StringBuffer sb = new StringBuffer();

        String requestUrl = request.getRequestURL().toString();
        String[] requestParts = requestUrl.split("/");

        for (int i = 0; i < 4; i++) {
            sb.append(requestParts[i]);
            sb.append("/");
        }
        sb.append("skins/default/images/spinner.gif");

        return sb.toString();
    }

    /**
     * Constant representing the different parts that can be embdbedded
     */
    public static final int TITLE = 1;
    /**
     * Each value is a distinct power of two, so several parts can be combined in one int with
     * bitwise OR.
     */
    public static final int ICON_MAP = 2;
    public static final int ICON_GRAPH = 4;
    public static final int ICON_TIMELINE_GRAPH = 8;
    public static final int ICON_TABLE = 16;
    public static final int MAP_NO_LEGEND = 32;
    public static final int MAP_NO_CONTROLS = 64;
    public static final int ICON_SCATTER_PLOT = 128;

    public static int getBitRepresentation(String mode, String mainMode) {

        // Stays -1 when the mode matches none of the names below; equalsIgnoreCase keeps a null
        // mode from failing.
        int bit = -1;

        // A null mode under the cube main mode counts as a table.
        if ("table".equalsIgnoreCase(mode) || ("cube".equalsIgnoreCase(mainMode) && mode == null)) {
            bit = ICON_TABLE;
        } else if ("graph".equalsIgnoreCase(mode)) {
            bit = ICON_GRAPH;
        } else if ("timeline".equalsIgnoreCase(mode)) {
            bit = ICON_TIMELINE_GRAPH;
        } else if ("map".equalsIgnoreCase(mode)) {
            bit = ICON_MAP;
        }

        return bit;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * Set the request, ignoring null.
     */
    public void setRequest(HttpServletRequest request) {
        if (request != null) {
            this.request = request;
        }
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getScreenReaderMessage() {
        return screenReaderMessage;
    }

    public void setScreenReaderMessage(String screenReaderMessage) {
        this.screenReaderMessage = screenReaderMessage;
    }
}
