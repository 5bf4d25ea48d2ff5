package telnebex.webclient.velocity.map.gdc;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import telnebex.client.app.explorer.data.ContentType;
import telnebex.client.app.explorer.data.EmptyCellException;
import telnebex.client.app.explorer.data.GroupingTabulateCategory;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateCell;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.velocity.map.MapView;
import telnebex.webclient.velocity.map.MappingUtils;

import org.apache.ecs.Element;
import org.apache.ecs.xml.XML;

/**
 * A view that displays a valid cube in the geo revealer java script applet
 *
 */
public class GdcMapView extends MapView {

    private String generated;
    final int constant = 3;
    private int graphlimit = 11;

	/**
	 * @see MapView#setUp()
	 */
	@Override
	protected void setUp() throws WebException {
        hashCells();
        // Must run before prepareDataFile, which throws "Not yet supported" while more than two
        // variables stay in the grid.
        checkForProperSetup();
        prepareDataFile();
	}

	/**
	 * This will ask its parent to remove the given menues
	 */
	@Override
    public boolean getIfRemoveMenues() {
    	return true;
    }

    /**
     * If the table is valid to be mapped but it has more than two variables in the grid (horizontal/vertical),
     * we will reorganise the layout
     */
	private void checkForProperSetup() {
		int numVar = ((TabulateData)this.data).getTable().getAllVariables().length;
		// getFieldCount and getDataCell only handle one or two grid variables, so any extra
		// variables are moved to layers first.
		if (numVar > 2 && ((TabulateData)this.data).getTable().getBoundary2() > 2){
			try {
				moveOtherVarsToLayers();
			} catch (WebException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void tearDown() {}


	public String getSVGOutput(){
		return generated != null ? generated : "";
	}

	/**
	 * Return true if we can show the chart-bubbles on the map
	 */
	public boolean getIsChartsAvailable(){
		try {
			// if there is no table the no charts of course
			if (((TabulateData)data).getTable().getBoundary2() == 1) return false;
			// Only the data fields after the three fixed ones count. For example, 14 categories
			// give 17 fields and 14 > 11, so charts are off.
			return (getFieldCount() - constant) <= graphlimit;
		} catch (WebException e) {
			return false;
		}
	}

	/**
	 * The maximum number of chartable fields
	 */
	public String getMaxChartableFields(){
		return Integer.toString(graphlimit);
	}

	/**
	 * The chart type requested through the mapsuffix parameter, or NONE if charts are not available
	 */
	public String getChartTypeSelected() {
		String mapsuffix = request.getParameter("mapsuffix");
		if (mapsuffix == null) mapsuffix = "NONE";
		// The parameter is HTML-encoded because it is echoed into the page.
		if (!getIsChartsAvailable()) return "NONE";
		return encodeHtml(mapsuffix);
	}


    /**
     * Prepare the data to ship to the client, this will create in memory an xml file
     *
	 * @throws WebException
	 */
    private void prepareDataFile() throws WebException {

    	TabulateVariable variable = getGeoGraphicalVariable();
    	// type 2 is the geographical variable type
    	if (variable.getType() != TabulateVariable.GEOGRAPHICAL) throw new WebException("This cube has no geographical dimension");

    	XML xml = new XML("GeoRevealData");
    	xml.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    	xml.addAttribute("xsi:noNamespaceSchemaLocation", "C:\\Inetpub\\wwwroot\\GeoRevealNet\\GeoRevealNet.xsd");

    	xml.addElement(createGeoDataInfo());

    	for (int i=0;i<getFieldCount();i++){
    		xml.addElement(createFields(i));
    	}

    	generated = xml.toString();
    	// Only < and > are replaced, so the whole document can be embedded as text in the page.
    	// Ampersands are left as they are, which is why labels go through escapeLabel and arrive
    	// with ampersands already escaped.
    	generated = generated.replaceAll("<", "&lt;");
    	generated = generated.replaceAll(">", "&gt;");
    }

	/**
	 * Create the fields for the geo revealer data file (xml)
	 * @throws WebException
	 */
	private Element createFields(int count) throws WebException {
		TabulateVariable variable = getGeoGraphicalVariable();

		XML reveal = new XML("GeoRevealField");
		XML name = new XML("FieldName");
		reveal.addElement(name);

		XML fieldType = new XML("FieldType");
		reveal.addElement(fieldType);

		XML isMappable = new XML("FieldMappable");
		reveal.addElement(isMappable);

		XML isChartable = new XML("FieldChartable");
		reveal.addElement(isChartable);

		// These will be all the same for all data files

		if (count == 0){
			// the id
			name.addElement("ID");
			fieldType.addElement(variable.isAlphaNumeric() ? "STRING" : "NUMERIC");
			isMappable.addElement("FALSE");
			isChartable.addElement("FALSE");
		}
		else if (count == 1){
			//the ward name
			name.addElement("WardName");
			fieldType.addElement("STRING");
			isMappable.addElement("FALSE");
			isChartable.addElement("FALSE");
		}
		else if (count == 2){
			// the local authority
			name.addElement("LADs");
			fieldType.addElement("STRING");
			isMappable.addElement("FALSE");
			isChartable.addElement("FALSE");
		}
		else{
			// then all the categories of the other non spatial variable
			name.addElement(escapeLabel(getCategoryLabel(count)));
			fieldType.addElement("NUMERIC");
			isMappable.addElement("TRUE");
			isChartable.addElement("TRUE");
		}

		XML dataValues = new XML("DataValues");
		reveal.addElement(dataValues);

		List categories = getGeograhicalCategories();
		int cellcount = 0;
		// Every field writes one Data element per geographical category, in the same order, so
		// values line up across fields and match RowCount.
		for (int i=0;i<categories.size();i++){
			TabulateCategory category = (TabulateCategory)categories.get(i);

			XML dataCell = new XML("Data");

			if (count == 0){
				dataCell.addElement(category.getCode());
			}
			else if (count == 1){
				dataCell.addElement(escapeLabel(category.getLabel()));
			}
			else if (count == 2){
				dataCell.addElement(escapeLabel(findParentRegion(category)));
			}
			else{
				try{
					dataCell.addElement(format.format(getDataCell(i, count)));
				}catch (EmptyCellException e) {
					// Empty cells are written as the literal NULL rather than skipped, which keeps
					// rows aligned.
					dataCell.addElement("NULL");
				}
			}

			dataValues.addElement(dataCell);
			cellcount++;
		}
		log.debug("The actuall cell count added: " + cellcount);
		return reveal;
	}

	/**
	 * In a grouped geo hierarchy find the correct municipality parent
	 */
	private String findParentRegion(TabulateCategory category){
		if (category instanceof GroupingTabulateCategory){
			return "";
		}
		else{

			// The total category has no parent region. Its children have the total as parent, so
			// they also get an empty region.
			if (category.getCode().equals("ALL-LEVEL")) return "";

			TabulateCategory parent = (TabulateCategory)category.getParent();

			if (parent.getCode().equals("ALL-LEVEL")) return "";

			// The parent label is preferred; the code is used when the label is null or empty.
			if (parent.getLabel() != null)
				return parent.getLabel().length() > 0 ? parent.getLabel() : parent.getCode();
			return parent.getCode();
		}
	}

	/**
	 * The label of the non geographical category for the given field index;
	 * data fields start after the three fixed fields
	 */
	private String getCategoryLabel(int count) throws WebException{

		Matrix table = ((TabulateData)data).getTable();

		if (table.getBoundary2() == 1) return "";
		if (table.getBoundary2() == 2){
			for (int i=0;i<table.getOrderOfVars().length;i++){
				if (table.getVariable(i).getType() != TabulateVariable.GEOGRAPHICAL){
					// Field indexes 0 to 2 are the fixed fields, so field index 5 maps to category
					// 2.
					return table.getVariable(i).getCategories()[count-constant].getLabel();
				}
			}
			return "";
		}
		throw new WebException("Not yet supported");
	}


	/**
	 * Find a cell value for one of the geographical rows in the active/currently selected
	 * number variable
	 *
	 * @throws WebException
	 * @throws EmptyCellException
	 */
	private double getDataCell(int geoCatIndex, int rowIndex) throws WebException, EmptyCellException{
		Matrix table = ((TabulateData)data).getTable();

		if (table.getBoundary2() > 2) throw new WebException("Not yet supported");

		TabulateVariable[] variables = table.getAllVariables();
		String[] codes = new String[variables.length];

		// One code per variable, in table order, as findCell expects. Geographical variables take
		// the current row, layer variables take their selected category, and the remaining
		// variable takes the field's category.
		for (int i=0;i<variables.length;i++){
			TabulateVariable variable = variables[i];

			if (variable.getType() == TabulateVariable.GEOGRAPHICAL){
				// use the selected one
				codes[i] = ((TabulateCategory)getGeograhicalCategories().get(geoCatIndex)).getCode();
			}
			else{
				if (variableIsInLayer(table, variable)){
					codes[i] = variable.getCategories()[variable.getSelectedCategory()].getCode();
				}
				else{
					// rowIndex is a field index, so subtracting the three fixed fields gives the
					// category of the non-geographical variable.
					codes[i] = variable.getCategories()[rowIndex-constant].getCode();
				}
			}
		}

		TabulateCell cell = findCell(codes);
		return cell.getCurrentValue();
	}

	/**
	 * Returns true if the given variable is placed in the layer
	 * area of the matrix
	 */
	private boolean variableIsInLayer(Matrix table, TabulateVariable variable) {
		int order = table.getOrderOfVars().length;
		for (int i=0;i<order;i++)
		{
			TabulateVariable found = table.getVariable(i);

			if (found.getCode().equals(variable.getCode()))
			{
				// Positions at or past boundary2 are layers. Variables are matched by code, not by
				// identity.
				if (i >= table.getBoundary2()) return true;
			}
		}
		return false;
	}

	/**
     * Create the geo data info node, this will have the map name and some other data
     *
     * @throws WebException
     */
	private Element createGeoDataInfo() throws WebException {
		XML info = new XML("GeoRevealDataInfo");

		XML name = new XML("MapName");
		info.addElement(name);
		name.addElement(getMapName());

		XML fieldCount = new XML("FieldCount");
		info.addElement(fieldCount);
		fieldCount.addElement(Integer.toString(getFieldCount()));

		XML rowCount = new XML("RowCount");
		info.addElement(rowCount);
		rowCount.addElement(getRowCount());

		XML idField = new XML("IdField");
		info.addElement(idField);
		idField.addElement(getIdField());

		XML title = new XML ("PageTitle");
		info.addElement(title);
		title.addElement(escapeLabel(getTitle()));

		return info;
	}

	/**
	 * Build a label for the page
	 */
	private String getTitle(){
		try{
			String label = this.object.getLabel();

			Matrix matrix = ((TabulateData)data).getTable();

			for (int i=0;i<matrix.getOrderOfVars().length;i++){
				// Only layer variables add to the title. A selected total category adds nothing.
				if (i < matrix.getBoundary2()) continue;
				TabulateVariable var = matrix.getVariable(i);
				TabulateCategory cat = (TabulateCategory)var.getCategories()[var.getSelectedCategory()];
				if (cat.getCode().equals("ALL-LEVEL")) continue;
				label = label + ", ";
				label = label + cat.getLabel();
			}

			List measures = matrix.getMeasureList();
			// The measure is named only when there is a choice of measures.
			if (measures != null && measures.size() > 1){
				MeasureVariable variable = (MeasureVariable)measures.get(matrix.getSelectedMeasure());
				label = label + ", " + variable.getLabel();

				// For additivity 2 no statistic is appended.
				if (variable.getAdditivity() == MeasureVariable.NON_ADDITIVE) return label;

				int which = variable.getSelectedField();

				label = label + " ( ";

						// Field codes 0 to 5 and 10 map to a translated statistic name. Any other
						// code leaves empty brackets.
						if (which == ContentType.SUM)
							label = label + translation.getString("meas.sum");
						else
						if (which == ContentType.STD_DEV)
							label = label + translation.getString("meas.stdev");
						else
						if (which == ContentType.MAX)
							label = label + translation.getString("meas.max");
						else
						if (which == ContentType.MIN)
							label = label + translation.getString("meas.min");
						else
						if (which == ContentType.N)
							label = label + translation.getString("meas.count");
						else
						if (which == ContentType.MEAN)
							label = label + translation.getString("meas.avg");
						else
						if (which == ContentType.MEDIAN)
							label = label + translation.getString("meas.median");

				label = label + " )";
			}

			return label;

		}catch (Exception e){e.printStackTrace();}
		return "";
	}

	/**
	 * The id field
	 */
	private String getIdField(){
		return "1";
	}

	/**
	 * The number of rows in the data file
	 */
	private String getRowCount(){
		int size = 0;
		try {
			size = getGeograhicalCategories().size();
		} catch (WebException e) {
			// A failed category lookup reports zero rows instead of failing the page.
			size = 0;
		}
		log.debug("The row count added: " + size);
		return Integer.toString(size);
	}

	/**
	 * The number of fields for the data file
	 */
	private int getFieldCount() throws WebException{
		int geoIndex = 0;
		Matrix table = ((TabulateData)data).getTable();
		for (int i=0;i<table.getOrderOfVars().length;i++){
			if (table.getVariable(i).getType() == TabulateVariable.GEOGRAPHICAL){
				geoIndex = i;
				// Stops at the first type 2 variable. If there is none, geoIndex stays 0.
				break;
			}
		}
		if (table.getBoundary2() == 1){
			if (geoIndex != 0){ // must be in the horrizontal boundary for maps
				throw new WebException("This table cannot be mapped");
			}
			// One fixed column of three plus a single value column gives 4 fields.
			return constant + 1;
		}
		else if (table.getBoundary2() == 2){
			if (geoIndex == 0){
				// Three fixed fields plus one field per category of the other variable. For
				// example, 5 categories give 8 fields.
				return constant + table.getVariable(1).getCategories().length;
			}
			else{
				return constant + table.getVariable(0).getCategories().length;
			}
		}
		else{
			throw new WebException("Not yet supported");
		}
	}

	/**
	 * @see telnebex.webclient.velocity.map.MapView#getMapName()
	 */
	@Override
    public String getMapName() {
    	String mapsuffix = request.getParameter("mapsuffix");
    	if (mapsuffix == null) mapsuffix = "NONE";
    	// The suffix falls back to NONE when charts are unavailable, so the map name never refers
    	// to a chart variant that cannot be shown.
    	if (!getIsChartsAvailable()) mapsuffix = "NONE";
    	try {
			return escapeLabel(getGeoGraphicalVariable().getMapID(MappingUtils.getMapLevel(getGeoGraphicalVariable())) + "_" + encodeHtml(mapsuffix));
		} catch (WebException e) {
			e.printStackTrace();
		}
		return "";
    }

    /**
     * The width of the map
     */
    public String getWidth(){
    	return "900px";
    };

    /**
     * The height of the map, taller when a chart type is selected
     */
    public String getHeight(){
    	String mapsuffix = request.getParameter("mapsuffix");
    	if (mapsuffix == null) mapsuffix = "NONE";
    	// The height depends only on the request parameter, not on chart availability.
    	if (mapsuffix.equals("NONE")) return "560px";
    	return "600px";
    };

    /**
     * All request parameters except mapsuffix, each value as a name/value table
     */
    public List getInputs() {
    	List inputs = new Vector();
		Iterator iterator = request.getParameterMap().keySet().iterator();
		while (iterator.hasNext()){
			String key = (String) iterator.next();

			// mapsuffix is left out. Each value of a repeated parameter becomes its own name/value
			// entry.
			if (key.equals("mapsuffix")) continue;

			String[] values = request.getParameterValues(key);

			for (int i=0;i<values.length;i++){
				Hashtable table = new Hashtable();
				table.put("name", encodeHtml(key));
				table.put("value", encodeHtml(values[i]));
				inputs.add(table);
			}
		}
        return inputs;
    }

	/**
	 * Encodes the HTML special characters of a plain text value for output in a page
	 */
	private String encodeHtml(final String text) {
		// Null passes through as null.
		if (text == null) return null;
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			switch (c) {
			case '&':	sb.append("&amp;");break;
			case '<':	sb.append("&lt;");break;
			case '>':	sb.append("&gt;");break;
			case '\"':	sb.append("&quot;");break;
			case '\'':	sb.append("&#39;");break;
			default:	sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes a "regular" string into a string ready to be inserted into the javascript.
	 * In effect, will escape any double quotes and apostrophes with a backslash
	 * and turn ampersands into a double escaped entity
	 */
	private String escapeLabel(final String label) {
		final StringBuffer sb = new StringBuffer();
		// label must not be null, since length() is called on it directly.
		final int n = label.length();

		for (int i = 0; i < n; i++) {
			final char c = label.charAt(i);

			switch (c) {
			case '\"':	sb.append("\\\"");break;
			case '\'':	sb.append("\\'");break;
			case '&':	sb.append("&amp;amp;");break;
			default:	sb.append(c);
			}
		}

		return sb.toString();
	}
}
