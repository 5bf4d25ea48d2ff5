/*
 * Turns an XML analysis result into one of several data objects: a tabulation matrix, a
 * correlation set, a regression solution, a frequency polygon or a scatter plot. getDataFromString
 * parses the input with a reusable Xerces DOM parser. It then picks a process method by the tag of
 * the root's first child, and that method stores its result in the shared field data, which is
 * flagged as weighted and returned. Table parsing first builds a frequency map with getFreqTable,
 * keyed by variable seqNr, a '¤' separator and a category value. processVarDef and addSubCats then
 * consume that map while building variables, and recurseNodeElements fills the cells. The measures
 * array and the weighted flag are instance state set per parse, so each call overwrites what the
 * previous one left.
 */
package telnebex.client.app.explorer.data;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import telnebex.util.i18n;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.DeferredTextImpl;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

// this version is for Apache Xerces
public class DataParser4 {

    /**
     * Created and configured once in the constructor, then reused by every call to
     * getDataFromString.
     */
    DOMParser parser;
    /**
     * Result slot that each process method overwrites; getDataFromString returns whatever it holds
     * after dispatch.
     */
    TelnebexData data = null;
    /**
     * Measure variables for the table being parsed. processBreakdown, processDescriptives and
     * processDescBreak replace the array; processVarDef fills or updates slot 0 for a "descr"
     * variable; recurseNodeElements expects one statistic element per entry at each leaf.
     */
    MeasureVariable measures[];
    /**
     * Copied from the caller's flag before dispatch so the Matrix constructors in the process
     * methods see the current value.
     */
    boolean weighted;
    boolean median = false;
    /**
     * Name and label of the level-0 "all" category that every count or break variable gets;
     * setAllText replaces it for later parses.
     */
    String ALL_LEVEL = i18n.getString("table_96");
    /**
     * Level name used when a category element gives none; also the level name for frequency-only
     * categories added in processVarDef. setCategoryText replaces it.
     */
    String CATEGORIES = i18n.getString("table_99");

    private static Log logger = LogFactory.getLog(DataParser4.class);

    /**
     * Sets up the shared parser. The custom error handler turns recoverable parse errors into
     * exceptions, so bad input fails instead of yielding a partial DOM. Ignorable whitespace is
     * dropped because later code casts child nodes straight to Element. External general and
     * parameter entities are switched off, so the parse does not fetch outside content.
     */
    public DataParser4() {
        parser = new DOMParser();
        parser.setErrorHandler(new MyErrorHandler());
        try {
            parser.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", false);
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // A feature the parser does not support is only logged, and the parser stays usable
            // with its defaults.
            logger.error(e, e);
        }
    }

    /*
      Returns a TelnebexData object parsed from the given XML string
    */
    public TelnebexData getDataFromString(String s, boolean isWeighted)  throws Exception {
        // Wraps the string in a reader so both overloads share one parse path.
        return getDataFromString(new InputSource(new StringReader(s)), isWeighted);
    }

    /*
      Returns a TelnebexData object
    */
    public TelnebexData getDataFromString(InputSource stri, boolean isWeighted)
            throws IOException,
            org.xml.sax.SAXException {

        // Errors and fatal errors end here as SAXException through MyErrorHandler; warnings are
        // only logged.
        parser.parse(stri);
        // get the document itself
        Document doc = parser.getDocument();
        // Must be set before dispatch, because the process methods build Matrix objects from this
        // field.
        weighted = isWeighted;
        Element root = doc.getDocumentElement();
        // Only the first child of the root is examined, and it is cast to Element. The dispatch
        // depends on that child being the analysis element itself and not a text node.
        Element elmt = (Element) root.getFirstChild();
        // "ntab" and "freq" share processNTab, which checks its own tag to find the frequency
        // data.
        if (elmt.getTagName().equals("ntab"))
            processNTab(elmt);
        else if (elmt.getTagName().equals("descBreak"))
            processDescBreak(elmt);
        else if (elmt.getTagName().equals("breakdown"))
            processBreakdown(elmt);
        else if (elmt.getTagName().equals("descriptives"))
            processDescriptives(elmt);
        else if (elmt.getTagName().equals("dataList"))
            processDataList(elmt);
        else if (elmt.getTagName().equals("freq"))
            processNTab(elmt);
        else if (elmt.getTagName().equals("multReg"))
            processMultReg(elmt);
        else if (elmt.getTagName().equals("corr"))
            processCorr(elmt);

        // Applied after dispatch, so every result type gets the same weighted flag whatever the
        // process method built.
        data.setIsWeighted(isWeighted);
        return data;
    }

    /**
     * Builds CorrData from the variable list and the pairwise values. Variables are registered
     * first because values are later looked up by index through getVariableName. missDel is 1 only
     * for "pairwise" deletion; any other or absent attribute gives 0.
     */
    private void processCorr(Element corr) {

        int numVars = Integer.parseInt(corr.getAttribute("nVars"));
        int missDel = 0;
        if (corr.getAttribute("missDeletion").equals("pairwise"))
            missDel = 1;

        NodeList varDefs = corr.getElementsByTagName("varDef");
        // Checked only when assertions are enabled; otherwise a count mismatch goes unnoticed
        // here.
        assert (varDefs.getLength() == numVars) : "numVars not matching actual number of listed variables";

        CorrData corrData = new CorrData(numVars, missDel);
        Element varDef;
        for (int i = 0; i < varDefs.getLength(); i++) {
            varDef = (Element)varDefs.item(i);
            corrData.addVariable(varDef.getAttribute("name"), varDef.getAttribute("label"));
        }
        NodeList values = corr.getElementsByTagName("corrValue");
        Element corrValue;
        int orderX, orderY;
        double value, wn, sign;
        for (int i = 0; i < values.getLength(); i++) {
            corrValue = (Element)values.item(i);
            // Table orders in the XML start at 1, so both are shifted to 0-based indexes into the
            // variable list.
            orderX = Integer.parseInt(corrValue.getAttribute("tblOrderX"))-1;
            orderY = Integer.parseInt(corrValue.getAttribute("tblOrderY"))-1;
            value = Double.parseDouble(corrValue.getAttribute("value"));
            wn = Double.parseDouble(corrValue.getAttribute("wn"));
            // Starts at NaN each time. An empty or "NA" significance keeps it NaN instead of
            // failing in parseDouble.
            sign = Double.NaN;
            if (!corrValue.getAttribute("sign").equals("") &&
                !corrValue.getAttribute("sign").equals("NA"))
                sign = Double.parseDouble(corrValue.getAttribute("sign"));
            // only the values above the diagonal are added
            if (orderX < orderY)
                corrData.addValue(corrData.getVariableName(orderX),
                                  corrData.getVariableName(orderY),
                                  value, wn, sign);
        }
        data = corrData;
    }

