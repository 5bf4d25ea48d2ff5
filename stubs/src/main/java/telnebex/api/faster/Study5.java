// Stand-in for the data server's client library (telnebex.api.faster.Study5).
package telnebex.api.faster;

import telnebex.api.Bookmark;

/**
 * A study with data downloads.
 */
public interface Study5 extends Study4 {

	Bookmark Download(String vars, String cases, String format, boolean includeComputed) throws Exception;
}
