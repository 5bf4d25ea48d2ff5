/*
 * Holds one recode rule for a variable: the raw form fields in a table plus a scheme code that
 * decides which of those fields matter. Accessors parse the stored strings into doubles only when
 * asked and throw IllegalStateException when called under the wrong scheme. Open-ended bounds come
 * from the variable's value range. equals tests whether two rules claim an overlapping old value.
 * getXml and getCategory render the rule as filter and category XML fragments.
 */
package telnebex.webclient.velocity.compute.views;

import java.util.Hashtable;
import java.util.StringTokenizer;

import telnebex.api.faster.Variable;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.utils.HTMLUtils;

/**
 * Helperclass for keeping track of recodes
 */
public class RecodeElement {

    /**
     * Keys read are old_value, value_start, value_end, new_value, label and missing; their values
     * are cast to String and parsed only when an accessor needs them.
     */
    private Hashtable elements;
    /**
     * Holds one of the six constants below; it decides which table keys are read and which
     * accessors may be called.
     */
    private int scheme;
    public static final int VALUE = 0;
    /**
     * VALUE_MULTI keeps a comma separated list in old_value, for example "1, 2,5".
     */
    public static final int VALUE_MULTI =5;
    public static final int RANGE = 1;
    public static final int LO_THROUGH_VALUE = 2;
    public static final int VALUE_THROUGH_HIGH = 3;
    /**
     * OTHERS stands for values matched by no listed rule and has no old value of its own.
     */
    public static final int OTHERS = 4;
    /**
     * Supplies the minimum and maximum used as the open end of LO_THROUGH_VALUE and
     * VALUE_THROUGH_HIGH rules.
     */
    private Variable variable;
    
    /**
     * These markers are written into the XML in place of a number for the open ends and for
     * unlisted values.
     */
    private final String LO= "Lo";
    private final String HI= "Hi";
    private final String unlistedValues ="unlistedValues";

    /**
     * Creates a new RecodeElement
     * 
     * @param elements
     * @param scheme is Value, range lo through value or value throguh high
     */
    public RecodeElement(Hashtable elements, int scheme, Variable v ) {
        this.elements = elements;
        this.scheme = scheme;
        this.variable=v;        
    }

    /**
     * Get new value
     * 
     * @return new value
     */
    public String getNewValue() {
        // An absent key yields an empty string, so getCategory writes value='' rather than
        // failing.
        if (elements.containsKey("new_value")) {
            return (String) elements.get("new_value");
        } else {
            return "";
        }
    }

    /**
     * Get label
     * 
     * @return label
     */
    private String getLabel() {
        if (elements.containsKey("label")) {
            return (String) elements.get("label");
        } else {
            return "";
        }
    }

    /**
     * gets if the element is missing or not
     * 
     * @return boolean
     */
    private boolean isMissing() {
        // Only the exact string "true" counts as missing.
        return (elements.containsKey("missing") && elements.get("missing").equals("true"));
    }

    /**
     * gets the scheme
     * 
     * @return scheme
     */
    public int getScheme() {
        return scheme;
    }

