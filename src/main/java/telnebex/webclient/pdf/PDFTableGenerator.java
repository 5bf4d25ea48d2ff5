/*
 * Turns a table given as rows of cell maps into PDF table markup, splitting it into several
 * narrower tables when it is too wide. Widths are estimated from label lengths and converted to
 * points, calculateBoundaries groups data columns into pieces under LIMIT, and every piece repeats
 * the stub columns on its left. getAllTables then assigns each cell to the pieces it overlaps,
 * trimming colspans at piece edges, and addTable writes each piece with its heading rows in a
 * tableheader block. Cell position is a running column counter advanced by each cell's colspan and
 * started past cells rowspanning from above.
 */
package telnebex.webclient.pdf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telnebex.webclient.utils.HTMLUtils;

import org.apache.log4j.Logger;

public class PDFTableGenerator {

	private static final String BACKGROUND_WHITE = "rgb(255, 255, 255)";
	private static final String BACKGROUND_GREY = "rgb(236, 236, 236)";
	private static final String MATRIX = "matrix";
	private static final String TYPE = "type";
	/**
	 * Rows of cell maps, read through the keys type, colspan, rowspan, label, labelUnEsc and
	 * super.
	 */
	private final List<List<Map<String, Object>>> table;
	/**
	 * When set, pieces of a split table follow each other without page breaks.
	 */
	private final boolean tableManager;
	/**
	 * Points per estimated label character; a column is (int)(chars * 3.5) + 10 points wide, so 10
	 * characters give 45pt.
	 */
	private static final double MULTIPLIER = 3.5;
	private static final int MULTIPLIER_OFFSET = 10;
	/**
	 * Largest total width in points, stub columns included, that one piece may reach before the
	 * next column starts a new piece.
	 */
	private static final int LIMIT = 790;

	private static final Logger LOG = Logger.getLogger(PDFTableGenerator.class);

	public PDFTableGenerator(List<List<Map<String, Object>>> table, boolean isTableManager) {
		this.table = table;
		this.tableManager = isTableManager;
	}

	public String getContent() {
		final StringBuilder builder = new StringBuilder();
		addTable(builder, table);
		return builder.toString();
	}

	private void addTable(StringBuilder html, List<List<Map<String, Object>>> table) {
		final int numberOfColumns = getNumberOfCoulmns(table);
		final int[] columnSize = getColumnSizes(table, numberOfColumns);
		final int[] stubBound = calculateStubBoundaries(table);
		final int[] boundaries = calculateBoundaries(columnSize, stubBound);
		final int stubStart = stubBound[0];
		final int stubEnd = stubBound[1];

		final List<List<Map<String, Object>>>[] tables = getAllTables(table, boundaries, stubBound);

		// Piece i covers the columns after boundaries[i-1] up to boundaries[i], or from column 0
		// for the first piece.
		boolean first = true;
		for (int i = 0; i < tables.length; i++) {
			List<List<Map<String, Object>>> list = tables[i];
			int start = 0;
			if (i > 0) {
				start = boundaries[i - 1];
			}
			int end = boundaries[i];
			StringBuilder content = new StringBuilder();
			StringBuilder tableHeader = new StringBuilder();
			for (List<Map<String, Object>> rows : list) {
				// Only the first cell decides: rows starting with headlabel or stublabel go to the
				// tableheader block, all others to the body, each group keeping its row order.
				final String rowType = (String) rows.get(0).get(TYPE);
				if ("headlabel".equals(rowType) || "stublabel".equals(rowType)) {
					addRow(tableHeader, rows);
				} else {
					addRow(content, rows);
				}
			}
			if (!first && !tableManager) {
				html.append("<pb />");
			}
			addColsAndTable(html, numberOfColumns, i, stubStart, stubEnd, columnSize, start, end, content, tableHeader);
			first = false;
		}

	}

