/*
 * Reshapes the table of a wrapped Data object so that only geographical variables stay on the
 * stub, or the first variable when none is geographical. Every remaining variable is folded into
 * the measure axis, as one measure per combination of its categories. createData builds the empty
 * target matrix from an MDX query, and addCells copies each source cell with rewritten codes.
 * updateMatrix first narrows the source variables to what the target still shows, then refreshes
 * the wrapped data, then copies the cells again. The keep and unfold lists are computed once and
 * reused, so later calls see the same variables.
 */
package telnebex.webclient.cube.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import telnebex.api.faster.Cube;
import telnebex.client.app.explorer.MDXAxisDimension;
import telnebex.client.app.explorer.MDXQuery;
import telnebex.client.app.explorer.MDXSlicerDimension;
import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.ContentType;
import telnebex.client.app.explorer.data.MDXMeasureVariable;
import telnebex.client.app.explorer.data.MDXTabulateVariable;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.MeasureStatistic;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateCell;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.velocity.servlet.Parameters;

public class UnfoldData extends Data {

    /**
     * The wrapped data, also the only entry in subcubes; refreshes and back links are delegated to
     * it.
     */
    private Data specialdata;
    /**
     * Table of the wrapped data, whose variables setSourceView edits in place.
     */
    private TabulateData originalData;
    /**
     * Measure code, such as "a|b|", mapped to the categories it combines; filled by createMeasure
     * while the query is built.
     */
    Map<String,List<TabulateCategory>> mapping;
    private List<TabulateVariable> unfold;
    private List<TabulateVariable> keep;

    /**
     * Order matters: mapping must exist before createData, whose measures write into it, and
     * reorder calls data.changed, so it needs the data that createData sets.
     */
    public UnfoldData(Data specialdata) {
        this.specialdata = specialdata;
        subcubes = new ArrayList<Data>(1);
        subcubes.add(specialdata);
        originalData = specialdata.getData();
        mapping = new Hashtable<String, List<TabulateCategory>>();
        createData();
        reorder();
    }

    @Override
    public TabulateData getData() {
        return data;
    }

    @Override
    public void updateData() {
        super.updateData();
    }

    @Override
    public boolean isVariableStillPresent(int cubeIndex, String code) {
        return specialdata.isVariableStillPresent(cubeIndex, code);
    }

    @Override
    protected void updateMatrix() {
        // The source view is narrowed first so the wrapped data recomputes only the shown
        // categories; addCells then copies the fresh cells into the target table.
        setSourceView();
        specialdata.updateMatrix();
        addCells();
        data.changed(true);
    }

    private void setSourceView() {
        Matrix unfolded = data.getTable();

        // Kept variables are clones, so their current category lists are copied back onto the
        // matching source variables by code, in the clone's order.
        List<TabulateVariable> keepers = getVariablesToKeep();
        for (TabulateVariable tabulateVariable : keepers) {
            String varCode = tabulateVariable.getCode();
            TabulateVariable[] origVars = originalData.getTable().getAllVariables();
            for (TabulateVariable origVar : origVars) {
                if (origVar.getCode().equals(varCode)) {
                    Category[] unfoldedCats = tabulateVariable.getCategories();
                    List<Category> origCats = new LinkedList<Category>();
                    for (Category unfoldedCat : unfoldedCats) {
                        Category origCat = origVar.getCategory(unfoldedCat.getCode());
                        assert(origCat != null);
                        origCats.add(origCat);
                    }
                    origVar.setCategories(origCats.toArray(new Category[origCats.size()]));
                }
            }

        }

        // Unfolded variables are the source's own objects, so setting their categories below
        // changes the source directly.
        List<TabulateVariable> unfoldedVars = getVariablesToUnfold(keepers);

        List<List<String>> foldedCodes = new ArrayList<List<String>>(unfoldedVars.size());
        for (TabulateVariable unfoldedVar : unfoldedVars) {
            foldedCodes.add(new LinkedList<String>());
        }

        MeasureDimensionVariable measures = getMeasureDimensionVariable(unfolded);
        Category[] categories = measures.getCategories();
        // Each measure code is split into one code per unfolded variable; list i gathers position
        // i, in measure order, and keeps any repeats.
        for (Category category : categories) {
            String code = category.getCode();
            String[] codes = getFoldedCategoryCodes(code);
            assert(codes.length == unfoldedVars.size());

            for (int i = 0; i < codes.length; i++) {
                String s = codes[i];
                List<String> cats = foldedCodes.get(i);
                cats.add(s);
            }

        }

        for (int i = 0; i < unfoldedVars.size(); i++) {
            TabulateVariable tabulateVariable = unfoldedVars.get(i);
            List<String> codes = foldedCodes.get(i);
            List<Category> subset = new LinkedList<Category>();
            for (String s : codes) {
                subset.add(tabulateVariable.getCategory(s));
            }
            tabulateVariable.setCategories(subset.toArray(new Category[subset.size()]));
        }

        originalData.changed(true);

    }

