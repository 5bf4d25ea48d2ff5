package telnebex.webclient.velocity.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.webclient.common.WebProperties;
import telnebex.webclient.velocity.map.wms.sld.SLDBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

/**
 * Servlet for supporting WMS legend item requests.
 * It produces an image from a Geoserver.
 * 
 * This servlet takes it arguments as URL parameters.
 * 
 * Accepted parameters are:
 * - geoServer: (Mandatory) The URL to the Geo server.
 * - layer: (Mandatory) The name of the layer in the Geo server
 * - type: (Optional) One of the types point, line, or polygon (default) 
 * - color: (Optional) URL encoded color
 * - typeCount: (Optional) Integer, default is 0
 * - height (Optional) Height of the produced image (default is derived from the width)
 * - width (Optional) Width of the produced image (default is the configured legend item width)
 *
 */
public class WMSLegendItemServlet extends TelnebexServlet {

	private static final long serialVersionUID = 8243567843959265706L;
	private static final Logger logger = Logger.getLogger(WMSLegendItemServlet.class);
	private HttpServletResponse response;
	private float legendItemAspectRatio = 1;
	private int width = 20;
	private int height = (int) ((float) width * legendItemAspectRatio); 
					
	
	public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {

		setUp(request, response, false);
		
		this.width = WebProperties.getInstance(false).getMapLegendItemWidth();
		this.height = (int) ((float) this.width * legendItemAspectRatio);
		this.response = response;

		//set response headers, with an expiry of 7 days
		long expiry = new Date().getTime() + (1000 * 60 * 60 * 24 * 7);
		response.setDateHeader("Expires", expiry);
		response.setHeader("Cache-Control", "max-age=604800");

        Parameters parameters = RequestWrapper.get();

		try {
			
			String serverParam = parameters.getByKey("geoServer");
			String layer = parameters.getByKey("layer");
			String layerType = parameters.getByKey("type");
			String color = parameters.getByKey("color");
			String typeCount = parameters.getByKey("typeCount");
			String urlWidth = parameters.getByKey("width");
			String urlHeight = parameters.getByKey("height");
			
			if (null == layerType) layerType = "polygon";
			if (null != color) color = URLDecoder.decode(color, "UTF-8");
			if (null == typeCount) typeCount = "0"; 
			if (null != urlWidth) {
				try {
					this.width = Integer.parseInt(urlWidth);
					height = (int) ((float) width * legendItemAspectRatio);
				} catch (NumberFormatException nfe) {
					logger.warn("Given argument for width is not an Integer, falling back to " + width);
				}
			}
			if (null != urlHeight) {
				try {
					this.height = Integer.parseInt(urlHeight);
				} catch (NumberFormatException nfe) {
					logger.warn("Given argument for height is not an Integer, falling back to " + height);
				}
				
			}				
			
			if (null == serverParam || null == layer) {
				throw new ServletException("Missing parameter");
			}
			
			URL geoServerURL = new URL(serverParam);
			
			int typeCountAsInt = 0;
			try {
				typeCountAsInt = Integer.parseInt(typeCount);
			} catch (NumberFormatException nfe) {
				logger.warn("Given argument for typeCount is not an Integer, falling back to 0");
			}
					
			//Send GetLegendGraphic to the Geoserver
			InputStream imageStream = getImageStreamFromGeoServer(geoServerURL, layer, layerType, color, typeCountAsInt);
			
			//Pass on the result from the Geo Server to map client
			if(null != imageStream) {
				passOnStream(imageStream);
			}
		}
		catch (IOException e) {
			throw new ServletException("Malformed URL: " + request.getRequestURL());
		}
	}
	
	
	/**
	 * Connects to the Geo Server, sends a GetLegendGraphic request,
	 * and returns the resulting input stream as an InputStream object,
	 * or throws an IOException if the request fails.
	 */
	private InputStream getImageStreamFromGeoServer(URL geoServerURL, String layer, String layerType, String color, int layerTypeCount) throws IOException {
		String format = "image/png";
		SLDBuilder sld = new SLDBuilder();
				
		//Connect to the server and send GetLegendGraphic
		HttpClient httpClient = new DefaultHttpClient();
		
		List<NameValuePair> params = new LinkedList<NameValuePair>();

		params.add(new BasicNameValuePair("service", "WMS"));
		params.add(new BasicNameValuePair("version", "1.0.0"));
		params.add(new BasicNameValuePair("request", "GetLegendGraphic"));
		params.add(new BasicNameValuePair("format", format));
		params.add(new BasicNameValuePair("layer", URLEncoder.encode(layer, "UTF-8")));
		params.add(new BasicNameValuePair("width", new Integer(this.width).toString()));
		params.add(new BasicNameValuePair("height", new Integer(this.height).toString()));
		params.add(new BasicNameValuePair("SLD_BODY", URLEncoder.encode(sld.getLegendItemSLD(layer, layerType, color, layerTypeCount), "UTF-8")));
		
		
		//Converting all the parameters into an URL string
		String delimiter = "?";
		String serverURL = geoServerURL.toString();
		for (NameValuePair param: params) {
			serverURL += delimiter + param.getName() + "=" + param.getValue();
			delimiter = "&";
		}
		
		//Creating the GET request
		HttpGet getMethod = new HttpGet(serverURL);
						
		logger.debug("WMS url as GET request (without the SLD): " + getMethod.toString());
		
		//Executing the GET request
		try {
			HttpResponse response = httpClient.execute(getMethod);
	        return response.getEntity().getContent();
	        
		} catch (IOException e) {
			logger.error(e, e);
			throw e;
		}
	}
	
	/**
	 * Passes on the InputStream from the server to the map client.
	 * 
	 * NB: The stream is closed by this method
	 */
	private void passOnStream(InputStream imageStream) throws IOException {
		//Initializing
		OutputStream output = this.response.getOutputStream();
		byte[] buffer = new byte[1024];
		int counter = 0;
		
		//Copy the image from the server stream
		//to the client stream
		try {
			while((counter = imageStream.read(buffer)) >= 0) {
				output.write(buffer, 0, counter);
			}
		} finally {
			imageStream.close();
		}
	}
	

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		doGet(request, response);
	}

}
