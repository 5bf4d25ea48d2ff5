/*
 * Builds HTML fragments that show a study's metadata as Dublin Core elements such as Source,
 * Creator, Publisher, Title, Relation, coverage and dates, plus a second family of "Helsa"
 * fragments with translated labels. Each public getter reads values from the Study held by the
 * instance, wraps each present value in the title and content markup kept in the fields, and
 * passes the text through escapeHTML. Getters for a single element return null when the value is
 * absent, while getSourceAll, getTitleAll, getDescription, getSourceHelsa and getCollectionHelsa
 * always return at least the wrapper. The escapexml mode set at construction decides both the
 * outer wrapper and whether text is escaped as ch: XML elements or as HTML entities. Both
 * escapeHTML paths end in detectHttpTags, which turns each occurrence of http into a link. The
 * Helsa methods read the resource bundle that only the two-argument constructor loads.
 */
package telnebex.webclient.metadata;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.Protocol;
import telnebex.api.common.EGMSResource;
import telnebex.api.common.Organisation;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Study;
import telnebex.api.faster.Study2;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.WebviewTranslation;

/**
* System for generating HTML formatted Dublin Core strings for a study.
*
*<br><br>The Dublin Core is a widely acceptable metadata standard that allows expression
*of a set of elements that provide descriptive information about a resource that
*can be read both by humans and machines. The motivation for <a href="http://dublincore.org"
*target="_new">Dublin Core</a> is providing an interoperability standard for interchange
*of metadata to enable networked resources to be searched using disparate databases
*and search engines. It is expressly NOT intended to be associated with a particular
*syntax or notation, but rather to serve a a set of elements by which other more
*technical syntaxes (e.g. XML, RDF) can be constructed.
*<br><br>
*Refer to <a href="http://dublincore.org/documents/dcmi-terms/"
*target="_new">http://dublincore.org/documents/dcmi-terms/</a> for a full description
*of the element sets.
*
*/
public class StudyDublinCore {

    /** the study which is described */
    private Study study;

    /** starting tags for XML viewer */
    private String titlestart = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> <span xmlns:ch=\"http://xmlchar.sf.net/ns#\">";

    /** starting tags for any dublin core element */
    private String allstart = "<span class=\"title\">";

    /** ending tags for the titles */
    private String titleend = "</span>";

    /** starting tags for the contents */
    private String contentstart = "<div class=\"content\">";

    /** ending tags for the contents */
    private String contentend = "</div><br />";

    /** whether to escape XML characters */
    private boolean escapexml = true;
    
     /** translated strings */
    private ResourceBundle translation;

/**
* Generates a dublin core document for a specific study
*
* @param study the study on which the dublin core document is generated
*/
    public StudyDublinCore(Study study) {
        // Every element method reads this study without a null check, so it must be non-null
        // before any getter is called.
        this.study = study;
        this.escapexml = true;
    }

