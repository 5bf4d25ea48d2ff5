// Part of the stand-in for the data server's client library: the analysis engine behind Study2 and Study3 (frequencies, tables, descriptives, data lists, regression, correlation).
package telnebex.standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.distribution.FDistribution;
import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

import telnebex.api.faster.CategoryStatistic;
import telnebex.api.faster.Variable;
import telnebex.standin.VariableImpl.Category;

/**
 * Computes the answers of the analyses from a study's microdata, in the XML the client's DataParser3
 * reads. The cases are the rows of data.csv that meet the case filter; each case counts with its
 * weight, the product of the weight variables' values (1 without weights). Cases whose weight is
 * empty, not a number or not positive are left out. Values that are empty or missing codes are left
 * out of statistics; tables show the missing codes as categories marked missing="Y". A variable
 * marked temporal="Y" in the codebook is a time dimension (timeDmns="yes").
 */
class Analyses {

	/**
	 * A variable's values over the cases.
	 */
	private class Column {

		final VariableImpl variable;

		final String[] raw;

		Column(Variable v) {
			if (!(v instanceof VariableImpl) || v.getStudy() != study) {
				throw new IllegalArgumentException("not a variable of " + study.getID() + ": " + v);
			}
			variable = (VariableImpl) v;
			int column = data.column(variable.getName());
			if (column < 0) {
				throw new IllegalArgumentException("no microdata for " + variable.getName());
			}
			raw = new String[rows.size()];
			for (int i = 0; i < raw.length; i++) {
				raw[i] = rows.get(i)[column].trim();
			}
		}

		boolean isEmpty(int i) {
			return raw[i].length() == 0;
		}

		boolean isMissing(int i) {
			return isEmpty(i) || variable.isMissingValue(raw[i]);
		}

		/**
		 * The value as a number, or null when it is missing or not a number.
		 */
		Double number(int i) {
			if (isMissing(i)) {
				return null;
			}
			try {
				return Double.valueOf(raw[i]);
			} catch (NumberFormatException e) {
				return null;
			}
		}

		String canonical(int i) {
			return variable.canonicalValue(raw[i]);
		}
	}

	private final StudyImpl study;

	private final Microdata data;

	/**
	 * The cases that meet the filter and have a positive weight, with their weights.
	 */
	private final List<String[]> rows = new ArrayList<String[]>();

	private final double[] weights;

	private final boolean weighted;

	Analyses(StudyImpl study, String cases, List weightVariables) throws IOException {
		this.study = study;
		this.data = study.getMicrodata();
		if (data == null) {
			throw new IllegalStateException("the study " + study.getID() + " has no microdata");
		}
		CaseFilter filter = new CaseFilter(study, data, cases);
		List<Integer> weightColumns = new ArrayList<Integer>();
		if (weightVariables != null) {
			for (Object o : weightVariables) {
				VariableImpl w = (VariableImpl) o;
				int column = data.column(w.getName());
				if (column < 0) {
					throw new IllegalArgumentException("no microdata for the weight " + w.getName());
				}
				weightColumns.add(column);
			}
		}
		weighted = !weightColumns.isEmpty();
		List<Double> ws = new ArrayList<Double>();
		for (String[] row : data.rows()) {
			if (!filter.accepts(row)) {
				continue;
			}
			double w = 1;
			for (int column : weightColumns) {
				try {
					w *= Double.parseDouble(row[column].trim());
				} catch (NumberFormatException e) {
					w = 0;
				}
			}
			if (w > 0) {
				rows.add(row);
				ws.add(w);
			}
		}
		weights = new double[ws.size()];
		for (int i = 0; i < weights.length; i++) {
			weights[i] = ws.get(i);
		}
	}

	// ---------------------------------------------------------------- tables

	/**
	 * One variable: freq.
	 */
	String frequency(Variable variable) {
		Column column = new Column(variable);
		List<Integer> cases = casesWithValues(Collections.singletonList(column));
		Map<String, Double> counts = counts(column, cases);
		List<Category> categories = categories(column, cases);
		StringBuilder xml = start();
		xml.append("<freq><tableReport nVars=\"1\">");
		varDef(xml, column, "count", categories);
		xml.append("<tableRoot>");
		for (Category category : categories) {
			nodeElmnt(xml, category, counts.get(category.value));
		}
		xml.append("</tableRoot></tableReport></freq>");
		return end(xml);
	}

