/*
 * Drives an LR parse for table-algebra expressions on the java_cup runtime: the inherited parse
 * loop reads the packed production, action and reduce tables through the three accessors and hands
 * each reduction to a separate action object. The action object is built in init_actions and
 * receives the tabulate variable in user_init, which the runtime calls after init_actions at the
 * start of parsing, so setVariable has to be called before parsing begins.
 */
package telnebex.client.app.explorer.data.table_algebra;

import java.util.Stack;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

import telnebex.client.app.explorer.data.TabulateVariable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableAlgebraParser extends lr_parser {


	/** Default constructor. */
	public TableAlgebraParser() {}

	/** Constructor which sets the default scanner. */
	public TableAlgebraParser(Scanner s) {
		super(s);
	}

	/** Production table. */
	protected static final short _production_table[][] =
			unpackFromStrings(new String[] {
					""
	});
	public short[][] production_table() {
		return _production_table;
	}

	/** Access to action table. */
	protected static final short[][] _action_table =
			unpackFromStrings(new String[] {
					""
	});
	public short[][] action_table() {
		return _action_table;
	}

	/** <code>reduce_goto</code> table. */
	protected static final short[][] _reduce_table =
			unpackFromStrings(new String[] {
					""
	});
	public short[][] reduce_table() {
		return _reduce_table;
	}

	/** Instance of action encapsulation class. */
	protected CUP$TableAlgebraParser$actions action_obj;

	/** Action encapsulation object initializer. */
	protected void init_actions() {
		// Replaces any earlier action object; do_action dereferences this field, so it must run
		// before any reduction.
		action_obj = new CUP$TableAlgebraParser$actions(this);
	}

	public Symbol do_action(
			int                 act_num,
			lr_parser        parser,
			Stack            stack,
			int                 top)
	throws Exception
	{
		// Passes the reduction number and the parser's symbol stack straight through; the action
		// object builds and returns the resulting symbol.
		return action_obj.CUP$TableAlgebraParser$do_action(act_num, parser, stack, top);
	}


	/** Indicates start state. */
	public int start_state() { return 0; }
	/** Indicates start production. */
	public int start_production() { return 1; }

	/** <code>EOF</code> Symbol index. */
	public int EOF_sym() { return 0; }

	/** <code>error</code> Symbol index. */
	public int error_sym() { return 1; }



	private static Log logger = LogFactory.getLog(TableAlgebraParser.class);


	private TabulateVariable var;



	public void user_init() throws java.lang.Exception {
		// Hands over whatever setVariable stored, which is still null if it was never called.
		action_obj.setVariable(var);
	}

	public void setVariable(TabulateVariable var) {
		this.var = var;
	}

}
