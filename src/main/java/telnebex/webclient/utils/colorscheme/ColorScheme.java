/*
 * Holds one visualization scheme: display names per language, a continuous and a discrete color
 * list, font, background and grid colors and widths, plus per-layer settings for poly-lines,
 * points and non-thematic polygons kept as lists of sub-schemes. Each per-layer getter and setter
 * takes a 1-based layer number and resolves it through a private lookup. That lookup creates a
 * default sub-scheme on first use and wraps numbers past the end of the list around by modulo. The
 * display name and icon URL are resolved against the current request's language and servlet prefix
 * each time they are read.
 */
package telnebex.webclient.utils.colorscheme;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.velocity.servlet.Request;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds all values that together make up a scheme for data visualization
 */

class ColorScheme {
	private String id;
	/**
	 * Display names keyed by language code in insertion order; the first inserted entry is the
	 * fallback in getName.
	 */
	private LinkedHashMap<String, String> names = null;
	
	/**
	 * Colors for continuous scales; getColors substitutes a black and white pair while fewer than
	 * two are set.
	 */
	private LinkedList<Color> colors;
	/**
	 * Colors for discrete categories; getDiscColors substitutes the black and white pair while
	 * none are set.
	 */
	private LinkedList<Color> discColors;
	
	private Font font;
	private Color bgcol, gridcol;
	
	/**
	 * Per-layer sub-schemes, indexed by layer number minus one modulo the list size; each list
	 * gets one default entry the first time a layer is looked up while it is empty.
	 */
	private LinkedList<PolyLineScheme> polyLineSchemes;
	private LinkedList<PointScheme> pointSchemes;
	private LinkedList<NonThematicPolygonScheme> nonThematicPolygonSchemes;
	private String iconURL;
	
	private Log log = LogFactory.getLog(getClass());
	
	/**
	 * Both stay 0 unless set.
	 */
	private float curveWidth, gridWidth;
	
	public ColorScheme(String id) {
		this.id = id;
		names = new LinkedHashMap<String, String>();
		colors = new LinkedList<Color>();
		discColors = new LinkedList<Color>();
		polyLineSchemes = new LinkedList<PolyLineScheme>();
		pointSchemes = new LinkedList<PointScheme>();
		nonThematicPolygonSchemes = new LinkedList<NonThematicPolygonScheme>();
		font = Font.decode(null);   // Default font
		bgcol = new Color(255, 255, 255);
		gridcol = new Color(206, 206, 225); // 0xCECEE1
	}
	
	/**
	 * Picks the name for the current language, otherwise the name added first, otherwise an empty
	 * string. Example: with names for en and de and language fr, the en name is returned.
	 */
	public String getName() {
		String name, lang = getLanguage();
		if (names.containsKey(lang)) name = names.get(lang);
		else {
			Set<String> namelangs = names.keySet();
			for (String language : namelangs) {
				lang = language;
				break; // Only take first value
			}
			name = names.get(lang);
		}
		
		if (null == name) name = ""; // Avoid null pointers in velocity parsing

		return name;
	}
	
	public String getId() {
		return id;
	}
	
	public LinkedList<Color> getColors() {
		// A single color cannot form a gradient, so fewer than two colors yields the fallback
		// pair.
		if (colors.size() < 2) return getFallBackCols();
		return colors;
	}
	
	public void addColor(Color col) {
		colors.add(col);
	}
	

	public LinkedList<Color> getDiscColors() {
		if (discColors.size() < 1) return getFallBackCols();
		return discColors;
	}
	
	public void addDiscColor(Color col) {
		discColors.add(col);
	}

	public void setPointSymbol(int pointLayerNumber, String symbol) {
		// Matches the enum constant case-insensitively, e.g. "star" becomes STAR; an unknown name
		// keeps CIRCLE and only logs a warning. A null symbol is not caught here and throws.
		PointScheme.pointSymbols sym = PointScheme.pointSymbols.CIRCLE;
		
		try {
			sym = PointScheme.pointSymbols.valueOf(symbol.toUpperCase());
		} catch (IllegalArgumentException e) {
			log.warn("Unknown point sybmol: " + symbol);
		}
		
		getPointSchemeNumber(pointLayerNumber).setPointSymbol(sym);
	}
	
	public void setPointColor(int pointLayerNumber, Color col) {
		getPointSchemeNumber(pointLayerNumber).setPointColor(col);
	}
	
