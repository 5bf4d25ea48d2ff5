/*
 * Turns one tabulation result into a list of rows, each a list of cell maps with keys such as
 * label, type, colspan, rowspan, subset and link, for an HTML table. The constructor takes one of
 * two paths: a one-column list of measure statistics when measures are used with no variables, or
 * generateTable. generateTable splits the variables into stubs, headers and layers and may add a
 * made-up variable for one-variable frequency or measure tables. It then writes the header rows
 * with addHeaders, fills the stub rows recursively with makeStub and finally appends totals.
 * Matrix cells are taken in order through the shared matrixcounter, so the cell list order must
 * match the order in which header columns and stub rows are laid out.
 */
package telnebex.webclient.cube;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.faster.Cube;
import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.ContentType;
import telnebex.client.app.explorer.data.EmptyCellException;
import telnebex.client.app.explorer.data.GroupingTabulateCategory;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateCell;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.table.TableInfo;
import telnebex.webclient.table.TabulateTableInfo;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.SubsetRangeCalculator;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.analysis.GraphIcons;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.log4j.Logger;

public class HtmlTableParser extends TableParser {
    /**
     * Position in the flat cell list of the next value to write. It is shared by every recursive
     * makeStub call and by the no-stub branch, and it advances once per data cell, including cells
     * shown as "-". It is never reset, so each instance builds exactly one table.
     */
    private int matrixcounter = 0;
    private static final Logger LOG = Logger.getLogger(HtmlTableParser.class);
    /**
     * Not final because generateTable clears both flags for one-variable frequency tables; their
     * totals then come from createIndep or createDep instead of createRowTotal and createColTotal.
     */
    private boolean rowtotal;
    private boolean coltotal;
    private final boolean useXml;
    private final boolean showmissing;
    private final DecimalFormat decimal;
    private final boolean useVariableLabels;
    /**
     * Format for most numbers: the decimal format given to the constructor, or else one built from
     * the selected measure's decimal count (2 when that lookup fails).
     */
    private DecimalFormat form;
    /**
     * Integer pattern with grouping, used for unweighted counts; set in the constructor before
     * either table builder runs.
     */
    private DecimalFormat noDecimal;
    /**
     * Running column and row numbers are passed to createSortingLink and compared with the
     * inherited sorted indexes. columnOrder counts last-row header cells left to right, and
     * rowOrder counts deepest-level stub cells top to bottom.
     */
    private boolean allowColumnSort;
    private boolean allowRowSort;
    private int columnOrder;
    private int rowOrder;
    private final TabulateData tabulate;
    private final boolean useName;
    private List<List<Map<String, Object>>> table;
    /**
     * Lazily computed answers cached for the whole instance; the *HasBeenSet flags record whether
     * the matching value has been worked out yet.
     */
    private boolean isCubeHasBeenSet = false;
    private boolean isCube = false;
    private boolean fromMatrixHasBeenSet = false;
    private boolean fromMatrix = false;
    /**
     * Link prefix per variable code, filled by createLink so each variable's base URL is built
     * once however many header or stub cells use it.
     */
    private Map<String, String> urlOnVariable;
    private Matrix dataTable;
    /**
     * Set by addTableTotals when it finds a variable showing fewer categories than its level
     * holds; in that case no totals of any kind are appended.
     */
    private boolean warnAboutHiddenTotals = false;
    /**
     * Turns true the first time any cell gets the micro-cell marking sign and is never set back to
     * false within the shown code.
     */
    private boolean markingIsInEffect = false;

    /**
     * The request is kept both by the superclass and in the field. setNoDecimalFormat needs the
     * inherited locale and must run before the table is built.
     */
    public HtmlTableParser(TabulateData tabulate, boolean useName, boolean rowtotal, boolean coltotal, boolean useXml, boolean showmissing, HttpServletRequest request, DecimalFormat decimal, boolean useVariableLabels) {
        super(request);
        this.tabulate = tabulate;
        this.useName = useName;
        this.rowtotal = rowtotal;
        this.coltotal = coltotal;
        this.useXml = useXml;
        this.showmissing = showmissing;
        this.request = request;
        this.decimal = decimal;
        this.useVariableLabels = useVariableLabels;
        setNoDecimalFormat();
        // Measures with zero variables have a single matrix cell, so createDescFromBreak lists its
        // statistics as rows; every other case goes through the full layout in generateTable.
        if (tabulate.usesMeasures() && tabulate.getVariableCount() == 0) {
            createDescFromBreak();
        } else {
            generateTable();
        }
    }

    /**
     * @see telnebex.webclient.cube.TableParser#getTable()
     */
    public List<List<Map<String, Object>>> getTable() {
        return table;
    }

    /**
     * Builds a new TabulateTableInfo on every call from the same matrix and request; nothing is
     * cached here.
     */
    public TableInfo getTableInfo() {
        return new TabulateTableInfo(tabulate.getTable(), request);
    }

    /**
     * True only after addTableTotals has bailed out because of hidden categories, so a view can
     * explain why totals are missing.
     */
    public boolean warnAboutHiddenTotals() {
        return warnAboutHiddenTotals;
    }

    /**
     * Builds up the table.
     */
    private void generateTable() {
        LOG.debug("Start generate table");
        // The table and link cache are created fresh here; everything below appends rows to this
        // same list in visual order from top to bottom.
        this.table = new ArrayList<>();
        urlOnVariable = new HashMap<>();
        this.dataTable = tabulate.getTable();
        List<TabulateVariable> stubs = new ArrayList<>();
        List<TabulateVariable> headers = new ArrayList<>();
        List<TabulateVariable> layers = new ArrayList<>();
        // The boundaries split the variables by position, so stubs, headers and layers come out in
        // the matrix's own order.
        sortVariables(dataTable, stubs, headers, layers);
        // Column sorting is allowed only with exactly one stub variable, and row sorting only with
        // exactly one header variable. For example, boundary 1 and boundary2 2 give one of each,
        // so both are allowed. A table with a single variable enables sorting along whichever axis
        // it occupies.
        allowColumnSort = dataTable.getBoundary() == 1;
        columnOrder = 0;
        allowRowSort = dataTable.getBoundary2() == dataTable.getBoundary() + 1;
        if (tabulate.getVariableCount() == 1) {
            if (dataTable.getBoundary() == 1) {
                allowColumnSort = true;
            } else {
                allowRowSort = true;
            }
        }
        rowOrder = 0;
        // The request's sort choice must be read before headers and stubs are built, because both
        // compare their running order counters against the sorted indexes.
        readSortParameters(request);
        // An explicit format passed to the constructor wins; otherwise the decimals come from the
        // selected measure.
        if (decimal == null) {
            form = getDecimalFormat(dataTable);
        } else {
            form = decimal;
        }
        List<TabulateCell> matrise;
        // A null matrix yields an empty cell list, so the no-stub branch writes no data cells.
        if (dataTable == null) {
            matrise = new ArrayList<>();
        } else {
            matrise = dataTable.getCells();
        }
        boolean addIndep = false;
        boolean addMeasIndep = false;

        boolean addDep = false;
        boolean addMeasDep = false;

        // Frequency tables with one variable get a made-up variable on the empty axis whose
        // categories are the frequency columns (code, count, percentages, standard error). The
        // cell list is rebuilt to match that layout. Normal totals are switched off so only
        // createIndep or createDep adds the total line.
        if (!tabulate.usesMeasures()) {
            if (stubs.size() == 1 && headers.isEmpty()) {
                headers.add(createTabulationVariable("droptoheader", dataTable.hasSEofPctJRR()));
                matrise = getAllCells(tabulate);
                rowtotal = false;
                coltotal = false;
                addIndep = true;
            } else if (stubs.isEmpty() && headers.size() == 1) {
                stubs.add(createTabulationVariable("droptostub", dataTable.hasSEofPctJRR()));
                matrise = getAllCellsCrossed(tabulate);
                rowtotal = false;
                coltotal = false;
                addDep = true;
            }
        } else {
            // Only measures that carry a standard deviation get the made-up statistics variable. A
            // total line is requested only when exactly one real variable sits on the filled axis
            // and there are no layers, since only then is there a single overall total per
            // statistic.
            MeasureVariable measure = (MeasureVariable) tabulate.getTable().getMeasureList().get(tabulate.getTable().getSelectedMeasure());
            if (measure.getHasStdDev()) {
                if (stubs.size() >= 1 && headers.isEmpty()) {
                    headers.add(createMeasureVariable(dataTable, measure, "droptoheader"));
                    matrise = getAllMeasureCells(tabulate);
                    if (stubs.size() == 1 && layers.isEmpty()) {
                        addMeasIndep = true;
                    }
                } else if (stubs.isEmpty() && headers.size() >= 1) {
                    stubs.add(createMeasureVariable(dataTable, measure, "droptostub"));
                    matrise = getAllMeasureCellsCrossed(tabulate);
                    if (headers.size() == 1 && layers.isEmpty()) {
                        addMeasDep = true;
                    }
                }
            }
        }
        int lastheadersize;
        // addHeaders returns the number of leaf columns in its last row, which is how many cells
        // makeStub writes into each data row.
        lastheadersize = addHeaders(this.dataTable, headers, stubs, table, useName, request, useVariableLabels, showmissing);
        // Without stub variables there is just one data row. It starts with an empty corner cell
        // (carrying row-sort links for row 0 when allowed) and then holds every cell of the list
        // in order.
        if (stubs == null || stubs.isEmpty()) {
            List<Map<String, Object>> row = new ArrayList<>();
            Map<String, Object> empty = new HashMap<>();
            empty.put("label", "");
            empty.put("type", "empty");
            empty.put("code", "droptostub");
            if (allowRowSort) {
                empty.put("subcode", "emptystub");
                empty.put("desc", createSortingLink(0, "row", null, "desc", request, dataTable).toString());
                empty.put("asc", createSortingLink(0, "row", null, "asc", request, dataTable).toString());
                empty.put("none", createSortingLink(0, "row", null, null, request, dataTable).toString());
                if (0 == sortedRowIndex) {
                    if (sortedAscending) {
                        empty.put("sorted_asc", "");
                    } else {
                        empty.put("sorted_desc", "");
                    }
                }
            }
            row.add(empty);
            for (TabulateCell cell : matrise) {
                Map<String, Object> value = new HashMap<>();
                try {
                    String number;
                    // Formatting applies weight-dependent decimals and any micro-cell marking. An
                    // empty cell throws and is handled below.
                    number = getCellAdjustedForWeightAndMarkings(cell);
                    value.put("label", number);
                } catch (EmptyCellException e) {
                    // Empty placeholder cells that carry a category code show that code
                    // (HTML-escaped through addLabel); other empty cells and any other failure
                    // show "-".
                    if (cell instanceof MyTabulateCell) {
                        if (((MyTabulateCell) cell).isCode()) {
                            String code = ((MyTabulateCell) cell).getCode();
                            if (code == null) {
                                code = "";
                            }
                            addLabel(code, value);
                        } else {
                            value.put("label", "-");
                        }
                    } else {
                        value.put("label", "-");
                    }
                } catch (Exception e) {
                    value.put("label", "-");
                }
                value.put("type", "matrix");
                // Kept in step with the makeStub path, although this branch walks the list
                // directly.
                matrixcounter++;
                row.add(value);
            }
            table.add(row);
        } else {
            // Recursion starts at stub level 0 with no parent row; the whole cell list is passed
            // so every level reads from the same sequence.
            makeStub(this.dataTable, stubs, headers, table, lastheadersize, 0, null, useName, request, useVariableLabels, showmissing, matrise);
        }
        if (this.dataTable != null) {
            // Totals need the matrix margins, so they are skipped when there is no matrix.
            addTableTotals(this.dataTable, stubs, headers, addIndep, addDep, addMeasIndep, addMeasDep);
        }
        LOG.debug("End generate flat table");
    }