    /**
     * Builds a one-dimension measures matrix for a single break variable and one measure variable.
     * Each group's sumStat becomes a cell keyed by the group value, and a sumStat under sumElmnt
     * becomes the total cell.
     */
    private void processBreakdown(Element breakdown) {
        //when running analysis with one break var and one measure variable
        Map freqTable = getFreqTable(breakdown);
        NodeList varDefs;

        // get the variables
        varDefs = breakdown.getElementsByTagName("varDef");

        // Exactly two varDefs are expected: the break variable and the "descr" measure. This is
        // checked only with assertions enabled.
        assert (varDefs.getLength() == 2) : "This method of analysis must have only one breakdown var, and only one" +
                "measure var";
        NodeList sumStats = breakdown.getElementsByTagName("sumStat");
        NodeList cellStats = breakdown.getElementsByTagName("cellStat");
        int nGroups = Integer.parseInt(breakdown.getAttribute("nGroups"));

        // One dimension, for the single break variable.
        Matrix m = new Matrix(1, weighted);
        m.setContentType(ContentType.MEASURES);
        // Placeholder measure, created before processVarDef runs. Because slot 0 is then non-null,
        // the "descr" varDef only updates its label and code. Whether the group count is below 30
        // is passed as one of the flags.
        MeasureVariable msrVar = new MeasureVariable("msr",
                                                     "msr",
                                                     2,
                                                     true,
                                                     true,
                                                     true,
                                                     true,
                                                     true,
                                                     true,
                                                     nGroups < 30,
                                                     false,
                                                     0,
                                                     1);
        measures = new MeasureVariable[1];
        measures[0] = msrVar;
        m.setMeasures(measures);

        // The break varDef becomes the matrix variable, and the descr varDef renames measures[0];
        // the order of the varDefs does not matter.
        for (int i = 0, n = varDefs.getLength(); i < n; i++) {
            processVarDef((Element) varDefs.item(i), m, freqTable);
        }

        m.setMeasures(measures);
        double whiskerLo = Double.NaN,
                pct25 = Double.NaN,
                pct50 = Double.NaN,
                pct75 = Double.NaN,
                whiskerHi = Double.NaN;
        double PCT = Double.NaN;
        double SEofPCT = Double.NaN;
        // The i-th sumStat is paired with the i-th cellStat purely by document order, so the two
        // lists must line up group for group. DOM item returns null past the end, which leaves
        // cellStat null and skips the percentage values.
        for (int i = 0, length = sumStats.getLength(); i < length; i++) {
            double mean, n, min, max, sum, sumSquares, SEofMean, stdDev;
            double conf95min, conf95max, conf99min, conf99max;
            Element sumStat = (Element) sumStats.item(i);
            // Reset on each pass so an optional value missing from one group is NaN, not the
            // previous group's value.
            whiskerLo = pct25 = pct50 = pct75 = whiskerHi = PCT = SEofPCT = Double.NaN;
            Element cellStat = null;
            try {
                cellStat = (Element) cellStats.item(i);
            }
            catch (Exception e) {
                logger.error(e, e);
            }
            String value = null;
            // A nodeElmnt parent holds the group code. A sumElmnt parent leaves value null and
            // marks the cell as the total further down.
            Element parent = (Element) sumStat.getParentNode();
            if (parent.getTagName().equals("nodeElmnt"))
                value = parent.getAttribute("value"); // has to be a level for breakdown tables
            String[] codes = new String[] {value};
            // These six attributes are required; a missing or non-numeric one throws
            // NumberFormatException out of getDataFromString.
            mean = Double.parseDouble(sumStat.getAttribute("mean"));
            n = Double.parseDouble(sumStat.getAttribute("wn"));
            min = Double.parseDouble(sumStat.getAttribute("min"));
            max = Double.parseDouble(sumStat.getAttribute("max"));
            sum = Double.parseDouble(sumStat.getAttribute("sum"));
            sumSquares = Double.parseDouble(sumStat.getAttribute("sumOfSquares"));
            // An absent attribute comes back as "" and fails to parse, giving NaN. The flags are
            // only ever set to true, so one group with a standard error marks the whole variable
            // and matrix.
            try {
                SEofMean = Double.parseDouble(sumStat.getAttribute("SEofMeanJRR"));
                msrVar.setHasSEofMeanJRR(true);
                m.setHasSEofMeanJRR(true);
            }
            catch (NumberFormatException e) { SEofMean = Double.NaN; }
            // Both values share one try. If SEofPctJRR fails, pct is not read either and both stay
            // NaN for this group.
            if (cellStat != null)
                try {
                    SEofPCT = Double.parseDouble(cellStat.getAttribute("SEofPctJRR"));
                    msrVar.setHasSEofPCTJRR(true);
                    m.setHasSEofPctJRR(true);
                    PCT = Double.parseDouble(cellStat.getAttribute("pct"));
                    msrVar.setHasPct(true);
                }
                catch (NumberFormatException e) {}
            try {
                stdDev = Double.parseDouble(sumStat.getAttribute("stdDev"));
            }
            catch (NumberFormatException e) {
                stdDev = Double.NaN;
            }
            try {
                conf95min = Double.parseDouble(sumStat.getAttribute("conf95Min"));
            }
            catch (NumberFormatException e) {
                conf95min = Double.NaN;
            }
            try {
                conf95max = Double.parseDouble(sumStat.getAttribute("conf95Max"));
            }
            catch (NumberFormatException e) {
                conf95max = Double.NaN;
            }
            try {
                conf99min = Double.parseDouble(sumStat.getAttribute("conf99Min"));
            }
            catch (NumberFormatException e) {
                conf99min = Double.NaN;
            }
            try {
                conf99max = Double.parseDouble(sumStat.getAttribute("conf99Max"));
            }
            catch (NumberFormatException e) {
                conf99max = Double.NaN;
            }
            // The five box-plot values are read in order in one try; the first failure leaves it
            // and all later ones NaN.
            try {
                whiskerLo = Double.parseDouble(sumStat.getAttribute("whiskerLow"));
                pct25 = Double.parseDouble(sumStat.getAttribute("pct25"));
                pct50 = Double.parseDouble(sumStat.getAttribute("pct50"));
                pct75 = Double.parseDouble(sumStat.getAttribute("pct75"));
                whiskerHi = Double.parseDouble(sumStat.getAttribute("whiskerHigh"));
            }
            catch (NumberFormatException e) {}

            // Arguments are positional in the 22-argument form: median (pct50) comes before the
            // quartiles, and the percentage and its standard error follow the standard error of
            // the mean. Keep this order in step with the constructor.
            MeasureStatistic mStat = new MeasureStatistic(
                    ((MeasureVariable) m.getMeasureList().get(0)).getCode(),
                    new Double(mean),
                    new Double(min),
                    new Double(max),
                    new Double(sum),
                    new Double(n),
                    new Double(stdDev),
                    new Double(conf95min),
                    new Double(conf95max),
                    new Double(conf99min),
                    new Double(conf99max),
                    new Double(pct50),
                    new Double(pct25),
                    new Double(pct75),
                    new Double(whiskerLo),
                    new Double(whiskerHi),
                    new Double(sumSquares),
                    new Double(SEofMean),
                    new Double(PCT),
                    new Double(SEofPCT),
                    0,
                    new Double(0)
            );
            // Key of a single code for the one dimension, frequency 0 (measure cells carry none),
            // room for one statistic.
            TabulateCell cell = new TabulateCell(codes, 0, m.getContentTypeObject(), 1);
            MeasureStatistic mStats[] = {mStat};
            cell.addMeasureStatistic(mStats);

            // The summary row goes to the total cell instead of being stored under a null code.
            if (parent.getTagName().equals("sumElmnt")) {
                m.setTotalCell(cell);
            }
            else
                m.setCell(cell);
        }

        data = new TabulateData(m);
    }

