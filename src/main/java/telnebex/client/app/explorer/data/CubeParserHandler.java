/*
 * Builds or fills a cube Matrix from an XML cube description that a SAX parser streams through
 * startElement, characters and endElement. When the handler is given no Matrix, dimension, level,
 * category, measure and axis-layout elements are gathered into cubeTree, the per-axis name lists
 * and subset maps, and createMatrix turns them into an empty Matrix at the root element, at the
 * end of the cube element or at the first cell note, whichever comes first. The description
 * therefore has to come before the data. Nested node elements then fill the codes path, each
 * msrStat element writes statistic cells at that path, and cell notes and cell-marking variables
 * are attached to the same Matrix.
 */
package telnebex.client.app.explorer.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

import telnebex.client.app.explorer.MDXAxisDimension;
import telnebex.client.app.explorer.MDXDimensions;
import telnebex.client.app.explorer.MDXQuery;
import telnebex.client.app.explorer.MDXSlicerDimension;
import telnebex.util.StringBufferStackFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that parses a cube description. When no Matrix is given, the dimensions, measures and
 * axis layout are collected from the description and an empty Matrix is built from them; the
 * measure statistics, cell notes and cell markings found in the data part are then put into the Matrix.
 */
public class CubeParserHandler extends DefaultHandler {

    /**
     * Target of every parsed cell; stays null until it is passed in or createMatrix builds it.
     */
    private Matrix m;
    private final String cubeId;

    /**
     * Set by startDocument only when no Matrix was supplied; while true, description elements are
     * turned into dimensions, measures and layout.
     */
    private boolean createMatrix = false;

    private static final String ROOT = "root";
    /**
     * Category code path of the open node elements, sized at the root element to the Matrix
     * variable count plus its layer variables; the last slot is overwritten with a
     * measure-statistic code for each cell written.
     */
    private String[] codes;
    private static final String NODE = "node";
    /**
     * Index of the deepest open node element in codes; -1 means no node is open.
     */
    private int level = -1;
    private static final String VALUE = "value";
    private static final String NAME = "name";
    private static final String avgKey = "avg";
    private static final String minKey = "min";
    private static final String maxKey = "max";
    private static final String sumKey = "sum";
    private static final String countKey = "count";
    private static final String valueKey = "value";
    private static final String MSR_STAT = "msrStat";

    private static final String DIM = "dim";
    /**
     * Label for level 0 and for the synthetic top category of each dimension; it stays null unless
     * setAllText is called before parsing.
     */
    private String ALL_LEVEL;
    private static final String LABEL = "label";
    private static final String GEOGR = "geogr";
    private static final String NO = "no";
    private static final String YES = "yes";
    private static final String TIME_DMNS = "timeDmns";
    private static final String TYPE = "type";
    private static final String CHAR = "char";
    /**
     * Dimension under construction between the start and end of a dim element; addLevel, addGeoMap
     * and addCategory all write into it.
     */
    private MDXTabulateVariable currentVar;
    private static final String LEVEL_DESCR = "levelDescr";
    private static final String LEVEL_NO = "levelNo";
    private static final String LEVEL_NAME = "levelName";
    private static final String MAP_ID = "mapId";
    private static final String FORMAT = "format";
    private static final String GEO_MAP = "geoMap";

    /**
     * Open dimension categories, so that a nested catgry element becomes a subcategory of the one
     * that encloses it.
     */
    private Stack<TabulateCategory> categories;
    private static final String CATGRY = "catgry";
    private static final String MISSING = "missing";

	/**
	 * Collects every finished dimension and every measure; createMatrix reads them back by name.
	 */
	MDXDimensions cubeTree = new MDXDimensions();
    private static final String MSR = "msr";
    private static final String DECIMALS = "decimals";
    private static final String ADDITIVITY = "additivity";
    private static final String STOCK = "stock";
    private static final String FLOW = "flow";
    private static final String NON_ADDITIVE = "non-additive";
    private static final String HAS_SUM = "hasSum";
    private static final String HAS_COUNT = "hasCount";
    private static final String HAS_AVG = "hasAvg";
    private static final String HAS_MIN = "hasMin";
    private static final String HAS_MAX = "hasMax";
    private static final String HAS_VALUE = "hasValue";
    private static final String DEF_DISPLAY_STAT = "defDisplayStat";
    private static final String CELL_MARKING_VAR = "cellMarkingVar";
    private static final String SUM = "Sum";
    private static final String COUNT = "Count";
    private static final String AVG = "Avg";
    private static final String MIN = "Min";
    private static final String MAX = "Max";

