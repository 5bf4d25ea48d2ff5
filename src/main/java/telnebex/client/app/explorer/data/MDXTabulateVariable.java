package telnebex.client.app.explorer.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.tree.TreeNode;

import telnebex.api.utils.XMLUtils;
import telnebex.client.app.explorer.InsufficientQueryException;

/**
 * A dimension variable for use with MDX format data.
 * (All variables are categorical.)
 */
public class MDXTabulateVariable extends TabulateVariable implements Cloneable {
   
   /**
    * Root of the category tree; every child accessor below delegates to it. Only the copy
    * constructor assigns it.
    */
   protected TabulateCategory rootCat;
   
   /**
    * Create a new tabulatable variable.
    */
   public MDXTabulateVariable(String code, String label, int decimals, int type, boolean isAlphaNumeric) {
      super(code, label, decimals, type, isAlphaNumeric);
   } 

   /**
    * Copy constructor.
    */
   public MDXTabulateVariable(TabulateVariable tv) {
      super(tv);
      // Stored so children(), getChildAt(), getChildCount() and getIndex() can delegate to the
      // root category.
      rootCat = getRootCategory();       
   }  

   /**
    * Builds an MDX set of the child categories. Example: children contributing A and B give "{A ,
    * B }", since each entry carries a trailing space before the comma. Returns an empty string
    * when there are no children.
    */
   public String getMDXContrib() { 
      StringBuffer varContribution = new StringBuffer();
      if (getChildCount() > 0) {
         varContribution.append("{");
         final Enumeration e = children();
         while (e.hasMoreElements()) {
            varContribution.append(((TabulateCategory)e.nextElement()).getMDXContrib() + " ");
            if (e.hasMoreElements()) {
               varContribution.append(", ");            
            }
         }
         varContribution.append("}");
      }
      return varContribution.toString();
   }
   
   /**
    * Returns the contribution of this variable
    * to an XML request
    */
   public String getXMLRequestContrib(boolean isAdditive) throws InsufficientQueryException {
      // A null cell list makes the subset come from the shown categories instead.
      return getXMLRequestContrib(null, isAdditive);
   }

   /**
    * Returns the contribution of this variable
    * to an XML request
    */   
   public String getXMLRequestContrib(List cellCodes, boolean isAdditive) {
      // Emits a dimension element whose subset joins runs of adjacent codes into ranges. Example:
      // with categories 1,2,3,5,6 and selection 1,2,3,6 the subset is "1-3,6", because 5 sits
      // between 3 and 6. Alphanumeric variables never form ranges, so every code is listed.
      StringBuilder varContribution = new StringBuilder();     

      StringBuilder subsetContribution = new StringBuilder();      
      List<TabulateCategory> allCats = new ArrayList<TabulateCategory>(this.getCatCount());      
      getRootCategory().traverseDepthFirst(allCats);                       
      String[] allCatCodes = new String[allCats.size()];
      for (int i = 0; i < allCatCodes.length; i++) {
	      allCatCodes[i] = allCats.get(i).getCode();
      }
      // Sorted with comp2 so follows() can binary-search it, and so adjacency here matches the
      // order of subsetValues.
      Arrays.sort(allCatCodes, comp2);

      
      // If called with cellCodes then
      // take the cellCodes into account otherwise use all shown categories
      Collection subsetValues = new TreeSet(comp2);
      // The TreeSet orders codes with comp2 and drops duplicates, so a repeated cell code counts
      // once.
      if (cellCodes != null) {
	      for (int i = 0; i < cellCodes.size(); i++) {
	         String[] codes = (String[]) (String[]) cellCodes.get(i);
	         // Only the code at this variable's index in each cell row is used.
	         subsetValues.add(codes[index]);
	      }
      }
      else {
         for (int i = 0; i < categories.length; i++) {
            TabulateCategory category = (TabulateCategory)categories[i];
            // Non-grouping categories are always included; grouping categories only when showing.
            if (category.getIsShowing() || !(category instanceof GroupingTabulateCategory)) {
               subsetValues.add(category.getCode());
            }
         }
      }
      
      Iterator it = subsetValues.iterator();
      // The set must hold at least one code; when it is empty, it.next() throws
      // NoSuchElementException.
      String firstCodeInInterval = (String) it.next();
      String prevCodeInInterval = firstCodeInInterval;
      while (it.hasNext()) {
	      String s = (String) it.next();
	      if (follows(s, prevCodeInInterval, allCatCodes, comp2) && !isAlphaNumeric()) {
	         prevCodeInInterval = s;
	      }
	      else {
	         subsetContribution.append(firstCodeInInterval);
	         if (!prevCodeInInterval.equals(firstCodeInInterval)) {
	            subsetContribution.append("-");
	            subsetContribution.append(prevCodeInInterval);
	         }
	         subsetContribution.append(",");
	         firstCodeInInterval = s;
	         prevCodeInInterval = s;
	      }        
      }
      // Writes the last open interval, which the loop never writes.
      subsetContribution.append(firstCodeInInterval);
      if (!prevCodeInInterval.equals(firstCodeInInterval)) {
	      subsetContribution.append("-");
	      subsetContribution.append(prevCodeInInterval);
	
      } 
      varContribution.append("<dimension name='");
      varContribution.append(XMLUtils.escapeAttrSingleQuote(getName()));
      varContribution.append("' ");
      varContribution.append(" subset='");
      varContribution.append(subsetContribution.toString());
      varContribution.append("' ");
      varContribution.append("/>");

      return varContribution.toString();         
   }

