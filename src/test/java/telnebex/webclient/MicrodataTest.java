package telnebex.webclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import jxl.Sheet;
import jxl.Workbook;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

/**
 * Microdata tables, descriptives, charts, regression and correlation, and their Excel and PDF
 * exports, on the sample study (stubs/data/health/data.csv, 40 cases). The expected numbers were
 * counted and computed by hand from that file.
 */
public class MicrodataTest {

	private static final String BASE = "http://localhost:8099/obj/";

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** The URL of a variable of the health study, encoded for a query. */
	private static String v(String varId) throws Exception {
		return enc(BASE + "fVariable/health_" + varId);
	}

	private static String query(String query) throws Exception {
		return "velocity?study=" + enc(BASE + "fStudy/health") + "&" + query;
	}

	private static String page(String query) throws Exception {
		return WebApp.get(query(query));
	}

	/** The texts of the cells that follow the cell with this text, in the first table row that has it. */
	private static String[] row(String page, String label) {
		return row(page, label, 0);
	}

	/** The same for the (skip + 1)th such row. */
	private static String[] row(String page, String label, int skip) {
		Matcher tr = Pattern.compile("<tr>(.*?)</tr>").matcher(page);
		while (tr.find()) {
			List<String> cells = new ArrayList<String>();
			Matcher td = Pattern.compile("<td[^>]*>(.*?)</td>").matcher(tr.group(1));
			while (td.find()) {
				cells.add(td.group(1));
			}
			if (!cells.isEmpty() && cells.get(0).equals(label) && skip-- == 0) {
				return cells.subList(1, cells.size()).toArray(new String[0]);
			}
		}
		throw new AssertionError("no row " + label + " in " + page);
	}

	/** The images of a page, each served under /temp/ as a PNG. */
	private static int assertImagesServed(String page) throws Exception {
		Matcher img = Pattern.compile("<img src=\"(/webview/temp/[^\"]+)\"").matcher(page);
		int n = 0;
		while (img.find()) {
			HttpURLConnection con = WebApp.open(WebApp.base().replaceFirst("/webview/$", "") + img.group(1));
			assertEquals(200, con.getResponseCode());
			assertEquals("image/png", con.getContentType());
			n++;
		}
		assertTrue(page, n > 0);
		return n;
	}

	@Test
	public void crosstabWithALayerShowsCountsAndPercentages() throws Exception {
		// sex by self-rated health, layer daily smoker = No (32 cases; "Don't know" is missing)
		String table = "stubs=" + v("V2") + "&headers=" + v("V6") + "&layers=" + v("V8");
		String counts = page("mode=table&tabcontenttype=raw&" + table);
		assertArrayEquals(counts, new String[] { "2", "5", "6", "2", "15" }, row(counts, "Male"));
		assertArrayEquals(counts, new String[] { "2", "3", "10", "2", "17" }, row(counts, "Female"));
		// column percentages: Good 5 of 8 men, Fair 6 of 16
		String percent = page("mode=table&tabcontenttype=col&" + table);
		assertArrayEquals(percent, new String[] { "50.0", "62.5", "37.5", "50.0", "46.9" }, row(percent, "Male"));
		// the other slice of the layer: daily smokers
		String smokers = page("mode=table&tabcontenttype=raw&V8slice=1&" + table);
		assertArrayEquals(smokers, new String[] { "0", "3", "0", "0", "3" }, row(smokers, "Male"));
	}

	@Test
	public void measureTableShowsTheMeanOfIncomeByEducation() throws Exception {
		// income by education: 17, 9 and 10 cases with an income; "No answer" (9) is missing
		String page = page("mode=table&measure=" + v("V7") + "&stubs=" + v("V5"));
		assertEquals("403.6", row(page, "Primary")[1]); // 6861 / 17
		assertEquals("428.3", row(page, "Secondary")[1]); // 3855 / 9
		assertEquals("494.7", row(page, "University")[1]); // 4947 / 10
		assertEquals("435.08", row(page, "Total")[1]); // 15663 / 36
		assertFalse(page, page.contains("No answer"));
	}

