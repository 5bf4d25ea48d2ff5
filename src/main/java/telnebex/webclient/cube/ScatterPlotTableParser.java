/*
 * Supplies table metadata for a scatter plot page, choosing between correlation and regression
 * layouts from the request's regMod parameter. It builds no table rows, and its sorting hooks
 * report no last variables and no suppression.
 */
package telnebex.webclient.cube;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.ScatterPlotData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.table.CorrelationTableInfo;
import telnebex.webclient.table.RegressionTableInfo;
import telnebex.webclient.table.TableInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScatterPlotTableParser extends TableParser {
	private Log log = LogFactory.getLog(getClass());
	
	
	public ScatterPlotTableParser(ScatterPlotData scatterPlotData, HttpServletRequest request) {
		super(request);
	}

	@Override
	public TableInfo getTableInfo() {
		// Only the exact value "corr", which is also the default when regMod is absent, yields
		// CorrelationTableInfo; any other value, e.g. regMod=reg, yields RegressionTableInfo.
		if(getRegMode().equals("corr")) return new CorrelationTableInfo(request);
		else return new RegressionTableInfo(request);
	}

	private String getRegMode() {
		return request.getParameter("regMod")!=null? request.getParameter("regMod") : "corr" ;
	}

	@Override
	public List getTable() {
		return null;
	}

	@Override
	protected TabulateVariable getLastColumnVariable() {
		return null;
	}

	@Override
	protected TabulateVariable getLastRowVariable() {
		return null;
	}

	@Override
	protected boolean isRowSuppressed(int index) {
		return false;
	}

	@Override
	protected boolean isColumnSuppressed(int index) {
		return false;
	}
	

}