    private void addTableTotals(Matrix matrix, List<TabulateVariable> stubs, List<TabulateVariable> headers, boolean addIndep, boolean addDep, boolean addMeasIndep, boolean addMeasDep) {
        // Which variables are checked for hidden categories depends on the tabular content type
        // parameter. "row" checks the header range [boundary, boundary2), and "col" checks the
        // stub range [0, boundary). Any other value checks all variables.
        TabulateVariable[] theVariables = matrix.getAllVariables();
        int start = 0;
        int end = 0;
        if ("row".equalsIgnoreCase((Parameters.get()).getTabularContentType())){
            start = matrix.getBoundary();
            end = matrix.getBoundary2();
        } else if ("col".equalsIgnoreCase((Parameters.get()).getTabularContentType())){
            end = matrix.getBoundary();
        } else {
            end = theVariables.length;
        }

        List<MeasureVariable> tableMeasures = matrix.getMeasureList();
        boolean tableHasMeasures = false;
        // The flag ends up true only when the measure list is non-null and empty. With the flag
        // false, the loop below never stops the totals.
        if(tableMeasures != null){ tableHasMeasures = tableMeasures.isEmpty();}

        for (; start < end; ++start) {
            TabulateVariable tv = theVariables[start];
            // On the first variable that shows fewer categories than its level holds, the warning
            // is raised and the method returns before any total row or column is added.
            if (tv.getShowingCatCount()< tv.getLevelCatCount() && tableHasMeasures) {
                warnAboutHiddenTotals = true;
                return;
            }
        }
        // Tabulation totals come first, then at most one frequency total line and at most one
        // measure total line; generateTable sets the paired flags in exclusive branches.
        addTabulationTableTotal(matrix, stubs, headers);
        if (addIndep || addDep) {
            addFrequencyTotals(matrix, addIndep, addDep);
        }
        if (addMeasIndep || addMeasDep) {
            addMeasureTotals(matrix, addMeasIndep, addMeasDep);
        }
    }

    private void addTabulationTableTotal(Matrix matrix, List<TabulateVariable> stubs, List<TabulateVariable> headers) {
        // Row and column totals are only meaningful for these content types; any other content
        // type gets neither even if the flags are on.
        if (matrix.getContentType() == ContentType.INDEP || matrix.getContentType() == ContentType.DEP || matrix.getContentType() == ContentType.RAW || matrix.getContentType() == ContentType.TOTAL) {
            // createRowTotal appends cells to rows that already exist, found by position, while
            // createColTotal appends new rows at the bottom.
            if (rowtotal) {
                createRowTotal(matrix, table, stubs, headers);
            }
            if (coltotal) {
                createColTotal(matrix, table, stubs, headers);
            }
        }
    }

    private void addMeasureTotals(Matrix matrix, boolean addMeasIndep, boolean addMeasDep) {
        // Only one of the two is acted on; the independent layout wins if both were set.
        if (addMeasIndep) {
            createMeasIndep(matrix, table);
        } else if (addMeasDep) {
            createMeasDep(matrix, table);
        }
    }

    private void addFrequencyTotals(Matrix matrix, boolean addIndep, boolean addDep) {
        if (addIndep) {
            createIndep(matrix, table);
        } else if (addDep) {
            createDep(matrix, table);
        }
    }

    private void sortVariables(Matrix matrix, List<TabulateVariable> stubs, List<TabulateVariable> headers, List<TabulateVariable> layers) {
        // Only the length of the order array is used. The variable at position i goes to stubs
        // below boundary, to headers below boundary2 and to layers otherwise. For example, with 4
        // variables, boundary 1 and boundary2 3, the split is 1 stub, 2 headers and 1 layer.
        int[] varorder = matrix.getOrderOfVars();
        for (int i = 0; i < varorder.length; i++) {
            if (i < matrix.getBoundary()) {
                stubs.add(matrix.getVariable(i));
            } else if (i < matrix.getBoundary2()) {
                headers.add(matrix.getVariable(i));
            } else {
                layers.add(matrix.getVariable(i));
            }
        }
    }

    private void setNoDecimalFormat() {
        // Uses the locale held by the superclass so grouping separators follow the request's
        // language.
        noDecimal = HTMLUtils.getDecimalFormat(locale, "#,##0");
    }

    /**
     * Adds the right-hand total column when the measure statistics are stub rows. A "Total" header
     * with rowspan 2 goes onto row 0, then one total per enabled statistic goes onto rows starting
     * at index 2, in the same order createMeasureVariable gives the statistics. Statistics are
     * read from the first measure in the list by switching the selected field, and the caller's
     * field is restored at the end.
     */
    private void createMeasDep(Matrix matrix, List<List<Map<String, Object>>> table) {
        MeasureVariable measure = (MeasureVariable) matrix.getMeasureList().get(0);
        HashMap<String, Object> cell = new HashMap<>();
        cell.put("label", i18n.getString("tab.total"));
        cell.put("type", "headerlast");
        cell.put("rowspan", 2);
        table.get(0).add(cell);
        int previous = matrix.getSelectedMeasureField();
        // Index 2 skips the header row and the stub-label row that addHeaders adds, so the first
        // statistic total lands on the first data row.
        int row = 2;
        if (measure.getHasMedian()) {
            matrix.setSelectedMeasureField(ContentType.MEDIAN);
            TabulateCell tabCell = matrix.getTotalCell();
            cell = new HashMap<>();
            addCell(cell, tabCell, false);
            table.get(row).add(cell);
            row++;
        }
        if (measure.getHasAvg()) {
            matrix.setSelectedMeasureField(ContentType.MEAN);
            TabulateCell tabCell = matrix.getTotalCell();
            cell = new HashMap<>();
            addCell(cell, tabCell, false);
            table.get(row).add(cell);
            row++;
        }
        if (measure.getHasMin()) {
            matrix.setSelectedMeasureField(ContentType.MIN);
            TabulateCell tabCell = matrix.getTotalCell();
            cell = new HashMap<>();
            addCell(cell, tabCell, false);
            table.get(row).add(cell);
            row++;
        }
        if (measure.getHasMax()) {
            matrix.setSelectedMeasureField(ContentType.MAX);
            TabulateCell tabCell = matrix.getTotalCell();
            cell = new HashMap<>();
            addCell(cell, tabCell, false);
            table.get(row).add(cell);
            row++;
        }
        if (measure.getHasStdDev()) {
            matrix.setSelectedMeasureField(ContentType.STD_DEV);
            TabulateCell tabCell = matrix.getTotalCell();
            cell = new HashMap<>();
            addCell(cell, tabCell, false);
            table.get(row).add(cell);
            row++;
        }
        if (measure.getHasSum()) {
            matrix.setSelectedMeasureField(ContentType.SUM);
            TabulateCell tabCell = matrix.getTotalCell();
            cell = new HashMap<>();
            addCell(cell, tabCell, false);
            table.get(row).add(cell);
            row++;
        }
        if (measure.getHasCount()) {
            matrix.setSelectedMeasureField(ContentType.N);
            TabulateCell tabCell = matrix.getTotalCell();
            cell = new HashMap<>();
            // Counts are shown without decimals unless the matrix is weighted, in which case the
            // general format is used.
            addCell(cell, tabCell, !matrix.isWeighted());
            table.get(row).add(cell);
            row++;
        }
        if (measure.hasSEofMeanJRR()) {
            matrix.setSelectedMeasureField(ContentType.SEofMEAN);
            TabulateCell tabCell = matrix.getTotalCell();
            cell = new HashMap<>();
            addCell(cell, tabCell, false);
            table.get(row).add(cell);
            row++;
        }

        // Percentage rows exist only when allowPercentageView agrees, matching the rows
        // createMeasureVariable created. The percentage total is always "100.0" and its standard
        // error is left blank.
        boolean allowPCT = allowPercentageView(matrix);
        if (allowPCT) {
            if (measure.hasPct()) {
                cell = new HashMap<>();
                cell.put("type", "sum");
                cell.put("label", "100.0");
                table.get(row).add(cell);
                row++;
            }
            if (measure.hasSEofPCTJRR()) {
                cell = new HashMap<>();
                cell.put("type", "sum");
                cell.put("label", "");
                table.get(row).add(cell);
                row++;
            }
        }
        // Restores the measure field so later reads of the matrix see the caller's selection.
        matrix.setSelectedMeasureField(previous);
    }

    /**
     * Creates the rigth hand table column for tables with only dependent tables
     *
     * @param matrix The matrix containing the table data
     * @param table  The table
     */
    private void createDep(Matrix matrix, List<List<Map<String, Object>>> table) {
        // Each frequency column is shown unless its web property is exactly the string "false"; a
        // missing property keeps it on.
        boolean code = true;
        boolean freq = true;
        boolean valid = true;
        boolean all = true;
        boolean hasSEofPctJRR;

        hasSEofPctJRR = matrix.hasSEofPctJRR();

        if ("false".equals(WebProperties.getInstance(false).getByKey("freq.code"))) {
            code = false;
        }
        if ("false".equals(WebProperties.getInstance(false).getByKey("freq.freq"))) {
            freq = false;
        }
        if ("false".equals(WebProperties.getInstance(false).getByKey("freq.valid"))) {
            valid = false;
        }
        if ("false".equals(WebProperties.getInstance(false).getByKey("freq.all"))) {
            all = false;
        }
        Map<String, Object> cell = new HashMap<>();
        cell.put("label", i18n.getString("tab.total"));
        cell.put("type", "headerlast");
        cell.put("rowspan", 2);
        // The header goes onto row 0 with rowspan 2 so it also covers the stub-label row below;
        // values start at row 2, the first data row.
        table.get(0).add(cell);
        int counter = 2;

        if (code) {
            cell = new HashMap<>();
            cell.put("label", "");
            cell.put("type", "sum");
            table.get(counter).add(cell);
            counter++;
        }
        if (freq) {
            cell = new HashMap<>();
            // Switches the matrix to raw counts before reading its total and leaves it in that
            // state. A NaN total shows as "-", and unweighted totals have no decimals.
            matrix.setContentType(ContentType.RAW);
            if (matrix.isWeighted()) {
                cell.put("label", Double.isNaN(matrix.getTotal()) ? "-" : form.format(matrix.getTotal()));
            } else {
                cell.put("label", Double.isNaN(matrix.getTotal()) ? "-" : noDecimal.format(matrix.getTotal()));
            }
            cell.put("type", "sum");
            table.get(counter).add(cell);
            counter++;
        }
        // Both percentage totals are fixed at 100 rather than computed, since each percentage
        // column sums to the whole.
        if (valid) {
            cell = new HashMap<>();
            cell.put("label", form.format(100.0));
            cell.put("type", "sum");
            table.get(counter).add(cell);
            counter++;
        }
        if (all) {
            cell = new HashMap<>();
            cell.put("label", form.format(100.0));
            cell.put("type", "sum");
            table.get(counter).add(cell);
            counter++;
        }
        if (hasSEofPctJRR) {
            cell = new HashMap<>();
            cell.put("label", "");
            cell.put("type", "sum");
            table.get(counter).add(cell);
        }
    }

    /**
     * Appends a total row at the bottom when the measure statistics are header columns. The
     * leading label spans as many columns as there are stub variables, and one cell follows per
     * enabled statistic in createMeasureVariable's order, so each total sits under its column. The
     * selected measure field is restored at the end.
     */
    private void createMeasIndep(Matrix matrix, List<List<Map<String, Object>>> table) {
        MeasureVariable measure = (MeasureVariable) matrix.getMeasureList().get(0);
        List<Map<String, Object>> row = new ArrayList<>();
        Map<String, Object> cell = new HashMap<>();
        cell.put("label", i18n.getString("tab.total"));
        cell.put("type", "stub");
        cell.put("colspan", matrix.getBoundary());
        row.add(cell);
        int previous = matrix.getSelectedMeasureField();
        if (measure.getHasMedian()) {
            matrix.setSelectedMeasureField(ContentType.MEDIAN);
            TabulateCell tabCell = matrix.getTotalCell();
            cell = new HashMap<>();
            addCell(cell, tabCell, false);
            row.add(cell);
        }
        if (measure.getHasAvg()) {
            matrix.setSelectedMeasureField(ContentType.MEAN);
            TabulateCell tabCell = matrix.getTotalCell();
            cell = new HashMap<>();
            addCell(cell, tabCell, false);
            row.add(cell);
        }
        if (measure.getHasMin()) {
            matrix.setSelectedMeasureField(ContentType.MIN);
            TabulateCell tabCell = matrix.getTotalCell();
            cell = new HashMap<>();
            addCell(cell, tabCell, false);
            row.add(cell);
        }
        if (measure.getHasMax()) {
            matrix.setSelectedMeasureField(ContentType.MAX);
            TabulateCell tabCell = matrix.getTotalCell();
            cell = new HashMap<>();
            addCell(cell, tabCell, false);
            row.add(cell);
        }
        if (measure.getHasStdDev()) {
            matrix.setSelectedMeasureField(ContentType.STD_DEV);
            TabulateCell tabCell = matrix.getTotalCell();
            cell = new HashMap<>();
            addCell(cell, tabCell, false);
            row.add(cell);
        }
        if (measure.getHasSum()) {
            matrix.setSelectedMeasureField(ContentType.SUM);
            TabulateCell tabCell = matrix.getTotalCell();
            cell = new HashMap<>();
            addCell(cell, tabCell, false);
            row.add(cell);
        }
        if (measure.getHasCount()) {
            matrix.setSelectedMeasureField(ContentType.N);
            TabulateCell tabCell = matrix.getTotalCell();
            cell = new HashMap<>();
            addCell(cell, tabCell, !matrix.isWeighted());
            row.add(cell);
        }
        if (measure.hasSEofMeanJRR()) {
            matrix.setSelectedMeasureField(ContentType.SEofMEAN);
            TabulateCell tabCell = matrix.getTotalCell();
            cell = new HashMap<>();
            addCell(cell, tabCell, false);
            row.add(cell);
        }

        boolean allowPCT = allowPercentageView(matrix);
        if (allowPCT) {
            if (measure.hasPct()) {
                cell = new HashMap<>();
                cell.put("type", "sum");
                cell.put("label", "100.0");
                row.add(cell);
            }
            if (measure.hasSEofPCTJRR()) {
                cell = new HashMap<>();
                cell.put("type", "sum");
                cell.put("label", "");
                row.add(cell);
            }
        }
        table.add(row);
        matrix.setSelectedMeasureField(previous);
    }

