package telnebex.webclient.common;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import telnebex.webclient.utils.HTMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

/**
 * This class makes the properties files in the config folder available to
 * the whole web application. It reads the properties through the class loader
 * and makes them a map that is alterable at runtime. This means a property can be
 * overloaded
 */
public class WebProperties {

    /**
     * The singleton property
     */
    private static WebProperties ourInstance;

    /**
     * The table with keys and values found in the properties files.
     * It's a map so values can be set in runtime
     */
    private static volatile Map<String, String> table;

    /**
     * The table being filled by loadProperties before it is published
     */
    private Map<String, String> pending;

    /**
     * Logging using log4j
     */
    Logger logger = Logger.getLogger(getClass());

    /**
     * The timestamp when the properties is loaded
     * Used to check if the properties has been updated
     */
    private long loaded;



    /**
     * The last time there was a check for the last modified of the properties file
     */
    private long lastCheck;

    /**
     * The interval for which to do a check (in milliseconds).
     * The default is 20 seconds defined below.
     */
    private int interval = 20000;



    private String skinPath;



    /**
     * Logging using commons
     */
    private Log log = LogFactory.getLog(getClass());


    /**
     * Gets the singleton property for this class.
     * Called fron external classes. Gains access to the properties used in the
     * webclient
     */
    public synchronized static WebProperties getInstance(boolean checkForReload) {
        // Creation and the reload check run under the class lock, so two threads cannot create two
        // instances or reload at the same time through this method. With checkForReload false, the
        // table is returned as last loaded, however old it is.
        if(ourInstance == null) {
            ourInstance = new WebProperties();
        } else if(checkForReload) {
            ourInstance.checkIfChanged();
        }
        return ourInstance;
    }

    /**
     * Checks if the properties file has changed.
     * First it checks if a period of time (interval) has passed.
     * If it has it read the properties file last modified property.
     * If it's different than the loaded property it runs loadProperties.
     */
    private void checkIfChanged() {
        // This throttles the file check. With the default interval of 20000 ms, at most one
        // timestamp read happens every 20 seconds. lastCheck starts at 0, so the first call with
        // checkForReload always checks.
        if(System.currentTimeMillis() - lastCheck <= interval) return;
        try {
            // Only the timestamp of telnebex.properties is watched. Edits to the customise or
            // runtime files are picked up only when telnebex.properties also changes.
            long lastModified = getClass().getClassLoader().getResource(
                                                "config/telnebex.properties").openConnection().getLastModified();
            if(lastModified != loaded) {
                // The new timestamp is stored before reloading, so the same file version is not
                // reloaded again at the next check.
                loaded = lastModified;
                loadProperties();
            }
        } catch (IOException e) {
            // The last modified couldn't be loaded...
        }
        // lastCheck is updated even when the timestamp could not be read, so a failing lookup is
        // also retried only once per interval.
        lastCheck = System.currentTimeMillis();
    }

    /**
     * Constructor that sets the loaded to the last modified property of the file
     * and loads the properties.
     */
    private WebProperties() {
        try {
            // The initial timestamp is taken before the first load. checkIfChanged reloads only
            // when the file's last-modified time differs from this value.
            loaded = getClass().getClassLoader().getResource("config/telnebex.properties").openConnection().getLastModified();
        } catch (IOException e) {
            e.printStackTrace();
        }
        loadProperties();


    }



    /**
     * Loads the local, customise, telnebex and runtime properties files through
     * this class classloader.
     * Reads through the properties files and stores the data in the table object
     * (a hashtable).
     */
    private void loadProperties() {     
        // A new table is built on every load instead of clearing the old one, and it is published
        // only once filled. Files are read in
        // the order local, customise, telnebex, runtime, and addProperties keeps the first value
        // seen for a key. An earlier file therefore overrides a later one, and reordering these
        // blocks changes which value wins.
        pending = new Hashtable<String, String>();


        // Loads the local properties first.. (First found is used). It is read on every load, so
        // its values keep precedence after a reload.
        InputStream inputStream = null;
        try {
            inputStream = getClass().getClassLoader().
                                                getResourceAsStream("config/local.properties");
            // local.properties is optional; when it is absent, nothing is logged.
            if(inputStream != null) {
                Properties properties = new Properties();
                properties.load(inputStream);

                addProperties(properties);
            }
        } catch(Exception e) {
            logger.error("Could not load the local properties file.");
        } finally {
            closeStream(inputStream);
        }

        // Then the customise properties file
        try {
            inputStream = getClass().getClassLoader().
                                                getResourceAsStream("config/customise.properties");
            Properties properties = new Properties();
            // A missing file gives a null stream, and Properties.load then throws. The catch logs
            // the error, and the table keeps the values from the other files.
            properties.load(inputStream);
            addProperties(properties);
        } catch (Exception e) {
            logger.error("Could not load the customise properties file.");
        } finally {
            closeStream(inputStream);
        }



        try {
            inputStream = getClass().getClassLoader().
                                                getResourceAsStream("config/telnebex.properties");
            Properties properties = new Properties();
            properties.load(inputStream);
            addProperties(properties);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStream(inputStream);
        }

        // Properties that can be exposed at runtime.
        try {
            inputStream = getClass().getClassLoader().
                    getResourceAsStream("config/runtime.properties");
            Properties properties = new Properties();
            properties.load(inputStream);
            addProperties(properties);
        } catch (Exception e) {
            // A missing runtime properties file is ignored.
        } finally {
            closeStream(inputStream);
        }
        table = pending;
    }

