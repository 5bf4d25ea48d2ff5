package telnebex.webclient.table;

import telnebex.client.app.explorer.data.TabulateCell;

/**
 * Base class of the generators that build an HTMLTable from analysis data.
 */
public abstract class HTMLGenerator {

	/**
	 * The table being built.
	 */
	protected HTMLTable t;

	/**
	 * The names of the variables shown in the table.
	 */
	protected String[] vars;

	/**
	 * Rounds to one decimal, like the table cells do.
	 */
	protected double round(double value) {
		return TabulateCell.round(value);
	}
}
