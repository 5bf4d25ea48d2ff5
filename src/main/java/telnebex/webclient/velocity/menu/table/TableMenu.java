/*
 * Builds the menu model behind a tabulated result view: one MenuItem per matrix variable, plus a
 * measure selector and, when requested, a tabulation-type selector. Each menu is a list of
 * Hashtables with keys "label", "id", "value" and an optional "selected". "id" names the request
 * parameter an entry sets, and "nothing" marks a separator or heading that sets nothing.
 * getCubeMenu drives the build: it works out the submode, sorts variables into stub, header and
 * layer axes from the matrix boundaries, and hands each one to the stub, header or layer builder,
 * which share addLevelsInMenu. The truncate flag switches to short labels and graph/map handling,
 * and all text comes from the translation bundle.
 */
package telnebex.webclient.velocity.menu.table;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.Protocol;
import telnebex.api.faster.Variable;
import telnebex.client.app.explorer.MDXQuery;
import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.ContentType;
import telnebex.client.app.explorer.data.GroupingTabulateCategory;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.SubsetRangeCalculator;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.cube.UrlHelper;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds one request and one TabulateData, so an instance serves a single request. All menu text is
 * read from the bundle fetched in the constructor.
 */
public class TableMenu extends UrlHelper {

  /**
   * Source of the Matrix that every builder reads: variables, boundaries, measures and content
   * type.
   */
  private TabulateData data;
  /**
   * Serves as the label of every separator entry. Its length is also the width that getTitle cuts
   * long variable titles to when truncate is set.
   */
  private final String separator = "-----------------------------";
  private Log log = LogFactory.getLog(getClass());
  private ResourceBundle translation;
  /**
   * When true, getCubeMenu appends the tabulation-type menu (col/row/raw/rowcol) after the other
   * menus.
   */
  private boolean createoptions = false;
  /**
   * Selects the compact variant: measure entries show only the statistic name, titles are
   * shortened, the submode follows the Parameters mode, levels start at 0, and a remove-measure
   * entry is added.
   */
  private boolean truncate = false;


  private HttpServletRequest request;
  /**
   * Axis codes returned by getAxisOfVariable and passed as the MenuItem type. The measure and
   * options menus use MDXQuery.SLICER and 100 instead.
   */
  private static final int STUB = 0;
  private static final int HEADER = 1;
  private static final int LAYERS = 2;

  /**
   * Leaves both the options menu and the compact variant switched off.
   */
  public TableMenu(HttpServletRequest request, TabulateData data) {
    this(request, data, false, false);
  }

  public TableMenu(HttpServletRequest request, TabulateData data, boolean createoptions, boolean truncate) {
    this.createoptions = createoptions;
    this.truncate = truncate;
    this.request = request;
    // The bundle is fetched once per instance. ResourceBundle.getString throws
    // MissingResourceException for an unknown key, and inside getCubeMenu that makes the whole
    // result null.
    this.translation = WebviewTranslation.getTranslation();
    this.data = data;
  }

  /**
   * True only when the measure list is non-null and has at least one entry.
   */
  public boolean getHasMeasure() {
    Matrix matrix = data.getTable();
    return matrix.getMeasureList() != null && matrix.getMeasureList().size() > 0;
  }

  public boolean getHasTableOptions() {
    return createoptions;
  }

  /**
   * The submode comes from the "submode" parameter and falls back to "table". With truncate, the
   * Parameters mode overrides it: "graph" gives "timeline" when timeline=true and "graph"
   * otherwise, and "map" gives "map". Any other mode keeps the request value, so truncate with
   * mode "table" and submode=graph still returns "graph".
   */
  public String getSubMode() {
    String submode = request.getParameter("submode");
    if (submode == null) {
      submode = "table";
    }

    if (truncate) {
      String mode = Parameters.get().getMode();
      if (mode == null) {
        mode = "table";
      }

      if (mode.equals("graph")) {
        if (request.getParameter("timeline") != null && request.getParameter("timeline").equals("true")) {
          submode = "timeline";
        } else {
          submode = "graph";
        }
      } else if (mode.equals("map")) {
        submode = "map";
      }
    }

    return submode;
  }

  /**
   * A request counts as a cube request when Parameters lists at least one cube. Cube menus leave
   * out the remove-from-table entries.
   */
  private boolean isCube() {
    return Parameters.get().getCubes().size() > 0;
  }

