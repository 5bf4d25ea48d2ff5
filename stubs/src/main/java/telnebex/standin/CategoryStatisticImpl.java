// Part of the stand-in for the data server's client library: the frequency of a category (telnebex.api.faster.CategoryStatistic).
package telnebex.standin;

import telnebex.api.faster.CategoryStatistic;

/**
 * A category of a variable with its frequencies in the microdata (null without microdata).
 */
public class CategoryStatisticImpl implements CategoryStatistic {

	private final String value;

	private final String label;

	private final Integer frequency;

	private final Double weightedFrequency;

	private final boolean missing;

	CategoryStatisticImpl(String value, String label, Integer frequency, Double weightedFrequency, boolean missing) {
		this.value = value;
		this.label = label;
		this.frequency = frequency;
		this.weightedFrequency = weightedFrequency;
		this.missing = missing;
	}

	public String getCatValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	public Integer getFrequency() {
		return frequency;
	}

	public Double getWeightedFrequency() {
		return weightedFrequency;
	}

	public Boolean getIsMissing() {
		return Boolean.valueOf(missing);
	}
}
