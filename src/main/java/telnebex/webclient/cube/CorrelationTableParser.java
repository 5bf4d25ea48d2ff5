/*
 * Builds a correlation matrix from CorrData as a list of rows, each a list of cell maps with keys
 * such as label, type, colspan, rowspan, significance and tooltip, for later rendering. The
 * constructor creates the number formats and then builds the whole table at once, so getTable only
 * hands back the finished result. Each variable gets a correlation row and, when the
 * request-derived CorrelationTableInfo flags allow, a significance row and a count row under a
 * label that spans them. addClassName sets styling and asterisks on each cell, and getToolTip
 * builds its hover text.
 */
package telnebex.webclient.cube;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.CorrData;
import telnebex.client.app.explorer.data.CorrValue;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.client.app.explorer.data.Variable;
import telnebex.webclient.table.CorrelationTableInfo;
import telnebex.webclient.table.TableInfo;

public class CorrelationTableParser extends TableParser {
	
	private CorrData data;
	/**
	 * Outer list holds rows in display order; the header row comes first, then the stacked rows
	 * for each variable.
	 */
	private List<List<Map<String, Object>>> table;
	
	private DecimalFormat significance;
	private DecimalFormat correlation;
	private DecimalFormat weigtedCount;

	public CorrelationTableParser(CorrData data, HttpServletRequest request) {
		super(request);
		this.data = data;
		this.request = request;
		
		significance = getSignificanceDecimalFormat();
		correlation = getCorrelationDecimalFormat();
		weigtedCount = getWeightedCountDecimalFormat();
		
		// Must run after the formats are assigned, because createTable uses them through the
		// fields.
		createTable();
	}
	
	public DecimalFormat getSignificanceDecimalFormat() {
		// Four fixed decimals, so 0.00349 shows as 0.0035.
		return getDecimalFormatByPattern("#,##0.0000");
	}
	
	public DecimalFormat getSignificanceTooltipDecimalFormat() {
		// Four to nine decimals, so a small value such as 0.000012345 keeps all its digits in the
		// tooltip.
		return getDecimalFormatByPattern("#,##0.0000#####");
	}
	
	public DecimalFormat getCorrelationDecimalFormat() {
		return getDecimalFormatByPattern("#,##0.000");
	}
	
	public DecimalFormat getWeightedCountDecimalFormat() {
		return getDecimalFormatByPattern("#,##0.0");
	}

