/*
 * Each TabulateCategory is one node in a tree of categories belonging to a tabulated variable, and
 * the tree drives how table cells are combined and exported. Nodes are linked through
 * addSubCategory, which sets the child's parent, and each node keeps a showing flag, an expanded
 * flag and a set of codes to calculate. getBottomLevelIndices fills those code sets, and it must
 * run before getAncestors returns anything but null. The same tree is walked recursively to build
 * MDX member lists, prepare-data XML, DDI category XML, depth-first lists, clones and subset code
 * lists. The shared cellCalculator merges several cells into one by summing frequencies and
 * aggregating measure statistics.
 */
package telnebex.client.app.explorer.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import telnebex.api.utils.XMLUtils;

public class TabulateCategory extends Category implements Serializable, Cloneable, Comparable<TabulateCategory> {
    
    private String text;
    
    protected boolean isExpanded = false;
    protected boolean isShowing;
    
    protected List<TabulateCategory> subCategories;
    protected List<TabulateCategory> ancestors;
    protected TabulateCategory parentCat;
    protected TabulateVariable var = null;
    /**
     * For each node, the codes of the categories this node is computed from. getBottomLevelIndices
     * fills it, and getCalculationSetList falls back to the node's own code when it is empty.
     */
    protected HashSet<String> calculationSet;
    private Double roundTo;
    /**
     * Combines the given cells into one cell carrying the given codes. Null cells are skipped and
     * frequencies are summed, so cells with frequencies 3, null and 5 give 8.
     */
    protected CellCalculator cellCalculator = new CellCalculator() {
        @Override
        public TabulateCell calculate(Matrix matrix, TabulateCell[] cells, String[] codes) {
            MeasureStatistic[] tmpMeasures = null;
            MeasureVariable[] measures = null;
            if (matrix.getMeasureArray() != null) {
                measures = matrix.getMeasureArray();
                
                // Get measure frequency array of zeros for each existing measure
                tmpMeasures = new MeasureStatistic[measures.length];
                for (int i = 0; i < tmpMeasures.length; i++) {
                    // ZeroMeasureStatistic placeholders mark measures that have not yet taken a
                    // value from any cell. If every cell is null, these zero placeholders are what
                    // the result carries.
                    tmpMeasures[i] = new ZeroMeasureStatistic(measures[i].getCode(), measures[i].getAdditivity());
                }
            }
            
            double freq = 0d;

            // Aggregate master index frequencies
            // for normal freq supporting contenttypes just sum
            for (TabulateCell tempCell : cells) {
                if (tempCell != null) {
                    freq += tempCell.getFrequency();
                    
                    // Measure values only exist for numeric contenttypes
                    if (measures != null) {
                        // For each measure defined, add measure values to tmpMeasures
                        for (int j = 0; j < measures.length; j++) {
                            // First run: copy the value
                            if (tmpMeasures[j] instanceof ZeroMeasureStatistic) {
                                // The first non-null cell's statistic is cloned, so later
                                // aggregate calls act on the copy and not on that cell's own
                                // object.
                                tmpMeasures[j] = (MeasureStatistic) tempCell.getMeasureStatistic(j).clone();
                            } else {
                                // The measure value is added to the aggregated MeasureValue using the 
                                // Additivity method of the measure.
                                tmpMeasures[j].aggregate(tempCell.getMeasureStatistic(j), matrix.hasAggregatedTimeDims());
                            }
                        }
                    }
                }
            }
            
            TabulateCell result = null;
            if (measures == null) {
                // Without measures the cell holds only the summed frequency.
                result = new TabulateCell(codes, freq, matrix.getContentTypeObject());
            } else {
                // If building the cell or attaching its measures throws, result stays null, and
                // the caller receives null.
                try {
                    result = new TabulateCell(codes, freq, matrix.getContentTypeObject(), measures.length);
                    result.addMeasureStatistic(tmpMeasures);
                } catch (Exception e) {
                    // ignore
                }
            }
            return result;
        }
    };
    
    protected Object userObject;
    protected int numOfSelectedChildren = 0;
    protected int originalchildcount = 0;
    
    /**
     * Preferred number of decimals
     */
    protected int preferredNumberOfDecimals = 0;
    
    /**
     * Construct a new <code>TabulateCategory</code>
     */
    public TabulateCategory(String code, String label, double freq, boolean valid) {
        super(code, label, freq, valid);
        // A category starts out showing exactly when it is valid.
        isShowing = this.valid;
        subCategories = new LinkedList<>();
        calculationSet = new HashSet<>();
    }
    
