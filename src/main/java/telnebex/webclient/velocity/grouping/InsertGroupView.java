package telnebex.webclient.velocity.grouping;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.swing.tree.TreeNode;

import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.GroupingTabulateCategory;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.categories.CategoryStructure;
import telnebex.webclient.velocity.categories.CategoryTreeNode;
import telnebex.webclient.velocity.cube.UrlHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Velocity viewobject, which creates create a group.
 */
public class InsertGroupView extends UrlHelper {

	//The logger
	private Log log = LogFactory.getLog(getClass());
	private ResourceBundle translation;
	private HttpServletRequest request;
	private TabulateData data;

	/**
	 * Constructor for class
	 */
	public InsertGroupView(HttpServletRequest request, TabulateData data) {
		this.request = request;
		this.data = data;
		translation = WebviewTranslation.getTranslation();
		setUp();
	}

	private void setUp() {
		if (this.getVariableCodeToGroup() == null){
			return;
		}
		//Get the variable
		TabulateVariable variable = this.getVariableToGroup();
		if (variable == null) {
			return;
		}
	}

	/**
	 * Gets the decimal to use in a text field for defining the decmial pace.
	 * @return the number of decimals in text form.
	 */
	public String getDecimal() {
		if (this.getIfIsEdit() ) {
			return Integer.toString(this.getTheCategoryToEdit().getPreferredNumberOfDecimals());
		}
		return Integer.toString(1);
	}
	/**
	 * Gets the variable ti create group on.
	 * @return
	 */
	public TabulateVariable getVariableToGroup() {
		TabulateVariable variable = null;
		Matrix table = data.getTable();
		//Find the variable with the adequate code.
		for (int i = 0; i < table.getOrderOfVars().length; i++) {
			// The loop does not stop at a match, so the last variable with the code wins. The
			// result is null when "togroup" is absent or nothing matches.
			if (table.getVariable(i).getCode().equals(this.getVariableCodeToGroup())) {
				variable = table.getVariable(i);
			}
		}
		return variable;
	}

	/**
	 * Gets true if the variable chosen for grouping is placed in a layer.
	 * @return True if the variable is in a layer, else false is returned.
	 */
	public Boolean getIsLayer() {
		Matrix table = data.getTable();
		//Find the variable with the adequate code.
		for (int i = 0; i < table.getOrderOfVars().length; i++) {
			if (table.getVariable(i).getCode().equals(this.getVariableCodeToGroup())) {
				// Positions at or beyond getBoundary2 are the layer positions.
				return new Boolean(i >= table.getBoundary2());
			}
		}
		return new Boolean(false);
	}

	/**
	 * Gets a code for the variable to group on.
	 * @return The code for the variable that a group should be created on. If not found null is returned.
	 */
	private String getVariableCodeToGroup() {
		// All values are read from the request on each call, so every getter reflects the current
		// request parameters.
		return request.getParameter("togroup");
	}

	/**
	 * Gets a list of the possible calculation types that the user can choose between.
	 * @return
	 */
	public List<Hashtable<String, String>> getCalculationTypes() {
		List<Hashtable<String, String>> types = new Vector<Hashtable<String, String>>();
		//Gets the selected one.
		String type = this.getSelectedType();
		String calculationOrder = WebProperties.getInstance(false).getCalculationTypeOrder();
		StringTokenizer st = new StringTokenizer(calculationOrder, ",");
		while (st.hasMoreTokens()) {
			//Creates an entry and adds it.
			types.add(this.createCalculationEntry(st.nextToken(), type));
		}
		return types;
	}

	private Hashtable<String, String> createCalculationEntry(String value, String currentType) {
		Hashtable<String, String> table = new Hashtable<String, String>(3);
		table.put("label", translation.getString("cal." + value));
		table.put("value", value);
		// The "selected" key acts as a flag, and its empty value is never read. currentType comes
		// from getSelectedType, which does not return null.
		if (currentType.equals(value)) {
			table.put("selected", "");
		}

		return table;
	}


