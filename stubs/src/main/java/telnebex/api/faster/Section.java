// Stand-in for the data server's client library (telnebex.api.faster.Section).
package telnebex.api.faster;

import java.util.List;

import telnebex.rdf.RDFObject;

/**
 * A variable group of a study.
 */
public interface Section extends RDFObject {

	List<Section> getSubSections();

	List<Variable> getVariables();

	/**
	 * The study, or null (then the parents know it).
	 */
	Study getStudy();

	/**
	 * The parent group, null at the top.
	 */
	Section getSection();
}
