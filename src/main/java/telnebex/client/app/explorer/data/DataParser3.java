/*
 * Turns one XML analysis result into a TelnebexData object. It picks a correlation, breakdown,
 * regression, descriptives, cross-tab, descriptive-breakdown or scatter-plot result by the tag of
 * the root's first element child. Each process method builds its result and stores it in the
 * shared field data, which getDataFromString then returns with the weighted flag set. Tabulated
 * results are built in three steps: getFreqTable gathers frequencies keyed by variable code and
 * category value, processVarDef and addSubCats use those entries to build category trees, and
 * recurseNodeElements walks the tableRoot tree to fill Matrix cells. The fields weighted, measures
 * and data are per-call state, so one instance should parse only one document at a time.
 */
package telnebex.client.app.explorer.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DataParser3 {

    /**
     * One parser is created per instance and reused for every call, so the features set in the
     * constructor apply to every parse.
     */
    DOMParser parser;
    /**
     * Holds the result of whichever process method ran last; getDataFromString reads it right
     * after dispatch and stamps the weighted flag on it.
     */
    TelnebexData data = null;
    /**
     * A one-slot array shared by the process method that creates it, processVarDef (which fills or
     * relabels slot 0 for a "descr" variable) and recurseNodeElements (which builds one statistic
     * per slot).
     */
    MeasureVariable[] measures;
    /**
     * Copied from the caller before dispatch so that the Matrix constructors in the process
     * methods receive it.
     */
    boolean weighted;
    boolean median = false;
    /**
     * Localized label of the root level and its root category; setAllText replaces it for later
     * parses.
     */
    String ALL_LEVEL = i18n.getString("table_96");
    /**
     * Localized level name used when a category gives none; setCategoryText replaces it for later
     * parses.
     */
    String CATEGORIES = i18n.getString("table_99");
    private static Log logger = LogFactory
            .getLog(DataParser3.class);

    public DataParser3(){
        this.parser = new DOMParser();
        parser.setErrorHandler(new MyErrorHandler());
        try {
            // keep external entities and DTDs from being resolved
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Whitespace that a grammar marks as ignorable is dropped, but other whitespace text
            // nodes can still appear, which is why getFirstChild and the recursive walks skip
            // non-element children.
            parser.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", false);
            // With deferred expansion, Xerces builds DeferredTextImpl nodes, and addSubCats tests
            // for that class when it skips text children.
            parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", true);
        } catch (Exception e) {
            // A feature that cannot be set is logged and construction continues; features after
            // the failing one in this block stay at the parser defaults.
            logger.error(e, e);
        }
    }


    /**
     * Wraps the string in a reader and delegates, so every input form goes through the same
     * dispatch.
     */
    public TelnebexData getDataFromString(String data, boolean weighted) throws Exception{
        InputSource ins = new InputSource(new StringReader(data));
        return getDataFromString(ins, weighted);
    }

    /**
     * Wraps the stream in an InputSource and delegates to the common overload.
     */
    public TelnebexData getDataFromString(InputStream data, boolean weighted) throws IOException, SAXException{
        InputSource ins = new InputSource(data);
        return getDataFromString(ins, weighted);
    }

    public TelnebexData getDataFromString(InputSource source, boolean weighted) throws IOException, SAXException{
        // A parse error reaches MyErrorHandler, whose error method rethrows it, so this call ends
        // with an exception and no process method runs.
        parser.parse(source);
        Document doc = parser.getDocument();
        // This must be set before dispatch because the Matrix built inside the process methods
        // reads this field.
        this.weighted = weighted;
        Element root = doc.getDocumentElement();
        // The dispatch looks only at the first element child of the root; any later siblings are
        // ignored.
        Element elmt = getFirstChild(root);
        // Both "ntab" and "freq" go to processNTab, which tells them apart by node name to decide
        // where its frequency table comes from.
        if (elmt.getTagName().equals("ntab")) {
            processNTab(elmt);
            } else if (elmt.getTagName().equals("descBreak")) {
            processDescBreak(elmt);
            } else if (elmt.getTagName().equals("breakdown")) {
            processBreakdown(elmt);
            } else if (elmt.getTagName().equals("descriptives")) {
            processDescriptives(elmt);
        } else if (elmt.getTagName().equals("dataList")) {
            processDataList(elmt);
        } else if (elmt.getTagName().equals("freq")) {
            processNTab(elmt);
        } else if (elmt.getTagName().equals("multReg")) {
            processMultReg(elmt);
        } else if (elmt.getTagName().equals("corr")) {
            processCorr(elmt);
        }
        // The flag is set on every result type the same way, whichever branch built it.
        data.setIsWeighted(weighted);
        return data;
    }


/**
 * Scans direct children in document order and returns the first element, skipping text and comment
 * nodes, or null when there is no element child.
 */
private Element getFirstChild(Element root) {
    NodeList list = root.getChildNodes();
    int size = list.getLength();
    for (int i=0;i<size;i++) {
        if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
            return (Element)list.item(i);
        }
    }
    return null;
}