    /**
     * Formats the current value of a total cell as integer or general format and marks it as a
     * "sum" cell; an empty cell shows "-".
     */
    private void addCell(Map<String, Object> cell, TabulateCell tabCell, boolean frequency) {
        try {
            if (frequency) {
                cell.put("label", noDecimal.format(tabCell.getCurrentValue()));
            } else {
                cell.put("label", form.format(tabCell.getCurrentValue()));
            }
        } catch (EmptyCellException e) {
            cell.put("label", "-");
        }
        cell.put("type", "sum");
    }

    /**
     * Makes the total row for frequency tables with an independent variable.
     *
     * @param matrix The matrix containing the table data
     * @param table         The table
     */
    private void createIndep(Matrix matrix, List<List<Map<String, Object>>> table) {
        // The same property checks as in getAllCells decide which total cells exist, so the row
        // has exactly one cell per frequency column.
        boolean code = true;
        boolean freq = true;
        boolean valid = true;
        boolean all = true;
        boolean hasSEofPctJRR = matrix.hasSEofPctJRR();

        if ("false".equals(WebProperties.getInstance(false).getByKey("freq.code"))) {
            code = false;
        }
        if ("false".equals(WebProperties.getInstance(false).getByKey("freq.freq"))) {
            freq = false;
        }
        if ("false".equals(WebProperties.getInstance(false).getByKey("freq.valid"))) {
            valid = false;
        }
        if ("false".equals(WebProperties.getInstance(false).getByKey("freq.all"))) {
            all = false;
        }
        List<Map<String, Object>> row = new ArrayList<>();
        Map<String, Object> cell = new HashMap<>();
        cell.put("label", i18n.getString("tab.total"));
        cell.put("type", "stub");
        row.add(cell);

        // The code column has no meaningful total and stays blank; the standard error total is
        // blank for the same reason.
        if (code) {
            cell = new HashMap<>();
            cell.put("label", "");
            cell.put("type", "sum");
            row.add(cell);
        }
        // The raw total is read after switching the content type to RAW; NaN shows as "-".
        if (freq) {
            cell = new HashMap<>();
            matrix.setContentType(ContentType.RAW);
            if (matrix.isWeighted()) {
                cell.put("label", Double.isNaN(matrix.getTotal()) ? "-" : form.format(matrix.getTotal()));
            } else {
                cell.put("label", Double.isNaN(matrix.getTotal()) ? "-" : noDecimal.format(matrix.getTotal()));
            }
            cell.put("type", "sum");
            row.add(cell);
        }
        if (valid) {
            cell = new HashMap<>();
            cell.put("label", form.format(100.0));
            cell.put("type", "sum");
            row.add(cell);
        }
        if (all) {
            cell = new HashMap<>();
            cell.put("label", form.format(100.0));
            cell.put("type", "sum");
            row.add(cell);
        }
        if (hasSEofPctJRR) {
            cell = new HashMap<>();
            cell.put("label", "");
            cell.put("type", "sum");
            row.add(cell);
        }

        table.add(row);
    }

    /**
     * Builds the cell list when frequencies become stub rows under a single header variable. Cells
     * are ordered statistic by statistic: for each of up to five statistics, one cell per
     * category. The content type is switched before each statistic, and disabled statistics emit
     * nothing. For example, 3 categories with all four main statistics on and no standard error
     * give 12 cells: 3 codes, 3 counts, 3 overall percentages, 3 valid percentages. Cell i of the
     * matrix is taken to belong to category i.
     */
    private List<TabulateCell> getAllCellsCrossed(TabulateData tabulate) {
        List<TabulateCell> cells = new ArrayList<>();
        Matrix table = tabulate.getTable();
        boolean code = true;
        boolean freq = true;
        boolean valid = true;
        boolean all = true;
        boolean hasSEofPct;
        hasSEofPct = table.hasSEofPctJRR();

        if ("false".equals(WebProperties.getInstance(false).getByKey("freq.code"))) {
            code = false;
        }
        if ("false".equals(WebProperties.getInstance(false).getByKey("freq.freq"))) {
            freq = false;
        }
        if ("false".equals(WebProperties.getInstance(false).getByKey("freq.valid"))) {
            valid = false;
        }
        if ("false".equals(WebProperties.getInstance(false).getByKey("freq.all"))) {
            all = false;
        }
        TabulateVariable variable = table.getVariable(0);
        Category[] cats = variable.getCategories();
        // Index j chooses the statistic: 0 code, 1 raw count, 2 percentage of all, 3 valid
        // percentage, 4 standard error. These rows match the made-up stub variable from
        // createTabulationVariable.
        for (int j = 0; j < 5; j++) {
            if (j == 1) {
                table.setContentType(ContentType.RAW);
            }
            if (j > 1) {
                table.setContentType(ContentType.DEP);
            }
            if (j == 4) {
                table.setContentType(ContentType.SEofPCT);
            }
            for (int i = 0; i < cats.length; i++) {
                TabulateCategory cat = (TabulateCategory) cats[i];
                if (j == 0 && code) {
                    // Grouping categories have no single code, so they get an empty placeholder
                    // cell.
                    if (cat instanceof GroupingTabulateCategory) {
                        cells.add(new MyTabulateCell(true));
                    } else {
                        cells.add(new MyTabulateCell(cat.getCode()));
                    }
                } else if (j == 1 && freq) {
                    try {
                        // Grouping categories keep the matrix's own cell with their preferred
                        // decimals. Plain categories are copied into a frequency cell with 0
                        // decimals. Any failure gives an empty placeholder.
                        if (cat instanceof GroupingTabulateCategory) {
                            TabulateCell currentCell = (TabulateCell) table.getCells().get(i);
                            currentCell.setNumDecimals((cat).getPreferredNumberOfDecimals(), true);
                            cells.add(currentCell);
                        } else {
                            MyTabulateCell currentCell = new MyTabulateCell(((TabulateCell) table.getCells().get(i)).getCurrentValue(),
                                    tabulate.getIsWeighted(), true);
                            currentCell.setNumDecimals(0, false);
                            cells.add(currentCell);
                        }
                    } catch (Exception e) {
                        cells.add(new MyTabulateCell(true));
                    }
                } else if (j == 2 && all) {
                    try {
                        if (cat instanceof GroupingTabulateCategory) {
                            MyTabulateCell currentCell = new MyTabulateCell(((TabulateCell) table.getCells().get(i)).getCurrentValue(),
                                    tabulate.getIsWeighted(), false, ((TabulateCell) table.getCells().get(i)).getCodes());
                            currentCell.setNumDecimals(cat.getPreferredNumberOfDecimals(), true);
                            cells.add(currentCell);
                        } else {
                            MyTabulateCell currentCell = new MyTabulateCell(((TabulateCell) table.getCells().get(i)).getCurrentValue(),
                                    tabulate.getIsWeighted(), false);
                            currentCell.setNumDecimals(1, false);
                            cells.add(currentCell);
                        }
                    } catch (Exception e) {
                        cells.add(new MyTabulateCell(true));
                    }
                } else if (j == 3 && valid) {
                    // Valid percentages are computed here instead of read from the matrix; the
                    // helper switches the content type to RAW itself.
                    addValidPercentCell(cells, table, cat, variable, (TabulateCell) table.getCells().get(i));
                } else if (j == 4 && hasSEofPct) {
                    // Plain categories show standard errors with two decimals; grouping categories
                    // keep the matrix cell as it is.
                    try {
                        if (cat instanceof GroupingTabulateCategory) {
                            cells.add(table.getCells().get(i));
                        } else {
                            MyTabulateCell myCell = new MyTabulateCell(((TabulateCell) table.getCells().get(i)).getCurrentValue(),
                                    tabulate.getIsWeighted(), false);
                            myCell.setNumDecimals(2, false);
                            cells.add(myCell);
                        }
                    } catch (Exception e) {
                        cells.add(new MyTabulateCell(true));
                    }
                }
            }
        }
        return cells;
    }

    /**
     * Builds the cell list when measure statistics become stub rows. For each enabled statistic,
     * in createMeasureVariable's order, every matrix cell is read with that statistic selected.
     * Each stub row therefore runs across the header columns. The caller's measure field is
     * restored before returning.
     */
    private List<TabulateCell> getAllMeasureCellsCrossed(TabulateData tabulate) {
        MeasureVariable measure = (MeasureVariable) tabulate.getTable().getMeasureList().get(tabulate.getTable().getSelectedMeasure());
        Matrix table = tabulate.getTable();
        List<TabulateCell> curCells = table.getCells();
        int previous = table.getSelectedMeasureField();
        List<TabulateCell> cells = new ArrayList<>();
        if (measure.getHasMedian()) {
            addMeasureCellsCrossed(table, curCells, cells, ContentType.MEDIAN);
        }
        if (measure.getHasAvg()) {
            addMeasureCellsCrossed(table, curCells, cells, ContentType.MEAN);
        }
        if (measure.getHasMin()) {
            addMeasureCellsCrossed(table, curCells, cells, ContentType.MIN);
        }
        if (measure.getHasMax()) {
            addMeasureCellsCrossed(table, curCells, cells, ContentType.MAX);
        }
        if (measure.getHasStdDev()) {
            addMeasureCellsCrossed(table, curCells, cells, ContentType.STD_DEV);
        }
        if (measure.getHasSum()) {
            addMeasureCellsCrossed(table, curCells, cells, ContentType.SUM);
        }
        // Counts are marked as frequency cells, so getCellAdjustedForWeightAndMarkings prints them
        // without decimals when unweighted, even after the final loop below sets one decimal.
        if (measure.getHasCount()) {
            table.setSelectedMeasureField(ContentType.N);
            for (TabulateCell cell : curCells) {
                try {
                    MyTabulateCell currentCell = new MyTabulateCell(cell.getCurrentValue(), tabulate.getIsWeighted(), true);
                    currentCell.setNumDecimals(0, true);
                    cells.add(currentCell);
                } catch (EmptyCellException e) {
                    cells.add(new MyTabulateCell(true));
                }
            }
        }
        if (measure.hasSEofMeanJRR()) {
            addMeasureCellsCrossed(table, curCells, cells, ContentType.SEofMEAN);
        }
        boolean allowPCT = allowPercentageView(table);
        if (allowPCT) {
            if (measure.hasPct()) {
                addMeasureCellsCrossed(table, curCells, cells, ContentType.PCT);
            }
            if (measure.hasSEofPCTJRR()) {
                addMeasureCellsCrossed(table, curCells, cells, ContentType.SEofPCT);
            }
        }

        // Every collected cell is given one decimal; this is applied after the count cells were
        // set up.
        for (TabulateCell tabulateCell : cells) {
            tabulateCell.setNumDecimals(1, false);
        }
        table.setSelectedMeasureField(previous);
        return cells;
    }