    public TabulateCategory(String code, String label, double freq, boolean valid, boolean selected) {
        super(code, label, freq, valid);
        isShowing = this.valid;
        subCategories = new LinkedList<>();
        calculationSet = new HashSet<>();
        // The explicit selection replaces the validity-based default set just above.
        setIsShowing(selected);
    }
    
    public TabulateCategory(String code, String label, double freq, boolean valid, boolean selected, boolean expanded) {
        this(code, label, freq, valid, selected);
        this.isExpanded = expanded;
    }
    
    public CellCalculator getCellCalculator() {
        return cellCalculator;
    }
    
    public void setPreferredNumberOfDecimals(int preferredNumberOfDecimals) {
        this.preferredNumberOfDecimals = preferredNumberOfDecimals;
    }
    
    public int getPreferredNumberOfDecimals() {
        return preferredNumberOfDecimals;
    }
    
    /**
     * Adds a sub category to this category
     */
    public void addSubCategory(TabulateCategory cat) {
        // The child is appended at the end and its parent link is set. The selected-children count
        // goes up for every child added, whatever its showing flag.
        subCategories.add(cat);
        cat.setParentCategory(this);
        numOfSelectedChildren++;
    }
    
    public void setFrequency(double freq) {
        frequency = freq;
    }
    
    /**
     * Check if this category should be calculated
     */
    public boolean contains(String s) {
        // True only for codes that an earlier getBottomLevelIndices or getCalculationSetList call
        // placed in this node's set.
        return calculationSet.contains(s);
    }
    
    public List<TabulateCategory> getAncestors() {
        return ancestors;
    }
    
    /**
     * Level counts down by one per tree depth. Only nodes reached with level 0 or higher copy
     * their set into the parent's set. So with level 2, the root collects its grandchildren's
     * codes, each child collects its own children's codes, and deeper nodes hold only their own
     * code. With level 0, the node holds only its own code. Sets are not emptied first, so call
     * clearBottomLevelIndices before recomputing. Each visited node also refreshes its ancestor
     * list.
     */
    public void getBottomLevelIndices(HashSet<String> set, int level) {
        if (level < 1) {
            calculationSet.add(catCode);
        }
        
        for (TabulateCategory tabulateCategory : subCategories) {
            tabulateCategory.getBottomLevelIndices(calculationSet, level - 1);
        }
        
        if (set != null && level >= 0) {
            for (String code : calculationSet) {
                set.add(code);
            }
        }
        
        calculateAncestors();
    }
    
    public void calculateAncestors() {
        // The list runs from the direct parent up to the root. It is a fixed snapshot, so it goes
        // stale if the tree is relinked afterwards.
        List<TabulateCategory> list = new LinkedList<>();
        TabulateCategory cat = getParentCategory();
        while (cat != null) {
            list.add(cat);
            cat = cat.getParentCategory();
        }
        ancestors = Collections.unmodifiableList(list);
    }
    
    public void clearBottomLevelIndices() {
        calculationSet.clear();
        if (!subCategories.isEmpty()) {
            for (TabulateCategory subCategory : subCategories) {
                subCategory.clearBottomLevelIndices();
            }
        }
    }
    
    public List<TabulateCategory> getSubCategories() {
        return Collections.unmodifiableList(subCategories);
    }
    
    /**
     * Sort recursively all sub-categories
     */
    protected void sortSubCats() {
        // Siblings are ordered by TabulateVariable.comp at every depth of the subtree.
        Collections.sort(subCategories, TabulateVariable.comp);
        for (TabulateCategory tabulateCategory : subCategories) {
            tabulateCategory.sortSubCats();
        }
    }
    
    public List<String> getCalculationSetList() {
        // An empty set gets this node's own code stored in it, so the call changes the set. The
        // list returned is a separate copy.
        if (calculationSet.isEmpty()) {
            calculationSet.add(catCode);
        }
        return new ArrayList<>(calculationSet);
    }
    
    /**
     * Sets the parent category
     */
    public void setParentCategory(TabulateCategory cat) {
        parentCat = cat;
    }
    
    /**
     * *
     * Gets the parent category of this sub category
     *
     * @return the parent category or null if this is the top level category
     */
    public TabulateCategory getParentCategory() {
        return parentCat;
    }
    
    /**
     * *
     * Sets the parent variable
     */
    public void setVariable(TabulateVariable var) {
        this.var = var;
    }
    
    /**
     * *
     * Gets the parent variable
     *
     */
    public TabulateVariable getVariable() {
        return var;
    }
    
    //  -- MDX functions --
    
