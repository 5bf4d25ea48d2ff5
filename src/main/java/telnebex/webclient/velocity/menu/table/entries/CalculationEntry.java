/*
 * Menu entry for inserting a calculation; its only own behaviour is the label from the translation
 * key "insertgroup".
 */
package telnebex.webclient.velocity.menu.table.entries;

import telnebex.client.app.explorer.data.TabulateVariable;

public class CalculationEntry extends MenuEntry {

    public CalculationEntry(TabulateVariable variable) {
	super(variable);
    }

    public String getLabel() {
	return translation.getString("insertgroup");
    }

}