	/**
	 * Two or more variables: ntab with the cells of every combination of categories (in the order of
	 * the variables, the last one counted) and a freq with the marginals of each variable.
	 */
	String tabulation(List vars) {
		List<Column> columns = columns(vars);
		List<Integer> cases = casesWithValues(columns);
		List<List<Category>> categories = new ArrayList<List<Category>>();
		for (Column column : columns) {
			categories.add(categories(column, cases));
		}
		Map<String, Double> cells = new LinkedHashMap<String, Double>();
		for (int i : cases) {
			String key = key(columns, i);
			Double sum = cells.get(key);
			cells.put(key, (sum == null ? 0 : sum) + weights[i]);
		}
		StringBuilder xml = start();
		xml.append("<ntab><tableReport nVars=\"").append(columns.size()).append("\">");
		for (int v = 0; v < columns.size(); v++) {
			varDef(xml, columns.get(v), v == columns.size() - 1 ? "count" : "break", categories.get(v));
		}
		xml.append("<tableRoot>");
		countNodes(xml, categories, 0, "", cells);
		xml.append("</tableRoot></tableReport>");
		marginals(xml, columns, categories, cases, "count");
		xml.append("</ntab>");
		return end(xml);
	}

	private void countNodes(StringBuilder xml, List<List<Category>> categories, int level, String prefix, Map<String, Double> cells) {
		for (Category category : categories.get(level)) {
			String key = prefix + category.value + "\u00a4";
			if (level == categories.size() - 1) {
				Double count = cells.get(key);
				xml.append("<nodeElmnt value=\"").append(attr(category.value)).append("\" wObs=\"").append(num(count == null ? 0 : count))
						.append("\"/>");
			} else {
				xml.append("<nodeElmnt value=\"").append(attr(category.value)).append("\">");
				countNodes(xml, categories, level + 1, key, cells);
				xml.append("</nodeElmnt>");
			}
		}
	}

	/**
	 * The freq sibling: for each variable, the weighted count of its categories.
	 */
	private void marginals(StringBuilder xml, List<Column> columns, List<List<Category>> categories, List<Integer> cases, String varOper) {
		xml.append("<freq>");
		for (int v = 0; v < columns.size(); v++) {
			Column column = columns.get(v);
			Map<String, Double> counts = counts(column, cases);
			xml.append("<tableReport><varDef seqNr=\"").append(attr(column.variable.getVarID())).append("\" varOper=\"").append(varOper)
					.append("\"/>");
			for (Category category : categories.get(v)) {
				nodeElmnt(xml, category, counts.get(category.value));
			}
			xml.append("</tableReport>");
		}
		xml.append("</freq>");
	}

	// ---------------------------------------------------------------- descriptive statistics

	/**
	 * The statistics of one variable, with the intervals of its frequency polygon.
	 */
	String descriptive(Variable variable, boolean intervals) {
		Column column = new Column(variable);
		List<Integer> cases = new ArrayList<Integer>();
		for (int i = 0; i < weights.length; i++) {
			if (column.number(i) != null) {
				cases.add(i);
			}
		}
		Stats stats = new Stats(column, cases);
		StringBuilder xml = start();
		xml.append("<descriptives>");
		xml.append("<varDef seqNr=\"").append(attr(column.variable.getVarID())).append("\" name=\"").append(attr(column.variable.getName()))
				.append("\" label=\"").append(attr(label(column.variable))).append("\" varOper=\"descr\"/>");
		stats.sumStat(xml);
		if (intervals && stats.n > 0) {
			int bins = (int) Math.ceil(Math.log(cases.size()) / Math.log(2) + 1);
			double width = stats.max > stats.min ? (stats.max - stats.min) / bins : 1;
			double[] wn = new double[bins];
			for (int i : cases) {
				int bin = (int) Math.floor((column.number(i) - stats.min) / width);
				wn[Math.min(Math.max(bin, 0), bins - 1)] += weights[i];
			}
			for (int b = 0; b < bins; b++) {
				double low = stats.min + b * width;
				xml.append("<interval low=\"").append(num(low)).append("\" high=\"").append(num(low + width)).append("\" wn=\"").append(num(wn[b]))
						.append("\" density=\"").append(num(wn[b] / (stats.n * width))).append("\"/>");
			}
		}
		xml.append("</descriptives>");
		return end(xml);
	}

