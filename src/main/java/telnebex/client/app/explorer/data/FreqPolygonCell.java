/*
 * Holds one bin of a frequency polygon: its lower and upper bound, a count and a density, each
 * boxed as a Double when constructed.
 */
package telnebex.client.app.explorer.data;

import java.io.Serializable;

public class FreqPolygonCell implements Serializable, Cloneable {
	Double min;

	Double max;

	Double count;

	Double density;

	public FreqPolygonCell(double min, double max, double count, double density) {
		this.min = new Double(min);
		this.max = new Double(max);
		this.count = new Double(count);
		this.density = new Double(density);
	}

	/*
	 * @see java.lang.Object#clone()
	 */
	protected Object clone() throws CloneNotSupportedException {
		// The copy made by Object.clone shares the same Double objects, which cannot change.
		return super.clone();
	}

	public Double getCount() {
		return count;
	}

	public Double getDensity() {
		return density;
	}

	public Double getMax() {
		return max;
	}

	public Double getMin() {
		return min;
	}
}
