/*
 * Builds a two-operand formula from request parameters, where each operand is either a stored
 * variable or a typed number, as the "first" and "second" parameters decide. getFormula first
 * checks that the chosen variable operands resolve and that "execute" is "true". It then turns the
 * inherited scheme plus the operand kinds into a calculation scheme and hands it, the parsed
 * constant and the getVariables list to createFormula. Variables are looked up in the Protocol
 * database on each getter call, so one request can trigger several lookups.
 */
package telnebex.webclient.velocity.compute.views;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.Protocol;
import telnebex.api.faster.Variable;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.exception.analysis.StopExecutionException;
import telnebex.webclient.utils.HTMLUtils;

public class TwoVariableView extends Views {

	public TwoVariableView(final HttpServletRequest request, final String type) {
		super(request, type);
	}

	/**
	 * Returns null, not an error, when operands are incomplete or execution was not requested. The
	 * constant comes from firstNum for schemes 3, 6 and 10 (number first) and from secondNum for
	 * 2, 5 and 9 (number second). Schemes 4, 7, 11, 12 and -1 pass 0.0 and an empty string.
	 */
	public String getFormula() throws WebException {
		if (!canBeExecuted()) {
			return null;
		}
		if (!getIfExecuteIsRequested()) {
			return null;
		}
		int currentScheme = getCurrentScheme();
		double constant = 0.0;
		String constString = "";
		try {
			if (currentScheme == 3 || currentScheme == 6
			    || currentScheme == 10) {
				constant = Double.parseDouble(getFirstNum());
				constString = getFirstNum();
			} else if (currentScheme == 2 || currentScheme == 5
			           || currentScheme == 9) {
				constant = Double.parseDouble(getSecondNum());
				constString = getSecondNum();
			}
			return createFormula(currentScheme, constant, constString);
		} catch (NumberFormatException e) {
			// A constant that Double.parseDouble rejects, such as "abc", stores the translated
			// compute_nan text in errormessage and aborts with StopExecutionException; callers
			// read the text through getErrorMessage.
			errormessage = translation.getString("compute_nan");
			throw new StopExecutionException("");
		}
	}

	/**
	 * Holds only operands that are marked as variables and were found in the database, first
	 * before second, so it has zero, one or two entries.
	 */
	public List getVariables() {
		List list = new Vector();
		if (getFirstIsVar()) {
			if (getFirstVariable() != null) {
				list.add(getFirstVariable());
			}
		}
		if (getSecondIsVar()) {
			if (getSecondVariable() != null) {
				list.add(getSecondVariable());
			}
		}

		return list;
	}

	public boolean canBeExecuted() {
		// if first and second are variables, it can only be executed of the
		// user has chosen both
		if (getFirstIsVar() && getSecondIsVar()) {
			if (getFirstVariable() != null && getSecondVariable() != null) {
				return true;
			}
			// if only second is a variable it can be executed if the user has
			// chosen one variable
		} else if (!getFirstIsVar() && getSecondIsVar()) {
			if (getSecondVariable() != null) {
				return true;
			}
			// if only first is a variable it can be executed if the user has
			// chosen one variable
		} else if (getFirstIsVar() && !getSecondIsVar()) {
			if (getFirstVariable() != null) {
				return true;
			}
		}
		// Also reached when both operands are numbers, so a form with two numbers never executes.
		return false;
	}

	/**
	 * A missing "first" parameter counts as a variable; only the exact value "isNum" makes the
	 * operand a number.
	 */
	public boolean getFirstIsVar() {
		return request.getParameter("first") == null ? true : !(request
		                                                            .getParameter("first")
		                                                            .equals("isNum"));
	}

	/**
	 * Same rule as getFirstIsVar, applied to "second".
	 */
	public boolean getSecondIsVar() {
		return request.getParameter("second") == null ? true : !(request
		                                                             .getParameter("second")
		                                                             .equals("isNum"));
	}

