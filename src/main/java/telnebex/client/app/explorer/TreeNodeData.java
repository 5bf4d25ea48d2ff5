/*
 * Holds a display string, an optional server string and date and hidden flags; toString returns
 * the display text without a trailing colon.
 */
package telnebex.client.app.explorer;

/**
 *	Used for giving tree nodes, list items, etc both a 'presentation' 
 *	and a 'server' string
 */

public class TreeNodeData {


	private String presString;
	private String servString;
	private boolean isdatefield = false;
	private boolean hidden;

	public TreeNodeData(String presentedString, String serverString) {
		presString = presentedString;
		servString = serverString;
	}

	public TreeNodeData(String presentedString, boolean isDate) {
		this(presentedString);
		isdatefield = isDate;
	}
	
	/**
	 * The server string stays null here and in the date-only constructor, so getServerString
	 * returns null for such items.
	 */
	public TreeNodeData(String presentedString) {
		presString = presentedString;
	}

	public TreeNodeData(String presentedString, String serverString, boolean isDateField) {
		presString = presentedString;
		servString = serverString;
		isdatefield = isDateField;
	}
	
	/**
	 * Every other constructor leaves hidden false.
	 */
	public TreeNodeData(String presentedString, String serverString, boolean isDateField, boolean hidden) {
		this(presentedString, serverString, isDateField);
		this.hidden = hidden;
	}

	public boolean isDateField() {
		return isdatefield;
	}

	public boolean isHidden() {
	    return hidden;
	}

		

	public String getServerString() {
		return servString;
	}

	@Override
	public String toString() {
		// Strips exactly one trailing colon, so "Year:" shows as "Year"; null or empty strings are
		// returned unchanged.
		if ((presString!= null) && (presString.length() > 0) && (presString.endsWith(":"))) {
			return presString.substring(0,presString.length()-1);
		}				
		return presString;
	}

}
