package telnebex.webclient.velocity.map.wms.sld;

import java.awt.Color;
import java.util.Collection;
import java.util.Dictionary;
import java.util.List;

import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.colorscheme.ColorSchemeUtil;
import telnebex.webclient.velocity.map.wms.groups.Feature;
import telnebex.webclient.velocity.map.wms.groups.LegendGroup;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.ecs.xml.XML;

/**
 * Builds SLD documents for maps
 */
public class SLDBuilder {

    private final static String LIT_NAME = "name";
    private final static String LIT_FONT_FAMILY = "font-family";
    private final static String LIT_FONT_STYLE = "font-style";
    private final static String LIT_FONT_WEIGHT = "font-weight";
    private final static String LIT_FONT_SIZE = "font-size";
    private final static String LIT_STROKE = "stroke";
    private final static String LIT_STROKE_WIDTH = "stroke-width";
    private final static String LIT_FILL = "fill";
    private final static String LIT_HASH_SIGN = "#";
    private final static String LIT_XML_NS = "xmlns:gml";
    private final static String LIT_XML_REF = "http://www.opengis.net/gml";
    private final static String LIT_NAMED_LAYER = "NamedLayer";
    private final static String LIT_CSSPARAMETER = "CssParameter";
    private final static String LIT_STROKE_UC = "Stroke";
    private final static String LIT_RULE_UC = "Rule";
    private final static String LIT_TITLE_UC = "Title";
    private final static String LIT_FILTER_UC = "Filter";
    private final static String LIT_FILL_UC = "Fill";
    private final static String LIT_FILL_OPACITY = "fill-opacity";
    private final static String LIT_FONT_UC = "Font";
    private final static String LIT_PROP_EQUAL = "PropertyIsEqualTo";
    private final static String LIT_PROP_NAME = "PropertyName";
    private final static String LIT_LIT_UC = "Literal";
    private final static String LIT_POLYGON_SYMBOLIZER = "PolygonSymbolizer";
    private final static String LIT_TEXT_SYMBOLIZER = "TextSymbolizer";
    private final static String LIT_LINE_SYMBOLIZER = "LineSymbolizer";
    private final static String LIT_HALO = "Halo";
    private final static String LIT_RADIUS = "Radius";
    private final static String LIT_LABEL_PLACEMENT = "LabelPlacement";
    private final static String LIT_POINT_PLACEMENT = "PointPlacement";
    private final static String LIT_ANCHOR_POINT = "AnchorPoint";
    private final static String LIT_ANCHOR_POINTX = "AnchorPointX";
    private final static String LIT_ANCHOR_POINTY = "AnchorPointY";
    private final static String LIT_LABEL_UC = "Label";
    private final static String LIT_POINT_SYMBOLIZER = "PointSymbolizer";
    private final static String LIT_WELL_KNOWN_NAME = "WellKnownName";
    private final static String LIT_MARK = "Mark";
    private final static String LIT_GRAPHIC = "Graphic";
    private final static String LIT_SIZE = "Size";
    private final static String LIT_RASTER_SYMBOLIZER = "RasterSymbolizer";
    private final static String LIT_OPACITY = "Opacity";
    private final static String VENDOR_OPTION = "VendorOption";
    private final static String VENDOR_NAME = "name";
    private final static String SPACE_AROUND = "spaceAround";
    private final static String LABEL_ANCHOR_XY = "0.5";

    private static WebProperties props = WebProperties.getInstance(false);

    /**
     * All styling defaults are read once when the class loads. Property changes made later are not
     * picked up by this class.
     */
    public final static String DEFAULT_POLYGON_COLOR = props.getDefaultPolygonFillColor();
    private final static String DEFAULT_STROKE_COLOR = props.getPolygonStrokeColor();
    private final static String DEFAULT_STROKE_WIDTH = props.getPolygonStrokeWidth();
    private final static String DEFAULT_RASTER_OPACITY = props.getRasterOpacity();