	/**
	 * Writes widths for exactly this piece's columns: later pieces first repeat the stub columns,
	 * then start one past the previous boundary, while the first piece starts at column 0 and so
	 * covers its stub itself. With a one-column stub and boundaries {3,5}, piece 0 lists columns
	 * 0..3 and piece 1 lists 0, then 4..5.
	 */
	private void addColsAndTable(StringBuilder html, final int numberOfColumns, int counter, final int stubStart,
			final int stubEnd, final int[] columnSize, int startValue, final int end, StringBuilder content,
			StringBuilder tableHeader) {
		int start = startValue;
		html.append("<table");
		// With no columns the table gets neither a font size nor a cols attribute.
		if (numberOfColumns > 0) {
			// small table
			html.append(" font-size=\"6pt\"");
			html.append(" cols=\"");

			if (counter > 0) {
				for (int i = stubStart; i < stubEnd; i++) {
					html.append((int) (columnSize[i] * MULTIPLIER) + MULTIPLIER_OFFSET);
					html.append("pt ");
				}
				start++;
			}
			// An end equal to the column count is treated as exclusive, any other end as the last
			// included index.
			if (end == numberOfColumns) {
				for (int i = start; i < end; i++) {
					html.append((int) (columnSize[i] * MULTIPLIER) + MULTIPLIER_OFFSET);
					html.append("pt ");
				}
			} else {
				for (int i = start; i <= end; i++) {
					html.append((int) (columnSize[i] * MULTIPLIER) + MULTIPLIER_OFFSET);
					html.append("pt ");
				}
			}
			html.append("\"");
		}
		html.append('>');
		if (tableHeader.length() > 0) {
			html.append("<tableheader>").append(tableHeader).append("</tableheader>");
		}

		html.append(content);
		html.append("</table>");
	}

	private void addRow(StringBuilder content, List<Map<String, Object>> row) {
		content.append("<tr>");
		for (Map<String, Object> element : row) {
			addCell(content, element);
		}
		content.append("</tr>");
	}

	/**
	 * Attributes are written in a fixed order, and background-color must be the last written
	 * before addBackGroundColor can strip it again for unknown types.
	 */
	private void addCell(StringBuilder content, Map<String, Object> element) {
		content.append("<td");
		addRowSpan(element, content);
		addColspan(element, content);
		addAlignment(element, content);
		addBackGroundColor(element, content);
		addBorder(content);
		content.append(">");

		addLabel(element, content);
		content.append("</td>");
	}

	/**
	 * addStubToAllTables first fills every piece's rows with stub cells and returns per-row
	 * rowspan offsets; each data cell is then appended to every piece whose column range
	 * start..end it touches. With stub width 1 and boundaries {3,5}, piece 0 takes columns 1..3
	 * and piece 1 takes 4..5.
	 */
	private List<List<Map<String, Object>>>[] getAllTables(List<List<Map<String, Object>>> table, int[] boundaries,
			int[] stubBound) {

		List<List<Map<String, Object>>>[] tables = createTables(boundaries);

		final int[] rowspans = addStubToAllTables(stubBound, tables, table);
		for (int g = 0; g < tables.length; g++) {
			List<List<Map<String, Object>>> append = tables[g];
			int start = stubBound[1];
			if (g > 0) {
				start += boundaries[g - 1];
				if (stubBound[1] > 1) {
					start -= stubBound[1] - 1;
				}

			}
			int end = boundaries[g];
			for (int i = 0; i < table.size(); i++) {
				List<Map<String, Object>> rows = table.get(i);
				List<Map<String, Object>> appRow = append.get(i);
				// Counting starts past the columns taken by rowspanning cells from earlier rows,
				// and appRow already holds this row's stub cells, so data cells follow them.
				int counter = rowspans[i];
				for (Map<String, Object> element : rows) {
					if (counter > end) {
						break;
					}
					final int colspan = getColspan(element);

					// Cells starting left of the piece, stub cells included, are skipped unless
					// they reach into it; then a copy keeps only the covered part, e.g. counter 2
					// with colspan 4 in piece 4..5 gives colspan 2.
					if (counter < start) {
						if (colspan > 1 && counter + colspan > start) {
							Map<String, Object> cloned = cloneHastable(element);
							int newcolspan = counter + colspan - start;
							if (newcolspan > (end - start + 1)) {
								newcolspan = end - start + 1;
							}
							cloned.put("colspan", newcolspan);
							appRow.add(cloned);

						}
						counter = incrementCounter(element, counter);
						continue;
					} else {
						// A cell running past the right edge is copied with colspan end - counter
						// + 1, e.g. counter 5, colspan 3, end 5 gives 1.
						if (colspan > 1 && counter + colspan > end) {
							Map<String, Object> cloned = cloneHastable(element);
							cloned.put("colspan", end - counter + 1);
							counter = incrementCounter(element, counter);
							element = cloned;
						} else {
							counter = incrementCounter(element, counter);
						}
					}
					if (counter < start) {
						continue;
					}
					appRow.add(element);
				}
			}
		}
		return tables;
	}

