/*
 * Drives sign-in, bookmarks, e-mail subscriptions and the admin page over HTTP, with a private
 * Session per test so that a cookie set by one test never reaches another. Session requests do not
 * follow redirects, so a test can read the login response's status and Location header and then
 * request that target itself in the same session. Sign-in always takes the same order: the
 * protected page's form is fetched first, login() copies its server field into the login request,
 * and the cookie kept by Session carries the signed-in state to later requests. Helpers build the
 * bookmark-node and login URLs and read a response body whatever its status.
 */
package telnebex.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Sign-in, bookmarks, e-mail subscriptions and the admin page, over HTTP on the sample data: the study
 * "staff" is marked protected in stubs/data/server.xml, and stubs/data/users.txt has the user ola with
 * the password ola-pw. Each test has its own web session, so signing in touches no other test.
 */
public class UserServicesTest {

	private static final String SERVER = "http://localhost:8099";

	/**
	 * Object URLs are built from SERVER and always passed URL-encoded as query values.
	 */
	private static final String STAFF = SERVER + "/obj/fStudy/staff";

	private static final String HEALTH = SERVER + "/obj/fStudy/health";

	@Test
	public void theRightPasswordOpensTheProtectedStudy() throws Exception {
		Session session = new Session();
		String tree = "velocity?mode=tree&object=" + enc(STAFF);
		// open sends the request without following redirects; a "Login: true" header marks the
		// challenge, and its body is the login form without the protected content.
		HttpURLConnection challenge = session.open(tree);
		assertEquals("true", challenge.getHeaderField("Login"));
		String form = read(challenge);
		assertTrue(form.contains("name=\"userPassword\""));
		assertFalse(form.contains("Staff register 2002"));

		// original_request is the absolute tree URL; a right password answers 302 with a Location
		// ending in &onaccess=true, and following it in the same session shows the study.
		HttpURLConnection login = session.open(login(form, "ola", "ola-pw", WebApp.base() + tree));
		assertEquals(302, login.getResponseCode());
		String target = login.getHeaderField("Location");
		assertTrue(target, target.endsWith("&onaccess=true"));
		String opened = session.get(target);
		assertTrue(opened.contains("Staff register 2002"));
		assertFalse(opened.contains("userPassword"));
	}

	@Test
	public void aWrongPasswordShowsTheFormAgain() throws Exception {
		Session session = new Session();
		String tree = "velocity?mode=tree&object=" + enc(STAFF);
		String form = session.get(tree);
		HttpURLConnection login = session.open(login(form, "ola", "wrong", WebApp.base() + tree));
		// A wrong password still redirects, but without onaccess, and the target page repeats the
		// form with an error message.
		String target = login.getHeaderField("Location");
		assertFalse(target.contains("onaccess"));
		String again = session.get(target);
		assertTrue(again.contains("Wrong user name or password."));
		assertTrue(again.contains("name=\"userPassword\""));
		assertFalse(again.contains("Staff register 2002"));
	}

	@Test
	public void aSavedViewShowsAmongTheStudysBookmarksAndOpens() throws Exception {
		Session session = new Session();
		String view = "velocity?mode=documentation&submode=abstract&study=" + enc(HEALTH);
		// doBookmark=true alone only shows the form; adding add=true with a label saves it, and
		// the comment later appears as the link's title attribute.
		assertTrue(session.get(view + "&doBookmark=true").contains("name=\"bookmarklabel\""));
		String saved = session.get(view + "&doBookmark=true&add=true&bookmarklabel=Smokers&comment=" + enc("Daily smokers by county"));
		assertTrue(saved.contains("Saved as a bookmark: <a href=\"velocity?mode=documentation&amp;"));

		String bookmarks = session.get(bookmarksOfHealth());
		Matcher link = Pattern.compile("<a href=\"([^\"]*openBookmark=[^\"]*)\"[^>]*title=\"Daily smokers by county\">Smokers</a>").matcher(bookmarks);
		assertTrue(bookmarks, link.find());
		// The href comes from HTML, so &amp; must become & before it is requested.
		String opened = session.get(link.group(1).replace("&amp;", "&"));
		assertTrue(opened.contains("<h1>Health and living conditions survey 2001</h1>"));
	}

	@Test
	public void aTableLinksToTheFormThatBookmarksIt() throws Exception {
		Session session = new Session();
		String variable = SERVER + "/obj/fVariable/health_V4";
		String table = session.get("velocity?mode=table&study=" + enc(HEALTH) + "&stubs=" + enc(variable));
		Matcher link = Pattern.compile("<a href=\"/webview/(velocity[^\"]*doBookmark=true[^\"]*)\">Bookmark this view</a>").matcher(table);
		assertTrue(table, link.find());
		String form = session.get(link.group(1).replace("&amp;", "&"));
		// The bookmark form carries the table's stubs variable as a field holding the plain,
		// unencoded URL.
		assertTrue(form, form.contains("name=\"bookmarklabel\"") && form.contains("name=\"stubs\" value=\"" + variable + "\""));
		// and so do the table's chart and a cube's table
		for (String view : new String[] { "mode=graph&study=" + enc(HEALTH) + "&stubs=" + enc(variable), "mode=cube&cube=" + enc(SERVER + "/obj/fCube/popcube") }) {
			String page = session.get("velocity?" + view);
			assertTrue(page, page.contains("doBookmark=true") && page.contains(">Bookmark this view</a>"));
		}
	}