    /**
     * Copies the first regSolution and its first dependent into RegressionData, then adds one
     * Predictor per predictor element. Every numeric attribute is required; a missing one throws
     * NumberFormatException to the caller.
     */
    private void processMultReg(Element multReg) {
        RegressionData tmpData = new RegressionData();
        Element regSolution = (Element) multReg.getElementsByTagName("regSolution").item(0);
        Element dependent = (Element) regSolution.getElementsByTagName("dependent").item(0);
        //MULT REG
        String missDeletion = multReg.getAttribute("missDeletion");
        String method       = multReg.getAttribute("method");
        int predsInModel    = Integer.parseInt(multReg.getAttribute("predsInModel"));

        int predsIncluded   = Integer.parseInt(regSolution.getAttribute("predsIncluded"));
        double validN       = Double.parseDouble(regSolution.getAttribute("validN"));
        double multR        = Double.parseDouble(regSolution.getAttribute("multR"));
        double multRSquared = Double.parseDouble(regSolution.getAttribute("multRSquared"));
        double adjRSquared  = Double.parseDouble(regSolution.getAttribute("adjRSquared"));
        double fValue       = Double.parseDouble(regSolution.getAttribute("fValue"));
        double fSign        = Double.parseDouble(regSolution.getAttribute("fSign"));
        double intercept    = Double.parseDouble(dependent.getAttribute("intercept"));
        // The dependent variable's code is its seqNr, as for predictors below.
        String depVarCode   = dependent.getAttribute("seqNr");
        String depVarName   = dependent.getAttribute("name");
        String depVarLabel  = dependent.getAttribute("label");

        tmpData.setMissing(missDeletion);
        tmpData.setMethod(method);
        tmpData.setNPredictors(predsInModel);
        tmpData.setNPredictorsEntered(predsIncluded);
        tmpData.setIntercept(intercept);
        tmpData.setValid(validN);
        tmpData.setMultipleR(multR);
        tmpData.setMultipleRSq(multRSquared);
        tmpData.setAdjRSq(adjRSquared);
        tmpData.setFvalue(fValue);
        tmpData.setFsign(fSign);
        tmpData.setAVarCode(depVarCode);
        tmpData.setAVarLabel(depVarLabel);
        tmpData.setAVarName(depVarName);

        // Predictors
        NodeList predictors = regSolution.getElementsByTagName("predictor");
        // getElementsByTagName searches all descendants, so predictors nested anywhere under
        // regSolution are included, in document order.
        for (int i = 0; i < predictors.getLength(); i++) {
            Element predictor = (Element) predictors.item(i);

            double _B = Double.parseDouble(predictor.getAttribute("B"));
            double _beta = Double.parseDouble(predictor.getAttribute("beta"));
            double _SE_B = Double.parseDouble(predictor.getAttribute("SE_B"));
            double _TB = Double.parseDouble(predictor.getAttribute("T_B"));
            double _signB = Double.parseDouble(predictor.getAttribute("signB"));
            double _tolerance = Double.parseDouble(predictor.getAttribute("tolerance"));
            String code = predictor.getAttribute("seqNr");
            String label = predictor.getAttribute("label");
            String name = predictor.getAttribute("name");
            String file = predictor.getAttribute("file");
            tmpData.setPredictor(new Predictor(code, label, _B, _SE_B, _beta, _signB, _TB, _tolerance, name, file));
        }
        this.data = tmpData;
    }

