/*
 * Drives the area profiler through its steps: search an area by name or postcode, list the
 * profiles of the chosen area, replay one profile, and ask for it as a PDF. The expected table
 * cells are summed straight from the population cube's cells.csv, so the checks follow the data
 * rather than fixed numbers.
 */
package telnebex.webclient.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import telnebex.webclient.WebApp;
import telnebex.webclient.utils.HTMLUtils;

/**
 * The area profiler (mode=area) on the sample data: the areas of codes.txt are the regions of the
 * population cube, and the catalog Profiles holds the profile "Population".
 */
public class AreaProfileTest {

	/**
	 * Sent raw in the replay query. In the profile list link it appears after
	 * HTMLUtils.getIPAdressFromHostName and URL encoding.
	 */
	private static final String CATALOG = "http://localhost:8099/obj/fCatalog/PopulationProfile";

	/** The population of the counties of a part of the country in a year, by sex, from cells.csv. */
	private static int population(String county1, String county2, String year, String sex) throws Exception {
		// Rows are county,year,sex,value; the value column is summed over the rows of either
		// county that match the year and sex. For example, rows 01,2000,1,500 and 02,2000,1,300
		// give 800.
		int sum = 0;
		for (String row : Files.readAllLines(new File("stubs/data/population/cells.csv").toPath(), StandardCharsets.UTF_8)) {
			String[] f = row.split(",");
			if ((f[0].equals(county1) || f[0].equals(county2)) && f[1].equals(year) && f[2].equals(sex)) {
				sum += Integer.parseInt(f[3]);
			}
		}
		return sum;
	}

	@Test
	public void selectAnAreaItsProfileReplayAndPdf() throws Exception {
		assertTrue(WebApp.get("velocity?mode=area").contains("name=\"areaname\""));
		String hits = WebApp.get("velocity?mode=area&submode=result&areaname=nor&areatype=LA");
		// Each hit links back with its geoid, search name and area type, HTML-escaped.
		assertTrue(hits, hits.contains("geoid=N&amp;areaname=nor&amp;areatype=LA\">North (local authority)</a>"));
		String profiles = WebApp.get("velocity?mode=area&submode=profile&geoid=N");
		assertTrue(profiles, profiles.contains("catalog=" + URLEncoder.encode(HTMLUtils.getIPAdressFromHostName(CATALOG), "UTF-8") + "\">Population</a>"));

		String replay = "mode=area&submode=replay&geoid=N&catalog=" + URLEncoder.encode(CATALOG, "UTF-8");
		String profile = WebApp.get("velocity?" + replay);
		assertTrue(profile, profile.contains("<h1 class=\"title\">Population for North (local authority)</h1>"));
		// North is counties 01 and 02
		assertTrue(profile, profile.contains(String.format("<td class=\"matrix\">%,d</td>", population("01", "02", "2000", "1"))));
		assertTrue(profile, profile.contains(String.format("<td class=\"matrix\">%,d</td>", population("01", "02", "2003", "2"))));
		// The chart is an image generated into the temp area.
		assertTrue(profile, profile.contains("<div class=\"graph\"><img src=\"/webview/temp/"));

		// Asking for pdf=true gives a redirect to the PDF servlet, which carries the same geoid;
		// the check on the next lines requires the pdf flag to be gone from the target.
		HttpURLConnection redirect = WebApp.open("velocity?" + replay + "&pdf=true");
		assertEquals(302, redirect.getResponseCode());
		String pdfUrl = redirect.getHeaderField("Location");
		assertTrue(pdfUrl, pdfUrl.contains("/webview/pdf?") && pdfUrl.contains("geoid=N") && !pdfUrl.contains("pdf=true"));
		HttpURLConnection pdf = WebApp.open(pdfUrl);
		// Only the media type is compared, so a charset parameter does not matter.
		assertEquals("application/pdf", pdf.getContentType().split(";")[0]);
		assertTrue(pdf.getHeaderField("Content-Disposition").contains("Population for North (local authority).pdf"));
		// ISO-8859-1 maps each byte to one char, so the %PDF signature survives decoding whatever
		// bytes follow.
		assertTrue(new String(WebApp.bytes(pdfUrl), "ISO-8859-1").startsWith("%PDF"));
	}

	@Test
	public void aPostcodeOfAWardFindsItsDistrict() throws Exception {
		// A postcode search, with + standing for the encoded space, must resolve to the district
		// that contains it and not list the county row itself.
		String hits = WebApp.get("velocity?mode=area&submode=result&areaname=NA2+2AB&areatype=LA");
		assertTrue(hits, hits.contains(">North (local authority)</a>"));
		assertTrue(hits, !hits.contains("County 02"));
		// A name that matches nothing, with area type WA, gives the no-hits marker.
		assertTrue(WebApp.get("velocity?mode=area&submode=result&areaname=nowhere&areatype=WA").contains("class=\"nohits\""));
	}
}
