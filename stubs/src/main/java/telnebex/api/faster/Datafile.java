// Stand-in for the data server's client library (telnebex.api.faster.Datafile).
package telnebex.api.faster;

/**
 * A data file of a study.
 */
public interface Datafile {

	/**
	 * The DDI fileDscr ID, e.g. F1.
	 */
	String getDdiDatafileID();
}
