/*
 * Keeps at most one Analysis, keyed by the string form of a study's ID. Each get first empties the
 * map when RDFObject reports a clear later than the last one seen here. It then creates a fresh
 * Analysis if that study has no entry.
 */
package telnebex.webclient.velocity.analysis;

import java.util.Hashtable;
import java.util.Map;

import telnebex.api.faster.Study;
import telnebex.rdf.RDFObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AnalysisCache {

    protected Log log = LogFactory.getLog(getClass());

    private Map<String, Analysis> storage = new Hashtable<String, Analysis>(1);

    public static final String key = "analysisCache";

    private long timestamp = System.currentTimeMillis();


    public Analysis get(Study study) throws Exception {
        checkTimeout();
        String url = study.getID().toString();
        if (!storage.containsKey(url)) {
            set(study);
        }
        return storage.get(url);
    }

    /**
     * Clearing before the put means that asking for a different study discards the previous
     * study's Analysis.
     */
    private void set(Study study) throws Exception {
        storage.clear();
        storage.put(study.getID().toString(), new Analysis());
    }

    private synchronized void checkTimeout() {
        if (RDFObject.getLastClear() > timestamp) {
            try {
                storage.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            timestamp = RDFObject.getLastClear();
        }
    }
}
