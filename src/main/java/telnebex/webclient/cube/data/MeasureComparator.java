/*
 * Sorts MDXMeasureVariable objects whose codes join one category code per unfold variable with
 * "|". The measure dimension's part decides first; ties fall to the other parts in list order.
 * Each part is ranked by its position in a depth-first walk of that variable's categories, built
 * once in the constructor. Split codes are cached per code string.
 */
package telnebex.webclient.cube.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import telnebex.client.app.explorer.data.MDXMeasureVariable;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateVariable;

public class MeasureComparator implements Comparator {

	private final List<TabulateVariable> unfold;
	/**
	 * Stays 0 when the list has no MeasureDimensionVariable.
	 */
	private int measureDimensionIndex;
	private Map<String, List<TabulateCategory>> flats;
	private Map<String, String[]> codecache;


	public MeasureComparator(List<TabulateVariable> unfold) {
		this.unfold = unfold;
		for (int i = 0; i < unfold.size(); i++) {
			TabulateVariable tabulateVariable = unfold.get(i);
			if(tabulateVariable instanceof MeasureDimensionVariable) {
				measureDimensionIndex = i;
				break;
			}
		}
		codecache = new Hashtable<String, String[]>();
		flats = new Hashtable<String, List<TabulateCategory>>(unfold.size());
		createFlatLists(unfold);
	}

	@Override
	public int compare(Object o1, Object o2) {
		// Part i of the split code is read for variable i of unfold; for example, "m|a|b" gives m,
		// a and b.
		String[] firstcodes = getCodes(((MDXMeasureVariable)o1).getCode());
		String[] secondcodes = getCodes(((MDXMeasureVariable)o2).getCode());
		String firstcode = firstcodes[measureDimensionIndex];
		String secondcode = secondcodes[measureDimensionIndex];
		if(!firstcode.equals(secondcode)) {
			return compareCode(firstcode,secondcode,unfold.get(measureDimensionIndex).getCode());
		} else {
			for (int i = 0; i < unfold.size(); i++) {
				if (i != measureDimensionIndex) {
					TabulateVariable tabulateVariable = unfold.get(i);
					firstcode = firstcodes[i];
					secondcode = secondcodes[i];
					if(!firstcode.equals(secondcode)) {
						return compareCode(firstcode,secondcode,tabulateVariable.getCode());
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the sign of the two positions in the depth-first list, and a code that is not found
	 * keeps -1, so it sorts before any found code. With the order t, a, b, comparing b to a gives
	 * 2 against 1, so the result is 1.
	 */
	private int compareCode(String firstcode, String secondcode, String variablecode) {
		List<TabulateCategory> correctorder = flats.get(variablecode);
		assert correctorder != null;
		int firstIndex = -1;
		int secondIndex = -1;
		for (int i = 0; i < correctorder.size(); i++) {
			TabulateCategory tabulateCategory = correctorder.get(i);
			if(tabulateCategory.getCode().equals(firstcode)) {
				firstIndex = i;
			} else if (tabulateCategory.getCode().equals(secondcode)) {
				secondIndex = i;
			}
			if(firstIndex != -1 && secondIndex != -1) {
				break;
			}
		}
		// When neither code is found, both indexes are -1 and the codes count as equal.
		if(firstIndex == secondIndex) return 0;
		if(firstIndex < secondIndex) {
			return -1;
		} else {
			return 1;
		}
	}

	/**
	 * The cache grows with every distinct code and is never cleared. StringTokenizer drops empty
	 * parts, so "a||b" splits into two.
	 */
	private String[] getCodes(String code) {
		if(codecache.containsKey(code)) {
			return codecache.get(code);
		} else {
			StringTokenizer tokens = new StringTokenizer(code, "|", false);
			String[] codes = new String[tokens.countTokens()];
			int arrayCounter = 0;
			while(tokens.hasMoreTokens()) {
				String token = tokens.nextToken();
				codes[arrayCounter] = token;
				arrayCounter++;
			}
			codecache.put(code,codes);
			return codes;
		}
	}

	private void createFlatLists(List<TabulateVariable> unfold) {
		for (TabulateVariable tabulateVariable : unfold) {
			// Lists are keyed by variable code, the same key that compareCode looks up.
			List<TabulateCategory> all = new ArrayList<TabulateCategory>(tabulateVariable.getCatCount());
			tabulateVariable.getRootCategory().traverseDepthFirst(all);
			flats.put(tabulateVariable.getCode(),all);
		}
	}

}