	/**
	 * The statistics of a measure for each category of one break variable, and in total (over the
	 * categories that are not missing).
	 */
	String breakdown(Variable measure, Variable breakVariable) {
		Column msr = new Column(measure);
		Column brk = new Column(breakVariable);
		List<Integer> cases = new ArrayList<Integer>();
		for (int i = 0; i < weights.length; i++) {
			if (msr.number(i) != null && !brk.isEmpty(i)) {
				cases.add(i);
			}
		}
		List<Category> categories = categories(brk, cases);
		StringBuilder xml = start();
		xml.append("<breakdown nGroups=\"").append(categories.size()).append("\"><tableReport>");
		xml.append("<varDef seqNr=\"").append(attr(msr.variable.getVarID())).append("\" name=\"").append(attr(msr.variable.getName()))
				.append("\" label=\"").append(attr(label(msr.variable))).append("\" varOper=\"descr\"/>");
		varDef(xml, brk, "break", categories);
		List<Integer> valid = new ArrayList<Integer>();
		for (Category category : categories) {
			List<Integer> group = new ArrayList<Integer>();
			for (int i : cases) {
				if (category.value.equals(code(brk, i))) {
					group.add(i);
				}
			}
			if (!category.missing) {
				valid.addAll(group);
			}
			Stats stats = new Stats(msr, group);
			xml.append("<nodeElmnt value=\"").append(attr(category.value)).append("\" wObs=\"").append(num(stats.n)).append("\"");
			if (category.missing) {
				xml.append(" missing=\"Y\"");
			}
			xml.append(">");
			stats.sumStat(xml);
			xml.append("</nodeElmnt>");
		}
		xml.append("<sumElmnt>");
		new Stats(msr, valid).sumStat(xml);
		xml.append("</sumElmnt></tableReport></breakdown>");
		return end(xml);
	}

	/**
	 * The statistics of a measure (the first variable) for every combination of categories of the
	 * break variables (the others), with the marginals of the break variables.
	 */
	String xbreak(List vars) {
		Column msr = new Column((Variable) vars.get(0));
		List<Column> breaks = columns(vars.subList(1, vars.size()));
		List<Integer> cases = new ArrayList<Integer>();
		for (int i = 0; i < weights.length; i++) {
			if (msr.number(i) == null) {
				continue;
			}
			boolean ok = true;
			for (Column column : breaks) {
				ok &= !column.isEmpty(i);
			}
			if (ok) {
				cases.add(i);
			}
		}
		List<List<Category>> categories = new ArrayList<List<Category>>();
		for (Column column : breaks) {
			categories.add(categories(column, cases));
		}
		Map<String, List<Integer>> groups = new LinkedHashMap<String, List<Integer>>();
		for (int i : cases) {
			String key = key(breaks, i);
			List<Integer> group = groups.get(key);
			if (group == null) {
				group = new ArrayList<Integer>();
				groups.put(key, group);
			}
			group.add(i);
		}
		StringBuilder xml = start();
		xml.append("<descBreak><tableReport>");
		xml.append("<varDef seqNr=\"").append(attr(msr.variable.getVarID())).append("\" name=\"").append(attr(msr.variable.getName()))
				.append("\" label=\"").append(attr(label(msr.variable))).append("\" varOper=\"descr\"/>");
		for (int v = 0; v < breaks.size(); v++) {
			varDef(xml, breaks.get(v), "break", categories.get(v));
		}
		xml.append("<tableRoot nDims=\"").append(breaks.size()).append("\">");
		statNodes(xml, msr, categories, 0, "", groups);
		xml.append("</tableRoot></tableReport>");
		marginals(xml, breaks, categories, cases, "break");
		xml.append("</descBreak>");
		return end(xml);
	}

	private void statNodes(StringBuilder xml, Column msr, List<List<Category>> categories, int level, String prefix, Map<String, List<Integer>> groups) {
		for (Category category : categories.get(level)) {
			String key = prefix + category.value + "\u00a4";
			xml.append("<nodeElmnt value=\"").append(attr(category.value)).append("\">");
			if (level == categories.size() - 1) {
				List<Integer> group = groups.get(key);
				new Stats(msr, group == null ? new ArrayList<Integer>() : group).sumStat(xml);
			} else {
				statNodes(xml, msr, categories, level + 1, key, groups);
			}
			xml.append("</nodeElmnt>");
		}
	}

