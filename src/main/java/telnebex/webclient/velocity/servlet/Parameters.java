/*
 * Gives a read-only view of one request's parameters. String constants name the request keys and
 * modes, and abstract getters let subclasses turn them into studies, cubes, catalogs, variables
 * and display options. A thread-local holds the current request's instance, so code without a
 * reference, such as `OutputServlet.createCombinedDownload`, reaches it through `get()`. The only
 * concrete state is the SVG-forcing flag, and `getUrlParameters` is the only concrete delegate.
 */
package telnebex.webclient.velocity.servlet;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.common.EGMSResource;
import telnebex.api.faster.Catalog;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.rdf.RDFObject;
import telnebex.webclient.utils.URLUtils;

public abstract class Parameters {

   /**
    * Request key and mode names. Some share a value: CONTEXT_KEY and CONTEXT are both "context",
    * and printKEY equals the "doprint" key that OutputServlet puts into the Velocity context.
    */
   public static final String studyKey = "study";
   public static final String studyDocKey = "studydoc";
   public static final String cubeKey = "cube";
   public static final String modeKey = "mode";
   public static final String browselistModeKey = "browselistmode";
   public static final String languageKey = "language";
   public static final String sectionKey = "section";
   public static final String catalogKey = "catalog";
   public static final String setSelectionCatalogKey = "setselectioncatalog";
   public static final String groupingKey = "shaderType";
   public static final String numGroupKey = "ngrp";
   public static final String bboxKey = "bbox";
   public static final String maskratioKey = "maskratio";
   public static final String maskorientKey = "maskorient";
   public static final String valueLabels = "vlbl";
   public static final String nameLabels = "nlbl";
   public static final String colorSchemeKey = "clscm";
   public static final String variableKey = "variable";
   public static final String caseSubsetOverrideKey = "override";
   public static final String CUBE_STUBS = "stubs";
   public static final String CUBE_HEADERS = "headers";
   public static final String CUBE_LAYERS = "layers";
   public static final String SUBSETMODE = "subsetmode";
   public static final String GRAPH_MIN_KEY = "min";
   public static final String GRAPH_MAX_KEY = "max";
   public static final String SUBMODE = "submode";
   public static final String CONTEXT_KEY = "context";
   public static final String TOP_KEY = "top";
   public static final String timelineKEY = "timeline";
   public static final String printKEY = "doprint";
   public static final String areaProfileKEY = "inareaprofile";
   public static final String tabContentTypeKEY = "tabcontenttype";
   public static final String chartTypeKEY = "charttype";
   public static final String metadataNodeKEY = "node";

   /**
    * A thread local variable holding the parameters of the current request.
    */
   protected static ThreadLocal<RequestWrapper> wrapper = new ThreadLocal<RequestWrapper>(){};

   public static final String showFeedbackKEY = "showFeedback";
   public static final String showEMailKEY = "showEmail";
   public static final String measureKEY = "measure";
   public static String measureTypeKEY = "measuretype";
   public static final String REF_CUBE = "ref";
   public static final String SORT_BY = "by";
   public static final String velocityurlKEY = "velocityurl";
   public static final String uniqueIDKEY = "uniqueID";
   public static final String nojsKEY = "nojs";
   public static final String SORT_BY_CODE = "byc";
   public static final String OBJECT = "object";
   public static final String MAPLEVEL = "maplevel";
   public static final String EXECUTE_PDF = "executepdf";
   public static final String EXECUTE_SPREADSHEET = "executespreadsheet";
   public static final String EMAIL_SUBSCRIPTION_ADDRESS = "email";
   public static final String EMAIL_SUBSCRIPTION_OBJECT = "sobject";
   public static final String UNSUBSCRIBE = "unsubscribe";
   public static final String SUBSCRIBE = "subscribe";
   public static final String UNSUBSCRIBEALL = "unsubscribeall";
   public static final String RESOURCE = "resource";
   public static final String CONTEXT = "context";
   public static final String REF_CAT = "refCat";
   public static final String SPIDER_LABEL_TICKS = "axsislabels";
   public static final String SPIDER_LABEL_POINTS = "pointlabels";
   public static final String PAGE_WIDTH = "page_width";
   public static final String PAGE_HEIGHT = "page_height";
   public static final String UNFOLD = "unfold";
   public static final String GEOID = "geoid";
   /**
    * Mode value for which `OutputServlet.generate` streams a PNG by uniqueID instead of building a
    * PDF.
    */
   public static final String IMAGE = "image";
   public static final String SENDMAIL = "sendmail";
   public static final String LOGIN = "login";
   public static final String TRUE = "true";

