// Part of the stand-in for the data server's client library: an external resource (telnebex.api.common.EGMSResource, EGMSResource2, EGMSResource2Ex).
package telnebex.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import telnebex.api.BasicExecutorLog;
import telnebex.api.common.EGMSResource2Ex;

/**
 * An external resource, read from a properties file (UTF-8). Each e-GMS getter reads the key
 * named like the getter without "get" (first letter lower case unless the first two are upper
 * case, as for bean properties); lists are separated by "|", dates are written yyyy-MM-dd.
 * The keys label, comment and created are the object's label, comment and creation date; file
 * names the resource's file (relative to the properties file), which the server offers under
 * &lt;server base&gt;/telnebex/resources/&lt;key&gt;/&lt;file name&gt;; related.studies lists the keys of
 * the studies the resource is related material of.
 */
public class EGMSResourceImpl extends BaseObject implements EGMSResource2Ex {

	private final Properties properties;

	private final File folder;

	EGMSResourceImpl(ServerImpl server, String key, File file) throws IOException {
		this(server, key, file, read(file));
	}

	private EGMSResourceImpl(ServerImpl server, String key, File file, Properties properties) {
		super(server, "cEGMSResource", key, blankToNull(properties.getProperty("label")), blankToNull(properties.getProperty("comment")),
				Dates.creationDate(properties.getProperty("created"), file));
		this.properties = properties;
		this.folder = file.getParentFile();
	}

