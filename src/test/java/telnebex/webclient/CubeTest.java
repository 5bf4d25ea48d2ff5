/*
 * Runs end-to-end tests of the cube views of the web application on a local server, through WebApp
 * requests, and compares what comes back with values summed by hand. The session keeps cube state
 * between requests, so cube() asks for the default view before each query. rows, attribute and
 * chartImage pull table texts, attribute values and chart PNGs out of the returned HTML. Exports,
 * /chart and /khp answers are read as spreadsheets, PDFs, SVG and redirects.
 */
package telnebex.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Test;

import telnebex.webclient.utils.HTMLUtils;

/**
 * Aggregate cubes on the sample cube (stubs/data/population: region x year x sex, cells.csv):
 * tables, charts, spider, calculated categories, choose-categories pop-up, exports, /chart and
 * /khp. The expected numbers were added up by hand from cells.csv; "pop" is the population,
 * "inc" the income, and the default layer is sex 1 (male).
 */
public class CubeTest {

	/**
	 * The resolved address must match what the server echoes back, because the khp test compares
	 * it unencoded against a form field.
	 */
	private static final String CUBE = HTMLUtils.getIPAdressFromHostName("http://localhost:8099/obj/fCube/popcube");

	/** Rows region, columns year, layers sex and the measures: the default layout, spelled out. */
	private static final String LAYOUT = "&stubs=region&headers=year&layers=sex&layers=virtual";

	/**
	 * UTF-8 encoding is needed because values carry slashes, commas, spaces and pipes, such as
	 * "2001 - 2002" or the group specs.
	 */
	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/**
	 * A cube page. The session keeps the cube between requests, so the default view is asked for
	 * first: it puts back the default subsets, slices and measure.
	 */
	private static String cube(String query) throws Exception {
		// Without this reset, subsets, slices or groups left in the session by an earlier request
		// would change the second page.
		WebApp.get("velocity?mode=cube&cube=" + enc(CUBE));
		return WebApp.get("velocity?mode=cube&cube=" + enc(CUBE) + query);
	}

