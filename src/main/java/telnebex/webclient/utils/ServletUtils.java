package telnebex.webclient.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.faster.Study;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.velocity.servlet.Parameters;
import telnebex.webclient.velocity.servlet.Request;

import org.apache.log4j.Logger;

/**
 * Servlet helpers: caches binary data to be streamed in servlet responses and handles temp files and request details.
 */
public class ServletUtils {

    private static ServletUtils ourInstance = new ServletUtils();

    private Map<String, ServletUtilItem> binaries = new Hashtable<String, ServletUtilItem>();

    private static Logger logger = Logger.getLogger(ServletUtils.class);

    public static final String WEB_ACCESSIBLE_TEMP_FOLDER = "/temp/";
    private static String tempFolderName;

    /**
     * String constant for request parameters
     */
    public final static String LANGUAGE = "language";

    public static ServletUtils getInstance() {
        return ourInstance;
    }

    private ServletUtils() {
    }

    /**
     * Store the supplied bytes against the given key. These bytes can now be retrieved and set as the binary data
     * for a servlet response
     * 
     * @param bytes the bytes to be stored
     * @param key against which the data is to be stored
     * @param contentType the content Type of the resulting bytes (i.e. a pdf, image, etc).
     */
    public synchronized void insertBytes(byte[] bytes, String key, String contentType) {
        // The default lifespan here is 3 reads, not the 1 used by ServletUtilItem's two-argument
        // constructor.
        insertBytes(bytes, key, contentType, 3);
    }

    /**
     * Store the supplied bytes against the given key. These bytes can now be retrieved and set as the binary data
     * for a servlet response
     * 
     * @param bytes the bytes to be stored
     * @param key against which the data is to be stored
     * @param contentType the content Type of the resulting bytes (i.e. a pdf, image, etc).
     * @param lifeSpan number of times that the element can be accesed 
     */
    public synchronized void insertBytes(byte[] bytes, String key, String contentType, int lifeSpan) {
        // Reusing a key replaces the earlier item and starts its access count again at zero.
        binaries.put(key, new ServletUtilItem(bytes, contentType, lifeSpan));
    }

    public synchronized String storeBytesToFile(byte[] bytes, String name, String suffix) {
        try {
            File temp = createTempFile(name, suffix);
            FileOutputStream stream = new FileOutputStream(temp);
            try {
                stream.write(bytes);
                stream.flush();
            } finally {
                stream.close();
            }
            temp.deleteOnExit();
            // Only the file name is returned, not its path. null is returned on an I/O failure.
            return temp.getName();
        } catch (IOException e) {
            logger.error(e, e);
            return null;
        }
    }

    /**
     * Return the byte data stored against the given key
     * 
     * @param key
     * @return bytes stored against key
     * @throws IllegalStateException if nothing is found
     */
    public synchronized byte[] getBytes(String key) {
        // This counts an access but never removes the item; removal only happens in streamBinary.
        if (!binaries.containsKey(key)) {
            throw new IllegalStateException("The binaries is not stored");
        }

        ServletUtilItem item = binaries.get(key);
        return item.getBytes();
    }

    /**
     * This method is used to set the binary output for a servlet. If the supplied key is found in the binaries structure
     * then those bytes are set against the supplied response.
     * 
     * @param response the response to receive the retrieved bytes from the cached structure.
     * @param key the key to use in order to retrieve the bytes from the structure
     * @throws IllegalStateException if the given key isn't stored against any bytes
     */
    public synchronized void streamBinary(HttpServletResponse response, String key) {
        if (!binaries.containsKey(key)) {
            throw new IllegalStateException("The binaries is not stored");
        }

        ServletUtilItem item = binaries.get(key);
        try {
            ServletOutputStream out = response.getOutputStream();
            response.setContentType(item.getContentType());
            byte[] bytes = item.getBytes();
            response.setContentLength(bytes.length);
            out.write(bytes);
            out.flush();
            out.close();
        } catch (IOException e) {
            logger.error(e);
            return;
        } finally {
            // This runs even after an IOException. If getOutputStream fails before getBytes is
            // called, no access is counted. A failed write after getBytes still counts as one.
            if (item.canBeRemoved()) {
                binaries.remove(key);
            }
        }
    }

    /**
     * Frees memory by removing the stored bytes against the given session id
     * 
     * @param sessionId
     */
    public synchronized void doClean(String sessionId) {
        // Keys are collected first and removed afterwards, so the key set is not changed while it
        // is being iterated.
        Set<String> set = binaries.keySet();
        List<String> toRemove = new LinkedList<String>();
        for (String key : set) {
            // Any key that begins with the session id string is removed. Keys must therefore be
            // stored with the session id as their prefix to be cleaned.
            if (key.startsWith(sessionId)) {
                toRemove.add(key);
            }
        }

        for (String key : toRemove) {
            binaries.remove(key);
        }
    }

