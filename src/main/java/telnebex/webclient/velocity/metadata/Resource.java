/*
 * Reports, for the resource returned by Parameters.get().getResource(), whether each group of
 * metadata fields holds any value. It also builds display helpers: a streaming link to the stored
 * file, temporal range strings, and lists split from text or wrapped from arrays. The methods that
 * read the resource fetch it again on every call through getEgmsObject and keep no copy. Each
 * getHas method checks its fields in a fixed order and returns true at the first filled one.
 * Errors that reach its outer catch print a stack trace and yield false. Fields defined only on
 * EGMSResource2 or EGMSResource2Ex are read only after CompatibilityUtils reports that support.
 */
package telnebex.webclient.velocity.metadata;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.common.EGMSResource;
import telnebex.api.common.EGMSResource2;
import telnebex.api.common.EGMSResource2Ex;
import telnebex.webclient.utils.CompatibilityUtils;
import telnebex.webclient.velocity.servlet.Parameters;

public class Resource {
  private HttpServletRequest request;
  /**
   * Delimiter used by splitText; StringTokenizer treats each character of this string as a
   * separate delimiter.
   */
  private final String separator = ";";
  
  /**
   * Construction runs setUp, so a RuntimeException thrown while fetching the resource escapes the
   * constructor, while checked exceptions are absorbed.
   */
  public Resource(HttpServletRequest request) {
    this.request = request;
    setUp();
  }
  
  private void setUp() {
    getEGMSResource();
  }
  
  /**
   * Returns the current resource, or null when fetching it throws a checked exception; runtime
   * exceptions are rethrown. With EGMSResource2 support and a matching instance, GetFileURL(null)
   * is also called and its result discarded, so an error from that call takes the same two paths.
   */
  public EGMSResource getEGMSResource() {
     try {
      EGMSResource resource = getEgmsObject();
      if (CompatibilityUtils.hasEGMSResource2()) {
        if (resource instanceof EGMSResource2) {
          ((EGMSResource2) resource).GetFileURL(null);
        }
      }
      return resource;
     }
     catch (Exception e) {
       if (e instanceof RuntimeException)
         throw (RuntimeException) e;
     }
     return null;
  }

  /**
   * Protected so a subclass can supply a different resource; every method here reaches the
   * resource only through this call.
   */
  protected EGMSResource getEgmsObject() throws Exception {
    return Parameters.get().getResource();
  }

