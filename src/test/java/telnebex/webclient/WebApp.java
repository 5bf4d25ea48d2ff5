package telnebex.webclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: the real webapp (src/main/webapp with its web.xml) in an embedded Jetty on a free port,
 * on the sample data that stubs/conf/localdb.rdf names, started once per test run.
 */
public class WebApp {

	private static Server server;
	private static String base;
	private static String cookie;

	public static synchronized String base() throws Exception {
		if (server == null) {
			System.setProperty("catalina.home", "stubs");
			server = new Server(0);
			WebAppContext context = new WebAppContext("src/main/webapp", "/webview");
			context.setExtraClasspath("target/classes");
			context.setParentLoaderPriority(true);
			Configuration.ClassList.setServerDefault(server).addBefore(
				"org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
			context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*jstl.*\\.jar$");
			server.setHandler(context);
			server.start();
			base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/webview/";
		}
		return base;
	}

	/** Starts a new session for the requests that follow (for tests that leave state in the session). */
	public static void newSession() {
		cookie = null;
	}

	/** GETs a path below the webapp with one session for the whole run, and returns the body as text. */
	public static String get(String path) throws Exception {
		return new String(bytes(path), "UTF-8");
	}

	public static byte[] bytes(String path) throws Exception {
		return bytes(open(path));
	}

	/** The body of a response, whatever its status. */
	public static byte[] bytes(HttpURLConnection con) throws Exception {
		return read(con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream());
	}

	/** How many times part stands in text. */
	public static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	public static HttpURLConnection open(String path) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(path.startsWith("http") ? path : base() + path).openConnection();
		con.setInstanceFollowRedirects(false);
		if (cookie != null) {
			con.setRequestProperty("Cookie", cookie);
		}
		Map<String, List<String>> headers = con.getHeaderFields();
		if (headers.get("Set-Cookie") != null) {
			cookie = headers.get("Set-Cookie").get(0).split(";")[0];
		}
		return con;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
		}
		return out.toByteArray();
	}
}
