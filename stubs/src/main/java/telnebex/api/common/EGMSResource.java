// Stand-in for the data server's client library (telnebex.api.common.EGMSResource).
package telnebex.api.common;

import java.util.Date;

/**
 * An external resource described with the e-GMS metadata elements.
 */
public interface EGMSResource extends Resource {

	String getIdentifier();

	String getUri();

	/**
	 * e.g. Report/document, Spreadsheet, GIS file set, Image, href/link
	 */
	String getResourceType();

	String getNotes();

	boolean isEmailEnabled();

	String getBibliographicCitation();

	String getFileplanID();

	String getSystemID();

	String getAbstractText();

	String getTableOfContents();

	String getAudience();

	String getEducationLevel();

	String getMediator();

	String getStatusOfStartDateOfCapture();

	String getUpdatingFrequency();

	String getDisposal();

	String getDisposalAction();

	String getDisposalComment();

	String getDisposalConditions();

	String getDisposalExportDestination();

	String getDisposalExportStatus();

	String getDisposalReview();

	String getDisposalReviewDetails();

	String getDisposalScheduleID();

	String getDisposalTimePeriod();

	String getFormat();

	String getExtent();

	String getMedium();

	String getLocation();

	String getCurrentLocation();

	String getHomeLocation();

	String getMandate();

	String getAuthorisingStatute();

	String getPreservation();

	String getOriginalFormat();

	String getIsVersionOf();

	String getProvidesDefinitionOf();

	String getReasonForRedaction();

	String getRedaction();

	String getDescriptor();

	String getEIRDisclosabilityIndicator();

	String getEIRExemption();

	String getFOIDisclosabilityIndicator();

	String getFOIExemption();

	String getLastFOIDisclosabilityReview();

	String getProtectiveMarking();

	String[] getAlternativeTitle();

	String[] getAddressee();

	String[] getCoverage();

	String[] getSpatial();

	String[] getPostcode();

	String[] getSpatialLocation();

	String[] getTemporal();

	String[] getDateCapturePeriod();

	String[] getResourceDate();

	String[] getDatesModified();

	String[] getDisposalAuthorisedBy();

	String[] getDisposalReviewerDetails();

	String[] getDataProtectionExemptCategory();

	String[] getPersonalDataAquisitionPurpose();

	String[] getRelation();

	String[] getConformsTo();

	String[] getHasFormat();

	String[] getHasVersion();

	String[] getHasPart();

	String[] getIsDefinedBy();

	String[] getIsFormatOf();

	String[] getIsPartOf();

	String[] getIsReferencedBy();

	String[] getIsReplacedBy();

	String[] getIsRequiredBy();

	String[] getResourceReferences();

	String[] getRequires();

	String[] getReplaces();

	String[] getRights();

	String[] getCopyright();

	String[] getCustodian();

	String[] getFOIReleaseDetails();

	String[] getGroupAccess();

	String[] getIndividualUserAccessList();

	String[] getPreviousProtectiveMarking();

	String[] getSubject();

	String[] getCategory();

	String[] getKeyword();

	String[] getProcessIdentifier();

	String[] getProgramme();

	String[] getProject();

	Date getBeginningDate();

	Date getEndDate();

	Date getStartDateOfCapture();

	Date getEndDateOfCapture();

	Date getDateAquired();

	Date getDateAvailable();

	Date getDateCreated();

	Date getCutOffDate();

	Date getDateClosed();

	Date getDateAccepted();

	Date getDateCopyrighted();

	Date getDateSubmitted();

	Date getDateDeclared();

	Date getDateIssued();

	Date getDateNextVersionDue();

	Date getDateValid();

	Date getAutoRemoveDate();

	Date getDisposalDate();

	Date getDateOfLastReview();

	Date getFOIReleaseDate();

	Date getProtectiveMarkingChangeDate();

	Date getProtectiveMarkingExpiryDate();
}
