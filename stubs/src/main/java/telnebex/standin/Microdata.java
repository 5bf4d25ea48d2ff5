// Part of the stand-in for the data server's client library: the microdata of a study (a CSV file).
package telnebex.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A CSV file: a header row with the variable names, then one row for each case. Fields are
 * separated by commas and may be quoted with "; an empty field is a missing value.
 */
public class Microdata {

	private final List<String> names;

	private final List<String[]> rows = new ArrayList<String[]>();

	Microdata(File file) throws IOException {
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		if (lines.isEmpty()) {
			throw new IOException(file + ": no header row");
		}
		names = split(lines.get(0));
		for (int i = 1; i < lines.size(); i++) {
			if (lines.get(i).trim().length() == 0) {
				continue;
			}
			List<String> fields = split(lines.get(i));
			if (fields.size() != names.size()) {
				throw new IOException(file + ", line " + (i + 1) + ": " + fields.size() + " fields, the header has " + names.size());
			}
			rows.add(fields.toArray(new String[fields.size()]));
		}
	}

	/**
	 * The column of a variable name, or -1.
	 */
	int column(String name) {
		return names.indexOf(name);
	}

	/**
	 * The cases; each row holds the fields in the order of the header.
	 */
	List<String[]> rows() {
		return rows;
	}

	/**
	 * Adds a column (a derived variable's values, one for each case) after the others.
	 */
	void addColumn(String name, String[] values) {
		names.add(name);
		for (int i = 0; i < rows.size(); i++) {
			String[] row = Arrays.copyOf(rows.get(i), names.size());
			row[names.size() - 1] = values[i];
			rows.set(i, row);
		}
	}

	private static List<String> split(String line) {
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				fields.add(field.toString().trim());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString().trim());
		return fields;
	}
}