    /**
     * Generates a dublin core document for specific study
     * @param study
     * @param escapexml whether to escape the XML characters
     */
    public StudyDublinCore(Study study, boolean escapexml) {
        // Chaining first stores the study and the default escape mode, so the assignments that
        // follow override that default.
        this(study);
        this.escapexml = escapexml;
        // In plain-HTML mode the XML declaration and its ch namespace span are left out of every
        // fragment, and titleend is blanked as well, so no closing tag follows the title text that
        // allstart opens.
        if(!escapexml){
              titlestart = "";
              titleend = "";
        }
        // The bundle is loaded only here; the Helsa methods call translation.getString, so they
        // need an instance built through this constructor.
        translation = WebviewTranslation.getTranslation();        
    }
    
/**
* Generates a StudyDublinCore document for a study based on a study URI
*
* @param uri the URI of the study selected
*/    
    public StudyDublinCore(String uri) {
        
        // The lookup accepts the URI of a study or of a cube, and for a cube the cube's own study
        // is used. A failure is printed, and it leaves study null, as does an object of any other
        // type, so an instance built this way is only usable when the URI names a Study or a Cube.
        try{            
            RDFObject obj = (RDFObject) Protocol.getDB().retrieve(uri);
            if(obj instanceof Study){
                    study = (Study) obj;
            }else
            if(obj instanceof Cube){
                    study = ((Cube) obj).getStudy();
            }            
            
        }catch(Exception e){
            e.printStackTrace();
        }           
    }
    
/**
* Method calling the Source.
*
* @return a String representing the Source element of the DublinCore standard
*/    
    public String getSource() {
        // A null source gives a null result so callers can leave the element out. Otherwise the
        // fragment is titlestart, the title span, the escaped content, and a final closing span
        // matching the one titlestart opens.
        String source = study.getSource();
        if(source != null){
            // The same layout of wrapper, title span, content div and closing span is repeated by
            // each single-element getter below.
            StringBuffer buffer = new StringBuffer();
            buffer.append(titlestart);
            buffer.append(allstart);
            buffer.append("Source");
            buffer.append(titleend);
            buffer.append(contentstart);
            buffer.append(escapeHTML(source));
            buffer.append(contentend); 
            buffer.append("</span>");
            return buffer.toString();  
        }
        
        return null;
    }
    
/**
* Method calling the Creator.
*
* @return a String representing the Creator element of the DublinCore standard
*/    
    public String getCreator() {
        
        // The Creator element is filled from the study's producer value; a null producer gives
        // null.
        String producer = study.getStdyProducer();
        
        if(producer != null){
            StringBuffer buffer = new StringBuffer();
            buffer.append(titlestart);
            buffer.append(allstart);
            buffer.append("Creator");
            buffer.append(titleend);
            buffer.append(contentstart);
            buffer.append(escapeHTML(producer));
            buffer.append(contentend);
            buffer.append("</span>");
            return buffer.toString();
        }
        
        return null;
    }

/**
* Method calling the Contributor.
*
* @return a String representing the Contributor element of the DublinCore standard
*/    
public String getContributor() {
    // The Contributor element takes the contributor text; null gives null, and any other value,
    // even an empty string, gives a full fragment.
    String contrib = study.getStdyContributor();
    
    if(contrib != null){
        StringBuffer buffer = new StringBuffer();
        buffer.append(titlestart);
        buffer.append(allstart);
        buffer.append("Contributor");
        buffer.append(titleend);
        buffer.append(contentstart);
        buffer.append(escapeHTML(contrib));
        buffer.append(contentend);
        buffer.append("</span>");
        return buffer.toString();
    }
    
    return null;
}
    
/**
* Method calling the Publisher.
*
* @return a String representing the Publisher element of the DublinCore standard
*/    
    public String getPublisher() {
        
        // The distributor list exists only on Study2. When study is another type the cast throws
        // ClassCastException, which the catch below prints before returning null.
        try{           
            List list = ((Study2) (Object) study).getStudyDistributors();
            // A null or empty list gives null rather than an empty wrapper.
            if(list == null || list.size() == 0){
                return null;
            }
            
            StringBuffer buffer = new StringBuffer();
            // One wrapper encloses all publishers, and each distributor adds its own Publisher
            // title and content block, so two distributors give two Publisher entries inside a
            // single span.
            buffer.append(titlestart);            
            
            for(int i = 0; i < list.size();i++){
                Organisation org = (Organisation) list.get(i);
                String url = org.getUri();
                String title = org.getLabel();
                String comment = org.getComment();
                String affilitation = org.getAffiliation();
                
                buffer.append(allstart);
                buffer.append("Publisher");
                buffer.append(titleend);
                buffer.append(contentstart);
                
                // The anchor opens only for a non-empty URI, and the same test decides the closing
                // tag below, so opening and closing tags always come in pairs.
                if(url != null && url.length() > 0){
                    buffer.append("<a href=\"");
                    buffer.append(escapeAttribute(url));
                    buffer.append("\" target=\"_new\">");
                }
                
                // The visible text prefers the organisation comment and falls back to the URI.
                // Example: uri u, comment c, label L and affiliation A give a link to u reading "c
                // (L)", followed by a div holding A.
                if(comment != null){
                    buffer.append(escapeHTML(comment));
                }else{
                    buffer.append(escapeAttribute(url));                   
                }
                
                // The label goes in parentheses inside the link and is escaped with
                // escapeAttribute, not escapeHTML, so it gets no line breaks and no http linking.
                if(title != null){
                    buffer.append(" ("+escapeAttribute(title)+")");                   
                }
                
                if(url != null && url.length() > 0){
                    buffer.append("</a>");                    
                }
                
                // The affiliation sits in its own div after the link but still inside the content
                // div closed by contentend.
                if(affilitation != null){
                    buffer.append("<div>"+escapeAttribute(affilitation)+"</div>");                      
                }
                
                buffer.append(contentend);                
            }//loop
            
            buffer.append("</span>");
                
            if(buffer.length() > 0){
                return buffer.toString();
            }           
            
        }catch(Exception e){
            // Any failure inside the loop, such as a list element that is not an Organisation,
            // throws away the partly built buffer and gives null.
            e.printStackTrace();
            return null;
        }
        
        return null;
    }
    
/**
* Method calling the Copyright.
*
* @return a String representing the Copyright element of the DublinCore standard
*/    
    public String getCopyright() {
         
         String copyright = study.getStdyCopyright();
         
         if(copyright != null){
            StringBuffer buffer = new StringBuffer();
            buffer.append(titlestart);
            buffer.append(allstart);
            buffer.append("Copyright");
            buffer.append(titleend);
            buffer.append(contentstart);
            buffer.append(escapeHTML(copyright));
            buffer.append(contentend);
            buffer.append("</span>");
            return buffer.toString();
        }
        
        return null;
    }
    
/**
* Method calling the Status.
*
* @return a String representing the Status element of the DublinCore standard
*/    
    public String getStatus() {
         
         // The Status element shows the study status text; null gives null.
         String status = study.getStdyStatus();
         
         if(status != null){
                StringBuffer buffer = new StringBuffer();
                buffer.append(titlestart);
                buffer.append(allstart);
                buffer.append("Status");
                buffer.append(titleend);
                buffer.append(contentstart);
                buffer.append(escapeHTML(status));
                buffer.append(contentend);
                buffer.append("</span>");
                return buffer.toString();
            }
        
        return null;       
    }

/**
* Method generating the source related elements of the dublin core standard:
* Source, Creator, Contributor, Publisher, Copyright and Status.
*
* @return a String representing all the source related elements of the DublinCore standard
*/
    public String getSourceAll() {
        
        StringBuffer buffer = new StringBuffer();
            buffer.append(titlestart);
            
        String source = study.getSource();
        if(source != null){
            buffer.append(allstart);
            buffer.append("Source");
            buffer.append(titleend);
            buffer.append(contentstart);
            buffer.append(escapeHTML(source));
            buffer.append(contentend);
           
        }
        
        String producer = study.getStdyProducer();
        if(producer != null){
            
            buffer.append(allstart);
            buffer.append("Creator");
            buffer.append(titleend);
            buffer.append(contentstart);
            buffer.append(escapeHTML(producer));
            buffer.append(contentend);
        }  
        
        String contrib = study.getStdyContributor();
   
        if(contrib != null){
            buffer.append(allstart);
            buffer.append("Contributor");
            buffer.append(titleend);
            buffer.append(contentstart);
            buffer.append(escapeHTML(contrib));
            buffer.append(contentend);            
        }
        
        try{
           
            // A study that is not a Study2, or a distributor entry that fails, is skipped by the
            // empty catch; publisher markup appended before the failure stays in the buffer.
            List list = ((Study2) (Object) study).getStudyDistributors();
            // Unlike getPublisher, a null or empty list adds nothing here and does not end the
            // method.
            if(list != null){
                
                for(int i = 0; i < list.size();i++){
                    Organisation org = (Organisation) list.get(i);
                    String url = org.getUri();
                    String title = org.getLabel();
                    String comment = org.getComment();
                    String affilitation = org.getAffiliation();
                    
                    
                    buffer.append(allstart);
                    buffer.append("Publisher");
                    buffer.append(titleend);
                    buffer.append(contentstart);
                    
                    if(url != null && url.length() > 0){
                        buffer.append("<a href=\"");
                        buffer.append(escapeAttribute(url));
                        buffer.append("\" target=\"_new\">");
                    }
                    
                    // Link text and label follow the same rules as getPublisher: the comment
                    // first, else the URI, then the label in parentheses.
                    if(comment != null){
                        buffer.append(escapeHTML(comment));
                    }else{
                        buffer.append(escapeAttribute(url));
                    }
                    
                    if(title != null){
                        buffer.append(" ("+escapeAttribute(title)+")");
                    }
                    
                    if(url != null && url.length() > 0){
                        buffer.append("</a>");
                    }
                    
                    if(affilitation != null){
                        buffer.append("<div>"+escapeAttribute(affilitation)+"</div>");
                    }
                    buffer.append(contentend);
                }
            }          
            
        }catch(Exception e){  
            /** it didn't work */
        }          
        
        try{            
            String copyright = study.getStdyCopyright();
            if(copyright != null){
                buffer.append(allstart);
                buffer.append("Copyright");
                buffer.append(titleend);
                buffer.append(contentstart);
                buffer.append(escapeHTML(copyright));
                buffer.append(contentend);                
            }
        }catch(Exception e){  
            /** it didn't work */
        }
        
        String status = study.getStdyStatus();
        if(status != null){
            buffer.append(allstart);
            buffer.append("Status");
            buffer.append(titleend);
            buffer.append(contentstart);            
            buffer.append(escapeHTML(status));            
            buffer.append(contentend);            
        }
        
        // Closes the wrapper span opened by titlestart.
        buffer.append("</span>");
        
        return buffer.toString();
    }
    
/**
* Method calling the Title.
*
* @return a String representing the Title element of the DublinCore standard
*/    
    public String getTitle() {
        // A failure in getLabel is swallowed and leaves title null, which makes the result null.
        String title = null;
    
        try{
            title = study.getLabel();
        }catch(Exception e){
            /** the title is left out */
        }
        
        if(title != null){
            StringBuffer buffer = new StringBuffer();
            buffer.append(titlestart);
            buffer.append(allstart);
            buffer.append("Title");
            buffer.append(titleend);
            buffer.append(contentstart);
            buffer.append(escapeHTML(title));
            buffer.append(contentend);
            buffer.append("</span>");
            return buffer.toString();            
        }
      
        return null;
    }
    
/**
* Method calling the Category, looked up by reflection since not every study provides it.
*
* @return a String representing the Sub Category element of the DublinCore standard
*/    
    public String getSubCat() {
         
        // getSubcat is looked up by name at run time, so the call works for any Study type that
        // has it. Class.getMethod finds only public methods. Each reflection failure, including an
        // exception thrown inside getSubcat (which arrives wrapped in InvocationTargetException),
        // is printed and leaves subcatobject null.
        Object subcatobject = null;
        
        try{
            Method method =  study.getClass().getMethod("getSubcat");
            subcatobject = method.invoke(study);
            
        }catch(NoSuchMethodException e){
            e.printStackTrace();
        }catch(SecurityException e){
            e.printStackTrace();
        }catch(IllegalAccessException e){
            e.printStackTrace();
        }catch(java.lang.reflect.InvocationTargetException e){
            e.printStackTrace();
        }
        
        // A null from getSubcat or a failed lookup both give a null result.
        if(subcatobject != null){
            
            // Any result that is not a String is cast to String[]; a value of another type would
            // throw ClassCastException, which nothing here catches.
            if(subcatobject instanceof String){
                String subcat = (String) subcatobject;
                
                StringBuffer buffer = new StringBuffer();
                buffer.append(titlestart);
                buffer.append(allstart);
                buffer.append("Category");
                buffer.append(titleend);
                buffer.append(contentstart);
                buffer.append(escapeHTML(subcat));
                buffer.append(contentend);
                buffer.append("</span>");
                
                return buffer.toString();
            }else{
                String subcat[] = (String[]) subcatobject;
            
                StringBuffer buffer = new StringBuffer();
                buffer.append(titlestart);  
                buffer.append(allstart);
                buffer.append("Category");
                buffer.append(titleend);
                buffer.append(contentstart);                
                
                // Array elements are joined with no separator, so {"A","B"} gives "AB";
                // getTitleAll instead writes them as list items.
                for(String element: subcat){
                    buffer.append(escapeHTML(element));                    
                } 
                
                buffer.append(contentend);
                buffer.append("</span>");
            
                return buffer.toString();
            }
        }
        
        return null;
    }
    
/**
* Method calling the Keywords.
*
* @return a String representing the Keywords element of the DublinCore standard
*/    
    public String getSubKey() {
         
        // A null array gives null, but an empty array still gives a Keywords element with an empty
        // list.
        String[] keywords = study.getKeywords();
        
        if(keywords != null){
            StringBuffer buffer = new StringBuffer();
            buffer.append(titlestart);
            buffer.append(allstart);
            buffer.append("Keywords");
            buffer.append(titleend);
            buffer.append(contentstart);
            buffer.append("<ul>");
            
            // Each keyword becomes one list item, escaped on its own, so line breaks and links
            // stay inside that item.
            for(String keyword: keywords){
                buffer.append("<li>");
                buffer.append(escapeHTML(keyword));
                buffer.append("</li>");
            }
            
            buffer.append("</ul>");
            buffer.append(contentend);
            buffer.append("</span>");
            
            return buffer.toString();
        }
        return null;
    }
    
/**
* Method calling the Programme (series name).
*
* @return a String representing the SubProgramme element of the DublinCore standard
*/    
    public String getSubProgramme() {
         
        // The Programme element is filled from the series name; null gives null.
        String programme = study.getSeriesName();
        
        if(programme != null){
            StringBuffer buffer = new StringBuffer();
            buffer.append(titlestart);
            buffer.append(allstart);
            buffer.append("Programme");
            buffer.append(titleend);
            buffer.append(contentstart);
            buffer.append(escapeHTML(programme));
            buffer.append(contentend);  
            buffer.append("</span>");
            
            return buffer.toString();
        }
        
        return null;
    }
    
/**
* Method calling the Related materials
*
* @return a String representing the Relation element of the DublinCore standard
*/    
    public String getRelation() {
        
        StringBuffer buffer = new StringBuffer();
        
        try{
            // Related materials, like distributors, exist only on Study2. A cast failure or any
            // failure while handling an item is printed, and the whole result becomes null.
            List list = ((Study2) (Object) study).getRelatedMaterials();
                        
            // A null or empty list gives null before the wrapper is written.
            if(list == null || list.size() == 0){
                return null;
            }
            
            buffer.append(titlestart);
            
            // Each resource gives a Relation block, followed by its own Description and Notes
            // blocks when those texts are present. Example: label L, URI u and comment C give a
            // link to u reading L, then a Description block reading C.
            for(int i = 0; i < list.size();i++ ){
            	
                EGMSResource resource = (EGMSResource) list.get(i);
                String related = resource.getLabel();
                String relatedDesc = resource.getComment();
                String relatedURI = resource.getUri();
                String relatedNotes = resource.getNotes();
                
                buffer.append(allstart);
                buffer.append("Relation");
                buffer.append(titleend);
                buffer.append(contentstart);
                
                if(relatedURI != null && relatedURI.length() > 0){
                    buffer.append("<a href=\"");
                    buffer.append(escapeAttribute(relatedURI));
                    buffer.append("\" target=\"_new\">");                    
                }
                
                // The visible text prefers the label and falls back to a non-empty URI; with
                // neither, an empty content div is written.
                if(related != null){
                    buffer.append(escapeHTML(related));
                }else
                    if(relatedURI != null && relatedURI.length() > 0){
                        buffer.append(escapeHTML(relatedURI));
                    }
                
                if(relatedURI != null && relatedURI.length() > 0){
                    buffer.append("</a>");                        
                }
                
                buffer.append(contentend);
                
                // Description and Notes must be non-empty to appear, while the label above is only
                // tested for null.
                if(relatedDesc != null && relatedDesc.length() > 0){
                    buffer.append(allstart);
                    buffer.append("Description");
                    buffer.append(titleend);
                    buffer.append(contentstart);                    
                    buffer.append(escapeHTML(relatedDesc));
                    buffer.append(contentend); 
                }
                
                if(relatedNotes != null && relatedNotes.length() > 0){
                    buffer.append(allstart);
                    buffer.append("Notes");
                    buffer.append(titleend);
                    buffer.append(contentstart);                    
                    buffer.append(escapeHTML(relatedNotes));    
                    buffer.append(contentend); 
                }
                
            }//loop
            
            buffer.append("</span>");
            
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }      
        
        if(buffer.length() > 0)
            return buffer.toString();
        else
            return null;
    }
    
/**
* Method calling the Geographic Cover/Coverage, looked up by reflection.
*
* @return a String representing the Spatial element of the DublinCore standard
*/    
public String getSpatial() {
    
    // Geographical cover is fetched by reflection, as getSubcat is, with every lookup or call
    // failure printed and the value left null.
    Object spatialobject = null;
        
    try{
        Method method =  study.getClass().getMethod("getGeographicalCover");
        spatialobject = method.invoke(study);
        
    }catch(NoSuchMethodException e){
            e.printStackTrace();
    }catch(SecurityException e){
            e.printStackTrace();
    }catch(IllegalAccessException e){
            e.printStackTrace();
    }catch(java.lang.reflect.InvocationTargetException e){
            e.printStackTrace();
    }
    
    // The else below belongs to the inner if, so a null value skips both branches and reaches the
    // final return; any value that is not an array is cast to String.
    if(spatialobject != null)
    if(spatialobject instanceof String[]){
        
        String[] spatial = (String[]) spatialobject;        
        
        StringBuffer buffer = new StringBuffer();
        buffer.append(titlestart);
        buffer.append(allstart);
        buffer.append("Geographical coverage");
        buffer.append(titleend);
        buffer.append(contentstart);
        buffer.append("<ul>");
        
        // Each area becomes one list item, while a single string is written as plain content.
        for(String element: spatial){
            buffer.append("<li>");
            buffer.append(escapeHTML(element));
            buffer.append("</li>");
        }
        
        buffer.append("</ul>");
        buffer.append(contentend);      
        buffer.append("</span>");
        
        return buffer.toString();
        
    }else{
        
        String spatial = (String) spatialobject; 
        
        StringBuffer buffer = new StringBuffer();
        buffer.append(titlestart);
        buffer.append(allstart);
        buffer.append("Geographical coverage");
        buffer.append(titleend);
        buffer.append(contentstart);        
        buffer.append(escapeHTML(spatial));        
        buffer.append(contentend);      
        buffer.append("</span>");
        
        return buffer.toString();
    }
    
    // Reached only when the reflective call gave null or failed.
    return null;    
}

/**
* Method calling the timePeriod, timePeriodStart and timePeriodEnd 
*
* @return a String representing the temporal related elements 
* (<b>timePeriod</b>, <b>timePeriodStart</b> and <b>timePeriodEnd</b>)
* of the DublinCore standard
*/    
public String getTemporal() {
    
    // The three dates are independent: each one present adds its own block, and ok records whether
    // any did, so with all three null the result is null instead of an empty wrapper.
    Date timeperiod = study.getTimePeriod();
    Date start = study.getPeriodStart();
    Date end = study.getPeriodEnd();
    
    StringBuffer buffer = new StringBuffer(); 
    boolean ok = false;    
    
    buffer.append(titlestart);    
    
    if(timeperiod != null){
        
        DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH);
        // The text comes from DateFormat.getDateInstance(), which uses the default style and the
        // JVM's default locale, so the prefix tests below only match when that locale's output
        // begins with the literal texts tested.
        String date = DateFormat.getDateInstance().format(timeperiod);
        
        try{
            // A text matching the seven-character prefix is long enough for substring(6), so the
            // catch only matters as a fallback.
            if(date.startsWith("01.jan.")){
                date = date.substring(6);
            }
        }catch(Exception e){
            date = DateFormat.getDateInstance().format(timeperiod);
        }
        
        buffer.append(allstart);
        buffer.append("Time Period");
        buffer.append(titleend);
        buffer.append(contentstart);
        buffer.append(escapeHTML(date));
        buffer.append(contentend);    
        
        ok = true;
    }
    
