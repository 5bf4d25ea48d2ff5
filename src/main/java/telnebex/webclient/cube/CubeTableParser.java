/*
 * Turns a Matrix into a list of table rows, each a list of string-keyed maps that describe the
 * cells of an HTML rendering, and builds it all in the constructor. generateTable splits the
 * variables into stub and header lists. parse then appends, in order, one header row per column
 * variable, a single stub-label row, one row per visible stub leaf path, and finally the data
 * cells onto those stub rows. The items map and the itemLevelMetadata list are shared by layers,
 * headers, stubs and cells, so a given metadata text gets the same footnote number wherever it
 * appears. The subsets, storedParameters and decimals maps cache link fragments and formatters.
 * The inherited sort fields are read only after readSortParameters has run.
 */
package telnebex.webclient.cube;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.CellMarkingCategory;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.MeasureTabulateCategory;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateCell;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.table.TableInfo;
import telnebex.webclient.table.TabulateTableInfo;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.SubsetRangeCalculator;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.servlet.Parameters;

/**
 * <p>Title: CubeTableParser</p>
 *
 * <p>Description: Transforms a Matrix into a HTML representation.</p>
 *
 */
public class CubeTableParser extends TableParser {

    // Supplied by constructor.
    private final Matrix table;
    /**
     * Output rows in display order. addCells finds the data rows by their position in this list,
     * so the order of the adds in parse matters.
     */
    private final List<List<Map<String, Object>>> html;
    /**
     * DecimalFormat instances cached by number of decimals, so cells that share a precision share
     * one formatter.
     */
    private final Map<Integer, DecimalFormat> decimals;
    /**
     * Encoded drill-down subsets keyed by variable code and category code. A category that is
     * repeated in several branches reuses the value computed at its first occurrence.
     */
    private final Map<String, String> subsets;

    /**
     * Zero-based position of the current sortable stub leaf. It is compared with sortedRowIndex to
     * mark the sorted row, and it is reset in parse before each traversal.
     */
    private int rowOrder = 0;
    // Indicate current row-stub var for sort
    private int rowVarGroupCount = -1;

    // The request prefix.
    private final String prefix;
    /**
     * Request name/value pairs taken from the matrix, used as the base for every drill-down query
     * string.
     */
    private final Map<String, String[]> pairs;
    /**
     * Per subset parameter name, the query string of pairs with that parameter removed, computed
     * once by addParameters.
     */
    private final Map<String, String> storedParameters;
    /**
     * Footnote texts in first-seen order. A text's footnote number is its index plus one, which is
     * the value stored for it in items.
     */
    private final List<String> itemLevelMetadata = new LinkedList<String>();
    /**
     * Maps each footnote text to its one-based number as a string. Check it before adding to
     * itemLevelMetadata so that no text is numbered twice.
     */
    private final Map<String, String> items = new HashMap<String, String>();

    /**
     * CONSTRUCTOR: uses the given Matrix.
     */
    public CubeTableParser(Matrix table) {
        super(null);
        this.table = table;
        this.html = new LinkedList<List<Map<String, Object>>>();
        this.subsets = new HashMap<String, String>();
        this.decimals = new HashMap<Integer, DecimalFormat>();
        // The prefix and the sort state both come from the current request held by Parameters, so
        // a request must be bound when this constructor runs, because generateTable runs eagerly
        // right after.
        this.prefix = ServletUtils.getServletUrlPrefix(Parameters.get().getRequest(),
                                                       null);
        this.pairs = URLUtils.getNameValuePairs(table);
        this.storedParameters = new HashMap<String, String>();

        // Build up the table.
        generateTable();
    }

    /**
     * Generates the cached table.
     */
    private void generateTable() {
        // The capacities are exact: stub variables are indices below getBoundary, header variables
        // fall between getBoundary and getBoundary2.
        List<TabulateVariable> rows            = new ArrayList<TabulateVariable>(this.table.getBoundary());
        List<TabulateVariable> column          = new ArrayList<TabulateVariable>(this.table.getBoundary2() - this.table.getBoundary());
        List<TabulateCell>     cells           = this.table.getCells();
        // retrieve the row and column variables
        distributeVariables(this.table, rows, column);
        // Confirms that distributeVariables filled both lists to the sizes the boundaries imply.
        assert rows.size() == this.table.getBoundary();
        assert column.size() == this.table.getBoundary2() - this.table.getBoundary();
        // and now parse
        parse(rows, column, cells);
    }

    /**
     * Distributes the variables of the given table to the rows and column lists.
     *
     * @param table
     * @param rows
     * @param column
     */
    private void distributeVariables(Matrix table,
                                     List<TabulateVariable> rows,
                                     List<TabulateVariable> column) {
        // Only indices below getBoundary2 are split here. Any later indices are layer variables
        // and are handled by addCategoryInLayersItem.
        int length = table.getBoundary2();

        for (int i = 0; i < length; i++) {
            TabulateVariable variable = table.getVariable(i);

            // For example, with boundary 1 and boundary2 3, variable 0 becomes the stub and
            // variables 1 and 2 become the outer and inner column headers.
            if (i < table.getBoundary()) {
                rows.add(variable);
            }
            else {
                column.add(variable);
            }
        }
    }

    /**
     * Parses the given table defined by the rows, column vars, and cells.
     *
     * @param rows
     * @param column
     * @param cellList
     */
    private void parse(List<TabulateVariable> rows,
                       List<TabulateVariable> column,
                       List<TabulateCell>     cellList) {
        // Kept in a local variable so the suppression step can swap in a filtered list without
        // touching the caller's list.
        List<TabulateCell> cells = cellList;
        // calculate the cell width
        int cellWidth = getCellWidth(column);

        // can't sort multiple dimension table
        boolean allowColumnSort = rows.size() == 1;
        // Sorting is offered only along a single dimension. Columns sort only with exactly one
        // stub variable, and rows only with exactly one header variable.
        boolean allowRowSort = column.size() == 1;
        // Track the order of row category
        rowOrder = 0;
        rowVarGroupCount = -1;

        addCategoryInLayersItem();

        // Must run before the headers and stubs are built, because their sort markers compare
        // against sortedRowIndex, sortedColumnIndex and sortedAscending.
        readSortParameters(Parameters.get().getRequest());

        // add the column headers
        addColumns(column, rows, allowColumnSort);

        // add the row headers
        addRows(rows, column.isEmpty(), allowRowSort);

        // add the cell values
        int startIndex = column.size();

        // add space in the column header for the the row header
        if (!rows.isEmpty()) {
            // The stub-label row added by addRowLabels also precedes the data rows. For example, 2
            // header variables plus stubs give start 3: rows 0 and 1 are headers, row 2 holds the
            // stub labels, and rows 3 onwards are data. Without stubs, cells start on the label
            // row itself.
            startIndex++;
        }

        // The same property drives the stub tree cleanup, so the removed rows and the removed
        // cells stay aligned.
        boolean applySuppression =
            WebProperties.getInstance(false).suppressionAuto();

        if (applySuppression) {
            cells = removeSuppressedCells(cells, cellWidth);
            cellWidth = cellWidth - table.countSuppressedColumns();
        }

        // cellWidth now counts only visible columns, matching the filtered list. For example,
        // width 6 with 2 suppressed columns gives 4 cells per row.
        addCells(cells, startIndex, cellWidth, rows.isEmpty());
    }