    /**
     * *
     * Gets the MDX contribution
     *
     */
    public String getMDXContrib() {
        List<String> list = new LinkedList<>();
        // Requires a variable on this category, since the top declaration reads
        // getVariable(). The result has one comma-separated entry per leaf in the subtree, and a
        // leaf yields a single entry.
        String topDeclaration = '[' + getVariable().getCode() + ']';
        getMDXContrib(topDeclaration, list);
        ListIterator itr = list.listIterator();
        StringBuffer MDX = new StringBuffer();
        int count = 0;
        while (itr.hasNext()) {
            if (count > 0) {
                MDX.append(",");
            }
            MDX.append((String) itr.next());
            count++;
        }
        return MDX.toString();
    }
    
    /**
     * *
     * Gets the MDX contribution
     *
     */
    protected void getMDXContrib(String string, List<String> list) {
        // Each level appends its bracketed code to the path. With variable V, a root A and leaves
        // B and C, the result is "[V].[A].[B],[V].[A].[C]". Only leaves add entries.
        string += ".[" + getCode() + "]";
        if (this.isLeaf()) {
            list.add(string);
        } else {
            for (Enumeration e = this.children(); e.hasMoreElements(); ) {
                ((TabulateCategory) e.nextElement()).getMDXContrib(string, list);
            }
        }
    }
    
    /**
     * The var parameter, not the field, is the variable each clone is registered with.
     */
    public TabulateCategory cloneToDepth( int depth, TabulateVariable var ){
        // The copy keeps code, label, frequency, validity and the showing and expanded flags. A
        // MeasureTabulateCategory is wrapped so that it keeps its original measure variable.
        TabulateCategory toReturn =new TabulateCategory(catCode, catLabel, frequency, valid, isShowing, isExpanded );
        if(this instanceof MeasureTabulateCategory){
            toReturn = new MeasureTabulateCategory(toReturn); 
            MeasureTabulateCategory current = (MeasureTabulateCategory)this;
            ((MeasureTabulateCategory)toReturn).setOrignalMeasureVariable(current.getOriginalMeasureVariable());
        }
        toReturn.setPreferredNumberOfDecimals(getPreferredNumberOfDecimals());
        toReturn.setRoundTo(getRoundTo());
        // Depth limits recursion: children are copied only while depth is above zero, and each
        // child gets depth minus one.
        if( depth > 0 ){
           int length = subCategories.size();
           for (int i = 0; i < length; i++) {
               TabulateCategory subCat = subCategories.get(i);
               toReturn.addSubCategory(subCat.cloneToDepth(depth-1, var));
           }
        }
        // Each clone registers after its children, at level numLevels-depth-1. With 3 levels and
        // cloneToDepth(2), the root goes to level 0, its children to level 1 and grandchildren to
        // level 2.
        var.addCategory( toReturn,var.getNumLevels()-depth-1, "");
        return toReturn;
    }
    
    /**
     * Every leaf code goes to leafList, and showing leaves also go to subsetList. Showing inner
     * nodes join subsetList only when isAdditive is false.
     */
    public void addSubsetCodes( List<String> leafList, List<String> subsetList, boolean isAdditive){
        if(this.getChildCount()>0){
            if(this.isShowing && !isAdditive){ subsetList.add(this.getCode());};
            for(Enumeration enumeration=this.children(); enumeration.hasMoreElements();) {
                TabulateCategory cat = (TabulateCategory)enumeration.nextElement();          
                cat.addSubsetCodes(leafList, subsetList, isAdditive);
            }
        }else{
            leafList.add(this.getCode());
            if(this.isShowing){ subsetList.add(this.getCode()); }
        }
    }
    
    // ---- TreeNode Implementation ----
    
    @Override
    public TreeNode getParent() {
        return parentCat;
    }
    
    @Override
    public Enumeration<TabulateCategory> children() {
        // Returns an enumeration over a copy of the child list, so adding children while iterating
        // does not disturb it.
        return new Vector<>(subCategories).elements();
    }
    
    @Override
    public boolean isLeaf() {
        return subCategories.isEmpty();
    }
    
    @Override
    public int getChildCount() {
        return subCategories.size();
    }
    
    @Override
    public TreeNode getChildAt(int childIndex) {
        return subCategories.get(childIndex);
    }
    
    /**
     * Changes made through MutableTreeNode are ignored here, so children can only be added with
     * addSubCategory.
     */
    @Override
    public void insert(MutableTreeNode child, int index) {
    }
    
    @Override
    public void remove(int index) {
    }
    
    @Override
    public void remove(MutableTreeNode node) {
    }
    
    @Override
    public void removeFromParent() {
    }
    
    @Override
    public void setParent(MutableTreeNode newParent) {
    }
    
