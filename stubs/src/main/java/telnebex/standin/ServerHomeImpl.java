// Part of the stand-in for the data server's client library: the home of a server's server objects (telnebex.api.ServerHome and telnebex.api.common.ServerHome).
package telnebex.standin;

import java.util.ArrayList;
import java.util.List;

import telnebex.api.BasicExecutorLog;

/**
 * At &lt;server base&gt;/obj/cServerHome/ServerHome; it knows the one server of its base.
 */
public class ServerHomeImpl extends BaseObject implements telnebex.api.ServerHome, telnebex.api.common.ServerHome {

	ServerHomeImpl(ServerImpl server) {
		super(server, "cServerHome", "ServerHome", "ServerHome", null, server.getCreationDate());
	}

	public List findAll(BasicExecutorLog log) throws Exception {
		List<ServerImpl> list = new ArrayList<ServerImpl>();
		list.add(server());
		return list;
	}

	/**
	 * The server with this generic id, or null.
	 */
	public telnebex.api.Server findByKey(String genericId, BasicExecutorLog log) throws Exception {
		return server().getGenericId().equals(genericId) ? server() : null;
	}
}