private void processCorr (Element corr) {
    // first find the variable details
    int numVars = Integer.parseInt(corr.getAttribute("nVars"));
    // missDel is 1 only for the exact value "pairwise"; any other value, or a missing attribute,
    // gives 0.
    int missDel =0;
    if(corr.getAttribute("missDeletion").equals("pairwise")){
        missDel =1;
    }
    // getElementsByTagName returns all descendants in document order, so that order sets each
    // variable's index, which the 1-based tblOrder values below refer to.
    NodeList varDefs = corr.getElementsByTagName("varDef");
    // Assertions run only with -ea; otherwise a count mismatch goes unnoticed here.
    assert(varDefs.getLength()==numVars):"numVars not matching actual number of listed variables";
    CorrData corrData = new CorrData(numVars , missDel);
    for(int i=0;i<varDefs.getLength();i++){
        Element varDef = (Element) varDefs.item(i);
        corrData.addVariable(varDef.getAttribute("name") , varDef.getAttribute("label"));
    }
    // correlations
    NodeList values = corr.getElementsByTagName("corrValue");
    for(int i=0;i<values.getLength();i++){
        Element corrValue = (Element) values.item(i);
        // tblOrder attributes are 1-based; tblOrderX=1 and tblOrderY=3 address the variables at
        // indexes 0 and 2.
        int orderX = Integer.parseInt(corrValue.getAttribute("tblOrderX"))-1;
        int orderY = Integer.parseInt(corrValue.getAttribute("tblOrderY"))-1;
        double value = Double.parseDouble(corrValue.getAttribute("value"));
        double wn =  Double.parseDouble(corrValue.getAttribute("wn"));
        // Sign stays NaN when the attribute is absent (getAttribute gives "") or is "NA"; any
        // other text must parse as a double.
        double sign = Double.NaN;
        if (!corrValue.getAttribute("sign").equals("") && !corrValue.getAttribute("sign").equals("NA")) {
            sign =  Double.parseDouble(corrValue.getAttribute("sign"));
        }
        // Only pairs with X before Y are stored. If the input lists all nine cells of a
        // three-variable matrix, only (1,2), (1,3) and (2,3) are added, and the diagonal and
        // mirrored cells are skipped.
        if (orderX < orderY) {
            corrData.addValue(corrData.getVariableName(orderX) , corrData.getVariableName(orderY) , value, wn, sign);
        }
    }
    data = corrData;
}


private void processBreakdown(Element breakdown) {
    // Frequencies come from every tableReport under the breakdown element; processVarDef uses them
    // to build the break variable's categories.
    Map freqTable = getFreqTable(breakdown);
    NodeList varDefs = breakdown.getElementsByTagName("varDef");
    assert(varDefs.getLength() == 2): "This method of analysis must have only one breakdown var, and only one" +
            "measure var";
    NodeList sumStats = breakdown.getElementsByTagName("sumStat");
    NodeList cellStats = breakdown.getElementsByTagName("cellStat");
    int nGroups = 1;
    // nGroups is required. Whether it is below 30 is passed as one of the MeasureVariable flags,
    // so 29 groups gives true and 30 gives false.
    nGroups = Integer.parseInt(breakdown.getAttribute("nGroups"));
    // One dimension: the single break variable; the measure is carried separately in the measures
    // array.
    Matrix m = new Matrix(1, weighted);
    m.setContentType(ContentType.MEASURES);
    MeasureVariable msrVar = new MeasureVariable("msr", "msr", 2, true, true,
            true, true, true , true, nGroups <30, false, 0, 1);
    // The slot is filled before processVarDef runs, so a "descr" varDef renames this msrVar
    // instead of creating a new one.
    measures = new MeasureVariable[1];
    measures[0] = msrVar;
    m.setMeasures(measures);
    for (int i=0; i<varDefs.getLength(); i++) {
        processVarDef((Element)varDefs.item(i), m, freqTable);
    }
    // Registers the array again after processVarDef has relabeled slot 0.
    m.setMeasures(measures);
    double mean = 0;
    double n = 0;
    double min = 0;
    double max = 0;
    double sum = 0;
    double sumSquares = 0;
    double stdDev = 0;
    double conf95min = 0;
    double conf95max = 0;
    double conf99min = 0;
    double conf99max = 0;
    double whiskerLo = Double.NaN;
    double pct25 = Double.NaN;
    double pct50 = Double.NaN;
    double pct75 = Double.NaN;
    double whiskerHi = Double.NaN;
    double PCT = Double.NaN;
    double SEofPCT = Double.NaN;
    // sumStat and cellStat elements are paired by index i in document order, so the nth group's
    // percentage comes from the nth cellStat.
    int length = sumStats.getLength();
    for (int i=0; i<length; i++) {
        Element sumStat = (Element)sumStats.item(i);
        Element cellStat = null;
        // NodeList.item returns null for an index past the end, so fewer cellStats than sumStats
        // leaves cellStat null rather than throwing.
        try{
            cellStat = (Element)cellStats.item(i);
        }catch(Exception e){
            logger.error(e , e);
        }
        String value = null;
        // The group code is the value of the enclosing nodeElmnt; a sumStat under any other parent
        // keeps a null code and, under a sumElmnt, becomes the total cell.
        Element parent = (Element) sumStat.getParentNode();
        if (parent.getTagName().equals("nodeElmnt")) {
            value = parent.getAttribute("value");
        }
        String[] codes = {value};
        // These six attributes are required; a missing one throws NumberFormatException out of the
        // parse.
        mean = Double.parseDouble(sumStat.getAttribute("mean"));
        n = Double.parseDouble(sumStat.getAttribute("wn"));
        min = Double.parseDouble(sumStat.getAttribute("min"));
        max = Double.parseDouble(sumStat.getAttribute("max"));
        sum = Double.parseDouble(sumStat.getAttribute("sum"));
        sumSquares = Double.parseDouble(sumStat.getAttribute("sumOfSquares"));
        // handle Jacknife Variance
        double SEofMean;
        // A missing attribute reads as "", which makes parseDouble throw, so SEofMean becomes NaN.
        // Once any group has a value, both msrVar and the matrix stay flagged for the rest of the
        // loop.
        try {
            SEofMean = Double.parseDouble(sumStat.getAttribute("SEofMeanJRR"));
            msrVar.setHasSEofMeanJRR(true);
            m.setHasSEofMeanJRR(true);
        } catch (NumberFormatException ex) {
            SEofMean = Double.NaN;
        }
        // Reset for each group so that a failed parse below cannot carry over the previous group's
        // values.
        PCT = Double.NaN;
        SEofPCT = Double.NaN;
        if(cellStat != null){
            try {
                // pct is read only after SEofPctJRR parses, so a cellStat that has pct but no
                // SEofPctJRR leaves PCT at NaN.
                SEofPCT = Double.parseDouble(cellStat.getAttribute("SEofPctJRR"));
                msrVar.setHasSEofPCTJRR(true);
                m.setHasSEofPctJRR(true);
                PCT = Double.parseDouble(cellStat.getAttribute("pct"));
                msrVar.setHasPct(true);
            } catch (NumberFormatException ex) {
            }
        }
        try {
            stdDev = Double.parseDouble(sumStat.getAttribute("stdDev"));
        } catch (NumberFormatException ex) {
            stdDev = Double.NaN;
        }
        try {
            conf95min = Double.parseDouble(sumStat.getAttribute("conf95Min"));
        } catch (NumberFormatException ex) {
            conf95min = Double.NaN;
        }
        try {
            conf95max = Double.parseDouble(sumStat.getAttribute("conf95Max"));
        } catch (NumberFormatException ex) {
            conf95max = Double.NaN;
        }
        try {
            conf99min = Double.parseDouble(sumStat.getAttribute("conf99Min"));
        } catch (NumberFormatException ex) {
            conf99min = Double.NaN;
        }
        try {
            conf99max = Double.parseDouble(sumStat.getAttribute("conf99Max"));
        } catch (NumberFormatException ex) {
            conf99max = Double.NaN;
        }
        // Reset for each group because the try below may stop partway through.
        whiskerLo = Double.NaN;
        pct25 = Double.NaN;
        pct50 = Double.NaN;
        pct75 = Double.NaN;
        whiskerHi = Double.NaN;
        // The five values share one try. If whiskerLow and pct25 parse but pct50 is missing, the
        // first two keep their values and the last three stay NaN.
        try {
            whiskerLo = Double.parseDouble(sumStat.getAttribute("whiskerLow"));
            pct25 = Double.parseDouble(sumStat.getAttribute("pct25"));
            pct50 = Double.parseDouble(sumStat.getAttribute("pct50"));
            pct75 = Double.parseDouble(sumStat.getAttribute("pct75"));
            whiskerHi = Double.parseDouble(sumStat.getAttribute("whiskerHigh"));
        } catch (NumberFormatException ex) {
        }
        // Quartiles are passed as pct50, pct25, pct75, then the two whiskers, in the same
        // positions processDescriptives uses.
        MeasureStatistic mStat = new MeasureStatistic(((MeasureVariable)m.getMeasureList().get(0)).getCode(),
                Double.valueOf(mean), Double.valueOf(min), Double.valueOf(max), Double.valueOf(sum),
                Double.valueOf(n), Double.valueOf(stdDev), ((Double.valueOf(conf95min))),
                Double.valueOf(conf95max), Double.valueOf(conf99min), Double.valueOf(conf99max),
                Double.valueOf(pct50),Double.valueOf(pct25), Double.valueOf(pct75),
                Double.valueOf(whiskerLo), Double.valueOf(whiskerHi),
                Double.valueOf(sumSquares), Double.valueOf(SEofMean),
                Double.valueOf(PCT), Double.valueOf(SEofPCT), 0, Double.valueOf(0.0));
        // The cell is keyed by the one-element codes array holding the group value.
        TabulateCell cell = new TabulateCell(codes, 0.0, m.getContentTypeObject(), 1);
        MeasureStatistic[] mStats = {mStat};
        cell.addMeasureStatistic(mStats);

        // The sumElmnt statistic is the overall total; every other statistic becomes a per-group
        // cell.
        if (parent.getTagName().equals("sumElmnt")) {
            m.setTotalCell(cell);
        } else {
            m.setCell(cell);
        }
    }
    data = new TabulateData(m);
}


