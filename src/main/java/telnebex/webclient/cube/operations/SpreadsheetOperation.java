/*
 * Writes the table as a spreadsheet to the response during construction. A StopExecutionException
 * is logged as a warning and swallowed, while a WebException reaches the caller.
 */
package telnebex.webclient.cube.operations;

import telnebex.client.app.explorer.data.TabulateData;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.exception.analysis.StopExecutionException;
import telnebex.webclient.legacy.Spreadsheet;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.log4j.Logger;

public class SpreadsheetOperation extends CommonCubeOperation {
	private static final Logger LOG = Logger.getLogger(SpreadsheetOperation.class);
	
	public SpreadsheetOperation(Parameters parameters, TabulateData data) throws WebException {
		      this.data = data;
		      this.parameters = parameters;
		      doSpreadsheet();
	}
	
	private void doSpreadsheet() throws WebException {
		Spreadsheet sheet = new Spreadsheet();
        try {
            sheet.generateSpreadsheet(this.parameters.getRequest(), this.parameters.getResponse(), this.data, getIndicatorTitle());
        }catch (StopExecutionException see){
			LOG.warn("Got expected stop execution exception from spreadsheet.");
        } catch (WebException we) {
			throw we;
		}
	}
}
