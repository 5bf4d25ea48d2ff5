package telnebex.webclient.velocity.map.wms;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.EmptyCellException;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateCell;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.mapserver.Box;
import telnebex.mapserver.Layer;
import telnebex.mapserver.MapServer;
import telnebex.webclient.common.Config;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.Timer;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.map.MapView;
import telnebex.webclient.velocity.map.wms.groups.Feature;
import telnebex.webclient.velocity.map.wms.groups.Grouping;
import telnebex.webclient.velocity.map.wms.groups.LegendGroup;
import telnebex.webclient.velocity.map.wms.sld.SLDBuilder;
import telnebex.webclient.velocity.servlet.Parameters;
import telnebex.webclient.velocity.servlet.RequestWrapper;

import org.apache.ecs.xml.XML;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.geotools.referencing.NamedIdentifier;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.xml.sax.InputSource;

/**
 * Mapping tool specific implementation of the map view.
 * <p/>
 * This implementation uses WMS as the standard for accessing map related
 * information. This includes accessing the map image for display.
 * @see telnebex.webclient.velocity.map.MapView
 */
public class WMSMapView extends MapView {

    /** Identifies the maptool that is used by the client */
    final String suffix = "wms";

    /** Builds the SLD part of the GetMap request document. */
    private SLDBuilder sldBuilder;

    /** The mapserver that holds the Capabilities document from the WMS server. */
    private MapServer mapServer;

    /** The maximum number of groups into which data can be grouped. This is influenced by the number of different
     * data values in the thematic map */
    private int maxNumGroups;

    /** Indicates wheter the data is good enough to be grouped with the quantile method */
    private boolean isQuantilePossible;

    /** Determines whether masks are drawn in the map view. */
    private boolean masksEnabled = true;

    /** Determines whether or not image with the SVG format is requested from the map service (Geoserver). */
    private boolean useSVG = false;

    /** The web accessible url of the generated map image. */
    private String imageUrl;

    /** Legend groups which are used to group values for drawing thematic maps. */
    private Collection<LegendGroup> groups;

    /** Stores all the request parameters */
    private Parameters parameters = null;

    /** Set while the map width is derived from the map height */
    private boolean derivingWidth = false;
    
    /** Tooltip column identifier */
    public final static String columnId = "ID";

    /** 
     * Defines map related form fields that are to be serialised to http get parameters 
     */
    private Collection<String> wmsRelatedParams = new HashSet<String>();

    /**
     * An enumeration of the different type of layers the map client supports: non-thematic layers
     */
    public static enum layerType {POLYGON, POINT, RASTER, LINE}

    /** List of layerInfo objects for all layers (non-thematic and EML thematic layers) */
    private LinkedList<Dictionary<String, String>> layerInformation = null;

   /** 
    * Called before view is used 
    */
    @Override
    protected void setUp() throws WebException {
        Timer timer = new Timer(log);
        timer.start();
        
        //Register all form fields to be serialised to http get
        wmsRelatedParams.add("bbox");            
        wmsRelatedParams.add("initbbox");        
        wmsRelatedParams.add("shaderType");      
        wmsRelatedParams.add("maskorient");      
        wmsRelatedParams.add("maskratio");       
        wmsRelatedParams.add("ngrp");            
        wmsRelatedParams.add("visibleLayer");    
        wmsRelatedParams.add("nlbl");           
        wmsRelatedParams.add("vlbl");            
        wmsRelatedParams.add("getMapJSon"); 

        parameters = RequestWrapper.get();

        try {
            moveOtherVarsToLayers();
        } catch (WebException e) {
            logger.error(e, e);
        }
        try {
            setMapServer();

        } catch (IOException e) {
            throw new WebException("Problems loading map from " + this.getMapServerHostUrlForMap(getMapName()).toString());
        }
        sldBuilder = new SLDBuilder();

        if ("true".equals(parameters.getByKey("getMapJSon"))) {
            imageUrl = getImageUrl();
        }
        timer.stop("to create maps");
    }

    private int getNumberOfMapGroups() {
        return parameters.getNumberOfMapGroups();
    }


    /**
     * @return the legend groups
     */
    public Collection<LegendGroup> getGroups() {
        return groups;
    }

    /** {@inheritDoc} */
    public Collection<String> getMapRelatedFormFields() {
        return wmsRelatedParams;
    }

     /** {@inheritDoc} */
    public int getNumberOfGroups() {
        return parameters.getNumberOfMapGroups();
    }

     /** {@inheritDoc} */
    public boolean includeHashesInJSonDocument() {
        return null != parameters.getByKey("fetchTooltipHash");
    }

    /** {@inheritDoc} */
    public int getMaxNumGroups() {
        return maxNumGroups;
    }

    /** {@inheritDoc} */
    public int getGroupingType() {
        return parameters.getGroupingType();
    }

    /** {@inheritDoc} */
    public boolean isNameLabelsEnabled() {
        return parameters.getIsNameLabelsEnabled();
    }

    /** {@inheritDoc} */
    public boolean isValueLabelsEnabled() {
        return parameters.getIsValueLabelsEnabled();
    }

    private void setMaxNumGroups(int maxNumGroups) {
        this.maxNumGroups = maxNumGroups;
    }

    /**
     * @return the isQuantilePossible
     */
    public boolean isQuantilePossible() {
        return isQuantilePossible;
    }

    private void setIsQuantilePossible(boolean isQuantilePossible) {
        this.isQuantilePossible = isQuantilePossible;
    }