	@Test
	public void aCancelledBookmarkIsNotSaved() throws Exception {
		Session session = new Session();
		// With _cancelled=true the add is dropped even though add=true and a label are given.
		String page = session.get("velocity?doBookmark=true&mode=documentation&submode=abstract&study=" + enc(HEALTH)
				+ "&add=true&bookmarklabel=Dropped&_cancelled=true");
		assertTrue(page.contains("<p class=\"cancelled\">Cancelled</p>"));
		assertFalse(session.get(bookmarksOfHealth()).contains("Dropped"));
	}

	@Test
	public void anObjectIsSubscribedToByEmailAndUnsubscribed() throws Exception {
		Session session = new Session();
		String page = "velocity?mode=bookmark&study=" + enc(HEALTH) + "&email=" + enc("kari@example.org") + "&sobject=" + enc(HEALTH);
		// The three calls depend on their order: subscribe, unsubscribe, then a second unsubscribe
		// that finds no subscription left.
		assertTrue(session.get(page + "&subscribe=Subscribe")
				.contains("kari@example.org is now subscribed to news of Health and living conditions survey 2001."));
		assertTrue(session.get(page + "&unsubscribe=Unsubscribe")
				.contains("kari@example.org is no longer subscribed to news of Health and living conditions survey 2001."));
		assertTrue(session.get(page + "&unsubscribe=Unsubscribe")
				.contains("kari@example.org was not subscribed to news of Health and living conditions survey 2001."));
	}

	@Test
	public void theDocumentationOfAStudyAndOfACatalogLinksToTheSubscriptionForm() throws Exception {
		Session session = new Session();
		for (String doc : new String[] { "submode=abstract&study=" + enc(HEALTH), "submode=catalog&catalog=" + enc(SERVER + "/obj/fCatalog/Catalog1") }) {
			String page = session.get("velocity?mode=documentation&" + doc);
			Matcher link = Pattern.compile("<p class=\"email\"><a href=\"([^\"]*)\">").matcher(page);
			assertTrue(page, link.find());
			assertTrue(session.get(link.group(1).replace("&amp;", "&")).contains("name=\"subscribe\""));
		}
	}

	@Test
	public void theAdminPageIsOpenToASignedInUser() throws Exception {
		Session session = new Session();
		String form = session.get("velocity?mode=tree&object=" + enc(STAFF));
		// The response code is read only to send the login request; the session cookie then opens
		// the admin page.
		session.open(login(form, "admin", "admin-pw", WebApp.base() + "admin")).getResponseCode();
		String admin = session.get("admin");
		assertTrue(admin.contains("You are signed in on the data server."));
	}

	@Test
	public void theAdminPageIsClosedToAnAnonymousUser() throws Exception {
		// A new Session has no cookie, so the request is anonymous.
		String admin = new Session().get("admin");
		assertTrue(admin.contains("The administration page is open to signed-in users only."));
		assertFalse(admin.contains("You are signed in"));
	}

	@Test
	public void aBareServerAddressAsContextOpensTheServersCatalogs() throws Exception {
		// BookmarkTreeRoot asks the data server's srv.jsp for the server's path.
		String tree = new Session().get("velocity?mode=tree&context=" + enc(SERVER));
		assertTrue(tree.contains(">Health and population</a>"));
		assertTrue(tree.contains(">Restricted data</a>"));
	}

	/** The tree's bookmark node of the health study. */
	private static String bookmarksOfHealth() throws Exception {
		// "Bookmark" is appended straight to the study URL, with no separator, to name its
		// bookmark node.
		return "velocity?mode=tree&nextlevel=" + enc(HEALTH + "Bookmark") + "&study=" + enc(HEALTH);
	}

	/** The request the login form sends: its server field, the user, the password and where to go next. */
	private static String login(String form, String user, String password, String original) throws Exception {
		// Fails with the whole form as its message if the form has no server field to copy.
		Matcher server = Pattern.compile("name=\"server\" value=\"([^\"]*)\"").matcher(form);
		assertTrue(form, server.find());
		return "velocity?mode=login&server=" + enc(server.group(1)) + "&userID=" + enc(user) + "&userPassword=" + enc(password)
				+ "&original_request=" + enc(original);
	}

	/**
	 * Form encoding in UTF-8, with spaces sent as "+".
	 */
	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String read(HttpURLConnection con) throws Exception {
		// WebApp.bytes reads the error stream for statuses of 400 and above, so an error page is
		// returned as text too.
		return new String(WebApp.bytes(con), "UTF-8");
	}

	/** A web session of its own (WebApp's one session is shared by all tests of the run). */
	private static class Session {

		/**
		 * Only the name=value part before the first ";" is kept, and it is replaced whenever a
		 * response sets a new one.
		 */
		private String cookie;

		HttpURLConnection open(String path) throws Exception {
			// Absolute URLs such as a Location header are used as they are; other paths are
			// resolved against WebApp.base(), which starts the server on its first call.
			HttpURLConnection con = (HttpURLConnection) new URL(path.startsWith("http") ? path : WebApp.base() + path).openConnection();
			con.setInstanceFollowRedirects(false);
			if (cookie != null) {
				con.setRequestProperty("Cookie", cookie);
			}
			// Reading a header sends the request, so the Cookie property must be set before this
			// line.
			String set = con.getHeaderField("Set-Cookie");
			if (set != null) {
				cookie = set.split(";")[0];
			}
			return con;
		}

		String get(String path) throws Exception {
			return read(open(path));
		}
	}
}
