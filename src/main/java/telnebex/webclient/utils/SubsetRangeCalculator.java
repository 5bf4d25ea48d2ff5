/*
 * Builds and parses comma-separated subset range strings for a variable's categories, where each
 * level's chosen categories are collapsed into runs such as "A - C" of neighbours in that level's
 * sorted order. The four public calculate methods differ only in which categories they select, and
 * all of them funnel into the private calculateRange. That method groups the selection by level
 * and hands each level to doRangeConversion, while expandRange does the reverse by walking the
 * same sorted level arrays. Those arrays are built once per variable id and held in a static
 * cache, which is emptied when RDFObject reports a clear newer than the last one seen.
 */
package telnebex.webclient.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.GroupingTabulateCategory;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.rdf.RDFObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to encapsulate calculation of the subset range.
 */
public class SubsetRangeCalculator {
    private static Log logger = LogFactory.getLog(SubsetRangeCalculator.class);
    /**
     * Time the cache was last considered current; getCategoriesFromCache compares it with
     * RDFObject.getLastClear() and moves it forward after emptying the cache.
     */
    private static long timestamp = System.currentTimeMillis();
    /**
     * Picks how calculateRange chooses categories; PASSED_CATEGORIES bypasses getCategories and
     * uses the caller's collection, and only VISIBLE_CATEGORIES_IN_ARRAY and CHILDREN_CATEGORIES
     * append grouping category codes after the level ranges.
     */
    private enum CategorySelectionMethod{CATEGORIES_FROM_LEVEL, VISIBLE_CATEGORIES_IN_ARRAY, CHILDREN_CATEGORIES, PASSED_CATEGORIES};
    
    /**
     * Maps a variable's unique id to its categories split by level, each level sorted with
     * CategoryComparator; follows and expandRange depend on that order.
     */
    private static Map<String,TabulateCategory[][]> categoryCache = new Hashtable<String, TabulateCategory[][]>();
    
    /**
     * Creates a subset range from the visible categories of the variable.
     * @param variable
     * @return
     */
    public static String calculateRange(TabulateVariable variable){
        // The null parent and level -1 are ignored in this mode; only categories whose
        // getIsShowing is true are used, plus showing grouping categories that the variable
        // contains.
        return calculateRange(variable, null, CategorySelectionMethod.VISIBLE_CATEGORIES_IN_ARRAY, -1, null);
    }
    
    /**
     * Creates a subset range from the categories passed in.
     * @param variable
     * @param cats
     * @return
     */
    public static String calculateRangeForGivenCategorySet(TabulateVariable variable, Collection<TabulateCategory> cats){
        // The collection is copied into a new list before use, and categories from any level may
        // be passed, since calculateRange splits them by level.
        return calculateRange(variable, null, CategorySelectionMethod.PASSED_CATEGORIES,-1, cats);
    }
    
    /**
     * Creates a subset range for the categories at a particular level.
     * @param variable
     * @param level
     * @return
     */
    public static String calculateRangeFromLevel(TabulateVariable variable, int level){
        return calculateRange(variable, null, CategorySelectionMethod.CATEGORIES_FROM_LEVEL, level, null);
    }
    
    /**
     * Creates a subset range for the children of a particular category.
     * @param variable
     * @param parentCat
     * @return
     */
    public static String calculateRangeFromParentCategory(TabulateVariable variable, TabulateCategory parentCat){
        return calculateRange(variable, parentCat, CategorySelectionMethod.CHILDREN_CATEGORIES, -1, null);
    }
    