    /**
     * Builds the cell list when measure statistics become header columns. For each matrix cell,
     * every enabled statistic is emitted in createMeasureVariable's order, so each stub row lists
     * its statistics left to right. For example, 2 cells with mean and count give [mean0, count0,
     * mean1, count1]. The caller's measure field is restored before returning.
     */
    private List<TabulateCell> getAllMeasureCells(TabulateData tabulate) {
        MeasureVariable measure = (MeasureVariable) tabulate.getTable().getMeasureList().get(tabulate.getTable().getSelectedMeasure());
        Matrix table = tabulate.getTable();
        List<TabulateCell> cells = new ArrayList<>();
        int previous = table.getSelectedMeasureField();
        List<TabulateCell> curCells = table.getCells();
        for (TabulateCell cell : curCells) {
            if (measure.getHasMedian()) {
                addMeasureCell(table, cell, cells, ContentType.MEDIAN);
            }
            if (measure.getHasAvg()) {
                addMeasureCell(table, cell, cells, ContentType.MEAN);
            }
            if (measure.getHasMin()) {
                addMeasureCell(table, cell, cells, ContentType.MIN);
            }
            if (measure.getHasMax()) {
                addMeasureCell(table, cell, cells, ContentType.MAX);
            }
            if (measure.getHasStdDev()) {
                addMeasureCell(table, cell, cells, ContentType.STD_DEV);
            }
            if (measure.getHasSum()) {
                addMeasureCell(table, cell, cells, ContentType.SUM);
            }
            // Selecting the count field and reading the value are both inside the try, so an empty
            // count becomes a placeholder without affecting the other statistics.
            if (measure.getHasCount()) {
                try {
                    table.setSelectedMeasureField(ContentType.N);
                    MyTabulateCell currentCell = new MyTabulateCell(cell.getCurrentValue(), tabulate.getIsWeighted(), true);
                    currentCell.setNumDecimals(0, true);
                    cells.add(currentCell);
                } catch (EmptyCellException e) {
                    cells.add(new MyTabulateCell(true));
                }
            }
            if (measure.hasSEofMeanJRR()) {
                addMeasureCell(table, cell, cells, ContentType.SEofMEAN);
            }
            // Checked again for each cell, though the result depends only on the matrix.
            boolean allowPCT = allowPercentageView(table);
            if (allowPCT) {
                if (measure.hasPct()) {
                    addMeasureCell(table, cell, cells, ContentType.PCT);
                }
                if (measure.hasSEofPCTJRR()) {
                    addMeasureCell(table, cell, cells, ContentType.SEofPCT);
                }
            }
        }

        for (TabulateCell tabulateCell : cells) {
            tabulateCell.setNumDecimals(1, false);
        }
        table.setSelectedMeasureField(previous);
        return cells;
    }

    /**
     * Creates the list of cells for a frequency table.
     *
     * @param tabulateData The tabulate data to make a list of cells from
     * @return The cells in the table
     */
    private List<TabulateCell> getAllCells(TabulateData tabulateData) {
        // Builds the cell list when frequencies become header columns next to a single stub
        // variable. For each category, the enabled columns follow in the order code, count,
        // percentage of all, valid percentage, standard error. This is the same order
        // createTabulationVariable uses for its categories, and each row's cells must line up with
        // those headers.
        Matrix table = tabulateData.getTable();
        List<TabulateCell> cells = new ArrayList<>();
        boolean code = true;
        boolean freq = true;
        boolean valid = true;
        boolean all = true;
        boolean hasSEofPct;
        hasSEofPct = table.hasSEofPctJRR();

        if ("false".equals(WebProperties.getInstance(false).getByKey("freq.code"))) {
            code = false;
        }
        if ("false".equals(WebProperties.getInstance(false).getByKey("freq.freq"))) {
            freq = false;
        }
        if ("false".equals(WebProperties.getInstance(false).getByKey("freq.valid"))) {
            valid = false;
        }
        if ("false".equals(WebProperties.getInstance(false).getByKey("freq.all"))) {
            all = false;
        }
        TabulateVariable variable = table.getVariable(0);
        Category[] cats = variable.getCategories();

        for (int i = 0; i < cats.length; i++) {
            TabulateCategory cat = (TabulateCategory) cats[i];
            if (code) {
                if (cat instanceof GroupingTabulateCategory) {
                    cells.add(new MyTabulateCell(true));
                } else {
                    cells.add(new MyTabulateCell(cat.getCode()));
                }
            }

            if (freq) {
                // After each content-type change the matrix cells are flagged for re-sorting
                // before getCells is read. Weighted counts get one decimal and unweighted counts
                // none.
                table.setContentType(ContentType.RAW);
                table.setCellsNeedsSorting(true);
                TabulateCell cell = (TabulateCell) table.getCells().get(i);
                try {
                    if (cat instanceof GroupingTabulateCategory) {
                        cell.setNumDecimals(cat.getPreferredNumberOfDecimals(), true);
                        cells.add(cell);
                    } else {
                        MyTabulateCell currentCell = new MyTabulateCell(((TabulateCell) table.getCells().get(i)).getCurrentValue(),
                                tabulateData.getIsWeighted(), true);
                        currentCell.setNumDecimals(tabulateData.getIsWeighted()?1:0, false);
                        cells.add(currentCell);
                    }
                } catch (Exception e) {
                    cells.add(new MyTabulateCell(true));
                }
            }
            // Percentage of all uses the INDEP content type. Grouping categories carry their codes
            // and preferred decimals; plain categories get one decimal.
            if (all) {
                tabulateData.getTable().setContentType(ContentType.INDEP);
                table.setCellsNeedsSorting(true);
                try {
                    if (cat instanceof GroupingTabulateCategory) {
                        MyTabulateCell currentCell = new MyTabulateCell(((TabulateCell) table.getCells().get(i)).getCurrentValue(),
                                tabulateData.getIsWeighted(), false, ((TabulateCell) table.getCells().get(i)).getCodes());
                        currentCell.setNumDecimals(cat.getPreferredNumberOfDecimals(), true);
                        cells.add(currentCell);
                    } else {
                        MyTabulateCell theCell = new MyTabulateCell(((TabulateCell) table.getCells().get(i)).getCurrentValue(),
                                tabulateData.getIsWeighted(), false);
                        theCell.setNumDecimals(1, false);
                        cells.add(theCell);
                    }
                } catch (Exception e) {
                    cells.add(new MyTabulateCell(true));
                }
            }
            if (valid) {
                addValidPercentCell(cells, table, cat, variable, (TabulateCell) table.getCells().get(i));
            }
            if (hasSEofPct) {
                table.setContentType(ContentType.SEofPCT);
                table.setCellsNeedsSorting(true);
                TabulateCell cell = (TabulateCell) table.getCells().get(i);
                try {
                    if (cat instanceof GroupingTabulateCategory) {
                        cells.add(cell);
                    } else {
                        MyTabulateCell myCell = new MyTabulateCell(((TabulateCell) table.getCells().get(i)).getCurrentValue(),
                                tabulateData.getIsWeighted(), false);
                        myCell.setNumDecimals(2, false);
                        cells.add(myCell);
                    }
                } catch (Exception e) {
                    cells.add(new MyTabulateCell(true));
                }
            }
        }
        return cells;
    }

    /**
     * Computes a valid percentage for one category. The denominator sums the raw values of
     * non-grouping categories that are valid, have no children and are contained in the variable;
     * empty cells are skipped. For example, valid counts 30, 50 and 20 give a total of 100, so the
     * 30 cell becomes 30.0. Missing or parent categories get an empty placeholder.
     */
    private void addValidPercentCell(List<TabulateCell> cells, Matrix table, TabulateCategory category, TabulateVariable variable, TabulateCell cell) {
        double total = 0;
        table.setContentType(ContentType.RAW);
        Category[] cats = variable.getCategories();
        for (int i = 0; i < cats.length; i++) {
            TabulateCategory cat = (TabulateCategory) cats[i];
            if (!(cat instanceof GroupingTabulateCategory)) {
                if (cat.isValid() && cat.getChildCount() == 0 && variable.contains(cat.getCode())) {
                    try {
                        total += ((TabulateCell) table.getCells().get(i)).getCurrentValue();
                    } catch (EmptyCellException e) {
                    }
                }
            }
        }
        // A grouping category gets a percentage only if all its leaves are valid and the total is
        // non-zero; otherwise it is left empty.
        if (category instanceof GroupingTabulateCategory) {
            boolean valid = iSGroupedCategoryValid((GroupingTabulateCategory) category);
            if (valid && total != 0) {
                double pc = 0;
                try {
                    pc = (cell.getCurrentValue() / total * 100);
                    MyTabulateCell currentCell = new MyTabulateCell(pc, table.isWeighted(), false,
                            cell.getCodes());
                    currentCell.setNumDecimals(category.getPreferredNumberOfDecimals(), true);
                    cells.add(currentCell);
                } catch (EmptyCellException e) {
                    cells.add(new MyTabulateCell(true));
                }
            } else {
                cells.add(new MyTabulateCell(true));
            }
        } else {
            if (category.getChildCount() > 0) {
                cells.add(new MyTabulateCell(true));
            } else if (category.isValid()) {
                double pc = 0;
                try {
                    // A zero denominator gives 0 instead of a division by zero.
                    if (total == 0) {
                        pc = 0;
                    } else {
                        pc = (cell.getCurrentValue() / total * 100);
                    }
                    MyTabulateCell currentCell = new MyTabulateCell(pc, table.isWeighted(), false);
                    currentCell.setNumDecimals(1, false);
                    cells.add(currentCell);
                } catch (EmptyCellException e) {
                    cells.add(new MyTabulateCell(true));
                }
            } else {
                cells.add(new MyTabulateCell(true));
            }
        }
    }

    /**
     * True when every leaf of the group is valid; a group with no leaves counts as valid.
     */
    private boolean iSGroupedCategoryValid(GroupingTabulateCategory category) {
        List<TabulateCategory> list = category.getLeafs();
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).isValid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the made-up variable that places the enabled measure statistics on an axis, named by
     * where. It has one root "ALL-LEVEL" category at level 0 and one level-1 category per
     * statistic. The categories follow the same order the cell builders and total helpers use, so
     * headers, values and totals line up. The standard error labels change when the measure has
     * plausible values.
     */
    private TabulateVariable createMeasureVariable(Matrix matrix, MeasureVariable measure, String where) {
        List<TabulateCategory> types = new ArrayList<>();
        if (measure.getHasMedian()) {
            addMeasureTabulateCategory("median", types);
        }
        if (measure.getHasAvg()) {
            addMeasureTabulateCategory("avg", types);
        }
        if (measure.getHasMin()) {
            addMeasureTabulateCategory("min", types);
        }
        if (measure.getHasMax()) {
            addMeasureTabulateCategory("max", types);
        }
        if (measure.getHasStdDev()) {
            addMeasureTabulateCategory("stdev", types);
        }
        if (measure.getHasSum()) {
            addMeasureTabulateCategory("sum", types);
        }
        if (measure.getHasCount()) {
            addMeasureTabulateCategory("count", types);
        }
        if (measure.hasSEofMeanJRR()) {
            String label = i18n.getString("measure_se_of_mean");
            if (measure.hasPlausibeValues()) {
                label = i18n.getString("measure_se_pv_of_mean");
            }
            TabulateCategory cat = new TabulateCategory("seofmean", label, 0.0, true);
            cat.setPreferredNumberOfDecimals(2);
            types.add(cat);
        }
        // Percentage categories are added only under the same condition as the percentage cells,
        // so the column count matches the cell count.
        boolean allowPCT = allowPercentageView(matrix);

        if (allowPCT) {
            if (measure.hasPct()) {
                TabulateCategory cat = new TabulateCategory("pct", i18n.getString("measure_pct"), 0.0, true);
                cat.setPreferredNumberOfDecimals(2);
                types.add(cat);
            }
            if (measure.hasSEofPCTJRR()) {
                String label = i18n.getString("measure_se_of_pct");
                if (measure.hasPlausibeValues()) {
                    label = i18n.getString("measure_se_pv_of_pct");
                }
                TabulateCategory cat = new TabulateCategory("seofpct", label, 0.0, true);
                cat.setPreferredNumberOfDecimals(2);
                types.add(cat);
            }
        }
        int numCat = types.size();
        // The size is the number of statistic categories; the level-0 root is added separately.
        TabulateVariable variable = new TabulateVariable(where, " ", numCat);
        variable.addLevel(0, "All");
        variable.addCategory(new TabulateCategory("ALL-LEVEL", "All", 0.0, true), 0, "All");
        variable.addLevel(1, "Categories");

        List<TabulateCategory> categories = new ArrayList<>(types.size());

        for (int i = 0; i < types.size(); i++) {
            TabulateCategory category = types.get(i);
            variable.addCategory(category, 1, "Categories");
            variable.getRootCategory().addSubCategory(category);
            categories.add(category);
        }
        variable.setCategories(categories.toArray(new Category[categories.size()]));
        return variable;
    }

    /**
     * The label key is "meas." followed by the code, for example "meas.avg"; such columns prefer
     * one decimal.
     */
    private void addMeasureTabulateCategory(String contentType, List<TabulateCategory> types) {
        TabulateCategory cat = new TabulateCategory(contentType, i18n.getString("meas." + contentType), 0.0, true);
        cat.setPreferredNumberOfDecimals(1);
        types.add(cat);
    }

    /**
     * True when the code of the last variable in getAllVariables equals the code of the variable
     * at boundary2 - 1, the last header position. It needs at least one variable and boundary2 of
     * at least 1.
     */
    private boolean allowPercentageView(Matrix matrix) {
        TabulateVariable[] breaks = matrix.getAllVariables();
        TabulateVariable lastBreak = breaks[breaks.length - 1];
        int boundary2 = matrix.getBoundary2();
        boolean allowPCT = lastBreak.getCode().equals(matrix.getVariable(boundary2 - 1).getCode());
        return allowPCT;
    }

