/*
 * Menu entry for one level of a variable; TableMenu2 creates one per listed level index and labels
 * it with that level's name.
 */
package telnebex.webclient.velocity.menu.table.entries;

import telnebex.client.app.explorer.data.TabulateVariable;

public class LevelMenuEntry extends MenuEntry {

    private int level;

    public LevelMenuEntry(TabulateVariable variable, int level) {
	super(variable);
	this.level = level;
    }

    public String getLabel() {
	return variable.getLevelName(level);
    }

}