    private final static String FONT_FILL_COLOR = props.getLabelsColor();
    private final static String HALO_FILL_COLOR = props.getHaloColor();
    private final static String HALO_RADIUS = props.getHaloRadius();

    private final static String FONT_FAMILY = props.getLabelsFontFamily();
    /**
     * Evaluated once at class load. A null labels font family fails class initialization here.
     */
    private final static String FONT_FAMILIES[] = FONT_FAMILY.split(",");
    private final static String FONT_STYLE = props.getLabelsFontStyle();
    private final static String FONT_SIZE = props.getLabelsFontSize();
    private final static String FONT_WEIGHT = props.getLabelsFontWeight();

    /**
     * Constructor
     */
    public SLDBuilder() {
    }

    /**
     * Generates a SLD document that contains thematic mapping information for the map layers.
     * Each element of the layerInfoForAllLayersList List is a Dictionary with the following key-value pairs:
     * <ul>
     * <li>"id": the ID of the layer in the digital document
     * <li>"type": the type of layer (polygon, line, point or raster)
     * <li>"thematicLayer": "true" if the layer is the thematic layer
     * <li>"typeCount": the number of the layer among the layers of its type
     * <li>"visible": "true" if the layer is displayed
     * </ul>
     *
     * @param legendGroups The legend groups of the thematic map
     * @param layerInfoForAllLayersList The list of Dictionaries with information on the
     * layers in the thematic map
     * @param idColumn The name of the column in the digital document that contains the map thematic variable
     * @param displayLabels indicates whether feature labels need to be displayed
     * @param displayValues indicates whether feature values need to be displayed
     * @return an XML element with the SLD document
     */
    public XML getSLDForMap(Collection<LegendGroup> legendGroups, List<Dictionary<String, String>> layerInfoForAllLayersList, String idColumn, boolean displayLabels, boolean displayValues) {
        XML sld = new XML("StyledLayerDescriptor");
        sld.addAttribute("version", "1.0.0");

        XML namedLayer, name, userStyle, title, featureStyleType;

        for (Dictionary<String, String> layerInfo : layerInfoForAllLayersList) {
            namedLayer = new XML(LIT_NAMED_LAYER);
            name = new XML("Name");
            name.addElement(layerInfo.get("id"));
            userStyle = new XML("UserStyle");
            title = new XML(LIT_TITLE_UC);
            title.addElement("A title");
            userStyle.addElement(title);

            // Generate Feature Styles for the thematic layer
            featureStyleType = new XML("FeatureTypeStyle");

            // "type" must be present, because equals is called on it. "typeCount" must be a
            // decimal integer for non-thematic polygon, line and point layers, or parseInt throws
            // NumberFormatException. Raster layers and thematic polygons never read it.
            String layerType = layerInfo.get("type");

            if (layerType.equals("polygon")) {
                // The default rule is added before any per-feature rules, so the thematic rules
                // below are appended after it in the same FeatureTypeStyle.
                if ("true".equals(layerInfo.get("thematicLayer"))) {
                    featureStyleType.addElement(createDefaultPolygonRule());
                } else {
                    featureStyleType.addElement(createNonThematicPolygonRule(Integer.parseInt(layerInfo.get("typeCount"))));
                }
            } else if (layerType.equals("line")) {
                featureStyleType.addElement(createDefaultLineRule(Integer.parseInt(layerInfo.get("typeCount"))));
            } else if (layerType.equals("point")) {
                featureStyleType.addElement(createDefaultPointRule(Integer.parseInt(layerInfo.get("typeCount"))));
            } else if (layerType.equals("raster")) {
                featureStyleType.addElement(createDefaultRasterRule());
            } else {
                // Any other type falls back to the default polygon rule, the same as a thematic
                // polygon.
                featureStyleType.addElement(createDefaultPolygonRule());
            }

            if ("true".equals(layerInfo.get("thematicLayer"))) {
                // thematic layers need rules...

                XML groupSymbolizer;
                // The same color scheme instance serves every legend group of the layer.
                ColorSchemeUtil colorScheme = ColorSchemeUtil.getInstance();
                // Starts at 1 so the first legend group keeps the unscaled point size; a start of
                // 0 would give it size 0.
                int count = 1;

                // Generate FeatureTypeStyles for all features in all
                // legend groups
                for (LegendGroup aLegendGroup : legendGroups) {
                    Collection<Feature> features = aLegendGroup.getFeatures();
                    groupSymbolizer = null;

                    // The group color is converted for every group, but only polygon and fallback
                    // layers use it.
                    String polyColor = toHex(aLegendGroup.getColor());
                    if (layerType.equals("polygon")) {
                        groupSymbolizer = getPolygonSymbolizer(polyColor);
                    } else if (layerType.equals("point")) {
                        // The point size is multiplied by the legend group's position, so each
                        // later group draws a larger symbol. With a base size of 4, three groups
                        // get sizes 4, 8 and 12. Symbol and color stay the same for every group of
                        // the layer.
                        groupSymbolizer = getPointSymbolizer(colorScheme.getSelectedPointSymbol(Integer.parseInt(layerInfo.get("typeCount"))), colorScheme.getSelectedPointSize(Integer.parseInt(layerInfo.get("typeCount"))) * count, colorScheme.getSelectedPointColor(Integer.parseInt(layerInfo.get("typeCount"))));
                    } else if (layerType.equals("raster")) {
                        groupSymbolizer = getRasterSymbolizer(new Double(0.5));
                    } else if (layerType.equals("line")) {
                        // Thematic line layers take the grid color and width for every group, so
                        // legend colors do not change their appearance.
                        groupSymbolizer = getLineSymbolizer(ColorSchemeUtil.getInstance().getSelectedGridColor(), ColorSchemeUtil.getInstance().getSelectedGridWidth());
                    } else {
                        groupSymbolizer = getPolygonSymbolizer(polyColor);
                    }

                    // The same symbolizer element is added to the rule of every feature in the
                    // group.
                    for (Feature aFeature : features) {
                        featureStyleType.addElement(createRule(groupSymbolizer, aFeature, idColumn, displayLabels, displayValues));
                    }
                    count++;
                } // end of for: each legend group
            } // fi: is thematic layer?

            // Layers that are not visible still have their styles built, but nothing of them
            // reaches the document. An empty layer list gives a StyledLayerDescriptor with no
            // NamedLayer.
            if ("true".equals(layerInfo.get("visible"))) {
                userStyle.addElement(featureStyleType);
                namedLayer.addElement(name);
                namedLayer.addElement(userStyle);
                sld.addElement(namedLayer);
            }

        } // End of for: each layer

        return sld;
    }

