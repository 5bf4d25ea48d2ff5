/*
 * Drives the web client over HTTP through WebApp and checks its start pages against the sample
 * data: the entry frames, the skin images, the catalog tree level by level, the documentation page
 * of each object kind, the study menu on each study page, category counts worked out again from
 * the raw data file, and the error page for an unknown object. Object ids are built from BASE and
 * passed URL-encoded as query parameters. Links scraped from one page are unescaped and followed
 * to the next.
 */
package telnebex.webclient.velocity.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import telnebex.webclient.WebApp;

/**
 * The start: the entry page, the catalog tree and the documentation pages, on the sample data.
 */
public class StartTest {

	/**
	 * Prefix of every object id on the sample server; an id is BASE plus a kind and a name, e.g.
	 * fCatalog/Catalog1.
	 */
	private static final String BASE = "http://localhost:8099/obj/";
	/**
	 * Appending "varDesc" gives the study's variable description node, ".../fStudy/healthvarDesc",
	 * which is why the study's tree level must contain "healthvarDesc".
	 */
	private static final String STUDY = BASE + "fStudy/health";

	/**
	 * Ids go in as single query values, so ":" and "/" must be encoded (to %3A and %2F).
	 */
	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/**
	 * Each test passes only the query string of a velocity page.
	 */
	private static String page(String query) throws Exception {
		return WebApp.get("velocity?" + query);
	}

	@Test
	public void entryPageShowsTheTreeAndTheWelcomePage() throws Exception {
		// The empty path is the entry page; its links are HTML-escaped, hence "&amp;" in the
		// expected href.
		String entry = WebApp.get("");
		assertTrue(entry, entry.contains("?mode=tree"));
		assertTrue(entry, entry.contains("?mode=documentation&amp;submode=default"));
		assertTrue(WebApp.get("rightside.jsp?mode=documentation&submode=default").contains("Welcome to the local data server"));
	}

	@Test
	public void imagesTheCodeNamesUnderTheSkinAreServed() throws Exception {
		// tree and menu, cube and toolbar, resources, chart types, the embedding's spinner
		String images = "closed.gif closedssl.gif open.gif openssl.gif dataset.gif dataset_open.gif resource.gif resource_selected.gif"
				+ " variable.gif ddileaf.gif varup.gif vardown.gif indicator.gif menu/left.gif menu/right.gif menu/leftwhite.gif menu/rightwhite.gif"
				+ " cube/table.gif cube/graph.gif cube/graph-disabled.gif cube/timeline.gif cube/map.gif cube/nomap.gif cube/notimeline.gif"
				+ " excel.gif excel_disabled.gif utskrift_icon.gif help_icon.gif minus.gif plus.gif empty.gif scatterplot.gif magnifying_glass.png"
				+ " egms/report.gif egms/spreadsheet.gif egms/gis.gif egms/image.gif egms/mixed.gif egms/resources.gif egms/zip.gif egms/other.gif"
				+ " egms/help.gif egms/spider.gif graph/bar-hor.png graph/bar-ver.png graph/pie.png graph/bar-stc-hor.png graph/bar-stc-ver.png"
				+ " graph/bar-mean.png graph/bar-mean-ver.png graph/boxwhisk-hor.png graph/boxwhisk-ver.png graph/confint-hor.png"
				+ " graph/confint-ver.png spinner.gif";
		// Names are split on single spaces and resolved under skins/default/images/; the name is
		// the assertion message, so a failure names the missing image.
		for (String image : images.split(" ")) {
			assertEquals(image, 200, WebApp.open("skins/default/images/" + image).getResponseCode());
		}
	}

	@Test
	public void entryPageWithAStudyShowsItsTableWithoutError() throws Exception {
		String entry = WebApp.get("index.jsp?study=" + enc(STUDY));
		// (?s) lets ".*" cross line breaks, so the whole page is replaced by the src of the frame
		// named rightside.
		String right = entry.replaceFirst("(?s).*name=\"rightside\" src=\"([^\"]*)\".*", "$1");
		// The src was read from HTML, so "&amp;" is turned back into "&" before it is fetched.
		String table = WebApp.get(right.replace("&amp;", "&"));
		assertTrue(table, table.contains("<input type=\"hidden\" name=\"mode\" value=\"table\"/>"));
		// Any element of class error means the table page failed to render the study.
		assertFalse(table, table.contains("class=\"error\""));
	}

	@Test
	public void treeOpensServerCatalogStudyAndSection() throws Exception {
		// Without nextlevel the tree shows its top level.
		assertTrue(page("mode=tree").contains("Health and population"));
		// nextlevel names the object whose children the tree opens.
		String catalog = page("mode=tree&nextlevel=" + enc(BASE + "fCatalog/Catalog1"));
		assertTrue(catalog.contains("Health and living conditions survey 2001"));
		assertTrue(catalog.contains("Population and income by region, year and sex"));
		assertTrue(catalog.contains("County health report 2001"));
		String study = page("mode=tree&nextlevel=" + enc(STUDY));
		assertTrue(study, study.contains("healthvarDesc"));
		// The variable description node is opened with its study given as well.
		String sections = page("mode=tree&nextlevel=" + enc(STUDY + "varDesc") + "&study=" + enc(STUDY));
		assertTrue(sections.contains("Background"));
		String section = page("mode=tree&nextlevel=" + enc(BASE + "fSection/health_VG1"));
		// The section's children list the variable labelled Sex, whose id ends in health_V2.
		assertTrue(section.contains(">Sex<") && section.contains("health_V2"));
	}

