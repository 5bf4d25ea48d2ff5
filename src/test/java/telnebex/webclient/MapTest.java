package telnebex.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

/**
 * Thematic maps of the sample data: the health survey's county (V4) with the mean monthly income
 * (V7) of each county, and the population cube's counties. The map server is the stand-in's WMS
 * (stubs/data/wms.xml: county 01 north-west, 02 north-east, 03 south-west, 04 south-east). The
 * means were worked out by hand from health/data.csv (cases with an income): 01 3893 / 9 = 432.6,
 * 02 4096 / 10 = 409.6, 03 4365 / 10 = 436.5, 04 4498 / 9 = 499.8. The default colour scheme runs
 * from #bcb9af (lowest group) to #cc0000 (highest group).
 */
public class MapTest {

	private static final String SERVER = "http://localhost:8099/";

	private static final String HEALTH = "study=" + enc(SERVER + "obj/fStudy/health") + "&stubs=" + enc(SERVER + "obj/fVariable/health_V4")
			+ "&measure=" + enc(SERVER + "obj/fVariable/health_V7");

	private static final String CUBE = "mode=cube&cube=" + enc(SERVER + "obj/fCube/popcube") + "&stubs=region&headers=year&layers=sex&layers=virtual";

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The legend groups of a map's JSON, each as "colour label (members)". */
	private static List<String> groups(String json) {
		List<String> groups = new ArrayList<String>();
		Matcher m = Pattern.compile("\\{\"color\": \"([^\"]*)\", \"min\": [^,]*, \"max\": [^,]*, \"label\": \"([^\"]*)\", \"members\": (\\d+)").matcher(json);
		while (m.find()) {
			groups.add(m.group(1) + " " + m.group(2) + " (" + m.group(3) + ")");
		}
		return groups;
	}

	/** The values of the areas of a map's JSON, each as "code=value". */
	private static List<String> values(String json) {
		List<String> values = new ArrayList<String>();
		Matcher m = Pattern.compile("\\{\"code\": \"([^\"]*)\", \"label\": \"[^\"]*\", \"value\": \"([^\"]*)\"").matcher(json);
		while (m.find()) {
			values.add(m.group(1) + "=" + m.group(2));
		}
		return values;
	}