	/**
	 * Create the table
	 */
	private void createTable() {
		// Init
		table = new ArrayList<List<Map<String,Object>>>();
		
		Variable variables[] = data.getVariables();
		// Counts the stacked rows per variable: one for correlation plus one each for significance
		// and count, so 3 when both flags are on.
		int rowspan = 1;
		
		CorrelationTableInfo info = (CorrelationTableInfo)getTableInfo();
		if(info != null) {
			if(info.getIsSignOn()) {
				rowspan++;
			}
			if(info.getIsCasesOn()) {
				rowspan++;
			}
		}

		// Column headers
		List<Map<String, Object>> row = new ArrayList<Map<String,Object>>();
		Map<String, Object> empty = new HashMap<String, Object>();
		empty.put("label", "");
		empty.put("type", "emptystub");
		// The extra row-head column means the corner cell must span two columns, covering the
		// variable label and the row-head label.
		if(rowspan > 1) {
			empty.put("colspan", "2");
		}
		row.add(empty);
		
		// data analysis a.k.a one variable
		int variableOffset = variables.length > 1 ? 1 : 0;
		
		// With more than one variable, the columns drop the last variable and the body rows drop
		// the first, so variables v0..v3 give columns v0..v2 and rows v1..v3. With a single
		// variable, that variable is both the only row and the only column.
		for(int i=0; i<variables.length - variableOffset; i++) {
			Variable variable = variables[i];
			Map<String, Object> stub = getLabel(variable, "stub");
			row.add(stub);
		}
		table.add(row);
		
		// Actual data
		for(int i=variableOffset; i<variables.length; i++) {
			// Content
			row = new ArrayList<Map<String,Object>>();
			Variable varX = variables[i];
			Map<String, Object> label = getLabel(varX, "stub");			
			row.add(label);
			
			// Correlation row
			if(rowspan > 1) {
				// The variable label spans all stacked rows, so the significance and count rows
				// start directly with their own row head.
				label.put("type", "stub border");
				label.put("rowspan", Integer.toString(rowspan));
				Map<String, Object> rowHead = new HashMap<String, Object>();
				rowHead.put("type", "stub");
				rowHead.put("label", i18n.getString("correlation_correlation"));
				row.add(rowHead);
			}
			
			boolean alreadyCorrelated = false;
			// The first variable paired with itself supplies the styling for every "-" placeholder
			// cell.
			CorrValue emptyValue = data.getValue(variables[0].getCode(), variables[0].getCode());
			for (int j=0; j<variables.length - variableOffset; j++) {
				Variable varY = variables[j];
				Map<String, Object> cell = new HashMap<String, Object>();
				CorrValue value = data.getValue(varX.getCode(), varY.getCode());
				// Once a missing value is met, every later cell in the same row becomes "-", even
				// where a value exists.
				if(value == null || alreadyCorrelated) {
					addClassName(emptyValue, cell, false, true);
					cell.put("label", "-");
					alreadyCorrelated = true;
				} else {
					addClassName(value, cell, false, true);					
					cell.put("label", value != null ? correlation.format(value.getValue()) : "-");
				}
				// Uses the real value rather than the placeholder, so a "-" cell still gets a
				// tooltip when its value exists, and an empty one when it is null.
				cell.put("tooltip", getToolTip(value, data.getIsWeighted()));
				row.add(cell);
			}
			table.add(row);
			
			// Significance row
			if(info.getIsSignOn()) {			
				boolean alreadySignificated = false;
				row = new ArrayList<Map<String,Object>>();
				Map<String, Object> rowHead = new HashMap<String, Object>();
				// Only the last stacked row gets the border, so this row is bordered only when no
				// count row follows.
				rowHead.put("type", info.getIsCasesOn() ? "stub" : "stub border");
				rowHead.put("label", i18n.getString("correlation_significance"));
				row.add(rowHead);
				
				for (int j=0; j<variables.length - variableOffset; j++) {
					Variable varY = variables[j];
					Map<String, Object> cell = new HashMap<String, Object>();
					CorrValue value = data.getValue(varX.getCode(), varY.getCode());
					
					if(value == null || alreadySignificated) {
						addClassName(emptyValue, cell, !info.getIsCasesOn(), false);
						cell.put("label", "-");
						alreadySignificated = true;
					} else {
						addClassName(value, cell, !info.getIsCasesOn(), false);						
						cell.put("label", value != null ? significance.format(value.getSignificance()) : "-");
					}
					cell.put("tooltip", getToolTip(value, data.getIsWeighted()));
					row.add(cell);
				}
				table.add(row);
			}
			
			// Count row
			if(info.getIsCasesOn()) {
				boolean alreadyNumbered = false;
				row = new ArrayList<Map<String,Object>>();
				Map<String, Object> rowHead = new HashMap<String, Object>();
				// The count row is always the last stacked row, so its head is always bordered.
				rowHead.put("type", "stub border");
				rowHead.put("label", i18n.getString("correlation_count"));
				row.add(rowHead);
				
				for (int j=0; j<variables.length - variableOffset; j++) {
					Variable varY = variables[j];
					Map<String, Object> cell = new HashMap<String, Object>();
					CorrValue value = data.getValue(varX.getCode(), varY.getCode());
					String N = null;
					if(value == null || alreadyNumbered) {
						addClassName(emptyValue, cell, true, false);
						cell.put("label", "-");
						alreadyNumbered = true;
					} else {
						addClassName(value, cell, true, false);
						// An unweighted count is truncated to an int, so 12.0 shows as 12, while a
						// weighted 1234.56 shows as 1,234.6.
						if(!data.getIsWeighted()) {
							N = Integer.toString((int)value.getWeightedN());
						} else {
							N = weigtedCount.format(value.getWeightedN());
						}
						cell.put("label", N != null ? N : "-");
					}
					cell.put("tooltip", getToolTip(value, data.getIsWeighted()));
					row.add(cell);
				}
				table.add(row);
			}
			
		}
	}
	
