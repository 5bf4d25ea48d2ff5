// Part of the stand-in for the data server's client library: a role of a user (telnebex.api.acu.Role).
package telnebex.standin;

import telnebex.api.acu.Role;

/**
 * At &lt;server base&gt;/obj/cRole/&lt;name&gt;.
 */
public class RoleImpl extends BaseObject implements Role {

	RoleImpl(ServerImpl server, String name) {
		super(server, "cRole", name, name, null, server.getCreationDate());
	}
}
