/*
 * Tests the download and transform modes end to end. Pages are requested from the running web app,
 * a file link is picked out of the HTML, and zips are unpacked in memory so their entries can be
 * compared with what data.csv, ddi.xml and a resource file say they should hold. The mail-request
 * test runs a GreenMail SMTP server on port 25 for the length of one request, so the message the
 * app sends can be inspected.
 */
package telnebex.webclient.velocity.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import telnebex.webclient.WebApp;

/**
 * Downloads of data subsets (mode=download) and the codebook as HTML, PDF and XML (mode=transform),
 * on the sample data.
 */
public class DownloadTest {

	/**
	 * Raw object URLs, encoded into query values by enc.
	 */
	private static final String BASE = "http://localhost:8099/obj/";
	private static final String STUDY = BASE + "fStudy/health";

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** The rows of the sample study's data.csv, each split into its fields. */
	private static List<String[]> data() throws Exception {
		// The header line is kept here, so row 0 is the header; the tests take rows 1 to 40 with
		// subList(1, 41).
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File("stubs/data/health/data.csv").toPath(), StandardCharsets.UTF_8)) {
			rows.add(line.split(",", -1));
		}
		return rows;
	}

	/** The entries of a zip by name. */
	private static Map<String, byte[]> unzip(byte[] zip) throws Exception {
		// LinkedHashMap keeps the entries in zip order, so the tests can assert the order of the
		// names.
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the current entry; getNextEntry then moves on to the
			// next entry.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			entries.put(entry.getName(), out.toByteArray());
		}
		return entries;
	}

	private static String link(String page, String start) {
		// The start is quoted so that characters such as ? match literally; the capture runs up to
		// the closing quote of the href.
		Matcher m = Pattern.compile("href=\"(" + Pattern.quote(start) + "[^\"]*)\"").matcher(page);
		assertTrue(page, m.find());
		// The href is HTML-escaped, so &amp; is turned back into & to give a usable URL.
		return m.group(1).replace("&amp;", "&");
	}

	private static List<String> lines(byte[] csv) {
		// The downloaded CSV uses CRLF line ends, so each line comes out without a trailing \r.
		return Arrays.asList(new String(csv, StandardCharsets.UTF_8).split("\r\n"));
	}

	@Test
	public void downloadHoldsExactlyTheChosenVariablesAndCases() throws Exception {
		// s=V3,V7 chooses the columns, and a single filter line keeps the cases whose V2 equals 2.
		String page = WebApp.get("velocity?mode=download&study=" + enc(STUDY) + "&format=CSV&execute=true&s=V3,V7"
				+ "&count=0&var1=" + enc(BASE + "fVariable/health_V2") + "&op1=%3D&cases1=2");
		Map<String, byte[]> zip = unzip(WebApp.bytes(link(page, "streamServerFile.jsp?")));
		// The zip must hold the CSV and nothing else.
		assertEquals(Arrays.asList("health.csv"), new ArrayList<String>(zip.keySet()));

		List<String> expected = new ArrayList<String>();
		expected.add("age,inc");
		// Columns 2 and 6 are V3 and V7; rows whose column 1 (V2) is 2 pass the filter, kept in
		// file order.
		for (String[] row : data().subList(1, 41)) {
			if (row[1].equals("2")) {
				expected.add(row[2] + "," + row[6]);
			}
		}
		assertEquals(expected, lines(zip.get("health.csv")));
	}

	@Test
	public void downloadWithDocumentationAlsoHoldsTheCodebookPdf() throws Exception {
		// With includeDocumentation the zip also holds the codebook PDF; here the first href that
		// starts with http is the file link.
		String page = WebApp.get("velocity?mode=download&study=" + enc(STUDY) + "&format=CSV&execute=true&includeDocumentation=on&s=V4"
				+ "&count=0&var1=" + enc(BASE + "fVariable/health_V4") + "&op1=%3D&cases1=01");
		Map<String, byte[]> zip = unzip(WebApp.bytes(link(page, "http")));
		assertEquals(Arrays.asList("health.csv", "health.pdf"), new ArrayList<String>(zip.keySet()));

		int county01 = 0;
		for (String[] row : data().subList(1, 41)) {
			county01 += row[3].equals("01") ? 1 : 0;
		}
		List<String> csv = lines(zip.get("health.csv"));
		assertEquals("region", csv.get(0));
		assertEquals(county01, csv.size() - 1);
		// Every kept row must carry the same region value, the one filtered on.
		assertEquals(1, new java.util.HashSet<String>(csv.subList(1, csv.size())).size());
		assertEquals("%PDF", new String(zip.get("health.pdf"), 0, 4, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void transformGivesTheCodebookAsHtmlPdfAndXml() throws Exception {
		String html = WebApp.get("velocity?mode=transform&format=html&study=" + enc(STUDY));
		assertTrue(html, html.contains("<h1>Health and living conditions survey 2001</h1>"));
		assertTrue(html, html.contains("Self-rated health") && html.contains("<td>Don't know</td>"));

		HttpURLConnection redirect = WebApp.open("velocity?mode=transform&format=pdf&study=" + enc(STUDY));
		assertEquals(302, redirect.getResponseCode());
		String pdfUrl = redirect.getHeaderField("Location");
		assertTrue(pdfUrl, pdfUrl.contains("/pdf?&mode=ddiToPDF"));
		// no s and gs: every variable and group
		String text = new PDFTextStripper().getText(PDDocument.load(WebApp.bytes(pdfUrl)));
		for (String entry : new String[] { "V1 id", "V6 health", "V11 year", "Background (V1 V2 V3 V4)", "Income and weight (V7 V10)" }) {
			assertTrue(text, text.contains(entry));
		}

		Map<String, byte[]> zip = unzip(WebApp.bytes("velocity?mode=transform&format=xml&study=" + enc(STUDY)));
		// The XML format gives a zip whose health.xml is byte for byte the stub's ddi.xml.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/health/ddi.xml").toPath()), zip.get("health.xml"));
	}

	@Test
	public void restrictedStudyAsksForTheDataByMail() throws Exception {
		// The schools study is requested the same way, but without an email the page offers the
		// request form and no file link.
		String request = "velocity?mode=download&study=" + enc(BASE + "fStudy/schools") + "&format=CSV&execute=true";
		String page = WebApp.get(request);
		assertTrue(page, page.contains("given out on request only") && page.contains("name=\"email\""));
		assertFalse(page, page.contains("streamServerFile.jsp"));

		// Port 25 must be free; stopping the server in finally releases it even when an assertion
		// fails.
		GreenMail mailServer = new GreenMail(new ServerSetup(25, "localhost", ServerSetup.PROTOCOL_SMTP));
		mailServer.start();
		try {
			page = WebApp.get(request + "&email=" + enc("reader@example.org") + "&note=" + enc("For my thesis"));
			assertTrue(page, page.contains("Your request has been sent"));
			// Waits up to 10 seconds for one message, since delivery may finish after the page has
			// returned.
			assertTrue(mailServer.waitForIncomingEmail(10000, 1));
			MimeMessage mail = mailServer.getReceivedMessages()[0];
			assertEquals("Data requested", mail.getSubject());
			assertEquals("reader@example.org", ((InternetAddress) mail.getFrom()[0]).getAddress());
			// The mail goes from the reader's address to the configured administrator, and its
			// body carries the encoded study URL and the note.
			assertEquals("Administrator@localhost", ((InternetAddress) mail.getAllRecipients()[0]).getAddress());
			String body = (String) mail.getContent();
			assertTrue(body, body.contains("fStudy%2Fschools") && body.contains("For my thesis"));
		} finally {
			mailServer.stop();
		}
	}

	@Test
	public void theFormOffersTheServersFormatsAndStartsNothingWithoutExecute() throws Exception {
		String page = WebApp.get("velocity?mode=download&study=" + enc(STUDY) + "&format=DIF");
		// format=DIF is preselected; without execute=true nothing is produced, so no stream link
		// appears.
		assertTrue(page, page.contains("<option value=\"CSV\">") && page.contains("<option value=\"DIF\" selected>"));
		assertFalse(page, page.contains("streamServerFile.jsp"));
	}

	@Test
	public void thePageLinksToItsCaseAndVariableViews() throws Exception {
		String page = WebApp.get("velocity?mode=download&study=" + enc(STUDY) + "&s=V3,V7");
		for (String view : new String[] { "cases", "variables" }) {
			// The view links are root-relative; only the path after /webview/ is fetched.
			Matcher m = Pattern.compile("<a href=\"/webview/(velocity[^\"]*submode=" + view + ")\"").matcher(page);
			assertTrue(page, m.find());
			String viewPage = WebApp.get(m.group(1).replace("&amp;", "&"));
			assertTrue(viewPage, viewPage.contains("class=\"" + view + "\""));
			// the variables of the subset, each with the link that removes it
			assertTrue(viewPage, view.equals("cases") || viewPage.matches("(?s).*<li>Age <a href=\"[^\"]*s=V7\">Remove</a></li>.*"));
		}
	}

	@Test
	public void removingAVariableKeepsTheLastVariableOfTheStudy() throws Exception {
		// Four variables are chosen; removing Sex must leave the rest, including the study's last
		// variable.
		String page = WebApp.get("velocity?mode=download&submode=variables&study=" + enc(STUDY) + "&s=V2,V3,V10,V11");
		Matcher m = Pattern.compile("<li>Sex <a href=\"/webview/([^\"]*)\">Remove</a></li>").matcher(page);
		assertTrue(page, m.find());
		String rest = WebApp.get(m.group(1).replace("&amp;", "&"));
		assertTrue(rest, rest.contains("<li>Weight <a ") && rest.contains("<li>Survey year <a "));
	}

	@Test
	public void resourceLinkStreamsTheFileOfAConfiguredServerOnly() throws Exception {
		String page = WebApp.get("velocity?mode=documentation&submode=egmsresource&resource=" + enc(BASE + "cEGMSResource/R1"));
		byte[] file = WebApp.bytes(link(page, "streamServerFile.jsp?"));
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/resources/R1-report.txt").toPath()), file);

		// The same file path with a server that is not configured must give 404 instead of being
		// fetched.
		HttpURLConnection other = WebApp.open("streamServerFile.jsp?file=/telnebex/resources/R1/R1-report.txt&server=" + enc("http://localhost:1"));
		assertEquals(404, other.getResponseCode());
	}
}