private void processMultReg(Element multReg) {
    RegressionData tmpData = new RegressionData();
    // Only the first regSolution, and only the first dependent inside it, are read.
    Element regSolution = (Element)multReg.getElementsByTagName("regSolution").item(0);
    Element dependent = (Element)regSolution.getElementsByTagName("dependent").item(0);
    String missDeletion = multReg.getAttribute("missDeletion");
    String method = multReg.getAttribute("method");
    // Every numeric attribute from here to intercept is required; a missing one throws
    // NumberFormatException and nothing is stored in data.
    int predsInModel = Integer.parseInt(multReg.getAttribute("predsInModel"));
    int predsIncluded = Integer.parseInt(regSolution.getAttribute("predsIncluded"));
    double validN =  Double.parseDouble(regSolution.getAttribute("validN"));
    double multR =  Double.parseDouble(regSolution.getAttribute("multR"));
    double multRSquared =  Double.parseDouble(regSolution.getAttribute("multRSquared"));
    double adjRSquared =  Double.parseDouble(regSolution.getAttribute("adjRSquared"));
    double fValue =  Double.parseDouble(regSolution.getAttribute("fValue"));
    double fSign =  Double.parseDouble(regSolution.getAttribute("fSign"));
    double intercept =  Double.parseDouble(dependent.getAttribute("intercept"));
    // The dependent's seqNr serves as its code, as seqNr does for variables in processVarDef.
    String depVarCode = dependent.getAttribute("seqNr");
    String depVarName = dependent.getAttribute("name");
    String depVarLabel = dependent.getAttribute("label");
    // put these into object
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
    //Predictors
    NodeList predictors = regSolution.getElementsByTagName("predictor");
    for(int i=0;i<predictors.getLength();i++){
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
        tmpData.setPredictor(new Predictor(code , label , _B , _SE_B , _beta, _signB, _TB,
                _tolerance , name, file));
    }
    data = tmpData;
}



