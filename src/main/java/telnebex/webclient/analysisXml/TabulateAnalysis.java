/*
 * Requests either a frequency table or a cross tabulation in XML from a study, chosen by variable
 * count, and runs it through the inherited executeIt. Exactly one variable yields Frequency on
 * that variable; any other count, zero included, yields Tabulation over the whole list.
 */
package telnebex.webclient.analysisXml;

import java.util.List;

import telnebex.api.Bookmark;
import telnebex.api.faster.Study;
import telnebex.api.faster.Study2;
import telnebex.api.faster.Variable;
import telnebex.client.app.explorer.data.TelnebexData;

public class TabulateAnalysis extends XmlAnalysis {
    public TabulateAnalysis(Study study, boolean useXml,
                            String cases, List weights, List variables) {
        super(study, 0, useXml, cases, weights, variables);
    }

    public TelnebexData run() throws Exception {
        return executeIt();
    }

    protected Bookmark createBookmark() throws Exception {
        // Null is returned when either server call throws; the error is logged, not rethrown, so
        // no TooFewVariablesException arises here.
        Bookmark execute = null;
        if (variables.size() == 1) {
            try {
                log.debug("Cases: " + cases);
                log.debug("Keys: " + keys);
                log.debug("Merge: " + merge);
                log.debug("Weights: " + weights);
                log.debug("Study: " + study);
                execute = ((Study2) study).Frequency(cases,
                        (Variable) variables.get(0),
                        weights,
                        "XML",
                        "",
                        new Boolean(false));
                // A null result from Frequency makes this line throw, which the catch logs, so the
                // method returns null.
                log.debug("" + execute.getURL());
            }
            catch (Exception e) {
                log.error("An error was raised when trying to create a frequency bookmark.", e);
            }
        }
        else {
            try {
                log.debug("Cases: " + cases);
                log.debug("Keys: " + keys);
                log.debug("Merge: " + merge);
                log.debug("Weights: " + weights);
                log.debug("Study: " + study);
                execute = ((Study2) study).Tabulation(cases,
                        variables,
                        weights,
                        "XML",
                        "");
            }
            catch (Exception e) {
                log.error("An error was raised when trying to create a frequency bookmark.", e);
            }
        }
        return execute;
    }
}
