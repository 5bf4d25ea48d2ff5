// Part of the stand-in for the data server's client library: the data server's own web pages, on the port of the server's URL.
package telnebex.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A JDK HttpServer on the host and port of a server's URL, with a context for each page of the
 * data server the client fetches over HTTP:
 * - /srv.jsp: answers 301 with the path of the server object as Location (BookmarkTreeRoot
 * finds a server's object URL so from its bare address).
 * - /telnebex/download/&lt;file&gt;: the zips of data downloads (DataSubsets);
 * /telnebex/resources/&lt;key&gt;/&lt;file name&gt;: the file of a resource (EGMSResourceImpl.GetFileURL).
 * - /wms: the WMS map server of the maps (WmsServer), over the data folder's wms.xml.
 * When another process holds the port, its server answers instead: this is logged and the
 * store goes on.
 */
public class DataServerHttp {

	private static final Log LOG = LogFactory.getLog(DataServerHttp.class);

	/**
	 * The running servers of this process by port.
	 */
	private static final Map<Integer, DataServerHttp> RUNNING = new HashMap<Integer, DataServerHttp>();

	private final HttpServer http;

	private volatile ServerImpl server;

	private DataServerHttp(HttpServer http, ServerImpl server) {
		this.http = http;
		this.server = server;
	}

	/**
	 * Serves the data server's pages on its port; a later load of the same port takes over the
	 * running HTTP server.
	 */
	static synchronized void start(ServerImpl server) {
		URL url;
		try {
			url = new URL(server.getBase());
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
		DataServerHttp running = RUNNING.get(port);
		if (running != null) {
			running.server = server;
			return;
		}
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(url.getHost()), port), 0);
			DataServerHttp pages = new DataServerHttp(http, server);
			pages.addContexts();
			http.start();
			RUNNING.put(port, pages);
		} catch (IOException e) {
			LOG.warn("The data server's pages are not served by this process: port " + port + " is taken (" + e.getMessage() + ")");
		}
	}

	private void addContexts() {
		http.createContext("/srv.jsp", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				srvJsp(exchange);
			}
		});
		http.createContext("/telnebex/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				files(exchange);
			}
		});
		http.createContext("/wms", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				WmsServer.handle(exchange, server.getDataDir());
			}
		});
	}

	/**
	 * Any method: 301 to the path of the server object.
	 */
	private void srvJsp(HttpExchange exchange) throws IOException {
		drain(exchange);
		exchange.getResponseHeaders().set("Location", server.getID().getPath());
		exchange.sendResponseHeaders(301, -1);
		exchange.close();
	}

	/**
	 * A download's zip or a resource's file; 404 for anything else.
	 */
	private void files(HttpExchange exchange) throws IOException {
		drain(exchange);
		String path = exchange.getRequestURI().getPath();
		File file = null;
		if (path.startsWith("/telnebex/download/")) {
			String name = path.substring("/telnebex/download/".length());
			if (name.length() > 0 && name.indexOf('/') < 0) {
				file = new File(DataSubsets.folder(), name);
			}
		} else if (path.startsWith("/telnebex/resources/")) {
			String[] parts = path.substring("/telnebex/resources/".length()).split("/");
			Object object = parts.length == 2 ? server.find("/obj/cEGMSResource/" + parts[0]) : null;
			if (object instanceof EGMSResourceImpl) {
				File resourceFile = ((EGMSResourceImpl) object).getFile();
				if (resourceFile != null && resourceFile.getName().equals(parts[1])) {
					file = resourceFile;
				}
			}
		}
		if (file == null || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String type = file.getName().endsWith(".zip") ? "application/zip" : URLConnection.guessContentTypeFromName(file.getName());
		exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		exchange.sendResponseHeaders(200, file.length());
		OutputStream out = exchange.getResponseBody();
		Files.copy(file.toPath(), out);
		out.close();
	}

	private static void drain(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[4096];
		while (in.read(buffer) > 0) {
			// the request body is not used
		}
		in.close();
	}
}
