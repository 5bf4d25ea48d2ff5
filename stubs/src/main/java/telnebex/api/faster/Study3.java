// Stand-in for the data server's client library (telnebex.api.faster.Study3).
package telnebex.api.faster;

import java.util.List;

import telnebex.api.BasicExecutorLog;
import telnebex.api.Bookmark;
import telnebex.rdf.RDFObject;

/**
 * A study with correlation and derived variables.
 */
public interface Study3 extends Study2 {

	Bookmark Correlation(String cases, List vars, String missing, String type, List weights, String format, String a) throws Exception;

	RDFObject CreateDerivedVariable(String name, String label, String description, String formula, BasicExecutorLog log) throws Exception;

	List GetDerivedVariables(BasicExecutorLog log) throws Exception;
}
