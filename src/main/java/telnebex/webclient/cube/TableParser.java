/*
 * Base for parsers that turn table data into nested lists of string-keyed maps plus per-request
 * table metadata; subclasses supply the rows, the TableInfo and four hooks used by the sorting
 * logic. The constructor stores the request and loads the translation bundle and its locale, which
 * number formats and labels rely on. readSortParameters reads the sort and order parameters and
 * the Parameters values into the sorted-index fields, and asks the hooks to remap a
 * category-qualified index. createSortingLink appends sort parameters to a base URL that getHeader
 * stores in sortingLinkHeader.
 */
package telnebex.webclient.cube;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.table.TableInfo;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.servlet.Parameters;

public abstract class TableParser {
	
	/**
	 * Keys and type values shared by subclasses when building cell maps; templates read cells by
	 * these same strings.
	 */
	protected static final String SUBCODE = "subcode";
	protected static final String CODE = "code";
	protected static final String TYPE = "type";
	protected static final String LABEL_UNESC = "labelUnEsc";
	protected static final String LABEL = "label";
	protected static final String MATRIX = "matrix";
	protected static final String REGRESSION_LABEL = "regressionlabel";
		
	protected final ResourceBundle i18n;
	protected final Locale locale;
	protected HttpServletRequest request;
	private List errors;
	/**
	 * Base link from getHeader: the servlet URL and a query without sort, order, by and byc.
	 */
	private String sortingLinkHeader = null;
	/**
	 * -1 means no sorting along that dimension; readSortParameters resets both indices to -1 when
	 * the request has no sort parameter.
	 */
	protected int sortedColumnIndex=-1;
	protected int sortedRowIndex=-1;
	protected boolean sortedAscending = true;
	
	public TableParser(HttpServletRequest request) {
		this.request = request;
		i18n = WebviewTranslation.getTranslation();
		locale=i18n.getLocale();
	}
	
	/**
	 * Passes the bundle's locale to HTMLUtils, so subclasses format numbers for the translation's
	 * locale.
	 */
	protected DecimalFormat getDecimalFormatByPattern(String pattern) {
		return HTMLUtils.getDecimalFormat(locale,pattern);
	}
	
	public abstract TableInfo getTableInfo();
	
	public abstract List<List<Map<String, Object>>> getTable();
    
	protected abstract TabulateVariable getLastColumnVariable();
	
	protected abstract TabulateVariable getLastRowVariable();
	
	protected abstract boolean isRowSuppressed(int index);
	
	protected abstract boolean isColumnSuppressed(int index);

    /**
	 * Use this to set any error message generated when parsing
	 * the cube data  
	 */
	public void setErrors(List errors) {
		this.errors = errors;
	}
	
	/**
	 * Get possible error messages 
	 */
	public List getErrors() {
		return errors;
	}

	public List<String> getItemLevelMetadata(){
		return null;	
	}

	/**
	 * When way is null, only the header is returned. Otherwise the link looks like
	 * header&amp;sort=column&amp;byc=A&amp;by=2&amp;order=desc, with byc left out when
	 * categoryCode is null.
	 */
	protected StringBuffer createSortingLink(int index, 
            								 String dimension,	
            								 String categoryCode,
            								 String way, 
            								 HttpServletRequest request, 
            								 Matrix table) {
        
		// The header already ends in a query, so each appended parameter starts with an escaped
		// &amp; separator rather than a question mark.
		StringBuffer link = new StringBuffer(getHeader(table));
		if (way!=null) {
			link.append("&amp;");
			link.append("sort");
			link.append('=');
			link.append(dimension);
        	if (categoryCode!=null) {
        		link.append("&amp;");
	        	link.append("byc");
	            link.append('=');
	            link.append(categoryCode);
        	}
        	link.append("&amp;");
        	link.append("by");
            link.append('=');
            link.append(index);
            link.append("&amp;");
            link.append("order");
            link.append('=');
            link.append(way);
		}
		return link;
	}
	
