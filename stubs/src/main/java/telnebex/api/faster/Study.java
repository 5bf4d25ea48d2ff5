// Stand-in for the data server's client library (telnebex.api.faster.Study).
package telnebex.api.faster;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import telnebex.api.BasicExecutorLog;
import telnebex.api.Bookmark;
import telnebex.api.Protocol;
import telnebex.api.WebExecutorLog;
import telnebex.rdf.RDFObject;

/**
 * A study: its DDI metadata, variables, variable groups, microdata and cubes.
 */
public interface Study extends RDFObject {

	static RDFObject retrieve(URL id) throws IOException {
		return (RDFObject) Protocol.getDB().retrieve(id);
	}

	/**
	 * True when the study has microdata.
	 */
	boolean hasData();

	/**
	 * The number of cubes, or null.
	 */
	Integer getNumCubes();

	List<Cube> getCubes();

	List<Variable> getVariables();

	/**
	 * The top variable groups.
	 */
	List getSections();

	/**
	 * The study number.
	 */
	String getId();

	/**
	 * The DDI study id.
	 */
	String get_stdyID();

	/**
	 * The weighting note.
	 */
	String getWeight();

	boolean isEmailEnabled();

	/**
	 * The DDI codebook.
	 */
	Bookmark GetDDI() throws Exception;

	/**
	 * The DDI codebook for the documentation tree.
	 */
	Bookmark GetDDISkeleton() throws Exception;

	String GetDDISkeleton(BasicExecutorLog log) throws Exception;

	Bookmark Subset(String vars, String cases, String format, String a, String b) throws Exception;

	/**
	 * The variables allowed as weights.
	 */
	List GetWeightVariables(BasicExecutorLog log) throws Exception;

	List<RDFObject> RangeQuery(String query, Integer from, Integer max, Boolean withPath, WebExecutorLog log) throws Exception;

	void AddStringProperty(URL property, String value, String label, String comment) throws Exception;

	/**
	 * The Statements of this study with the property.
	 */
	Collection GetPropertyStatements(URL property) throws Exception;

	String getAbstractText();

	String getStdyCopyright();

	String getSource();

	String getStdyProducer();

	String getStdyContributor();

	String getStdyStatus();

	String getSeriesName();

	String getStdyVersion();

	String getStdyVersionNotes();

	String getDataKind();

	String getStdyDataAppraisal();

	String getGeographicalUnitAsString();

	String getAnalyticUnit();

	String getStdyDataCollFreq();

	String[] getKeywords();

	String[] getSampling();

	String[] getUniverse();

	String[] getGeographicalCover();

	String[] getSubcat();

	Date getPeriodStart();

	Date getPeriodEnd();

	Date getTimePeriod();

	Date getDistributionDate();

	Date getStdyVersionDate();

	Date getCollectionStart();
}