    /**
     * Creates the <code>TabulateVariable</code> to use if no variable is assigned to the stub or header.
     *
     * @param where The name of the variable
     * @param hasSEofPctJRR Whether a standard error of percentage column is added
     * @return A variable to use for the column header
     */
    private TabulateVariable createTabulationVariable(String where, boolean hasSEofPctJRR) {
        // The capacity starts at 4 frequency columns, or 5 with a standard error, and drops by one
        // for each column switched off by its property. For example, with the standard error on
        // and only freq.valid set to "false", it is 4.
        int numCat = 4;
        if (hasSEofPctJRR) {
            numCat = 5;
        }
        boolean code = true;
        boolean freq = true;
        boolean valid = true;
        boolean all = true;
        if ("false".equals(WebProperties.getInstance(false).getByKey("freq.code"))) {
            code = false;
            numCat--;
        }
        if ("false".equals(WebProperties.getInstance(false).getByKey("freq.freq"))) {
            freq = false;
            numCat--;
        }
        if ("false".equals(WebProperties.getInstance(false).getByKey("freq.valid"))) {
            valid = false;
            numCat--;
        }
        if ("false".equals(WebProperties.getInstance(false).getByKey("freq.all"))) {
            all = false;
            numCat--;
        }
        TabulateVariable variable = new TabulateVariable(where, " ", numCat);
        variable.addLevel(0, "All");
        variable.addCategory(new TabulateCategory("ALL-LEVEL", "All", 0.0, true), 0, "All");
        variable.addLevel(1, "Categories");
        // Reset to the full slot count because the loop walks every fixed slot and skips disabled
        // ones. The capacity above was already reduced.
        numCat = 4;
        if (hasSEofPctJRR) {
            numCat = 5;
        }
        List<TabulateCategory> categories = new ArrayList<>();

        // Slots in order: 0 code, 1 count, 2 percentage of all, 3 valid percentage, 4 standard
        // error. The cell builders emit values in the same order.
        for (int i = 0; i < numCat; i++) {
            String label;
            String codeString;
            if (i == 0) {
                if (code) {
                    label = i18n.getString("tab.code");
                    codeString = "code";
                } else {
                    continue;
                }
            } else if (i == 1) {
                if (freq) {
                    label = i18n.getString("tab.freq");
                    codeString = "freq";
                } else {
                    continue;
                }
            } else if (i == 2) {
                if (all) {
                    label = i18n.getString("tab.percentAll");
                    codeString = "percentageAll";
                } else {
                    continue;
                }
            } else if (i == 3) {
                if (valid) {
                    label = i18n.getString("tab.percentVal");
                    codeString = "percentageVal";
                } else {
                    continue;
                }
            } else if (i == 4) {
                if (hasSEofPctJRR) {
                    label = i18n.getString("tab.pctSe");
                    codeString = "pctSeVal";
                } else {
                    continue;
                }
            } else {
                codeString = "";
                label = "";
            }
            TabulateCategory cat = new TabulateCategory(codeString, label, 0.0, true);
            cat.setPreferredNumberOfDecimals(2);
            variable.addCategory((cat), 1, "Categories");
            variable.getRootCategory().addSubCategory((cat));
            categories.add((cat));
        }
        variable.setCategories(categories.toArray(new Category[categories.size()]));
        return variable;
    }

    /**
     * Creates the bottom line for the tabulation table.
     *
     * @param matrix    The matrix to create from
     * @param table            The table
     * @param stubs            The stubs
     * @param headers          The headers
     */
    private void createColTotal(Matrix matrix, List<List<Map<String, Object>>> table, List<TabulateVariable> stubs, List<TabulateVariable> headers) {
        // Builds the bottom "Total" row of percentages and the "N" row of counts. Each starts with
        // a label spanning the stub columns (at least 1). Then there is one cell per margin,
        // followed by the grand total cells when row totals are on. The Total row is left out for
        // RAW tables and the N row for DEP tables.
        List<Map<String, Object>> total = new ArrayList<>();
        Map<String, Object> elements = new HashMap<>();
        elements.put("label", i18n.getString("tab.total"));
        elements.put("type", "stub");
        Integer colspan;
        if (stubs.size() > 0) {
            colspan = stubs.size();
        } else {
            colspan = 1;
        }

        elements.put("colspan", colspan);
        total.add(elements);

        List<Map<String, Object>> N = new ArrayList<>();
        HashMap<String, Object> number = new HashMap<>();
        number.put("label", i18n.getString("tab.N"));
        number.put("type", "stub");
        number.put("colspan", colspan);
        N.add(number);

        Map<String, Object> Ns;
        // Column margins come from the independent margins, except when the single variable is a
        // header with no stubs, where the dependent margins describe the columns.
        double[] indeps = matrix.getIndepMargins();
        if (stubs.size() == 0 && headers.size() == 1) {
            indeps = matrix.getDepMargins();
        }
        for (int i = 0; i < indeps.length; i++) {
            Ns = new HashMap<>();
            double totalnumber = indeps[i];

            // TOTAL and RAW tables show the margin itself; other types show the matrix's current
            // total for column i. NaN shows as "-", and unweighted values have no decimals.
            if ((matrix.getContentType() == ContentType.TOTAL) || (matrix.getContentType() == ContentType.RAW)) {
                if (matrix.isWeighted()) {
                    Ns.put("label", Double.isNaN(totalnumber) ? "-" : form.format(totalnumber));
                } else {
                    Ns.put("label", Double.isNaN(totalnumber) ? "-" : noDecimal.format(totalnumber));
                }
            } else if (matrix.isWeighted()) {
                Ns.put("label", Double.isNaN(matrix.getCurrentTotal(0, i)) ? "-" : form.format(matrix.getCurrentTotal(0, i)));
            } else {
                Ns.put("label", Double.isNaN(matrix.getCurrentTotal(0, i)) ? "-" : noDecimal.format(matrix.getCurrentTotal(0, i)));
            }
            Ns.put("type", "sum");
            N.add(Ns);
            // For DEP tables with row totals, an extra 100 cell goes after the last column so the
            // N row lines up under the added total column.
            if ((matrix.getContentType() == ContentType.DEP) && (i == indeps.length - 1) && (rowtotal)) {
                HashMap<String, Object> totalcol = new HashMap<>();
                totalcol.put("label", form.format(100.0));
                totalcol.put("type", "sum");
                N.add(totalcol);
            }

            // INDEP columns each sum to 100 unless the margin is zero or negative. Other types
            // show the margin as a share of N, for example 25 of N = 200 gives 12.5; N = 0 shows
            // 0.
            if (matrix.getContentType() == ContentType.INDEP) {
                HashMap<String, Object> totals = new HashMap<>();
                if (totalnumber > 0) {
                    totals.put("label", form.format(100.0));
                } else {
                    totals.put("label", "-");
                }
                totals.put("type", "sum");
                total.add(totals);
            } else {
                HashMap<String, Object> here = new HashMap<>();
                if (matrix.getN() != 0) {
                    here.put("label", Double.isNaN(indeps[i]) ? "-" : form.format(indeps[i] * 100. / matrix.getN()));
                } else {
                    here.put("label", form.format(0.0));
                }
                here.put("type", "sum");
                total.add(here);
            }
        }

        // The grand total cell sits under the row-total column. TOTAL tables get blank spacers in
        // both rows to match the extra N header createRowTotal added. The grand N goes in the N
        // row, except for DEP, where that row is not shown and it goes in the Total row instead.
        if (rowtotal && headers != null && headers.size() > 0) {
            HashMap<String, Object> totdep = new HashMap<>();
            if (matrix.getN() != 0) {
                totdep.put("label", form.format(100.0));
            } else {
                totdep.put("label", "-");
            }
            totdep.put("type", "sum");
            total.add(totdep);
            if (matrix.getContentType() == ContentType.TOTAL) {
                HashMap<String, Object> blank = new HashMap<>();
                blank.put("label", "");
                N.add(blank);
                blank = new HashMap<>();
                blank.put("label", "");
                total.add(blank);
            }
            HashMap<String, Object> totN = new HashMap<>();
            if (matrix.isWeighted()) {
                totN.put("label", Double.isNaN(matrix.getN()) ? "-" : form.format(matrix.getN()));
            } else {
                totN.put("label", Double.isNaN(matrix.getN()) ? "-" : noDecimal.format(matrix.getN()));
            }
            totN.put("type", "sum");
            if (matrix.getContentType() != ContentType.DEP) {
                N.add(totN);
            } else {
                total.add(totN);
            }

        }
        if (matrix.getContentType() != ContentType.RAW) {
            table.add(total);
        }
        if (matrix.getContentType() != ContentType.DEP) {
            table.add(N);
        }
    }

    /**
     * Makes the stub header and appends the dependet margins to the matrix
     *
     * @param matrix     The matrix containing the table data
     * @param headers           All the dependent variables
     * @param table             The table subject to alteration
     * @param stubs             All the independent variables
     */
    private void createRowTotal(Matrix matrix, List<List<Map<String, Object>>> table, List<TabulateVariable> stubs, List<TabulateVariable> headers) {
        // Adds the right-hand total column(s) to rows that already exist. The "Total" header (and
        // an "N" header for DEP and TOTAL) goes on the last header row, or on row 0 without
        // headers. Then one cell per dependent margin is appended to each data row, so the margins
        // must match the data rows one for one.
        double[] deps = matrix.getDepMargins();
        int start = 1;
        List<Map<String, Object>> cur;
        if (headers != null) {
            start = headers.size();
        }
        if (start > 0) {
            cur = table.get(start - 1);
        } else {
            cur = table.get(start);
        }
        Map<String, Object> dephead = new HashMap<>();
        dephead.put("label", i18n.getString("tab.total"));
        dephead.put("type", "headerlast");
        if (headers.size() > 0) {
            dephead.put("rowspan", 2);
        }
        cur.add(dephead);
        if ((matrix.getContentType() == ContentType.DEP) || (matrix.getContentType() == ContentType.TOTAL)) {
            Map<String, Object> depheadN = new HashMap<>();
            depheadN.put("label", i18n.getString("tab.N"));
            depheadN.put("type", "headerlast");
            if (headers.size() > 0) {
                depheadN.put("rowspan", 2);
            }
            cur.add(depheadN);
        }
        // The first data row is found by skipping the header rows and the stub-label row. For
        // example, 2 headers with 1 stub give rows 0 and 1 for headers, row 2 for stub labels and
        // data from row 3.
        if (stubs.size() > 0) {
            start++;
        }

        if (stubs.size() == 0 && headers.size() > 0) {
            start = headers.size() + 1;
        }
        for (int k = 0; k < deps.length; k++) {
            Map<String, Object> dependent;
            // DEP rows show 100 followed by the margin count. TOTAL rows show the margin as a
            // percentage of N followed by the count. RAW rows show the count alone, and other
            // types show the percentage only.
            if (matrix.getContentType() == ContentType.DEP) {
                List<Map<String, Object>> current = table.get(start + k);
                dependent = new HashMap<>();
                dependent.put("label", form.format(100.0));
                dependent.put("type", "sum");
                current.add(dependent);
                List<Map<String, Object>> current2 = table.get(start + k);
                Map<String, Object> dependent2 = new HashMap<>();
                if (matrix.isWeighted()) {
                    dependent2.put("label", Double.isNaN(deps[k]) ? "-" : form.format(deps[k]));
                } else {
                    dependent2.put("label", Double.isNaN(deps[k]) ? "-" : noDecimal.format(deps[k]));
                }
                dependent2.put("type", "sum");
                current2.add(dependent2);
            } else if (matrix.getContentType() == ContentType.TOTAL) {
                List<Map<String, Object>> current = table.get(start + k);
                dependent = new HashMap<>();
                if (matrix.getN() != 0) {
                    dependent.put("label", Double.isNaN(deps[k]) ? "-" : form.format(deps[k] * 100. / matrix.getN()));
                } else {
                    dependent.put("label", form.format(0.0));
                }
                dependent.put("type", "sum");
                current.add(dependent);
                Map<String, Object> dependent2 = new HashMap<>();
                if (matrix.isWeighted()) {
                    dependent2.put("label", Double.isNaN(deps[k]) ? "-" : form.format(deps[k]));
                } else {
                    dependent2.put("label", Double.isNaN(deps[k]) ? "-" : noDecimal.format(deps[k]));
                }
                dependent2.put("type", "sum");
                current.add(dependent2);
            } else if (matrix.getContentType() == ContentType.RAW) {
                List<Map<String, Object>> current = table.get(start + k);
                Map<String, Object> dependent2 = new HashMap<>();
                dependent2.put("label", Double.isNaN(deps[k]) ? "-" : form.format(deps[k]));
                dependent2.put("type", "sum");
                current.add(dependent2);
            } else {
                List<Map<String, Object>> current = table.get(start + k);
                dependent = new HashMap<>();
                if (matrix.getN() != 0) {
                    dependent.put("label", Double.isNaN(deps[k]) ? "-" : form.format(deps[k] * 100. / matrix.getN()));
                } else {
                    dependent.put("label", Double.isNaN(deps[k]) ? "-" : form.format(0.0));
                }
                dependent.put("type", "sum");
                current.add(dependent);
            }
        }
    }