	/**
	 * Weighted statistics of a measure over some cases (frequency weights).
	 */
	private class Stats {

		double n;

		double sum;

		double sumOfSquares;

		double min = Double.NaN;

		double max = Double.NaN;

		double mean = Double.NaN;

		double stdDev = Double.NaN;

		final List<double[]> sorted = new ArrayList<double[]>();

		Stats(Column column, List<Integer> cases) {
			for (int i : cases) {
				double x = column.number(i);
				double w = weights[i];
				n += w;
				sum += w * x;
				sumOfSquares += w * x * x;
				min = Double.isNaN(min) ? x : Math.min(min, x);
				max = Double.isNaN(max) ? x : Math.max(max, x);
				sorted.add(new double[] { x, w });
			}
			Collections.sort(sorted, new Comparator<double[]>() {
				public int compare(double[] a, double[] b) {
					return Double.compare(a[0], b[0]);
				}
			});
			if (n > 0) {
				mean = sum / n;
			}
			if (n > 1) {
				stdDev = Math.sqrt(Math.max(0, (sumOfSquares - sum * sum / n) / (n - 1)));
			}
		}

		/**
		 * The p quantile: the first value where the cumulated weight passes p of the total; where it
		 * reaches it exactly, the mean of that value and the next.
		 */
		double quantile(double p) {
			double target = p * n;
			double cumulated = 0;
			for (int k = 0; k < sorted.size(); k++) {
				cumulated += sorted.get(k)[1];
				if (Math.abs(cumulated - target) < 1e-9 && k + 1 < sorted.size()) {
					return (sorted.get(k)[0] + sorted.get(k + 1)[0]) / 2;
				}
				if (cumulated > target) {
					return sorted.get(k)[0];
				}
			}
			return max;
		}

		void sumStat(StringBuilder xml) {
			xml.append("<sumStat mean=\"").append(num(mean)).append("\" wn=\"").append(num(n)).append("\" min=\"").append(num(min))
					.append("\" max=\"").append(num(max)).append("\" sum=\"").append(num(sum)).append("\" sumOfSquares=\"").append(num(sumOfSquares))
					.append("\"");
			if (n > 1) {
				xml.append(" stdDev=\"").append(num(stdDev)).append("\"");
				TDistribution t = new TDistribution(n - 1);
				double se = stdDev / Math.sqrt(n);
				double t95 = t.inverseCumulativeProbability(0.975) * se;
				double t99 = t.inverseCumulativeProbability(0.995) * se;
				xml.append(" conf95Min=\"").append(num(mean - t95)).append("\" conf95Max=\"").append(num(mean + t95)).append("\" conf99Min=\"")
						.append(num(mean - t99)).append("\" conf99Max=\"").append(num(mean + t99)).append("\"");
			}
			if (n > 0) {
				double q1 = quantile(0.25);
				double q3 = quantile(0.75);
				double low = q1 - 1.5 * (q3 - q1);
				double high = q3 + 1.5 * (q3 - q1);
				double whiskerLow = q1;
				double whiskerHigh = q3;
				for (double[] xw : sorted) {
					if (xw[0] >= low) {
						whiskerLow = Math.min(whiskerLow, xw[0]);
					}
					if (xw[0] <= high) {
						whiskerHigh = Math.max(whiskerHigh, xw[0]);
					}
				}
				xml.append(" whiskerLow=\"").append(num(whiskerLow)).append("\" pct25=\"").append(num(q1)).append("\" pct50=\"")
						.append(num(quantile(0.5))).append("\" pct75=\"").append(num(q3)).append("\" whiskerHigh=\"").append(num(whiskerHigh))
						.append("\"");
			}
			xml.append("/>");
		}
	}

	// ---------------------------------------------------------------- data lists, regression, correlation

