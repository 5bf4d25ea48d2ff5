/*
 * Keeps the application-wide set of color schemes and answers template queries about them, mostly
 * for the scheme selected in the current request. On the first getInstance call the schemes are
 * loaded once into a static ordered map. They come either from SAX-parsing config/colorscheme.xml
 * on the classpath or, if that resource is absent, from a built-in default scheme, and a small
 * gradient icon is then rendered for each. Lookups take the scheme id from the request's
 * parameters, fall back to the first registered scheme for a missing or unknown id, and delegate
 * per-layer questions to that ColorScheme.
 */
package telnebex.webclient.utils.colorscheme;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.servlet.Parameters;
import telnebex.webclient.velocity.servlet.Request;
import telnebex.webclient.velocity.servlet.RequestWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used  in velocity template to get informations about 
 * which ColorScheme is used
 */

public class ColorSchemeUtil {
	private Log log = LogFactory.getLog(getClass());
	
	/**
	 * Both are shared by every caller; the map is filled once during setup, and its insertion
	 * order decides which scheme is the default.
	 */
	private static ColorSchemeUtil instance;
	private static LinkedHashMap<String, ColorScheme> schemeList = null;
	protected String saxPropertyName = "javax.xml.parsers.SAXParserFactory";
	protected static String  saxParserFactory = "org.apache.xerces.jaxp.SAXParserFactoryImpl";

	/**
	 * Synchronized so that concurrent first calls create and set up only one instance.
	 */
	public synchronized static ColorSchemeUtil getInstance() {
	    if (instance == null) {
	    	instance = new ColorSchemeUtil();
	    	instance.setup();
	        instance.hashCode();		        
	        HTMLUtils.decode(saxParserFactory);
	      
	    }
	    return instance;
	}
	
	private void setup() {
		boolean listWasPopulated;
	    // The map is static, so a repeated setup call leaves an already loaded list untouched.
	    if (schemeList == null) {
	    	schemeList = new LinkedHashMap<String, ColorScheme>();
	    	
	        ClassLoader cl = getClass().getClassLoader();
	        InputStream schemeFile = cl.getResourceAsStream("config/colorscheme.xml");
	        // A missing resource leads to the built-in scheme; a parse failure makes
	        // populateFromSchemeFile return false, and then no icons are generated.
	        if (schemeFile != null) listWasPopulated = populateFromSchemeFile(schemeFile);
	        else listWasPopulated = addDefaultScheme();
	        
	        // Get icons
	        if (listWasPopulated) generateIcons();
	    }
	}

	public int getNumberOfSchemes() {
		return schemeList.size();
	}

	public boolean displaySchemeChooser() {
		// A chooser is offered only when at least two schemes exist.
		return getNumberOfSchemes() > 1;
	}
	
	public Set<String> getSchemeIds() {
		return schemeList.keySet();
	}
	
	public String getSelectedSchemeId() {
		return getSelectedScheme().getId();
	}
	
	/**
	 * Unknown ids fall back to the first scheme.
	 */
	public LinkedList<Color> getColors(String id) {
		ColorScheme cs = getColorScheme(id);
		if (cs == null) cs = getDefaultScheme();
		return cs.getColors();
	}
	
	public LinkedList<Color> getSelectedColors() {
		return getColors(getSelectedSchemeId());
	}
	
	public LinkedList<Color> getDiscColors(String id) {
		ColorScheme cs = getColorScheme(id);
		if (cs == null) cs = getDefaultScheme();
		return cs.getDiscColors();
	}
	
	public LinkedList<Color> getSelectedDiscColors() {
		return getDiscColors(getSelectedSchemeId());
	}
	
	public String getSchemeIconUrl(String id) {
		ColorScheme cs = getColorScheme(id);
		if (cs == null) cs = getDefaultScheme();
		return cs.getIconURL();
	}
	
	public String getSelectedSchemeIconUrl() {
		return getSchemeIconUrl(getSelectedSchemeId());
	}
	
	public String getSchemeName(String id) {
		ColorScheme cs = getColorScheme(id);
		if (cs == null) cs = getDefaultScheme();
		return cs.getName();
	}
	
	public String getSelectedSchemeName() {
		return getSchemeName(getSelectedSchemeId());
	}
	
	public Font getSelectedFont() {
		ColorScheme cs = getSelectedScheme();
		return cs.getFont();
	}
	
	public Color getSelectedBackgroundColor() {
		ColorScheme cs = getSelectedScheme();
		return cs.getBackgroundColor();
	}
	
	public Color getSelectedGridColor() {
		ColorScheme cs = getSelectedScheme();
		return cs.getGridColor();
	}

	public Color getSelectedPolyLineBorderColor(int polyLineLayerNumber) {
		ColorScheme cs = getSelectedScheme();
		return cs.getPolyLineBorderColor(polyLineLayerNumber);
	}
	
	public Color getSelectedPolyLineColor(int polyLineLayerNumber) {
		ColorScheme cs = getSelectedScheme();
		return cs.getPolyLineColor(polyLineLayerNumber);
	}
	
	public float getSelectedCurveWidth() {
		return getSelectedScheme().getCurveWidth();
	}
	