    private static final String COLUMNS = "columns";
    private static final String ROWS = "rows";
    /**
     * Only one of these four flags is expected to be true at a time; it decides which axis list a
     * dimension element joins.
     */
    private boolean insideColumns = false;
    private boolean insideRows = false;
    private boolean insidePages = false;
    private boolean insideSlicer = false;
    private static final String PAGES = "pages";
    private static final String SLICER = "slicer";
    private static final String DIMENSION = "dimension";
    private static final String MEASURE = "measure";

    private int measureDimension = MDXQuery.LAYERS; //Measure dimension set to layer dimension as default.
    /**
     * Dimension names per axis, in document order, which becomes their order on the axis.
     */
    private List<String> rows = new LinkedList<String>();
    private List<String> columns = new LinkedList<String>();
    private List<String> pages = new LinkedList<String>();
    private List<String> slicer = new LinkedList<String>();
    
    private MDXQuery query;
    
    /**
     * Per dimension name, every attribute except its name; addDimensionsToQuery looks here for
     * selectByLevel and subset.
     */
    private Map<String,Map<String,String>> subset = new Hashtable<String,Map<String,String>>();
    private static final String AGGR_METH = "aggrMeth";
    /**
     * Used as a set of measure-slice codes such as name_sum; values are empty strings because
     * Hashtable rejects null values.
     */
    private Map<String,String> slicersubset = new Hashtable<String,String>(); 
    private String firstMeasureSliceCode; 
    
    private static final String CUBE = "cube";
    private static final String CELLNOTE = "cellnote";
    private static final String TEXT = "text";
    private CellNote cellNote;

    /**
     * One text buffer per open element, pushed in startElement and popped in endElement, so text
     * of nested elements does not mix.
     */
    private StringBufferStackFactory content;
    //data cells
    private static final String SINGLE_SUBSCRIPT = "singleSubscript";
    private static final String RANGE_SUBSCRIPT = "rangeSubscript";
    private static final String GROUP_SUBSCRIPT = "groupSubscript";
    private String groupVarName;
    private static final String GROUP_VAL = "groupVal";
    private static final String MSR_REF = "msrRef";
    /**
     * Written into the JVM-wide system properties by the constructor, so JAXP factory lookups
     * anywhere in the process pick this implementation.
     */
    protected String saxPropertyName = "javax.xml.parsers.SAXParserFactory";
    protected String saxParserFactory = "org.apache.xerces.jaxp.SAXParserFactoryImpl";
    private static final String MSR_NO ="msrNo";

    Map<String, String> msrName = new Hashtable<String, String>(); //maps MeasureVariable numbers to their Name.
    /**
     * Starts at 1 so that the first measure element is registered under msrNo "1".
     */
    private int measureCount = 1;
    /**
     * Position of the measure dimension on its axis; null when the measures sit on the layers with
     * no axisOrder given.
     */
    private Integer measureOrder;
    /**
     * Nesting depth of open catgry elements; a top-level category gets level 1 because level 0 is
     * the all level.
     */
    private int categoryLevel = 0;

    /**
     * Non-null only between the start and end of a cellMarkingVar element; while set, catgry
     * elements become marking categories instead of dimension categories.
     */
    CellMarkingVariable markingVariable;
    CellMarkingCategory cellMarkingCategory;
    List<CellMarkingVariable> markingVariables = new LinkedList<CellMarkingVariable>();
    private static final String CM_VALUE = "cmValue";

    private static Log logger = LogFactory.getLog(CubeParserHandler.class);
    /**
     * @param m Matrix for the parsed info to be put into, or null to build a new one from the description.
     */
    public CubeParserHandler(Matrix m, String cubeId) {
        // Sets the system property before any parser is created, so it applies to parsers made
        // after this handler exists.
        System.setProperty(saxPropertyName, saxParserFactory);
        this.m = m;
        this.cubeId = cubeId;
        categories = new Stack<TabulateCategory>();
        content = new StringBufferStackFactory();
    }

    public Matrix getMatrix() {
        return m;
    }
    
    public MDXQuery getQuery() {
        return query;
    }
    