    /**
     * This method goes through all the categories that have been selected on
     * variables in the column and row layers. If one of these categories has
     * an associated item in the dataset item repository, we add the item to the
     * super product.
     */
    private void addCategoryInLayersItem() {
        // Indices at or past getBoundary2 are the layer variables, which show only their selected
        // category.
        int length = table.getOrderOfVars().length;
        int boundary2 = table.getBoundary2();
        for (int i=0; i < length; i++) {
            // Not in the Stub layer
            if (i >= boundary2){
                // Layer texts are numbered before any header, stub or cell text, so they get the
                // lowest footnote numbers.
                TabulateVariable var = table.getVariable(i);
                TabulateCategory cat = (TabulateCategory)var.
                        getCategories()[var.getSelectedCategory()];
                String text = cat.getText();
                if (text != null && !items.containsKey(text)) {
                    items.put(text, Integer.toString(itemLevelMetadata.size() + 1));
                    itemLevelMetadata.add(text);
                }
            }
        }
    }

    /**
     * Removes all suppressed cells, to prevent their representation.
     *
     * @param cells The cells.
     * @param cellWidth The cell width.
     *
     * @return The new list of cells, without suppressed cells.
     */
    private List<TabulateCell> removeSuppressedCells(List<TabulateCell> cells,
                                                     int                cellWidth) {
        // Cells are laid out row by row. Every position advances the iterator, whether or not the
        // cell is kept.
        Iterator<TabulateCell> iterator = cells.iterator();
        List<TabulateCell> retCells = new ArrayList<TabulateCell>();
        // Number of data rows. For example, 12 cells at width 4 give 3 rows, and if column 1 is
        // suppressed, 9 cells remain.
        int rows = cells.size() / cellWidth;

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cellWidth; j++) {
                // Row and column indices here are positions in the full, unsuppressed grid.
                if (isRowSuppressed(i) || isColumnSuppressed(j)) {
                    // we do not add the suppressed cell; and we must skip it
                    // because it will make the iterator out of sync.
                    iterator.next();
                }
                else {
                    retCells.add(iterator.next());
                }
            }
        }

        return retCells;
    }

    /**
     * Adds the cell values to the table.
     */
    private void addCells(List<TabulateCell> cells,
                          int                start,
                          int                cellWidth,
                          boolean            rowIsEmpty) {
        // Each data row takes exactly cellWidth cells from this iterator, in order.
        Iterator<TabulateCell> iterator = cells.iterator();
        int cellCounter = 0;
        int index = -1;
        for (List<Map<String, Object>> row : this.html) {
            index++;
            // skipped if more headers than required
            if (index < start) {
                // Header rows, and the stub-label row when stubs exist, get no cells.
                continue;
            }

            // add placeholder for sorting only
            if (index == start && rowIsEmpty) {
                // With no stub variables, the label row doubles as the first data row, so it gets
                // a sortable placeholder before its cells. The only row that can be sorted then is
                // index 0.
                boolean sorted = this.sortedRowIndex == 0;
                // The larger capacity leaves room for the sorted marker added below.
                Map<String, Object> empty = new HashMap<String, Object>(sorted? 10 : 8);
                empty.put("label", "&nbsp;");
                empty.put("labelUnEsc", " ");
                empty.put("type", "empty");
                empty.put("code", "droptostub");
                empty.put("subcode", "emptystub");
                empty.put("desc",
                          createSortingLink(0, "row", null, "desc",
                                            request, table).toString());
                empty.put("asc",
                          createSortingLink(0, "row", null, "asc",
                                            request, table).toString());
                empty.put("none",
                          createSortingLink(0, "row", null, null,
                                            request, table).toString());

                if (sorted) {
                    if (this.sortedAscending) {
                        empty.put("sorted_asc", "");
                    }
                    else {
                        empty.put("sorted_desc", "");
                    }
                }

                row.add(empty);
            }

            // Every data row gets the same number of cells.
            for (int j = 0; j < cellWidth; j++) {
                Map<String, Object> element = new HashMap<String, Object>(2);
                TabulateCell cell = iterator.next();

                element.put("type", "matrix");

                // try to get a value. could return null
                try {
                    // For example, a cell with 2 decimals is formatted with the pattern #,##0.00,
                    // and a marking label is appended after a space.
                    StringBuffer value =
                        new StringBuffer(getDecimalFormat(cell).format(cell.getCurrentValue()));
                    CellMarkingCategory marking = cell.getMarkingCategory();
                    // make it pretty
                    if (marking != null) {
                        String suffix = marking.getLabel();
                        if ((suffix != null) && !suffix.isEmpty()) {
                            value.append(" ");
                            value.append(suffix);
                        }
                    }

                    element.put("label", value.toString());
                }
                catch (Exception e) {
                    // If formatting throws, for instance because there is no current value, the
                    // cell shows its replacement character instead.
                    element.put("label", cell.getReplacementCharacter());
                }

                // For each note, this builds three forms: an HTML note list for more than one
                // note, a plain-text version that puts a "* " before each note for more than one,
                // and comma-joined footnote numbers. For example, notes a (already 1) and b (new)
                // give super "1, 2".
                List<String> metadata = table.getItemLevelMetadata(cell);

                // add item level metatadata
                if (metadata != null && !metadata.isEmpty()) {
                    StringBuilder pdfSuper = new StringBuilder();
                    StringBuilder builder  = new StringBuilder();
                    StringBuilder nonentity  = new StringBuilder();
                    boolean first = true;

                    // A single note is emitted without list markup or bullet.
                    if (metadata.size() > 1) {
                        builder.append("<ul class='ilmnotes'>");
                    }

                    for (String item : metadata) {
                        // Some items may not exist in the item set if
                        // ILM attached at cell level.
                        if (!items.containsKey(item)) {
                            // Texts first seen at cell level get the next free number, after those
                            // of the layers, headers and stubs.
                            items.put(item, Integer.toString(this.itemLevelMetadata.size() + 1));
                            this.itemLevelMetadata.add(item);
                        }

                        // comma separated values go in PDF
                        if (pdfSuper.length() > 0) {
                            pdfSuper.append(", ");
                        }

                        pdfSuper.append(items.get(item));

                        if (metadata.size() > 1) {
                            builder.append("<li>");

                            // Bullet lines are joined by newlines, with none before the first
                            // line.
                            if (!first) {
                                nonentity.append("\n");
                            }

                            nonentity.append("* ");
                        }

                        builder.append(HTMLUtils.escapeItemLevelMetadata(item));
                        nonentity.append(item);

                        if (metadata.size() > 1) {
                            builder.append("</li>");
                        }

                        first = false;
                    }

                    if (metadata.size() > 1) {
                        builder.append("</ul>");
                    }

                    element.put("itemmetadata", builder.toString());
                    element.put("nonentityitemmetadata", nonentity.toString());
                    element.put("super", pdfSuper.toString());
                    // The id comes from the running cell count across all data rows, so each cell
                    // with metadata gets a distinct id.
                    element.put("itemid", "i" + cellCounter);
                }

                if (cell.getMarkingCategory() != null) {
                    element.put("cellmarkingcategory", cell.getMarkingCategory().getText());
                }

                row.add(element);
                cellCounter++;
            }
        }

        // Every cell, filtered or not, must have been consumed by exactly one row position.
        assert cellCounter == cells.size();
    }

    /**
     * Adds the row headers to the table.
     *
     * @param rows
     */
    private void addRows(List<TabulateVariable> rows,
                         boolean                isColumnEmpty,
                         boolean                allowRowSort) {
        // adds labels
        addRowLabels(rows, isColumnEmpty);

        // calculates needed measures
        int[] spans = getDimensionSpans(rows);

        // traverse the variables
       List<Map<String, String>> previousRow = new LinkedList<Map<String, String>>();
       // Builds the stub rows from a tree of every stub category combination. The extra arguments
       // are passed along unchanged.
       traverseVariables(rows, 0, spans, previousRow, allowRowSort);
    }

    /**
     * Adds the stub headers to the table.
     *
     * @param dimensions Stub variables
     */
    private void addRowLabels(List<TabulateVariable> dimensions,
                              boolean isColumnEmpty) {
        // One stublabel entry per stub variable, heading the stub columns.
        List<Map<String, Object>> row = new ArrayList<Map<String, Object>>();

        for (TabulateVariable tabulateVariable : dimensions) {
            Map<String, Object> label = new HashMap<String, Object>();
            label.put("label", HTMLUtils.escapeHtml(tabulateVariable.getLabel()));
            label.put("labelUnEsc", tabulateVariable.getLabel());
            label.put("type", "stublabel");
            label.put("rowspan", "1");
            label.put("colspan", "1");
            label.put("code", tabulateVariable.getCode());
            row.add(label);
        }

        // add a placeholder for sorting the row-stub variable
        if (isColumnEmpty) {
            Map<String, Object> cell;
            // With no header variables, this placeholder is the only column heading over the data,
            // so it carries the column sort links for index 0.
            boolean sorted = this.sortedColumnIndex == 0;

            if (sorted) {
                cell = new HashMap<String, Object>(10);
            }
            else {
                cell = new HashMap<String, Object>(8);
            }

            cell.put("label", "&nbsp;");
            cell.put("labelUnEsc", " ");
            cell.put("type", "empty");
            cell.put("code", "droptoheader");
            cell.put("subcode", "emptystub");
            cell.put("desc",
                 createSortingLink(0, "column", null, "desc", request, table).toString());
            cell.put("asc",
                 createSortingLink(0, "column", null, "asc",  request, table).toString());
            cell.put("none",
                 createSortingLink(0, "column", null, null,   request, table).toString());

            if (sorted) {
                if (this.sortedAscending) {
                    cell.put("sorted_asc", "");
                }
                else {
                    cell.put("sorted_desc", "");
                }
            }

            row.add(cell);
        }

        // This row always exists, even when there are no stub variables, and addCells relies on
        // that when it computes start.
        html.add(row);
    }

    /**
     * Each visible leaf path of the stub tree becomes one row. A node's rowspan is its leaf count,
     * so outer categories span their inner rows.
     */
    private void traverseVariables(List<TabulateVariable> rows,
                                   int level,
                                   int[] spans,
                                   List<Map<String, String>>  previousRow,
                                   boolean allowRowSort) {
        // Convert rows into a tree-map-like representation
        DefaultMutableTreeNode rowTree = new DefaultMutableTreeNode();
        // Builds the full cross product of stub categories. For example, 2 outer and 3 inner
        // categories give 2 nodes, each with 3 children.
        buildTreeRowRepresentation(rowTree, rows, 0);
        // Remove the leaf markers and, when suppression applies, the suppressed rows.
        cleanTreeRowRepresentation(rowTree, WebProperties.getInstance(false).suppressionAuto());

        // traverse the tree
        List<Map<String, Object>> row = new ArrayList<Map<String, Object>>();
        // In preorder, a parent is visited just before its first child, which lets the first child
        // be appended to the parent's row.
        Enumeration<DefaultMutableTreeNode> e = rowTree.preorderEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode currentNode = e.nextElement();
            // Only the unlabelled root has a null user object.
            if (currentNode.getUserObject() == null) {
                continue;
            }
            // Below the top level, the group is the parent's position among its siblings. For
            // example, an inner node under the second outer category gets group 1.
            if (currentNode.getLevel() > 1) {
                // get the variable group
                rowVarGroupCount =
                    currentNode.getParent().getParent().getIndex(currentNode.getParent());
            }
            else {
                rowVarGroupCount = 0;
            }

            // retrieves the category/variable
            boolean isFirstChild =  currentNode.equals(currentNode.getParent().getChildAt(0));
            TabulateCategory category = (TabulateCategory)currentNode.getUserObject();
            TabulateVariable currentVariable = category.getVariable();

            // A new row starts at every top-level node and at every node that is not a first
            // child. A first child keeps filling the row its parent started.
            if (!isFirstChild || currentNode.getLevel() == 1) {
                row = new ArrayList<Map<String,Object>>();
            }

            // calculates the subset and link
            String code = currentVariable.getCode();
            String parameterName = code + "subset";
            // The base drill-down URL keeps the current request parameters except this variable's
            // subset parameter.
            StringBuilder url = new StringBuilder(this.prefix).append("?");
            addParameters(parameterName, url);
            // Builds HTML representation
            Map<String, Object> element = new HashMap<String, Object>(14);
            element.put("label", HTMLUtils.escapeHtml(category.getLabel()));
            element.put("labelUnEsc", category.getLabel());
            element.put("type", "stub");
            // For example, an outer category over 3 inner categories spans 3 rows.
            element.put("rowspan", Integer.toString(currentNode.getLeafCount()));
            element.put("colspan", "1");

            // adds item metadata
            String categoryText = category.getText();

            // Category text becomes a numbered footnote. It is shown as a link when it parses as a
            // URL and the clickable-text property is on, and as escaped text otherwise.
            if (categoryText != null) {
                // Add link to description of each indicator in table.
                if (!items.containsKey(categoryText)) {
                    items.put(categoryText, Integer.toString(this.itemLevelMetadata.size() + 1));
                    this.itemLevelMetadata.add(categoryText);
                }

                if (maybeLinkifyCategoryText(categoryText)) {
                    element.put("linkcategorytext", categoryText);
                } else {
                    element.put("itemmetadata", HTMLUtils.escapeHtml(categoryText));
                }

                element.put("nonentityitemmetadata", categoryText);
                element.put("super", items.get(categoryText));
                element.put("itemid", "i" +
                            currentVariable.getCode() + "_" + category.getCode());
            }

            // Only measure categories that came from another cube, and only when both properties
            // are on, get the originating cube's ID for indicator documentation.
            if (WebProperties.getInstance(false).enableHinging() &&
                WebProperties.getInstance(false).enableIndicatorDocumentation() &&
                isMesureDimensionAndFromSubCube(currentVariable, category)) {
                element.put("indicatorDefinitionID",
                    ((MeasureTabulateCategory)category).
                        getOriginatingCube().getID().toString());
            }

            // add embedded link subset range
            EmbeddedLinkIsCollapseOrExpand(rowTree,
                                           category,
                                           currentVariable.getCategoryLevel(category.getCode()),
                                           element);
            // add unique scroll tag for each cell
            createUniqueScrollTag(element, currentNode, category);

            // add link label...
            addDrillDownLink(category, code, currentVariable, element, url,
                             parameterName);

            // add sorting
            if (currentNode.isLeaf() && allowRowSort) {
                // Only leaves are sortable, and rowOrder counts them in display order starting at
                // 0.
                addRowSorting(element, currentVariable, category);
                // track the order of the sortable rows
                rowOrder++;
            }

            row.add(element);

            // A first child below the top level continues the row of its parent;
            // every other node starts a new row, which is added to the table.
            if (!isFirstChild || currentNode.getLevel() == 1) {
                // Because the row list is shared by reference, cells appended later by first
                // children or by addCells still land in this added row.
                html.add(row);
            }
        }
    }

    /**
     * For non-leaf categories only, builds an anchor from the codes on the path from the root. For
     * example, category B1 under A2 gives tag_A2_B1.
     */
    private void createUniqueScrollTag(Map<String, Object> element,
            DefaultMutableTreeNode currentNode,
            TabulateCategory category) {
        // Only non-leaf categories get a scroll tag
        if (category.isLeaf()) {
            return;
        }

        StringBuffer tag = new StringBuffer();
        DefaultMutableTreeNode parent = currentNode;

        // The root has no user object and adds nothing, which ends the path.
        while (parent != null) {
            TabulateCategory cat = (TabulateCategory)parent.getUserObject();
            if (cat != null) {
                tag.insert(0, cat.getCode());
                tag.insert(0, "_");
            }

            parent = (DefaultMutableTreeNode)parent.getParent();
        }

        // The fixed prefix keeps the anchor from starting with a category code.
        tag.insert(0, "tag");

        element.put("scrolltag", tag.toString());
    }

    /**
     * Groups the category under the existing key whose variable code matches, or starts a new list
     * keyed by the category's own variable.
     */
    private void insertVariableCategoryMap(Map<TabulateVariable, List<TabulateCategory>> cats, TabulateCategory currentCategory) {
        for (TabulateVariable variable : cats.keySet()) {
            if (variable.getCode().equals(currentCategory.getVariable().getCode())) {
                cats.get(variable).add(currentCategory);
                return;
            }
        }

        List<TabulateCategory> categories = new ArrayList<TabulateCategory>();
        categories.add(currentCategory);
        cats.put(currentCategory.getVariable(), categories);
    }

    /**
     * Joins the per-variable ranges with commas in the map's iteration order.
     */
    private String getRangeStringFromMap(Map<TabulateVariable, List<TabulateCategory>> cats) {
        StringBuffer res = new StringBuffer();
        for (TabulateVariable variable : cats.keySet()) {
            if (res.length() > 0) {
                res.append(",");
            }

            res.append(SubsetRangeCalculator.calculateRangeForGivenCategorySet(variable, cats.get(variable)));
        }
        return res.toString();
    }

    /**
     * Picks the tooltip key for the link's current state: expanded categories get the close text,
     * and collapsed categories get the expand text.
     */
    private void addCollapseOrExpandLinkToolTips(boolean isExpand, Map<String, Object> element) {
        if (isExpand) {
            String msgid = "link_expand_close";
            String text = WebviewTranslation.getTranslation().getString(msgid);
            // A lookup that returns the key unchanged is treated as untranslated, and the tooltip
            // is left unset.
            if (!msgid.equals(text)) {
                element.put("CollapseOrExpandLinkToolTips", text);
            }
        } else {
            String msgid = "link_collapse_expand";
            String text = WebviewTranslation.getTranslation().getString(msgid);
            if (!msgid.equals(text)) {
                element.put("CollapseOrExpandLinkToolTips", text);
            }
        }
    }

    /**
     * Builds the subset range for a non-leaf stub category's collapse or expand link. If any child
     * is shown, the range keeps every category of the same variable except the current category's
     * descendants, which collapses it. If no child is shown, the range derived from the current
     * category is also appended, which expands it.
     */
    private void EmbeddedLinkIsCollapseOrExpand(DefaultMutableTreeNode rowTree,
                                                TabulateCategory currentCategory,
                                                int curlevel, Map<String, Object> element) {
        if (currentCategory.isLeaf()) {
            return;
        }

        StringBuilder res = new StringBuilder();
        boolean isParentAndChildRelation = false;
        Map<TabulateVariable, List<TabulateCategory>> cats = new HashMap<TabulateVariable, List<TabulateCategory>>();

        // The whole tree is scanned, so with several stub variables, repeated inner categories are
        // visited once per branch.
        Enumeration<DefaultMutableTreeNode> e  = rowTree.preorderEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode node = e.nextElement();
            TabulateCategory nextcategory = (TabulateCategory) node.getUserObject();

            // Only categories of the current category's variable take part, and the root has no
            // category.
            if (nextcategory == null ||
                    !nextcategory.getVariable().getCode().equals(currentCategory.getVariable().getCode())) {
                continue;
            }

            TabulateCategory next = nextcategory.getParentCategory();

            // A direct child is on screen, so the category counts as expanded, and the child is
            // left out of the range.
            if (currentCategory.equals(next)) {
                isParentAndChildRelation = true;
                continue;
            }

            boolean skip = false;
            String currentCode = currentCategory.getCode();
            // Deeper descendants are also left out. The current category itself is kept, because
            // its ancestor chain never includes itself.
            while (next != null) {
                if (currentCode.equals(next.getCode())) {
                    skip = true;
                    break;
                }
                next = next.getParentCategory();
            }

            if (!skip) {
                insertVariableCategoryMap(cats, nextcategory);
            }
        }

        if (res.length() > 0) {
            res.append(",");
        }

        // Kept categories are grouped by variable and turned into range strings by
        // SubsetRangeCalculator.
        res.append(getRangeStringFromMap(cats));

        // With no child shown, the range SubsetRangeCalculator derives from the current category
        // is added, so following the link reveals its children.
        if (!isParentAndChildRelation) {
            res.append(",").append(SubsetRangeCalculator.calculateRangeFromParentCategory(currentCategory.getVariable(), currentCategory));
            addCollapseOrExpandLinkToolTips(false, element);
        } else {
            addCollapseOrExpandLinkToolTips(true, element);
        }

        element.put("embeddedlinksubsetrange", res.toString());
    }

    /**
     * True only when the clickable-text property is on and the text parses as a java.net.URL.
     */
    private boolean maybeLinkifyCategoryText(String categoryText) {
        boolean linkify = false;
        String categoryTextAsLink = getCategoryTextAsLink(categoryText);

        if (WebProperties.getInstance(false).enableClickableCategoryText()
                && categoryTextAsLink != null) {
            linkify = true;
        }
        return linkify;
    }

    /**
     * Returns null for text that is not a well-formed URL, since MalformedURLException is
     * swallowed.
     */
    private String getCategoryTextAsLink (String categoryText) {
        String categoryTextAsString = null;

        try {
            URL categoryTextAsLink = new URL(categoryText);
            categoryTextAsString = categoryTextAsLink.toString();
        } catch (MalformedURLException e) {}
        return categoryTextAsString;
    }

    /**
     * True only for a measure-dimension variable whose category reports an originating cube. The
     * category cast relies on the variable type.
     */
    private boolean isMesureDimensionAndFromSubCube(
            TabulateVariable currentVariable, TabulateCategory category) {
        boolean found = false;
        if (currentVariable instanceof MeasureDimensionVariable) {
            if (((MeasureTabulateCategory)category).hasOriginatingCube()) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Recursively adds every category of the variable at this level under the given node, and a
     * Boolean leaf marker at the deepest level. The markers appear in row order, which the cleanup
     * uses to match rows to suppression indexes.
     */
    private void buildTreeRowRepresentation(DefaultMutableTreeNode rowTree, List<TabulateVariable> rows, int level) {
        if (rows.isEmpty()) {
            return;
        }

        TabulateVariable var = rows.get(level);
        for (Category cat : var.getCategories()) {
            DefaultMutableTreeNode newCat = new DefaultMutableTreeNode(cat);

            // Only the last stub variable gets markers, so each marker is one full row
            // combination.
            if (level >= rows.size() - 1) {
                // If we are at the bottom, we added a leaf.
                DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(Boolean.TRUE);
                leaf.setAllowsChildren(false);
                newCat.add(leaf);
            } else {
                // Recurse onto the lower levels.
                buildTreeRowRepresentation(newCat, rows, level + 1);
            }

            // Add the category to the current category.
            rowTree.add(newCat);
        }
    }

    /**
     * Removes every Boolean marker so that the deepest categories become leaves. When suppression
     * applies, it also prunes the category of each suppressed row and any ancestor left without
     * children.
     */
    private void cleanTreeRowRepresentation(DefaultMutableTreeNode rowTree, boolean suppress) {
        int rowCounter = 0;
        Enumeration<DefaultMutableTreeNode> enumeration = rowTree.breadthFirstEnumeration();

        // When table is suppressed some rows may be parents of zero children (all children
        // suppressed themselves.
        while (enumeration.hasMoreElements()) {
            DefaultMutableTreeNode currentNode = enumeration.nextElement();
            // Only marker nodes are handled, and category nodes are left as they are.
            if (!currentNode.isLeaf() || !(currentNode.getUserObject() instanceof Boolean)) {
                continue;
            }

            DefaultMutableTreeNode parent = (DefaultMutableTreeNode)currentNode.getParent();

            // Each deepest category holds exactly one marker, so after this removal the parent has
            // no children.
            parent.remove(currentNode);

            if (suppress) {
                // rowCounter follows the breadth-first order of the markers, which matches the
                // order of the data rows.
                if (isRowSuppressed(rowCounter)) {
                    // Remove all parents we do not have children any more.
                    while (parent.getChildCount() < 1) {
                        // Pruning climbs until it reaches a node that still has children or the
                        // root, which has no parent.
                        DefaultMutableTreeNode grandParent = (DefaultMutableTreeNode)parent.getParent();
                        if (grandParent == null) {
                            break;
                        }

                        grandParent.remove(parent);
                        parent = grandParent;
                    }
                }
                // The counter advances for kept and suppressed rows alike, because suppression
                // indexes refer to the full grid.
                rowCounter++;
            }
        }
    }

    /**
     * Adds the row sort links and a subcode made of the variable code, the category code and the
     * current group, and marks the row that matches sortedRowIndex.
     */
    private void addRowSorting(Map<String, Object> element, TabulateVariable current,
            TabulateCategory category) {
        String code = category.getCode();

        // The group count distinguishes the same category repeated under different outer
        // categories.
        element.put("subcode", current.getCode() + code + this.rowVarGroupCount);
        element.put("desc",
                 createSortingLink(this.rowVarGroupCount, "row", code, "desc",
                                   request, table).toString());
        element.put("asc",
                 createSortingLink(this.rowVarGroupCount, "row", code, "asc",
                                   request, table).toString());
        element.put("none",
                 createSortingLink(this.rowVarGroupCount, "row", code, null,
                                   request, table).toString());

        // rowOrder has not yet been incremented for this leaf, so the first sortable row compares
        // as 0.
        if (this.rowOrder == this.sortedRowIndex) {
            if (this.sortedAscending) {
                element.put("sorted_asc", "");
            }
            else {
                element.put("sorted_desc", "");
            }
        }
    }

    /**
     * Column version of the collapse or expand logic. It scans only the given variable's
     * categories, since header rows have no tree.
     */
    private void ColumnEmbeddedLinkIsCollapseOrExpand(Category[] categories,
                                                      Category currentCategory,
                                                      Map<String, Object> element) {
        if (currentCategory.isLeaf()) {
            return;
        }

        StringBuilder res = new StringBuilder();
        boolean isParentAndChildRelation = false;
        Map<TabulateVariable, List<TabulateCategory>> cats = new HashMap<TabulateVariable, List<TabulateCategory>>();

        // Categories whose parent is the current category mark it as expanded. Any other
        // descendants are skipped, and all remaining categories go into the range.
        for (Category category : categories) {
            TabulateCategory nextcategory = (TabulateCategory) category;

            TabulateCategory next = nextcategory.getParentCategory();

            if (currentCategory.equals(next)) {
                isParentAndChildRelation = true;
                continue;
            }

            boolean skip = false;
            String currentCode = currentCategory.getCode();
            while (next != null) {
                if (currentCode.equals(next.getCode())) {
                    skip = true;
                    break;
                }
                next = next.getParentCategory();
            }

            if (!skip) {
                insertVariableCategoryMap(cats, nextcategory);
            }
        }

        if (res.length() > 0) {
            res.append(",");
        }

        res.append(getRangeStringFromMap(cats));

        // Casts the current category to TabulateCategory to reach its variable and compute the
        // range that expands it.
        if (!isParentAndChildRelation) {
            res.append(",").append(SubsetRangeCalculator.calculateRangeFromParentCategory(((TabulateCategory)currentCategory).getVariable(), (TabulateCategory)currentCategory));
            addCollapseOrExpandLinkToolTips(false, element);
        } else {
            addCollapseOrExpandLinkToolTips(true, element);
        }

        element.put("embeddedlinksubsetrange", res.toString());
    }

    /*
     * Things that are done for a column dimension (from outermost to
     * innermost): 1). a row is created 2). there is an outer row-label for
     * each category of the dimension 3). the categories of the inner
     * dimensions are repeated (one set for each category of the outer ones)
     *
     * Spans are adjusted to account for suppressed columns.
     */
    private void addColumns(List<TabulateVariable> headers,
            List<TabulateVariable> rows, boolean allowColumnSort) {
        // With no header variables there are no header rows, and addRowLabels supplies the
        // placeholder instead.
        if (headers.isEmpty()) {
            return;
        }

        // For example, header variables with 3 and 2 categories give spans [2,1] and repeats
        // [1,3]: the outer row has 3 cells of colspan 2, and the inner row has 6 cells of colspan
        // 1.
        int[] spans = getDimensionSpans(headers);
        int[] repeated = getRepeatedHeaders(headers);

        // Index into spans and repeated for the current header variable.
        int counter = 0;
        // track number of last column categories for sort
        int catCountLast = 0;

        for (TabulateVariable tabulateVariable : headers) {
            List<Map<String, Object>> row =
                new LinkedList<Map<String, Object>>();

            // get the subset parts....
            String code = tabulateVariable.getCode();
            String parameterName       = code + "subset";
            StringBuilder url = new StringBuilder(this.prefix).append("?");
            addParameters(parameterName, url);

            // add first the current divider label
            row.add(addHeaderVariable(tabulateVariable, rows.size()));

            boolean incremented = false;
            Category[] categories = tabulateVariable.getCategories();
            // track the column order
            int columnOrder = -1;
            // Offset in leaf columns of the current header cell, advanced even for fully
            // suppressed cells so later offsets stay correct.
            int columnOffset = 0;

            // Inner header variables repeat their categories once for each combination of outer
            // categories.
            for (int i = 0; i < repeated[counter]; i++) {
                incremented = false;

                // add the category
                for (Category category : categories) {
                    // Suppressed columns shrink the span. For example, offset 2 and span 2 with
                    // column 3 suppressed give colspan 1.
                    int adjustedSpan = adjustSpan(columnOffset, spans[counter]);
                    columnOffset += spans[counter];

                    // A header whose every column is suppressed is dropped entirely.
                    if (adjustedSpan == 0) {
                        continue;
                    }

                    String spanned = Integer.toString(adjustedSpan);
                    Map<String, Object> element = new HashMap<String, Object>(13);
                    element.put("label", HTMLUtils.escapeHtml(category.getLabel()));
                    element.put("labelUnEsc", category.getLabel());
                    element.put("colspan", spanned);

                    // The last header row spans 2 rows when there are stubs, so it also covers the
                    // stub-label row added next.
                    boolean last = counter == headers.size() - 1;
                    int span = rows.size();
                    String header = "header";

                    // Only the last header row can be sorted, and it is tagged headerlast.
                    if (last) {
                        if (span == 0) {
                            span = 1;
                        }
                        else {
                            span = 2;
                        }
                        header = "headerlast";
                    }
                    else {
                        span = 1;
                    }

                    element.put("rowspan", span);
                    element.put("type", header);

                    // adds item metadata
                    String categoryText = ((TabulateCategory) category).getText();

                    if (categoryText != null) {
                        // Add link to description of each item in table.
                        if (!items.containsKey(categoryText)) {
                            items.put(categoryText, Integer.toString(this.itemLevelMetadata.size() + 1));
                            this.itemLevelMetadata.add(categoryText);
                        }

                        element.put("itemmetadata", HTMLUtils.escapeHtml(categoryText));
                        element.put("super", items.get(categoryText));
                        element.put("nonentityitemmetadata", categoryText);
                        StringBuilder itemBuilder = new StringBuilder(105);
                        itemBuilder.append(tabulateVariable.getCode());
                        itemBuilder.append('_');
                        itemBuilder.append(category.getCode());
                        element.put("itemid", itemBuilder.toString());
                    }

                    ColumnEmbeddedLinkIsCollapseOrExpand(categories, category, element);
                    // adds links
                    addDrillDownLink(category, code, tabulateVariable, element,
                                     url, parameterName);

                    // Sorting is only allowed on the last header
                    if (allowColumnSort &&
                        element.get("type").equals("headerlast")) {
                        // columnOrder rises once per repetition, so every category in one
                        // repetition shares a group number. For example, 2 categories repeated 3
                        // times give 0,0,1,1,2,2.
                        if (!incremented) {
                            columnOrder++;
                            incremented = true;
                        }

                        // subcode is the category code
                        element.put("subcode",
                                    tabulateVariable.getCode() +
                                    category.getCode() + columnOrder);
                        // add the sort links
                        element.put("desc",
                                 createSortingLink(columnOrder, "column",
                                                   category.getCode(), "desc",
                                                   Parameters.get().getRequest(),
                                                   this.table).toString());
                        element.put("asc",
                                 createSortingLink(columnOrder, "column",
                                                   category.getCode(), "asc",
                                                   Parameters.get().getRequest(),
                                                   this.table).toString());
                        element.put("none",
                                 createSortingLink(columnOrder, "column",
                                                   category.getCode(), null,
                                                   Parameters.get().getRequest(),
                                                   this.table).toString());

                        // catCountLast counts the visible last-row cells across repetitions, for
                        // example 0 to 5 for the case above. It identifies the sorted column.
                        if (catCountLast == this.sortedColumnIndex) {
                            // stylistic field, indeed prefix sorting class
                            // on different icons
                            if (this.sortedAscending) {
                                element.put("sorted_asc", "");
                            }
                            else {
                                element.put("sorted_desc", "");
                            }
                        }
                    }

                    row.add(element);

                    // Counted only for cells that were actually added, skipping suppressed ones.
                    if (last) {
                        // Increment the count for which categories are tracked for sort
                        catCountLast++;
                    }
                }
            }

            html.add(row);
            counter++;
        }
    }

    /**
     * Appends the cached query string of the current pairs with this subset parameter removed, so
     * the caller can append its own value.
     */
    private void addParameters(String parameterName, StringBuilder url) {
        // Computed once per variable code, since it depends only on the request pairs and the
        // parameter name.
        if (!this.storedParameters.containsKey(parameterName)) {
            Map<String, Object> remove = new HashMap<String, Object>();
            remove.put(parameterName, "");
            this.storedParameters.put(parameterName,
                                      URLUtils.getStringOfMap(pairs, remove,
                                          new HashMap<String, Object>(), true, true));
        }

        url.append(this.storedParameters.get(parameterName));
    }

    /**
     * Adjust a span to account for suppressed columns.
     *
     * @param offset The offset, from where to start accounting for suppressed
     *               columns.
     * @param span The span.
     * @return The span minus the suppressed columns within it.
     */
    private int adjustSpan(int offset, int span) {
        // Returns the span unchanged unless suppression applies. For example, span 4 with one
        // suppressed column inside it gives 3.
        int adjustedSpan = span;

        for (int i = offset; i < (offset + span); i++) {
            if (isColumnSuppressed(i) && WebProperties.getInstance(false).suppressionAuto()) {
                adjustedSpan--;
            }
        }

        return adjustedSpan;
    }

    /**
     * Adds a link to drill-down.
     *
     * @param category The category.
     * @param code The variable code.
     * @param tabulateVariable
     * @param element The current element
     * @param url
     * @param parameterName
     */
    private void addDrillDownLink(Category category, String code,
            TabulateVariable tabulateVariable, Map<String, Object> element,
            StringBuilder url, String parameterName) {
        // Leaf categories get no drill-down link.
        if (!category.isLeaf()) {
            boolean tooLarge =
                ServletUtils.isTooLarge(this.table, tabulateVariable,
                                        category.getChildCount());
            // The cache key joins the variable code and the category code with a fixed separator.
            StringBuilder keyBuilder = new StringBuilder(code);
            keyBuilder.append("\u00c2\u00a4");
            keyBuilder.append(category.getCode());
            String key = keyBuilder.toString();

            // first get the subset
            String subset;
            // The first subset built for a key is reused for every later occurrence.
            if (subsets.containsKey(key)) {
                subset = subsets.get(key);
            }
            else {
                StringBuilder rangeBuilder = new StringBuilder();

                // Prefers the collapse or expand range set earlier for this element, so that
                // method must run before this one. Otherwise it uses the category code followed by
                // its parent-derived range.
                if (element.containsKey("embeddedlinksubsetrange")) {
                    rangeBuilder.append(element.get("embeddedlinksubsetrange"));
                } else {
                    rangeBuilder.append(category.getCode());
                    rangeBuilder.append(',');
                    rangeBuilder
                                .append(SubsetRangeCalculator.
                                    calculateRangeFromParentCategory(tabulateVariable,
                                                                     (TabulateCategory) category));
                }

                // The subset is encoded before use in the link and in the cache.
                subset = HTMLUtils.encode(rangeBuilder.toString());
                subsets.put(key, subset);
            }

            // create the links
            StringBuilder valueBuilder = new StringBuilder(url);
            // The ampersand is written as an HTML entity because the link is placed into HTML.
            valueBuilder.append("&amp;").append(parameterName).append("=")
            .append(subset);


            // Only collapse or expand links jump back to the category via its scroll tag. Column
            // headers never have one.
            if (element.containsKey("embeddedlinksubsetrange")) {
                String scrolltag = (String)element.get("scrolltag");
                if (scrolltag != null) {
                    //only for embedded link
                    valueBuilder.append("#" + scrolltag);
                }
            }

            element.put("link", valueBuilder.toString());

            element.put("subset", subset);
            // Flags whether ServletUtils judges that expanding this many children makes the table
            // too large.
            element.put("tooLarge", Boolean.toString(tooLarge));
        }
    }

    /**
     * The variable label spans all stub columns, or 1 when there are no stubs, so it sits over the
     * stub-label area.
     */
    private Map<String, Object> addHeaderVariable(TabulateVariable tabulateVariable,
            int rowCount) {
        Map<String, Object> label = new HashMap<String, Object>(6);
        label.put("label", HTMLUtils.escapeHtml(tabulateVariable.getLabel()));
        label.put("labelUnEsc", tabulateVariable.getLabel());
        label.put("type", "headlabel");
        if (rowCount < 1) {
            label.put("colspan", "1");
        } else {
            label.put("colspan", Integer.toString(rowCount));
        }
        label.put("rowspan", "1");
        label.put("code", tabulateVariable.getCode());
        return label;
    }

    /**
     * Internal method that returns how many times each layer of headers
     * with the same dimensions have been repeated. For example, if there are 2
     * header layers and the layers have 3 and 2 categories, respectively, we
     * will have [1, 3] returned. This is to easily accomodate human-friendly
     * labels representations which should be repeated.
     *
     * @param headers The headers.
     * @return An array.
     */
    private int[] getRepeatedHeaders(List<TabulateVariable> headers) {
        // For example, layers with 3, 2 and 4 categories give [1,3,6].
        int[] repeated = new int[headers.size()];

        for (int i = 0; i < headers.size(); i++) {
            if (i == 0) {
                repeated[i] = 1;
            }
            else {
                // Each layer repeats once for every combination of the categories of the layers
                // before it.
                repeated[i] = repeated[i - 1] *
                headers.get(i - 1).getCategories().length;
            }
        }

        return repeated;
    }

    /**
     * Calculates the spans for a list of header-variables.
     *
     * @param variables The variables.
     * @return An array of integers, where each index corrosponds to the
     *         variable at the index of the given list. Each element is an
     *         integer indicating the span of the variable.
     */
    private int[] getDimensionSpans(List<TabulateVariable> variables) {
        // For example, layers with 3, 2 and 4 categories give [8,4,1]: each span is the product of
        // the category counts of the inner layers.
        int[] spans = new int[variables.size()];
        int span = 1;

        // Walks from the innermost layer outward, so each span is fixed before the running product
        // grows.
        for (int i = spans.length - 1; i >= 0; i--) {
            spans[i] = span;
            span *= variables.get(i).getCategories().length;
        }

        return spans;
    }

    /**
     * Calculates the cell width that needs to be added to each row.
     *
     * @param headers The column variables.
     * @return The product of the category counts of the column variables.
     */
    private int getCellWidth(List<TabulateVariable> headers) {
        // An empty list gives 1, so a table without header variables still places one cell per
        // row. For example, 3, 2 and 4 categories give 24.
        int size = 1;

        for (TabulateVariable tabulateVariable : headers) {
            size *= tabulateVariable.getCategories().length;
        }

        return size;
    }

    /**
     * This metod overrides the parent method. TableInfo is used by Reports to
     * provide general information to Doc. The same method may be overridden in
     * each TableParser implementation.
     *
     */
    @Override
    public TableInfo getTableInfo() {
        // A new info object is built on each call from the matrix and the current request.
        return new TabulateTableInfo(this.table, Parameters.get().getRequest());
    }

    /**
     * Gets the parsed value; the table.
     *
     * @return the cached table.
     */
    @Override
    public List<List<Map<String, Object>>> getTable() {
        // Returns the live list built in the constructor, not a copy.
        return this.html;
    }

    /**
     * Uses the given table cell to get the decimal formatter.
     */
    private DecimalFormat getDecimalFormat(TabulateCell cell) {
        // For example, 2 decimals build #,##0.00, while 0 or fewer leave #,##0. The result is
        // cached per count.
        int number = cell.getNumDecimals();
        DecimalFormat decimalFormat;
        if (decimals.containsKey(number)) {
            decimalFormat = decimals.get(number);
        }
        else {
            // The decimal point is added only before the first fractional digit.
            StringBuilder builder = new StringBuilder("#,##0");

            for (int i = 0; i < number; i++) {
                if (i == 0) {
                    builder.append('.');
                }

                builder.append('0');
            }

            decimalFormat = getDecimalFormatByPattern(builder.toString());
            decimals.put(number, decimalFormat);
        }

        return decimalFormat;
    }

    /**
     * Index getBoundary2 minus 1 is the last variable before the layers, which is the innermost
     * header variable when headers exist.
     */
    @Override
    protected TabulateVariable getLastColumnVariable() {
        return table.getVariable(table.getBoundary2() - 1);
    }

    /**
     * Index getBoundary minus 1 is the innermost stub variable.
     */
    @Override
    protected TabulateVariable getLastRowVariable() {
        return table.getVariable(table.getBoundary() - 1);
    }

    /**
     * Reports false when no matrix is set, and otherwise delegates to the matrix, using full-grid
     * row indexes.
     */
    @Override
    protected boolean isRowSuppressed(int rowIndex) {
        boolean suppressed = false;

        if (table != null) {
            suppressed = table.isRowSuppressed(rowIndex);
        }

        return suppressed;
    }

    /**
     * Same as the row check, using full-grid column indexes.
     */
    @Override
    protected boolean isColumnSuppressed(int colIndex) {
        boolean suppressed = false;

        if (table != null) {
            suppressed = table.isColumnSuppressed(colIndex);
        }

        return suppressed;
    }

    /**
     * Number of stub variables, which is getBoundary, or 0 without a matrix.
     */
    protected int countHowManyStubVariables() {
        int stubVariables = 0;

        if (table != null) {
            stubVariables = table.getBoundary();
        }

        return stubVariables;
    }

    /**
     * Number of header variables, which is getBoundary2 minus getBoundary, or 0 without a matrix.
     */
    protected int countHowManyHeaderVariables() {
        int headerVariables = 0;

        if (table != null) {
            headerVariables = table.getBoundary2() - table.getBoundary();
        }

        return headerVariables;
    }

    /**
     * Obtain the item level metadata coming from the data set.
     *
     * @return The list of item level metadata, empty if there is none.
     */
    @Override
    public List<String> getItemLevelMetadata() {
        // The returned list's order gives the footnote numbers, one-based, used in the super
        // entries.
        return itemLevelMetadata;
    }
}
