/*
 * Divider node without a variable: it is always disabled, and its fixed dash label overrides the
 * inherited getLabel, which would otherwise read the null variable.
 */
package telnebex.webclient.velocity.menu.table.entries;

public class SeparatorEntry extends MenuEntry {

    public SeparatorEntry() {
	super(null);
    }

    public String getLabel() {
	return "-----------------------------";
    }

    public boolean isDisabled() {
	return true;
    }

}