    public void startDocument() {
        if (m == null) {
            createMatrix = true;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Pushed for every element, matched or not, so each pop in endElement meets its own
        // buffer.
        content.pushNew();
        if (qName.equals(ROOT)) {
            if (createMatrix) {
                // The Matrix has to exist here because node and msrStat elements below write into
                // it; layout gathered before the root element is turned into the Matrix now.
                createMatrix();
            }
            assert (m != null);
            codes = new String[m.getVariableCount() + m.getNumLayerVars()];
        } else if (qName.equals(NODE)) {
            // Example: root > node value=A > node value=B > msrStat leaves codes[0]=A and
            // codes[1]=B when the statistics are written.
            level++;
            codes[level] = attributes.getValue(VALUE);
        } else if (qName.equals(MSR_STAT)) {
            addDimmifiedMeasureStatistics(codes, attributes);
        } else if (createMatrix && qName.equals(DIM)) {
            addDimension(attributes);
        } else if (createMatrix && qName.equals(LEVEL_DESCR)) {
            addLevel(attributes);
        } else if (createMatrix && qName.equals(GEO_MAP)) {
            addGeoMap(attributes);
        } else if (qName.equals(CATGRY)) {
            // Incremented before the category is added, so addCategory sees the level of the new
            // category.
            categoryLevel++;
            // A marking variable being open takes precedence over building dimension categories.
            if (markingVariable != null) {
                addMarkingCategory(attributes);
            } else if (createMatrix) {
                addCategory(attributes);
            }
        } else if (createMatrix && qName.equals(MSR)) {
            addMeasure(attributes);
        } else if (createMatrix && qName.equals(COLUMNS)) {
            insideColumns = true;

        } else if (createMatrix && qName.equals(ROWS)) {
            insideRows = true;
        } else if (createMatrix && qName.equals(PAGES)) {
            insidePages = true;
        } else if (createMatrix && qName.equals(SLICER)) {
            insideSlicer = true;
            // The slicer element also says where the measure dimension is shown, read before the
            // Matrix is built.
            findDimensionForVirtualMeasure(attributes);
        } else if(createMatrix && qName.equals(DIMENSION)) {
        	String name = attributes.getValue(NAME);
        	if(insideColumns) {
        		columns.add(name);
        	} else if (insideRows) {
        		rows.add(name);
        	} else if (insidePages) {
        		pages.add(name);
        	} else if (insideSlicer) {
        		slicer.add(name);
        	} 
        	// Recorded for every dimension element, even when no axis flag is set.
        	subset.put(name, getAttributes(attributes));
        } else if(qName.equals(MEASURE)) {
        	if(createMatrix) {
        		addToSlicerSubset(attributes);
        	}
            // Runs whether or not the Matrix is being built, so msrStat elements can refer to
            // measures by running number.
            msrName.put(Integer.toString(measureCount), attributes.getValue(NAME));
            measureCount++;
        } else if (qName.equalsIgnoreCase(CELLNOTE)) {
        	cellNote = new CellNote();
        	// A cell note needs the Matrix, so reaching one forces it to be built from whatever
        	// was gathered so far.
        	if(m==null) createMatrix();
        } else if (qName.equalsIgnoreCase(SINGLE_SUBSCRIPT) && cellNote != null) {
        	cellNote.addSingleSubscript(attributes.getValue(NAME),attributes.getValue(VALUE));
        } else if (qName.equalsIgnoreCase(RANGE_SUBSCRIPT) && cellNote != null) {
        	cellNote.addRangeSubscript(attributes.getValue(NAME),attributes.getValue("lo"),attributes.getValue("hi"));
        } else if (qName.equalsIgnoreCase(GROUP_SUBSCRIPT) && cellNote != null) {
        	groupVarName = attributes.getValue(NAME);
        } else if (qName.equalsIgnoreCase(GROUP_VAL) && cellNote != null) {
        	cellNote.addGroupSubscript(groupVarName, attributes.getValue(VALUE));
        } else if (qName.equalsIgnoreCase(MSR_REF) && cellNote != null) {
            // A measure reference is stored as a group subscript under the variable name
            // "virtual".
            cellNote.addGroupSubscript("virtual", attributes.getValue(NAME));
        } else if (qName.equals(CELL_MARKING_VAR)) {
        	createCellMarkingVar(attributes);
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Trimmed text of the element now closing; an element with only whitespace yields an empty
        // string.
        String text = content.pop().toString().trim();
        if (qName.equals(ROOT)) {
            return;
        } else if(qName.equals(CUBE)) {
            // Covers documents whose description ends without a root element having built the
            // Matrix.
            if(m==null) createMatrix();
        } else if (qName.equals(NODE)) {
            level--;
        } else if (createMatrix && qName.equals(DIM)) {
            // The dimension enters cubeTree only once all its levels and categories are read.
            currentVar.finish();
            cubeTree.insert(currentVar);
            currentVar = null;
        } else if (qName.equals(CATGRY)) {
            categoryLevel--;
            if (cellMarkingCategory != null) {
                // Marking categories take their text from the element body.
                cellMarkingCategory.setText(text);
                cellMarkingCategory = null;
            }
            if (createMatrix) {
                TabulateCategory category = null;
                if (!categories.isEmpty()) {
                    // Mirrors the push in addCategory; the element body, when non-empty, replaces
                    // the label attribute as the category text.
                    category = categories.pop();
                }
                if (category != null && text != null && text.length() > 0) {
                    category.setText(text);
                }
            }
        } else if (createMatrix && qName.equals(COLUMNS)) {
            insideColumns = false;
        } else if (createMatrix && qName.equals(ROWS)) {
            insideRows = false;
        } else if (createMatrix && qName.equals(PAGES)) {
            insidePages = false;
        } else if (createMatrix && qName.equals(SLICER)) {
        	insideSlicer = false;
        } else if (qName.equalsIgnoreCase(CELLNOTE)) {
        	// The note is complete only here, after its subscripts and text elements.
        	m.addCellNote(cellNote);
        	cellNote = null;
        } else if (qName.equalsIgnoreCase(TEXT) && cellNote != null ) {
        	cellNote.setText(text);
        } else if (qName.equalsIgnoreCase(GROUP_SUBSCRIPT) && cellNote != null) {
        	groupVarName = null;
        } else if (qName.equals(CELL_MARKING_VAR)) {
        	// Leaves marking mode, so later catgry elements are dimension categories again.
        	markingVariable = null;
        }
    
    }

    /**
     * Registers one slice code per aggregation method, e.g. name=pop with aggrMeth="sum avg" gives
     * pop_sum and pop_avg, and the first code seen becomes firstMeasureSliceCode; a missing
     * aggrMeth counts as "value".
     */
    private void addToSlicerSubset(Attributes attributes) {
        String name = attributes.getValue(NAME);
        String method = attributes.getValue(AGGR_METH);
        if(method==null) {
        	method = "value";
        }
        StringTokenizer tokens = new StringTokenizer(method," ");
    	while(tokens.hasMoreTokens()) {
    		String current = tokens.nextToken().trim();
    		String code = name + "_" + current;
            slicersubset.put(code,"");
            if(firstMeasureSliceCode == null) {
            	firstMeasureSliceCode = code;
            }
    	}
	}

	/**
	 * Copies all attributes except name, keyed by qualified name, for later lookup by dimension
	 * name.
	 */
	private Map<String,String> getAttributes(Attributes attributes) {
    	int length = attributes.getLength();
    	Map<String,String> params = new Hashtable<String,String>(length -1);
    	for(int i=0;i<length;i++) {
    		String name = attributes.getQName(i);
    		if(name.equals(NAME)) continue;
    		String value = attributes.getValue(i);
    		params.put(name,value);
    	}
    	return params;
    }

    /**
     * display absent gives LAYERS, rows gives STUB and columns gives HEADER; any other value keeps
     * the earlier setting.
     */
    private void findDimensionForVirtualMeasure(Attributes attributes) {
        String display = attributes.getValue("display");
        if (display == null) {
            measureDimension = MDXQuery.LAYERS;
        } else if (display.equals(ROWS)) {
            measureDimension = MDXQuery.STUB;
        } else if (display.equals(COLUMNS)) {
            measureDimension = MDXQuery.HEADER;
        }
        String axisOrder = attributes.getValue("axisOrder");
        try {
            // Integer.parseInt throws NumberFormatException on null too, so a missing axisOrder
            // also takes the fallback.
            measureOrder = Integer.parseInt(axisOrder);
        } catch (NumberFormatException e) {
            if (measureDimension == MDXQuery.STUB) {
                // Appends after the rows seen so far, e.g. two row dimensions before the slicer
                // give order 2; dimensions listed after the slicer are not counted.
                measureOrder = rows.size();
            } else if (measureDimension == MDXQuery.HEADER) {
                measureOrder = columns.size();
            } else {
                measureOrder = null;
            }
        }
    }

    /**
     * Measures go to the slicer axis and the dimensions to their axes before the empty cube is
     * made; only then can the measure categories be filtered, a dummy cell placed for every code
     * combination and the marking variables attached.
     */
    private void createMatrix() {
    	query = new MDXQuery(true);
    	addMeasuresToQuery(query);
    	
    	addDimensionsToQuery(query.getAxis(MDXQuery.STUB),rows);
    	addDimensionsToQuery(query.getAxis(MDXQuery.HEADER),columns);
    	addDimensionsToQuery(query.getAxis(MDXQuery.LAYERS),pages);
        m = query.getEmptyCube(false, measureDimension, measureOrder);
        m.setCubeID(cubeId);
        setVirtualMeasureSubset();
        List<String[]> codes = getCodeArrays();
        m.setDummyCells(codes);
        if(markingVariables != null && markingVariables.size() > 0) {
            m.setCellMarkingVariables(markingVariables);
        }

    }

    /**
     * Returns one code array per combination of categories over all variables, e.g. variables with
     * 3 and 2 categories give 6 arrays.
     */
    private List<String[]> getCodeArrays() {
        TabulateVariable[] variables = m.getAllVariables();
        List<String[]> result = new LinkedList<String[]>();
        String[] codes = new String[variables.length];
        recurseVariables(variables, result, codes, 0);
        return result;
    }

    /**
     * Depth-first walk that fills codes[index] per category; the array is reused, so each finished
     * combination is copied before it is kept. A variable with no categories yields no
     * combinations.
     */
    private void recurseVariables(TabulateVariable[] variables, List<String[]> result, String[] codes, int index) {
        TabulateVariable current = variables[index];
        Category[] categories = current.getCategories();
        for (Category category : categories) {
            codes[index] = category.getCode();
            if (index == variables.length - 1) {
                String[] added = new String[codes.length];
                System.arraycopy(codes, 0, added, 0, codes.length);
                result.add(added);
            } else {
                index++;
                recurseVariables(variables, result, codes, index);
                index--;
            }
        }
    }

    /**
     * Keeps on the first measure dimension found only those categories whose code was registered
     * by addToSlicerSubset; on the layers the first registered code becomes the selected slice.
     */
    private void setVirtualMeasureSubset() {
		int length = m.getOrderOfVars().length;
		for (int i = 0; i < length; i++) {
			TabulateVariable current = m.getVariable(i);
			if(current instanceof MeasureDimensionVariable) {
				List<TabulateCategory> visiblecategories = new LinkedList<TabulateCategory>();
				TabulateCategory[] categories = (TabulateCategory[])current.getCategories();
				for (TabulateCategory category : categories) {
					if (slicersubset.containsKey(category.getCode())) {
						visiblecategories.add(category);
					}

				}
				current.setCategories(visiblecategories.toArray(new TabulateCategory[0]));
				if(measureDimension == MDXQuery.LAYERS) {
					current.setSelectedCategory(firstMeasureSliceCode);
				}
				break;
			}
		}
    }

	/**
	 * Looks up each named dimension in cubeTree and adds it to the axis; selectByLevel is applied
	 * in preference to subset, and any exception for one dimension is logged while the rest are
	 * still processed.
	 */
	private void addDimensionsToQuery(MDXAxisDimension axis, List<String> names) {
		MDXTabulateVariable variable;
		Iterator<String> iter = names.iterator();
		while (iter.hasNext()) {
			variable = (MDXTabulateVariable)cubeTree.getVariableByName((String) iter.next());
			try {
				axis.addVariable(variable);
				Map<String,String> values = subset.get(variable.getName());
				if(values.containsKey("selectByLevel")) {
					int level = Integer.parseInt(values.get("selectByLevel"));
					variable.setSelectedLevel(level);
					continue;
				}
				if(values.containsKey("subset")) {
					String subset = values.get("subset");
					variable.setCategories(subset);
					continue;
				}
			} catch (Exception e) {
				logger.error(e,e);
				continue;
			}
		}
	}

	/**
	 * Every measure gathered in cubeTree is placed on the slicer axis of the query.
	 */
	private void addMeasuresToQuery(MDXQuery query) {
		MDXSlicerDimension measures = (MDXSlicerDimension) query.getAxis(MDXQuery.SLICER);
		List<MeasureVariable> measureVariables = cubeTree.getAllMeasures();
		for (MeasureVariable measureVariable : measureVariables) {
			measures.addMeasureVariable((MDXMeasureVariable) measureVariable);
		}
	}

    /**
     * Builds a measure from its attributes: decimals fall back to 1 when missing or unparseable,
     * and additivity stays non-additive when missing or unknown, since a missing attribute throws
     * inside the try and is swallowed.
     */
    private void addMeasure(Attributes attributes) {
    	int add = MeasureVariable.NON_ADDITIVE;
    	int decimals;
        try {
            decimals = Integer.parseInt(attributes.getValue(DECIMALS));
        } catch (Exception e) {
            decimals = 1;
        }
        try {
            String additivity = attributes.getValue(ADDITIVITY);
            if (additivity.equals(STOCK))
                add = MeasureVariable.STOCK;
            else if (additivity.equals(FLOW))
                add = MeasureVariable.FLOW;
            else if (additivity.equals(NON_ADDITIVE))
            	add = MeasureVariable.NON_ADDITIVE;
        } catch (Exception e) {
        }
        
        Double roundTo = null;
        String roundingRule = attributes.getValue("roundingRule");
        // An empty or unparseable roundingRule leaves roundTo null.
        if (roundingRule != null && roundingRule.length() > 0) {
            try {
                roundTo = Double.parseDouble(roundingRule);
            } catch (NumberFormatException e) {
                roundTo = null;
            }
        }
        
        String cellMarkingVar = attributes.getValue(CELL_MARKING_VAR);
        boolean hasSum = YES.equals(attributes.getValue(HAS_SUM));
        boolean hasCount = YES.equals(attributes.getValue(HAS_COUNT));
        boolean hasAvg = YES.equals(attributes.getValue(HAS_AVG));
        boolean hasMin = YES.equals(attributes.getValue(HAS_MIN));
        boolean hasMax = YES.equals(attributes.getValue(HAS_MAX));
        boolean hasValue = YES.equals(attributes.getValue(HAS_VALUE));
        // A measure that declares no statistic is given a plain value.
        if(!(hasSum || hasCount || hasAvg || hasMin || hasMax || hasValue)) {
        	hasValue = true;
        }
        String defDisplayStat = attributes.getValue(DEF_DISPLAY_STAT);
        if(defDisplayStat == null) {
        	defDisplayStat = "value";
        }
        // Sum, Count, Avg, Min and Max match case-sensitively and value matches in any case; any
        // other text falls back to ContentType.N.
        int defaultDisplay = ContentType.N;
        if(defDisplayStat.equals(SUM)) {
        	defaultDisplay = ContentType.SUM;
        } else if (defDisplayStat.equals(COUNT)) {
        	defaultDisplay = ContentType.N;
        } else if (defDisplayStat.equals(AVG)) {
        	defaultDisplay = ContentType.MEAN;
        } else if (defDisplayStat.equals(MIN)) {
        	defaultDisplay = ContentType.MIN;
        } else if (defDisplayStat.equals(MAX)) {
        	defaultDisplay = ContentType.MAX;
        } else if (defDisplayStat.equalsIgnoreCase("value")) {
        	defaultDisplay = ContentType.VALUE;
        } 
        String name = attributes.getValue(NAME);
        MDXMeasureVariable measureDimension = new MDXMeasureVariable(name, attributes.getValue(LABEL), add, hasSum, hasCount, hasAvg, hasMin, hasMax,false,false,hasValue,defaultDisplay,decimals);

        measureDimension.setRoundTo(roundTo);
		measureDimension.setCellMarkingVar(cellMarkingVar);
        cubeTree.insert(measureDimension);
    }

    /**
     * The parent is the open category on the stack or, failing that, the dimension's root; when
     * neither exists, an ALL-LEVEL category at level 0 labelled ALL_LEVEL is created and used as
     * root.
     */
    private void addCategory(Attributes attributes) {
        TabulateCategory parent;
        try {
            parent = (!categories.isEmpty()) ? (TabulateCategory) categories.peek() :
                    currentVar.getRootCategory();
        } catch (Exception e) {
            parent = null;
        }
        if (parent == null) {
            TabulateCategory newCat = new TabulateCategory("ALL-LEVEL", ALL_LEVEL, 0, false);
            currentVar.addCategory(newCat, 0, ALL_LEVEL);
            parent = currentVar.getRootCategory();
        }
        String value = attributes.getValue(VALUE);
        String label = attributes.getValue(LABEL);
        // An empty label is replaced by the category value.
        if(label.length() == 0) {
        	label = value;
        }
        boolean missing = YES.equals(attributes.getValue(MISSING));
        assert parent != null;
        // missing="yes" passes false as the last constructor argument.
        TabulateCategory newCat = new TabulateCategory(value, label, 0, !missing);
        // Pushed so nested categories attach to it; endElement pops it.
        categories.push(newCat);
        parent.addSubCategory(newCat);
        currentVar.addCategory(newCat, categoryLevel, null);
    }

    private void addGeoMap(Attributes atts) {
        String mapID = (atts.getValue(MAP_ID));
        String format = (atts.getValue(FORMAT));
        int level = Integer.parseInt(atts.getValue(LEVEL_NO));

        // Maps for levels the dimension does not yet have are ignored, so level descriptions have
        // to come before geoMap elements.
        if (level < currentVar.getNumLevels()) {
            currentVar.setGeoMap(mapID, format, level);
        }
    }

    private void addLevel(Attributes attributes) {
        int levelNo = 0;
        try {
            // An unparseable levelNo is logged and the level is added as number 0.
            levelNo = Integer.parseInt(attributes.getValue(LEVEL_NO));
        } catch (Exception e) {
            logger.error(e,e);
        }
        String levelName = attributes.getValue(LEVEL_NAME);
        currentVar.addLevel(levelNo, levelName);
    }

    private void addDimension(Attributes attributes) {
        String code = attributes.getValue(NAME);
        String label = attributes.getValue(LABEL);
        String geogr = attributes.getValue(GEOGR);
        if (geogr == null) {
            geogr = NO;
        }
        // 0 = ordinary, 1 = time, 2 = geography
        int type = TabulateVariable.NORMAL;
        // Geography is checked last, so a dimension flagged as both time and geography becomes
        // geographical.
        if (YES.equals(attributes.getValue(TIME_DMNS))) {
            type = TabulateVariable.TIME;
        }
        if (YES.equals(geogr)) {
            type = TabulateVariable.GEOGRAPHICAL;
        }
        boolean alphaNum = attributes.getValue(TYPE).equals(CHAR);
        currentVar = new MDXTabulateVariable(code, label, 0, type,alphaNum);
        currentVar.setName(code);
        // Every dimension starts with the all level as level 0.
        currentVar.addLevel(0, ALL_LEVEL);
    }

    /**
     * Opens marking mode; the variable joins the list passed to the Matrix in createMatrix.
     */
    private void createCellMarkingVar(Attributes attributes) {
    	markingVariable = new CellMarkingVariable();
    	String name = attributes.getValue("name");
    	String type = attributes.getValue("type");
    	markingVariable.setName(name);
    	markingVariable.setType(type);
    	markingVariables.add(markingVariable);
	}

	private void addMarkingCategory(Attributes attributes) {
		cellMarkingCategory = new CellMarkingCategory();
		String label = attributes.getValue("label");
		String value = attributes.getValue("value");
		cellMarkingCategory.setLabel(label);
		cellMarkingCategory.setValue(value);
		markingVariable.addCategory(cellMarkingCategory);
    }

    /**
     * Writes one cell per non-empty statistic attribute at the current node path, e.g. name=pop
     * with avg="3.5" sets codes[last] to pop_avg and stores 3.5.
     */
    private void addDimmifiedMeasureStatistics(String[] codes, Attributes atts) {
        int last = codes.length - 1;
        String name = atts.getValue(NAME);
        // Statistics may name their measure directly or by the running number registered from
        // measure elements.
        if (name == null) {
            try {
                String msrNo = atts.getValue(MSR_NO);
                name = msrName.get(msrNo);
            } catch (Exception e) {
                logger.error(e,e);
            }
        }
        assert (name != null);

        CellMarkingCategory theMark = null;
		String cellMarkingValue = atts.getValue(CM_VALUE);
		// Looks for the measure whose code equals the name, then for the category of its marking
		// variable whose value equals cmValue; the first match is the mark given to every cell
		// below.
		if(cellMarkingValue!= null && cellMarkingValue.length()>0) {
			List<MeasureVariable> measures = ((MeasureVariable)m.getMeasureList().get(0)).getMeasureVariables();
			for (MeasureVariable measureVariable : measures) {
				if(measureVariable.getCode().equals(name)) {
					String cellMarkingVar = measureVariable.getCellMarkingVar();
					if(cellMarkingVar != null) {
						CellMarkingVariable mark = m.getCellMarkingVariable(cellMarkingVar);
						List<CellMarkingCategory> markings = mark.getCategories();
						for (CellMarkingCategory markingCategory : markings) {
							if(markingCategory.getValue().equals(cellMarkingValue)) {
								theMark = markingCategory;
								break;
							}
						}
					}
					break;
				}
			}
		}

        boolean cellAdded = false;

       	// Each statistic is built with the code and additivity of the first entry in the measure
       	// list, while the name only chooses the slice code.
       	MeasureVariable measure = (MeasureVariable) m.getMeasureList().get(0);
        String measureCode = measure.getCode();
        int measureAdditivy = measure.getAdditivity();
        
        if(getHasValueFor(atts, avgKey)) {
        	MeasureStatistic[] mStats = new MeasureStatistic[1];
            try {
                mStats[0] = new MeasureStatistic(measureCode, getValueByKey(atts, avgKey), measureAdditivy);
            } catch (Exception e) {
                // An unparseable value becomes a zero statistic instead of failing the parse.
                mStats[0] = new ZeroMeasureStatistic(measureCode , measureAdditivy);
            }
            codes[last] = name + "_" + AVG.toLowerCase();
            TabulateCell cell = new TabulateCell(codes, 0 ,m.getContentTypeObject(), mStats.length);
            cell.addMeasureStatistic(mStats);
            cell.setMarkingCategory(theMark);
            m.setCell(cell);
            cellAdded=true;
        }
        if(getHasValueFor(atts, countKey)) {
            MeasureStatistic[] mStats = new MeasureStatistic[1];
            try {
                mStats[0] = new MeasureStatistic(measureCode, getValueByKey(atts, countKey), measureAdditivy);
            } catch (Exception e) {
                mStats[0] = new ZeroMeasureStatistic(measureCode, measureAdditivy);
            }
            codes[last] = name + "_" + COUNT.toLowerCase();
            TabulateCell cell = new TabulateCell(codes, 0 ,m.getContentTypeObject(), mStats.length);
            cell.addMeasureStatistic(mStats);
            cell.setMarkingCategory(theMark);
            m.setCell(cell);
            cellAdded=true;
        }
        if(getHasValueFor(atts, maxKey)) {
            MeasureStatistic[] mStats = new MeasureStatistic[1];
            try {
                mStats[0] = new MeasureStatistic(measureCode, getValueByKey(atts, maxKey), measureAdditivy);
            } catch (Exception e) {
                mStats[0] = new ZeroMeasureStatistic(measureCode, measureAdditivy);
            }
            codes[last] = name + "_" + MAX.toLowerCase();
            TabulateCell cell = new TabulateCell(codes, 0 ,m.getContentTypeObject(), mStats.length);
            cell.addMeasureStatistic(mStats);
            cell.setMarkingCategory(theMark);
            m.setCell(cell);
            cellAdded=true;
        }
        if(getHasValueFor(atts, minKey)) {
            MeasureStatistic[] mStats = new MeasureStatistic[1];
            try {
                mStats[0] = new MeasureStatistic(measureCode, getValueByKey(atts, minKey), measureAdditivy);
            } catch (Exception e) {
                mStats[0] = new ZeroMeasureStatistic(measureCode, measureAdditivy);
            }
            codes[last] = name + "_" + MIN.toLowerCase();
            TabulateCell cell = new TabulateCell(codes, 0 ,m.getContentTypeObject(), mStats.length);
            cell.addMeasureStatistic(mStats);
            cell.setMarkingCategory(theMark);
            m.setCell(cell);
            cellAdded=true;
        }
        if(getHasValueFor(atts, sumKey)) {
            MeasureStatistic[] mStats = new MeasureStatistic[1];
            try {
                mStats[0] = new MeasureStatistic(measureCode, getValueByKey(atts, sumKey), measureAdditivy);
            } catch (Exception e) {
                mStats[0] = new ZeroMeasureStatistic(measureCode, measureAdditivy);
            }
            codes[last] = name + "_" + SUM.toLowerCase();
            TabulateCell cell = new TabulateCell(codes, 0 ,m.getContentTypeObject(), mStats.length);
            cell.addMeasureStatistic(mStats);
            cell.setMarkingCategory(theMark);
            m.setCell(cell);
            cellAdded=true;
        }
        if(getHasValueFor(atts, valueKey)) {
            MeasureStatistic[] mStats = new MeasureStatistic[1];
            try {
                mStats[0] = new MeasureStatistic(measureCode, getValueByKey(atts, valueKey), measureAdditivy);
            } catch (Exception e) {
                mStats[0] = new ZeroMeasureStatistic(measureCode, measureAdditivy);
            }
        	codes[last] = name + "_" + VALUE.toLowerCase();
            TabulateCell cell = new TabulateCell(codes, 0 ,m.getContentTypeObject(), mStats.length);
            cell.addMeasureStatistic(mStats);
            cell.setMarkingCategory(theMark);
            m.setCell(cell);
            cellAdded=true;
        }
        // A marked element with no statistic still gets a zero value cell, so the mark is kept.
        if(!cellAdded && theMark != null) {
            MeasureStatistic[] mStats = {new ZeroMeasureStatistic(measureCode,measureAdditivy)};
            codes[last] = name + "_" + VALUE.toLowerCase();
            TabulateCell cell = new TabulateCell(codes,0, m.getContentTypeObject(),mStats.length);
            cell.addMeasureStatistic(mStats);
            cell.setMarkingCategory(theMark);
            m.setCell(cell);
            cellAdded = true;
        }
    }

    private double getValueByKey(Attributes atts, String key) {
        return Double.parseDouble(atts.getValue(key));
    }

    /**
     * An empty attribute counts as absent.
     */
    private boolean getHasValueFor(Attributes atts, String key) {
        String value = atts.getValue(key);
        return value != null && value.length() > 0;
    }

    public void setCategoryText(String s) {
    }

    /**
     * Must be called before parsing, since addDimension and addCategory read the label when
     * dimensions are built.
     */
    public void setAllText(String s) {
        ALL_LEVEL = s;
    }

    public void characters(char[] buf, int offset, int len) throws SAXException {
        // SAX may split one text run over several calls, so each chunk is appended to the buffer
        // of the innermost open element.
        content.peek().append(buf, offset, len);
    }

	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {

		// Any external entity or DTD reference is answered with a document holding only an XML
		// declaration, so nothing named by publicId or systemId is read.
		return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
	}
}