	/**
	 * The distinct value combinations of the cases valid on all variables, each with its number of
	 * cases (mode "unique"); for two variables with their correlation and regression line.
	 */
	String datalist(List vars) {
		List<Column> columns = columns(vars);
		List<Integer> cases = casesWithNumbers(columns);
		Map<String, double[]> points = new LinkedHashMap<String, double[]>();
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (int i : cases) {
			double[] values = new double[columns.size()];
			StringBuilder key = new StringBuilder();
			for (int v = 0; v < columns.size(); v++) {
				values[v] = columns.get(v).number(i);
				key.append(num(values[v])).append(';');
			}
			points.put(key.toString(), values);
			Integer count = counts.get(key.toString());
			counts.put(key.toString(), count == null ? 1 : count + 1);
		}
		StringBuilder xml = start();
		xml.append("<dataList>");
		for (Column column : columns) {
			xml.append("<varDef name=\"").append(attr(column.variable.getName())).append("\" label=\"").append(attr(label(column.variable)))
					.append("\"/>");
		}
		if (columns.size() == 2) {
			double[] one = new double[cases.size()];
			double[] x = new double[cases.size()];
			double[] y = new double[cases.size()];
			for (int k = 0; k < cases.size(); k++) {
				one[k] = 1;
				x[k] = columns.get(0).number(cases.get(k));
				y[k] = columns.get(1).number(cases.get(k));
			}
			double r = pearson(x, y, one);
			// the regression of the first (the dependent) on the second, as the line
			// second = intercept + slope * first that RegressionChart draws
			double slope = sd(y, one) / (r * sd(x, one));
			double intercept = mean(y, one) - slope * mean(x, one);
			xml.append("<pairedData xMin=\"").append(num(min(x))).append("\" yMin=\"").append(num(min(y))).append("\" xMax=\"").append(num(max(x)))
					.append("\" yMax=\"").append(num(max(y))).append("\" corr=\"").append(num(r)).append("\" intercept=\"").append(num(intercept))
					.append("\" slope=\"").append(num(slope)).append("\" tCorr=\"").append(num(r * Math.sqrt((cases.size() - 2) / (1 - r * r))))
					.append("\">");
			for (Map.Entry<String, double[]> point : points.entrySet()) {
				xml.append("<XY x=\"").append(num(point.getValue()[0])).append("\" y=\"").append(num(point.getValue()[1])).append("\" wgt=\"")
						.append(counts.get(point.getKey())).append("\"/>");
			}
			xml.append("</pairedData>");
		} else {
			xml.append("<multipleDataValues>");
			for (Map.Entry<String, double[]> point : points.entrySet()) {
				xml.append("<rec values=\"");
				for (int v = 0; v < columns.size(); v++) {
					xml.append(v > 0 ? ";" : "").append(num(point.getValue()[v]));
				}
				xml.append("\" wgt=\"").append(counts.get(point.getKey())).append("\"/>");
			}
			xml.append("</multipleDataValues>");
		}
		xml.append("</dataList>");
		return end(xml);
	}