    /**
     * Creates a list of the drawable features in the map.
     * <p/>
     * Features are a list of values that have the geographical dimension
     * as a dimension.
     */
    private Collection<Feature> getFeaturesOfThematicLayer() {
        Collection<Feature> features = null;
        try {
            List<TabulateCell> data = getCells();
            features = new Vector<Feature>(data.size());

            // Ensure we have the right list                        
            List<Category> geoCats = getGeograhicalCategories();
            assert (data.size() == geoCats.size());

            // It is now safe to assume the two same-sized lists has records enlisted in the same order
            for (int i = 0; i < geoCats.size(); i++) {
                final TabulateCell cell = data.get(i);
                final TabulateCategory tabulateCategory = (TabulateCategory) geoCats.get(i);

                // Create feature
                Feature feature = createFeature(tabulateCategory, cell);
                features.add(feature);
            }
        } catch (WebException e) {
            logger.error(e, e);
        }
        return features;
    }

    /**
     * Create a feature object
     *
     * @param tabulateCategory The TabulateCategory for the geographical code
     * @param cell             The TabulateCell containing the actual value
     * @return A feature object
     */
    private Feature createFeature(TabulateCategory tabulateCategory, TabulateCell cell) {
        Feature feature = new Feature();
        feature.setLabel(tabulateCategory.getLabel());
        feature.setCode(tabulateCategory.getCode());
        // Check if feature is subsettable.
        String subset = getSubsetString(getGeoGraphicalVariable(), tabulateCategory);
        if (!"NA".equals(subset)) {
            feature.setSubset(subset);
        }

        boolean tooLarge = ServletUtils.isTooLarge(((TabulateData) data).getTable(), tabulateCategory.getVariable(), tabulateCategory.getChildCount());
        feature.setTooLarge(tooLarge);
        // Try to obtain formatted value
        try {
            String df = "";
            if ("map".equals(parameters.getMode()) && "common".equals(parameters.getMeasure())) {
                //Use valuemap values
                if (tabulateCategory.isValid()) {
                    double val = cell.getCurrentValueForMicrodata();
                    df = getDecimalFormat(cell).format(val);
                }
            } else {
                df = getDecimalFormat(cell).format(cell.getCurrentValue());
            }

            if (df == null || df.equals("")) {
                feature.setMissing(true);
            } else {

                feature.setValue(new Double(df));
                feature.setFormattedValue(df);
            }
        } catch (EmptyCellException e) {
            // The feature should be marked as missing
            feature.setMissing(true);
        }
        return feature;
    }

    private void setMapServer() throws IOException {

        // Now retreive the map server from session, or create if not found
        mapServer = (MapServer) request.getSession().getAttribute(getCapabilitiesDocumentUrl().toString());
        if (mapServer == null) {
            mapServer = new MapServer(new InputSource(getInputStream(getCapabilitiesDocumentUrl())));
            request.getSession().setAttribute(getCapabilitiesDocumentUrl().toString(), mapServer);

        }
        if (mapServer == null) {
            throw new IOException();
        }

    }

    /** 
     * Called when view has been used 
     */
    @Override
    public void tearDown() {
        try {
            moveOtherVarsToLayers();
        } catch (WebException e) {
            logger.error(e, e);
        }
    }

    /** {@inheritDoc} */
    public String getImageUrl() {
        if (null == imageUrl) {
            String imageFile = createMapImageFile();
            imageUrl = request.getContextPath() + ServletUtils.getWebAccessibleTempFolder() + imageFile;
        }
        return imageUrl;

    }

    /** {@inheritDoc} */
    public boolean hasNonThematicLayers() {
        return (getLayerInfoForAllLayers().size() > 1);
    }

    /** {@inheritDoc} */
    public List<Dictionary<String, String>> getLayerInfoForAllLayers() {
        if (null == layerInformation) {
            layerInformation = new LinkedList<Dictionary<String, String>>();
            int pointLayerCounter = 1;
            int lineLayerCounter = 1;
            int polygonLayerCounter = 1;

            String thematicLayerName = getThematicLayerName();
            List<String> visibleLayers = getVisibleLayers();

            // Fill layertypes list if not supplied in request
            List<layerType> layerTypes = getLayerTypes();

            // Loop across the mapped layers and create layerInfo ao.
            for (Layer layer : getListOfRequestedLayersThatExistOnMapServer()) {
                String layerId = layer.getName();
                int layerNum = getLayers().indexOf(layerId);
                layerType type = layerTypes.get(layerNum);
                Dictionary<String, String> layerInfo = new Hashtable<String, String>();
                layerInfo.put("id", layerId);
                layerInfo.put("label", layer.getTitle());
                if (visibleLayers.contains(layerId)) {
                    layerInfo.put("visible", "true");
                } else {
                    layerInfo.put("visible", "false");
                }

                // Set layer type
                switch (type) {
                    case POINT:
                        layerInfo.put("type", "point");
                        layerInfo.put("typeCount", new Integer(pointLayerCounter++).toString());
                        break;
                    case RASTER:
                        layerInfo.put("type", "raster");
                        layerInfo.put("typeCount", "0");
                        break;
                    case LINE:
                        layerInfo.put("type", "line");
                        layerInfo.put("typeCount", new Integer(lineLayerCounter++).toString());
                        break;
                    case POLYGON:
                        layerInfo.put("type", "polygon");
                        if (layerId.equals(thematicLayerName)) {
                            layerInfo.put("typeCount", "0");
                            layerInfo.put("thematicLayer", "true");
                            layerInfo.put("visible", "true");
                        } else {
                            layerInfo.put("typeCount", new Integer(polygonLayerCounter++).toString());
                        }
                        break;
                    default:
                        // Add as polygon - just to be safe
                        layerInfo.put("type", "polygon");
                        layerInfo.put("typeCount", "0");
                }

                // Add current layer
                layerInformation.add(layerInfo);
            }
        }
        return layerInformation;
    }