	/**
	 * Gets the header.
	 * @param table
	 * @return the header for using as base from where to append sorting parameter sort,by, byc and order of table
	 */
	private String getHeader(Matrix table) {
		if(sortingLinkHeader!=null);
		{
			
			StringBuffer link = new StringBuffer();
			// The base is the servlet URL prefix from the request held in Parameters, then '?',
			// then a query with none of the four sort keys, so a new sort replaces them instead of
			// repeating them.
			link.append(ServletUtils.getServletUrlPrefix(Parameters.get().getRequest(), null));
			link.append('?');

			// Micro tables reuse the current query minus the sort keys, with a leading & dropped
			// so the query follows '?' directly; other tables rebuild the query from the table's
			// name-value pairs with the same keys removed.
			if(isTableMicro(table)) {
				String[]remove={"sort","order","by","byc"};
				String query = URLUtils.excludeQueryParameter(remove);
				if(query.startsWith("&")) query = query.substring(1);
				link.append(query);
			} else {
				Map pairs = URLUtils.getNameValuePairs(table);
				Map<String,String> remove = new HashMap<String, String>(); 
				remove.put("sort","");
				remove.put("order","");
				remove.put("by","");
				remove.put("byc","");
				link.append(URLUtils.getStringOfMap(pairs, remove, new HashMap(), true, true));
			}
			
			sortingLinkHeader=link.toString();
			
		}
		return sortingLinkHeader;
	}

	/**
	 * Micro means either no measures at all, or exactly one measure that has a standard deviation;
	 * one measure whose getHasStdDev is false, or two or more measures, gives false.
	 */
	protected boolean isTableMicro(Matrix table) {
		boolean microTable=false;
		List<MeasureVariable> measureList = table.getMeasureList();
		if(measureList==null || measureList.isEmpty()) microTable=true;
		else {
			if(measureList.size()==1) {
				MeasureVariable variable = measureList.get(0);
				microTable=variable.getHasStdDev();
			}
		}
		return microTable;
	}

	/**
	 * Checks for sorting parameters and sets sorting field accordingly
	 * @param request
	 */
	protected void readSortParameters(HttpServletRequest request) {
		// Without a sort parameter, both indices go back to -1 and sortedAscending keeps its
		// previous value.
		String sort=request.getParameter("sort");
		if(sort==null){
			sortedColumnIndex=-1;
			sortedRowIndex=-1;
			return;
		}
		String order=request.getParameter("order");
		if(order==null) order="asc";//setting default to assending if no vaule specified
		if ("column".equals(sort)) {
			// Starts from the raw sortby index; the row index keeps its previous value.
			sortedColumnIndex=Parameters.get().getSortby();	
			String code=Parameters.get().getSortbyCode();
			int tmpSortedColumnIndex=-1;
			// A category code on a cube remaps the index. With 3 categories in the last column
			// variable and the code matching category 1, sortby 2 becomes 2*3+1=7; a code that
			// matches no category keeps the raw index. Each suppressed column before that index
			// then lowers it by one, so suppressed columns 0 and 4 turn 7 into 5.
			if(code!=null && Parameters.get().isCube()){
				TabulateVariable last=getLastColumnVariable();
				if(last!=null){
					Category category[]=last.getCategories();
					for(int i=0;i<category.length;i++){
						Category category1=category[i];
						if(category1.getCode().equals(code)){
							sortedColumnIndex=(sortedColumnIndex*category.length)+i;
							break;
						}						
					}
					tmpSortedColumnIndex=sortedColumnIndex;
					for(int j=0;j<sortedColumnIndex;j++){
						if(isColumnSuppressed(j)) tmpSortedColumnIndex--;
					}
					sortedColumnIndex=tmpSortedColumnIndex;
				}
			}
			
		} else if ("row".equals(sort)) {
			// Mirrors the column branch, using the last row variable and row suppression; the
			// column index keeps its previous value.
			sortedRowIndex=Parameters.get().getSortby();	
			String code=Parameters.get().getSortbyCode();
			int tmpSortedRowIndex=-1;
			if(code!=null && Parameters.get().isCube()){
				TabulateVariable last=getLastRowVariable();
				if(last!=null){
					Category category[]=last.getCategories();
					for(int i=0;i<category.length;i++){
						Category category1=category[i];
						if(category1.getCode().equals(code)){
							sortedRowIndex=(sortedRowIndex*category.length)+i;
							break;
						}						
					}
					tmpSortedRowIndex=sortedRowIndex;
					for(int j=0;j<sortedRowIndex;j++){
						if(isRowSuppressed(j)) tmpSortedRowIndex--;
					}
					sortedRowIndex=tmpSortedRowIndex;
				}
			}
			
		}
		// Only the exact string asc sorts ascending, so order=desc or any other value sorts
		// descending. A sort value other than column or row leaves both indices unchanged but
		// still sets the direction.
		sortedAscending="asc".equals(order);
	}
}
