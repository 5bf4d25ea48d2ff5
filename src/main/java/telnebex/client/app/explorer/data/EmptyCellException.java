package telnebex.client.app.explorer.data;

/**
 * Indicates that a requested value was not available 
 * within a DataCube
 * 
 */
public class EmptyCellException extends Exception {
	private String measure, cell;
	
	public EmptyCellException(String measure, String cell) {
		this.measure = measure;
		this.cell = cell;
	}
	
	/**
	 * Both fields stay null, so getMessage prints "null" for the measure and the cell.
	 */
	public EmptyCellException() {
	}
	
	public String getMessage() {
		return "No value exists for measure " + measure + " in cell " + cell;
	}
}