    /**
     * Create the map image file.
     *
     * @return The name of the map image file, not the complete path.
     */
    private String createMapImageFile() {
        byte[] bytes = null;
        String extension = "png";
        String mimetype = "image/png";
        String imageFile = null;

        try {
            // Fetch legend groups from grouping class, defining how the different values are to
            // be shaded on the map.
            Grouping grouping = new Grouping(getFeaturesOfThematicLayer(), parameters.getGroupingType(), getNumberOfMapGroups(), format);
            setMaxNumGroups(grouping.getMaxNumGroups());
            setIsQuantilePossible(grouping.isQuantilePossible());
            groups = grouping.getGroups();
            if ("true".equals(parameters.getByKey("getMapJSon")) ||
                    "true".equals(request.getParameter("forpdf"))) {
                if (useSVG && geoserverSupportsSVG()) {
                    extension = "svg";
                    mimetype = "image/svg+xml";
                }
 
                // Take the document and transform it into a geoserver compliant XML Request document.
                // The document is submited to the geoserver and a byte array containing the 
                // map image is returned.
                bytes = fetchMapImageDataFromWMSServer(mimetype, extension);

                // Draw grab handles on corners and masks
                if (!this.getBoundingBox().equals(this.getInitBoundingBox()) && !"true".equals(request.getParameter("forpdf"))) {
                    bytes = addCornerHandlesAndMasksToImage(bytes);
                }
            }

            if (bytes == null || bytes.length == 0) {
                bytes = createErrorImage();
            }

            // Finally, store the resulting byte array to an image file and return its name.
            imageFile = writeByteArrayToImageFile(bytes, extension);

        } catch (MalformedURLException e) {
            logger.error(e, e);
	} catch (ProtocolException e) {
	    logger.error(e, e);
        } catch (IOException e) {
            logger.error(e, e);
        }

        return imageFile;
    }

    /**
     * A private method that writes a byte array, i.e. an image, to a temporary
     * file and returns its name.
     *
     * @param bytes     The byte array to store
     * @param extension The image format, also defines the image file's etension
     * @return A String containing the image filename.
     */
    private String writeByteArrayToImageFile(byte[] bytes, String extension) {
        StringBuffer stringBuilder = new StringBuffer().append(request.getSession().getId()).append("wms");
        stringBuilder.append(Config.getInstance().getMapCounter());
        String uniqueId = stringBuilder.toString();
        return ServletUtils.getInstance().storeBytesToFile(bytes, uniqueId, "." + extension);
    }

    /**
     * Constructs the GetMap document that is to be sent to the WMS server in
     * order to build the thematic map for writing to file.
     *
     * @param format The suggested image format of the map image.
     * @return The GetMap request XML document.
     */
    private XML buildGetMapRequestDocument(String format) {
        XML getMap = new XML("ogc:GetMap");
        getMap.addAttribute("xmlns:ogc", "http://www.opengis.net/ows");
        getMap.addAttribute("xmlns:gml", "http://www.opengis.net/gml");
        getMap.addAttribute("version", "1.1.1");
        getMap.addAttribute("service", "WMS");

        XML output = new XML("Output");
        XML format2 = new XML("Format");
        XML size = new XML("Size");
        XML height = new XML("Height");
        XML width = new XML("Width");

        format2.addElement(format);
        output.addElement(format2);
        logger.debug("Requesting width");
        width.addElement("" + getWidth());
        height.addElement("" + getHeight());

        size.addElement(width);
        size.addElement(height);
        output.addElement(size);
        getMap.addElement(output);

        XML boundingBox = new XML("BoundingBox");
        XML coord = new XML("gml:coord");
        XML coord2 = new XML("gml:coord");

        XML x = new XML("gml:X");
        XML y = new XML("gml:Y");
        XML x2 = new XML("gml:X");
        XML y2 = new XML("gml:Y");

        boundingBox.addAttribute("srsName", getSRSForThematicLayer());
        x.addElement(getBoundingBoxCoords().get(0));
        y.addElement(getBoundingBoxCoords().get(1));

        coord.addElement(x);
        coord.addElement(y);
        boundingBox.addElement(coord);

        x2.addElement(getBoundingBoxCoords().get(2));
        y2.addElement(getBoundingBoxCoords().get(3));

        coord2.addElement(x2);
        coord2.addElement(y2);
        boundingBox.addElement(coord2);
        getMap.addElement(boundingBox);

        XML exceptions = new XML("Exceptions");
        exceptions.addElement("application/vnd.ogc.se+xml");
        
        XML sld = sldBuilder.getSLDForMap(groups, getLayerInfoForAllLayers(),columnId, isNameLabelsEnabled(), isValueLabelsEnabled());
        getMap.addElement(sld);
        getMap.addElement(exceptions);

        logger.debug(getMap.toString());
        return getMap;
    }

    /**
     * Get the SRS name for the thematic layer to sse in the wms request
     *
     * @return the SRS name of the thematic layer. If not able to get SRS name mathche 4326 is returned
     */
    private String getSRSForThematicLayer() {

        final Layer thematicLayer = getThematicLayer();
        if (null != thematicLayer) {

            try {
                Set<NamedIdentifier> identifiers = org.geotools.referencing.CRS.decode(thematicLayer.getSelectedSRS()).getIdentifiers();
                NamedIdentifier firstIdentifier = (NamedIdentifier) identifiers.toArray()[0];
                return firstIdentifier.getCode();
            } catch (NoSuchAuthorityCodeException e) {
                logger.warn("Given SRS is not recognized");
            } catch (NullPointerException e) {
                logger.warn("Problems parsing SRS");
            }
            return "4326";
        }
        return "4326";
    }