  /**
   * Any exception raised while building, including a missing translation key or a null Hashtable
   * value, is caught below and makes this return null. Callers must handle null as well as a list.
   */
  public List getCubeMenu() {


    try {
      List<MenuItem> menu = new ArrayList<MenuItem>();
      String submode = getSubMode();

      boolean isCube = isCube();

      Matrix matrix = data.getTable();

      // function for reading the id of variables
      if (matrix.getContentType() != ContentType.MEASURES) {
        getVariableObjects(request, matrix);
      } else {
        // Throws when the measure list is null or the selected index is outside it, which the
        // outer catch turns into a null menu.
        MeasureVariable mvar = (MeasureVariable) matrix.getMeasureList().get(matrix.getSelectedMeasure());
        if (mvar.getHasStdDev()) {
          getVariableObjects(request, matrix);
        }
      }


      // Stays NON_ADDITIVE when there is no measure list or no selected measure; the catch below
      // swallows the lookup failure.
      int measuretype = MeasureVariable.NON_ADDITIVE;
      try {
        MeasureVariable measure = (MeasureVariable) matrix.getMeasureList().get(matrix.getSelectedMeasure());
        measuretype = measure.getAdditivity();
      } catch (Exception e) {
        // test is case there are no measure variables
      }

      // Forcing FLOW makes addLevelsInMenu offer level 0 as well, unless the root category has
      // only one child.
      if (truncate) {
        measuretype = MeasureVariable.FLOW;
      }

      addDimensionMenus(matrix, measuretype, submode, isCube, menu);

      // measure stuff
      List measures = matrix.getMeasureList();

      // Worked out before the measure entries are built. It decides below whether the measure list
      // is emptied or reduced to a placeholder plus the remove entry.
      boolean measure_disabled = getIfdisplayMeasure(measures, matrix);

      if (measures != null) {
        // Without truncate, a matrix whose content is measures returns here. That skips both the
        // measure selector and the tabulation-type menu.
        if (!truncate && matrix.getContentType() == ContentType.MEASURES) {
          return menu;
        }
        int selected = matrix.getSelectedMeasure();
        List<Hashtable> element = new ArrayList<Hashtable>();
        // Each measure adds one entry per statistic it offers, in a fixed order: value, median,
        // mean, SE of mean, count, min, max, std dev, sum, then percentage and its SE. Each value
        // is "code|field", and an entry is selected only when both the measure index and the field
        // match the matrix's selection.
        for (int i = 0; i < measures.size(); i++) {
          MeasureVariable measureVariable = (MeasureVariable) measures.get(i);
          int selectedfield = matrix.getSelectedMeasureField();

          // The title falls back to the measure name when the label is null or blank.
          Hashtable<String, String> label = new Hashtable<String, String>();
          String title = measureVariable.getLabel();
          if (title == null || title.trim().length() == 0) {
            title = measureVariable.getName();
          }

          // add measure for value
          if (measureVariable.getHasValue()) {
            label = new Hashtable<String, String>();
            // Each statistic block passes the current title through the bundle again. The second
            // and later blocks therefore look up the text already translated as a key, and a
            // missing key throws into the outer catch.
            title = translation.getString(title);
            StringBuffer theTitle = new StringBuffer();
            // In truncate mode the value entry's label stays empty. Other statistics then show
            // only the statistic name, where the normal mode shows "Title (statistic)".
            if (!truncate) {
              theTitle.append(title);
            }
            if (!truncate) {
            }
            label.put("label", theTitle.toString());
            label.put("id", "measuretype");
            // The value joins the measure code and the ContentType constant with "|"; the
            // receiving side splits on that pipe.
            label.put("value", measureVariable.getCode() + "|" + ContentType.VALUE);
            if (i == selected && selectedfield == ContentType.VALUE) {
              label.put("selected", "selected");
            }

            element.add(label);
          }

          // add measure for median
          if (measureVariable.getHasMedian()) {
            label = new Hashtable<String, String>();
            title = translation.getString(title);
            StringBuffer theTitle = new StringBuffer();
            if (!truncate) {
              theTitle.append(title);
              theTitle.append(" (");
            }
            theTitle.append(translation.getString("meas.median"));
            if (!truncate) {
              theTitle.append(")");
            }
            label.put("label", theTitle.toString());
            label.put("id", "measuretype");
            label.put("value", measureVariable.getCode() + "|" + ContentType.MEDIAN);
            if (i == selected && selectedfield == ContentType.MEDIAN) {
              label.put("selected", "selected");
            }

            element.add(label);
          }

          // add measure for avg

          if (measureVariable.getHasAvg()) {
            label = new Hashtable<String, String>();
            title = translation.getString(title);
            StringBuffer theTitle = new StringBuffer();
            if (!truncate) {
              theTitle.append(title);
              theTitle.append(" (");
            }
            theTitle.append(translation.getString("meas.avg"));
            if (!truncate) {
              theTitle.append(")");
            }
            label.put("label", theTitle.toString());
            label.put("id", "measuretype");
            label.put("value", measureVariable.getCode() + "|" + ContentType.MEAN);
            if (i == selected && selectedfield == ContentType.MEAN) {
              label.put("selected", "selected");
            }

            element.add(label);
          }

          if (measureVariable.hasSEofMeanJRR()) {
            label = new Hashtable<String, String>();
            title = translation.getString(title);


            StringBuffer theTitle = new StringBuffer();
            if (!truncate) {
              theTitle.append(title);
              theTitle.append(" (");
            }
            // Measures with plausible values use a different SE label key; the field value stays
            // SEofMEAN.
            String fieldLabel = translation.getString("measure_se_of_mean");
            if (measureVariable.hasPlausibeValues()) {
              fieldLabel = translation.getString("measure_se_pv_of_mean");
            }
            theTitle.append(fieldLabel);

            if (!truncate) {
              theTitle.append(")");
            }
            label.put("label", theTitle.toString());
            label.put("id", "measuretype");
            label.put("value", measureVariable.getCode() + "|" + ContentType.SEofMEAN);
            if (i == selected && selectedfield == ContentType.SEofMEAN) {
              label.put("selected", "selected");
            }

            element.add(label);
          }

          // add measure for count
          if (measureVariable.getHasCount()) {
            label = new Hashtable<String, String>();
            title = translation.getString(title);

            StringBuffer theTitle = new StringBuffer();
            if (!truncate) {
              theTitle.append(title);
              theTitle.append(" (");
            }
            theTitle.append(translation.getString("meas.count"));
            if (!truncate) {
              theTitle.append(")");
            }
            label.put("label", theTitle.toString());
            label.put("id", "measuretype");
            label.put("value", measureVariable.getCode() + "|" + ContentType.N);
            if (i == selected && selectedfield == ContentType.N) {
              label.put("selected", "selected");
            }

            element.add(label);
          }

          // add measure for min
          if (measureVariable.getHasMin()) {
            label = new Hashtable<String, String>();
            title = translation.getString(title);

            StringBuffer theTitle = new StringBuffer();
            if (!truncate) {
              theTitle.append(title);
              theTitle.append(" (");
            }
            theTitle.append(translation.getString("meas.min"));
            if (!truncate) {
              theTitle.append(")");
            }
            label.put("label", theTitle.toString());
            label.put("id", "measuretype");
            label.put("value", measureVariable.getCode() + "|" + ContentType.MIN);
            if (i == selected && selectedfield == ContentType.MIN) {
              label.put("selected", "selected");
            }
            element.add(label);
          }
          // add measure for max
          if (measureVariable.getHasMax()) {
            label = new Hashtable<String, String>();
            title = translation.getString(title);

            StringBuffer theTitle = new StringBuffer();
            if (!truncate) {
              theTitle.append(title);
              theTitle.append(" (");
            }
            theTitle.append(translation.getString("meas.max"));
            if (!truncate) {
              theTitle.append(")");
            }
            label.put("label", theTitle.toString());
            label.put("id", "measuretype");
            label.put("value", measureVariable.getCode() + "|" + ContentType.MAX);
            if (i == selected && selectedfield == ContentType.MAX) {
              label.put("selected", "selected");
            }
            element.add(label);
          }
          // add measure for stdDev
          if (measureVariable.getHasStdDev()) {
            label = new Hashtable<String, String>();
            title = translation.getString(title);

            StringBuffer theTitle = new StringBuffer();
            if (!truncate) {
              theTitle.append(title);
              theTitle.append(" (");
            }
            theTitle.append(translation.getString("meas.stdev"));
            if (!truncate) {
              theTitle.append(")");
            }
            label.put("label", theTitle.toString());
            label.put("id", "measuretype");
            label.put("value", measureVariable.getCode() + "|" + ContentType.STD_DEV);
            if (i == selected && selectedfield == ContentType.STD_DEV) {
              label.put("selected", "selected");
            }

            element.add(label);
          }
          // add measure for sum
          if (measureVariable.getHasSum()) {
            label = new Hashtable<String, String>();
            title = translation.getString(title);

            StringBuffer theTitle = new StringBuffer();
            if (!truncate) {
              theTitle.append(title);
              theTitle.append(" (");
            }
            theTitle.append(translation.getString("meas.sum"));
            if (!truncate) {
              theTitle.append(")");
            }
            label.put("label", theTitle.toString());
            label.put("id", "measuretype");
            label.put("value", measureVariable.getCode() + "|" + ContentType.SUM);
            if (i == selected && selectedfield == ContentType.SUM) {
              label.put("selected", "selected");
            }
            element.add(label);
          }

          // Percentage entries are offered only when the last variable in default order is also
          // the variable at the last header position (boundary2 - 1) of the current layout.
          TabulateVariable[] breaks = matrix.getAllVariables();
          TabulateVariable lastBreak = breaks[breaks.length - 1];
          int boundary2 = matrix.getBoundary2();
          if (lastBreak.getCode().equals(matrix.getVariable(boundary2 - 1).getCode())) {
            // The percentage entry needs only hasPct, and its standard-error entry below only
            // hasSEofPCTJRR.
            if (measureVariable.hasPct()) {
              label = new Hashtable<String, String>();
              title = translation.getString(title);

              StringBuffer theTitle = new StringBuffer();
              if (!truncate) {
                theTitle.append(title);
                theTitle.append(" (");
              }
              theTitle.append(translation.getString("measure_pct"));
              if (!truncate) {
                theTitle.append(")");
              }
              label.put("label", theTitle.toString());
              label.put("id", "measuretype");
              label.put("value", measureVariable.getCode() + "|" + ContentType.PCT);
              if (i == selected && selectedfield == ContentType.PCT) {
                label.put("selected", "selected");
              }

              element.add(label);
            }

            if (measureVariable.hasSEofPCTJRR()) {
              label = new Hashtable<String, String>();
              title = translation.getString(title);


              StringBuffer theTitle = new StringBuffer();
              if (!truncate) {
                theTitle.append(title);
                theTitle.append(" (");
              }
              String fieldTitle = translation.getString("measure_se_of_pct");
              if (measureVariable.hasPlausibeValues()) {
                fieldTitle = translation.getString("measure_se_pv_of_pct");
              }

              theTitle.append(fieldTitle);
              if (!truncate) {
                theTitle.append(")");
              }
              label.put("label", theTitle.toString());
              label.put("id", "measuretype");
              label.put("value", measureVariable.getCode() + "|" + ContentType.SEofPCT);
              if (i == selected && selectedfield == ContentType.SEofPCT) {
                label.put("selected", "selected");

              }
              element.add(label);
            }
          }

        }

        // Truncate mode ends the list with a separator entry whose value is "nothing", followed by
        // a remove-measure entry that carries its own id.
        boolean addedRemove = false;
        if (truncate) {
          Hashtable<String, String> label = new Hashtable<String, String>();
          label.put("label", separator);
          label.put("id", "measuretype");
          label.put("value", "nothing");
          element.add(label);

          label = new Hashtable<String, String>();
          label.put("label", translation.getString("remove_measure"));
          label.put("id", "removemeasure");
          label.put("value", "removemeasure");
          element.add(label);

          addedRemove = true;
        }
        // When the measure choice is disabled: without a remove entry the list is emptied; with
        // one it becomes a blank placeholder plus the remove entry. The flag is then reset, so the
        // measure MenuItem is always created enabled.
        if (measure_disabled) {
          if (!addedRemove) {
            element.clear();
          } else {
            Hashtable last = element.get(element.size() - 1);
            element.clear();
            Hashtable<String, String> empty = new Hashtable<String, String>();
            empty.put("label", "");
            empty.put("id", "measuretype");
            empty.put("value", "nothing");
            element.add(empty);
            element.add(last);
          }
          measure_disabled = false;
        }
        // The measure menu has no variable and no title and is typed as MDXQuery.SLICER, so it can
        // be told apart from the axis menus.
        menu.add(new MenuItem(null, null, element, MDXQuery.SLICER, "", measure_disabled, request));
      }

      // For measure content the element list stays empty, so the options menu is added with no
      // entries. For other content it has four entries, and it is disabled when the matrix holds
      // only one variable.
      if (createoptions) {
        List<Hashtable> element = new ArrayList<Hashtable>();
        boolean disabled = false;

        if (matrix.getContentType() != ContentType.MEASURES) {
          if (matrix.getVariableCount() == 1) {
            disabled = true;
          }

          String mode = Parameters.get().getMode();
          if (mode == null) {
            mode = "table";
          }

          // The current tabulation type marks which of the four entries is selected; a null value
          // would throw into the outer catch.
          String content = Parameters.get().getTabularContentType();
          Hashtable<String, String> type = new Hashtable<String, String>();
          type.put("label", translation.getString("tab.col"));
          type.put("id", "tabcontenttype");
          type.put("value", "col");
          if (content.equals("col")) {
            type.put("selected", "selected");
          }
          element.add(type);

          type = new Hashtable<String, String>();
          type.put("label", translation.getString("tab.row"));
          type.put("id", "tabcontenttype");
          type.put("value", "row");
          if (content.equals("row")) {
            type.put("selected", "selected");
          }
          element.add(type);

          type = new Hashtable<String, String>();
          type.put("label", translation.getString("tab.raw"));
          type.put("id", "tabcontenttype");
          type.put("value", "raw");
          if (content.equals("raw")) {
            type.put("selected", "selected");
          }
          element.add(type);

          type = new Hashtable<String, String>();
          type.put("label", translation.getString("tab.rowcol"));
          type.put("id", "tabcontenttype");
          type.put("value", "rowcol");
          if (content.equals("rowcol")) {
            type.put("selected", "selected");
          }
          element.add(type);

        }


        // The options menu uses type 100, outside the axis codes 0 to 2.
        menu.add(new MenuItem(null, translation.getString("tab.type"), element, 100, "", disabled, request));
      }
      return menu;

    } catch (Exception e) {
      // The stack trace goes to standard error rather than the class log, and the caller receives
      // null in place of a partial menu.
      e.printStackTrace();
      //there are no variables yet
      return null;
    }
  }

