/*
 * Menu entry for choosing categories; its only own behaviour is the label from the translation key
 * "choosecat".
 */
package telnebex.webclient.velocity.menu.table.entries;

import telnebex.client.app.explorer.data.TabulateVariable;

public class ChooseCategoryEntry extends MenuEntry {

    public ChooseCategoryEntry(TabulateVariable variable) {
	super(variable);
    }

    public String getLabel() {
	return translation.getString("choosecat");
    }

}
