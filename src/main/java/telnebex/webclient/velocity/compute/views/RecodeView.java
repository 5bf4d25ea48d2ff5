package telnebex.webclient.velocity.compute.views;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.Protocol;
import telnebex.api.faster.Variable;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.utils.HTMLUtils;

/**
 * Recode view
 *  
 */
public class RecodeView extends Views {

    /**
     * Holds the elements added while handling this request; it is empty at construction.
     */
    private List added;
    /**
     * This is set after a successful add. The getters for the input fields then return null or
     * false, so the form shows empty.
     */
    boolean updated = false;

    /**
     * Creates a new RecodeView
     * 
     * @param request
     * @param type
     */
    public RecodeView(HttpServletRequest request, String type) throws Exception {
        super(request, type);
        added = new Vector();
        this.setUp();
    }

    public void setUp() throws Exception {
        // setUp runs from the constructor and handles add before remove, both taken from the same
        // request.
        this.updated = false;

        this.getVariable();
        this.createAddOperation();
        this.removeRecodeItem();

    }

    /**
     * Builds the modifyVar xml for the recode
     * 
     * @return the recode xml
     */
    private StringBuffer getRecodeXml() {
        String name = getName();
        StringBuffer formula = new StringBuffer();
        // This leading separator divides the variable name from the xml in the formula getFormula
        // builds.
        formula.append(" ¤");
        formula.append("<modifyVar name='");
        formula.append(name);
        formula.append("' ");
        formula.append("unlistedValues=");
        formula.append("'");

        // asis, which is also the default, keeps original values. sysmis maps them to sysmis, and
        // recode uses the escaped other_value. Any other other_values text leaves the attribute
        // empty.
        if (getIfOtherAsIs()) {
            formula.append("origValue");
        } else if (getIfOtherIsSysmis()) {
            formula.append("sysmis");
        } else if (getIfOtherRecode()) {
            if (getOtherValue().length() > 0) {
                formula.append(HTMLUtils.escapeHtml(getOtherValue()));
            } else {
                formula.append("origValue");
            }
        }
        formula.append("'>");

        for (int i = 0; i < added.size(); i++) {
            RecodeElement recodeElement = (RecodeElement) added.get(i);
            formula.append(recodeElement.getXml());
        }

        Hashtable table;
        RecodeElement others = null;
        // Unlisted values get a category only in recode mode.
        if (getIfOtherRecode()) {
            if (getOtherValue().length() > 0) {
                table = getNewValue(RecodeElement.OTHERS);
                others = new RecodeElement(table, RecodeElement.OTHERS, this.getVariable());
            }
        }

        try {
            // If a new value is not numeric, the WebException message is kept as the error message
            // and no recode xml is returned.
            getCategoryInfo(formula, others);
        } catch (WebException e) {
            e.printStackTrace();
            this.errormessage = e.getMessage();
            return null;
        }

        formula.append("</modifyVar>");
        return formula;
    }