    @Override
    public void reorder() {
        // subcubes holds only specialdata, so this reorders the wrapped data and flags the
        // unfolded data as changed.
        for (Data cubeData : subcubes) {
            cubeData.reorder();
            data.changed(true);
        }
    }

    @Override
    public String getBackLink() {
        return specialdata.getBackLink();
    }

    @Override
    public Cube getOriginatingCube() {
        // An originating cube exists only when the wrapped data is a SingleData; otherwise null is
        // returned.
        if (specialdata instanceof SingleData) {
            return ((SingleData) specialdata).getOriginatingCube();
        }
        return null;
    }

    // Splits a combined measure code into its per-variable codes, dropping the trailing token.
    private String[] getFoldedCategoryCodes(String code) {
        // Empty tokens are skipped, so "a|b|_value" gives three tokens and the array keeps the
        // first two, "a" and "b". A code with no separator yields an empty array.
        StringTokenizer tokens = new StringTokenizer(code, "|", false);
        String[] codes = new String[tokens.countTokens()-1];

        int arrayCounter = 0;
        while (tokens.hasMoreTokens() && arrayCounter != codes.length) {
            String token = tokens.nextToken();
            codes[arrayCounter] = token;
            arrayCounter++;
        }
        return codes;
    }

    private void createData() {

        List<TabulateVariable> keep = getVariablesToKeep();
        List<TabulateVariable> unfold = getVariablesToUnfold(keep);
        MDXQuery query = getQuery(keep, unfold);

        // The kept variables form the stub and the combined measures the slicer axis, so the new
        // matrix has one column per combination.
        Matrix table = query.getEmptyCube(false, MDXQuery.SLICER, null);

        data = new TabulateData(table);
        addCells();

    }

    private void addCells() {

        Matrix originaltable = originalData.getTable();
        Matrix hingedtable = data.getTable();

        List<TabulateCell> cells = originaltable.getCells();
        for (TabulateCell cell : cells) {
            // Every source cell is written, so the target holds one cell per source cell under its
            // rewritten coordinates.
            hingedtable.setCell(getUnfoldedCell(cell, hingedtable.getContentTypeObject()));
        }

    }

    private TabulateCell getUnfoldedCell(TabulateCell cell, ContentType contentTypeObject) {
        String[] originalcodes = cell.getCodes();
        String[] codes = rewriteCodes(originalcodes);

        MeasureStatistic[] mstats = cell.getMeasureStatistics();
        // Frequency and all measure statistics are carried over unchanged; only the codes and the
        // content type change.
        TabulateCell tabulateCell = new TabulateCell(codes, cell.getFrequency(), contentTypeObject, mstats.length);
        tabulateCell.addMeasureStatistic(mstats);
        return tabulateCell;
    }