	/**
	 * Shallow copy, so a trimmed colspan changes only this piece's cell and not the source map
	 * that other pieces still read.
	 */
	private Map<String, Object> cloneHastable(Map<String, Object> element) {
		Map<String, Object> cloned = new HashMap<String, Object>();
		cloned.putAll(element);
		return cloned;
	}

	private List<List<Map<String, Object>>>[] createTables(int[] boundaries) {
		final List<List<Map<String, Object>>>[] tables = new ArrayList[boundaries.length];
		for (int i = 0; i < tables.length; i++) {
			tables[i] = new ArrayList<List<Map<String, Object>>>();
		}
		return tables;
	}

	/**
	 * Creates one row list per source row in every piece and puts in it the cells whose position
	 * falls in the stub range. rowspans[i] counts the cells in earlier rows whose rowspan covers
	 * row i; it is filled only on the first piece's pass and in row order, so each row's value is
	 * complete before that row is walked, and later passes reuse it.
	 */
	private int[] addStubToAllTables(final int[] stubBound, List<List<Map<String, Object>>>[] tables,
			List<List<Map<String, Object>>> table) {
		final int stubStart = stubBound[0];
		final int stubEnd = stubBound[1];
		final int[] rowspans = new int[table.size()];
		for (int g = 0; g < tables.length; g++) {
			List<List<Map<String, Object>>> append = tables[g];

			for (int i = 0; i < table.size(); i++) {
				List<Map<String, Object>> list = table.get(i);

				List<Map<String, Object>> row = new ArrayList<Map<String, Object>>();
				int counter = rowspans[i];
				append.add(row);
				for (Map<String, Object> element : list) {
					if (counter >= stubEnd) {
						break;
					}
					if (counter >= stubStart && counter < stubEnd) {
						row.add(element);
					}
					if (g == 0) {
						final int rowspan = getRowspan(element);
						if (rowspan > 1) {
							// add rowspan;
							for (int a = i + 1; a < i + rowspan; a++) {
								rowspans[a]++;
							}
						}
					}
					counter = incrementCounter(element, counter);
				}
			}
		}
		return rowspans;
	}

	/**
	 * The stub range always starts at 0 and ends at the widest per-row span sum of headlabel,
	 * stublabel and stub cells; a stublabel with colspan 2 beside matrix cells gives {0, 2}.
	 */
	private int[] calculateStubBoundaries(List<List<Map<String, Object>>> table) {
		final int[] stubs = { 0, 0 };
		int boundary = 0;
		for (List<Map<String, Object>> list : table) {
			int counter = 0;
			for (Map<String, Object> someTable : list) {
				if (someTable.containsKey(TYPE)) {
					final String type = (String) someTable.get(TYPE);
					if ("headlabel".equals(type) || "stublabel".equals(type) || "stub".equals(type)) {
						counter = incrementCounter(someTable, counter);
					}
				}
			}
			boundary = Math.max(boundary, counter);
		}
		stubs[1] = boundary;
		return stubs;
	}

	private void addColspan(Map<String, Object> element, StringBuilder content) {
		final int colspan = getColspan(element);
		if (colspan > 1) {
			content.append(" colspan=\"");
			content.append(Integer.toString(colspan));
			content.append("\"");
		}
	}

	private void addRowSpan(Map<String, Object> element, StringBuilder content) {
		final int rowspan = getRowspan(element);
		if (rowspan > 1) {
			content.append(" rowspan=\"");
			content.append(Integer.toString(rowspan));
			content.append("\"");
		}
	}

	private void addLabel(Map<String, Object> element, StringBuilder content) {
		String cellnote = (String) element.get("super");
		if (cellnote == null) {
			cellnote = "";
		}
		final String superString;
		if ("".equals(cellnote)) {
			superString = "";
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("<sup>");
			builder.append(cellnote);
			builder.append("</sup>");
			superString = builder.toString();
		}

		// The unescaped label wins over label and is escaped here. A blank or "&nbsp;" label
		// leaves the cell empty, but a note still shows as superscript.
		String label = (String) element.get("labelUnEsc");
		if (label == null) {
			label = (String) element.get("label");
		}
		if (label != null && !isStringEmpty(label) && !"&nbsp;".equals(label)) {
			content.append(HTMLUtils.escapeHtml(label));
		}
		content.append(superString);
	}

