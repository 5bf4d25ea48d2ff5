package telnebex.webclient.table;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.Protocol;
import telnebex.api.faster.Variable;
import telnebex.client.app.explorer.data.ContentType;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.velocity.servlet.Parameters;

/**
 * A class for managing and presentation of tabulation tables.
 * Extends TableInfo
 */
public class TabulateTableInfo extends TableInfo {

    /**
     * These three lists hold the matrix's TabulateVariable objects, split by their position in the
     * matrix order.
     */
    private List layers;
    private List stubs;
    private List headers;
    private Matrix table;
    private boolean isCube;
    private List<DimensionLabel> stubVars;
    private List<DimensionLabel> headVars;

    /**
     * This maps a layer category's text to the footnote number shown as a superscript after its
     * label.
     */
    private Map<String, String> items = new Hashtable<String, String>();

    public TabulateTableInfo(telnebex.client.app.explorer.data.Matrix table, HttpServletRequest request) {
        super(request);
        this.table = table;
        this.layers = new Vector();
        this.stubs = new Vector();
        this.headers = new Vector();
        this.isCube = false;
        // With a null table all three lists stay empty and isCube stays false.
        sortVariables();
        computeIsCube();
    }

    /**
     * Sets the isCube field specifying that this instance of the tabulation table is a cube if
     * the matrix has measures and no standard deviations. If there are no measures, it is neither a cube
     * nor a measure table, thus not a cube.
     */
    public void computeIsCube() {
        if (table == null) {
            this.isCube = false;
            return;
        }
        // Only the first measure is checked. The matrix is a cube exactly when that measure has no
        // standard deviation.
        List list = table.getMeasureList();
        if (list == null || list.size() == 0) {
            this.isCube = false;
            return;
        }
        MeasureVariable variable = ((MeasureVariable) list.get(0));
        this.isCube = !variable.getHasStdDev();
    }

    /**
     * Sorts the variables of the table into the lists layers, stubs and headers.
     */
    private void sortVariables() {
        if (table == null) {
            return;
        }
        // Positions below getBoundary are stubs, positions up to getBoundary2 are headers, and the
        // rest are layers. With 4 variables, boundary 1 and boundary2 3, position 0 is a stub, 1
        // and 2 are headers and 3 is a layer.
        for (int i = 0; i < table.getOrderOfVars().length; i++) {
            if (i < table.getBoundary()) {
                stubs.add(table.getVariable(i));
            } else if (i < table.getBoundary2()) {
                headers.add(table.getVariable(i));
            } else if (i >= table.getBoundary2()) {
                layers.add(table.getVariable(i));
            }
        }
    }

    /**
     * Gets the list of stub variables.
     * @return The list of stub variables in the table.
     */
    public List getStubVars() {
        // The labels are built once and cached. When there are no stubs, a new empty Vector is
        // returned each time and nothing is cached.
        if (this.stubVars == null) {
            if (stubs == null || stubs.size() == 0) {
                return new Vector(0);
            }
            this.stubVars = new LinkedList<DimensionLabel>();
            for (Iterator it = stubs.iterator(); it.hasNext();) {
                TabulateVariable tabulateVariable = (TabulateVariable) it.next();
                this.stubVars.add(new DimensionLabel(tabulateVariable, translation));
            }
        }
        return this.stubVars;
    }

    /**
     * Gets the list of header/column variables.
     * @return The list of header/column variables in the table.
     */
    public List getHeaderVars() {
        // This is cached the same way as the stub labels.
        if (this.headVars == null) {
            if (headers == null || headers.size() == 0) {
                return new Vector(0);
            }
            this.headVars = new LinkedList<DimensionLabel>();
            for (Iterator it = headers.iterator(); it.hasNext();) {
                TabulateVariable tabulateVariable = (TabulateVariable) it.next();
                this.headVars.add(new DimensionLabel(tabulateVariable, translation));
            }
        }
        return this.headVars;
    }