    /**
     * Expands a range to give the list of categories represented by the range.
     * @param variable
     * @param subsetString
     * @return
     */
    public static List<Category> expandRange(TabulateVariable variable, String subsetString){
        // The cache must hold this variable before its level arrays are read, because range ends
        // are located by their position in those sorted arrays.
        addVariablesCategoriesToCache(variable);
        TabulateCategory[][] levelCodes = getCategoriesFromCache(variable);
        List<Category> categories = new LinkedList<Category>();
        
        // Each token is either a single code or "start - end"; codes are decoded with
        // URLUtils.decodeCode because calculateRange encodes alphanumeric codes.
        StringTokenizer token = new StringTokenizer(subsetString, ",");
        while (token.hasMoreTokens()) {
            String s = token.nextToken();
            int range = s.indexOf(" - ");
            // "ALL-LEVEL" is kept out of range splitting so it is handled as a single code.
            if (range != -1 && !s.equals("ALL-LEVEL")) {
                String startcode = s.substring(0, range);
                startcode = URLUtils.decodeCode(startcode);
                String endcode = s.substring(range + 3);
                endcode = URLUtils.decodeCode(endcode);
                
                assert(variable.getCategoryLevel(startcode) == variable.getCategoryLevel(endcode) && !isGroupCategory(variable, startcode) && !isGroupCategory(variable, endcode));
                
                
                // Both ends share a level, as asserted above, so the start code's level picks
                // which sorted array to walk; a level outside the array bounds, such as -1, skips
                // the token.
                int categoryindex = variable.getCategoryLevel(startcode);
                if (categoryindex >= 0 && categoryindex < levelCodes.length) {
                    TabulateCategory[] levelCat = levelCodes[categoryindex];
                    boolean started = false;
                    // Adds every category from startcode through endcode inclusive in sorted
                    // order; with level [A, B, C, E] the token "B - E" adds B, C and E. If
                    // startcode is absent nothing is added, and if endcode is absent the walk runs
                    // to the end of the level.
                    for (TabulateCategory tabulateCategory : levelCat) {
                        if (tabulateCategory.getCode().equals(startcode))
                            started = true;
                        if (started)
                            categories.add(tabulateCategory);
                        if (tabulateCategory.getCode().equals(endcode)) {
                           started = false;
                           break;
                        }
                    }
                }                    
            }
            else {
                s = URLUtils.decodeCode(s);
                // A single code is kept only if the variable places it on a level or lists it as a
                // grouping category, so unknown codes are dropped without error.
                if(variable.getCategoryLevel(s) != -1 || isGroupCategory(variable, s))
                    categories.add(variable.getCategory(s));
            }
        }
        if(variable.getType() == TabulateVariable.GEOGRAPHICAL){
            
        }
        return categories;
    }
    
    /**
     * Adds the variable categories to the small local cache.
     * @param variable
     */
    private static void addVariablesCategoriesToCache(TabulateVariable variable){
        // The sorted arrays are built only when the id is absent, so repeated calls for the same
        // variable reuse the first result.
        String varCode = variable.getUniqueVariableId();
        if(!categoryCache.containsKey(varCode)){
            categoryCache.put(varCode, getSortedCategoriesByLevel(variable));
        }
    }
    
    /**
     * Retrieves categories from the small local cache.
     * @param variable
     * @return
     */
    private static synchronized TabulateCategory[][] getCategoriesFromCache(TabulateVariable variable){
        // A clear recorded after the last check invalidates every entry, and the timestamp moves
        // forward so the cache is not emptied again until another clear happens.
        if(RDFObject.getLastClear() > timestamp){
            categoryCache.clear();
            timestamp = System.currentTimeMillis();
        }
        String varCode = variable.getUniqueVariableId();
        if(!categoryCache.containsKey(varCode)){
            // Rebuilds the entry when the clear above removed it, so the lookup below finds this
            // variable.
            addVariablesCategoriesToCache(variable);
        }
        return categoryCache.get(varCode);
    }
    