    /**
     * Creates a Rule tag for the associated feature
     *
     * @param groupSymbolizer The group symbolizer
     * @param aFeature a feature
     * @param idColumn The name of the identifier column for the thematic variable
     * in the spatial data construct
     * @return an XML element with the rule
     */
    private XML createRule(XML groupSymbolizer, Feature aFeature, String idColumn, boolean displayLabels, boolean displayValues) {
        XML rule, ruleTitle, filter, textSymbolizer;
        rule = new XML("Rule");
        ruleTitle = new XML("Title");
        ruleTitle.addElement(aFeature.getCode());
        rule.addElement(ruleTitle);

        // Matches features whose idColumn attribute equals the feature code, so each code gets its
        // own rule.
        filter = getFilter(idColumn, aFeature);
        rule.addElement(filter);
        rule.addElement(groupSymbolizer);

        // A TextSymbolizer is added only when labels or values are requested; otherwise the rule
        // has just a title, a filter and a symbolizer.
        if (displayLabels || displayValues) {
            textSymbolizer = getTextSymbolizer(aFeature, displayLabels, displayValues);
            rule.addElement(textSymbolizer);
        }
        return rule;
    }

    private XML createPolygonRuleForColor(String color) {
        XML rule, ruleTitle;
        rule = new XML("Rule");
        ruleTitle = new XML("Title");
        ruleTitle.addElement("Default Rule");
        rule.addElement(ruleTitle);

        rule.addElement(getPolygonSymbolizer(color));

        return rule;
    }