	/**
	 * Weighted least squares of the dependent on all predictors at once, over the cases valid on all
	 * of them.
	 */
	String regression(Variable dependent, List predictors) {
		List<Variable> all = new ArrayList<Variable>();
		all.add(dependent);
		for (Object o : predictors) {
			all.add((Variable) o);
		}
		List<Column> columns = columns(all);
		List<Integer> cases = casesWithNumbers(columns);
		int p = predictors.size();
		int m = cases.size();
		double[] w = new double[m];
		double[] y = new double[m];
		double[][] x = new double[p][m];
		double n = 0;
		for (int k = 0; k < m; k++) {
			int i = cases.get(k);
			w[k] = weights[i];
			n += w[k];
			y[k] = columns.get(0).number(i);
			for (int j = 0; j < p; j++) {
				x[j][k] = columns.get(j + 1).number(i);
			}
		}
		double dfResidual = n - p - 1;
		if (dfResidual <= 0) {
			throw new IllegalArgumentException("too few cases for a regression with " + p + " predictors: " + num(n));
		}
		// normal equations with the intercept in column 0
		double[][] xtwx = new double[p + 1][p + 1];
		double[] xtwy = new double[p + 1];
		for (int k = 0; k < m; k++) {
			double[] row = new double[p + 1];
			row[0] = 1;
			for (int j = 0; j < p; j++) {
				row[j + 1] = x[j][k];
			}
			for (int a = 0; a <= p; a++) {
				xtwy[a] += w[k] * row[a] * y[k];
				for (int b = 0; b <= p; b++) {
					xtwx[a][b] += w[k] * row[a] * row[b];
				}
			}
		}
		LUDecomposition lu = new LUDecomposition(new Array2DRowRealMatrix(xtwx));
		if (!lu.getSolver().isNonSingular()) {
			throw new IllegalArgumentException("the predictors are collinear");
		}
		RealMatrix inverse = lu.getSolver().getInverse();
		double[] b = inverse.operate(xtwy);
		double meanY = mean(y, w);
		double ssTotal = 0;
		double ssResidual = 0;
		for (int k = 0; k < m; k++) {
			double fitted = b[0];
			for (int j = 0; j < p; j++) {
				fitted += b[j + 1] * x[j][k];
			}
			ssResidual += w[k] * (y[k] - fitted) * (y[k] - fitted);
			ssTotal += w[k] * (y[k] - meanY) * (y[k] - meanY);
		}
		double rSquared = 1 - ssResidual / ssTotal;
		double mse = ssResidual / dfResidual;
		double f = ((ssTotal - ssResidual) / p) / mse;
		TDistribution t = new TDistribution(dfResidual);
		// tolerance: 1 / the diagonal of the inverse of the predictors' correlation matrix
		double[] tolerance = new double[p];
		if (p == 1) {
			tolerance[0] = 1;
		} else {
			double[][] r = new double[p][p];
			for (int a = 0; a < p; a++) {
				for (int c = 0; c < p; c++) {
					r[a][c] = a == c ? 1 : pearson(x[a], x[c], w);
				}
			}
			RealMatrix rInverse = new LUDecomposition(new Array2DRowRealMatrix(r)).getSolver().getInverse();
			for (int a = 0; a < p; a++) {
				tolerance[a] = 1 / rInverse.getEntry(a, a);
			}
		}
		StringBuilder xml = start();
		xml.append("<multReg missDeletion=\"listwise\" method=\"enter\" predsInModel=\"").append(p).append("\">");
		xml.append("<regSolution predsIncluded=\"").append(p).append("\" validN=\"").append(num(n)).append("\" multR=\"")
				.append(num(Math.sqrt(Math.max(0, rSquared)))).append("\" multRSquared=\"").append(num(rSquared)).append("\" adjRSquared=\"")
				.append(num(1 - (1 - rSquared) * (n - 1) / dfResidual)).append("\" fValue=\"").append(num(f)).append("\" fSign=\"")
				.append(num(1 - new FDistribution(p, dfResidual).cumulativeProbability(f))).append("\">");
		VariableImpl dep = columns.get(0).variable;
		xml.append("<dependent seqNr=\"").append(attr(dep.getVarID())).append("\" name=\"").append(attr(dep.getName())).append("\" label=\"")
				.append(attr(label(dep))).append("\" intercept=\"").append(num(b[0])).append("\"/>");
		double sdY = sd(y, w);
		for (int j = 0; j < p; j++) {
			VariableImpl pred = columns.get(j + 1).variable;
			double se = Math.sqrt(mse * inverse.getEntry(j + 1, j + 1));
			double tValue = b[j + 1] / se;
			xml.append("<predictor seqNr=\"").append(attr(pred.getVarID())).append("\" name=\"").append(attr(pred.getName())).append("\" label=\"")
					.append(attr(label(pred))).append("\" file=\"").append(attr(pred.getDatafile() == null ? "" : pred.getDatafile().getDdiDatafileID()))
					.append("\" B=\"").append(num(b[j + 1])).append("\" beta=\"").append(num(b[j + 1] * sd(x[j], w) / sdY)).append("\" SE_B=\"")
					.append(num(se)).append("\" T_B=\"").append(num(tValue)).append("\" signB=\"")
					.append(num(2 * (1 - t.cumulativeProbability(Math.abs(tValue))))).append("\" tolerance=\"").append(num(tolerance[j]))
					.append("\"/>");
		}
		xml.append("</regSolution></multReg>");
		return end(xml);
	}

