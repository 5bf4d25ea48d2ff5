/*
 * Turns one RegressionData result into nested lists of string-keyed maps for a template to render:
 * each inner list is a row, and each map is a cell with at least a "label" text and a "type". The
 * constructor sets up three number formats and then builds every row at once, so the getters only
 * return lists that are already filled. createTopTable fills the coefficient block, which is a
 * header row plus one row per predictor. generateBottomTable fills the summary block of
 * label/value pairs, and both builders also append their rows, in that order, to the combined
 * table. The sorting hooks from TableParser answer null or false, so no category or suppression
 * remapping applies.
 */
package telnebex.webclient.cube;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.Predictor;
import telnebex.client.app.explorer.data.RegressionData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.table.RegressionTableInfo;
import telnebex.webclient.table.TableInfo;

/**
 * Creates a list of maps for easy velocity access
 * 
 * In addition to those created in TableParser, a RegressionTableParser
 * has the following label(properties). DecimalFormat is used in sue.
 * top:
 * 		empty;
 * 		tablehead -- for top row (b, seb, ...),
 * 					 and the predictors'(variables) label(label)
 *                   and code(code)
 * 		matrix -- number valued
 * 
 * bottom:
 * 		regressionlabel,
 * 		matrix -- number formatted
 * 
 * @see TableParser
 */

public class RegressionTableParser extends TableParser{
	/**
	 * Source of every value; it is read only while the constructor builds the tables.
	 */
	private RegressionData data;
	
	/**
	 * Combined view: the top rows, then one empty spacer row, then the bottom rows.
	 */
	List<List<Map<String, Object>>> table;
	/**
	 * Coefficient block: the header row first, then one row per predictor in the order
	 * getPredictors returns them.
	 */
	List<List<Map<String, Object>>> top;
	/**
	 * Summary block of two-cell rows, each a regressionlabel cell followed by a matrix cell.
	 */
	List<List<Map<String, Object>>> bottom;
	
	/**
	 * Two decimals with grouping, used for the intercept, the valid count, the F value and all
	 * predictor numbers except SigT.
	 */
	DecimalFormat form;
	/**
	 * Three decimals, used for multiple R, R squared and adjusted R squared.
	 */
	DecimalFormat form3;
	/**
	 * Four decimals, used for the significance values SigT and Fsign.
	 */
	DecimalFormat form4;
	
	public RegressionTableParser(RegressionData data, HttpServletRequest request) {
		super(request);
		this.data=data;
		this.request=request;
		// The formats must exist before generateRegressionTable runs, because every numeric cell
		// is formatted while its row is built; i18n, used for the labels, is already set by the
		// superclass constructor.
		setDecimalFormat();
		generateRegressionTable();
	}
	
	private void setDecimalFormat() {
		// "#,##0.00" keeps at least one integer digit and exactly two decimals, e.g. 1234.5
		// becomes 1,234.50 and 0.5 becomes 0.50, where comma and period are the grouping and
		// decimal symbols.
		form=getDecimalFormatByPattern("#,##0.00");		
		form3=getDecimalFormatByPattern("#,##0.000");		
		form4=getDecimalFormatByPattern("#,##0.0000");		
	}
	/**
	 * The same list instance is returned on each call, so changes a caller makes show up in later
	 * calls.
	 */
	public List<List<Map<String, Object>>> getTable() {
		return table;
	}

	/**
	 * Holds only the coefficient rows without the spacer; these are the same row objects that were
	 * added to table.
	 */
	public List<List<Map<String, Object>>> getTopTable() {
		return top;
	}
	
	public List<List<Map<String, Object>>> getBottomTable() {
		return bottom;
	}
	
	/**
	 * table must be created first because both builders append to it; building the top first puts
	 * the coefficient rows ahead of the spacer and summary rows.
	 */
	private void generateRegressionTable() {
		table=new ArrayList<List<Map<String,Object>>>();
		createTopTable();
		generateBottomTable();		
	}
	
