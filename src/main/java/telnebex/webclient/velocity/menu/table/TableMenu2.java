/*
 * Builds, once at construction, one menu tree per variable of the tabulated table. Each variable's
 * axis comes from its position in the variable order relative to two boundaries. Each menu gets,
 * in order: level entries and a separator, moves to the two other axes, a separator,
 * choose-categories, a separator, and calculation. For a stub variable with 3 levels where level 0
 * is shown, the children are three levels, a separator, move-to-head, move-to-layers, a separator,
 * choose-categories, a separator and calculation.
 */
package telnebex.webclient.velocity.menu.table;

import java.util.List;
import java.util.Vector;

import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.velocity.menu.table.entries.CalculationEntry;
import telnebex.webclient.velocity.menu.table.entries.ChooseCategoryEntry;
import telnebex.webclient.velocity.menu.table.entries.LevelMenuEntry;
import telnebex.webclient.velocity.menu.table.entries.MenuEntry;
import telnebex.webclient.velocity.menu.table.entries.MoveEntry;
import telnebex.webclient.velocity.menu.table.entries.SeparatorEntry;

public class TableMenu2 {

    private Matrix table;

    /**
     * These positions are used only inside this menu and by MoveEntry labels; they are not the
     * MDXQuery axis constants.
     */
    public final static int STUB = 0;
    public final static int HEAD = 1;
    public final static int PAGE = 2;

    /**
     * Filled in getAllVariables order and returned by reference from getDimensions.
     */
    List<MenuEntry> dimensions;

    public TableMenu2(TabulateData tabulateData) {
	table = tabulateData.getTable();
	dimensions = new Vector<MenuEntry>();
	createMenu();
    }

    public List<MenuEntry> getDimensions() {
	return dimensions;
    }

    private void createMenu() {
	TabulateVariable[] variables = table.getAllVariables();
	for (TabulateVariable variable : variables) {
	    int where = getDimensionOfVariable(variable);

  	    MenuEntry menu = null;
	    if (where == STUB) {
		menu = createStubMenu(variable);
	    } else if (where == HEAD) {
		menu = createHeadMenu(variable);
	    } else if (where == PAGE) {
		menu = createPageMenu(variable);
	    }
	    // A variable not found in the variable order gets -1 and no menu.
	    if (menu == null) continue;

	    addSeparator(menu);

	    createChooseCategoriesEntry(menu, variable);

	    addSeparator(menu);

	    createCalculationEntry(menu, variable);
	    dimensions.add(menu);
	}
    }

    private void addSeparator(MenuEntry menu) {
	menu.add(new SeparatorEntry());
    }

    private MenuEntry createPageMenu(TabulateVariable variable) {
        MenuEntry root = new MenuEntry(variable);
        addLevelEntires(root,variable);
        addMoveTo(root,variable, STUB);
        addMoveTo(root,variable, HEAD);
        return root;
    }

    private MenuEntry createHeadMenu(TabulateVariable variable) {
        MenuEntry root = new MenuEntry(variable);
        addLevelEntires(root,variable);
        addMoveTo(root,variable, STUB);
        addMoveTo(root,variable, PAGE);
        return root;
    }

    private MenuEntry createStubMenu(TabulateVariable variable) {
        MenuEntry root = new MenuEntry(variable);
        addLevelEntires(root,variable);
        addMoveTo(root,variable, HEAD);
        addMoveTo(root,variable, PAGE);
        return root;
    }

    private void createChooseCategoriesEntry(MenuEntry menu, TabulateVariable variable) {
	menu.add(new ChooseCategoryEntry(variable));
    }

    private void createCalculationEntry(MenuEntry menu, TabulateVariable variable) {
	menu.add(new CalculationEntry(variable));
    }

    private void addMoveTo(MenuEntry root, TabulateVariable variable, int where) {
        root.add(new MoveEntry(variable,where));
    }

    private void addLevelEntires(MenuEntry root, TabulateVariable variable) {
        boolean displayAllLevel = displayAllLevel(variable);
        for (int i = 0; i<variable.getNumLevels(); i++) {
            // Level index 0 is listed only when displayAllLevel allows it; every higher level is
            // always listed.
            if (i != 0 || displayAllLevel) {
                LevelMenuEntry level = new LevelMenuEntry(variable, i);
                root.add(level);
            }
        }
        addSeparator(root);
    }
    /**
     * A single root category hides level 0. Otherwise the selected measure decides: a standard
     * deviation shows it, a non-additive measure hides it, and a time variable with a stock
     * measure hides it. Because the standard-deviation test runs first, a non-additive measure
     * with a standard deviation still shows level 0. With no measures the level is shown.
     */
    public boolean displayAllLevel(TabulateVariable variable) {
	if (variable.getRootCategory().getChildCount() == 1) {
	    // single root => aggregation level is not needed
	    return false;
	}

	List measureList = table.getMeasureList();
	if (measureList != null && measureList.size() > 0) {
	    // getSelectedMeasure is used as an index into the measure list, so it must be within that
	    // list's size.
	    MeasureVariable measure = (MeasureVariable) measureList.get(table.getSelectedMeasure());
	    if (measure.getHasStdDev()) return true;
	    if (measure.getAdditivity() == MeasureVariable.NON_ADDITIVE) return false;
	    if (variable.getType() == TabulateVariable.TIME && measure.getAdditivity() == MeasureVariable.STOCK) return false;
	}
	return true;
    }

    private int getDimensionOfVariable(TabulateVariable variable) {
	// With boundary 2 and boundary2 4, positions 0 and 1 are stub, 2 and 3 are head, and 4 onward
	// are page. The stub test runs first, so it wins if the boundaries overlap.
	for (int i=0; i<table.getOrderOfVars().length; i++) {
	    if (variable.getCode().equals(table.getVariable(i).getCode())) {
		if (i<table.getBoundary()) return STUB;
		if (i>=table.getBoundary2()) return PAGE;
		return HEAD;
	    }
	}
	return -1;
    }
}
