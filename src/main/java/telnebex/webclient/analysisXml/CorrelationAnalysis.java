/*
 * Runs a correlation analysis on a study through the inherited executeIt, with createBookmark
 * building the server request that asks for XML output. An empty variable list makes
 * createBookmark throw TooFewVariablesException, while run returns null for it without calling
 * executeIt.
 */
package telnebex.webclient.analysisXml;

import java.util.List;

import telnebex.api.Bookmark;
import telnebex.api.faster.Study;
import telnebex.api.faster.Study3;
import telnebex.client.app.explorer.data.TelnebexData;
import telnebex.webclient.exception.analysis.TooFewVariablesException;

public class CorrelationAnalysis extends XmlAnalysis {
    private String correlationType;

    public CorrelationAnalysis(Study study, boolean useXml,
                               String cases, List weights, List variables,
                               String correlationType) {
        super(study, 4, useXml, cases, weights, variables);
        this.correlationType = correlationType;
    }

    protected Bookmark createBookmark()
            throws Exception {
        Bookmark execute = null;
        if (variables.size() >= 1) {
            // The cast to Study3 sits inside the try, so a study of another type or a failed call
            // is logged and a null bookmark is returned.
            try {
                log.debug("Cases: " + cases);
                log.debug("Weights: " + weights);
                log.debug("Study: " + study);
                log.debug("Type: " + correlationType);
                // The "POLYCORRIC", "XML" and empty-string arguments are constant; only cases,
                // variables, correlation type and weights vary from call to call.
                execute = ((Study3) study).Correlation(cases,
                        variables,
                        correlationType,
                        "POLYCORRIC",
                        weights,
                        "XML",
                        "");
                // If Correlation returns null this line throws, the catch below logs it, and the
                // method returns null.
                log.debug("" + execute.getURL());
            }
            catch (Exception e) {
                log.error("An error was raised when trying to create a frequency bookmark.", e);
            }
            return execute;
        }
        else throw new TooFewVariablesException("There are too few variables to run a Correlation");
    }

    public TelnebexData run() throws Exception {
        if (variables.size() >= 1)
            return executeIt();
        else return null;
    }
}