    private void closeStream(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // Nothing more can be done.
            }
        }
    }

    /**
     * Extracts the information from the properties object into the table property.
     * (As key, value pairs)  
     * @param properties the properties object that contains the defined properties
     */
    private void addProperties(Properties properties) {
        try {
            Enumeration keys = properties.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                // Do not add labels or comments to the table
                if (key != null && (key.endsWith(".label") || key.endsWith(".comment"))) {
                    continue;
                }
                // First found wins: a key already set by an earlier file is skipped with a warning
                // and never overwritten. For example, skin.path in both customise.properties and
                // telnebex.properties yields the customise value.
                if (pending.containsKey(key)) {
                    logger.warn("The key " + key + " already exsists. " +
                    		"The first found is added, so this will be ignored");
                    continue;
                }
                pending.put(key, properties.getProperty(key));
                logger.debug("Key: " + key + " with value: " + properties.getProperty(key) + " is loaded.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public String getSkinPath() {
        // The skin path is cached on the first call. A later reload or a changed skin.path does
        // not affect the cached value.
        if (skinPath == null) {
            if (table.containsKey("skin.path")) {
                skinPath = table.get("skin.path");
            } else {
                skinPath = "skins/default/";
            }
        }

        return skinPath;
    }

    public String getTranslationFolder() {
        if(table.containsKey("translation.dir")) return table.get("translation.dir");
        return "translation";
    }

    public boolean cubeDisplayMetadata() {
        if(!table.containsKey("cube.display.metadata.visible")) return true;
        String cube = table.get("cube.display.metadata.visible");
        // This is on by default. Only the exact, case-sensitive string "false" turns it off, so
        // "False", or "false" with a trailing space, leaves it true.
        if(cube.equals("false")) return false;
        return true;
    }
    public boolean microdataDisplayMetadata() {
        // Same rule as cubeDisplayMetadata: only the exact string "false" hides it.
        if(!table.containsKey("microdata.display.metadata.visible")) return true;
        String micro = table.get("microdata.display.metadata.visible");
        if(micro.equals("false")) return false;
        return true;
    }

    public boolean expandMetadataNode() {
        if(!table.containsKey("display.metadata.expandmetadata")) return true;
        String cube = table.get("display.metadata.expandmetadata");
        if(cube.equals("false")) return false;
        return true;
    }

    public boolean displayCube() {
        if(!table.containsKey("display.tree.cube")) return true;
        String cube = table.get("display.tree.cube");
        if(cube.equals("false")) return false;
        return true;
    }

   
    
	public boolean displayOnlyCube() {
		// This is off by default. Only the exact, case-sensitive string "true" turns it on.
		if(!table.containsKey("display.onlycube")) return false;
        String cube = table.get("display.onlycube");
        if(cube.equals("true")) return true;
        return false;
	}


	public boolean displayVarDesc() {
        if(!table.containsKey("display.tree.vardesc")) return true;
        String cube = table.get("display.tree.vardesc");
        if(cube.equals("false")) return false;
        return true;
    }

    public String getTemplatePath() {
        if(table.containsKey("template.path")) return table.get("template.path");
        return "";
    }




    public String getIndexTemplatePath() {
        if (table.containsKey("index.template.path.prefix")) {
            return table.get("index.template.path.prefix");
        }
        return "telnebex/webclient/templates/index/";
    }


    /*
     * Sets the path for the templates.
     */
    public void setTemplatePath(String path) {
        // This writes into the shared table, so every caller of the singleton sees the new value.
        // The value is lost at the next reload, because loadProperties replaces the table. A
        // Hashtable rejects null values, so path must not be null.
        table.put("template.path", path);
    }


    public String getByKey(String key, String language) {
        // A language-specific key is the language code followed by a dot and the key. For example,
        // key welcome.page with language "no" looks up "no.welcome.page" first, then the plain
        // key. A null language goes straight to the plain key.
        String newKey = language + "." + key;
        if(language != null && table.containsKey(newKey)) return table.get(newKey);
        return this.getByKey(key);
    }



    /**
     * This method is used to get a property by a given key
     * @param key the key for the wanted property.
     * @return the value for the wanted property.
     * Returns null if the key is not found.
     */
    public String getByKey(String key) {
        // Only values read through getByKey are trimmed; getters that read the table directly
        // compare the raw value. Properties.load keeps trailing spaces on a value, so "true "
        // matches a trimmed comparison but not a direct equals("true").
        if(table.containsKey(key)) {
        	if (table.get(key) != null)
        		return table.get(key).trim();
        	else
        		return table.get(key);
        }
        return null;
    }

    /**
     * get default polygon fill color
     * @return the polygon fill color
     */
    public String getDefaultPolygonFillColor() {
        if(table.containsKey("map.defaultPolygonFillColor")) return table.get("map.defaultPolygonFillColor");
        return "#DDDDDD";
    }

    /**
     * get default stroke color
     * @return the stroke color
     */
    public String getPolygonStrokeColor() {
        if(table.containsKey("map.defaultPolygonStrokeColor")) return table.get("map.defaultPolygonStrokeColor");
        return "#000000";
    }

    /**
     * get default stroke width
     * @return the stroke width
     */
    public String getPolygonStrokeWidth() {
        if(table.containsKey("map.defaultPolygonStrokeWidth")) return table.get("map.defaultPolygonStrokeWidth");
        return "1.0";
    }

    /**
     * get raster opacity
     * @return the raster oapcity
     */
    public String getRasterOpacity() {
        if(table.containsKey("map.raster.opacity")) return table.get("map.raster.opacity");
        return "0.5";
    }


    /**
     * get the label color
     * @return the label color defined in telnebex.properties
     * defaults to black "#000000"
     */
    public String getLabelsColor() {
        if(table.containsKey("map.labels.color")) return table.get("map.labels.color");
        return "#000000";
    }

    /**
     * get the label halo color 
     * @return the halo color - default is light grey "#E6E6E6"    
     */
    public String getHaloColor() {
        if(table.containsKey("map.halo.color")) return table.get("map.halo.color");
        return "#E6E6E6";
    }

    public String getHaloRadius() {
        if(table.containsKey("map.halo.radius")) return table.get("map.halo.radius");
        return "2";
    }

    /**
     * The font family of the map labels
     * @return "Lucida Sans" if not defined differently in
     * telnebex.properties
     */
    public String getLabelsFontFamily() {
        if(table.containsKey("map.labels.font-family")) return table.get("map.labels.font-family");

        return "Lucida Sans";
    }

    /**
     * Specifies the style of the font to be used
     * @return regular if not defined differently in the properties
     */
    public String getLabelsFontStyle() {
        if(table.containsKey("map.labels.font-style")) return table.get("map.labels.font-style");

        return "regular";
    }

    /**
     * Specifies the font size in pixel
     * @return 9 if not defined differently in properties
     */
    public String getLabelsFontSize() {
        if(table.containsKey("map.labels.font-size")) return table.get("map.labels.font-size");
        return "9";
    }

    public String getLabelsFontWeight() {
        if(table.containsKey("map.labels.font-weight")) return table.get("map.labels.font-weight");

        return "regular";
    }



    /**
     * Returns the fall back default language of the translation module, use language if you want to specifiy particular language.
     * @return sets the fall back default language of the translation module (translation.fallbackLanguage).
     */
    public String getDefaultFallBackLanguage() {
        if(!table.containsKey("translation.fallbackLanguage")) return "en";
        return table.get("translation.fallbackLanguage");
    }

    /**
     * Returns the color of the background of charts.
     * @return sets the background color of charts (graph.background). Null if no property is set.
     */
    public Color getGraphBackGroundColor() {
        try {
            if(!table.containsKey("graph.background")) return null;
            String color = table.get("graph.background");
            // The value must be three comma-separated decimal components, for example
            // "240,240,240". Tokens are not trimmed, so "240, 240, 240" fails to parse and gives
            // null. A component outside 0..255 makes Color throw, which also gives null.
            StringTokenizer token = new StringTokenizer(color, ",");
            if(token.countTokens() != 3) return null;
            int[] rgb = new int[3];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] =  Integer.parseInt(token.nextToken());
            }
            return new Color(rgb[0], rgb[1], rgb[2]);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Minimum graph height default 400.
     * Sets this in telnebex.properties in graph.height.
     * @return minimum height of graph
     */
    public int getGraphMinHeight() {
        try {
            if(!table.containsKey("graph.height")) return 400;
            return Integer.parseInt(table.get("graph.height").trim());
        } catch (Exception e) {
            return 400;
        }

    }

    /**
     * Minimum graph width default 600.
     * Sets this in telnebex.properties in graph.width.
     * @return minimum width of graph
     */
    public int getGraphMinWidth() {
        try {
            if(!table.containsKey("graph.width")) return 600;
            return Integer.parseInt(table.get("graph.width").trim());
        } catch (Exception e) {
            return 600;
        }

    }
    /**
     * @return the cell width (in pixels) for each item in a map legend.
     */
    public int getMapLegendItemWidth() {
        try {
            if (!table.containsKey("map.legend.item.width")) return 20;
            return Integer.parseInt(table.get("map.legend.item.width").trim());
        }catch (Exception e) {
            return 20;
        }
    }



    /**
     * Grow the chart to fit into its parent
     * @return true when the graph should grow.
     */
    public boolean doGraphResize() {
        if(!table.containsKey("graph.grow")) return true;
        // The value is trimmed, and only "false" turns growing off.
        if(table.get("graph.grow").trim().equals("false")) return false;
        return true;
    }

    /**
     * Displays the resize option for the chart
     * @return true when the resize option should be shown
     */
    public boolean showResizeOption() {
        if(!table.containsKey("graph.showResizeOption")) return true;
        // The value is trimmed, and only "false" hides the resize option.
        if(table.get("graph.showResizeOption").trim().equals("false")) return false;
        return true;
    }

    /**
     * @return true when calculation should be allowed
     */
    public boolean allowCalculations() {
        if(table.containsKey("analysis.calculation.allowCalculations") &&
           table.get("analysis.calculation.allowCalculations").trim().equals("true")) return true;
        return false;
    }

    public boolean allowCubeCalculations() {
        // table.get returns null for a missing key, and equalsIgnoreCase(null) is false, so the
        // default is false. The comparison ignores case.
        return "true".equalsIgnoreCase(table.get("cube.calculation.allowCalculations"));
    }

    /**
     * @return the level to which the tree should be opened on first load.
     */
    public int openToLevel() {
        // The value is not trimmed, and a non-numeric value is not caught here, so the
        // NumberFormatException reaches the caller. A missing key gives level 1.
        if(table.containsKey("display.tree.openToLevel")) return Integer.parseInt(table.get("display.tree.openToLevel"));
        return 1;
    }

    /**
     * @return true if tooltips should be shown in the browse tree
     */
    public boolean allowToolTipsInBrowseTree() {
        String key = "display.tree.allowToolTips";
        // This reads through getByKey, so the value is trimmed. A missing key gives null and
        // therefore false.
        return "true".equalsIgnoreCase(getByKey(key));
    }

    public boolean filterEmptyCatalogs() {
        return table.containsKey("display.tree.filterEmptyCatalogs") &&
               table.get("display.tree.filterEmptyCatalogs").trim().equals("true");
    }

    /**
     * Use language sent in request by browser
     */
    public boolean useAcceptLanguage() {
        // This is on by default. A missing key, or a trimmed value of exactly "true", enables it;
        // any other value disables it.
        return !table.containsKey("translation.useRequest") ||
               table.get("translation.useRequest").trim().equals("true");
    }

    public boolean findFactsheetDescentdant() {
        return table.containsKey("factsheet.findDescendant") && table.get("factsheet.findDescendant").trim().equals("true");
    }

    /**
     * Class to show map
     * @return the name of the map implementation class
     */
    public String getMapImplementationClass() {
        if(table.containsKey("map.ImplementationClass")) return table.get("map.ImplementationClass");
        return "";
    }

    public int getMapDefaultGroupingStrategy() {
        int strategy;
        // A non-numeric value is not caught here, so the NumberFormatException reaches the caller.
        // A missing key gives strategy 0.
        if(table.containsKey("map.defaultGroupingStrategy")) strategy = Integer.parseInt(table.get("map.defaultGroupingStrategy"));
        else strategy = 0;

        return strategy;
    }

    public int getDaysObjectIsMarkedForNew() {
        // An unset or non-numeric value gives 0.
        if (table.containsKey("display.tree.daysObjectIsNew")) {
            try {
                return Integer.parseInt(table.get("display.tree.daysObjectIsNew"));
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    public boolean showDocumentDescription() {
        return table.containsKey("display.metadata.docDesc.visible") && table.get("display.metadata.docDesc.visible").equals("true");
    }

    /**
     * This is on by default. Any present value other than exactly "true" hides the file
     * description.
     */
    public boolean showFileDescription() {
        return !table.containsKey("display.metadata.fileDesc.visible") || table.get("display.metadata.fileDesc.visible").equals("true");
    }

    /**
     * Allow server side bookmarks
     * */
    public boolean allowServerSideBookmarks() {
        // This is on by default. Any present value other than exactly "true" disables server-side
        // bookmarks.
        return !table.containsKey("allowServerSideBookmarks") || table.get("allowServerSideBookmarks").equals("true");
    }


    /**
     * Implementation class to use for full-text search
     * */
    public String getSearchTreeImplementationClass() {
        if(table.containsKey("search.ImplementationClass")) return table.get("search.ImplementationClass");
        return "telnebex.webclient.search.TelnebexCoreSearch";
    }


    public boolean isMapEnabled() {
        // This is on by default. Any present value other than exactly "true" disables the map.
        return !table.containsKey("map.enabled") || table.get("map.enabled").equals("true");
    }

    public String getGettingStartedUrl() {
        return table.get("getting.started");
    }

    public boolean getUseControlledVocabOnEgms() {
        return table.containsKey("egms.controlled_vocab") && table.get("egms.controlled_vocab").equals("true");
    }

    public boolean showAdvancedSearchOnly() {
        return table.containsKey("search.showAdvancedSearchOnly")
                && table.get("search.showAdvancedSearchOnly").equals("true");
    }

    public boolean isDublinCoreSearchEnabled() {
        return !table.containsKey("search.isDCSearchAllowed")
                || table.get("search.isDCSearchAllowed").equals("true");
    }

    public boolean isVariableSearchAllowed() {
        return !table.containsKey("search.isVariableSearchAllowed")
                || table.get("search.isVariableSearchAllowed").equals("true");
    }

    public boolean isCubeSearchAllowed() {
        return !table.containsKey("search.isCubeSearchAllowed")
                || table.get("search.isCubeSearchAllowed").equals("true");
    }

    /**
     * Get the maximum number of variables encoded into a codebook
     * @return the maximum number of variables (default 200)
     */
    public int getPDFCodebookMaxvars() {
        try {
            // A missing key makes table.get return null, and Integer.parseInt(null) throws
            // NumberFormatException. So both a missing and a non-numeric value give 200.
            return Integer.parseInt(table.get("pdf.codebook.maxvars"));
        } catch (NumberFormatException e) {
            return 200;
        }
    }

    /**
     * Indicates whether to show variable groups in codebooks
     * 1 indicates variable groups will be shown
     * 0 indicates variable groups will not be shown
     * @return 1 or 0
     */
    public int pdfCodebookShowVariableGroups(){
        // Returns 1 when the key is missing or exactly "true", and 0 for any other value,
        // including "TRUE".
        if (!table.containsKey("pdf.codebook.showVariableGroups") || table.get("pdf.codebook.showVariableGroups").equals("true")){
            return 1;
        } else{
            return 0;
        }
    }

    public boolean isStudySearchAllowed() {
        return !table.containsKey("search.isStudySearchAllowed")
                || table.get("search.isStudySearchAllowed").equals("true");
    }

    /*
     * Default value is false!
     */
    public boolean allowHtml() {
        return table.containsKey("display.metadata.html.allowed")
                && table.get("display.metadata.html.allowed").equals("true");
    }

    public boolean enableCorrelation() {
        return table.containsKey("enableCorrelation")
                && table.get("enableCorrelation").equals("true");
    }

    public boolean displayServers() {
        return false;
    }

    public boolean isAreaProfilingEnabled() {
        return table.containsKey("cube.area.enableAreaProfiling")
                && table.get("cube.area.enableAreaProfiling").equals("true");
    }

    public void setisAreaProfilingEnabled(boolean b) {
        // As with setTemplatePath, the value is shared by all callers and lost at the next reload.
        // It stores "true" or "false", which isAreaProfilingEnabled compares exactly.
        table.put("cube.area.enableAreaProfiling", Boolean.valueOf(b).toString());
    }

    public String getDefaultHeaderPageLink() {
        if(table.containsKey("header.link")) return table.get("header.link");
        return "static/header.html";
    }

    public boolean allowCubeMetadataDownload() {
        // This is on by default. Only the exact value "false" disables the download.
        return !table.containsKey("cube.download.metadata")
                || !"false".equals(table.get("cube.download.metadata"));
    }

    public String getBackLinkHref() {
        if (table.containsKey("backlink.href")) {
            return table.get("backlink.href");
        } else {
            return null;
        }
    }

    public String getBackLinkTarget() {
        if (table.containsKey("backlink.target")) {
            return table.get("backlink.target");
        } else {
            return null;
        }
    }

    public boolean autoScrollToBookmark() {
        String key = "display.tree.bookmark.autoscroll";
        return !table.containsKey(key) || "true".equalsIgnoreCase(table.get(key));
    }

    public boolean allowConceptLinks() {
        String key = "display.documentation.variable.concepts.link";
        return table.containsKey(key) && "true".equalsIgnoreCase(table.get(key));
    }

    public boolean enableIndicatorDocumentation() {
        String key = "display.documentation.indicator";
        return table.containsKey(key) && "true".equalsIgnoreCase(table.get(key));
    }

    public boolean enableHinging() {
        String key = "cube.hinge.enable";
        return table.containsKey(key) && "true".equalsIgnoreCase(table.get(key));
    }

    public boolean moveHingedUncommonDimensionsToLayers() {
        String key = "cube.hinge.uncommon.layers";
        return !table.containsKey(key) || "true".equalsIgnoreCase(table.get(key));
    }


    public boolean shoppingCartEnabled() {
        String key = "shoppingcart.enabled";
        return table.containsKey(key)
                && "true".equalsIgnoreCase(table.get(key));
    }

    public boolean downloadShoppingCartAsExcel() {
        String key = "shoppingcart.download.excel";
        return table.containsKey(key)
                && "true".equalsIgnoreCase(table.get(key));
    }

    public boolean shoppingCartReReplaceUnderscore() {
        String key = "shoppingcart.download.rereplaceunderscore";
        return table.containsKey(key)
                && "true".equalsIgnoreCase(table.get(key));
    }

    public boolean inlineMetaData() {
        String key = "metadata.inline";
        return table.containsKey(key)
                && "true".equalsIgnoreCase(table.get(key));
    }

    public boolean inlineMetaDataPrint() {
        String key = "metadata.inline.print";
        return table.containsKey(key)
                && "true".equalsIgnoreCase(table.get(key));
    }
    /**
     * This key is default true. This means that you have to add the property webview.ui.new.menus=false to not use
     * the new menu.
     *
     * @return true if the new menus should be used
     */
    public boolean useNewMenus() {
        String key = "webview.ui.new.menus";
        return !table.containsKey(key)
                || "true".equalsIgnoreCase(table.get(key));
    }
    /**
     * @return the uri of the object to use as a welcomepage, or null if not set
     */
    public String getWelcomePageObject() {
        String key = "welcome.page.object";

        if (table.containsKey(key)) {
            return table.get(key);
        }
        return null;
    }
    /**
     * @return the uri to the welcome page, or null if not set
     */
    public String getWelcomePageUri() {
        String key = "welcome.page";

        if (table.containsKey(key)) {
            return table.get(key);
        }
        return null;
    }
    public String getWelcomePageUri(String language) {
        // This uses the same prefix rule as getByKey(key, language). If the language key is
        // absent, the plain welcome.page value is returned, which may itself be null.
        String key = language + ".welcome.page";

        if (table.containsKey(key)) {
            return table.get(key);
        }
        return getWelcomePageUri();
    }
    /**
     * Number of levels to open in chooseCategories.html
     *
     * @return How many levels to open (default is one)
     */
    public int getNumberOfLevelsToOpenInChooseCategories() {
        String key = "display.choosecategories.open.levels";

        if (table.containsKey(key)) {
            try {
                return Integer.parseInt(table.get(key));
            } catch (NumberFormatException e) {
                logger.debug("Could not parse the level set in the properties file");
            }
        }
        return 1;
    }
    /**
     * Get the starting point of the application if set
     *
     * @return the starting point, or null if not set
     */
    public String getStartingPoint() {
        String key = "startingPoint";
        if (table.containsKey(key)) {

            return table.get(key);
        }
        return null;
    }

    /**
     * Get max number of cells allowed in a cube
     * a value of "-1" means no limit.
     *
     * @return int containing max number of cells allowed
     */
    public int getMaxNumCells() {

        String key = "maxNumCells";
        if (table.containsKey(key)) {
            try {
                // An unset or unparsable value gives -1, which the method's comment defines as no
                // limit.
                return Integer.parseInt(table.get(key));
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }

    public boolean enableSpiderwebCharts() {
        String key = "display.graph.spiderweb";
        return "true".equals(getByKey(key));
    }

    public boolean openEgmsInPopup() {
        String key = "display.egms.openinpopup";
        return table.containsKey(key)
                && "true".equalsIgnoreCase(table.get(key));
    }
    public String getEgmsOpenWindowParams()
    {
    	String key = "display.egms.openinpopup.parameters";
    	// A configured value replaces this whole list; its entries are not merged with the
    	// defaults.
    	String defaultParams = "toolbar=yes,location=yes,directories=no,status=yes,"+
    						   "menubar=yes,resizable=yes,copyhistory=no,scrollbars=yes,width=800,height=600";
    	if (table.containsKey(key))
    		return table.get(key);
    	return defaultParams;
    }

    public int getSpiderWebNumberOfTicks() {
    	String key = "display.spiderweb.numberofticks";
    	int defaultNumberOfTicks = 5;
    	// Integer.valueOf throws NumberFormatException on a non-numeric value, and it is not
    	// caught here. A missing key gives 5 ticks.
    	if (table.containsKey(key))
    		return Integer.valueOf(table.get(key)).intValue();
    	return defaultNumberOfTicks;
    }

    public int getSpiderWebAxisOffset()
    {
    	String key = "display.spiderweb.axisoffset";
    	int defaultAxisOffset = 0;
    	// A non-numeric value throws to the caller, as in getSpiderWebNumberOfTicks. A missing key
    	// gives offset 0.
    	if (table.containsKey(key))
    		return Integer.valueOf(table.get(key)).intValue();
    	return defaultAxisOffset;
    }

    public String getSpiderWebAxisPostfix()
    {
    	String key = "display.spiderweb.axispostfix";
    	String defaultPostfix = "";
    	if (table.containsKey(key))
    		return table.get(key);
    	return defaultPostfix;
    }

    public int getSpiderWebAxisMaxValue()
    {
    	String key = "display.spiderweb.maxvalue";
    	int defaultAxisMaxValue = 200;
    	// A non-numeric value throws to the caller. A missing key gives 200.
    	if (table.containsKey(key))
    		return Integer.valueOf(table.get(key)).intValue();
    	return defaultAxisMaxValue;
    }

    public String getSpiderWebDecimalFormat()
    {
    	String key = "display.spiderweb.decimalformat";
    	String defaultDecimalFormat = "#,##0.0";
    	if (table.containsKey(key))
    		return table.get(key);
    	return defaultDecimalFormat;
    }

    public String getSpiderWebLegendPosition()
    {
    	String key = "display.spiderweb.legendposition";
    	String legendPosition = "bottom";
    	if (table.containsKey(key))
    		return table.get(key);
    	return legendPosition;
    }

    public String getCalculationTypeOrder()
    {
    	String key = "analysis.calculation.order";
    	// This is a comma-separated list. A configured value replaces the whole order; it is not
    	// merged with the default.
    	String defaultOrder = "add,agg,sub,mul,div,pc,pcTot,avg,pcGrow";
    	if (table.containsKey(key))
    		return table.get(key);
    	return defaultOrder;
    }
   
    public boolean showPrintPreviewVariablesInline() {
        String key = "print.preview.variables.inline";
        return table.containsKey(key)
                && "true".equalsIgnoreCase(table.get(key));
    }

    public boolean printShowVariableInfo() {
        String key = "print.show.variable.info";
        return table.containsKey(key)
                && "true".equalsIgnoreCase(table.get(key));
    }

    public String getTooltipShowDelay() {
        String key = "cube.item.metadata.showdelay";
        int defaultShowDelay = 1000;
        if (table.containsKey(key))
        {
        	try {
				// Parsing and re-formatting normalise the value, so "0800" becomes "800". A
				// non-numeric value prints a stack trace and falls back to 1000.
				return Integer.toString(Integer.valueOf(table.get(key)).intValue());
			} catch (NumberFormatException e) {
				e.printStackTrace();				
			}
        }
        return Integer.toString(defaultShowDelay);
    }

    public String getAutoDismissDelay() {
        String key = "cube.item.metadata.autodismissdelay";
        int defaultShowDelay = 5000;
        if (table.containsKey(key))
        {
        	try {
        		// Same normalisation as getTooltipShowDelay; a missing or non-numeric value gives
        		// 5000.
        		return Integer.toString(Integer.valueOf(table.get(key)).intValue());
        	} catch (NumberFormatException e) {
        		e.printStackTrace();
        	}
        }
        return Integer.toString(defaultShowDelay);
    }

    public boolean useInlinePopups() {
        String key = "display.popup.inline";
        return (!table.containsKey(key)) || "true".equalsIgnoreCase(table.get(key));
    }
    
    public boolean showSpiderPointLabelToggle() {
		String key = "display.spiderweb.pointlabeltoggle";
		return table.containsKey(key) && "true".equalsIgnoreCase(table.get(key));
    }
    
    public boolean doAutoResizeSpider() {
    	String key = "display.spiderweb.autoresize";
    	return table.containsKey(key) && "true".equalsIgnoreCase(table.get(key));
    }
    
    public double getSpiderWebInteriorGap() {
        String key = "display.spiderweb.interiorgap";
        double defaultInteriorGap = .4;
        // Double.valueOf throws NumberFormatException on a non-numeric value, and it is not caught
        // here. A missing key gives 0.4.
        if (table.containsKey(key))
        	return Double.valueOf(table.get(key)).doubleValue();
        return defaultInteriorGap;
    }
    
    public boolean getDrawAlternateSpiderValues() {
      	String key = "display.spiderweb.drawvaluesalternate";
      	return table.containsKey(key) && "true".equalsIgnoreCase(table.get(key));
    }
    
    // Build date used to generate the timestamp.
    public String getTimestamp() {
		if (table.containsKey("build.date")) {
			// With build.date set, the result is a "timestamp=" parameter built from it. Without
			// it, the result is "00000" with no "timestamp=" prefix, so callers get two different
			// forms.
			return "timestamp=" + HTMLUtils.encode(table.get("build.date"));
		} else {
			return "00000";
		}
    }

    public boolean getMetadataVisible()
    {
    	String key = "metadata.inline.visible";
    	if (table.containsKey(key))
    		return "true".equalsIgnoreCase(table.get(key)) ? true : false;
    	return true;
    }

    public boolean getDisplayCollapseExpand() {
        String key = "display.popup.showcollapseexpand";
        if (table.containsKey(key))
            return "true".equalsIgnoreCase(table.get(key)) ? true : false;
        return true;
    }

    public String getAdminEmail() {
        String key = "admin.email";
        String defaultMail = "Administrator@localhost";
        if (table.containsKey(key))
            return table.get(key);
        return defaultMail;
    }

    public String getEmailServer() {
        String key = "email.server";
        String defaultServer = "localhost";
        if (table.containsKey(key))
            return table.get(key);
        return defaultServer;
    }

    public boolean getEmailOnRestricted() {
        String key = "mail.on.restricted.download";
        if (table.containsKey(key))
            return "true".equalsIgnoreCase(table.get(key)) ? true : false;
        return false;
    }
    
    public boolean displaySelectionEntries()
    {
    	String key = "display.menus.showselectionentries";
    	// The conditional operator binds last, so this reads as (!containsKey || equalsIgnoreCase)
    	// ? true : false. A missing key means true.
    	return !table.containsKey(key) || "true".equalsIgnoreCase(table.get(key)) ? true : false; 
    }

    public boolean hideMenus() {
        String key = "webview.ui.menus.hide";
        if (table.containsKey(key))
            return "true".equalsIgnoreCase(table.get(key)) ? true : false;
        return false;
    }

    public int getSpiderAxisLabelLength() {
        String key = "display.spiderweb.maxaxislabellength";
        if (table.containsKey(key))
        {
            try {
                // An unset or non-numeric length gives -1.
                return Integer.parseInt(table.get(key));
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }

    public int getSpiderWebHeightSpacing() {
        String key = "display.spiderweb.height_spacing";
        if (table.containsKey(key))
        {
            try {
                return Integer.parseInt(table.get(key));
            } catch (Exception e) {
                return 100;
            }
        }
        return 100;
    }

    public int getSpiderWebWidthSpacing() {
        String key = "display.spiderweb.width_spacing";
        if (table.containsKey(key))
        {
            try {
                return Integer.parseInt(table.get(key));
            } catch (Exception e) {
                return 10;
            }
        }
        return 10;
    }

    public int ellipsisizeTopSliceMenus() {
        String key = "menus.top.slice.menu.entry.ellipsisize";
        int ellipsisize = 0;
        if (table.containsKey(key))
        {
            try {
                // An unset or non-numeric value gives 0.
                ellipsisize =  Integer.parseInt(table.get(key));
            } catch (Exception e) {
                ellipsisize = 0;
            }
        }
        return ellipsisize;
    }

    public int ellipsisizeMenus() {
        String key = "menus.slice.menu.entry.ellipsisize";
        int ellipsisize = 0;
        if (table.containsKey(key))
        {
            try {
                ellipsisize =  Integer.parseInt(table.get(key));
            } catch (Exception e) {
                ellipsisize = 0;
            }
        }
        return ellipsisize;
    }

    public boolean showLevels() {
        String key = "print.show.levels";
        boolean show = false;
        if (table.containsKey(key))        {
            try {
                show =  "true".equals(table.get(key));
            } catch (Exception e) {
                show = false;
            }
        }
        return show;
    }

    public boolean embeddingActive() {
        String key = "embedding.active";
        return "true".equals(getByKey(key));
    }

    public boolean embeddingLongDescription() {
        String key = "embedding.title.long";
        boolean longDesc = true;
        // This is true by default. Only "false", in any case and after trimming, turns long
        // descriptions off.
        if ("false".equalsIgnoreCase(getByKey(key)))
        {
            longDesc = false;
        }
        return longDesc;
    }

    public boolean useInteractiveTitles() {
        // Default is false
        String key = "titles.interactive";
        if ("true".equalsIgnoreCase(getByKey(key)))
        {
            return true;
        }
        return false;
    }

    public boolean showLanguageMenu() {
        String key = "translation.showLanguageMenu";
        return "true".equals(getByKey(key));
    }

    public boolean useMultipleBarometers() {
        String key = "display.spiderweb.multiplebarometers";
        return "true".equals(getByKey(key));
    }

    public String getPathToClickThroughApp() {
        String key = "display.spiderweb.pathtoclickthroughapp";
        return getByKey(key);
    }

    public boolean useLinkBacksToRelatedMaterials() {
        String key = "display.relatedmaterial.linkbacks";
        return "true".equals(getByKey(key));
    }

    public boolean hideHelpIcon() {
        String key = "display.help.link.hide";
        return "true".equals(getByKey(key));
    }

    public String getHelpBaseUrl() {
        String url = getByKey("help.baseUrl");
        // A missing help.baseUrl gives the built-in default. A configured URL always ends with a
        // slash, so "help/webview" becomes "help/webview/".
        if (url == null) {
            url = "http://www.telnebex.com/help/4.0/webview/";
        } else if (!url.endsWith("/")) {
            url += "/";
        }
        return url;
    }

    public boolean useLanguageInHelp() {
        return "true".equalsIgnoreCase(getByKey("help.useLanguage"));
    }

    public boolean useFramesInHelp() {
        return "true".equalsIgnoreCase(getByKey("help.useFrames"));
    }

    public boolean displayKHPSelector() {
        String key = "display.khp.selector";
        return "true".equals(getByKey(key));
    }

    public boolean showIndicatorsBeforeRegions() {
        String key = "display.hinge.showindicatorsbeforeregions";
        return "true".equals(getByKey(key));
    }
    
    public String getKHPOutput() {
    	String key = "khp.output";
    	String defaultOutput = "table";
    	if (table.containsKey(key))
    		return table.get(key);
    	return defaultOutput;
    }
    public String getKHPSelectionMode() {
    	String key = "display.khp.selectionmode";
    	String defaultSelectionMode = "free";
    	if (table.containsKey(key))
    		return table.get(key);
    	return defaultSelectionMode;
    }
    public String getKHPSelectionVisibility() {
    	String key = "display.khp.selectionmode.visibility";
    	String defaultVisibility = "visible";
    	if (table.containsKey(key))
    		return table.get(key);
    	return defaultVisibility;
    }

    public boolean showHingedTopTitles() {
        String key = "display.showHingedTopTitles";
        return "true".equals(getByKey(key));
    }

    public boolean suppressionZero() {
        String key = "suppression.zero.enabled";
        return "true".equals(getByKey(key));
    }

    public boolean suppressionAuto() {
        String key = "suppression.auto";
        return "true".equals(getByKey(key));
    }

    public boolean suppressionMissing() {
        String key = "suppression.missing.enabled";
        return "true".equals(getByKey(key));
    }

    public boolean simpleSearchEnabled() {
        String key = "search.simple.enabled";
        return "true".equals(getByKey(key));
    }

    public boolean advancedSearchEnabled() {
        String key = "search.advanced.enabled";
        return "true".equals(getByKey(key));  
    }

    public String getTopFrameHeight() {
        String key = "topFrameHeight";
        // Default: 55
        String defaultHeight = "55";
        if (table.containsKey(key)) {
            return table.get(key);
        }

        return defaultHeight;
    }

    public boolean indexServletEnabled() {
        String key = "indexServlet.Enabled";
        return "true".equals(getByKey(key));
    }

    public Double getPdfLogoSizeInMM(){
        String key = "pdf.logoSizeInMM";
        Double defaultSize=27.7; //In millimeters
        try{
        	// The value is trimmed before parsing. An unparsable value logs a warning and the
        	// default of 27.7 mm is used.
        	if (!table.containsKey(key) || Double.valueOf(table.get(key).trim())==null)
				return defaultSize;
			else{
				return Double.valueOf(table.get(key).trim());
			}
        }
        catch(NumberFormatException e){
        	log.warn("pdf.logoSizeInMM is not a double, using default: " + defaultSize.toString());
			return defaultSize;
        }
    }

    public boolean getPdfVerboseMetadata(){
        String key = "pdf.verbose.metadata";
        return table.containsKey(key) && "true".equalsIgnoreCase(table.get(key));
    }

    public boolean showSourceInPDF(){
        String key = "pdf.metadata.source";
        return table.containsKey(key) && "true".equalsIgnoreCase(table.get(key));
    }

    public boolean showDocumentation2inPDF(){
        String key = "pdf.metadata.documentation2";
        return table.containsKey(key) && "true".equalsIgnoreCase(table.get(key));
    }

    public String getBrowselistWidth(){
        String key = "browselist.width";
        String defaultWidth = "30%";
        // This reads through getByKey, so the width is trimmed, unlike the direct table reads in
        // most other getters.
        if (table.containsKey(key))
            return getByKey(key);

        return defaultWidth;
    }

    public boolean backLinkEnabled(){
        String key = "backlink.enabled";
        return table.containsKey(key) && "true".equalsIgnoreCase(table.get(key));
    }

    public boolean showTableTabFirst(){
        String key = "display.showTableTabFirst";
        return table.containsKey(key) && "true".equalsIgnoreCase(table.get(key));
    }

    public boolean enableClickableCategoryText() {
        String key = "cube.categorytext.clickable";
        return table.containsKey(key) && "true".equalsIgnoreCase(table.get(key));
    }

    public String getAvailableLanguages(){
        String key = "available.languages";
        String defaultLangs = "en";
        if (table.containsKey(key))
            return getByKey(key);
        return defaultLangs;
    }
    
    public boolean useMicrodataTableNLimitMarkings(){
        String key = "display.microdata.table.NLimitMarkings";
        return table.containsKey(key) && "true".equalsIgnoreCase(table.get(key));
    }

    public String getMicrodataTableNLimitMarkingSign(){
        String key = "display.microdata.table.NLimitMarkings.markingSign";
        String defaultSign = "*";
        if (table.containsKey(key))
            return getByKey(key);
        return defaultSign;
    }

    public int getMicrodataTableNLimitMarkingThreshold(){
        String key = "display.microdata.table.NLimitMarkings.markingThreshold";
        int threshold = 20;
        if (table.containsKey(key)){
        	try{
        		// A non-numeric threshold falls back to 20.
        		threshold = Integer.parseInt(table.get(key));
        	}catch(Exception e){
        		threshold = 20;
        	}
        }
        return threshold;
    }

    public boolean shouldTimeVariableCategoriesBeSorted(){
        // A missing key gives null, which never equals "true", so sorting is off by default.
        return ("true".equalsIgnoreCase(table.get("sort.timeline.categories")));
    }

    public boolean isTableVMScrollToTop(){
        // Only the value "top", in any case, selects scrolling to the top; any other value or a
        // missing key gives false.
        String key = "table.vm.scroll.position";      
        if (table.containsKey(key) && "top".equalsIgnoreCase(table.get(key)))
            return true;
        return false;
    }
    
    public int TableVMScrollAnitmateDuration(){
        String key = "table.vm.scroll.animate.duration";
        int threshold = 100;
        if (table.containsKey(key)){
        	try{
        		// A non-numeric duration falls back to 100.
        		threshold = Integer.parseInt(table.get(key));
        	}catch(Exception e){
        		threshold = 100;
        	}
        }
        return threshold;
    }
    
    public String getMapWidth(){
        String key = "map.image.width";
        String defaultWidth = "800";
        if (table.containsKey(key))
            return getByKey(key);

        return defaultWidth;
    }
    
    public String getMapWidthInAreaProfile(){
        String key = "map.image.width.areaprofile";
        String defaultWidth = "350";
        if (table.containsKey(key))
            return getByKey(key);

        return defaultWidth;
    }

    public boolean useCommonCellPoolForCubes() {
        String key = "cube.useCommonCellPool";
        return table.containsKey(key) && "true".equalsIgnoreCase(table.get(key));
    }
}