    if(start != null){
        
        DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH);
        String date = DateFormat.getDateInstance().format(start);
        // The end date is formatted with the same default formatter so that the start is shortened
        // only when both ends match: a start text "01.jan.X" with an end text beginning "31.des."
        // is shown as "X".
        String endtest = end != null ? DateFormat.getDateInstance().format(end) : "";
        
        try{
            if(date.startsWith("01.jan.") && endtest.startsWith("31.des.")){
                date = date.substring(7);
            }
        }catch(Exception e){
            date = DateFormat.getDateInstance().format(timeperiod);
        }        
        
        buffer.append(allstart);
        buffer.append("Start");
        buffer.append(titleend);
        buffer.append(contentstart);
        buffer.append(escapeHTML(date));
        buffer.append(contentend);    
        
        ok = true;
    }    
    
    if(end != null){
        
        DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH);
        String date = DateFormat.getDateInstance().format(end);
        // The end date is shortened by the same rule seen from the other side: only when the start
        // text begins "01.jan." and this text begins "31.des." are its first seven characters
        // removed.
        String startest = start != null ? DateFormat.getDateInstance().format(start) : "";
        
        try{
            if(date.startsWith("31.des.") && startest.startsWith("01.jan.")){
                date = date.substring(7);
            }
        }catch(Exception e){
            date = DateFormat.getDateInstance().format(timeperiod);
        }        
        
        buffer.append(allstart);
        buffer.append("End");
        buffer.append(titleend);
        buffer.append(contentstart);
        buffer.append(escapeHTML(date));
        buffer.append(contentend);    
        
        ok = true;
    }   
    
    // Written even when no date was added; the ok flag then discards the whole buffer.
    buffer.append("</span>");
    
    if(ok)
        return buffer.toString();
    else
        return null;
}