  /**
   * Returns true only in truncate mode. In table mode, a single measure that has a mean is
   * disabled when there are no stub variables (boundary 0) or no header variables (boundary equals
   * boundary2). In graph mode with measures, it is disabled for the chart types listed below.
   */
  private boolean getIfdisplayMeasure(List measures, Matrix matrix) {
    boolean measure_disabled = false;
    if (truncate) {
      String mode = Parameters.get().getMode();
      if (mode == null) {
        mode = "table";
      }
      if (mode.equals("table")) {
        if (measures != null && measures.size() == 1) {
          MeasureVariable measure = (MeasureVariable) matrix.getMeasureList().get(0);
          if (measure.getHasAvg()) {
            if (matrix.getBoundary() == 0) {
              measure_disabled = true;
            }

            if (matrix.getBoundary() == matrix.getBoundary2()) {
              measure_disabled = true;
            }
          }
        }
      } else if (mode.equals("graph") && data.usesMeasures()) {
        String chart_type = Parameters.get().getChartType();
        if (chart_type != null) {
          String[] types = new String[]{"D23", "D24", "D25", "D26", "D32"};
          for (String type : types) {
            if (chart_type.equals(type)) {
              measure_disabled = true;
            }
          }
        }
      }
    }
    return measure_disabled;
  }