private void processDescriptives(Element descriptives) {
    NodeList varDefs = descriptives.getElementsByTagName("varDef");
    // Holds only with -ea enabled; only item 0 is read below in either case.
    assert(varDefs.getLength()==1);// only one variable in descriptives
    NodeList sumStats = descriptives.getElementsByTagName("sumStat");
    assert(sumStats.getLength()==1);// only one set of stats here
    boolean hasMeanOfSe=false;
    // A zero-dimension matrix; it serves only to supply the content type object for the summary
    // cell.
    Matrix m = new Matrix(0);
    m.setContentType(ContentType.MEASURES);

    MeasureVariable msrVar = new MeasureVariable("msr", "msr", 2, true, true, true,
            true, true, 0);
    measures = new MeasureVariable[1];
    measures[0] = msrVar;
    m.setMeasures(measures);
    Element varDef = (Element)varDefs.item(0);
    assert(varDef.getAttribute("varOper").equals("descr"));
    String code = varDef.getAttribute("seqNr");
    String label = varDef.getAttribute("label");
    // test if variable is plausible value or not
    String isPV = varDef.getAttribute("isPV");
    if (isPV != null && isPV.equals("yes")) {
        measures[0].setIsPlausibleValues(true);
    }
    String[] codes = {code};
    // The first six values are required and parsed without a fallback; the rest default to NaN
    // when absent or unparsable.
    double mean = 0;
    double n = 0;
    double min = 0;
    double max = 0;
    double sum = 0;
    double sumSquares = 0;
    double stdDev = 0;
    double conf95min = 0;
    double conf95max = 0;
    double conf99min = 0;
    double conf99max = 0;
    double SEofMean = 0;
    double whiskerLo = Double.NaN;
    double pct25 = Double.NaN;
    double pct50 = Double.NaN;
    double pct75 = Double.NaN;
    double whiskerHi = Double.NaN;
    Element sumStat = (Element)sumStats.item(0);
    mean = Double.parseDouble(sumStat.getAttribute("mean"));
    n = Double.parseDouble(sumStat.getAttribute("wn"));
    min = Double.parseDouble(sumStat.getAttribute("min"));
    max = Double.parseDouble(sumStat.getAttribute("max"));
    sum = Double.parseDouble(sumStat.getAttribute("sum"));
    sumSquares = Double.parseDouble(sumStat.getAttribute("sumOfSquares"));
    // hasMeanOfSe is copied onto the result at the end so callers can tell whether a standard
    // error is present.
    try {
        SEofMean = Double.parseDouble(sumStat.getAttribute("SEofMeanJRR"));
        m.setHasSEofMeanJRR(true);
        hasMeanOfSe = true;
    } catch (NumberFormatException ex) {
        SEofMean = Double.NaN;
    }
    try {
        stdDev = Double.parseDouble(sumStat.getAttribute("stdDev"));
    } catch (NumberFormatException ex) {
        stdDev = Double.NaN;
    }
    try {
        conf95min = Double.parseDouble(sumStat.getAttribute("conf95Min"));
    } catch (NumberFormatException ex) {
        conf95min = Double.NaN;
    }
    try {
        conf95max = Double.parseDouble(sumStat.getAttribute("conf95Max"));
    } catch (NumberFormatException ex) {
        conf95max = Double.NaN;
    }
    try {
        conf99min = Double.parseDouble(sumStat.getAttribute("conf99Min"));
    } catch (NumberFormatException ex) {
        conf99min = Double.NaN;
    }
    try {
        conf99max = Double.parseDouble(sumStat.getAttribute("conf99Max"));
    } catch (NumberFormatException ex) {
        conf99max = Double.NaN;
    }
    // The five box-plot values share one try, so a missing value leaves it and every later one
    // NaN, while earlier ones keep their parsed values.
    try {
        whiskerLo = Double.parseDouble(sumStat.getAttribute("whiskerLow"));
        pct25 = Double.parseDouble(sumStat.getAttribute("pct25"));
        pct50 = Double.parseDouble(sumStat.getAttribute("pct50"));
        pct75 = Double.parseDouble(sumStat.getAttribute("pct75"));
        whiskerHi = Double.parseDouble(sumStat.getAttribute("whiskerHigh"));
    } catch (NumberFormatException ex) {
    }
    // Percentage and its error are always NaN here, since descriptives are read without a
    // cellStat.
    MeasureStatistic mStat = new MeasureStatistic(code, Double.valueOf(mean), Double.valueOf(min), Double.valueOf(max), Double.valueOf(sum),
            Double.valueOf(n), Double.valueOf(stdDev), Double.valueOf(conf95min),
            Double.valueOf(conf95max), Double.valueOf(conf99min), Double.valueOf(conf99max),Double.valueOf(pct50),
            Double.valueOf(pct25),Double.valueOf(pct75), Double.valueOf(whiskerLo), Double.valueOf( whiskerHi),
            Double.valueOf(sumSquares), Double.valueOf(SEofMean) , Double.valueOf(Double.NaN), Double.valueOf(Double.NaN), 0, Double.valueOf(0.0));
    TabulateCell cell = new TabulateCell(codes, 0.0, m.getContentTypeObject(), 1);
    cell.addMeasureStatistic(new MeasureStatistic[] {mStat});

    // Each interval needs low, high, wn and density; they become frequency-polygon bins in
    // document order.
    NodeList intervals = descriptives.getElementsByTagName("interval");
    ArrayList polygonIntervals = new ArrayList(intervals.getLength());
    for (int i=0; i<intervals.getLength(); i++) {
        Element interval = (Element)intervals.item(i);
        double low = Double.NaN;
        double high = Double.NaN;
        double count = Double.NaN;
        double density= Double.NaN;
        low = Double.parseDouble(interval.getAttribute("low"));
        high = Double.parseDouble(interval.getAttribute("high"));
        count = Double.parseDouble(interval.getAttribute("wn"));
        density = Double.parseDouble(interval.getAttribute("density"));
        polygonIntervals.add(new FreqPolygonCell(low, high, count, density));
    }
        // The result is FrequencyPolygonData rather than TabulateData; the summary cell travels
        // with the bins.
        data = new FrequencyPolygonData(polygonIntervals, cell);
        ((FrequencyPolygonData)data).setVarLabel(label);
        ((FrequencyPolygonData)data).setHasSEofMeanJRR(hasMeanOfSe);
        ((FrequencyPolygonData)data).setHasPlausibleValues(getIsPlausible(varDef));
}