	/**
	 * Appends a spacer row to table, then builds the summary rows in fixed order (intercept,
	 * valid, multiple R, R squared, adjusted R squared, F value, F significance) and appends them
	 * as well.
	 */
	private void generateBottomTable() {
		//The first blank line
		List<Map<String, Object>> snip=new ArrayList<Map<String,Object>>();		
		// The empty row goes only into table and not into bottom, so getBottomTable starts
		// directly with the intercept row.
		table.add(snip);
			
		//the bottom table (constant, F-value, F-sig,..)
		bottom=new ArrayList<List<Map<String, Object>>>();
			
		List<Map<String, Object>> inter=new ArrayList<Map<String,Object>>();
		Map<String, Object> inters=new HashMap<String, Object>();
		inters.put(LABEL, i18n.getString("reg_Int"));
		inters.put("type", REGRESSION_LABEL);
		inter.add(inters);
		Map<String, Object> intnum=new HashMap<String, Object>();
		intnum.put(LABEL, form.format(new Double(data.getIntercept())));
		intnum.put("type", MATRIX);
		inter.add(intnum);
		bottom.add(inter);
			
		List<Map<String, Object>> Ns=new ArrayList<Map<String,Object>>();
		Map<String, Object> N=new HashMap<String, Object>();
		N.put(LABEL, i18n.getString("reg_Val"));
		N.put("type", REGRESSION_LABEL);
		Ns.add(N);
		Map<String, Object> Nnum=new HashMap<String, Object>();
		// The valid count is also given two decimals, so 150 valid cases show as 150.00.
		Nnum.put(LABEL, form.format(new Double(data.getValid())));
		Nnum.put("type", MATRIX);
		Ns.add(Nnum);
		bottom.add(Ns);
			
		List<Map<String, Object>> multips=new ArrayList<Map<String,Object>>();
		Map<String, Object> multi=new HashMap<String, Object>();
		multi.put(LABEL, i18n.getString("reg_MULR"));
		multi.put("type", REGRESSION_LABEL);
		multips.add(multi);
		Map<String, Object> multnum=new HashMap<String, Object>();
		multnum.put(LABEL, form3.format(new Double(data.getMultipleR())));
		multnum.put("type", MATRIX);
		multips.add(multnum);
		bottom.add(multips);
			
		List<Map<String, Object>> multiSqrt=new ArrayList<Map<String,Object>>();
		Map<String, Object> sqrt=new HashMap<String, Object>();
		sqrt.put(LABEL, i18n.getString("reg_MULRSQ"));
		sqrt.put("type", REGRESSION_LABEL);
		multiSqrt.add(sqrt);
		Map<String, Object> sqrtnum=new HashMap<String, Object>();
		sqrtnum.put(LABEL, form3.format(new Double(data.getMultipleRSq())));
		sqrtnum.put("type", MATRIX);
		multiSqrt.add(sqrtnum);
		bottom.add(multiSqrt);
			
		List<Map<String, Object>> adjSqrt=new ArrayList<Map<String,Object>>();
		Map<String, Object> asqrt=new HashMap<String, Object>();
		asqrt.put(LABEL, i18n.getString("reg_ADJRSQ"));
		asqrt.put("type", REGRESSION_LABEL);
		adjSqrt.add(asqrt);
		Map<String, Object> asqrtnum=new HashMap<String, Object>();
		asqrtnum.put(LABEL, form3.format(new Double(data.getAdjRSq())));
		asqrtnum.put("type", MATRIX);
		adjSqrt.add(asqrtnum);
		bottom.add(adjSqrt);
			
		List<Map<String, Object>> fvalue=new ArrayList<Map<String,Object>>();
		Map<String, Object> fvalues=new HashMap<String, Object>();
		fvalues.put(LABEL, i18n.getString("reg_FVAL"));
		fvalues.put("type", REGRESSION_LABEL);
		fvalue.add(fvalues);
		Map<String, Object> fvaluesnum=new HashMap<String, Object>();
		fvaluesnum.put(LABEL, form.format(new Double(data.getFvalue())));
		fvaluesnum.put("type", MATRIX);
		fvalue.add(fvaluesnum);
		bottom.add(fvalue);
			
		List<Map<String, Object>> fsign=new ArrayList<Map<String,Object>>();
		Map<String, Object> fsigns=new HashMap<String, Object>();
		fsigns.put(LABEL, i18n.getString("reg_FSIG"));
		fsigns.put("type", REGRESSION_LABEL);
		fsign.add(fsigns);
		Map<String, Object> fsignsnum=new HashMap<String, Object>();
		// With four decimals, a significance of 0.00004 shows as 0.0000.
		fsignsnum.put(LABEL, form4.format(new Double(data.getFsign())));
		fsignsnum.put("type", MATRIX);
		fsign.add(fsignsnum);
		bottom.add(fsign);
		table.addAll(bottom);		
	}
	
