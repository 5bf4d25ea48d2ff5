/*
 * Holds the descriptive text of one data file as strings, keyed by an ID that DataFileNode uses to
 * store and look it up. Every field except KeyVarForAnalysis starts as "-" (Hierarchy starts
 * empty), so renderers print a placeholder until a setter fills it. toString joins the fields into
 * one tab-separated line.
 */
package telnebex.client.app.explorer;

public class DataFileInfo {

    String Name = new String("-");
    String ID;
    String Content;
    String Type;
    String KeyVar;
    String KeyVarForAnalysis;
    String VarQnty;
    String Structure;
    /**
     * Whitespace-separated IDs of child files. DataFileNode.polish splits this string to link tree
     * nodes, and the empty default yields no children.
     */
    String Hierarchy;

    public DataFileInfo(String id) {
        // new String(id) throws a NullPointerException when id is null, so every record needs an
        // ID.
        ID = new String(id);
        Content = new String("-");
        Type = new String("-");
        Structure = new String("-");
        KeyVar = new String("-");
        VarQnty = new String("-");
        Hierarchy = new String("");
    }

    @Override
    public String toString() {
        // Field order is ID, Name, Content, Type, Structure, KeyVar, VarQnty, KeyVarForAnalysis;
        // Hierarchy is left out, and KeyVarForAnalysis prints as "null" until it is set.
        return ID + "\t" + Name + "\t" + Content + "\t" + Type + "\t" + Structure + "\t" + KeyVar + "\t" + VarQnty + "\t" + KeyVarForAnalysis;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String Content) {
        this.Content = Content;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getKeyVar() {
        return KeyVar;
    }

    public void setKeyVar(String KeyVar) {
        this.KeyVar = KeyVar;
    }

    public String getType() {
        return Type;
    }

    public void setType(String Type) {
        this.Type = Type;
    }

    public String getVarQnty() {
        return VarQnty;
    }

    public void setVarQnty(String VarQnty) {
        this.VarQnty = VarQnty;
    }

    public String getStructure() {
        return Structure;
    }

    public void setStructure(String Structure) {
        this.Structure = Structure;
    }

    public String getKeyVarForAnalysis() {
        return KeyVarForAnalysis;
    }

    public void setKeyVarForAnalysis(String KeyVarForAnalysis) {
        this.KeyVarForAnalysis = KeyVarForAnalysis;
    }

    public String getHierarchy() {
        return Hierarchy;
    }

    public void setHierarchy(String Hierarchy) {
        this.Hierarchy = Hierarchy;
    }
}