    /**
     * Creates the rule for polygons.
     *
     * @return an XML element with the rule
     */
    private XML createDefaultPolygonRule() {
        // Passes null so the fill falls back to DEFAULT_POLYGON_COLOR.
        return createPolygonRuleForColor(null);
    }

    /**
     * Creates the rule for polygons when there is no thematic map
     *
     * @return an XML element with the rule
     */
    private XML createNonThematicPolygonRule(int nonThematicPolygonNumber) {
        ColorSchemeUtil colorScheme = ColorSchemeUtil.getInstance();

        XML rule = new XML("Rule");
        XML ruleTitle = new XML("Title");
        ruleTitle.addElement("Default Rule");
        rule.addElement(ruleTitle);

        // Add a polygon symbolizer
        XML polygonSymbolizer = new XML(LIT_POLYGON_SYMBOLIZER);

        XML fill = new XML(LIT_FILL_UC);
        XML fillParameter = new XML(LIT_CSSPARAMETER);
        XML opacityParameter = new XML(LIT_CSSPARAMETER);

        fillParameter.addAttribute(LIT_NAME, "fill");
        // getRGB() packs alpha into the top byte, so an opaque color gives eight hex digits and
        // substring(2) drops the alpha pair. For example, opaque red is 0xFFFF0000, which becomes
        // "ffff0000" and then "#ff0000". This only holds when alpha is at least 0x10, so that the
        // string has eight digits.
        fillParameter.addElement(LIT_HASH_SIGN + Integer.toHexString(colorScheme.getSelectedNonThematicPolygonFillColor(nonThematicPolygonNumber).getRGB()).substring(2));

        opacityParameter.addAttribute(LIT_NAME, "fill-opacity");
        // The alpha is written through string concatenation, so a float such as 0.5 appears as
        // "0.5".
        opacityParameter.addElement(colorScheme.getSelectedNonThematicPolygonAlpha(nonThematicPolygonNumber) + "");

        fill.addElement(fillParameter);
        fill.addElement(opacityParameter);
        polygonSymbolizer.addElement(fill);

        XML stroke = new XML(LIT_STROKE_UC);
        XML strokeCssParameter = new XML(LIT_CSSPARAMETER);
        strokeCssParameter.addAttribute(LIT_NAME, "stroke");
        strokeCssParameter.addElement(LIT_HASH_SIGN + Integer.toHexString(colorScheme.getSelectedNonThematicPolygonBorderColor(nonThematicPolygonNumber).getRGB()).substring(2));
        stroke.addElement(strokeCssParameter);
        XML widthCssParameter = new XML(LIT_CSSPARAMETER);
        widthCssParameter.addAttribute(LIT_NAME, "stroke-width");
        widthCssParameter.addElement(colorScheme.getSelectedNonThematicPolygonBorderThickness(nonThematicPolygonNumber) + "");
        stroke.addElement(widthCssParameter);
        polygonSymbolizer.addElement(stroke);

        rule.addElement(polygonSymbolizer);

        return rule;
    }

    /**
     * Creates a Rule tag for points (sites or cities). Every layer of point has
     * its own color and symbol.
     *
     * @see ColorSchemeUtil
     * @return an XML element with the rule
     */
    private XML createDefaultPointRule(int pointLayerNumber) {
        ColorSchemeUtil colorScheme = ColorSchemeUtil.getInstance();

        XML rule = new XML("Rule");
        XML ruleTitle = new XML("Title");
        ruleTitle.addElement("Default Rule");
        rule.addElement(ruleTitle);

        // Add a point symbolizer
        rule.addElement(getPointSymbolizer(colorScheme.getSelectedPointSymbol(pointLayerNumber), colorScheme.getSelectedPointSize(pointLayerNumber), colorScheme.getSelectedPointColor(pointLayerNumber)));

        return rule;
    }