    /**
     * Handles a single described variable. Its one sumStat becomes a cell keyed by the variable's
     * seqNr, and each interval element becomes a FreqPolygonCell. Both go into a
     * FrequencyPolygonData with the variable's label and flags.
     */
    private void processDescriptives(Element descriptives) {
        // get the variables
        NodeList varDefs = descriptives.getElementsByTagName("varDef");
        assert varDefs.getLength() == 1;
        NodeList sumStats = descriptives.getElementsByTagName("sumStat");
        assert sumStats.getLength() == 1;

        // Kept locally as well because FrequencyPolygonData gets the flag separately from the
        // matrix.
        boolean hasMeanOfSe = false;

        // No dimensions: the cell is not placed in this matrix, which only supplies the content
        // type object for it.
        Matrix m = new Matrix(0);
        m.setContentType(ContentType.MEASURES);
        MeasureVariable msrVar = new MeasureVariable(
                "msr",
                "msr",
                2,
                true,
                true,
                true,
                true,
                true,
                0);
        measures = new MeasureVariable[1];
        measures[0] = msrVar;
        m.setMeasures(measures);
        Element varDef = (Element)varDefs.item(0);
        assert(varDef.getAttribute("varOper").equals("descr"));
        String code = varDef.getAttribute("seqNr");
        String label = varDef.getAttribute("label");
        String isPV = varDef.getAttribute("isPV");
        // Only the exact value "yes" marks plausible values.
        if (isPV != null && isPV.equals("yes")) {
            measures[0].setIsPlausibleValues(true);
        }
        String codes[] = {code};
        double mean, n, min, max, sum, sumSquares, SEofMean, stdDev;
        double conf95min, conf95max, conf99min, conf99max, whiskerLo = Double.NaN,
                pct25 = Double.NaN,
                pct50 = Double.NaN,
                pct75 = Double.NaN,
                whiskerHi = Double.NaN;
        Element sumStat = (Element) sumStats.item(0);

        // Required values; any missing one aborts the parse with NumberFormatException.
        mean = Double.parseDouble(sumStat.getAttribute("mean"));
        n = Double.parseDouble(sumStat.getAttribute("wn"));
        min = Double.parseDouble(sumStat.getAttribute("min"));
        max = Double.parseDouble(sumStat.getAttribute("max"));
        sum = Double.parseDouble(sumStat.getAttribute("sum"));
        sumSquares = Double.parseDouble(sumStat.getAttribute("sumOfSquares"));

        // Missing SEofMeanJRR leaves NaN and leaves both flags false.
        try {
            SEofMean = Double.parseDouble(sumStat.getAttribute("SEofMeanJRR"));
            m.setHasSEofMeanJRR(true);
            hasMeanOfSe = true;
        }
        catch (NumberFormatException e) { SEofMean = Double.NaN; }

        try {
            stdDev = Double.parseDouble(sumStat.getAttribute("stdDev"));
        }
        catch (NumberFormatException e) {
            stdDev = Double.NaN;
        }
        try {
            conf95min = Double.parseDouble(sumStat.getAttribute("conf95Min"));
        }
        catch (NumberFormatException e) {
            conf95min = Double.NaN;
        }
        try {
            conf95max = Double.parseDouble(sumStat.getAttribute("conf95Max"));
        }
        catch (NumberFormatException e) {
            conf95max = Double.NaN;
        }
        try {
            conf99min = Double.parseDouble(sumStat.getAttribute("conf99Min"));
        }
        catch (NumberFormatException e) {
            conf99min = Double.NaN;
        }
        try {
            conf99max = Double.parseDouble(sumStat.getAttribute("conf99Max"));
        }
        catch (NumberFormatException e) {
            conf99max = Double.NaN;
        }
        // One try for all five; the first unparsable value leaves it and the rest NaN.
        try {
            whiskerLo = Double.parseDouble(sumStat.getAttribute("whiskerLow"));
            pct25 = Double.parseDouble(sumStat.getAttribute("pct25"));
            pct50 = Double.parseDouble(sumStat.getAttribute("pct50"));
            pct75 = Double.parseDouble(sumStat.getAttribute("pct75"));
            whiskerHi = Double.parseDouble(sumStat.getAttribute("whiskerHigh"));
        }
        catch (NumberFormatException e) {}

        MeasureStatistic mStat = new MeasureStatistic(
                code,
                new Double(mean),
                new Double(min),
                new Double(max),
                new Double(sum),
                new Double(n),
                new Double(stdDev),
                new Double(conf95min),
                new Double(conf95max),
                new Double(conf99min),
                new Double(conf99max),
                new Double(pct50),
                new Double(pct25),
                new Double(pct75),
                new Double(whiskerLo),
                new Double(whiskerHi),
                new Double(sumSquares),
                new Double(SEofMean),
                new Double(Double.NaN),
                new Double(Double.NaN),
                0,
                new Double(0)
        );
        TabulateCell cell = new TabulateCell(codes, 0, m.getContentTypeObject(), 1);
        MeasureStatistic mStats[] = {mStat};
        cell.addMeasureStatistic(mStats);
      
        // get the intervals
        NodeList intervals = descriptives.getElementsByTagName("interval");
        // Sized up front to the interval count. Each interval needs low, high, wn and density, or
        // parsing fails.
        List<FreqPolygonCell> polygonIntervals = new ArrayList<FreqPolygonCell>(intervals.getLength());
        for (int i = 0, n2 = intervals.getLength(); i < n2; i++) {
            Element interval = (Element) intervals.item(i);
            double low = Double.parseDouble(interval.getAttribute("low"));
            double high = Double.parseDouble(interval.getAttribute("high"));
            double count = Double.parseDouble(interval.getAttribute("wn"));
            double density = Double.parseDouble(interval.getAttribute("density"));
            polygonIntervals.add(new FreqPolygonCell(low, high, count, density));
        }

        data = new FrequencyPolygonData(polygonIntervals, cell);
        ((FrequencyPolygonData) data).setVarLabel(label);
        ((FrequencyPolygonData) data).setHasSEofMeanJRR(hasMeanOfSe);
        ((FrequencyPolygonData) data).setHasPlausibleValues(getIsPlausible(varDef));
    }