  /**
   * Walks the variables in default order, but takes each one's axis from the current layout. Every
   * menu gets, in order: a heading, the axis-specific entries, a choose-category entry, an
   * optional insert-grouping entry, and the subset link.
   */
  private void addDimensionMenus(Matrix matrix, int measuretype, String submode, boolean cube, List<MenuItem> menu) {
    Hashtable<String, TabulateVariable> headerH = new Hashtable<String, TabulateVariable>();
    Hashtable<String, TabulateVariable> stubH = new Hashtable<String, TabulateVariable>();
    Hashtable<String, TabulateVariable> layerH = new Hashtable<String, TabulateVariable>();

    getCurrentOrderOfVars(matrix, stubH, headerH, layerH);

    TabulateVariable[] defaultOrder = matrix.getAllVariables();

    for (TabulateVariable variable : defaultOrder) {
      List<Hashtable> element = new ArrayList<Hashtable>();
      // Returns -1 when the variable is on no axis. Assertions are usually off, so then no axis
      // branch runs and the menu has only its heading and the shared entries.
      int axis = getAxisOfVariable(variable, stubH, headerH, layerH);

      Hashtable<String, String> label = new Hashtable<String, String>();
      // The title is null when truncate is off, so those MenuItems carry only the label put into
      // the heading entry.
      String title = getTitle(label, variable);
      element.add(label);

      if (axis == STUB) {
        createStubMenu(variable, element, measuretype, matrix, submode, cube);
      } else if (axis == HEADER) {
        createHeaderMenu(variable, element, measuretype, matrix, submode, cube);
      } else if (axis == LAYERS) {
        createLayerMenu(variable, element, request, matrix, submode, cube);
      }
      createChooseCat(element);
      createInsertGrouping(element, variable, data, request);
      // The subset link does not depend on the variable; it is rebuilt for each menu with the same
      // content.
      String link = createSubsetLink(request);
      menu.add(new MenuItem(variable, title, element, axis, link, false, request));
    }
  }

  /**
   * In truncate mode the title is the label, or the name if the label is blank, or "" if both are
   * missing. A title longer than the separator is cut to the separator length minus 3 and given
   * "...", so it ends exactly as long as the separator. Otherwise the raw label is stored, and a
   * null label makes Hashtable.put throw.
   */
  private String getTitle(Hashtable<String, String> label, TabulateVariable variable) {
    String title = null;
    if (truncate) {
      title = variable.getLabel();
      if (title == null || title.trim().length() == 0) {
        title = variable.getName();
      }
      if (title == null) {
        title = "";
      }
      if (title.length() > separator.length()) {
        title = title.substring(0, separator.length() - 3);
        title += "...";
      }
      label.put("label", title);
    } else {
      label.put("label", variable.getLabel());
    }
    label.put("id", "nothing");
    return title;
  }

