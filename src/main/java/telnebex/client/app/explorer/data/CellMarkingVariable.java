package telnebex.client.app.explorer.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A cell marking variable of a cube: the named set of footnotes or flags (its categories) that
 * cells of a measure can carry.
 */
public class CellMarkingVariable {

	private String name;
	private String type;
	private List<CellMarkingCategory> categories = new ArrayList<CellMarkingCategory>();

	public CellMarkingVariable() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Adds a category after those already added.
	 */
	public void addCategory(CellMarkingCategory category) {
		categories.add(category);
	}

	/**
	 * @return the categories in the order they were added
	 */
	public List<CellMarkingCategory> getCategories() {
		return categories;
	}
}