	/**
	 * Pearson correlations of every pair with their two-sided significance, over the cases valid on
	 * all variables ("listwise") or on the pair ("pairwise").
	 */
	String correlation(List vars, String missing) {
		List<Column> columns = columns(vars);
		boolean pairwise = "pairwise".equals(missing);
		List<Integer> listwise = casesWithNumbers(columns);
		StringBuilder xml = start();
		xml.append("<corr nVars=\"").append(columns.size()).append("\" missDeletion=\"").append(pairwise ? "pairwise" : "listwise").append("\">");
		for (Column column : columns) {
			xml.append("<varDef name=\"").append(attr(column.variable.getName())).append("\" label=\"").append(attr(label(column.variable)))
					.append("\"/>");
		}
		for (int a = 0; a < columns.size(); a++) {
			for (int c = a + 1; c < columns.size(); c++) {
				List<Integer> cases = pairwise ? casesWithNumbers(Arrays.asList(columns.get(a), columns.get(c))) : listwise;
				double[] x = new double[cases.size()];
				double[] y = new double[cases.size()];
				double[] w = new double[cases.size()];
				double n = 0;
				for (int k = 0; k < cases.size(); k++) {
					x[k] = columns.get(a).number(cases.get(k));
					y[k] = columns.get(c).number(cases.get(k));
					w[k] = weights[cases.get(k)];
					n += w[k];
				}
				double r = pearson(x, y, w);
				String sign = "NA";
				if (!Double.isNaN(r) && n > 2) {
					double tValue = r * Math.sqrt((n - 2) / (1 - r * r));
					sign = Math.abs(r) >= 1 ? "0" : num(2 * (1 - new TDistribution(n - 2).cumulativeProbability(Math.abs(tValue))));
				}
				xml.append("<corrValue tblOrderX=\"").append(a + 1).append("\" tblOrderY=\"").append(c + 1).append("\" value=\"").append(num(r))
						.append("\" wn=\"").append(num(n)).append("\" sign=\"").append(sign).append("\"/>");
			}
		}
		xml.append("</corr>");
		return end(xml);
	}

	private static double mean(double[] x, double[] w) {
		double sw = 0;
		double swx = 0;
		for (int k = 0; k < x.length; k++) {
			sw += w[k];
			swx += w[k] * x[k];
		}
		return swx / sw;
	}

	private static double sd(double[] x, double[] w) {
		double m = mean(x, w);
		double sw = 0;
		double ss = 0;
		for (int k = 0; k < x.length; k++) {
			sw += w[k];
			ss += w[k] * (x[k] - m) * (x[k] - m);
		}
		return Math.sqrt(ss / (sw - 1));
	}

	private static double pearson(double[] x, double[] y, double[] w) {
		double mx = mean(x, w);
		double my = mean(y, w);
		double sxy = 0;
		double sxx = 0;
		double syy = 0;
		for (int k = 0; k < x.length; k++) {
			sxy += w[k] * (x[k] - mx) * (y[k] - my);
			sxx += w[k] * (x[k] - mx) * (x[k] - mx);
			syy += w[k] * (y[k] - my) * (y[k] - my);
		}
		return sxy / Math.sqrt(sxx * syy);
	}

	private static double min(double[] x) {
		double min = Double.NaN;
		for (double d : x) {
			min = Double.isNaN(min) ? d : Math.min(min, d);
		}
		return min;
	}

	private static double max(double[] x) {
		double max = Double.NaN;
		for (double d : x) {
			max = Double.isNaN(max) ? d : Math.max(max, d);
		}
		return max;
	}

	// ---------------------------------------------------------------- categories and cases

	private List<Column> columns(List vars) {
		List<Column> columns = new ArrayList<Column>();
		for (Object o : vars) {
			columns.add(new Column((Variable) o));
		}
		return columns;
	}

	/**
	 * The cases with a (possibly missing) value on every column.
	 */
	private List<Integer> casesWithValues(List<Column> columns) {
		List<Integer> cases = new ArrayList<Integer>();
		for (int i = 0; i < weights.length; i++) {
			boolean ok = true;
			for (Column column : columns) {
				ok &= !column.isEmpty(i);
			}
			if (ok) {
				cases.add(i);
			}
		}
		return cases;
	}

	/**
	 * The cases with a valid number on every column.
	 */
	private List<Integer> casesWithNumbers(List<Column> columns) {
		List<Integer> cases = new ArrayList<Integer>();
		for (int i = 0; i < weights.length; i++) {
			boolean ok = true;
			for (Column column : columns) {
				ok &= column.number(i) != null;
			}
			if (ok) {
				cases.add(i);
			}
		}
		return cases;
	}

	private String key(List<Column> columns, int i) {
		StringBuilder key = new StringBuilder();
		for (Column column : columns) {
			key.append(code(column, i)).append('\u00a4');
		}
		return key.toString();
	}