	@Test
	public void descriptivesOfAge() throws Exception {
		String page = page("mode=table&analysistype=1&measure=" + v("V3"));
		assertEquals("52.27", row(page, "Mean")[0]); // 2091 / 40 = 52.275
		assertEquals("54.50", row(page, "Median")[0]); // (54 + 55) / 2
		assertEquals("18.37", row(page, "Std. deviation")[0]);
		assertEquals("21.00", row(page, "Minimum")[0]);
		assertEquals("80.00", row(page, "Maximum")[0]);
		assertEquals("40", row(page, "N")[0]);
	}

	@Test
	public void chartsOfATableAndTheFrequencyPolygonAreServedUnderTemp() throws Exception {
		String table = "mode=graph&stubs=" + v("V5");
		String bars = page(table + "&charttype=T11");
		// the menu offers bars and a pie for one variable
		assertTrue(bars, bars.contains(">Horizontal bars</a>") && bars.contains(">Pie</a>"));
		assertImagesServed(bars);
		assertImagesServed(page(table + "&charttype=T13"));
		assertImagesServed(page("mode=graph&analysistype=1&measure=" + v("V3")));
	}

	@Test
	public void chartLinkOfATableShowsItsChartAndItsPdf() throws Exception {
		String table = page("mode=table&stubs=" + v("V2") + "&headers=" + v("V5"));
		Matcher chart = Pattern.compile("href=\"/webview/(velocity[^\"]*)\">Chart</a>").matcher(table);
		assertTrue(table, chart.find());
		String page = WebApp.get(chart.group(1).replace("&amp;", "&"));
		assertEquals(1, assertImagesServed(page));
		Matcher pdf = Pattern.compile("href=\"/webview/(pdf[^\"]*)\">PDF</a>").matcher(page);
		assertTrue(page, pdf.find());
		PDDocument document = PDDocument.load(new ByteArrayInputStream(WebApp.bytes(pdf.group(1).replace("&amp;", "&"))));
		try {
			// the chart's bars, drawn in the PDF with their gradients
			assertTrue(document.getPage(0).getResources().getPatternNames().iterator().hasNext());
		} finally {
			document.close();
		}
	}

	@Test
	public void lineChartOfTheSurveyYearIsServedUnderTempAndAFailedOneDoesNotStick() throws Exception {
		WebApp.newSession();
		// survey year (temporal="Y") by daily smoker, column %: 10 of the 32 non-smokers and 3 of the 8 smokers in 1991
		String table = page("mode=table&stubs=" + v("V11") + "&headers=" + v("V8"));
		assertArrayEquals(table, new String[] { "31.2", "37.5", "32.5" }, row(table, "1991"));
		Matcher line = Pattern.compile("href=\"/webview/(velocity[^\"]*timeline=true[^\"]*)\">Line chart</a>").matcher(table);
		assertTrue(table, line.find());
		assertEquals(1, assertImagesServed(WebApp.get(line.group(1).replace("&amp;", "&"))));
		// education is no time variable: its line chart fails, and the next chart of the session is drawn again
		String education = "mode=graph&stubs=" + v("V5");
		String failed = page(education + "&timeline=true");
		assertTrue(failed, failed.contains("<p class=\"error\">The line chart could not be drawn"));
		assertEquals(1, assertImagesServed(page(education + "&charttype=T11")));
	}

	@Test
	public void correlationListwiseAndPairwise() throws Exception {
		String corr = "mode=regression&regMod=corr&c=V3&c=V7&c=V9&sign=on&cases=on";
		// listwise: the 38 cases with an income; age and exercise r = 0.079
		String listwise = page(corr + "&cor=listwise");
		String[] exercise = row(listwise, "Hours of exercise per week");
		assertEquals("Correlation", exercise[0]);
		assertEquals("0.079", exercise[1]);
		assertEquals("-0.374*", exercise[2]); // exercise and income, p = 0.021
		assertArrayEquals(new String[] { "38", "38" }, row(listwise, "N", 1));
		// pairwise: age and exercise over all 40 cases, r = 0.094
		String pairwise = page(corr + "&cor=pairwise");
		assertEquals("0.094", row(pairwise, "Hours of exercise per week")[1]);
		assertArrayEquals(new String[] { "40", "38" }, row(pairwise, "N", 1));
	}

