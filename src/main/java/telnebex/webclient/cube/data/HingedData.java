/*
 * Builds one combined table from several subcube data sets, optionally treating the first subcube
 * as a reference that supplies structure but no cells. The constructor sorts every subcube
 * variable onto a stub, header or layer axis, merging same-coded variables and rewriting
 * measure-dimension category codes to "shortId|code" so values from different cubes stay apart. It
 * then creates an empty matrix from that layout and copies each subcube's cells into it at
 * remapped coordinates. When data are refreshed, each non-reference subcube is updated against the
 * combined data and its cells are copied in again through the same routine.
 */
package telnebex.webclient.cube.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import telnebex.api.faster.Cube;
import telnebex.client.app.explorer.MDXAxisDimension;
import telnebex.client.app.explorer.MDXQuery;
import telnebex.client.app.explorer.MDXSlicerDimension;
import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.CellNote;
import telnebex.client.app.explorer.data.ContentType;
import telnebex.client.app.explorer.data.MDXMeasureVariable;
import telnebex.client.app.explorer.data.MDXTabulateVariable;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.MeasureStatistic;
import telnebex.client.app.explorer.data.MeasureTabulateCategory;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateCell;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.client.app.explorer.data.ZeroMeasureStatistic;
import telnebex.webclient.common.WebProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HingedData extends Data {
    /**
     * When true, subcube 0 adds its variables and categories to the layout, but its measure
     * dimension is skipped and its cells are never copied into the combined matrix.
     */
    private final boolean firstIsReference;
    protected Log log = LogFactory.getLog(getClass());
    /**
     * Joins a subcube short id to a category code, e.g. short id "S1" and code "X" give "S1|X".
     * The same literal is also written out directly in setSubsetWithoutReference.
     */
    final String separator = "|";
    /**
     * Written while variables are distributed: a plain variable code maps to the short id of the
     * first cube that supplied it. A measure-dimension code maps to "shortId_categoryCode", and
     * since that is overwritten per category, the last category wins.
     */
    private Hashtable<String, String> idMap = new Hashtable<String, String>();
    /**
     * Source cell notes already copied into the combined matrix, checked with contains, so a note
     * is copied only once per pass.
     */
    private ArrayList<CellNote> addedCellnotes = new ArrayList<CellNote>();

    private static Log logger = LogFactory.getLog(HingedData.class);

    /**
     * Order matters: mergeData sets data, and only then can setSubsetWithoutReference and reorder
     * work on its table. addedCellnotes is emptied at the end so later update passes start with no
     * notes recorded.
     */
    public HingedData(List<Data> subcubes, boolean firstIsReference) {
        this.subcubes = subcubes;
        this.firstIsReference = firstIsReference;
        mergeData(subcubes);

        if(firstIsReference){
            setSubsetWithoutReference();
        }

        reorder();
        addedCellnotes = new ArrayList<CellNote>();
    }

    @Override
    public TabulateData getData() {
        return data;
    }

    /**
     * Lists are filled first, since the variable order, the query axes and the default codes all
     * read the same three axis lists. They must stay unchanged between getNewVarOrder and
     * getDefaultCodes so positions agree.
     */
    private void mergeData(List<Data> subcubes) {

        List<MDXMeasureVariable> measures = new ArrayList<MDXMeasureVariable>();
        List<MDXTabulateVariable> stubs = new ArrayList<MDXTabulateVariable>();
        List<MDXTabulateVariable> headers = new ArrayList<MDXTabulateVariable>();
        List<MDXTabulateVariable> layers = new ArrayList<MDXTabulateVariable>();

        distributeVariables(subcubes, stubs, headers, layers, measures);

        Map<String,  Integer> varOrder = getNewVarOrder(stubs, headers, layers);

        MDXQuery query = getMdxQuery(measures, stubs, headers, layers);
        // create matrix
        Matrix table = query.getEmptyCube(false, MDXQuery.SLICER, null);
        data = new TabulateData(table);

        String[] defaultCodes = getDefaultCodes(stubs, headers, layers);

        int subcubeIndex = 0;
        int counter = 0;
        // An exception while copying one subcube is logged, and the loop goes on with the next.
        // Any cells that subcube already inserted stay in the matrix.
        for (Data subcube : subcubes) {
            if(firstIsReference && counter == 0){
                counter++;
                continue;
            }
            try{
                addCellToMatrixWithNewCoordinates(subcube.getData().getTable(), defaultCodes, varOrder, table, subcube.getOriginatingCube().getShortId());
            }catch(Exception e){
                logger.error(e,e);
            }

            subcubeIndex++;
        }
        // Boundaries mark where stubs end and headers end in the combined order. For example, 2
        // stubs and 1 header give boundary 2 and boundary2 3.
        addBoundaries(table, stubs, headers);
        table.setCellsNeedsSorting(true);
        table.setSelectedMeasure(0);
        table.setSelectedMeasureField(ContentType.N);
    }

    private void addBoundaries(Matrix table, List<MDXTabulateVariable> stubs, List<MDXTabulateVariable> headers) {
        table.setBoundary(stubs.size());
        table.setBoundary2(stubs.size() + headers.size());
    }

    /**
     * Copies every cell of one subcube matrix into the combined matrix. Each variable code of the
     * subcube must be a key of varOrder; otherwise unboxing null throws and the caller's catch
     * ends this subcube's copy. Coordinates for variables the subcube lacks come from
     * defaultCodes.
     */
    private void addCellToMatrixWithNewCoordinates(Matrix subCubeTable, String[] defaultCodes, Map<String,  Integer> varOrder, Matrix table, String subcubeID) {
        TabulateVariable[] variables = subCubeTable.getAllVariables();
        // Only the first measure-dimension variable found is tracked, and it stays -1 when there
        // is none, so no code gets a prefix.
        int dimmifiedMeasureIndex = -1;
        for (int i = 0; i < variables.length; i++) {
            TabulateVariable variable = variables[i];
            if(variable instanceof MeasureDimensionVariable){
                dimmifiedMeasureIndex = i;
                break;
            }
        }
        List<MeasureVariable> hingedMeasureList = table.getMeasureList();
        // One zero statistic for each measure of the combined table. This makes every stored cell
        // carry a full statistic set in the combined measure order, whatever the subcube supplied.
        MeasureStatistic[] defaultZeroHingedStats = new MeasureStatistic[hingedMeasureList.size()];
        for (int i = 0; i < defaultZeroHingedStats.length; i++) {
            MeasureVariable measureVariable = hingedMeasureList.get(i);
            defaultZeroHingedStats[i] = new ZeroMeasureStatistic(measureVariable.getName(), measureVariable.getAdditivity());
        }

        List<TabulateCell> cells = subCubeTable.getCells();
        for (int j = 0; j < cells.size(); j++) {
            String[] currentOrder = new String[defaultCodes.length];
            // A fresh copy of the defaults for each cell, since currentOrder is handed to setCodes
            // and the cell note keeps its values.
            System.arraycopy(defaultCodes, 0, currentOrder, 0, defaultCodes.length);

            String[] codes = ((TabulateCell) subCubeTable.getCells().get(j)).getCodes();
            for (int k = 0; k < codes.length; k++) {
                int where = varOrder.get(variables[k].getCode());
                String code = codes[k];
                if(k==dimmifiedMeasureIndex){
                    // The prefix matches the codes written by rewriteCategoryCodeAndAdd, so the
                    // cell lands on that cube's own measure category.
                    code = subcubeID + separator + code;
                }
                currentOrder[where] = code;
            }

            // A cell may already exist at these coordinates, from an earlier subcube or an earlier
            // pass. It is then updated in place instead of being inserted twice.
            TabulateCell inserted = table.getCell(currentOrder);
            if(inserted == null){
                inserted = getClonedCell(cells.get(j));
                inserted.setContentTypeObject(table.getContentTypeObject());
                inserted.setCodes(currentOrder);
                MeasureStatistic[] alreadySet = inserted.getMeasureStatistics();
                // For a new cell, its own statistics replace the zeros by name; any statistic
                // whose name is not a combined measure is dropped.
                MeasureStatistic[] toSet = getMeasureStatistics(defaultZeroHingedStats, alreadySet);
                inserted.addMeasureStatistic(toSet);
                table.setCell(inserted);
            }
            else{
                MeasureStatistic[] stats = inserted.getMeasureStatistics();
                // For an existing cell the layers are zeros, then the stored values, then this
                // subcube's values, so on a name clash the incoming value wins.
                MeasureStatistic[] toSet = getMeasureStatistics(defaultZeroHingedStats, stats);
                toSet = getMeasureStatistics(toSet, cells.get(j).getMeasureStatistics());
                inserted.addMeasureStatistic(toSet);
            }

            //Add cell note.
            List<CellNote> cellnotes = subCubeTable.getCellNotesForCell(cells.get(j));
            for (CellNote cn : cellnotes) {
                if(addedCellnotes.contains(cn)){
                    continue;
                }

                //We have a cellnote we need to add.
                CellNote someNote = new CellNote();
                // The note's subscripts cover only the subcube's own variables, each taken at its
                // combined coordinate, including the prefixed measure code.
                for (int x = 0; x < variables.length; x++) {
                    int pos = varOrder.get(variables[x].getCode());
                    someNote.addSingleSubscript(variables[x].getCode(), currentOrder[pos]);
                }

                someNote.setText(cn.getText());
                someNote.setMatrix(table);

                table.addCellNote(someNote);
                addedCellnotes.add(cn);

            }
        }
    }

    /**
     * Result always has the length and name order of the first array. For each entry of the second
     * array, every slot with an equal name takes that entry, and later entries overwrite earlier
     * ones. Example: defaults [A=0, B=0] with [B=5, C=2] gives [A=0, B=5].
     */
    private MeasureStatistic[] getMeasureStatistics(MeasureStatistic[] defaultZeroHingedStats, MeasureStatistic[] alreadySet) {
        MeasureStatistic[] toSet = new MeasureStatistic[defaultZeroHingedStats.length];
        System.arraycopy(defaultZeroHingedStats, 0, toSet, 0, defaultZeroHingedStats.length);
        for (MeasureStatistic measureStatistic : alreadySet) {
            for (int k = 0; k < toSet.length; k++) {
                MeasureStatistic statistic = toSet[k];
                if(measureStatistic.getName().equals(statistic.getName())){
                    toSet[k] = measureStatistic;
                }
            }
        }
        return toSet;
    }

    /**
     * If clone throws, the error is logged and the input cell itself is returned. The caller would
     * then change the subcube's own cell.
     */
    private TabulateCell getClonedCell(TabulateCell tabulateCell) {
        try {
            tabulateCell = tabulateCell.clone(tabulateCell.getContentType());
        } catch (CloneNotSupportedException e) {
            logger.error(e,e);
        }
        return tabulateCell;
    }

    /**
     * One default per position, in the same stub, header, layer order as getNewVarOrder. It is the
     * code of the root's only child when the root has exactly one child, else the root's own code.
     */
    private String[] getDefaultCodes(List<MDXTabulateVariable> stubs, List<MDXTabulateVariable> headers, List<MDXTabulateVariable> layers) {
        String[] defaultCodes = new String[stubs.size() + headers.size() + layers.size()];
        int counter = 0;

        for (MDXTabulateVariable mdxTabulateVariable : stubs) {
            TabulateCategory rootCategory = mdxTabulateVariable.getRootCategory();
            if(rootCategory.getChildCount() == 1){
                defaultCodes[counter] = ((Category)rootCategory.getChildAt(0)).getCode();
            }
            else{
                defaultCodes[counter] = rootCategory.getCode();
            }
            counter++;
        }
        for (MDXTabulateVariable mdxTabulateVariable : headers) {
            TabulateCategory rootCategory = mdxTabulateVariable.getRootCategory();
            if(rootCategory.getChildCount() == 1){
                defaultCodes[counter] = ((Category)rootCategory.getChildAt(0)).getCode();
            }
            else{
                defaultCodes[counter] = rootCategory.getCode();
            }
            counter++;
        }
        for (MDXTabulateVariable mdxTabulateVariable : layers) {
            TabulateCategory rootCategory = mdxTabulateVariable.getRootCategory();
            if(rootCategory.getChildCount() == 1){
                defaultCodes[counter] = ((Category)rootCategory.getChildAt(0)).getCode();
            }
            else{
                defaultCodes[counter] = rootCategory.getCode();
            }
            counter++;
        }
        return defaultCodes;
    }

    /**
     * Measures go on the slicer, and each variable list fills its axis in list order, so the empty
     * cube's layout follows the three lists.
     */
    private MDXQuery getMdxQuery(List<MDXMeasureVariable> measures, List<MDXTabulateVariable> stubs, List<MDXTabulateVariable> headers, List<MDXTabulateVariable> layers) {
        MDXQuery query = new MDXQuery();
        MDXSlicerDimension mdxMeasures = (MDXSlicerDimension) query.getAxis(MDXQuery.SLICER);
        MDXAxisDimension stub = query.getAxis(MDXQuery.STUB);
        MDXAxisDimension header = query.getAxis(MDXQuery.HEADER);
        MDXAxisDimension layer = query.getAxis(MDXQuery.LAYERS);

        for (MDXMeasureVariable measure : measures) {
            mdxMeasures.addMeasureVariable(measure);
        }

        for (MDXTabulateVariable tabVar : stubs) {
            stub.addVariable(tabVar);
        }

        for (MDXTabulateVariable headerVar : headers) {
            header.addVariable(headerVar);
        }

        for (MDXTabulateVariable layerVar : layers) {
            layer.addVariable(layerVar);
        }
        return query;
    }

    /**
     * Walks every subcube variable in matrix order and files the first variable seen for each code
     * on the axis it held in its own table. Later variables with the same code are merged into it
     * and noted in common. Measure lists get exactly one measure, copied from subcube 0's first
     * measure; getMeasureList must not be empty there, or get(0) throws.
     */
    private void distributeVariables(List<Data> subcubes, List<MDXTabulateVariable> stubs, List<MDXTabulateVariable> headers, List<MDXTabulateVariable> layers, List<MDXMeasureVariable> measures) {
        int measureCount = 0;
        Map<String, TabulateVariable> added = new Hashtable<String, TabulateVariable>();
        Map<String, TabulateVariable> common = new Hashtable<String, TabulateVariable>();
        int counter = 0;
        for (Data cube : subcubes) {
            Cube originatingCube = cube.getOriginatingCube();
            TabulateData data = cube.getData();
            Matrix table = data.getTable();
            int length = table.getOrderOfVars().length;
            for (int j = 0; j < length; j++) {
                // Clones are used throughout, so merging and code rewriting change the combined
                // layout and not the subcube's own variables.
                MDXTabulateVariable clonedVariable = cloneVariable(table.getVariable(j));

                TabulateVariable addedVariable = added.get(clonedVariable.getCode());
                // Skips only the measure dimension of subcube 0 when it is the reference; its
                // other variables are distributed like any other.
                if(counter != 0 || !firstIsReference || !(clonedVariable instanceof MeasureDimensionVariable)){
                    if (!added.containsKey(clonedVariable.getCode())) {
                        addToDimension(j, table, stubs, clonedVariable, headers, layers);
                        if(clonedVariable instanceof MeasureDimensionVariable){
                            // Categories are rewritten in breadth-first order, and the variable's
                            // subset becomes the rewritten list.
                            Category[] cats = getSortedCategories(clonedVariable);
                            for (Category sortedCategory : cats) {
                                TabulateCategory cat = (TabulateCategory)sortedCategory;
                                try{
                                    if(cat instanceof MeasureTabulateCategory){
                                        ((MeasureTabulateCategory)cat).setOrignatingCube(originatingCube);
                                    }
                                    rewriteCategoryCodeAndAdd(cat, originatingCube.getShortId(), clonedVariable, false);
                                    idMap.put(clonedVariable.getCode(), originatingCube.getShortId() + "_" + cat.getCode());
                                }catch(Exception e){
                                    logger.error(e,e);
                                }
                            }
                            clonedVariable.setIsAlphaNumeric(true);
                            clonedVariable.setCategories(cats);
                            clonedVariable.setSelectedCategory(0);
                            measureCount++;
                        }
                        else {
                            try{
                                idMap.put(clonedVariable.getCode(), originatingCube.getShortId());
                            }catch(Exception e){
                                logger.error(e,e);
                            }
                        }

                    }
                    else {
                        // Recorded in common only when the code turns up a second time. This set
                        // decides which axis variables count as shared when uncommon ones are
                        // moved to layers.
                        common.put(clonedVariable.getCode(), clonedVariable);
                        if (clonedVariable instanceof MeasureDimensionVariable) {
                            mergeMeasure(addedVariable, clonedVariable, originatingCube);
                            measureCount++;
                            clonedVariable.setIsAlphaNumeric(true);
                        }
                        else if (clonedVariable.getNumLevels() > addedVariable.getNumLevels()) {
                            replaceInCollections(clonedVariable, stubs, headers, layers);
                            mergeCategories(addedVariable, clonedVariable);
                            added.put(clonedVariable.getCode(), clonedVariable);
                        }
                        else {
                            mergeCategories(clonedVariable, addedVariable);
                        }
                    }
                    // Only the first variable for a code is recorded here; a deeper variable that
                    // replaces it on an axis is recorded where it is swapped in.
                    if (!added.containsKey(clonedVariable.getCode())) {
                        added.put(clonedVariable.getCode(), clonedVariable);
                    }
                }
            }
            // True only on the first pass, so only subcube 0 supplies the measure, even when it is
            // the reference.
            if (measures.size() == 0) {
                List<MeasureVariable> list = table.getMeasureList();
                MeasureVariable measureVariable = list.get(0);
                measures.add(new MDXMeasureVariable(new MeasureVariable(measureVariable)));
            }
            counter++;
        }

        for (MDXTabulateVariable mdxTabulateVariable : layers) {
            if (mdxTabulateVariable instanceof MeasureDimensionVariable) {
                // Measure dimensions on layers keep only their level 1 categories as the subset.
                mdxTabulateVariable.setCategories(mdxTabulateVariable.getCategories(1));
            }
        }


        if(WebProperties.getInstance(false).moveHingedUncommonDimensionsToLayers()){

            log.debug("Moving uncommon dimensions to layers.");

            // Iterates backwards so that removing an index does not shift entries not yet visited.
            // Moved variables are appended to layers, stubs before headers.
            for (int i = stubs.size() - 1; i >= 0; i--) {
                MDXTabulateVariable mdxTabulateVariable = stubs.get(i);
                if(!common.containsKey(mdxTabulateVariable.getCode())){
                    MDXTabulateVariable variable = stubs.remove(i);
                    TabulateCategory cat = variable.getRootCategory();
                    // Each moved variable keeps a single category, the root's only child when
                    // there is exactly one, else the root, and that category is selected.
                    if(cat.getChildCount() == 1){
                        cat = (TabulateCategory)cat.getChildAt(0);
                    }
                    variable.setCategories(new Category[]{cat});
                    variable.setSelectedCategory(0);
                    layers.add(variable);
                }

            }

            for (int i = headers.size() - 1; i >= 0; i--) {
                MDXTabulateVariable mdxTabulateVariable = headers.get(i);
                if(!common.containsKey(mdxTabulateVariable.getCode())){
                    MDXTabulateVariable variable = headers.remove(i);
                    TabulateCategory cat = variable.getRootCategory();
                    if(cat.getChildCount() == 1){
                        cat = (TabulateCategory)cat.getChildAt(0);
                    }
                    variable.setCategories(new Category[]{cat});
                    variable.setSelectedCategory(0);
                    layers.add(variable);
                }
            }
        }

    }

    /**
     * Adds a later cube's measure categories to the measure variable kept from an earlier cube.
     * Each one is wrapped with its originating cube, prefixed, and hung directly under the root at
     * level 1. The subset is then reset to all level 1 categories, with the first selected.
     */
    private void mergeMeasure(TabulateVariable addedVariable, TabulateVariable clonedVariable, Cube originatingCube) {
        Category[] categories = getSortedCategories(clonedVariable);
        for (Category sortedCategory : categories) {
            TabulateCategory category = (TabulateCategory) sortedCategory;
            TabulateCategory tabCat = new MeasureTabulateCategory((TabulateCategory) category.clone(), originatingCube);
            try {
                rewriteCategoryCodeAndAdd(tabCat, originatingCube.getShortId(), addedVariable, true);
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
        addedVariable.setCategories(addedVariable.getCategories(1));
        addedVariable.setSelectedCategory(0);
    }

    /**
     * Breadth-first order over all categories, keeping only codes that the variable's contains
     * check accepts. Parents therefore come before their children.
     */
    private Category[] getSortedCategories(TabulateVariable clonedVariable) {
        List<TabulateCategory> allCats = new ArrayList<TabulateCategory>(clonedVariable.getNumberOfCategories());
        clonedVariable.traverseBreadthFirst(allCats);  // sort them ...

        List<Category> found = new ArrayList<Category>(clonedVariable.getCategories(1).length);
        for (TabulateCategory tabulateCategory : allCats) {
            if(clonedVariable.contains(tabulateCategory.getCode())){
                found.add(tabulateCategory);
            }
        }
        return found.toArray(new Category[found.size()]);
    }

    /**
     * The variable's replace calls get both the new and the old code before the category itself is
     * renamed. With add false the category is already in the variable and is renamed at its level.
     * With add true it is new: it goes in at level 1 under the root, and its ancestors are worked
     * out again.
     */
    private void rewriteCategoryCodeAndAdd(TabulateCategory tabCat, String originatingCubeShortId, TabulateVariable addedVariable, boolean add) {
        String code = tabCat.getCode();
        String newCode = originatingCubeShortId + separator + code;

        if(!add){
            addedVariable.replaceInLevel(tabCat, newCode, code);
        }
        addedVariable.replaceCode(tabCat , newCode, code);
        tabCat.setCode(newCode);
        tabCat.setRewritten(true);
        if(add){
            addedVariable.addCategory(tabCat, 1, "");
            TabulateCategory clonedParent = addedVariable.getRootCategory();
            tabCat.setParentCategory(clonedParent);
            clonedParent.addSubCategory(tabCat);
            tabCat.calculateAncestors();
        }
    }

    /**
     * Replaces the first variable with the same code, checking stubs, then headers, then layers.
     * It keeps the same index, so axis order is kept, and stops after one replacement.
     */
    private void replaceInCollections(MDXTabulateVariable clonedVariable, List<MDXTabulateVariable> stubs, List<MDXTabulateVariable> headers, List<MDXTabulateVariable> layers) {
        for (int i = 0; i < stubs.size(); i++) {
            MDXTabulateVariable mdxTabulateVariable = stubs.get(i);
            if (mdxTabulateVariable.getCode().equals(clonedVariable.getCode())) {
                stubs.remove(i);
                stubs.add(i, clonedVariable);
                return;
            }
        }
        for (int i = 0; i < headers.size(); i++) {
            MDXTabulateVariable mdxTabulateVariable = headers.get(i);
            if (mdxTabulateVariable.getCode().equals(clonedVariable.getCode())) {
                headers.remove(i);
                headers.add(i, clonedVariable);
                return;
            }
        }
        for (int i = 0; i < layers.size(); i++) {
            MDXTabulateVariable mdxTabulateVariable = layers.get(i);
            if (mdxTabulateVariable.getCode().equals(clonedVariable.getCode())) {
                layers.remove(i);
                layers.add(i, clonedVariable);
                return;
            }
        }
    }

    /**
     * j is the index in the source table. With boundary 2 and boundary2 3, indexes 0 and 1 go to
     * stubs, 2 to headers, and 3 or more to layers.
     */
    private void addToDimension(int j, Matrix table, List<MDXTabulateVariable> stubs, MDXTabulateVariable clonedVariable, List<MDXTabulateVariable> headers, List<MDXTabulateVariable> layers) {
        if (j < table.getBoundary()) {
            stubs.add(clonedVariable);
        }
        else if (j < table.getBoundary2()) {
            headers.add(clonedVariable);
        }
        else {
            layers.add(clonedVariable);
        }
    }

    /**
     * Geographic maps are always merged. Categories are merged only when no variable with this
     * code exists in the reference cube; otherwise the reference structure stays as it is.
     */
    private void mergeCategories(TabulateVariable from, TabulateVariable to) {
        mergeMaps(from, to);
        if(!isVariableInReferenceCube(from)){
            List<TabulateCategory> categories = new ArrayList<TabulateCategory>(from.getNumberOfCategories() - 1);
            // Gathered level by level from 1 upward, so a missing parent is placed before its
            // children. isCodeValid then finds it when a child is placed.
            for (int i = 1; i < from.getNumLevels(); i++) {
                categories.addAll(Arrays.asList(from.getCategories(i)));
            }
            for (TabulateCategory tabulateCategory : categories) {
                if (to.isCodeValid(tabulateCategory.getCode())) {
                    continue;
                }
                placeCategory(to, tabulateCategory);
            }
            // The destination subset keeps its own order, and the source subset categories it
            // lacks are appended.
            Category[] merged = mergeSubset(to, from);
            to.setCategories(merged);
        }
    }

    /**
     * Matches by code only, against the variables of subcube 0.
     */
    private boolean isVariableInReferenceCube(TabulateVariable second) {
        if(!firstIsReference){
            return false;
        }
        TabulateVariable common = null;

        Data referenceCube = subcubes.get(0);
        Matrix referenceTable = referenceCube.getData().getTable();
        for (int i = 0; i < referenceTable.getOrderOfVars().length; i++) {
            TabulateVariable variable = referenceTable.getVariable(i);
                if(second.getCode().equals(variable.getCode())){
                    common = variable;
                    break;
                }
            }
        return common != null;
    }

    /**
     * Codes decide membership. For example, first [A, B] and second [B, C] give [A, B, C].
     */
    private Category[] mergeSubset(TabulateVariable first, TabulateVariable second) {
        Category[] srcCatetgories = second.getCategories();
        Category[] destCategories = first.getCategories();


        Map<String, String> added = new Hashtable<String, String>();
        List<Category> subset = new ArrayList<Category>();
        for (Category destCategory : destCategories) {
            added.put(destCategory.getCode(), "");
            subset.add(destCategory);
        }
        for (Category srcCatetgory : srcCatetgories) {
            if(!added.containsKey(srcCatetgory.getCode())){
                subset.add(srcCatetgory);
            }
        }
        return subset.toArray(new Category[subset.size()]);
    }

    /**
     * Puts a copy of a source category one level below its parent in the destination variable. For
     * non-measure variables the parent is replaced by a best match when it is the "ALL-LEVEL" node
     * or is absent from the destination. The parent is then looked up by code so the copy hangs
     * under the destination's own category.
     */
    private void placeCategory(TabulateVariable first, TabulateCategory category) {
        TabulateCategory tabCat = (TabulateCategory) category.clone();
        TabulateCategory parent = category.getParentCategory();
        if(!(first instanceof MeasureDimensionVariable)){
            if(parent.getCode().equals("ALL-LEVEL") || !first.isCodeValid(parent.getCode())){
                parent = getBestMatchParent(first, category);
            }
        }

        int level = first.getCategoryLevel(parent.getCode());
        level ++;
        first.addCategory(tabCat, level, "");
        TabulateCategory clonedParent = (TabulateCategory) first.getCategory(parent.getCode());
        tabCat.setParentCategory(clonedParent);
        clonedParent.addSubCategory(tabCat);
        tabCat.calculateAncestors();

    }

    /**
     * Tries each sibling of the category in its source tree. The first sibling present in the
     * destination gives its destination parent. Otherwise a sibling's parent that is present is
     * used. With no match it falls back to the root's only child, or the root.
     */
    private TabulateCategory getBestMatchParent(TabulateVariable first, TabulateCategory category) {
        TabulateCategory originalParent = category.getParentCategory();
        Enumeration children = originalParent.children();
        while (children.hasMoreElements()) {
            TabulateCategory current = (TabulateCategory) children.nextElement();
            if(current.getCode().equals(category.getCode())){
                continue;
            }
            TabulateCategory parent = current.getParentCategory();
            if (first.isCodeValid(current.getCode())) {
                return (TabulateCategory) ((TabulateCategory) first.getCategory(current.getCode())).getParentCategory();
            } else if (parent != null && first.isCodeValid(parent.getCode())) {
                return (TabulateCategory) first.getCategory(parent.getCode());
            }
        }
        return getRootCategory(first);
    }

    private TabulateCategory getRootCategory(TabulateVariable first) {
        TabulateCategory root = first.getRootCategory();
        if (root.getChildCount() == 1) {
            return (TabulateCategory) root.getChildAt(0);
        }
        return root;
    }

    /**
     * With equal level counts, levels are matched by index. A map already on the destination only
     * marks it geographical, and otherwise the source map is copied. With unequal counts, each
     * mapped source level goes to the first destination level of the same name, ignoring case,
     * that has no map yet.
     */
    private void mergeMaps(TabulateVariable second, TabulateVariable first) {
        if (second.getNumLevels() == first.getNumLevels()) {
            for (int i = 1; i < second.getNumLevels(); i++) {
                String firstMap = first.getMapID(i);
                String secondMap = second.getMapID(i);
                if (firstMap != null && firstMap.length() > 0) {
                    first.setType(TabulateVariable.GEOGRAPHICAL);
                }
                else if (secondMap != null && secondMap.length() > 0) {
                    first.setGeoMap(secondMap, "", i);
                    first.setType(TabulateVariable.GEOGRAPHICAL);
                }
            }
        }
        else {
            for (int i = 1; i < second.getNumLevels(); i++) {
                String secondMap = second.getMapID(i);
                if (secondMap == null || secondMap.length() == 0) {
                    continue;
                }
                String name = second.getLevelName(i);
                for (int j = 1; j < first.getNumLevels(); j++) {
                    String currentName = first.getLevelName(j);
                    if (currentName.equalsIgnoreCase(name)) {
                        String firstMap = first.getMapID(j);
                        if (firstMap == null || firstMap.length() == 0) {
                            first.setGeoMap(secondMap, "", j);
                            first.setType(TabulateVariable.GEOGRAPHICAL);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Position of each variable code in the stubs, headers, layers order. For example stubs [R],
     * headers [C] and layers [L1, L2] give R=0, C=1, L1=2, L2=3. A repeated code keeps its last
     * position.
     */
    private Map<String,  Integer> getNewVarOrder(List<MDXTabulateVariable> stubs, List<MDXTabulateVariable> headers, List<MDXTabulateVariable> layers) {
        Map<String,Integer> varOrder = new Hashtable<String, Integer>();
        int counter = 0;
        for (MDXTabulateVariable stub : stubs) {
            varOrder.put(stub.getCode(), counter);
            counter++;
        }
        for (MDXTabulateVariable header : headers) {
            varOrder.put(header.getCode(), counter);
            counter++;
        }
        for (MDXTabulateVariable layer : layers) {
            varOrder.put(layer.getCode(), counter);
            counter++;
        }
        return varOrder;
    }

    @Override
    public void updateData() {
        super.updateData();
        // Runs after the base update, so cells are copied into whatever table data holds at that
        // point.
        updateSubCubeData(data);
    }

    @Override
    public String getBackLink() {
        StringBuilder builder = new StringBuilder();
        // Includes every subcube, the reference one as well, appended in list order with no
        // separator.
        for (Data data : subcubes) {
            builder.append(data.getBackLink());
        }
        return builder.toString();
    }

    @Override
    public Cube getOriginatingCube() {
        // The combined data is not tied to one cube, so null is returned. Per-cube ids come from
        // each subcube.
        return null;
    }

    @Override
    protected void updateMatrix() {
        //For each submatrix. Do the update.
        for (Data singleData : subcubes) {
            // Updates every subcube, the reference one included.
            singleData.updateMatrix();
        }
    }

    /**
     * we need to update the data in the subcubes
     * @param hingedData
     */
    private void updateSubCubeData(TabulateData hingedData) {


        // Positions here follow the combined table's own variable array, not the axis lists used
        // during construction.
        String[] defaultCodes = getDefaultHingedCodes(hingedData);

        TabulateVariable[] hingedVars = hingedData.getTable().getAllVariables();
        Map<String,Integer> varOrder = new Hashtable<String, Integer>();
        for (int i = 0; i < hingedVars.length; i++) {
            TabulateVariable hingedVar = hingedVars[i];
            varOrder.put(hingedVar.getCode(),i);
        }

        int subcubeIndex = 0;
        int counter = 0;
        for (Data cubeData : subcubes) {
            if(firstIsReference && counter == 0){
                counter++;
                continue;
            }
            // Each non-reference subcube is pointed at the combined data before its matrix is
            // rebuilt. Its cells are then merged again, and an existing cell has its statistics
            // overwritten rather than being duplicated.
            cubeData.setHingedData(hingedData);
            cubeData.updateMatrix();
            cubeData.getData().changed();

            try{
                addCellToMatrixWithNewCoordinates(cubeData.getData().getTable(), defaultCodes, varOrder, hingedData.getTable(), cubeData.getOriginatingCube().getShortId());
            }catch(Exception e){
                logger.error(e,e);
            }

            subcubeIndex++;
        }

        hingedData.changed();

    }

    /**
     * Same default rule as getDefaultCodes: the root's only child when the root has exactly one
     * child, otherwise the root.
     */
    private String[] getDefaultHingedCodes(TabulateData hingedData) {
        Matrix table = hingedData.getTable();
        String[] defaultCodes = new String[table.getOrderOfVars().length];
        TabulateVariable[] hingedVariables = table.getAllVariables();
        for (int i = 0; i < hingedVariables.length; i++) {
            TabulateVariable hingedVariable = hingedVariables[i];
            TabulateCategory rootCategory = hingedVariable.getRootCategory();
            if(rootCategory.getChildCount() == 1){
                defaultCodes[i] = ((Category)rootCategory.getChildAt(0)).getCode();
            }
            else{
                defaultCodes[i] = rootCategory.getCode();
            }
        }
        return defaultCodes;
    }

    /**
     * Limits each combined variable's subset to the categories that the non-reference subcubes
     * show. Codes are gathered in first-seen order without duplicates, and measure-dimension codes
     * get "shortId|" so they match the rewritten categories. Variables found only in the reference
     * cube keep their subset.
     */
    private void setSubsetWithoutReference(){
        Map<String, List<String>> subset = new Hashtable<String, List<String>>();
        for (int i = 1; i < subcubes.size(); i++) {
            Data cube = subcubes.get(i);
            Matrix table = cube.getData().getTable();
            for (int j = 0; j < table.getOrderOfVars().length; j++) {
                TabulateVariable current = table.getVariable(j);
                Category[] categories = current.getCategories();
                String code = current.getCode();
                if(!subset.containsKey(code)){
                    subset.put(code, new ArrayList<String>());
                }
                List<String> currentSubset = subset.get(code);
                for (Category category : categories) {
                    String categoryCode = category.getCode();
                    if(current instanceof MeasureDimensionVariable){
                        try{
                            categoryCode = cube.getOriginatingCube().getShortId() + "|" + categoryCode;
                        }catch(Exception e){
                            logger.error(e, e);
                        }
                    }
                    if(!currentSubset.contains(categoryCode)){
                        currentSubset.add(categoryCode);
                    }
                }
            }
        }

        Matrix table = data.getTable();
        int length = table.getOrderOfVars().length;
        for (int i = 0; i < length; i++) {
            TabulateVariable variable = table.getVariable(i);
            if(subset.containsKey(variable.getCode())){
                List<String> currentSubset = subset.get(variable.getCode());
                List<Category> toSet = new ArrayList<Category>(currentSubset.size());
                for (String currentCode : currentSubset) {
                    Category category = variable.getCategory(currentCode);
                    // A gathered code with no matching category is logged at debug level and
                    // skipped, so the subset may be shorter than the list.
                    if(category == null){
                        logger.debug("Did not find: " + currentCode + " .hmm");
                        continue;
                    }
                    toSet.add(category);
                }
                variable.setCategories(toSet.toArray(new Category[toSet.size()]));
            }
        }
    }

    @Override
    public boolean isVariableStillPresent(int cubeIndex, String code) {
        for (int i = 0; i < subcubes.size(); i++) {
            if(i!=cubeIndex){
                Data cubeData = subcubes.get(i);
                if(cubeData.getData().getTable().containsVariable(code))
                    return true;
            }
        }
        return false;
    }
}