	/**
	 * @return boundaries for tables 0 - last index of first columns for table. 1 - last index of first columns for second table...
	 */
	private int[] calculateBoundaries(final int[] columnSize, final int[] stubBound) {
		List<Integer> stored = new ArrayList<Integer>();
		int stubSize = 0;
		int startDataColumn = stubBound[1];

		// Stub width counts at the start of every piece, since each piece repeats the stub
		// columns.
		for (int i = 0; i < startDataColumn; i++) {
			stubSize += (int) (columnSize[i] * MULTIPLIER) + MULTIPLIER_OFFSET;
		}

		int size = stubSize;
		for (int i = startDataColumn; i < columnSize.length; i++) {
			final int columnWidth = (int) (columnSize[i] * MULTIPLIER) + MULTIPLIER_OFFSET;
			size += columnWidth;
			// A split happens only once the piece holds a data column, so a column wider than the
			// limit on its own still forms a piece; i-- re-adds the overflowing column to the new
			// piece. With a 100pt stub and 200pt columns at 1..5, the totals 300, 500 and 700 are
			// followed by 900, which breaks after column 3, and the tail gives {3, 5}.
			if (size > LIMIT && size - columnWidth > stubSize) {
				stored.add(i - 1);
				i--;
				size = stubSize;
			}
		}
		// The last column always closes the final piece.
		stored.add(columnSize.length - 1);
		if (stored.isEmpty()) {
			return new int[] { columnSize.length };
		}

		int[] breaks = new int[stored.size()];
		for (int i = 0; i < breaks.length; i++) {
			breaks[i] = stored.get(i);
		}
		return breaks;
	}

	/**
	 * Estimates each column's width in characters from single-column cells with non-blank labels;
	 * other cells only advance the position.
	 */
	private int[] getColumnSizes(final List<List<Map<String, Object>>> table, final int numberOfColumns) {
		final int[] columnSize = new int[numberOfColumns];
		for (List<Map<String, Object>> list : table) {
			int counter = 0;
			for (Map<String, Object> element : list) {
				String label = (String) element.get("label");
				if (label == null) {
					label = (String) element.get("labelUnEsc");
				}
				final int colspan = getColspan(element);

				int offset = 0;
				final String type = (String) element.get(TYPE);

				// For stub and matrix cells the index is shifted right by the column count minus
				// the row's cell count, but only while counter plus that offset stays within the
				// row's cell count.
				if ("stub".equals(type) || MATRIX.equals(type)) {
					offset = numberOfColumns - list.size();
				}
				if (label != null && !isStringEmpty(label) && colspan == 1) {
					final int longest = label.trim().length();
					for (int index = counter; index <= counter + colspan - 1; index++) {
						if ((counter + offset <= list.size())) {
							index = index + offset;
						}
						// Above 20 characters, a space or hyphen among the first 20 caps the width
						// at 20; otherwise the width runs to the first space or hyphen, or covers
						// the whole label. "Total number of households" gives 20, a 24-character
						// unbroken label gives 24.
						if (longest > 20) {
							int colWidth = 0;
							// is there a space or a hypen after 20 character? let him wrap
							if (containsWhitespace(label.trim().substring(0, 20))) {
								columnSize[index] = Math.max(columnSize[index], 20);
							}
							else {
								final int firstWhitespace = getFirstWhitespace(label.trim());
								
								if (firstWhitespace == -1){
									colWidth = longest;
								} else {
									colWidth = firstWhitespace;
								}
								columnSize[index] = Math.max(columnSize[index], colWidth);
							}
						} else {
							columnSize[index] = Math.max(columnSize[index], longest);
						}
					}
				}
				counter = incrementCounter(element, counter);
			}
		}
		return columnSize;
	}

	private boolean containsWhitespace(String string) {

		return string.indexOf(' ') > -1 || string.indexOf('-') > -1;
	}

	/**
	 * Index of the earlier of the first space and the first hyphen, or -1 when neither occurs;
	 * "ab-c d" gives 2.
	 */
	private int getFirstWhitespace(String string) {
		boolean containsWhitespace = containsWhitespace(string);
		if (!containsWhitespace) {
			return -1;
		}
		int dashIndex = string.indexOf('-');
		int whiteSpaceIndex = string.indexOf(' ');
		final int firstIndex;
		if (whiteSpaceIndex == -1 || (dashIndex > -1 && dashIndex < whiteSpaceIndex)){
			firstIndex = dashIndex;
		} else {
			firstIndex = whiteSpaceIndex;
		}
		return firstIndex;
	}