    /**
     * Makes the stub part of the table.
     *
     * @param matrise        The depedent table
     * @param stubs				The stubs
     * @param headers			The headers
     * @param table				The table itself
     * @param lastheadersize	The last header size
     * @param level				The current level
     * @param prevrow			The previous row
     * @param usename			Boolean value, if the name is used, or variable is used
     * @param request			The request
     * @param useVariableLabels Boolean value if the variablelabel or variablename is used in the heading
     * @param showmissing		Boolean value, if missing values shall be shown
     * @param matrix			The cells
     */
    private void makeStub(Matrix matrise, List<TabulateVariable> stubs, List<TabulateVariable> headers, List<List<Map<String, Object>>> table, int lastheadersize, int level, List<Map<String, Object>> prevrow, boolean usename, HttpServletRequest request, boolean useVariableLabels, boolean showmissing, List<TabulateCell> matrix) {
        // Builds stub cells depth first, with level indexing the stub variables. At the deepest
        // level it writes the row's numeric cells and returns. Otherwise each category gets a stub
        // cell and the method recurses for the next level. The cell list must be ordered row by
        // row over stub combinations, since values are taken in sequence through matrixcounter.
        if (matrix == null) {
            if (matrise != null) {
                matrix = matrise.getCells();
            } else {
                matrix = new ArrayList<>();
            }
        }
        int matrixLength = matrix.size();
        if (level >= stubs.size()) {
            // Past the last stub level the current row is complete apart from its values;
            // lastheadersize cells are appended to it.
            addNumericCellValues(lastheadersize, matrixLength, matrix, matrise, prevrow);
            return;
        }
        // Acts only at level 0 without headers; deeper calls pass through unchanged.
        addEmptyCellWhenNoHeader(useVariableLabels, level, headers, stubs, usename, request, table);
        TabulateVariable variable = stubs.get(level);
        Category[] cats = getCategories(showmissing, variable);
        String prefix = createLink(request, variable, matrise, showmissing);
        // The ampersand is written as an HTML entity because the link is placed in HTML.
        String append = "&amp;" + variable.getCode() + "subset=";
        String groupedSubset = addGroupingCategories(variable);

        for (int i = 0; i < cats.length; i++) {
            List<Map<String, Object>> row = new ArrayList<>();
            boolean addrow = true;
            // The first category at a nested level continues the parent's row, so nested stub
            // cells share one table row under the parent's rowspan. Later categories start new
            // rows.
            if (i == 0 && level > 0 && prevrow != null) {
                row = prevrow;
                addrow = false;
            }
            int rowspan = 1;
            // A cell's rowspan is the product of the category counts of all deeper stub levels.
            // For example, stubs with 3 and 4 categories give the outer cells rowspan 4 and the
            // inner cells 1.
            if (stubs.size() == 1) {
                rowspan = 1;
            } else {
                for (int k = level + 1; k < stubs.size(); k++) {
                    TabulateVariable variablerow = stubs.get(k);
                    Category[] catsrow = getCategories(showmissing, variablerow);
                    rowspan *= catsrow.length;
                }
            }
            TabulateCategory category = (TabulateCategory) cats[i];
            Map<String, Object> elements = new HashMap<>();
            String label = category.getLabel();
            if (label == null || label.length() == 0) {
                label = category.getCode();
            }
            if (label == null || label.length() == 0) {
                label = "";
            }
            label = addLabel(label, elements);
            elements.put("labelUnEsc", label);
            elements.put("type", "stub");
            // Sort links are placed only on deepest-level cells, numbered by rowOrder so they
            // match the row numbering the sort parameters use.
            if (level == stubs.size() - 1 && allowRowSort) {
                elements.put("subcode", variable.getCode() + category.getCode() + rowOrder);
                elements.put("desc", createSortingLink(rowOrder, "row", category.getCode(), "desc", request, dataTable));
                elements.put("asc", createSortingLink(rowOrder, "row", category.getCode(), "asc", request, dataTable));
                elements.put("none", createSortingLink(rowOrder, "row", category.getCode(), null, request, dataTable));
                if (rowOrder == sortedRowIndex) {
                    if (sortedAscending) {
                        elements.put("sorted_asc", "");
                    } else {
                        elements.put("sorted_desc", "");
                    }
                }
                rowOrder++;
            }

            addCodeOrName(usename, elements, variable);

            if (rowspan >= 1) {
                elements.put("rowspan", rowspan);
            }

            boolean children = false;
            if (category.getChildCount() > 0) {
                children = true;
            }

            // Categories with children get a drill-down subset: their own code, the range from
            // SubsetRangeCalculator and, for non-grouping categories, the showing grouping codes.
            // A link is added only when a request is present.
            if (!(children)) {
                elements.put("leaf", "true");
            } else {
                elements.put("leaf", "false");
                StringBuffer subset = new StringBuffer(category.getCode());
                subset.append(',');
                subset.append(SubsetRangeCalculator.calculateRangeFromParentCategory(variable, category));
                if (!(category instanceof GroupingTabulateCategory)) {
                    subset.append(groupedSubset);
                }
                elements.put("subset", subset.toString());
                if (request != null) {
                    elements.put("link", new StringBuffer(prefix)
                            .append(append)
                            .append(HTMLUtils.encode(subset.toString()))
                            .toString());
                }
            }

            row.add(elements);
            if (addrow) {
                table.add(row);
            }
            makeStub(matrise, stubs, headers, table, lastheadersize, level + 1, row, usename, request, useVariableLabels, showmissing, matrix);
        }
    }

    /**
     * Returns ",code" for each grouping category marked as showing. For example, showing groups G1
     * and G2 give ",G1,G2"; with none it returns an empty string.
     */
    private String addGroupingCategories(TabulateVariable variable) {
        StringBuffer buffer = new StringBuffer();
        List<GroupingTabulateCategory> list = variable.getGroupingCategories();
        for (int j = 0; j < list.size(); j++) {
            GroupingTabulateCategory gcategory = list.get(j);
            if (gcategory.getIsShowing()) {
                buffer.append(',');
                buffer.append(gcategory.getCode());
            }
        }
        return buffer.toString();
    }

    /**
     * The valid name is used only when names are requested and XML output is on; every other
     * combination uses the variable code.
     */
    private void addCodeOrName(boolean usename, Map<String, Object> elements, TabulateVariable variable) {
        if (!(usename)) {
            elements.put("variable", variable.getCode());
        } else {
            if (useXml) {
                elements.put("variable", variable.getValidName());
            } else {
                elements.put("variable", variable.getCode());
            }
        }
    }

    private void addEmptyCellWhenNoHeader(boolean useVariableLabels, int level, List<TabulateVariable> headers, List<TabulateVariable> stubs, boolean usename, HttpServletRequest request, List<List<Map<String, Object>>> table) {
        // With variable labels on and no headers, a label row for the stub variables is needed
        // above the data. It ends with an empty "droptoheader" cell that carries column-sort links
        // for column 0.
        if (useVariableLabels && level == 0 && (headers == null || headers.isEmpty()) && stubs != null) {
            List<Map<String, Object>> newrow = new ArrayList<>();
            Map<String, Object> stublabels;
            for (int d = 0; d < stubs.size(); d++) {
                stublabels = new HashMap<>();
                TabulateVariable var = stubs.get(d);
                String label = var.getLabel();
                if (label == null || label.length() == 0) {
                    label = var.getName();
                }

                label = addLabel(label, stublabels);
                stublabels.put("labelUnEsc", label);

                if (!(usename)) {
                    stublabels.put("code", var.getCode());
                } else {
                    if (useXml) {
                        stublabels.put("code", var.getValidName());
                    } else {
                        stublabels.put("code", var.getCode());
                    }
                }
                stublabels.put("type", "stublabel");
                stublabels.put("colspan", 1);
                stublabels.put("rowspan", 1);
                newrow.add(stublabels);
            }

            Map<String, Object> empty = new HashMap<>();
            empty.put("label", "");
            empty.put("type", "empty");
            empty.put("code", "droptoheader");
            if (allowColumnSort) {
                empty.put("subcode", "emptyheader");
                empty.put("desc", createSortingLink(0, "column", null, "desc", request, dataTable));
                empty.put("asc", createSortingLink(0, "column", null, "asc", request, dataTable));
                empty.put("none", createSortingLink(0, "column", null, null, request, dataTable));
                if (0 == sortedColumnIndex) {
                    if (sortedAscending) {
                        empty.put("sorted_asc", "");
                    } else {
                        empty.put("sorted_desc", "");
                    }
                }
            }
            newrow.add(empty);
            table.add(newrow);
        }
    }

    /**
     * Returns all categories when missing values are shown, and only the valid ones otherwise;
     * every layout helper uses this so counts agree.
     */
    private Category[] getCategories(boolean showmissing, TabulateVariable variable) {
        Category[] cats = null;
        if (showmissing) {
            cats = variable.getCategories();
        } else {
            cats = variable.getValidCategories();
        }
        return cats;
    }

    /**
     * Writes lastheadersize value cells into the row. When the shared list runs out, the remaining
     * cells show "-". matrixcounter advances for every cell written, including "-", so later rows
     * stay aligned with their values.
     */
    private void addNumericCellValues(int lastheadersize, int matrixLength, List<TabulateCell> matrix, Matrix matrise, List<Map<String, Object>> prevrow) {
        for (int x = 0; x < lastheadersize; x++) {
            Map<String, Object> value = new HashMap<>();
            String number;
            try {
                if (matrixcounter < matrixLength) {
                    TabulateCell cell = matrix.get(matrixcounter);
                    number = getCellAdjustedForWeightAndMarkings(cell);
                    value.put("label", number);
                } else {
                    value.put("label", "-");
                }
            } catch (EmptyCellException e) {
                // An empty cell that carries a category code shows that code; other empty cells
                // show "-".
                if (matrix.get(matrixcounter) instanceof MyTabulateCell) {
                    if (((MyTabulateCell) matrix.get(matrixcounter)).isCode()) {
                        String code = ((MyTabulateCell) matrix.get(matrixcounter)).getCode();
                        if (code == null) {
                            code = "";
                        }
                        code = addLabel(code, value);
                    } else {
                        value.put("label", "-");
                    }
                } else {
                    value.put("label", "-");
                }
            } catch (Exception e) {
                value.put("label", "-");
            }
            value.put("type", "matrix");
            prevrow.add(value);
            matrixcounter++;
        }
    }

