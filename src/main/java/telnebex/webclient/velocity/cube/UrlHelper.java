/*
 * Serializes a grouping category of a tabulate variable into a pipe-separated group link.
 * createGroupLink may first drop a hidden group by throwing WebException, then picks an operator
 * name from the category's calculation scheme through getOperator. The fields are written in this
 * order: operator, variable code, preferred decimals, operands, label, visibility and category
 * code. The operands are comma-joined encoded child codes for add, mul, agg and avg, and
 * C:-prefixed calculation-set entries or N:-prefixed constants for sub, div, pc, pcTot and pcGrow.
 */
package telnebex.webclient.velocity.cube;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.List;

import telnebex.client.app.explorer.data.GroupingTabulateCategory;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.analysis.TabulateHelper;

public class UrlHelper extends TabulateHelper {

	// separates the arguments of a group link
	private String separator = "|";

	/**
	 * WebException here only signals removal; HiddenForm.addGroupingCategories catches it and
	 * leaves the group out of the form.
	 */
	protected String createGroupLink(final TabulateVariable variable,
	                                 final GroupingTabulateCategory category) throws WebException,
	    UnsupportedEncodingException {

        // hidden groups not contained in another group are dropped
        if (!category.getIsShowing()) {
            // Only hidden categories are tested; a showing category is always serialized.
            boolean remove = canGroupBeRemoved(variable, category);
            if (remove) {
                throw new WebException("Remove group");
            }
        }

		String varCode = variable.getCode();
		String operator = getOperator(category);
		String codes = getCategoryCodes(category);
		String label = category.getLabel();
		boolean visible = category.getIsShowing();
		String catCode = category.getCode();

		StringBuffer buffer = new StringBuffer();

		// add and mul differ from the fallback only by the constant between codes and label, e.g.
		// add|REG|1|A,B|0.0|Total|true|T, since a double constant concatenates as 0.0.
		if (operator.equals("add")) {
			buffer
			    .append(operator + "|" + varCode + "|"
			    + category.getPreferredNumberOfDecimals() + "|"
			    + codes.toString() + "|" + category.getConstant() + "|" + label
			    + "|" + visible + "|" + catCode);
			return buffer.toString();
		}

		if (operator.equals("mul")) {
			buffer
			    .append(operator + "|" + varCode + "|"
			    + category.getPreferredNumberOfDecimals() + "|"
			    + codes.toString() + "|" + category.getConstant() + "|" + label
			    + "|" + visible + "|" + catCode);
			return buffer.toString();
		}

		if (operator.equals("sub")) {
			createSubGroup(variable, category, buffer);
			return buffer.toString();
		}

		if (operator.equals("div")) {
			createDivideGroup(variable, category, buffer);
			return buffer.toString();
		}

		if (operator.equals("pc")) {
			createPercentGroup(variable, category, buffer);
			return buffer.toString();
		}

		if (operator.equals("pcTot")) {
			createPercentOfTotalGroup(variable, category, buffer);
			return buffer.toString();
		}

		if (operator.equals("pcGrow")) {
			createPercentOfGrowthGroup(variable, category, buffer);
			return buffer.toString();
		}

		// Reached for agg and avg, the operators from getOperator without a branch above, and
		// writes no constant, e.g. avg|REG|2|A,B|Mean|false|M.
		buffer.append(operator + "|" + varCode + "|"
		    + category.getPreferredNumberOfDecimals() + "|" + codes.toString()
		    + "|" + label + "|" + visible + "|" + catCode);
		return buffer.toString();
	}

	/**
	 * Always writes two C: operands from the first two calculation-set entries, so that list needs
	 * at least two items.
	 */
	private void createPercentOfGrowthGroup(final TabulateVariable variable,
	                                        final GroupingTabulateCategory category,
	                                        final StringBuffer buffer) {
		String varCode = variable.getCode();
		String operator = getOperator(category);
		String label = category.getLabel();
		boolean visible = category.getIsShowing();
		String catCode = category.getCode();

		buffer.append(operator);
		buffer.append(separator);
		buffer.append(varCode);
		buffer.append(separator);
		buffer.append(category.getPreferredNumberOfDecimals());
		buffer.append(separator);
		buffer.append("C:");
		buffer.append((String) category.getCalculationSetList().get(0));
		buffer.append(separator);
		buffer.append("C:");
		buffer.append((String) category.getCalculationSetList().get(1));
		buffer.append(separator);
		buffer.append(label);
		buffer.append(separator);
		buffer.append(visible);
		buffer.append(separator);
		buffer.append(catCode);

	}