	private static String value(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\": (\"([^\"]*)\"|([^,\\s]*))").matcher(json);
		assertTrue(key + " in " + json, m.find());
		return StringEscapeUtils.unescapeHtml(m.group(2) != null ? m.group(2) : m.group(3));
	}

	private static BufferedImage image(byte[] bytes) throws Exception {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
		assertTrue("not an image", image != null);
		return image;
	}

	private static String rgb(BufferedImage image, int x, int y) {
		return String.format("#%06x", image.getRGB(x, y) & 0xffffff);
	}

	@Test
	public void microdataMapGroupsTheMeansOfTheCounties() throws Exception {
		WebApp.newSession();
		String page = WebApp.get("velocity?mode=map&" + HEALTH + "&ngrp=2&shaderType=1");
		assertTrue(page, page.contains("<option value=\"2\" selected=\"selected\">2</option>"));
		assertTrue(page, page.contains("<option value=\"1\" selected=\"selected\">Quantiles</option>"));
		// the page's script asks for the map as JSON
		Matcher jsonUrl = Pattern.compile("data-json=\"/webview/([^\"]*)\"").matcher(page);
		assertTrue(page, jsonUrl.find());
		String json = WebApp.get(StringEscapeUtils.unescapeHtml(jsonUrl.group(1)));
		assertEquals("2", value(json, "numberOfGroups"));
		assertEquals("1", value(json, "groupingType"));
		assertEquals("default", value(json, "colorScheme"));
		// quantiles: the two lowest means, then the two highest
		assertEquals("[#bcb9af 409.6 - 432.6 (2), #cc0000 436.5 - 499.8 (2)]", groups(json).toString());
		assertEquals("[02=409.6, 01=432.6, 03=436.5, 04=499.8]", values(json).toString());

		// the map server drew each county in the colour of its group
		BufferedImage map = image(WebApp.bytes(value(json, "imageUrl").substring("/webview/".length())));
		String[] box = value(json, "bbox").split(",");
		double minX = Double.parseDouble(box[0]), minY = Double.parseDouble(box[1]);
		double maxX = Double.parseDouble(box[2]), maxY = Double.parseDouble(box[3]);
		int west = (int) ((10.5 - minX) / (maxX - minX) * map.getWidth()), east = (int) ((15.5 - minX) / (maxX - minX) * map.getWidth());
		int north = (int) ((maxY - 62.5) / (maxY - minY) * map.getHeight()), south = (int) ((maxY - 57.5) / (maxY - minY) * map.getHeight());
		assertEquals("#bcb9af", rgb(map, west, north));
		assertEquals("#bcb9af", rgb(map, east, north));
		assertEquals("#cc0000", rgb(map, west, south));
		assertEquals("#cc0000", rgb(map, east, south));
	}

	@Test
	public void cubeMapShowsTheLatestYear() throws Exception {
		WebApp.newSession();
		assertTrue(WebApp.get("velocity?" + CUBE).contains("submode=map\">Map</a>"));
		assertTrue(WebApp.get("velocity?" + CUBE + "&submode=map&ngrp=2").contains("data-json="));
		String json = WebApp.get("velocity?" + CUBE + "&submode=map&ngrp=2&getMapJSon=true");
		// men in 2003 (cells.csv); equal intervals of (3815 - 1348) / 2 from 1348
		assertEquals("2003", value(json, "timeSlice"));
		assertEquals("[04=1348, 02=1959, 01=2646, 03=3815]", values(json).toString());
		assertEquals("[#bcb9af 1348 - 2582 (2), #cc0000 2582 - 3815 (2)]", groups(json).toString());
	}

	@Test
	public void chartServiceMergesTheCubeMapWithItsLegend() throws Exception {
		WebApp.newSession();
		// the service draws the map only for a PDF (forpdf=true); the map server then answers an SVG
		String svg = WebApp.get("chart?" + CUBE + "&submode=map&ngrp=2&forpdf=true");
		int legend = svg.indexOf("translate(");
		assertTrue(svg, legend > 0);
		// the counties 01 to 04 (wms.xml) in their groups' colours: men in 2003 (cells.csv), 01=2646 and
		// 03=3815 in the upper group (#cc0000), 02=1959 and 04=1348 in the lower (#bcb9af)
		List<String> fills = new ArrayList<String>();
		Matcher fill = Pattern.compile("fill:rgb\\((?!221,221,221)([^)]*)\\)").matcher(svg.substring(0, legend));
		while (fill.find()) {
			fills.add(fill.group(1));
		}
		assertEquals("[204,0,0, 188,185,175, 204,0,0, 188,185,175]", fills.toString());
		assertTrue(svg, svg.indexOf(">1348 - 2582 (2)</text>") > legend && svg.indexOf(">2582 - 3815 (2)</text>") > legend);
		// the same merged drawing as a PNG
		Matcher width = Pattern.compile("<svg [^>]*width=\"(\\d+)\"").matcher(svg);
		assertTrue(width.find());
		assertEquals(Integer.parseInt(width.group(1)), image(WebApp.bytes("chart?" + CUBE + "&submode=map&ngrp=2&forpdf=true&imageformat=png")).getWidth());
	}

	@Test
	public void legendSwatchInTheColourAsked() throws Exception {
		byte[] png = WebApp.bytes("mapLegendItem?geoServer=" + enc(SERVER + "wms") + "&layer=counties&type=polygon&color=%23cc0000&width=30");
		BufferedImage swatch = image(png);
		assertEquals(30, swatch.getWidth());
		assertEquals("#cc0000", rgb(swatch, 15, 15));
	}

	@Test
	public void filterAnswersTheTimeSliceAndDecimalsOfTheCubeMap() throws Exception {
		WebApp.newSession();
		WebApp.get("velocity?" + CUBE.replace("&headers=year", "&layers=year") + "&yearslice=2001&submode=map&getMapJSon=true");
		assertEquals("2001", WebApp.get("filter"));
		assertEquals("number:0", WebApp.get("filter?dec"));
	}

	@Test
	public void colourSchemeIconServedByModeImage() throws Exception {
		WebApp.newSession();
		String page = WebApp.get("velocity?mode=map&" + HEALTH);
		Matcher icon = Pattern.compile("<img src=\"/webview/(velocity[^\"]*mode=image[^\"]*)\"").matcher(page);
		assertTrue(page, icon.find());
		BufferedImage image = image(WebApp.bytes(StringEscapeUtils.unescapeHtml(icon.group(1))));
		assertEquals(10, image.getWidth());
		// a gradient from #bcb9af to #cc0000
		assertTrue(rgb(image, 0, 0), (image.getRGB(0, 0) & 0xff) > 0x90);
		assertTrue(rgb(image, 9, 0), (image.getRGB(9, 0) & 0xff) < 0x30);
	}

	@Test
	public void pdfOfTheMapHoldsTheMapAndItsLegend() throws Exception {
		WebApp.newSession();
		byte[] pdf = WebApp.bytes("pdf?mode=map&" + HEALTH + "&ngrp=2&gzip=false&submode=map&forpdf=true");
		PDDocument document = PDDocument.load(pdf);
		try {
			String text = new PDFTextStripper().getText(document);
			// equal intervals of (499.8 - 409.6) / 2
			assertTrue(text, text.contains("Monthly income (10 EUR), Mean"));
			assertTrue(text, text.contains("409.6 - 454.7"));
			assertTrue(text, text.contains("454.7 - 499.8"));
			PDResources resources = document.getPage(0).getResources();
			boolean map = false;
			for (COSName name : resources.getXObjectNames()) {
				map |= resources.getXObject(name) instanceof PDImageXObject && ((PDImageXObject) resources.getXObject(name)).getWidth() == 800;
			}
			assertTrue("the map image", map);
		} finally {
			document.close();
		}
	}

	@Test
	public void noMapWithoutARegionVariable() throws Exception {
		WebApp.newSession();
		String sex = "study=" + enc(SERVER + "obj/fStudy/health") + "&stubs=" + enc(SERVER + "obj/fVariable/health_V2");
		assertFalse(WebApp.get("velocity?mode=table&" + sex).contains("mode=map"));
		// asked for anyway, the page says the analysis failed and shows no map
		String page = WebApp.get("velocity?mode=map&" + sex);
		assertFalse(page, page.contains("data-json="));
		assertTrue(page, page.contains("<p class=\"error\">"));
	}
}