    /**
     * Gets the list of layer variables and their selected category label
     * @return The list of layer variables in the table.
     */
    public List getLayerVars() {
        if (layers == null || layers.size() == 0) {
            return null;
        }
        // Numbering starts at 1. Each entry reads "variable label, category label<sup>n</sup>".
        // Layers whose categories have the same text share one number, so two such layers both get
        // <sup>1</sup>.
        int counter = 1;
        List<String> layersList = new ArrayList<String>(layers.size());
        for (Iterator it = layers.iterator(); it.hasNext();) {
            try {
                TabulateVariable variable = (TabulateVariable) it.next();
                StringBuffer text = new StringBuffer();
                text.append(variable.getLabel());
                text.append(", ");
                TabulateCategory category = (TabulateCategory) variable.getCategory(variable.getSelectedCategory());
                String label = category.getLabel();
                text.append(label);
                String categoryText = category.getText();
                if (categoryText != null) {
                    if (!items.containsKey(categoryText)) {
                        items.put(categoryText, Integer.toString(counter));
                        counter += 1;
                    }
                    text.append("<sup>").append(items.get(categoryText)).append("</sup>");
                }
                layersList.add(text.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (layersList.size() != 0) {
            return layersList;
        }
        return null;
    }

    /**
     * Gets the list of all variables in the table, regardless of if they are stub, header or layers.
     * @return The list of all variables as TabulationVariables in the table.
     */
    public List getAllVars() {
        // The order is stubs, then headers, then layers. An empty table gives null, not an empty
        // list.
        List allList = new ArrayList(stubs.size() + headers.size() + layers.size());
        allList.addAll(stubs);
        allList.addAll(headers);
        allList.addAll(layers);
        if (allList.size() != 0) {
            return allList;
        }
        return null;
    }

    /**
     * Gets the measure variable of the table. If there are no measure variables or the matrix
     * is a cube, null returned.
     * @return The measure variable of the table
     */
    public String getMeasureVariable() {
        // A cube never shows a measure label.
        if (isCube) {
            return null;
        }
        String measure = request.getParameter("measure");
        if (measure != null) {
            try {
                Variable measureVar = (Variable) Protocol.getDB().retrieve(measure);
                StringBuffer buffer = new StringBuffer();
                buffer.append(measureVar.getLabel());
                // Boundary 0 means there are no stubs, and equal boundaries mean there are no
                // headers. The measure field is appended only when both stubs and headers exist.
                if (table == null || table.getBoundary() == 0 || table.getBoundary() == table.getBoundary2()) {
                    return buffer.toString();
                }
                addSelecteMeasureField(buffer);
                return buffer.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    private void addSelecteMeasureField(StringBuffer buffer) {
        buffer.append(", ");
        // The selected field code is mapped to its translated name. A code not listed here leaves
        // the label ending in ", ".
        int selected_field = table.getSelectedMeasureField();
        //  TODO: How to get hold of all these constants?
        //  TODO: (and how to extract nice translations)
        if (selected_field == ContentType.MEAN) {
            buffer.append(translation.getString("meas.avg"));
        } else if (selected_field == ContentType.N) {
            buffer.append(translation.getString("meas.count"));
        } else if (selected_field == ContentType.MIN) {
            buffer.append(translation.getString("meas.min"));
        } else if (selected_field == ContentType.MAX) {
            buffer.append(translation.getString("meas.max"));
        } else if (selected_field == ContentType.STD_DEV) {
            buffer.append(translation.getString("meas.stdev"));
        } else if (selected_field == ContentType.SUM) {
            buffer.append(translation.getString("meas.sum"));
        } else if (selected_field == ContentType.VALUE) {
            buffer.append(translation.getString("meas.value"));
        }
    }

    /**
     * This method will, depending on what the matrix contains, return the value the cells in the table contain.
     * If the table has a single variable and is not shown as a map, the returned String will be null.
     * @return The value the cells of the table contains. Examples, column percent, sampling error...
     */
    public String getCellType() {
        // Without a mode the table view is assumed.
        String mode = Parameters.get().getMode();
        if (mode == null) {
            mode = "table";
        }
        if (table == null) {
            return null;
        }
        // A single-variable table gets no cell type unless it is shown as a map.
        if (!(table.getVariableCount() != 1 || mode.equals("map"))) {
            return null;
        }
        // The content type code is mapped to a translation key. A code not listed here gives null.
        if (table.getContentType() == ContentType.INDEP) {
            return translation.getString("tab.col");
        } else if (table.getContentType() == ContentType.DEP) {
            return translation.getString("tab.row");
        } else if (table.getContentType() == ContentType.RAW) {
            return translation.getString("tab.raw");
        } else if (table.getContentType() == ContentType.TOTAL) {
            return translation.getString("tab.rowcol");
        } else if (table.getContentType() == ContentType.SEofPCT) {
            return translation.getString("tab.pctSe");
        }
        return null;
    }
}
