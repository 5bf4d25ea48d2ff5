// Stand-in for the data server's client library (telnebex.api.common.StatFormat).
package telnebex.api.common;

/**
 * A file format of data downloads.
 */
public interface StatFormat {

	String getFormatKeyword();
}
