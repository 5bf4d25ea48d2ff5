/*
 * Exercises the index servlet against the running web app. It reads the plain-text sitemap, picks
 * one URL for each kind of object by its ending, fetches each one and looks for a heading or cell
 * from the sample data. It then checks the XML sitemap, and the error paths for an unknown object
 * and an unknown language.
 */
package telnebex.webclient.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import telnebex.webclient.WebApp;

/**
 * The index pages and sitemaps of IndexServlet (indexServlet.Enabled=true) on the sample data.
 */
public class IndexPagesTest {

	/**
	 * Returns the first line with the given ending. Failing with the whole list in the message
	 * shows what the sitemap did hold; only the first line's position is relied on.
	 */
	private static String line(List<String> lines, String end) {
		for (String line : lines) {
			if (line.endsWith(end)) {
				return line;
			}
		}
		throw new AssertionError("no sitemap line ends with " + end + ": " + lines);
	}

	@Test
	public void sitemapsAndTheIndexPageOfEachKindOfObject() throws Exception {
		String root = WebApp.base() + "index/en/local/";
		List<String> lines = Arrays.asList(WebApp.get("index/sitemap.txt").split("\n"));
		// The server's own page must come first; every other line is found by its suffix.
		assertEquals(root + "cServer/local", lines.get(0));
		String catalog = line(lines, "/fCatalog/Catalog1");
		// The catalog path carries a segment made from its title before the kind and id, so this
		// compares the full URL rather than only the ending.
		assertEquals(root + "Health-and-population.d.1/fCatalog/Catalog1", catalog);
		String study = line(lines, "/fStudy/health");
		String cube = line(lines, "/fCube/popcube");
		String resource = line(lines, "/cEGMSResource/R1");

		assertTrue(WebApp.get(lines.get(0)).contains("<h1>Local data server</h1>"));
		assertTrue(WebApp.get(catalog).contains("<div class=\"comment\">Data on the health and the population of the four counties.</div>"));
		String studyPage = WebApp.get(study);
		assertTrue(studyPage, studyPage.contains("<h1>Health and living conditions survey 2001</h1>"));
		// The study page links a variable by an absolute path under /webview/, with the variable's
		// label as a path segment.
		String variable = "/webview/index/en/local/Health-and-population.d.1/Health-and-living-conditions-survey-2001.s.health/Sex/fVariable/health_V2";
		assertTrue(studyPage, studyPage.contains("<li>sex: <a href=\"" + variable + "\">Sex</a></li>"));
		// Dropping the /webview/ prefix turns the link into a path that WebApp.get can fetch like
		// the others.
		assertTrue(WebApp.get(variable.substring("/webview/".length())).contains("<h1>sex: Sex</h1>"));
		assertTrue(WebApp.get(cube).contains("<h1>Population and income by region, year and sex</h1>"));
		assertTrue(WebApp.get(resource).contains("<td>LDA-R-2002-01</td>"));

		String xml = WebApp.get("index/sitemap.xml");
		assertTrue(xml, xml.contains("<urlset xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">"));
		// The cube's entry in the XML sitemap uses the same URL as in the text sitemap and also
		// carries a lastmod element.
		assertTrue(xml, xml.contains("<url><loc>" + cube + "</loc><lastmod>2004-03-01</lastmod></url>"));
	}

	@Test
	public void anUnknownObjectIsNotFoundAndAnUnknownLanguageRedirects() throws Exception {
		// An unknown object gives 404, while an unknown language code is answered with a 302 to
		// the same path under en.
		assertEquals(404, WebApp.open("index/en/local/Nothing/fStudy/nothing").getResponseCode());
		HttpURLConnection redirect = WebApp.open("index/xx/local/cServer/local");
		assertEquals(302, redirect.getResponseCode());
		assertTrue(redirect.getHeaderField("Location").endsWith("/webview/index/en/local/cServer/local"));
	}
}
