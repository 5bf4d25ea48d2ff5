// Part of the stand-in for the data server's client library: a user of a data server (telnebex.api.acu.User).
package telnebex.standin;

import java.util.ArrayList;
import java.util.List;

import telnebex.api.acu.Role;
import telnebex.api.acu.User;

/**
 * At &lt;server base&gt;/obj/cUser/&lt;name&gt;; its roles are those users.txt gives it.
 */
public class UserImpl extends BaseObject implements User {

	private final List<Role> roles = new ArrayList<Role>();

	UserImpl(ServerImpl server, String name, List<String> roleNames) {
		super(server, "cUser", name, name, null, server.getCreationDate());
		for (String role : roleNames) {
			roles.add(new RoleImpl(server, role));
		}
	}

	public List getRoles() {
		return new ArrayList<Role>(roles);
	}
}