	/** The rows of the cube table, each as its cells' texts (tags and sort arrows left out). */
	private static List<String> rows(String page) {
		List<String> rows = new ArrayList<String>();
		// The match is non-greedy and uses DOTALL, so only the first cube table is read even
		// across line breaks; if no table is found, the assert fails and prints the page.
		Matcher table = Pattern.compile("<table class=\"cube\">(.*?)</table>", Pattern.DOTALL).matcher(page);
		assertTrue(page, table.find());
		Matcher tr = Pattern.compile("<tr>(.*?)</tr>", Pattern.DOTALL).matcher(table.group(1));
		while (tr.find()) {
			StringBuilder row = new StringBuilder();
			// Header and data cells both count, and their attributes are skipped.
			Matcher cell = Pattern.compile("<t[hd][^>]*>(.*?)</t[hd]>", Pattern.DOTALL).matcher(tr.group(1));
			while (cell.find()) {
				// The sort link and everything after it in the cell go first, then the remaining
				// tags, so "2000<a class="sort">…" gives "2000"; entities are unescaped after
				// joining the cells with " | ".
				String text = cell.group(1).replaceAll("(?s)<a class=\"sort\".*", "").replaceAll("<[^>]*>", "").trim();
				row.append(row.length() > 0 ? " | " : "").append(StringEscapeUtils.unescapeHtml(text));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	/** The first value of an attribute in the page, HTML-unescaped. */
	private static String attribute(String page, String regex) {
		// Only the first match is used, and the assert fails with the regex and the page when
		// there is none.
		Matcher m = Pattern.compile(regex).matcher(page);
		assertTrue(regex + " in " + page, m.find());
		return StringEscapeUtils.unescapeHtml(m.group(1));
	}

	/** The image of a chart page: a PNG written to the temp folder and served under /temp/. */
	private static byte[] chartImage(String page) throws Exception {
		String src = attribute(page, "<img src=\"([^\"]*/temp/[^\"]*)\"");
		// The text up to the slash before "temp" is dropped, so "/webview/temp/c.png" becomes
		// "temp/c.png", relative to WebApp's base.
		return WebApp.bytes(src.substring(src.indexOf("/temp/") + 1));
	}

	private static boolean isPng(byte[] bytes) {
		// Bytes 1 to 3 of the PNG signature spell "PNG", and the length check keeps short bodies
		// from passing.
		return bytes.length > 8 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
	}

	@Test
	public void defaultViewShowsTheCellsOfTheFirstLayer() throws Exception {
		List<String> rows = rows(cube(""));
		// Numbers come with thousands separators, and data rows are found with contains because
		// their index is not fixed.
		assertEquals("Year | 2000 | 2001 | 2002 | 2003", rows.get(0));
		assertTrue(rows.toString(), rows.contains("County 01 | 2,621 | 2,569 | 2,627 | 2,646"));
		assertTrue(rows.toString(), rows.contains("County 04 | 1,243 | 1,278 | 1,349 | 1,348"));
	}

	@Test
	public void dimensionMovedToTheRows() throws Exception {
		// The layout is transposed, so row 2000 repeats the 2000 column of the default view
		// (County 01 = 2,621).
		List<String> rows = rows(cube("&stubs=year&headers=region&layers=sex&layers=virtual"));
		assertEquals("Region | County 01 | County 02 | County 03 | County 04", rows.get(0));
		assertTrue(rows.toString(), rows.contains("2000 | 2,621 | 1,984 | 3,694 | 1,243"));
	}

	@Test
	public void layerSliced() throws Exception {
		// The second sex slice gives the women's counts.
		List<String> rows = rows(cube(LAYOUT + "&sexslice=2"));
		assertTrue(rows.toString(), rows.contains("County 01 | 2,594 | 2,700 | 2,663 | 2,675"));
	}

	@Test
	public void categoriesSubsetByParentCodeAndRange() throws Exception {
		// North = counties 01 and 02, rolled up: 2569 + 1995 and 2627 + 2043
		List<String> rows = rows(cube(LAYOUT + "&regionsubset=N,03&yearsubset=" + enc("2001 - 2002")));
		assertEquals("Year | 2001 | 2002", rows.get(0));
		assertEquals("North | 4,564 | 4,670", rows.get(2));
		assertEquals("County 03 | 3,680 | 3,741", rows.get(3));
	}

	@Test
	public void columnSortedDescending() throws Exception {
		// Sorting descending on column 2000 gives the order 3694, 2621, 1984, 1243, so index 4
		// would be County 02.
		List<String> rows = rows(cube(LAYOUT + "&sort=column&byc=2000&by=0&order=desc"));
		assertTrue(rows.get(2), rows.get(2).startsWith("County 03 | 3,694"));
		assertTrue(rows.get(3), rows.get(3).startsWith("County 01 | 2,621"));
		assertTrue(rows.get(5), rows.get(5).startsWith("County 04 | 1,243"));
	}

	@Test
	public void anotherMeasureChosen() throws Exception {
		// average income of the men of 01 and 02: (812 + 555) / 2 = 683.5, (816 + 574) / 2 = 695
		List<String> rows = rows(cube(LAYOUT + "&virtualslice=inc_avg&regionsubset=N"));
		assertEquals("North | 684 | 695 | 730 | 739", rows.get(2));
	}

	@Test
	public void allYearsSumTheFlowButNotTheStock() throws Exception {
		// men of county 01 over 2000-2003: income 812 + 816 + 856 + 883 = 3367, average 841.75;
		// the population is a stock, so it has no total over the years
		List<String> rows = rows(cube("&stubs=region&headers=virtual&layers=sex&layers=year&regionsubset=01"
				+ "&yearsubset=ALL-LEVEL&yearslice=ALL-LEVEL"));
		assertEquals("County 01 | - | 3,367 | 842", rows.get(2));
	}

	@Test
	public void everyChartTypeOfTheMenuDrawsAnImage() throws Exception {
		String page = cube("");
		// Group 1 is the chart link and group 2 its type code; the href is unescaped and
		// "/webview/" is stripped because WebApp.get takes a relative path.
		Matcher link = Pattern.compile("href=\"([^\"]*submode=graph&amp;charttype=(T\\d\\d))\"").matcher(page);
		int types = 0;
		while (link.find()) {
			String chart = WebApp.get(StringEscapeUtils.unescapeHtml(link.group(1)).replaceFirst("^/webview/", ""));
			assertTrue(link.group(2), isPng(chartImage(chart)));
			types++;
		}
		// Without this check the loop would pass with no links at all; it requires at least two
		// chart types.
		assertTrue(page, types >= 2);
	}

	@Test
	public void chartSizeThatIsNotANumberOrTooLargeIsNotTaken() throws Exception {
		// A width that is not a number falls back to 600, and one of 100000 is capped at 2000;
		// both are read from the decoded PNG.
		assertEquals(600, ImageIO.read(new ByteArrayInputStream(chartImage(cube("&submode=graph&width=abc")))).getWidth());
		assertEquals(2000, ImageIO.read(new ByteArrayInputStream(chartImage(cube("&submode=graph&width=100000")))).getWidth());
	}

	@Test
	public void timelineHasAPointForEachYearAndRegion() throws Exception {
		String page = cube("&submode=timeline");
		// The point's tooltip is "year: region = value", and 2,646 matches the 2003 column of the
		// default view.
		assertTrue(page, page.contains("title=\"2003: County 01 = 2,646\""));
		assertTrue(isPng(chartImage(page)));
	}

	@Test
	public void spiderChartOfTheUnfoldedCube() throws Exception {
		String page = cube("&submode=graph&charttype=spider&unfold=true");
		assertTrue(isPng(chartImage(page)));
		// The spider link carries the cube URL as its context.
		assertTrue(page, page.contains("mode=spider&amp;context=" + enc(CUBE)));
	}

	@Test
	public void pieChartOfRawCountsShowsTheMessage() throws Exception {
		// Region against sex with raw counts is a two-variable pie, which the page refuses with a
		// message and no image.
		String page = cube("&stubs=region&headers=sex&layers=year&layers=virtual&submode=graph&charttype=T13&tabcontenttype=raw");
		assertTrue(page, page.contains("A pie chart of two variables needs column or row percentages."));
		assertFalse(page, page.contains("<img"));
	}

	@Test
	public void groupedCategoryAddedEditedAndRemoved() throws Exception {
		// The aggregate form lists the region codes as fields, 03 among them.
		String form = cube(LAYOUT + "&insertmode=insertgroup&togroup=region&calType=agg");
		assertTrue(form, form.contains("name=\"grp_cats\" value=\"03\""));

		// what the form's script sends: counties 01 and 03 joined under the label Odd
		String group = "&group=" + enc("agg|region|0|01,03|Odd|true");
		List<String> rows = rows(cube(LAYOUT + group));
		assertTrue(rows.toString(), rows.contains("Odd | 6,315 | 6,249 | 6,368 | 6,461"));

		// Keeping the group in the query while asking for edit=true fills the form from that
		// group.
		String edit = cube(LAYOUT + group + "&insertmode=insertgroup&togroup=region&edit=true");
		assertTrue(edit, edit.contains("name=\"grp_label\" value=\"Odd\""));

		// the removal form sends the view without the category
		Matcher delete = Pattern.compile("<form class=\"delete\"(.*?)</form>", Pattern.DOTALL).matcher(edit);
		assertTrue(edit, delete.find());
		// Each hidden field is unescaped, then encoded again, and the leading "&" is dropped by
		// substring(1); the query must not carry a group parameter.
		StringBuilder query = new StringBuilder();
		Matcher field = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(delete.group(1));
		while (field.find()) {
			query.append('&').append(field.group(1)).append('=').append(enc(StringEscapeUtils.unescapeHtml(field.group(2))));
		}
		assertFalse(query.toString(), query.toString().contains("group="));
		String after = WebApp.get("velocity?" + query.substring(1));
		assertFalse(after, rows(after).toString().contains("Odd"));
	}

	@Test
	public void groupMadeWithTheFormKeepsItsCodeAcrossLinksAndIsRemovedByTheMenu() throws Exception {
		// the form from the menu of a view with a region subset, sent as its script sends it
		String form = WebApp.get(attribute(cube(LAYOUT + "&regionsubset=N,03"), "href=\"/webview/([^\"]*)\"[^>]*>Aggregate&hellip;<"));
		// The code is read from the form's script and sent as a seventh spec field, and only the
		// fields between the group form and grp_var, which hold the view's state, are copied.
		String code = attribute(form, "grp_edit.value : '(\\d+)'");
		StringBuilder query = new StringBuilder("velocity?group=" + enc("agg|region|0|01,03|Odd|true|" + code));
		Matcher field = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(form.substring(form.indexOf("<form class=\"group\""), form.indexOf("name=\"grp_var\"")));
		while (field.find()) {
			query.append('&').append(field.group(1)).append('=').append(enc(StringEscapeUtils.unescapeHtml(field.group(2))));
		}
		String page = WebApp.get(query.toString());
		assertTrue(rows(page).toString(), rows(page).contains("Odd | 6,315 | 6,249 | 6,368 | 6,461"));

		// Following a link on the page must keep the group, since its rows still show Odd.
		page = WebApp.get(attribute(page, "href=\"/webview/([^\"]*)\">County<"));
		assertTrue(rows(page).toString(), rows(page).contains("Odd | 6,315 | 6,249 | 6,368 | 6,461"));
		String edit = WebApp.get(attribute(page, "href=\"/webview/([^\"]*)\">Edit category Odd<"));
		// The edit form must check the group's members, 03, and leave 02 unchecked.
		assertTrue(edit, edit.contains("value=\"03\" checked=\"checked\"") && edit.contains("value=\"02\"/>"));
		page = WebApp.get(attribute(page, "href=\"/webview/([^\"]*)\">Remove category Odd<"));
		assertFalse(page, rows(page).toString().contains("Odd"));
	}

	@Test
	public void calculatedCategoryPercentOfAnother() throws Exception {
		// 2621 / 1984 * 100 and 2569 / 1995 * 100
		List<String> rows = rows(cube(LAYOUT + "&group=" + enc("pc|region|1|C:01|C:02|01 in % of 02|true")));
		assertTrue(rows.toString(), rows.contains("01 in % of 02 | 132.1 | 128.8 | 128.6 | 135.1"));
	}

	@Test
	public void chooseCategoriesPopupAndItsFrames() throws Exception {
		// The content mode lists parent codes such as N next to the counties and keeps subseton as
		// a hidden field.
		String content = cube(LAYOUT + "&subsetmode=subset&subseton=region");
		assertTrue(content, content.contains("name=\"region\" value=\"N\""));
		assertTrue(content, content.contains("name=\"subseton\" value=\"region\""));

		String frames = cube(LAYOUT + "&subsetmode=subsetframe&subseton=region");
		assertTrue(frames, frames.contains("subsetmode=subsetbuttons"));
		assertTrue(frames, frames.contains("subsetmode=subset&amp;"));
		assertTrue(cube(LAYOUT + "&subsetmode=subsetbuttons&subseton=region").contains("type=\"submit\""));

		// the pop-up's answer: the view again, with the chosen categories as the region subset
		String hidden = cube(LAYOUT + "&subseton=region&region=N&region=03");
		assertEquals("N,03", attribute(hidden, "name=\"regionsubset\" value=\"([^\"]*)\""));
	}

	@Test
	public void chooseCategoriesTabsAndContentFrameListTheCategories() throws Exception {
		String content = cube(LAYOUT + "&subsetmode=subset&subseton=region");
		String list = WebApp.get(attribute(content, "href=\"/webview/([^\"]*subsettype=list)\""));
		assertTrue(list, list.contains("name=\"region\" value=\"03\""));

		String frames = cube(LAYOUT + "&subsetmode=subsetframe&subseton=region");
		// The content frame must list the categories, and the buttons frame must carry no
		// subsettype link.
		String frame = WebApp.get(attribute(frames, "name=\"subsetcontent\" src=\"/webview/([^\"]*)\""));
		assertTrue(frame, frame.contains("name=\"region\" value=\"03\""));
		// the tabs are the content frame's own; the buttons frame has none that would load itself there
		String buttons = WebApp.get(attribute(frames, "name=\"subsetbuttons\" src=\"/webview/([^\"]*)\""));
		assertFalse(buttons, buttons.contains("subsettype="));
	}

	@Test
	public void cubeViewExportedToExcel() throws Exception {
		// The spreadsheet request goes through WebApp.bytes directly, so the session is reset here
		// first.
		cube("");
		byte[] xls = WebApp.bytes("velocity?mode=cube&cube=" + enc(CUBE) + LAYOUT + "&submode=spreadsheet");
		HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(xls));
		List<String> texts = new ArrayList<String>();
		for (Row row : workbook.getSheetAt(0)) {
			for (Cell cell : row) {
				texts.add(cell.toString());
			}
		}
		assertTrue(texts.toString(), texts.contains("County 03"));
		// POI renders a numeric cell as "3694.0", and a text cell keeps "3,694", so either form
		// passes.
		assertTrue(texts.toString(), texts.contains("3694.0") || texts.contains("3,694"));
	}

	@Test
	public void cubeViewExportedToPdf() throws Exception {
		cube("");
		// 2,594 is the women of County 01 in 2000, as in layerSliced.
		HttpURLConnection pdf = WebApp.open("pdf?mode=cube&cube=" + enc(CUBE) + LAYOUT + "&sexslice=2");
		assertTrue(pdf.getContentType().startsWith("application/pdf"));
		PDDocument document = PDDocument.load(pdf.getInputStream());
		String text = new PDFTextStripper().getText(document);
		document.close();
		assertTrue(text, text.contains("County 01"));
		assertTrue(text, text.contains("2,594"));
	}

	@Test
	public void chartServiceAnswersSvgAndPng() throws Exception {
		// The /chart service answers SVG by default and PNG when imageformat=png is added.
		String query = "chart?mode=cube&cube=" + enc(CUBE) + LAYOUT + "&submode=graph&charttype=T12";
		HttpURLConnection svg = WebApp.open(query);
		assertEquals("image/svg+xml", svg.getContentType());
		String image = WebApp.get(query);
		assertTrue(image, image.contains("<svg") && image.contains("County 03"));
		assertTrue(isPng(WebApp.bytes(query + "&imageformat=png")));
	}

	@Test
	public void spiderFormOffersRegionsAndMeasures() throws Exception {
		cube("");
		String page = WebApp.get("velocity?mode=spider&context=" + enc(CUBE));
		assertTrue(page, page.contains("name=\"region\" value=\"03\""));
		assertTrue(page, page.contains("name=\"measure\" value=\"inc_avg\""));
		assertTrue(page, page.contains("name=\"charttype\" value=\"spider\""));
	}

	@Test
	public void khpIndicatorsByRegionsLeadToTheCubeView() throws Exception {
		String selector = WebApp.get("khp?ref=" + enc(CUBE));
		assertTrue(selector, selector.contains("name=\"cube\" value=\"" + CUBE + "\""));
		assertTrue(selector, selector.contains("name=\"regionsubset\" value=\"S\""));

		// exe makes the service answer with a 302 redirect to the cube view, carrying a ref.
		HttpURLConnection exe = WebApp.open("khp?ref=" + enc(CUBE) + "&cube=" + enc(CUBE) + "&regionsubset=S&exe=x");
		assertEquals(302, exe.getResponseCode());
		String location = exe.getHeaderField("Location");
		assertTrue(location, location.contains("mode=cube") && location.contains("ref="));
		// South = counties 03 and 04: 3694 + 1243 men in 2000
		List<String> rows = rows(WebApp.get(location));
		// South for 2001 is 3680 + 1278 = 4958, and the measure name appears as its own column.
		assertTrue(rows.toString(), rows.contains("South | Population | 4,937 | 4,958 | 5,090 | 5,163"));
	}

	@Test
	public void khpSpiderShowsEachRegionsDifferenceFromTheReference() throws Exception {
		// 2003 against county 01: population of men and women 1959 / 2646, 2063 / 2675 (county 02)
		// and 3815 / 2646, 3868 / 2675 (county 03); income 595 / 883, 575 / 826 and 1426 / 883,
		// 1349 / 826
		String location = WebApp.open("khp?ref=" + enc(CUBE) + "&cube=" + enc(CUBE)
				+ "&regionsubset=01&regionsubset=02&regionsubset=03&spider=x").getHeaderField("Location");
		// Spaces in the redirect target are escaped before it is requested; the difference is
		// (value / reference - 1) * 100, for example 1959 / 2646 gives -26.0.
		String page = WebApp.get(location.replace(" ", "%20"));
		for (String difference : new String[] {"-26.0", "-22.9", "44.2", "44.6", "-32.6", "-30.4", "61.5", "63.3"}) {
			assertTrue(difference + " in " + page, page.contains("title=\"Difference: " + difference + "%\""));
		}
	}
}
