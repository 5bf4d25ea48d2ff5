/*
 * Builds a category made of sub-categories and records their codes both as an unordered set and as
 * a read-only list in the given order. The two calculated constructors chain down to the base
 * constructor and then attach a CellCalculator; the scheme-and-constant form wraps those two
 * values in a StandardCellCalculator. getCalculationScheme and getConstant read back from that
 * calculator only when it is a StandardCellCalculator.
 */
package telnebex.client.app.explorer.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * This GroupingCategory class is to represent calculated groups
 *
 */
public class GroupingTabulateCategory extends TabulateCategory {
	/**
	 * getCalculationScheme returns this when the calculator is not a StandardCellCalculator; the
	 * values from ADD onward are scheme codes passed to StandardCellCalculator.
	 */
	public static final int NONSTANDARD = -2;
	public static final int DEFAULT = -1;
	public static final int ADD = 0;
	public static final int MULTIPLY = 1;
	public static final int CAT_MINUS_CONST = 2;
	public static final int CONST_MINUS_CAT = 3;
	public static final int CAT_MINUS_CAT = 4;
	public static final int CAT_DIV_CONST = 5;
	public static final int CONST_DIV_CAT = 6;
	public static final int CAT_DIV_CAT = 7;
	public static final int CAT_PCT_CONST = 8;
	public static final int CONST_PCT_CAT = 9;
	public static final int CAT_PCT_CAT = 10;
	public static final int CAT_PCT_TOTAL = 11;
	public static final int AVERAGE = 12;
	public static final int PCT_GROWTH = 13;
	
	private List<String> orderedCalculationSetList;
	private int decimal;
	private boolean recode = false;

	/**
	 * Recoded GroupingCategory
	 */
	public GroupingTabulateCategory(String code, String label, TabulateCategory[] cats,
							 boolean recode) {
		super(code, label, 0.0, true);
		subCategories = new LinkedList<TabulateCategory>(Arrays.asList(cats));
		calculationSet = new HashSet();
		ancestors = new ArrayList();
		this.recode = recode;
		// Duplicate codes in cats collapse into one entry in calculationSet, but the ordered list
		// keeps every code in the order of cats.
		final List<String> tempList = new ArrayList<String>(cats.length);
		for (final TabulateCategory cat : cats) {
			calculationSet.add(cat.getCode());
			tempList.add(cat.getCode());
		}
		orderedCalculationSetList = Collections.unmodifiableList(tempList);
	}

	/**
	 * Calculated GroupingCategory
	 */
	public GroupingTabulateCategory(String code, String label, TabulateCategory[] cats,
							 int scheme, double constant, boolean recode) {
		this(code, label, cats, new StandardCellCalculator(scheme, constant, recode), recode);
		
	}
	
	/**
	 * Calculated GroupingCategory 
	 * */
	public GroupingTabulateCategory(String code, String label, TabulateCategory[] cats,
			CellCalculator calc, boolean recode) {
		// The base constructor runs first, so cellCalculator is set only after the sub-categories
		// and both code collections exist.
		this(code, label, cats, recode);
		this.cellCalculator = calc;
	}

	public List<String> getCalculationSetList() {
		return orderedCalculationSetList;
	}

	public int getCalculationScheme() {
		// A null calculator also fails instanceof, so it yields NONSTANDARD too.
		if (cellCalculator instanceof StandardCellCalculator) {
			return ((StandardCellCalculator)cellCalculator).getScheme();
		} 
		return NONSTANDARD;
	}

	public boolean isRecode() {
		return recode;
	}

	/**
	 * Throws IllegalStateException for any other calculator, including none at all.
	 */
	public double getConstant() throws IllegalStateException {
		if (cellCalculator instanceof StandardCellCalculator) {
			return ((StandardCellCalculator)cellCalculator).getConstant();
		} 
		
		throw new IllegalStateException("Unknown CellCalculator implementation");
	}

	public int getDecimals() {
		return decimal;
	}

	public void setDecimals(int i) {
		decimal = i;
	}
}