	/**
	 * Add correct styles and interpret significance values
	 * to a cell 
	 *  
	 * @param value A correlation value
	 * @param cell The target cell
	 * @param addBorder Should border be added
	 * @param addAsterisk Should asterisks be added
	 */
	private void addClassName(CorrValue value, Map<String, Object> cell, boolean addBorder, boolean addAsterisk) {
		// The border class keeps a trailing space, and type gets this same value in every branch;
		// only the significance key differs.
		String border = "";
		if(addBorder) {
			border = "border ";
		}
		if(value == null) {
			cell.put("type", border);
		} else {
			double significance = value.getSignificance();
			// For example, 0.003 gets "**", 0.03 gets "*" and 0.2 gets nothing. A NaN fails both
			// tests and falls through with no asterisk.
			if(significance < 0.01) {								
				if(addAsterisk) {
					cell.put("significance", "**");
				}
				cell.put("type", border);
			} else if(significance < 0.05) {				
				if(addAsterisk) {
					cell.put("significance", "*");
				}
				cell.put("type", border);
			} else {
				cell.put("type", border);
			}
		}		
	}
	
	/**
	 * Make a tooltip
	 * 
	 * @param value A correlation value
	 * @param weighted Whether the count is weighted
	 * @return the tooltip text, empty if there is no value
	 */
	private String getToolTip(CorrValue value, boolean weighted) {
		if(value == null) {
			return "";
		}
		
		StringBuffer tooltip = new StringBuffer();
		tooltip.append(i18n.getString("correlation_count"));
		tooltip.append(": ");
		// Weighted counts are not formatted here, so 12.5 appears as 12.5 and not through the
		// weighted-count pattern.
		if(!weighted) {
			tooltip.append(Integer.toString((int)value.getWeightedN()));
		} else {
			tooltip.append(Double.toString(value.getWeightedN()));
		}
		
		// A NaN significance leaves the tooltip with just the count part.
		if(!Double.isNaN(value.getSignificance())) {
			String s = value != null ? getSignificanceTooltipDecimalFormat().format(value.getSignificance()) : "-";
			tooltip.append(" ");
			tooltip.append(i18n.getString("correlation_significance"));
			tooltip.append(": ");
			tooltip.append(s);
		}
		
		return tooltip.toString();
	}
	
	/**
	 * Get the label, or the name if there is no label, for the given variable
	 * @param variable The variable
	 * @param type The cell type
	 * @return a cell holding type and label
	 */
	private Map<String, Object> getLabel(Variable variable, String type) {
		Map<String, Object> label = new HashMap<String, Object>();
		String text = variable.getLabel();
		// Falls back to the name when there is no label, so a header cell always gets text unless
		// both are null.
		if(text == null) {
			text = variable.getName();
		}
		label.put("type", type);		
		label.put("label", text);		
		return label;
	}
	
	@Override
	public TableInfo getTableInfo() {
		// Builds a fresh info from the request on each call, so the flags reflect the current
		// request.
		return new CorrelationTableInfo(request);
	}

	@Override
	public List<List<Map<String, Object>>> getTable() {
		return table;
	}
	
	/**
	 * The matrix has no tabulate variables and never suppresses a row or column, so these hooks
	 * return null or false.
	 */
	@Override
	protected TabulateVariable getLastColumnVariable() {
		return null;
	}
	@Override
	protected TabulateVariable getLastRowVariable() {
		return null;
	}
	
	@Override
	protected boolean isRowSuppressed(int i) {	
		return false;
	}
	
	@Override
	protected boolean isColumnSuppressed(int i) {
		return false;
	}
}
