/*
 * Turns a text result into one analysis data object, picked by the header on its first line. Lines
 * are separated by newlines and fields by a single delimiter character. A Matrix wrapped in
 * TabulateData is built for NTABLE and FREQUENCIES, a Table wrapped in DescriptiveData for MEANS,
 * BREAKDOWN and DESCBREAK, RegressionData for MULTREG and ScatterPlotData for DATALIST.
 * getDataFromString splits and trims the lines, then parseData reads them in order by moving one
 * shared line index forward through sections at fixed positions. The result is built in the
 * instance field ds before it is returned, so two parses must not run at once on the same
 * instance. An unknown header leaves ds null and ends in a NullPointerException, and the thread's
 * interrupt flag is checked both before and after parsing.
 */
package telnebex.client.app.explorer.data;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

import telnebex.util.i18n;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parses a newline-separated, delimiter-separated result string into a TelnebexData subtype chosen
 * by the first line. Each parse resets and fills the shared field ds, so one instance parses one
 * string at a time.
 */
public class DataParser implements Serializable {
	/**
	 * Used to log index errors raised while NTABLE cells are stored, and to warn when no result
	 * was built.
	 */
	private static Log logger = LogFactory.getLog(DataParser.class);
	/**
	 * Result of the current parse. parseData clears it at the start and checks it at the end to
	 * decide between returning it and failing.
	 */
	TelnebexData ds = null;

	/**
	 * Same as the two-argument form with weighted false. That flag only reaches the Matrix
	 * constructors of the NTABLE and FREQUENCIES branches.
	 */
	public TelnebexData getDataFromString(String DataAsString) throws Exception {
		return getDataFromString(DataAsString, false);
	}

	/**
	 * StringTokenizer drops empty tokens, so blank lines do not count as lines: "A\n\nB" gives two
	 * lines, not three. Empty input gives zero lines, and parseData then fails with
	 * ArrayIndexOutOfBoundsException when it reads the header.
	 */
	public TelnebexData getDataFromString(String DataAsString, boolean weighted) throws Exception {
		int nOfLines = 0;
		StringTokenizer st = new StringTokenizer(DataAsString, "\n");
		nOfLines = st.countTokens();
		String[] lines = new String[nOfLines];
		for (int i = 0; i < nOfLines; i++) {
			// StringTokenizer skips empty tokens, so a line starting with the field
			// delimiter gets a leading blank to keep its empty first field.
			lines[i] = st.nextToken().trim();
			// Trimming runs first, so a line that only starts with the delimiter after leading
			// spaces is also padded.
			if (lines[i].startsWith("\u00a4", 0)) {
				lines[i] = (" " + lines[i]);
			}
		}
		// Index of the header line. Every branch reads the following lines relative to this index
		// as parseData moves it forward.
		int i = 0;
		// Call the parsing method with the first line token
		return parseData(lines, i, weighted);
	}

