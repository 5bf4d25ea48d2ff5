/*
 * Keeps a user's cart of variables, split into one StudyCart per study id in the order studies
 * were first added, and applies the cart actions named in each request. setUp must run first on
 * each request: it stores the request and response and reads the parameters that drive adding,
 * removing, exporting and clearing. Adding a URL fetches the object from the database and expands
 * it, a study into its sections and a section depth-first into its subsections and variables, each
 * variable going to its own study's cart with its variable group. The export writes an Excel
 * workbook of one study's cart to the response, then setUp throws StopExecutionException.
 */
package telnebex.webclient.velocity.shoppingcart;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.Protocol;
import telnebex.api.faster.Section;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.exception.analysis.StopExecutionException;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.servlet.Parameters;
import telnebex.webclient.velocity.servlet.RequestWrapper;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;

/**
 * The ShoppingCart class should contain the objects that have been added to the shopping cart.
 * The shopping cart would typically be a Hashmap with links to different objects in it.
 */

public class ShoppingCart {

    private static Logger logger = Logger.getLogger(ShoppingCart.class);
    /**
     * Stored by setUp; getBaseUrl and makeSpreadsheet need it, so they only work after setUp.
     */
    private HttpServletRequest request;
    private HttpServletResponse response;
    // Keep the study carts in a LinkedHashMap to preserve the order of the studies!
    private LinkedHashMap<String, StudyCart> studyCarts = new LinkedHashMap<String, StudyCart>();
    private Parameters parameters;
    private String recentActivity;


    /**
     * Applies actions in a fixed order: add, remove, spreadsheet export, clear. Returns true
     * whenever no exception is thrown.
     */
    public boolean setUp(HttpServletRequest request,
                         HttpServletResponse response) throws Exception {
        this.request = request;
        this.response = response;
        this.recentActivity = "";

        parameters = RequestWrapper.get();

        String paramurl = parameters.getByKey("addVariableToCart");
        if (paramurl != null) {
            addObject(paramurl);
        }
        paramurl = parameters.getByKey("removeVariableFromCart");
        if (paramurl != null) {
            removeVariable(paramurl);
        }

        paramurl = parameters.getByKey("downloadCart");
        // The exception after the export means a clearCart in the same request is never applied,
        // while add and remove already were.
        if ("spreadsheet".equals(paramurl)) {
            this.makeSpreadsheet(parameters.getByKey("cartFor"));
            throw new StopExecutionException("stop");
        }
        paramurl = parameters.getByKey("clearCart");
        if (paramurl != null) {
            clearCart();
        }
        return true;
    }


    /**
     * Objects other than a Variable, Section or Study are ignored.
     */
    public void addObject(String objurl) throws Exception {
        RDFObject obj = (RDFObject) Protocol.getDB().retrieve(objurl);
        if (obj instanceof Variable) {
            addVariable((Variable) obj, null);
        } else if (obj instanceof Section) {
            addSection((Section) obj);
        } else if (obj instanceof Study) {
            addTopLevel((Study) obj);
        }
    }

    public boolean isPopulated() {
        return studyCarts.size() > 0;
    }

    /**
     * Removes the variable from the study cart holding it. An emptied cart is dropped; otherwise
     * the group id is dropped only when no remaining object shares it. With A and B in g1 and C in
     * g2, removing C drops g2, removing A keeps g1.
     */
    public void removeVariable(String varurl) {
        if (varurl != null) {
            for (StudyCart studyCart : studyCarts.values()) {
                if (studyCart.getCartObjs().containsKey(varurl)) {
                    String varGroupId = studyCart.getCartObj(varurl).getVarGroupId();
                    studyCart.removeVar(varurl);
                    if (studyCart.isEmpty()) {
                        // Returning right after the removal leaves the loop before its iterator
                        // over studyCarts is used again.
                        studyCarts.remove(studyCart.getStudyID());
                        return;
                    }
                    for (CartObject co : studyCart.getCartObjs().values()) {
                        if (co.getVarGroupId().equals(varGroupId)) {
                            return;
                        }
                    }
                    studyCart.removeGroup(varGroupId);
                }
            }
        }
    }


    public String getRecentActivity() {
        return recentActivity;
    }


    public int getNumberOfCarts() {
        return studyCarts.size();
    }

    public Object[] getShoppingCarts() {
        if (studyCarts == null)
            studyCarts = new LinkedHashMap<String, StudyCart>();
        return studyCarts.values().toArray();
    }

    public int getShoppingCartSize() {
        int size = 0;
        Iterator<StudyCart> iterator = studyCarts.values().iterator();
        while (iterator.hasNext()) {
            StudyCart studyCart = iterator.next();
            size += studyCart.getCartObjs().size();
        }
        return size;
    }


