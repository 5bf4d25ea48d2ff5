/*
 * Checks the features that change what gets counted: the case filter, the category picker,
 * weighting, and derived variables built on the compute page. Each test recomputes its expected
 * numbers from the study's data.csv, then drives the velocity servlet with query strings,
 * sometimes following links found in the returned HTML, and compares exact table cells. Derived
 * variables are created and deleted one at a time, because create requires the study to hold
 * exactly one and delete requires the list to be empty afterwards. Several tests start a new
 * session before building up their state.
 */
package telnebex.webclient.velocity.compute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import telnebex.webclient.WebApp;
import telnebex.webclient.utils.HTMLUtils;

/**
 * The case filter, the category picker, weights, and derived variables (compute and recode), on
 * the sample study; the expected numbers are counted from its data.csv.
 */
public class SubsetWeightComputeTest {

	/**
	 * Object URLs in the form the pages use in their query values, after
	 * HTMLUtils.getIPAdressFromHostName; VAR is completed with a variable id such as V2.
	 */
	private static final String BASE = HTMLUtils.getIPAdressFromHostName("http://localhost:8099/obj/");
	private static final String STUDY = BASE + "fStudy/health";
	private static final String VAR = BASE + "fVariable/health_";

	/** The columns of data.csv used here. */
	private static final int SEX = 1, AGE = 2, EDU = 4, INC = 6, SMOKE = 7, EXERCISE = 8, WGT = 9;

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/**
	 * Every velocity request here carries the study parameter, appended after whatever the query
	 * sets.
	 */
	private static String page(String query) throws Exception {
		return WebApp.get("velocity?" + query + "&study=" + enc(STUDY));
	}

	/** Follows a link of a page (an href attribute of the element with the class). */
	private static String follow(String html, String linkClass) throws Exception {
		// The href must be root-relative under /webview/; only the rest is fetched, and the first
		// match wins.
		Matcher m = Pattern.compile("class=\"" + linkClass + "\" href=\"/webview/([^\"]+)\"").matcher(html);
		assertTrue(linkClass + " in " + html, m.find());
		// The href is HTML-escaped, so &amp; is turned back into & before the request.
		return WebApp.get(m.group(1).replace("&amp;", "&"));
	}