    private String[] rewriteCodes(String[] originalcodes) {
        // Source codes are positional, matching getAllVariables order, which is why that order is
        // used to look them up.
        TabulateVariable[] originalOrder = originalData.getTable().getAllVariables();
        List<TabulateVariable> toKeep = getVariablesToKeep();

        String[] neworder = new String[toKeep.size()+1];

        // Kept codes go first, in keep order, matched to the source position by variable code; a
        // kept variable not found leaves its slot null.
        for (int j = 0; j < toKeep.size(); j++) {
            TabulateVariable tabulateVariable = toKeep.get(j);
            for (int i = 0; i < originalOrder.length; i++) {
                TabulateVariable variable = originalOrder[i];
                if (tabulateVariable.getCode().equals(variable.getCode())) {
                    neworder[j] = originalcodes[i];
                    break;
                }
            }
        }

        // The other codes are joined in source order. Example: variables [t, region, sex], codes
        // ["t1","R1","M"], keep [region] gives ["R1", "t1|M|_value"].
        StringBuilder unfoldedcode = new StringBuilder();
        for (int i = 0; i < originalOrder.length; i++) {
            TabulateVariable variable = originalOrder[i];
            if (!isKept(toKeep, variable)) {
                unfoldedcode.append(originalcodes[i]).append("|");
            }
        }
        unfoldedcode.append("_value");

        neworder[neworder.length-1] = unfoldedcode.toString();
        return neworder;
    }

    private List<TabulateVariable> getVariablesToUnfold(List<TabulateVariable> keep) {
        // The keep argument is used only on the first call; later calls return the cached list.
        if (unfold == null) {
            unfold = new LinkedList<TabulateVariable>();
            TabulateVariable[] variables = originalData.getTable().getAllVariables();
            for (TabulateVariable variable : variables) {
                if (!isKept(keep, variable)) {
                    unfold.add(variable);
                }
            }
        }

        return unfold;
    }

    private boolean isKept(List<TabulateVariable> keep, TabulateVariable variable) {
        for (TabulateVariable tabulateVariable : keep) {
            if (tabulateVariable.getCode().equals(variable.getCode())) {
                return true;
            }
        }

        return false;
    }

    private List<TabulateVariable> getVariablesToKeep() {
        // Kept variables are clones, so edits to the target's stub do not reach the source until
        // setSourceView copies them back.
        if (keep == null) {
            keep = new LinkedList<TabulateVariable>();

            TabulateVariable[] variables = originalData.getTable().getAllVariables();
            for (TabulateVariable variable : variables) {
                if (variable.getType() == TabulateVariable.GEOGRAPHICAL) {
                    keep.add(cloneVariable(variable));
                }
            }
            if (keep.isEmpty()) {
                // Without a geographical variable, the first source variable is kept; a table with
                // no variables would fail here.
                keep.add(cloneVariable(variables[0]));
            }
        }

        return keep;
    }

    private MDXQuery getQuery(List<TabulateVariable> keep, List<TabulateVariable> unfold) {
        MDXQuery query = new MDXQuery(true);
        MDXSlicerDimension mdxMeasures = (MDXSlicerDimension) query.getAxis(MDXQuery.SLICER);
        MDXAxisDimension stub = query.getAxis(MDXQuery.STUB);
        for (TabulateVariable tabulateVariable : keep) {
            // The cast requires the clones to be MDXTabulateVariable instances.
            stub.addVariable((MDXTabulateVariable)tabulateVariable);
        }


        List<MDXMeasureVariable> measures = new LinkedList<MDXMeasureVariable>();
        String[] codes = new String[unfold.size()];
        // codes is a scratch array shared by the whole recursion and overwritten at each level.
        traverse(unfold, measures, 0, codes);

        MDXMeasureVariable[] meas = measures.toArray(new MDXMeasureVariable[measures.size()]);
        // Measures are sorted with a comparator built from the unfold list before being added, so
        // the measure axis follows that order and not the order of traversal.
        Arrays.sort(meas, new MeasureComparator(unfold));

        for (MDXMeasureVariable mea : meas) {
            mdxMeasures.addMeasureVariable(mea);
        }

        return query;
    }



    // Builds one measure for every combination of included categories of the unfolded variables.
    private void traverse(List<TabulateVariable> unfold, List<MDXMeasureVariable> measures, int level, String[] codes) {
        // All levels are filled, so codes holds one full combination. With 2 and 3 included
        // categories, 6 measures result; a variable with none yields no measures.
        if (level == unfold.size()) {
            measures.add(createMeasure(unfold, codes));
            return;
        }

        TabulateVariable current = unfold.get(level);
        Category[] included = getIncludedCategories(current);
        for (Category category : included) {
            codes[level] = category.getCode();
            // The increment and decrement restore level, so each loop pass recurses with level+1.
            level++;
            traverse(unfold, measures, level, codes);
            level--;
        }

    }

