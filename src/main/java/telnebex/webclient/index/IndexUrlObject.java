/*
 * Holds the name, type and id of one indexed object for building and reading index URLs. Types are
 * stored in long form, such as fCatalog, and a shared table translates between those and
 * one-letter codes. Section and catalog ids can be shortened for URLs with shortenID and restored
 * with expandID. The shortened flag makes getShortType emit the alternate codes h or d instead of
 * g or c.
 */
package telnebex.webclient.index;

import java.util.HashMap;
import java.util.Map;

import telnebex.api.common.EGMSResource;
import telnebex.api.common.Server;
import telnebex.api.faster.Catalog;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Section;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.api.hc.VariableGroup;
import telnebex.rdf.RDFObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IndexUrlObject {
    private static final Log log = LogFactory.getLog(IndexUrlObject.class);
    /**
     * Maps in both directions between one-letter and long types and is built lazily on the first
     * lookup. fVariableGroup has no entry, so its flipped type is null.
     */
    private static Map<String, String> typeMap;

    public String name;
    public String type;
    public String id;
    public String link;
    public RDFObject rdfObj;

    private boolean idShortened = false;

    private static void populatetypeMap() {
        typeMap=new HashMap<String, String>() ;
        typeMap.put("c", "fCatalog");
        typeMap.put("d", "fCatalog");
        typeMap.put("t", "fCube");
        typeMap.put("s", "fStudy");
        typeMap.put("v", "fVariable");
        typeMap.put("g", "fSection");
        typeMap.put("h", "fSection");
        typeMap.put("r", "cServer");
        typeMap.put("e", "cEGMSResource");
        typeMap.put("fCatalog", "c");
        typeMap.put("fCube", "t");
        typeMap.put("fStudy", "s");
        typeMap.put("fVariable", "v");
        typeMap.put("fSection", "g");
        typeMap.put("cServer", "r");
        typeMap.put("cEGMSResource", "e");
    }

    /**
     * Synchronized so that concurrent first lookups build the table only once.
     */
    private static synchronized String getFlippedType(String type) {
        if(typeMap==null){
            populatetypeMap();
        }
        return typeMap.get(type);
    }

    /**
     * The type may be given in either form. The codes d and h mark an id that is already
     * shortened: for example ("n", "h", "5") stores fSection with the flag set, so getShortType
     * later returns h.
     */
    public IndexUrlObject(String name, String type, String id) {
        if ("d".equals(type) || "h".equals(type)) {
            idShortened = true;
        }

        this.name = name;
        // type is always long string
        this.type = getLongType(type);
        this.id = id;
    }

    /**
     * The first matching instanceof wins, so the order of the checks decides the type of an object
     * that matches several of them. An unrecognized object keeps a null type.
     */
    public IndexUrlObject(RDFObject obj) {
        String type=null;
        if(obj instanceof Catalog){
            type="fCatalog";
        }else if(obj instanceof Cube){
            type="fCube";
        }else if(obj instanceof Study){
            type="fStudy";
        }else if(obj instanceof Variable){
            type="fVariable";
        }else if(obj instanceof VariableGroup){
            type="fVariableGroup";
        }else if(obj instanceof Section){
            type="fSection";
        }else if(obj instanceof EGMSResource){
            type="cEGMSResource";
        }else if(obj instanceof Server || obj instanceof telnebex.api.Server){
            type="cServer";
        }else{
            log.error("Objecttype not recognized");
        }
        // If getLabel throws, getGenericId is skipped and both name and id stay null; the error is
        // only logged.
        try{
            this.name = obj.getLabel();
            this.id = obj.getGenericId();
        }catch(Exception e){
            log.error(e,e);
        }
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isCube() {
        if ("fCube".equalsIgnoreCase(type)) {
            return true;
        }
        return false;
    }

    public boolean isStudy() {
        if ("fStudy".equalsIgnoreCase(type)) {
            return true;
        }
        return false;
    }

    public boolean isVariable() {
        if ("fVariable".equalsIgnoreCase(type)) {
            return true;
        }
        return false;
    }

    public boolean isVariableGroup() {
        if ("fVariableGroup".equalsIgnoreCase(type)) {
            return true;
        }
        return false;
    }

    public boolean isSection() {
        if ("fSection".equalsIgnoreCase(type)) {
            return true;
        }
        return false;
    }

    public boolean isCatalog() {
        if ("fCatalog".equalsIgnoreCase(type)) {
            return true;
        }
        return false;
    }

    public boolean isServer() {
        if ("cServer".equalsIgnoreCase(type)) {
            return true;
        }
        return false;
    }

    public boolean isEgmsResource() {
        if ("cEGMSResource".equalsIgnoreCase(type)) {
            return true;
        }
        return false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Example: "S12_VG3" gives "3" and "Catalog42" gives "42". Any other id is returned unchanged
     * and leaves the flag as it was. The stored id itself is never modified.
     */
    public String shortenID() {
        final String catalogPattern = "^Catalog[0-9]*$"; // patterns to identify new id's
        final String sectionPattern = "_VG";

        //  strip _VG section prefix for sections & Catalog from type labels
        if (id.contains(sectionPattern)) {
            String[] shorts = id.split(sectionPattern);
            idShortened = true;
            return shorts[1];
        } else if (id.matches(catalogPattern)) {
            String[] shorts = id.split("Catalog");
            idShortened = true;
            return shorts[1];
        }
        return id;
    }

    /**
     * Reverses shortenID using the owning study. Section id 3 with study internal id S12 becomes
     * S12_VG3, and catalog id 42 becomes Catalog42. The shortened flag is not cleared.
     */
    public void expandID(RDFObject study) {
        if (isSection()) {
            id = study.getInternalID() + "_VG" + id;
        }
        if(isCatalog()) {
            id = "Catalog" + id;
        }
    }

    public boolean isIdShortened() {
        return idShortened;
    }

    public void setRdfObj(RDFObject obj) {
        this.rdfObj = obj;
    }

    public RDFObject getRdfObj() {
        return rdfObj;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    /**
     * Only one-character strings are treated as codes. For example, c becomes fCatalog, while
     * fStudy is returned as it is.
     */
    public final String getLongType(String type) {
        //if the type is given as it's shortname
        if(type.length()==1){
            type = getFlippedType(type);
        }
        return type;
    }

    /**
     * Example: a section whose id was shortened returns h, and an unshortened one returns g via
     * the table. A one-letter type set through setType is returned directly.
     */
    public String getShortType(){
        if(isSection() && idShortened)
            return "h";
        else if(isCatalog() && idShortened)
            return "d";

        //if the type is already given as it's shortname, use this directly, if not flip it
        if(type.length()==1){
            return type;
        }else{
            return getFlippedType(type);
        }
    }
}
