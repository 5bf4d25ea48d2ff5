// Stand-in for the data server's client library (telnebex.api.faster.Variable3).
package telnebex.api.faster;

/**
 * A variable with a summary of its valid responses.
 */
public interface Variable3 extends Variable2 {

	Integer getNoValidResponses();

	Double getWeightedNoValidResponses();

	Double getWeightedNoInvalidResponses();

	Double getWeightedStdValue();

	Double getWeightedMeanValue();
}