    /**
     * method processes an ntab or a frequency element
     * @param nTab Element representing node 'nTab' or 'freq'
     */
    private void processNTab(Element nTab) {
        // The frequency map comes from the element itself for "freq", or from its first nested
        // freq for "ntab". The table report is taken as the first child either way.
        Map freqTable;

        if (nTab.getNodeName().equals("freq"))
            freqTable = getFreqTable(nTab);
        else {
            Element freq = (Element) nTab.getElementsByTagName("freq").item(0);
            freqTable = getFreqTable(freq);
        }

        Element tableReport = (Element) nTab.getFirstChild();
        Element tableRoot = (Element) tableReport.getElementsByTagName("tableRoot").item(0);
        // Falls back to one variable when nVars is absent; see getNumberOfVars.
        int nVars = getNumberOfVars(tableReport);

        //get a matrix to shove in the variables, then we populate the cats
        Matrix m = new Matrix(nVars, weighted);
        // One slot per dimension. recurseNodeElements overwrites slot k at depth k, so at each
        // leaf the array holds that leaf's full code path.
        String catCodes[] = new String[nVars]; // will be filled out during the recursion
        NodeList nodelist = tableReport.getElementsByTagName("varDef");

        // first get info about variables
        for (int i = 0, n = nodelist.getLength(); i < n; i++) {
            // Variables must be registered before the cells, since the cells are keyed by their
            // category codes.
            processVarDef((Element) nodelist.item(i), m, freqTable);
        }
        processTableRoot(tableRoot, m, catCodes);
        data = new TabulateData(m);
    }

    /**
     * An absent nVars reads as "" and fails to parse, so the result is 1. A non-numeric value
     * gives 1 as well.
     */
    private int getNumberOfVars(Element tableReport) {
        int nVars;
        //no of vars
        try {
            nVars = Integer.parseInt(tableReport.getAttribute("nVars"));
        }
        catch (NumberFormatException e) {
            nVars = 1;
        }
        return nVars;
    }

    /**
     * Builds a measures matrix with one dimension per nDims, taken from tableRoot rather than
     * nVars. Cells are filled from the sumStat or msrStat elements at each leaf, one per measure.
     */
    private void processDescBreak(Element descBreak) {
        Element freq, tableRoot, tableReport;
        NodeList nodelist;
        //get the frequency table first, so we can use it
        freq = (Element) descBreak.getElementsByTagName("freq").item(0);
        //and parse frequencies
        Map freqTable = getFreqTable(freq);
        tableReport = (Element) descBreak.getFirstChild();
        tableRoot = (Element) tableReport.getElementsByTagName("tableRoot").item(0);
        int nDims = Integer.parseInt(tableRoot.getAttribute("nDims"));
        Matrix m = new Matrix(nDims, weighted);
        m.setContentType(ContentType.MEASURES);
        // Slot 0 is left null so processVarDef creates the measure from the "descr" varDef.
        // recurseNodeElements then finds one measure per leaf.
        measures = new MeasureVariable[1];

        String catCodes[] = new String[nDims]; // will be filled out during the recursion
        nodelist = tableReport.getElementsByTagName("varDef");
        for (int i = 0, n = nodelist.getLength(); i < n; i++) {
            processVarDef((Element) nodelist.item(i), m, freqTable);
        }

        // Passed after processVarDef, so the matrix sees the measure that was just filled in.
        m.setMeasures(measures);
        processTableRoot(tableRoot, m, catCodes);

        data = new TabulateData(m);
    }

    /**
     * Builds scatter data: every varDef registers a name and label, then points come from
     * pairedData if present, otherwise from multipleDataValues. With neither, only the variables
     * are set.
     */
    private void processDataList(Element dataList) {
        // get the variables
        NodeList vars = dataList.getElementsByTagName("varDef");
        ScatterPlotData tmpData = new ScatterPlotData(vars.getLength());
        for (int i = 0; i<vars.getLength(); i++) {
            Element var = (Element)vars.item(i);
            tmpData.setVariable(var.getAttribute("name"), var.getAttribute("label"));
        }
        Element pairedData = (Element)dataList.getElementsByTagName("pairedData").item(0);
        if (pairedData != null)
            processPairedData(tmpData, pairedData);
        else {
            Element multipleDataValues = (Element)dataList.getElementsByTagName("multipleDataValues").item(0);
            if (multipleDataValues != null)
                processMultipleDataValues(tmpData, multipleDataValues);
        }

        data = tmpData;
    }

    /**
     * Sizes the point array to the rec count, then joins each rec's values and weight with ';'.
     * For example values "1.5;2" and wgt "3" give "1.5;2;3".
     */
    private void processMultipleDataValues(ScatterPlotData tmpData, Element multipleDataValues) {
        NodeList recs = multipleDataValues.getElementsByTagName("rec");
        int numRecs = recs.getLength();
        tmpData.setArraySize(numRecs);
        Element rec;
        for (int i = 0; i<numRecs; i++) {
            rec = (Element) recs.item(i);
            ScatterPoint point = new ScatterPoint(rec.getAttribute("values") + ";" + rec.getAttribute("wgt"), true);
            tmpData.setPoint(point);
        }
    }

    /**
     * Reads the axis ranges and regression summary, then one point per XY element. The summary
     * shares one try: the first bad attribute is logged and it and the rest stay unset, but points
     * are still read.
     */
    private void processPairedData(ScatterPlotData tmpData, Element pairedData) {
        NodeList pairs = pairedData.getElementsByTagName("XY");
        double slope, intercept, corr, corr_t;
        tmpData.setArraySize(pairs.getLength());
        try {
            double xMin = Double.parseDouble(pairedData.getAttribute("xMin"));
            double yMin = Double.parseDouble(pairedData.getAttribute("yMin"));
            double xMax = Double.parseDouble(pairedData.getAttribute("xMax"));
            double yMax = Double.parseDouble(pairedData.getAttribute("yMax"));
            corr = Double.parseDouble(pairedData.getAttribute("corr"));
            intercept = Double.parseDouble(pairedData.getAttribute("intercept"));
            slope = Double.parseDouble(pairedData.getAttribute("slope"));
            corr_t = Double.parseDouble(pairedData.getAttribute("tCorr"));

            double minValues[] = {xMin, yMin};
            double maxValues[] = {xMax, yMax};
            tmpData.setMinValues(minValues);
            tmpData.setMaxValues(maxValues);
            tmpData.setCorr(corr);
            tmpData.setIntercept(intercept);
            tmpData.setSlope(slope);
            tmpData.setCorr_t(corr_t);
        }
        catch (Exception e) {
            logger.error(e, e);
        }

        String xVal, yVal, wgt; // x values and y values, and weight
        Element xy;
        ScatterPoint point;
        for (int i = 0; i<pairs.getLength(); i++) {
            xy = (Element)pairs.item(i);
            xVal = xy.getAttribute("x");
            yVal = xy.getAttribute("y");
            wgt = xy.getAttribute("wgt");
            // A missing weight counts as 1. Example: x="2", y="5" with no wgt gives "2¤5¤1".
            if (wgt.equals(""))
                wgt = "1";
            point = new ScatterPoint(xVal+"\u00a4"+yVal+"\u00a4"+wgt,true);
            tmpData.setPoint(point);
        }
    }

