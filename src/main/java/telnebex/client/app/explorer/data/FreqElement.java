/*
 * Pairs a frequency value with a validity flag, which is true until setValid changes it.
 */
package telnebex.client.app.explorer.data;

class FreqElement {
	boolean valid = true;
	Double freq;

	void setValid(boolean valid) {
		this.valid = valid;
	}

	boolean getValid() {
		return valid;
	}

	void setFreq(Double freq) {
		this.freq = freq;
	}

	Double getFreq() {
		return freq;
	}
}
