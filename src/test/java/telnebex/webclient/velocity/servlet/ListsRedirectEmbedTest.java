/*
 * Checks the list pages, the client-side redirect page, the JavaScript API and the embedding of a
 * cube view, all by fetching pages from the running web app and matching fragments of their HTML
 * or script. CUBE_VIEW fixes one view of the population cube, which the API, embed and snippet
 * tests reuse. The snippet test also checks a cell against the cube's cells.csv.
 */
package telnebex.webclient.velocity.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import telnebex.webclient.WebApp;

/**
 * The customer lists (mode=forebygging), the client-side redirect, the JavaScript API and the
 * embed snippet, on the sample data.
 */
public class ListsRedirectEmbedTest {

	/**
	 * Year in rows, sex in columns, and region as the layer sliced at 03; the cube URL is already
	 * encoded.
	 */
	private static final String CUBE_VIEW = "mode=cube&cube=" + "http%3A%2F%2Flocalhost%3A8099%2Fobj%2FfCube%2Fpopcube"
			+ "&stubs=year&headers=sex&layers=region&regionslice=03";

	@Test
	public void allStudiesAndAllVariables() throws Exception {
		String studies = WebApp.get("velocity?mode=forebygging");
		assertTrue(studies, studies.contains(">Health and living conditions survey 2001</a>"));
		// a study with cubes is listed by its cubes
		assertFalse(studies, studies.contains(">Population and income by county 2000-2003</a>"));
		assertTrue(studies, studies.contains(">Population and income by region, year and sex</a>"));

		String ddi = new String(Files.readAllBytes(new File("stubs/data/health/ddi.xml").toPath()), StandardCharsets.UTF_8);
		String variables = WebApp.get("velocity?mode=forebygging&submode=getallvariables&study="
				+ URLEncoder.encode("http://localhost:8099/obj/fStudy/health", "UTF-8"));
		// The variable list must have one table row for each var element of ddi.xml.
		assertEquals(WebApp.count(ddi, "<var ID="), WebApp.count(variables, "<tr><td>"));
		assertTrue(variables, variables.contains("health_V7\">inc</a></td><td>Monthly income (10 EUR)</td>"));
	}

	@Test
	public void redirectGoesToTheOriginalUrlInTheTarget() throws Exception {
		String page = WebApp.get("velocity?mode=redirect&target=_top&originalurl=" + URLEncoder.encode("http://example.org/a?b=1&c=2", "UTF-8"));
		// The original URL is HTML-escaped in the href, and the link is clicked on load to open it
		// in the named target.
		assertTrue(page, page.contains("<a id=\"redirect\" href=\"http://example.org/a?b=1&amp;c=2\" target=\"_top\">"));
		assertTrue(page, page.contains("onload=\"document.getElementById('redirect').click()\""));
	}

	@Test
	public void apiJsShowsTheViewInAFrame() throws Exception {
		HttpURLConnection con = WebApp.open("velocity/api.js?" + CUBE_VIEW);
		assertEquals("text/javascript", con.getContentType().split(";")[0]);
		String js = WebApp.get("velocity/api.js?" + CUBE_VIEW);
		// The script's frame loads the embedded servlet with the same query plus embed=1, under
		// the absolute base URL.
		assertTrue(js, js.contains("frame.src = \"" + WebApp.base() + "velocityembedded?" + CUBE_VIEW + "&embed=1\";"));
		assertTrue(js, js.contains("link.href = \"" + WebApp.base() + "index.jsp?"));
	}

	@Test
	public void anEmbeddedViewShowsOnlyThePartsItsBitsName() throws Exception {
		// Starts a fresh session; the embed value selects the parts shown, and the cases below use
		// 1, 4 and 98.
		WebApp.newSession();
		// 1: the title alone, no view buttons or dimension menus
		String title = WebApp.get("velocityembedded?" + CUBE_VIEW + "&embed=1");
		assertTrue(title, title.contains("<h1>Population and income by county 2000-2003</h1>"));
		assertFalse(title, title.contains("submode=graph") || title.contains("Move to columns"));
		// 4: the chart button, and the chart it leads to is drawn (the snippet gives no width or height)
		String chart = WebApp.get("velocityembedded?" + CUBE_VIEW + "&submode=graph&embed=4");
		assertTrue(chart, chart.contains("submode=graph\">Chart</a>") && chart.contains("<img src=\"/webview/temp/"));
		// 98: the map button, no title, no legend and no map controls; the map itself is drawn
		String mapView = "velocityembedded?" + CUBE_VIEW.replaceFirst("&stubs.*", "&stubs=region&headers=year&layers=sex&layers=virtual&submode=map&embed=98");
		String map = WebApp.get(mapView);
		assertTrue(map, map.contains("submode=map\">Map</a>"));
		assertFalse(map, map.contains("<h1>") || map.contains("class=\"legend\"") || map.contains("<form class=\"map\""));
		// getMapJSon=true asks for the map as JSON, whose imageUrl points at the image drawn into
		// temp.
		String json = WebApp.get(mapView + "&getMapJSon=true");
		assertTrue(json, json.contains("\"imageUrl\": \"/webview/temp/"));
	}

	@Test
	public void theEmbedSnippetShowsTheEmbeddedView() throws Exception {
		String page = WebApp.get("velocity?" + CUBE_VIEW + "&doEmbed=true");
		String start = "&lt;iframe src=&quot;";
		assertTrue(page, page.contains(start));
		// The snippet is shown HTML-escaped, so the src value runs from just after the escaped
		// opening quote to the next &quot;; unescaping &amp; then gives the real URL.
		String src = page.substring(page.indexOf(start) + start.length(), page.indexOf("&quot;", page.indexOf(start) + start.length()));
		src = src.replace("&amp;", "&");
		assertTrue(src, src.startsWith(WebApp.base() + "velocityembedded?") && src.endsWith("&embed=1"));

		int pop = 0;
		for (String row : Files.readAllLines(new File("stubs/data/population/cells.csv").toPath(), StandardCharsets.UTF_8)) {
			// Sums the value column of the rows for region 03, year 2001 and sex 2, a cell the
			// embedded view has to show.
			pop += row.startsWith("03,2001,2,") ? Integer.parseInt(row.split(",")[3]) : 0;
		}
		String embedded = WebApp.get(src);
		assertTrue(embedded, embedded.contains(String.format("<td class=\"matrix\">%,d</td>", pop)));
		// The trackback link leads back to the full client's start page.
		assertTrue(embedded, embedded.contains("<p class=\"trackback\"><a href=\"" + WebApp.base() + "index.jsp?"));
	}
}
