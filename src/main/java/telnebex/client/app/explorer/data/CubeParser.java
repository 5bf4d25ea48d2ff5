package telnebex.client.app.explorer.data;

import telnebex.client.app.explorer.MDXQuery;

import org.xml.sax.InputSource;

/**
 * Interface for the objects which parse datacubes.
 * Offer a common API for using various implementations of parsers. - all should provide same
 * fuctionality.
 * 
 */
public interface CubeParser {
	
	/**
	 * Returns a TabulateData instance corresponding to the data in the string
	 * @param data a String containing the spss xml snippet
	 * @param isTabDelimitedOnly a boolean which if true indicates that the cube parser should just look for a tab delimited section of the document.
	 * @return the <code>TabulateData</code> parsed based on the content in the <code>String</code>
	 * @throws Exception
	 */
	public TabulateData getDataFromString(String data, boolean isTabDelimitedOnly) throws Exception;
	
	/**
	 * Returns a TabulateData instance corresponding to the data in the inputsource
	 * @param data an InputSource containing the spss xml snippet 
	 * @param isTabDelimitedOnly a boolean which if true indicates that the cube parser should just look for a tab delimited section of the document.
	 * @return the <code>TabulateData</code> parsed based on the content in the <code>InputSource</code> object
	 * @throws Exception
	 */
	public TabulateData getDataFromString(InputSource data, boolean isTabDelimitedOnly) throws Exception;
	
	/**
	 * CubeManager reads this right after parsing the default cube and uses it to request missing
	 * cells.
	 */
	public MDXQuery getMDXQuery();
	
	/**
	 * CubeManager sets this to the cube's ID before parsing.
	 */
	public void setCubeId(String id);
	
	/**
	 * CubeManager sets this text and the category text from the translation bundle before every
	 * parse.
	 */
	public void setAllText(String allText);
	
	public void setCategoryText(String catText);

}
