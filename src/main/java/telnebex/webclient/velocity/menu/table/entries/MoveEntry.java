/*
 * Menu entry that moves a variable to another table axis. toWhere holds one of the TableMenu2
 * STUB, HEAD or PAGE positions and selects the translated label. A private variable field hides
 * the inherited one, and both are set to the same value.
 */
package telnebex.webclient.velocity.menu.table.entries;

import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.velocity.menu.table.TableMenu2;

public class MoveEntry extends MenuEntry {

    private TabulateVariable variable;
    private final int toWhere;

    public MoveEntry(TabulateVariable variable, int toWhere) {
	super(variable);
	this.variable = variable;
	this.toWhere = toWhere;
    }

    public String getLabel() {
	// 1 = head, 2 = layers, otherwise stub
	if (toWhere == TableMenu2.HEAD)
	    return translation.getString("movetohead");
	if (toWhere == TableMenu2.PAGE)
	    return translation.getString("movetolayers");
	return translation.getString("movetostub");
    }
}