    /**
     * Private method to calculate the range.
     * 
     * @param variable The variable to use
     * @param parentCat the parent category, may be null
     * @param categorySelectionMethod the enum indicating which method of category selection we are using.
     * @param level the level to start from, may be -1(e.g. from parent category)
     * @return the range
     */
    private static String calculateRange(TabulateVariable variable, TabulateCategory parentCat, CategorySelectionMethod categorySelectionMethod, int level, Collection<TabulateCategory> categories){
        addVariablesCategoriesToCache(variable);
        TabulateCategory[][] levelCategories = getCategoriesFromCache(variable);
        
        // Same comparator as the cached arrays, so the TreeSet order in doRangeConversion matches
        // the positions that follows looks up.
        Comparator<TabulateCategory> myComp = new CategoryComparator(variable);
        
        int levels = variable.getNumLevels();
        List<GroupingTabulateCategory> groupingCats = variable.getGroupingCategories();

        List<TabulateCategory> allCats = null;
        List<TabulateCategory> subsetCategories = null;

        if(categorySelectionMethod != CategorySelectionMethod.PASSED_CATEGORIES)
            subsetCategories = getCategories(variable, parentCat, categorySelectionMethod, allCats, level);
        else 
            subsetCategories = new LinkedList<TabulateCategory>(categories);
        
        boolean isAlpha = variable.isAlphaNumeric();        
        
        StringBuffer converted = new StringBuffer();
        // Levels are written in ascending order, each as its own comma-separated list of runs, and
        // levels with nothing selected are skipped so no empty token appears. For example,
        // adjacent A and B on level 0 plus X on level 1 give "A - B,X".
        for(int i = 0; i < levels; i++){
            // Only selected categories whose getCategoryLevel lies between 0 and levels-1 are
            // written by this loop; any other code can only appear through the blocks below.
            List <TabulateCategory> current = getCategoriesFromLevel(variable, subsetCategories, i);
            if (current.size() == 0) 
                continue;
            
            String subset = doRangeConversion(myComp, current, levelCategories[i], isAlpha);
    
            if(subset != null && subset.length() > 0){
                if (converted.length() > 0)
                    converted.append(",");
                converted.append(subset);
            }
        }
        
        // Grouping categories are appended as bare codes after all level ranges, never encoded and
        // never joined into ranges; here they come from the variable's grouping list, filtered by
        // getIsShowing and variable.contains.
        if(categorySelectionMethod == CategorySelectionMethod.VISIBLE_CATEGORIES_IN_ARRAY){
            for (GroupingTabulateCategory groupingCat : groupingCats) {
                if (groupingCat.getIsShowing() && variable.contains(groupingCat.getCode())) {
                   if (converted.length() > 0)
                       converted.append(",");
                   converted.append(groupingCat.getCode());    
                }
            }
        }
        else if(categorySelectionMethod == CategorySelectionMethod.CHILDREN_CATEGORIES){
            // In children mode a grouping parent's calculation set may name grouping categories,
            // and these are appended as bare codes.
            for (TabulateCategory category : subsetCategories) {
                if (category instanceof GroupingTabulateCategory) {
                    if (converted.length() > 0)
                        converted.append(",");
                    converted.append(category.getCode());
                }
            }
        }
        return converted.toString();
    }
    
    /**
     * Builds one array per level 0..getNumLevels()-1 holding the categories from
     * variable.getCategories(level), sorted with CategoryComparator; follows binary-searches this
     * order and expandRange walks it.
     */
    private static TabulateCategory[][] getSortedCategoriesByLevel(TabulateVariable variable) {
        Comparator<TabulateCategory> myComp = new CategoryComparator(variable);
        
        int levels = variable.getNumLevels();
        Vector<TabulateCategory> allCats = new Vector<TabulateCategory>();
        variable.getRootCategory().traverseDepthFirst(allCats);
        
        TabulateCategory[][] allCatCodes = new TabulateCategory[levels][];
        for (int i = 0; i < allCatCodes.length; i++) {            
            List<TabulateCategory> list = getCategories(variable, null, CategorySelectionMethod.CATEGORIES_FROM_LEVEL, allCats, i);
            TabulateCategory[] cats = list.toArray(new TabulateCategory[list.size()]);
            Arrays.sort(cats,myComp);
            allCatCodes[i]= new TabulateCategory[cats.length];
            for (int j = 0; j < cats.length; j++) {
                allCatCodes[i][j] = cats[j];
            }            
        }
        return allCatCodes;
    }

