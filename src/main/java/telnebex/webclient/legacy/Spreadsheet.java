package telnebex.webclient.legacy;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Cell;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableCellFeatures;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import telnebex.api.faster.Cube;
import telnebex.api.faster.Study;
import telnebex.api.faster.Study4;
import telnebex.client.app.explorer.data.ContentType;
import telnebex.client.app.explorer.data.CorrData;
import telnebex.client.app.explorer.data.FrequencyPolygonData;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TelnebexData;
import telnebex.client.app.explorer.data.Predictor;
import telnebex.client.app.explorer.data.RegressionData;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.client.app.explorer.data.Variable;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.cube.CorrelationTableParser;
import telnebex.webclient.cube.CubeTableParser;
import telnebex.webclient.cube.HtmlTableParser;
import telnebex.webclient.cube.RegressionTableParser;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.exception.analysis.StopExecutionException;
import telnebex.webclient.pdf.PDFTableGenerator;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.cube.area.TableManager;
import telnebex.webclient.velocity.menu.Menu;
import telnebex.webclient.velocity.servlet.Parameters;
import telnebex.webclient.velocity.subset.CaseSubsetView;
import telnebex.webclient.velocity.weight.WeightView;

import org.apache.log4j.Logger;

/**
 * Generates a spreadsheet (xls format) from tabulation or analysis data.
 */
public class Spreadsheet {
    /**
     * Shared logger; makeTable and the cell helpers report failures here and continue instead of
     * aborting the download.
     */
    private static final Logger LOG = Logger.getLogger(PDFTableGenerator.class);

    /**
     * Outputs an xls file
     *
     * @param response
     * @param request
     * @param data
     * @param title
     * @throws telnebex.webclient.exception.WebException
     *          in case of trouble
     */
    public void generateSpreadsheet(HttpServletRequest request,
                                    HttpServletResponse response,
                                    TelnebexData data, String title)
            throws WebException {

        // getTable runs outside the try, so exceptions thrown by the table parsers reach the
        // caller without being wrapped in WebException.
        List table = getTable(request, data);
        try {
            // makeTable catches IOException and WriteException itself and only logs them. What
            // arrives here is any other exception it throws, such as a failed cast, and it is
            // rewrapped as a WebException that keeps only the message.
            makeTable(response, table, title, data, request);
        } catch (Exception e) {
            LOG.error(e.getMessage());
            throw new WebException(e.getMessage());
        }

        // This method never returns normally. Once the workbook has been written, it always ends
        // by throwing StopExecutionException.
        throw new StopExecutionException("stop");
    }

    /**
     * Get the table represented by the current set of data
     *
     * @param request The servlet request object
     * @param data    The tabulation or analysis data model object
     * @return table a structured array of data entries
     */
    private List<List<Map<String, Object>>> getTable(HttpServletRequest request, TelnebexData data) {
        // The mode comes from the per-request Parameters. The value "area" selects the
        // TableManager layout both here and in makeTable.
        String mode = Parameters.get().getMode();

        List<List<Map<String, Object>>> list = new ArrayList<List<Map<String, Object>>>(0);
        // Precondition: in area mode the data must be TabulateData, otherwise this cast throws
        // ClassCastException.
        if (mode != null && mode.equals("area")) {
            TableManager manager = new TableManager(((TabulateData) data).getTable(), WebviewTranslation.getTranslation(), request);
            list = manager.getTable();
        }

        // The mode check keeps this branch from replacing the table that area mode has just built.
        if (data instanceof TabulateData && !"area".equals(mode)) {
            TabulateData tabulate = (TabulateData) data;
            // The selected measure's std-dev flag decides the parser here, matching makeTable.
            if (tabulate.usesMeasures() &&
                    !((MeasureVariable) tabulate.getTable().getMeasureList().get(tabulate.getTable().getSelectedMeasure())).getHasStdDev()
                    ) {
                // Measure tables whose selected measure has no standard deviation use
                // CubeTableParser. Every other tabulation, including tables without measures, goes
                // through HtmlTableParser below.
                CubeTableParser parser = new CubeTableParser(((TabulateData) data).getTable());
                list = parser.getTable();
            } else {
                HtmlTableParser parser = new HtmlTableParser((TabulateData) data, false, false, false, false, false, request, null, true);
                list = parser.getTable();
            }
        }
        else if (data instanceof RegressionData) {
            RegressionTableParser parser = new RegressionTableParser((RegressionData) data, request);
            // The top and bottom regression tables are stacked with three empty rows between them.
            // makeTable writes model row i at sheet row i + rowpadder, so each empty list becomes
            // a blank sheet row. For example, a 4-row top table fills indexes 0 to 3, indexes 4 to
            // 6 are blank, and the bottom table starts at index 7.
            list.addAll(parser.getTopTable());
            list.add(new ArrayList(0));
            list.add(new ArrayList(0));
            list.add(new ArrayList(0));
            list.addAll(parser.getBottomTable());
        } else if (data instanceof CorrData) {
            CorrelationTableParser parser = new CorrelationTableParser((CorrData) data, request);
            list = parser.getTable();
        }
        return list;
    }


