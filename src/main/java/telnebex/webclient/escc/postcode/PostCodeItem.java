/*
 * Holds one area, typed by regionType, with its label, codes and parent links, and answers the
 * prefix and exact lookups used to find it. pct, pct2 and clean are stored lowercased, so match
 * expects an already lowercased lookup while perfectPostcodeMatch ignores case. match and
 * matchWardName set a flag recording which kind of lookup last succeeded on this item, and
 * compareTo orders items by clean.
 */
package telnebex.webclient.escc.postcode;

import java.util.List;

public class PostCodeItem implements Comparable {

	private final String code,label;
	private final String regionType;
	private final String pct,pct2,clean;
	public static final int regionLimit = 1;
	public static final int POSTCODELIMIT = 1;
	/**
	 * Keeps pct in its original case for getPct, since the pct field itself is lowercased.
	 */
	private String pctUnaltered;
	private final String parent;
	private boolean postCodeMatch = false;
	private List<PostCodeItem> currentparent;
	
	public PostCodeItem (String code,String label,String pct,
				String pct2,String clean, String regionType, String parent) {
		this.code = code;
		this.label = label;
		this.regionType = regionType;
		this.pctUnaltered = pct;
		this.parent = parent;
		//lowercase these
		this.pct = pct != null ? pct.toLowerCase() : null;
		this.pct2 = pct2 != null ? pct2.toLowerCase() : null;
		this.clean = clean != null ? clean.toLowerCase() : null;
	}
	
	public String getParent () {
		return parent;
	}
	
	public String getPostCodeKey () {
		// An empty clean is returned as it is; otherwise the key is its first character, e.g.
		// "ab12cd" gives "a".
		if (clean.length() < 1 ) {
			return clean.toLowerCase();
		}
		return clean.substring(0,1).toLowerCase();
	}
	
	
	
	public String getPct () {
		return pctUnaltered;
	}
	
	public String getCode() {
		return code;
	}
	
	public String getLabel () {
		return label;
	}
	
	public boolean match (String lookup) {
		// Items with null pct, such as PostCode's districts, never match. A prefix of any of the
		// three fields counts, e.g. "ab1" matches clean "ab12cd", and an empty lookup matches
		// every item that has a pct.
		boolean matchCode =  ( (pct != null) && 
				(			pct.startsWith			(lookup) ||
							pct2.startsWith	(lookup)		||
							clean.startsWith		(lookup)));
		if (matchCode) {
			// The flag is set only here and cleared only by matchWardName, so it reflects
			// whichever of the two matchers last succeeded.
			this.postCodeMatch = true;
		}
		return matchCode;
	}
	
	public boolean perfectPostcodeMatch (String lookup) {
		// Exact equality with any of the three fields, ignoring case; unlike match, it leaves the
		// flag alone.
		return (
				(pct != null) && 
				(			pct.equalsIgnoreCase			(lookup) ||
							pct2.equalsIgnoreCase	(lookup)		||
							clean.equalsIgnoreCase		(lookup))
							);
	}
	
	public String getRegionNameKey () {
		if (label.length() < 1 ) {
			return label.toLowerCase();
		}
		return label.substring(0,1).toLowerCase();
	}
	
	public boolean matchWardName (String lookup) {
		// The label is lowercased but the lookup is not, so a lookup containing capitals never
		// matches.
		boolean matchName = label.toLowerCase().startsWith(
				lookup);
		if (matchName) {
			postCodeMatch = false;
		}
		return matchName;
	}
	
	public boolean matchSubstringAreaName (String lookup) {
		// Both sides are lowercased and the lookup may occur anywhere in the label, e.g. "bay"
		// matches "Seabay".
		return (label.toLowerCase().indexOf(lookup.toLowerCase()) != -1);
	}
	
	public boolean getPostCodeMatch () {
		return postCodeMatch;
	}

	/**
	 * @return the regionType
	 */
	public String getRegionType() {
		return regionType;
	}

	/**
	 * A null clean sorts after any non-null clean; any other exception yields 1.
	 */
	public int compareTo(Object o) {
		if (!(o instanceof PostCodeItem)) {
			return -1;
		} else {
			PostCodeItem other = (PostCodeItem)o;
			//must allow for null fields too.
			try {
				// Items built with a null clean, as PostCode builds its districts, therefore sort
				// after every ward and parish.
				String mine = getCleanPCT();
				String theirs = other.getCleanPCT();
				if (mine == null || theirs == null) {
					return mine == theirs ? 0 : (mine == null ? 1 : -1);
				}
				return mine.compareTo(theirs);
			} catch (Exception e) {
				return 1;
			}
		}
	}

	/**
	 * @return the postcode without spaces
	 */
	private String getCleanPCT() {
		return clean;
	}
	public String toString () {
		return label;
	}
	
	public String getHitLabel () {
		// e.g. a ward "X" whose parent is "Y" gives "X (ward) - Y", while a district with no
		// parent gives "X (local authority)".
		String parent = getParent();
		if (parent != null && parent.length() > 0) {
			parent = " - " + parent;
		} else {
			parent = "";
		}
		String type = getRegionType();
		if ("district".equals(type)) {
			type= "local authority";
		}
		return getLabel() + " (" + type + ")" + parent; 
	}

	public void addParents(List<PostCodeItem> currentparent) {
		// The caller's list is stored by reference, so later changes to it show through
		// getParents.
		this.currentparent = currentparent;
	}
	
	public List<PostCodeItem> getParents () {
		return currentparent;
	}
}