    /**
     * Returns a servlet URL prefix including context and either a servlet path or current request path.
     * @param request
     * @param servletPath
     */
    public static String getServletUrlPrefix(HttpServletRequest request, String servletPath) {
        StringBuffer url = new StringBuffer();

        String pathInfo = request.getPathInfo() != null ? request.getPathInfo() : "";
        if (servletPath == null) {
            // With no servlet path given, the current servlet path without "/api.js" is used,
            // followed by the path info.
            url.append(request.getContextPath()).append(trimServletPath(request)).append(pathInfo);
        } else {
            url.append(request.getContextPath()).append(servletPath);
        }

        // getSession() creates a session if none exists, so the id is always available here.
        if (!request.isRequestedSessionIdFromCookie()) {
            url.append(";jsessionid=").append(request.getSession().getId());
        }

        return url.toString();
    }

    /**
     * Trims '/api.js' off the end of the servlet path
     */
    private static String trimServletPath(HttpServletRequest request) {
        String path = request.getServletPath();
        String end = "/api.js";

        if (path.endsWith(end)) {
            path = path.substring(0, (path.length() - end.length()));
        }

        return path;
    }

    /**
     * Return the ServletUtilItem
     * 
     * @param key
     * @return ServletUtilItem stored against key
     * @throws IllegalStateException if nothing is found
     */
    public ServletUtilItem getServletUtilItem(String key) {
        if (!binaries.containsKey(key)) {
            throw new IllegalStateException("The binaries is not stored");
        }
        return binaries.get(key);
    }

    /**
     * Return the URL from the request. That is just the protocol, host & port
     */
    public String getURLFromRequest(HttpServletRequest request) {
        StringBuffer buffer = new StringBuffer();

        try {
            URL url = new URL(request.getRequestURL().toString());
            buffer.append(url.getProtocol());
            buffer.append("://");
            buffer.append(url.getHost());
            // A port of -1 means the URL names no explicit port, so none is written. If the URL is
            // malformed, whatever was built so far is returned, which may be empty.
            if (url.getPort() != -1) {
                buffer.append(":");
                buffer.append(url.getPort());
            }

        } catch (MalformedURLException e) {
            logger.error(e);
        }

        return buffer.toString();
    }

    public static String getCopyrightMessage(Study study) {
        ResourceBundle translation = WebviewTranslation.getTranslation();
        if (study != null && study.getStdyCopyright() != null) {
            return study.getStdyCopyright();
        } else {
            String crm = translation.getString("copyright_message");
            // A translation equal to its own key is treated as meaning no message, and null is
            // returned.
            if (!"copyright_message".equals(crm)) {
                return crm;
            }
        }

        return null;
    }

    /**
     * Returns a query string containing table variable parameters from request.
     * @param request
     */
    public static String getVariableParamsAsString(HttpServletRequest request) {
        // The pairs are written as headers, then stubs, then layers, with '&' only between pairs.
        // For example, headers=a with stubs b and c gives "headers=a&stubs=b&stubs=c". With no
        // parameters the result is an empty string.
        String[] heads = request.getParameterValues("headers");
        String[] stubs = request.getParameterValues("stubs");
        String[] layers = request.getParameterValues("layers");

        StringBuffer params = new StringBuffer();
        boolean first = true;

        if (heads != null) {
            for (int i = 0; i < heads.length; i++) {
                if (!first) {
                    params.append("&");
                } else {
                    first = false;
                }

                params.append("headers=");
                params.append(heads[i]);
            }
        }

        if (stubs != null) {
            for (int i = 0; i < stubs.length; i++) {
                if (!first) {
                    params.append("&");
                } else {
                    first = false;
                }

                params.append("stubs=");
                params.append(stubs[i]);
            }
        }

        if (layers != null) {
            for (int i = 0; i < layers.length; i++) {
                if (!first) {
                    params.append("&");
                } else {
                    first = false;
                }

                params.append("layers=");
                params.append(layers[i]);
            }
        }

        return params.toString();
    }

