package telnebex.webclient.velocity.compute;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.faster.Variable;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.exception.WebException;

/**
 * This class provides constants for different possible formulas used when
 * creating new variables, plus a method for constructing the formula from
 * 1) A list of existing Variables
 * 2) A constant
 * 3) A string representation of the constant, which is needed in order
 * to avoid rounding errors
 */
public class Formula {

	// Constants which define formula types
	public static final int ADD     = 0;
	public static final int MULTIPLY= 1;
	
	// One variable and a constant
	public static final int VAR_MINUS_CONST      = 2;
	public static final int CONST_MINUS_VAR      = 3;
	// Two variables subtracted
	public static final int VAR_MINUS_VAR        = 4;
	// One variable and a constant
	public static final int VAR_DIV_CONST        = 5;
	public static final int CONST_DIV_VAR        = 6;
	// Two variables divided
	public static final int VAR_DIV_VAR          = 7;
	// AVERAGE of several variables
	public static final int AVERAGE              = 8;

	// VAR is made to a relative percentage of a CONST
	public static final int VAR_PCT_CONST        = 9;

	// CONST is made to a relative percentage of a VAR
	public static final int CONST_PCT_VAR        = 10;

	// VAR1 is made to a relative percentage of VAR2
	public static final int VAR_PCT_VAR          = 11;

	// PERCENTAGE_GROWTH_RATE
	public static final int PCT_GROWTH           = 12;

	/**
	 * No branch below builds this type, so createFormula returns an empty string for it.
	 */
	public static final int RECODE           = 20;

