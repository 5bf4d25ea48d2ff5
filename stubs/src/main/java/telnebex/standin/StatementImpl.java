// Part of the stand-in for the data server's client library: a statement (telnebex.api.common.Statement).
package telnebex.standin;

import telnebex.api.BasicExecutorLog;
import telnebex.rdf.RDFObject;

/**
 * A statement "subject holds object": the link of a catalog entry to its catalog.
 */
public class StatementImpl extends BaseObject implements telnebex.api.common.Statement {

	private final RDFObject subject;

	private final RDFObject object;

	StatementImpl(ServerImpl server, String key, RDFObject subject, RDFObject object) {
		super(server, "cStatement", key, "", null, subject.getCreationDate());
		this.subject = subject;
		this.object = object;
	}

	public RDFObject getSubject() {
		return subject;
	}

	RDFObject getObject() {
		return object;
	}

	/**
	 * The URL of the object.
	 */
	public String getObjectAsString() {
		return object.getID().toString();
	}

	public void Remove(BasicExecutorLog log) throws Exception {
		throw new UnsupportedOperationException("removing statements is not served yet");
	}
}