   /**
    * True when s1 comes directly after s2 in the sorted full code list. A code after ALL-LEVEL
    * always opens a new interval, and the first code in the list follows nothing. strings must be
    * sorted with c for the binary search.
    */
   private boolean follows(String s1, String s2, String[] strings, Comparator c) {
      if (s2.equals("ALL-LEVEL")) {
         return false;
      }
      int index = Arrays.binarySearch(strings, s1, c);
      if (index == 0) {
         return false;
      }
      return strings[index -1].equals(s2);
   }

   
   /**
    * Orders code strings with ALL-LEVEL before all others. Numeric variables compare parsed
    * doubles, so "9" sorts before "10"; a non-numeric code there throws NumberFormatException.
    */
   public final Comparator comp2 = new Comparator() {
      public int compare(Object o1, Object o2) {
         if (o1.toString().equals("ALL-LEVEL") && o2.toString().equals("ALL-LEVEL")) {
            return 0;
         }         
         if (o1.toString().equals("ALL-LEVEL")) {
            return -1;
         }
         if (o2.toString().equals("ALL-LEVEL")) {
            return 1;
         }
         Comparable oo1 = (isAlphaNumeric())?o1.toString():new Double((String)o1) ;
         Comparable oo2 = (isAlphaNumeric())?o2.toString():new Double((String)o2) ;
         return oo1.compareTo(oo2);
      }
   };     
   
   /**
    * Same ordering as comp2, applied to the codes of two TabulateCategory objects.
    */
   public final Comparator compCat = new Comparator() {
      public int compare(Object o1, Object o2) {
         TabulateCategory cat1 = (TabulateCategory) o1;
         TabulateCategory cat2 = (TabulateCategory) o2;
         if (cat1.getCode().equals("ALL-LEVEL") && cat2.getCode().equals("ALL-LEVEL")) {
            return 0;
         }         
         if (cat1.getCode().equals("ALL-LEVEL")) {
            return -1;
         }
         if (cat2.getCode().equals("ALL-LEVEL")) {
            return 1;
         }
         Comparable oo1 = (isAlphaNumeric())?cat1.getCode():new Double(cat1.getCode());
         Comparable oo2 = (isAlphaNumeric())?cat2.getCode():new Double(cat2.getCode());
         return oo1.compareTo(oo2);
      }
   };   

   /**
   * Returns child <tt>TabulateCategory</tt>
   */   
   public Enumeration children() {
      // Requires rootCat, so it works only on instances built with the copy constructor.
      return rootCat.children();
   } 
   
   /**
   * Returns child <tt>TabulateCategory</tt> at a particular position
   */   
   public TreeNode getChildAt(int childIndex) {
      return rootCat.getChildAt(childIndex);
   }   
   
   /**
   * Returns number of children nodes
   */
   public int getChildCount() {
      return rootCat.getChildCount();
   }     
   
   /**
   * Returns index of a particular child node
   */
   public int getIndex(TreeNode aNode) {
      return rootCat.getIndex(aNode);
   }   
 
   /**
   * Subset the categories in the variable to those listed in the supplied string
   * The supplied string must be delimited by commas.
   *
   * @param categoryCodes A String with the codes of categories to include delimited by commas.
   */
   public void subsetCategories(String categoryCodes) {
      // StringTokenizer skips empty tokens and does not trim, so "1,,2" yields two codes and "1,
      // 2" yields "1" and " 2".
      final StringTokenizer token = new StringTokenizer(categoryCodes, ",");
      String[] array = new String[token.countTokens()];
      int i = 0;
      while (token.hasMoreTokens()) {
         array[i] = token.nextToken();
         i++;
      }
      subsetCategories(array);
   }
   
   /**
   * Subset the categories in the variable to those listed in the supplied string array
   *
   * @param categoryCodes a String array with the codes of categories to include
   */
   public void subsetCategories(String[] categoryCodes) {
      final int numberOfSubsetCats = categoryCodes.length;
      // Duplicate codes collapse in the set.
      final HashSet codeSet = new HashSet(numberOfSubsetCats);
      for (int i = 0; i < numberOfSubsetCats; ++i) {
         codeSet.add(categoryCodes[i]);
      }
      rootCat.subset(codeSet); 
   } 
   
   /**
    * Subset the categories in the variable to the one listed in the supplied string 
    *
    * @param categoryCode the code of the category to include
    */
   public void subsetCategory(String categoryCode) {
      String[] onlyOneCode = new String[1];
      onlyOneCode[0] = categoryCode;
      subsetCategories(onlyOneCode);
   }
}