	/**
	 * Builds the header row and one row per predictor, stores them in top, and appends them to
	 * table.
	 */
	private void createTopTable() {
		//the top table (predictor,variable ...etc.)
		top=new ArrayList<List<Map<String,Object>>>();
		List<Map<String, Object>> topped=new ArrayList<Map<String,Object>>();
		// The corner cell has an empty label and type "empty", which gives the header row seven
		// cells that line up with each predictor row's label cell plus six numbers.
		Map<String, Object> empty=new HashMap<String, Object>();
		empty.put(LABEL, "");
		empty.put("type", "empty");
		topped.add(empty);
		Map<String, Object> regB=new HashMap<String, Object>();
		regB.put(LABEL, i18n.getString("reg_B"));
		regB.put("type", "tablehead");
		topped.add(regB);
		Map<String, Object> regSeb=new HashMap<String, Object>();
		regSeb.put(LABEL, i18n.getString("reg_SEB"));
		regSeb.put("type", "tablehead");
		topped.add(regSeb);
		Map<String, Object> beta=new HashMap<String, Object>();
		beta.put(LABEL, i18n.getString("reg_Beta"));
		beta.put("type", "tablehead");
		topped.add(beta);
		Map<String, Object> regT=new HashMap<String, Object>();
		regT.put(LABEL, i18n.getString("reg_T"));
		regT.put("type", "tablehead");
		topped.add(regT);
		Map<String, Object> sig=new HashMap<String, Object>();
		sig.put(LABEL, i18n.getString("reg_Sig"));
		sig.put("type", "tablehead");
		topped.add(sig);
		Map<String, Object> tol=new HashMap<String, Object>();
		tol.put(LABEL, i18n.getString("reg_Tol"));
		tol.put("type", "tablehead");
		topped.add(tol);
		top.add(topped);	
		
		// If getPredictors returns an empty array, top holds only the header row.
		Predictor[] preds=data.getPredictors();
		for (Predictor pred : preds ) {
			List<Map<String, Object>> row=new ArrayList<Map<String,Object>>();
			Map<String, Object> label=new HashMap<String, Object>();
			label.put(LABEL, pred.getLabel());
			label.put("type", "tablehead");
			String code = pred.getCode();
			// Only the first cell of a predictor row carries the extra code key, next to its
			// label.
			label.put("code", code);
			row.add(label);
			Map<String, Object> two=new HashMap<String, Object>();
			two.put(LABEL, form.format(new Double(pred.getB())));
			two.put("type", MATRIX);
			row.add(two);
			Map<String, Object> three=new HashMap<String, Object>();
			three.put(LABEL, form.format(new Double(pred.getSEb())));
			three.put("type", MATRIX);
			row.add(three);
			Map<String, Object> four=new HashMap<String, Object>();
			four.put(LABEL, form.format(new Double(pred.getBeta())));
			four.put("type", MATRIX);
			row.add(four);
			Map<String, Object> five=new HashMap<String, Object>();
			five.put(LABEL, form.format(new Double(pred.getT())));
			five.put("type", MATRIX);
			row.add(five);
			Map<String, Object> six=new HashMap<String, Object>();
			// SigT gets four decimals; the other five numbers in the row get two.
			six.put(LABEL, form4.format(new Double(pred.getSigT())));
			six.put("type", MATRIX);
			row.add(six);
			Map<String, Object> seven=new HashMap<String, Object>();
			seven.put(LABEL, form.format(new Double(pred.getTolerance())));
			seven.put("type", MATRIX);
			row.add(seven);
			
			top.add(row);
		}
		table.addAll(top);		
	}

	@Override
	public TableInfo getTableInfo() {
		// A new RegressionTableInfo is built from the request on each call.
		return new RegressionTableInfo(request);
	}

	/**
	 * Returning null here means readSortParameters keeps the raw sort index and skips remapping by
	 * category and suppression.
	 */
	@Override
	protected TabulateVariable getLastColumnVariable() {
		return null;
	}
	
	/**
	 * As on the column side, a null last row variable makes readSortParameters keep the requested
	 * row index unchanged.
	 */
	@Override
	protected TabulateVariable getLastRowVariable() {
		return null;
	}

	/**
	 * Reports no row as suppressed; readSortParameters asks only after it gets a non-null last row
	 * variable, which this class never returns.
	 */
	@Override
	protected boolean isRowSuppressed(int index) {
		return false;
	}

	/**
	 * Reports no column as suppressed, for the same reason as the row case.
	 */
	@Override
	protected boolean isColumnSuppressed(int index) {
		return false;
	}
}