	// This method decides from the "header" string which analysis type the
	// select string represents
	protected TelnebexData parseData(String[] lines, int i, boolean weighted) throws Exception {
		// Clearing the result first means an unknown header or an unfinished branch cannot return
		// the previous parse's object.
		ds = null;
		int nOfVars = 0;
		String tempString = null;
		new String("VarDef");
		new String("ValueLabels");
		new String("Cells");
		new String("EndOfCells");
		// Thread.interrupted also clears the flag. A pending interrupt therefore surfaces only as
		// this exception, before any line is read.
		if (Thread.interrupted()) throw new InterruptedException();
		// After the header is consumed, i is 1, and every branch below reads its own layout from
		// there.
		String analysisType = lines[i++];

		// if NTABLE
		if (analysisType.equals("NTABLE")) {
			// Reads the line after the header and keeps its last field. The loop below overwrites
			// that value, so only the following line's last field is used.
			StringTokenizer tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			while (tokenizer.hasMoreElements()) {
				tempString = tokenizer.nextToken();
			}

			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			while (tokenizer.hasMoreElements()) {
				tempString = tokenizer.nextToken();
			}
			// The variable count is the last field of the third line. A third line ending in a
			// field of 2 builds a two-variable matrix.
			nOfVars = Integer.parseInt(tempString);

			Matrix m = new Matrix(nOfVars, weighted);
			// Skips one line without reading it, between the count line and the first variable
			// block.
			i++;
			String varCode = "";
			String varLabel = "";
			int nOfCats = 0;
			String catCode = "";
			String catLabel = "";
			double freq = 0.0;
			// Running product of the category counts of all variables. The 5000-cell limit below
			// is checked against it.
			int totalNumberOfCells = 1;
			boolean valid = false;
			// Loop through all the variables. Create variables and categories
			for (int j = 0; j < nOfVars; j++) {
				tokenizer = new StringTokenizer(lines[i++], "\u00a4");
				// The loop index j moves forward even when a block does not start with VarDef.
				// Such a line is consumed and no variable is built for that position.
				if ((tokenizer.nextToken()).equals("VarDef")) {
					// Now we are in a variable. Set variable name and nof categories.
					tokenizer = new StringTokenizer(lines[i++], "\u00a4");
					varCode = tokenizer.nextToken();
					varLabel = tokenizer.nextToken();
					// A blank label falls back to the variable code.
					if (varLabel.trim().length() < 1) varLabel = varCode;
					tokenizer = new StringTokenizer(lines[i++], "\u00a4");
					// nOfCats is declared outside the loop. If the ValueLabels line is missing,
					// the previous variable's count is reused and the cell product is not
					// multiplied.
					if ((tokenizer.nextToken()).equals("ValueLabels")) {
						nOfCats = Integer.parseInt(tokenizer.nextToken());
						totalNumberOfCells *= nOfCats;
					}
					// Each variable gets a root category "0"/"all" at level 0. Every parsed
					// category becomes a subcategory of that root and is also added at level 1.
					TabulateVariable var = new TabulateVariable(varCode, varLabel, 0);
					TabulateCategory cat = new TabulateCategory("0", "all", 0.0, true);
					var.addCategory(cat, 0, "all");

					// Now, loop through all the categories...
					for (int k = 0; k < nOfCats; k++) {
						tokenizer = new StringTokenizer(lines[i++], "\u00a4");
						// Set the values...
						catCode = tokenizer.nextToken();
						catLabel = tokenizer.nextToken();
						if (catLabel.trim().length() < 1) catLabel = catCode;
						freq = Double.parseDouble(tokenizer.nextToken());
						// A flag field of 0 marks the category valid. Any other integer marks it
						// invalid.
						valid = (Integer.parseInt(tokenizer.nextToken()) == 0) ? true : false;
						TabulateCategory subcat = new TabulateCategory(catCode, catLabel, freq, valid);
						cat.addSubCategory(subcat);
						var.addCategory(subcat, 1, "Categories");
					}
					// finish runs after all categories are added and before the variable is handed
					// to the matrix.
					var.finish();
					m.setVariable(var);
				}
			}

			// Checked only after all variable blocks are read. Variables with 20, 20 and 13
			// categories give 5200 cells, so the parse throws here with a localized message.
			if (totalNumberOfCells > 5000)
				throw new Exception(i18n.getString("errInternalErrorCells"));
			// After parsing the variable and categories, set the cell values.

			// Check the number of cells.
			int nOfCells = 0;
			// If this line is not a Cells line, nOfCells stays 0 and no cell values are read.
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			if ((tokenizer.nextToken()).equals("Cells"))
				nOfCells = Integer.parseInt(tokenizer.nextToken());

			// Loop through all the cells. Set category to all variables and set
			// value of the cell.
			for (int j = 0; j < nOfCells; j++) {
				String[] catCodes = new String[nOfVars];
				double cellFreq = -1;
				// A cell line holds one category code per variable, then the frequency. With two
				// variables, fields 1, 3 and 12.0 give codes {1, 3} and frequency 12.0.
				tokenizer = new StringTokenizer(lines[i++], "\u00a4");

				for (int k = 0; k < nOfVars; k++) {
					catCodes[k] = tokenizer.nextToken();
				}
				cellFreq = Double.parseDouble(tokenizer.nextToken());
				// Index errors from setCell are logged and that cell is skipped. Any other
				// exception ends the parse.
				try {
					m.setCell(catCodes, cellFreq);
				} catch (IndexOutOfBoundsException e) {
					logger.error(e, e);
				}
			}
			ds = new TabulateData(m);
		}

		// ELSE if FREQUENCIES --------------------------------------------------------------------------------------
		else if (analysisType.equals("FREQUENCIES")) {
			// The two header lines after the type are read in the same way as in NTABLE. Only the
			// last field of the second one is used, as the variable count.
			StringTokenizer tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			// Set the Dataset name.
			while (tokenizer.hasMoreElements()) {
				tempString = tokenizer.nextToken();
			}

			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			// Set the number of variables.
			while (tokenizer.hasMoreElements()) {
				tempString = tokenizer.nextToken();
			}
			nOfVars = Integer.parseInt(tempString);

			// A Matrix with the given # of variables
			Matrix m = new Matrix(nOfVars, weighted);
			// Skips one unread line before the first variable block.
			i++;
			String varCode = "";
			String varLabel = "";
			int nOfCats = 0;
			String code = "";
			String catLabel = "";
			double freq = 0.0;
			boolean valid = false;

			// Loop through all the variables. Create variables and categories
			for (int j = 0; j < nOfVars; j++) {
				tokenizer = new StringTokenizer(lines[i++], "\u00a4");
				if ((tokenizer.nextToken()).equals("VarDef")) {
					tokenizer = new StringTokenizer(lines[i++], "\u00a4");
					varCode = tokenizer.nextToken();
					// Unlike NTABLE, a blank variable label is kept as it is and not replaced by
					// the code.
					varLabel = tokenizer.nextToken();
					tokenizer = new StringTokenizer(lines[i++], "\u00a4");
					if ((tokenizer.nextToken()).equals("ValueLabels")) {
						nOfCats = Integer.parseInt(tokenizer.nextToken());
					}
					// Setting the variable
					m.setVariable(varCode, varLabel, nOfCats);

					// Loop through all the categories
					for (int k = 0; k < nOfCats; k++) {
						tokenizer = new StringTokenizer(lines[i++], "\u00a4");
						// Set the values...
						code = tokenizer.nextToken();
						// Missings
						if (code.equals("1.79769313486232e+308")) code = ".";
						catLabel = tokenizer.nextToken();
						if (catLabel.trim().length() < 1) catLabel = code;
						freq = Double.parseDouble(tokenizer.nextToken());
						// As in NTABLE, a flag of 0 means valid.
						valid = (Integer.parseInt(tokenizer.nextToken()) == 0) ? true : false;
						// Setting category to the variable on turn and to cell.
						m.getVariable(j).setCategory(code, catLabel, freq, valid, k);

						// Each category's frequency is also stored as a one-dimensional cell keyed
						// by its code. The same number is therefore held on the category and in
						// the matrix.
						String[] codes = new String[1];
						codes[0] = code;
						m.setCell(codes, freq);
					}
				}
			}

			ds = new TabulateData(m);
		}

		// ELSE if MEANS --------------------------------------------------------------------------------------------
		else if (analysisType.equals("MEANS")) {
			// Fields after a leading Dataset field are consumed and discarded.
			StringTokenizer tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			// Name of the dataset
			if ((tokenizer.nextToken()).equals("Dataset"))
				while (tokenizer.hasMoreElements()) {
					tokenizer.nextToken();
				}
			// # of variables.
			nOfVars = 1;
			// nOfVars stays 1 unless a NofVars line is present, and then its last field wins.
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			if ((tokenizer.nextToken()).equals("NofVars"))
				while (tokenizer.hasMoreElements()) {
					nOfVars = Integer.parseInt(tokenizer.nextToken());
				}
			// Table with no grouping variables. The whole run becomes a single cell.
			Table t = new Table(0, nOfVars);
			// Read analysis variable.
			String varCode = null;
			String label = null;
			// If this line is not VarDef, no analysis variable is set and the line is not read
			// again.
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			tempString = tokenizer.nextToken();

			if ((tempString).equals("VarDef")) {
				tokenizer = new StringTokenizer(lines[i++], "\u00a4");
				// Get Variable code only, if one exists
				if (tokenizer.hasMoreTokens()) {
					varCode = tokenizer.nextToken();
				}
				// Get Variable label, even if it is empty
				if (tokenizer.hasMoreTokens()) {
					// The second field is skipped and the third is taken as the label.
					tokenizer.nextToken();
					label = tokenizer.nextToken();
				}
				// A missing label, or the literal text Label, becomes a single space.
				if (label == null || label.equals("Label")) {
					label = " ";
				}
				t.setAnalysisVariable(varCode, label);
			}
			// The statistics are declared once, outside the loop. Each keeps its last parsed value
			// until overwritten, and a statistic with no line in the input stays at 1e-36.
			double mean = 1e-36;
			double n = 1e-36;
			double min = 1e-36;
			double max = 1e-36;
			double sum = 1e-36;
			double sumSquares = 1e-36;
			double stdDev = 1e-36;
			double conf95min = 1e-36;
			double conf95max = 1e-36;
			double conf99min = 1e-36;
			double conf99max = 1e-36;
			double whiskerLo = 1e-36;
			double pct25 = 1e-36;
			double pct50 = 1e-36;
			double pct75 = 1e-36;
			double whiskerHi = 1e-36;
			// Scans from the current line to the end and matches the first field of each line
			// against the keywords below. Each matched keyword moves i forward by one line.
			while (i < lines.length) {
				tokenizer = new StringTokenizer(lines[i], "\u00a4");
				String temp = tokenizer.nextToken();
				if (temp.equals("Mean")) {
					// The inner loop keeps the last field, so a Mean line followed by one number
					// stores that number. A keyword line with no value leaves the earlier value.
					while (tokenizer.hasMoreElements())
						mean = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("N")) {
					while (tokenizer.hasMoreElements())
						n = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("EndOfRun")) {
					i++;
				}
				else if (temp.equals("Min")) {
					while (tokenizer.hasMoreElements())
						min = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("Max")) {
					while (tokenizer.hasMoreElements())
						max = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("Sum")) {
					while (tokenizer.hasMoreElements())
						sum = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("SumSquares")) {
					while (tokenizer.hasMoreElements())
						sumSquares = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("StdDev")) {
					while (tokenizer.hasMoreElements())
						stdDev = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("Conf95min")) {
					while (tokenizer.hasMoreElements())
						conf95min = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("Conf95max")) {
					while (tokenizer.hasMoreElements())
						conf95max = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("Conf99min")) {
					while (tokenizer.hasMoreElements())
						conf99min = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("Conf99max")) {
					while (tokenizer.hasMoreElements())
						conf99max = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("WhiskerLow")) {
					while (tokenizer.hasMoreElements())
						whiskerLo = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("Pct25")) {
					while (tokenizer.hasMoreElements())
						pct25 = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("Pct50")) {
					while (tokenizer.hasMoreElements())
						pct50 = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("Pct75")) {
					while (tokenizer.hasMoreElements())
						pct75 = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("WhiskerHigh")) {
					while (tokenizer.hasMoreElements())
						whiskerHi = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("EndOfMeans")) {
					// At EndOfMeans, the statistics read so far go into the single cell, which has
					// null category codes.
					t.setCell(null,
						mean,
						n,
						min,
						max,
						sum,
						sumSquares,
						stdDev,
						conf95min,
						conf95max,
						conf99min,
						conf99max,
						whiskerLo,
						pct25,
						pct50,
						pct75,
						whiskerHi);
					i++;
					// A one-cell frequency polygon is built from min, max and n after the cell is
					// stored.
					FreqPolygonCell cell = new FreqPolygonCell(min, max, n, 1e-36);
					Vector cells = new Vector();
					cells.add(cell);
					t.setFrequencyPolygonCells(cells);
				}
				// Grouped frequency polygon
				else if (temp.equals("GroupedFreq")) {
					// Jump over interval descriptions.
					i = i + 5;
					FreqPolygonCell cell = null;
					Vector cells = new Vector();
					do {
						temp = lines[i++];
						tokenizer = new StringTokenizer(temp, "\u00a4");
						// EndOfGroups is compared with the whole trimmed line, so it must stand
						// alone on its line.
						if (!temp.equals("EndOfGroups")) {
							cell = new FreqPolygonCell(
								Double.parseDouble(tokenizer.nextToken()),
								Double.parseDouble(tokenizer.nextToken()),
								Double.parseDouble(tokenizer.nextToken()),
								Double.parseDouble(tokenizer.nextToken()));
							cells.add(cell);
						}
					} while (!temp.equals("EndOfGroups"));
					t.setFrequencyPolygonCells(cells);
				}
			}
			ds = new DescriptiveData(t);
		}

		// ELSE if BREAKDOWN OR ONEWAY-----------------------------------------------------------------------------------
		else if (analysisType.equals("BREAKDOWN")) {
			int nGroups;
			StringTokenizer tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			// Name of the dataset
			if ((tokenizer.nextToken()).equals("Dataset"))
				while (tokenizer.hasMoreElements())
					tokenizer.nextToken();

			// Skips the line between the dataset line and the analysis variable line.
			i++;

			// Read analysis variable.
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			// The analysis variable's code and name are the first two fields of this line.
			String aVarnr = tokenizer.nextToken();
			String aVarName = tokenizer.nextToken();
			// Skips one more line before the grouping variable line.
			i++;

			// Read grouping variables one at a time... Actually we only have one
			// grouping variable.
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			String gVarnr = tokenizer.nextToken();
			String gName = tokenizer.nextToken();

			// On the group count line, the first field is ignored and the second is the number of
			// groups.
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			tokenizer.nextToken();
			nGroups = Integer.parseInt(tokenizer.nextToken());

			// Table with one grouping variable, sized for nGroups categories.
			Table t = new Table(1, nGroups);
			String[] catCodes = new String[1];
			// A Table with the analysisVariable, grouping variable and number of
			// groups.
			t.setAnalysisVariable(aVarnr, aVarName);
			t.setVariable(gVarnr, gName, nGroups);
			String catLabel = null;
			String catCode = "";
			// The same defaults as in MEANS apply. Values are not reset between groups, so a group
			// with no line for a statistic keeps the previous group's value.
			double mean = 1e-36;
			double n = 1e-36;
			double min = 1e-36;
			double max = 1e-36;
			double sum = 1e-36;
			double sumSquares = 1e-36;
			double stdDev = 1e-36;
			double conf95min = 1e-36;
			double conf95max = 1e-36;
			double conf99min = 1e-36;
			double conf99max = 1e-36;
			double whiskerLo = 1e-36;
			double pct25 = 1e-36;
			double pct50 = 1e-36;
			double pct75 = 1e-36;
			double whiskerHi = 1e-36;
			while (i < lines.length) {
				tokenizer = new StringTokenizer(lines[i], "\u00a4");
				// Unlike MEANS, the keyword here is trimmed before matching.
				String temp = tokenizer.nextToken().trim();
				// The last field becomes the group code. A new one-element array is made each
				// time, so an array already passed to setCell is not changed later.
				if (temp.equals("GroupValue")) {
					while (tokenizer.hasMoreElements()) {
						catCode = tokenizer.nextToken();
						catCodes = new String[1];
						catCodes[0] = catCode;
					}
					i++;
				}
				else if (temp.equals("Label")) {
					// A Label line with no value takes the current group code, so the fallback
					// only works when GroupValue comes first.
					if (tokenizer.hasMoreElements())
						catLabel = tokenizer.nextToken();
					else
						// Missing labels...
						catLabel = catCode;
					i++;
				}
				else if (temp.equals("Mean")) {
					while (tokenizer.hasMoreElements())
						mean = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("N")) {
					while (tokenizer.hasMoreElements())
						n = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("Min")) {
					while (tokenizer.hasMoreElements())
						min = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("Max")) {
					while (tokenizer.hasMoreElements())
						max = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("Sum")) {
					while (tokenizer.hasMoreElements())
						sum = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("SumSquares")) {
					while (tokenizer.hasMoreElements())
						sumSquares = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("StdDev")) {
					while (tokenizer.hasMoreElements())
						stdDev = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("Conf95min")) {
					while (tokenizer.hasMoreElements())
						conf95min = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("Conf95max")) {
					while (tokenizer.hasMoreElements())
						conf95max = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("Conf99min")) {
					while (tokenizer.hasMoreElements())
						conf99min = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("Conf99max")) {
					while (tokenizer.hasMoreElements())
						conf99max = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("WhiskerLow")) {
					while (tokenizer.hasMoreElements())
						whiskerLo = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("Pct25")) {
					while (tokenizer.hasMoreElements())
						pct25 = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("Pct50")) {
					while (tokenizer.hasMoreElements())
						pct50 = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("Pct75")) {
					while (tokenizer.hasMoreElements())
						pct75 = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("WhiskerHigh")) {
					while (tokenizer.hasMoreElements())
						whiskerHi = Double.parseDouble(tokenizer.nextToken());
					i++;
				}
				else if (temp.equals("EndOfGroup")) {
					// One group read, set values to the table.
					// One way is always just one variable (and grouping variable)
					t.setCell(catCodes,
						mean,
						n,
						min,
						max,
						sum,
						sumSquares,
						stdDev,
						conf95min,
						conf95max,
						conf99min,
						conf99max,
						whiskerLo,
						pct25,
						pct50,
						pct75,
						whiskerHi);
					// The group becomes a category of the single grouping variable, with frequency
					// 0 and valid set. Its position comes from that variable's getCatPos.
					t.getVariable(0).setCategory(catCode, catLabel, 0d, true, t.getVariable(0).getCatPos());

					i++;
				}
				else if (temp.equals("Total")) {
					// A Total line only moves forward. The statistic lines after it update the
					// same variables, and EndOfOneway writes them as the total cell.
					i++;
				}
				else if (temp.equals("EndOfOneway")) {
					// Total is for One Way...
					t.setTotalCell(
						mean,
						n,
						min,
						max,
						sum,
						sumSquares,
						stdDev,
						conf95min,
						conf95max,
						conf99min,
						conf99max,
						whiskerLo,
						pct25,
						pct50,
						pct75,
						whiskerHi);
					i++;
				}
				else if (temp.equals("EndOfRun")) {
					i++;
				}
			}
			ds = new DescriptiveData(t);
		}
		// ELSE if DESCBREAK ------------------------------------------------------------------------------------
		else if (analysisType.equals("DESCBREAK")) {
			StringTokenizer tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			// Name of the dataset
			if ((tokenizer.nextToken()).equals("Dataset"))
				while (tokenizer.hasMoreElements())
					tokenizer.nextToken();
			// Analysis variable (target variable)
			i++;
			// The analysis variable's code and name are the first two fields of this line.
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			String aVarnr = tokenizer.nextToken();
			String aVarName = tokenizer.nextToken();
			// # of grouping variables
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			int nGroupVars = 0;
			if ((tokenizer.nextToken()).equals("NofVars")) {
				// The count is parsed as a double and then cut to an int, so a field of 2.0 gives
				// 2.
				nGroupVars = (int) Double.parseDouble(tokenizer.nextToken());
			}

			// Set the dimension
			Table t = new Table(nGroupVars);

			// Set the analysis variable (nr and name)
			t.setAnalysisVariable(aVarnr, aVarName);

			// Read the dimensions line; the values are not used further
			double[] dimensions = new double[nGroupVars];
			// k first counts the fields of the Dimensions line, then is reused below as the group
			// index and the cell-code index.
			int k = 0;
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			if ((tokenizer.nextToken()).equals("Dimensions")) {
				while (tokenizer.hasMoreTokens()) {
					dimensions[k] = Double.parseDouble(tokenizer.nextToken());
					k++;
				}
			}

			// Get the grouping variables...
			for (int j = 0; j < nGroupVars; j++) {
				// Each grouping variable block is a VarDef line, then a code/name line, then a
				// count line whose second field is the number of groups, then one line per group.
				tokenizer = new StringTokenizer(lines[i++], "\u00a4");
				if ((tokenizer.nextToken()).equals("VarDef")) {
					tokenizer = new StringTokenizer(lines[i++], "\u00a4");
					String gVarnr = tokenizer.nextToken();
					String gName = tokenizer.nextToken();
					tokenizer = new StringTokenizer(lines[i++], "\u00a4");
					tokenizer.nextToken();
					int nGroups = Integer.parseInt(tokenizer.nextToken());
					// Set the grouping variable -- name, number of groups
					t.setVariable(gVarnr, gName, nGroups);
					String catCode = "";
					String catLabel = null;
					double freq = 0.0;
					boolean valid = true;
					// Loop through all the groups for this grouping variable
					for (k = 0; k < nGroups; k++) {
						// Each group line holds code, label, frequency and flag. A blank label
						// falls back to the code.
						tokenizer = new StringTokenizer(lines[i++], "\u00a4");
						catCode = tokenizer.nextToken();
						catLabel = tokenizer.nextToken().trim();
						if (catLabel.length() == 0)
							catLabel = catCode;

						freq = Double.parseDouble(tokenizer.nextToken());
						// The flag is parsed as a double here, so 0 and 0.0 both mark the group
						// valid.
						valid = (Double.parseDouble(tokenizer.nextToken()) == 0) ? true : false;
						// Setting category to the variable on turn and to cell.
						t.getVariable(j).setCategory(catCode, catLabel, freq, valid, k);
					}
				}
			}

			// Read the number of cells...
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			// Without a Cells line, nOfCells stays 0, yet setNumCells is still called with that 0.
			int nOfCells = 0;
			if ((tokenizer.nextToken()).equals("Cells"))
				nOfCells = Integer.parseInt(tokenizer.nextToken());

			// Set the total number of cells
			t.setNumCells(nOfCells);

			// And now loop through all the cells
			double mean = 1e-36;
			double n = 1e-36;
			double min = 1e-36;
			double max = 1e-36;
			double sum = 1e-36;
			double sumSquares = 1e-36;
			double stdDev = 1e-36;
			double conf95min = 1e-36;
			double conf95max = 1e-36;
			double conf99min = 1e-36;
			double conf99max = 1e-36;
			double whiskerLo = 1e-36;
			double pct25 = 1e-36;
			double pct50 = 1e-36;
			double pct75 = 1e-36;
			double whiskerHi = 1e-36;
			// Each cell is one line of category codes followed by exactly 13 keyword lines.
			// EndOfGroup must be among those 13, because it is the only line that stores the cell.
			int nOfFields = 10 + 3;
			for (int l = 0; l < nOfCells; l++) {
				// A new code array is made for each cell, so cells already stored keep their own
				// codes.
				String[] catCodes = new String[nGroupVars];
				tokenizer = new StringTokenizer(lines[i++], "\u00a4");
				// set the category codes
				for (k = 0; k < nGroupVars; k++) {
					// The leading fields are the category codes, one per grouping variable. Any
					// later fields on this line are ignored.
					catCodes[k] = tokenizer.nextToken();
				}
				// get the other values for the cell
				for (int q = 0; q < nOfFields; q++) {
					// Every keyword line counts toward the fixed 13, including Label and any
					// unknown keyword, which set nothing.
					tokenizer = new StringTokenizer(lines[i++], "\u00a4");
					String temp = tokenizer.nextToken();
					// assign value to correct value
					if (temp.equals("Label")) {
						// ignore
					}
					else if (temp.equals("Mean")) {
						while (tokenizer.hasMoreElements())
							mean = Double.parseDouble(tokenizer.nextToken());
					}
					else if (temp.equals("N")) {
						while (tokenizer.hasMoreElements())
							n = Double.parseDouble(tokenizer.nextToken());
					}
					else if (temp.equals("Min")) {
						while (tokenizer.hasMoreElements())
							min = Double.parseDouble(tokenizer.nextToken());
					}
					else if (temp.equals("Max")) {
						while (tokenizer.hasMoreElements())
							max = Double.parseDouble(tokenizer.nextToken());
					}
					else if (temp.equals("Sum")) {
						while (tokenizer.hasMoreElements())
							sum = Double.parseDouble(tokenizer.nextToken());
					}
					else if (temp.equals("SumSquares")) {
						while (tokenizer.hasMoreElements())
							sumSquares = Double.parseDouble(tokenizer.nextToken());
					}
					else if (temp.equals("StdDev")) {
						while (tokenizer.hasMoreElements())
							stdDev = Double.parseDouble(tokenizer.nextToken());
					}
					else if (temp.equals("Conf95min")) {
						while (tokenizer.hasMoreElements())
							conf95min = Double.parseDouble(tokenizer.nextToken());
					}
					else if (temp.equals("Conf95max")) {
						while (tokenizer.hasMoreElements())
							conf95max = Double.parseDouble(tokenizer.nextToken());
					}
					else if (temp.equals("Conf99min")) {
						while (tokenizer.hasMoreElements())
							conf99min = Double.parseDouble(tokenizer.nextToken());
					}
					else if (temp.equals("Conf99max")) {
						while (tokenizer.hasMoreElements())
							conf99max = Double.parseDouble(tokenizer.nextToken());
					}
					else if (temp.equals("WhiskerLow")) {
						while (tokenizer.hasMoreElements())
							whiskerLo = Double.parseDouble(tokenizer.nextToken());
					}
					else if (temp.equals("Pct25")) {
						while (tokenizer.hasMoreElements())
							pct25 = Double.parseDouble(tokenizer.nextToken());
					}
					else if (temp.equals("Pct50")) {
						while (tokenizer.hasMoreElements())
							pct50 = Double.parseDouble(tokenizer.nextToken());
					}
					else if (temp.equals("Pct75")) {
						while (tokenizer.hasMoreElements())
							pct75 = Double.parseDouble(tokenizer.nextToken());
					}
					else if (temp.equals("WhiskerHigh")) {
						while (tokenizer.hasMoreElements())
							whiskerHi = Double.parseDouble(tokenizer.nextToken());
					}
					else if (temp.equals("EndOfGroup")) {
						// One cell is now read, set it to the table.
						t.setCell(catCodes,
							mean,
							n,
							min,
							max,
							sum,
							sumSquares,
							stdDev,
							conf95min,
							conf95max,
							conf99min,
							conf99max,
							whiskerLo,
							pct25,
							pct50,
							pct75,
							whiskerHi);

					}
				}
			}
			if (t == null) {
				System.out.println("Table not created.");
			}
			ds = new DescriptiveData(t);
		}

		// ELSE if MULTREG --------------------------------------------------------------------------------------
		else if (analysisType.equals("MULTREG")) {
			// A Regression
			ds = new RegressionData();

			// Header keywords are matched exactly and may contain spaces, such as "Npredictors
			// Total". The tokenizer splits only on the delimiter character, so spaces stay inside
			// a field.
			StringTokenizer tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			// This branch expects DataSet, which differs from the Dataset spelling the other
			// branches test.
			if ((tokenizer.nextToken()).equals("DataSet")) {
				tokenizer.nextToken(); // DataSet name -dummy
			}

			// Read "Missing" variable.
			String missing = null;
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			if ((tokenizer.nextToken()).equals("Missing")) {
				missing = tokenizer.nextToken();
				((RegressionData) ds).setMissing(missing);
			}

			// Read "Method" variable.
			String method = null;
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			if ((tokenizer.nextToken()).equals("Method")) {
				method = tokenizer.nextToken();
				((RegressionData) ds).setMethod(method);
			}

			// Read "Dependent" variable.
			String varCode = null;
			String varLabel = null;
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			// The Dependent line is followed by a code/label line. When the keyword does not
			// match, that second line is not consumed.
			if ((tokenizer.nextToken()).equals("Dependent")) {
				tokenizer = new StringTokenizer(lines[i++], "\u00a4");
				varCode = tokenizer.nextToken();
				varLabel = tokenizer.nextToken();
				((RegressionData) ds).setAVarCode(varCode);
				((RegressionData) ds).setAVarLabel(varLabel);
			}

			// Read number of predictors etc to RegressionData object.
			// Nof predictors total.
			int nPredictors = 0;
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			if ((tokenizer.nextToken()).equals("Npredictors Total")) {
				nPredictors = Integer.parseInt(tokenizer.nextToken());
				((RegressionData) ds).setNPredictors(nPredictors);
			}

			// Nof predictors entered.
			int nPredictorsEntered = 0;
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			if ((tokenizer.nextToken()).equals("Npredictors Entered")) {
				nPredictorsEntered = Integer.parseInt(tokenizer.nextToken());
				((RegressionData) ds).setNPredictorsEntered(nPredictorsEntered);
			}

			// Predictors begin!!!
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			if ((tokenizer.nextToken()).equals("Predictors")) {
				// Reads nPredictorsEntered lines of 8 fields each: code, B, SEb, Beta, T, SigT,
				// tolerance and label. They are passed to Predictor in the order code, label, B,
				// SEb, Beta, SigT, T, tolerance.
				for (int x = 0; x < nPredictorsEntered; x++) {
					tokenizer = new StringTokenizer(lines[i++], "\u00a4");
					String code = tokenizer.nextToken();
					double B = Double.parseDouble(tokenizer.nextToken());
					double SEb = Double.parseDouble(tokenizer.nextToken());
					double Beta = Double.parseDouble(tokenizer.nextToken());
					double T = Double.parseDouble(tokenizer.nextToken());
					double SigT = Double.parseDouble(tokenizer.nextToken());
					double tolerance = Double.parseDouble(tokenizer.nextToken());
					String label = tokenizer.nextToken();
					// Set predictors to regressionData object.
					((RegressionData) ds).setPredictor(new Predictor(code, label, B, SEb, Beta, SigT, T, tolerance));
				}
			}

			// Intercept
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			// From here on, each statistic takes exactly one line. A mismatched keyword leaves the
			// value unset but still consumes the line, so the order is fixed.
			if ((tokenizer.nextToken()).equals("Intercept")) {
				double intercept = Double.parseDouble(tokenizer.nextToken());
				((RegressionData) ds).setIntercept(intercept);
			}

			// Valid N
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			if ((tokenizer.nextToken()).equals("Valid N")) {
				int valid = Integer.parseInt(tokenizer.nextToken());
				((RegressionData) ds).setValid(valid);
			}

			// Multiple R
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			if ((tokenizer.nextToken()).equals("Multiple R")) {
				double multipleR = Double.parseDouble(tokenizer.nextToken());
				((RegressionData) ds).setMultipleR(multipleR);
			}

			// Multiple R Squared
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			if ((tokenizer.nextToken()).equals("Multiple R Squared")) {
				double multipleRSq = Double.parseDouble(tokenizer.nextToken());
				((RegressionData) ds).setMultipleRSq(multipleRSq);
			}

			// Adj R Squared
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			if ((tokenizer.nextToken()).equals("Adjusted R Squared")) {
				double adjRSq = Double.parseDouble(tokenizer.nextToken());
				((RegressionData) ds).setAdjRSq(adjRSq);
			}

			// F value
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			if ((tokenizer.nextToken()).equals("Fvalue")) {
				double Fvalue = Double.parseDouble(tokenizer.nextToken());
				((RegressionData) ds).setFvalue(Fvalue);
			}

			// F sign
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			if ((tokenizer.nextToken()).equals("Fsign")) {
				double Fsign = Double.parseDouble(tokenizer.nextToken());
				((RegressionData) ds).setFsign(Fsign);
			}
		}

		// ELSE if DATALIST --------------------------------------------------------------------------------------
		else if (analysisType.equals("DATALIST")) {
			// Skips the dataset line.
			i++;
			// Read number of variables.
			StringTokenizer tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			tokenizer.nextToken();
			// The second field of this line is the variable count.
			ds = new ScatterPlotData(Integer.parseInt(tokenizer.nextToken()));
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			// Reads pairs of lines (VarDef, then code and name) for as long as lines begin with
			// VarDef. The first other line ends the loop and is consumed unread.
			while (tokenizer.nextToken().equals("VarDef")) {
				tokenizer = new StringTokenizer(lines[i++], "\u00a4");
				((ScatterPlotData) ds).setVariable(tokenizer.nextToken(), tokenizer.nextToken());
				tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			}

			// Read minimum values.
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			// The array is sized by the number of fields on the minimum-values line, and every
			// field must parse as a number.
			double[] tempArray = new double[tokenizer.countTokens()];
			int k = 0;
			while (tokenizer.hasMoreElements()) {
				tempArray[k] = Double.parseDouble(tokenizer.nextToken());
				k++;
			}
			((ScatterPlotData) ds).setMinValues(tempArray);
			// Skips the line between the minimum and maximum values.
			i++;

			// Read maximum values.
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			tempArray = new double[tokenizer.countTokens()];
			k = 0;
			while (tokenizer.hasMoreElements()) {
				tempArray[k] = Double.parseDouble(tokenizer.nextToken());
				k++;
			}
			((ScatterPlotData) ds).setMaxValues(tempArray);

			// Read some statistics.
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");

			// Any first field other than CasesInFile starts the statistics block, and its second
			// field is the correlation. On CasesInFile, the tokenizer stays on that line and its
			// next field is the case count.
			if (!(tokenizer.nextToken()).equals("CasesInFile")) {
				// There are statistics.
				((ScatterPlotData) ds).setCorr(Double.parseDouble(tokenizer.nextToken()));
				tokenizer = new StringTokenizer(lines[i++], "\u00a4");
				tokenizer.nextToken();
				((ScatterPlotData) ds).setIntercept(Double.parseDouble(tokenizer.nextToken()));
				tokenizer = new StringTokenizer(lines[i++], "\u00a4");
				tokenizer.nextToken();
				((ScatterPlotData) ds).setSlope(Double.parseDouble(tokenizer.nextToken()));
				tokenizer = new StringTokenizer(lines[i++], "\u00a4");
				// The CorrT line is optional. When present, one extra line after it is skipped.
				if ((tokenizer.nextToken()).equals("CorrT")) {
					((ScatterPlotData) ds).setCorr_t(Double.parseDouble(tokenizer.nextToken()));
					i++;
				}
				// Skips one line, then reads the CasesInFile line and drops its keyword, so the
				// count read next comes from that line.
				i++;
				tokenizer = new StringTokenizer(lines[i++], "\u00a4");
				tokenizer.nextToken();
			}

			// Read the number of cases in file, and based on that whether
			// the case list should be considered complete.
			int casesListed = Integer.parseInt(tokenizer.nextToken());
			tokenizer = new StringTokenizer(lines[i++], "\u00a4");
			tokenizer.nextToken();
			// The list is complete only when the second field of this line is exactly Complete.
			boolean listComplete = (tokenizer.nextToken()).equals("Complete");

			// If the list is not complete, get the number of listed points.
			if (!listComplete) {
				// For a partial list, the number of listed points replaces the file's case count
				// as the array size.
				tokenizer = new StringTokenizer(lines[i++], "\u00a4");
				tokenizer.nextToken();
				casesListed = Integer.parseInt(tokenizer.nextToken());
			}
			else
				i++; // Skip line "ListedData"

			// Set the size of the data arrays to the number of datapoints given.
			((ScatterPlotData) ds).setArraySize(casesListed);

			// Parse the actual data into a ScatterPoint object and send it to
			// the ScatterPlotData object.
			ScatterPoint p = null;
			// Every remaining line except the last becomes a point. The flag tells ScatterPoint
			// whether the list is partial.
			while (i < lines.length - 1) { // don't parse the last element
				// here, which is just "EndOfRun".
				p = new ScatterPoint(lines[i], (!listComplete));
				((ScatterPlotData) ds).setPoint(p);
				i++;
			}
		} // End of Scatterplot.

		// A second check, so an interrupt that arrives during parsing still discards the result.
		if (Thread.interrupted()) throw new InterruptedException();
		// Only an unknown header reaches here with ds null. Every known branch assigns ds before
		// this check.
		if (ds == null) {
			logger.warn("Parsing incomplete");
			throw new NullPointerException("Parsing incomplete.");
		}
		return ds;
	}

}