    /**
     * Creates a Rule tag for poly-lines (borders, boundaries, rivers or roads).
     * Every layer of poly-lines has its own color and width.
     *
     * @see ColorSchemeUtil
     * @return an XML element with the rule
     */
    private XML createDefaultLineRule(int polyLineLayerNumber) {
        ColorSchemeUtil colorScheme = ColorSchemeUtil.getInstance();

        XML rule = new XML("Rule");
        XML ruleTitle = new XML("Title");
        ruleTitle.addElement("Default Rule");
        rule.addElement(ruleTitle);
        // Add 2 grid lines symbolizer(line and border of the line)
        rule.addElement(getLineSymbolizer(colorScheme.getSelectedPolyLineBorderColor(polyLineLayerNumber), colorScheme.getPolyLineBorderWidth(polyLineLayerNumber)));
        rule.addElement(getLineSymbolizer(colorScheme.getSelectedPolyLineColor(polyLineLayerNumber), colorScheme.getPolyLineWidth(polyLineLayerNumber)));

        return rule;
    }

    /**
     * Creates a Rule tag for the raster.
     *
     * @return an XML element with the rule
     */
    private XML createDefaultRasterRule() {
        XML rule = new XML("Rule");
        XML ruleTitle = new XML("Title");
        ruleTitle.addElement("Default Rule");
        rule.addElement(ruleTitle);
        // The configured raster opacity must parse as a double, or NumberFormatException is
        // thrown.
        rule.addElement(getRasterSymbolizer(new Double(Double.parseDouble(DEFAULT_RASTER_OPACITY))));

        return rule;
    }

    /**
     * Creates a Filter tag that matches the id attribute of the layer feature
     * with the code of the given feature.
     *
     * @param idColumn The name of the identifier column for the thematic
     * variable in the spatial data construct
     * @param aFeature a feature
     * @return an XML element with the filter
     */
    private XML getFilter(String idColumn, Feature aFeature) {
        XML filter = new XML(LIT_FILTER_UC);
        // Declares the gml namespace on each Filter element.
        filter.addAttribute(LIT_XML_NS, LIT_XML_REF);

        XML comparator = new XML(LIT_PROP_EQUAL), propertyName, literal;

        propertyName = new XML(LIT_PROP_NAME);
        propertyName.addElement(idColumn);
        literal = new XML(LIT_LIT_UC);
        literal.addElement(aFeature.getCode());

        comparator.addElement(propertyName);
        comparator.addElement(literal);
        filter.addElement(comparator);
        return filter;
    }

    /**
     * Creates a PolygonSymbolizer tag
     *
     * @return an XML element with the symbolizer
     */
    private XML getPolygonSymbolizer(String color) {
        XML polygonSymbolizer = new XML(LIT_POLYGON_SYMBOLIZER);
        XML fill = new XML(LIT_FILL_UC);
        XML cssParameter = new XML(LIT_CSSPARAMETER);

        cssParameter.addAttribute(LIT_NAME, "fill");
        // A null color selects the configured default polygon fill; any other value is written as
        // given.
        if (color != null) {
            cssParameter.addElement(color);
        } else {
            cssParameter.addElement(DEFAULT_POLYGON_COLOR);
        }

        fill.addElement(cssParameter);

        polygonSymbolizer.addElement(fill);

        XML stroke = new XML(LIT_STROKE_UC);
        XML strokeCssParameter = new XML(LIT_CSSPARAMETER);
        strokeCssParameter.addAttribute(LIT_NAME, "stroke");
        strokeCssParameter.addElement(DEFAULT_STROKE_COLOR);
        stroke.addElement(strokeCssParameter);
        XML widthCssParameter = new XML(LIT_CSSPARAMETER);
        widthCssParameter.addAttribute(LIT_NAME, "stroke-width");
        widthCssParameter.addElement(DEFAULT_STROKE_WIDTH);
        stroke.addElement(widthCssParameter);
        polygonSymbolizer.addElement(stroke);

        return polygonSymbolizer;
    }