private void processNTab(Element nTab) {
    Map freqTable;
    // For a "freq" root the element itself is the frequency source; for "ntab" the first
    // descendant freq element is used.
    if (nTab.getNodeName().equals("freq")) {
        freqTable = getFreqTable(nTab);
    } else {
        Element freq = (Element)nTab.getElementsByTagName("freq").item(0);
        freqTable = getFreqTable(freq);
    }
    // The first element child is taken as the table report that holds the varDefs and the
    // tableRoot.
    Element tableReport = getFirstChild(nTab);
    Element tableRoot = (Element)tableReport.getElementsByTagName("tableRoot").item(0);
    int nVars = 0;
    try {
        nVars = Integer.parseInt(tableReport.getAttribute("nVars"));
    } catch (NumberFormatException ex) {
        nVars= 1;// a default, if its not stated on the attribute
    }
    Matrix m = new Matrix(nVars, weighted);
    // recurseNodeElements writes one code per depth into this array, so nVars must equal the depth
    // of the tableRoot tree. With nVars 2, grandchildren of tableRoot become cells.
    String[] catCodes = new String[nVars];
    NodeList nodelist = tableReport.getElementsByTagName("varDef");
    for (int i=0; i<nodelist.getLength(); i++) {
        processVarDef((Element)nodelist.item(i), m, freqTable);
    }
    // Variables must be registered before this call so that the matrix knows its dimensions when
    // cells are set.
    processTableRoot(tableRoot, m, catCodes);// process result set of table
    data = new TabulateData(m);
}


private void processDescBreak(Element descBreak) {
    Element freq = (Element)descBreak.getElementsByTagName("freq").item(0);
    Map freqTable = getFreqTable(freq);
    Element tableReport = getFirstChild(descBreak);
    Element tableRoot = (Element)tableReport.getElementsByTagName("tableRoot").item(0);
    // nDims is required and sets both the matrix dimension count and the depth at which cells are
    // read.
    int nDims = Integer.parseInt(tableRoot.getAttribute("nDims"));
    Matrix m = new Matrix(nDims, weighted);
    m.setContentType(ContentType.MEASURES);
    // Slot 0 starts null, so processVarDef creates the MeasureVariable from the "descr" varDef.
    measures = new MeasureVariable[1];
    String[] catCodes = new String[nDims];
    NodeList nodelist = tableReport.getElementsByTagName("varDef");
    for (int i=0; i<nodelist.getLength(); i++) {
        processVarDef((Element)nodelist.item(i), m, freqTable);
    }
    // Registers the measure only after processVarDef has filled slot 0.
    m.setMeasures(measures);
    processTableRoot(tableRoot, m, catCodes);// process result set of table
    data = new TabulateData(m);
}


private void processDataList(Element dataList) {
    NodeList vars = dataList.getElementsByTagName("varDef");
    // The scatter data is sized by the number of varDef elements, and variables are set in
    // document order.
    ScatterPlotData tmpData = new ScatterPlotData(vars.getLength());
    for(int i=0;i<vars.getLength();i++){
        Element var = (Element) vars.item(i);
        tmpData.setVariable(var.getAttribute("name") , var.getAttribute("label") , var.getAttribute("timeDmns"));
    }
    // pairedData takes precedence; multipleDataValues is looked up only when there is no
    // pairedData, and with neither only the variables are set.
    Element pairedData = (Element) dataList.getElementsByTagName("pairedData").item(0);
    // if XY data
    if(pairedData != null){
        processPairedData(tmpData , pairedData);
    }else{
        Element multipleDataValues = (Element) dataList.getElementsByTagName("multipleDataValues").item(0);
        // if XYZ Data
        if(multipleDataValues != null){
            processMultipleDataValues(tmpData , multipleDataValues);
        }
    }
    data = tmpData;
}


private void processMultipleDataValues(ScatterPlotData tmpData , Element multipleDataValues) {
    NodeList recs = multipleDataValues.getElementsByTagName("rec");
    int numRecs = recs.getLength();
    // The point array is sized to the record count before points are added one by one.
    tmpData.setArraySize(numRecs);
    for(int i=0;i<numRecs;i++){
        Element rec = (Element) recs.item(i);
        // Each point string is the record's values attribute followed by ";" and its weight.
        ScatterPoint point = new ScatterPoint(rec.getAttribute("values") + ";" + rec.getAttribute("wgt") , true);
        tmpData.setPoint(point);
    }
}

private void processPairedData(ScatterPlotData tmpData , Element pairedData) {
    NodeList pairs = pairedData.getElementsByTagName("XY");
    tmpData.setArraySize(pairs.getLength());
    // All six values are parsed before any setter runs, so a missing tCorr leaves corr, intercept
    // and slope unset too. The failure is logged and the points are still loaded.
    try{
        double[] minValues = new double[]{Double.parseDouble(pairedData.getAttribute("xMin")),
                                            Double.parseDouble(pairedData.getAttribute("yMin"))};
        double[] maxValues = new double[]{Double.parseDouble(pairedData.getAttribute("xMax")),
                                            Double.parseDouble(pairedData.getAttribute("yMax"))};
        double corr = Double.parseDouble(pairedData.getAttribute("corr"));
        double intercept = Double.parseDouble(pairedData.getAttribute("intercept"));
        double slope = Double.parseDouble(pairedData.getAttribute("slope"));
        double corr_t = Double.parseDouble(pairedData.getAttribute("tCorr"));
        tmpData.setMinValues(minValues);
        tmpData.setMaxValues(maxValues);
        tmpData.setCorr(corr);
        tmpData.setIntercept(intercept);
        tmpData.setSlope(slope);
        tmpData.setCorr_t(corr_t);
    }catch(Exception e){
        logger.error(e, e);
    }

    for(int i=0;i<pairs.getLength();i++){
        Element xy = (Element) pairs.item(i);
        String xVal = xy.getAttribute("x");
        String yVal = xy.getAttribute("y");
        String wgt = xy.getAttribute("wgt");
        // A missing weight counts as 1.
        if(wgt.equals("")){wgt="1";}
        ScatterPoint point = new ScatterPoint(xVal + "\u00a4" + yVal + "\u00a4" + wgt , true);
        tmpData.setPoint(point);
    }
}


