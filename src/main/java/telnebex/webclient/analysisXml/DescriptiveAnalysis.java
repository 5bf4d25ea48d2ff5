/*
 * Builds a descriptive analysis request whose form depends on how many variables were chosen, then
 * runs it through the inherited executeIt. One variable gets Descriptive, two get Breakdown on the
 * first and second variable, and any other count, zero included, gets XBreak over the whole list.
 * Each request asks for XML output.
 */
package telnebex.webclient.analysisXml;

import java.util.List;

import telnebex.api.Bookmark;
import telnebex.api.faster.Study;
import telnebex.api.faster.Study2;
import telnebex.api.faster.Variable;
import telnebex.client.app.explorer.data.TelnebexData;

public class DescriptiveAnalysis extends XmlAnalysis {

    public DescriptiveAnalysis(Study study, boolean useXml,
                               String cases, List weights, List variables) {
        super(study, 1, useXml, cases, weights, variables);
    }


    protected Bookmark createBookmark()
            throws Exception {
        // Stays null when the chosen server call throws, since every branch prints the exception
        // and carries on instead of rethrowing it.
        Bookmark execute = null;

        if (variables.size() == 1) {
            log.debug("Cases: " + cases);
            log.debug("Keys: " + keys);
            log.debug("Merge: " + merge);
            log.debug("Weights: " + weights);
            log.debug("Study: " + study);
            try {
                execute =
                        ((Study2) study).Descriptive(cases,
                                new Boolean(true),
                                variables,
                                weights,
                                "XML",
                                "");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (variables.size() == 2) {
            try {

                log.debug("Cases: " + cases);
                log.debug("Keys: " + keys);
                log.debug("Merge: " + merge);
                log.debug("Weights: " + weights);
                log.debug("Study: " + study);
                // The two variables are passed by position, index 0 first and index 1 second, so
                // swapping them in the list swaps their roles in the call.
                execute = ((Study2) study).Breakdown(cases,
                        (Variable) variables.get(0),
                        (Variable) variables.get(1),
                        weights,
                        "XML",
                        "");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // Reached for an empty variable list as well as for three or more variables; no count
            // check stops it.
            try {
                log.debug("Cases: " + cases);
                log.debug("Keys: " + keys);
                log.debug("Merge: " + merge);
                log.debug("Weights: " + weights);
                log.debug("Study: " + study);
                execute = ((Study2) study).XBreak(cases,
                        variables,
                        weights,
                        "XML",
                        "");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return execute;
    }

    /**
     * Calls executeIt for any variable count, since createBookmark picks a request for every size.
     */
    public TelnebexData run() throws Exception {
        return executeIt();
    }
}