	/**
	 * Falls back to "0" when firstNum is absent, so a missing constant parses as 0.0 instead of
	 * failing.
	 */
	public String getFirstNum() {
		return request.getParameter("firstNum") != null ? request
		                                                  .getParameter("firstNum") : Integer
		                                                                                  .toString(0);
	}

	/**
	 * Same fallback as getFirstNum, for secondNum.
	 */
	public String getSecondNum() {
		return request.getParameter("secondNum") != null ? request
		                                                   .getParameter("secondNum") : Integer
		                                                                                   .toString(0);
	}

	/**
	 * Any failure inside the try, including a ClassCastException when the stored object is not a
	 * Variable, prints the stack trace and yields null, as a missing firstVar does.
	 */
	public Variable getFirstVariable() {
		if (request.getParameter("firstVar") != null) {
			try {
				Variable variable = (Variable) Protocol.getDB().retrieve(
				    request.getParameter("firstVar"));
				return variable;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Same lookup as getFirstVariable, keyed by secondVar.
	 */
	public Variable getSecondVariable() {
		if (request.getParameter("secondVar") != null) {
			try {
				Variable variable = (Variable) Protocol.getDB().retrieve(
				    request.getParameter("secondVar"));
				return variable;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * a convenient method to get all the hidden form variables for a subtract
	 * operation
	 */

	public List getSubtractForm() {
		List form = new Vector();
		// catching all parameters in the request, except the ones belonging to
		// this operation's own form
		for (Enumeration enumeration = request.getParameterNames(); enumeration
		        .hasMoreElements();) {
			String parameter = (String) enumeration.nextElement();

			// Skips this operation's own inputs and control parameters so they are not echoed
			// back; firstVar and secondVar are kept.
			if (parameter.equals("remove") || parameter.equals("_cancelled")
			    || parameter.equals("_opID") || parameter.equals("numValue")
			    || parameter.equals("label") || parameter.equals("first")
			    || parameter.equals("firstNum") || parameter.equals("second")
			    || parameter.equals("secondNum") || parameter.equals("store")
			    || parameter.equals("varname")) {
				continue;
			}

			String[] values = request.getParameterValues(parameter);
			// Each value of a multi-valued parameter becomes its own entry with name and value
			// HTML-escaped, e.g. a=1&a=2 yields two entries named a.
			for (int i = 0; i < values.length; i++) {
				Hashtable table = new Hashtable();
				table.put("name", HTMLUtils.escapeHtml(parameter));
				String key = HTMLUtils.escapeHtml(values[i]);
				table.put("value", key);
				form.add(table);
			}
		}
		return form;
	}

	/**
	 * Both operands variables adds 2 to the scheme (2→4, 5→7, 9→11), number first adds 1 (2→3,
	 * 5→6, 9→10), and number second keeps it; 12 stays 12. Any other scheme, or two numbers, gives
	 * -1.
	 */
	private int getCurrentScheme() {
		int doWhat = -1;
		if (getFirstIsVar() && getSecondIsVar()) {
			// sub ??
			if (scheme == 2) {
				doWhat = 4;
			} else // div ??
			if (scheme == 5) {
				doWhat = 7;
			} else // pc ??
			if (scheme == 9) {
				doWhat = 11;
			} else if (scheme == 12) {
				doWhat = 12;
			}
		} else // no variable to the first
		if (!getFirstIsVar() && getSecondIsVar()) {
			// sub ??
			if (scheme == 2) {
				doWhat = 3;
			} else // div ??
			if (scheme == 5) {
				doWhat = 6;
			} else // pc ??
			if (scheme == 9) {
				doWhat = 10;
			} else if (scheme == 12) {
				doWhat = 12;
			}
		} else // no variable in second variable field
		if (getFirstIsVar() && !getSecondIsVar()) {
			// sub ??
			if (scheme == 2) {
				doWhat = 2;
			} else // div ??
			if (scheme == 5) {
				doWhat = 5;
			} else // pc ??
			if (scheme == 9) {
				doWhat = 9;
			} else if (scheme == 12) {
				doWhat = 12;
			}
		}
		return doWhat;
	}

}
