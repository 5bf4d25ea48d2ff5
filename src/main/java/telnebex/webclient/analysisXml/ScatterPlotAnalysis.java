/*
 * Fetches case values for a scatter plot by asking the study for a data list in XML over the
 * chosen variables. At least two variables are required: createBookmark throws
 * TooFewVariablesException below that, and run returns null without calling executeIt.
 */
package telnebex.webclient.analysisXml;

import java.util.List;
import java.util.Vector;

import telnebex.api.Bookmark;
import telnebex.api.faster.Study;
import telnebex.api.faster.Study2;
import telnebex.client.app.explorer.data.TelnebexData;
import telnebex.webclient.exception.analysis.TooFewVariablesException;

public class ScatterPlotAnalysis extends XmlAnalysis {
    public ScatterPlotAnalysis(Study study, boolean useXml,
                               String cases, List weights, List variables) {
        super(study, 2, useXml, cases, weights, variables);
    }


    protected Bookmark createBookmark()
            throws TooFewVariablesException {
        Bookmark bookmark = null;
        if (variables.size() > 1) {
            log.debug("Cases: " + cases);
            log.debug("Keys: " + keys);
            log.debug("Merge: " + merge);
            log.debug("Weights: " + weights);
            log.debug("Study: " + study);
            try {
                // The "unique" string, the empty Vector, "XML" and the empty string are the same
                // on every call; only cases and variables change.
                bookmark = ((Study2) study).Datalist(cases,
                        "unique",
                        variables,
                        new Vector(),
                        "XML",
                        "");
            }
            catch (Exception e) {
                // Errors, including a study that is not a Study2, are printed and the bookmark
                // stays null.
                e.printStackTrace();
            }
            return bookmark;
        }
        else {
            throw new TooFewVariablesException("There are too few variables to run a ScatterPlot");
        }
    }

    public TelnebexData run() throws Exception {
        if (variables.size() > 1)
            return executeIt();
        else return null;
    }
}
