package telnebex.webclient.velocity.subset;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.faster.CategoryStatistic;
import telnebex.api.faster.Variable;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.analysis.TabulateHelper;
import telnebex.webclient.velocity.servlet.Parameters;
import telnebex.webclient.velocity.servlet.RequestWrapper;

/**
 * Class for dealing with the categories of a variable.
 *
 */
public class CategoriesView extends TabulateHelper {

	private HttpServletRequest request;
	
	private List categories;
	
	Parameters parameters;
	
	/**
	 * The request and parameters must be stored before createCategories runs, because it reads
	 * both.
	 */
	public void setUp(HttpServletRequest request, HttpServletResponse response) throws Exception {
		this.request = request;
		parameters = RequestWrapper.get();
		createCategories();
	}
	
	/** Returns a url for the override control.
	 */
	public String getOverrideUrl() {
		StringBuffer url = new StringBuffer();
		url.append(ServletUtils.getServletUrlPrefix(request, null));
		url.append("?");
		// Any existing override parameter is dropped, so the one appended below is the only one;
		// "&amp;" is the separator because the URL is written into HTML.
		url.append(URLUtils.excludeQueryParameter(new String[] { "override" }));
		
		// Append override
		url.append("&amp;");
		url.append("override");
		url.append("=true");
		
		return url.toString();
	}
	
	public List getCategories() {
		return categories;
	}
	
