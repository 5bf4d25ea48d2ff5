// Stand-in for the data server's client library (telnebex.api.common.NSDStatEngine).
package telnebex.api.common;

import java.util.List;

/**
 * The server's statistics engine.
 */
public interface NSDStatEngine {

	/**
	 * The file formats of data downloads.
	 */
	List<StatFormat> getStatFormats();
}