	/**
	 * Accepts colspan as a String or an Integer; an absent key or any other type gives 1, and a
	 * non-numeric string throws NumberFormatException.
	 */
	private int getColspan(Map<String, Object> element) {
		int colspan = 1;
		Object someObject = element.get("colspan");
		if (someObject != null) {
			if (someObject instanceof String){
				colspan = Integer.parseInt((String) someObject);
			}
			else if (someObject instanceof Integer) {
				colspan = ((Integer) someObject).intValue();
			}
		}
		return colspan;
	}

	/**
	 * Widest row by summed colspans; cells rowspanning from rows above are not added.
	 */
	private int getNumberOfCoulmns(List<List<Map<String, Object>>> table) {
		// Returns 0 for a table with no rows.
		int columns = 0;
		for (List<Map<String, Object>> list : table) {
			int counter = 0;
			for (Map<String, Object> element : list) {
				counter = incrementCounter(element, counter);
			}
			columns = Math.max(columns, counter);
		}
		return columns;
	}

	/**
	 * Moves a column position past the cell, counting a colspan of 0 or below as 1.
	 */
	private int incrementCounter(Map<String, Object> element, int counterValue) {
		final int colspan = getColspan(element);
		int counter = counterValue;
		if (colspan > 1) {
			counter = counter + colspan;
		} else {
			counter++;
		}
		return counter;
	}

	/**
	 * In effect, matrix and sum cells align right, header and headerlast cells centre, and all
	 * other types get no align attribute.
	 */
	private void addAlignment(Map<String, Object> element, StringBuilder content) {
		if (element.containsKey(TYPE)) {
			final String type = (String) element.get(TYPE);
			if (MATRIX.equals(type) || "sum".equals(type)) {
				content.append(" align=\"right\"");
			} else if (MATRIX.equals(type) || "header".equals(type)) {
				content.append(" align=\"center\"");
			} else if (MATRIX.equals(type) || "headerlast".equals(type)) {
				content.append(" align=\"center\"");
			}
		}
	}

	private void addBackGroundColor(Map<String, Object> element, StringBuilder content) {
		final String type = (String) element.get(TYPE);

		content.append(" background-color=\"");
		if (MATRIX.equals(type)) {
			content.append(BACKGROUND_WHITE);
			content.append("\"");
		} else if ("sum".equals(type) || "headlabel".equals(type) || "header".equals(type) || "headerlast".equals(type)
				|| "stublabel".equals(type) || "stub".equals(type) || "stub border".equals(type) || "empty".equals(type)
				|| "emptystub".equals(type) || "sign1".equals(type) || "sign2".equals(type) || "sign3".equals(type)
				|| "regressionlabel".equals(type) || "tablehead".equals(type)) {
			content.append(BACKGROUND_GREY);
			content.append("\"");
		} else {
			// skip all other
			LOG.warn("The type not added: " + type);
			// lastIndexOf(" ") finds the space before background-color, so this removes the
			// unfinished attribute; a null type also ends up here.
			content.delete(content.lastIndexOf(" "), content.length());
		}
	}

	private void addBorder(StringBuilder content) {
		content.append(" border=\"0.5pt solid #d8d8d8\"");
	}

	/**
	 * Same parsing rules as getColspan.
	 */
	private int getRowspan(Map<String, Object> element) {
		int rowspan = 1;
		Object someObject = element.get("rowspan");
		if (someObject != null) {
			if (someObject instanceof String){
				rowspan = Integer.parseInt((String) someObject);
			}
			else if (someObject instanceof Integer) {
				rowspan = ((Integer) someObject).intValue();
			}
		}
		return rowspan;
	}

	/**
	 * True for an empty string or one made only of Character.isWhitespace characters.
	 */
	private boolean isStringEmpty(String string) {
		char[] chars = new char[string.length()];
		boolean isEmpty = true;
		string.getChars(0, string.length(), chars, 0);
		for (char c : chars) {
			if (!Character.isWhitespace(c)) {
				isEmpty = false;
				break;
			}
		}
		return isEmpty;
	}

}
