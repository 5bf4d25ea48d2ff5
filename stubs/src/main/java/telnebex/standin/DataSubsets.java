// Part of the stand-in for the data server's client library: data downloads (Study.Subset, Study5.Download) and the formats of the server's statistics engine.
package telnebex.standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import telnebex.api.common.NSDStatEngine;
import telnebex.api.common.StatFormat;
import telnebex.api.faster.Variable;

/**
 * Writes the chosen variables and cases of a study's microdata to a zip in a download folder of
 * this process; the server's HTTP pages (DataServerHttp) serve the folder under
 * &lt;server base&gt;/telnebex/download/. The zip holds one data file, &lt;study key&gt;.csv (a header row
 * with the variable names, then a row for each case) or &lt;study key&gt;.dif (Data Interchange Format,
 * the names as the first tuple).
 */
class DataSubsets {

	/**
	 * The formats the engine writes, by keyword.
	 */
	private static final List<String> FORMATS = Arrays.asList("CSV", "DIF");

	/**
	 * The server's statistics engine: the download formats.
	 */
	static final NSDStatEngine ENGINE = new NSDStatEngine() {
		public List<StatFormat> getStatFormats() {
			List<StatFormat> list = new ArrayList<StatFormat>();
			for (final String keyword : FORMATS) {
				list.add(new StatFormat() {
					public String getFormatKeyword() {
						return keyword;
					}
				});
			}
			return list;
		}
	};

	private static File folder;

	/**
	 * The folder of the prepared downloads, made on first use.
	 */
	static synchronized File folder() throws IOException {
		if (folder == null) {
			folder = Files.createTempDirectory("telnebex-downloads").toFile();
			folder.deleteOnExit();
		}
		return folder;
	}

	/**
	 * Writes the subset and answers the absolute URL of its zip.
	 *
	 * @param vars the variables, "name[.datafileID] , ..." (all variables when blank)
	 * @param cases the case filter (CaseFilter; all cases when blank)
	 * @param format a keyword of FORMATS
	 * @param includeComputed also the study's derived variables
	 */
	static String write(StudyImpl study, String vars, String cases, String format, boolean includeComputed) throws Exception {
		if (!FORMATS.contains(format)) {
			throw new Exception("Unknown download format: " + format);
		}
		Microdata data = study.getMicrodata();
		if (data == null) {
			throw new Exception("The study " + study.getID() + " has no microdata");
		}
		List<VariableImpl> chosen = variables(study, vars, includeComputed);
		int[] columns = new int[chosen.size()];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = data.column(chosen.get(i).getName());
			if (columns[i] < 0) {
				throw new Exception("No data for the variable " + chosen.get(i).getName());
			}
		}
		CaseFilter filter = new CaseFilter(study, data, cases);
		List<String[]> rows = new ArrayList<String[]>();
		for (String[] row : data.rows()) {
			if (filter.accepts(row)) {
				String[] values = new String[columns.length];
				for (int i = 0; i < columns.length; i++) {
					values[i] = row[columns[i]];
				}
				rows.add(values);
			}
		}

		File zip = File.createTempFile("subset-" + study.getShortId() + "-", ".zip", folder());
		zip.deleteOnExit();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		try {
			out.putNextEntry(new ZipEntry(study.getShortId() + "." + format.toLowerCase()));
			Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
			if ("CSV".equals(format)) {
				writeCsv(writer, chosen, rows);
			} else {
				writeDif(writer, chosen, rows);
			}
			writer.flush();
			out.closeEntry();
		} finally {
			out.close();
		}
		return study.server().getBase() + "/telnebex/download/" + zip.getName();
	}

	/**
	 * The variables of the subset string in its order, or all variables of the study; derived
	 * variables only when named or includeComputed.
	 */
	private static List<VariableImpl> variables(StudyImpl study, String vars, boolean includeComputed) throws Exception {
		List<VariableImpl> all = new ArrayList<VariableImpl>();
		for (Variable v : study.getVariables()) {
			all.add((VariableImpl) v);
		}
		List<VariableImpl> chosen = new ArrayList<VariableImpl>();
		if (vars == null || vars.trim().length() == 0) {
			for (VariableImpl v : all) {
				if (!isDerived(v)) {
					chosen.add(v);
				}
			}
		} else {
			for (String token : vars.split(",")) {
				String ref = token.trim();
				if (ref.length() == 0) {
					continue;
				}
				VariableImpl found = null;
				for (VariableImpl v : all) {
					String file = v.getDatafile() == null ? null : v.getDatafile().getDdiDatafileID();
					if (ref.equals(v.getName()) || ref.equals(v.getName() + "." + file)) {
						found = v;
						break;
					}
				}
				if (found == null) {
					throw new Exception("Unknown variable in the subset: " + ref);
				}
				if (!chosen.contains(found)) {
					chosen.add(found);
				}
			}
		}
		if (includeComputed) {
			for (VariableImpl v : all) {
				if (isDerived(v) && !chosen.contains(v)) {
					chosen.add(v);
				}
			}
		}
		return chosen;
	}

	private static boolean isDerived(VariableImpl v) {
		return v.getExpression() != null && v.getExpression().length() > 0;
	}

	private static void writeCsv(Writer writer, List<VariableImpl> chosen, List<String[]> rows) throws IOException {
		String[] names = new String[chosen.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = chosen.get(i).getName();
		}
		csvLine(writer, names);
		for (String[] row : rows) {
			csvLine(writer, row);
		}
	}

	private static void csvLine(Writer writer, String[] fields) throws IOException {
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				writer.write(',');
			}
			String field = fields[i] == null ? "" : fields[i];
			if (field.indexOf(',') >= 0 || field.indexOf('"') >= 0 || field.indexOf('\n') >= 0) {
				field = "\"" + field.replace("\"", "\"\"") + "\"";
			}
			writer.write(field);
		}
		writer.write("\r\n");
	}

	/**
	 * DIF: the header sections, then a tuple for the names and one for each case. Values of numeric
	 * variables are numbers, the others strings; an empty value is an empty string.
	 */
	private static void writeDif(Writer writer, List<VariableImpl> chosen, List<String[]> rows) throws IOException {
		writer.write("TABLE\r\n0,1\r\n\"\"\r\n");
		writer.write("VECTORS\r\n0," + chosen.size() + "\r\n\"\"\r\n");
		writer.write("TUPLES\r\n0," + (rows.size() + 1) + "\r\n\"\"\r\n");
		writer.write("DATA\r\n0,0\r\n\"\"\r\n");
		writer.write("-1,0\r\nBOT\r\n");
		for (VariableImpl v : chosen) {
			difString(writer, v.getName());
		}
		for (String[] row : rows) {
			writer.write("-1,0\r\nBOT\r\n");
			for (int i = 0; i < row.length; i++) {
				String value = row[i] == null ? "" : row[i];
				if (value.length() > 0 && "numeric".equals(chosen.get(i).getFormat()) && isNumber(value)) {
					writer.write("0," + value + "\r\nV\r\n");
				} else {
					difString(writer, value);
				}
			}
		}
		writer.write("-1,0\r\nEOD\r\n");
	}

	private static void difString(Writer writer, String value) throws IOException {
		writer.write("1,0\r\n\"" + value.replace("\"", "\"\"") + "\"\r\n");
	}

	private static boolean isNumber(String value) {
		try {
			Double.parseDouble(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