	/**
	 * The code of a case's value: the codebook's code when the value is one of its categories,
	 * otherwise the value itself (numbers without trailing zeros).
	 */
	private String code(Column column, int i) {
		String canonical = column.canonical(i);
		for (Object o : codebook(column.variable)) {
			CategoryStatistic category = (CategoryStatistic) o;
			if (column.variable.canonicalValue(category.getCatValue()).equals(canonical)) {
				return category.getCatValue();
			}
		}
		return canonical;
	}

	private final Map<VariableImpl, List> codebooks = new LinkedHashMap<VariableImpl, List>();

	private List codebook(VariableImpl variable) {
		List list = codebooks.get(variable);
		if (list == null) {
			try {
				list = variable.getStatistics();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			codebooks.put(variable, list);
		}
		return list;
	}

	/**
	 * The categories that occur among the cases: the codebook's in its order with its labels, then
	 * the other values in numeric (or text) order, labelled with the value.
	 */
	private List<Category> categories(Column column, List<Integer> cases) {
		List<String> present = new ArrayList<String>();
		for (int i : cases) {
			String code = code(column, i);
			if (!present.contains(code)) {
				present.add(code);
			}
		}
		List<Category> list = new ArrayList<Category>();
		for (Object o : codebook(column.variable)) {
			CategoryStatistic category = (CategoryStatistic) o;
			if (present.remove(category.getCatValue())) {
				String label = category.getLabel();
				list.add(new Category(category.getCatValue(), label == null ? category.getCatValue() : label, category.getIsMissing().booleanValue()));
			}
		}
		Collections.sort(present, new Comparator<String>() {
			public int compare(String a, String b) {
				try {
					return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
				} catch (NumberFormatException e) {
					return a.compareTo(b);
				}
			}
		});
		for (String code : present) {
			list.add(new Category(code, code, column.variable.isMissingValue(code)));
		}
		return list;
	}

	private Map<String, Double> counts(Column column, List<Integer> cases) {
		Map<String, Double> counts = new LinkedHashMap<String, Double>();
		for (int i : cases) {
			String code = code(column, i);
			Double sum = counts.get(code);
			counts.put(code, (sum == null ? 0 : sum) + weights[i]);
		}
		return counts;
	}

	// ---------------------------------------------------------------- XML

	private static StringBuilder start() {
		return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>");
	}

	private static String end(StringBuilder xml) {
		return xml.append("</result>").toString();
	}

	private void varDef(StringBuilder xml, Column column, String varOper, List<Category> categories) {
		VariableImpl v = column.variable;
		xml.append("<varDef seqNr=\"").append(attr(v.getVarID())).append("\" name=\"").append(attr(v.getName())).append("\" label=\"")
				.append(attr(label(v))).append("\" varOper=\"").append(varOper).append("\" type=\"")
				.append("numeric".equals(v.getFormat()) ? "num" : "char").append(v.isTemporal() ? "\" timeDmns=\"yes\">" : "\">");
		for (Category category : categories) {
			xml.append("<catgry value=\"").append(attr(category.value)).append("\" label=\"").append(attr(category.label)).append("\"");
			if (category.missing) {
				xml.append(" missing=\"Y\"");
			}
			xml.append("/>");
		}
		for (String[] map : v.getGeoMaps()) {
			xml.append("<geoMap mapId=\"").append(attr(map[0])).append("\" format=\"").append(attr(map[1])).append("\" levelNo=\"")
					.append(attr(map[2])).append("\"/>");
		}
		xml.append("</varDef>");
	}

	private static void nodeElmnt(StringBuilder xml, Category category, Double count) {
		xml.append("<nodeElmnt value=\"").append(attr(category.value)).append("\" wObs=\"").append(num(count == null ? 0 : count)).append("\"");
		if (category.missing) {
			xml.append(" missing=\"Y\"");
		}
		xml.append("/>");
	}

	private static String label(VariableImpl v) {
		return v.getLabel() == null ? v.getName() : v.getLabel();
	}

	/**
	 * A number as Double.parseDouble reads it, to 12 significant digits, without trailing zeros.
	 */
	static String num(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return "NaN";
		}
		return new BigDecimal(d).round(new MathContext(12)).stripTrailingZeros().toPlainString();
	}

	private static String attr(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c < 0x20 ? ' ' : c);
			}
		}
		return sb.toString();
	}
}