    /**
     * Filters a selection down to the categories the variable places on level i, keeping their
     * order; the result may be empty.
     */
    private static List<TabulateCategory> getCategoriesFromLevel(TabulateVariable variable, List<TabulateCategory> result, int i) {
        List<TabulateCategory> list = new LinkedList<TabulateCategory>();
        for (TabulateCategory tabulateCategory : result) {
            if(variable.getCategoryLevel(tabulateCategory.getCode()) == i){
                list.add(tabulateCategory);
            }
        }
        return list;
    }

    /**
     * Dispatches on the selection mode; PASSED_CATEGORIES matches no branch and would give an
     * empty list, so calculateRange handles it separately.
     */
    private static List<TabulateCategory> getCategories(TabulateVariable variable, TabulateCategory parentCategory, CategorySelectionMethod categorySelectionMethod, List<TabulateCategory> allCats, int fromLevel) {
        List<TabulateCategory> result = new LinkedList<TabulateCategory>();
        
        if(categorySelectionMethod == CategorySelectionMethod.CATEGORIES_FROM_LEVEL){
            result.addAll(getCatsFromLevel(variable, fromLevel));
        }
        else if(categorySelectionMethod == CategorySelectionMethod.VISIBLE_CATEGORIES_IN_ARRAY){
            result.addAll(getVisibleCategoriesInCurrentVariable(variable));
        }
        else if(categorySelectionMethod == CategorySelectionMethod.CHILDREN_CATEGORIES){
            result.addAll(getChildrenCategories(variable, parentCategory));
        }
        return result;
    }

    private static List <TabulateCategory> getCatsFromLevel(TabulateVariable variable, int level){
        return Arrays.asList(variable.getCategories(level));
    }
    
    /**
     * Casts every category of the variable to TabulateCategory and keeps those with getIsShowing
     * true, in the order getCategories returns them.
     */
    private static List<TabulateCategory> getVisibleCategoriesInCurrentVariable(TabulateVariable variable) {
        List<TabulateCategory> result = new LinkedList<TabulateCategory>();

        Category[] allCats = variable.getCategories();
        for (Category cat : allCats) {
            TabulateCategory currentCat = (TabulateCategory) cat;
            if(currentCat.getIsShowing())
                result.add(currentCat);
        }
        
        return result;
    }
    
    /**
     * A null parent yields an empty list; a grouping parent contributes the categories named by
     * its calculation set codes, resolved through the variable, while any other parent contributes
     * only its direct tree children.
     */
    private static List<TabulateCategory> getChildrenCategories(TabulateVariable variable, TabulateCategory parentCat) {
        List<TabulateCategory> result = new LinkedList<TabulateCategory>();
        if (parentCat != null) {
            if (parentCat instanceof GroupingTabulateCategory) {
                List<String> catCodes = parentCat.getCalculationSetList();
                for (String catCode : catCodes) {
                    result.add((TabulateCategory) variable.getCategory(catCode));
                }
            }
            else {
                Enumeration<TabulateCategory> enumeration = parentCat.children();
                while (enumeration.hasMoreElements())
                    result.add(enumeration.nextElement());
            }
        }
        return result;
    }

    /**
     * Returns true only when s1 sits directly after s2 in the sorted level array, so the two can
     * share a run; grouping, invalid and "ALL-LEVEL" categories are never joined. The array must
     * be sorted with c for the binary search to be valid.
     */
    private static boolean follows(TabulateCategory s1, TabulateCategory s2, TabulateCategory[] strings, Comparator<TabulateCategory> c) {
        if (s1 instanceof GroupingTabulateCategory)
            return false;
        if (s2 instanceof GroupingTabulateCategory)
            return false;
        if (!s1.isValid())
            return false;
        if (!s2.isValid())
            return false;
        if (s2.getCode().equals("ALL-LEVEL"))
            return false;
        
        // A negative index means s1 is absent and index 0 means it comes first, so in both cases
        // there is no predecessor and the pair cannot form a run.
        int index = Arrays.binarySearch(strings, s1, c);
        if (index <= 0) // Could not find or first element and therefore no preceeding element.
            return false;
        return strings.length >= index && strings[index - 1].equals(s2);
    }