/**
* Method calling all the stuff for the Title 
*
* @return a String representing all the Title related elements 
* (Title, Category, Programme, Relation, Geographical coverage,
* <b>timePeriod</b>, <b>timePeriodStart</b> and <b>timePeriodEnd</b>)
* of the DublinCore standard
*/    
public String getTitleAll() {
    
    // Always returns a fragment, combining in order Title, Category, Programme, each Relation,
    // Geographical coverage and the three temporal blocks. The title, programme and relation parts
    // each have their own try block, so a failure there leaves the other parts in place.
    StringBuffer buffer = new StringBuffer(); 
        
    buffer.append(titlestart);    
    
    try{
            String title = study.getLabel();
            if(title != null){                
                buffer.append(allstart);
                buffer.append("Title");
                buffer.append(titleend);
                buffer.append(contentstart);
                buffer.append(escapeHTML(title));
                buffer.append(contentend); 
            }
    }catch(Exception e){  
            /** it didn't work */
    }    
    
    Object subcatobject = null;
        
    try{
        // Same reflective lookup as getSubCat; failures are printed and simply leave out the
        // Category block.
        Method method =  study.getClass().getMethod("getSubcat");
        subcatobject = method.invoke(study);
        
    }catch(NoSuchMethodException e){
        e.printStackTrace();
    }catch(SecurityException e){
        e.printStackTrace();
    }catch(IllegalAccessException e){
        e.printStackTrace();
    }catch(java.lang.reflect.InvocationTargetException e){
        e.printStackTrace();
    }
    
    if(subcatobject != null){
        
        // Here an array category becomes a list with one item per element, whereas getSubCat joins
        // the elements; a value that is not an array is cast to String.
        if(subcatobject instanceof String[]){
            String[] subcat = (String[]) subcatobject;
            
            buffer.append(allstart);
            buffer.append("Category");
            buffer.append(titleend);
            buffer.append(contentstart);
            buffer.append("<ul>");            
            
            for(String element: subcat){
                buffer.append("<li>");
                buffer.append(escapeHTML(element));
                buffer.append("</li>");
            } 
            
            buffer.append("</ul>");
            buffer.append(contentend);
            
        }else{
            String subcat = (String) subcatobject;
            
            buffer.append(allstart);
            buffer.append("Category");
            buffer.append(titleend);
            buffer.append(contentstart);                
            buffer.append(escapeHTML(subcat));
            buffer.append(contentend);
        }        
    }  
    
    try{
         // A failure reading the series name drops only the Programme block.
         String programme = study.getSeriesName();
        
        if(programme != null){            
            buffer.append(allstart);
            buffer.append("Programme");
            buffer.append(titleend);
            buffer.append(contentstart);
            buffer.append(escapeHTML(programme));
            buffer.append(contentend);             
        }
    }catch(Exception e){  
        /** it didn't work */
    }    
    
    try{
        
        // A null list throws NullPointerException at size(), which the catch below prints, so a
        // study without related materials gets no Relation blocks; relations appended before a
        // failure stay.
        List list = ((Study2) (Object) study).getRelatedMaterials();        
       
        for(int i = 0; i < list.size();i++ ){
            
            EGMSResource resource = (EGMSResource) list.get(i);
            String related = resource.getLabel();
            String relatedDesc = resource.getComment();
            String relatedURI = resource.getUri();
            String relatedNotes = resource.getNotes();
            
            buffer.append(allstart);
            buffer.append("Relation");
            buffer.append(titleend);
            buffer.append(contentstart);
            
            if(relatedURI != null && relatedURI.length() > 0){
                buffer.append("<a href=\"");
                buffer.append(escapeAttribute(relatedURI));
                buffer.append("\" target=\"_new\">");                    
            }
            
            if(related != null){
                buffer.append(escapeHTML(related));
            }else
                if(relatedURI != null && relatedURI.length() > 0){
                    buffer.append(escapeHTML(relatedURI));
                }
            
            if(relatedURI != null && relatedURI.length() > 0){
                buffer.append("</a>");                        
            }
            
            buffer.append(contentend);
            
            if(relatedDesc != null && relatedDesc.length() > 0){
                buffer.append(allstart);
                buffer.append("Description");
                buffer.append(titleend);
                buffer.append(contentstart);                    
                buffer.append(escapeHTML(relatedDesc));                    
                buffer.append(contentend);
            }
            
            if(relatedNotes != null && relatedNotes.length() > 0){
                buffer.append(allstart);
                buffer.append("Notes");
                buffer.append(titleend);
                buffer.append(contentstart);                    
                buffer.append(escapeHTML(relatedNotes));                    
                buffer.append(contentend);
            }
            
        }//loop
        
    }catch(Exception e){
        e.printStackTrace();
    } 
    
    Object spatialobject = null;
        
        try{
            // Same reflective lookup as getSpatial, with the same list-or-string output.
            Method method =  study.getClass().getMethod("getGeographicalCover");
            spatialobject = method.invoke(study);
            
        }catch(NoSuchMethodException e){
                e.printStackTrace();
        }catch(SecurityException e){
                e.printStackTrace();
        }catch(IllegalAccessException e){
                e.printStackTrace();
        }catch(java.lang.reflect.InvocationTargetException e){
                e.printStackTrace();
        }
        
        // As in getSpatial, the else pairs with the inner if, so a null value adds no coverage
        // block.
        if(spatialobject != null)
        if(spatialobject instanceof String[]){
            
            String[] spatial = (String[]) spatialobject;
            
            buffer.append(allstart);
            buffer.append("Geographical coverage");
            buffer.append(titleend);
            buffer.append(contentstart);
            buffer.append("<ul>");
            
            for(String element: spatial){
                buffer.append("<li>");
                buffer.append(escapeHTML(element));
                buffer.append("</li>");
            }
            
            buffer.append("</ul>");
            buffer.append(contentend);      
            
         }else{
            
            String spatial = (String) spatialobject; 
            
            buffer.append(allstart);
            buffer.append("Geographical coverage");
            buffer.append(titleend);
            buffer.append(contentstart);        
            buffer.append(escapeHTML(spatial));        
            buffer.append(contentend);            
        }
    
    
        Date timeperiod = study.getTimePeriod();
        Date start = study.getPeriodStart();
        Date end = study.getPeriodEnd();
    
    // These temporal blocks use getTemporal's formatting and prefix rules, but the label here
    // reads "Time period" and nothing here decides whether to return null.
    if(timeperiod != null){
        
        
        DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH);
        String date = DateFormat.getDateInstance().format(timeperiod);
        
        try{
            if(date.startsWith("01.jan.")){
                date = date.substring(6);
            }
        }catch(Exception e){
            date = DateFormat.getDateInstance().format(timeperiod);
        }
        
        buffer.append(allstart);
        buffer.append("Time period");
        buffer.append(titleend);
        buffer.append(contentstart);
        buffer.append(escapeHTML(date));
        buffer.append(contentend);          
    }
    
    if(start != null){
        
        DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH);
        String date = DateFormat.getDateInstance().format(start);
        String endtest = end != null ? DateFormat.getDateInstance().format(end) : "";
        
        try{
            // Shortened only when the start begins "01.jan." and the end begins "31.des.", exactly
            // as in getTemporal.
            if(date.startsWith("01.jan.") && endtest.startsWith("31.des.")){
                date = date.substring(7);
            }
        }catch(Exception e){
            date = DateFormat.getDateInstance().format(timeperiod);
        }        
    
        buffer.append(allstart);
        buffer.append("Start");
        buffer.append(titleend);
        buffer.append(contentstart);
        buffer.append(escapeHTML(date));
        buffer.append(contentend);           
    }    
    
    if(end != null){
        
        DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH);
        String date = DateFormat.getDateInstance().format(end);
        String startest = start != null ? DateFormat.getDateInstance().format(start) : "";
        
        try{
            // Mirror of the start rule: the end loses its prefix only when both texts match.
            if(date.startsWith("31.des.") && startest.startsWith("01.jan.")){
                date = date.substring(7);
            }
        }catch(Exception e){
            date = DateFormat.getDateInstance().format(timeperiod);
        }        
    
        buffer.append(allstart);
        buffer.append("End");
        buffer.append(titleend);
        buffer.append(contentstart);
        buffer.append(escapeHTML(date));
        buffer.append(contentend);              
    } 
    
    buffer.append("</span>");
    return buffer.toString();
}