	/**
	 * Creates formulas depending on a formula type.
	 * If there is a difference between the values of the real parameter value
	 * and the String representation of this parameter value, you should set
	 * the "constString" parameter in this list. This will ensure that the formula
	 * becomes absolutely accurate.
	 * 
	 * @param type The type of formula you want to create
	 * @param variables The list of variables to use in conjunction with this formula
	 * @param constant The constant that might be required of the formula
	 * @param request The parameters from the GUI
	 * @param constString The String representation of the constant set in the "constant" parameter
	 * @return The constructed formula
	 */
	public String createFormula(int type, List variables, double constant,
                                final HttpServletRequest request,
                                final String constString) throws WebException {
		String varName;
		
		StringBuffer formula = new StringBuffer();

		// Variables are joined with the operator. A variable with a datafile is written as
		// name.datafileID, otherwise as its bare name. Without datafiles, age and income with ADD
		// and constant 5 give "age + income + 5".
		if(type == Formula.ADD || type == Formula.MULTIPLY)  {
			for(int i=0; i<variables.size(); i++) {
				if(i>0) {
					if(type == Formula.ADD)
                        formula.append(" + ");
                    else if(type == Formula.MULTIPLY) {
                        formula.append(" * ");
                    }
				}

				Variable variable = (Variable)variables.get(i);
				varName = variable.getName();
				formula.append(varName);
				if (variable.getDatafile() != null) {
					formula.append(".");
					formula.append(variable.getDatafile().getDdiDatafileID());
				}
			}
			
			if(type == Formula.MULTIPLY) {
				// The identity constant is left out, so multiplying by 1 or adding 0 writes
				// nothing. The test uses the double, while the written value comes from
				// constString and so keeps its exact digits.
				if(constant != 1) {
					formula.append(" * ");
					formula.append(constString);
				}
			}
			else if(constant != 0) {
                if (type == Formula.ADD) {
					// The sign comes from the double and the magnitude from constString, so -2.5
					// gives " - 2.5" rather than " + -2.5".
					if(constant >= 0)
                        formula.append(" + ");
                    else
                        formula.append(" - ");

					formula.append(getAbsoluteValue(constString));
				}
            }
		}
		else if(type == Formula.AVERAGE) {
			// VAR_1+VAR_2+...+VAR_N / N 

            // In order to make this calculation always correct, we need to add parentheses to
            // the expression, as such: "(var1 + var2) / 2"

            formula.append("( ");
			// The sum is parenthesised so the division applies to all of it: age and income give
			// "( age + income)/2", with the divisor taken from the list size.
			for(int i=0; i<variables.size(); i++) {
				if(i>0)
                    formula.append(" + ");

				Variable variable = (Variable)variables.get(i);
				varName = variable.getName();
				formula.append(varName);
				if (variable.getDatafile() != null) {
					formula.append(".");
					formula.append(variable.getDatafile().getDdiDatafileID());
				}
			}
			formula.append(")");

			formula.append("/");
			
			formula.append(variables.size());
		}
		else if(type == Formula.VAR_MINUS_VAR) {
			// VAR_1 - VAR_2
            if (variables.size() < 2) throw new IllegalStateException("Not enough variables");
            Variable variable = (Variable)variables.get(0);
			varName = variable.getName();
			formula.append(varName);
			if (variable.getDatafile() != null) {
				formula.append(".");
				formula.append(variable.getDatafile().getDdiDatafileID());
			}
			formula.append(" - ");

			variable = (Variable)variables.get(1);
			varName = variable.getName();
			formula.append(varName);
			if (variable.getDatafile() != null) {
				formula.append(".");
				formula.append(variable.getDatafile().getDdiDatafileID());
			}

		}
		else if(type == Formula.VAR_MINUS_CONST) {
			// VAR - CONST
            if (variables.size() < 1) throw new IllegalStateException("Not enough variables");
            Variable variable = (Variable)variables.get(0);
			varName = variable.getName();
			formula.append(varName);
			if (variable.getDatafile() != null) {
				formula.append(".");
				formula.append(variable.getDatafile().getDdiDatafileID());
			}
			// A negative constant flips the operator, so constant -3 gives "age + 3".
			if(constant >= 0)
                formula.append(" - ");
            else
                formula.append(" + ");

			formula.append(getAbsoluteValue(constString));
		}
		else if(type == Formula.CONST_MINUS_VAR) {
			// CONST - VAR
            if (variables.size() < 1) throw new IllegalStateException("Not enough variables");
            // A negative constant is written as a subtraction from zero, so -3 gives "0 - 3 -
            // age", which evaluates as (-3) - age.
            if(constant < 0) {
                formula.append("0 - ");
            }

			formula.append(getAbsoluteValue(constString));

			formula.append(" - ");
			Variable variable = (Variable)variables.get(0);
			varName = variable.getName();
			formula.append(varName);
			if (variable.getDatafile() != null) {
				formula.append(".");
				formula.append(variable.getDatafile().getDdiDatafileID());
			}
		}
		else if(type == Formula.VAR_DIV_VAR) {
			// VAR_1 / VAR_2
            if (variables.size() < 2) throw new IllegalStateException("Not enough variables");
            Variable variable = (Variable)variables.get(0);
			varName = variable.getName();
			formula.append(varName);
			if (variable.getDatafile() != null) {
				formula.append(".");
				formula.append(variable.getDatafile().getDdiDatafileID());
			}
			formula.append(" / ");

			variable = (Variable) variables.get(1);
			varName = variable.getName();
			formula.append(varName);
			if (variable.getDatafile() != null) {
				formula.append(".");
				formula.append(variable.getDatafile().getDdiDatafileID());
			}
		}		
		else if(type == Formula.CONST_DIV_VAR) {
			// CONST / VAR
            if (variables.size() < 1) throw new IllegalStateException("Not enough variables");

			// constString is written as is, sign included.
			formula.append(constString);
			
			formula.append(" / ");
			Variable variable = (Variable)variables.get(0);
			varName = variable.getName();
			formula.append(varName);
			if (variable.getDatafile() != null) {
				formula.append(".");
				formula.append(variable.getDatafile().getDdiDatafileID());
			}
		}
		else if(type == Formula.VAR_DIV_CONST) {
			// VAR / CONST
            if (variables.size() < 1) throw new IllegalStateException("Not enough variables");

            Variable variable = (Variable)variables.get(0);
			varName = variable.getName();
			formula.append(varName);
			if (variable.getDatafile() != null) {
				formula.append(".");
				formula.append(variable.getDatafile().getDdiDatafileID());
			}
			formula.append(" / ");
			// The test is on the double, so any text that parses to zero, such as "0.0", is
			// rejected with the translated compute_divide_by_zero message.
			if(constant == 0) {
				throw new WebException(WebviewTranslation.getTranslation().getString("compute_divide_by_zero"));
			}
			else {
				formula.append(constString);
			}
		}	
		else if(type == Formula.VAR_PCT_VAR) {
			// VAR1 is made to a relative percentage of VAR2
            if (variables.size() < 2) throw new IllegalStateException("Not enough variables");
            // Age and income give " ( age * 100 ) / income".
            formula.append(" ( ");
			Variable variable = (Variable)variables.get(0);
			varName = variable.getName();
			formula.append(varName);
			if (variable.getDatafile() != null) {
				formula.append(".");
				formula.append(variable.getDatafile().getDdiDatafileID());
			}
			formula.append(" * 100 )");
			formula.append(" / ");

			variable = (Variable)variables.get(1);
			varName = variable.getName();
			formula.append(varName);
			if (variable.getDatafile() != null) {
				formula.append(".");
				formula.append(variable.getDatafile().getDdiDatafileID());
			}
		}		
		else if(type == Formula.CONST_PCT_VAR) {
			// CONST is made to a relative percentage of VAR

            if (variables.size() < 1) throw new IllegalStateException("Not enough variables");
            formula.append(" ( ");
            formula.append(constString);
			formula.append(" * 100 )");
			formula.append(" / ");
			
			Variable variable = (Variable)variables.get(0);
			varName = variable.getName();
			formula.append(varName);
			if (variable.getDatafile() != null) {
				formula.append(".");
				formula.append(variable.getDatafile().getDdiDatafileID());
			}
		}		
		else if(type == Formula.VAR_PCT_CONST) {
			// VAR is made to a relative percentage of CONST

            if (variables.size() < 1) throw new IllegalStateException("Not enough variables");
            // Age with constant 50 gives " ( age * 100 ) / 50".
            formula.append(" ( ");
			Variable variable = (Variable)variables.get(0);
			varName = variable.getName();
			formula.append(varName);
			if (variable.getDatafile() != null) {
				formula.append(".");
				formula.append(variable.getDatafile().getDdiDatafileID());
			}
			formula.append(" * 100 )");
			formula.append(" / ");
			if(constant == 0) {
				throw new WebException(WebviewTranslation.getTranslation().getString("compute_divide_by_zero"));
			}
            formula.append(constString);
		}		
		else if(type == Formula.PCT_GROWTH) {
			// PERCENTAGE_GROWTH_RATE: ( ( VAR1 - VAR2 ) * 100 ) / VAR2

            if (variables.size() < 2) throw new IllegalStateException("Not enough variables");
            // The second variable appears twice, as subtrahend and divisor: a and b give " ( ( a -
            // b ) * 100 ) / b".
            formula.append(" (");
			formula.append(" (");
			Variable variable = (Variable)variables.get(0);
			varName = variable.getName();
			formula.append(varName);
			if (variable.getDatafile() != null) {
				formula.append(".");
				formula.append(variable.getDatafile().getDdiDatafileID());
			}
			formula.append(" - ");
			variable = (Variable)variables.get(1);
			varName = variable.getName();
			formula.append(varName);
			if (variable.getDatafile() != null) {
				formula.append(".");
				formula.append(variable.getDatafile().getDdiDatafileID());
			}
			formula.append(" )");
			formula.append(" * 100 )");
			formula.append(" / ");
			variable = (Variable)variables.get(1);
			varName = variable.getName();
			formula.append(varName);
			if (variable.getDatafile() != null) {
				formula.append(".");
				formula.append(variable.getDatafile().getDdiDatafileID());
			}
		}		
		// Types without a branch return an empty string.
		return formula.toString();
	}

	/**
     * Ensures that a string representation of a number is converted to positive value
	 */
	private String getAbsoluteValue(final String constString) {
		
		// Only a leading minus is removed, so "+5" stays as it is. constString must be non-empty,
		// or charAt throws.
		if(constString.charAt(0)=='-')
            return constString.substring(1);
		else
			return constString;
    }
}