	/**
	 * Builds the category rows, disabling the lowest and/or highest category when requested.
	 */
	private void createCategories() {
		
		boolean lowest = isLowestAllowed();
		boolean highest = isHighestAllowed();
		boolean alpha = getIsAlphanumeric();
		
		// A new empty list is made first, so getCategories returns an empty list rather than null
		// when building fails.
		categories = new Vector();
		try {
			List valid = getValidStatistics();
			// If a numeric category value is not a number, parseDouble throws here, before the
			// loop, so no categories are built.
			int min = getMinIndex(valid,alpha);
			int max = getMaxIndex(valid,alpha);
			for (int i = 0; i < valid.size(); i++) {
				CategoryStatistic statistic = (CategoryStatistic) valid.get(i);
				if (!statistic.getIsMissing()) {
					Hashtable table = new Hashtable();
					table.put("value",statistic.getCatValue());
					if (statistic.getLabel()!=null) table.put("label",statistic.getLabel());
					// The number is the position in the non-missing list, not in all statistics.
					table.put("number",""+i);
					// Disabled is marked by the key being present. With one category and both
					// flags set, that category is disabled.
					if (lowest && i == min) {
						table.put("disabled","");
					}
					if (highest && i == max) {
						table.put("disabled","");
					}
					categories.add(table);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the index of the first smallest value, since ties do not replace it, and -1 for an
	 * empty list. Alphanumeric values ignore case, so "apple" sorts below "Banana".
	 */
	private int getMinIndex(List valid, boolean alpha) {
		
		int index = -1;
		
		if (!alpha) {
			
			double min = Double.POSITIVE_INFINITY;
			
			for (int i = 0; i < valid.size(); i++) {
				CategoryStatistic categoryStatistic = (CategoryStatistic) valid.get(i);
				
				double current = Double.parseDouble(categoryStatistic.getCatValue());
				if (current < min) {
					min = current;
					index = i;
				}
			}	
			
		} else {
			
			if (valid!=null && valid.size() >0) {
				
				String min = ((CategoryStatistic) valid.get(0)).getCatValue();
				index = 0;
				
				for (int i = 0; i < valid.size(); i++) {
					CategoryStatistic categoryStatistic = (CategoryStatistic) valid.get(i);
					
					String current = categoryStatistic.getCatValue();
					if (current.compareToIgnoreCase(min) < 0) {
						min = current;
						index = i;
					}
				}			
			}
		}
		
		return index;
	}
	
	/**
	 * Mirrors getMinIndex: the first largest value wins, and an empty list gives -1.
	 */
	private int getMaxIndex(List valid, boolean alpha) {
		
		int index = -1;
		
		if (!alpha) {
			
			double max = Double.NEGATIVE_INFINITY;
			
			for (int i = 0; i < valid.size(); i++) {
				CategoryStatistic categoryStatistic = (CategoryStatistic) valid.get(i);
				
				double current = Double.parseDouble(categoryStatistic.getCatValue());
				if (current > max) {
					max = current;
					index = i;
				}
			}	
			
		} else {
			
			if (valid!=null && valid.size() >0) {
				
				String max = ((CategoryStatistic) valid.get(0)).getCatValue();
				index = 0;
				
				for (int i = 0; i < valid.size(); i++) {
					CategoryStatistic categoryStatistic = (CategoryStatistic) valid.get(i);
					
					String current = categoryStatistic.getCatValue();
					
					if (current.compareToIgnoreCase(max) > 0) {
						max = current;
						index = i;
					}
				}			
			}
		}
		
		return index;
	}
	
	private boolean getIsAlphanumeric() {
		
		try {
			
			// Any format other than exactly "numeric" counts as alphanumeric. A null format, or a
			// failed lookup, counts as not alphanumeric.
			return (getVariable().getFormat()!=null)?!getVariable().getFormat().equals("numeric"):false;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Keeps non-missing statistics in their original order. Throws when there is no variable.
	 */
	private List getValidStatistics() throws Exception {
		
		Variable variable = getVariable();
		List stats = variable.getStatistics();
		List valid = new Vector();
		
		for (int i = 0; i < stats.size(); i++) {
			CategoryStatistic stat = (CategoryStatistic) stats.get(i);
			if (!stat.getIsMissing()) {
				valid.add(stat);
			}
		}
		
		return valid;
	}

	public String getMinValue() {
		try {
			return getVariable().getMinValue().toString();
		} catch (Exception e) {
			return null;
		}
	}

	public String getMaxValue() {
		try {
			return getVariable().getMaxValue().toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * True only when both bounds are absent or both are blank. One blank bound and one set bound
	 * gives false.
	 */
	public boolean getIsMinAndMaxNotSet() {

		String min = getMinValue();
		String max = getMaxValue();
		
		if (min==null && max ==null) {
			return true;
		}
		
		if ((min!=null && min.trim().length() == 0) && (max!=null && max.trim().length() == 0))
			return true;
		
		return false;
	}
	
	/**
	 * Checks if the variable is continuous.
	 * @return True if the variable is continuous. False otherwise.
	 * @throws Exception
	 */
	public boolean getIsContin() throws Exception {
		
		Variable variable = getVariable();
		
		boolean contin = false;
		
		if ("contin".equals(variable.getIntervl())) {
			contin = true;
		}
		
		// A variable with no non-missing categories is treated as continuous.
		if (!contin) {
			if(getValidStatistics().size() == 0) contin = true;
		}
		
		return contin;
	}
	
	/**
	 * Checks if getting the lowest category is allowed or not.
	 * @return True if lowest is allowed. False otherwise.
	 */
	private boolean isLowestAllowed() {
		
		boolean lowest = false;
		// Only the exact value "true" enables this.
		String low = request.getParameter("lowest");
		if (low!=null && low.equals("true")) {
			lowest = true;
		}
		
		return lowest;
	}
	
	/**
	 * Checks if getting the highest category is allowed or not.
	 * @return True if highest is allowed. False otherwise.
	 */
	private boolean isHighestAllowed() {
		
		boolean highest = false;
		String high = request.getParameter("highest");
		if (high!=null && high.equals("true")) {
			highest = true;
		}
		
		return highest;
	}
		
	/**
	 * Convenience method for getting the variable with which the controller is working with.
	 * @throws Exception
	 */
	private Variable getVariable() throws Exception {
		
		Variable variable = parameters.getVariable();
		if (variable == null) {
			throw new WebException("No variable to display");
		}
		return variable;
	}
	
	/**
	 * Tells whether is more than one category retrieval allowed.
	 */
	public boolean getIsMultipleAllowed() {
		boolean multiple = false;
		String multip = request.getParameter("multiple");
		
		if (multip!=null && multip.equals("true")) {
			multiple = true;
		}
		
		return multiple;
	}
	
	/** Checks whether the variable format is numeric.
	 */
	public boolean getIsNumeric() {
				
		try {
			
			// A null format ends up here as false, so such a variable is neither numeric nor
			// alphanumeric.
			return (getVariable().getFormat().equals("numeric"));
			
		} catch (Exception e) {
			return false;
		}
	}
}
