package telnebex.util;

/**
 * Writes integers as Roman numerals, e.g. for numbering the variables of an analysis:
 * 1 gives "I", 4 gives "IV", 14 gives "XIV".
 */
public class Roman {

	private static final Roman instance = new Roman();

	private static final int[] VALUES = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
	private static final String[] SYMBOLS = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };

	private Roman() {
	}

	/**
	 * The shared instance, for templates, which reach inWords through an object.
	 */
	public static Roman getInstance() {
		return instance;
	}

	/**
	 * Returns the Roman numeral of a number. Numbers below 1 have no Roman numeral and give an
	 * empty string.
	 */
	public static String inWords(int number) {
		StringBuilder sb = new StringBuilder();
		int rest = number;
		for (int i = 0; i < VALUES.length; i++) {
			while (rest >= VALUES[i]) {
				sb.append(SYMBOLS[i]);
				rest -= VALUES[i];
			}
		}
		return sb.toString();
	}
}
