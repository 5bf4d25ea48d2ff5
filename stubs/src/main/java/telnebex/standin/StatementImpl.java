// Part of the stand-in for the data server's client library: a statement (telnebex.api.common.Statement).
package telnebex.standin;

import java.net.URL;

import telnebex.api.BasicExecutorLog;
import telnebex.rdf.RDFObject;

/**
 * A statement "subject holds object": the link of a catalog entry to its catalog, or a string
 * property of a study (such as a user's bookmark: property Object#webclient, the web client URL
 * as value, with a label and a comment).
 */
public class StatementImpl extends BaseObject implements telnebex.api.common.Statement {

	private final RDFObject subject;

	private final RDFObject object;

	private final URL property;

	private final String value;

	StatementImpl(ServerImpl server, String key, RDFObject subject, RDFObject object) {
		super(server, "cStatement", key, "", null, subject.getCreationDate());
		this.subject = subject;
		this.object = object;
		this.property = null;
		this.value = null;
	}

	/**
	 * A string property of a study.
	 */
	StatementImpl(StudyImpl subject, String key, URL property, String value, String label, String comment, String created) {
		super(subject.server(), "cStatement", key, label, comment, created);
		this.subject = subject;
		this.object = null;
		this.property = property;
		this.value = value;
	}

	/**
	 * The property of a string property, else null.
	 */
	URL getProperty() {
		return property;
	}

	public RDFObject getSubject() {
		return subject;
	}

	RDFObject getObject() {
		return object;
	}

	/**
	 * The value of a string property, else the URL of the object.
	 */
	public String getObjectAsString() {
		return object == null ? value : object.getID().toString();
	}

	/**
	 * Removes a string property from its study; the links of catalog entries stay.
	 */
	public void Remove(BasicExecutorLog log) throws Exception {
		if (object != null) {
			throw new UnsupportedOperationException("The entries of a catalog are not removed through their statements");
		}
		((StudyImpl) subject).removeProperty(this);
	}
}