    @Override
    public int getIndex(TreeNode node) {
        return subCategories.indexOf(node);
    }
    
    @Override
    public boolean getAllowsChildren() {
        return !isLeaf();
    }

    @Override
    public String toString() {
        return catLabel;
    }
    
    public boolean getIsShowing() {
        return isShowing;
    }
    
    public void setIsShowing(boolean isShowing) {
        this.isShowing = isShowing;
    }
    
    public void propagateSelectedUp() {
    }
    
    public void propagateSelectedDown(boolean selected) {
    }
    
    @Override
    public void setUserObject(Object userObject) {
    }
    
    @Override
    public Object getUserObject() {
        return null;
    }
    
    /**
     * *
     * Gets the descendant for code. This searches the subtree beneath this
     * category.
     *
     * @return the descendant with the given code
     */
    public TabulateCategory getDescendantForCode(String lookupCode) {
        // The search is depth-first, testing each child before descending into it, and returns the
        // first match. It never tests this node's own code, and it returns null when nothing
        // matches.
        TabulateCategory toReturn = null;

        // Check all children for the lookup code
        for (Enumeration enumeration = children(); enumeration.hasMoreElements(); ) {
            TabulateCategory tabCat = (TabulateCategory) enumeration.nextElement();
            if (tabCat.getCode().equals(lookupCode)) {
                toReturn = tabCat;
                break;
            } else if (!tabCat.isLeaf()) {
                toReturn = tabCat.getDescendantForCode(lookupCode);
            }
            if (toReturn != null) {
                break;
            }
        }
        return toReturn;
    }
    
    /**
     * *
     * Subsets categories based on code
     *
     */
    public void subset(HashSet categorySet) {
        // Each node's showing flag is set from its own code alone, so a shown parent may have
        // hidden children and the reverse.
        if (categorySet.contains(getCode())) {
            setIsShowing(true);
        } else {
            setIsShowing(false);
        }
        for (Enumeration enumeration = children(); enumeration.hasMoreElements(); ) {
            ((TabulateCategory) enumeration.nextElement()).subset(categorySet);
        }
    }
    
    /**
     * @return the code of this category and the codes of each parent as a
     * single string
     */
    public String getPathString() {
        // Codes are written from this node up to the root, each followed by a space, with '*'
        // after invalid ones. A valid leaf B under an invalid root A gives "B A* ".
        StringBuffer buffer = new StringBuffer();
        
        // Cycle up until we find a node which isn't a category
        TabulateCategory cat = this;
        while (cat != null) {
            // Add the code to the buffer
            buffer.append(cat.getCode());
            
            // If the category is not valid, mark it with a '*'
            if (!cat.isValid()) {
                buffer.append("*");
            }
            
            buffer.append(" ");
            
            // Check the parent
            if (cat.getParent() instanceof TabulateCategory) {
                cat = (TabulateCategory) cat.getParent();
            } else {
                cat = null;
            }
        }
        return buffer.toString();
    }
    
    /**
     * *
     * Recursively traverses the tree and populates the vector
     *
     */
    public void traverseDepthFirst(List<TabulateCategory> vector) {
        // Pre-order: a node is added before its subtree, and children follow list order.
        vector.add(this);
        
        for (TabulateCategory tabulateCategory : subCategories) {
            tabulateCategory.traverseDepthFirst(vector);
        }
    }
    
    public List<TabulateCategory> traverseDepthFirst() {
        List<TabulateCategory> categories = new LinkedList<>();
        traverseDepthFirst(categories);
        return categories;
    }
    
    /**
     * prepare data xml
     */
    public void getPrepareDataXML(StringBuffer buf, int level, int maxLevel) {
        // The node called with level 0 writes no element of its own, only its descendants. A node
        // at maxLevel writes a self-closing element and its children are skipped. Called on a root
        // with 0 and 2, children become open elements with level 1 and grandchildren become closed
        // elements with level 2.
        if (level > 0) {
            buf.append("<catgry type='float' ");
            buf.append("value='");
            buf.append(XMLUtils.escapeAttrSingleQuote(catCode));
            buf.append("' ");
            buf.append("label='");
            buf.append(XMLUtils.escapeAttrSingleQuote(catLabel));
            buf.append("' ");
            buf.append("level='");
            buf.append(level);
            buf.append("' ");
            buf.append("missing='");
            buf.append(isValid() ? "N" : "Y");
            buf.append("' ");
            if (level == maxLevel) {
                buf.append(" />\n");
                return;
            } else {
                buf.append(">\n");
            }
        }
        for (TabulateCategory subCat : subCategories) {
            subCat.getPrepareDataXML(buf, level+1, maxLevel);
        }
        // This closing tag matches only the open element written above for levels between 1 and
        // maxLevel-1.
        if (level > 0 && level < maxLevel) {
            buf.append("</catgry>\n");
        }
    }
    