   /**
    * Indicates whether SVG images should be forced as output format.
    */
   protected boolean forceSVGImages = false;

   public abstract boolean isTimeline();

   public abstract boolean isGraph();

   public abstract boolean isMap();

   public abstract String getColorScheme();

   public abstract boolean isPrint();

   public abstract boolean isInAreaProfileMode();

   public abstract Study getStudy();

   public abstract Study getStudyDoc();

   public abstract List<Cube> getCubes();

   /**
    * May return null; `OutputServlet.generate` treats null as an empty mode.
    */
   public abstract String getMode();

   public abstract String getLanguage();

   public abstract RDFObject getSection();

   public abstract Catalog getCatalog();

   public abstract Catalog getSetSelectionCatalog();

   public abstract Variable getVariable();

   public abstract int getGroupingType();

   public abstract int getNumberOfMapGroups();

   public abstract String getBoundingBox();

   public abstract String getMaskRatio();

   public abstract String getMaskOrient();

   public abstract boolean getIsNameLabelsEnabled();

   public abstract List<String> getVisibleMapLayers();

   public abstract boolean getIsValueLabelsEnabled();

   /**
    * Callers such as OutputServlet read keys like "s", "gs" and "file" here, and treat null as an
    * absent parameter.
    */
   public abstract String getByKey(String key);

   public abstract String[] getValuesByKey(String key);

   public abstract HttpServletRequest getRequest();

   public abstract String[] getCubeStubVariableCodes();

   public abstract String[] getCubeHeaderVariableCodes();

   public abstract String[] getCubeLayerVariableCodes();

   public abstract String getSubsetMode();

   public abstract String getContextPath();

   public abstract String getSessionId();

   public abstract String getMin();

   public abstract String getMax();

   public abstract String getSubmode();

   public abstract HttpServletResponse getResponse();

   public abstract ServletContext getServletContext();

   public abstract ResourceBundle getTranslation();

   public abstract ResourceBundle getDDITranslation();

   public abstract boolean isTable();

   public abstract boolean isCube();

   public abstract String getChartType();

   public abstract String getTabularContentType();

   public abstract boolean showFeedback();

   public abstract boolean showEMail();

   public abstract boolean hasEMailObject();


   /**
    * Returns the instance bound to the current thread, or null if none was set on it.
    */
   public static Parameters get() {
      return wrapper.get();
   }

   public abstract int getMetadataNodeIndex();

   public abstract String getMeasure();

   public abstract Cube getReferenceCube();

   public abstract int getSortby();

   public abstract String getSortbyCode();

   public abstract String getObject();

   public abstract String getMapLevel();

   public abstract boolean isPDFExecution();

   public abstract boolean useSVG();

   public abstract boolean isSpreadsheetExecution();

   public abstract String getEmailSubscriptionAddress();

   public abstract RDFObject getEmailSubscriptionObject() throws Exception;
   
   public abstract String getEmailObject();

   public abstract boolean getIfUnsubscribe();

   public abstract boolean getIfUnsubscribeAll();

   public abstract EGMSResource getResource();

   /**
    * Concrete and independent of this instance: it delegates to a static URLUtils call.
    */
   public List<Map<String, String>> getUrlParameters() {
      return URLUtils.getUrlParameters();
   }

   public abstract RDFObject getContext();

   public abstract String getReferenceCatCode();

   public abstract boolean getSpiderPointLabelsEnabled();

   public abstract boolean getSpiderAxsisLabelsEnabled();

   public abstract int getPageHeight();

   public abstract int getPageWidth();

   public abstract boolean unfold();

   public abstract boolean isSpider();

   public abstract String getSelectedLanguage();

   public abstract String getGeoId();

   public abstract boolean isEmbedding() ;

   /**
    * Forces any suitable image type to be an SVG image.
    */
   public void forceSVG() {
      forceSVGImages = true;
   }

   /**
    * Indicates whether any suitable image type should be an SVG image.
    *
    * @return forceSVGImages value
    */
   public boolean shouldSVGbeForced() {
      return forceSVGImages;
   }

}
