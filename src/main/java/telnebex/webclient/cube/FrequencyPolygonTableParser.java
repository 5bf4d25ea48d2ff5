/*
 * Builds a two-column HTML table of summary statistics for one measure of frequency polygon data.
 * The constructor creates the number formats, then fills the table once; getTable and getTableInfo
 * only return what it built. Each row is a list of cell maps with "label", "type" and, in the
 * header, "code" keys. The TableParser hooks report no row or column variables and no suppression.
 */
package telnebex.webclient.cube;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.FrequencyPolygonData;
import telnebex.client.app.explorer.data.MeasureStatistic;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.table.TableInfo;
import telnebex.webclient.table.TabulateTableInfo;
import telnebex.webclient.utils.HTMLUtils;

public class FrequencyPolygonTableParser extends TableParser {
	
	DecimalFormat form;
	DecimalFormat no_decimal;
	private FrequencyPolygonData polygonData;
	private TabulateTableInfo tableinfo;	
	private List<List> table;
	
	/**
	 * @param polygonData
	 * @param request
	 */
	public FrequencyPolygonTableParser(FrequencyPolygonData polygonData, HttpServletRequest request) {
		super(request);
		this.polygonData = polygonData;
		this.request = request;
		// Must run before createFrequencyPolygonData, which formats every statistic with form or
		// no_decimal; reversing the calls would hit null formats.
		createDecimalFormats();
		createFrequencyPolygonData();
	}

	/**
	 * @see telnebex.webclient.cube.TableParser#getTable()
	 */
	@Override
	public List getTable() {
		return this.table;
	}

	/**
	 * @see telnebex.webclient.cube.TableParser#getTableInfo()
	 */
	@Override
	public TableInfo getTableInfo() {
		return this.tableinfo;
	}
	
	private void createDecimalFormats() {
		form = HTMLUtils.getDecimalFormat(this.locale, "#,##0.00");
		no_decimal = HTMLUtils.getDecimalFormat(this.locale, "#,##0");
	}
	
	private void createFrequencyPolygonData() {
		
		// Only the first measure statistic is shown, even if the data holds more.
		MeasureStatistic measure = polygonData.getBoxWhiskData().getMeasureStatistic(0);
		
		// Labels line up with stats by index. The last label, standard error of mean, is used only
		// when stats has 16 slots; with 15 the loop never reaches it.
		String[] labels = new String[] {
			i18n.getString("poly_mead"), i18n.getString("poly_mean"), i18n.getString("poly_min"),
			i18n.getString("poly_max"), i18n.getString("poly_sd"), i18n.getString("poly_sum"),
			i18n.getString("poly_N"), i18n.getString("poly_ci95min"), i18n.getString("poly_ci95max"),
			i18n.getString("poly_ci99min"), i18n.getString("poly_ci99max"), i18n.getString("poly_bwlow"),
			i18n.getString("poly_firstQ"), i18n.getString("poly_thirdQ"), i18n.getString("poly_bwHigh"),
			polygonData.isHasPlausibleValues() ? i18n.getString("measure_se_pv__of_mean") : i18n.getString("measure_se_of_mean")
		};
		
		// The table info gets no matrix, because this table is built from statistics rather than a
		// tabulated matrix.
		tableinfo = new TabulateTableInfo(null, request);
		table = new ArrayList<List>();
		
		// The sixteenth slot exists only when a standard error of mean is available.
		String[] stats = new String[polygonData.hasSEofMeanJRR() ? 16 : 15];
		
		stats[0] = form.format(measure.getMedian());
		stats[1] = form.format(measure.getMean());
		stats[2] = form.format(measure.getMin());
		stats[3] = form.format(measure.getMax());
		stats[4] = form.format(measure.getStdDev());
		stats[5] = form.format(measure.getSum());
			// Unweighted counts show no decimals and weighted ones show two, e.g. an N of 120
			// becomes "120" or "120.00", with grouping per the request locale.
			if(polygonData.getIsWeighted())
				stats[6] = form.format(measure.getN());
			else
				stats[6] = no_decimal.format(measure.getN());
		stats[7] = form.format(measure.getConf95min());
		stats[8] = form.format(measure.getConf95max());
		stats[9] = form.format(measure.getConf99min());
		stats[10] = form.format(measure.getConf99max());
		stats[11] = form.format(measure.getBox_w_low());
		stats[12] = form.format(measure.getQuart_1());
		stats[13] = form.format(measure.getQuart_3());
		stats[14] = form.format(measure.getBox_w_high());
		if(polygonData.hasSEofMeanJRR())
			stats[15] = form.format(measure.getSEofMean());
		
		// 	headline
		
		List<Map> row = new ArrayList<Map>(2);
		
		// Header row: the variable label beside an empty cell, both marked with the code
		// "droptoheader".
		Map<String, String> cell = new Hashtable<String, String>();
		cell.put("label", polygonData.getVarLabel());
		cell.put("type", "headlabel");
		cell.put("code", "droptoheader");
		row.add(cell);
		
		cell = new Hashtable<String, String>();
		// A non-breaking space keeps the empty HTML cell from collapsing.
		cell.put("label", "&nbsp;");
		cell.put("type", "empty");
		cell.put("code", "droptoheader");
		row.add(cell);
		
		table.add(row);
		
		// values
		
		for(int i = 0;i < stats.length;i++) {
			// label
			
			row = new ArrayList<Map>(2);
			
			// Each statistic row is a "stub" label cell followed by a "matrix" value cell.
			cell = new Hashtable<String, String>();
			cell.put("label", labels[i]);
			cell.put("type", "stub");
			row.add(cell);
			
			// value
			
			cell = new Hashtable<String, String>();
			cell.put("label", stats[i]);
			cell.put("type", "matrix");
			row.add(cell);
			
			table.add(row);
		}
	}

	/* (non-Javadoc)
	 * @see telnebex.webclient.cube.TableParser#getLastColumnVariable()
	 */
	@Override
	protected TabulateVariable getLastColumnVariable() {
		// Null because this table has no tabulate variables on either axis.
		return null;
	}

	/* (non-Javadoc)
	 * @see telnebex.webclient.cube.TableParser#getLastRowVariable()
	 */
	@Override
	protected TabulateVariable getLastRowVariable() {
		return null;
	}

	/* (non-Javadoc)
	 * @see telnebex.webclient.cube.TableParser#isRowSuppressed(int)
	 */
	@Override
	protected boolean isRowSuppressed(int i) {
		// No row or column of the statistics table is ever suppressed.
		return false;
	}

	/* (non-Javadoc)
	 * @see telnebex.webclient.cube.TableParser#isColumnSuppressed(int)
	 */
	@Override
	protected boolean isColumnSuppressed(int i) {
		return false;
	}
}
