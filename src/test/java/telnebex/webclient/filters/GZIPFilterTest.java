/*
 * Checks over HTTP that a page requested with Accept-Encoding gzip comes back gzip-encoded and
 * decompresses to the study list, and that adding gzip=false to the same request gives an
 * uncompressed page with no Content-Encoding header.
 */
package telnebex.webclient.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

import telnebex.webclient.WebApp;

/**
 * GZIPFilter on the page servlets: a page is sent gzipped to a client that accepts it, unless
 * the request says gzip=false.
 */
public class GZIPFilterTest {

	/**
	 * Only builds the connection; the request goes out when a header or the body is first read, so
	 * the header has to be set here, before that happens.
	 */
	private static HttpURLConnection acceptingGzip(String path) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(WebApp.base() + path).openConnection();
		con.setRequestProperty("Accept-Encoding", "gzip");
		return con;
	}

	@Test
	public void aPageIsSentGzippedToAClientThatAcceptsIt() throws Exception {
		HttpURLConnection con = acceptingGzip("velocity?mode=forebygging");
		assertEquals("gzip", con.getHeaderField("Content-Encoding"));
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		// The GZIPInputStream constructor reads the gzip header at once, so a body that was not
		// really compressed fails here.
		try (InputStream in = new GZIPInputStream(con.getInputStream())) {
			for (int b; (b = in.read()) != -1;) {
				page.write(b);
			}
		}
		assertTrue(page.toString("UTF-8").contains(">Health and living conditions survey 2001</a>"));

		// Same Accept-Encoding header as above, so only the gzip=false parameter can explain a
		// missing Content-Encoding.
		HttpURLConnection plain = acceptingGzip("velocity?mode=forebygging&gzip=false");
		assertNull(plain.getHeaderField("Content-Encoding"));
		assertTrue(new String(WebApp.bytes("velocity?mode=forebygging&gzip=false"), "UTF-8").contains("<html>"));
	}
}
