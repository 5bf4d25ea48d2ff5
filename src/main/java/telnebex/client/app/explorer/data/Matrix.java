/*
 * Holds the cells of a cross-tabulation or cube and lays them out as a table whose variables are
 * split, in display order, into stub (rows), header (columns) and layers. Cells are stored under
 * keys made by joining their category codes, either in a local pool or, for cubes when the
 * property is on, in the shared CommonCellPool. sortCells builds the display: preCalculate gathers
 * stored cells and aggregates missing ones through category calculators, sortCellVector walks the
 * categories in display order to fill the sorted cell list and the margins, and addTotals hands
 * those margins to each cell. getCells runs sorting and suppression lazily while cellsNeedsSorting
 * is set, and the boundary, ordering and export methods all read the shared orderOfVars, boundary
 * and boundary2 state.
 */
package telnebex.client.app.explorer.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import telnebex.client.app.explorer.InsufficientQueryException;
import telnebex.client.app.explorer.MDXAxisDimension;
import telnebex.client.app.explorer.MDXQuery;
import telnebex.client.app.explorer.MDXSlicerDimension;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Matrix implements Serializable {

    private Log log = LogFactory.getLog(getClass());

    /**
     * Held only for callers through getTotalCell and setTotalCell; nothing in this class computes
     * it.
     */
    private TabulateCell totalCell;
    /**
     * Local store of TabulateCell values keyed by arrayToString of their codes; used unless this
     * is a cube and the common-pool property is on.
     */
    private Map<String,Object> cellPool;
    /**
     * Cells in display order, rebuilt by sortCells: stub categories vary slowest, so each run of
     * numRelevantColumns cells forms one row.
     */
    private List<TabulateCell> sortedCells;
    private MeasureVariable[] measures;
    private TabulateVariable[] variables;
    /**
     * Dirty flag for the layout; set by setters that change order or data and cleared only at the
     * end of a sortCells run that found data.
     */
    private boolean cellsNeedsSorting = true;
    /**
     * Maps each display position to an index into variables; positions below boundary are stub, up
     * to boundary2 are header, the rest are layers.
     */
    private int[] orderOfVars;
    /**
     * Per-row flags from suppression: true when at least one cell in that row has a value or a
     * marking category.
     */
    private boolean[] validRows;
    /**
     * Per-column flags from suppression, with the same meaning as validRows.
     */
    private boolean[] validCols;
    /**
     * Sum of frequencies per stub row, sized by createMargins to the product of showing category
     * counts of the stub variables.
     */
    private double[] depMargins;
    /**
     * Sum of frequencies per header column, sized to the product of showing category counts of the
     * header variables.
     */
    private double[] indepMargins;
    /**
     * Number of display positions in the stub.
     */
    private int boundary = 1;
    /**
     * Number of display positions in stub plus header; positions from here to the end are layers.
     */
    private int boundary2;
    /**
     * Grand total of frequencies, accumulated in sortCellVector over cells that are duplicates on
     * neither axis.
     */
    private double N;
    /**
     * Next free slot in variables, advanced by both setVariable overloads.
     */
    private int tempVarCount = 0;
    private boolean aggregatedTimeDims = false;
    private boolean weighted = false;
    private ContentType contentType;
    private int stubIndex;
    private int headerIndex;
    /**
     * Width of one row of sortedCells: the product of relevant category counts of the header
     * variables.
     */
    private int numRelevantColumns;
    private CubeManager cubeManager;
    public static final String ROOT_CAT_CODE = "ALL-LEVEL";
    private boolean hasSeofPctJRR = false;
    private boolean hasSeofMeanJRR = false;
    /**
     * Statistics attached to the zero cells made by setDummyCells; created lazily from the first
     * measure.
     */
    MeasureStatistic[] mStats;
    private String cubeId;
    /**
     * Map handed back by CommonCellPool.addCube in setCubeID; here it is only printed by toString.
     */
    private Map<String, TabulateCell> reference = null;
    private List<CellNote> cellNotes;
    private MDXQuery defaultQuery;
    private List<CellMarkingVariable> cellMarkingVariables = new LinkedList<CellMarkingVariable>();

    /**
     * Set by checkWhetherSuppressed when any row or column holds no value.
     */
    private boolean anysuppressedcell = false;

    /**
     * Starts with the identity display order and no layers; with 3 variables, variable 0 is in the
     * stub and 1 and 2 in the header, while with a single variable the stub is empty and it goes
     * to the header.
     */
    public Matrix(int nVars) {
        variables = new TabulateVariable[nVars];
        orderOfVars = new int[nVars];
        for (int i = 0; i < variables.length; i++) {
            orderOfVars[i] = i;
        }
        cellPool = new Hashtable<String, Object>();
        sortedCells = new ArrayList<TabulateCell>();
        boundary2 = nVars;
        if (nVars < 2) {
            boundary = 0;
        }
        contentType = new ContentType();
        cellNotes = new LinkedList<CellNote>();
        // empty until suppression has run, so no row or column counts as suppressed
        validCols = new boolean[0];
        validRows = new boolean[0];
    }

    /**
     * Same as the one-argument constructor, then records whether frequencies are weighted, which
     * makes getTabulationDecimals give one decimal for content type 0.
     */
    public Matrix(int nVars, boolean weighted) {
        this(nVars);
        this.weighted = weighted;
        contentType = new ContentType();
    }

    /**
     * Passes the manager to every variable and resets each to data level 0, then forces a fresh
     * layout; every slot of variables must already be filled, since each is dereferenced.
     */
    public void setCubeManager(CubeManager cubeManager) {
        this.cubeManager = cubeManager;
        for (TabulateVariable variable : variables) {
            variable.setCubeManager(cubeManager);
            variable.setDataLevel(0);
        }
        cellsNeedsSorting = true;
        sortCells();
    }

    public CubeManager getCubeManager() {
        return cubeManager;
    }

    /**
     * A matrix counts as a cube once setCubeID has given it a non-null id.
     */
    public boolean isCube() {
        return cubeId != null;
    }

    private String getCubeId() {
        return cubeId;
    }

    /*
    *   Container methods
    */

    public void setVariable(String code, String label, int nCats) throws IndexOutOfBoundsException {
        if (tempVarCount < variables.length) {
            variables[tempVarCount++] = new TabulateVariable(code, label, nCats);
        } else {
            throw new IndexOutOfBoundsException("Array: variables is full. ArrayLength: " + variables.length + " -index: " + tempVarCount);
        }
    }

    /**
     * Like the other overload, but also tells the variable its own slot index, which other code
     * uses to find its code within a cell key.
     */
    public void setVariable(TabulateVariable v) throws IndexOutOfBoundsException {
        if (tempVarCount < variables.length) {
            variables[tempVarCount] = v;
            v.setVarIndex(tempVarCount);
            tempVarCount++;
        } else {
            throw new IndexOutOfBoundsException("Array: variables is full. ArrayLength: " + variables.length + " -index: " + tempVarCount);
        }
    }

    /**
     * Replaces the last slot directly without moving tempVarCount, so it can overwrite a variable
     * added earlier.
     */
    public void setStatVariable(TabulateVariable var) {
        variables[variables.length - 1] = var;
    }


    /**
     * Creates and stores a cell; for a one-variable table it also copies the frequency onto each
     * category whose code matches, so the frequency shows on the category itself.
     */
    public TabulateCell setCell(String[] categoryCode, double freq) {
        TabulateCell cell = new TabulateCell(categoryCode, freq, contentType);
        storeCell(categoryCode, cell);
        if (variables.length == 1) {
            Category[] cats = variables[0].getCategories();
            for (Category cat : cats) {
                if (cat != null && cat.getCode().equals(categoryCode[0])) {
                    ((TabulateCategory) cat).setFrequency(freq);
                }
            }
        }
        return cell;
    }

    /**
     * Decimals are set before the cell is stored in either pool, so cells read back from a pool
     * already carry them.
     */
    private void storeCell(String[] categoryCode, TabulateCell cell) {
        String cellKey = arrayToString(categoryCode);
        if (isCube() && shouldCubeUseCommonCellPool()) {
            setCellDecimals(cell, categoryCode);
            CommonCellPool.getInstance().addCell(getCubeId(), cellKey, cell);
        } else {
            setCellDecimals(cell, categoryCode);
            cellPool.put(cellKey, cell);
        }
    }


    /**
     * Joins the codes with a separator character after each code, so the codes A and B give
     * "A¤B¤"; the same order of codes must be used when storing and looking up, or the keys will
     * not match.
     */
    public static String arrayToString(String[] codes) {
        StringBuilder sb = new StringBuilder();
        for (String code : codes) {
            sb.append(code);
            sb.append("¤");
        }
        return sb.toString();
    }

    /**
     * Stores zero-valued cells for the given codes, to be filled in later.
     *
     * @param cells the category codes of the cells to store
     */
    public void setDummyCells(Collection<String[]> cells) {
        if (mStats == null) {
            mStats = new MeasureStatistic[]{new ZeroMeasureStatistic(measures[0].getName(), measures[0].getAdditivity())};
        }
        for (final String[] codes : cells) {
            // In common-pool mode an existing cell with the same key is kept and only missing ones
            // are added; in local mode every code array gets a new zero cell, replacing any cell
            // already stored under that key.
            if (isCube() && shouldCubeUseCommonCellPool()) {
                if (!CommonCellPool.getInstance().contains(cubeId, arrayToString(codes))) {
                    TabulateCell cell = new TabulateCell(codes, 0.0, getContentTypeObject());
                    cell.addMeasureStatistic(mStats);
                    storeCell(codes, cell);
                }
            } else {
                TabulateCell cell = new TabulateCell(codes, 0.0, getContentTypeObject());
                cell.addMeasureStatistic(mStats);
                storeCell(codes, cell);
            }
        }
    }

    /**
     * Reverses arrayToString by splitting on the separator; because StringTokenizer skips empty
     * tokens, an empty code would not keep its place in the array.
     */
    private static String[] stringToArray(String s) {
        StringTokenizer st = new StringTokenizer(s, "¤");
        String[] toReturn = new String[st.countTokens()];
        int counter = 0;
        while (st.hasMoreElements()) {
            toReturn[counter] = (String) st.nextElement();
            counter++;
        }
        return toReturn;
    }


    /**
     * Stores the cell under the key built from its own codes, replacing any cell with the same
     * codes.
     */
    public void setCell(TabulateCell cell) {
        storeCell(cell.getCodes(), cell);
    }


    /**
     * Looks in the common pool first when it is in use and otherwise in the local pool; returns
     * null when neither has the key.
     */
    public TabulateCell getCell(String[] codes) {
        return (TabulateCell) getCellByCode(arrayToString(codes));
    }

    /**
     * Sizes the margin arrays and resets N; with 3 showing stub categories and 2 header variables
     * of 4 and 2 showing categories, depMargins gets 3 slots and indepMargins 8.
     */
    private void createMargins() {
        int count = 1;
        N = 0;
        for (int i = 0; i < boundary; i++) {
            count *= getVariable(i).getShowingCatCount();
        }
        depMargins = new double[count];
        count = 1;
        for (int i = boundary; i < boundary2; i++) {
            if (getVariable(i) != null) {
                count *= getVariable(i).getShowingCatCount();
            }
        }
        indepMargins = new double[count];
    }

    /**
     * Maps a visible display position to a variable while skipping collapsed variables: with
     * positions 0..2 and position 1 collapsed, index 1 is bumped to 2 and the third variable is
     * returned. Out-of-range positions are logged and give null.
     */
    public TabulateVariable getVariable(int index) {
        try {
            for (int i = 0; i < variables.length; i++) {
                // The index grows while the loop runs, so a collapsed variable further on is still
                // skipped as long as it sits at or before the shifted index.
                if (variables[orderOfVars[i]].getIsCollapsed() && i <= index) {
                    index++;
                }
            }
            return variables[orderOfVars[index]];
        } catch (ArrayIndexOutOfBoundsException e) {
            log.error(e, e);
            return null;
        }
    }

    /*
    *   Data methods
    */

    public void sortCells() {
        if (cellsNeedsSorting && !isEmpty()) {
            for (TabulateVariable variable1 : variables) {
                variable1.updateCatArrayFromCatMap();
            }
            createMargins();
            sortedCells = new ArrayList<TabulateCell>(getVisibleCellCount());
            stubIndex = -1;
            headerIndex = -1;
            numRelevantColumns = 1;
            // Row width used later to turn a running cell count into a row number for depMargins
            // and suppression.
            for (int i = boundary; i < boundary2; i++) {
                numRelevantColumns *= variables[orderOfVars[i]].getRelevantCatCount();
            }
            aggregatedTimeDims = checkForAggregatedTimeDims();
            // Per display position, the categories preCalculate should visit, in the order they
            // are visited.
            Category[][] allCats = new Category[variables.length][];
            HashSet<String> requiredInLayers = new HashSet<String>();// codes needed by grouping categories of layer variables
            for (int i = 0; i < variables.length; i++) {
                TabulateVariable variable = variables[orderOfVars[i]];
                List<TabulateCategory> v = new ArrayList<TabulateCategory>(variable.getNumberOfCategories());
                // After reversal deeper categories come before those above them, and the root is
                // appended last.
                variable.traverseBreadthFirst(v);
                Collections.reverse(v);
                v.add(variable.getRootCategory());
                List<GroupingTabulateCategory> grpCats = variable.getGroupingCategories();
                HashSet<String> s = new HashSet<String>();
                for (GroupingTabulateCategory grpCat : grpCats) {
                    s.addAll(grpCat.getCalculationSetList());
                    // Calculation-set codes of grouping categories in layer variables are kept, so
                    // preCalculate builds the cells those groupings need even when they are not
                    // the selected layer category.
                    if (i >= boundary2) {// it's a layer variable
                        requiredInLayers.addAll(grpCat.getCalculationSetList());
                    }
                }
                List<TabulateCategory> toInclude = new ArrayList<TabulateCategory>(variable.getCategories().length + s.size());
                for (TabulateCategory tabulateCategory : v) {
                    // Keeps only categories present in the variable or needed by one of its
                    // grouping categories; grouping categories themselves are appended after.
                    if (variable.contains(tabulateCategory.getCode()) || s.contains(tabulateCategory.getCode())) {
                        toInclude.add(tabulateCategory);
                    }
                }
                v = toInclude;
                v.addAll(variable.getGroupingCategories());
                allCats[i] = v.toArray(new Category[v.size()]);
            }
            // Both walks use an array as long as all variables, stub, header and layers, and fill
            // it by variable index, not display position.
            Map<String,TabulateCell> tempCellPool = preCalculate(new Hashtable<String,TabulateCell>(), 0, new String[getVariableCount() + getNumLayerVars()], false, allCats, requiredInLayers);
            sortCellVector(0, new String[getVariableCount() + getNumLayerVars()], false, false, false, false, tempCellPool, 0, null);
            // Totals are not attached when the content is measures, since the margins are only
            // summed for other content types.
            if (contentType.getContentType() != ContentType.MEASURES) {
                addTotals();
            }
            sortCellNotes();
            cellsNeedsSorting = false;
        }
    }

    /**
     * Points every cell note back at this matrix after each layout.
     */
    private void sortCellNotes() {
        List<CellNote> cellnotes = getCellNotes();
        for (CellNote cellNote : cellnotes) {
            cellNote.setMatrix(this);
        }
    }

    /**
     * Returns true if there is no data in the cell pool (otherwise false)
     */
    private boolean isEmpty() {
        if (isCube() && shouldCubeUseCommonCellPool()) {
            return cellPool.isEmpty() && CommonCellPool.getInstance().isEmpty(getCubeId());
        } else {
            return cellPool.isEmpty();
        }
    }

    /**
     * Product of category counts over stub and header positions; only used as the initial capacity
     * of sortedCells.
     */
    private int getVisibleCellCount() {
        int count = 1;
        for (int i = 0; i < getBoundary2(); i++) {
            count *= getVariable(i).getCategories().length;
        }
        return count;
    }

    /**
     * True with no measures at all, otherwise only when every measure has FLOW additivity.
     */
    public boolean isStrictlyAdditive() {
        if (measures == null || measures.length == 0) {
            return true;
        } else {
            for (MeasureVariable measure : measures) {
                if (measure.getAdditivity() != MeasureVariable.FLOW) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * True when any time variable is selected above its lowest level, since getNumLevels() - 1 is
     * the last level index.
     */
    private boolean checkForAggregatedTimeDims() {
        for (TabulateVariable var : variables) {
            if (var.getType() == TabulateVariable.TIME && var.getSelectedLevel() < var.getNumLevels() - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only used when the content type is measures.
     */
    public List<String[]> getRequiredCellCodes() throws IllegalStateException {
        if (getContentType() != ContentType.MEASURES) {
            throw new IllegalStateException("Content type must be MEASURES");
        }
        HashSet<String> set = new HashSet<String>();
        getRequiredCellCodes(0, new String[variables.length], set);
        set.removeAll(cellPool.keySet());
        if (isCube() && shouldCubeUseCommonCellPool()) {
            Set keySet = CommonCellPool.getInstance().getKeySet(getCubeId());
            if (keySet != null) {
                set.removeAll(keySet);
            }
        }
        List<String[]> v = new ArrayList<String[]>(set.size());
        for (String s : set) {
            v.add(stringToArray(s));
        }
        return v;
    }

    /**
     * Walks variables by slot index, not display order; each category is expanded into the codes
     * of its calculation set, so a group over A and B asks for A and B rather than itself.
     */
    private void getRequiredCellCodes(int level, String[] codes, Set<String> s) {
        if (level < variables.length) {
            Category[] tempCats = variables[level].getCategories();
            HashSet<Category> neededByGroupCats = new HashSet<Category>();
            List<Category> v = new ArrayList<Category>((int) (tempCats.length * 1.1));
            for (Category tempCat1 : tempCats) {
                TabulateCategory tempCat = (TabulateCategory) tempCat1;
                List<String> calcSetList = tempCat.getCalculationSetList();
                for (String c : calcSetList) {
                    v.add(variables[level].getCategory(c));
                    if (tempCat instanceof GroupingTabulateCategory) {
                        neededByGroupCats.add(variables[level].getCategory(c));
                    }
                }
            }
            Category[] cats = v.toArray(new Category[v.size()]);

            for (int j = 0; j < cats.length; j++) {

                // Grouping categories are never requested because they are computed from other
                // cells; a plain category is requested if it is valid, showing or needed by a
                // grouping category.
                if ((cats[j].isValid() || ((TabulateCategory) cats[j]).getIsShowing() || neededByGroupCats.contains(cats[j])) && !(cats[j] instanceof GroupingTabulateCategory)) {
                    int index = -1;
                    // Finds the display position of this variable so that stub and header
                    // variables can be told apart from layers.
                    for (int i = 0; i < orderOfVars.length && index == -1; i++) {
                        if (orderOfVars[i] == level) {
                            index = i;
                        }
                    }
                    // For a layer variable only the codes in the selected category's calculation
                    // set, or those needed by grouping categories, are requested.
                    if (index < boundary2 || ((TabulateCategory) variables[level].getCategory(variables[level].getSelectedCatCode())).getCalculationSetList().contains(cats[j].getCode()) || neededByGroupCats.contains(cats[j])) {
                        codes[level] = cats[j].getCode();
                        if (level != variables.length - 1) {
                            getRequiredCellCodes(level + 1, codes, s);
                        } else {
                            s.add(arrayToString(codes));
                        }
                    }
                }
            }
        }
    }

    /**
     * Depth-first walk in display order that appends the visible cells of tempCellPool to
     * sortedCells and accumulates the margins; the flags carry down whether any category on the
     * path is hidden or would double-count on the stub or header axis.
     */
    private void sortCellVector(int level, String[] codes, boolean hiddenCatsInStub, boolean hiddenCatsInHeader,
                                boolean hasDuplicatesStub, boolean hasDuplicatesHeader, Map tempCellPool, int numDecimals, Double roundTo) {
        if (level < variables.length) {
            Category[] tempCats = variables[orderOfVars[level]].getCategories();
            for (int j = 0; j < tempCats.length; j++) {
                // A measure category sets the rounding passed down to every cell below it in the
                // walk.
                if (tempCats[j] instanceof MeasureTabulateCategory) {
                    roundTo = ((TabulateCategory) tempCats[j]).getRoundTo();
                }
                // Categories must be valid or showing; layers contribute only their selected
                // category; and with MEASURES content only showing categories are used.
                if ((tempCats[j].isValid() || ((TabulateCategory) tempCats[j]).getIsShowing()) && (level < boundary2 || variables[orderOfVars[level]].getSelectedCategory() == j) && (getContentType() != ContentType.MEASURES || ((TabulateCategory) tempCats[j]).getIsShowing())) {
                    boolean hiddenStub = hiddenCatsInStub;
                    boolean hiddenHeader = hiddenCatsInHeader;
                    // A non-showing category on a path still feeds the margins of the other axis
                    // but keeps its cell out of sortedCells.
                    if (!((TabulateCategory) tempCats[j]).getIsShowing()) {
                        if (level < boundary) {
                            hiddenStub = true;
                        } else if (level < boundary2) {
                            hiddenHeader = true;
                        }

                    }
                    boolean duplicatesStub = hasDuplicatesStub;
                    boolean duplicatesHeader = hasDuplicatesHeader;
                    List<TabulateCategory> catAncestors = ((TabulateCategory) tempCats[j]).getAncestors();
                    // If one of the category's ancestors is also in the variable, its cells would
                    // count the same data twice, so they are left out of the margin of the other
                    // axis and out of N.
                    for (TabulateCategory category : catAncestors) {
                        if (variables[orderOfVars[level]].contains(category.getCode())) {
                            if (level < boundary) {
                                duplicatesStub = true;
                            } else if (level < boundary2) {
                                duplicatesHeader = true;
                            }
                        }
                    }
                    if (tempCats[j] instanceof GroupingTabulateCategory) {
                        GroupingTabulateCategory group = (GroupingTabulateCategory) tempCats[j];
                        // Grouping categories whose calculation scheme is neither 0 nor -1 are
                        // treated the same as duplicates for the margins.
                        if (group.getCalculationScheme() != 0 && group.getCalculationScheme() != -1) {
                            if (level < boundary) {
                                duplicatesStub = true;
                            } else if (level < boundary2) {
                                duplicatesHeader = true;
                            }
                        }
                    }
                    codes[orderOfVars[level]] = tempCats[j].getCode();
                    if (level != getVariableCount() + getNumLayerVars() - 1) {
                        sortCellVector(level + 1, codes, hiddenStub, hiddenHeader, duplicatesStub, duplicatesHeader, tempCellPool, Math.max(numDecimals, ((TabulateCategory) tempCats[j]).getPreferredNumberOfDecimals()), roundTo);
                    } else {
                        // At the last level the key is complete; the cell is expected to be in
                        // tempCellPool, which preCalculate filled from the same categories.
                        String codeString = arrayToString(codes);
                        TabulateCell cell = (TabulateCell) tempCellPool.get(codeString);
                        if (!isCube()) {
                            setCellDecimals(cell, codes);
                        }
                        cell.setRoundTo(roundTo);
                        if ((!(hiddenStub) && !(hiddenHeader))) {
                            sortedCells.add(cell);
                        }
                        if (contentType.getContentType() != ContentType.MEASURES) {
                            if (!hiddenHeader) {
                                // Header index wraps by the margin size: with 3 header slots,
                                // visible cells 0..5 go to columns 0,1,2,0,1,2.
                                headerIndex++;
                                if (!duplicatesStub) {
                                    indepMargins[headerIndex % indepMargins.length] += cell.getFrequency();
                                }
                            }
                            if (!hiddenStub) {
                                // Row number is the stub index divided by the row width: with 3
                                // relevant columns, visible cells 0..5 go to rows 0,0,0,1,1,1.
                                stubIndex++;
                                if (!duplicatesHeader) {
                                    depMargins[stubIndex / numRelevantColumns] += cell.getFrequency();
                                }
                            }
                            if (!duplicatesHeader && !duplicatesStub) {
                                N += cell.getFrequency();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears and re-sets decimals once per variable whose category is known, passing whether that
     * category is a grouping category.
     */
    private void setCellDecimals(TabulateCell cell, String[] codes) {
        TabulateVariable[] variable = getAllVariables();
        assert variable.length == codes.length;
        cell.clearDecimals();
        for (int i = 0; i < variable.length; i++) {
            TabulateVariable tabulateVariable = variable[i];
            String code = codes[i];
            Category category = tabulateVariable.getCategory(code);
            if (category != null) { // If the variabel was collapsed then you will have a null here.
                int decimals = ((TabulateCategory) category).getPreferredNumberOfDecimals();
                boolean grouping = category instanceof GroupingTabulateCategory;
                // Non-measure content uses the tabulation rule, measures with a standard deviation
                // use the rule for the selected field, and other measures keep the category's own
                // preferred decimals.
                if (getContentType() != ContentType.MEASURES) {
                    decimals = getTabulationDecimals();
                } else if (getContentType() == ContentType.MEASURES && ((MeasureVariable) getMeasureList().get(0)).getHasStdDev()) {
                    decimals = getBreakDecimals();
                }
                cell.setNumDecimals(decimals, grouping);
            }
        }
    }

    /**
     * Number of decimals to show for the selected field of the first measure.
     *
     * @return the number of decimals
     */
    private int getBreakDecimals() {
        int decimals = 1;
        MeasureVariable variable = (MeasureVariable) getMeasureList().get(0);
        int selectedField = variable.getSelectedField();
        if (selectedField == ContentType.N) {
            decimals = 0;
        } else if (selectedField == ContentType.SEofMEAN || selectedField == ContentType.SEofPCT) {
            decimals = 2;
        }
        return decimals;
    }

    /**
     * Number of decimals to show for the current content type of a tabulation.
     *
     * @return the number of decimals
     */
    private int getTabulationDecimals() {
        int decimals = 0;
        int contentType = getContentType();
        if (contentType == 0) {
            decimals = isWeighted() ? 1 : 0;
        } else if (contentType == 2 || contentType == 1 || contentType == 3) {
            decimals = 1;
        } else if (contentType == 19) {
            decimals = 1;
        }
        return decimals;
    }

    /**
     * Builds a cell the pools lack by combining the cells of the category's calculation set, one
     * variable at a time starting at slot index level, and caches each result in tempCellPool so
     * shared sub-cells are computed once.
     */
    private TabulateCell aggregate(String[] codes, int level, Map<String,TabulateCell> tempCellPool) {
        String cellKey = arrayToString(codes);
        if (tempCellPool.containsKey(cellKey)) {
            return tempCellPool.get(cellKey);
        }
        TabulateCategory cat = (TabulateCategory) variables[level].getCategory(codes[level]);
        TabulateCell[] tempCells = new TabulateCell[cat.getCalculationSetList().size()];
        List<String> calculationSetList = cat.getCalculationSetList();
        boolean includesCalculatedCat = false;
        for (int i = 0; i < codes.length; i++) {//make sure we dont try to aggregate from a grouping cell as it wont be in the cellpool
            if (variables[i].getCategory(codes[i]) instanceof GroupingTabulateCategory) {
                includesCalculatedCat = true;
            }
        }
        // With a grouping category anywhere in the key, a plain category stands only for itself,
        // so its own code is the single code to gather.
        if (includesCalculatedCat && !(cat instanceof GroupingTabulateCategory)) {
            calculationSetList = new ArrayList<String>(1);
            calculationSetList.add(cat.getCode());
        }
        for (int i = 0; i < calculationSetList.size(); i++) {
            String code = calculationSetList.get(i);
            String[] tempCodes = new String[codes.length];
            System.arraycopy(codes, 0, tempCodes, 0, codes.length);
            tempCodes[level] = code;
            try {
                TabulateCell tempCell = null;
                // At the last variable the key is complete and is read from tempCellPool first,
                // then from the pools; lookups that fail leave a null entry in tempCells.
                if (level == codes.length - 1) {
                    try {
                        if (tempCellPool.containsKey(arrayToString(tempCodes))) {
                            tempCell = tempCellPool.get(arrayToString(tempCodes));
                        } else {
                            tempCell = (TabulateCell) getCellByCode(arrayToString(tempCodes));
                        }
                    } catch (NullPointerException e) {
                        // can happen if this is a grouping cat, but the cell on which its based is inactive
                    } catch (ClassCastException e) {
                        // catching this is a safety measure
                    }
                } else {
                    tempCell = aggregate(tempCodes, level + 1, tempCellPool);
                }
                tempCells[i] = tempCell;
            } catch (Exception e) {
                log.error("Matrix.aggregate - problems : " + e.getMessage(), e);
            }
        }
        TabulateCell toReturn = cat.getCellCalculator().calculate(this, tempCells, codes);
        setCellDecimals(toReturn, codes);
        // Stored under the key of the codes the calculator put on the result cell.
        tempCellPool.put(arrayToString(toReturn.getCodes()), toReturn);
        return toReturn;
    }


    /**
     * Fills tempCellPool with every cell sortCellVector will read: stored cells are copied in and
     * missing ones are built by aggregate. Layer categories other than the selected one are
     * visited only below a grouping category or when a layer grouping needs their code.
     */
    private Map<String,TabulateCell> preCalculate(Map<String,TabulateCell> tempCellPool, int level, String[] codes, boolean groupCatInPath, Category[][] allCats, Set requiredInLayers) {
        if (level < variables.length) {
            Category[] tempCats = allCats[level];
            for (Category tempCat : tempCats) {
                boolean groupCatInPathUpdate = groupCatInPath || tempCat instanceof GroupingTabulateCategory;
                codes[orderOfVars[level]] = tempCat.getCode();
                if (level < boundary2 || groupCatInPathUpdate || requiredInLayers.contains(tempCat.getCode()) || variables[orderOfVars[level]].getSelectedCatCode().equals(tempCat.getCode())) {
                    if (level != getVariableCount() + getNumLayerVars() - 1) {
                        preCalculate(tempCellPool, level + 1, codes, groupCatInPathUpdate, allCats, requiredInLayers);
                    } else {
                        String codeString = arrayToString(codes);
                        // A stored cell is used as it is; otherwise aggregate starts from the
                        // first variable slot.
                        Object o = getCellByCode(codeString);
                        if (o instanceof TabulateCell) {
                            tempCellPool.put(codeString, (TabulateCell) o);
                        } else {
                            aggregate(codes, 0, tempCellPool);
                        }
                    }
                }
            }
        }
        return tempCellPool;
    }

    /**
     * Common pool first, when in use, then the local pool, so a cell in both is read from the
     * common pool.
     */
    private Object getCellByCode(String codeString) {
        if (isCube() && shouldCubeUseCommonCellPool()) {
            TabulateCell cell = CommonCellPool.getInstance().getCell(getCubeId(), codeString);
            if (cell != null) {
                return cell;
            }
        }
        return cellPool.get(codeString);
    }

    /**
     * Writes a semicolon-separated text: a header line with variable names in display order
     * followed by one column per enabled aggregate of each measure, or cases_count when there are
     * no measures, and then one record per stored cell.
     */
    public String toSDV() {
        StringBuffer buf = new StringBuffer();

        for (int index : orderOfVars) {
            buf.append(variables[index].getName());
            buf.append(";");
        }
        if (measures != null && measures.length > 0) {
            for (MeasureVariable mVar : measures) {
                if (mVar.getHasCount()) {
                    buf.append(mVar.getCode());
                    buf.append("_");
                    buf.append("count");
                    buf.append(";");
                }
                if (mVar.getHasSum()) {
                    buf.append(mVar.getCode());
                    buf.append("_");
                    buf.append("sum");
                    buf.append(";");
                }
                if (mVar.getHasMin()) {
                    buf.append(mVar.getCode());
                    buf.append("_");
                    buf.append("min");
                    buf.append(";");
                }
                if (mVar.getHasMax()) {
                    buf.append(mVar.getCode());
                    buf.append("_");
                    buf.append("max");
                    buf.append(";");
                }
                if (mVar.getHasAvg()) {
                    buf.append(mVar.getCode());
                    buf.append("_");
                    buf.append("avg");
                    buf.append(";");

                }
            }
        } else {
            buf.append("cases_count;");
        }
        // Swaps the trailing separator of the header line for a newline.
        buf.setCharAt(buf.toString().length() - 1, '\n');
        TabulateCell[] cells = getOriginCells();

        for (TabulateCell tabulateCell : cells) {
            buf.append(tabulateCell.toRecord(orderOfVars, measures));
        }


        return buf.toString();
    }

    /**
     * Builds the XML request for creating a cube from the SDV data: preparation and move elements
     * from each variable in display order and each measure, or a case count when there are no
     * measures, plus the query's own contribution. The name is used as both cube file name and
     * cube name.
     */
    public String getCCXML(String name, String label) {
        StringBuffer buf = new StringBuffer("<?xml version='1.0' encoding='UTF-8'?>\n");
        buf.append("<createCube>\n");
        buf.append("<prepareData destDataset=''>\n");
        buf.append("<sourceData fileName='data.sdv' />");
        for (int index : orderOfVars) {
            buf.append(variables[index].getPrepareDataXML());
        }
        if (measures != null && measures.length > 0) {
            for (MeasureVariable measure : measures) {
                buf.append(measure.getPrepareDataXML());
            }
        } else {
            buf.append("<var name='cases_count' />\n");
        }
        buf.append("</prepareData>\n");
        buf.append("<moveCube sourceDataset='' allowAggr='Y' cubeFilename='");
        buf.append(name);
        buf.append("' name='");
        buf.append(name);
        buf.append("' label='");
        buf.append(label);
        buf.append("'>\n");
        for (int index : orderOfVars) {
            buf.append(variables[index].getMoveCubeXML());
        }
        if (measures != null && measures.length > 0) {
            for (MeasureVariable measure : measures) {
                buf.append(measure.getMoveCubeXML());
            }
        } else {
            buf.append("<moveMsr name='cases' label='cases' additivity='flow' countSource='cases_count' />\n");
        }

        // A query that is not complete enough is logged and skipped, and the closing elements are
        // still written.
        try {
            buf.append(getQuery().getXMLRequestContrib());
        } catch (InsufficientQueryException e) {
            log.error(e, e);
        }

        buf.append("</moveCube>\n");
        buf.append("</createCube>\n");
        return buf.toString();
    }

    /* get and set methods
    */

    /**
     * Returns a value indicating the number of varaibles in the stub and header
     */
    public int getVariableCount() {
        return boundary2;
    }

    /**
     * Returns a value indicating the total number of variables included
     * in the stub header and hidden in the layers.
     */
    public int getTotalVariableCount() {
        return getVariableCount() + getNumLayerVars();
    }

    /**
     * Returns the live array, so a caller that changes it changes the layout without the dirty
     * flag being set.
     */
    public int[] getOrderOfVars() {
        return orderOfVars;
    }

    /**
     * Keeps the given array itself and marks the layout for rebuilding.
     */
    public void setOrderOfVars(int[] _orderOfVars) {
        orderOfVars = _orderOfVars;
        for (int i = 0; i < orderOfVars.length; i++) {
            if (orderOfVars[i] != i) {
            }
        }
        cellsNeedsSorting = true;
    }

    /**
     * Shrinks the header by one through addToLayers, which throws when the header is empty, then
     * moves the variable at that position to the end: order [0,1,2,3] with position 1 becomes
     * [0,2,3,1].
     */
    public void moveVariableToFilter(int variablePosition) {
        addToLayers();
        int[] oldOrder = getOrderOfVars();
        int[] newOrder = new int[oldOrder.length];
        System.arraycopy(oldOrder, 0, newOrder, 0, variablePosition);
        System.arraycopy(oldOrder, variablePosition + 1, newOrder, variablePosition, oldOrder.length - variablePosition - 1);
        newOrder[newOrder.length - 1] = oldOrder[variablePosition];
        setOrderOfVars(newOrder);

    }

    /**
     * Gives each sorted cell its column, row and grand totals; the row is counter divided by
     * indepMargins.length, so with 4 column slots cell 6 gets column total 2 and row total 1.
     */
    private void addTotals() {
        int counter = 0;
        for (TabulateCell cell : sortedCells) {
            cell.setIndepTotal(indepMargins[counter % indepMargins.length]);
            cell.setDepTotal(depMargins[counter / indepMargins.length]);
            cell.setTotal(N);
            counter++;
        }

    }

    // Getters and Setters
    public boolean isFreq() {
        // A single variable with non-measure content is treated as a frequency table.
        return variables.length == 1 && getContentType() != ContentType.MEASURES;
    }

    /**
     * @return whether the table is a breakdown table or not
     */
    public boolean isBreakdown() {
        return variables.length == 1 && getContentType() == ContentType.MEASURES;
    }

    /**
     * Sorting and suppression run only while the flag is set; after a run that found data the
     * stored list is returned until something marks the layout dirty again.
     */
    public List<TabulateCell> getCells() {
        if (cellsNeedsSorting) {
            sortCells();
            suppression();
        }
        return sortedCells;
    }

    /**
     * Runs only when the automatic-suppression property is on, so otherwise validRows and
     * validCols keep their previous values.
     */
    private void suppression() {
        Timer timer = new Timer(log);
        timer.start();
        if (WebProperties.getInstance(false).suppressionAuto()) {
            doSuppression();
        }
        timer.stop("to complete suppression()");
    }

    /**
     * Marks a row and a column valid when any of their cells has a value or a marking category;
     * cells are read row by row, numRelevantColumns at a time. In a 2 by 3 table where only cell 4
     * has a value, only row 1 and column 1 are valid.
     */
    private void doSuppression() {
        if (sortedCells.isEmpty()) {
            return;
        }
        int colCounter = 0;
        int columnWidth = numRelevantColumns;
        int rowNum = 0;
        // Integer division, so a trailing partial row gets no flag.
        this.validRows = new boolean[sortedCells.size() / columnWidth];
        this.validCols = new boolean[numRelevantColumns];

        for (TabulateCell cell : sortedCells) {
            Double foundValue = null;
            try {
                foundValue = cell.getCurrentValue();
            } catch (EmptyCellException ignored) {
            }
            if (foundValue != null || cell.getMarkingCategory() != null) {
                validCols[colCounter] = true;
                validRows[rowNum] = true;
            }

            colCounter++;
            //increment row every time we wave through a row
            if (colCounter == columnWidth) {
                rowNum++;
                colCounter = 0;
            }
        }
        checkWhetherSuppressed();
    }

    /**
     * Sets the flag when any row or any column has no value at all.
     */
    private void checkWhetherSuppressed() {
        anysuppressedcell = false;
        for (boolean r : validRows) {
            if (!r) {
                anysuppressedcell = true;
                break;
            }
        }
        for (boolean c : validCols) {
            if (anysuppressedcell || !c) {
                anysuppressedcell = true;
                break;
            }
        }
    }

    public boolean isSuppressionTable() {
        return anysuppressedcell;
    }

    /**
     * Returns whether any variable is selected at a level other than its lowest one.
     *
     * @return true if some variable shows aggregated values
     */
    public boolean hasAggregatedValues() {
        boolean has = false;
        TabulateVariable variable;
        for (int i = 0; i < variables.length && !has; i++) {
            variable = variables[i];
            has = variable.getSelectedLevel() != variable.getNumLevels() - 1;
        }
        return has;
    }

    public boolean hasAggregatedTimeDims() {
        return aggregatedTimeDims;
    }

    /**
     * Returns every stored cell, not just the visible ones; in common-pool mode an unregistered
     * cube gives an empty array.
     */
    public TabulateCell[] getOriginCells() {
        if (isCube() && shouldCubeUseCommonCellPool()) {
            Collection<TabulateCell> list = CommonCellPool.getInstance().values(getCubeId());
            if (list == null) {
                return new TabulateCell[0];
            } else {
                return list.toArray(new TabulateCell[list.size()]);
            }
        } else {
            Collection<Object> list = cellPool.values();
            return list.toArray(new TabulateCell[list.size()]);
        }
    }

    public int getContentType() {
        return contentType.getContentType();
    }

    public ContentType getContentTypeObject() {
        return contentType;
    }

    public void setContentType(int content) {
        contentType.setContentType(content);
    }

    public double[] getDepMargins() {
        return depMargins;
    }

    public double[] getIndepMargins() {
        return indepMargins;
    }

    /**
     * Picks the total a cell is divided by: 100 for content type 0, the row margin for 1, the
     * column margin for 2, N for 3 and 1 for any other type.
     */
    public double getCurrentTotal(int dep, int indep) {
        double total = 1;
        switch (contentType.getContentType()) {
            case 0:
                total = 100;
                break;
            case 1:
                total = getDepTotal(dep);
                break;
            case 2:
                total = getIndepTotal(indep);
                break;
            case 3:
                total = N;
                break;
            default:
                break;
        }
        return total;
    }


    /**
     * A row index past the margins, such as the total row, falls back to N.
     */
    private double getDepTotal(int dep) {
        double depTotal;
        if (dep >= depMargins.length) {
            depTotal = N;
        } else {
            depTotal = depMargins[dep];
        }

        return depTotal;
    }

    /**
     * A column index past the margins, such as the total column, falls back to N.
     */
    private double getIndepTotal(int indep) {
        double indepTotal;
        if (indep >= indepMargins.length) {
            indepTotal = N;
        } else {
            indepTotal = indepMargins[indep];
        }
        return indepTotal;
    }

    /**
     * N for content type 0; for other types the expression gives 100 when N is nonzero and NaN
     * when N is zero.
     */
    public double getTotal() {
        double total;
        switch (contentType.getContentType()) {
            case 0:
                total = N;
                break;
            default:
                total = N / N * 100;
                break;
        }
        return total;

    }

    public double getN() {
        return N;
    }

    public TabulateCell getTotalCell() {
        return totalCell;
    }

    public void setTotalCell(TabulateCell totalCell) {
        this.totalCell = totalCell;
    }

    public int getBoundary() {
        return boundary;
    }

    public int getBoundary2() {
        return boundary2;
    }

    /**
     * Positions from boundary2 to the end of the order are layers.
     */
    public int getNumLayerVars() {
        return variables.length - boundary2;
    }

    public TabulateVariable[] getAllVariables() {
        return variables;
    }

    /**
     * Return list of names of all categories that are not valid
     */
    public String[] getMissingCategoryNames() {
        int count = 0;
        for (int i = 0; i < getVariableCount(); i++) {
            for (int j = 0; j < getVariable(i).getAllCatCount(); j++) {
                if (!getVariable(i).getAllCategory(j).isValid()) {
                    count += 1;
                }
            }
        }
        String[] result = new String[count];
        int index = 0;
        for (int i = 0; i < getVariableCount(); i++) {
            for (int j = 0; j < getVariable(i).getAllCatCount(); j++) {
                if (!getVariable(i).getAllCategory(j).isValid()) {
                    String temp = getVariable(i).getLabel();
                    if (temp.length() > 17) {
                        temp = temp.substring(0, 16) + "...";
                    }
                    result[index] = temp + ": " + getVariable(i).getAllCategory(j).getLabel();
                    index++;
                }
            }
        }

        return result;
    }

    /**
     * Same two passes as getMissingCategoryNames, but each entry is the visible position and the
     * category index joined by the separator, so position 2 and category 5 give "2¤5".
     */
    public String[] getMissingCategoryNumbers() {
        int count = 0;
        for (int i = 0; i < getVariableCount(); i++) {
            for (int j = 0; j < getVariable(i).getAllCatCount(); j++) {
                if (!getVariable(i).getAllCategory(j).isValid()) {
                    count += 1;
                }
            }
        }
        String[] result = new String[count];
        int index = 0;
        for (int i = 0; i < getVariableCount(); i++) {
            for (int j = 0; j < getVariable(i).getAllCatCount(); j++) {
                if (!getVariable(i).getAllCategory(j).isValid()) {
                    result[index] = i + "¤" + j;
                    index++;
                }
            }
        }

        return result;
    }

    public void setCellsNeedsSorting(boolean cellsNeedsSorting) {
        this.cellsNeedsSorting = cellsNeedsSorting;
    }
    /*
      *   Cube manipulation methods
      */

    public void addToStub() throws IllegalStateException {
        if (boundary2 == boundary) {
            throw new IllegalStateException("Illegal cube operation - header is empty");
        }
        boundary++;
    }

    public void setBoundary(int _bound) {
        boundary = _bound;
    }

    public void setBoundary2(int _bound) {
        boundary2 = _bound;
    }

    /**
     * Moves the last stub variable into the header; throws when the stub is empty.
     */
    public void addToHeader() throws IllegalStateException {
        if (boundary == 0) {
            throw new IllegalStateException("Illegal cube operation - stub is empty");
        }
        boundary--;
    }

    /**
     * Moves the last header variable into the layers by shrinking boundary2; throws when the
     * header is empty.
     */
    public void addToLayers() throws IllegalStateException {
        if (boundary2 == boundary) {
            throw new IllegalStateException("Illegal cube operation - header is empty");
        }
        boundary2--;
    }

    /**
     * Moves the first layer variable into the header; throws when there are no layers.
     */
    public void removeFromLayers() throws IllegalStateException {
        if (getNumLayerVars() == 0) {
            throw new IllegalStateException("Illegal cube operation - layer is empty");
        }
        boundary2++;
    }

    /**
     * Any failure while selecting the first measure, such as a null or empty array, is swallowed,
     * leaving the previous selection.
     */
    public void setMeasures(MeasureVariable[] measures) {
        this.measures = measures;
        contentType.setMeasures(getMeasureList());
        //Select the first measure and display
        try {
            setSelectedMeasure(0);
        } catch (Exception ignored) {
        }
    }

    /**
     * A fixed-size view of the measures array, or null when none are set.
     */
    public List<MeasureVariable> getMeasureList() {
        if (measures == null) {
            return null;
        }
        return Arrays.asList(measures);
    }

    public MeasureVariable[] getMeasureArray() {
        return measures;
    }

    /**
     * Also selects the measure's default display field; throws if the index is outside the
     * measures array.
     */
    public void setSelectedMeasure(int index) {
        contentType.setSelectedMeasure(index);
        contentType.setSelectedMeasureField(measures[index].getDefaultDisplay());
    }

    public int getSelectedMeasure() {
        return contentType.getSelectedMeasure();
    }

    public void setSelectedMeasureField(int field) {
        contentType.setSelectedMeasureField(field);
    }

    public int getSelectedMeasureField() {
        return contentType.getSelectedMeasureField();
    }


    public MDXQuery getDefaultQuery() {
        return defaultQuery;
    }

    public void setDefaultQuery(MDXQuery query) {
        defaultQuery = query;
    }

    /**
     * Builds a fresh query with stub, header and layer variables in display order and every
     * measure in the slicer; any error is logged and the query built so far is returned.
     */
    public MDXQuery getQuery() {
        MDXQuery query = new MDXQuery();
        try {

            MDXAxisDimension stub = query.getAxis(MDXQuery.STUB);
            for (int i = 0; i < boundary; i++) {
                TabulateVariable var = variables[orderOfVars[i]];
                stub.addVariable(new MDXTabulateVariable(var));
            }
            MDXAxisDimension header = query.getAxis(MDXQuery.HEADER);
            for (int i = boundary; i < boundary2; i++) {
                TabulateVariable var = variables[orderOfVars[i]];
                header.addVariable(new MDXTabulateVariable(var));
            }
            MDXAxisDimension layer = query.getAxis(MDXQuery.LAYERS);
            for (int i = boundary2; i < variables.length; i++) {
                TabulateVariable var = variables[orderOfVars[i]];
                layer.addVariable(new MDXTabulateVariable(var));
            }

            //Add the measure variable
            MDXSlicerDimension slicer = (MDXSlicerDimension) query.getAxis(MDXQuery.SLICER);
            if (measures != null && measures.length > 0) {
                for (MeasureVariable measure : measures) {
                    slicer.addMeasureVariable(new MDXMeasureVariable(measure));
                }
            } else {// no measures: use a plain case count
                slicer.addMeasureVariable(new MDXMeasureVariable("cases", "cases", 0, false, true, false, false, false, 4, 1));
            }

        } catch (Exception e) {
            log.error(e, e);
        }
        return query;
    }

    public boolean isWeighted() {
        return weighted;
    }


    /**
     * Text listing of stub, header and layer variables in display order, followed by every stored
     * cell.
     */
    public String dump() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Matrix\n------------\n");
        buffer.append("Stub Variables:\n\n");
        //Stub variables
        for (int i = 0; i < boundary; i++) {
            buffer.append(variables[orderOfVars[i]].dump());
        }

        buffer.append("\n\nHeader Variables:\n\n");
        //Header variables
        for (int i = boundary; i < boundary2; i++) {
            buffer.append(variables[orderOfVars[i]].dump());
        }

        buffer.append("\n\nLayer Variables:\n\n");
        // Layer variables
        for (int i = boundary2; i < variables.length; i++) {
            buffer.append(variables[orderOfVars[i]].dump());
        }

        buffer.append("\n\ncells[] : \n");
        TabulateCell[] cells = getOriginCells();
        if (cells != null) {
            for (TabulateCell cell : cells) {
                buffer.append(cell.dump());
            }
        }

        return buffer.toString();
    }

    /**
     * True only when measures exist and the selected one has zero decimals.
     */
    public boolean getIsInteger() {
        if (measures == null || measures.length == 0) {
            return false;
        }
        return measures[getSelectedMeasure()].getDecimals() == 0;
    }

    @Override
    public String toString() {
        return super.toString() + " with cellpool: " + reference;
    }


    /**
     * Row width is the product of header category counts, so with 4 columns row 2 is
     * sortedCells[8..12); this uses getNumCategories, not the relevant count that sortCellVector
     * used.
     */
    public TabulateCell[] getRow(int row) {
        int offset = 1;
        for (int i = boundary; i < boundary2; i++) {
            offset *= variables[orderOfVars[i]].getNumCategories();
        }
        List<TabulateCell> list = sortedCells.subList(row * offset, (row + 1) * offset);
        return list.toArray(new TabulateCell[list.size()]);
    }

    /**
     * Takes every offset-th cell starting at col, one per row.
     */
    public TabulateCell[] getColumn(int col) {
        int offset = 1;
        for (int i = boundary; i < boundary2; i++) {
            offset *= variables[orderOfVars[i]].getNumCategories();
        }
        TabulateCell[] toReturn = new TabulateCell[sortedCells.size() / offset];
        for (int i = 0; i < toReturn.length; i++) {
            toReturn[i] = sortedCells.get(i * offset + col);
        }
        return toReturn;
    }


    /**
     * Reorders the single stub variable's categories by the values in one column, using the cells'
     * natural ordering; with descending the sorted order is filled from the end, so cells sorted
     * a, b, c give categories c, b, a.
     */
    public void sortColumn(int col, boolean descending) {
        if (boundary != 1) {
            throw new IllegalStateException("there must be exactly one variable in stub");
        }
        TabulateCell[] cells = getColumn(col);
        for (TabulateCell cell : cells) {
            // Evaluates each cell's current value first, with empty cells ignored, before
            // comparing them.
            try {
                cell.getCurrentValue();
            } catch (EmptyCellException ignore) {
            }
        }
        Arrays.sort(cells);
        Category[] newCats = new Category[cells.length];
        for (int i = 0; i < cells.length; i++) {
            TabulateCell cell = cells[i];
            String code = cell.getCodes()[orderOfVars[0]];
            newCats[descending ? cells.length - 1 - i : i] = variables[orderOfVars[0]].getCategory(code);
        }
        variables[orderOfVars[0]].setCategories(newCats);
    }

    /**
     * Same as sortColumn but for one row, reordering the single header variable's categories.
     */
    public void sortRow(int row, boolean descending) {
        if (boundary2 != boundary + 1) {
            throw new IllegalStateException("there must be exactly one variable in header");
        }
        TabulateCell[] cells = getRow(row);
        for (TabulateCell cell : cells) {
            try {
                cell.getCurrentValue();
            } catch (EmptyCellException ignore) {
            }
        }
        Arrays.sort(cells);

        Category[] newCats = new Category[cells.length];
        for (int i = 0; i < cells.length; i++) {
            TabulateCell cell = cells[i];
            String code = cell.getCodes()[orderOfVars[boundary]];
            newCats[descending ? cells.length - 1 - i : i] = variables[orderOfVars[boundary]].getCategory(code);
        }
        variables[orderOfVars[boundary]].setCategories(newCats);
    }


    public void setHasSEofPctJRR(boolean hasSeofPctJRR) {
        this.hasSeofPctJRR = hasSeofPctJRR;
    }

    public boolean hasSEofPctJRR() {
        return hasSeofPctJRR;
    }

    public void setHasSEofMeanJRR(boolean hasSeofMeanJRR) {
        this.hasSeofMeanJRR = hasSeofMeanJRR;
    }

    public boolean hasSEofMeanJRR() {
        return hasSeofMeanJRR;
    }

    /**
     * Finds the first measure-dimension variable, looks up the code in that variable's slot among
     * all its categories, and returns the additivity of the original measure; -1 when no such
     * variable or code is found.
     */
    public int getAdditiviyForMeasure(String[] codes) {
        TabulateVariable[] variables = getAllVariables();
        for (int i = 0; i < variables.length; i++) {
            TabulateVariable variable = variables[i];
            if (variable instanceof MeasureDimensionVariable) {
                String code = codes[i];
                List<TabulateCategory> all = new ArrayList<TabulateCategory>(variable.getNumberOfCategories());
                variable.traverseBreadthFirst(all);
                for (TabulateCategory tabulateCategory : all) {
                    if (tabulateCategory.getCode().equals(code)) {
                        MeasureTabulateCategory msrCat = (MeasureTabulateCategory) tabulateCategory;
                        return msrCat.getOriginalMeasureVariable().getAdditivity();
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Walks visible positions through getVariable, so with collapsed variables the last positions
     * fall past the end, are logged and give null, which is skipped.
     */
    public boolean containsVariable(String code) {
        for (int i = 0; i < orderOfVars.length; i++) {
            TabulateVariable var = getVariable(i);
            if (var != null && var.getCode().equals(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Swaps entries of the live order array in place until each position holds the requested code;
     * requested needs an entry for every position, and the dirty flag is not set here.
     */
    public void setRequestedOrder(String[] requested) {
        if (requested == null || requested.length == 0) {
            return;
        }
        int[] order = getOrderOfVars();

        for (int i = 0; i < order.length; i++) {
            TabulateVariable var = getVariable(i);
            if (var != null && !var.getCode().equals(requested[i])) {
                for (int j = i; j < order.length; j++) {
                    TabulateVariable curvar = getVariable(j);
                    if (curvar.getCode().equals(requested[i])) {
                        int first = order[i];
                        order[i] = order[j];
                        order[j] = first;
                    }
                }
            }
        }


    }

    /**
     * When the common pool is in use, registers the cube there sized by the product of all
     * category counts and keeps the returned map.
     */
    public void setCubeID(String cubeId) {

        this.cubeId = cubeId;
        int size = getMaxCellSize();
        if (shouldCubeUseCommonCellPool()) {
            reference = CommonCellPool.getInstance().addCube(cubeId, size);
        }

    }

    /**
     * With variables of 3, 4 and 5 categories this gives 60; the product can overflow int for many
     * large variables.
     */
    private int getMaxCellSize() {
        int numVars = getOrderOfVars().length;

        // product of the category counts of all variables
        int numCells = 1;
        for (int i = 0; i < numVars; i++) {
            TabulateVariable current = getVariable(i);
            numCells = numCells * current.getNumberOfCategories();

        }
        return numCells;
    }

    public boolean addCellNote(CellNote cellNote) {
        return this.cellNotes.add(cellNote);
    }

    public List<CellNote> getCellNotes() {
        return cellNotes;
    }

    /**
     * Returns null when there are no notes, otherwise the text of each note that contains the
     * cell, which may be an empty list.
     */
    public List<String> getItemLevelMetadata(TabulateCell cell) {
        if (this.cellNotes == null || this.cellNotes.size() == 0) {
            return null;
        } else {
            List<String> result = new LinkedList<String>();
            for (CellNote cellNote : this.cellNotes) {
                if (cellNote.contains(cell)) {
                    result.add(cellNote.getText());
                }
            }
            return result;
        }
    }


    /**
     * Given a populated cell from this cube identify any cellnotes that are associated with it.
     *
     * @param cell A populated cell for this cube
     * @return List of cellNotes
     */
    public List<CellNote> getCellNotesForCell(TabulateCell cell) {
        ArrayList<CellNote> notes = new ArrayList<CellNote>();
        if (this.cellNotes == null || this.cellNotes.size() == 0) {
            return notes;
        }
        for (CellNote cnote : cellNotes) {
            if (cnote.contains(cell)) {
                notes.add(cnote);
            }
        }
        return notes;
    }

    public List<CellMarkingVariable> getCellMarkingVariables() {
        return cellMarkingVariables;
    }

    public void setCellMarkingVariables(List<CellMarkingVariable> cellMarkingVariables) {
        this.cellMarkingVariables = cellMarkingVariables;
    }

    public void addCellMarkingVariables(CellMarkingVariable cellMarkingVariable) {
        this.cellMarkingVariables.add(cellMarkingVariable);
    }

    /**
     * Returns the first marking variable whose name equals the code, or null.
     */
    public CellMarkingVariable getCellMarkingVariable(String code) {
        List<CellMarkingVariable> marks = getCellMarkingVariables();
        if (marks != null) {
            for (int i = 0; i < marks.size(); i++) {
                CellMarkingVariable cellMarkingVariable = marks.get(i);
                if (cellMarkingVariable.getName().equals(code))
                    return cellMarkingVariable;
            }
        }
        return null;
    }

    /**
     * True when a measure-dimension variable sits in the stub or header and shows more than one
     * category, and, if it lists its measures, has more than one of them.
     */
    public boolean isMeasureInTable() {
        int[] order = this.getOrderOfVars();
        for (int i = 0; i < order.length; i++) {
            TabulateVariable var = this.getVariable(i);
            if (var instanceof MeasureDimensionVariable) {
                if (i < this.getBoundary2()) {
                    List<MeasureVariable> measures = ((MeasureDimensionVariable) var).getMeasureVariables();
                    if (measures != null) {
                        if (measures.size() > 1) {
                            if (((MeasureDimensionVariable) var).getShowingCatCount() > 1) {
                                return true;
                            }
                        }
                    } else {
                        if (var.getShowingCatCount() > 1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Indexes past the flags count as not suppressed; before any suppression run the arrays are
     * empty, so every row is reported as not suppressed.
     */
    public boolean isRowSuppressed(int row) {
        if (validRows.length <= row) {
            return false;//handles the grand total row case
        } else {
            return !validRows[row];
        }
    }

    public boolean isColumnSuppressed(int col) {
        if (validCols.length <= col) {
            return false;//handles the grand total row case
        } else {
            return !validCols[col];
        }
    }

    /**
     * Returns whether the cell at the given position lies in a suppressed row.
     *
     * @param cell position of the cell in the sorted cells
     * @return true if the cell's row is suppressed
     */
    public boolean isCellInSuppressedRow(int cell) {
        // Integer division gives the row: with 3 columns, cell 7 is in row 2.
        int row = (int) Math.floor(cell / this.numRelevantColumns);
        return isRowSuppressed(row);
    }

    public int countSuppressedColumns() {
        if (validCols == null)
            return 0;
        int c = 0;
        for (boolean b : validCols) {
            if (!b) {
                c++;
            }
        }
        return c;
    }

    /**
     * False before suppression has filled the flags; otherwise true only when every row and every
     * column lacks data.
     */
    public boolean isTableCompletelySuppressed() {
        if (validRows == null || validCols == null) {//table not ready yet so...
            return false;
        }
        if (validRows.length == 0 || validCols.length == 0)
            return false;
        for (boolean validRow : validRows) {
            if (validRow) {
                return false;
            }
        }
        for (boolean validCol : validCols) {
            if (validCol) {
                return false;
            }
        }
        return true;
    }

    /**
     * Read on every call, so changing the property changes which pool later reads and writes use.
     */
    private boolean shouldCubeUseCommonCellPool() {
        return WebProperties.getInstance(false).useCommonCellPoolForCubes();
    }
}