private void processVarDef(Element varDef, Matrix m, Map freqTable) {
    String code = varDef.getAttribute("seqNr");
    String label = varDef.getAttribute("label");
    String name = varDef.getAttribute("name");

    // count and break become tabulation variables and descr fills the measure slot; any other
    // varOper value is ignored.
    if (varDef.getAttribute("varOper").equals("count") || varDef.getAttribute("varOper").equals("break")) {

        TabulateVariable var = new TabulateVariable(code, label, 0, 0,
                varDef.getAttribute("type").equals("char"));
        // Level 0 is always the all-level; levels from levelDescr follow it.
        var.addLevel(0, ALL_LEVEL);
        var.setName(name);
        if (varDef.getAttribute("timeDmns") != null && varDef.getAttribute("timeDmns").equals("yes")) {
            var.setType(TabulateVariable.TIME);
        }
        NodeList levelDescriptions = varDef.getElementsByTagName("levelDescr");
        for (int i=0; i<levelDescriptions.getLength(); i++) {
            int levelNo = 0;
            Element levelDescr = (Element)levelDescriptions.item(i);
            try {
                // An unparsable levelNo is logged and the level name is added at level 0.
                levelNo = Integer.parseInt(levelDescr.getAttribute("levelNo"));
            } catch (Exception ex) {
                logger.error(ex, ex);
            }
            String levelName = levelDescr.getAttribute("levelName");
            var.addLevel(levelNo, levelName);
        }
        // Starting from the varDef builds the ALL-LEVEL root and removes every matched frequency
        // key, so the loop below sees only unmatched entries.
        addSubCats(varDef, var, null, freqTable);
        // at this point, the ones that have not been caught  here must be those with no categories above them
        if(freqTable != null){
            for (Iterator iterator = freqTable.keySet().iterator(); iterator.hasNext(); ) {
                String s = (String) iterator.next();
                StringTokenizer st = new StringTokenizer(s , "\u00a4");
                String tmp = st.nextToken();
                if(tmp.equals(var.getCode())){
                    tmp = st.nextToken();
                    FreqElement freqelement = (FreqElement)freqTable.get(s);
                    double freq = freqelement.getFreq();
                    boolean valid = freqelement.getValid();
                    TabulateCategory tmpCat = new TabulateCategory(tmp, tmp, freq, valid);
                    var.addCategory(tmpCat, 1 , CATEGORIES);
                    var.getRootCategory().addSubCategory(tmpCat);
                }
            }
        }

        // finish runs before the geo maps are attached, and processGeoMap checks levels against
        // the finished variable.
        var.finish();
        NodeList geoMaps = varDef.getElementsByTagName("geoMap");
        // Any geoMap makes the variable GEOGRAPHICAL, which overrides a TIME type set above.
        if (geoMaps.getLength() > 0) {
            var.setType(TabulateVariable.GEOGRAPHICAL);
        }
        for (int i=0; i<geoMaps.getLength(); i++) {
            processGeoMap((Element)geoMaps.item(i), var);
        }

        // A count variable becomes the matrix's statistic variable; a break variable becomes an
        // ordinary dimension.
        if (varDef.getAttribute("varOper").equals("count")) {
            m.setStatVariable(var);
            } else {
            m.setVariable(var);
        }
    } else if (varDef.getAttribute("varOper").equals("descr")) {
        // processDescBreak leaves the slot null, so a new measure is created; processBreakdown
        // pre-fills it, so only label and code are replaced.
        if (measures[0] == null) {
            measures[0] = new MeasureVariable(varDef.getAttribute("name"), varDef.getAttribute("label"),
                    0, true, true, true, true, true, true, false, false, 0, 1);
        } else {
            measures[0].setVarLabel(varDef.getAttribute("label"));
            measures[0].setCode(varDef.getAttribute("name"));
        }
        measures[0].setIsPlausibleValues(getIsPlausible(varDef));
    }
}




/**
 * True only for the exact attribute value "yes".
 */
private boolean getIsPlausible(Element varDef) {
    boolean plausible = false;
    String isPV = varDef.getAttribute("isPV");
    if (isPV != null && isPV.equals("yes")) {
        plausible=true;
    }
    return plausible;
}


private void processGeoMap(Element geoMap, TabulateVariable var) {
    String mapID = geoMap.getAttribute("mapId");
    String format = geoMap.getAttribute("format");
    // levelNo is required. A map is attached only to an existing level: with levels 0 to 2,
    // levelNo 3 is ignored.
    int level = Integer.parseInt(geoMap.getAttribute("levelNo"));
    if (level < var.getNumLevels()) {
        var.setGeoMap(mapID, format, level);
    }
}


private void processTableRoot(Element tableRoot, Matrix m, String[] codes) {
    // Starting at -1 means tableRoot itself writes no code, and its children fill codes[0].
    recurseNodeElements(tableRoot, m, codes, -1);
}

      
/**
 * Recursively mirrors the catGry/catgry tree under a varDef into TabulateCategory objects.
 * Elements with any other tag are skipped together with their subtrees.
 */