    /**
     * RecodeView matches remove_recode request values against this text, so its format identifies
     * a rule. For example, RANGE 2 to 5 with new value 1 and label "low" gives "2 - 5 --> 1 :
     * low".
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        if (scheme == VALUE || scheme ==VALUE_MULTI) {
            buffer.append((String) elements.get("old_value"));
        } else if (scheme == RANGE) {
            buffer.append((String) elements.get("value_start"));
            buffer.append(" - ");
            buffer.append((String) elements.get("value_end"));
        } else if (scheme == LO_THROUGH_VALUE) {
            buffer.append("Lo");
            buffer.append(" - ");
            buffer.append((String) elements.get("value_end"));
        } else if (scheme == VALUE_THROUGH_HIGH) {
            buffer.append((String) elements.get("value_start"));            
            buffer.append(" - ");
            buffer.append("Hi");
        }

        buffer.append(" --> ");
        buffer.append(getNewValue());
        if (getLabel() != null) {
            buffer.append(" : ");
            buffer.append(getLabel());
        }
        return buffer.toString();
    }

    /**
     * Gets the comma separated old values
     * 
     * @return the old values
     */
    private double[] getValues() {

        // StringTokenizer skips empty tokens, so "1,,2" yields {1.0, 2.0}. A token that is not a
        // number throws NumberFormatException.
        if (scheme != VALUE_MULTI) {
            throw new IllegalStateException("Wrong scheme: Must be value multi");
        }

        if (elements.containsKey("old_value")) {
            String values = (String) elements.get("old_value");
            StringTokenizer tokens = new StringTokenizer(values, ",");
            double[] vals =  new double[tokens.countTokens()];
            for (int i = 0; i < vals.length; i++) {
                vals[i]=Double.parseDouble(tokens.nextToken().trim());
            }
            return vals;
        } else {
            throw new IllegalStateException("No value is given.");
        }

    }



    
    /**
     * Gets the old value
     * 
     * @return the old value
     */
    public double getValue(){

        // Only plain VALUE is accepted here; VALUE_MULTI rules must go through getValues.
        if (scheme != VALUE) {
            throw new IllegalStateException("Wrong scheme: Must be value");
        }

        if (elements.containsKey("old_value")) {
            String value =   (String) elements.get("old_value");
            return  Double.parseDouble(value);
        } else {
            throw new IllegalStateException("No value is given.");
        }

    }

    /**
     * Gets the start value
     * 
     * @return the start value, or the variable's minimum for lo through value
     * @throws WebException 
     */
    public double getStartValue() throws WebException {

        if (scheme != RANGE && scheme != VALUE_THROUGH_HIGH && scheme != LO_THROUGH_VALUE) {
            throw new IllegalStateException("Wrong scheme: Must be range, lo through value or value through high");
        }

        if (scheme == RANGE || scheme == VALUE_THROUGH_HIGH) {
            if (elements.containsKey("value_start")) {
                String value = (String) elements.get("value_start");
                return  Double.parseDouble(value);
            } else {
                throw new IllegalStateException("No start value is given.");
            }

        } 
        // LO_THROUGH_VALUE stores no start, so its lower bound is the variable's minimum, or a
        // WebException if none is set.
        if (scheme == LO_THROUGH_VALUE) {
            if(variable.getValRangeMin()!=null){
                return variable.getValRangeMin().doubleValue();
            }else{
                throw new WebException("The variable object contains no min");
            }
        }
        throw new IllegalStateException("Wrong scheme: Must be range, lo through value or value through high");

    }

    /**
     * Gets the end value
     * 
     * @return the end value, or the variable's maximum for value through high
     * @throws WebException 
     */
    public double getEndValue()throws WebException {
        if (scheme != RANGE && scheme != LO_THROUGH_VALUE && scheme != VALUE_THROUGH_HIGH) {
            throw new IllegalStateException("Wrong scheme: Must be range, lo through value or value through high");
        }
        if (scheme == RANGE || scheme == LO_THROUGH_VALUE) {

            if (elements.containsKey("value_end")) {
                String value = (String) elements.get("value_end");
                return Double.parseDouble(value);
            } else {
                throw new IllegalStateException("No end value is given.");
            }

        } 
        // VALUE_THROUGH_HIGH stores no end, so its upper bound is the variable's maximum.
        if (scheme == VALUE_THROUGH_HIGH) {
            if(variable.getValRangeMax()!=null){
                return variable.getValRangeMax().doubleValue();
            }else{
                throw new WebException("The variable object contains no max");
            }
        }
        throw new IllegalStateException("Wrong scheme: Must be range, lo through value or value through high");

    }

