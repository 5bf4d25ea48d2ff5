// Stand-in for the data server's client library (telnebex.api.faster.Study2).
package telnebex.api.faster;

import java.util.List;
import java.util.Vector;

import telnebex.api.Bookmark;

/**
 * A study with the microdata analyses and Dublin Core lists.
 */
public interface Study2 extends Study {

	Bookmark Frequency(String cases, Variable variable, List weights, String format, String a, Boolean b) throws Exception;

	Bookmark Tabulation(String cases, List vars, List weights, String format, String a) throws Exception;

	Bookmark Descriptive(String cases, Boolean b, List vars, List weights, String format, String a) throws Exception;

	Bookmark Breakdown(String cases, Variable measure, Variable breakVar, List weights, String format, String a) throws Exception;

	Bookmark XBreak(String cases, List vars, List weights, String format, String a) throws Exception;

	Bookmark Datalist(String cases, String mode, List vars, Vector v, String format, String a) throws Exception;

	Bookmark MultipleRegression(String cases, Variable dep, List preds, String method, String missing, List weights, Double d1, Double d2, String format, String a) throws Exception;

	/**
	 * Organisations.
	 */
	List getStudyDistributors();

	/**
	 * e-GMS resources.
	 */
	List getRelatedMaterials();
}