    /**
     * Turns one varDef into either a dimension variable or a measure. "count" and "break" build a
     * TabulateVariable with levels, optional geo maps and categories; "count" becomes the stat
     * variable and "break" an ordinary one. "descr" fills or updates measures[0]. Any other
     * varOper is ignored.
     */
    private void processVarDef(Element varDef, Matrix m, Map freqTable) {

        String code = varDef.getAttribute("seqNr");
        String label = varDef.getAttribute("label");
        String name = varDef.getAttribute("name");

        // either a table variable or measure variable
        if (varDef.getAttribute("varOper").equals("count") ||
            varDef.getAttribute("varOper").equals("break")) {
            TabulateVariable var = new TabulateVariable(
                    code,
                    label,
                    0,
                    0,
                    varDef.getAttribute("type").equals("char"));
            // Level 0 always exists and carries the all-level text, before any levelDescr is
            // added.
            var.addLevel(0, ALL_LEVEL);
            var.setName(name);
            if (varDef.getAttribute("timeDmns") != null && varDef.getAttribute("timeDmns").equals("yes")) {
                var.setType(TabulateVariable.TIME);
            }

            NodeList levelDescriptions = varDef.getElementsByTagName("levelDescr");

            for (int i = 0, n2 = levelDescriptions.getLength(); i<n2; i++) {
                int levelNo = 0;
                Element levelDescr = (Element)levelDescriptions.item(i);
                // An unparsable levelNo is logged and falls back to 0.
                try {
                    levelNo = Integer.parseInt(levelDescr.getAttribute("levelNo"));
                }
                catch (Exception e) {
                    logger.error(e, e);
                }
                String levelName = levelDescr.getAttribute("levelName");
                var.addLevel(levelNo, levelName);
            }

            // if has a geographical map associated with it
            NodeList geoMaps = varDef.getElementsByTagName("geoMap");
            // A geographical map sets the type after the time check, so GEOGRAPHICAL wins when
            // both apply.
            if (geoMaps.getLength() > 0)
                var.setType(TabulateVariable.GEOGRAPHICAL);

            // Runs after the level loop, so processGeoMap's level check sees every level declared
            // here.
            for (int i = 0, n2 = geoMaps.getLength(); i<n2; i++) {
                processGeoMap((Element)geoMaps.item(i), var);
            }

            // Adds the listed categories and removes each matched key from freqTable. After this,
            // the map only holds codes that had frequencies but no category element.
            addSubCats(varDef, var, null, freqTable);

            // Every leftover key is "seqNr¤value". Those for this variable become level-1
            // categories, labelled with their own code, under the root category. For example key
            // "3¤7" on variable "3" adds category "7" with its frequency and valid flag.
            if (freqTable != null) {
                //the categories carrying frequencies but missing...
                for (Object o : freqTable.keySet()) {
                    String s = (String) o;
                    StringTokenizer st = new StringTokenizer(s, "\u00a4");

                    String tmp = st.nextToken();
                    if (tmp.equals(var.getCode())) {
                        tmp = st.nextToken();
                        FreqElement freqelement = (FreqElement) freqTable.get(s);
                        double freq = freqelement.getFreq();
                        boolean valid = freqelement.getValid();
                        TabulateCategory tmpCat = new TabulateCategory(tmp, tmp, freq, valid);
                        var.addCategory(tmpCat, 1, CATEGORIES);
                        var.getRootCategory().addSubCategory(tmpCat);
                    }
                }
            }
            // Called only after all levels, maps and categories are in place.
            var.finish();
            if (varDef.getAttribute("varOper").equals("count"))
                m.setStatVariable(var);
            else
                m.setVariable(var);
        }
        else if (varDef.getAttribute("varOper").equals("descr")) {
            // A null slot (descBreak) gets a new measure from this varDef. A preset one
            // (breakdown) keeps its settings and only takes this label, with the variable name as
            // its code.
            if (measures[0] == null)
                measures[0] = new MeasureVariable(varDef.getAttribute("name"),
                                                  varDef.getAttribute("label"),
                                                  0,
                                                  true, true, true, true, true, true,
                                                  false,
                                                  false,
                                                  0,
                                                  1);
            else {
                measures[0].setVarLabel(varDef.getAttribute("label"));
                measures[0].setCode(varDef.getAttribute("name"));
            }

            measures[0].setIsPlausibleValues(getIsPlausible(varDef));
        }
    }

    /**
     * Absent isPV reads as "", so only the exact value "yes" gives true.
     */
    private boolean getIsPlausible(Element varDef) {
        boolean plausible = false;
        String isPV = varDef.getAttribute("isPV");
        if (isPV != null && isPV.equals("yes")) {
            plausible = true;
        }
        return plausible;
    }

    /**
     * Sets a map only for a level the variable already has. With level 0 plus levels 1 and 2, a
     * map for level 3 is dropped.
     */
    private void processGeoMap(Element geoMap, TabulateVariable var) {
        String mapID = geoMap.getAttribute("mapId");
        String format = geoMap.getAttribute("format");
        int level = Integer.parseInt(geoMap.getAttribute("levelNo"));
        if (level < var.getNumLevels()) {
            var.setGeoMap(mapID, format, level);
        }
    }

