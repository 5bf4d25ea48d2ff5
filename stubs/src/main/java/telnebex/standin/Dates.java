// Part of the stand-in for the data server's client library: the date formats of the data files.
package telnebex.standin;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates in the data files are written yyyy, yyyy-MM, yyyy-MM-dd or yyyy-MM-dd HH:mm:ss[.S].
 */
public class Dates {

	private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss.S", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM", "yyyy"};

	/**
	 * The date, or null when the value is absent or not a date.
	 */
	public static Date parse(String value) {
		if (value == null) {
			return null;
		}
		String text = value.trim();
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text, position);
			if (date != null && position.getIndex() == text.length()) {
				return date;
			}
		}
		return null;
	}

	/**
	 * A creation date in the form yyyy-MM-dd HH:mm:ss.S, from the value or else from the time the
	 * file was last changed.
	 */
	public static String creationDate(String value, File file) {
		Date date = parse(value);
		if (date == null) {
			date = new Date(file.lastModified());
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(date);
	}
}
