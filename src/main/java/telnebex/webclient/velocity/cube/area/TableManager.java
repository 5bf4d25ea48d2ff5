/*
 * Turns a Matrix into rows of cells for an HTML template, each cell a map with "label" and "type".
 * The first row holds an empty corner followed by the first variable's category labels. Then comes
 * one row for each statistic available for each measure, formatted with that measure's decimals.
 * Building changes the matrix's selected measure and field, and reset leaves them on the first
 * measure and SUM.
 */
package telnebex.webclient.velocity.cube.area;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.ContentType;
import telnebex.client.app.explorer.data.EmptyCellException;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TabulateCell;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.cube.TableParser;
import telnebex.webclient.table.TableInfo;
import telnebex.webclient.utils.HTMLUtils;

public class TableManager extends TableParser{

	private final Matrix table;
	private final ResourceBundle translation;
	private final List<List<Map<String, Object>>> htmlTable;
	
	/**
	 * Values stored under the "type" key: row label, empty corner, header cell and value cell.
	 */
	final String ROW = "stub";
	final String EMPTY = "empty";
	final String HEAD = "headerlast";
	final String MATRIX = "matrix";
	
	public TableManager(Matrix table, ResourceBundle translation, HttpServletRequest request){
		super(request);
		this.table = table;
		this.translation = translation;
		this.htmlTable = new ArrayList<List<Map<String, Object>>>();
		generateTable();
	}

	private void generateTable() {
		addCategories();
		addMeasures();
		reset();
	}

	private void reset() {
		table.setSelectedMeasure(0);
		table.setSelectedMeasureField(ContentType.SUM);
		table.setCellsNeedsSorting(true);
	}

	/**
	 * The measure is selected before its rows are built because buildMeasureRow reads the cells of
	 * the selected measure. Statistics always come in the order sum, mean, count, min, max,
	 * standard deviation, median.
	 */
	private void addMeasures() {
		List<MeasureVariable> measures = table.getMeasureList();
		for(int i=0; i<measures.size(); i++){
			MeasureVariable variable = measures.get(i);
			table.setSelectedMeasure(i);
			if(variable.getHasSum())
				buildMeasureRow(variable, ContentType.SUM, "meas.sum");
			if(variable.getHasAvg())
				buildMeasureRow(variable, ContentType.MEAN, "meas.avg");
			if(variable.getHasCount())
				buildMeasureRow(variable, ContentType.N, "meas.count");
			if(variable.getHasMin())
				buildMeasureRow(variable, ContentType.MIN, "meas.min");
			if(variable.getHasMax())
				buildMeasureRow(variable, ContentType.MAX, "meas.max");
			if(variable.getHasStdDev())
				buildMeasureRow(variable, ContentType.STD_DEV, "meas.stdev");
			if(variable.getHasMedian())
				buildMeasureRow(variable, ContentType.MEDIAN, "meas.median");
		}
	}

	/**
	 * The field is set before the cells are read, so each row shows that one statistic.
	 */
	private void buildMeasureRow(MeasureVariable variable, int measureField, String key) {
		List<Map<String, Object>> row = new ArrayList<Map<String, Object>>();
		table.setSelectedMeasureField(measureField);
		addElementToRow(buildString(variable, key), ROW, row);
		addCellsToRow(row);
		htmlTable.add(row);
	}

	/**
	 * Label L with translated text T gives "L ( T ) ".
	 */
	private String buildString(MeasureVariable variable, String type) {
		StringBuilder builder = new StringBuilder(variable.getLabel());
		builder.append(" ( ");
		builder.append(translation.getString(type));
		builder.append(" ) ");
		return builder.toString();
	}
	
	private void addCellsToRow(List<Map<String, Object>> row){
		table.setCellsNeedsSorting(true);
		List<TabulateCell> cells = table.getCells();
		for (TabulateCell cell : cells) {
			String label = null;
			try {
				// A cell with no value is shown as "-".
				label = getDecimalFormat().format(cell.getCurrentValue());
			} catch (EmptyCellException e) {
				label = "-";
			}
			addElementToRow(label, MATRIX, row);
		}
	}

	private void addCategories() {
		List<Map<String, Object>> row = new ArrayList<Map<String, Object>>();
		addElementToRow("", EMPTY, row);
		Category[] categories = table.getVariable(0).getCategories();
		for(Category category: categories)
			addElementToRow(category.getLabel(), HEAD, row);
		htmlTable.add(row);
	}


	private void addElementToRow(String label, String type, List<Map<String, Object>> row){
		Map<String, Object> element = new HashMap<String, Object>();
		element.put("label", label);
		element.put("type", type);
		row.add(element);
	}

	@Override
	public TableInfo getTableInfo() {
		return new AreaTableInfo(request);
	}
	
	@Override
	public List<List<Map<String, Object>>> getTable() {
		return htmlTable;
	}
	
	/**
	 * Decimals come from the selected measure; any exception while reading them falls back to 2.
	 */
	private DecimalFormat getDecimalFormat() {
		int number = 0;
		try{
			number = ((MeasureVariable) table.getMeasureList().get(table.getSelectedMeasure())).getDecimals();
		}
		catch(Exception e){
			number = 2;
		}
		return createDecimalFormat(number);
	}
	
	/**
	 * 0 decimals give "#,##0", 2 give "#,##0.00", and the locale is taken from the translation
	 * bundle.
	 */
	private DecimalFormat createDecimalFormat(int number) {
		StringBuilder builder = new StringBuilder("#,##0");
		for(int i=0; i<number; i++){
			if(i==0) builder.append('.');
			builder.append('0');
		}
		return HTMLUtils.getDecimalFormat(translation.getLocale(), builder.toString());
	}

	protected TabulateVariable getLastColumnVariable() {
		return table.getVariable(table.getBoundary2()-1);
	}

	protected TabulateVariable getLastRowVariable() {
		return table.getVariable(table.getBoundary()-1);
	}

	protected boolean isRowSuppressed(int i) {
		return table.isRowSuppressed(i);
	}

	protected boolean isColumnSuppressed(int i) {
		return table.isColumnSuppressed(i);
	}
}
