/*
 * Walks one session through the variable cart: it takes the add link from a variable's
 * documentation page, adds a second variable directly, removes the first, downloads the cart as an
 * Excel sheet read back with Apache POI, and clears it. All steps share the session, so each
 * request sees the cart the previous one left.
 */
package telnebex.webclient.velocity.shoppingcart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import telnebex.webclient.WebApp;
import telnebex.webclient.utils.HTMLUtils;

/**
 * The variable shopping cart (mode=shoppingcart, shoppingcart.enabled=true), kept in the session.
 */
public class ShoppingCartTest {

	private static String variable(String id) throws Exception {
		// The id goes through HTMLUtils.getIPAdressFromHostName before encoding, and the add link
		// checked below must end in this same form.
		return URLEncoder.encode(HTMLUtils.getIPAdressFromHostName("http://localhost:8099/obj/fVariable/health_" + id), "UTF-8");
	}

	@Test
	public void addRemoveDownloadAndClear() throws Exception {
		// The cart lives in the session, so the test starts a new one here and another at the end
		// to keep its cart away from other tests.
		WebApp.newSession();
		String doc = "velocity?mode=documentation&submode=variable&study="
				+ URLEncoder.encode("http://localhost:8099/obj/fStudy/health", "UTF-8") + "&variable=" + variable("V2");
		String page = WebApp.get(doc);
		String start = "<p class=\"cart\"><a href=\"/webview/";
		assertTrue(page, page.contains(start));
		// The text from just after start up to the next quote is the href of the add link.
		String add = page.substring(page.indexOf(start) + start.length(), page.indexOf("\"", page.indexOf(start) + start.length()));
		assertTrue(add, add.endsWith("mode=shoppingcart&amp;addVariableToCart=" + variable("V2")));
		WebApp.get(add.replace("&amp;", "&"));
		// Once V2 is in the cart, its page shows this notice in place of the add link.
		assertTrue(WebApp.get(doc).contains("<p class=\"cart\">In the shopping cart</p>"));
		String cart = WebApp.get("velocity?mode=shoppingcart&addVariableToCart=" + variable("V3"));
		assertTrue(cart, cart.contains("<tr><td>Sex</td><td>sex</td><td>Background</td>"));
		assertTrue(cart, cart.contains("<tr><td>Age</td><td>age</td><td>Background</td>"));
		cart = WebApp.get("velocity?mode=shoppingcart&removeVariableFromCart=" + variable("V2"));
		assertFalse(cart, cart.contains("<td>Sex</td>"));

		// The download is fetched twice: once to read the content type, once for the bytes.
		String download = "velocity?mode=shoppingcart&downloadCart=spreadsheet&cartFor=HS2001";
		HttpURLConnection con = WebApp.open(download);
		assertEquals("application/vnd.ms-excel", con.getContentType());
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(WebApp.bytes(download))).getSheetAt(0);
		// getLastRowNum is zero-based, so 1 means a header row and one data row: Age only, since
		// Sex was removed.
		assertEquals(1, sheet.getLastRowNum());
		assertEquals("Age", sheet.getRow(1).getCell(0).getStringCellValue());
		assertEquals("age", sheet.getRow(1).getCell(1).getStringCellValue());
		assertEquals("Background", sheet.getRow(1).getCell(2).getStringCellValue());
		// Column 4 holds the cartFor value; column 3 is not checked.
		assertEquals("HS2001", sheet.getRow(1).getCell(4).getStringCellValue());

		cart = WebApp.get("velocity?mode=shoppingcart&clearCart=true");
		assertTrue(cart, cart.contains("class=\"empty\""));
		WebApp.newSession();
	}
}
