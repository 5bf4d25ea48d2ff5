/*
 * Models a categorical variable whose categories form a tree split into levels, with level 0
 * holding the single root category and each deeper level holding finer categories. The categories
 * array is the current display selection; mainCatMap indexes every tree category and grouping
 * category by code, while arrayCatMap indexes only what the array holds. A variable is built with
 * addLevel and addCategory, then finish() computes bottom-level indices from the root and selects
 * the deepest level, which loads its categories into the array. Grouping categories, built from
 * subcategory lists, a CellCalculator or a table-algebra expression, are appended to that array.
 * The class also serves as a Swing TreeNode whose children are the non-root levels, and writes DDI
 * and request XML.
 */
package telnebex.client.app.explorer.data;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.tree.TreeNode;

import telnebex.api.utils.XMLUtils;
import telnebex.client.app.explorer.data.table_algebra.TableAlgebraParseException;
import telnebex.client.app.explorer.data.table_algebra.TableAlgebraParser;
import telnebex.client.app.explorer.data.table_algebra.TableAlgebraScanner;
import telnebex.util.i18n;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * 
 * An extension of the Variable class that supports a hierarchical 
 * category structure organised in levels.
 */
public class TabulateVariable extends Variable 
	implements Serializable, TreeNode, Cloneable {
	/**
	 * Values for type; GEOGRAPHICAL and TIME add the geogr and timeDmns attributes in
	 * getPrepareDataXML and getMoveCubeXML.
	 */
	public static final int NORMAL = 0;
	public static final int TIME = 1;
	public static final int GEOGRAPHICAL = 2;

	/**
	 * Raw index into the categories array, hidden entries included; setCategories moves it so it
	 * keeps pointing at the same code when that code is still present.
	 */
	protected int selectedCategory=0;
	protected int selectedLevel;
	protected double total=-1;
	protected double validTotal=-1;
	/**
	 * Stays 0 until addLevel or finish sets it, and getNumLevels falls back to levels.size() while
	 * it is 0.
	 */
	protected int numLevels;
	protected List<Level> levels;
	protected TreeNode parent;
	protected int type=NORMAL;
	private String validname;
	private int dataLevel;
	/**
	 * Codes of the entries in the categories array, read by contains(); addCatForDisplay and
	 * removeCatForDisplay let it run ahead of the array until updateCatArrayFromCatMap applies it.
	 */
	private Map<String,TabulateCategory> arrayCatMap;
	/**
	 * Created by the first addCategory call, so getCategory(String), getCatCount, isCodeValid and
	 * code generation need at least one category added first.
	 */
	private Map<String,TabulateCategory> mainCatMap;
	private CubeManager cubeManager=null;
	protected int index=-1;
	private boolean isrequestedbylevel=false;
	private boolean alphaNumeric;
	/**
	 * Set by the display add and remove methods, and cleared once updateCatArrayFromCatMap has
	 * rebuilt the array.
	 */
	private boolean catMapModified=false;
	protected List<GroupingTabulateCategory> groupCats = new Vector<GroupingTabulateCategory>();

	private static Log logger = LogFactory.getLog(TabulateVariable.class);
	
	/**
	 * Orders ALL-LEVEL first, then valid before invalid categories, then numeric codes by value,
	 * falling back to string order when a code does not parse.
	 */
	public static final Comparator<TabulateCategory> comp = new Comparator<TabulateCategory> () {
		public int compare(TabulateCategory cat1, TabulateCategory cat2) {
			double toReturn = 0;
			if(cat1.getCode().equals("ALL-LEVEL") 
					&& cat2.getCode().equals("ALL-LEVEL"))
				return 0;
			if(cat1.getCode().equals("ALL-LEVEL"))
				return -1;
			if(cat2.getCode().equals("ALL-LEVEL"))
				return 1;

			// put valid cats at the beginning
			if(cat1.isValid() && !cat2.isValid())
				return -1;
			if(!cat1.isValid() && cat2.isValid())
				return 1;
			try {
				double num1 = Double.parseDouble(cat1.getCode());
				double num2 = Double.parseDouble(cat2.getCode());
				toReturn = num1 - num2;
				// Dividing by the absolute value reduces the difference to -1, 0 or 1 before the
				// int cast, so a gap of 0.5 (codes 1.5 and 1.0) yields 1 rather than truncating to
				// 0.
				toReturn = toReturn == 0 ? 0 : toReturn / Math.abs(toReturn);
			} catch (NumberFormatException nfe) {
				// Reached when either code is not numeric, so "10" against "A" is ordered as
				// strings.
				return cat1.getCode().compareTo(cat2.getCode());
			}
			return (int) toReturn;
		}
	};

	/**
	 * Deep copy: rebuilds the levels and their geo maps, clones the source tree into this
	 * variable, then maps the source's selection and grouping categories onto the new instances by
	 * code.
	 */
	public TabulateVariable(TabulateVariable tv) {
		this(tv.getCode(), tv.getLabel(), tv.getNumCategories(), tv.getType(), tv.isAlphaNumeric());
		for(int i=0; i < tv.getNumLevels(); i++) {
			addLevel(i, tv.getLevelName(i));
			setGeoMap(tv.getMapID(i), tv.getMapFormat(i), i);
		}

		// Clones the source hierarchy down to the deepest level, handing this variable over as the
		// target.
		tv.getRootCategory().cloneToDepth(levels.size() - 1, this);
		// finish must run before setDataLevel, which reads the root category from level 0.
		finish();
		setDataLevel(tv.getDataLevel());
		Category[] oldCats = tv.getCategories();
		int numRegularCats = 0;
		for(int i=0; i < oldCats.length; i++)
			if(!(oldCats[i] instanceof GroupingTabulateCategory))
				numRegularCats++;

		// Sized for regular categories only; the grouping categories are appended afterwards by
		// addGroupingCategory, which grows the array one entry at a time.
		Category[] tmpCats = new Category[numRegularCats];
		List<TabulateCategory> allCats = new ArrayList<TabulateCategory>(getCatCount());
		// this map keeps track of all the categories we added so that
		// the new instances can be looked up by code
		TreeMap<String,TabulateCategory> tmpCatMap = new TreeMap<String, TabulateCategory>();
		getRootCategory().traverseDepthFirst(allCats);
		assert (allCats.size() == getCatCount());
		int index = 0;
		for (TabulateCategory tabulateCategory : allCats) {
			tmpCatMap.put(tabulateCategory.getCode(), tabulateCategory);
			// Entries are picked in depth-first order of the new tree, so the copy's array follows
			// the hierarchy order rather than the source array's order.
			if(tv.contains(tabulateCategory.getCode())) {
				tmpCats[index] = tabulateCategory;
				index ++;
			}
		}
		setCategories(tmpCats);
		setName(tv.getName());
		List oldGroupCats = tv.getGroupingCategories();
 		for(int i=0; i < oldGroupCats.size(); i++) {
			GroupingTabulateCategory oldGrpCat = (GroupingTabulateCategory) oldGroupCats.get(i);
			List subCats = oldGrpCat.getSubCategories();
			List<TabulateCategory> newSubCatList = new ArrayList<TabulateCategory>(subCats.size());
			for(int j=0; j < subCats.size(); j++) {
				TabulateCategory subCat = (TabulateCategory) subCats.get(j);
				// Subcategories are resolved by code to the new instances, including grouping
				// categories registered by earlier iterations of this loop.
				newSubCatList.add(tmpCatMap.get(subCat.getCode()));
			}
			TabulateCategory[] newSubCats = newSubCatList.toArray(new TabulateCategory[newSubCatList.size()]);
			// This overload passes a null code, so the copy gets a freshly generated code;
			// tmpCatMap keeps the old code pointing at the new instance.
			GroupingTabulateCategory gCat = addGroupingCategory(oldGrpCat.getLabel(), newSubCats, oldGrpCat.isRecode());
			tmpCatMap.put(oldGrpCat.getCode(), gCat);
		}
	}

	/**
	 * The categories array starts with nCats empty slots, filled through setCategory(index) or
	 * replaced wholesale by setCategories.
	 */
	public TabulateVariable(String code, String label, int nCats, int type) {
		super(code,label);
		this.type=type;
		levels = new Vector<Level>();
		categories = new Category[nCats];
		arrayCatMap = new TreeMap<String,TabulateCategory>();
	}

	public TabulateVariable(String code, String label, int nCats) {
		super(code,label);
		levels = new Vector<Level>();
		categories = new Category[nCats];
		arrayCatMap = new TreeMap<String,TabulateCategory>();
	}

	public TabulateVariable(String code, String label, int nCats, String name) {
		super(code,label,name);
		levels = new Vector<Level>();
		categories = new Category[nCats];
		arrayCatMap = new TreeMap<String,TabulateCategory>();
	}

	public TabulateVariable(String code, String label, int nCats, int type, boolean alphaNumeric) {
		this(code, label, nCats, type);
		this.alphaNumeric = alphaNumeric;
	}

	public void setCubeManager(CubeManager cubeManager) {
		this.cubeManager=cubeManager;
	}

	protected CubeManager getCubeManager() {
		return this.cubeManager;
	}

	/** 
	 * Flags variables that are alpha in nature. If
	 * not then they should not be sorted in a lexographical way.
	 */
	public boolean isAlphaNumeric() {
		return this.alphaNumeric;
	}

	public void setIsAlphaNumeric(boolean alpha) {
		this.alphaNumeric = alpha;
	}
	
	/**
	 * Two variables are equal when their deepest levels hold the same set of category path
	 * strings, regardless of order, selection or grouping categories.
	 */
	public boolean equals(Object o) {
		
		if (!(o instanceof TabulateVariable)) return false;
		
		TabulateVariable var = (TabulateVariable)o;
		TabulateCategory[] array1 = this.getCategories(this.getNumLevels()-1);
		TabulateCategory[] array2 = var.getCategories(var.getNumLevels()-1);
		
		if (array1.length != array2.length)
			return false;
		
		HashSet<String> set1=new HashSet<String>();
		for (TabulateCategory element : array1)
			set1.add(element.getPathString());
	  
	    HashSet<String> set2=new HashSet<String>();
	    for (TabulateCategory element : array2)
	        set2.add(element.getPathString());
	  
		return set1.equals(set2);		
	}

	/**
	 * Counts every array entry, hidden and grouping ones included, unlike getNumCategories which
	 * counts only showing entries.
	 */
	public int getAllCatCount() {
		return this.categories.length;
	}

	/**
	 * Gets a category by its code. Note that the code will be unique.
	 * @param code the code
	 * @return the category with the given code
	 */
	public Category getCategory(String code) {
		return mainCatMap.get(code);
	}

	/**
	 * Get number of categories that are either showing (ie. in the 
	 * categories array) or have significant weights
	 * @return int relevant categories count
	 */
	public int getRelevantCatCount() {
		// Counts an entry if it is valid or showing; the cast assumes every array entry is a
		// TabulateCategory.
		int count = 0;
		for (Category categorie : this.categories) {
			if (categorie.isValid() || ((TabulateCategory) categorie).getIsShowing())
				count++;
		}

		return count;
	}

	/** 
	 * Get number of categories 
	 * @return int number of valid categories. here valid means the weight is
	 * significant or not equal to 0
	 */
	public int getValidCatCount() {
		int count=0;
		for (Category categorie : this.categories) {
			if (categorie.isValid())
				count++;
		}

		return count;
	}

	public int getCatCount() {
		return mainCatMap.size();
	}

	public int getLevelCatCount() {
		// Index 1 is the first level below the root level.
		Level lev=levels.get(1);
		return lev.getValidCatCount();
	}

	/**
	 * Get only weighted cats
	 */
	public Category[] getValidCategories() {
		// Sized by getValidCatCount so the second pass over the same array fills it exactly.
		TabulateCategory[] valCats=new TabulateCategory[getValidCatCount()];
		int count=0;
		for (Category categorie : this.categories) {
			if (categorie.isValid()) {
				valCats[count]=(TabulateCategory)categorie;
				count++;
			}
		}

		return valCats;
	}

	/**
	 * Get number of showing categories in the categories array.
	 */
	@Override
	public int getNumCategories() {
		// Returns the same count as getShowingCatCount().
		int count = 0;
		for (Category categorie : this.categories) {
			if (((TabulateCategory) categorie).getIsShowing())
				count++;
		}

		return count;
	}

	/**
	 * Get only the showing categories
	 */
	public TabulateCategory[] getShowingCategories() {
		List<TabulateCategory> showing = new ArrayList<TabulateCategory>(this.categories.length);
		for (Category tabulateCategory : this.categories) {
			if (((TabulateCategory) tabulateCategory).getIsShowing())
				showing.add((TabulateCategory) tabulateCategory);
		}

		TabulateCategory[] categories = new TabulateCategory[showing.size()];
		int counter=0;
		for (TabulateCategory category : showing) {
			categories[counter] = category;
			counter++;
		}

		return categories;
	}

	/**
	 * Gets the showing cat count. The count is taken from the categories[] and not
	 * for the level
	 * @return the showing cat count
	 */
	public int getShowingCatCount() {
		int count = 0;
		for (Category categorie : this.categories) {
			if (((TabulateCategory) categorie).getIsShowing())
				count++;
		}
		
		return count;
	}

	/**
	 * Get showing cat count for 
	 * level index.
	 */
	public int getShowingCatCount(int index) {
		// Level 0 holds the root, so caller index 0 reads list entry 1.
		Level lev=levels.get(index+1); // taking non artificial level into account
		return lev.getShowingCatCount();
	}

	/**
	 * Has invalid categories
	 */
	public boolean hasInvalids() {
		// Stops at the first invalid entry; an empty array gives false.
		boolean invalids=false;
		int i=0;
		while (i < this.categories.length && !invalids) {
			invalids=!this.categories[i].isValid();
			i++;
		}

		return invalids;
	}

	/**
	 * Have invalid showing
	 */
	public boolean hasInvalidsShowing() {
		boolean invalidShowing=false;
		int i=0;
		while (i < this.categories.length && !invalidShowing) {
			invalidShowing=(!this.categories[i].isValid() 
				&& ((TabulateCategory)this.categories[i]).getIsShowing());
			i++;
		}

		return invalidShowing;
	}

	/** 
	 * Sets the category.
	 */
	@Deprecated
	public void setCategory(String code, String label, double freq, boolean valid, int index) 
			throws IndexOutOfBoundsException {
		// Writes into the preallocated slots and records the code in arrayCatMap, but not in
		// mainCatMap or any level.
		if(index < categories.length) {
			TabulateCategory tmpCat = new TabulateCategory(code, label, freq, valid);
			categories[index]=tmpCat;
			arrayCatMap.put(tmpCat.getCode(), tmpCat);
		} else {
			throw new IndexOutOfBoundsException("Array: categories is full. ArrayLength: " + 
					categories.length + " -index: " + index + ", in Var " + code);
		}
	}

	public TabulateCategory[] getCategories(int level) {
		// Casts the level's array, so the level must hold a TabulateCategory[].
		return (TabulateCategory[])levels.get(level).getCategories();
	}

	/**
	 * Registers the category in mainCatMap, links it to this variable and adds it to the given
	 * level, creating that level when levels.get fails.
	 */
	public void addCategory(Category cat, int level, String levelName) {
		if (mainCatMap == null)
			mainCatMap = new TreeMap<String,TabulateCategory>();

		TabulateCategory category = (TabulateCategory) cat;
		mainCatMap.put(cat.getCode(), category);
		Level l;
		try{
			l=levels.get(level);
		}catch(Exception e){
			// The new level is appended to the end, so its list position equals its number only
			// when levels are created in the order 0, 1, 2 and so on.
			l=new Level(this,level,levelName);
			this.levels.add(l);
		}

		category.setVariable(this);
		l.addCategory(category);
	}

	public GroupingTabulateCategory addGroupingCategory(String label, TabulateCategory[] cats,
	boolean recode) {
		// Uses scheme -1 and constant 0, and a generated code.
		return addGroupingCategory(label, cats, -1, 0, recode);
	}

	/**
	 * Draws random ints until one maps to a code absent from mainCatMap. Example: nextInt gives
	 * -1234567890, abs gives 1234567890, division by 10000 gives 123456, so the candidate is
	 * "123456".
	 */
	public String generateCode() {
		Random r = new Random();
		String codeCandidate;
		boolean still_looking = true;

		do {
			int codeCandidateAsInt = r.nextInt();
			codeCandidateAsInt = makePositive(codeCandidateAsInt);
			codeCandidateAsInt = reduce(codeCandidateAsInt);
			codeCandidate = String.valueOf(codeCandidateAsInt);
			still_looking = checkCodeUsage(codeCandidate);
		} while(still_looking);
		
		return codeCandidate;
	}

	public GroupingTabulateCategory addGroupingCategory(String code, String label, TabulateCategory[] cats, 
			int scheme, double constant, boolean recode) {
		// A null code gets a generated one; an explicit code must not already be used by any tree
		// or grouping category.
		if(code==null)
			code = generateCode();
		else if(checkCodeUsage(code))
			throw new IllegalArgumentException("code in use");

		GroupingTabulateCategory gCat = new GroupingTabulateCategory(code, label, cats,  scheme, constant, recode);
		groupCats.add(gCat);
		// the grouping category is appended to the end of the categories array
		Category[] tmpCats = new Category[categories.length + 1];
		for(int i=0; i < categories.length; i++)
			tmpCats[i] = categories[i];
		tmpCats[tmpCats.length - 1] = gCat;
		setCategories(tmpCats);
		mainCatMap.put(gCat.getCode(), gCat);
		gCat.setVariable(this);
		
		return gCat;
	}

	public GroupingTabulateCategory addGroupingCategory(String label, TabulateCategory[] cats, 
			int scheme, double constant, boolean recode) {
		return addGroupingCategory(null, label, cats, scheme, constant, recode);
	}

	/**
	 * Unlike the scheme overload, this always generates the code.
	 */
	public GroupingTabulateCategory addGroupingCategory(String label, TabulateCategory[] cats, 
			CellCalculator calc, boolean recode) {
		String code = generateCode();
		GroupingTabulateCategory gCat = new GroupingTabulateCategory(code, label, cats, calc, recode);
		groupCats.add(gCat);
		// the grouping category is appended to the end of the categories array
		Category[] tmpCats = new Category[categories.length + 1];
		for(int i=0; i < categories.length; i++)
			tmpCats[i] = categories[i];
		tmpCats[tmpCats.length - 1] = gCat;
		setCategories(tmpCats);
		
		mainCatMap.put(gCat.getCode(), gCat);
		gCat.setVariable(this);
		
		return gCat;
	}

	/**
	 * Parses the expression with this variable given to the parser; a GroupingTabulateCategory
	 * result is made showing and labelled, and any other result returns null.
	 */
	public GroupingTabulateCategory addGroupingCategory(String label, String expression) 
			throws TableAlgebraParseException {
		TableAlgebraParser parser = new TableAlgebraParser(new TableAlgebraScanner(new StringReader(expression)));
		parser.setVariable(this);
		Object o=null;
		try{
			o=parser.parse().value;
			if(o instanceof GroupingTabulateCategory) {
				GroupingTabulateCategory gCat = (GroupingTabulateCategory)o;
				// Showing groups are kept by cleanUpGrpCats, so this also protects the result from
				// later clean-ups.
				gCat.setIsShowing(true);
				gCat.setLabel(label);
				return gCat;
			}
		} catch(TableAlgebraParseException e) {
			// On failure, hidden grouping categories not contained in a kept group are dropped
			// from groupCats and mainCatMap; exceptions other than TableAlgebraParseException are
			// rethrown as UNRECOVERABLE.
			cleanUpGrpCats();
			throw e;
		} catch(Exception e) {
			cleanUpGrpCats();
			throw new TableAlgebraParseException(TableAlgebraParseException.UNRECOVERABLE,-1);
		}
		return null;
	}

	private boolean checkCodeUsage(String code) {
		return mainCatMap.containsKey(code);
	}

	/**
	 * @return List of any grouping categories added for this variable
	 */
	public List<GroupingTabulateCategory> getGroupingCategories() {
		// A read-only view of the current list; cleanUpGrpCats replaces the list, so a view taken
		// earlier keeps showing the old one.
		return Collections.unmodifiableList(groupCats);
	}
	public boolean hasGrouping(){
		return groupCats !=null && groupCats.size()>0;
	}
	/**
	 * Hides a grouping category and removes it from this variable.
	 * @param cat the category to remove
	 */
	public void removeGroupingCategory(TabulateCategory cat) {
		// Only hides the category and prunes groupCats and mainCatMap; the entry stays in the
		// categories array.
		cat.setIsShowing(false);
		cleanUpGrpCats();
	}

	/**
	 * Removes all grouping categories
	 */
	public void clearGroupingCategories() {
		// Removes each group from both the array and mainCatMap before emptying the list.
		for(TabulateCategory cat : groupCats) {
			removeFromCategoriesArray(cat.getCode());
			mainCatMap.remove(cat.getCode());
		}
		groupCats.clear();
	}

	private void removeFromCategoriesArray(String code) {
		// Returning early also avoids new ArrayList(-1), which throws IllegalArgumentException.
		if(categories.length == 0) return;
		
		List<Category> cats = new ArrayList<Category>(categories.length - 1);
		for (Category categorie : categories) {
			Category category = (Category) categorie;
			if (!category.getCode().equals(code))
				cats.add(category);
		}
		setCategories(cats.toArray(new Category[cats.size()]));
	}

	private void cleanUpGrpCats() {
		// Keeps showing groups plus hidden groups contained in a group already kept; because the
		// scan follows list order, a hidden group is kept only when its container appears earlier.
		// Each code is removed from mainCatMap and put back only if kept.
		List<GroupingTabulateCategory> v = new ArrayList<GroupingTabulateCategory>((int)(groupCats.size() * 1.1));
		for (GroupingTabulateCategory cat : groupCats) {
			mainCatMap.remove(cat.getCode());
			if(cat.getIsShowing()) {
				v.add(cat);
				mainCatMap.put(cat.getCode(), cat);
				continue;
			}
			
			for (TabulateCategory tmpCat : v) {
				if (tmpCat.contains(cat.getCode())) {
					v.add(cat);
					mainCatMap.put(cat.getCode(), cat);
					break;
				}
			}
		}
		groupCats = v;
	}

	/**
	 * Raw array index, hidden entries included.
	 */
	public TabulateCategory getAllCategory(int index) {
		return (TabulateCategory)categories[index];
	}

	/** 
	 * All we have to do here is to walk through the categories array returning
	 * the nth showing category where zero <= n<=showing categories.
	 */
	public Category getCategory(int index) {
		// Maps a showing index to an array index by bumping index for each hidden entry at or
		// before it. Example: showing flags [yes, no, yes] and index 1 give index 2 after the
		// hidden entry, returning the third entry. An out-of-range index is logged and c keeps its
		// last value, null if the first read failed.
		Category c = null;
		try {
			for(int i=0;i < categories.length;i++) {
				if (!((TabulateCategory) this.categories[i]).getIsShowing()) {
					// if hidden ignore
					if (i <= index) {
						// shift should only apply where index is passed
						index++;
					}
				}
				
				c=categories[index];
			}
		} catch(ArrayIndexOutOfBoundsException e) {
			logger.error(e,e); // index out of range
		}
		
		return c;
	}

	// returns the index of the category among the showing categories,
	// or -1 if the code is not in the categories array
	@Override
	public int codeToIndex(String catCode) throws IndexOutOfBoundsException {
		// Example: array [A hidden, B, C] and code C give 2 minus 1 hidden entry, so 1, which
		// getCategory(1) maps back to C.
		int index=-1;
		boolean found=false;
		for(int i=0; i<categories.length && !found; i++) {
			if(this.categories[i].getCode().equals(catCode)) {
				index=i;
				index-=getHiddenCount(index); // subtract
				found=true;
			}
		}
		return index;
	}

	/**
	 * Once off hidden count for index
	 */
	private int getHiddenCount(int index) {
		int count=0;
		for(int i=0; i<index; i++) {
			if(!((TabulateCategory) this.categories[i]).getIsShowing())
				count++;
		}
		return count;
	}

	public int getNumLevels() {
		// While numLevels is 0, the count comes from the levels list itself.
		return numLevels==0? levels.size() : numLevels;
	}

	public int getNumCategoriesAtLevel(int level) {
		// The level's child count.
		Level lev=levels.get(level);
		return lev.getChildCount();
	}

	public void setSelectedCategory(int index) {
		this.selectedCategory=index;
	}

	public int getSelectedCategory() {
		return this.selectedCategory;
	}

	/**
	 * Returns the code of the currently selected category
	 */
	public String getSelectedCatCode() {
		// Reads the raw array slot given by selectedCategory.
		return categories[getSelectedCategory()].getCode();
	}

	/**
	 * Returns the label of the currently selected category
	 */
	public String getSelectedCatLabel() {
		return categories[getSelectedCategory()].getLabel();
	}

	public void addLevel(int levelNo, String levelName) {
		// numLevels follows the list size after each addition.
		levels.add(new Level(this, levelNo, levelName));
		numLevels=levels.size();
	}

	public int getSelectedLevel() {
		return selectedLevel;
	}

	/**
	 * Returns the name of the specified level
	 */
	public String getLevelName(int level) {
		// A negative level stands for mixed levels, as returned by getLevelOfSelectedCategories.
		if(level < 0)
			return i18n.getString("MIXED_LEVELS");
		Level l=levels.get(level);
		return l.getName();
	}

	/**
	 * A negative level leaves the array as it is; either way the selection goes back to the first
	 * entry, overriding what setCategories preserved.
	 */
	public void setSelectedLevel(int level) {
		this.selectedLevel=level;
		if (level>=0)
			setCategories(levels.get(level).getCategories());
		selectedCategory = 0;
	}

	public void setSelectedLevelAndCategory(int level, String cat) {
		this.selectedLevel=level;
		if (level>=0)
			setCategories(levels.get(level).getCategories());
		// codeToIndex returns -1 when cat is not in the new array.
		selectedCategory=codeToIndex(cat);
	}

	public int getCategoryLevel(String code) {
		// Returns the stored number of the first level holding the code, or -1 when none does.
		for (Level level : levels) {
			if (level.contains(code))
				return level.getLevel();
		}
		
		return -1;
	}

	public int getLevelOfSelectedCategories() {
		// Grouping categories after the first entry are not compared, since they belong to no
		// level.
		if(categories == null || categories.length == 0)
			return -1;
		int level=getCategoryLevel(categories[0].getCode());
		for(int i=1; i<categories.length; i++) {
			if(!(categories[i] instanceof GroupingTabulateCategory)) {
				if(level != getCategoryLevel(categories[i].getCode())) {
					return -1;
				}
			}
		}
		// if we are here then all selected cats are at the same level
		return level;
	}

	/**
	 * Set the categories array, keeping the previously selected category
	 * selected if it is still present.
	 */
	public void setCategories(Category[] categories) {
		// The old selection is recorded by code; a failure reading it is ignored.
		String selCatCode = "";
		try {
		   selCatCode = this.categories[selectedCategory].getCode();
		} catch(Exception e) {}
		
		this.categories = categories;
		// Rebuilding from the array discards pending display edits, which undoCatMapMods relies
		// on.
		arrayCatMap = new TreeMap<String,TabulateCategory>();
		for(int i=0; i < categories.length; i++) {
			Category cat = categories[i];
			arrayCatMap.put(cat.getCode(), (TabulateCategory)cat);
			if(cat.getCode().equals(selCatCode)) {
				this.selectedCategory = i;
			}
		}
	}
	
	// updates an internal map (not in sync w/ the categories array) that is
	// applied to the array by updateCatArrayFromCatMap()
	protected void addCatForDisplay(TabulateCategory cat) {
		arrayCatMap.put(cat.getCode(), cat);
		catMapModified = true;
	}
	protected void removeCatForDisplay(TabulateCategory cat) {
		arrayCatMap.remove(cat.getCode());
		catMapModified = true;
	}
	/**
	 * Rebuilds the array only after addCatForDisplay or removeCatForDisplay. Entries keep
	 * hierarchy depth-first order, not insertion order, followed by grouping categories.
	 */
	protected void updateCatArrayFromCatMap() {
		// Does nothing unless the map was changed since the last rebuild.
		if(!catMapModified)
			return;
		
		// Sized to the map; each mapped code must be a tree or grouping category for every slot to
		// be filled.
		categories = new Category[arrayCatMap.size()]; 
		// now we need to add the categories in the order defined by the hierarchy
		List<TabulateCategory> allCats = new Vector<TabulateCategory>(getCatCount());
		getRootCategory().traverseDepthFirst(allCats);
		
		int j = 0;
		for(int i=0; i < allCats.size(); i++) {
			TabulateCategory cat = allCats.get(i);
			if(this.contains(cat.getCode())) {
				categories[j] = cat;
				j++;
			}
		}
		for (GroupingTabulateCategory gCat : groupCats) {
			if(this.contains(gCat.getCode())) {
				categories[j] = gCat;
				j++;
			}
		}
		catMapModified = false;
	}
	public void undoCatMapMods() {
		// Rebuilds arrayCatMap from the unchanged array, dropping map edits not yet applied.
		setCategories(categories);
	}

	/**
	 * Replaces the array with the categories named in a comma-separated code list, in list order,
	 * grouping categories included. Example: "12,G7" gives [category 12, group G7]; an unknown
	 * code leaves a null entry in the array passed to setCategories.
	 */
	public void setCategories(String cats) {
		// construct a Map which will contain all categories, including the groupings
		Map<String, TabulateCategory> table = new Hashtable<String, TabulateCategory>();
		List<TabulateCategory> v = new ArrayList<TabulateCategory> (getCatCount());
		getRootCategory().traverseDepthFirst(v);
		assert(getCatCount() == v.size());
		for (TabulateCategory cat : v) {
			table.put(cat.getCode(), cat);
		}
		for (TabulateCategory cat : groupCats) {
			table.put(cat.getCode(), cat);
		}
		StringTokenizer st = new StringTokenizer(cats, ",");
		Category[] tmpCats = new Category[st.countTokens()];
		short index =0 ;
		while(st.hasMoreTokens()) {
			String s=st.nextToken();
			tmpCats[index] = table.get(s);
			index ++;
		}
		setCategories(tmpCats);
	}

	/**
	 * Does this code exist in the arraymap
	 * can't be used to check code /label pairs only codes
	 */
	public boolean contains(String code) {
		// Checks only the array's codes, so a tree category that is not displayed returns false;
		// isCodeValid checks the whole tree.
		return arrayCatMap.containsKey(code);
	}

	/**
	 * Is this code valid in some way within the tree
	 */
	public boolean isCodeValid(String code) {
		return mainCatMap.containsKey(code);
	}

	/**
	 * Computes the bottom level indices for the given data level.
	 */
	public void finish(int dataLevel) {
		// Asks the root category to compute bottom-level indices for dataLevel; an empty root
		// level is logged rather than thrown.
		try {
			((TabulateCategory)levels.get(0).getCategories()[0]).getBottomLevelIndices(null, dataLevel);
		} catch(ArrayIndexOutOfBoundsException e) {
			logger.error(e,e);
		}
		
		this.dataLevel = dataLevel;
		// Counts the root level too.
		this.numLevels = levels.size(); // include the treeroot
	}

	public void setVarIndex(int index) {
		this.index = index;
	}

	public int getVarIndex() {
		return index;
	}

	public void finish() {
		// Uses the deepest level as data level, sorts the single data level by code when there is
		// only one below the root, then selects the deepest level.
		finish(levels.size() - 1);
		if(numLevels == 2) {
			Level lev = levels.get(1);
			lev.sortCategoriesByCode();
		}
		setSelectedLevel(levels.size() - 1);
	}

	public int getDataLevel() {
		return dataLevel;
	}

	public void setDataLevel(int level) {
		// clear existing bottom level indices
		((TabulateCategory)levels.get(0).getCategories()[0]).clearBottomLevelIndices();
		dataLevel = level;
		finish(level);
	}

	public void drillDown(int catIndex) {
		// Moves one level below the chosen entry's level and shows only that entry's children,
		// selecting the first; catIndex is a raw array index.
		selectedLevel=getCategoryLevel(categories[catIndex].getCode()) + 1;
		List<TabulateCategory> v = new Vector<TabulateCategory>(((TabulateCategory)categories[catIndex]).getSubCategories());
		setCategories(v.toArray(new TabulateCategory[v.size()]));
		selectedCategory = 0;
	}

	public void rollUp(int catIndex) {
		// catIndex is unused; the whole previous level is loaded again.
		setSelectedLevel(selectedLevel - 1);
	}

	public TabulateCategory getRootCategory() {
		// Level 0 holds exactly the root, at position 0.
		return (TabulateCategory)levels.get(0).getCategories()[0];
	}

	public int getNumberOfCategories() {
		// Sums level sizes, the root level included.
		int num =0 ;
		for(int i = 0; i < this.getNumLevels(); i++) {
			num += levels.get(i).getCategories().length;
		}

		return num;
	}

	public void incrementSelectedCategory() {
		// Wraps around at both ends over raw array indices, hidden entries included.
		if(getSelectedCategory() == categories.length-1) {
			setSelectedCategory(0);
		} else {
			setSelectedCategory(selectedCategory + 1);
		}
	}

	public void decrementSelectedCategory() {
		if(selectedCategory==0) {
			setSelectedCategory(categories.length-1);
		} else {
			setSelectedCategory(selectedCategory - 1);
		}
	}

	/**
	 * For TreeNode.
	 */
	public void setParent(TreeNode parent) {
		this.parent=parent;
	}

	public void setType(int type) {
		this.type=type;
	}

	public int getType() {
		return type;
	}

	public void setGeoMap(String mapID, String format, int level) {
		Level l = levels.get(level);
		l.setGeoMap(mapID, format);
	}

	public String getMapID(int level) {
		return levels.get(level).getMapID();
	}

	public String getMapFormat(int level) {
		return levels.get(level).getMapFormat();
	}

	public String getMapID() {
		return getMapID(selectedLevel);
	}

	public String getMapFormat() {
		return getMapFormat(selectedLevel);
	}

	// TreeNode implementation
	public Enumeration<Level> children() {
		// Enumerates a copy so skipping the root level leaves levels untouched; getChildAt and
		// getIndex apply the same offset of one.
		Enumeration<Level> e = new Vector<Level>(this.levels).elements();
		e.nextElement(); // first is the treeroot
		return e;
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public TreeNode getChildAt(int childIndex) {
		return levels.get(childIndex+1);
	}

	public int getChildCount() {
		return this.levels.size() - 1;
	}

	/**
	 * Gives -1 for the root level and -2 for a node that is not a level.
	 */
	public int getIndex(TreeNode node) {
		return this.levels.indexOf(node) - 1;
	}

	public TreeNode getParent() {
		return this.parent;
	}

	public boolean isLeaf() {
		return false;
	}

	public String toString() {
		return this.varLabel;
	}

	public String dump() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Variable : ");
		buffer.append(getLabel());
		buffer.append("\n");
		buffer.append("categories[].length : ");
		buffer.append(this.categories.length);
		buffer.append("\n");
		buffer.append("levels.size : ");
		buffer.append(this.levels.size());
		buffer.append("\n");
		buffer.append("selectedLevel : ");
		buffer.append(getSelectedLevel());
		buffer.append("\n");
		buffer.append("selectedCategory : ");
		buffer.append(getSelectedCategory());
		buffer.append("\n");
		buffer.append("category tree...");
		buffer.append("\n");
		buffer.append(getRootCategory().dump(1));

		return buffer.toString();
	}

	/**
	 * Returns a string containing xml to describe this category in 
	 * DDI format.
	 */
	public String toDDI(int seqNo) {
		// Writes only the deepest level's categories, each with code, label and frequency.
		// Example: seqNo 3 produces ID='V3'.
		StringBuffer buf = new StringBuffer();
		
		buf.append("<var ID='V");
		buf.append(seqNo);
		buf.append("' name='");
		buf.append(XMLUtils.escapeAttrSingleQuote(getName()));
		buf.append("' files='F1' dcml='1'>\n");
		buf.append("<labl level='variable'>");
		buf.append(XMLUtils.escapeAttrSingleQuote(getLabel()));
		buf.append("</labl>\n");
		
		// now we only want the last level's categories
		Category[] cats = this.levels.get(getNumLevels() - 1).getCategories();
		for (Category cat : cats) {
			buf.append("<catgry>\n");
			buf.append("<catValu>");
			buf.append(XMLUtils.escapeAttrSingleQuote(cat.getCode()));
			buf.append("</catValu>\n");
			buf.append("<labl level='category'>");
			buf.append(XMLUtils.escapeAttrSingleQuote(cat.getLabel()));
			buf.append("</labl>\n");
			buf.append("<catStat>");
			buf.append(cat.getFrequency());
			buf.append("</catStat>\n</catgry>\n");
		}
		
		buf.append("</var>\n");

		return buf.toString();
	}

	public void setLayerSelected() {
		// Selects the first showing entry by raw index; nothing changes when none is showing.
		Category[] categories = getCategories();
		for(int i=0; i < categories.length; i++) {
			if(((TabulateCategory)categories[i]).getIsShowing()) {
				setSelectedCategory(i);
				break;
			}
		}
	}

	/**
	 * Appends all categories below the root in breadth-first order, expanding v while walking it;
	 * position starts at 0, so entries already in v are expanded as well.
	 */
	public void traverseBreadthFirst(List<TabulateCategory> v) {
		int position = 0;
		TabulateCategory oldRoot = getRootCategory();
		for (Object category : oldRoot.getSubCategories()) {
			v.add((TabulateCategory) category);
		}
		TabulateCategory tmpCat;
		for(;position < v.size(); position++) {
			tmpCat = (TabulateCategory)v.get(position);
			for (Object category : tmpCat.getSubCategories()) {
				v.add((TabulateCategory) category);
			}
		}
	}

	/**
	 * Writes a level description for levels 1 to the selected level, skipping the one named by the
	 * table_99 string, then geo maps for geographical variables, then the root's category XML over
	 * all levels.
	 */
	public String getPrepareDataXML() {
		StringBuffer buf = new StringBuffer("<var ");
		buf.append("name='");
		buf.append(XMLUtils.escapeAttrSingleQuote(getName()));
		buf.append("' ");
		buf.append("label='");
		buf.append(XMLUtils.escapeAttrSingleQuote(getLabel()));
		buf.append("' ");
		if(this.type == TabulateVariable.GEOGRAPHICAL)
			buf.append("geogr='Y' ");
		else if(this.type == TabulateVariable.TIME)
			buf.append("timeDmns='Y' "); 
		buf.append(">\n");
		for(int i=1; i<=getSelectedLevel(); i++) {
			Level level = levels.get(i);
			if(level.getName().equals(i18n.getString("table_99")))
				continue;
			buf.append("<levelDescr levelNo='");
			buf.append(i);
			buf.append("' levelName='");
			buf.append(XMLUtils.escapeAttrSingleQuote(level.getName()));
			buf.append("' />\n");
		}
		if(this.type == TabulateVariable.GEOGRAPHICAL)
			for(int i=1; i<=getSelectedLevel(); i++) {
				Level level = levels.get(i);
				if(level.getMapID() != null) {
					buf.append("<geoMap mapId='");
					buf.append(XMLUtils.escapeAttrSingleQuote(level.getMapID()));
					buf.append("' levelNo='");
					buf.append(i);
					buf.append("' format='");
					buf.append(XMLUtils.escapeAttrSingleQuote(level.getMapFormat()));
					buf.append("' />\n");
				}
			}

		getRootCategory().getPrepareDataXML(buf, 0, getNumLevels());
		buf.append("</var>\n");
		return buf.toString();
	}

	/**
	 * Return part of MoveCube XML for this variable
	 */
	public String getMoveCubeXML() {
		// Describes the variable as a dimension whose single source variable is this variable's
		// own name.
		StringBuffer buf = new StringBuffer("<dim ");
		buf.append("name='");
		buf.append(XMLUtils.escapeAttrSingleQuote(this.getName()));
		buf.append("' ");
		buf.append("label='");
		buf.append(XMLUtils.escapeAttrSingleQuote(this.getLabel()));
		buf.append("' ");
		if(this.type == TabulateVariable.GEOGRAPHICAL)
			buf.append("geogr='Y' ");
		else if(this.type == TabulateVariable.TIME)
			buf.append("timeDmns='Y' ");
		buf.append(">\n");
		// get layer variable info
		buf.append("<sourceVar name='");
		buf.append(XMLUtils.escapeAttrSingleQuote(getName()));
		buf.append("' />\n");
		buf.append("</dim>\n");
		return buf.toString();
	}

	public void setValidName(String validname) {
		this.validname=validname;
	}

	public String getValidName() {
		return this.validname;
	}

	public void setIsRequestedByLevel() {
		this.isrequestedbylevel=true;
	}

	public boolean getIsRequestedByLevel() {
		return this.isrequestedbylevel;
	}

	public void sortHierarchy() {
		getRootCategory().sortSubCats();
	}

	/**
	 * Unlike comp, ignores validity and uses the alphaNumeric flag: alphanumeric codes compare as
	 * strings, others as numbers, so "9" sorts before "10". When the flag is off, every code other
	 * than ALL-LEVEL must parse as a number, or new Double throws NumberFormatException.
	 */
	public final Comparator<TabulateCategory> comparator = new Comparator<TabulateCategory>() {
		public int compare(TabulateCategory cat1, TabulateCategory cat2) {
			if(cat1.getCode().equals("ALL-LEVEL") 
					&& cat2.getCode().equals("ALL-LEVEL"))
				return 0;
			if(cat1.getCode().equals("ALL-LEVEL"))
				return -1;
			if(cat2.getCode().equals("ALL-LEVEL"))
				return 1;
			
			// test for alphanumerism instead of trying to parse each code
			if(TabulateVariable.this.isAlphaNumeric())
				return cat1.getCode().compareTo(cat2.getCode());
			
			Double cat1Num = new Double(cat1.getCode());
			Double cat2Num = new Double(cat2.getCode());
			return cat1Num.compareTo(cat2Num);
		}
	};

	/**
	 * Collects every tree category depth-first and returns their codes sorted by comparator, so
	 * the result follows code order, not hierarchy order.
	 */
	public String[] getAllCategoriesDepthFirstSorted() {
		List<TabulateCategory> allCats = new ArrayList<TabulateCategory>(getCatCount());
		getRootCategory().traverseDepthFirst(allCats);
		assert(getCatCount() == allCats.size());
		Collections.sort(allCats, comparator);
		int counter=0;
		String[] allCatCodes = new String[allCats.size()];
		for (TabulateCategory tabulateCategory : allCats) {
			allCatCodes[counter] = tabulateCategory.getCode();
			counter++;
		}
		return allCatCodes;
	}

	// Grouping categories are not included here; only the hierarchy
	// below the first level is written.
	public String ddiUnparse(int seqNo) {
		// Unlike toDDI, writes the hierarchy through each first-level category's own ddiUnparse
		// and ends with a tab before the closing tag.
		StringBuffer buf = new StringBuffer();
		
		buf.append("<var ID='V");
		buf.append(seqNo);
		buf.append("' name='");
		buf.append(XMLUtils.escapeAttrSingleQuote(getName()));
		buf.append("' files='F1' dcml='1'>\n");
		buf.append("<labl level='variable'>");
		buf.append(XMLUtils.escapeAttrSingleQuote(getLabel()));
		buf.append("</labl>\n");
		
		TabulateCategory[] rootCategories = getCategories(1); 
		for(TabulateCategory rootCategorie: rootCategories){
			buf.append(rootCategorie.ddiUnparse());
		}
		buf.append("\t</var>");
		return buf.toString();
	}

	public void replaceCode(TabulateCategory category, String newCode, String oldCode)
	{
		// Re-keys only mainCatMap; arrayCatMap and the levels keep the old code until
		// replaceInLevel or setCategories updates them.
		mainCatMap.remove(oldCode);
		mainCatMap.put(newCode,category);
	}

	public void replaceInLevel(TabulateCategory category, String newCode, String oldCode)
	{
		// The level is found by oldCode, so this must run while a level still lists it; otherwise
		// getCategoryLevel returns -1 and levels.get fails.
		levels.get(getCategoryLevel(oldCode)).replaceCategory(category,
				oldCode,
				newCode);
	}

	public void setSelectedCategory(String code)
	{
		// Stores the raw array index of the first matching code; an unknown code leaves the
		// selection unchanged.
		Category[] cats = getCategories();
		for (int i = 0; i < cats.length; i++){
			Category cat = cats[i];
			if(cat.getCode().equals(code))
			{
				setSelectedCategory(i);
				break;
			}
		}

	}
	
	/**
	 * Integer division by 10000 limits non-negative candidates to at most 214748.
	 */
	private int reduce(int codeCandidateAsInt)
	{
		return codeCandidateAsInt/10000;
	}

	private int makePositive(int possiblyNegativeNumber)
	{
		return Math.abs(possiblyNegativeNumber);
	}

	public String getUniqueVariableId()
	{
		// Joins the current study ID and this variable's code with no separator.
		return Parameters.get().getStudy().getID() + this.getCode();
	}
}