	public void setPointSize(int pointLayerNumber, int size) {
		getPointSchemeNumber(pointLayerNumber).setPointSize(size);
	}
	

	public String getIconURL() {
		// The stored value is relative (ColorSchemeUtil sets it as a query string), so the current
		// request's servlet prefix is prepended on every read.
		String prefix = ServletUtils.getServletUrlPrefix(Request.get(), null);
		return prefix + iconURL;
	}
	
	public void setIconURL(String url) {
		iconURL = url;
	}
	
	public void setFont(Font font) {
		this.font = font;
	}

	public Font getFont() {
		return font;
	}
	
	public void setBackgroundColor(Color col) {
		bgcol = col;
	}
	
	public Color getBackgroundColor() {
		return bgcol;
	}
	
	public void setGridColor(Color col) {
		gridcol = col;
	}
	
	public Color getGridColor() {
		return gridcol;
	}
	
	/**
	 * Returns the new list size, which is the 1-based layer number of the added sub-scheme.
	 */
	public int addPolyLineScheme() {
		polyLineSchemes.add(new PolyLineScheme());
		return polyLineSchemes.size();
	}
	
	public Color getPolyLineBorderColor(int polyLineLayerNumber) {
		return getPolyLineSchemeNumber(polyLineLayerNumber).getPolyLineBorderColor();
	}
	
	public void setPolyLineBorderColor(int polyLineLayerNumber, Color col) {
		getPolyLineSchemeNumber(polyLineLayerNumber).setPolyLineBorderColor(col);
	}
	
	public Color getPolyLineColor(int polyLineLayerNumber) {
		return getPolyLineSchemeNumber(polyLineLayerNumber).getPolyLineColor();
	}
	
	public void setPolyLineColor(int polyLineLayerNumber, Color col) {
		getPolyLineSchemeNumber(polyLineLayerNumber).setPolyLineColor(col);
	}
	
	private PolyLineScheme getPolyLineSchemeNumber(int polyLineLayerNumber) {
		if (polyLineSchemes.size() < 1) addPolyLineScheme(); // Add default scheme if none exist
		// Layer numbers are 1-based: with three sub-schemes, layer 1 maps to index 0 and layer 5
		// to (5 - 1) % 3 = 1. Layer 0 gives -1 % 3 = -1, an index LinkedList.get rejects with an
		// exception.
		int wantedNumber = (polyLineLayerNumber - 1) % polyLineSchemes.size();
		return polyLineSchemes.get(wantedNumber);
	}
	
	public int addPointScheme() {
		pointSchemes.add(new PointScheme());
		return pointSchemes.size();
	}
	
	private PointScheme getPointSchemeNumber(int pointLayerNumber) {
		if (pointSchemes.size() < 1) addPointScheme(); // Add default scheme if none exist
		// Same 1-based, wrap-around mapping as for poly-lines, including the lazy default entry.
		int wantedNumber = (pointLayerNumber - 1) % pointSchemes.size();
		return pointSchemes.get(wantedNumber);
	}
	
	public String getPointMapSymbol(int pointLayerNumber) {
		PointScheme.pointSymbols sym = getPointSchemeNumber(pointLayerNumber).getPointSymbol();
		// Lowercase constant name, e.g. STAR gives "star".
		return sym.toString().toLowerCase();
	}
	
	public int getPointSize(int pointLayerNumber) {
		return getPointSchemeNumber(pointLayerNumber).getPointSize();
	}
	
	public Color getPointColor(int pointLayerNumber) {
		return getPointSchemeNumber(pointLayerNumber).getPointColor();
	}
	
	public int addNonThematicPolygonScheme() {
		nonThematicPolygonSchemes.add(new NonThematicPolygonScheme());
		return nonThematicPolygonSchemes.size();
	}
	
	private NonThematicPolygonScheme getNonThematicPolygonSchemeNumber(int nonThematicPolygonLayerNumber) {
		if (nonThematicPolygonSchemes.size() < 1) addNonThematicPolygonScheme(); // Add default scheme if none exist
		int wantedNumber = (nonThematicPolygonLayerNumber - 1) % nonThematicPolygonSchemes.size();
		return nonThematicPolygonSchemes.get(wantedNumber);
	}
	
	public Color getNonThematicPolygonFillColor(int nonThematicPolygonLayerNumber) {
		return getNonThematicPolygonSchemeNumber(nonThematicPolygonLayerNumber).getFillColor();
	}
	
