/*
 * Parses a cube XML response with a Xerces DOM parser into a Matrix of cells, which is then
 * wrapped in TabulateData. getDataFromString parses the source. If no Matrix was supplied, it
 * first builds one from the same document: msr and dim elements become a dimension tree, the
 * cubeRequest element becomes an MDXQuery whose axes yield an empty cube, and the selected
 * measure, default subset codes and cell notes are then applied. The root element is walked
 * recursively, one nesting level per dimension, and each msrStat found at the innermost level
 * becomes one cell per statistic its measure offers. Fields such as m, measures, numDims, query
 * and measureDimension carry state between these steps and across calls.
 */
package telnebex.client.app.explorer.data;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import telnebex.client.app.explorer.MDXAxisDimension;
import telnebex.client.app.explorer.MDXDimensions;
import telnebex.client.app.explorer.MDXQuery;
import telnebex.client.app.explorer.MDXSlicerDimension;
import telnebex.util.i18n;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.DeferredTextImpl;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A class that uses a DOM paser to parse a Telnebex cube DOM document into a
 * Telnebex Matrix
 */
@Deprecated
public class DOMCubeParser implements CubeParser {

	/**
	 * A Tabulate Data object.
	 */
	TabulateData data = null;

	/**
	 * An array of measure variables.
	 */
	MeasureVariable[] measures;

	/**
	 * A Matrix object.
	 */
	Matrix m;

	/**
	 * The number of dimensions.
	 */
	int numDims;

	/**
	 * a DOM pArser that will be used to parse the document
	 */
	DOMParser parser;

	/**
	 * When false, getDataFromString returns null instead of wrapping the matrix; only the Matrix
	 * constructor clears it.
	 */
	private boolean returnData = true;

	final boolean useVirtualMsrDim = true;

	/**
	 * Label of the level-0 category that every dimension gets and of the synthetic top category
	 * built from each dim element; setAllText replaces it, affecting only dimensions processed
	 * afterwards.
	 */
	String ALL_LEVEL = i18n.getString("table_96");

	/**
	 * Level name given to a catGry element whose levelName attribute is empty; setCategoryText
	 * replaces it.
	 */
	String CATEGORIES = i18n.getString("table_99");

	/**
	 * Attribute names read from each msrStat element, one per statistic; getValueByKey parses the
	 * named attribute as a double.
	 */
	final String avgKey = "avg";

	final String minKey = "min";

	final String maxKey = "max";

	final String sumKey = "sum";

	final String countKey = "count";

	final String valueKey = "value";

	/**
	 * Set from outside through setCubeId and copied onto a matrix built by getDataFromString.
	 */
	String cubeId;

	/**
	 * Built from the cubeRequest element on the first parse, or taken from the matrix passed to
	 * the constructor; returned by getMDXQuery.
	 */
	MDXQuery query;

	/**
	 * Makes recoverable parse errors abort parsing by rethrowing them, while warnings are only
	 * logged; fatal errors keep DefaultHandler's behaviour of throwing.
	 */
	static class MyErrorHandler extends DefaultHandler {
		private Log log = LogFactory.getLog(this.getClass());

		@Override
		public void error(SAXParseException e) throws SAXParseException {
			throw e;
		}

		@Override
		public void warning(SAXParseException err) throws SAXParseException {
			log.error(err, err);
		}

	}

	private Log log = LogFactory.getLog(this.getClass());

	// dimension to put measures on
	private int measureDimension = MDXQuery.LAYERS;