  /**
   * Stub is checked first, then header, then layer, so a code present in several tables is placed
   * on the earliest of those axes.
   */
  private int getAxisOfVariable(TabulateVariable variable, Hashtable<String, TabulateVariable> stubH,
                                Hashtable<String, TabulateVariable> headerH, Hashtable<String, TabulateVariable> layerH) {
    int axis = -1;

    if (stubH.containsKey(variable.getCode())) {
      axis = STUB;
    } else if (headerH.containsKey(variable.getCode())) {
      axis = HEADER;
    } else if (layerH.containsKey(variable.getCode())) {
      axis = LAYERS;
    }

    assert axis != -1;
    return axis;
  }

  /**
   * Positions below getBoundary are stub, positions below getBoundary2 are header, the rest are
   * layers. For example, with boundary 2, boundary2 3 and five variables, positions 0 and 1 go to
   * stub, 2 to header, and 3 and 4 to layers. The order array is used only for its length;
   * variables are fetched by position.
   */
  private void getCurrentOrderOfVars(Matrix matrix, Hashtable<String, TabulateVariable> stubH, Hashtable<String, TabulateVariable> headerH, Hashtable<String, TabulateVariable> layerH) {
    int[] order = matrix.getOrderOfVars();
    for (int i = 0; i < order.length; i++) {

      TabulateVariable var = matrix.getVariable(i);
      if (i < matrix.getBoundary()) {
        stubH.put(var.getCode(), var);
      } else if (i < matrix.getBoundary2()) {
        headerH.put(var.getCode(), var);
      } else {
        layerH.put(var.getCode(), var);

      }
    }

  }


  /**
   * Reads the stubs, headers and layers parameters in that order and looks up each code in the
   * Protocol database. It sets the database ID as the valid name of the matrix variable at a
   * running position, which advances only after a successful lookup. The returned map is keyed by
   * short ID, so duplicate short IDs keep the last variable.
   */
  private Hashtable getVariableObjects(HttpServletRequest request, Matrix matrix) {
    Hashtable<String, Variable> object = new Hashtable<String, Variable>();

    int matrixcounter = 0;
    String[] stubs = request.getParameterValues("stubs");
    if (stubs != null) {
      for (String code : stubs) {
        try {
          Variable var = (Variable) Protocol.getDB().retrieve(code);
          object.put(var.getShortId(), var);
          TabulateVariable variable = matrix.getVariable(matrixcounter);
          variable.setValidName(var.getID().toString());
          matrixcounter++;
        } catch (java.lang.Exception e) {
          // The variable does not exists or some serious error occur
          // if this happens there will be a discrepency between the matrix order and the object sequence when
          //this is used
        }
      }
    }
    String[] headers = request.getParameterValues("headers");
    if (headers != null) {
      for (String code : headers) {
        try {
          Variable var = (Variable) Protocol.getDB().retrieve(code);
          object.put(var.getShortId(), var);
          TabulateVariable variable = matrix.getVariable(matrixcounter);
          variable.setValidName(var.getID().toString());
          matrixcounter++;
        } catch (java.lang.Exception e) {
          // The variable does not exists or some serious error occur
          // if this happens there will be a discrepency between the matrix order and the object sequence when
          //this is used
        }
      }
    }
    String[] layers = request.getParameterValues("layers");
    if (layers != null) {
      for (String code : layers) {
        try {
          Variable var = (Variable) Protocol.getDB().retrieve(code);
          object.put(var.getShortId(), var);
          TabulateVariable variable = matrix.getVariable(matrixcounter);
          variable.setValidName(var.getID().toString());
          matrixcounter++;
        } catch (java.lang.Exception e) {
          // The variable does not exists or some serious error occur
          // if this happens there will be a discrepency between the matrix order and the object sequence when
          //this is used
        }
      }
    }

    return object;
  }

  /**
   * Produces servlet prefix, "?", the filtered query and a subsetmode=subsetframe pair. With no
   * query string the result starts "prefix?&amp;", which is an empty first pair.
   */
  private String createSubsetLink(HttpServletRequest request) {
    StringBuffer link = new StringBuffer();
    link.append(ServletUtils.getServletUrlPrefix(request, null)).append("?");
    String query = request.getQueryString();
    if (query != null) {
      // An empty removal list is passed, so the filtered query keeps all of its parameters.
      query = URLUtils.excludeQueryParameter(new String[0]);
    } else {
      query = "";
    }
    link.append(query);

    // "&amp;" is used because the link is written into HTML markup.
    link.append("&amp;").append(HTMLUtils.encode("subsetmode")).append("=").append(HTMLUtils.encode("subsetframe"));


    return link.toString();
  }

  /**
   * Adds a separator and a choose-category entry whose id and value are both "choosecat", so the
   * client can open a category picker.
   */
  private void createChooseCat(List<Hashtable> element) {
    Hashtable<String, String> sep = new Hashtable<String, String>();
    sep.put("label", separator);
    sep.put("id", "nothing");
    element.add(sep);

    sep = new Hashtable<String, String>();
    String label = "choosecat";
    label = translation.getString(label);
    sep.put("label", label);
    sep.put("id", "choosecat");
    sep.put("value", "choosecat");

    element.add(sep);
  }