/**
* Method calling the Abstract
*
* @return a String representing the Abstract element of the DublinCore standard
*/    
    public String getAbstract() {
        
        // The Abstract element holds the abstract text; null gives null.
        StringBuffer buffer = new StringBuffer();
        
        String abstracttext = study.getAbstractText();
        
        if(abstracttext != null){
            buffer.append(titlestart);
            buffer.append(allstart);
            buffer.append("Abstract");
            buffer.append(titleend);
            buffer.append(contentstart);               
            buffer.append(escapeHTML(abstracttext));
            buffer.append(contentend); 
            buffer.append("</span>");           
            return buffer.toString();
        }
        
        return null;
    }
    
/**
* Method calling the Short ID.
*
* @return a String representing the Identifier element of the DublinCore standard
*/    
    public String getShortID() {
        
        String id = null;
        
        try{
            // A failure while reading the short id is printed and leaves id null, which gives
            // null.
            id = study.getShortId();            
        }catch(Exception e){
            e.printStackTrace();
        }
        
        if(id != null){
            StringBuffer buffer = new StringBuffer();
            buffer.append(titlestart);
            buffer.append(allstart);
            buffer.append("Identifier");
            buffer.append(titleend);
            buffer.append(contentstart);            
            buffer.append(escapeHTML(id));
            buffer.append(contentend);     
            buffer.append("</span>");           
            return buffer.toString();
        }
        
        return null;
        
    }
    
/**
* Method calling the Distribution Date.
*
* @return a String representing the Date element of the DublinCore standard
*/    
    public String getDateAvail() {
        
        // The distribution date is formatted with the default-style, default-locale formatter, so
        // its text depends on the JVM's locale; a null date gives null.
        Date available = study.getDistributionDate();
        
        if(available != null){
            DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH);
            String date = DateFormat.getDateInstance().format(available);
            
            StringBuffer buffer = new StringBuffer();
            buffer.append(titlestart);
            buffer.append(allstart);
            buffer.append("Date - available");
            buffer.append(titleend);
            buffer.append(contentstart);            
            buffer.append(escapeHTML(date));
            buffer.append(contentend);    
            buffer.append("</span>");            
        
            return buffer.toString();
        }
        
        return null;
    }
 
/**
* Method calling the modification Date (study version)
*
* @return a String representing the modified Date element of the DublinCore standard
*/    
    public String getDateModified() {
        
        // "Date - modified" shows the study version text as it is, not a formatted date.
        String version = study.getStdyVersion();
        
        if(version != null){
            StringBuffer buffer = new StringBuffer();
            buffer.append(titlestart);
            buffer.append(allstart);
            buffer.append("Date - modified");
            buffer.append(titleend);
            buffer.append(contentstart);            
            buffer.append(escapeHTML(version));
            buffer.append(contentend);   
            buffer.append("</span>");            
        
            return buffer.toString();
        }
      
        return null;
    }

/**
* Method calling the version notes, shown as Next Version Due.
*
* @return a String representing the nextversionDue element of the DublinCore standard
*/    
    public String getNextVersionDue() {
        
        // "Next version due" is filled from the version notes text.
        String due = study.getStdyVersionNotes();
        
        if(due != null){
            StringBuffer buffer = new StringBuffer();
            buffer.append(titlestart);
            buffer.append(allstart);
            buffer.append("Next version due");
            buffer.append(titleend);
            buffer.append(contentstart);            
            buffer.append(escapeHTML(due));
            buffer.append(contentend); 
            buffer.append("</span>");            
        
            return buffer.toString();
        }
        
        return null;
    }
    