	@Test
	public void documentationOfEachKindOfObject() throws Exception {
		// Each submode takes its object's id in a parameter named after the object kind (catalog,
		// study, section, resource, cube); the ddi submode also takes node=1.
		assertTrue(page("mode=documentation&submode=catalog&catalog=" + enc(BASE + "fCatalog/Catalog1"))
				.contains("Data on the health and the population of the four counties."));
		assertTrue(page("mode=documentation&submode=abstract&study=" + enc(STUDY)).contains("It is a small teaching data set."));
		assertTrue(page("mode=documentation&submode=ddi&node=1&study=" + enc(STUDY)).contains("Sample survey of adults in four counties"));
		assertTrue(page("mode=documentation&submode=section&section=" + enc(BASE + "fSection/health_VG1")).contains("<li>Age</li>"));
		assertTrue(page("mode=documentation&submode=egmsresource&resource=" + enc(BASE + "cEGMSResource/R1")).contains("LDA-R-2002-01"));
		assertTrue(page("mode=documentation&submode=cubes&cube=" + enc(BASE + "fCube/popcube")).contains("POP2003"));
		assertTrue(page("mode=backlink&study=" + enc(STUDY)).contains("<h1>Health and living conditions survey 2001</h1>"));
	}

	@Test
	public void everyPageInsideAStudyShowsTheStudysMenu() throws Exception {
		String tree = page("mode=tree&nextlevel=" + enc(STUDY + "varDesc") + "&study=" + enc(STUDY));
		// Captures the query of the first section link in the tree, from "mode=documentation" up
		// to the closing quote; any path characters but a quote or "?" may follow "velocity".
		Matcher section = Pattern.compile("href=\"/webview/velocity[^\"?]*\\?(mode=documentation&amp;submode=section[^\"]*)\"").matcher(tree);
		assertTrue(tree, section.find());
		// and so do the other pages of a study's menu
		for (String doc : new String[] { "mode=documentation&submode=abstract&study=" + enc(STUDY), section.group(1).replace("&amp;", "&"),
				"mode=weight&study=" + enc(STUDY), "mode=subset&study=" + enc(STUDY), "mode=download&study=" + enc(STUDY),
				"mode=shoppingcart&study=" + enc(STUDY), "mode=compute&study=" + enc(STUDY) }) {
			String page = page(doc);
			// group(1) is the Tabulation link's path after /webview/, the form WebApp.get takes;
			// its class may be any lowercase word, selected or not.
			Matcher table = Pattern.compile("<a href=\"/webview/(velocity[^\"?]*\\?mode=table[^\"]*)\" class=\"[a-z]*\">Tabulation</a>").matcher(page);
			assertTrue(page, table.find());
			// Following the link must reach the table form, which has a field named stubs.
			assertTrue(WebApp.get(table.group(1).replace("&amp;", "&")).contains("name=\"stubs\""));
		}
		String cube = page("mode=cube&cube=" + enc(BASE + "fCube/popcube"));
		// A cube page shows the menu too, with Tabulation marked selected.
		assertTrue(cube, cube.contains("<p class=\"menu\">") && cube.contains("class=\"selected\">Tabulation</a>"));
	}

	@Test
	public void variableDocumentationCountsTheCategoriesInTheData() throws Exception {
		// The path is relative to the working directory, so the test must run from the project
		// root.
		List<String> rows = Files.readAllLines(new File("stubs/data/health/data.csv").toPath(), StandardCharsets.UTF_8);
		int male = 0;
		int female = 0;
		// subList(1, ...) skips the header row.
		for (String row : rows.subList(1, rows.size())) {
			// The second column holds the sex code: rows "1,1", "2,2", "3,1" give male 2 and
			// female 1.
			String sex = row.split(",")[1];
			male += sex.equals("1") ? 1 : 0;
			female += sex.equals("2") ? 1 : 0;
		}
		String doc = page("mode=documentation&submode=variable&study=" + enc(STUDY) + "&variable=" + enc(BASE + "fVariable/health_V2"));
		assertTrue(doc, doc.contains("<td>Male</td><td>" + male + "</td>"));
		assertTrue(doc, doc.contains("<td>Female</td><td>" + female + "</td>"));
		// Holds only if every data row has code 1 or 2.
		assertEquals(rows.size() - 1, male + female);
	}

	@Test
	public void anObjectTheServerDoesNotHoldGivesTheErrorPage() throws Exception {
		// The sample data has no study named nothere.
		String error = page("mode=table&study=" + enc(BASE + "fStudy/nothere"));
		assertTrue(error, error.contains("class=\"error\""));
		// A line starting with "at telnebex." would mean a stack trace leaked into the page.
		assertFalse(error, error.contains("at telnebex."));
	}
}