	public float getSelectedGridWidth() {
		return getSelectedScheme().getGridWidth();
	}

	public float getPolyLineBorderWidth(int polyLineLayerNumber) {
		return getSelectedScheme().getPolyLineBorderWidth(polyLineLayerNumber);
	}
	
	public float getPolyLineWidth(int polyLineLayerNumber) {
		return getSelectedScheme().getPolyLineWidth(polyLineLayerNumber);
	}
	
	public String getSelectedPointSymbol(int pointLayerNumber) {
		return getSelectedScheme().getPointMapSymbol(pointLayerNumber);
	}
	
	public Color getSelectedPointColor(int pointLayerNumber) {
		return getSelectedScheme().getPointColor(pointLayerNumber);
	}
	
	public int getSelectedPointSize(int pointLayerNumber) {
		return getSelectedScheme().getPointSize(pointLayerNumber);
	}
	
	public Color getSelectedNonThematicPolygonFillColor(int nonThematicPolygonNumber) {
		return getSelectedScheme().getNonThematicPolygonFillColor(nonThematicPolygonNumber);
	}
	
	public Color getSelectedNonThematicPolygonBorderColor(int nonThematicPolygonNumber) {
		return getSelectedScheme().getNonThematicPolygonBorderColor(nonThematicPolygonNumber);
	}

	public int getSelectedNonThematicPolygonBorderThickness(int nonThematicPolygonNumber) {
		return getSelectedScheme().getNonThematicPolygonBorderThickness(nonThematicPolygonNumber);
	}
	
	public double getSelectedNonThematicPolygonAlpha(int nonThematicPolygonNumber) {
		return getSelectedScheme().getNonThematicPolygonAlpha(nonThematicPolygonNumber);
	}
	
	/**
	 * Builds a link back to the current page: the servlet prefix, the query string
	 * URLUtils.excludeQueryParameter returns for clscm, then clscm set to the scheme id passed
	 * through HTMLUtils.encode, giving prefix?<query>&clscm=<id>.
	 */
	public String getSchemeLink(String schemeId) {
		StringBuffer link = new StringBuffer();
		
		link.append(ServletUtils.getServletUrlPrefix(Request.get(), null));
		link.append("?");
		link.append(URLUtils.excludeQueryParameter(new String[] {"clscm"}, true, false));
		link.append("&clscm=");
		link.append(HTMLUtils.encode(schemeId));
		
		return link.toString();
	}
	
	/**
	 * The id comes from the request's parameters; with no parameters object or no id the first
	 * scheme is used, and an id matching no key also ends at the first scheme through
	 * getColorScheme.
	 */
	private ColorScheme getSelectedScheme() {
		String defaultid = null;
		Parameters param = RequestWrapper.get();
		if (null != param) defaultid = param.getColorScheme();
		if (null != defaultid) return getColorScheme(defaultid);
		else return getDefaultScheme();
	}
	
	/**
	 * Returns the first scheme in insertion order, or null when none is registered, since the id
	 * then stays null and containsKey(null) is false.
	 */
	private ColorScheme getDefaultScheme() {
		String id = null;
		Set<String> scids = getSchemeIds();
		for (String scid : scids) {
			id = scid;
			break; // Select first color scheme
		}
		
		if (schemeList.containsKey(id)) return schemeList.get(id);
		else return null;
	}
	
	/**
	 * Keys are stored normalized by addScheme, so the id must already be in that form; e.g.
	 * "Blue-Green" matches nothing and yields the default, while "blue_green" matches.
	 */
	private ColorScheme getColorScheme(String id) {
		if (schemeList.containsKey(id)) return schemeList.get(id);
		else return getDefaultScheme();
	}
	
	/**
	 * Registers the built-in scheme only into an empty map and reports whether it did, which setup
	 * uses to decide on icon generation. It sets a two-color gradient, twenty discrete colors, a
	 * plain 10-point SansSerif font, background and grid colors and one poly-line sub-scheme.
	 */
	private synchronized boolean addDefaultScheme() {
		if (getNumberOfSchemes() < 1) {
			ColorScheme cs = addScheme("default");
			cs.addName("en", "Default");
			cs.addColor(new Color(0xbcb9af));
			cs.addColor(new Color(0xcc0000));

			cs.addDiscColor(new Color(0x445581));
			cs.addDiscColor(new Color(0xd98900));
			cs.addDiscColor(new Color(0x7a9e99));
			cs.addDiscColor(new Color(0xb35351));
			cs.addDiscColor(new Color(0x283a5b));
			cs.addDiscColor(new Color(0xb9cdc2));
			cs.addDiscColor(new Color(0xecd9d7));
			cs.addDiscColor(new Color(0xa7580c));
			cs.addDiscColor(new Color(0xd3958c));
			cs.addDiscColor(new Color(0xdddddc));
			cs.addDiscColor(new Color(0x006252));
			cs.addDiscColor(new Color(0xa9a8a7));
			cs.addDiscColor(new Color(0xd0cfda));
			cs.addDiscColor(new Color(0x803837));
			cs.addDiscColor(new Color(0x716f6e));
			cs.addDiscColor(new Color(0x89, 0x8f, 0xb3));
			cs.addDiscColor(new Color(0xfc, 0xc7, 0x8c));
			cs.addDiscColor(new Color(0x24, 0x21, 0x1d));
			cs.addDiscColor(new Color(0xf9, 0x9f, 0x3d));
			cs.addDiscColor(new Color(0xfc, 0x63, 0x28));

			// Map defaults
			cs.setFont(new Font("SansSerif", 0, 10));
			cs.setBackgroundColor(new Color(0xcbd4df));
			cs.setGridColor(Color.WHITE);
			cs.addPolyLineScheme();
			return true;
		} else return false;
	}
	