    public String dump(int level) {
        StringBuffer tempbuffer = new StringBuffer();
        // Each level of depth indents by one tab, so nesting in the text follows the tree.
        for (int i = 0; i < level; i++) {
            tempbuffer.append("\t");
        }
        String tabs = tempbuffer.toString();
        
        StringBuffer buffer = new StringBuffer();
        buffer.append(tabs);
        buffer.append(catLabel);
        buffer.append("\n");
        buffer.append(tabs);
        buffer.append("code = ");
        buffer.append(catCode);
        buffer.append("\n");
        buffer.append(tabs);
        buffer.append("isShowing = ");
        buffer.append(getIsShowing());
        buffer.append("\n\n");
        
        for (TabulateCategory subCategory : subCategories) {
            buffer.append(subCategory.dump(level + 1));
        }
        
        return buffer.toString();
    }

    /**
     * @return true if this <code>TabulateCategory</code> equals the supplied
     * <code>TabulateCategory</code>
     */
    public boolean equals(TabulateCategory cat) {
        // Categories match on code alone, and label, frequency and children are not compared. A
        // null argument gives false.
        if (cat != null) {
            return getCode().equals(cat.getCode());
        } else {
            return false;
        }
    }
    
    @Override
    public Object clone() {
        super.clone();
        
        // Builds a new deep copy of the subtree and returns it. The copy's root has no parent, and
        // variable, text and calculation set are not carried over.
        TabulateCategory toReturn = new TabulateCategory(catCode, catLabel, frequency, valid, isShowing, isExpanded);
        toReturn.setPreferredNumberOfDecimals(getPreferredNumberOfDecimals());
        toReturn.setRoundTo(getRoundTo());
        
        for (Enumeration enumeration = children(); enumeration.hasMoreElements(); ) {
            TabulateCategory child = (TabulateCategory) enumeration.nextElement();
            TabulateCategory clonedChild = (TabulateCategory) child.clone();
            // addSubCategory links each cloned child to the new parent, keeping the copied tree
            // consistent.
            toReturn.addSubCategory(clonedChild);
        }
        
        return toReturn;
    }
    
    private void getLeafs(List<TabulateCategory> vector) {
        // Grouping categories are passed through and everything else is collected. The descent
        // stops at the first non-grouping node, even if that node has children.
        if (!(this instanceof GroupingTabulateCategory)) {
            vector.add(this);
        } else {
            for (TabulateCategory tabulateCategory : subCategories) {
                tabulateCategory.getLeafs(vector);
            }
        }
    }
    
    public List<TabulateCategory> getLeafs() {
        List<TabulateCategory> leafs = new LinkedList<>();
        getLeafs(leafs);
        return leafs;
    }

    public String ddiUnparse() {
        StringBuffer sb = new StringBuffer();
        // Gives nested catgry elements that hold the code and label, with each child's element
        // written inside its parent's.
        sb.append("<catgry>\n");
        sb.append("\t<catValu>").append(XMLUtils.escapeAttrSingleQuote(getCode())).append("</catValu>\n");
        sb.append("\t<labl>").append(XMLUtils.escapeAttrSingleQuote(getLabel())).append("</labl>\n");
        int numOfSubCategories = subCategories.size();
        for (int i = 0; i < numOfSubCategories; i++) {
            TabulateCategory subCat = subCategories.get(i);
            sb.append(subCat.ddiUnparse());

        }
        sb.append("</catgry>");
        return sb.toString();
    }
    
    public String getText() {
        return text;
    }
    
    public void setText(String text) {
        this.text = text;
    }
    
    public void setRoundTo(Double roundTo) {
        this.roundTo = roundTo;
    }
    
    public Double getRoundTo() {
        return roundTo;
    }
    
    @Override
    public int compareTo(TabulateCategory anotherCategory) {
        // Needs a variable on this category. Alphanumeric variables compare codes as text, so "10"
        // sorts before "9". Otherwise codes are parsed as doubles, so 9 sorts before 10, and a
        // code that is not a number throws NumberFormatException.
        if (getVariable().isAlphaNumeric()) {
            return getCode().compareTo(anotherCategory.getCode());
        }
        Double thisCode = Double.parseDouble(getCode());
        Double anotherCode = Double.parseDouble(anotherCategory.getCode());
        return thisCode.compareTo(anotherCode);
    }
    
}
