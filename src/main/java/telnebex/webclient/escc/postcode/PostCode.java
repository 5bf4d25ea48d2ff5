/*
 * Loads a tab-separated class-path resource once into a lazily created singleton and exposes the
 * resulting district, ward and parish items by code or as one ordered list. The private
 * constructor reads the whole resource through loadFile and hands the text to loadResult, which
 * fills the shared collections. A read failure is only logged, leaving the instance empty. getItem
 * and getAllItems only read what construction built, and getAllItems returns the live list itself.
 */
package telnebex.webclient.escc.postcode;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PostCode {

	Map<String,List<PostCodeItem>> postcodemap;
	Map<String,List<PostCodeItem>> regionnamemap;
	/**
	 * Every item in load order: the fixed East Sussex item first, then each district at its first
	 * appearance, each ward, and each parish right after its ward.
	 */
	List<PostCodeItem> complete = new LinkedList<PostCodeItem>();
	/**
	 * Code to item for districts, wards and parishes; a code repeated in the file replaces the
	 * earlier entry here, while complete keeps both.
	 */
	Map<String,PostCodeItem> all;
	/**
	 * District items by code, so later lines naming the same district reuse one item.
	 */
	private Map<String,PostCodeItem> parents = new Hashtable<String,PostCodeItem>(5);
	private static PostCode instance;
	private static Log logger = LogFactory.getLog(PostCode.class);
	
	public static void main (String[] args ) throws IOException {
		PostCode pc = new PostCode();
	}
	/**
	 * @return the instance of this class
	 */
	public static synchronized PostCode getInstance () {
		// Synchronized so that concurrent first calls build the instance, and read the resource,
		// only once.
		if (instance == null) {
			instance = new PostCode();
		}
		return instance;
	}

	/**
	 * Private constructor to prevent external instantiation
	 */
	private PostCode () {
		all = new Hashtable<String,PostCodeItem>();
		try {
			//load wards
			StringBuffer result = loadFile ("");
			loadResult (result);
		} catch (IOException e) {
			logger.error(e, e);
		}

	}
	
	
	private void loadResult (StringBuffer result) {
		// This item is seeded into parents before the loop, so a line whose district code equals
		// this code reuses it instead of making a new district.
		String eastSussexCode = "E10000011";
		String eastSussexLabel = "East Sussex" ;
		PostCodeItem eastSussex = new PostCodeItem(
				eastSussexCode, 
				eastSussexLabel,
				null,
				null,
				null,
				"district",
				null); //there's no parent for sussex
		parents.put(eastSussexCode, eastSussex);
		all.put(eastSussexCode,eastSussex);
		complete.add(eastSussex);
		// StringTokenizer treats a run of newlines as one delimiter, so blank lines yield no
		// token; trimming each line also drops a trailing carriage return.
		StringTokenizer tokens = new StringTokenizer(result.toString(),"\n",false);
		while (tokens.hasMoreTokens()) {
			String line = tokens.nextToken().trim();
			StringTokenizer tabbed = new StringTokenizer(line,"\t");
			// Fields in order: district code, district name, ward code, ward name, pct, pct2, then
			// an optional parish code and name. The first six are required, because a missing one
			// makes nextToken throw NoSuchElementException outside the parish try block.
			String districtCode = tabbed.nextToken();
			String districtName = tabbed.nextToken();
			//create a parent
			PostCodeItem parent = null;
			if (this.parents.containsKey(districtCode)) {
				parent = this.parents.get(districtCode);
			} else {
				parent = new PostCodeItem (
				districtCode,
				districtName,
				null, null, null, "district",
				null);
				this.parents.put(districtCode, parent);
				all.put(districtCode,parent);
				complete.add(parent);
			}
			
			//but it could have sussex to parent too.
			List<PostCodeItem> parents = new ArrayList<PostCodeItem>(2);
			parents.add(parent);
			parents.add(eastSussex);
			String wardCode = tabbed.nextToken();
			String wardName = tabbed.nextToken();
			String pct = tabbed.nextToken();
			String pct2 = tabbed.nextToken();
			// clean is pct2 with every space removed, e.g. "ab1 2cd" becomes "ab12cd".
			String clean = pct2.replaceAll(" ","");
			// The district name, not its code, becomes the ward's parent text shown by
			// getHitLabel.
			PostCodeItem ward = new PostCodeItem(wardCode,wardName,pct,pct2,clean,"ward",districtName);
			ward.addParents(parents);
			complete.add(ward);
			all.put(wardCode,ward);
			try {
				//hack to switch off parish if not present
				String parishCode = tabbed.nextToken();
				String parishName = tabbed.nextToken();
				PostCodeItem parish = new PostCodeItem(parishCode,parishName,pct,pct2,clean,"parish",districtName);
				parish.addParents(parents);
				complete.add(parish);
				all.put(parishCode,parish);
			} catch (Exception e) {
			}
				}
		
		logger.debug("Finished.");
	}
	
	private StringBuffer loadFile (String file)  throws IOException {
		// The constructor's empty argument makes the resource name end in codes.txt, resolved on
		// the current thread's context class loader.
		InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream("telnebex/webclient/escc/postcode/" +file + "codes.txt");
		BufferedInputStream buffered = new BufferedInputStream(stream);
		StringBuffer result = new StringBuffer();
		int ch;
		// Each byte is appended as one char, so the text is not decoded through any character set.
		while ((ch= buffered.read()) > -1 ){
			result.append ((char)ch);
		}
		buffered.close();
		stream.close();
		return result;

	}

	public PostCodeItem getItem(String code) {
		return all.get(code);
	}
	
	public List<PostCodeItem> getAllItems () {
		return complete;
	}

}