	/**
	 * Gets the type for the creation of the group.
	 * @return the type of group to create ae string from properties, e.g. sub as subtraction.
	 */
	public String getSelectedType() {
		String type = request.getParameter("calType");
		GroupingTabulateCategory group = getTheCategoryToEdit();
		// In edit mode the edited group's operator overrides the "calType" request parameter.
		if (group != null && this.getIfIsEdit()) {
			type = this.getOperator(group);
		}
		if (type == null) {
			//Has not been set inside the request yet, so this is based on the provided order.
			String calculationOrder = WebProperties.getInstance(false).getCalculationTypeOrder();
			// With no request value, the first entry of the configured order is used:
			// "add,sub,div" gives "add", and a list without a comma is used whole.
			int comma = calculationOrder.indexOf(",");
			type = comma >= 0 ? calculationOrder.substring(0, comma) : calculationOrder;
			if (type == null) {
				//Just to be on the safe side add.
				type = "add";
			}
		}
		return type;
	}
	/**
	 * Gets the translated version of the selected category type.
	 * @return
	 */
	public String getSelectedTypeTranslated() {
		String type = this.getSelectedType();
		return translation.getString("cal." + type);
	}

	/**
	 * Gets a cat code for a group that the edit menu should be.
	 * @return The cat code for the category. That is the group that is being edited, or null if the edit should not automatically be set up.
	 */
	public String getSelectedGroupForEdit() {
		//There should be one group, but check the the same.
		if (this.getIfIsEdit()) {
			// An explicit "toedit" parameter wins. Otherwise the first showing grouping category
			// is taken.
			if (this.request.getParameter("toedit") != null) {
				//An ongoing create a new.
				return this.request.getParameter("toedit");
			} else {
				//First time defined the group.
				TabulateVariable variable = this.getVariableToGroup();
				if (variable != null) {
					for (GroupingTabulateCategory group : variable.getGroupingCategories()) {
						if (group.getIsShowing()) {
							return group.getCode();
						}
					}
				}
			}
		}
		return null;
	}


	public List<Hashtable<String, String>> getEditCategories() {
		TabulateVariable variable = this.getVariableToGroup();
		String selectedCat = this.getSelectedGroupForEdit();
		//Add the selected the selected category
		if (selectedCat == null) {
			// An empty string lets the code comparison below run without a null test.
			selectedCat = "";
		}
		List<Hashtable<String, String>> categories = new Vector<Hashtable<String, String>>();
		List<GroupingTabulateCategory> groups = variable.getGroupingCategories();
		for (int i = 0; i < groups.size(); i++) {
			GroupingTabulateCategory category = groups.get(i);
			if (category.getIsShowing()) {
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("code", category.getCode());
				if (category.getCode().equals(selectedCat)) {
					//Selected
					String operator = this.getOperator(category);
					if (operator.equals("sub") || operator.equals("div") || operator.equals("pc") || operator.equals("pcTot")
							|| operator.equals("pcGrow")) {
						this.createSubEditableGroups(0);
					}
					table.put("selected", "selected");
				}
				table.put("label", category.getLabel());
				categories.add(table);
			}
		}
		return categories;
	}

	/**
	 * Gets the first number that is part of the calculation 1 - a number, for instance the 1 in 1-x. Use it only
	 * when using a calculation scheme that have fixed numbers.
	 * @return the number used as number one, null if this is not relevant to the calculation.
	 * @see #getNewSubset()
	 */
	public String getFirstNumber() {
		if (this.getIfIsEdit()) {
			int scheme = this.getTheCategoryToEdit().getCalculationScheme();
			// Schemes 3, 6 and 9 put the constant first, so it is returned here only for them.
			if (scheme == 3 || scheme == 6 || scheme == 9) {
				return Double.toString(this.getTheCategoryToEdit().getConstant());
			}
		}
		return null;
	}
	/**
	 * Gets the second number that is part of the calculation x - 1, for instance the 1 inx -1. Use it only
	 * when using a calculation scheme that have fixed numbers.
	 * @return the number used as number two, null if this is not relevant to the calculation.
	 * @see #getNewSubset()
	 */
	public String getTheSecondNumber() {
		if (this.getIfIsEdit()) {
			int scheme = this.getTheCategoryToEdit().getCalculationScheme();
			// Schemes 2, 5 and 8 put the constant second.
			if (scheme == 2 || scheme == 5 || scheme == 8) {
				return Double.toString(this.getTheCategoryToEdit().getConstant());
			}
		}
		return null;
	}

	/**
	 * Gets the constant used in a scheme that uses a constant. If it is not used the method returns null. The
	 * method should be used before checking a possible first and second number
	 * @return The constant, or null if no constant is used.
	 */
	public String getGroupConstant() {
		if (this.getTheCategoryToEdit() == null) {
			return null;
		}
		return Double.toString(this.getTheCategoryToEdit().getConstant());
	}

