/*
 * Holds the details of one variable placed in a cart: its URL, short id, label, name, group and
 * study, all set once by the constructor into public fields and read back through getters.
 */
package telnebex.webclient.velocity.shoppingcart;

public class CartObject {
    public String Id;
    public String varId;
    public String varLabel;
    public String varName;
    public String varGroupLabel;
    public String varGroupId;
    public String study;
    public String studyId;
    public String studyUrl;

    /**
     * The group id comes before the group label in the parameter list, the reverse of the field
     * order, so callers must pass sectionId then sectionLabel.
     */
    public CartObject(String id, String varID, String label, String name, String groupId, String groupLabel, String study, String studyId, String studyUrl) {
        Id = id;
        varId = varID;
        varLabel = label;
        varName = name;
        this.varGroupLabel = groupLabel;
        this.varGroupId = groupId;
        this.study = study;
        this.studyId = studyId;
        this.studyUrl = studyUrl;
    }

    public String toString() {
        return varId;
    }

    public String getId() {
        return Id;
    }

    public String getVarId() {
        return varId;
    }

    public String getVarName() {
        return varName;
    }

    public String getVarGroupId() {
        return varGroupId;
    }

    public String getVarLabel() {
        // When the label is null or empty the name is shown instead.
        if (varLabel == null || "".equals(varLabel)) {
            return varName;
        }
        return varLabel;
    }

    public String getVarGroupLabel() {
        return varGroupLabel;
    }


    public String getStudy() {
        return study;
    }

    public String getStudyId() {
        return studyId;
    }

    public String getStudyUrl() {
        return studyUrl;
    }

}