	public Color getNonThematicPolygonBorderColor(int nonThematicPolygonLayerNumber) {
		return getNonThematicPolygonSchemeNumber(nonThematicPolygonLayerNumber).getBorderColor();
	}
	
	public int getNonThematicPolygonBorderThickness(int nonThematicPolygonLayerNumber) {
		return getNonThematicPolygonSchemeNumber(nonThematicPolygonLayerNumber).getBorderThickness();
	}
	
	public double getNonThematicPolygonAlpha(int nonThematicPolygonLayerNumber) {
		return getNonThematicPolygonSchemeNumber(nonThematicPolygonLayerNumber).getAlpha();
	}
	
	public void setNonThematicPolygonFillColor(int nonThematicPolygonLayerNumber, Color fillColor) {
		getNonThematicPolygonSchemeNumber(nonThematicPolygonLayerNumber).setFillColor(fillColor);
	}
	
	public void setNonThematicPolygonBorderColor(int nonThematicPolygonLayerNumber, Color borderColor) {
		getNonThematicPolygonSchemeNumber(nonThematicPolygonLayerNumber).setBorderColor(borderColor);
	}
	
	public void setNonThematicPolygonBorderThickness(int nonThematicPolygonLayerNumber, int borderThickness) {
		getNonThematicPolygonSchemeNumber(nonThematicPolygonLayerNumber).setBorderThickness(borderThickness);
	}
	
	public void setNonThematicPolygonAlpha(int nonThematicPolygonLayerNumber, double alpha) {
		getNonThematicPolygonSchemeNumber(nonThematicPolygonLayerNumber).setAlpha(alpha);
	}
	
	public float getCurveWidth() {
		return curveWidth;
	}

	public void setCurveWidth(float curveWidth) {
		this.curveWidth = curveWidth;
	}

	public float getGridWidth() {
		return gridWidth;
	}

	public float getPolyLineBorderWidth(int polyLineLayerNumber) {
		float borderWidth = getPolyLineSchemeNumber(polyLineLayerNumber).getPolyLineBorderWidth();
		if (borderWidth > getPolyLineWidth(polyLineLayerNumber)) return borderWidth; // Use border width if wider than base line
		return getPolyLineWidth(polyLineLayerNumber) + 2; // or 2 wider than base line
	}
	
	public float getPolyLineWidth(int polyLineLayerNumber) {
		return getPolyLineSchemeNumber(polyLineLayerNumber).getPolyLineWidth();
	}
	
	public void setPolyLineWidth(int polyLineLayerNumber, float width) {
		getPolyLineSchemeNumber(polyLineLayerNumber).setPolyLineWidth(width);
	}
	
	public void setPolyLineBorderWidth(int polyLineLayerNumber, float width) {
		getPolyLineSchemeNumber(polyLineLayerNumber).setPolyLineBorderWidth(width);
	}

	public void setGridWidth(float gridWidth) {
		this.gridWidth = gridWidth;
	}

	/**
	 * Builds a fresh two-element list on each call, black then white, so changes to the returned
	 * list never reach the scheme's own lists.
	 */
	private LinkedList<Color> getFallBackCols() { // In case no colors are defined for scheme
		// Will get a simple black and white chart in this case.
		LinkedList<Color> tmpcols = new LinkedList<Color>();
		tmpcols.add(Color.BLACK);
		tmpcols.add(Color.WHITE);
		return tmpcols;
	}
	
	void addName(String lang, String name) {
		// A name without a language is stored under "default" only when it is the first name;
		// later null-language names are dropped. For any language the first name added wins and
		// later ones are ignored.
		if (null == lang && numNames() == 0) lang = "default";
		if (lang != null) {
			if (!names.containsKey(lang)) names.put(lang, name);
		}
	}
	
	private int numNames() {
		return names.size();
	}
	
	private String getLanguage() {
		// Uses the request locale's language when accept-language handling is on and that language
		// is non-empty; otherwise the configured fallback language.
		WebProperties webProperties = WebProperties.getInstance(false);
	      if (webProperties.useAcceptLanguage()) {
	    	  Locale locale = WebviewTranslation.getTranslation().getLocale();
	  	 	return (locale.getLanguage().length() > 0) ? locale.getLanguage() : webProperties.getDefaultFallBackLanguage();	    	  
	      } else return webProperties.getDefaultFallBackLanguage();
	}
	
}