  /**
   * Only added when WebProperties allows calculations. The value is a full URL: the current query
   * minus insertmode and group, then insertmode=insertgroup, togroup with this variable's code,
   * and one group pair per grouping category across all matrix variables.
   */
  private void createInsertGrouping(List<Hashtable> element, TabulateVariable variable, TabulateData data, HttpServletRequest request) {
    if (!WebProperties.getInstance(false).allowCalculations()) {
      return;
    }
    StringBuffer link = new StringBuffer();
    link.append(ServletUtils.getServletUrlPrefix(request, null)).append("?");
    String query = request.getQueryString();
    if (query != null) {
      String[] remove = new String[]{"insertmode", "group"};
      query = URLUtils.excludeQueryParameter(remove);
    } else {
      query = "";
    }
    link.append(query);

    link.append("&amp;").append(HTMLUtils.encode("insertmode")).append("=").append(HTMLUtils.encode("insertgroup"));
    if (link.charAt(link.length() - 1) != '?') {
      link.append("&amp;");
    }
    link.append(HTMLUtils.encode("togroup")).append("=").append(HTMLUtils.encode(variable.getCode()));

    Matrix matrix = data.getTable();

    // Add all groups seperately as variables for show-hide
    int[] orders = matrix.getOrderOfVars();
    // Groups from every variable, not just the target, go onto the link so their show/hide state
    // survives the request.
    for (int j = 0; j < orders.length; j++) {
      TabulateVariable var = matrix.getVariable(j);
      link.append(createGroupsOnLink(var));
    }


    Hashtable<String, String> sep = new Hashtable<String, String>();
    sep.put("label", separator);
    sep.put("id", "nothing");
    element.add(sep);

    sep = new Hashtable<String, String>();
    String label = "insertgroup";
    label = translation.getString(label);
    sep.put("label", label);
    sep.put("id", "insertgroup");

    sep.put("value", link.toString());
    element.add(sep);
  }