    /**
     * 
     * Will return true if the product of the category counts of the other variables in the table,
     * multiplied by numCategoriesOnVariable,
     * is equal to or above the maxNumCells.
     * If maxNumCells has not been set it will always return false. 
     * 
     * @param table
     * @param variable
     * @param numCategoriesOnVariable
     * @return
     */
    public static boolean isTooLarge(Matrix table, TabulateVariable variable, int numCategoriesOnVariable) {
        int maxNumCells = WebProperties.getInstance(false).getMaxNumCells();
        long numCells = 1;

        // A maxNumCells of -1 means we have no limit.
        if (maxNumCells > -1) {
            // The variable with the same code is skipped, so its category count is replaced by
            // numCategoriesOnVariable. For example, others with 3 and 4 categories and
            // numCategoriesOnVariable 5 give 60 cells; against a limit of 60, the result is true.
            for (int i = 0; i < table.getBoundary2(); i++) {
                TabulateVariable current = table.getVariable(i);
                if (!current.getCode().equals(variable.getCode())) {
                    numCells = numCells * current.getCategories().length;
                }
            }

            numCells = numCells * numCategoriesOnVariable;

            return numCells >= maxNumCells;
        }

        return false;
    }

    /**
     * Recursively deletes a directory 
     * @param currentFile
     */
    public static void recursiveDelete(File currentFile) {
        if (currentFile == null) {
            return;
        } else if (currentFile.isDirectory() && currentFile.listFiles().length != 0) {
            File[] files = currentFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    recursiveDelete(file);
                    file.delete();
                }
            }
            currentFile.delete();
        } else {
            currentFile.delete();
        }
    }

    /**
     * Creates a temporary directory and returns it.
     */
    public static File createTempDir() {
        return createTempDir(getTempFolderName());
    }

    public static File createTempDir(String dirName) {
        // The folder lives under java.io.tmpdir and is created, together with any missing parents,
        // on first use.
        File tmpdir = new File(System.getProperty("java.io.tmpdir"), dirName);

        if (!tmpdir.exists()) {
            tmpdir.mkdirs();
        }

        return tmpdir;
    }

    public static File createTempFile(String prefix) throws IOException {
        return createTempFile(prefix, "");
    }

    public static File createTempFile(String prefix, String suffix) throws IOException {
        // Every temporary file goes in the web app's own temp folder and is marked for deletion
        // when the JVM exits.
        File temp = File.createTempFile(prefix, suffix, createTempDir());
        temp.deleteOnExit();
        return temp;
    }

    /**
     * Returns the path of the web client's temporary directory.
     * 
     * @return
     */
    public static String getTemporaryDir() {
        return createTempDir().toString();
    }

    /**
     * 
     * This returns the name of the web tmp folder, derived from the name of the web app directory
     * 
     * @return the name of the directory 
     */
    public static String getTempFolderName() {

        // The name is computed once and then kept in the static field. For example, a web app
        // directory "webview" gives "telnebex_webview", a name already containing "telnebex" is kept
        // as it is, and an empty name gives "telnebex_webview".
        if (null == tempFolderName) {
            logger.debug("No temp foldername found - creating one");

            tempFolderName = createTempFolderFromServletContext();

            if (tempFolderName != null && !"".equals(tempFolderName)) {
                if (tempFolderName.indexOf("telnebex") == -1) {
                    tempFolderName = "telnebex_" + tempFolderName;
                }
            } else {
                tempFolderName = "telnebex_webview";
            }

            logger.debug("Setting temp foldername to " + tempFolderName);
        }

        return tempFolderName;
    }

    private static String createTempFolderFromServletContext() {
        Parameters parameters = Parameters.get();
        ServletContext context = parameters.getServletContext();
        String path = context.getRealPath("/");
        File pathFile = new File(path);

        return pathFile.getName();
    }

    /**
     * This is the web accessible tmp folder
     * @return the web accessible folder to tmp files
     */
    public static String getWebAccessibleTempFolder() {
        return WEB_ACCESSIBLE_TEMP_FOLDER;
    }

    public static String getBaseUrl() {
        HttpServletRequest request = Request.get();
        StringBuffer buffer = new StringBuffer();

        if (request.isSecure()) {
            buffer.append("https://");
        } else {
            buffer.append("http://");
        }

        buffer.append(request.getServerName());
        buffer.append(':');
        buffer.append(request.getServerPort());

        return buffer.toString();
    }

    public static boolean checkCookiesForGeographicalSelection() {
        Cookie[] cookies = getCookies();
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals("currentGeoSubset")) {
                return true;
            }
        }
        return false;
    }

    public static Cookie[] getCookies() {
        HttpServletRequest request = Request.get();
        Cookie[] cookies = request.getCookies();

        // getCookies returns null when the request has no cookies. An empty array is used instead
        // so callers can loop without a check.
        if (cookies == null) {
            cookies = new Cookie[0];
        }

        return cookies;
    }
}
