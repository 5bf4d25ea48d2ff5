/*
 * Runs the search forms (simple, advanced and Dublin Core) and the result tree through the
 * embedded webapp, by plain GETs with WebApp's shared session, and checks fragments of the
 * returned HTML. The form tests check how row numbers and the row count move as rows are added or
 * removed. The result tests check the echoed query, the hit count in its singular or plural form,
 * and the titles listed for each hit. The last test gives a field number that is not a number and
 * expects the tree's error text instead of results.
 */
package telnebex.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Search: the forms (mode=simplesearch, mode=searchview) and the results as a tree
 * (mode=searchresult) over the sample data.
 */
public class SearchTest {

	@Test
	public void simpleSearchFormAboveTheTree() throws Exception {
		// The simple form sends its word with mode=searchresult, and it links to the advanced form
		// with its ampersand escaped as &amp; in the HTML.
		String page = WebApp.get("velocity?mode=simplesearch");
		assertTrue(page, page.contains("name=\"word\""));
		assertTrue(page, page.contains("value=\"searchresult\""));
		assertTrue(page, page.contains("mode=searchview&amp;searchtype=advanced"));
	}

	@Test
	public void searchFormsAddAndRemoveRows() throws Exception {
		String simple = WebApp.get("velocity?mode=searchview");
		assertTrue(simple, simple.contains("name=\"word\""));
		assertTrue(simple, simple.contains("Health and population"));

		// two rows, a third added after the first: the second row's word moves to the third
		String advanced = WebApp.get("velocity?mode=searchview&searchtype=advanced&num=2&t0=health&t1=smoking&addrowafter=0");
		// WebApp.count splits on the quoted text with limit -1, so it counts every occurrence,
		// including one at the very end; three text fields means rows t0, t1 and t2.
		assertEquals(3, WebApp.count(advanced, "<input type=\"text\" name=\"t"));
		// Inserting after row 0 puts an empty row at index 1 and shifts "smoking" from t1 to t2,
		// so the hidden num rises from 2 to 3.
		assertTrue(advanced, advanced.contains("name=\"t1\" value=\"\""));
		assertTrue(advanced, advanced.contains("name=\"t2\" value=\"smoking\""));
		assertTrue(advanced, advanced.contains("name=\"num\" value=\"3\""));
		assertTrue(advanced, advanced.contains("<option value=\"29\">Variable</option>"));

		// Dublin Core form (names prefixed db): the second of two rows removed
		String dublinCore = WebApp.get("velocity?mode=searchview&searchtype=dublincore&dbnum=2&dbt0=councils&dbt1=report&dbremoverow=1");
		// Removing index 1 of two rows leaves only dbt0 with its word, and dbnum falls from 2 to
		// 1; every Dublin Core field name carries the db prefix.
		assertEquals(1, WebApp.count(dublinCore, "<input type=\"text\" name=\"dbt"));
		assertTrue(dublinCore, dublinCore.contains("name=\"dbt0\" value=\"councils\""));
		assertTrue(dublinCore, dublinCore.contains("name=\"dbnum\" value=\"1\""));
		assertTrue(dublinCore, dublinCore.contains("Audience</option>"));
	}

	@Test
	public void wordOfAStudyTitle() throws Exception {
		// "living": the title of the health study and the abstract of the county report
		String page = WebApp.get("velocity?mode=searchresult&searchtype=simple&id=search&word=living");
		// "living" matches two objects, so the count is plural and both titles are listed as
		// links.
		assertTrue(page, page.contains("Searching for: (living) (2 hits)"));
		assertTrue(page, page.contains(">Health and living conditions survey 2001</a>"));
		assertTrue(page, page.contains(">County health report 2001</a>"));
	}

	@Test
	public void wordOfAVariableLabel() throws Exception {
		// field 29 is the whole var element of config/study.xml; "smoker" is in V8's label only
		String page = WebApp.get("velocity?mode=searchresult&searchtype=advanced&includewhat=includevariable&runvariablesearch=true"
				+ "&id=search&t0=smoker&f0=29");
		// One hit gives the singular "hit"; the hit is shown in a study wrapper item holding both
		// the study title and the variable label.
		assertTrue(page, page.contains("Searching for: (smoker) (1 hit)"));
		assertTrue(page, page.contains("<li class=\"StudySearchWrapper\""));
		assertTrue(page, page.contains(">Health and living conditions survey 2001</a>"));
		assertTrue(page, page.contains(">Daily smoker</a>"));
	}

	@Test
	public void twoSpacesAfterAnOperatorAddNoSecondOperator() throws Exception {
		// A "+" in the query decodes to a space, so the word is "health AND  living" with two
		// spaces; the echo must show a single operator with single spaces.
		String page = WebApp.get("velocity?mode=searchresult&searchtype=simple&id=search&word=health+AND++living");
		assertTrue(page, page.contains("Searching for: (health AND living) (2 hits)"));
	}

	@Test
	public void wordFoundNowhereShowsTheNoHitsHelp() throws Exception {
		String page = WebApp.get("velocity?mode=searchresult&searchtype=simple&id=search&word=zebra");
		assertTrue(page, page.contains("Searching for: (zebra) (0 hits)"));
		assertTrue(page, page.contains("No hits. Try another word, or fewer words."));
		assertTrue(page, page.contains("<li>The word may be misspelt, or not in any study.</li>"));
	}

	@Test
	public void dublinCoreSearchFindsAResourceByAField() throws Exception {
		// field 10 of config/resource.xml is the audience: "County councils | General public"
		String page = WebApp.get("velocity?mode=searchresult&searchtype=dublincore&id=search&t0=councils&f0=10");
		// Field 10 is searched alone, so "councils" is found only in the resource's audience.
		assertTrue(page, page.contains("(1 hit)"));
		assertTrue(page, page.contains(">County health report 2001</a>"));
	}

	@Test
	public void studyWithoutMicrodataIsFoundAsItsCube() throws Exception {
		String page = WebApp.get("velocity?mode=searchresult&searchtype=simple&id=search&word=population");
		// The hit is listed under the cube's title; the study's own title must not appear.
		assertTrue(page, page.contains("(1 hit)"));
		assertTrue(page, page.contains(">Population and income by region, year and sex</a>"));
		assertFalse(page, page.contains("Population and income by county 2000-2003"));
	}

	@Test
	public void badFieldNumberShowsTheTreeError() throws Exception {
		// f0=x cannot stand as a field number, and the page shows the catalogue error rather than
		// a result list.
		String page = WebApp.get("velocity?mode=searchresult&searchtype=advanced&id=search&t0=health&f0=x");
		assertTrue(page, page.contains("The catalogue could not be shown"));
	}
}