	@Test
	public void regressionOfIncomeOnAgeAndExerciseWithItsScatterPlot() throws Exception {
		String page = page("mode=regression&regMod=reg&dep=" + v("V7") + "&indeps=" + v("V3") + "&indeps=" + v("V9"));
		// least squares over the 38 cases with an income: 600.26 - 1.63 age - 21.10 exercise
		assertEquals("-1.63", row(page, "Age")[0]);
		assertEquals("-21.10", row(page, "Hours of exercise per week")[0]);
		assertEquals("600.26", row(page, "Intercept")[0]);
		assertEquals("38.00", row(page, "Valid cases")[0]);
		assertEquals("0.212", row(page, "R square")[0]);
		assertEquals(1, assertImagesServed(page("mode=graph&analysismode=regression&analysistype=2&regMod=reg&dep=" + v("V7")
				+ "&indeps=" + v("V3"))));
	}

	@Test
	public void scatterPlotLineIsTheRegressionOfTheDependent() throws Exception {
		// exercise (drawn upwards) on age, r = 0.094: a nearly flat line, all that the regression's plot
		// adds to the plain scatter plot of the pair
		BufferedImage[] plots = new BufferedImage[2];
		String[] pairs = { "regMod=reg&dep=" + v("V9") + "&indeps=" + v("V3"), "regMod=corr&c=V9&c=V3" };
		for (int i = 0; i < 2; i++) {
			String page = page("mode=graph&analysismode=regression&analysistype=2&" + pairs[i]);
			Matcher img = Pattern.compile("<img src=\"/webview/(temp/[^\"]+)\"").matcher(page);
			assertTrue(page, img.find());
			plots[i] = ImageIO.read(new ByteArrayInputStream(WebApp.bytes(img.group(1))));
		}
		int left = Integer.MAX_VALUE, right = -1, top = Integer.MAX_VALUE, bottom = -1;
		for (int x = 0; x < plots[0].getWidth(); x++) {
			for (int y = 0; y < plots[0].getHeight(); y++) {
				if (plots[0].getRGB(x, y) != plots[1].getRGB(x, y)) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		assertTrue(left + "-" + right + " x " + top + "-" + bottom, right - left > 10 * (bottom - top));
	}

	@Test
	public void moveToColumnsToLayersAndRemoveFollowTheTablesLinks() throws Exception {
		// sex by self-rated health; the links of sex, the rows' variable, come first
		String table = page("mode=table&tabcontenttype=raw&stubs=" + v("V2") + "&headers=" + v("V6"));
		Matcher link = Pattern.compile("<a href=\"/webview/(velocity[^\"]*)\">(Move to columns|Move to layers|Remove[^<]*)</a>").matcher(table);
		String[] moved = new String[3];
		for (int i = 0; i < 3; i++) {
			assertTrue(table, link.find());
			moved[i] = WebApp.get(link.group(1).replace("&amp;", "&"));
		}
		// health by sex in the columns: the 39 cases but the "Don't know"
		assertArrayEquals(moved[0], new String[] { "2", "3", "8", "5", "6", "10", "2", "3", "39" }, row(moved[0], ""));
		// the first layer, the 18 men
		assertArrayEquals(moved[1], new String[] { "2", "8", "6", "2", "18" }, row(moved[1], "Frequency"));
		assertArrayEquals(moved[2], new String[] { "5", "13", "16", "5", "1", "40" }, row(moved[2], "Frequency"));
		// and the moved table's Chart link draws its chart
		Matcher chart = Pattern.compile("href=\"/webview/(velocity[^\"]*)\">Chart</a>").matcher(moved[0]);
		assertTrue(moved[0], chart.find());
		assertEquals(1, assertImagesServed(WebApp.get(chart.group(1).replace("&amp;", "&"))));
	}

	@Test
	public void tablesWithAWeightAndWithACaseFilter() throws Exception {
		// the weights of the 18 men add up to 21.09, those of the 22 women to 22.45
		String weighted = page("mode=table&tabcontenttype=raw&stubs=" + v("V2") + "&weights=" + v("V10"));
		assertEquals("21.1", row(weighted, "Male")[1]);
		assertEquals("22.4", row(weighted, "Female")[1]);
		assertTrue(weighted, weighted.contains("Weight: Weight"));
		// counties 01 and 02 (a character variable): 20 cases, one with education "No answer"
		String filtered = page("mode=table&tabcontenttype=raw&stubs=" + v("V2") + "&headers=" + v("V5") + "&count=1&var1=" + v("V4")
				+ "&op1=%3D&cases1=01,02");
		assertArrayEquals(filtered, new String[] { "6", "2", "0", "8" }, row(filtered, "Male"));
		assertArrayEquals(filtered, new String[] { "11", "3", "5", "19" }, row(filtered, "N"));
	}

	@Test
	public void theTableFormKeepsTheFilterAndTheWeight() throws Exception {
		String table = page("mode=table&stubs=" + v("V2") + "&weights=" + v("V10") + "&count=1&var1=" + v("V4") + "&op1=%3D&cases1=01,02");
		String form = table.substring(table.indexOf("<form"), table.indexOf("</form>"));
		StringBuilder query = new StringBuilder("headers=" + v("V5"));
		Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"/>").matcher(form);
		while (hidden.find()) {
			query.append('&').append(hidden.group(1)).append('=').append(enc(hidden.group(2)));
		}
		String other = WebApp.get("velocity?" + query);
		assertTrue(other, other.contains("<p class=\"filter\">Filter: ( County = &quot;County 01&quot; , &quot;County 02&quot; )</p>"));
		assertTrue(other, other.contains("Weight: Weight"));
	}

	@Test
	public void tableExportedToExcelAndToPdf() throws Exception {
		String table = "mode=table&tabcontenttype=raw&stubs=" + v("V2") + "&headers=" + v("V6");
		HttpURLConnection xls = WebApp.open(query(table + "&submode=spreadsheet&gzip=false"));
		assertEquals("application/vnd.ms-excel", xls.getContentType());
		Sheet sheet = Workbook.getWorkbook(xls.getInputStream()).getSheet(0);
		int male = sheet.findCell("Male").getRow();
		// all 40 cases but the one "Don't know": health 1 to 4 of the men, then the total
		assertEquals("2", sheet.getCell(1, male).getContents());
		assertEquals("8", sheet.getCell(2, male).getContents());
		assertEquals("18", sheet.getCell(5, male).getContents());
		assertEquals("39", sheet.getCell(5, sheet.findCell("N").getRow()).getContents());

		byte[] pdf = WebApp.bytes("pdf?study=" + enc(BASE + "fStudy/health") + "&" + table);
		PDDocument document = PDDocument.load(new ByteArrayInputStream(pdf));
		try {
			String text = new PDFTextStripper().getText(document);
			assertTrue(text, text.contains("Male 2 8 6 2 18"));
			assertTrue(text, text.contains("N 5 13 16 5 39"));
		} finally {
			document.close();
		}
	}

	@Test
	public void regressionWithoutAnIndependentVariableShowsItsMessage() throws Exception {
		String page = page("mode=regression&regMod=reg&dep=" + v("V7"));
		assertTrue(page, page.contains("<p class=\"error\">Choose at least one independent variable for the regression.</p>"));
		assertFalse(page, page.contains("at telnebex."));
		assertFalse(page, page.contains("<table"));
	}
}
