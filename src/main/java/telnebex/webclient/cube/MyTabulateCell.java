package telnebex.webclient.cube;

import telnebex.client.app.explorer.data.EmptyCellException;
import telnebex.client.app.explorer.data.TabulateCell;

/**
 * Extension of TabulateCell that allows for programmatic control of whether a cell is missing or
 * has a non-numeric value. A cell can be either 'missing' or an implicitly non-numeric 'code'
 */
class MyTabulateCell extends TabulateCell
{
	/**
	 * A cell is in one of three states: missing, code-only, or numeric. Only a numeric cell yields
	 * a value.
	 */
	private boolean missing = false;
	private double number;
	private boolean weighted;
	private boolean frequency;
	private String code;
	private boolean hasCode = false;

	/**
	 * Construct a missing cell
	 * 
	 * @param missing
	 */
	public MyTabulateCell(boolean missing)
	{
		// The number stays 0.0, but getCurrentValue() still throws when missing is true.
		this.missing = missing;
	}

	/**
	 * Constructor when you only have the number, but need to set the frequency or weighted flags
	 * 
	 * @param number
	 * @param weighted
	 * @param frequency
	 */
	public MyTabulateCell(double number, boolean weighted, boolean frequency)
	{
		this.number = number;
		this.weighted = weighted;
		this.frequency = frequency;
	}

	/**
	 * Normal constructor includes null value codes
	 * 
	 * @param number
	 * @param weighted
	 * @param frequency
	 * @param codes
	 */
	public MyTabulateCell(double number, boolean weighted, boolean frequency, String[] codes)
	{
		super(codes);
		this.number = number;
		this.weighted = weighted;
		this.frequency = frequency;
	}

	/**
	 * Constructor to call when the cell only has a code
	 * 
	 * @param code
	 */
	public MyTabulateCell(String code)
	{
		// Code-only cells are neither weighted nor frequency cells and never yield a number.
		this.code = code;
		this.hasCode = true;
	}

	/**
	 * 
	 * @return true if this cell has a code i.e. non-numeric value
	 */
	public boolean isCode()
	{
		return this.hasCode;
	}

	/**
	 * @see telnebex.client.app.explorer.data.TabulateCell#isWeighted()
	 */
	public boolean isWeighted()
	{
		return weighted;
	}

	/**
	 * @see telnebex.client.app.explorer.data.TabulateCell#isFrequency()
	 */
	public boolean isFrequency()
	{
		return frequency;
	}

	/**
	 * @see telnebex.client.app.explorer.data.TabulateCell#getCode()
	 */
	public String getCode()
	{
		return this.code;
	}

	/**
	 * Returns the number, or throws EmptyCellException if the cell is missing or has a code.
	 * 
	 * @see telnebex.client.app.explorer.data.TabulateCell#getCurrentValue()
	 */
	@Override
	public double getCurrentValue() throws EmptyCellException
	{
		// Callers must handle EmptyCellException for both missing and code-only cells, rather than
		// reading 0.0.
		if(missing || isCode()) throw new EmptyCellException();
		return number;
	}
}