    /**
     * Joins the servlet URL prefix with the query string URLUtils.excludeQueryParameter returns
     * for the listed parameter names.
     */
    public String getBaseUrl() {
        StringBuffer link = new StringBuffer();
        link.append(ServletUtils.getServletUrlPrefix(request, null));
        link.append("?");
        link.append(URLUtils.excludeQueryParameter(new String[]{"cartFor", "clearCart", "addVariableToCart", "removeVariableFromCart", "downloadCart", "mode", "study", "stubs", "s", "gs", "addVG", "gzip"}, true, false));
        return link.toString();
    }


    /**
     * Does nothing without a study id or with no carts. An unknown study id still produces a file
     * holding only the header row; data rows follow the cart's insertion order.
     */
    public void makeSpreadsheet(String studyID) {

        if (studyID == null || studyCarts.isEmpty()) {
            return;
        }

        ResourceBundle translation = WebviewTranslation.getTranslation();

        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFRow row;
        HSSFCell cell;
        HSSFSheet sheet = wb.createSheet();
        sheet.setFitToPage(true);
        wb.setSheetName(0, "Sheet 0");
        sheet.getPrintSetup();
        // POI measures widths in 1/256 of a character: 200 * 125 = 25000 is about 97 characters,
        // 200 * 50 = 10000 about 39.
        sheet.setColumnWidth((short) 0, (short) (200 * 125));
        sheet.setColumnWidth((short) 1, (short) (200 * 75));
        sheet.setColumnWidth((short) 2, (short) (200 * 50));
        sheet.setColumnWidth((short) 3, (short) (200 * 50));
        sheet.setColumnWidth((short) 4, (short) (200 * 50));

        HSSFCellStyle header = wb.createCellStyle();
        HSSFFont font = wb.createFont();
        font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
        font.setColor(new HSSFColor.WHITE().getIndex());
        header.setFont(font);
        header.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        header.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
        header.setFillForegroundColor(new HSSFColor.GREY_50_PERCENT().getIndex());

        // Index of the next row: the header takes row 0, cart objects rows 1 onward.
        int rowpadder = 0;


        row = sheet.createRow(rowpadder);

        cell = row.createCell((short) 0);
        cell.setCellValue(translation.getString("shoppingcart_label"));
        cell.setCellStyle(header);
        cell = row.createCell((short) 1);
        cell.setCellValue(translation.getString("shoppingcart_id"));
        cell.setCellStyle(header);
        cell = row.createCell((short) 2);
        cell.setCellValue(translation.getString("shoppingcart_vargroup"));
        cell.setCellStyle(header);
        cell = row.createCell((short) 3);
        cell.setCellValue(translation.getString("shoppingcart_study"));
        cell.setCellStyle(header);
        cell = row.createCell((short) 4);
        cell.setCellValue(translation.getString("shoppingcart_study_id"));
        cell.setCellStyle(header);

        String fileNamePrefix = translation.getString("shoppingcart");
        String maybeAlteredStudyId = null;
        StudyCart studyCart = studyCarts.get(studyID);
        Collection<CartObject> vars = studyCart == null ? null : studyCart.getCartObjs().values();

        if (vars != null) {
            rowpadder++;
            for (CartObject variable : vars) {
                row = sheet.createRow(rowpadder);
                cell = row.createCell((short) 0);
                cell.setCellValue(variable.getVarLabel());
                cell = row.createCell((short) 1);
                cell.setCellValue(variable.getVarName());
                cell = row.createCell((short) 2);
                cell.setCellValue(variable.getVarGroupLabel());
                cell = row.createCell((short) 3);
                cell.setCellValue(variable.getStudyId());
                cell = row.createCell((short) 4);
                // Only this last column passes the study id through maybeAlterStudyId.
                maybeAlteredStudyId = maybeAlterStudyId(variable);
                cell.setCellValue(maybeAlteredStudyId);
                rowpadder++;
            }
        }

        // The file name joins the translated prefix and today's date as short weekday, short
        // month, day and four-digit year, separated by spaces.
        SimpleDateFormat formatter = new SimpleDateFormat("E MMM d yyyy");
        String date = formatter.format(new Date());
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition",
                "attachment; filename=\"" + fileNamePrefix + "_" + date + ".xls\"");

