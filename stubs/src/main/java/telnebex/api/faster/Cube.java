// Stand-in for the data server's client library (telnebex.api.faster.Cube).
package telnebex.api.faster;

import java.util.List;

import telnebex.api.Bookmark;
import telnebex.rdf.RDFObject;

/**
 * An aggregate table of a study.
 */
public interface Cube extends RDFObject {

	Study getStudy();

	Bookmark Query(String request, boolean getData, boolean isDefault) throws Exception;

	/**
	 * Dimension objects.
	 */
	List getDimensions();

	boolean isEmailEnabled();
}
