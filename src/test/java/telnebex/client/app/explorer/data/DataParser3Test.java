/*
 * Checks that DataParser3 turns an XML tabulation answer into a TabulateData whose Matrix holds
 * category labels, cell counts and summary statistics. Each test parses a constant answer with
 * getDataFromString(..., false), casts the result to TabulateData and reads its table. NTAB is a
 * two-way crosstab with marginals, and BREAKDOWN gives per-group statistics of one measure.
 */
package telnebex.client.app.explorer.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * DataParser3 turns the server's tabulation answer into the table that the table job shows.
 */
public class DataParser3Test {

	/**
	 * Sex is the break variable and edu the counted one, and each outer nodeElmnt nests the edu
	 * counts of one sex. The freq marginals agree with the cells (10 + 5 = 15, 10 + 7 = 17), and
	 * edu category 3 has no cells and no marginal.
	 */
	private static final String NTAB = "<result><ntab>"
		+ "<tableReport nVars=\"2\">"
		+ "<varDef seqNr=\"V1\" name=\"sex\" label=\"Sex\" varOper=\"break\" type=\"num\">"
		+ "<catgry value=\"1\" label=\"Male\"/><catgry value=\"2\" label=\"Female\"/></varDef>"
		+ "<varDef seqNr=\"V2\" name=\"edu\" label=\"Education\" varOper=\"count\" type=\"num\">"
		+ "<catgry value=\"1\" label=\"Low\"/><catgry value=\"2\" label=\"High\"/><catgry value=\"3\" label=\"None\"/></varDef>"
		+ "<tableRoot>"
		+ "<nodeElmnt value=\"1\"><nodeElmnt value=\"1\" wObs=\"10\"/><nodeElmnt value=\"2\" wObs=\"5\"/></nodeElmnt>"
		+ "<nodeElmnt value=\"2\"><nodeElmnt value=\"1\" wObs=\"7\"/><nodeElmnt value=\"2\" wObs=\"8\"/></nodeElmnt>"
		+ "</tableRoot></tableReport>"
		+ "<freq>"
		+ "<tableReport><varDef seqNr=\"V1\" varOper=\"count\"/><nodeElmnt value=\"1\" wObs=\"15\"/><nodeElmnt value=\"2\" wObs=\"15\"/></tableReport>"
		+ "<tableReport><varDef seqNr=\"V2\" varOper=\"count\"/><nodeElmnt value=\"1\" wObs=\"17\"/><nodeElmnt value=\"2\" wObs=\"13\"/></tableReport>"
		+ "</freq></ntab></result>";

	@Test
	public void crosstabHoldsTheCategoriesAndCountsOfTheAnswer() throws Exception {
		// The parser's result is cast because a tabulation answer is expected to give
		// TabulateData, so a ClassCastException here means the answer was parsed as something
		// else.
		TabulateData data = (TabulateData) new DataParser3().getDataFromString(NTAB, false);
		Matrix table = data.getTable();

		assertEquals(2, table.getVariableCount());
		assertArrayEquals(new String[] { "Male", "Female" }, data.getCategoryTitles(0));
		// "None" has no marginal in freq, so the table leaves it out
		assertArrayEquals(new String[] { "Low", "High" }, data.getCategoryTitles(1));
		// Cells are looked up by category values in variable order, sex first and then edu, so
		// {"1", "2"} is Male/High.
		assertEquals(10, table.getCell(new String[] { "1", "1" }).getFrequency(), 0);
		assertEquals(5, table.getCell(new String[] { "1", "2" }).getFrequency(), 0);
		assertEquals(7, table.getCell(new String[] { "2", "1" }).getFrequency(), 0);
		assertEquals(8, table.getCell(new String[] { "2", "2" }).getFrequency(), 0);
		// The total is the sum of the four cells, 10 + 5 + 7 + 8 = 30, which also equals each
		// variable's marginal sum.
		assertEquals(30, table.getN(), 0);
	}

	/**
	 * Income is described by sex: group 1 has three cases (mean 6 / 3 = 2, pct50 2), and group 2
	 * has zero cases and no percentile attributes.
	 */
	private static final String BREAKDOWN = "<result><breakdown nGroups=\"2\"><tableReport>"
		+ "<varDef seqNr=\"V3\" name=\"income\" label=\"Income\" varOper=\"descr\"/>"
		+ "<varDef seqNr=\"V1\" name=\"sex\" label=\"Sex\" varOper=\"break\" type=\"num\">"
		+ "<catgry value=\"1\" label=\"Male\"/><catgry value=\"2\" label=\"Female\"/></varDef>"
		+ "<nodeElmnt value=\"1\" wObs=\"3\"><sumStat mean=\"2\" wn=\"3\" min=\"1\" max=\"3\" sum=\"6\" sumOfSquares=\"14\""
		+ " whiskerLow=\"1\" pct25=\"1.5\" pct50=\"2\" pct75=\"2.5\" whiskerHigh=\"3\"/></nodeElmnt>"
		+ "<nodeElmnt value=\"2\" wObs=\"0\"><sumStat mean=\"0\" wn=\"0\" min=\"0\" max=\"0\" sum=\"0\" sumOfSquares=\"0\"/></nodeElmnt>"
		+ "<sumElmnt><sumStat mean=\"2\" wn=\"3\" min=\"1\" max=\"3\" sum=\"6\" sumOfSquares=\"14\""
		+ " whiskerLow=\"1\" pct25=\"1.5\" pct50=\"2\" pct75=\"2.5\" whiskerHigh=\"3\"/></sumElmnt>"
		+ "</tableReport></breakdown></result>";

	@Test
	public void breakdownGroupWithoutQuartilesHasNoMedian() throws Exception {
		Matrix table = ((TabulateData) new DataParser3().getDataFromString(BREAKDOWN, false)).getTable();

		// Measure index 0 is income, the only descr variable, and its median comes from group 1's
		// pct50.
		assertEquals(2, table.getCell(new String[] { "1" }).getMeasureStatistic(0).getMedian(), 0);
		// the answer gives no quartiles for the second group, so it has no median of its own
		assertTrue(table.getCell(new String[] { "2" }).getMeasureStatistic(0).getMedian().isNaN());
	}
}
