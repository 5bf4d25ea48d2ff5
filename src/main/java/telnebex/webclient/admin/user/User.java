/*
 * Wraps an API user for the web admin pages; isAnonymous scans the wrapped user's roles, while
 * isAdmin answers false for every user.
 */
package telnebex.webclient.admin.user;

import java.util.Iterator;
import java.util.List;

import telnebex.api.acu.Role;

public class User {
    private telnebex.api.acu.User user;

    public User(telnebex.api.acu.User user) {
        this.user = user;
    }

    boolean isAdmin() {
        return false;
    }

    public boolean isAnonymous() {
        // Any exception, for instance from a null role list, is printed and the user then counts
        // as not anonymous.
        try {
            List roles = user.getRoles();
            Iterator iterator = roles.iterator();
            while (iterator.hasNext()) {
                Role role = (Role) iterator.next();
                String shortId = role.getShortId();
                // A null short id is treated as anonymous, the same as "anonymous" in any letter
                // case.
                if (shortId == null || shortId.equalsIgnoreCase("anonymous")) {
                    return true;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
