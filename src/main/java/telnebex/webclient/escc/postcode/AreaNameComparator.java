/*
 * Orders PostCodeItem objects alphabetically by label, ignoring case; an argument of any other
 * type fails the cast with ClassCastException.
 */
package telnebex.webclient.escc.postcode;

import java.util.Comparator;

public class AreaNameComparator implements Comparator {

	public AreaNameComparator () {
	}

	public int compare (Object o1, Object o2) {
		PostCodeItem item1 = (PostCodeItem)o1;
		PostCodeItem item2 = (PostCodeItem)o2;
		
		return item1.getLabel().toLowerCase().compareTo(item2.getLabel().toLowerCase());
	}
}