  /**
   * Builds a relative link to streamServerFile.jsp that carries the file path and the server
   * origin as separate encoded parameters, or returns null when there is no support, no URL, or
   * any failure.
   */
  public String getFileUrl() {
    try{
      if (!CompatibilityUtils.hasEGMSResource2()) {
        return null;
      }
      // A resource that is not an EGMSResource2 fails this cast with ClassCastException, which the
      // catch turns into a printed trace and null.
      EGMSResource2 resource = (EGMSResource2)getEgmsObject();
      String url = resource.GetFileURL(null);
      if (url != null) {
        // An empty string means no file and returns null; any text that new URL cannot parse ends
        // in the catch and also returns null.
        if (url.length()==0) 
          return null;
      }
      URL theURL = new URL(url);
      // When the URL carries no explicit port, getPort gives -1 and the protocol's default port is
      // written out, or 80 when the protocol has none.
      int port = theURL.getDefaultPort() != -1 ? theURL.getDefaultPort() : 80;
      if (theURL.getPort()!=-1) {
        port = theURL.getPort();
      }
      String serverAddress = theURL.getProtocol()+"://"+theURL.getHost()+":"+port;
      String EGMSfile = theURL.getFile();
      // Both parts are encoded as UTF-8, so the example becomes
      // "streamServerFile.jsp?file=%2Fdocs%2Fa.pdf&server=http%3A%2F%2Fhost%3A80".
      return "streamServerFile.jsp?file="+URLEncoder.encode(EGMSfile, "UTF-8")+"&server="+URLEncoder.encode(serverAddress, "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * True when the label is non-empty or at least one alternative title exists; an empty array
   * counts as no title.
   */
  public boolean getHasTitle() {
    try{
      EGMSResource resource = getEgmsObject();
      String label = resource.getLabel();
      if(label != null && label.length()>0){
        return true;
      } else{
        String[] alternate = resource.getAlternativeTitle();
        if(alternate!=null && alternate.length>0) {
          return true;
        }
      }
    }catch(Exception e){ 
      e.printStackTrace();
    }
    return false;
  }
  
  /**
   * Checks addressees first and falls back to copy addressees only with EGMSResource2 support;
   * without that support the method answers false at once.
   */
  public boolean getHasAddressee() {
    try{
      EGMSResource resource = getEgmsObject();
      String[] values = resource.getAddressee();
      if(values != null && values.length>0){
        return true;
      } else{
        if (!CompatibilityUtils.hasEGMSResource2()) {
          return false;
        }

        values = ((EGMSResource2)resource).getAddresseeCopy();
        if(values != null && values.length>0) {
          return true;
        }          
      }
    }catch(Exception e){ 
      e.printStackTrace();
    }
    return false;
  }
  
  public boolean getHasIdentifiers() {
    // Any non-empty file link counts as an identifier. When the link is non-null, getFileUrl runs
    // twice, and each run fetches the resource and parses the URL again.
    if (this.getFileUrl() != null && this.getFileUrl().length()>0){
      return true;
    }
    
    try {
      String value = null;
      EGMSResource resource = getEgmsObject();
      value = resource.getIdentifier();
      if (value!=null && value.length()>0) {
        return true;
      }
      value = resource.getBibliographicCitation();
      if (value!=null && value.length()>0) {
        return true;
      }
      // Kept in its own try so that a failure reading the case ID, including a failed cast, skips
      // only that field and the file plan and system IDs are still checked.
      try {
        if (CompatibilityUtils.hasEGMSResource2()) {
          value = ((EGMSResource2)resource).getIdentifierCaseID();
          if (value!=null && value.length()>0) {
            return true;
          }
        }
      } catch (Exception e) {}


      value = resource.getFileplanID();
      if (value!=null && value.length()>0) {
        return true;
      }
      value = resource.getSystemID();
      if (value!=null && value.length()>0) {
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }
  
  /**
   * Abstract, table of contents, then comment; a string counts only when non-null and non-empty.
   */
  public boolean getHasDescription() {
    try {
      String value = null;
      EGMSResource resource = getEgmsObject();
      value = resource.getAbstractText();
      if (value!=null && value.length()>0) {
        return true;
      }
      value = resource.getTableOfContents();
      if (value!=null && value.length()>0) {
        return true;
      }
      value = resource.getComment();
      if (value!=null && value.length()>0) {
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }
  
  /**
   * Audience, education level, then mediator, each counting only when non-empty.
   */
  public boolean getHasAudience() {
    try {
      String value = null;
      EGMSResource resource = getEgmsObject();
      value = resource.getAudience();
      if (value!=null && value.length()>0) {
        return true;
      }
      value = resource.getEducationLevel();
      if (value!=null && value.length()>0) {
        return true;
      }
      value = resource.getMediator();
      if (value!=null && value.length()>0) {
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Array fields count only when they have at least one entry, dates whenever they are non-null,
   * and the capture-start status only when it is non-empty.
   */
  public boolean getHasCoverage() {
    EGMSResource resource = null;
    String[] values = null;
    String value = null;
    Date datevalue = null;
    try{
      resource = getEgmsObject();
      values = resource.getCoverage();
      if(values != null && values.length>0){
        return true;
      }
      
      values = resource.getSpatial();
      if(values != null && values.length>0){
        return true;
      }
      
      values = resource.getPostcode();
      if(values != null && values.length>0){
        return true;
      }
      
      values = resource.getSpatialLocation();
      if(values != null && values.length>0){
        return true;
      }
      
      values = resource.getTemporal();
      if(values != null && values.length>0){
        return true;
      }

      datevalue = resource.getBeginningDate();
      if(datevalue != null){
        return true;
      }

      datevalue = resource.getEndDate();
      if(datevalue != null){
        return true;
      }

      values = resource.getDateCapturePeriod();
      if(values != null && values.length>0){
        return true;
      }
      
      value = resource.getStatusOfStartDateOfCapture();
      if(value != null && value.length() > 0){
        return true;
      }
      
      datevalue = resource.getStartDateOfCapture();
      if(datevalue != null){
        return true;
      }
      
      datevalue = resource.getEndDateOfCapture();
      if(datevalue != null){
        return true;
      }

      try {
        // Without EGMSResource2 support the answer is false here, so the list of capture period
        // ends is never read.
        if (!CompatibilityUtils.hasEGMSResource2()) {
          return false;
        }

        values = ((EGMSResource2)resource).getCoverageTemporalDateCapturePeriodEnds();
        if(values != null && resource.getDateCapturePeriod()!=null) {
          // Evaluated only when assertions are enabled. A length mismatch then throws
          // AssertionError, an Error, which passes both catch blocks and leaves the method.
          assert values.length == resource.getDateCapturePeriod().length;
        }
        if(values != null && values.length>0){
          return true;
        }      
      } catch (Exception e) {
      }      
    } catch(Exception e){ 
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Walks the date fields one by one. Arrays and the updating frequency must be non-empty, while
   * Date values count as soon as they are non-null.
   */
  public boolean getHasDate() {
    String valueDate[] = null;
    Date value = null;
    String textvalue = null;
    String[] mods = null;
    EGMSResource resource = null;

    try{
      resource = getEgmsObject();
      
      valueDate = resource.getResourceDate();
      if(valueDate != null && valueDate.length>0){
        return true;
      }
      
      value = resource.getDateAquired();
      if(value != null){
        return true;
      }
      
      value = resource.getDateAvailable();
      if(value != null){
        return true;
      }

      // Errors from the EGMSResource2-only end dates are swallowed so the remaining checks still
      // run; unlike getHasCoverage, missing support does not end this method.
      try {
        if (CompatibilityUtils.hasEGMSResource2()) {
          value = ((EGMSResource2)resource).getDateAvailableEnd();
          if(value != null){
            return true;
          }

          value = ((EGMSResource2)resource).getDateValidEnd();
          if(value != null){
            return true;
          }
        }
      } catch (Exception e) {}
      
      value = resource.getDateCreated();
      if(value != null){
        return true;
      }

      value = resource.getCutOffDate();
      if(value != null){
        return true;
      }

      value = resource.getDateClosed();
      if(value != null){
        return true;
      }

      value = resource.getDateAccepted();
      if(value != null){
        return true;
      }

      value = resource.getDateCopyrighted();
      if(value != null){
        return true;
      }

      value = resource.getDateSubmitted();
      if(value != null){
        return true;
      }

      value = resource.getDateDeclared();
      if(value != null){
        return true;
      }

      value = resource.getDateIssued();
      if(value != null){
        return true;
      }

      mods = resource.getDatesModified();
      if(mods != null && mods.length>0){
        return true;
      }

      value = resource.getDateNextVersionDue();
      if(value != null){
        return true;
      }
      
      textvalue = resource.getUpdatingFrequency();
      if(textvalue != null && textvalue.length() > 0){
        return true;
      }
      
      value = resource.getDateValid();
      if(value != null){
        return true;
      }
    }catch(Exception e){ 
      e.printStackTrace();
    }
    return false;
  }
  
  /**
   * Mixes strings, dates and arrays: strings and arrays must be non-empty, dates only non-null,
   * and the first hit returns true.
   */
  public boolean getHasDisposal() {
    try{
      EGMSResource resource = getEgmsObject();
      String value = resource.getDisposal();
      if (value!=null && value.length()>0) {
        return true;
      }
      
      Date datevalue = resource.getAutoRemoveDate();
      if (datevalue!=null) {
        return true;
      }
      
      value = resource.getDisposalAction();
      if (value!=null && value.length()>0) {
        return true;
      }
      
      String[] array = resource.getDisposalAuthorisedBy();
      if (array!=null && array.length>0) {
        return true;
      }
      
      value = resource.getDisposalComment();
      if (value!=null && value.length()>0) {
        return true;
      }
      
      value = resource.getDisposalConditions();
      if (value!=null && value.length()>0) {
        return true;
      }
      
      datevalue = resource.getDisposalDate();
      if (datevalue!=null) {
        return true;
      }

      datevalue = resource.getDateOfLastReview();
      if (datevalue!=null) {
        return true;
      }
      
      value = resource.getDisposalExportDestination();
      if (value!=null && value.length()>0) {
        return true;
      }
      
      value = resource.getDisposalExportStatus();
      if (value!=null && value.length()>0) {
        return true;
      }
  
      value = resource.getDisposalReview();
      if (value!=null && value.length()>0) {
        return true;
      }
  
      value = resource.getDisposalReviewDetails();
      if (value!=null && value.length()>0) {
        return true;
      }
  
      array = resource.getDisposalReviewerDetails();
      if (array!=null && array.length>0) {
        return true;
      }
  
      value = resource.getDisposalScheduleID();
      if (value!=null && value.length()>0) {
        return true;
      }
      
      value = resource.getDisposalTimePeriod();
      if (value!=null && value.length()>0) {
        return true;
      }
      
    }catch(Exception e){ 
      e.printStackTrace();
    }
    return false;
  }

  
  /**
   * Format, extent, then medium; an empty string counts as absent.
   */
  public boolean getHasFormat() {
    try{
      EGMSResource resource = getEgmsObject();
      String value = resource.getFormat();
      if (value!=null && value.length()>0) {
        return true;
      }
      
      value = resource.getExtent();
      if (value!=null && value.length()>0){
        return true;
      }
      value = resource.getMedium();
      if (value!=null && value.length()>0){
        return true;
      }
    }
    catch(Exception e){ 
      e.printStackTrace();
    }
    return false;
  }
  
  /**
   * Location, current location, then home location, each needing a non-empty value.
   */
  public boolean getHasLocation() {
    try{
      EGMSResource resource = getEgmsObject();
      String value = resource.getLocation();
      if (value!=null && value.length()>0) {
        return true;
      }
      
      value = resource.getCurrentLocation();
      if (value!=null && value.length()>0) {
        return true;
      }
      
      value = resource.getHomeLocation();
      if (value!=null && value.length()>0) {
        return true;
      }
    }
    catch(Exception e){
      e.printStackTrace();
    }
    return false;
  }
  
  /**
   * Two strings followed by two arrays; each must be non-empty to count.
   */
  public boolean getHasMandate() {
    try {
      EGMSResource resource = getEgmsObject();
      String value = resource.getMandate();
      if (value!=null && value.length()>0) {
        return true;
      }
      value = resource.getAuthorisingStatute();
      if (value!=null && value.length()>0) {
        return true;
      }
      String[] array = resource.getDataProtectionExemptCategory();
      if (array!=null && array.length>0) {
        return true;
      }
      array = resource.getPersonalDataAquisitionPurpose();
      if (array!=null && array.length>0) {
        return true;
      }
    }
    catch(Exception e){
      e.printStackTrace();
    }
    return false;
  }
  
  /**
   * True when either the preservation text or the original format is non-empty.
   */
  public boolean getHasPreservation() {
    try{
      EGMSResource resource = getEgmsObject();
      String value = resource.getPreservation();
      if (value!=null && value.length()>0) {
        return true;
      }
      
      value = resource.getOriginalFormat();
      if (value!=null && value.length()>0) {
        return true;
      }
    }
    catch(Exception e){
      e.printStackTrace();
    }
    return false;
  }
  
  /**
   * Mixes array and single-string relation fields. The getHasFormat and getHasVersion calls below
   * are accessors on the resource, not methods of this class.
   */
  public boolean getHasRelations() {
    try{
      String value = null;
      String [] values = null;
      EGMSResource resource = getEgmsObject();
      values = resource.getRelation();
      if(values != null && values.length>0){
        return true;
      }
      
      values = resource.getConformsTo();
      if(values != null && values.length>0){
        return true;
      }

      values = resource.getHasFormat();
      if(values != null && values.length>0){
        return true;
      }

      values = resource.getHasVersion();
      if(values != null && values.length>0){
        return true;
      }

      values = resource.getHasPart();
      if(values != null && values.length>0){
        return true;
      }      
      
      values = resource.getIsDefinedBy();
      if(values != null && values.length>0){
        return true;
      }      
      
      values = resource.getIsFormatOf();
      if(values != null && values.length>0){
        return true;
      }

      values = resource.getIsPartOf();
      if(values != null && values.length>0){
        return true;
      }

      values = resource.getIsReferencedBy();
      if(values != null && values.length>0){
        return true;
      }
      
      values = resource.getIsReplacedBy();
      if(values != null && values.length>0){
        return true;
      }

      values = resource.getIsRequiredBy();
      if(values != null && values.length>0){
        return true;
      }

      value = resource.getIsVersionOf();
      if(value != null && value.length()>0){
        return true;
      }

      value = resource.getProvidesDefinitionOf();
      if(value != null && value.length()>0){
        return true;
      }

      value = resource.getReasonForRedaction();
      if(value != null && value.length()>0){
        return true;
      }


      value = resource.getRedaction();
      if(value != null && value.length()>0){
        return true;
      }

      values = resource.getResourceReferences();
      if(values != null && values.length>0){
        return true;
      }
    
      values = resource.getRequires();
      if(values != null && values.length>0){
        return true;
      }

      values = resource.getReplaces();
      if(values != null && values.length>0){
        return true;
      }
    }catch(Exception e){
      e.printStackTrace();
    }
    return false;
  }
  
  public boolean getHasRights() {
    try{
      String[] values = null;
      Date datevalue = null;
      String value = null;
      EGMSResource resource = getEgmsObject();
      values = resource.getRights();
      if(values != null && values.length > 0){
        return true;
      }
      
      values = resource.getCopyright();
      if(values != null && values.length > 0){
        return true;
      }
      
      values = resource.getCustodian();
      if(values != null && values.length > 0){
        return true;
      }
      
      value = resource.getDescriptor();
      if(value != null && value.length() > 0) {
        return true;
      }
      
      value = resource.getEIRDisclosabilityIndicator();
      if(value != null && value.length() > 0) {
        return true;
      }
      
      value = resource.getEIRExemption();
      if(value != null && value.length() > 0) {
        return true;
      }
      
      value = resource.getFOIDisclosabilityIndicator();
      if(value != null && value.length() > 0) {
        return true;
      }
      
      value = resource.getFOIExemption();
      if(value != null && value.length() > 0) {
        return true;
      }

      values = resource.getFOIReleaseDetails();
      if(values != null && values.length > 0) {
        return true;
      }
      
      datevalue = resource.getFOIReleaseDate();
      if(datevalue != null) {
        return true;
      }

      values = resource.getGroupAccess();
      if(values != null && values.length > 0){
        return true;
      }

      values = resource.getIndividualUserAccessList();
      if(values != null && values.length > 0){
        return true;
      }

      value = resource.getLastFOIDisclosabilityReview();
      if(value != null && value.length() > 0){
        return true;
      }
      
      values = resource.getPreviousProtectiveMarking();
      if(values != null && values.length > 0) {
        return true;
      }

      value = resource.getProtectiveMarking();
      if(value != null && value.length() > 0){
        return true;
      }
      
      datevalue = resource.getProtectiveMarkingChangeDate();
      if(datevalue != null){
        return true;
      }

      datevalue = resource.getProtectiveMarkingExpiryDate();
      if(datevalue != null){
        return true;
      }
    }catch(Exception e){
      e.printStackTrace();
    }
    return false;
  }

  
  /**
   * Subject, category and keyword arrays come first, then the EGMSResource2-only subject persons,
   * then process, programme and project.
   */
  public boolean getHasSubject() {
    try{
      EGMSResource resource = getEgmsObject();
      String[] values = resource.getSubject();
      if(values != null && values.length>0){
        return true;
      }
      
      values = resource.getCategory();
      if(values != null && values.length>0){
        return true;
      }
      
      values = resource.getKeyword();
      if(values != null && values.length>0) {
        return true;
      }

      // Separate try so that a failure on subject persons still lets the process, programme and
      // project checks run.
      try {
        if (CompatibilityUtils.hasEGMSResource2()) {
          values = ((EGMSResource2)resource).getSubjectPerson();
          if(values != null && values.length>0) {
            return true;
          }
        }
      } catch (Exception e) {}


      values = resource.getProcessIdentifier();
      if(values != null && values.length>0){
        return true;
      }      
      
      values = resource.getProgramme();
      if(values != null && values.length>0) {
        return true;
      }
      
      values = resource.getProject();
      if(values != null && values.length>0){
        return true;
      }
    }catch(Exception e){
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Pairs each capture period start with its end, read by index from EGMSResource2Ex, and returns
   * "start - end" strings, or null when nothing was produced.
   */
  public Collection getCoverageTemporalDateRanges() {
    List list = new Vector();
    try {
      EGMSResource resource = getEgmsObject();
      String[] starts = resource.getDateCapturePeriod();
      String[] ends = null;
      // Without EGMSResource2Ex support ends stays null and the starts are returned as they are.
      if (CompatibilityUtils.hasEGMSResourceEx()) {
        EGMSResource2Ex resEx = (EGMSResource2Ex)resource;
        if (starts != null) {
          // Look up the end of each start period by index
          ends = new String[starts.length];
          boolean addedEnd = false;
          // Missing ends stay null in the array. For example, starts ["2001","2005"] where only
          // index 0 has the end "2003" give ends ["2003", null].
          for (int i = 0; i < starts.length; i++) {
            String end = resEx.getCoverageTemporalDateCapturePeriodEnd(i);
            if (end != null) {
              ends[i] = end;
              addedEnd = true;
            }
          }
          if (!addedEnd)
            ends = null;
        }
        else {
          // No start periods: fetch all ends at once
          ends = resEx.getCoverageTemporalDateCapturePeriodEnds();
        }
      }
      
      // Without any ends, the start periods alone are returned
      if (ends == null) {
        // Returns a fixed-size view of starts, not a Vector, and bypasses the empty check below.
        // An empty starts array gives an empty list rather than null. Null starts make
        // Arrays.asList throw NullPointerException, which the catch absorbs, so null is returned.
        return Arrays.asList(starts);
      }
      assert starts==null || (starts.length == ends.length);
      
      if (starts != null) {
        for (int i = 0; i < starts.length; i++) {
          String start = starts[i];
          String end = null;
          if (ends != null)
            end = ends[i];
          // Continuing the example, the result is ["2001 - 2003", "2005"]; a start with no end is
          // written alone.
          StringBuffer range = new StringBuffer();
          range.append(start);
          if (end != null) {
            range.append(" - ");
            range.append(end);
          }
          list.add(range.toString());
        }
      } else {
        // Ends without starts become open ranges such as " - 2010", and null entries are skipped.
        if (ends != null) {
          for (int i = 0; i < ends.length; i++) {
            String end = ends[i];
            if (end != null) {
              StringBuffer range = new StringBuffer();
              range.append(" - ");
              range.append(end);
              list.add(range.toString());
            }
          }
        }
      }
    } catch (Exception e) {
    }
    // An empty Vector, including one left behind by a caught exception, is returned as null.
    if (list.size()==0)
      return null;
    return list;
  }
  
  /**
   * Splits text on ';' while keeping escaped semicolons, so "a;b&#59;c" gives ["a", "b;c"]. Null
   * gives an empty list.
   */
  public List splitText(String text) {
    List list = new Vector();
    if (text == null)
      return list;
    
    // The placeholder character must not already occur in the text, or it too would turn into ';'
    // in the output.
    text = text.replaceAll("&#59;","¤");
    // StringTokenizer drops empty tokens, so "a;;b" gives ["a","b"] and ";a" gives ["a"].
    StringTokenizer tokens = new StringTokenizer(text,separator);
    while (tokens.hasMoreTokens()) {
      list.add(tokens.nextToken().replaceAll("¤",";"));
    }
    return list;
  }
  
  /**
   * Returns a fixed-size list backed by the array. Writes through set appear in the array, add and
   * remove throw UnsupportedOperationException, and a null array raises NullPointerException.
   */
  public List wrapArray(String[] array) {
    return Arrays.asList(array);
  }
}