    /**
     * Creates a RasterSymbolizer tag
     *
     * @return an XML element with the symbolizer
     */
    private XML getRasterSymbolizer(Double opacityVal) {
        XML rasterSymbolizer = new XML(LIT_RASTER_SYMBOLIZER);
        XML opacityTag = new XML(LIT_OPACITY);
        opacityTag.addElement(opacityVal.toString());

        rasterSymbolizer.addElement(opacityTag);

        return rasterSymbolizer;
    }

    /**
     * Creates a PointSymbolizer tag
     *
     * @return an XML element with the symbolizer
     */
    private XML getPointSymbolizer(String symbol, int symbolsize, Color symbolColor) {
        XML pointSymbolizer = new XML(LIT_POINT_SYMBOLIZER);
        XML graphic = new XML(LIT_GRAPHIC);
        XML mark = new XML(LIT_MARK);
        pointSymbolizer.addElement(graphic);
        graphic.addElement(mark);
        XML wellKnownName = new XML(LIT_WELL_KNOWN_NAME);
        wellKnownName.addElement(symbol);
        mark.addElement(wellKnownName);

        // Fill
        XML fill = new XML(LIT_FILL_UC);
        XML cssParameter = new XML(LIT_CSSPARAMETER);
        cssParameter.addAttribute(LIT_NAME, "fill");
        cssParameter.addElement(LIT_HASH_SIGN + Integer.toHexString(symbolColor.getRGB()).substring(2));

        fill.addElement(cssParameter);
        mark.addElement(fill);

        // Stroke
        XML stroke = new XML(LIT_STROKE_UC);
        XML strokeCssParameter = new XML(LIT_CSSPARAMETER);
        strokeCssParameter.addAttribute(LIT_NAME, "stroke");
        strokeCssParameter.addElement(DEFAULT_STROKE_COLOR);
        stroke.addElement(strokeCssParameter);
        XML widthCssParameter = new XML(LIT_CSSPARAMETER);
        widthCssParameter.addAttribute(LIT_NAME, "stroke-width");
        widthCssParameter.addElement(DEFAULT_STROKE_WIDTH);
        stroke.addElement(widthCssParameter);
        mark.addElement(stroke);

        XML size = new XML(LIT_SIZE);
        XML litteral = new XML(LIT_LIT_UC);
        litteral.addElement(new Integer(symbolsize).toString());
        size.addElement(litteral);
        graphic.addElement(size);

        return pointSymbolizer;
    }

    /**
     * Creates a LineSymbolizer tag
     *
     * @return an XML element with the symbolizer
     */
    private XML getLineSymbolizer(Color color, float width) {
        XML lineSymbolizer = new XML(LIT_LINE_SYMBOLIZER);
        XML stroke = new XML(LIT_STROKE_UC);
        lineSymbolizer.addElement(stroke);
        XML colorParameter = new XML(LIT_CSSPARAMETER);
        colorParameter.addAttribute(LIT_NAME, "stroke");
        colorParameter.addElement(toHex(color));
        XML lineParameter = new XML(LIT_CSSPARAMETER);
        lineParameter.addAttribute(LIT_NAME, "stroke-width");
        lineParameter.addElement(Float.toString(width));

        stroke.addElement(colorParameter);
        stroke.addElement(lineParameter);

        return lineSymbolizer;
    }