    /**
     * Compares to RecodeElements
     */
    public boolean equals(Object object) {
        // Answers whether the two rules overlap rather than whether they are identical.
        // RecodeView.canBeAdded uses it to refuse a new rule, passing the candidate as the
        // argument. Two low-ended or two high-ended rules always clash.
        RecodeElement recode = (RecodeElement) object;
        if (recode.getScheme() == LO_THROUGH_VALUE && getScheme() == LO_THROUGH_VALUE) {
            return true;
        }

        if (recode.getScheme() == VALUE_THROUGH_HIGH && getScheme() == VALUE_THROUGH_HIGH) {
            return true;
        }
        // OTHERS can only clash with another OTHERS rule.
        if (recode.getScheme() == OTHERS) {
            return getScheme() == OTHERS;
        }
        if (recode.getScheme() == VALUE && getScheme() == OTHERS) {
            return false;
        }
		/*
		 * If the added value has value scheme
		 */
        if (recode.getScheme() == VALUE) {
            if (this.scheme == VALUE) {
                // Values are compared as parsed doubles, so "1" and "1.0" clash.
                return (recode.getValue() == getValue());
            } 
            if (this.scheme == VALUE_MULTI) {
                double[] values = getValues();
                for (int i=0;i<values.length;i++){
                    if(recode.getValue()==values[i]){
                        return true;
                    }
                }      
                return false;
            } else{
	            try {
	                // Range-like rules resolve their open end through the variable. For example,
	                // adding value 7 against LO_THROUGH_VALUE 5 with minimum 0 tests 0..5 and
	                // finds no clash.
	                double start = getStartValue();
	                double end = getEndValue();
	                if ((recode.getValue() >= start) && (recode.getValue() <= end)) {
	                    return true;
	                }
	                return false;
	            } catch (WebException e) {
	                return false;
	            }
            }
        }
		/*
		 * If the added value has value multi scheme
		 */
        if (recode.getScheme() == VALUE_MULTI) {
                // Each listed value of the added rule is tested in turn, and the first hit returns
                // true.
                double[] values = recode.getValues();                              
        		for(int i=0;i<values.length;i++){
		            if (this.scheme == VALUE ) {                        
		                if(values[i]==getValue()){
		                    return true;
		                }
		            } else if (this.scheme == VALUE_MULTI) {	                
	                double[] values2 = getValues();
	                for (int j=0;j<values2.length;j++){
	                    if(values[i]==values2[j]){
	                        return true;
	                    }
	                }
		            } else{
			            try {
			                double start = getStartValue();
			                double end = getEndValue();
			                if ((values[i] >= start) && (values[i] <= end)) {
			                    return true;
			                }
			            } catch (WebException e) {
			                return false;
			            }
		            }
        		}
                return false;
       
        }

        /*
		 * The added value has range scheme
		 */
        try {
            // Two ranges overlap when either endpoint of the added range lies inside this one,
            // or this one starts inside the added range.
            // Adding 4 - 8 against 2 - 5 overlaps because 4 is inside.
            double start = recode.getStartValue();
            // Reached for added RANGE, LO_THROUGH_VALUE and VALUE_THROUGH_HIGH rules, since
            // OTHERS, VALUE and VALUE_MULTI have already returned.
            double end = recode.getEndValue();

			/*
			 * this recodelement has value scheme
			 */
            if (this.scheme == VALUE) {
                if (start <= getValue() && end >= getValue()) {
                    return true;
                }
                return false;
            } 
            if (this.scheme == VALUE_MULTI) {
                double[] values = getValues();
                for (int i=0;i<values.length;i++){
                    if(start <=values[i] && end>=values[i]){
                        return true;
                    }
                }      
                return false;
            }else{
        	
	            double start2 = getStartValue();
	            double end2 = getEndValue();
				/*
				 * this recodelement has range scheme
				 */
	            if (start >= start2 && start <= end2) {
	                return true;
	            }
	            // This catches containment. Adding 1 - 9 against 3 - 5 has neither endpoint
	            // inside, but 3 lies inside 1 - 9.
	            if (start2 >= start && start2 <= end) {
	                return true;
	            }
	            if (end >= start2 && end <= end2) {
	                return true;
	            }
            }
        } catch (WebException e) {
            // A variable lacking its minimum or maximum makes the comparison count as no clash.
            return false;
        }
        return false;
    }