/**
* Method calling the Study Nature/Type of source
*
* @return a String representing the Type element of the DublinCore standard
*/    
    public String getType() {
        
        // The Type element holds the study's data kind; null gives null.
        String type = study.getDataKind();
        
        if(type != null){
            StringBuffer buffer = new StringBuffer();
            buffer.append(titlestart);
            buffer.append(allstart);
            buffer.append("Type");
            buffer.append(titleend);
            buffer.append(contentstart);            
            buffer.append(escapeHTML(type));
            buffer.append(contentend);   
            buffer.append("</span>");            
        
            return buffer.toString();
        }
        
        return null;
    }
   
/**
* Method calling the Description: it's an ensemble of all the following elements:<br>
*
* - Abstract<br>
* - Date - available<br>
* - Date - modified<br>
* - Next version due<br>
*
* @return a String representing the Description element of the DublinCore standard
*/    
    public String getDescription() {
        
        // Always returns a fragment with Abstract, Date - available, Date - modified and Next
        // version due in that order. The first three are read inside empty catches, so a failure
        // drops only that block; the version notes are read outside any try.
        StringBuffer buffer = new StringBuffer();
        buffer.append(titlestart);        
        
        try{
            String abstracttext = study.getAbstractText();
            if(abstracttext != null){
                buffer.append(allstart);
                buffer.append("Abstract");
                buffer.append(titleend);
                buffer.append(contentstart);               
                buffer.append(escapeHTML(abstracttext));
                buffer.append(contentend); 
            }
        }catch(Exception e){
        }        
        
        try{
            Date available = study.getDistributionDate();
            if(available != null){
                DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH);
                String date = DateFormat.getDateInstance().format(available);
                
                buffer.append(allstart);
                buffer.append("Date - available");
                buffer.append(titleend);
                buffer.append(contentstart);            
                buffer.append(escapeHTML(date));
                buffer.append(contentend);             
            }
        }catch(Exception e){
        }        
        
        try{
            String version = study.getStdyVersion();
            if(version != null){
                buffer.append(allstart);
                buffer.append("Date - modified");
                buffer.append(titleend);
                buffer.append(contentstart);            
                buffer.append(escapeHTML(version));
                buffer.append(contentend);            
            }
        }catch(Exception e){
        }        
        
        String due = study.getStdyVersionNotes();
        if(due != null){
            buffer.append(allstart);
            buffer.append("Next version due");
            buffer.append(titleend);
            buffer.append(contentstart);            
            buffer.append(escapeHTML(due));
            buffer.append(contentend);
        }
        
        buffer.append("</span>");            
        return buffer.toString();
    }
    
/**
* Method getting the Abstract and putting HTML around it in the Helsa layout.
*
* @return a String representing the abstract with a translated "description" label
*/    
    public String getAbstractHelsa(){
        // Defaults to the printable form, which carries an h3 heading.
        return getAbstractHelsa(true);
    }
    
/**
* Extension of getAbstractHelsa().
* If isPrint is true, a heading is added in front of the content.
*
* @return the HTML code for the Abstract
*/    
    public String getAbstractHelsa(boolean isPrint) {
        // A null abstract gives null. The translated "description" label appears as the h3 heading
        // when isPrint is true and always as the bold prefix; neither copy of the label is
        // escaped, only the abstract text is.
        StringBuffer buffer = new StringBuffer();
        String abstracttext = study.getAbstractText();

        if(abstracttext != null){
            buffer.append(titlestart);
            String title = translation.getString("description");

            if(isPrint){
            buffer.append("<h3>");
            
            
            buffer.append(title);
            buffer.append("</h3>");
            }
            buffer.append(contentstart);               
            buffer.append("<b>" + title + ":</b> " + escapeHTML(abstracttext));
            buffer.append(contentend); 
            buffer.append("</span>");           
            return buffer.toString();
        }

        return null;
    }
    
/**
* Method concatenating Source, mode of collection, Data quality and Copyright,
* and putting HTML around it in the Helsa layout.
*
* @return the HTML code for Source
*/    
    public String getSourceHelsa(){
        return getSourceHelsa(true);
    }

/**
* Extension of getSourceHelsa().
* If isPrint is true, a heading is added in front of the content.
*
* @return the HTML code for Source
*/    
    public String getSourceHelsa(boolean isPrint) {
        // Always returns a fragment. Each present value gets its own content div with a bold
        // translated label and no title span, and the heading appears only when isPrint is true.
        StringBuffer buffer = new StringBuffer();
        buffer.append(titlestart);

        if(isPrint){
            buffer.append("<h3>");
            String title = translation.getString("source");
            buffer.append(title);
            buffer.append("</h3>");
        }

        String producer = study.getStdyProducer();
        if(producer != null){ 
            buffer.append(contentstart);                
            buffer.append("<b>" + translation.getString("sourceSmall") + ":</b> ");

            buffer.append(escapeHTML(producer));
            buffer.append(contentend);                
        }

        // Each sampling entry gets a newline appended before escaping, and escapeHTML turns that
        // newline into a line break, so {"a","b"} becomes "a <br/>b <br/>" in escape mode, each
        // entry linked on its own.
        String[] sampling = study.getSampling();
        if(sampling != null){
            buffer.append(contentstart);                
            buffer.append("<b>" + translation.getString("collectionSmall") + ": </b>");
            for(String element: sampling){
                buffer.append(escapeHTML(element + "\n"));
            }
            buffer.append(contentend);                
        }

        String appraisal = study.getStdyDataAppraisal();
        if(appraisal != null){
            buffer.append(contentstart);                
            buffer.append("<b>" + translation.getString("dataQuality") + ": </b>");
            buffer.append(escapeHTML(appraisal));
            buffer.append(contentend);    
        }

        String copyright = study.getStdyCopyright();
        if(copyright != null){
            buffer.append(contentstart);                
            buffer.append("<b>" + translation.getString("copyright") + ": </b>");
            buffer.append(escapeHTML(copyright));
            buffer.append(contentend);    
        }
        
        buffer.append("</span>");      
        return buffer.toString();
     }

/**
* Method concatenating Universe, geographical cover, geographical units, analytic unit,
* collection frequency and version date, and putting HTML around it in the Helsa layout.
*
* @return the HTML code for a Collection
*/    
    public String getCollectionHelsa(HttpServletRequest request){
        // Defaults to the printable form with a heading; the request only affects the version
        // date's locale.
        return getCollectionHelsa(true, request);
    }
    