	private synchronized boolean populateFromSchemeFile(InputStream schemefile) {
	  	try {
	        // Sets a JVM-wide system property naming the Xerces factory, so
	        // SAXParserFactory.newInstance below returns that implementation; the setting also
	        // applies to every later newInstance call in the process.
	        System.setProperty(saxPropertyName, saxParserFactory);
	    	SaxColorSchemeHandler handler = new SaxColorSchemeHandler();
	        // -- Parse the file
	        SAXParserFactory factory = SAXParserFactory.newInstance();
	        // No external entities
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        // With both external entity features off, entity references in the file cannot pull in
	        // outside content.
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        SAXParser saxParser = factory.newSAXParser();
	        // The handler receives the parse events; any exception is printed and turns into a
	        // false result.
	        saxParser.parse(schemefile, handler);
			return true;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    } finally {
	    	// The stream is closed whether parsing succeeded or not; a failure while closing is
	    	// ignored.
	    	try { schemefile.close(); } catch (IOException e) { }
	    }

		return false;
	}
	
	/**
	 * Normalizes the id by replacing each character outside A-Z, a-z and 0-9 with an underscore
	 * and lowercasing, e.g. "Blue-Green 2" becomes "blue_green_2". A repeated key logs a warning
	 * and returns the existing scheme, so later settings go into it instead of creating a second
	 * entry.
	 */
	ColorScheme addScheme(String scid) { // Package local method
		// We don't like funny looking ids
		String key = scid.replaceAll("[^A-Za-z0-9]", "_").toLowerCase();
		
		ColorScheme cs;
		if (schemeList.containsKey(key)) {
			log.warn("Trying to register colorscheme with previously used id " + key);
			cs = getColorScheme(key);
		} else {
			cs = new ColorScheme(key);
			schemeList.put(cs.getId(), cs);
		}
		
		return cs;
	}

	/**
	 * Renders each scheme's icon, stores the PNG bytes through ServletUtils under
	 * "colorSchemeIcon" plus the id, and records a relative image URL whose ampersand is already
	 * written as &amp; for HTML output. If any icon fails, every scheme's icon URL is reset to
	 * null, including those already set.
	 */
	private synchronized void generateIcons() {
		try {
			Set<String> keys = getSchemeIds();
			for (String id : keys) {
				ColorScheme cs = schemeList.get(id);
				byte[] bytes = generateIcon(cs);
				String uniqueId = "colorSchemeIcon" + id;
				ServletUtils.getInstance().insertBytes(bytes, uniqueId, "png", 0);
				cs.setIconURL("?mode=image&amp;uniqueID=" + uniqueId);
			}
		} catch (Exception e) {
			log.warn("Unable to create colorscheme icons (" + e + ")");
			Set<String> keys = getSchemeIds();
			for (String id : keys) {
				ColorScheme cs = schemeList.get(id);
				cs.setIconURL(null);
			}
		}
	}
	
	/**
	 * Draws a 10x10 image split into colors.size() - 1 equal horizontal strips, each a gradient
	 * from one color to the next; getColors always returns at least two colors, so there is at
	 * least one strip. Example: three colors give two strips of width 5, covering x 0 to 5 and 5
	 * to 10.
	 */
	private byte[] generateIcon(ColorScheme cs) throws IOException {
		LinkedList<Color> colors = cs.getColors();
		int height = 10, parts = colors.size() - 1;
		float partsize = (float) height / parts;
		Color color1, color2;
		
		BufferedImage image = new BufferedImage(height, height, BufferedImage.TYPE_INT_RGB);
	
	    Graphics2D g2d = image.createGraphics();
	
	    for (int i = 0; i < parts; i++) {
	    	color1 = colors.get(i);
	    	color2 = colors.get(i + 1);
	    	
	    	g2d.setPaint(new GradientPaint(partsize * i, 0, color1, partsize * (i + 1), 0, color2, false));
	    	// The third argument is a width, so each rectangle reaches at least to the start of
	    	// the next strip; strips are drawn left to right, so each later gradient paints over
	    	// the overlap, and anything past the image edge is clipped.
	    	g2d.fill(new Rectangle2D.Float(partsize * i, 0, partsize * (i + 1), height));
	    }
	    
	    g2d.dispose();
	
	    ByteArrayOutputStream os = new ByteArrayOutputStream();
	    ImageIO.write(image, "png", os);
	    
	    byte[] bytes = os.toByteArray();
	    os.flush();
	    os.close();
	    
	    return bytes;
	}

}
