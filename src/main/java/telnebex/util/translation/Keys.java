package telnebex.util.translation;

/**
 * Maps the numeric message codes of Translation.translate(int) to message keys of the
 * common/messages bundle.
 */
public class Keys {

	/**
	 * A numeric code is looked up under its decimal form, e.g. code 12 under the key "12".
	 */
	public static String getKeyString(int code) {
		return Integer.toString(code);
	}
}
