package telnebex.webclient.metadata;

/**
 * Maps Dublin Core elements onto DDI sources. Only getTitle declares a checked exception, so
 * callers of the interface must handle it there.
 */
public interface DublinCore {
  
  /**
   * Title for a resouce.
   */
  public String getTitle() throws Exception;

  /**
   * Creator for a resource.
   */
  public String getCreator();

  /**
   * The subject for a resource. Detterminated as Keyword in DDI.
   */
  public String getSubject();

  /**
   * The description for a resosource. The abstract in a DDI.
   */
  public String getDescription();

  /**
   * The publisher for a resource. Distributor in ddi.
   */
  public String getPublisher();

  /**
   * The contirbutor for a Resource. Depositor in DDI.
   */
  public String getContributor();

  /**
   * The data for a resource. Check DDI if any data is the same.
   */
  public String getDate();

  /**
   * The type for a resource. For a DDI Study DataSet in DublinCore.
   * All of DDI is still a study.
   */
  public String getType();

  /**
   * The format for resource. This has to be text/xml.
   */
  public String getFormat();

  /**
   * The identifier for a resource.  The ddi identifier.
   */
  public String getIdentifier();

  /**
   * Source is any relationship where it is different resource. ddi can be relation
   * to a codeBook if we later on implement that.
   */
  public String getSource();

  /**
   * Language in Resource.  This has to be more genereal.
   */
  public String getLanguage();

  /**
   * Refrences to other resources. for a DDI we could have a reference on
   * the study description portal find.  But this will all be depending
   * on the study.
   */
  public String getRelation();

  /**
   * The coverage of the resource. The metadata coverage of ddi can be found in
   * StudyDescription finds for ddi.
   */
  public String getCoverage();

  /**
   * Rights of resosurce. The ddi setAvail, or even dataCollection.
   */
  public String getRights();
  
  
}