	/**
	 * Gets the label set to be used for the new group.
	 * @return
	 */
	public String getEditableCategoryLabel() {
		GroupingTabulateCategory category = this.getTheCategoryToEdit();
		if (category == null) {
			return null;
		}
		// Labels store "|" as "&#124;". It is turned back into "|" for the text field.
		return category.getLabel().replaceAll("&#124;", "|");
	}

	public GroupingTabulateCategory getTheCategoryToEdit() {

		List<GroupingTabulateCategory> groups = this.getVariableToGroup().getGroupingCategories();
		for (int i = 0; i < groups.size(); i++) {
			GroupingTabulateCategory category = groups.get(i);
			// Only showing groups can be edited, so a hidden selected code gives null here.
			if (category.getIsShowing() && this.getSelectedGroupForEdit() != null
				&& category.getCode().equals(this.getSelectedGroupForEdit())) {
					return category;
			}
		}
		return null;
	}

	/**
	 * Gets the new subset to use for creating a new group.
	 * @return A string with a comma separated list of category codes.
	 */
	public String getNewSubset() {
		TabulateVariable variable = this.getVariableToGroup();
		GroupingTabulateCategory remove = this.getTheCategoryToEdit();
		StringBuffer buffer = new StringBuffer();
		Category[] categories = variable.getCategories();

		// When the variable's only category is the group being edited, its calculation set is
		// expanded instead. Hidden groups in it are replaced, recursively, by the categories they
		// were built from, and showing groups and plain categories are kept as they are.
		if (categories.length == 1 && categories[0].getCode().equals(remove.getCode())) {
			//Probably due to that a calculation needed additional steps to get the minimum steps before to process.
			List<String> list = remove.getCalculationSetList();
			List<TabulateCategory> result = new Vector<TabulateCategory>();
			for (int i = 0; i < list.size(); i++) {
				TabulateCategory category = this.getCategoryFromCode(list.get(i));
				if (category instanceof GroupingTabulateCategory && ! category.getIsShowing()) {
					//Goes into the deleted category and gets the categories inside that belongs to it.
					recurseGroupingTabulateCategories((GroupingTabulateCategory)category, result);
				} else {
					//Shown and plain categories are used as they are.
					result.add(category);
				}
			}
			categories = result.toArray(new Category[result.size()]);
		}
		boolean first = true;
		for (Category item : categories) {
			TabulateCategory category = (TabulateCategory)item;
			// The edited group is left out of the subset. Alphanumeric codes are URL-encoded and
			// then have "&" escaped for HTML output. For example, codes A, B and the edited G give
			// "A,B".
			if (! category.getCode().equals(remove.getCode())) {
				if (! first) {
					buffer.append(",");
				}
				first = false;
				if (variable.isAlphaNumeric()) {
					buffer.append(URLUtils.encodeCode(category.getCode()).replaceAll("&", "&amp;"));
				} else {
					buffer.append(category.getCode());
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Gets a category from based on a category code.
	 * @param code the code for the category to fetch.
	 * @return The category connected to the code, null if it is not retrieved.
	 */
	private TabulateCategory getCategoryFromCode(String code) {
		TabulateVariable variable = this.getVariableToGroup();
		// Plain categories are looked up first, then grouping categories by code. The result is
		// null when neither matches.
		TabulateCategory cat = (TabulateCategory)variable.getCategory(code);
		if (cat == null) {
			List<GroupingTabulateCategory> groups = variable.getGroupingCategories();
			for (int i = 0; i < groups.size(); i++) {
				//Goes through the groups for finding the latest hits.
				GroupingTabulateCategory category = groups.get(i);
				if (category.getCode().equals(code)) {
					return category;
				}
			}
		}
		return cat;
	}

	/**
	 * Returns a recusrsice method, where the catgories are retrieved from a number of recurions.
	 * prevents any problem with removed calculation categories,
	 * @param category
	 * @param result
	 */
	private void recurseGroupingTabulateCategories(GroupingTabulateCategory category, List<TabulateCategory> result) {
		List<String> child = category.getCalculationSetList();
		//Goes through this list.
		for (int i = 0; i < child.size(); i++) {
			 TabulateCategory tabulateCategory = this.getCategoryFromCode(child.get(i));
			//If empty use the normal. If not do a recursive call.
			if (tabulateCategory instanceof GroupingTabulateCategory  && ! tabulateCategory.getIsShowing()) {
				recurseGroupingTabulateCategories((GroupingTabulateCategory)tabulateCategory, result);
			} else {
				result.add(tabulateCategory);
			}
		}
	}

	public String getEditNumber() {
		Matrix matrix = data.getTable();
		GroupingTabulateCategory category = this.getTheCategoryToEdit();
		int order = 0;
		int[] orders = matrix.getOrderOfVars();
		for (int j = 0 ; j < orders.length;  j++) {
			TabulateVariable var = matrix.getVariable(j);
			List<GroupingTabulateCategory> list = var.getGroupingCategories();
			for (int i = 0; i < list.size(); i++) {
				GroupingTabulateCategory groupingTabulateCategory = list.get(i);
				// The number is the running position of the edited group among the grouping
				// categories of all variables, in table order. If variable 0 has two groups and
				// the edited group is the first on variable 1, the result is "2". If no group
				// matches, it is the total count.
				if (groupingTabulateCategory.getCode().equals(category.getCode())) {
					return Integer.toString(order);
				}
				order++;
			}
		}
		return Integer.toString(order);
	}

	private List<Hashtable<String, String>> createSubEditableGroups(int indexToReturn) {
		TabulateVariable variable = this.getVariableToGroup();
		GroupingTabulateCategory category = this.getTheCategoryToEdit();
		String selectedCat = this.getSelectedGroupForEdit();
		//Adds all of the categories
		//Only does calculation with two items here, so it is alsways subtract, div, pc, pcTot and pcGrow.
		int scheme = category.getCalculationScheme();
		// 1 is two categories (schemes 4, 7, 10, 11, 13), 2 is a category then a constant (2, 5,
		// 8), 3 is a constant then a category (3, 6, 9). These groupings match getFirstNumber and
		// getTheSecondNumber.
		int calcType = 0;
		int first = 0;
		if (scheme == 4 || scheme == 7 || scheme == 10 || scheme == 11 || scheme == 13) {
			//Calculations between two categories.
			calcType = 1;
		} else if (scheme == 2 || scheme == 5 || scheme == 8) {
			//Calculations that have one item, where the other is constant.
			calcType = 2;
		} else if (scheme == 3 || scheme == 6 || scheme == 9) {
			//The first value is a constant.
			calcType = 3;
		}
		assert (calcType > 0);
		List<String> cats = category.getCalculationSetList();
		//Gets all the categories that can be used.
		CategoryTreeNode allCats = this.getAllValidCategories();
		// The one spacer table, with an empty key and value, is shared by every list. It goes
		// before the categories when the constant is the first operand and after them when it is
		// the second.
		Hashtable<String, String> spacer = new Hashtable<String, String>();
		spacer.put("", "");
		for (int i = 0; i < cats.size(); i++) {
			String setCode = cats.get(i);
			List<Hashtable<String, String>> categories = new Vector<Hashtable<String, String>>();
			if(calcType == 3) {
				categories.add(spacer);
				first = 1;
			}
			Enumeration<CategoryTreeNode> e = allCats.depthFirstEnumeration();
			while (e.hasMoreElements()) {
				CategoryTreeNode cat = e.nextElement();
				// For two-category schemes, and for an unmatched scheme where calcType stays 0,
				// ALL-LEVEL is never offered. Under scheme 11 every tree node is skipped, so only
				// the grouping categories added below remain.
				if (calcType <= 1 && (scheme == 11 || cat.getCatCode().equals("ALL-LEVEL"))) {
					//All level option for the first.
					continue;
				}
				Hashtable<String, String> result = new Hashtable<String, String>();
				result.put("label", cat.getLabel());
				result.put("code", cat.getCatCode());
				if (setCode.equals(cat.getCatCode())) {
					result.put("selected", "selected");
				}
				categories.add(result);
			}
			if (calcType == 2) {
				categories.add(spacer);
			}
			//Gets each of the groups, excluding any groups that are lower in hirachy as these then will make an endless loop.
			this.getGroupingCategories(variable, selectedCat, category, setCode, categories);
			// With indexToReturn 0 this returns the list for set position "first": 0 normally, or
			// 1 when the constant comes first and position 0 holds the spacer. Any other index
			// returns the list for position 1. A calculation set too short for the requested
			// position makes this method return null.
			if (indexToReturn == 0 && i == first) {
				//Means only the first should be returned.
				return categories;
			} else if (i == 1) {
				return categories;
			}
		}
		 return null;
	}

	private void getGroupingCategories(TabulateVariable variable,  String selectedCat, GroupingTabulateCategory category, String setCode, List<Hashtable<String, String>> categories) {
		List<GroupingTabulateCategory> list = variable.getGroupingCategories();
		List<String> set = category.getCalculationSetList();
		Hashtable<String, String> contain = new Hashtable<String, String>();
		for (int i = 0; i < set.size(); i++) {
			String s = set.get(i);
			contain.put(s, "");
		}
		for (int j = 0; j < list.size(); j++) {
			GroupingTabulateCategory cat = list.get(j);
			// Grouping categories are kept in creation order, so stopping at the selected group
			// offers only groups created before it.
			if (cat.getCode().equals(selectedCat)) {
				//A group is not allowed to use a group that is after itself, so when that is reached finished.
				return;
			} else if (cat.getDescendantForCode(category.getCode()) != null) {
				//One of the lower is using the category that is being selected, so this cannot be used.
				continue;
			} else if (cat.getIsShowing() || contain.containsKey(cat.getCode())) {
				//Only add it is is showing and all of the deleted do not have this group as a choice.

				Hashtable<String, String> result = new Hashtable<String, String>();
				result.put("label", cat.getLabel());
				result.put("code", cat.getCode());
				if (!cat.getIsShowing()) {
					result.put("deleted", "");
				}
				result.put("type", "GroupingTabulateCategory");
				if (setCode.equals(cat.getCode())) {
					result.put("selected", "selected");
				}
				categories.add(result);
			}
		}
	}
	
	/**
	 * Gets a comma separated list with the codes of the children of the category being edited.
	 * @return
	 */
	public String getGroupCats() {
		GroupingTabulateCategory category = this.getTheCategoryToEdit();
		StringBuffer buffer = new StringBuffer();
		Enumeration<TabulateCategory> enumeration = category.children();
		while (enumeration.hasMoreElements()) {
			TabulateCategory cat = enumeration.nextElement();
			if (buffer.length() > 0) {
				buffer.append(",");
			}
			buffer.append(cat.getCode());
		}
		return buffer.toString();
	}

	/**
	 * Gets true if the category can be deleeted directly.
	 * @return True if the category, that is currently being edited, can be deleted directly, that is the adequate command can be seen in the velocity java script methods. 
	 */
	public boolean getIfDirectlyDeletable() {
		TabulateVariable variable = this.getVariableToGroup();
		GroupingTabulateCategory category = this.getTheCategoryToEdit();
		List<GroupingTabulateCategory> groups = variable.getGroupingCategories();
		for (GroupingTabulateCategory group : groups) {
			// The group cannot be deleted directly while any group on the variable has it as a
			// descendant.
			if (group.getDescendantForCode(category.getCode()) != null) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Gets menues for the top of the edit window.
	 * @return a list over menues.
	 */
	public List<Hashtable<String, String>> getMenues() {
		TabulateVariable variable = this.getVariableToGroup();
		List<Hashtable<String, String>> menu = new Vector<Hashtable<String, String>>();
		boolean doEdit = this.getIfIsEdit();

		Hashtable<String, String> add = new Hashtable<String, String>();
		add.put("label", translation.getString("group_add"));
		if (doEdit) {
			add.put("style", "notselected");
			add.put("href", this.getAddUrl(request));
		} else {
			add.put("style", "selected");
		}
		menu.add(add);

		Hashtable<String, String> edit = new Hashtable<String, String>();
		edit.put("label", translation.getString("group_edit"));
		if (doEdit) {
			edit.put("style", "selected");
		} else {
			String[] groups = this.getGroupsOnVariable(request, variable);
			// Edit is disabled when the request has no "group" parameter or no group link could be
			// built.
			if (groups == null || groups.length == 0) {
				edit.put("style", "disabled");
			} else {
				edit.put("href", this.getEditUrl(request));
				edit.put("style", "notselected");
			}
		}
		menu.add(edit);
		return menu;
	}

	/**
	 * Gets true if the mode is eidt. False means add mode.
	 * @return True if it is edit. If not the mode should be to add.
	 */
	public boolean getIfIsEdit() {
		 String Edit = request.getParameter("edit");
		 boolean doEdit = false;
		 if (Edit != null) {
			// Edit mode means the "edit" parameter is present with any value, even an empty one.
			doEdit = true;
		 }
		 return doEdit;
	}

	/**
	 * Gets the url for adding.
	 * @param request
	 * @return The string for the url to use.
	 */
	private String getAddUrl(HttpServletRequest request) {
		StringBuffer link = new StringBuffer();
		link.append(ServletUtils.getServletUrlPrefix(request, null));
		link.append("?");
		// Dropping "edit" and "toedit" returns the page to add mode.
		String[] remove = {"edit", "toedit"};
		link.append(URLUtils.excludeQueryParameter(remove));
		return link.toString();
	}

	/**
	 * Gets the url used for editing a group.
	 * @param request
	 * @return The url to use.
	 */
	private String getEditUrl(HttpServletRequest request) {
		StringBuffer link = new StringBuffer();
		link.append(ServletUtils.getServletUrlPrefix(request, null));
		link.append("?");
		link.append(URLUtils.excludeQueryParameter(new String[]{}));
		// The link is written into HTML, so parameters are joined with "&amp;".
		link.append("&amp;");
		link.append(HTMLUtils.encode("edit"));
		link.append("=");
		link.append("true");
		//Need to fetch the item to edit, if there are more than one of them.

		TabulateVariable variable = this.getVariableToGroup();
		if (variable != null) {
			List<GroupingTabulateCategory> groups = variable.getGroupingCategories();
			//One of them is set so need to count.
			int visibleCount = 0;
			int index = 0;
			// "toedit" is added only when exactly one group is showing. In that case index holds
			// that group's position.
			for (int i = 0; i < groups.size(); i++) {
				GroupingTabulateCategory category = groups.get(i);
				if (category.getIsShowing()) {
					visibleCount ++;
					index = i;
				}
			}
			if (visibleCount == 1) {
				//Only one group at the variable so take that one for edit.
				link.append("&amp;");
				link.append(HTMLUtils.encode("toedit"));
				link.append("=");
				link.append(variable.getGroupingCategories().get(index).getCode());
			}
		}
		return link.toString();
	}

	/**
	 * Gets the calculation groups created on a particular category code.
	 * @param variable the variable to use as filter.
	 * @return An array of codes which are connected to the group, or null if no one connected.
	 */
	private String[] getGroupsOnVariable(HttpServletRequest request, TabulateVariable variable) {
		List<String> found = new Vector<String>();
		//Gets the groups listed.
		String[] groups = request.getParameterValues("group");
		if (groups == null) {
			return null;
		}
		//Filters based on the variable.
		List<GroupingTabulateCategory> grouped = variable.getGroupingCategories();
		for (int i = 0; i < grouped.size(); i++) {
			GroupingTabulateCategory grouping = grouped.get(i);
			try {
				// A group whose link cannot be built (WebException) is skipped, and the rest are
				// still tried.
				found.add(this.createGroupLink(variable, grouping));
			} catch (WebException e) {
				//Try the next
				log.debug("Remove the category: " + grouping.getCode());
			} catch (UnsupportedEncodingException e) {
				log.error(e, e);
			}
		}
		return found.toArray(new String[found.size()]);
	}

	/**
	 * Gets a category break down. The break down is to use for creating the different levels, that is
	 * when editing the different levels can be seen.
	 * @return
	 */
	public CategoryTreeNode getCategories() {
		boolean edit = this.getIfIsEdit();
		boolean isSlice = false;
		int calc_index = -1;
		TabulateVariable variable = this.getVariableToGroup();
		String calType = this.getSelectedType();
		isSlice = this.isInLayers(data.getTable(), variable);
		// Only these operators get the full tree with edit selections; the others get the flat
		// list from getAllCategories.
		if (calType.equals("add") || calType.equals("agg") || calType.equals("mul") || calType.equals("avg")) {
			//Additive and aggregate variables not that strict.
			TabulateCategory parent = variable.getRootCategory();
			//Adds a list of the top categories.
			List<TreeNode> parents = new Vector<TreeNode>();
			boolean removeAllLEVEL = this.doRemoveALLLEVEL(variable, data);
			// When ALL-LEVEL may be used, the root's children become the top parents, so the root
			// itself is not offered.
			if (removeAllLEVEL) {
				for (int i = 0; i < parent.getChildCount(); i++) {
					//Adds any non child of the top.
					parents.add(parent.getChildAt(i));
				}
			} else {
				parents.add(parent);
			}
			if (edit) {
				//Need to get the index of the showing cat to edit.
				List<GroupingTabulateCategory> grouped = variable.getGroupingCategories();
				TabulateCategory category = this.getTheCategoryToEdit();
				for (int i = 0; i < grouped.size(); i++) {
					GroupingTabulateCategory groupingTabulateCategory = grouped.get(i);
					if (groupingTabulateCategory.getCode().equals(category.getCode())) {
						calc_index = i;
						break;
					}
				}
			}
			CategoryTreeNode res = new CategoryStructure().doCategoryStructure(parents, variable, true, calc_index, isSlice, CategoryStructure.CALCULATION);
			if (edit) {
				//When being edit, the checked ones need to be set, but not the ones above.
				Hashtable<Object, String> selected = new Hashtable<Object, String>();
				List<String> set = this.getTheCategoryToEdit().getCalculationSetList();
				for (int i = 0; i < set.size(); i++) {
					selected.put(set.get(i), "");
				}
				Enumeration e = res.depthFirstEnumeration();
				while (e.hasMoreElements()) {
					CategoryTreeNode catNode = (CategoryTreeNode)e.nextElement();
					// Selection mirrors the calculation set exactly. Every other node, including
					// ancestors of selected ones, is explicitly cleared.
					if (selected.containsKey(catNode.getCatCode())) {
						//This is checked.
						catNode.setSelected(true);
					} else {
						catNode.setSelected(false);
					}
				}
			}
			return res;
		} else {
			return this.getAllCategories();
		}
	}

	/**
	 * Gets a list of all classes in the select box for the first.
	 * @return the list of all the classes available for the first choice or first and second choice. In case where there needs to be a combination, like the subtraction or divide or growth, then
	 * a combination list is returned. In this case there will never be any additional groups in the list, so here it is not needed to count for that.
	 * @see #getSecondCategoryList()
	 */
	public List<Hashtable<String, String>> getFirstCategoryList() {
		if (this.getIfIsEdit()) {
			//Need to load the saved items.
			String operator = this.getOperator(this.getTheCategoryToEdit());
			if (operator.equals("sub") || operator.equals("div") || operator.equals("pc") || operator.equals("pcTot") || operator.equals("pcGrow")) {
				//For certain categories the second value can also be a group, due to the fact that it is separated by an opretaor.
				return  this.createSubEditableGroups(0);
			}
		}
		return this.createChoosers(this.getAllCategories(), 0);
	}

	/**
	 * Gets the all the categories (not the ones part of this group only) to be used in the second select box.
	 * @return A list of the categories available to be used. If it only a single choice only one will be on the list.
	 * @see #getFirstCategoryList() is where the explaination.
	 */
	public List<Hashtable<String, String>> getSecondCategoryList() {
		if (this.getIfIsEdit()) {
			String operator = this.getOperator(this.getTheCategoryToEdit());
			if (operator.equals("sub") || operator.equals("div") || operator.equals("pc") || operator.equals("pcTot") || operator.equals("pcGrow")) {
				return this.createSubEditableGroups(1);
			}
		}
		return this.createChoosers(this.getAllCategories(), 1);
	}

	/**
	 * Gets creates a list with all the current categories that all of them can be used for the calculation. Both
	 * @return A list with all of the categories that can be used in either left or right side, based on why is needed
	 * @see #getSecondCategoryList()
	 */
	private CategoryTreeNode getAllCategories() {
		CategoryTreeNode cats = this.getAllValidCategories();
		String calType = this.getSelectedType();
		//For calcualtion groups we need the calculation use the top only. Not the group as such.
		if (!calType.equals("pcTot")) {
			this.addGroupedCategories(cats);
		}
		return cats;
	}

	/**
	 * Creates the choices for the lists that are used for selecting categories. Based on if any one has been selected.
	 * @param cats the categories to filter and there index to understand if any or a buttom that is selected of the alternative.
	 * @param i 0 for the first list, 1 for the second list.
	 * @return
	 */
	private List<Hashtable<String, String>> createChoosers(CategoryTreeNode cats, int i) {
		List<Hashtable<String, String>> result = new Vector<Hashtable<String, String>>();
		boolean first = true;
		Enumeration e = cats.depthFirstEnumeration();
		while (e.hasMoreElements()) {
			CategoryTreeNode catNode = (CategoryTreeNode)e.nextElement();
			if (catNode != null && !catNode.getCatCode().equals("ALL-LEVEL")) {
				Hashtable<String, String> table = new Hashtable<String, String>();
				String label = catNode.getLabel();
				// Labels over 33 characters are cut to 30 and given "...". A 40-character label
				// becomes 33 characters, and labels of 31 to 33 characters stay whole. A null
				// label falls back to the code.
				if (label != null && label.length() > 33) {
					label = label.substring(0, 30);
					label = label + "...";
				}
				table.put("label", catNode.getLabel() != null ? label : catNode.getCatCode());
				table.put("code", catNode.getCatCode());
				// In the first list the node enumerated last is preselected. If that node is
				// ALL-LEVEL or null it is skipped, and nothing is preselected.
				if (i == 0 && ! e.hasMoreElements()) {
					//First selected if it is the last.
					table.put("selected", "selected");
				} else if (i == 1 && first) {
					//Second should be first if there is no selected first.
					table.put("selected", "selected");
				}
				result.add(table);
			}
			// This is cleared after the first enumerated node even when that node was skipped. If
			// the first node is ALL-LEVEL, the second list has nothing preselected.
			first = false;
		}
		return result;
	}

	/**
	 * Adds a set of calculations to the upper index category. If the group is already been selected, it is not added.
	 * @param cats the category to add sets depending on if the category is shown or not.
	 */
	private void addGroupedCategories(CategoryTreeNode cats) {
		TabulateVariable variable = this.getVariableToGroup();
		List<GroupingTabulateCategory> grouped = variable.getGroupingCategories();
		for (int i = 0; i < grouped.size(); i++) {
			GroupingTabulateCategory category = grouped.get(i);
			if (category.getIsShowing()) {
				cats.add(new CategoryTreeNode(category, variable, false, CategoryStructure.CALCULATION));
			}
		}
	}

	/**
	 * Gets all the valid categories to use with the calculations.
	 * @return a list of all the categories that can be used. Normally all categories without
	 *  the "ALL-LEVEL" category will be returned.
	 */
	private CategoryTreeNode getAllValidCategories() {
		CategoryTreeNode tree = null;
		TabulateVariable variable = this.getVariableToGroup();
		Vector<TabulateCategory> cats = new Vector<TabulateCategory>();
		variable.getRootCategory().traverseDepthFirst(cats);
		//Defines wheter the ALL-LEVEL can be shown. This is done if there is only one child.
		boolean removeAllLEVEL = this.doRemoveALLLEVEL(variable, data);
		for (int i = 0; i < cats.size(); i++) {
			TabulateCategory category = cats.get(i);
			//The cat code does not match the ALL level cat code, or the ALL level may be used.
			if (!category.getCode().equals("ALL-LEVEL") || removeAllLEVEL) {
				CategoryTreeNode someNode = new CategoryTreeNode(category, variable, false, CategoryStructure.CALCULATION);
				if (tree == null) {
					tree = someNode;
				} else {
					tree.add(someNode);
				}
			}
		}
		// This is null when no category was accepted.
		return tree;
	}

	/**
	 * Gets true of the ALL-LEVEL category can be used.
	 * @param variable the variable where the categories are located.
	 * @param data the data connected to these categories. In situations where this is from a none addtitive measure, and there is more than one option, then it is also used.
	 * @return True if the group can remove it, if it has more than one category. So basically if not a single category.
	 */
	private boolean doRemoveALLLEVEL(TabulateVariable variable, TabulateData data) {
		// The rule has three steps. ALL-LEVEL may be used when the root has exactly one child.
		// Otherwise, with measures, it may be used when the selected measure's additivity is 2.
		// Failing that, it may also be used when the additivity is not 0 and the variable's type
		// is 1. Without measures, only the single-child test applies.
		boolean removeAllLEVEL = variable.getRootCategory().getChildCount() == 1;
		
		if (! removeAllLEVEL && data.usesMeasures()) {
			//Not normally allowed.
			removeAllLEVEL = ((MeasureVariable)data.getTable().getMeasureList().get(data.getTable().getSelectedMeasure())).getAdditivity() == MeasureVariable.NON_ADDITIVE;
		}

		if (! removeAllLEVEL && data.usesMeasures()) {
			//None additive so has to be careful.
			if (((MeasureVariable)data.getTable().getMeasureList().get(data.getTable().getSelectedMeasure())).getAdditivity() != MeasureVariable.FLOW
					&& variable.getType() == TabulateVariable.TIME) {
				removeAllLEVEL = true;
			}
		}
		return removeAllLEVEL;
	}
	
	/**
	 * Gets true if the variable is in a layer. If any other modes are used it returns false.
	 * @param table The matrix holding the variable.
	 * @param var the variable to check.
	 * @return True if the variable is in the layer, else false.
	 */
	private boolean isInLayers(Matrix table, TabulateVariable var) {
		int length = table.getOrderOfVars().length;
		for (int i = 0; i < length; i++) {
			TabulateVariable current = table.getVariable(i);
			if (current.getCode().equals(var.getCode())) {
				return i >= table.getBoundary2();
			}
		}
		return false;
	}
}