    private MDXMeasureVariable createMeasure(List<TabulateVariable> unfold, String[] codes) {
        int virtualMeasureIndex = -1;
        List<TabulateCategory> included = new LinkedList<TabulateCategory>();
        int decimals = 0;
        for (int i = 0; i < unfold.size(); i++) {
            String code = codes[i];
            TabulateVariable current = unfold.get(i);
            // The index of a measure-dimension variable is remembered so getLabel can use its
            // category as the label prefix; if several exist, the last wins.
            if (current instanceof MeasureDimensionVariable) {
                virtualMeasureIndex = i;
            }
            Category[] categories = getIncludedCategories(current);
            for (Category category : categories) {
                if (category.getCode().equals(code)) {
                    TabulateCategory cat = (TabulateCategory) category;
                    // The measure shows as many decimals as the most precise category it combines.
                    decimals = Math.max(decimals, cat.getPreferredNumberOfDecimals());
                    included.add(cat);
                }
            }
        }

        // getCode copies the shared array into a string, so later overwrites by traverse do not
        // change this key.
        String code = getCode(codes);

        mapping.put(code, included);

        String label = getLabel(included, virtualMeasureIndex);
        return new MDXMeasureVariable(code, label, 2, false, false, false, false,
                false, false, false, true, 0, decimals);


    }

    private String getLabel(List<TabulateCategory> included, int virtualMeasureIndex) {
        String prefix = null;
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (int i = 0; i < included.size(); i++) {
            TabulateCategory tabulateCategory = included.get(i);
            // virtualMeasureIndex is an index into unfold, which lines up with included only when
            // each variable contributed exactly one category.
            if (i == virtualMeasureIndex) {
                prefix = tabulateCategory.getLabel();
                if (prefix == null || prefix.length() == 0) {
                    prefix = tabulateCategory.getCode();
                }
            }
            else {
                if (!first ) {
                    builder.append(", ");
                }
                first = false;
                String label = tabulateCategory.getLabel();
                if (label == null || label.length() == 0) {
                    label = tabulateCategory.getCode();
                }
                builder.append(label);
            }
        }
        // Example: included [Male, Sales, North] with index 1 gives "Sales, Male, North".
        return prefix+", "+builder.toString();
    }

    private String getCode(String[] codes) {
        StringBuilder builder = new StringBuilder();
        // Each code is followed by a separator, so ["a","b"] gives "a|b|".
        for (String code : codes) {
            builder.append(code);
            builder.append("|");
        }

        return builder.toString();
    }

    private Category[] getIncludedCategories(TabulateVariable current) {
        boolean onlyLastCategory = isOnlyLastCategoryDisplayed(current);
        List<TabulateCategory> categories = new ArrayList<TabulateCategory>(current.getCatCount());
        current.getRootCategory().traverseDepthFirst(categories);
        // The first element of the depth-first list is dropped, so only the entries after it are
        // candidates.
        categories.remove(0);
        if (current instanceof MeasureDimensionVariable) {
            // A measure-dimension variable contributes only its showing categories, not the full
            // tree.
            return current.getShowingCategories();
        }
        if (onlyLastCategory) {
            // In that mode only the last category in depth-first order is kept, giving one measure
            // per combination of the other variables.
            return new Category[] {categories.get(categories.size()-1)};
        }
        return categories.toArray(new Category[categories.size()]);
    }

    private boolean isOnlyLastCategoryDisplayed(TabulateVariable current) {
        // The mode and chart type come from the values held by Parameters.get(), so the resulting
        // measures depend on the current view settings.
        String mode = Parameters.get().getSubmode();
        String graphtype = Parameters.get().getChartType();
        return current.getType() == TabulateVariable.TIME && "graph".equals(mode) && "spider".equals(graphtype);
    }



}
