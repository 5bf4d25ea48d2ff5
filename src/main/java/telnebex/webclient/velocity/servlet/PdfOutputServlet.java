/*
 * Serves generated output as a PDF download. handleRequest runs setUp, adds translations to the
 * Velocity context, then passes the thread's Parameters to the inherited generate step, and it
 * always returns null instead of a template. setResponseHeaders sets the PDF content type and an
 * attachment filename.
 */
package telnebex.webclient.velocity.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.faster.Study;
import telnebex.webclient.utils.URLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.Template;
import org.apache.velocity.context.Context;

/**
 * Servlet for generation of PDF output.
 *
 */
public class PdfOutputServlet extends OutputServlet {

    private Log LOGGER = LogFactory.getLog(MainServlet.class);

    public Template handleRequest(HttpServletRequest request, HttpServletResponse response, Context context) {
        setUp(request, response, true);
        addTranslationToContext(context);
        try {
            // Any exception from generation, checked or unchecked, is logged and turned into a 500
            // response instead of being propagated.
            generate(request, response, context, Parameters.get());
        } catch (Exception e) {
            LOGGER.error(e, e);
          
            response.setStatus(500);
            try {
				// If sending the error fails, the IOException is only printed to standard error,
				// and the method still returns null.
				response.sendError(500);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
        }
        return null;
    }

    @Override
    void setResponseHeaders(HttpServletRequest request, HttpServletResponse response, String label) {
    	response.setHeader("Content-Type", "application/pdf; charset=UTF-8");
        // With no label given, the filename comes from the current request's study through
        // URLUtils.getSafeFilename. Either way ".pdf" is appended, so a label "report" gives
        // filename "report.pdf".
        if (label == null) {
        	Study study = Parameters.get().getStudy();
            label = URLUtils.getSafeFilename(study);
        }
        response.setHeader("Content-Disposition", "attachment; filename=\"" + label + ".pdf\"");
    }
}