    /**
     * Starts at level -1 so the root writes no code and its children fill codes[0].
     */
    private void processTableRoot(Element tableRoot, Matrix m, String codes[]) {
        recurseNodeElements(tableRoot, m, codes, -1);
    }

    /**
     * Walks the category tree under a varDef depth-first. The varDef itself becomes the level-0
     * "ALL-LEVEL" root, and each catGry/catgry becomes a category under its parent. Any other
     * element is skipped together with its subtree. A leaf category below level 0 is added only if
     * freqTable has a frequency for it and then takes that frequency; categories with children are
     * always added with frequency 0.
     */
    private void addSubCats(Element elmt, TabulateVariable var, TabulateCategory cat, Map freqTable) {
        String value;
        String label;
        int level;
        String levelName;
        String tagName = elmt.getTagName();
        boolean missing = false;

        if (tagName.equals("catGry") || tagName.equals("catgry") || tagName.equals("varDef")) {
            if (tagName.equals("catGry") || tagName.equals("catgry")) {
                value = elmt.getAttribute("value");
                label = elmt.getAttribute("label");
                try {
                    // An absent or non-numeric level defaults to 1.
                    level = Integer.parseInt(elmt.getAttribute("level"));
                }
                catch (Exception e) {
                    level = 1;
                }
                levelName = elmt.getAttribute("levelName");

                if (levelName == null) // use the default level name when none is given
                    levelName = CATEGORIES;

                if (levelName.equals ("")) {
                    levelName = CATEGORIES;
                }
                // Only "Y" marks a category as missing, which makes it not valid.
                missing = elmt.getAttribute("missing").equals("Y");
            }
            else {
                value = "ALL-LEVEL";
                label = ALL_LEVEL;
                level = 0;
                levelName = ALL_LEVEL;
            }

            TabulateCategory newCat = new TabulateCategory(value, label, 0, !missing);
            // Same key format as getFreqTable, e.g. variable "2" and value "1" give "2¤1".
            String s = var.getCode() + "\u00a4" + value;

            // getElementsByTagName looks at all descendants, so any nested category makes this a
            // non-leaf.
            if (level != 0 && elmt.getElementsByTagName("catgry").getLength() <= 0 && elmt.getElementsByTagName("catGry").getLength() <= 0 && freqTable != null) {
                if (freqTable.containsKey(s)) {
                    newCat.setFrequency(((FreqElement) freqTable.get(s)).getFreq());
                    if (cat != null)
                        cat.addSubCategory(newCat);
                    var.addCategory(newCat, level, levelName);
                }
            }
            else {
                if (cat != null)
                    cat.addSubCategory(newCat);
                var.addCategory(newCat, level, levelName);
            }

            // Removed whether or not it matched, so processVarDef's leftover pass will not add
            // this code again.
            freqTable.remove(s);
            NodeList nodelist = elmt.getChildNodes();
            for (int i = 0, n = nodelist.getLength(); i<n; i++) {
                // Text nodes between elements are skipped; every other child is cast to Element.
                if (!(nodelist.item(i) instanceof DeferredTextImpl))
                    addSubCats((Element) nodelist.item(i), var, newCat, freqTable);
            }
        }
    }

