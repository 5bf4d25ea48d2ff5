// Part of the stand-in for the data server's client library: sign-in, the users of a server and its protected objects (telnebex.api.acu.UserHome).
package telnebex.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.xml.sax.InputSource;

import telnebex.api.BasicExecutorLog;
import telnebex.api.HTMLViewer;
import telnebex.api.MIMEObject;
import telnebex.api.Protocol;
import telnebex.api.WebExecutorLog;
import telnebex.api.acu.User;
import telnebex.api.acu.UserHome;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Section;
import telnebex.api.faster.Variable;
import telnebex.rdf.RDFObject;

/**
 * At &lt;server base&gt;/obj/cUserHome/UserHome. The users are the lines of users.txt in the server's
 * data folder: "name password role,role..." (blank lines and lines starting with # are skipped).
 * The user signed in on a web session is kept in that session (see SessionBinding); a session
 * nobody signed in on has the user "anonymous" with the role "anonymous".
 * Objects marked protected="true" in server.xml, and the variables, groups and cubes of such a
 * study, are retrieved only by signed-in sessions; otherwise the retrieval asks for a login.
 */
public class UserHomeImpl extends BaseObject implements UserHome {

	static final String ANONYMOUS = "anonymous";

	private final Set<RDFObject> protectedObjects = new CopyOnWriteArraySet<RDFObject>();

	UserHomeImpl(ServerImpl server) {
		super(server, "cUserHome", "UserHome", "UserHome", null, server.getCreationDate());
	}

	/**
	 * Marks an object as readable by signed-in users only.
	 */
	void protect(RDFObject object) {
		protectedObjects.add(object);
	}

	/**
	 * Checks the current password against users.txt and signs the session in.
	 */
	void login(String name, String password) throws Exception {
		String[] user = readUsers().get(name);
		if (user == null || !user[0].equals(password)) {
			throw new Exception("Wrong user name or password");
		}
		HttpSession session = SessionBinding.get();
		if (session == null) {
			throw new IllegalStateException("No web session to sign in on");
		}
		session.setAttribute(sessionKey(), name);
	}

	/**
	 * The signed-in user of the current session, else the anonymous user.
	 */
	public User getCurrentUser(BasicExecutorLog log) throws Exception {
		String name = signedIn();
		if (name == null) {
			return new UserImpl(server(), ANONYMOUS, Arrays.asList(ANONYMOUS));
		}
		String[] user = readUsers().get(name);
		List<String> roles = new ArrayList<String>();
		if (user != null) {
			roles.addAll(Arrays.asList(user).subList(1, user.length));
		}
		return new UserImpl(server(), name, roles);
	}

	/**
	 * For a protected object and a session nobody signed in on: shows the server's login page in
	 * the current request's viewer and throws the challenge.
	 */
	void checkAccess(RDFObject object) {
		if (!isProtected(object) || signedIn() != null) {
			return;
		}
		BasicExecutorLog log = Protocol.getExecutorLog();
		if (log instanceof WebExecutorLog) {
			HTMLViewer viewer = ((WebExecutorLog) log).getHTMLViewer();
			if (viewer != null) {
				try {
					viewer.setPage(new LoginPage(object));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new RuntimeException(WebExecutorLog.CHALLENGE);
	}

	private boolean isProtected(RDFObject object) {
		RDFObject owner = object;
		if (object instanceof Variable) {
			owner = ((Variable) object).getStudy();
		} else if (object instanceof Section) {
			owner = ((Section) object).getStudy();
		} else if (object instanceof Cube) {
			owner = ((Cube) object).getStudy();
		}
		return protectedObjects.contains(object) || protectedObjects.contains(owner);
	}

	private String signedIn() {
		HttpSession session = SessionBinding.get();
		return session == null ? null : (String) session.getAttribute(sessionKey());
	}

	private String sessionKey() {
		return UserHomeImpl.class.getName() + " " + getID();
	}

	/**
	 * Name to {password, role...}.
	 */
	private Map<String, String[]> readUsers() throws IOException {
		Map<String, String[]> users = new LinkedHashMap<String, String[]>();
		File file = new File(server().getDataDir(), "users.txt");
		if (!file.isFile()) {
			return users;
		}
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String text = line.trim();
			if (text.length() == 0 || text.startsWith("#")) {
				continue;
			}
			String[] fields = text.split("\\s+");
			List<String> entry = new ArrayList<String>();
			entry.add(fields.length > 1 ? fields[1] : "");
			if (fields.length > 2) {
				for (String role : fields[2].split(",")) {
					if (role.length() > 0) {
						entry.add(role);
					}
				}
			}
			users.put(fields[0], entry.toArray(new String[entry.size()]));
		}
		return users;
	}

	/**
	 * The server's login page for a protected object: a form for user name and password. The
	 * suspended operation is the retrieval of the object.
	 */
	private class LoginPage implements MIMEObject {

		private final RDFObject object;

		LoginPage(RDFObject object) {
			this.object = object;
		}

		public String getContent() {
			String label = object.getLabel() != null ? object.getLabel() : object.getID().toString();
			return "<html><body>\n"
					+ "<form name=\"logonForm_new\" method=\"post\" action=\"" + getID() + "\">\n"
					+ "<input type=\"text\" name=\"userID\"/>\n"
					+ "<input type=\"password\" name=\"userPassword\"/>\n"
					+ "<input type=\"submit\"/>\n"
					+ "</form>\n"
					+ "<p>" + StringEscapeUtils.escapeHtml(label) + ": sign in to " + StringEscapeUtils.escapeHtml(server().getLabel()) + " to open it.</p>\n"
					+ "</body></html>";
		}

		public InputSource getInputSource() {
			return null;
		}

		public String getSuspendedOpID() {
			return object.getID().toString();
		}
	}
}