	/**
	 * Writes a single C: operand from the first calculation-set entry, e.g.
	 * pcTot|REG|1|C:A|Share|true|S.
	 */
	private void createPercentOfTotalGroup(final TabulateVariable variable,
	                                       final GroupingTabulateCategory category,
	                                       final StringBuffer buffer) {
		String varCode = variable.getCode();
		String operator = getOperator(category);
		String label = category.getLabel();
		boolean visible = category.getIsShowing();
		String catCode = category.getCode();

		buffer.append(operator);
		buffer.append(separator);
		buffer.append(varCode);
		buffer.append(separator);
		buffer.append(category.getPreferredNumberOfDecimals());
		buffer.append(separator);
		buffer.append("C:");
		buffer.append((String) category.getCalculationSetList().get(0));
		buffer.append(separator);
		buffer.append(label);
		buffer.append(separator);
		buffer.append(visible);
		buffer.append(separator);
		buffer.append(catCode);

	}

	private void createPercentGroup(final TabulateVariable variable,
	                                final GroupingTabulateCategory category,
	                                final StringBuffer buffer) {
		String varCode = variable.getCode();
		String operator = getOperator(category);
		String label = category.getLabel();
		boolean visible = category.getIsShowing();
		String catCode = category.getCode();

		buffer.append(operator);
		buffer.append(separator);
		buffer.append(varCode);
		buffer.append(separator);
		buffer.append(category.getPreferredNumberOfDecimals());
		buffer.append(separator);
		// Scheme 10 gives two category operands, 9 puts the N: constant first and 8 puts it
		// second, e.g. scheme 8 yields pc|REG|1|C:A|N:100.0|Pct|true|P; getOperator routes only
		// these three schemes here.
		if (category.getCalculationScheme() == 10) {
			buffer.append("C:");
			buffer.append((String) category.getCalculationSetList().get(0));
			buffer.append(separator);
			buffer.append("C:");
			buffer.append((String) category.getCalculationSetList().get(1));
		} else if (category.getCalculationScheme() == 9) {
			buffer.append("N:");
			// Double.toString always shows a decimal point or exponent, e.g. 5 becomes 5.0 and 1e7
			// becomes 1.0E7.
			buffer.append(Double.toString(category.getConstant()));
			buffer.append(separator);
			buffer.append("C:");
			buffer.append((String) category.getCalculationSetList().get(0));
		} else if (category.getCalculationScheme() == 8) {
			buffer.append("C:");
			buffer.append((String) category.getCalculationSetList().get(0));
			buffer.append(separator);
			buffer.append("N:");
			buffer.append(Double.toString(category.getConstant()));
		}
		buffer.append(separator);
		buffer.append(label);
		buffer.append(separator);
		buffer.append(visible);
		buffer.append(separator);
		buffer.append(catCode);

	}

	private void createDivideGroup(final TabulateVariable variable,
	                               final GroupingTabulateCategory category,
	                               final StringBuffer buffer) {
		String varCode = variable.getCode();
		String operator = getOperator(category);
		String label = category.getLabel();
		boolean visible = category.getIsShowing();
		String catCode = category.getCode();

		buffer.append(operator);
		buffer.append(separator);
		buffer.append(varCode);
		buffer.append(separator);
		buffer.append(category.getPreferredNumberOfDecimals());
		buffer.append(separator);
		// Same layout as createPercentGroup: 7 means two categories, 6 puts the constant first, 5
		// puts it second.
		if (category.getCalculationScheme() == 7) {
			buffer.append("C:");
			buffer.append((String) category.getCalculationSetList().get(0));
			buffer.append(separator);
			buffer.append("C:");
			buffer.append((String) category.getCalculationSetList().get(1));
		} else if (category.getCalculationScheme() == 6) {
			buffer.append("N:");
			buffer.append(Double.toString(category.getConstant()));
			buffer.append(separator);
			buffer.append("C:");
			buffer.append((String) category.getCalculationSetList().get(0));
		} else if (category.getCalculationScheme() == 5) {
			buffer.append("C:");
			buffer.append((String) category.getCalculationSetList().get(0));
			buffer.append(separator);
			buffer.append("N:");
			buffer.append(Double.toString(category.getConstant()));
		}
		buffer.append(separator);
		buffer.append(label);
		buffer.append(separator);
		buffer.append(visible);
		buffer.append(separator);
		buffer.append(catCode);

	}