    /**
     * Returns the base servlet URL plus "?" and a query for drill-down links. The query is either
     * rebuilt from the matrix layout or the current query without this variable's subset
     * parameter. The result is cached per variable code, so the choice is made once per variable.
     */
    private String createLink(HttpServletRequest request, TabulateVariable variable, Matrix matrix, boolean showmissing) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(ServletUtils.getServletUrlPrefix(request, null));
        buffer.append('?');
        String prefix = urlOnVariable.get(variable.getCode());
        if (prefix == null) {
            String tmp = null;
            if (getIfLinkShouldBeCreatedFromMatrix(matrix, request)) {
                tmp = buffer.append(createUrlFromMatrix(matrix, variable, request, showmissing)).toString();
            } else {
                tmp = buffer.append(URLUtils.excludeQueryParameter(new String[]{variable.getCode() + "subset"})).toString();
            }
            if (tmp != null) {
                urlOnVariable.put(variable.getCode(), tmp);
                prefix = tmp;
            }
        }
        return prefix;
    }

    private boolean getIfLinkShouldBeCreatedFromMatrix(Matrix matrix, HttpServletRequest request) {
        // Decided once per instance and reused for every link.
        if (fromMatrixHasBeenSet) {
            return fromMatrix;
        }
        boolean isCube = getIsCube(matrix);
        String[] headercube, stubcube, layerscube;
        // Cube requests take the raw layout parameters; others are filtered through
        // GraphIcons.getValidVariables. A missing parameter counts as empty.
        if (isCube) {
            headercube = request.getParameterValues("headers") != null ? request.getParameterValues("headers") : new String[0];
            stubcube = request.getParameterValues("stubs") != null ? request.getParameterValues("stubs") : new String[0];
            layerscube = request.getParameterValues("layers") != null ? request.getParameterValues("layers") : new String[0];
        } else {
            headercube = GraphIcons.getValidVariables(request.getParameterValues("headers"));
            stubcube = GraphIcons.getValidVariables(request.getParameterValues("stubs"));
            layerscube = GraphIcons.getValidVariables(request.getParameterValues("layers"));
        }
        boolean noheaders = false;
        boolean nostubs = false;
        boolean nolayers = false;

        int count = 0;
        if ((headercube != null) && (headercube.length != 0)) {
            count += headercube.length;
        } else {
            noheaders = true;
        }
        if (stubcube != null && stubcube.length != 0) {
            count += stubcube.length;
        } else {
            nostubs = true;
        }
        if (layerscube != null && layerscube.length != 0) {
            count += layerscube.length;
        } else {
            nolayers = true;
        }
        // The link is rebuilt from the matrix when the request names no variables at all, or fewer
        // than the matrix holds. For example, a request naming 2 variables for a 3-variable matrix
        // uses the matrix.
        if (noheaders && nostubs && nolayers) {
            fromMatrix = true;
        }
        if (!fromMatrix) {
            if (count < matrix.getTotalVariableCount()) {
                fromMatrix = true;
            }
        }
        fromMatrixHasBeenSet = true;
        return fromMatrix;
    }

    /**
     * Counts as a cube when the first measure lacks a standard deviation; no measures means not a
     * cube. The answer is cached.
     */
    private boolean getIsCube(Matrix matrix) {
        if (isCubeHasBeenSet) {
            return isCube;
        }
        List<MeasureVariable> list = matrix.getMeasureList();
        if (list != null && list.size() != 0) {
            MeasureVariable measure = (MeasureVariable) matrix.getMeasureList().get(0);
            if (measure.getHasStdDev()) {
                isCube = false;
            } else {
                isCube = true;
            }
        } else {
            isCube = false;
        }
        isCubeHasBeenSet = true;
        return isCube;
    }

    /**
     * Builds the query string describing the current table layout, subsets and measure.
     */
    private String createUrlFromMatrix(Matrix matrix, TabulateVariable var, HttpServletRequest request, boolean showmissing) {
        // Builds the query string describing the current layout, subsets and measure. Parameters
        // are joined with "&amp;" because the result is placed in HTML.
        StringBuffer buffer = new StringBuffer();
        List<Cube> cubes = (Parameters.get()).getCubes();
        List<TabulateVariable> headerH = new ArrayList<>();
        List<TabulateVariable> stubH = new ArrayList<>();
        List<TabulateVariable> layerH = new ArrayList<>();
        // Splits the variables by the same boundary rule as sortVariables, so the link reproduces
        // the current layout.
        int[] order = matrix.getOrderOfVars();
        for (int i = 0; i < order.length; i++) {
            TabulateVariable variable = matrix.getVariable(i);
            if (i < matrix.getBoundary()) {
                stubH.add(variable);
            } else if (i < matrix.getBoundary2()) {
                headerH.add(variable);
            } else {
                layerH.add(variable);
            }
        }
        boolean first = true;
        for (int j = 0; j < stubH.size(); j++) {
            TabulateVariable variable = stubH.get(j);
            if (!(first)) {
                buffer.append("&amp;");
            }

            first = false;
            buffer.append(HTMLUtils.encode("stubs"));
            buffer.append('=');
            buffer.append(HTMLUtils.encode(variable.getCode()));
            // Every variable except the one being linked gets its current categories as a subset,
            // for example stubs=A, then Asubset=1,2,3. The linked variable's subset is appended
            // afterwards by the caller's drill-down link.
            if (!var.getCode().equals(variable.getCode())) {
                buffer.append("&amp;");
                buffer.append(HTMLUtils.encode(variable.getCode() + "subset"));
                buffer.append('=');
                Category[] cats = getCategories(showmissing, variable);
                StringBuffer subsetBuf = new StringBuffer();
                for (int i = 0; i < cats.length; i++) {
                    TabulateCategory cat = (TabulateCategory) cats[i];
                    if (i > 0) {
                        subsetBuf.append(',');
                    }
                    subsetBuf.append(cat.getCode());
                }
                buffer.append(HTMLUtils.encode(subsetBuf.toString()));
            }
        }

        for (int j = 0; j < headerH.size(); j++) {
            TabulateVariable variable = headerH.get(j);
            if (!(first)) {
                buffer.append("&amp;");
            }

            first = false;
            buffer.append(HTMLUtils.encode("headers"));
            buffer.append('=');
            buffer.append(HTMLUtils.encode(variable.getCode()));
            if (!var.getCode().equals(variable.getCode())) {
                buffer.append("&amp;");
                buffer.append(HTMLUtils.encode(variable.getCode() + "subset"));
                buffer.append('=');
                Category[] cats = getCategories(showmissing, variable);
                StringBuffer subsetBuf = new StringBuffer();
                for (int i = 0; i < cats.length; i++) {
                    TabulateCategory cat = (TabulateCategory) cats[i];
                    if (i > 0) {
                        subsetBuf.append(',');
                    }
                    subsetBuf.append(cat.getCode());
                }
                buffer.append(HTMLUtils.encode(subsetBuf.toString()));
            }
        }

        for (int j = 0; j < layerH.size(); j++) {
            TabulateVariable variable = layerH.get(j);
            if (!(first)) {
                buffer.append("&amp;");
            }
            first = false;
            buffer.append(HTMLUtils.encode("layers"));
            buffer.append('=');
            buffer.append(HTMLUtils.encode(variable.getCode()));
            // Layers always carry the selected category as their slice, and a subset when they
            // have categories and are not the linked variable.
            buffer.append("&amp;");
            buffer.append(HTMLUtils.encode(variable.getCode() + "slice"));
            buffer.append('=');
            TabulateCategory cat = (TabulateCategory) variable.getCategory(variable.getSelectedCategory());
            buffer.append(HTMLUtils.encode(cat.getCode()));
            Category[] cats = getCategories(showmissing, variable);
            if ((cats != null) && (cats.length > 0)) {
                if (!var.getCode().equals(variable.getCode())) {
                    buffer.append("&amp;");
                    buffer.append(HTMLUtils.encode(variable.getCode() + "subset"));
                    buffer.append('=');
                    StringBuffer subsetBuf = new StringBuffer();
                    for (int i = 0; i < cats.length; i++) {
                        TabulateCategory category = (TabulateCategory) cats[i];
                        if (i > 0) {
                            subsetBuf.append(',');
                        }
                        subsetBuf.append(category.getCode());
                    }
                    buffer.append(HTMLUtils.encode(subsetBuf.toString()));
                }
            }
        }

        // The measure and its selected field are added when available; any failure is logged and
        // the link is built without them.
        try {
            MeasureVariable measure = (MeasureVariable) matrix.getMeasureList().get(matrix.getSelectedMeasure());
            if (measure != null) {
                if (!first) {
                    buffer.append("&amp;");
                }
                first = false;
                buffer.append(HTMLUtils.encode("measure"));
                buffer.append('=');
                buffer.append(HTMLUtils.encode(measure.getCode()));
                buffer.append("&amp;");
                buffer.append(HTMLUtils.encode("measuretype"));
                buffer.append('=');
                buffer.append(HTMLUtils.encode(Integer.toString(matrix.getSelectedMeasureField())));
            }
        } catch (Exception e) {
            LOG.error(e.getStackTrace());
        }
        // Request parameters are copied only when present, each preceded by an HTML-escaped
        // ampersand. Every cube from the request parameters is added by its ID.
        addParameterToBuffer(buffer, "mode");
        for (int i = 0; i < cubes.size(); i++) {
            Cube cube = cubes.get(i);
            buffer.append("&amp;");
            buffer.append(HTMLUtils.encode("cube"));
            buffer.append('=');
            buffer.append(HTMLUtils.encode(cube.getID().toString()));
        }
        addParameterToBuffer(buffer, "study");
        String language = (Parameters.get()).getLanguage();
        addParameterToBuffer(buffer, language);
        addParameterToBuffer(buffer, "v");
        addParameterToBuffer(buffer, "context");

        String url = buffer.toString();
        if (url.charAt(0) == '&') {
            url = url.substring(1);
        }
        return buffer.toString();
    }

    /**
     * Adds the header rows to the table.
     *
     * @param matrix
     * @param headers
     * @param stubs
     * @param table
     * @param useName
     * @param request
     * @param useVariableLabels
     * @param showmissing
     * @return The size of the last header
     */
    private int addHeaders(Matrix matrix, List<TabulateVariable> headers, List<TabulateVariable> stubs, List<List<Map<String, Object>>> table, boolean useName, HttpServletRequest request, boolean useVariableLabels, boolean showmissing) {
        // Writes one row per header variable. Each category spans the product of the deeper
        // headers' category counts and is repeated once for each combination of the outer headers.
        // For example, headers A with 2 categories and B with 3 give a row of 2 cells spanning 3,
        // then 6 cells spanning 1. That makes lastheadersize 6; with no headers it stays 1.
        int lastheadersize = 1;

        for (int i = 0; i < headers.size(); i++) {
            List<Map<String, Object>> row = new ArrayList<>();
            int colspan = 1;
            int rowspan = 1;
            // A count lookup that fails is logged and leaves colspan at the value built so far.
            for (int j = i + 1; j < headers.size(); j++) {
                try {
                    if (showmissing) {
                        colspan = colspan * headers.get(j).getCategories().length;
                    } else {
                        colspan = colspan * headers.get(j).getValidCategories().length;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    LOG.error("An error occured when getting the category count");
                }
            }
            if (stubs != null && i == headers.size() - 1) {
                rowspan = stubs.size();
            }

            TabulateVariable variable = headers.get(i);
            Category[] categories = getCategories(showmissing, variable);

            Map<String, Object> labels = new HashMap<>();
            if (i != headers.size() - 1) {
                String	label;
                label = variable.getLabel();
                if (label == null || label.length() == 0) {
                    label = variable.getName();
                }
                label = addLabel(label, labels);
                labels.put("labelUnEsc", label);
                if (!(useName)) {
                    labels.put("code", variable.getCode());
                } else {
                    if (useXml) {
                        labels.put("code", variable.getValidName());
                    } else {
                        labels.put("code", variable.getCode());
                    }
                }
                labels.put("type", "headlabel");
                if (stubs.size() > 0) {
                    labels.put("colspan", stubs.size());
                } else {
                    labels.put("colspan", 1);
                }
                labels.put("rowspan", 1);
            } else {
                String label = variable.getLabel();
                if (label == null || label.length() == 0) {
                    label = variable.getName();
                }

                label = addLabel(label, labels);
                labels.put("labelUnEsc", label);
                if (!(useName)) {
                    labels.put("code", variable.getCode());
                } else {
                    if (useXml) {
                        labels.put("code", variable.getValidName());
                    } else {
                        labels.put("code", variable.getCode());
                    }
                }
                labels.put("type", "headlabel");
                if (stubs.size() > 0) {
                    labels.put("colspan", stubs.size());
                } else {
                    labels.put("colspan", 1);
                }
                labels.put("rowspan", 1);
                rowspan = 2;
            }
            // The variable label cell leads each header row only when labels are on; it spans the
            // stub columns.
            if (useVariableLabels) {
                row.add(labels);
            }
            int times = 1;
            if (i != 0) {
                for (int j = i - 1; j >= 0; j--) {
                    try {
                        if (showmissing) {
                            times = times * headers.get(j).getCategories().length;
                        } else {
                            times = times * headers.get(j).getValidCategories().length;
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        LOG.error(e.getStackTrace());
                    }
                }
            }
            // After the last header row this equals the number of leaf columns, which is the
            // number of value cells per data row.
            lastheadersize = times * categories.length;

            String prefix = createLink(request, variable, matrix, showmissing);
            String append = "&amp;" + variable.getCode() + "subset=";
            String groupedSubset = addGroupingCategories(variable);

            for (int time = 0; time < times; time++) {
                for (Category categorie : categories) {
                    TabulateCategory cat = (TabulateCategory) categorie;
                    Map<String, Object> element = new HashMap<>();
                    String label;
                    label = cat.getLabel();
                    if (label == null || label.length() == 0) {
                        label = cat.getCode();
                    }

                    if (label == null || label.length() == 0) {
                        label = "";
                    }
                    label = addLabel(label, element);
                    element.put("labelUnEsc", label);
                    if (!(useName)) {
                        element.put("variable", variable.getCode());
                    } else {
                        if (useXml) {
                            element.put("variable", variable.getValidName());
                        } else {
                            element.put("variable", variable.getCode());
                        }
                    }

                    if (colspan >= 1) {
                        element.put("colspan", colspan);
                    }
                    if (colspan < 1) {
                        element.put("colspan", 1);
                    }
                    // Last-row cells get rowspan 2 when stubs exist so they also cover the
                    // stub-label row. Column sort links are numbered by columnOrder across all
                    // repeats.
                    if (i == headers.size() - 1) {
                        element.put("type", "headerlast");
                        element.put("rowspan", stubs.size() > 0 ? 2 : 1);
                        if (allowColumnSort) {
                            element.put("subcode", variable.getCode() + cat.getCode() + columnOrder);
                            element.put("desc", createSortingLink(columnOrder, "column", cat.getCode(), "desc", request, dataTable));
                            element.put("asc", createSortingLink(columnOrder, "column", cat.getCode(), "asc", request, dataTable));
                            element.put("none", createSortingLink(columnOrder, "column", cat.getCode(), null, request, dataTable));
                            if (columnOrder == sortedColumnIndex) {
                                if (sortedAscending) {
                                    element.put("sorted_asc", "");
                                } else {
                                    element.put("sorted_desc", "");
                                }
                            }
                            columnOrder++;
                        }
                    } else {
                        element.put("type", "header");
                        if (rowspan >= 1) {
                            element.put("rowspan", rowspan);
                        }
                    }

                    boolean children = false;
                    if (cat.getChildCount() > 0) {
                        children = true;
                    }

                    // Parent categories get the same drill-down subset and link as stub parents in
                    // makeStub.
                    if (!(children)) {
                        element.put("leaf", "true");
                    } else {
                        element.put("leaf", "false");
                        StringBuffer subset = new StringBuffer(cat.getCode());
                        subset.append(",");
                        subset.append(SubsetRangeCalculator.calculateRangeFromParentCategory(variable, cat));
                        if (!(cat instanceof GroupingTabulateCategory)) {
                            subset.append(groupedSubset);
                        }
                        element.put("subset", subset.toString());
                        if (request != null) {
                            element.put("link", new StringBuffer(prefix)
                                    .append(append)
                                    .append(HTMLUtils.encode(subset.toString()))
                                    .toString());
                        }
                    }
                    row.add(element);
                }
            }
            table.add(row);
            // After the last header, a row of stub variable labels is added. makeStub starts its
            // rows below this one.
            if (i == headers.size() - 1 && stubs != null) {
                List<Map<String, Object>> newrow = new ArrayList<>();
                Map<String, Object> stublabels;
                for (int d = 0; d < stubs.size(); d++) {
                    stublabels = new HashMap<>();
                    TabulateVariable var = stubs.get(d);
                    String	label;
                    label = var.getLabel();
                    if (label == null || label.length() == 0) {
                        label = var.getName();
                    }
                    label = addLabel(label, stublabels);
                    stublabels.put("labelUnEsc", label);
                    if (!(useName)) {
                        stublabels.put("code", var.getCode());
                    } else {
                        if (useXml) {
                            stublabels.put("code", var.getValidName());
                        } else {
                            stublabels.put("code", var.getCode());
                        }
                    }
                    stublabels.put("rowspan", 1);
                    stublabels.put("type", "stublabel");
                    newrow.add(stublabels);
                }
                table.add(newrow);
            }
        }
        return lastheadersize;
    }

    /**
     * "&#124;" is turned into "|" before HTML escaping, so a pipe shows as a pipe rather than as
     * entity text. The escaped text goes into "label", and the unescaped text is returned for
     * "labelUnEsc".
     */
    private String addLabel(String label, Map<String, Object> element) {
        String l = label.replaceAll("&#124;", "|");
        element.put("label", HTMLUtils.escapeHtml(l));
        return l;
    }

    /**
     * Formats one value. Frequency placeholder cells are checked for marking and printed without
     * decimals when unweighted. Other placeholder cells are never marked, while the matrix's own
     * cells are always checked. For example, an unweighted count of 3 with threshold 5 prints "3"
     * followed by the configured sign.
     */
    private String getCellAdjustedForWeightAndMarkings(TabulateCell cell) throws EmptyCellException {
        String marking = "";
        if (cell instanceof MyTabulateCell) {
            MyTabulateCell myTabulateCell = (MyTabulateCell) cell;
            if (myTabulateCell.isFrequency()) {
                marking = getPotentialMicroCellMarking(cell);
                if (!myTabulateCell.isWeighted()) {
                    return noDecimal.format(cell.getCurrentValue()) + marking;
                }
            }
        } else {
            marking = getPotentialMicroCellMarking(cell);
        }

        return createDecimalFormat(cell.getNumDecimals()).format(cell.getCurrentValue()) + marking;
    }

    /**
     * Returns the configured sign when marking is switched on and the tested value is strictly
     * below the threshold. Placeholder cells test their current value and matrix cells their
     * frequency. Each hit sets markingIsInEffect.
     */
    private String getPotentialMicroCellMarking(TabulateCell tabulateCell) throws EmptyCellException {
        String marking = "";
        boolean isMarkingConfiguredOn = WebProperties.getInstance(false).useMicrodataTableNLimitMarkings();
        if (!isMarkingConfiguredOn) {
            return marking;
        }

        String configurableMarkingSign = WebProperties.getInstance(false).getMicrodataTableNLimitMarkingSign();
        int configurableMarkingThreshold = WebProperties.getInstance(false).getMicrodataTableNLimitMarkingThreshold();

        double cellValueToTest = 0.0d;
        if (tabulateCell instanceof MyTabulateCell) {
            cellValueToTest = ((MyTabulateCell) tabulateCell).getCurrentValue();
        } else {
            cellValueToTest = tabulateCell.getFrequency();
        }
        if (cellValueToTest < configurableMarkingThreshold) {
            marking = configurableMarkingSign;
            setMarkingInEffect(true);
        }
        return marking;
    }

    /**
     * Uses the selected measure's decimal count; any failure, such as no measures, falls back to
     * 2.
     */
    private DecimalFormat getDecimalFormat(Matrix data) {
        int number = 0;
        try {
            number = ((MeasureVariable) data.getMeasureList().get(data.getSelectedMeasure())).getDecimals();
        } catch (Exception e) {
            number = 2;
        }
        return createDecimalFormat(number);
    }

    /**
     * Builds "#,##0" followed by a decimal point and one zero per decimal. For example, 0 gives
     * "#,##0" and 2 gives "#,##0.00".
     */
    private DecimalFormat createDecimalFormat(int number) {
        StringBuilder sb = new StringBuilder("#,##0");
        for (int i = 0; i < number; i++) {
            if (i == 0) {
                sb.append('.');
            }
            sb.append('0');
        }
        return getDecimalFormatByPattern(sb.toString());
    }

    /**
     * Lists the statistics of the single matrix cell as rows under a header row with a blank label
     * and a non-breaking-space cell. Each enabled statistic switches the selected field and
     * rereads the same cell. This path also lists the plain value, which the other layouts do not.
     * The selected field is left on the last statistic read.
     */
    private void createDescFromBreak() {
        Matrix matrix = tabulate.getTable();
        MeasureVariable measure = (MeasureVariable) matrix.getMeasureList().get(matrix.getSelectedMeasure());
        TabulateCell tabCell = (TabulateCell) matrix.getCells().get(0);
        if (decimal != null) {
            form = decimal;
        } else {
            form = getDecimalFormat(matrix);
        }
        table = new ArrayList<>();
        List<Map<String, Object>> row = new ArrayList<>();
        Map<String, Object> cell = new HashMap<>();
        cell.put("label", "");
        cell.put("type", "headlabel");
        cell.put("code", "droptoheader");
        row.add(cell);
        cell = new HashMap<>();
        cell.put("label", "&nbsp;");
        cell.put("type", "empty");
        cell.put("code", "droptoheader");
        row.add(cell);
        table.add(row);
        if (measure.getHasMedian()) {
            addMeasureToTable(matrix, measure, tabCell, ContentType.MEDIAN, "meas.median");
        }
        if (measure.getHasAvg()) {
            addMeasureToTable(matrix, measure, tabCell, ContentType.MEAN, "meas.mean");
        }
        if (measure.getHasMin()) {
            addMeasureToTable(matrix, measure, tabCell, ContentType.MIN, "meas.min");
        }
        if (measure.getHasMax()) {
            addMeasureToTable(matrix, measure, tabCell, ContentType.MAX, "meas.max");
        }
        if (measure.getHasStdDev()) {
            addMeasureToTable(matrix, measure, tabCell, ContentType.STD_DEV, "meas.stdev");
        }
        if (measure.getHasSum()) {
            addMeasureToTable(matrix, measure, tabCell, ContentType.SUM, "meas.sum");
        }
        if (measure.getHasCount()) {
            addMeasureToTable(matrix, measure, tabCell, ContentType.N, "meas.count");
        }
        if (measure.getHasValue()) {
            addMeasureToTable(matrix, measure, tabCell, ContentType.VALUE, "meas.value");
        }
        if (measure.hasSEofMeanJRR()) {
            row = new ArrayList<>();
            matrix.setSelectedMeasureField(ContentType.SEofMEAN);
            cell = new HashMap<>();
            String label = i18n.getString("measure_se_of_mean");
            if (measure.hasPlausibeValues()) {
                label = i18n.getString("measure_se_pv_of_mean");
            }
            cell.put("label", label);
            cell.put("type", "stub");
            row.add(cell);
            cell = new HashMap<>();
            try {
                cell.put("label", form.format(tabCell.getCurrentValue()));
            } catch (EmptyCellException e) {
                cell.put("label", "-");
            }
            cell.put("type", "matrix");
            row.add(cell);
            table.add(row);
        }
    }

    /**
     * The field must be selected before the value is read, since the same cell yields a different
     * number per field; an empty value becomes a placeholder.
     */
    private void addMeasureCell(Matrix table, TabulateCell cell, List<TabulateCell> cells, int measureField) {
        try {
            table.setSelectedMeasureField(measureField);
            cells.add(new MyTabulateCell(cell.getCurrentValue(), tabulate.getIsWeighted(), false));
        } catch (EmptyCellException e) {
            cells.add(new MyTabulateCell(true));
        }
    }

    /**
     * Selects the field once and reads every cell with it, giving one statistic row of values.
     */
    private void addMeasureCellsCrossed(Matrix table, List<TabulateCell> curCells, List<TabulateCell> cells, int measureField) {
        table.setSelectedMeasureField(measureField);
        for (TabulateCell cell : curCells) {
            try {
                cells.add(new MyTabulateCell(cell.getCurrentValue(), tabulate.getIsWeighted(), false));
            } catch (EmptyCellException e) {
                cells.add(new MyTabulateCell(true));
            }
        }
    }

    /**
     * Adds one row: a stub cell with the translated label, then the cell's value for the given
     * field in the general format, or "-" when empty.
     */
    private void addMeasureToTable(Matrix matrix, MeasureVariable measure, TabulateCell tabCell, int measureField, String identifier) {
        List<Map<String, Object>> row = new ArrayList<>();
        matrix.setSelectedMeasureField(measureField);
        Map<String, Object> cell = new HashMap<>();
        cell.put("label", i18n.getString(identifier));
        cell.put("type", "stub");
        row.add(cell);
        cell = new HashMap<>();
        try {
            cell.put("label", form.format(tabCell.getCurrentValue()));
        } catch (EmptyCellException e) {
            cell.put("label", "-");
        }
        cell.put("type", "matrix");
        row.add(cell);
        table.add(row);
    }

    /**
     * Appends an HTML-escaped ampersand, the parameter and its value only when the request has
     * that parameter.
     */
    private void addParameterToBuffer(StringBuffer buffer, String parameter) {
        String value = request.getParameter(parameter);
        if (value != null) {
            buffer.append("&amp;");
            buffer.append(HTMLUtils.encode(parameter));
            buffer.append('=');
            buffer.append(HTMLUtils.encode(value));
        }
    }


    /**
     * The last header variable sits at position boundary2 - 1, and the last stub variable at
     * boundary - 1; each needs at least one variable on that axis.
     */
    protected TabulateVariable getLastColumnVariable() {
        return dataTable.getVariable(dataTable.getBoundary2()-1);
    }

    protected TabulateVariable getLastRowVariable() {
        return dataTable.getVariable(dataTable.getBoundary() -1);
    }

    /**
     * No rows or columns are suppressed by this parser; both checks always answer false.
     */
    protected boolean isRowSuppressed(int i) {
        return false;
    }

    protected boolean isColumnSuppressed(int i) {
        return false;
    }

    /**
     * Read after the table is built to learn whether any micro-cell marking sign was written.
     */
    public boolean isMarkingInEffect() {
        return this.markingIsInEffect;
    }

    public void setMarkingInEffect(boolean markingIsInEffect) {
        this.markingIsInEffect = markingIsInEffect;
    }

}