    /**
     * Gets the category information from all recodeElements
     * 
     * @param formula
     *            to append the xml
     * @param others
     *            to include in the categories
     * @throws WebException
     */
    private void getCategoryInfo(StringBuffer formula, RecodeElement others) throws WebException {
        Hashtable table = new Hashtable();
        /*
		 * Add the values from the added table
		 */
        for (int i = 0; i < added.size(); i++) {
            RecodeElement recodeElement = (RecodeElement) added.get(i);
            // Elements are keyed by new value. The first one with a given value supplies that
            // category's label and missing flag; later ones only set recode_same_new_value and do
            // not stop the build.
            if (!table.containsKey(recodeElement.getNewValue())){
                isNumeric(recodeElement.getNewValue());
                table.put(recodeElement.getNewValue(), recodeElement);
            }
            else{
                this.errormessage = translation.getString("recode_same_new_value");
            }
        }

        /*
		 * Add information about othervalues
		 */
        if (others != null) {
            if (!table.containsKey(others.getNewValue())){
                isNumeric(others.getNewValue());
                table.put(others.getNewValue(), others);
            }
            else{
                this.errormessage = translation.getString("recode_same_new_value");
            }
        }
        /*
		 * Loop through the table and append the values
		 */
        Enumeration enumeration = table.keys();
        // Hashtable order is unspecified, so categories do not follow the order in which elements
        // were added.
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            RecodeElement tmp = (RecodeElement) table.get(key);
            formula.append(tmp.getCategory());
        }
    }
    
    /**
     * Controls if the input value is a number
     * @param newValue the new value to be checked
     * @throws WebException
     */
    private void isNumeric(String newValue)throws WebException{
        try{
            // This parse only checks the text; the result is dropped.
            Double.parseDouble(newValue);
        } catch (NumberFormatException e){
            String[] parameters = {newValue};
            throw new WebException(WebviewTranslation.substitute(translation.getString("recode_not_numeric"), parameters, translation.getLocale()));
        }
        
    }

    public String getFormula() {
        if (canBeExecuted() && getIfExecuteIsRequested()) {
            StringBuffer buffer = new StringBuffer();
            Variable v = this.getVariable();
            // The formula reads the variable name, an optional .datafileID, then the modifyVar
            // xml.
            buffer.append(v.getName());
            if (v.getDatafile() != null) {
                buffer.append(".");
                buffer.append(v.getDatafile().getDdiDatafileID());
            }
            StringBuffer recodeXml = this.getRecodeXml();
            if (recodeXml == null) {
                return null;
            }
            buffer.append(recodeXml);
            return buffer.toString();
        }
        return null;
    }

    public boolean canBeExecuted() {
        if(this.added.size()>0){
            return true;
        }
        else return false;    
    }

    /**
     * gets a list of added RecodeElements
     * @return a list of RecodeElements
     */
    public List getAdded() {
        // Returns null rather than an empty list when nothing has been added.
        if (added.size() > 0) {
            return added;
        }
        return null;
    }

    
    public boolean getIfHighIsUsed(){
        for (int i = 0; i < added.size(); i++) {
            RecodeElement recodeElement = (RecodeElement) added.get(i);
            if(recodeElement.getScheme() == RecodeElement.VALUE_THROUGH_HIGH){
                return true;                
            }
        }
        return false; 
    }

    public boolean getIfLoIsUsed(){
        for (int i = 0; i < added.size(); i++) {
            RecodeElement recodeElement = (RecodeElement) added.get(i);
            if(recodeElement.getScheme() == RecodeElement.LO_THROUGH_VALUE){
                return true;                
            }
        }
        return false;

    }

    /**
     * Gets the variable to recode
     * @return the variable to recode
     */
    private Variable getVariable() {
        // Retrieves from the database on every call. Returns null when recodeVar is absent or
        // retrieval fails.
        if(getRecodeVariable()!=null){
            try {
                return (Variable)Protocol.getDB().retrieve(getRecodeVariable());
            } catch (Exception e) {
                e.printStackTrace();
                
            }
        } 
        return null;        
    }

    /**
     * Removes the recodeElements selected for deletion
     * 
     */
    private void removeRecodeItem() {
        if (request.getParameter("del") != null) {
            String[] remove = request.getParameterValues("remove_recode");
            if (remove != null) {
                for (int i = 0; i < remove.length; i++) {
                    String string = remove[i];
                    /*
					 * Loop through he existing recodeElement and find the matching
					 */
                    for (int j = this.added.size()-1; j >=0 ; j--) {
                        RecodeElement o = (RecodeElement) added.get(j);
                        if (o.toString().equals(string)) {
                            added.remove(j);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the add operation by delegating to another method
     */
    private void createAddOperation() {

        if (request.getParameter("add") != null) {
            String type = request.getParameter("recode_type");
            if (type == null) {
                type = "value";
            }
            // 0 is VALUE, so an unrecognised recode_type is added as a single value.
            int scheme = 0;
            if (type.equals("value")) {
                scheme = RecodeElement.VALUE;
                StringTokenizer tokens = new StringTokenizer(request.getParameter("value_value"),",");
                // More than one comma-separated token, as in "1,2", turns a value recode into
                // VALUE_MULTI.
                if(tokens.countTokens()>1){
                    scheme = RecodeElement.VALUE_MULTI;
                }                
            } else if (type.equals("range")) {
                scheme = RecodeElement.RANGE;
            } else if (type.equals("range_lo")) {
                scheme = RecodeElement.LO_THROUGH_VALUE;
            } else if (type.equals("range_hi")) {
                scheme = RecodeElement.VALUE_THROUGH_HIGH;
            }
            doAddOperation(scheme);
        }
    }

    /**
     * Create the recode element and adds it to the table
     * 
     */
    private void doAddOperation(int scheme) {
        Variable v = this.getVariable();
        if (v == null) {
            throw new IllegalStateException("You cant add a recode without a variable.");
        }

        Hashtable table = getNewValue(scheme);

        RecodeElement recode = new RecodeElement(table, scheme, v);
        /*
		 * if its not in the table, then store it.
		 */
        if (canBeAdded(recode)) {
            added.add(recode);
            this.updated = true;
        } else {
            this.errormessage= this.translation.getString("recode_add_error");
        }
    }

    private Hashtable getNewValue(int scheme) {
        Hashtable table = new Hashtable();
        table.put("label", request.getParameter("label") != null ? request.getParameter("label") : "");
        table.put("new_value", request.getParameter("new_value") != null ? request.getParameter("new_value") : "");

        if (request.getParameter("missing") != null && request.getParameter("missing").equals("true")) {
            table.put("missing", "true");
        }

        if (scheme == RecodeElement.VALUE || scheme == RecodeElement.VALUE_MULTI) {
            String value = request.getParameter("value_value");
            table.put("old_value", value);
        } else if (scheme == RecodeElement.RANGE) {
            getRangeValues(table);
        } else if (scheme == RecodeElement.LO_THROUGH_VALUE) {
            String value = request.getParameter("lo_through_value");
            table.put("value_end", value);
        } else if (scheme == RecodeElement.VALUE_THROUGH_HIGH) {
            String value = request.getParameter("value_through_hi");
            table.put("value_start", value);
        } else if (scheme == RecodeElement.OTHERS) {
            // Unlisted values take their label, new value and missing flag from the other_ fields
            // instead.
            table.put("label", request.getParameter("other_label") != null ? request.getParameter("other_label") : "");
            table.put("new_value", request.getParameter("other_value") != null ? request.getParameter("other_value") : "");
            table.remove("missing");

            if (request.getParameter("other_missing") != null && request.getParameter("other_missing").equals("true")) {
                table.put("missing", "true");
            }
        }
        return table;
    }

    /**
     * Finds the range values, puts them in order and stores them in the table
     * 
     * @param table
     *            table to store the range values in
     */
    private void getRangeValues(Hashtable table) {
        String start = request.getParameter("value_range");
        String end = request.getParameter("value_through");
        try {
            double startNum = Double.parseDouble(start);
            double endNum = Double.parseDouble(end);

            // The endpoints are swapped so that start <= end while keeping the typed text: 10 and
            // 2 are stored as start "2" and end "10". If either is not numeric, both stay as
            // given.
            if (startNum > endNum) {
                String tmp = start;
                start = end;
                end = tmp;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        table.put("value_start", start);
        table.put("value_end", end);

    }

    /**
     * gets if other values are recoded or not
     * 
     * @return boolean
     */
    public boolean getIfOtherRecode() {
        String other_values = getOtherValues();
        return (other_values.equals("recode"));
    }

    /**
     * Gets if the others are sysmis
     * 
     * @return boolean
     */
    public boolean getIfOtherIsSysmis() {
        String other_values = getOtherValues();
        return (other_values.equals("sysmis"));
    }

    /**
     * Gets if other are as is
     * 
     * @return boolean
     */
    public boolean getIfOtherAsIs() {
        String other_values = getOtherValues();
        return (other_values.equals("asis"));
    }

    /**
     * Gets other values key if several are specified
     * 
     * @return key
     */
    private String getOtherValues() {
        String other_values = request.getParameter("other_values");
        if (other_values == null) {
            other_values = "asis";
        }
        return other_values;
    }

    /**
     * gets other label
     * 
     * @return other label
     */
    public String getOtherLabel() {
        return request.getParameter("other_label") != null ? request.getParameter("other_label") : "";
    }

    /**
     * gets othervalue
     * 
     * @return other value
     */
    public String getOtherValue() {
        return request.getParameter("other_value") != null ? request.getParameter("other_value") : "";
    }

    /**
     * Gets the other is missing
     * 
     * @return boolean
     */
    public boolean getIfOtherIsMissing() {
        // Presence alone counts here, unlike missing, which must equal "true".
        return request.getParameter("other_missing") != null;
    }

    /**
     * Gets the new label from the request
     * 
     * @return new label
     */
    public String getNewLabel() {
        if (this.updated) {
            return null;
        }
        return request.getParameter("label") != null ? request.getParameter("label") : "";
    }

    /**
     * gets newValue
     * 
     * @return newValue
     */
    public String getNewValue() {
        if (this.updated) {
            return null;
        }
        return request.getParameter("new_value") != null ? request.getParameter("new_value") : "";
    }

    /**
     * Gets if this is missing
     * 
     * @return boolean
     */
    public boolean getNewIsMissing() {
        if (this.updated) {
            return false;
        }
        return request.getParameter("missing") != null ? request.getParameter("missing").equals("true") : false;
    }

    /**
     * Gets the label for the recoded value
     * 
     * @return label
     */
    public String getLabel() {
        return request.getParameter("new_label") != null ? request.getParameter("new_label") : "";
    }

    /**
     * Gets the name of the new variable
     * 
     * @return name
     */
    public String getName() {
        StringBuilder toReturn = new StringBuilder();
        toReturn.append(getVariable().getName());
        toReturn.append("_recode_");
        // The current time in milliseconds makes the name differ between builds, as in the
        // variable name, "_recode_", then the millisecond count.
        toReturn.append(System.currentTimeMillis());
        return toReturn.toString();
    }

    /**
     * gets the value to recode
     * 
     * @return value
     */
    public String getValue() {
        if (this.updated) {
            return null;
        }
        return request.getParameter("value_value");
    }

    /**
     * Get valueRange
     * 
     * @return range
     */
    public String getValueRange() {
        if (this.updated) {
            return null;
        }
        return request.getParameter("value_range");
    }

    /**
     * Gest value through
     * 
     * @return value through
     */
    public String getValueThrough() {
        if (this.updated) {
            return null;
        }
        return request.getParameter("value_through");
    }

    /**
     * gets the lo through value
     * 
     * @return
     */
    public String getLoThroughValue() {
        if (this.updated) {
            return null;
        }
        return request.getParameter("lo_through_value");
    }

    /**
     * gets the value through high
     * 
     * @return
     */
    public String getValueThroughHigh() {
        if (this.updated) {
            return null;
        }
        return request.getParameter("value_through_hi");
    }

    /**
     * Gets the recode type
     * 
     * @return recode type
     */
    public String getRecodeType() {
        String recode_type = request.getParameter("recode_type");
        if (recode_type == null) {
            recode_type = "value";
        }
        // A second Lo-through or through-Hi element always overlaps the first, so the type falls
        // back to value once one is stored.
        if (this.getIfLoIsUsed() && recode_type.equals("range_lo")) {
            recode_type = "value";
        }
        if (this.getIfHighIsUsed() && recode_type.equals("range_hi")) {
            recode_type = "value";
        }
        return recode_type;
    }

    /**
     * Gets the list of variables to display in the menu
     * 
     * @return list of variables
     */
    public List getVariables() {
        Variable v = getVariable();
        if (v != null) {
            List variables = new Vector();
            variables.add(v);
            return variables;
        }
        return null;
    }

    /**
     * Controls if range can be added.
     * 
     * @param value
     * @return boolean
     */
    private boolean canBeAdded(RecodeElement value) {
        if (this.added.size() == 0) {
            return true;
        }
        // Each stored element tests the new one through equals, which is an overlap test.
        for (int i = 0; i < added.size(); i++) {

            RecodeElement recodeElement = (RecodeElement) added.get(i);
            if (recodeElement.equals(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates a table of the params which should be exluded
     * @param isClean 
     * @return a list of the elements which should be removed
     */
    public static Hashtable exclude(boolean isClean) {
        // These are the parameters the recode form must not carry forward. recodeVar is dropped
        // only when isClean, so the variable choice survives otherwise. label is listed twice; the
        // second put changes nothing.
        Hashtable table = new Hashtable();
        table.put("recode_type", "");
        table.put("value_value", "");
        table.put("value_range", "");
        table.put("value_through", "");
        table.put("lo_through_value", "");
        table.put("value_through_hi", "");
        table.put("new_value", "");
        table.put("label", "");
        table.put("missing", "");
        table.put("other_label", "");
        table.put("other_missing", "");
        table.put("other_value", "");
        table.put("other_values", "");
        table.put("exsisting", "");	
        table.put("new_label", "");
        table.put("new_name", "");
        table.put("remove", "");
        table.put("_cancelled", "");
        table.put("_opID", "");
        table.put("label", "");
        table.put("store", "");
        table.put("add", "");
        table.put("del", "");
        table.put("remove_recode", "");
        table.put("onaccess", "");
        if(isClean){
            table.put("recodeVar", "");
        }
        return table;
    }

    /**
     * Gets the current recode form
     * 
     * @return list of forms
     */
    public List getRecodeForm() {
        List form = new Vector();
        // exclude(false) keeps recodeVar, so it is echoed with the other remaining parameters,
        // each value HTML-escaped.
        Hashtable exclude = exclude(false);

        Enumeration enumeration = request.getParameterNames();
        while (enumeration.hasMoreElements()) {
            String parameter = (String) enumeration.nextElement();
            if (exclude.containsKey(parameter)) {
                continue;
            }
            String[] values = request.getParameterValues(parameter);
            for (int i = 0; i < values.length; i++) {
                Hashtable table = new Hashtable();
                table.put("name", HTMLUtils.escapeHtml(parameter));
                String key = HTMLUtils.escapeHtml(values[i]);
                table.put("value",key);
                form.add(table);
            }
        }
        return form;
    }

    public String getRecodeVariable() {
            return request.getParameter("recodeVar")!=null?request.getParameter("recodeVar"):null;
    }

}
