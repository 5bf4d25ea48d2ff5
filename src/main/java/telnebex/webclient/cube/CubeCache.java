package telnebex.webclient.cube;

import java.util.Hashtable;
import java.util.Map;

import telnebex.api.I18n;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.rdf.RDFObject;
import telnebex.webclient.cube.data.CubeData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds at most one CubeData, because set empties the map first. Entries are dropped after an
 * RDFObject clear or a change of session language.
 */
public class CubeCache {
	/** Log. */
	protected Log log = LogFactory.getLog(this.getClass());
	
	private Map<String, CubeData> storage = new Hashtable<String, CubeData>(1);
	
	public static final String key = "cubeCache";
	
	private long timestamp = System.currentTimeMillis();
	
	private String language;
	
	/**
	 * Retrieve a <code>CubeData</code> for a <code>TableMetaData</code>
	 * 
	 * @param cubeID The ID of the <code>TableMetaData</code> to use
	 * @return a CubeData
	 */
	public CubeData get(String cubeID) {
		checkTimeout();
		checkLanguage();
		
		// Grouping categories are reset on every get, so the returned cube carries no grouping
		// from earlier use.
		if(storage.get(cubeID) != null) {
			for(TabulateVariable var : storage.get(cubeID).getData().getTable().getAllVariables()) {
				var.clearGroupingCategories();
			}
		}
		return storage.get(cubeID);
	}
	
	private void checkLanguage() {
		// Before the first set there is no language to compare.
		if(language == null) {
			return;
		}
		
		if(!language.equals(I18n.getSessionPreferedLanguage())) {
			storage.clear();
		}
	}

	/** Checks if cache has timed out. If it has everything is reset. */
	private synchronized void checkTimeout() {
		if (RDFObject.getLastClear() > timestamp) {
			try {
				storage.clear();
			} catch (Exception e) {
				log.error(e, e);
			}
			// Moving the timestamp forward keeps the same clear from emptying the cache again.
			timestamp = RDFObject.getLastClear();
		}
	}


	/**
	 * Store a <code>CubeData</code> represented by a <code>TableMetaData</code>
	 * 
	 * @param cubeID A <code>TableMetaData</code>'s ID
	 * @param cubeData A <code>CubeData</code> to store
	 */
	public void set(String cubeID, CubeData cubeData) {
		// Emptying first keeps only the latest cube, stored under the language current at this
		// call.
		storage.clear();
		language = I18n.getSessionPreferedLanguage();
		storage.put(cubeID, cubeData);
	}
}
