// Part of the stand-in for the data server's client library: the home of a server's statements (telnebex.api.common.StatementHome).
package telnebex.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import telnebex.api.BasicExecutorLog;

/**
 * At &lt;server base&gt;/obj/cStatementHome/StatementHome.
 */
public class StatementHomeImpl extends BaseObject implements telnebex.api.common.StatementHome {

	private final List<StatementImpl> statements = new CopyOnWriteArrayList<StatementImpl>();

	StatementHomeImpl(ServerImpl server) {
		super(server, "cStatementHome", "StatementHome", "StatementHome", null, server.getCreationDate());
	}

	void add(StatementImpl statement) {
		statements.add(statement);
	}

	/**
	 * The statements whose object has this type (the type segment of its URL, such as fStudy)
	 * and short id.
	 */
	public List findByObject(String type, String shortId, BasicExecutorLog log) throws Exception {
		List<StatementImpl> list = new ArrayList<StatementImpl>();
		for (StatementImpl statement : statements) {
			String path = statement.getObject().getID().getPath();
			if (path.equals("/obj/" + type + "/" + shortId)) {
				list.add(statement);
			}
		}
		return list;
	}
}