/**
* Extension of getCollectionHelsa(HttpServletRequest).
* If isPrint is true, a heading is added in front of the content.
*
* @return the HTML code for a Collection
*/    
    public String getCollectionHelsa(boolean isPrint, HttpServletRequest request) {

        // Always returns a fragment; each value present adds a content div with a bold label from
        // the bundle.
        StringBuffer buffer = new StringBuffer();
        buffer.append(titlestart);

        if(isPrint){
            buffer.append("<h3>");
            String title = translation.getString("collection");
            buffer.append(title);
            buffer.append("</h3>");
        }

        /**Universe */
        String[] universe = study.getUniverse();
        // Each universe entry gets its own content div, and only the first carries the label from
        // the "timeperiod" key, so {"x","y"} gives the label and x in one div, then y in the next.
        if(universe != null){
            String title = translation.getString("timeperiod");
            for(int i = 0; i < universe.length; i++){
                buffer.append(contentstart);
                if(i == 0){
                    buffer.append("<b>" + title+ ": </b>");
                }
                buffer.append(escapeHTML(universe[i]));
                buffer.append(contentend);    
            }
        }

        // Geographical cover is read here by a direct call on the study, unlike the reflective
        // lookup in getSpatial.
        String[] geographicalcover = study.getGeographicalCover();

        if(geographicalcover != null){
            buffer.append(contentstart);                
            buffer.append("<b>" + escapeHTML(translation.getString("geoLevel") + ": ") +"</b>");
            // A list is built only for more than one area; a single area is plain text, and an
            // empty array leaves just the label. The label and its ": " suffix go through
            // escapeHTML together.
            if(geographicalcover.length>1)
                buffer.append("<ul>");
            for(String element: geographicalcover){
                if(geographicalcover.length>1)
                    buffer.append("<li>");
                buffer.append(escapeHTML(element));
                if(geographicalcover.length>1)
                    buffer.append("</li>");
            }
            if(geographicalcover.length>1)
                buffer.append("</ul>");
            buffer.append(contentend);                
        }



        // The geographical units text is labelled with the bundle's "gender" entry, and the
        // analytic unit below with its "age" entry.
        String geounits = study.getGeographicalUnitAsString();

        if(geounits != null){
                buffer.append(contentstart);                
                buffer.append("<b>" + escapeHTML(translation.getString("gender") + ": ") +"</b>");
                buffer.append(escapeHTML(geounits));
                buffer.append(contentend);                
            }

        String analytic = study.getAnalyticUnit();

        if(analytic != null){
                buffer.append(contentstart);                
                buffer.append("<b>" + escapeHTML(translation.getString("age") + ": ") +"</b>");
                buffer.append(escapeHTML(analytic));
                buffer.append(contentend);                
            }


        // The data collection frequency is labelled with the "datacollfreq" entry.
        String update = study.getStdyDataCollFreq();

        if(update != null){
                buffer.append(contentstart);                
                buffer.append("<b>" + escapeHTML( translation.getString("datacollfreq") +": ") +"</b>");
                buffer.append(escapeHTML(update));
                buffer.append(contentend);                
            }

        // Without a request the date uses SHORT style and the nb-no locale; with one it uses
        // MEDIUM style and the locale that WebviewTranslation.getRequestedLocale returns for that
        // request.
        Date version = study.getStdyVersionDate();
        if(version != null){
            DateFormat format = null;
                if(request == null){
                        format = DateFormat.getDateInstance(DateFormat.SHORT, new Locale("nb", "no"));
                   }else{
                        format = DateFormat.getDateInstance(DateFormat.MEDIUM, WebviewTranslation.getRequestedLocale(request));
                   }    
            String date = format.format(version);
            if(date != null){
                    buffer.append(contentstart);                
                    buffer.append("<b>" + escapeHTML(translation.getString("lastUpdate") +": ") +"</b>");
                    buffer.append(escapeHTML(date));
                    buffer.append(contentend);                
                }
        }

        buffer.append("</span>");
        return buffer.toString();

    }

