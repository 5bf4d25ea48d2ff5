// Stand-in for the data server's client library (telnebex.api.utils.StringUtils).
package telnebex.api.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * String helpers.
 */
public class StringUtils {

	public StringUtils() {
	}

	/**
	 * True for a date written yyyy/MM/dd, such as 2001/12/31.
	 */
	public static boolean isDateFormat(String s) {
		if (s == null || !s.trim().matches("\\d{4}/\\d{1,2}/\\d{1,2}")) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		format.setLenient(false);
		try {
			format.parse(s.trim());
			return true;
		} catch (ParseException e) {
			return false;
		}
	}
}
