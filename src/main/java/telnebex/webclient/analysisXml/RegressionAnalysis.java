/*
 * Runs a multiple regression on a study, requesting XML output through the inherited executeIt.
 * createBookmark needs at least two variables and throws TooFewVariablesException below that,
 * while run calls executeIt without checking the count first.
 */
package telnebex.webclient.analysisXml;

import java.util.List;

import telnebex.api.Bookmark;
import telnebex.api.faster.Study;
import telnebex.api.faster.Study2;
import telnebex.api.faster.Variable;
import telnebex.client.app.explorer.data.TelnebexData;
import telnebex.webclient.exception.analysis.TooFewVariablesException;

public class RegressionAnalysis extends XmlAnalysis {
    public RegressionAnalysis(Study study, boolean useXml,
                              String cases, List weights, List variables) {
        super(study, 2, useXml, cases, weights, variables);
    }


    protected Bookmark createBookmark()
            throws Exception {

        // Remains null when the call fails, because failures, including a study that is not a
        // Study2, are printed rather than rethrown.
        Bookmark bookmark = null;
        // Two is the minimum: one dependent variable plus at least one predictor.
        if (variables.size() > 1) {
            // remove(0) changes the shared variables field itself, so afterwards it holds only the
            // predictors and a repeated call would treat the next variable as the dependent one.
            try {
                log.debug("Cases: " + cases);
                log.debug("Keys: " + keys);
                log.debug("Merge: " + merge);
                log.debug("Weights: " + weights);
                log.debug("Study: " + study);
                // the first variable is the dependent one, the rest are the predictors
                bookmark = ((Study2) study).MultipleRegression(cases,
                        (Variable) variables.remove(0),
                        variables,
                        "enter",
                        "listwise",
                        weights,
                        new Double(0.05),
                        new Double(0.10),
                        "XML",
                        "");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return bookmark;
        }
        else {
            throw new TooFewVariablesException("There are too few variables to run a regression");
        }
    }

    public TelnebexData run() throws Exception {
        return executeIt();
    }
}
