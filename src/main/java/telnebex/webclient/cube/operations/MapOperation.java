/*
 * Renders a map for the tabulated data during construction, using the first cube of the request.
 * Failures are logged and their messages kept for getMapError instead of being thrown, and
 * drawLegendForMap later builds a legend image from the resulting view.
 */
package telnebex.webclient.cube.operations;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import telnebex.client.app.explorer.data.TabulateData;
import telnebex.rdf.RDFObject;
import telnebex.webclient.velocity.map.MapView;
import telnebex.webclient.velocity.map.MappingUtils;
import telnebex.webclient.velocity.map.wms.LegendCreator;
import telnebex.webclient.velocity.map.wms.WMSMapView;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.log4j.Logger;

public class MapOperation extends CommonCubeOperation {
	MapView map = null;
	private String mapError;
	private final static Logger log = Logger.getLogger(MapOperation.class);
	
	public MapOperation(Parameters parameters, TabulateData data) {
		this.parameters = parameters;
		this.data = data;
		makeMap();
	}

	public MapView getMapView() {
		return this.map;
	}
	
	public String getMapError(){
		return this.mapError;
	}

	/**
	 * getMapImpl chooses the view, and preferSVG must be called before run. tearDown runs in
	 * finally whenever a view exists, after success or failure.
	 */
	private void makeMap() {
		try {
			HttpServletRequest request = parameters.getRequest();
			this.map = MappingUtils.getMapImpl(data);
			if (requestIsSVGCapable()){
				this.map.preferSVG();
			}
			this.map.run(request, data, false,  (RDFObject)parameters.getCubes().get(0),parameters.getServletContext());
		} catch (Exception e) {
			log.error(e, e);
			this.mapError = (e.getMessage());
		}
		finally {
			if (this.map != null){
				this. map.tearDown();
			}
		}
	}

	/**
	 * Returns null if no view was created; the casts require the view to be a WMSMapView.
	 */
	public File drawLegendForMap() {
		if (this.map == null) {
			log.error("Cannot add legend to map. Map hasn't been initialised.");
			return null;
		}
		LegendCreator creator = new LegendCreator(((WMSMapView)this.map).getLegendHeader(), ((WMSMapView)this.map).getGroups());
		return creator.getLegendImage();
	}
	
	private boolean requestIsSVGCapable() {
		return this.parameters.useSVG();
	}
}