	private static Properties read(File file) throws IOException {
		Properties properties = new Properties();
		Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8);
		try {
			properties.load(reader);
		} finally {
			reader.close();
		}
		return properties;
	}

	private static String blankToNull(String s) {
		return s == null || s.trim().length() == 0 ? null : s.trim();
	}

	private String text(String key) {
		return blankToNull(properties.getProperty(key));
	}

	private String[] list(String key) {
		String value = text(key);
		if (value == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		for (String s : value.split("\\|")) {
			if (s.trim().length() > 0) {
				list.add(s.trim());
			}
		}
		return list.toArray(new String[list.size()]);
	}

	private Date date(String key) {
		return Dates.parse(text(key));
	}

	/**
	 * True when related.studies names the study.
	 */
	boolean isRelatedTo(String studyKey) {
		String[] studies = list("related.studies");
		if (studies != null) {
			for (String s : studies) {
				if (s.equals(studyKey)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isEmailEnabled() {
		return server().isEmailEnabled();
	}

	/**
	 * The resource's file, or null without one.
	 */
	File getFile() {
		String file = text("file");
		return file == null ? null : new File(folder, file);
	}

	/**
	 * The absolute URL of the resource's file on the server, or null without a file.
	 */
	public String GetFileURL(BasicExecutorLog log) throws Exception {
		String file = text("file");
		if (file == null) {
			return null;
		}
		String name = new File(file).getName();
		return server().getBase() + "/telnebex/resources/" + URLEncoder.encode(getShortId(), "UTF-8") + "/"
				+ URLEncoder.encode(name, "UTF-8").replace("+", "%20");
	}

	/**
	 * The end of the capture period with this index, or null.
	 */
	public String getCoverageTemporalDateCapturePeriodEnd(int index) {
		String[] ends = getCoverageTemporalDateCapturePeriodEnds();
		return ends != null && index >= 0 && index < ends.length ? ends[index] : null;
	}

	public String getIdentifier() {
		return text("identifier");
	}

	public String getUri() {
		return text("uri");
	}

	public String getResourceType() {
		return text("resourceType");
	}

	public String getNotes() {
		return text("notes");
	}

	public String getBibliographicCitation() {
		return text("bibliographicCitation");
	}

	public String getFileplanID() {
		return text("fileplanID");
	}

	public String getSystemID() {
		return text("systemID");
	}

	public String getAbstractText() {
		return text("abstractText");
	}

	public String getTableOfContents() {
		return text("tableOfContents");
	}

	public String getAudience() {
		return text("audience");
	}

	public String getEducationLevel() {
		return text("educationLevel");
	}

	public String getMediator() {
		return text("mediator");
	}

	public String getStatusOfStartDateOfCapture() {
		return text("statusOfStartDateOfCapture");
	}

	public String getUpdatingFrequency() {
		return text("updatingFrequency");
	}

	public String getDisposal() {
		return text("disposal");
	}

	public String getDisposalAction() {
		return text("disposalAction");
	}

	public String getDisposalComment() {
		return text("disposalComment");
	}

	public String getDisposalConditions() {
		return text("disposalConditions");
	}

	public String getDisposalExportDestination() {
		return text("disposalExportDestination");
	}

	public String getDisposalExportStatus() {
		return text("disposalExportStatus");
	}

	public String getDisposalReview() {
		return text("disposalReview");
	}

	public String getDisposalReviewDetails() {
		return text("disposalReviewDetails");
	}

	public String getDisposalScheduleID() {
		return text("disposalScheduleID");
	}

	public String getDisposalTimePeriod() {
		return text("disposalTimePeriod");
	}

	public String getFormat() {
		return text("format");
	}

	public String getExtent() {
		return text("extent");
	}

	public String getMedium() {
		return text("medium");
	}

	public String getLocation() {
		return text("location");
	}

	public String getCurrentLocation() {
		return text("currentLocation");
	}

	public String getHomeLocation() {
		return text("homeLocation");
	}

	public String getMandate() {
		return text("mandate");
	}

	public String getAuthorisingStatute() {
		return text("authorisingStatute");
	}

	public String getPreservation() {
		return text("preservation");
	}

	public String getOriginalFormat() {
		return text("originalFormat");
	}

	public String getIsVersionOf() {
		return text("isVersionOf");
	}

	public String getProvidesDefinitionOf() {
		return text("providesDefinitionOf");
	}

	public String getReasonForRedaction() {
		return text("reasonForRedaction");
	}

	public String getRedaction() {
		return text("redaction");
	}

	public String getDescriptor() {
		return text("descriptor");
	}

	public String getEIRDisclosabilityIndicator() {
		return text("EIRDisclosabilityIndicator");
	}

	public String getEIRExemption() {
		return text("EIRExemption");
	}

	public String getFOIDisclosabilityIndicator() {
		return text("FOIDisclosabilityIndicator");
	}

	public String getFOIExemption() {
		return text("FOIExemption");
	}

	public String getLastFOIDisclosabilityReview() {
		return text("lastFOIDisclosabilityReview");
	}

	public String getProtectiveMarking() {
		return text("protectiveMarking");
	}

	public String[] getAlternativeTitle() {
		return list("alternativeTitle");
	}

	public String[] getAddressee() {
		return list("addressee");
	}

	public String[] getCoverage() {
		return list("coverage");
	}

	public String[] getSpatial() {
		return list("spatial");
	}

	public String[] getPostcode() {
		return list("postcode");
	}

	public String[] getSpatialLocation() {
		return list("spatialLocation");
	}

	public String[] getTemporal() {
		return list("temporal");
	}

	public String[] getDateCapturePeriod() {
		return list("dateCapturePeriod");
	}

	public String[] getResourceDate() {
		return list("resourceDate");
	}

	public String[] getDatesModified() {
		return list("datesModified");
	}

	public String[] getDisposalAuthorisedBy() {
		return list("disposalAuthorisedBy");
	}

	public String[] getDisposalReviewerDetails() {
		return list("disposalReviewerDetails");
	}

	public String[] getDataProtectionExemptCategory() {
		return list("dataProtectionExemptCategory");
	}

	public String[] getPersonalDataAquisitionPurpose() {
		return list("personalDataAquisitionPurpose");
	}

	public String[] getRelation() {
		return list("relation");
	}

	public String[] getConformsTo() {
		return list("conformsTo");
	}

	public String[] getHasFormat() {
		return list("hasFormat");
	}

	public String[] getHasVersion() {
		return list("hasVersion");
	}

	public String[] getHasPart() {
		return list("hasPart");
	}

	public String[] getIsDefinedBy() {
		return list("isDefinedBy");
	}

	public String[] getIsFormatOf() {
		return list("isFormatOf");
	}

	public String[] getIsPartOf() {
		return list("isPartOf");
	}

	public String[] getIsReferencedBy() {
		return list("isReferencedBy");
	}

	public String[] getIsReplacedBy() {
		return list("isReplacedBy");
	}

	public String[] getIsRequiredBy() {
		return list("isRequiredBy");
	}

	public String[] getResourceReferences() {
		return list("resourceReferences");
	}

	public String[] getRequires() {
		return list("requires");
	}

	public String[] getReplaces() {
		return list("replaces");
	}

	public String[] getRights() {
		return list("rights");
	}

	public String[] getCopyright() {
		return list("copyright");
	}

	public String[] getCustodian() {
		return list("custodian");
	}

	public String[] getFOIReleaseDetails() {
		return list("FOIReleaseDetails");
	}

	public String[] getGroupAccess() {
		return list("groupAccess");
	}

	public String[] getIndividualUserAccessList() {
		return list("individualUserAccessList");
	}

	public String[] getPreviousProtectiveMarking() {
		return list("previousProtectiveMarking");
	}

	public String[] getSubject() {
		return list("subject");
	}

	public String[] getCategory() {
		return list("category");
	}

	public String[] getKeyword() {
		return list("keyword");
	}

	public String[] getProcessIdentifier() {
		return list("processIdentifier");
	}

	public String[] getProgramme() {
		return list("programme");
	}

	public String[] getProject() {
		return list("project");
	}

	public Date getBeginningDate() {
		return date("beginningDate");
	}

	public Date getEndDate() {
		return date("endDate");
	}

	public Date getStartDateOfCapture() {
		return date("startDateOfCapture");
	}

	public Date getEndDateOfCapture() {
		return date("endDateOfCapture");
	}

	public Date getDateAquired() {
		return date("dateAquired");
	}

	public Date getDateAvailable() {
		return date("dateAvailable");
	}

	public Date getDateCreated() {
		return date("dateCreated");
	}

	public Date getCutOffDate() {
		return date("cutOffDate");
	}

	public Date getDateClosed() {
		return date("dateClosed");
	}

	public Date getDateAccepted() {
		return date("dateAccepted");
	}

	public Date getDateCopyrighted() {
		return date("dateCopyrighted");
	}

	public Date getDateSubmitted() {
		return date("dateSubmitted");
	}

	public Date getDateDeclared() {
		return date("dateDeclared");
	}

	public Date getDateIssued() {
		return date("dateIssued");
	}

	public Date getDateNextVersionDue() {
		return date("dateNextVersionDue");
	}

	public Date getDateValid() {
		return date("dateValid");
	}

	public Date getAutoRemoveDate() {
		return date("autoRemoveDate");
	}

	public Date getDisposalDate() {
		return date("disposalDate");
	}

	public Date getDateOfLastReview() {
		return date("dateOfLastReview");
	}

	public Date getFOIReleaseDate() {
		return date("FOIReleaseDate");
	}

	public Date getProtectiveMarkingChangeDate() {
		return date("protectiveMarkingChangeDate");
	}

	public Date getProtectiveMarkingExpiryDate() {
		return date("protectiveMarkingExpiryDate");
	}

	public String[] getAddresseeCopy() {
		return list("addresseeCopy");
	}

	public String getIdentifierCaseID() {
		return text("identifierCaseID");
	}

	public String[] getCoverageTemporalDateCapturePeriodEnds() {
		return list("coverageTemporalDateCapturePeriodEnds");
	}

	public Date getDateAvailableEnd() {
		return date("dateAvailableEnd");
	}

	public Date getDateValidEnd() {
		return date("dateValidEnd");
	}

	public String[] getSubjectPerson() {
		return list("subjectPerson");
	}
}