	/**
	 * Creates and configures the shared parser; if a feature cannot be set, the failure is only
	 * logged and the parser keeps its default for it.
	 */
	public DOMCubeParser() {
		this.parser = new DOMParser();
		this.parser.setErrorHandler(new MyErrorHandler());
		try {
			// Only whitespace the parser classifies as ignorable is dropped, so the tree walkers
			// below still skip text nodes themselves.
			this.parser.setFeature(
					"http://apache.org/xml/features/dom/include-ignorable-whitespace", false);
			// do not resolve external entities
			this.parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			this.parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Keeps the non-validating parser from loading an external DTD named in a DOCTYPE.
			this.parser.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	/**
	 * Reuses an existing matrix, so getDataFromString skips cube building and only adds cells from
	 * the root element; because returnData is cleared, the call returns null and the caller keeps
	 * using this matrix.
	 */
	public DOMCubeParser(final Matrix m) {
		this();
		this.query = m.getQuery();
		this.m = m;
		this.measures = m.getMeasureArray();
		// Sizes the codes array used in processRoot: one slot per variable and layer variable,
		// with the last slot later holding the measure-statistic code.
		this.numDims = m.getVariableCount() + m.getNumLayerVars();
		this.returnData = false;
	}

	/** {@inheritDoc} */
	@Override
	public MDXQuery getMDXQuery() {
		return query;
	}

	/**
	 * Requires the document to contain a cube element. getElementsByTagName searches all
	 * descendants, so every msr and dim element under the cube is inserted, measures first and
	 * then dimensions, in document order.
	 */
	private MDXDimensions getCubeTree(Document doc) {
		// get the top-level cube element
		Element cube = (Element) doc.getDocumentElement().getElementsByTagName("cube").item(0);
		MDXDimensions cubeTree = new MDXDimensions(cube.getAttribute("dataset"));
		NodeList dimensionNodes = cube.getElementsByTagName("dim");
		NodeList measureNodes = cube.getElementsByTagName("msr");
		int numDims = dimensionNodes.getLength();
		int numMsrs = measureNodes.getLength();
		for (int i = 0; i < numMsrs; i++)
			cubeTree.insert(processMsr((Element) measureNodes.item(i)));
		for (int i = 0; i < numDims; i++)
			cubeTree.insert(processDim((Element) dimensionNodes.item(i)));
		return cubeTree;
	}

	/** {@inheritDoc} */
	@Override
	public TabulateData getDataFromString(String source, boolean collapseLayersDims)
			throws Exception {
		// The string is read through a StringReader, so the XML declaration's encoding does not
		// affect how characters are decoded.
		return getDataFromString(new InputSource(new java.io.StringReader(source)),
				collapseLayersDims);
	}

	/** {@inheritDoc} */
	@Override
	public TabulateData getDataFromString(InputSource source, boolean collapseLayersDims)
			throws Exception {

		long timer = System.currentTimeMillis();

		// Parse errors and fatal errors surface as exceptions through MyErrorHandler; the
		// resulting tree is held by the parser and fetched with getDocument below.
		this.parser.parse(source);
		log.debug("DOM parser finished in " + (System.currentTimeMillis() - timer) + " ms");

		timer = System.currentTimeMillis();
		// get the top-level document object
		Document doc = this.parser.getDocument();

		// get the top-level cube element
		Element cube = (Element) doc.getDocumentElement().getElementsByTagName("cube").item(0);

		// get the data element
		Element root = (Element) cube.getElementsByTagName("root").item(0);

		// if no cube is present then create one
		if (m == null) {

			// processCubeRequest must run before getEmptyCube: it builds the query and also sets
			// measureDimension, which decides the axis that getEmptyCube puts measures on.
			Element cubeRequest =
					(Element) doc.getDocumentElement().getElementsByTagName("cubeRequest").item(0);
			this.query = processCubeRequest(cubeRequest, getCubeTree(doc));
			this.m = query.getEmptyCube(collapseLayersDims, this.measureDimension, null);

			// The cube id must be set on this instance before parsing, or the matrix gets whatever
			// getCubeId returns at this point.
			m.setCubeID(getCubeId());

			// These steps read the newly created matrix: selectMeasure looks up its measure
			// dimension variable, getSubsetCodes works against it, and measures and numDims are
			// only known once the cube exists.
			selectMeasure(cubeRequest);
			this.m.setDummyCells(getDefaultRequestCodes(cubeRequest));
			this.measures = m.getMeasureArray();
			this.numDims = this.m.getVariableCount() + this.m.getNumLayerVars();
			// Cell notes are read only when the matrix is built here; a parser given an existing
			// matrix ignores them.
			Element cellNotes = (Element) cube.getElementsByTagName("cellNotes").item(0);
			if (cellNotes != null) processCellNotes(cellNotes);
		}

		// Without a root element no cells are added, but the (possibly empty) matrix is still
		// wrapped and returned.
		if (root != null) processRoot(root);

		this.data = returnData ? new TabulateData(this.m) : null;
		log.debug("Data object created/processed in " + (System.currentTimeMillis() - timer)
				+ " ms");
		return this.data;
	}

	/**
	 * Each cellnote element found anywhere below cellNotes becomes one note on the matrix.
	 */
	private void processCellNotes(Element cellNotes) {
		NodeList list = cellNotes.getElementsByTagName("cellnote");
		int length = list.getLength();
		for (int i = 0; i < length; i++) {
			Element cellNote = (Element) list.item(i);
			processCellNote(cellNote);
		}
	}

	/**
	 * The text comes from the first child node of the first text element, so a note needs a text
	 * element with content. All four subscript kinds are added before the note is stored with
	 * addCellNote.
	 */
	private void processCellNote(Element cellNote) {
		CellNote note = new CellNote();
		String textString =
				cellNote.getElementsByTagName("text").item(0).getChildNodes().item(0).getNodeValue();
		note.setText(textString);
		processSingleSubscripts(cellNote, note);
		processGroupSubscript(cellNote, note);
		processRangeSubscript(cellNote, note);
		processMsrRef(cellNote, note);
		m.addCellNote(note);
	}

	/**
	 * For each msrRef, the measure whose code equals the name attribute is looked up among the
	 * measures of the variable coded "virtual". One group subscript is then added for each of its
	 * statistic codes, so the note covers every statistic cell of that measure.
	 */
	private void processMsrRef(Element cellNote, CellNote note) {
		NodeList msrRefs = cellNote.getElementsByTagName("msrRef");
		if (msrRefs != null) {
			int length = msrRefs.getLength();
			MeasureDimensionVariable variable =
					(MeasureDimensionVariable) getVariable("virtual");
			for (int i = 0; i < length; i++) {
				Element msrRef = (Element) msrRefs.item(i);
				String name = msrRef.getAttribute("name");
				// now find measure with matching code
				for (MeasureVariable measure : variable.getMeasureVariables()) {
					if (measure.getCode().equals(name)) {
						List<String> codes = getMeasureCodes(measure);
						for (String code : codes) {
							note.addGroupSubscript(name, code);
						}
					}
				}
			}
		}
	}

	/**
	 * The suffixes and their order (avg, count, max, min, sum, value) match what
	 * addDimmifiedMeasureStatistics writes into the last code slot. For example, a measure named
	 * sales with only hasAvg and hasSum yields [sales_avg, sales_sum]. The capacity 6 allows one
	 * entry per flag.
	 */
	private List<String> getMeasureCodes(MeasureVariable measure) {
		List<String> codes = new ArrayList<String>(6);
		if (measure.getHasAvg()) {
			codes.add(measure.getName() + "_avg");
		}
		if (measure.getHasCount()) {
			codes.add(measure.getName() + "_count");
		}
		if (measure.getHasMax()) {
			codes.add(measure.getName() + "_max");
		}
		if (measure.getHasMin()) {
			codes.add(measure.getName() + "_min");
		}
		if (measure.getHasSum()) {
			codes.add(measure.getName() + "_sum");
		}
		if (measure.getHasValue()) {
			codes.add(measure.getName() + "_value");
		}
		return codes;
	}

	/**
	 * lo and hi are passed on as strings; a missing attribute arrives as an empty string from
	 * getAttribute.
	 */
	private void processRangeSubscript(Element cellNote, CellNote note) {
		NodeList rangeSubscripts = cellNote.getElementsByTagName("rangeSubscript");
		if (rangeSubscripts != null) {
			int length = rangeSubscripts.getLength();
			for (int i = 0; i < length; i++) {
				Element rangeSubscript = (Element) rangeSubscripts.item(i);
				String name = rangeSubscript.getAttribute("name");
				String lo = rangeSubscript.getAttribute("lo");
				String hi = rangeSubscript.getAttribute("hi");
				note.addRangeSubscript(name, lo, hi);
			}
		}
	}

	/**
	 * Each groupVal adds its own entry under the same name, so a groupSubscript with three
	 * groupVal children adds three group subscripts. The assert is checked only when assertions
	 * are enabled.
	 */
	private void processGroupSubscript(Element cellNote, CellNote note) {
		NodeList groupSubscripts = cellNote.getElementsByTagName("groupSubscript");
		if (groupSubscripts != null) {
			int length = groupSubscripts.getLength();
			for (int i = 0; i < length; i++) {
				Element groupSubscript = (Element) groupSubscripts.item(i);
				String name = groupSubscript.getAttribute("name");
				NodeList groupVals = groupSubscript.getElementsByTagName("groupVal");
				assert groupVals.getLength() > 0;
				int groupLength = groupVals.getLength();
				for (int j = 0; j < groupLength; j++) {
					Element groupVal = (Element) groupVals.item(j);
					String value = groupVal.getAttribute("value");
					note.addGroupSubscript(name, value);
				}
			}
		}
	}

	/**
	 * Each singleSubscript fixes one dimension, given by name, to one category value.
	 */
	private void processSingleSubscripts(Element cellNote, CellNote note) {
		NodeList singleSubscripts = cellNote.getElementsByTagName("singleSubscript");
		if (singleSubscripts != null) {
			int length = singleSubscripts.getLength();
			for (int i = 0; i < length; i++) {
				Element singleSubscript = (Element) singleSubscripts.item(i);
				String name = singleSubscript.getAttribute("name");
				String value = singleSubscript.getAttribute("value");
				note.addSingleSubscript(name, value);
			}
		}
	}

	/**
	 * A fresh CubeRequest is built from the element for each lookup. If the request names no
	 * measure, or the matrix has no measure dimension variable, the selection is left as it is.
	 */
	private void selectMeasure(Element cubeRequest) {
		// Parse the measure selection
		CubeRequest requested = getCubeRequest(cubeRequest);
		String code = requested.getSelectedMeasureCode();
		MeasureDimensionVariable variable = getMeasureDimensionVariable();
		setSelectedCode(variable, code);
	}

	/**
	 * Selects the first category whose code matches; when nothing matches, the current selection
	 * stays.
	 */
	private void setSelectedCode(MeasureDimensionVariable variable, String code) {
		if ((variable != null) && (code != null)) {
			Category[] categories = variable.getCategories();
			for (int i = 0; i < categories.length; i++) {
				Category category = categories[i];
				if (category.getCode().equals(code)) {
					variable.setSelectedCategory(i);
					break;
				}
			}
		}
	}

	/**
	 * Scans the variables in matrix order and returns the first MeasureDimensionVariable, or null
	 * if m is unset or holds none.
	 */
	private MeasureDimensionVariable getMeasureDimensionVariable() {
		MeasureDimensionVariable variable = null;
		if (m != null) {
			for (int i = 0; i < m.getOrderOfVars().length; i++) {
				TabulateVariable var = m.getVariable(i);
				if (var instanceof MeasureDimensionVariable) {
					variable = (MeasureDimensionVariable) var;
					break;
				}
			}
		}
		return variable;
	}

	/**
	 * Must be called after m is set, since the subset codes are resolved against the matrix.
	 */
	private Collection<String[]> getDefaultRequestCodes(Element cubeRequest) {
		CubeRequest request = getCubeRequest(cubeRequest);
		return request.getSubsetCodes(m);
	}

	/**
	 * Linear search by code over the matrix variables; returns null when m is null or no variable
	 * matches.
	 */
	private TabulateVariable getVariable(String name) {
		if (m == null) return null;
		int length = m.getOrderOfVars().length;
		for (int i = 0; i < length; i++) {
			TabulateVariable variable = m.getVariable(i);
			if (variable.getCode().equals(name)) {
				return variable;
			}
		}
		return null;
	}

	private CubeRequest getCubeRequest(final Element cubeRequest) {
		return new CubeRequest(cubeRequest);
	}

	/**
	 * Puts every measure of the cube tree on the slicer axis, then fills stub, header and layer
	 * axes from the dimension elements under rows, columns and pages. For each dimension element,
	 * a numeric selectByLevel marks it as requested by that level, and a non-empty subset
	 * restricts its categories. Failures adding to the stub are logged, while failures adding to
	 * header or layer are ignored.
	 */
	private MDXQuery processCubeRequest(final Element cubeRequest, final MDXDimensions dimensions) {
		final MDXQuery query = new MDXQuery(true);

		final MDXSlicerDimension measures = (MDXSlicerDimension) query.getAxis(MDXQuery.SLICER);
		// Called here so measureDimension reflects this request before getDataFromString calls
		// getEmptyCube.
		setMeasureDimension(cubeRequest);
		List<MeasureVariable> measureVariables = dimensions.getAllMeasures();
		for (MeasureVariable measureVariable : measureVariables) {
			measures.addMeasureVariable(new MDXMeasureVariable(measureVariable));
		}

		final MDXAxisDimension stub = query.getAxis(MDXQuery.STUB);
		Element rows = (Element) cubeRequest.getElementsByTagName("rows").item(0);
		if (rows != null) {
			NodeList nList = rows.getElementsByTagName("dimension");
			for (int i = 0; i < nList.getLength(); i++) {
				Element var = (Element) nList.item(i);
				final String name = var.getAttribute("name");
				// With no dimension tree, a placeholder variable uses the name as both code and
				// label.
				final TabulateVariable tmpTv =
						(dimensions == null) ? new TabulateVariable(name, name, 0) : dimensions
								.getVariableByName(name);
				final MDXTabulateVariable tv = new MDXTabulateVariable(tmpTv);
				try {
					// A missing attribute reaches parseInt as an empty string and throws, so the
					// variable gets selected level -1 rather than a level request.
					final int level = Integer.parseInt(var.getAttribute("selectByLevel"));
					tv.setDataLevel(level);
					tv.setSelectedLevel(level);
					tv.setIsRequestedByLevel();

				} catch (NumberFormatException e) {
					tv.setSelectedLevel(-1);
				}
				final String subset = var.getAttribute("subset");
				if ((subset != null) && (!subset.equals(""))) {
					tv.setCategories(subset);
				}
				try {
					stub.addVariable(tv);
				} catch (Exception e) {
					log.error(e, e);
				}
			}
		}

		// Process header--------------------------------------------------------

		final MDXAxisDimension header = query.getAxis(MDXQuery.HEADER);
		final Element columns = (Element) cubeRequest.getElementsByTagName("columns").item(0);
		if (columns != null) {
			NodeList nList = columns.getElementsByTagName("dimension");
			for (int i = 0; i < nList.getLength(); i++) {
				final Element var = (Element) nList.item(i);
				final String name = var.getAttribute("name");
				final TabulateVariable tmpTv =
						(dimensions == null) ? new TabulateVariable(name, name, 0) : dimensions
								.getVariableByName(name);
				final MDXTabulateVariable tv = new MDXTabulateVariable(tmpTv);
				try {
					final int level = Integer.parseInt(var.getAttribute("selectByLevel"));
					tv.setDataLevel(level);
					tv.setSelectedLevel(level);
					tv.setIsRequestedByLevel();
				} catch (NumberFormatException e) {
					tv.setSelectedLevel(-1);
				}
				final String subset = var.getAttribute("subset");
				if ((subset != null) && (!subset.equals(""))) {
					tv.setCategories(subset);
				}
				try {
					header.addVariable(tv);
				} catch (Exception e) {
					// There should **never** be a duplicate variable in the header
				}
			}
		}

		// Process layer---------------------------------------------------------

		final MDXAxisDimension layer = query.getAxis(MDXQuery.LAYERS);
		final Element pages = (Element) cubeRequest.getElementsByTagName("pages").item(0);
		if (pages != null) {
			final NodeList nList = pages.getElementsByTagName("dimension");
			for (int i = 0; i < nList.getLength(); i++) {
				final Element var = (Element) nList.item(i);
				final String name = var.getAttribute("name");
				final TabulateVariable tmpTv =
						(dimensions == null) ? new TabulateVariable(name, name, 0) : dimensions
								.getVariableByName(name);
				final MDXTabulateVariable tv = new MDXTabulateVariable(tmpTv);
				try {
					final int level = Integer.parseInt(var.getAttribute("selectByLevel"));
					tv.setDataLevel(level);
					tv.setSelectedLevel(level);
					tv.setIsRequestedByLevel();
				} catch (NumberFormatException e) {
					tv.setSelectedLevel(-1);
				}
				final String subset = var.getAttribute("subset");
				if ((subset != null) && (!subset.equals(""))) {
					tv.setCategories(subset);
				}
				try {
					layer.addVariable(tv);
				} catch (Exception e) {
					// There should **never** be a duplicate variable on the layer
				}
			}
		}
		return query;
	}

	/**
	 * Requires a slicer element. display "rows" puts measures on STUB and "columns" puts them on
	 * HEADER; any other value leaves the field unchanged, which is LAYERS initially or whatever an
	 * earlier call on this instance set.
	 */
	private void setMeasureDimension(Element cubeRequest) {
		Element pages = (Element) cubeRequest.getElementsByTagName("slicer").item(0);
		String display = pages.getAttribute("display");
		if (display == null) {
			this.measureDimension = MDXQuery.LAYERS;
		} else if (display.equals("rows")) {
			this.measureDimension = MDXQuery.STUB;
		} else if (display.equals("columns")) {
			this.measureDimension = MDXQuery.HEADER;
		}
	}

	/** Process a dimension element. */
	private TabulateVariable processDim(Element dim) {
		// type is 0 by default, 1 when timeDmns is "yes", and 2 when geogr is "yes", which
		// overrides the time flag. alphaNum is set only for type "char".
		int type;
		String code = dim.getAttribute("name");
		String label = dim.getAttribute("label");
		String geogr = dim.getAttribute("geogr");

		if (geogr == null) geogr = "no";
		type = dim.getAttribute("timeDmns").equals("yes") ? 1 : 0;
		boolean alphaNum = dim.getAttribute("type").equals("char");
		if (geogr.equals("yes")) type = 2;
		TabulateVariable var = new TabulateVariable(code, label, 0, type, alphaNum);
		var.setName(code);

		// Level 0 is always the all level. A levelDescr whose levelNo does not parse is logged and
		// added as level 0.
		var.addLevel(0, ALL_LEVEL);

		NodeList levelDescriptions = dim.getElementsByTagName("levelDescr");

		for (int i = 0; i < levelDescriptions.getLength(); i++) {
			int levelNo = 0;
			Element levelDescr = (Element) levelDescriptions.item(i);
			try {
				levelNo = Integer.parseInt(levelDescr.getAttribute("levelNo"));
			} catch (Exception e) {
				log.error(e, e);
			}
			String levelName = levelDescr.getAttribute("levelName");
			var.addLevel(levelNo, levelName);
		}

		// Starts the category tree at the dim element itself, which becomes the synthetic all
		// category, with nested catGry elements below it.
		addSubCats(dim, var, null);

		// finish runs before geo maps are read, since processGeoMap checks the variable's level
		// count.
		var.finish();

		//process GeoMaps
		NodeList geoMaps = dim.getElementsByTagName("geoMap");
		// Any geoMap marks the variable GEOGRAPHICAL, even if every map's level is out of range
		// and gets skipped.
		if (geoMaps.getLength() > 0) var.setType(TabulateVariable.GEOGRAPHICAL);
		for (int i = 0; i < geoMaps.getLength(); i++) {
			processGeoMap((Element) geoMaps.item(i), var);
		}

		return var;
	}

	/** Process a measure element. */
	private MeasureVariable processMsr(Element msr) {
		// decimals falls back to 1 when the attribute is missing or not an integer. Additivity is
		// STOCK for "stock", FLOW for "flow", and NON_ADDITIVE otherwise.
		int decimals;
		int add = MeasureVariable.NON_ADDITIVE;

		try {
			decimals = Integer.parseInt(msr.getAttribute("decimals"));
		} catch (Exception e) {
			decimals = 1;
		}

		try {
			String additivity = msr.getAttribute("additivity");
			if (additivity.equals("stock")) add = MeasureVariable.STOCK;
			else if (additivity.equals("flow")) add = MeasureVariable.FLOW;
			else if (additivity.equals("non-additive")) add = MeasureVariable.NON_ADDITIVE;
		} catch (Exception e) {
		}

		// Each statistic flag is true only for the exact value "yes"; any other or missing value
		// turns it off.
		boolean hasSum = msr.getAttribute("hasSum").equals("yes");
		boolean hasCount = msr.getAttribute("hasCount").equals("yes");
		boolean hasAvg = msr.getAttribute("hasAvg").equals("yes");
		boolean hasMin = msr.getAttribute("hasMin").equals("yes");
		boolean hasMax = msr.getAttribute("hasMax").equals("yes");
		boolean hasValue = msr.getAttribute("hasValue").equals("yes");

		// The default display statistic maps Sum, Count, Avg, Min, Max and Value to content types;
		// an unknown or missing value gives N, the same as Count.
		String defDisplayStat = msr.getAttribute("defDisplayStat");
		int defaultDisplay = ContentType.N;
		if (defDisplayStat.equals("Sum")) defaultDisplay = ContentType.SUM;
		else if (defDisplayStat.equals("Count")) defaultDisplay = ContentType.N;
		else if (defDisplayStat.equals("Avg")) defaultDisplay = ContentType.MEAN;
		else if (defDisplayStat.equals("Min")) defaultDisplay = ContentType.MIN;
		else if (defDisplayStat.equals("Max")) defaultDisplay = ContentType.MAX;
		else if (defDisplayStat.equals("Value")) defaultDisplay = ContentType.VALUE;

		return new MeasureVariable(msr.getAttribute("name"), msr.getAttribute("label"), add,
				hasSum, hasCount, hasAvg, hasMin, hasMax, false, false, hasValue, defaultDisplay, decimals);
	}

	/** Process the root element of the cube. */
	private void processRoot(Element root) {

		// Create the empty array to hold the dimension codes passed
		// recursively to the recurseNodeElements method.
		String[] codes = new String[numDims];

		// Hand control over to our recursive method
		recurseNodeElements(root, codes, -1);

	}

	/**
	 * levelNo must be an integer, or the NumberFormatException leaves processDim. Maps for a level
	 * at or beyond the variable's level count are ignored.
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
	 * Recursive. A dim element yields the synthetic "ALL-LEVEL" category at level 0. A catGry or
	 * catgry element yields a category from its value, with label defaulting to value, level
	 * defaulting to 1, levelName defaulting to CATEGORIES, and missing="Y" flagged. Each new
	 * category is linked under its parent, so the tree mirrors the XML nesting. Any other tag,
	 * such as levelDescr or geoMap, returns at once.
	 */
	private void addSubCats(Element elmt, TabulateVariable var, TabulateCategory cat) {

		boolean missing = false;
		String value;
		String label;

		int level;
		String levelName;

		if (!(elmt.getTagName().equals("catGry") || elmt.getTagName().equals("catgry") || elmt
				.getTagName().equals("dim"))) {
			return;
		} else if (!(elmt.getTagName().equals("catGry") || elmt.getTagName().equals("catgry"))) {
			value = "ALL-LEVEL";
			label = ALL_LEVEL;
			level = 0;
			levelName = ALL_LEVEL;
		} else {
			try {
				value = elmt.getAttribute("value");
			} catch (java.lang.NumberFormatException e) {
				value = elmt.getAttribute("value");
			}
			label = elmt.getAttribute("label");
			if (label.length() == 0) {
				label = value;
			}

			try {
				level = Integer.parseInt(elmt.getAttribute("level"));
			} catch (Exception e) {
				level = 1;
			}

			levelName = elmt.getAttribute("levelName");
			if (levelName == null) levelName = CATEGORIES;
			if (levelName.equals("")) levelName = CATEGORIES;

			missing = elmt.getAttribute("missing").equals("Y") ? true : false;

		}

		// The last argument is true unless the category was marked missing.
		TabulateCategory newCat = new TabulateCategory(value, label, 0.0, !missing);

		if (cat != null) cat.addSubCategory(newCat);

		var.addCategory(newCat, level, levelName);

		NodeList nodelist = elmt.getChildNodes();
		for (int i = 0; i < nodelist.getLength(); i++) {
			// Deferred text nodes, such as whitespace between elements, are skipped before the
			// cast to Element.
			if (!(nodelist.item(i) instanceof DeferredTextImpl)) {
				addSubCats((Element) nodelist.item(i), var, newCat);
			}
		}

	}

	/**
	 * Called with level -1 for root. Each nesting level of elements below root writes its value
	 * attribute into codes[level], reusing the same array, so siblings overwrite their slot and
	 * share the prefix above. At level codes.length - 2, the address lacks only the measure slot,
	 * and that element's msrStat descendants become cells. For example, with numDims 3, root
	 * children fill codes[0], grandchildren fill codes[1] and are read for statistics, and
	 * codes[2] is set per statistic.
	 */
	private void recurseNodeElements(Element elmt, String[] codes, int level) {

		// If level is out of range, don't do anything as we are at root, and
		// root denotes the start of the file
		if (level >= 0) {
			// Otherwise assign the value of this element to its position
			// in the array of codes

			try {
				codes[level] = elmt.getAttribute("value");
			} catch (java.lang.NumberFormatException e) {
				codes[level] = elmt.getAttribute("value");
			}

			// If we are one before the end set, ie. have all category elements
			// and are looking for msrStat elements
			if (level == (codes.length - 2)) {

				// If we have some stats, add them to the object, in appropriate
				// positions
				boolean empty = true;

				// ***** THIS IS THE CRUCIAL BIT!
				// We now have to use the elmt to trawl for msrStat elements
				NodeList stats = elmt.getElementsByTagName("msrStat");

				// First we need to sort the measure objects
				MeasureVariable[] tmpMeasures = measures;

				// Uses the measure list held by the first measure, the same list
				// getMeasureVariableByName and addDimmifiedMeasureStatistics read. Every slot
				// starts as a zero statistic.
				tmpMeasures = measures[0].getMeasureVariables().toArray(
						new MeasureVariable[measures[0].getMeasureVariables().size()]);
				MeasureStatistic[] tmpStats = new MeasureStatistic[tmpMeasures.length];
				for (int i = 0; i < tmpStats.length; i++) {
					tmpStats[i] =
							new ZeroMeasureStatistic(tmpMeasures[i].getCode(), tmpMeasures[i]
									.getAdditivity());
				}

				// this is the tricky bit now
				for (int i = 0; i < stats.getLength(); i++) {
					Element stat = (Element) stats.item(i);
					double mean = 0.0, min = 0.0, max = 0.0, sum = 0.0, value = 0.0;
					int n = 0;
					// msrNo is 1-based, hence the msrNo - 1 slot below; a value outside 1 to the
					// number of measures throws.
					int msrNo = Integer.parseInt(stat.getAttribute("msrNo"));
					String varName = stat.getAttribute("name");

					// mean
					try {
						// Each statistic is optional: a missing attribute makes parseDouble throw,
						// the value stays 0.0, and empty is left as it was. Any statistic that
						// parses, on any msrStat of this element, clears empty.
						mean = getValueByKey(stat, avgKey);
						empty = false;
					} catch (Exception e) {
					}

					// min
					try {
						min = getValueByKey(stat, minKey);
						empty = false;
					} catch (Exception e) {
					}

					// max
					try {
						max = getValueByKey(stat, maxKey);
						empty = false;
					} catch (Exception e) {
					}

					// sum
					try {
						sum = getValueByKey(stat, sumKey);
						empty = false;
					} catch (Exception e) {
					}

					// count
					try {
						// The count is truncated to an int and later passed on as a double.
						n = (int) getValueByKey(stat, countKey);
						empty = false;
					} catch (Exception e) {
					}

					// value
					try {
						value = getValueByKey(stat, valueKey);
						empty = false;
					} catch (Exception e) {
					}

					tmpStats[msrNo - 1] =
							new MeasureStatistic(tmpMeasures[i].getCode(), mean, min, max, sum, (double) n,
									Double.NaN, Double.NaN, Double.NaN, value, tmpMeasures[i]
											.getAdditivity());

					tmpStats[msrNo - 1].setMeasureName(varName);
				}
				// Cells are written only when at least one statistic parsed, so an address whose
				// msrStat elements carry no numbers adds nothing to the matrix.
				if (!empty) {
					addDimmifiedMeasureStatistics(codes, stats);
				}
			}
		}
		// Recursion stops at the statistic level; deeper elements are reached only through
		// getElementsByTagName above.
		if (level < (codes.length - 2)) {
			// Now grab (recursively) the children of this element
			NodeList children = elmt.getChildNodes();

			for (int i = 0; i < children.getLength(); i++) {
				if (children.item(i) instanceof Element) {
					recurseNodeElements((Element) children.item(i), codes, level + 1);
				}
			}
		}
	}

	/**
	 * Each msrStat is matched to its measure by the name attribute, then expanded into one cell
	 * per statistic.
	 */
	private void addDimmifiedMeasureStatistics(String[] codes, NodeList stats) {
		for (int i = 0; i < stats.getLength(); i++) {
			final Element stat = (Element) stats.item(i);
			final String varName = stat.getAttribute("name");
			final MeasureVariable measVar = getMeasureVariableByName(varName);
			addDimmifiedMeasureStatistics(measVar, stat, codes);
		}
	}

	/**
	 * Matches on the measure name, not its code; returns null when no measure has that name.
	 */
	private MeasureVariable getMeasureVariableByName(String varName) {
		List<MeasureVariable> measureVars = measures[0].getMeasureVariables();
		for (MeasureVariable measure : measureVars) {
			if (measure.getName().equals(varName)) {
				return measure;
			}
		}
		return null;
	}

	/**
	 * For each statistic the measure offers, sets the last code slot to name plus suffix and
	 * writes one cell holding a single MeasureStatistic, built with the code and additivity of
	 * measures[0]. A missing or non-numeric attribute gives a zero statistic. For example, for
	 * address [A, B] with measure sales offering count and sum, count="2" and sum="10" give cells
	 * [A, B, sales_count] = 2.0 and [A, B, sales_sum] = 10.0, in that order.
	 */
	private void addDimmifiedMeasureStatistics(MeasureVariable msrVar, Element stat, String[] codes) {
		int last = codes.length - 1;
		String name = msrVar.getName();
		MeasureVariable measure = measures[0];
		if (msrVar.getHasAvg()) {
			MeasureStatistic[] mStats = new MeasureStatistic[1];
			try {
				mStats[0] =
						new MeasureStatistic(measure.getCode(), getValueByKey(stat, avgKey), measure
								.getAdditivity());
			} catch (Exception e) {
				mStats[0] =
						new ZeroMeasureStatistic(measure.getCode(), measure.getAdditivity());
			}
			// The shared codes array is overwritten for each statistic, and after this method the
			// last slot holds the final suffix written.
			codes[last] = name + "_avg";
			final TabulateCell cell =
					new TabulateCell(codes, 0.0, m.getContentTypeObject(), mStats.length);
			cell.addMeasureStatistic(mStats);
			m.setCell(cell);
		}
		if (msrVar.getHasCount()) {
			MeasureStatistic[] mStats = new MeasureStatistic[1];
			try {
				mStats[0] =
						new MeasureStatistic(measure.getCode(), getValueByKey(stat, countKey),
								measure.getAdditivity());
			} catch (Exception e) {
				mStats[0] =
						new ZeroMeasureStatistic(measure.getCode(), measure.getAdditivity());
			}
			codes[last] = name + "_count";
			final TabulateCell cell =
					new TabulateCell(codes, 0.0, m.getContentTypeObject(), mStats.length);
			cell.addMeasureStatistic(mStats);
			m.setCell(cell);
		}
		if (msrVar.getHasMax()) {
			MeasureStatistic[] mStats = new MeasureStatistic[1];
			try {
				mStats[0] =
						new MeasureStatistic(measure.getCode(), getValueByKey(stat, maxKey), measure
								.getAdditivity());
			} catch (Exception e) {
				mStats[0] =
						new ZeroMeasureStatistic(measure.getCode(), measure.getAdditivity());
			}
			codes[last] = name + "_max";
			final TabulateCell cell =
					new TabulateCell(codes, 0.0, m.getContentTypeObject(), mStats.length);
			cell.addMeasureStatistic(mStats);
			m.setCell(cell);
		}
		if (msrVar.getHasMin()) {
			MeasureStatistic[] mStats = new MeasureStatistic[1];
			try {
				mStats[0] =
						new MeasureStatistic(measure.getCode(), getValueByKey(stat, minKey), measure
								.getAdditivity());
			} catch (Exception e) {
				mStats[0] =
						new ZeroMeasureStatistic(measure.getCode(), measure.getAdditivity());
			}
			codes[last] = name + "_min";
			final TabulateCell cell =
					new TabulateCell(codes, 0.0, m.getContentTypeObject(), mStats.length);
			cell.addMeasureStatistic(mStats);
			m.setCell(cell);
		}
		if (msrVar.getHasSum()) {
			MeasureStatistic[] mStats = new MeasureStatistic[1];
			try {
				mStats[0] =

				new MeasureStatistic(measure.getCode(), getValueByKey(stat, sumKey), measure
						.getAdditivity());
			} catch (Exception e) {
				mStats[0] =
						new ZeroMeasureStatistic(measure.getCode(), measure.getAdditivity());
			}
			codes[last] = name + "_sum";
			final TabulateCell cell =
					new TabulateCell(codes, 0.0, m.getContentTypeObject(), mStats.length);
			cell.addMeasureStatistic(mStats);
			m.setCell(cell);
		}
		if (msrVar.getHasValue()) {
			MeasureStatistic[] mStats = new MeasureStatistic[1];
			try {
				mStats[0] =
						new MeasureStatistic(measure.getCode(), getValueByKey(stat, valueKey),
								measure.getAdditivity());
			} catch (Exception e) {
				mStats[0] =
						new ZeroMeasureStatistic(measure.getCode(), measure.getAdditivity());
			}
			codes[last] = name + "_value";
			final TabulateCell cell =
					new TabulateCell(codes, 0.0, m.getContentTypeObject(), mStats.length);
			cell.addMeasureStatistic(mStats);
			m.setCell(cell);
		}
	}

	/**
	 * getAttribute returns an empty string for a missing attribute, so both missing and
	 * non-numeric values throw NumberFormatException; callers treat that as an absent statistic.
	 */
	private double getValueByKey(Element stat, String name) {
		String str = stat.getAttribute(name);
		return Double.parseDouble(str);
	}

	/** {@inheritDoc} */
	@Override
	public void setCategoryText(final String text) {
		// Only catGry elements processed after this call fall back to the new text.
		CATEGORIES = text;
	}

	/** {@inheritDoc} */
	@Override
	public void setAllText(final String text) {
		ALL_LEVEL = text;
	}

	/**
	 * Returns the id last passed to setCubeId, or null if none was set.
	 */
	public String getCubeId() {
		return cubeId;
	}

	/**
	 * Must be called before getDataFromString for the built matrix to carry this id.
	 */
	@Override
	public void setCubeId(String cubeId) {
		this.cubeId = cubeId;
	}

}
