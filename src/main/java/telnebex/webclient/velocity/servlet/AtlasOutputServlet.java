package telnebex.webclient.velocity.servlet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.webclient.utils.ServletUtils;

public class AtlasOutputServlet extends HttpServlet {

    /**
     * Handles the retrieval of the xml resource using the GET method.
     *
     * @param request the http request wrapper
     * @param response the http response wrapper
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)  {
        doIt(request, response);
    }


    /**
     * Handles the retrieval of the (possibly) updated xml resource(s) using the POST method
     *
     * @param request the http request wrapper
     * @param response the http response wrapper
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {
        doIt(request, response);
    }


    private void doIt(HttpServletRequest request, HttpServletResponse response)  {
        String pathInfo = request.getPathInfo();
        if (pathInfo == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String xml = pathInfo.substring(1);
        ServletUtils.getInstance().streamBinary(response, xml);
    }

}