    /**
     * Sends the GetMap request document to the WMS server and reads the
     * returned map image.
     *
     * @param mimeType The mime format of the document.
     * @param format   The image format of the map image to request from the WMS server.
     * @return The map image data, or an empty array if no image was returned.
     * @throws MalformedURLException If the URL to the geoserver is malformed.
     */
    private byte[] fetchMapImageDataFromWMSServer(String mimeType, String format) throws MalformedURLException {
        // Retreive the name of the service
        String map = getMapServerHostUrlForMap(getMapName());
        URL url = new URL(map);
        XML getMapRequest = buildGetMapRequestDocument(mimeType);
        HttpClient httpclient = new DefaultHttpClient();

        httpclient.getParams().setParameter(org.apache.http.params.CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpPost httppost = new HttpPost(url.toString());

        InputStream is = new ByteArrayInputStream(getMapRequest.toString().getBytes());
        InputStreamEntity reqEntity = new InputStreamEntity(is, -1);
        reqEntity.setContentType("binary/octet-stream");
        reqEntity.setChunked(true);
        httppost.setEntity(reqEntity);
        byte[] res = new byte[0];
        try {
            HttpResponse response = httpclient.execute(httppost);
            //HttpEntity contains the message body and includes content type and length
            HttpEntity resEntity = response.getEntity();
            if (resEntity != null) {
                InputStream instream = resEntity.getContent();
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

                int c;
                //read the data from the response entity
                while ((c = instream.read()) != -1) {
                    byteStream.write(c);
                }

                //sometimes the Geoserver just returns an error message
                //evaluate the content type header to be able to tell that regardles
                //of response status
                if (response.getFirstHeader("Content-Type").getValue().startsWith("application/vnd.ogc.se_xml")) {
                    logger.warn("Geoserver did not return an image. Maybe an error message:\n" + byteStream.toString());
                } else {
                    res = byteStream.toByteArray();
                }
                byteStream.flush();
                byteStream.close();
                instream.close();
                is.close();
                // Ensures that the entity content has been fully consumed 
                // and the underlying stream has been closed.
                EntityUtils.consume(resEntity);
            } else {

                logger.debug("Did not recieve map image from geoserver.");
            }
        } catch (ClientProtocolException e) {
            logger.error(e, e);
        } catch (IOException e) {
            logger.error(e, e);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return res;
    }

    /**
     * Creates byte array containing an error image. And shown instead of map if
     * connection to geoserver fails.
     *
     * @return the error image as PNG data
     * @throws IOException If writing the image fails.
     */
    private byte[] createErrorImage() throws IOException {

        // create the buffered image
        BufferedImage im = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = im.createGraphics();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(im, getMapImageFormat(), baos);
        byte[] image = baos.toByteArray();


        String warningString = translation.getString("unable.to.draw.map");
        final int warningHeight = Math.min(50, getHeight());

        g.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.3f));
        g.setColor(java.awt.Color.red);
        g.fill(new java.awt.Rectangle(0, (getHeight() / 2) - (warningHeight / 2), getWidth(), warningHeight));

        Font warningFont = new Font("Monospaced", Font.BOLD, 24);
        FontMetrics fm = g.getFontMetrics(warningFont);
        int stringWidth = fm.stringWidth(warningString);
        int fontDescent = fm.getDescent();

        g.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER,
                1.0f));
        g.setFont(warningFont);
        g.setColor(Color.black);
        g.drawString(warningString, (getWidth() / 2) - (stringWidth / 2), (getHeight() / 2) + (fontDescent / 2));
        g.setColor(Color.white);
        g.drawString(warningString, (getWidth() / 2) - (stringWidth / 2) + 1, (getHeight() / 2) + (fontDescent / 2) + 1);
        g.dispose();

        ByteArrayOutputStream os = new ByteArrayOutputStream(image.length);
        javax.imageio.ImageIO.write(im, "png", os);
        image = os.toByteArray();
        os.flush();
        os.close();
        return image;
    }

    /**
     * Takes a byte array and draws in grab handels in its corners, along
     * with any masks required.
     *
     * @param image The map image to manipulate.
     * @return The manipulated (if so is applicable) map image.
     * @throws IOException If creation of image to byte array fails.
     */
    private byte[] addCornerHandlesAndMasksToImage(byte[] image) throws IOException {
        long start = System.currentTimeMillis();
        BufferedImage im = null;

        if (null != image) {
            im = javax.imageio.ImageIO.read(new ByteArrayInputStream(image));
        }
        if (null == im) {
            return createErrorImage();
        }
        Graphics2D g = im.createGraphics();
        if (!parameters.isPrint() && !parameters.isInAreaProfileMode()) {
            addGrabHandlesToMapImageCorners(g, im.getWidth(), im.getHeight());
        }
        addMaskToMapImage(g, im.getWidth(), im.getHeight());
        g.dispose();

        ByteArrayOutputStream os = new ByteArrayOutputStream(image.length);
        ImageIO.write(im, "png", os);
        image = os.toByteArray();
        os.flush();
        os.close();


        long stop = System.currentTimeMillis();
        log.debug("The time it took to draw in map image: " + (stop - start) + "ms");
        return image;
    }

    /**
     * Draws in a translucent rectangle in either the vertical or the horizontal dimension.
     *
     * @param g      The Graphics2D to draw on.
     * @param width  The width of the image to apply the mask onto.
     * @param height The height of the image to apply the mask onto.
     */
    private void addMaskToMapImage(Graphics2D g, final int width, final int height) {
        String maskRatio = parameters.getMaskRatio();
        String maskOrientation = parameters.getMaskOrient();

        if (masksEnabled && maskRatio != null && !maskRatio.equals("") && maskOrientation != null && !maskOrientation.equals("")) {
            // Parse the ratio
            float ratio = Float.parseFloat(maskRatio);
            int maskw;
            int maskh;
            int maskx;
            int masky;

            // Render the mask according to the mask mode
            if (maskOrientation.equals("H")) {
                maskw = width;
                maskh = (int) (height * ratio) / 2;
                maskx = 0;
                masky = height - maskh;
            } else {
                maskw = (int) (width * ratio) / 2;
                maskh = height;
                maskx = width - maskw;
                masky = 0;
            }
            g.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.1f));
            g.setColor(java.awt.Color.gray);
            g.fill(new java.awt.Rectangle(0, 0, maskw, maskh));
            g.fill(new java.awt.Rectangle(maskx, masky, maskw, maskh));
        }
    }

    /**
     * Draws in grab handles on the map image corners.
     *
     * @param g      The 2D graphics container to draw in.
     * @param width  The width of the image.
     * @param height The height of the map image
     */
    private void addGrabHandlesToMapImageCorners(Graphics2D g, final int width, final int height) {

        // Create shading
        g.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.7f));
        g.setColor(java.awt.Color.black);

        // Draw shadow handles
        g.draw(new java.awt.geom.Line2D.Double(0, 16, 16, 0));
        g.draw(new java.awt.geom.Line2D.Double(0, 12, 12, 0));
        g.draw(new java.awt.geom.Line2D.Double(0, 8, 8, 0));
        g.draw(new java.awt.geom.Line2D.Double(0, 4, 4, 0));

        g.draw(new java.awt.geom.Line2D.Double(width - 15, 0, width, 15));
        g.draw(new java.awt.geom.Line2D.Double(width - 11, 0, width, 11));
        g.draw(new java.awt.geom.Line2D.Double(width - 7, 0, width, 7));
        g.draw(new java.awt.geom.Line2D.Double(width - 3, 0, width, 3));

        g.draw(new java.awt.geom.Line2D.Double(width - 15, height, width, height - 15));
        g.draw(new java.awt.geom.Line2D.Double(width - 11, height, width, height - 11));
        g.draw(new java.awt.geom.Line2D.Double(width - 7, height, width, height - 7));
        g.draw(new java.awt.geom.Line2D.Double(width - 3, height, width, height - 3));

        g.draw(new java.awt.geom.Line2D.Double(0, height - 16, 16, height));
        g.draw(new java.awt.geom.Line2D.Double(0, height - 12, 12, height));
        g.draw(new java.awt.geom.Line2D.Double(0, height - 8, 8, height));
        g.draw(new java.awt.geom.Line2D.Double(0, height - 4, 4, height));

        // Draw handles
        g.setColor(java.awt.Color.white);
        g.draw(new java.awt.geom.Line2D.Double(0, 15, 15, 0));
        g.draw(new java.awt.geom.Line2D.Double(0, 11, 11, 0));
        g.draw(new java.awt.geom.Line2D.Double(0, 7, 7, 0));
        g.draw(new java.awt.geom.Line2D.Double(0, 3, 3, 0));

        g.draw(new java.awt.geom.Line2D.Double(width - 16, 0, width, 16));
        g.draw(new java.awt.geom.Line2D.Double(width - 12, 0, width, 12));
        g.draw(new java.awt.geom.Line2D.Double(width - 8, 0, width, 8));
        g.draw(new java.awt.geom.Line2D.Double(width - 4, 0, width, 4));

        g.draw(new java.awt.geom.Line2D.Double(width - 16, height, width, height - 16));
        g.draw(new java.awt.geom.Line2D.Double(width - 12, height, width, height - 12));
        g.draw(new java.awt.geom.Line2D.Double(width - 8, height, width, height - 8));
        g.draw(new java.awt.geom.Line2D.Double(width - 4, height, width, height - 4));

        g.draw(new java.awt.geom.Line2D.Double(0, height - 15, 15, height));
        g.draw(new java.awt.geom.Line2D.Double(0, height - 11, 11, height));
        g.draw(new java.awt.geom.Line2D.Double(0, height - 7, 7, height));
        g.draw(new java.awt.geom.Line2D.Double(0, height - 3, 3, height));
    }

    /**
     * @return the best impage format supported by the map server
     */
    private String getMapImageFormat() {
        Collection<String> formats = mapServer.getMap().getFormats();
        return getPreferredFormatFromListOfFormats(formats);
    }

    /**
     * @param availableFormats list of map image formats recieved from GetCapabilities request
     * @return String representing the best image format supported by map server
     */
    private String getPreferredFormatFromListOfFormats(Collection<String> availableFormats) {
        String[] preferredFormats = new String[]{
                "image/png",  // Best overall grphical format
                "image/gif",
                "image/jpeg",
                "image/svg+xml",  // Vector format
                "application/vnd.google-earth.kml+xml"
        };
        for (String aPreferredFormat : preferredFormats) {
            if (availableFormats.contains(aPreferredFormat)) {
                return aPreferredFormat;
            }
        }
        logger.warn("None of the preferred image formats for the map image seems to be available. Maps may not work right.");
        // If no match, return the first format in the list from the server or "image/png" if the list is empty :)
        if (!availableFormats.isEmpty()) {
            return availableFormats.toArray(new String[availableFormats.size()])[0];
        }
        return preferredFormats[0];
    }

    /**
     * Tests whether the geoserver that is used supports SVG
     *
     * @return true if geoserver support SVG
     */
    private boolean geoserverSupportsSVG() {
        Collection<String> formats = mapServer.getMap().getFormats();
        return formats.contains("image/svg+xml");
    }

    /**
     * Get the thematic layer
     *
     * @return the thematic layer
     */
    private Layer getThematicLayer() {
        return getLayer(getThematicLayerName());
    }

    /**
     * Get the layer with the given name
     *
     * @param layerName Name of the layer
     * @return the layer, or null if not found
     */
    private Layer getLayer(String layerName) {
        Collection<Layer> layers = mapServer.getLayersCollection().getChildLayers();
        for (Layer layer : layers) {
            if (layer.getName().equals(layerName)) {
                return layer;
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    public String getAbstractText() {
        // If the layer exists, get its abstract text and return it
        Layer thematicLayer = getThematicLayer();
        if (null != thematicLayer) {
            return thematicLayer.getAbstractText();
        } else {
            return null;
        }
    }

    /**
     * Get the height of the map image. If not specified in the request, the
     * system will parse in a system default image height.
     *
     * @return the image height
     */
    public int getHeight() {
        int imageheight = -1;
        String height = request.getParameter("height");
        int BORDEROFFSET = 2;
        if (height != null) {
            imageheight = Integer.parseInt(height) - BORDEROFFSET;
        }
        if (imageheight < 0) {
            imageheight = 0;
            final String h = WebProperties.getInstance(false).getByKey("map.image.height");
            if (h != null) {
                imageheight = Integer.parseInt(h);
            }
            if (imageheight == 0 && !derivingWidth) {
                int width = getWidth();
                Layer thematicLayer = getThematicLayer();
                if (null != thematicLayer) {
                    Box bounding = thematicLayer.getProjectionBoundingBox();
                    float ratio = (Float.parseFloat(bounding.getMaxX()) - Float.parseFloat(bounding.getMinX())) /
                            (Float.parseFloat(bounding.getMaxY()) - Float.parseFloat(bounding.getMinY()));
                    imageheight = (int) (width / ratio);
                }
            }
            if (imageheight == 0) {
                imageheight = 420;
            }
        }
        return imageheight;
    }

    /**
     * Get the width of the map image. If not specified in the request, the
     * system will parse in a system default image width.
     *
     * @return the image width
     */

    public int getWidth() {
        int imagewidth = -1;
        String embed = request.getParameter("embed");
        if (embed != null && request.getParameter("width") != null) {
            int LEGENDWIDTH = 175;
            int embedCheck = Integer.parseInt(embed);
            String width = request.getParameter("width");
            int tmpWidth = Integer.parseInt(width);
            if (((embedCheck & 0x40) != 0) && ((embedCheck & 0x20) != 0)) {
                if (width != null) {
                    imagewidth = tmpWidth - LEGENDWIDTH - 2;
                }

            } else {
                // Subtract with LEGENDWIDTH to make room for the legend-table
                imagewidth = tmpWidth - LEGENDWIDTH;
            }
        } else if (imagewidth < 0) {
            imagewidth = 0;
            String w = WebProperties.getInstance(false).getMapWidth();
            if (parameters.isInAreaProfileMode()) {
                w = WebProperties.getInstance(false).getMapWidthInAreaProfile();
            }
            if (w != null) {
                imagewidth = Integer.parseInt(w);
            }
            if (imagewidth == 0) {
                derivingWidth = true;
                int height;
                try {
                    height = getHeight();
                } finally {
                    derivingWidth = false;
                }
                Box bounding = getThematicLayer().getProjectionBoundingBox();
                float ratio = (Float.parseFloat(bounding.getMaxX()) - Float.parseFloat(bounding.getMinX())) /
                        (Float.parseFloat(bounding.getMaxY()) - Float.parseFloat(bounding.getMinY()));
                imagewidth = (int) (height * ratio);
            }
            if (imagewidth == 0) {
                imagewidth = 560;
            }
        }
        logger.debug("Width: " + imagewidth);
        return imagewidth;
    }

    /**
     * Try to get a bounding box from the parameters. If no such bounding box
     * exists, get default bounding box instead.
     *
     * @return the bounding box
     * @see WMSMapView#getInitBoundingBox
     */
    public String getBoundingBox() {
        String bbox = parameters.getBoundingBox();
        if (bbox != null && !bbox.equals("")) {
            return bbox;
        }
        return getInitBoundingBox();
    }

   /**
    * Creates a list from the min/max-coordinates of the current bounding box.
    * 
    * @return a list containing the current min-x, min-y, max-x and max-y
    */ 
    private List<String> getBoundingBoxCoords() {
        List<String> bboxCoords = new ArrayList<String>(Arrays.asList(getBoundingBox().split(",")));
        while (bboxCoords.size() < 4) {
            bboxCoords.add("0");
        }
        return bboxCoords;
    }

    /**
     * Find the default bounding box for the thematic layer
     *
     * @return the min/max of x/y values as a comma-separated string
     * @see WMSMapView#getBoundingBox
     */
    public String getInitBoundingBox() {
        String comma = ",";
        float minx = Float.POSITIVE_INFINITY;
        float maxx = Float.NEGATIVE_INFINITY;
        float miny = Float.POSITIVE_INFINITY;
        float maxy = Float.NEGATIVE_INFINITY;
        // Fetch the bounding box of the thematic layer
        Layer layer = getThematicLayer();
        final Box bounding = layer.getProjectionBoundingBox();
        minx = Float.parseFloat(bounding.getMinX());
        maxx = Float.parseFloat(bounding.getMaxX());
        miny = Float.parseFloat(bounding.getMinY());
        maxy = Float.parseFloat(bounding.getMaxY());

        // Adjust the bounding box in case the aspect ratio is different from the map viewer
        float width = (maxx - minx);
        float height = (maxy - miny);
        float bbaspect = width / height;                      // Aspect ratio of bounding box
        float imaspect = (float) getWidth() / getHeight();    // Aspect ratio of map image

        // If the image is relatively wider than the bounding box, expand the
        // x-dimension; if it is relatively narrower, expand the y-dimension
        if (imaspect > bbaspect) {
            float newwidth = height * imaspect;
            float diff = newwidth - width;
            minx = minx - diff / 2;
            maxx = maxx + diff / 2;

        } else if (imaspect < bbaspect) {
            float newheight = width / imaspect;
            float diff = newheight - height;
            miny = miny - diff / 2;
            maxy = maxy + diff / 2;
        }

        StringBuffer sb = new StringBuffer().append(minx).append(comma).append(miny).append(comma).append(maxx).append(comma).append(maxy);
        return sb.toString();
    }

    /**
     * Simply get the name of the current thematic layer
     *
     * @return the name as a string
     */
    public String getThematicLayerName() {
        return (String) getLayers().get(0);
    }

    /**
     * Method that parses the http request to obtain the names of all
     * layers which are requested by the client.
     *
     * @return A list of String objects with the layer codes of the requested layers
     */

    private List<String> getLayers() {
        String mapName = getMapName().trim();
        String query = mapName.substring(mapName.indexOf("?") + 1);
        String layersParamName = "layers=";
        int layerStart = query.indexOf(layersParamName) + layersParamName.length();
        String layers = query.substring(layerStart, query.length());
        int layerStop = layers.indexOf("&");
        if (layerStop > -1)
            layers = layers.substring(0, layerStop);

        List<String> layersList = new LinkedList<String>();
        // Filter out empty string and null values
        layersList.addAll(Arrays.asList(layers.split(",")));
        layersList.removeAll(Arrays.asList("", null));

        return layersList;
    }

    /**
     * Method that parses the http request to obtain the layer types
     * which correspond to the layers requested by the client.
     *
     * @return A list of the layer types of the requested layers
     */
    private List<layerType> getLayerTypes() {
        String mapUrl = getMapName().trim();
        List<String> layers = getLayers();
        String layerTypesParamName = "layertypes=";
        List<layerType> mapLayerTypes = new LinkedList<layerType>();

        // Fill layertypes list if suplied in request
        if (getMapName().toLowerCase().indexOf(layerTypesParamName) != -1) {
            String query = mapUrl.substring(mapUrl.indexOf("?") + 1);
            int layerTypesStart = query.toLowerCase().indexOf(layerTypesParamName) + layerTypesParamName.length();
            String layerTypesParamValue = query.substring(layerTypesStart, query.length());
            int layerTypesStop = layerTypesParamValue.indexOf("&");
            if (layerTypesStop > -1)
                layerTypesParamValue = layerTypesParamValue.substring(0, layerTypesStop);

            // Create list of layertypes
            String[] layerTypesStrings = layerTypesParamValue.toLowerCase().split(",");
            for (String layerTypeString : layerTypesStrings) {
                if (layerTypeString.equals("point")) {
                    mapLayerTypes.add(layerType.POINT);
                } else if (layerTypeString.equals("raster")) {
                    mapLayerTypes.add(layerType.RASTER);
                } else if (layerTypeString.equals("line")) {
                    mapLayerTypes.add(layerType.LINE);
                } else {
                    // Add anything not classified above as polygon
                    mapLayerTypes.add(layerType.POLYGON);
                }
            }
        }

        // Make sure we have enough layertypes 
        while (mapLayerTypes.size() < layers.size()) {
            mapLayerTypes.add(layerType.POLYGON);
        }
        return mapLayerTypes;
    }


    /**
     * Getting the requested layers that occur on the mapserver. Layers that does not occure
     * on the mapserver are filtered out.
     *
     * @return A list of the requested layers found on the mapserver
     */
    private List<Layer> getListOfRequestedLayersThatExistOnMapServer() {
        List<Layer> layerList = new LinkedList<Layer>();
        List<String> requestedLayers = getLayers();
        Collection<Layer> allLayersOnMapServer = mapServer.getLayersCollection().getChildLayers();
        for (String layerID : requestedLayers) {
            for (Layer someLayer : allLayersOnMapServer) {
                if (layerID.equals(someLayer.getName())) {
                    layerList.add(someLayer);
                }
            }
        }
        return layerList;
    }

    /**
     * Returns a list containing the names of the layers that are to be visible.
     *
     * @return List containing names of visble layers.
     */
    private List<String> getVisibleLayers() {
        List<String> visibleLayers = null;
        String[] requestedVisibleLayers = parameters.getValuesByKey("visibleLayer");
        if (null != requestedVisibleLayers) {
            visibleLayers = Arrays.asList(requestedVisibleLayers);
        } else {
            visibleLayers = new LinkedList<String>();
            visibleLayers.add(getThematicLayerName());
        }
        return visibleLayers;
    }

    private URL getCapabilitiesDocumentUrl() {
        String url = getMapServerHostUrlForMap(getMapName());
        url += "?request=GetCapabilities&service=WMS&version=1.0.0";
        URL mapServer = null;
        try {
            mapServer = new URL(url);
        } catch (MalformedURLException e) {
            logger.error(e, e);
        }
        return mapServer;
    }

    public String getMapServerHostUrl() {
        return getMapServerHostUrlForMap(getMapName());
    }

    private String getMapServerHostUrlForMap(final String mapName) {
        StringBuilder url = new StringBuilder();
        if (!mapName.startsWith("http://")) {
            url.append("http://");
            url.append(request.getServerName());
            if (!mapName.startsWith("/")) {
                url.append("/");
            }
        }
        if (mapName.indexOf("?") == -1) {
            url.append(mapName);
        } else {
            url.append(mapName.substring(0, mapName.indexOf("?")).trim());
        }
        return url.toString();
    }  

    public String getMapURIParams() {
        StringBuffer paramString = new StringBuffer();
        Set<Map.Entry<String, String[]>> entries = request.getParameterMap().entrySet();
        for (Map.Entry<String, String[]> entry : entries) {
            String key = entry.getKey();
            if (wmsRelatedParams.contains(key) && !key.equals("getMapJSon")) {
                String[] vals = entry.getValue();
                for (String val : vals) {
                    paramString.append("&");
                    paramString.append(key);
                    paramString.append("=");
                    paramString.append(val);
                }
            }
        }

        return paramString.toString();
    }

    private String getServletPath() {
        final StringBuilder buffer = new StringBuilder();
        final int port = request.getServerPort();
        final String scheme = request.getScheme();
        buffer.append(scheme);
        buffer.append("://");
        buffer.append(request.getServerName());
        if (!(port == 80 && scheme.equals("http"))) {
            buffer.append(":");
            buffer.append(port);
        }
        buffer.append(request.getContextPath());
        buffer.append("/");
        return buffer.toString();
    }

    public String getWebViewBasePath() {
        return getServletPath() + "index.jsp";
    }

    public String getBasePath() {
        return getServletPath() + "velocity";
    }

    public String getEmbedBasePath() {
        return getServletPath() + "velocityembedded";
    }

    public String getBaseParameters() {
        StringBuffer paramString = new StringBuffer();
        boolean first = true;
        Set<String> params = request.getParameterMap().keySet();
        for (String param : params) {
            if (!wmsRelatedParams.contains(param)) {
                String[] vals = request.getParameterValues(param);
                for (String val : vals) {
                    if (first) {
                        first = false;
                        paramString.append("?");
                    } else {
                        paramString.append("&");
                    }
                    paramString.append(param);
                    paramString.append("=");
                    paramString.append(HTMLUtils.escapeURL(val));
                }
            }
        }

        return paramString.toString();
    }

    private InputStream getInputStream(final URL mapServer) throws IOException {
        URLConnection conn = mapServer.openConnection();
        if (conn instanceof HttpURLConnection) {
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
        }
        conn.connect();
        if (conn instanceof HttpURLConnection) {
            String encoding = conn.getContentEncoding();
            if (encoding == null) {
                encoding = "";
            }
            if (encoding.equalsIgnoreCase("gzip")) {
                return new GZIPInputStream(conn.getInputStream());
            } else if (encoding.equalsIgnoreCase("deflate")) {
                return new InflaterInputStream(conn.getInputStream(), new Inflater());
            } else {
                return conn.getInputStream();
            }
        } else {
            return conn.getInputStream();
        }
    }

    public Collection<Map<String, String>> getFeatureInfo() {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>(groups.size());
        for (LegendGroup legendGroup : groups) {
            for (Feature feature : legendGroup.getFeatures()) {
                Map<String, String> featinfo = new Hashtable<String, String>();
                featinfo.put("code", feature.getCode());
                featinfo.put("label", feature.getLabel());
                if (feature.isMissing()) {
                    featinfo.put("value", WebviewTranslation.getTranslation().getString("nolegendgroupdata"));
                } else {
                    double value = feature.getValue();
                    String valuestr = String.valueOf(value);
                    if (value % 1 == 0) {
                        valuestr = String.valueOf((int) value);
                    }
                    featinfo.put("value", valuestr);
                }
                result.add(featinfo);
            }
        }
        return result;
    }

    /**
     * Creates maps containing drillDown information
     *
     * @return A list of Map objects with the fields code and subset
     */
    public Collection<Map<String, String>> getSubsetInfo() {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>(groups.size());
        for (LegendGroup legendGroup : groups) {
            for (Feature feature : legendGroup.getFeatures()) {
                if (feature.getSubset() != null) {
                    Map<String, String> drillinfo = new Hashtable<String, String>(2);
                    drillinfo.put("code", feature.getCode());
                    if (feature.isTooLarge()) {
                        drillinfo.put("subset", "toolarge");
                    } else {
                        drillinfo.put("subset", computeSubsetLink(feature.getSubset()));
                    }
                    result.add(drillinfo);
                }
            }
        }
        return result;
    }

    /**
     * Computing a link leading to a subset of the current table where the geographical variable
     * is constrained to the passed subset
     */
    private String computeSubsetLink(final String subset) {
        StringBuffer link = new StringBuffer();
        link.append(ServletUtils.getServletUrlPrefix(request, null));
        link.append("?");

        final String geoVarSubsetName = getGeoGraphicalVariable().getCode() + "subset";
        // Add the request parameters, excluding the current subset of the
        // geographical variable and the map JSON flag.
        final String query = URLUtils.excludeQueryParameter(new String[]{geoVarSubsetName, "getMapJSon"}, true, false);
        link.append(query);

        // Add the subset
        link.append("&");
        link.append(geoVarSubsetName);
        link.append("=");
        link.append(HTMLUtils.encode(subset));
        return link.toString();
    }

    @Override
    public void preferSVG() {
        useSVG = true;
    }

    /** {@inheritDoc} */
    public String getLegendServletURI() {
        return ServletUtils.getBaseUrl() + request.getContextPath() + "/mapLegendItem";
    }
}