private void addSubCats(Element elmt, TabulateVariable var, TabulateCategory cat, Map freqTable) {
    boolean missing = false;
    int level = 0;
    String levelName;
    if (elmt.getTagName().equals("catGry") || elmt.getTagName().equals("catgry") || elmt.getTagName().equals("varDef")) {
        String value;
        String label;
        if (elmt.getTagName().equals("catGry") || elmt.getTagName().equals("catgry")) {
            value = elmt.getAttribute("value");
            label = elmt.getAttribute("label");
            try {
                // A missing or non-numeric level defaults to 1.
                level = Integer.parseInt(elmt.getAttribute("level"));
            } catch (Exception e) {
                level = 1;
            }
            levelName = elmt.getAttribute("levelName");
            // getAttribute gives "" for a missing attribute, so the empty check below is what
            // supplies CATEGORIES in that case.
            if (levelName == null) {
                levelName = CATEGORIES;
            }
            if (levelName.equals("")) {
                levelName=CATEGORIES;
            }
            missing = elmt.getAttribute("missing").equals("Y");
        }else {
            // The varDef itself becomes the level-0 root category, with the fixed value
            // "ALL-LEVEL" and the localized label.
            value = "ALL-LEVEL";
            label = ALL_LEVEL;
            level = 0;
            levelName = ALL_LEVEL;
        }

        TabulateCategory newCat = new TabulateCategory(value, label, 0.0, !missing);
        String s = var.getCode() + "\u00a4" + value;

        // leaf categories are only added when they have a frequency entry
        if(level == 0 || (elmt.getElementsByTagName("catgry").getLength()) > 0 || (elmt.getElementsByTagName("catGry").getLength()) > 0 || freqTable == null){
            if(cat != null){
                cat.addSubCategory(newCat);
            }
            var.addCategory(newCat, level, levelName);
        }else if(freqTable.containsKey(s)){
            newCat.setFrequency(((FreqElement)freqTable.get(s)).getFreq());
            if(cat != null){
                cat.addSubCategory(newCat);
            }
            var.addCategory(newCat, level, levelName);
        }

        // Removing the key keeps processVarDef's later loop from adding the category a second time
        // as a flat entry.
        freqTable.remove(s);
        //got to pass freq table here
        NodeList nodelist = elmt.getChildNodes();
        for (int i=0; i<nodelist.getLength(); i++) {
            // Deferred text nodes are skipped so that only element children reach the Element cast
            // in the recursive call.
            if((nodelist.item(i) instanceof DeferredTextImpl)){
                continue;
            }
            addSubCats((Element)nodelist.item(i), var, newCat, freqTable);
        }
    }
}