	private void createSubGroup(final TabulateVariable variable,
	                            final GroupingTabulateCategory category,
	                            final StringBuffer buffer) {
		String varCode = variable.getCode();
		String operator = getOperator(category);
		String label = category.getLabel();
		boolean visible = category.getIsShowing();
		String catCode = category.getCode();

		buffer.append(operator);
		buffer.append(separator);
		buffer.append(varCode);
		buffer.append(separator);
		buffer.append(category.getPreferredNumberOfDecimals());
		buffer.append(separator);
		// 4 means two categories, 3 puts the constant first and 2 puts it second, the same numbers
		// TwoVariableView.getCurrentScheme gives subtraction for two variables, a leading number
		// and a trailing number.
		if (category.getCalculationScheme() == 4) {
			buffer.append("C:");
			buffer.append((String) category.getCalculationSetList().get(0));
			buffer.append(separator);
			buffer.append("C:");
			buffer.append((String) category.getCalculationSetList().get(1));
		} else if (category.getCalculationScheme() == 3) {
			buffer.append("N:");
			buffer.append(Double.toString(category.getConstant()));
			buffer.append(separator);
			buffer.append("C:");
			buffer.append((String) category.getCalculationSetList().get(0));
		} else if (category.getCalculationScheme() == 2) {
			buffer.append("C:");
			buffer.append((String) category.getCalculationSetList().get(0));
			buffer.append(separator);
			buffer.append("N:");
			buffer.append(Double.toString(category.getConstant()));
		}
		buffer.append(separator);
		buffer.append(label);
		buffer.append(separator);
		buffer.append(visible);
		buffer.append(separator);
		buffer.append(catCode);
	}

	/**
	 * Joins the codes of the nodes enumerated by children() with commas, e.g. codes A and B give
	 * A,B when encoding leaves them unchanged; no children give an empty string.
	 */
	private String getCategoryCodes(final GroupingTabulateCategory category) {
		StringBuffer codes = new StringBuffer();
		for (Enumeration enumeration = category.children(); enumeration
		    .hasMoreElements();) {
			TabulateCategory tabulateCategory = (TabulateCategory) enumeration
			                                                           .nextElement();
			if (codes.length() > 0) {
				codes.append(",");
			}
			codes.append(URLUtils.encodeCode(tabulateCategory.getCode()));
		}
		return codes.toString();
	}

	/**
	 * get the type of function.
	 */

	public String getOperator(final GroupingTabulateCategory category) {
		// agg is returned for a null category, for scheme -1 and for any scheme outside 0 to 13.
		String operator = "agg";
		if (category == null) {
			return operator;
		}
		int scheme = category.getCalculationScheme();
		if (scheme == -1) {
			operator = "agg";
		} else // addition ??
		if (scheme == 0) {
			operator = "add";
		} else // subtraction ??
		if (scheme == 4) {
			operator = "sub";
		} else if (scheme == 3) {
			operator = "sub";
		} else if (scheme == 2) {
			operator = "sub";
		} else // multiplication ??
		if (scheme == 1) {
			operator = "mul";
		} else // division ??
		if (scheme == 7) {
			operator = "div";
		} else if (scheme == 6) {
			operator = "div";
		} else if (scheme == 5) {
			operator = "div";
		} else // percentage ??
		if (scheme == 10) {
			operator = "pc";
		} else if (scheme == 8) {
			operator = "pc";
		} else if (scheme == 9) {
			operator = "pc";
		} else if (scheme == 11) {
			operator = "pcTot";
		} else if (scheme == 12) {
			operator = "avg";
		} else if (scheme == 13) {
			operator = "pcGrow";
		}
		return operator;
	}

    /**
     * Returns false as soon as any grouping category of the variable has a descendant with this
     * category's code, and true otherwise, including when the variable has no grouping categories.
     */
    protected boolean canGroupBeRemoved(TabulateVariable variable, GroupingTabulateCategory category) {
        List groups = variable.getGroupingCategories();
        for (int i = 0; i < groups.size(); i++) {

            TabulateCategory tabulateCategory = (TabulateCategory) groups.get(i);
            if (tabulateCategory.getDescendantForCode(category.getCode()) != null)
                return false;
        }
        return true;
    }

}