	/**
	 * Skips the header line. Splitting with limit -1 keeps trailing empty fields, so a row with an
	 * empty income still has every column. Column index n-1 holds variable Vn: SEX 1 is V2, EDU 4
	 * is V5, SMOKE 7 is V8 and WGT 9 is V10.
	 */
	private static List<String[]> data() throws Exception {
		List<String> lines = Files.readAllLines(new File("stubs/data/health/data.csv").toPath(), StandardCharsets.UTF_8);
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : lines.subList(1, lines.size())) {
			rows.add(line.split(",", -1));
		}
		return rows;
	}

	/**
	 * The exact HTML of one frequency row: label, code, then the count, which may be an int or an
	 * already formatted string.
	 */
	private static String frequencyRow(String label, String code, Object frequency) {
		return "<td rowspan=\"1\" class=\"stub\">" + label + "</td><td class=\"matrix\">" + code + "</td><td class=\"matrix\">" + frequency + "</td>";
	}

	@Test
	public void filterOfTwoLinesJoinedByOrCountsOnlyThoseCasesUntilCleared() throws Exception {
		// Indexed by sex code 1 or 2; slot 0 stays unused.
		int[] all = new int[3];
		int[] kept = new int[3];
		for (String[] row : data()) {
			int sex = Integer.parseInt(row[SEX]);
			all[sex]++;
			// Mirrors the filter sent below: education 3 or daily smoker 1 keeps the case.
			kept[sex] += row[EDU].equals("3") || row[SMOKE].equals("1") ? 1 : 0;
		}
		// Two filter lines, each with its variable, operator (%3D is an encoded =) and category;
		// ao2=or joins the second line to the first.
		String subset = page("mode=subset&analysismode=table&previousmode=table&stubs=" + enc(VAR + "V2") + "&count=1&var1=" + enc(VAR + "V5")
				+ "&op1=%3D&cases1=3&ao2=or&var2=" + enc(VAR + "V8") + "&op2=%3D&cases2=1");
		// The form must echo back the chosen joining operator as selected.
		assertTrue(subset, subset.contains("<option value=\"or\" selected=\"selected\">or</option>"));
		String table = follow(subset, "execute");
		assertTrue(table, table.contains("( Education = University ) or ( Daily smoker = Yes )"));
		assertTrue(table, table.contains(frequencyRow("Male", "1", kept[1])));
		assertTrue(table, table.contains(frequencyRow("Female", "2", kept[2])));
		// Clearing the filter and executing again must restore the full counts per sex.
		String cleared = follow(follow(subset, "clear"), "execute");
		assertTrue(cleared, cleared.contains(frequencyRow("Male", "1", all[1])));
		assertTrue(cleared, cleared.contains(frequencyRow("Female", "2", all[2])));
	}

	@Test
	public void categoryPickerListsTheValidCategoriesWithTheirCounts() throws Exception {
		// Sized for education codes up to 9; parseInt throws on an empty field, so every row needs
		// a code here.
		int[] counts = new int[10];
		for (String[] row : data()) {
			counts[Integer.parseInt(row[EDU])]++;
		}
		String picker = WebApp.get("velocity?mode=categories&multiple=true&variable=" + enc(VAR + "V5"));
		assertTrue(picker, picker.contains("<td>1</td><td>Primary</td><td>" + counts[1] + "</td>"));
		assertTrue(picker, picker.contains("<td>2</td><td>Secondary</td><td>" + counts[2] + "</td>"));
		assertTrue(picker, picker.contains("<td>3</td><td>University</td><td>" + counts[3] + "</td>"));
		// A category labelled No answer must not be listed.
		assertFalse(picker, picker.contains("No answer"));
	}

	@Test
	public void weightedTableUntilTheWeightIsRemoved() throws Exception {
		WebApp.newSession();
		double[] weighted = new double[3];
		int[] counts = new int[3];
		for (String[] row : data()) {
			// The weighted count for a sex is the sum of its weights. The table prints it with one
			// decimal in English format; for example, weights 1.5 and 2.25 give 3.75, shown as
			// 3.8.
			weighted[Integer.parseInt(row[SEX])] += Double.parseDouble(row[WGT]);
			counts[Integer.parseInt(row[SEX])]++;
		}
		String chosen = page("mode=weight&analysismode=table&previousmode=table&stubs=" + enc(VAR + "V2") + "&weights=" + enc(VAR + "V10"));
		String table = follow(chosen, "execute");
		assertTrue(table, table.contains(frequencyRow("Male", "1", String.format(Locale.ENGLISH, "%.1f", weighted[1]))));
		assertTrue(table, table.contains(frequencyRow("Female", "2", String.format(Locale.ENGLISH, "%.1f", weighted[2]))));
		// The weight page's remove link takes the weight off again, and executing after that must
		// give plain counts.
		String removed = follow(chosen, "remove");
		assertTrue(removed, removed.contains("No weight"));
		String unweighted = follow(removed, "execute");
		assertTrue(unweighted, unweighted.contains(frequencyRow("Male", "1", counts[1])));
	}

	/** The N row of a weighted cross table holds the weighted column totals, decimals kept. */
	@Test
	public void weightedCrossTableShowsTheWeightedColumnN() throws Exception {
		WebApp.newSession();
		// Indexed by smoker code 0 or 1, the two columns of the cross table.
		double[] weighted = new double[2];
		for (String[] row : data()) {
			weighted[Integer.parseInt(row[SMOKE])] += Double.parseDouble(row[WGT]);
		}
		String table = page("mode=table&tabcontenttype=raw&stubs=" + enc(VAR + "V2") + "&headers=" + enc(VAR + "V8") + "&weights=" + enc(VAR + "V10"));
		// Each cell of the N row is the sum of the weights in that column, with one decimal.
		assertTrue(table, table.contains("class=\"stub\">N</td><td class=\"sum\">" + String.format(Locale.ENGLISH, "%.1f", weighted[0])
				+ "</td><td class=\"sum\">" + String.format(Locale.ENGLISH, "%.1f", weighted[1]) + "</td>"));
	}

	/**
	 * Each arithmetic scheme of the form, with the sum of its values over the cases where they
	 * exist (age, income and exercise are columns 3, 7 and 9; income has empty fields).
	 */
	@Test
	public void eachSchemeMakesAVariableWhoseValuesAreRightInATable() throws Exception {
		WebApp.newSession();
		String age = enc(VAR + "V3");
		String inc = enc(VAR + "V7");
		String exercise = enc(VAR + "V9");
		// Each entry pairs the scheme's form fields with the same formula in Java over {age,
		// income, exercise}. For example, scheme 0 with age 30 and exercise 2 gives 30 + 2 + 5 =
		// 37.
		Object[][] schemes = {
				{ "scheme=0&compVar=" + age + "&compVar=" + exercise + "&numValue=5", (Function<double[], Double>) x -> x[0] + x[2] + 5 },
				{ "scheme=1&compVar=" + age + "&compVar=" + exercise + "&numValue=2", (Function<double[], Double>) x -> x[0] * x[2] * 2 },
				{ "scheme=2&firstVar=" + inc + "&secondVar=" + age, (Function<double[], Double>) x -> x[1] - x[0] },
				{ "scheme=5&firstVar=" + inc + "&second=isNum&secondNum=4", (Function<double[], Double>) x -> x[1] / 4 },
				{ "scheme=8&compVar=" + age + "&compVar=" + exercise, (Function<double[], Double>) x -> (x[0] + x[2]) / 2 },
				{ "scheme=9&firstVar=" + exercise + "&secondVar=" + age, (Function<double[], Double>) x -> x[2] * 100 / x[0] },
				{ "scheme=12&firstVar=" + inc + "&secondVar=" + age, (Function<double[], Double>) x -> (x[1] - x[0]) * 100 / x[0] } };
		DecimalFormat twoDecimals = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
		for (Object[] scheme : schemes) {
			@SuppressWarnings("unchecked")
			Function<double[], Double> f = (Function<double[], Double>) scheme[1];
			double sum = 0;
			for (String[] row : data()) {
				// Rows with an empty income are skipped only for schemes that use income, matching
				// the cases where the derived value is missing; otherwise income falls back to 0,
				// which a formula that does not use it ignores.
				if (row[INC].length() > 0 || !scheme[0].toString().contains(inc)) {
					sum += f.apply(new double[] { Double.parseDouble(row[AGE]), row[INC].length() > 0 ? Double.parseDouble(row[INC]) : 0,
							Double.parseDouble(row[EXERCISE]) });
				}
			}
			// execute=true stores the variable, and its URL becomes the measure of a summary table
			// (analysistype=1). The Sum cell is compared with two decimals and grouping; for
			// example, 12345.678 prints as 12,345.68.
			String url = create("mode=compute&execute=true&label=New&" + scheme[0]);
			String table = page("mode=table&analysistype=1&measure=" + enc(url));
			assertTrue(scheme[0] + ": " + table, table.contains("Sum</td><td class=\"matrix\">" + twoDecimals.format(sum) + "</td>"));
			// Deleting right away keeps the study at a single derived variable for the next
			// create.
			delete(url);
		}

		int young = 0;
		for (String[] row : data()) {
			// Ages up to 39 are Young and the Older rule starts at 40, so with whole-number ages
			// every case falls into one group and Older is the rest.
			young += Integer.parseInt(row[AGE]) <= 39 ? 1 : 0;
		}
		String recode = "mode=compute&scheme=20&recodeVar=" + age;
		// Each add=Add request stores one recode rule; both are added before the execute request
		// builds the variable from them.
		page(recode + "&add=Add&recode_type=range_lo&lo_through_value=39&new_value=1&label=Young");
		page(recode + "&add=Add&recode_type=range_hi&value_through_hi=40&new_value=2&label=Older");
		String url = create(recode + "&execute=true&new_label=Age+group&other_values=asis");
		String table = page("mode=table&stubs=" + enc(url));
		assertTrue(table, table.contains(frequencyRow("Young", "1", young)));
		assertTrue(table, table.contains(frequencyRow("Older", "2", data().size() - young)));
		// The new variable must also show up in the study's tree under the UserDefined node.
		String tree = WebApp.get("velocity?mode=tree&nextlevel=" + enc(STUDY + "UserDefined") + "&study=" + enc(STUDY));
		assertTrue(tree, tree.contains(">Age group</a>"));
		delete(url);
	}

	/** Makes a derived variable through the compute page; it must be the study's only one. */
	private static String create(String query) throws Exception {
		// The page must mark the addition and list exactly one derived variable. A second match
		// fails the test rather than returning an arbitrary one.
		String created = page(query);
		assertTrue(created, created.contains("class=\"added\""));
		Matcher m = Pattern.compile("name=\"derived\" value=\"([^\"]+)\"").matcher(created);
		assertTrue(created, m.find());
		String url = m.group(1);
		assertFalse(created, m.find());
		return url;
	}

	private static void delete(String url) throws Exception {
		String deleted = page("mode=compute&delete=Delete&derived=" + enc(url));
		// The empty-list message confirms the deletion, so this also requires no other derived
		// variable to be left.
		assertTrue(deleted, deleted.contains("No user defined variables"));
	}

	@Test
	public void dividingByTheConstantZeroShowsTheMessageAndMakesNoVariable() throws Exception {
		// Counts the derived variables listed beforehand, so the check holds whatever the study
		// already has.
		int before = count(page("mode=compute"), "name=\"derived\"");
		// Scheme 5 divides the first variable by a constant, here 0.
		String page = page("mode=compute&scheme=5&execute=true&label=x&firstVar=" + enc(VAR + "V7") + "&second=isNum&secondNum=0");
		assertTrue(page, page.contains("<p class=\"error\">Division by zero is not allowed</p>"));
		assertEquals(before, count(page, "name=\"derived\""));
	}

	@Test
	public void percentOfTheConstantZeroShowsTheMessageAndMakesNoVariable() throws Exception {
		int before = count(page("mode=compute"), "name=\"derived\"");
		// The same check for scheme 9, whose formula above also divides by its second value.
		String page = page("mode=compute&scheme=9&execute=true&label=x&firstVar=" + enc(VAR + "V7") + "&second=isNum&secondNum=0");
		assertTrue(page, page.contains("<p class=\"error\">Division by zero is not allowed</p>"));
		assertEquals(before, count(page, "name=\"derived\""));
	}

	@Test
	public void aRecodeRangeAroundAnAddedRangeIsRefused() throws Exception {
		WebApp.newSession();
		String recode = "mode=compute&scheme=20&recodeVar=" + enc(VAR + "V3");
		// The first rule covers 30 through 40; the second, 20 through 50, encloses it and has to
		// be refused.
		page(recode + "&add=Add&recode_type=range&value_range=30&value_through=40&new_value=1&label=Thirties");
		String page = page(recode + "&add=Add&recode_type=range&value_range=20&value_through=50&new_value=2&label=Wide");
		assertTrue(page, page.contains("<p class=\"error\">The rule overlaps a rule already added</p>"));
	}

	private static int count(String s, String part) {
		// Pattern.quote makes the part literal. With limit -1 trailing empties are kept, so n
		// occurrences always give n + 1 pieces; for example, "a,b," split on "," gives 3 pieces, a
		// count of 2.
		return s.split(Pattern.quote(part), -1).length - 1;
	}
}