        // A write failure is only logged, after the headers have been set.
        try {
            ServletOutputStream out = response.getOutputStream();
            wb.write(out);
            out.flush();
            out.close();
        } catch (IOException e) {
            logger.error(e, e);
        }
    }

    /**
     * When the property is on, each '!' becomes '_', e.g. ab!c gives ab_c; a null id is returned
     * unchanged.
     */
    private String maybeAlterStudyId(final CartObject variable) {
        String studyID = variable.getStudyId();
        if (studyID != null && WebProperties.getInstance(false).shoppingCartReReplaceUnderscore()) {
            studyID = studyID.replaceAll(String.valueOf('!'), "_");
        }
        return studyID;
    }


    /**
     * True when a cart holds the URL as a variable, or as a section all of whose variables, nested
     * ones included, are in that cart.
     */
    public boolean isResourceInCart(String objurl) throws Exception {
        for (StudyCart cart : studyCarts.values()) {
            if (cart.isObjAdded(objurl)) {
                return true;
            }
        }
        return false;
    }


    private String getGroupShortID(Section group) throws Exception {
        return getGroupShortID(group.getShortId());
    }


    /**
     * Returns the part of the given ID after its last underscore,
     * used to group the variables of a cart.
     */
    private String getGroupShortID(String longID) {
        // For example, s1_g7 gives g7. Without an underscore lastIndexOf returns -1 and the whole
        // ID comes back, so applying it twice changes nothing.
        return longID.substring(longID.lastIndexOf("_") + 1, longID.length());
    }

    /**
     * The group is chosen in order: inSection, then the section named by addVG, then the
     * variable's own section. When a group is found its short id is registered even if the
     * variable is already present, but the variable is added only once across all carts.
     */
    private void addVariable(Variable var, Section inSection) throws Exception {

        Study study = var.getStudy();
        StudyCart currentCart = getStudyCart(study); // one cart per study
        String sectionLabel = "";
        String sectionId = "";
        Section varGroup = inSection;


        // The section URL is the study's URL prefix, /obj/fSection/, the study short id, an
        // underscore and the part of addVG after its last underscore.
        if (inSection == null && RequestWrapper.get().getByKey("addVG") != null) {
            StringBuffer prefix = new StringBuffer();
            prefix.append(HTMLUtils.getUrlPrefix(study));
            prefix.append("/obj/fSection/");
            try {
                prefix.append(study.getShortId());
                prefix.append("_");
                prefix.append(getGroupShortID(RequestWrapper.get().getByKey("addVG")));
                // A failed lookup or a non-Section result falls back to the variable's own
                // section.
                varGroup = (Section) Protocol.getDB().retrieve(prefix.toString());
            } catch (Exception e) {
                varGroup = null;
            }
        }

        if (varGroup == null) {
            varGroup = var.getSection();
        }
        if (varGroup != null) {
            currentCart.addVarGroup(getGroupShortID(varGroup));

            sectionLabel = varGroup.getLabel();
            // removeVariable compares this part of the section URL across the cart's objects.
            sectionId = getGroupShortID(varGroup.getID().toString());
        }
        if (!isResourceInCart(var.getID().toString())) {
            CartObject co = new CartObject(var.getID().toString(),
                    var.getVarID(),
                    var.getLabel(),
                    var.getName(),
                    sectionId,
                    sectionLabel,
                    var.getStudy().getLabel(),
                    var.getStudy().getId(), var.getStudy().getID().toString());
            currentCart.addVar(co);

        }
    }

    /**
     * The study is taken from this section or its nearest ancestor having one; if none is found
     * the group is not registered, though its variables still go to their own studies' carts.
     */
    private void addSection(Section group) throws Exception {
        for (Object groupobj : group.getSubSections()) {
            addSection((Section) groupobj);
        }

        Study study = null;

        if (group.getStudy() != null) {
            //top level section
            study = group.getStudy();
        } else {
            Section current = group.getSection();
            while (current != null) {
                if (current.getStudy() != null) {
                    study = current.getStudy();
                    current = null;
                } else {
                    current = current.getSection();
                }
            }
        }
        String groupID = getGroupShortID(group);
        if (study != null) {
            // groupID is already short, so this second shortening leaves it unchanged.
            getStudyCart(study).addVarGroup(getGroupShortID(groupID));
        }

        for (Object varobj : group.getVariables()) {
            Variable var = (Variable) varobj;
            addVariable(var, group);
        }
    }

    /**
     * Creates the cart on first use, keyed by study id, so it comes after all existing carts.
     */
    private StudyCart getStudyCart(Study study) throws Exception {
        if (studyCarts.containsKey(study.getId())) {
            return studyCarts.get(study.getId());
        } else {
            StudyCart c = new StudyCart(study);
            studyCarts.put(study.getId(), c);
            return c;
        }
    }

    private void addTopLevel(Study study) throws Exception {
        for (Object sect : study.getSections()) {
            addSection((Section) sect);
        }
    }

    /**
     * A missing cartFor or the text null empties every cart; any other value removes only that
     * study's cart, and an unknown id changes nothing.
     */
    private void clearCart() {
        String cartFor = parameters.getByKey("cartFor");
        if (cartFor == null || "null".equals(cartFor)) {
            studyCarts = new LinkedHashMap<String, StudyCart>();
        } else {
            studyCarts.remove(cartFor);
        }
    }
}