    /**
     * Walks nested node elements depth-first, writing each node's value into codes[level]. At
     * depth codes.length-1 it stores a cell. Example with two dimensions: the root is at -1, its
     * children set codes[0], their children set codes[1] and are leaves. Leaves are not descended
     * further; their statistics are read with tag searches instead.
     */
    private void recurseNodeElements(Element elmt,
                                     Matrix m,
                                     String codes[],
                                     int level) {
        if (level >= 0) {
            codes[level] = elmt.getAttribute("value");
            if (level == codes.length-1) { //leaf
                // Measures tables use either sumStat, with mean and wn, or msrStat, with avg and
                // count. Statistics are matched to measures by position.
                if (m.getContentType() == ContentType.MEASURES) {
                    NodeList stats = elmt.getElementsByTagName("sumStat");
                    NodeList cellStats = elmt.getElementsByTagName("cellStat");
                    if (stats.getLength() == 0)
                        stats = elmt.getElementsByTagName("msrStat");

                    assert (stats.getLength() == measures.length) ;
                    MeasureStatistic tmpStats[] = new MeasureStatistic[measures.length];
                    for (int i = 0; i < measures.length; i++) {

                        Element stat = (Element) stats.item(i);
                        Element cellStat = null;
                        try {
                            cellStat = (Element) cellStats.item(i);
                        }
                        catch (Exception e) {
                            logger.error(e, e);
                        }
                        // Every value starts as NaN, so any attribute that is absent or unparsable
                        // stays NaN.
                        double mean = Double.NaN;
                        double min = Double.NaN;
                        double max = Double.NaN;
                        double sum = Double.NaN;
                        double stdDev = Double.NaN;
                        double conf95min = Double.NaN;
                        double conf95max = Double.NaN;
                        double conf99min = Double.NaN;
                        double conf99max = Double.NaN;
                        double n = Double.NaN;
                        double pct = Double.NaN;
                        double se_of_mean = Double.NaN;
                        double se_of_pct = Double.NaN;

                        try {
                            String meanAttrName = stat.getTagName().equals("sumStat") ? "mean" : "avg";
                            mean = Double.parseDouble(stat.getAttribute(meanAttrName));
                        }
                        catch (Exception e) {}

                        try {
                            min = Double.parseDouble(stat.getAttribute("min"));
                        }
                        catch (NumberFormatException e) {}
                        try {
                            max = Double.parseDouble(stat.getAttribute("max"));
                        }
                        catch (NumberFormatException e) {}
                        try {
                            sum = Double.parseDouble(stat.getAttribute("sum"));
                        }
                        catch (NumberFormatException e) {}
                        try {
                            stdDev = Double.parseDouble(stat.getAttribute("stdDev"));
                        }
                        catch (NumberFormatException e) {}
                        try {
                            conf95min = Double.parseDouble(stat.getAttribute("conf95Min"));
                        }
                        catch (NumberFormatException e) {}
                        try {
                            conf95max = Double.parseDouble(stat.getAttribute("conf95Max"));
                        }
                        catch (NumberFormatException e) {}
                        try {
                            conf99min = Double.parseDouble(stat.getAttribute("conf99Min"));
                        }
                        catch (NumberFormatException e) {}
                        try {
                            conf99max = Double.parseDouble(stat.getAttribute("conf99Max"));
                        }
                        catch (NumberFormatException e) {}
                        // The flags on the measure are only ever set to true, so one cell with a
                        // value marks the measure for the whole table.
                        if (cellStat != null) {
                            try {
                                pct = Double.parseDouble(cellStat.getAttribute("pct"));
                                measures[i].setHasPct(true);
                            }
                            catch (NumberFormatException e) {}
                            try {
                                se_of_pct = Double.parseDouble(cellStat.getAttribute("SEofPctJRR"));
                                measures[i].setHasSEofPCTJRR(true);
                            }
                            catch (NumberFormatException e) {}
                        }
                        try {
                            se_of_mean = Double.parseDouble(stat.getAttribute("SEofMeanJRR"));
                            measures[i].setHasSEofMeanJRR(true);
                        }
                        catch (NumberFormatException e) {}

                        try {
                            String nAttrName = stat.getTagName().equals("sumStat") ? "wn" : "count";
                            n = Double.parseDouble(stat.getAttribute(nAttrName));
                        }
                        catch (NumberFormatException e) {}

                        // Uses the 16-argument form: after the confidence bounds come the standard
                        // error of the mean, the percentage and its standard error.
                        tmpStats[i] = new MeasureStatistic(measures[i].getCode(),
                                                 new Double(mean),
                                                 new Double(min),
                                                 new Double(max),
                                                 new Double(sum),
                                                 new Double(n),
                                                 new Double(stdDev),
                                                 new Double(conf95min),
                                                 new Double(conf95max),
                                                 new Double(conf99min),
                                                 new Double(conf99max),
                                                 new Double(se_of_mean),
                                                 new Double(pct),
                                                 new Double(se_of_pct),
                                                 new Double(0),
                                                 0);
                    }
                    // mean table cells carry no frequency
                    TabulateCell cell = new TabulateCell(codes, 0, m.getContentTypeObject(), tmpStats.length);
                    cell.addMeasureStatistic(tmpStats);
                    m.setCell(cell);
                }
                else {
                    // Count tables need wObs on every leaf; it is parsed without a fallback.
                    double freq = Double.parseDouble(elmt.getAttribute("wObs"));
                    TabulateCell cell = m.setCell(codes, freq);
                    Element cellStat = (Element)elmt.getElementsByTagName("cellStat").item(0);
                    if (cellStat != null) {
                        String SEofPctJRRString = cellStat.getAttribute("SEofPctJRR");
                        if (SEofPctJRRString != null) {
                            // An unparsable standard error gives a NaN on the cell and leaves the
                            // matrix flag untouched.
                            try {
                                cell.setSEofPctJRR(Double.parseDouble(SEofPctJRRString));
                                m.setHasSEofPctJRR(true);
                            }
                            catch (NumberFormatException e) {
                                cell.setSEofPctJRR(Double.NaN);
                            }
                        }
                    }
                }
            }
        }

        // Descend only while the leaf depth is not yet reached.
        if (level < codes.length - 1) { // let's take this subtree
            NodeList children = elmt.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                recurseNodeElements((Element)children.item(i),m, codes, level+1);
            }
        }
    }

    /**
     * Builds a sorted map from "seqNr¤category value" to the category's weighted count and valid
     * flag. Each tableReport is tied to its first varDef whose varOper is not "descr". Every
     * nodeElmnt in that report then adds an entry, and a later duplicate key overwrites an earlier
     * one.
     */
    private Map getFreqTable(Element freq) {
        Map freqTable = new TreeMap();
        NodeList tables = freq.getElementsByTagName("tableReport");
        Element table, varDef, nodeElmnt;
        NodeList nodeElmnts;
        String varNo, catCode;
        FreqElement freqelement;
        for (int i = 0; i<tables.getLength(); i++) {
            table = (Element)tables.item(i);
            varDef = (Element)table.getElementsByTagName("varDef").item(0);
            int j = 1;
            // Skips leading descr varDefs, so the key uses the break or count variable's seqNr.
            while (varDef.getAttribute("varOper").equals("descr")) {
                varDef = (Element)table.getElementsByTagName("varDef").item(j);
                j++;
            }
            varNo = varDef.getAttribute("seqNr");
            nodeElmnts = table.getElementsByTagName("nodeElmnt");
            for (int k = 0; k<nodeElmnts.getLength(); k++) {
                nodeElmnt = (Element)nodeElmnts.item(k);
                catCode = nodeElmnt.getAttribute("value");
                boolean valid = true;
                freqelement = new FreqElement();
                // Only "Y" marks the category as not valid.
                if (nodeElmnt.getAttribute("missing").equals("Y"))
                    valid = false;
                freqelement.setValid(valid);
                // wObs is required; new Double throws NumberFormatException on an absent or
                // non-numeric value.
                freqelement.setFreq(new Double(nodeElmnt.getAttribute("wObs")));
                freqTable.put(varNo+"\u00a4"+catCode, freqelement);
            }
        }
        return freqTable;
    }

    /**
     * DefaultHandler ignores recoverable errors, so error is overridden to rethrow and make the
     * parse fail. Warnings are only logged, and fatal errors keep DefaultHandler's behaviour of
     * throwing.
     */
    static class MyErrorHandler extends DefaultHandler {

        private static Log logger = LogFactory.getLog(MyErrorHandler.class);

        public void error(SAXParseException e) throws SAXParseException {
            throw e;
        }

        public void warning(SAXParseException err) throws SAXParseException {
            logger.error(err, err);
        }
    }

    /**
     * Takes effect for later parses, since the text is read while variables are built.
     */
    public void setCategoryText(String text) {
        CATEGORIES = text;
    }

    /**
     * Takes effect for later parses: it names level 0 and labels the root category of each
     * variable.
     */
    public void setAllText(String text) {
        ALL_LEVEL = text;
    }

}