/**
* Method getting Keywords, and putting HTML around them as a list in the Helsa layout.
*
* @return a String representing the Keywords as an HTML list
*/    
    public String getKeywordsHelsa(){
        // Defaults to the printable form: an h3 heading and plain list items without search links.
        return getKeywordsHelsa(true);
    }
    
    /**
* Extension of getKeywordsHelsa().
* If isPrint is true, a heading is added in front of the list; otherwise each
* keyword is a link that starts a search for it.
*
* @return the HTML code for the Keywords
*/    
    public String getKeywordsHelsa(boolean isPrint) {
        // A null array gives null. In print mode an h3 heading comes first; otherwise a bold label
        // and the "keywordText" explanation come first, and each keyword becomes a search link.
        String[] keywords = study.getKeywords();

        if(keywords != null){
            StringBuffer buffer = new StringBuffer();
            buffer.append(titlestart);

            if(isPrint){
                buffer.append("<h3>");
                String title = translation.getString("keyword");
                buffer.append(title);
                buffer.append("</h3>");
            }

            buffer.append(contentstart);                

            if(!isPrint){
                buffer.append("<b>" + translation.getString("keyword") + ":</b>");
                 // The newlines around the explanatory text go through escapeHTML and become line
                 // breaks: one before it and two after.
                 buffer.append(escapeHTML("\n" + translation.getString("keywordText") +"\n\n"));
            }

            buffer.append("<ul>");

            for(String keyword: keywords){
                buffer.append("<li>");
                
                // In screen mode each keyword is an anchor whose onclick returns the result of
                // setSearch, with the keyword as a single-quoted script argument;
                // escapeScriptArgument keeps it inside both that quote and the double-quoted
                // attribute, so O'Neil becomes setSearch('O\'Neil').
                if(!isPrint){
                    buffer.append("<a href=\"#\" onclick=\"");
                    buffer.append("return setSearch('");
                    buffer.append(escapeScriptArgument(keyword));
                    buffer.append("')");
                    buffer.append("\">");
                }
                
                buffer.append(escapeHTML(keyword));
                
                if(!isPrint){
                    buffer.append("</a>");
                }
                
                buffer.append("</li>");
            }

            buffer.append("</ul>");
            buffer.append(contentend);
            buffer.append("</span>");

            return buffer.toString();
        }
        return null;
    }    

    /**
     * Escapes the markup characters (&<>"') of a string for use as text or as a quoted attribute value.
     * @param s a string to escape
     * @return an escaped string, or null if s is null
     */
    private String escapeAttribute(String s){
        // Null comes back as null, and StringBuffer.append then writes the four letters null.
        if(s == null)
            return null;
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < s.length(); i++){
            char c = s.charAt(i);
            // All five markup characters are replaced, including both kinds of quote, so the
            // result fits a single- or double-quoted attribute: "a<b" becomes "a&lt;b". Newlines
            // and every other character are kept.
            switch(c){
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Escapes a string for use as a quoted JavaScript argument inside an HTML attribute.
     * @param s a string to escape
     * @return an escaped string
     */
    private String escapeScriptArgument(String s){
        // There is no null check, so s must be non-null.
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < s.length(); i++){
            char c = s.charAt(i);
            // A backslash is doubled so it stays literal in the script string, and single quote,
            // newline and carriage return get script escapes. The double quote, & and angle
            // brackets become entities because the argument sits inside a double-quoted HTML
            // attribute, which the browser decodes before running the script.
            switch(c){
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '"': sb.append("&quot;"); break;
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }
    
    /**
     * Escapes invalid HTML/XML characters (&<>), turns newlines into breaks
     * and links web addresses.
     * @param s a string to escape
     * @return an escaped string
     */
 
    private final String escapeHTML(String s) {
        // The mode chosen at construction applies to every text value, and both branches end with
        // http linking.
        if(escapexml)
        return escapeHTMLXML(s);
        else
        return escapeHTMLText(s);
    }


    /**
     * Escapes invalid HTML/XML characters (&<>) and accented characters as ch: elements.
     * @param s a string to escape
     * @return an escaped string
     */
     private final String escapeHTMLXML(String s){
         // First pass: a newline becomes a space followed by <br/>, and the markup characters and
         // the listed letters and symbols become empty elements in the ch namespace that
         // titlestart declares. Any other character, quotes included, is copied as it is.
         StringBuffer sb = new StringBuffer();
         int n = s.length();
         for(int i = 0; i < n; i++){
             char c = s.charAt(i);
             switch(c){
                 case '\n': sb.append(" <br/>"); break;
                 
                 case '<': sb.append("<ch:lt/>"); break;
                 case '>': sb.append("<ch:gt/>"); break;
                 case '&': sb.append("<ch:amp/>"); break;  
                 case 'ß': sb.append("<ch:szlig/>"); break;
                 case '©': sb.append("<ch:copy/>"); break;
                 case '®': sb.append("<ch:reg/>"); break;
                 case 'Ä': sb.append("<ch:Auml/>"); break;
                 case 'Å': sb.append("<ch:Aring/>"); break;
                 case 'Æ': sb.append("<ch:AElig/>"); break;
                 case 'Ç': sb.append("<ch:Ccedil/>"); break;
                 case 'Ö': sb.append("<ch:Ouml/>"); break;
                 case 'Ø': sb.append("<ch:Oslash/>"); break;
                 case 'Ü': sb.append("<ch:Uuml/>"); break;
                 case 'à': sb.append("<ch:agrave/>"); break;
                 case 'ä': sb.append("<ch:auml/>"); break;
                 case 'å': sb.append("<ch:aring/>"); break;
                 case 'æ': sb.append("<ch:aelig/>"); break;
                 case 'ç': sb.append("<ch:ccedil/>"); break;
                 case 'è': sb.append("<ch:egrave/>"); break;
                 case 'é': sb.append("<ch:eacute/>"); break;
                 case 'ê': sb.append("<ch:ecirc/>"); break;
                 case 'ë': sb.append("<ch:euml/>"); break;
                 case 'ï': sb.append("<ch:iuml/>"); break;
                 case 'ö': sb.append("<ch:ouml/>"); break;
                 case 'ø': sb.append("<ch:oslash/>"); break;
                 case 'ü': sb.append("<ch:uuml/>"); break;
                 case '€': sb.append("<ch:euro/>"); break;
                 
                 case 'ù': sb.append("<ch:ugrave/>"); break;
                 case 'â': sb.append("<ch:acirc/>"); break;
                 case 'ô': sb.append("<ch:ocirc/>"); break;
                 case 'û': sb.append("<ch:ucirc/>"); break;
                 case 'Ù': sb.append("<ch:Ugrave/>"); break;
                 case 'Â': sb.append("<ch:Acirc/>"); break;
                 case 'Ê': sb.append("<ch:Ecirc/>"); break;
                 case 'Ô': sb.append("<ch:Ocirc/>"); break;
                 case 'Û': sb.append("<ch:Ucirc/>"); break;
                 case 'À': sb.append("<ch:Agrave/>"); break;
                 case 'É': sb.append("<ch:Eacute/>"); break;
                 case 'È': sb.append("<ch:Egrave/>"); break;
                 case 'Ï': sb.append("<ch:Iuml/>"); break;
                 case 'Ë': sb.append("<ch:Euml/>"); break;
                 
                 default:  sb.append(c); break;
             }
         }

         // Second pass: in a run of spaces the first stays a normal space and each one after it
         // becomes <ch:nbsp/>, so "a   b" becomes "a <ch:nbsp/><ch:nbsp/>b". The space the first
         // pass puts before <br/> counts too: "a \nb" ends as "a <ch:nbsp/><br/>b".
         StringBuffer buf = new StringBuffer();
         String generated = sb.toString();
         //repeated spaces become non-breaking spaces
         boolean prevwhite = false;
         for(int i = 0; i < generated.length(); i++){
             char ch = generated.charAt(i);
             if(prevwhite && ch == ' '){
                buf.append("<ch:nbsp/>");
             }else{
                 buf.append(ch);
             }

             if(ch == ' ')
                 prevwhite = true;
             else
                 prevwhite = false;

         }

         // Linking runs last, on the already escaped text, and the link it writes is not escaped
         // again.
         return detectHttpTags(buf.toString(), "http");
     }
             
             
             

    /**
     * Escapes invalid HTML characters (&<>).
     * @param s a string to escape
     * @return an escaped string
     */
     private final String escapeHTMLText(String s){
         // Uses the same two passes as escapeHTMLXML but with standard entities: only newline, &,
         // < and > are converted, repeated spaces become &nbsp;, and accented letters are kept as
         // they are.
         StringBuffer sb = new StringBuffer();
         int n = s.length();
         for(int i = 0; i < n; i++){
             char c = s.charAt(i);
             switch(c){
                 case '\n': sb.append(" <br/>"); break;
                 
                 case '<': sb.append("&lt;"); break;
                 case '>': sb.append("&gt;"); break;
                 case '&': sb.append("&amp;"); break;  

                 default:  sb.append(c); break;
             }
         }

         StringBuffer buf = new StringBuffer();
         String generated = sb.toString();
         //repeated spaces become non-breaking spaces
         boolean prevwhite = false;
         for(int i = 0; i < generated.length(); i++){
             char ch = generated.charAt(i);
             if(prevwhite && ch == ' '){
                buf.append("&nbsp;");
             }else{
                 buf.append(ch);
             }

             if(ch == ' ')
                 prevwhite = true;
             else
                 prevwhite = false;

         }

         return detectHttpTags(buf.toString(), "http");
     }

    /**
     * Finds each occurrence of what in a lower-cased copy of s and hands its start to replaceFrom,
     * working from the last occurrence toward the first. Each replacement only changes text from
     * its own start onward, so positions found in the unchanged s still point to the same places
     * in sb. Any occurrence starts a link, even one inside a word.
     */
    protected  String detectHttpTags(String s, String what){

    try{
    //start with the last occurrence so earlier positions stay valid
        int from = s.toLowerCase().lastIndexOf(what, s.length());
        if(from == -1)
            return s;

        boolean TagToChange = true;

        StringBuffer sb = new StringBuffer(s);

        while(TagToChange){
        //replaceFrom() changes the url in the string into a link
        replaceFrom(sb, from);
        
        // The next search only finds an occurrence starting at least two characters earlier; once
        // from reaches 0 or 1 the index is negative, lastIndexOf returns -1, and the loop ends.
        if((from = s.toLowerCase().lastIndexOf(what, from - 2)) == -1)
            TagToChange = false;

        }

        return sb.toString();

    }
    catch(NullPointerException e){
        // A null s makes toLowerCase throw, and the result is then the empty string.
        return "";
        }
    }
    

    /**
     * The URL ends at the first space after from. Only when no space follows does it end at the
     * first '<', and otherwise at the end of the buffer.
     */
    protected  void replaceFrom(StringBuffer sb, int from){

        //looking for the end of the url
        //first space (ASCII 32) or "<" (ASCII 60)
        int to = sb.toString().indexOf(32,from);
        if(to == -1)
        to = sb.toString().indexOf(60,from);
        if(to == -1)
        to = sb.length();

        //take the url before any possible extra characters
        String URL = sb.toString().substring(from,to);

        try{
            // The six characters before the match are compared with href=" so that an address
            // already inside a link stays as it is: replacing the range with its own text changes
            // nothing. With fewer than six characters before it, substring throws, the exception
            // is printed, and the address is linked normally.
            String s = sb.toString().substring(from-6, from);

            if(s.equalsIgnoreCase("href=\"")){
                //the url was already in an <a href=" tag
                sb.replace(from, to, URL);
                return;
            }
        }catch(Exception e){
                e.printStackTrace();
        }

        int start = 0;
        
        //extra characters for the end of the url
        int end = URL.length();
        
        // Only one trailing character from this set is moved outside the link. For a ten-character
        // URL ending in a full stop, end becomes 9, the link uses the first nine characters, and
        // the full stop follows the closing tag.
        String[] unwanted = {".", ",", "?", "!", ";", ":", ")"};

        String url = "";
        String urlend = "";
        
        // URL has at least one character, because the character at from belongs to the match and
        // to always lies beyond it, so this substring cannot throw.
        String found = URL.substring(URL.length()-1, URL.length());         
        
        for(String s: unwanted){
            if(s.equals(found)){
                end = URL.length()-1;
                break;
            }
        }

        url = URL.substring(start, end);

        if(end != URL.length())
            urlend = URL.substring(end);
          
        // The address as found is both the link target and its visible text, without further
        // escaping, and only the range from..to of the buffer is replaced, so the surrounding text
        // stays.
        sb.replace(from, to, "<a href=\""+ url +"\" target=\"_new\">"+url+"</a>"+urlend);
    }
    
    
     
}