private void recurseNodeElements(Element elmt, Matrix m, String[] codes, int level) {
    if (level >= 0) {// do not process root varDef element
        // codes holds the path from the root, and each depth overwrites its own slot as the walk
        // moves between siblings.
        codes[level] = elmt.getAttribute("value");
        if (level == codes.length - 1) { // if at lowest level of hierarchy
            // Measure tables read statistics under the leaf node; cross tabs read the leaf's wObs
            // frequency.
            if (m.getContentType()==ContentType.MEASURES) { // ***** if breakdown, descriptives mean ********
                NodeList stats = elmt.getElementsByTagName("sumStat");
                NodeList cellStats = elmt.getElementsByTagName("cellStat");
                // When no sumStat exists, msrStat is read instead, and its mean and count come
                // from the "avg" and "count" attributes.
                if (stats.getLength()==0) {
                    stats = elmt.getElementsByTagName("msrStat"); // new stat name
                }
                assert(stats.getLength() == measures.length);
                MeasureStatistic[] tmpStats = new MeasureStatistic[measures.length];
                // One statistic is built per measure slot, matched by index to stat elements in
                // document order.
                for (int i=0; i<measures.length; i++) {
                    Element stat = (Element)stats.item(i);
                    Element cellStat = null;
                    try{
                        // Out-of-range items come back null, so a leaf without cellStats leaves
                        // pct and its error at NaN.
                        cellStat = (Element)cellStats.item(i);
                    }catch(Exception e){
                        logger.error(e, e);
                    }
                    // Every value starts as NaN and is parsed on its own, so one missing attribute
                    // leaves only that value NaN.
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
                        String meanAttrName = (stat.getTagName().equals("sumStat")) ? "mean" : "avg"; // new stat name
                        mean = Double.parseDouble(stat.getAttribute(meanAttrName));
                    } catch (Exception ex) {

                    }
                    try {
                        min = Double.parseDouble(stat.getAttribute("min"));
                    } catch (NumberFormatException ex3) {
                    }
                    try {
                        max = Double.parseDouble(stat.getAttribute("max"));
                    } catch (NumberFormatException ex4) {
                    }
                    try {
                        sum = Double.parseDouble(stat.getAttribute("sum"));
                    } catch (NumberFormatException ex4) {
                    }
                    try {
                        stdDev = Double.parseDouble(stat.getAttribute("stdDev"));
                    } catch (NumberFormatException ex5) {
                    }
                    try {
                        conf95min = Double.parseDouble(stat.getAttribute("conf95Min"));
                    } catch (NumberFormatException ex6) {
                    }
                    try {
                        conf95max = Double.parseDouble(stat.getAttribute("conf95Max"));
                    } catch (NumberFormatException ex7) {
                    }
                    try {
                        conf99min = Double.parseDouble(stat.getAttribute("conf99Min"));
                    } catch (NumberFormatException ex8) {
                    }
                    try {
                        conf99max = Double.parseDouble(stat.getAttribute("conf99Max"));
                    } catch (NumberFormatException ex9) {
                    }

                    if (cellStat != null) {
                        try {
                            pct = Double.parseDouble(cellStat.getAttribute("pct"));
                            measures[i].setHasPct(true);
                        } catch (NumberFormatException ex10) {
                        }
                        try {
                            se_of_pct = Double.parseDouble(cellStat.getAttribute("SEofPctJRR"));
                            measures[i].setHasSEofPCTJRR(true);
                        } catch (NumberFormatException ex11) {
                        }
                    }
                    try {
                        se_of_mean = Double.parseDouble(stat.getAttribute("SEofMeanJRR"));
                        measures[i].setHasSEofMeanJRR(true);
                    } catch (NumberFormatException ex12) {
                    }
                    try {
                        String nAttrName = (stat.getTagName().equals("sumStat")) ? "wn" : "count"; // new stat name
                        n = Double.parseDouble(stat.getAttribute(nAttrName));
                    } catch (NumberFormatException ex3) {
                    }
                    // This constructor form takes no quartiles or whiskers, and its argument order
                    // differs from the form used in processBreakdown.
                    tmpStats[i] = new MeasureStatistic(measures[i].getCode(), Double.valueOf(mean),
                            Double.valueOf(min), Double.valueOf(max), Double.valueOf(sum), Double.valueOf(n),
                            Double.valueOf(stdDev), Double.valueOf(conf95min), Double.valueOf(conf95max),
                            Double.valueOf(conf99min), Double.valueOf(conf99max), Double.valueOf(se_of_mean),
                                                            Double.valueOf(pct) ,
                    Double.valueOf(se_of_pct) , Double.valueOf(0.0), 0);
                }
                TabulateCell cell = new TabulateCell(codes, 0.0, m.getContentTypeObject(), tmpStats.length);
                cell.addMeasureStatistic(tmpStats);
                m.setCell(cell);
                // *********************** end of breakdown, descriptives mean processing ****************
            } else { // if cross tab
                // wObs is required on cross-tab leaves; a missing one throws NumberFormatException
                // out of the parse.
                double freq = Double.parseDouble(elmt.getAttribute("wObs"));
                TabulateCell cell = m.setCell(codes, freq);

                // look for jackknife variance
                Element cellStat = (Element)elmt.getElementsByTagName("cellStat").item(0);
                if (cellStat != null) {
                    String SEofPctJRRString = cellStat.getAttribute("SEofPctJRR");
                    // getAttribute gives "" rather than null for a missing attribute, so a
                    // cellStat without SEofPctJRR reaches the catch and stores NaN.
                    if (SEofPctJRRString != null) {
                        try {
                            cell.setSEofPctJRR(Double.parseDouble(SEofPctJRRString));
                            m.setHasSEofPctJRR(true);
                        } catch (NumberFormatException ex) {
                            cell.setSEofPctJRR(Double.NaN);
                        }
                    }
                }
            }
        }
    }
    // The walk stops at depth codes.length - 1, so elements below the leaf level are never
    // visited.
    if (level < codes.length - 1) {// if not at lowest level of hierarchy
        NodeList children = elmt.getChildNodes();
        for (int i=0; i<children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                recurseNodeElements((Element)children.item(i), m, codes, level+1);
            }
        }
    }
}


private Map getFreqTable(Element freq) {

    Map freqTable = new TreeMap();// keys are variable code and category value joined by a separator

    NodeList tables = freq.getElementsByTagName("tableReport");
    for(int i=0;i<tables.getLength();i++){
        Element table = (Element) tables.item(i);
        // descr varDefs are skipped so that the key prefix is the seqNr of the table's first
        // counted or break variable.
        Element varDef = (Element) table.getElementsByTagName("varDef").item(0);

        int j = 1;
        while(varDef.getAttribute("varOper").equals("descr")){
            varDef = (Element) table.getElementsByTagName("varDef").item(j);
            j=j+1;
        }

        String varNo = varDef.getAttribute("seqNr");
        // Every nodeElmnt under the table, at any depth, becomes an entry; a repeated value
        // overwrites the earlier entry.
        NodeList nodeElmnts = table.getElementsByTagName("nodeElmnt");
        for(j=0;j<nodeElmnts.getLength();j++){
            Element nodeElmnt = (Element) nodeElmnts.item(j);
            String catCode = nodeElmnt.getAttribute("value");
            boolean valid = true;
            FreqElement freqelement = new FreqElement();
            // A missing="Y" category is stored as invalid; any other value, or none, is valid.
            if(nodeElmnt.getAttribute("missing").equals("Y")){
                valid=false;
            }
            freqelement.setValid(valid);
            // wObs is required; a missing one throws NumberFormatException out of the parse.
            freqelement.setFreq(new Double(nodeElmnt.getAttribute("wObs")).doubleValue());
            freqTable.put(new String(varNo + "\u00a4" + catCode), freqelement);
        }
    }

    return freqTable;
}


/**
 * Turns recoverable parse errors into failures by rethrowing them, while warnings are only logged;
 * fatal errors use DefaultHandler's behavior, which throws.
 */
static class MyErrorHandler extends DefaultHandler
{
    private static Log logger = LogFactory.getLog(MyErrorHandler.class);


    /**
     * Error.
     */
    @Override
    public void error(SAXParseException e)
            throws SAXParseException
    {
        // Rethrowing makes parser.parse fail, and getDataFromString passes the exception to its
        // caller.
        throw e;
    }


    /**
     * Warning.
     */
    @Override
    public void warning(SAXParseException err)
            throws SAXParseException
    {
// Warnings do not stop the parse.
logger.error(err , err);
    }


}


    /**
     * Affects only later parses; a value already used as a level name is not changed.
     */
    public void setCategoryText(String s){
        CATEGORIES=s;
    }


    /**
     * Changes the root label for later parses; the root category's value stays "ALL-LEVEL".
     */
    public void setAllText(String s){
        ALL_LEVEL=s;
    }


} // end class