    /**
     * Generate the spreadsheet
     *
     * @param response     The servlet response object
     * @param list         The model table rows
     * @param title        The page title
     * @param telnebexData  The tabulation or analysis data model object
     * @param request      The servlet request object
     */
    public void makeTable(HttpServletResponse response, List list, 
                          String title, TelnebexData telnebexData, HttpServletRequest request) {
        ServletOutputStream sos = null;
        try {
            // The servlet output stream is taken first because the workbook created below writes
            // directly into it.
            sos = response.getOutputStream();
            ResourceBundle i18n = WebviewTranslation.getTranslation();
            // This locale is passed to HTMLUtils.getNumberFormat when cell text is parsed back
            // into numbers further down.
            Locale currenLocale = i18n.getLocale();

            telnebex.webclient.velocity.menu.Menu menu = new telnebex.webclient.velocity.menu.Menu(request);
            Study study = Parameters.get().getStudy();
            // The study is cast to Study4 through Object. A study of any other class makes this
            // throw ClassCastException, which generateSpreadsheet wraps as a WebException.
            String subHeader = ((Study4) (Object) study).getStdySubTitl();
            String spreadSheetFilename = URLUtils.getSafeFilename(study);
            // Headers are set before anything is written to the stream, because a servlet response
            // cannot change its headers once output has been committed.
            setResponseHeadersAndContentType(response, spreadSheetFilename);

            // The workbook is held in memory until w.write() is called near the end. All content
            // goes into this one sheet.
            WritableWorkbook w = Workbook.createWorkbook(sos);
            WritableSheet s = w.createSheet("Sheet 0", 0);
            String mode = Parameters.get().getMode();
            // row padder shares the current row between several loops
            int rowpadder = 0;


            // In area mode the given title is the only heading. Otherwise the menu's top title is
            // used, and if there is none, each cube adds one bold row with its study label. For
            // example, two labelled cubes fill rows 0 and 1.
            if ("area".equals(mode)) {
                addHeaderCell(0, rowpadder, title, s);
                rowpadder++;

            } else {
                String topTitle = menu.getTopTitle();
                if (topTitle != null) {
                    addHeaderCell(0, rowpadder, topTitle, s);
                    rowpadder++;
                } else {
                    List<Cube> cubes = Parameters.get().getCubes();
                    if (cubes != null && cubes.size() > 0) {

                        for (Cube cube : cubes) {

                            String cubeLabel = cube.getStudy().getLabel();

                            if (cubeLabel != null) {
                                addHeaderCell(0, rowpadder, cubeLabel, s);
                                rowpadder++;
                            }

                        }
                    }
                }
            }
            // The study subtitle gets its own row only when it is non-null and non-empty.
            if (subHeader != null && !"".equals(subHeader)) {
                addLabelCell(0, rowpadder, subHeader, s);
                rowpadder++;
            }

            // FrequencyPolygonData also passes this test, but the inner instanceof check means
            // only TabulateData adds rows inside this block.
            if (("area".equals(mode) == false && telnebexData instanceof TabulateData)
                    || telnebexData instanceof FrequencyPolygonData) {


                if (telnebexData instanceof TabulateData) {
                    // One row is reserved at rowToSet for the content description, and the row
                    // after it is left blank. rowpadder advances by two even when no description
                    // is written. For example, with rowpadder at 2 the description goes to row 2,
                    // row 3 stays empty, and the next output starts at row 4.
                    int rowToSet = rowpadder; //offset var so leave rowpadder
                    rowpadder++;
                    rowpadder++;
                    Matrix table = ((TabulateData) telnebexData).getTable();

                    if (((TabulateData) telnebexData).usesMeasures()) {

                        try {
                            // The measure line is written only when the selected measure has a
                            // standard deviation. Otherwise the reserved row stays empty.
                            MeasureVariable measureVar = (MeasureVariable) table.getMeasureList().get(table.getSelectedMeasure());

                            if (measureVar.getHasStdDev()) {

                                StringBuffer buffer = new StringBuffer();
                                buffer.append(i18n.getString("meas"));
                                buffer.append(": ");
                                buffer.append(measureVar.getLabel());
                                // The name of the selected measure field is appended only when the
                                // boundary is non-zero and differs from the second boundary.
                                if (table.getBoundary() != 0 && table.getBoundary() != table.getBoundary2()) {
                                    addSelecteMeasureField(table, i18n, buffer);
                                }
                                addLabelCell(0, rowToSet, buffer.toString(), s);
                            }
                        } catch (Exception e) {
                            // A failure while describing the measure is only logged. The sheet is
                            // still produced, just without this line.
                            LOG.error(e.getStackTrace());
                        }
                    } else {
                        try {
                            // Each content type maps to its own translation key. A type not listed
                            // here leaves the reserved row blank.
                            if (table.getContentType() == ContentType.INDEP) {
                                addLabelCell(0, rowToSet, i18n.getString("tab.col"), s);
                            } else if (table.getContentType() == ContentType.DEP) {
                                addLabelCell(0, rowToSet, i18n.getString("tab.row"), s);
                            } else if (table.getContentType() == ContentType.RAW) {
                                addLabelCell(0, rowToSet, i18n.getString("tab.raw"), s);
                            } else if (table.getContentType() == ContentType.TOTAL) {
                                addLabelCell(0, rowToSet, i18n.getString("tab.rowcol"), s);
                            } else if (table.getContentType() == ContentType.SEofPCT) {
                                addLabelCell(0, rowToSet, i18n.getString("tab.pctSe"), s);
                            }
                        } catch (Exception e) {
                            LOG.error(e.getStackTrace());
                        }
                    }

                    List<TabulateVariable> layers = new ArrayList<TabulateVariable>();

                    // Variables at positions from getBoundary2() to the end of getOrderOfVars()
                    // count as layers. For example, with 4 variables and a second boundary of 2,
                    // the variables at positions 2 and 3 are listed.
                    for (int i = 0; i < table.getOrderOfVars().length; i++) {

                        if (i >= table.getBoundary2()) {

                            layers.add(table.getVariable(i));

                        }

                    }

                    // When there are layers, a heading row comes first, then one row per layer
                    // showing its selected category, then one gap row. Measure dimension variables
                    // show only the category label. Other variables show "variable label, category
                    // label".
                    if (layers.size() > 0) {
                        addLabelCell(0, rowpadder, i18n.getString("variablesInLayers"), s);
                        rowpadder++;
                        for (TabulateVariable tabulateVariable : layers) {
                            StringBuffer text = new StringBuffer();

                            if (!(tabulateVariable instanceof MeasureDimensionVariable)) {
                                text.append(tabulateVariable.getLabel());
                                text.append(", ");
                            }

                            TabulateCategory category = (TabulateCategory) tabulateVariable.getCategory(tabulateVariable.getSelectedCategory());
                            text.append(category.getLabel());
                            Label cell = addLabelCell(0, rowpadder, text.toString(), s);

                            // When the selected category carries text, that text is attached to
                            // its row as a cell note.
                            if (category.getText() != null) {
                                cell.addCellFeatures();
                                WritableCellFeatures features = new WritableCellFeatures();
                                features.setComment(category.getText());
                                cell.setCellFeatures(features);
                            }
                            rowpadder++;
                        }
                        rowpadder++; //leave a gap
                    }
                }
            }

            // rowindex[i] is the next free column in model row i. It starts at 0 and advances by
            // each cell's colspan. It is also raised for rows that lie under a cell spanning
            // several rows, so later cells skip the column that cell occupies.
            int[] rowindex = new int[list.size()];

            // The regression layout uses fixed rows counted from the top of the sheet. The
            // dependent heading is at row 0, its variable at row 1, the independent heading at row
            // 3, and predictors from row 4. The table then starts at row 5 + n. For example, 3
            // predictors fill rows 4 to 6, row 7 is blank, and the table starts at row 8.
            if (telnebexData instanceof RegressionData) {
                rowpadder = 0;
                RegressionData regression = (RegressionData) telnebexData;
                addLabelCell(0, rowpadder, i18n.getString("dependent_header"), s);

                addLabelCell(0, 1, regression.getAVarLabel(), s);

                addLabelCell(0, 3, i18n.getString("independent_header"), s);

                Predictor[] predictors = regression.getPredictors();

                for (int i = 0; i < predictors.length; i++) {
                    Predictor predictor = predictors[i];
                    addLabelCell(0, i + 4, predictor.getLabel(), s);
                    rowpadder++;
                }
                rowpadder = 5 + predictors.length;
            }
            // The correlation layout also restarts at row 0: a heading, then one row per variable,
            // falling back to the variable's name when it has no label. Adding 2 leaves two blank
            // rows. For example, 3 variables fill rows 1 to 3, rows 4 and 5 stay blank, and the
            // table starts at row 6.
            if (telnebexData instanceof CorrData) {
                rowpadder = 0;
                addLabelCell(0, rowpadder, i18n.getString("correlationvariables"), s);
                rowpadder++;
                Variable[] variable = ((CorrData) telnebexData).getVariables();

                for (Variable variable1 : variable) {
                    addLabelCell(0, rowpadder, variable1.getLabel() != null ? variable1.getLabel() : variable1.getName(), s);
                    rowpadder++;
                }
                rowpadder = rowpadder + 2;
            }

            for (int i = 0; i < list.size(); i++) {
                // The row is read as maps of Strings even though getTable declares Object values.
                // That is why rowspan and colspan are checked below as either String or Integer.
                List<Map<String, String>> vector = (List) list.get(i);

                int j = 0;


                for (Map<String, String> hash : vector) {

                    String cellcontent = hash.get("label");

                    // When present, the unescaped label replaces the plain label as the cell text.
                    if (hash.containsKey("labelUnEsc")) {

                        cellcontent = hash.get("labelUnEsc");

                    }

                    // A cell holding only the HTML non-breaking-space placeholder is written as an
                    // empty cell.
                    if (cellcontent.trim().equals("&nbsp;")) {
                        cellcontent = "";
                    }

                    int column = 0;

                    // A stub label is placed at its position j among the row's maps. Every other
                    // cell takes rowindex[i], which accounts for spans. For example, if an earlier
                    // cell in the row had colspan 3, the next data cell lands in column 3.
                    if (hash.containsKey("type") && "stublabel".equals(hash.get("type"))) {

                        // stub labels are placed by their position in the row
                        column = j;

                    } else {
                        column = rowindex[i];
                    }

                    try {

                        String type = hash.get("type");


                        // Cells with a type other than matrix or sum are written as text. Matrix
                        // cells, sum cells and untyped cells are tried as numbers first.
                        if (type != null && !"matrix".equals(type) && !"sum".equals(type)) {

                            //mostly covers stublabels treated as strings
                            Label cell = addLabelCell(column, i + rowpadder, cellcontent, s);
                            addComment(cell, hash);
                        } else {
                            try {
                                // NumberFormat.parse throws ParseException when the text does not
                                // begin with a number. That case, like the other failures below,
                                // falls back to writing the original text as a label.
                                NumberFormat numberFormat = HTMLUtils.getNumberFormat(currenLocale);
                                double number =  numberFormat.parse(cellcontent).doubleValue();
                                jxl.write.Number numberCell = addNumberCell(column, i + rowpadder, number, s);
                                addComment(numberCell, hash);

                            } catch (NumberFormatException num) {
                                //mostly covers columns where there is a mix of Numeric and text. N and %
                                Label cell = addLabelCell(column, i + rowpadder, cellcontent, s);
                                addComment(cell, hash);

                            } catch (ParseException parse) {
                                //covers things like "0.6%0.1"
                                Label cell = addLabelCell(column, i + rowpadder, cellcontent, s);
                                addComment(cell, hash);

                            }
                        }
                    } catch (Exception e) {
                        // In the case that the content of the cell is "95%ci 59.3% 0.495 64.4%" or some such
                        Label cell = addLabelCell(column, i + rowpadder, cellcontent, s);
                        addComment(cell, hash);
                    }


                    // Span bookkeeping. When rowspan is greater than 1, rowindex is raised by
                    // exactly one column in each covered row, and colspan is ignored. For example,
                    // rowspan 3 in row 2 raises rowindex[2], rowindex[3] and rowindex[4] by one.
                    // Otherwise the row's own index advances by colspan, which defaults to 1.
                    int rowspan = 0;
                    if (hash.containsKey("rowspan")) {

                        Object obj = hash.get("rowspan");

                        if (obj instanceof String) {
                            // The rowspan value must be a String or an Integer. Any other type
                            // fails the Integer cast.
                            rowspan = Integer.parseInt((String) obj);
                        } else {
                            rowspan = (Integer) obj;
                        }

                        if (rowspan > 1) {

                            for (int k = i; k < i + rowspan; k++) {

                                rowindex[k]++;

                            }

                        } else {
                            int colspan = 1;

                            if (hash.containsKey("colspan")) {

                                Object col = hash.get("colspan");
                                if (col instanceof String) {
                                    colspan = Integer.parseInt((String) col);
                                } else {
                                    colspan = (Integer) col;
                                }
                            }

                            // For example, a cell at column 1 with colspan 2 moves the next free
                            // column of this row to 3.
                            rowindex[i] = rowindex[i] + colspan;

                        }
                    } else {
                        int colspan = 1;
                        if (hash.containsKey("colspan")) {
                            Object col = hash.get("colspan");

                            if (col instanceof String) {
                                colspan = Integer.parseInt((String) col);
                            } else {
                                colspan = (Integer) col;
                            }
                        }
                        rowindex[i] = rowindex[i] + colspan;

                    }
                    j++;
                }

            }
            // Footers go one blank row below the table at list.size() + rowpadder + 1, and each
            // footer that is written bumps rowpadder so the next one lands below it. For example,
            // with 10 model rows and rowpadder 6, the table fills rows 6 to 15 and the filter line
            // goes to row 17.
            String subset = CaseSubsetView.makeSubsetLong(request, false);
            if (subset != null && subset.trim().length() > 0) {
                addLabelCell(0, list.size() + rowpadder + 1, i18n.getString("table_Filter") + ": " + subset, s);
                rowpadder++;
            }

            String weight = WeightView.getWeightText(request);

            // The weight line is added only when the weight text is not blank, just like the
            // filter line.
            if (weight != null && weight.trim().length() > 0) {
                addLabelCell(0, list.size() + rowpadder + 1, i18n.getString("table_Weight") + ": " + weight, s);
                rowpadder++;
            }


            //Add copyright
            try {
                if (study != null && study.getStdyCopyright() != null) {
                    addLabelCell(0, list.size() + rowpadder + 1, study.getStdyCopyright(), s);
                    rowpadder++;
                }
            }
            catch (Exception e) {
                LOG.error(e.getStackTrace());
            }

            int length = s.getColumns();

            // auto size the columns based on content
            for (int i = 0; i < length; i++) {
                // getColumnView returns width in 1/256ths of a character. Dividing by 256 gives
                // characters, the same unit setColumnView(int, int) takes. Each column ends up as
                // wide as its longest content. For example, a 20-character label gives a width of
                // 20.
                int width = s.getColumnView(i).getSize() / 256;
                Cell cells[] = s.getColumn(i);
                for (Cell cell : cells) {
                    String content = cell.getContents();
                    if (content != null && content.length() != 0) {
                        width = Math.max(width, content.length());
                    }
                }
                s.setColumnView(i, width);
            }

            response.setContentType("application/vnd.ms-excel");
            // write() serializes the whole in-memory workbook to the stream and must come before
            // close(). Only after that are the servlet stream flushed and closed.
            w.write();
            w.close();

            sos.flush();
            sos.close();

        } catch (IOException e) {
            // I/O and jxl write failures are only logged here. generateSpreadsheet therefore
            // carries on as if the export succeeded.
            LOG.error(e.getStackTrace());
        } catch (WriteException e) {
            LOG.error(e.getStackTrace());
        }
    }

