// Stand-in for the data server's client library (telnebex.api.faster.Variable).
package telnebex.api.faster;

import java.io.IOException;
import java.util.List;

import telnebex.api.BasicExecutorLog;
import telnebex.rdf.RDFObject;

/**
 * A variable of a study.
 */
public interface Variable extends RDFObject {

	/**
	 * The DDI var/@ID, e.g. V12.
	 */
	String getVarID();

	String getName();

	Study getStudy();

	/**
	 * The data file, or null.
	 */
	Datafile getDatafile();

	/**
	 * "numeric" or character.
	 */
	String getFormat();

	/**
	 * The formula of a derived variable, or null.
	 */
	String getExpression();

	String getNotes();

	String[] getConcept();

	Double getValRangeMin();

	Double getValRangeMax();

	/**
	 * CategoryStatistic objects.
	 */
	List getStatistics() throws IOException;

	List getSections();

	Section getSection();

	Double getMinValue();

	Double getMaxValue();

	/**
	 * "contin" or "discrete".
	 */
	String getIntervl();

	void Remove(BasicExecutorLog log) throws Exception;
}