    /**
     * Creates a TextSymbolizer tag
     *
     * @param aFeature The feature whose label and value need to be displayed
     * @param displayLabels indicates whether feature labels need to be displayed
     * @param displayValues indicates whether feature values need to be displayed
     * @return an XML element with the symbolizer
     */
    private XML getTextSymbolizer(Feature aFeature, boolean displayLabels, boolean displayValues) {
        XML textSymbolizer = new XML(LIT_TEXT_SYMBOLIZER);
        XML label = new XML(LIT_LABEL_UC);

        if (displayLabels) {
            String unescapedLabel = aFeature.getLabel();
            // The feature label is XML-escaped before it is added, so characters such as & and <
            // in a label become entities.
            String escapedLabel = StringEscapeUtils.escapeXml(unescapedLabel);
            label.addElement(escapedLabel);
        }
        if (displayValues) {
            // Appended after the label, if any, in parentheses. For example, a label "Oslo" and
            // value "12.5" give "Oslo (12.5)", and with values only the text is " (12.5)".
            label.addElement(getValueAsString(aFeature));
        }
        textSymbolizer.addElement(label);

        XML labelPlacement = new XML(LIT_LABEL_PLACEMENT);
        XML pointPlacement = new XML(LIT_POINT_PLACEMENT);
        XML anchorPoint = new XML(LIT_ANCHOR_POINT);
        XML anchorPointX = new XML(LIT_ANCHOR_POINTX);
        XML anchorPointY = new XML(LIT_ANCHOR_POINTY);

        // An anchor of 0.5 on both axes centers the label on its placement point.
        anchorPointX.addElement(LABEL_ANCHOR_XY);
        anchorPointY.addElement(LABEL_ANCHOR_XY);
        anchorPoint.addElement(anchorPointX);
        anchorPoint.addElement(anchorPointY);

        pointPlacement.addElement(anchorPoint);
        labelPlacement.addElement(pointPlacement);
        textSymbolizer.addElement(labelPlacement);



        XML font = new XML(LIT_FONT_UC);


        // Emits one font-family parameter per comma-separated entry, in configured order. split
        // does not trim, so "Arial, Sans" yields "Arial" and " Sans" with its leading space.
        for (int i = 0; i < FONT_FAMILIES.length; i++) {
            font.addElement(getFontFamily(i));
        }

        font.addElement(getFontStyle());
        font.addElement(getFontSize());
        font.addElement(getFontWeight());

        textSymbolizer.addElement(font);

        XML fontFill = new XML(LIT_FILL_UC);
        XML fontFillCssParameter = new XML(LIT_CSSPARAMETER);
        fontFillCssParameter.addAttribute(LIT_NAME, "fill");
        fontFillCssParameter.addElement(FONT_FILL_COLOR);
        fontFill.addElement(fontFillCssParameter);
        textSymbolizer.addElement(fontFill);

        textSymbolizer.addElement(getHalo());

        // Vendor-specific options for the rendering server: spaceAround 0 and group "no".
        XML vendorOption = new XML(VENDOR_OPTION);
        vendorOption.addAttribute(VENDOR_NAME, SPACE_AROUND);
        vendorOption.setTagText("0");
        textSymbolizer.addElement(vendorOption);

        vendorOption = new XML(VENDOR_OPTION);
        vendorOption.addAttribute(VENDOR_NAME, "group");
        vendorOption.setTagText("no");
        textSymbolizer.addElement(vendorOption);

        return textSymbolizer;
    }

    /**
     * Gets the feature value as a string
     */
    private String getValueAsString(Feature aFeature) {
        StringBuilder sb = new StringBuilder();
        sb.append(" (");
        sb.append(aFeature.getFormattedValue());
        sb.append(")");
        return sb.toString();
    }

    /**
     * Creates a Halo tag
     *
     * @return an XML element with the halo
     */
    private XML getHalo() {
        XML halo = new XML(LIT_HALO);

        XML fill = new XML(LIT_FILL_UC);
        XML fillCssParameter = new XML(LIT_CSSPARAMETER);
        fillCssParameter.addAttribute(LIT_NAME, "fill");
        fillCssParameter.addElement(HALO_FILL_COLOR);
        fill.addElement(fillCssParameter);
        halo.addElement(fill);

        XML radius = new XML(LIT_RADIUS);
        XML litteral = new XML(LIT_LIT_UC);
        litteral.addElement(HALO_RADIUS);
        radius.addElement(litteral);
        halo.addElement(radius);

        return halo;
    }

