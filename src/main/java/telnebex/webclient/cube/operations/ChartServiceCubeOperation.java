/*
 * Runs a cube request as soon as the object is built and turns the result into one image file for
 * a graph, a map or a timeline. The constructor stores the parameters and calls setup, which fills
 * the data and then picks a builder from the parameter flags. Each builder leaves the image's disk
 * path in imageFile, which getImageAsFile wraps. For maps, the map image and its legend are merged
 * into one file. A merge failure is kept in error instead of being thrown, so callers must call
 * triggerError to see it.
 */
package telnebex.webclient.cube.operations;

import java.io.File;

import telnebex.webclient.cube.CubeOperation;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.imageconverter.SVGException;
import telnebex.webclient.utils.imageconverter.SVGImageMerger;
import telnebex.webclient.velocity.map.wms.WMSMapView;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.log4j.Logger;

public class ChartServiceCubeOperation extends CubeOperation {
	
	protected String imageFile;
	protected Throwable error;
	
	private static final Logger logger = Logger.getLogger(ChartServiceCubeOperation.class);

	public ChartServiceCubeOperation(final Parameters parameters) throws Exception {
		this.parameters = parameters;
		setup();
	}
	
	/**
	 * The order matters: translation and request come first, then the cube is run, and
	 * prepareVisualElements comes last because every builder is given getData().
	 */
	public void setup() throws Exception {
		setTranslation();
		setRequest();
		doCube();
		prepareVisualElements();
	}
	
	/**
	 * The flags are checked in the order graph, map, timeline, and the first true one wins; if
	 * none is set, imageFile stays null.
	 */
	protected  void prepareVisualElements() throws WebException {
		if (parameters.isGraph()) {
			addGraph();
		} else if (parameters.isMap()) {
			addMap();
		} else if (parameters.isTimeline()) {
			addTimeline();
		}
	}

	/**
	 * Any failure while building the operation is logged and rethrown as an unchecked
	 * IllegalStateException, so setup does not declare a checked graph error.
	 */
	protected void addGraph() {
		GraphOperation operation = null;
		try {
			operation = new GraphOperation(parameters, getData());
		} catch (Exception e) {
			logger.error(e);
			throw new IllegalStateException(e);
}
		imageFile = operation.getFilename();
		
	}
	
	protected void addTimeline() {
		TimelineOperation operation = null;
		try {
			operation = new TimelineOperation(parameters, getData());
		} catch (Exception e) {
			logger.error(e);
			throw new IllegalStateException(e);
		}
		imageFile = operation.getFilename();
	}

	/**
	 * imageFile is first set to the map image's local path, because the merger reads it from disk,
	 * and is then replaced by the path of the merged result.
	 */
	protected void addMap() {
		MapOperation operation = null;
		try {
			operation = new MapOperation(parameters, getData());
		} catch (Exception e) {
			logger.error(e);
			throw new IllegalStateException(e);
		}
		setImageFileFromMapOperation(operation);
		File legend = operation.drawLegendForMap();
		
		SVGImageMerger merger = new SVGImageMerger();
		try {
			merger.addFile(new File(imageFile));
			merger.addFile(legend);
			merger.doMerging();
		} catch (SVGException svgex) {
			error = svgex;
		}
		imageFile = merger.getResultImage().getAbsolutePath(); 
	}

	protected void createDataInfo() {
		//do nothing
	}
	
	protected void setImageFileFromMapOperation(MapOperation operation) {
		WMSMapView	mapView = (WMSMapView)operation.getMapView();
		String imageUrl = mapView.getImageUrl();
		imageFile = buildProperFilename(imageUrl);
	}

	/**
	 * Keeps only the last path segment of the URL and puts it under the temporary directory, e.g.
	 * "ctx/temp/map7.svg" gives tempDir + "/map7.svg"; split drops trailing empty segments, so
	 * "a/b/" gives "b".
	 */
	protected String buildProperFilename(String imageUrl) {
		String[] tokenizedPath = imageUrl.split("/");
		String filename = tokenizedPath[tokenizedPath.length - 1];
		return new StringBuilder(ServletUtils.getTemporaryDir()).append('/').append(filename).toString();
	}

	public File getImageAsFile() {
		return new File(imageFile);
	}
	
	/**
	 * error is only ever assigned an SVGException in this class, so the cast holds; the method
	 * does nothing when no merge failed.
	 */
	public void triggerError() throws SVGException {
		if (error != null) {
			throw (SVGException) error;
		}
	}
	
}
