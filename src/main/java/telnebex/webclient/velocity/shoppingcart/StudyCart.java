/*
 * Holds one study's part of the cart: the variables added, keyed by URL in insertion order, a set
 * of variable group ids, and the study's id, URL, name and variable order, read once in the
 * constructor. Membership checks test a variable URL directly or, for a section URL, fetch the
 * section from the database and require every variable in it and its subsections to be present.
 * getVargroupsParam and getVarSubset turn the groups and the variables into comma-separated
 * strings, the latter compressing runs in study order into ranges.
 */
package telnebex.webclient.velocity.shoppingcart;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telnebex.api.Protocol;
import telnebex.api.faster.Section;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.rdf.RDFObject;
import telnebex.webclient.metadata.VariableParser;
import telnebex.webclient.utils.HTMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StudyCart {

    private static final Log LOGGER = LogFactory.getLog(StudyCart.class);

    private final Map<String, CartObject> cartObjs;
    /**
     * Used as a set, key equal to value; as a HashMap its iteration order, and so
     * getVargroupsParam's order, is not fixed.
     */
    private final Map<String, String> vargroups = new HashMap<String, String>();
    private String studyID;
    private String studyURL;
    private String studyName;
    private List<String> ddiOrder;

    public StudyCart(Study study) {
        cartObjs = new LinkedHashMap<String, CartObject>();
        // Failures are only logged and leave the fields null. Without ddiOrder, getVarSubset
        // returns the plain list of short ids.
        try {
            this.studyID = study.getId();
            this.studyURL = study.getID().toString();
            // studyName is assigned after the DDI parse, so a failure there leaves it null as
            // well.
            this.ddiOrder = new VariableParser().parse(study.GetDDISkeleton(null), false);
            studyName = study.getLabel();
        } catch (Exception e) {
            LOGGER.error(e, e);
        }
    }

    /**
     * Add another variable to this cart
     */
    public void addVar(CartObject co) {
        // Adding an object with the same id replaces the earlier one.
        cartObjs.put(co.getId(), co);
    }

    /**
     * Add a variablegroup to this cart
     */
    public void addVarGroup(String group) {
        vargroups.put(group, group);
    }


    /**
     * Remove a variable from this cart
     */
    public void removeVar(String varurl) {
        cartObjs.remove(varurl);
    }


    /**
     * Remove a vargroup from this cart
     */
    public void removeGroup(String varGroup) {
        vargroups.remove(varGroup);
    }


    public CartObject getCartObj(String varurl) {
        return cartObjs.get(varurl);
    }

    public boolean isObjAdded(String objurl) {
        return isVarAdded(objurl) || isGroupAdded(objurl);
    }

    private boolean isGroupAdded(String groupID) {
        // Only section URLs can denote a variable group
        if (!groupID.contains("obj/fSection")) {
            return false;
        }
        // A failed lookup or a result that is not a Section is logged and counts as not added.
        try {
            RDFObject section = (RDFObject) Protocol.getDB().retrieve(groupID);
            return isWholeGroupAdded((Section) section);
        } catch (Exception e) {
            LOGGER.error(e, e);
        }
        return false;
    }

    /**
     * A section with no variables and no subsections counts as wholly added.
     */
    private boolean isWholeGroupAdded(Section group) throws Exception {
        for (Object groupobj : group.getSubSections()) {
            if (!isWholeGroupAdded((Section) groupobj)) {
                return false;
            }
        }
        for (Object varobj : group.getVariables()) {
            Variable var = (Variable) varobj;
            if (!isVarAdded(var.getID().toString())) {
                return false;
            }
        }
        return true;
    }

    private boolean isVarAdded(String varID) {
        return cartObjs.get(varID) != null;
    }

    public Map<String, CartObject> getCartObjs() {
        return cartObjs;
    }

    public int getCartSize() {
        return cartObjs.size();
    }

    public String getStudyURL() {
        return studyURL;
    }

    public String getStudyName() {
        return studyName;
    }

    public String getStudyID() {
        return studyID;
    }

    public Boolean isEmpty() {
        return cartObjs.isEmpty();
    }

    /**
     * Wraps every id in commas, e.g. groups g1 and g2 give ,g1,g2, and no groups give a single
     * comma.
     */
    public String getVargroupsParam() {
        StringBuilder sb = new StringBuilder();
        sb.append(",");
        for (String s : vargroups.values()) {
            sb.append(s).append(",");
        }
        return sb.toString();
    }


    /**
     * Returned vars are wrapped within <code>LinkedHashSet</code>
     * so that each short variable id appears only once, in insertion order
     */
    private Set<String> getShortVarIdHash() {
        Set<String> set = new LinkedHashSet<String>(cartObjs.size());
        for (CartObject co : cartObjs.values()) {
            set.add(co.getVarId());
        }
        return set;
    }

    /**
     * Outside the short path, runs of ids adjacent in ddiOrder become first-last. With ddiOrder v1
     * to v5 and v1, v2, v3, v5 chosen: v1 is written, v2 starts a run, v4 closes it as -v3, and v5
     * follows a comma, giving v1-v3,v5 before encoding. Chosen ids absent from ddiOrder are left
     * out.
     */
    public String getVarSubset() {
        StringBuilder subset = new StringBuilder();
        Set<String> vars = getShortVarIdHash();
        // The short path returns the ids joined by commas without passing them through
        // HTMLUtils.encode.
        if (vars.size() < 3 || ddiOrder == null) {
            // Don't bother if the user has chosen less than 3 vars -
            // the param would not save anything
            boolean first = true;
            for (String varId : vars) {
                if (!first) {
                    subset.append(",");
                }
                first = false;
                subset.append(varId);
            }
            return subset.toString();
        } else {
            boolean inRange = false;
            for (int i = 0; i < ddiOrder.size(); i++) {
                String id = ddiOrder.get(i);
                if (vars.contains(id)) { // It's an id we want to include
                    // A run that reaches the last id in ddiOrder is closed here, as nothing
                    // follows to close it.
                    if (inRange && i == ddiOrder.size() - 1) {
                        subset.append("-");
                        subset.append(ddiOrder.get(i));
                    } else if (!inRange) {
                        if (i == 0) {
                            subset.append(id);
                        } else if (vars.contains(ddiOrder.get(i - 1))) {
                            inRange = true;
                            // A run of two ending at the last id, such as b then c, is closed at
                            // once, giving b-c.
                            if (i == ddiOrder.size() - 1) {
                                subset.append("-");
                                subset.append(id);
                            }
                        } else {
                            if (subset.length() > 0) {
                                subset.append(",");
                            }
                            subset.append(id);
                        }
                    }
                } else { // It's not an id we want
                    // An unchosen id ends an open run with the id before it.
                    if (inRange) {
                        subset.append("-");
                        subset.append(ddiOrder.get(i - 1));
                    }
                    inRange = false;
                }
            }
        }
        return HTMLUtils.encode(subset.toString());
    }


}
