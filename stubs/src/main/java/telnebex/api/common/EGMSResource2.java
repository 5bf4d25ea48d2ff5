// Stand-in for the data server's client library (telnebex.api.common.EGMSResource2).
package telnebex.api.common;

import java.util.Date;

import telnebex.api.BasicExecutorLog;

/**
 * An e-GMS resource that may carry a file stored on the data server.
 */
public interface EGMSResource2 extends EGMSResource {

	/**
	 * The absolute URL of the resource's file on the data server.
	 */
	String GetFileURL(BasicExecutorLog log) throws Exception;

	String[] getAddresseeCopy();

	String getIdentifierCaseID();

	String[] getCoverageTemporalDateCapturePeriodEnds();

	Date getDateAvailableEnd();

	Date getDateValidEnd();

	String[] getSubjectPerson();
}