    /**
     * gets the recode xml for this recode
     * 
     * @return a string containing the xml for this recode
     */
    public String getXml() {

        StringBuffer recode = new StringBuffer();
        
        // Each listed value gets its own filter with the same newValue. "1,2" recoded to 9 gives
        // origValue='1.0' and origValue='2.0', because the values are written through
        // Double.toString.
        if(scheme == VALUE_MULTI){
            double[] values = getValues();        
	        for (int i =0;i<values.length;i++){
		        recode.append("<filter origValue='");
		        recode.append(values[i]);
		        recode.append("' ");
		        recode.append("newValue='");
		        recode.append(HTMLUtils.escapeHtml(getNewValue()));            
		        recode.append("' />");
	        }
        }else{	        
	        recode.append("<filter origValue='");
	        recode.append(HTMLUtils.escapeHtml(getOrigValue()));
	        recode.append("' ");
	        // VALUE and OTHERS describe a single point, while every other scheme adds an upper
	        // bound.
	        if(scheme == VALUE || scheme ==OTHERS){
	            //dont add intervallHi... 
	        }else{
	            recode.append("intervalHi='");
	            recode.append(HTMLUtils.escapeHtml(getInterValHi()));
	            recode.append("' ");    
	        }
	        
	        recode.append("newValue='");
	        recode.append(HTMLUtils.escapeHtml(getNewValue()));            
	        recode.append("' />");
        }        
        return recode.toString();
    }
    
    /**
     * gets interwall hi in valid xml syntax
     * @return String with interwallhi in valid xml syntax
     */
    private String getInterValHi(){
        // Only VALUE_THROUGH_HIGH writes the Hi marker. RANGE and LO_THROUGH_VALUE write their
        // stored end value.
        if(scheme == VALUE_THROUGH_HIGH){
            return HI;
        }else{
            
            try {
                return Double.toString(getEndValue());
            } catch (WebException e) {
                e.printStackTrace();
               return "0";
            }
        }
    }
    
    /**
     * gets the origValue for this recode element
     * @return String with origValue in valid xml syntax
     */
    private String getOrigValue(){
        // RANGE and VALUE_THROUGH_HIGH fall through to the stored start value, while
        // LO_THROUGH_VALUE writes the Lo marker.
        if(scheme == VALUE){
            return Double.toString(getValue());
        }else if(scheme == OTHERS){
            return unlistedValues;
        }else if(scheme == LO_THROUGH_VALUE){
            return LO; 
        }else{
            try {
                return Double.toString(getStartValue());    
            } catch (WebException e) {
                e.printStackTrace();
                return "0";
            }
        }
    }
    /**
     * Returns the category xml for this recodeElement
     * @return String with the category xml for this recodeElement
     */
    public String getCategory(){
        // RecodeView keeps one element per distinct new value before calling this, so each
        // category value appears once. A missing rule repeats the same value in a missVal element.
        StringBuffer buffer = new StringBuffer();
        buffer.append("<catgry value='");
        buffer.append(HTMLUtils.escapeHtml(getNewValue()));
        buffer.append("' ");
        buffer.append(" label='");
        buffer.append(HTMLUtils.escapeHtml(getLabel()));
        buffer.append("'");
        buffer.append(" />");
        if(isMissing()){
            buffer.append("<missVal ");
            buffer.append(" value='");
            buffer.append(HTMLUtils.escapeHtml(getNewValue()));
            buffer.append("' />");
        }
        return buffer.toString();
    }
}