  /**
   * Builds one "&amp;group=..." pair per grouping category of the variable. A WebException from
   * createGroupLink leaves that category out of the link, and an encoding failure is only printed.
   */
  private StringBuffer createGroupsOnLink(TabulateVariable variable) {
    StringBuffer buffer = new StringBuffer();
    List groups = variable.getGroupingCategories();
    for (int i = 0; i < groups.size(); i++) {
      GroupingTabulateCategory category = (GroupingTabulateCategory) groups.get(i);
      try {
        String group = createGroupLink(variable, category);
        buffer.append("&amp;").append(HTMLUtils.encode("group")).append("=").append(HTMLUtils.encode(group));
      } catch (WebException e) {
        // group code not found in variable should be removed
        log.debug("Removing the category: " + category.getCode());
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    return buffer;
  }


  /**
   * Lists every category of a layer variable as a slice choice under the parameter "<code>slice",
   * then adds move, layer-to-graph and remove actions according to the submode and cube flag.
   */
  private void createLayerMenu(TabulateVariable variable, List<Hashtable> element, HttpServletRequest request, Matrix matrix, String submode, boolean isCube) {
// Add categories-starts here
    Hashtable<String, String> label = new Hashtable<String, String>();
    label.put("label", separator);
    label.put("id", "nothing");
    element.add(label);

    Category[] cats = variable.getCategories();
    // One slice value per variable; it decides which category entry is selected below.
    String slice = request.getParameter(variable.getCode() + "slice");

    for (int i = 0; i < cats.length; i++) {
      TabulateCategory cat = (TabulateCategory) cats[i];
      label = new Hashtable<String, String>();

      String catLabel = cat.getLabel();
      if (catLabel == null || catLabel.length() == 0) {
        catLabel = cat.getCode();
      }

      label.put("label", catLabel);
      label.put("id", variable.getCode() + "slice");
      label.put("value", cat.getCode());

      // there is only one slice pr variable property

      if (slice != null && variable.contains(slice)) {
        if (slice.equals(cat.getCode())) {
          label.put("selected", "selected");
        }
      } else {
        if (variable.getType() == TabulateVariable.TIME) {
          if (i == cats.length - 1) {
            label.put("selected", "selected");
          }
        } else {
          if (i == 0) {
            label.put("selected", "selected");
          }
        }
      }
      element.add(label);
    }
// Add categories-ends here

    // shouls we display layers choice
    boolean display = true;
    // Graph and timeline views offer no move-to-stub/header entries for layers.
    if (submode.equals("graph") || submode.equals("timeline")) {
      display = false;
    }

    // istime ends up true only for a time variable in graph submode, or for any variable in map
    // submode. Either case suppresses the move entries, the layer-to-graph entry and the separator
    // before them.
    boolean istime = variable.getType() == TabulateVariable.TIME;
    if (istime) {
      istime = submode.equals("graph");
    }

    if (submode.equals("map") || istime) {
      display = false;
      istime = true;
    } else {
      label = new Hashtable<String, String>();
      label.put("label", separator);
      label.put("id", "nothing");
      element.add(label);
    }

    // Move entries carry the valid name that getVariableObjects stored, under the same content
    // condition used in getCubeMenu. Otherwise they carry the plain code.
    String code = variable.getCode();

    if (matrix.getContentType() != ContentType.MEASURES) {
      code = variable.getValidName();
    } else {
      MeasureVariable mvar = (MeasureVariable) matrix.getMeasureList().get(matrix.getSelectedMeasure());
      if (mvar.getHasStdDev()) {
        code = variable.getValidName();
      }
    }

    // can this variable be added - stubs
    if (display) {
      label = new Hashtable<String, String>();
      String lab = "movetostub";
      lab = translation.getString(lab);
      label.put("label", lab);

      label.put("id", "stubs");
      label.put("value", code);
      element.add(label);

      label = new Hashtable<String, String>();
      lab = "movetohead";
      lab = translation.getString(lab);
      label.put("label", lab);
      label.put("id", "headers");
      label.put("value", code);
      element.add(label);
    }

    // can this variable be added - stubs
    if (!istime && !submode.equals("map") && !submode.equals("table")) {
      label = new Hashtable<String, String>();
      String lab = "layertograph";
      lab = translation.getString(lab);
      label.put("label", lab);
      label.put("id", "stubs");
      label.put("value", code);
      element.add(label);
    }

    // Non-cube requests get a separator and a remove entry whose label key follows the submode.
    // Its value is always the plain code, not the valid name.
    if (!isCube) {
      label = new Hashtable<String, String>();
      label.put("label", separator);
      label.put("id", "nothing");
      element.add(label);

      label = new Hashtable<String, String>();
      String lab = "removefromtable";

      if (submode.equals("graph") || submode.equals("timeline")) {
        lab = "removefromgraph";
      } else if (submode.equals("map")) {
        lab = "removefrommap";
      }
      lab = translation.getString(lab);
      label.put("label", lab);
      label.put("id", "remove");
      label.put("value", variable.getCode());
      element.add(label);
    }
  }


  /**
   * In graph or timeline submode a NORMAL header variable gets graph=true and display=false, and
   * addLevelsInMenu turns display back on when more than one variable is off the layer axis. Time
   * variables in timeline submode and all variables in map submode get display=false and
   * graph=false.
   */
  private void createHeaderMenu(TabulateVariable variable, List<Hashtable> element, int measuretype, Matrix matrix, String submode, boolean isCube) {
    //if this is time variable and submode is timeline

    boolean display = true;
    if (variable.getType() == TabulateVariable.TIME && submode.equals("timeline")) {
      display = false;
    }

    boolean graph = false;
    if (submode.equals("map")) {
      display = false;
      graph = false;
    }

    if (variable.getType() == TabulateVariable.NORMAL && (submode.equals("timeline") || submode.equals("graph"))) {
      display = false;
      graph = true;
    }

    addLevelsInMenu(variable, element, display, measuretype, submode, graph, matrix);
    // handle stubs and layers links

    String code = variable.getCode();
    if (matrix.getContentType() != ContentType.MEASURES) {
      code = variable.getValidName();
    } else {
      MeasureVariable mvar = (MeasureVariable) matrix.getMeasureList().get(matrix.getSelectedMeasure());
      if (mvar.getHasStdDev()) {
        code = variable.getValidName();
      }
    }

    Hashtable<String, String> label = null;
    // In table submode the header always gets move-to-stub and move-to-layers; submode is "table"
    // here, so the inner test settles on "movetolayers".
    if (submode.equals("table")) {
      label = new Hashtable<String, String>();
      String lab = "movetostub";
      lab = translation.getString(lab);
      label.put("label", lab);

      label.put("id", "stubs");
      label.put("value", code);
      element.add(label);

      label = new Hashtable<String, String>();

      if (submode.equals("graph") || submode.equals("timeline")) {
        lab = "removefromgraph";
      } else if (submode.equals("map")) {
        lab = "removefrommap";
      } else {

        lab = "movetolayers";
      }
      lab = translation.getString(lab);
      label.put("label", lab);
      label.put("id", "layers");
      label.put("value", code);
      element.add(label);
    } else {
      // Outside table mode a header can move to layers only if another non-layer variable remains
      // (boundary2 above 1), and not when it is the time variable of a timeline.
      boolean addRemove = true;
      if (matrix.getBoundary2() == 1) {
        addRemove = false;
      }

      if (addRemove) {
        if (submode.equals("timeline") && variable.getType() == TabulateVariable.TIME) {
          addRemove = false;
        }
      }

      if (addRemove) {
        label = new Hashtable<String, String>();
        String lab = "movetolayers";
        if (isCube) {
          lab = "removefromgraphtolayers";
        }
        lab = translation.getString(lab);
        label.put("label", lab);
        label.put("id", "layers");
        label.put("value", code);
        element.add(label);
      } else {
        // With no move entry to follow, this removes the trailing separator that addLevelsInMenu
        // appended because display was true. It relies on this method's display value, which is
        // never true unless addLevelsInMenu's was too.
        if (display) {
          element.remove(element.size() - 1);
        }
      }
    }

    // cube stuff will not go any further
    if (isCube) {
      return;
    }

    // The time axis of a timeline and the geographical axis of a map cannot be removed, so they
    // get no remove entry.
    if (submode.equals("timeline") && variable.getType() == TabulateVariable.TIME) {
      return;
    }

    if (submode.equals("map") && variable.getType() == TabulateVariable.GEOGRAPHICAL) {
      return;
    }


    // The remove entry's label key follows the submode, and its value is always the plain code.
    label = new Hashtable<String, String>();
    label.put("label", separator);
    label.put("id", "nothing");
    element.add(label);

    label = new Hashtable<String, String>();
    String lab = "removefromtable";

    if (submode.equals("graph") || submode.equals("timeline")) {
      lab = "removefromgraph";
    } else if (submode.equals("map")) {
      lab = "removefrommap";
    }
    lab = translation.getString(lab);
    label.put("label", lab);
    label.put("id", "remove");
    label.put("value", variable.getCode());
    element.add(label);
  }

  /**
   * Mirrors createHeaderMenu with three differences: GEOGRAPHICAL variables are treated like
   * NORMAL ones in graph and timeline, table mode offers move-to-header in place of move-to-stub,
   * and a geographical variable in a map cannot move to layers.
   */
  private void createStubMenu(TabulateVariable variable, List<Hashtable> element, int measuretype, Matrix matrix, String submode, boolean isCube) {
    //if this is time variable and submode is timeline

    boolean display = true;
    if (variable.getType() == TabulateVariable.TIME && submode.equals("timeline")) {
      display = false;
    }

    boolean graph = false;
    if (submode.equals("map")) {
      display = false;
      graph = false;
    }

    if ((variable.getType() == TabulateVariable.NORMAL || variable.getType() == TabulateVariable.GEOGRAPHICAL) && (submode.equals("timeline") || submode.equals("graph"))) {
      display = false;
      graph = true;
    }


    addLevelsInMenu(variable, element, display, measuretype, submode, graph, matrix);
    // handle stubs and layers links

    String code = variable.getCode();
    if (matrix.getContentType() != ContentType.MEASURES) {
      code = variable.getValidName();
    } else {
      MeasureVariable mvar = (MeasureVariable) matrix.getMeasureList().get(matrix.getSelectedMeasure());
      if (mvar.getHasStdDev()) {
        code = variable.getValidName();
      }
    }
    Hashtable<String, String> label = null;

    // Submode is "table" inside this branch, so the second entry always uses the "movetolayers"
    // key.
    if (submode.equals("table")) {
      label = new Hashtable<String, String>();
      String lab = "movetohead";
      lab = translation.getString(lab);
      label.put("label", lab);
      label.put("id", "headers");
      label.put("value", code);
      element.add(label);

      label = new Hashtable<String, String>();
      if (submode.equals("graph") || submode.equals("timeline")) {
        lab = "removefromgraph";
      } else if (submode.equals("map")) {
        lab = "removefrommap";
      } else {

        lab = "movetolayers";
      }
      lab = translation.getString(lab);
      label.put("label", lab);
      label.put("id", "layers");
      label.put("value", code);
      element.add(label);
    } else {
      // Blocked when the stub variable is the only non-layer variable, the time variable of a
      // timeline, or the geographical variable of a map.
      boolean addRemove = true;
      if (matrix.getBoundary2() == 1) {
        addRemove = false;
      }

      if (addRemove) {
        if (submode.equals("timeline") && variable.getType() == TabulateVariable.TIME) {
          addRemove = false;
        }

        if (submode.equals("map") && variable.getType() == TabulateVariable.GEOGRAPHICAL) {
          addRemove = false;
        }
      }

      if (addRemove) {
        label = new Hashtable<String, String>();
        String lab = "movetolayers";
        if (isCube) {
          lab = "removefromgraphtolayers";
        }
        lab = translation.getString(lab);
        label.put("label", lab);
        label.put("id", "layers");
        label.put("value", code);
        element.add(label);
      } else {
        // Drops the trailing separator appended by addLevelsInMenu, so the menu does not end in a
        // dangling separator.
        if (display) {
          element.remove(element.size() - 1);
        }
      }
    }

    // cube stuff will not go any further
    if (isCube) {
      return;
    }

    if (submode.equals("timeline") && variable.getType() == TabulateVariable.TIME) {
      return;
    }

    if (submode.equals("map") && variable.getType() == TabulateVariable.GEOGRAPHICAL) {
      return;
    }


    label = new Hashtable<String, String>();
    label.put("label", separator);
    label.put("id", "nothing");
    element.add(label);

    label = new Hashtable<String, String>();
    String lab = "removefromtable";

    if (submode.equals("graph") || submode.equals("timeline")) {
      lab = "removefromgraph";
    } else if (submode.equals("map")) {
      lab = "removefrommap";
    }
    lab = translation.getString(lab);
    label.put("label", lab);
    label.put("id", "remove");
    label.put("value", variable.getCode());
    element.add(label);
  }

  /**
   * Adds one level choice under "<code>subset" for each level from start to the last, marking the
   * currently selected level. For example, a time variable with three levels and a STOCK measure
   * starts at 2, so only the last level is offered. A non-time variable with a FLOW measure starts
   * at 0, unless its root category has only one child, in which case it starts at 1.
   */
  private void addLevelsInMenu(TabulateVariable variable, List<Hashtable> element, boolean display, int measuretype, String submode, boolean graph, Matrix matrix) {
    Hashtable<String, String> table = new Hashtable<String, String>();
    table.put("label", separator);
    table.put("id", "nothing");
    element.add(table);

    // In graph mode with more than one non-layer variable, a closing separator is always added
    // after the levels.
    if (graph && matrix.getBoundary2() > 1) {
      display = true;
    }

    int start = 1;
    // Level 0 is offered only for measure types other than NON_ADDITIVE, and getCubeMenu forces
    // FLOW when truncate is set.
    if (measuretype != MeasureVariable.NON_ADDITIVE) {
      start = 0;
    }

    if (variable.getType() == TabulateVariable.TIME && measuretype == MeasureVariable.STOCK) {
      start = variable.getNumLevels() - 1;
    }

    if (start == 0 && variable.getRootCategory().getChildCount() == 1) {
      start = 1;
    }

    int selected = variable.getLevelOfSelectedCategories();
    for (int i = start; i < variable.getNumLevels(); i++) {
      // In map submode, levels without a map ID are skipped, so only levels that can be drawn
      // appear.
      if (submode.equals("map")) {
        // add only levels which have maps avail...
        String map = variable.getMapID(i);
        if (map == null || map.length() == 0) {
          continue;
        }
      }
      table = new Hashtable<String, String>();
      table.put("label", variable.getLevelName(i));
      table.put("id", variable.getCode() + "subset");
      if (i == selected) {
        table.put("selected", "selected");
      }
      // The value is the level's range followed by the codes of the grouping categories that are
      // showing, joined by commas. A range R with showing groups G1 and G2 gives "R,G1,G2", which
      // keeps visible groups in the subset after the level changes.
      String subset = SubsetRangeCalculator.calculateRangeFromLevel(variable, i);
      List<GroupingTabulateCategory> list = variable.getGroupingCategories();
      for (int j = 0; j < list.size(); j++) {
        GroupingTabulateCategory category = list.get(j);
        if (category.getIsShowing()) {
          subset += "," + category.getCode();
        }
      }
      table.put("value", subset);
      element.add(table);
    }

    // The closing separator only appears when display is true; the stub and header builders later
    // remove it when no move entry follows.
    if (display) {
      table = new Hashtable<String, String>();
      table.put("label", separator);
      table.put("id", "nothing");
      element.add(table);
    }

  }
}