    /**
     * Creates a Font family tag
     *
     * @return an XML element with the font family
     */
    private XML getFontFamily(int fontFamilyOrder) {
        XML fontFamily = new XML(LIT_CSSPARAMETER);
        fontFamily.addAttribute(LIT_NAME, LIT_FONT_FAMILY);
        fontFamily.addElement(FONT_FAMILIES[fontFamilyOrder]);

        return fontFamily;
    }

    /**
     * Creates a Font style tag
     *
     * @return an XML element with the font style
     */
    private XML getFontStyle() {
        XML fontStyle = new XML(LIT_CSSPARAMETER);
        fontStyle.addAttribute(LIT_NAME, LIT_FONT_STYLE);
        fontStyle.addElement(FONT_STYLE);

        return fontStyle;
    }

    /**
     * Creates a Font size tag
     *
     * @return an XML element with the font size
     */
    private XML getFontSize() {
        XML fontSize = new XML(LIT_CSSPARAMETER);
        fontSize.addAttribute(LIT_NAME, LIT_FONT_SIZE);
        fontSize.addElement(FONT_SIZE);

        return fontSize;
    }

    /**
     * Creates a Font weight tag
     *
     * @return an XML element with the font weight
     */
    private XML getFontWeight() {
        XML fontWeight = new XML(LIT_CSSPARAMETER);
        fontWeight.addAttribute(LIT_NAME, LIT_FONT_WEIGHT);
        fontWeight.addElement(FONT_WEIGHT);

        return fontWeight;
    }

    /**
     * Gets the hexadecimal value for an RGB color
     */
    private String toHex(Color color) {
        // Builds an uppercase #RRGGBB string and ignores alpha. For example, Color(0, 128, 255)
        // gives "#0080FF".
        StringBuffer buf = new StringBuffer(LIT_HASH_SIGN);
        int red = color.getRed();
        int green = color.getGreen();
        int blue = color.getBlue();

        buf.append(hex(red));
        buf.append(hex(green));
        buf.append(hex(blue));

        return buf.toString();
    }

    /**
     * HexString helper method, pads to two digits
     */
    private String hex(int i) {
        String h = Integer.toHexString(i);

        // Pads single hex digits so each channel is two characters. For example, 10 becomes "0A"
        // and 200 becomes "C8". Color channels are always 0–255, so at most two digits result.
        if (i < 16) {
            h = "0" + h;
        }

        return h.toUpperCase();
    }

    /**
     * Builds a SLD document for displaying a legend item color
     */
    public String getLegendItemSLD(String layerId, String layerType, String color, int layerTypeCount) {
        XML xml = new XML("StyledLayerDescriptor");
        xml.addAttribute("version", "1.0.0");

        XML name = new XML("name");
        XML namedLayer = new XML(LIT_NAMED_LAYER);
        XML rule = new XML("Rule");
        XML ruleTitle = new XML("Title");
        XML userStyle = new XML("UserStyle");

        XML featureTypeStyle = new XML("FeatureTypeStyle");

        xml.addElement(namedLayer);
        namedLayer.addElement(name);
        name.addElement(layerId);
        namedLayer.addElement(rule);
        rule.addElement(ruleTitle);
        ruleTitle.addElement(layerId);
        rule.addElement(userStyle);
        userStyle.addElement(featureTypeStyle);

        // Select the type of symbolizer
        if ("line".equals(layerType)) {
            featureTypeStyle.addElement(createDefaultLineRule(layerTypeCount));
        } else if ("point".equals(layerType)) {
            featureTypeStyle.addElement(createDefaultPointRule(layerTypeCount));
        } else if ("polygon".equals(layerType)) {
            // In the legend, a null color selects the non-thematic styling for that layer number.
            // Raster and unrecognized types add no rule at all.
            if (color != null) {
                featureTypeStyle.addElement(createPolygonRuleForColor(color));
            } else {
                featureTypeStyle.addElement(createNonThematicPolygonRule(layerTypeCount));
            }
        }

        // Unlike getSLDForMap, this returns the serialized text rather than the XML element.
        return xml.toString();
    }
}
