// Stand-in for the data server's client library (telnebex.api.faster.CategoryStatistic).
package telnebex.api.faster;

/**
 * The frequency of one category of a variable.
 */
public interface CategoryStatistic {

	String getCatValue();

	String getLabel();

	Integer getFrequency();

	Double getWeightedFrequency();

	Boolean getIsMissing();
}