    /**
     * Checks if a category is a group category.
     * @param variable
     * @param categoryCode
     * @return
     */
    private static boolean isGroupCategory(TabulateVariable variable, String categoryCode) {
        // Matches by exact code with a linear scan; a null grouping list counts as having no
        // groups.
        List<GroupingTabulateCategory> groups = variable.getGroupingCategories();
        if (groups != null) {
            for (GroupingTabulateCategory group : groups) {
                if (group.getCode().equals(categoryCode))
                    return true;
            }
        }
        return false;
    }

    /**
     * Converts a list of categories to a range string which is returned .
     * 
     * @param result The category list
     * @return The range string
     */
    private static String doRangeConversion(Comparator<TabulateCategory> myComp, List<TabulateCategory> result, TabulateCategory[] allCatCodes, boolean isAlpha) {
        StringBuilder subsetContribution = new StringBuilder();
        
        // The TreeSet sorts by the comparator and drops categories that compare equal, so a
        // duplicate in the input is written once.
        Collection<TabulateCategory> subsetValues = new TreeSet<TabulateCategory>(myComp);
        for (TabulateCategory category : result) {
            subsetValues.add(category);
        }
        
        Iterator<TabulateCategory> it = subsetValues.iterator();
        // Expects a non-empty list, since next() is called before any check; calculateRange skips
        // empty levels so this call has an element to take.
        TabulateCategory firstCodeInInterval = it.next();
        TabulateCategory prevCodeInInterval = firstCodeInInterval;
        while (it.hasNext()) {
            TabulateCategory s = it.next();
            // Extends the current run while each category directly follows the previous one in
            // allCatCodes, and writes the run out otherwise. With level [A, B, C, E] and selection
            // {A, B, E} the result is "A - B,E", because E follows C, not B.
            if (follows(s, prevCodeInInterval, allCatCodes, myComp))
               prevCodeInInterval = s;
            else {
               // the current interval ends here, so write it out
               // and start a new one
               
               if (isAlpha && !firstCodeInInterval.getCode().equals("ALL-LEVEL"))
                   subsetContribution.append(URLUtils.encodeCode(firstCodeInInterval.getCode()));
               else
                   subsetContribution.append(firstCodeInInterval.getCode());
               
               // A run of one category is written as its code alone, without " - ".
               if (!prevCodeInInterval.equals(firstCodeInInterval)) {
                   subsetContribution.append(" - ");
                   if (isAlpha && !prevCodeInInterval.getCode().equals("ALL-LEVEL"))
                       subsetContribution.append(URLUtils.encodeCode(prevCodeInInterval.getCode()));
                   else
                       subsetContribution.append(prevCodeInInterval.getCode());
               }
               subsetContribution.append(",");
               firstCodeInInterval = s;
               prevCodeInInterval = s;                   
            }                    
        }
        // The last run is written after the loop, because runs are only flushed when a gap is
        // found; no trailing comma is added.
        if (isAlpha && !firstCodeInInterval.getCode().equals("ALL-LEVEL"))
            subsetContribution.append(URLUtils.encodeCode(firstCodeInInterval.getCode()));
        else
            subsetContribution.append(firstCodeInInterval.getCode());
        
        if (!prevCodeInInterval.equals(firstCodeInInterval)) {
            subsetContribution.append(" - ");
            if (isAlpha && !prevCodeInInterval.getCode().equals("ALL-LEVEL"))
                subsetContribution.append(URLUtils.encodeCode(prevCodeInInterval.getCode()));
            else
                subsetContribution.append(prevCodeInInterval.getCode());
        }
        return subsetContribution.toString();
    }
    
}
