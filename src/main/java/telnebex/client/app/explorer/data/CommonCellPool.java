/*
 * A process-wide singleton caches TabulateCell objects per cube ID. Each cube map is held through
 * a SoftReference, so the garbage collector may reclaim it under memory pressure, and readers
 * treat a cleared reference like a missing cube. The whole cache is dropped once
 * RDFObject.getLastClear() is later than the stored timestamp. isEmpty, getKeySet and contains run
 * that check; getCell, addCube, addCell and values do not.
 */
package telnebex.client.app.explorer.data;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import telnebex.rdf.RDFObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommonCellPool {

    protected Log log = LogFactory.getLog(getClass());

    private static CommonCellPool pool;
    private ConcurrentHashMap<String, SoftReference<Map<String, TabulateCell>>> cubes;
    /**
     * Time of the last clear this pool has acted on; starts at creation time.
     */
    private long timestamp = System.currentTimeMillis();

    static {
        pool = new CommonCellPool();
    }

    public static CommonCellPool getInstance(){
        return pool;
    }

    private CommonCellPool() {
        cubes = new ConcurrentHashMap<String, SoftReference<Map<String, TabulateCell>>>();
    }

    public TabulateCell getCell(String cubeID, String indicies) {

        if(!cubes.containsKey(cubeID)){
            return null;
        }

        // The reference may be cleared between the containsKey test and here, hence the null check
        // below.
        Map<String, TabulateCell> cells = cubes.get(cubeID).get();

        if (cells == null || !cells.containsKey(indicies)) {
            return null;
        }

        return cells.get(indicies);
    }


	public synchronized Map<String, TabulateCell> addCube(String cubeID, int initialCapacity){
            
        // Creates a new map when the cube is unknown or its map was reclaimed; initialCapacity is
        // not passed on.
        if(!cubes.containsKey(cubeID) || (cubes.get(cubeID).get() == null)){
            Map<String, TabulateCell> cube = new Hashtable<String, TabulateCell>();
            cubes.put(cubeID, new SoftReference<Map<String, TabulateCell>>(cube));
        }

        assert cubes.containsKey(cubeID);

        // Returns the live map; the reference the caller keeps is what stops it being reclaimed.
        return cubes.get(cubeID).get();
    }

    public synchronized void addCell(String cubeID, String indicies, TabulateCell cell) {
        // A cleared reference is replaced by a fresh empty map, so earlier cells of that cube are
        // gone.
        Map<String, TabulateCell> cube = cubes.containsKey(cubeID) ? cubes.get(cubeID).get() : null;
        if (cube == null) {
            cube = new Hashtable<String, TabulateCell>();
            cubes.put(cubeID, new SoftReference<Map<String, TabulateCell>>(cube));
        }

        assert cubes.containsKey(cubeID);
        cube.put(indicies, cell);
    }

    /**
     * Returns true if the given cube is unknown or empty
     */

	public boolean isEmpty(String cubeId){
        checkTimeout();

		if(! cubes.containsKey(cubeId)){
			return true;
		}

        Map<String, TabulateCell> cells = cubes.get(cubeId).get();
        return cells == null || cells.isEmpty();
    }


    public Set getKeySet(String cubeId) {
        checkTimeout();
        if(! cubes.containsKey(cubeId)){
            return null;
        }
        Map<String, TabulateCell> cells = cubes.get(cubeId).get();
        return cells == null ? null : cells.keySet();
    }

	/**
	 * Returns a live view of the cube's cells, or an empty list when the cube is unknown or
	 * reclaimed.
	 */
	public Collection<TabulateCell> values(String cubeId){
        if(! cubes.containsKey(cubeId)){
            return new ArrayList<TabulateCell>(0);
        }
        Map<String, TabulateCell> cells = cubes.get(cubeId).get();
        if(cells == null){
            return new ArrayList<TabulateCell>(0);
        }
        return cells.values();
    }



    public boolean contains(String cubeId, String s) {
        checkTimeout();
		Map<String, TabulateCell> cells = cubes.containsKey(cubeId) ? cubes.get(cubeId).get() : null;
		return cells != null && cells.containsKey(s);
    }

    private synchronized void checkTimeout(){
        // E.g. a lastClear later than timestamp removes every cube and advances timestamp, so the
        // next call does not clear again.
        if(RDFObject.getLastClear() > timestamp){
            cubes.clear();
            timestamp = RDFObject.getLastClear();
        }
    }
}
