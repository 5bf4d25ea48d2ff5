/*
 * Collects, per variable code, the category codes a note applies to, then expands them against a
 * Matrix into the full set of cell keys. Callers add subscripts first. setMatrix then gives
 * variables without a subscript all their categories and replaces the "virtual" measure codes by
 * per-statistic codes, once. Last, it enumerates every combination into cells, keyed by
 * Matrix.arrayToString. contains and getAllCells read that map, which stays null until setMatrix
 * runs.
 */
package telnebex.client.app.explorer.data;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CellNote {

    private String text;
    /**
     * Maps a variable code to the category codes chosen for it, in insertion order per variable.
     */
    Map<String, String[]> codes;
    /**
     * Keys are the joined codes of every covered cell; values are always empty strings, so the map
     * works as a set.
     */
    private Map<String, String> cells;
    /**
     * Guards applyOneToManyMeasure, because a second pass would look up the already expanded
     * statistic codes as measure codes.
     */
    private boolean onetomanyhasbeenapplied =false;

    /**
     * Creates a CellNote instance
     */
    public CellNote() {
        codes = new Hashtable<String, String[]>();
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public boolean contains(String code) {
        return cells.containsKey(code);
    }

    public boolean contains(TabulateCell cell) {
        return this.contains(cell.getCodes());
    }

    public boolean contains(String[] codes) {
        return this.contains(Matrix.arrayToString(codes));
    }


    public void setMatrix(Matrix matrix){

        // Both steps must update codes before getCategories reads it; numCells only sizes the hash
        // table, e.g. variables with 2 and 3 codes give 6 keys.
        applyMissingDimensions(matrix);
        applyOneToManyMeasure(matrix);
        List<List<Category>> categories = getCategories(matrix);
        int numCells = getNumberOfCells(categories);

        cells = new Hashtable<String, String>(numCells);
        // One shared buffer is overwritten in place during recursion, so each key must be built at
        // the leaf.
        String[] codes = new String[matrix.getAllVariables().length];

        traverseCategories(categories, 0, codes, matrix);
    }

    /**
     * Builds the cartesian product depth first by fixing position index to each category in turn
     * and recursing; e.g. A={a1,a2}, B={b1} yields keys for [a1,b1] and [a2,b1].
     */
    private void traverseCategories(List<List<Category>> categories, int index, String[] codes, Matrix matrix){

        if(index == matrix.getOrderOfVars().length){
            cells.put(Matrix.arrayToString(codes), "");
            return;
        }

        List<Category> cats = categories.get(index);

        for(Category category : cats){
            codes[index] = category.getCode();
            traverseCategories(categories, index + 1, codes, matrix);
        }
    }

    private int getNumberOfCells(List<List<Category>> categories){
        // Product of the list sizes: any empty list gives 0, and no variables gives 1.
        int number = 1;
        for(List<Category> list : categories){
            number *= list.size();
        }
        return number;

    }

    /**
     * Replaces each measure code of the virtual dimension with the codes
     * of its applied measure statistics. Done only once.
     * @param matrix
     */
    private void applyOneToManyMeasure(Matrix matrix){

        List<String>    newCodes = new LinkedList<String>();

        if(onetomanyhasbeenapplied){
            return;
        }

        // The "virtual" entry in codes must already exist, since applyMissingDimensions skips that
        // variable.
        MeasureDimensionVariable variable = (MeasureDimensionVariable)getVariable("virtual", matrix);
        List<MeasureVariable> measureVariables = variable.getMeasureVariables();
        Map<String, String> originalcodes = getCodes(codes.get("virtual"));

        for (MeasureVariable measure : measureVariables) {

            // Matches on the measure code but builds new codes from the measure name; e.g. a
            // measure with avg and sum flags gives name_avg and name_sum.
            if(originalcodes.containsKey(measure.getCode())){
                List<String> newcodes = getMeasureCodes(measure);
                newCodes.addAll(newcodes);
            }
        }

        // When no measure matched, the original virtual codes are kept.
        if(newCodes.size() > 0){
            codes.put("virtual", newCodes.toArray(new String[0]));
        }

        // Set even if nothing was replaced, so the step never runs twice.
        onetomanyhasbeenapplied = true;
    }


    /**
     * Values are placeholders; only the keys are used, for containsKey lookups.
     */
    private Map<String, String> getCodes(String[] codes){

        Map<String, String> hashed = new Hashtable<String, String>(codes.length);

        for(String code : codes){
            hashed.put(code, "");
        }
        return hashed;
    }

    private List<String> getMeasureCodes(MeasureVariable measure){

        // Order is fixed as avg, count, max, min, sum, value, with room for all six flags.
        List<String> codes = new ArrayList<String>(6);

        if(measure.getHasAvg()){
            codes.add(measure.getName()+"_avg");
        }

        if(measure.getHasCount()){
            codes.add(measure.getName()+"_count");
        }

        if(measure.getHasMax()){
            codes.add(measure.getName()+"_max");
        }

        if(measure.getHasMin()){
            codes.add(measure.getName()+"_min");
        }

        if(measure.getHasSum()){
            codes.add(measure.getName() + "_sum");
        }

        if(measure.getHasValue()){
            codes.add(measure.getName() + "_value");
        }

        return codes;
    }

    /**
     * Lists are built in getAllVariables order, so list i feeds position i of the key in
     * traverseCategories. The assert only runs with assertions enabled.
     */
    private List<List<Category>> getCategories(Matrix matrix){

        TabulateVariable[] variables = matrix.getAllVariables();
        List<List<Category>> result = new LinkedList<List<Category>>();


        for(TabulateVariable variable : variables){
            List<Category> categories = new LinkedList<Category>();
            String name = variable.getCode();

            assert this.codes.containsKey(name);

            String[] categoryCodes = this.codes.get(name);

            for(String categoryCode : categoryCodes){
                categories.add(variable.getCategory(categoryCode));
            }

            result.add(categories);
        }
        return result;
    }


    private TabulateVariable getVariable(String name,  Matrix matrix){

        if(matrix == null) return null;

        int length = matrix.getOrderOfVars().length;
        for(int i=0; i<length; i++){
            TabulateVariable variable = matrix.getVariable(i);
            if(variable.getCode().equals(name)){
                return variable;
            }
        }
        return null;
    }

    /**
     * If this matrix contains dimensions that is not in codes structure,
     * then add all categories contained in this dimension to the codes structure
     */

    private void applyMissingDimensions(Matrix matrix){

        for(int i=0; i<matrix.getOrderOfVars().length; i++){
            TabulateVariable variable = matrix.getVariable(i);
            String code = variable.getCode();

            // "virtual" is left to applyMissingDimensions' partner step applyOneToManyMeasure.
            if(code.equals("virtual")){
                continue;
            }

            if(!codes.containsKey(code)){
                // A variable without subscripts defaults to all its categories, sorted depth
                // first.
                String categories[]  = variable.getAllCategoriesDepthFirstSorted();
                codes.put(code, categories);
            }
        }
    }

    /**
     * Add a single category code to the subscripts for a variable
     */
    public void addSingleSubscript(String varName, String categoryCode){

        String[] codeArray;

        // Appends without checking duplicates; a repeated code yields the same key twice, which
        // the cells map collapses.
        if(codes.containsKey(varName)){

            String[] currentArray = codes.get(varName);
            codeArray = new String[currentArray.length+1];

            System.arraycopy(currentArray, 0, codeArray, 0, currentArray.length);
            codeArray[codeArray.length-1] = categoryCode;

        } else {
            codeArray = new String[]{categoryCode};
        }

        codes.put(varName, codeArray);
    }

    /**
     * Add a range of category codes to the subscript for a variable.
     */
    public void addRangeSubscript(String varName, String lo, String hi){

        assert !codes.containsKey(varName);
        // Stores the range as one code such as "10 - 20", which getCategories later passes to
        // getCategory; the assert expects no earlier entry.
        codes.put(varName, new String[]{lo + " - " + hi});
    }

    /**
     * Add a group of cells as a subscript to a variable
     */

    public void addGroupSubscript(String varName, String categoryCode){

        // Same append rule as addSingleSubscript: first code creates the array, later ones grow it
        // by one.
        if(!codes.containsKey(varName)){
            codes.put(varName, new String[]{categoryCode});
            return;
        }

        String previous[] = codes.get(varName);
        String[] added = new String[previous.length+1];
        System.arraycopy(previous, 0, added, 0, previous.length);
        added[previous.length] = categoryCode;

        codes.put(varName, added);
    }

    /**
     * Returns all cells in this notes structure
     */

    public Set<String> getAllCells(){
        // Returns the live key set of cells, so it reflects a later setMatrix call.
        return cells.keySet();
    }


    public String toString(){
        StringBuilder sb = new StringBuilder();

        if(codes != null){
            sb.append("Codes: ");
            sb.append("\n");
            for(Map.Entry<String, String[]> entry : codes.entrySet()){

                sb.append("\t");
                sb.append(entry.getKey());
                sb.append(" = ");
                String[] someValues = entry.getValue();

                // Each code is followed by ", ", including the last.
                for(String aValue : someValues){
                    sb.append(aValue);
                    sb.append(", ");
                }
                sb.append("\n");
            }
        }

        if(cells != null){
            sb.append("Cells:");
            sb.append("\n");

            for(Map.Entry<String, String> entry : cells.entrySet()){
                sb.append("\t");
                sb.append(entry.getKey());
                sb.append(" = ");
                sb.append(entry.getValue());
                sb.append("\n");
            }
        }

        if(this.text != null){
            sb.append("Text = ");
            sb.append(text);
        }

        return sb.toString();
    }
}