    /**
     * Set the correct response headers and  content type
     * @param response
     * @param spreadSheetFilename
     */
    private void setResponseHeadersAndContentType(HttpServletResponse response, String spreadSheetFilename) {
        // The Content-Disposition header makes the browser save the body as a download named after
        // the safe study filename plus ".xls". For example, "survey" becomes "survey.xls".
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + spreadSheetFilename + ".xls\"");
        setResponseHeadersForIEToSupportHttpsDownload(response);
    }

    /**
     * Sets the caching headers that let IE download the file over HTTPS.
     *
     * @param response
     */
    private void setResponseHeadersForIEToSupportHttpsDownload(HttpServletResponse response) {
        // no-store forbids caching the file, and the Expires value of 1 ms after the epoch marks
        // the response as already expired.
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Pragma", "private");
        response.setDateHeader("Expires", 1);
    }

    /**
     * Add Note to each cell where available
     *
     * @param someCell  The cell object under population
     * @param hashtable The template model object
     */
    private void addComment(Object someCell, Map<String, String> hashtable) {

        // Both values come from the cell's model map. Either one may be missing.
        String metadata = hashtable.get("nonentityitemmetadata");
        String cellmarking = hashtable.get("cellmarkingcategory");

        // When neither value has text, the cell gets no note at all.
        if (metadataIsEmpty(metadata, cellmarking)) return;


        StringBuffer buffer = new StringBuffer();


        // Metadata is followed by a newline and then the cell marking. For example, metadata "A"
        // with marking "B" gives "A\nB", and metadata alone gives "A\n".
        if (metadata != null && !"".equals(metadata)) {
            buffer.append(metadata).append("\n");
        }
        if (cellmarking != null && !"".equals(cellmarking)) {
            buffer.append(cellmarking);
        }

        String comment = buffer.toString();

        WritableCellFeatures features = new WritableCellFeatures();
        features.setComment(comment);
        // Only jxl Number and Label cells get the note. Any other object is logged and left
        // unchanged.
        if (someCell instanceof jxl.write.Number){
             jxl.write.Number cell = (jxl.write.Number) someCell;
             cell.addCellFeatures();
             cell.setCellFeatures(features);
        }
        else if (someCell instanceof Label){
             Label cell = (Label) someCell;
             cell.addCellFeatures();
             cell.setCellFeatures(features);
        }
        else{
            LOG.error("Unsupported cell class: " +someCell.getClass());

        }
    }

    /**
     * Returns true if no metadata is provided
     * @param metadata
     * @param cellmarking
     * @return true if both metadata and cell marking are null or empty
     */
    private boolean metadataIsEmpty(String metadata, String cellmarking) {
        // Null and the empty string count the same. The result is true only when both arguments
        // are empty in this sense.
        return (metadata == null || "".equals(metadata)) && (cellmarking == null || "".equals(cellmarking));
    }

    /**
     * Add a label entry in the given sheet at the given location
     *
     * @param columnPadder - the column index
     * @param rowpadder    - the row index
     * @param title
     * @param sheet        - the sheet to write to
     */
    private Label addLabelCell(int columnPadder, int rowpadder, String title, WritableSheet sheet) {
        // Each label gets its own default cell format. A failed addCell is logged, and the label
        // is still returned so callers can attach notes to it.
        Label l = new Label(columnPadder, rowpadder, title);
        l.setCellFormat(new WritableCellFormat());
        try {
            sheet.addCell(l);
        } catch (WriteException e) {
            LOG.error(e.getStackTrace());
        }
        return l;
    }

    /**
     * Add header cell
     *
     * @param columnPadder  - the column index
     * @param rowpadder     - the row index
     * @param title
     * @param sheet         - the sheet to write to
     */
    private Label addHeaderCell(int columnPadder, int rowpadder, String title, WritableSheet sheet) {

        // Header cells use 14-point bold Arial. Otherwise they are added and returned the same way
        // as plain labels.
        WritableFont boldFont = new WritableFont(WritableFont.ARIAL, 14, WritableFont.BOLD);

        Label l = new Label(columnPadder, rowpadder, title);
        l.setCellFormat(new WritableCellFormat(boldFont));
        try {
            sheet.addCell(l);
        } catch (WriteException e) {
            LOG.error(e.getStackTrace());
        }
        return l;
    }

    /**
     * Add a number cell
     *
     * @param columnPadder - the column index
     * @param rowpadder    - the row index
     * @param value        - the number which to apply to the cell
     * @param s            - the sheet to write to
     * @return the number cell that was added
     */
    private jxl.write.Number addNumberCell(int columnPadder, int rowpadder, double value, WritableSheet s) {
        // The value is stored as a true numeric cell with a default format, so spreadsheet
        // formulas can use it.
        jxl.write.Number n = new jxl.write.Number(columnPadder, rowpadder, value);
        n.setCellFormat(new WritableCellFormat());
        try {
            s.addCell(n);
        } catch (WriteException e) {
            LOG.error(e.getStackTrace());
        }

        return n;
    }

    /**
     * Add measure fields
     *
     * @param table
     * @param i18n
     * @param buffer
     */
    private void addSelecteMeasureField(Matrix table, ResourceBundle i18n, StringBuffer buffer) {
        // The separator is appended before the switch. A selected field outside the six listed
        // cases leaves the text ending in ", ".
        buffer.append(", ");

        int selected_field = table.getSelectedMeasureField();

        // Each measure field constant maps to the translation key of its display name.
        switch (selected_field) {
            case ContentType.MEAN:
                buffer.append(i18n.getString("meas.avg"));
                break;
            case ContentType.MIN:
                buffer.append(i18n.getString("meas.min"));
                break;
            case ContentType.MAX:
                buffer.append(i18n.getString("meas.max"));
                break;
            case ContentType.SUM:
                buffer.append(i18n.getString("meas.sum"));
                break;
            case ContentType.N:
                buffer.append(i18n.getString("meas.count"));
                break;
            case ContentType.STD_DEV:
                buffer.append(i18n.getString("meas.stdev"));
                break;
        }
    }

}
