// Part of the stand-in for the data server's client library: the answers of Cube.Query, computed from a cube's cells.
package telnebex.standin;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import telnebex.api.faster.CategoryStatistic;

/**
 * The cube of a cube*.xml: its dimensions (dim: a variable of the study, its levels and the parents
 * of the upper levels' codes), its measures (msr: a variable, decimals, additivity and the
 * statistics it offers, attribute stats, by default "sum", or "value" for a non-additive measure)
 * and its cells (the CSV file that the attribute cells names: a column for each dimension and each
 * measure, by variable name, and a row for each combination of the dimensions' lowest-level codes).
 * <p>
 * It answers the two requests of Cube.Query: the default view (the cube's description, a layout and,
 * when asked, its cells) and a cube request (the cells of the cross product of the requested codes).
 * A code stands for the cells below it: a lowest-level code for itself, a parent for its
 * descendants, ALL-LEVEL for all; a dimension that is not requested is summed over. Each cell holds
 * the statistics of each measure over those cells: sum, count (of the cells with a value), avg, min,
 * max, and value (the sum, or for a non-additive measure the value of a single cell). A stock
 * measure is not summed over more than one time period, a non-additive one over more than one cell.
 */
class CubeEngine {

	static final String ALL = "ALL-LEVEL";

	private static final String[] STATS = {"sum", "avg", "count", "min", "max", "value"};

	private final File cellFile;

	private final List<Dim> dims = new ArrayList<Dim>();

	private final List<Msr> measures = new ArrayList<Msr>();

	private List<double[]> values;

	private List<int[]> leaves;

	private long loaded;

	/** A dimension of the cube. */
	private static class Dim {
		String name;
		String label;
		boolean character;
		boolean geogr;
		boolean time;
		final List<String> levelNames = new ArrayList<String>();
		final List<List<String>> levelCodes = new ArrayList<List<String>>();
		final Map<String, List<String>> children = new HashMap<String, List<String>>();
		final Map<String, String> labels = new HashMap<String, String>();
		final Set<String> missing = new HashSet<String>();
		/** The maps of its levels: {map id, format, level number}. */
		List<String[]> geoMaps;
		/** The lowest-level codes, numbered in the order of the cube file. */
		final Map<String, Integer> leafIndex = new LinkedHashMap<String, Integer>();

		List<String> lowest() {
			return levelCodes.get(levelCodes.size() - 1);
		}

		/** The numbers of the lowest-level codes below a code (itself for a lowest-level code). */
		Set<Integer> leavesOf(String code) {
			Set<Integer> set = new HashSet<Integer>();
			if (ALL.equals(code)) {
				set.addAll(leafIndex.values());
			} else {
				collect(code, set);
			}
			return set;
		}

		private void collect(String code, Set<Integer> set) {
			Integer leaf = leafIndex.get(code);
			if (leaf != null) {
				set.add(leaf);
			}
			List<String> list = children.get(code);
			if (list != null) {
				for (String child : list) {
					collect(child, set);
				}
			}
		}

		/** Every code of every level, ALL-LEVEL first, then in code order (numeric unless char). */
		List<String> sortedCodes() {
			List<String> codes = new ArrayList<String>();
			for (List<String> level : levelCodes) {
				codes.addAll(level);
			}
			Collections.sort(codes, new Comparator<String>() {
				public int compare(String a, String b) {
					if (character) {
						return a.compareTo(b);
					}
					return Double.valueOf(a).compareTo(Double.valueOf(b));
				}
			});
			codes.add(0, ALL);
			return codes;
		}

		/** The codes of a subset attribute: a comma list of codes and lo-hi ranges. */
		List<String> subset(String subset) {
			List<String> codes = new ArrayList<String>();
			List<String> sorted = null;
			for (String token : subset.split(",")) {
				token = token.trim();
				if (token.length() == 0) {
					continue;
				}
				int dash = character ? -1 : token.indexOf('-');
				if (dash > 0 && !token.equals(ALL)) {
					if (sorted == null) {
						sorted = sortedCodes();
					}
					int lo = sorted.indexOf(token.substring(0, dash));
					int hi = sorted.indexOf(token.substring(dash + 1));
					if (lo < 0 || hi < 0) {
						throw new IllegalArgumentException("no range " + token + " in dimension " + name);
					}
					codes.addAll(sorted.subList(lo, hi + 1));
				} else {
					codes.add(token);
				}
			}
			return codes;
		}

		/** The codes of a level; level 0 is ALL-LEVEL. */
		List<String> level(int level) {
			if (level == 0) {
				return Collections.singletonList(ALL);
			}
			return levelCodes.get(level - 1);
		}
	}

	/** A measure of the cube. */
	private static class Msr {
		String name;
		String label;
		String decimals;
		String additivity;
		String[] stats;
	}

	CubeEngine(StudyImpl study, File file, Element cube) throws IOException {
		cellFile = new File(file.getParentFile(), Xml.attr(cube, "cells"));
		for (Element e : Xml.children(cube, "dim")) {
			VariableImpl variable = study.getVariable(Xml.attr(e, "var"));
			Dim dim = new Dim();
			dim.name = variable.getName();
			dim.label = variable.getLabel();
			dim.character = !"numeric".equals(variable.getFormat());
			dim.geogr = "yes".equals(Xml.attr(e, "geogr"));
			dim.time = "yes".equals(Xml.attr(e, "time"));
			dim.geoMaps = variable.getGeoMaps();
			for (Element level : Xml.children(e, "level")) {
				dim.levelNames.add(Xml.attr(level, "name"));
				dim.levelCodes.add(words(Xml.attr(level, "codes")));
			}
			if (dim.levelCodes.isEmpty()) {
				throw new IOException(file + ": dimension " + dim.name + " has no level");
			}
			for (Element parent : Xml.children(e, "parent")) {
				dim.children.put(Xml.attr(parent, "code"), words(Xml.attr(parent, "children")));
			}
			for (String code : dim.lowest()) {
				dim.leafIndex.put(code, dim.leafIndex.size());
			}
			for (Object o : variable.getStatistics()) {
				CategoryStatistic category = (CategoryStatistic) o;
				if (category.getLabel() != null) {
					dim.labels.put(category.getCatValue(), category.getLabel());
				}
				if (Boolean.TRUE.equals(category.getIsMissing())) {
					dim.missing.add(category.getCatValue());
				}
			}
			dims.add(dim);
		}
		for (Element e : Xml.children(cube, "msr")) {
			VariableImpl variable = study.getVariable(Xml.attr(e, "var"));
			Msr msr = new Msr();
			msr.name = variable.getName();
			msr.label = variable.getLabel();
			msr.decimals = Xml.attr(e, "decimals");
			msr.additivity = Xml.attr(e, "additivity") == null ? "flow" : Xml.attr(e, "additivity");
			String stats = Xml.attr(e, "stats");
			if (stats == null) {
				stats = "non-additive".equals(msr.additivity) ? "value" : "sum";
			}
			msr.stats = words(stats).toArray(new String[0]);
			measures.add(msr);
		}
	}

	private static List<String> words(String s) {
		List<String> list = new ArrayList<String>();
		if (s != null) {
			for (String word : s.trim().split("\\s+")) {
				if (word.length() > 0) {
					list.add(word);
				}
			}
		}
		return list;
	}

	/**
	 * The answer to Cube.Query: the default view for isDefault (with its cells when getData holds),
	 * otherwise the cells of the cube request.
	 */
	String query(String request, boolean getData, boolean isDefault) throws Exception {
		if (isDefault) {
			return defaultView(getData);
		}
		return cells(request);
	}

	/**
	 * The description and the default layout: the first dimension that is not a time dimension in
	 * the rows, the time dimension (or else the next one) in the columns, the others in the pages,
	 * each at its lowest level; every measure with its statistics in the slicer.
	 */
	private String defaultView(boolean getData) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cube>\n");
		for (Dim dim : dims) {
			xml.append("<dim name=\"").append(esc(dim.name)).append("\" label=\"").append(esc(dim.label))
					.append("\" type=\"").append(dim.character ? "char" : "num").append('"');
			if (dim.geogr) {
				xml.append(" geogr=\"yes\"");
			}
			if (dim.time) {
				xml.append(" timeDmns=\"yes\"");
			}
			xml.append('>');
			for (int i = 0; i < dim.levelNames.size(); i++) {
				xml.append("<levelDescr levelNo=\"").append(i + 1).append("\" levelName=\"").append(esc(dim.levelNames.get(i)))
						.append("\"/>");
			}
			for (String code : dim.levelCodes.get(0)) {
				category(xml, dim, code);
			}
			for (String[] map : dim.geoMaps) {
				xml.append("<geoMap mapId=\"").append(esc(map[0])).append("\" format=\"").append(esc(map[1])).append("\" levelNo=\"")
						.append(esc(map[2])).append("\"/>");
			}
			xml.append("</dim>\n");
		}
		for (Msr msr : measures) {
			xml.append("<msr name=\"").append(esc(msr.name)).append("\" label=\"").append(esc(msr.label)).append('"');
			if (msr.decimals != null) {
				xml.append(" decimals=\"").append(esc(msr.decimals)).append('"');
			}
			xml.append(" additivity=\"").append(esc(msr.additivity)).append('"');
			for (String stat : msr.stats) {
				xml.append(" has").append(Character.toUpperCase(stat.charAt(0))).append(stat.substring(1)).append("=\"yes\"");
			}
			String first = msr.stats[0];
			xml.append(" defDisplayStat=\"").append("value".equals(first) ? first : Character.toUpperCase(first.charAt(0)) + first.substring(1))
					.append("\"/>\n");
		}

		List<Dim> rows = new ArrayList<Dim>();
		List<Dim> columns = new ArrayList<Dim>();
		List<Dim> pages = new ArrayList<Dim>();
		for (Dim dim : dims) {
			if (rows.isEmpty() && !dim.time) {
				rows.add(dim);
			}
		}
		for (Dim dim : dims) {
			if (columns.isEmpty() && dim.time && !rows.contains(dim)) {
				columns.add(dim);
			}
		}
		for (Dim dim : dims) {
			if (columns.isEmpty() && !rows.contains(dim)) {
				columns.add(dim);
			} else if (!rows.contains(dim) && !columns.contains(dim)) {
				pages.add(dim);
			}
		}
		axis(xml, "rows", rows);
		axis(xml, "columns", columns);
		axis(xml, "pages", pages);
		xml.append("<slicer>");
		for (Msr msr : measures) {
			xml.append("<measure name=\"").append(esc(msr.name)).append("\" aggrMeth=\"");
			for (int i = 0; i < msr.stats.length; i++) {
				xml.append(i > 0 ? " " : "").append(msr.stats[i]);
			}
			xml.append("\"/>");
		}
		xml.append("</slicer>\n");

		if (getData) {
			List<Dim> axes = new ArrayList<Dim>(rows);
			axes.addAll(columns);
			axes.addAll(pages);
			List<List<String>> codes = new ArrayList<List<String>>();
			for (Dim dim : axes) {
				codes.add(dim.lowest());
			}
			root(xml, axes, codes, measures);
		}
		xml.append("</cube>\n");
		return xml.toString();
	}

	private void category(StringBuilder xml, Dim dim, String code) {
		String label = dim.labels.get(code);
		xml.append("<catgry value=\"").append(esc(code)).append("\" label=\"").append(esc(label == null ? code : label)).append('"');
		if (dim.missing.contains(code)) {
			xml.append(" missing=\"yes\"");
		}
		List<String> children = dim.children.get(code);
		if (children == null || children.isEmpty()) {
			xml.append("/>");
			return;
		}
		xml.append('>');
		for (String child : children) {
			category(xml, dim, child);
		}
		xml.append("</catgry>");
	}

	private static void axis(StringBuilder xml, String name, List<Dim> dims) {
		if (dims.isEmpty()) {
			return;
		}
		xml.append('<').append(name).append('>');
		for (Dim dim : dims) {
			xml.append("<dimension name=\"").append(esc(dim.name)).append("\"/>");
		}
		xml.append("</").append(name).append(">\n");
	}

	/**
	 * The answer to a cubeRequest: the cells of the cross product of the rows, columns and pages
	 * codes (nested in that order) for the slicer's measures (all measures without a slicer).
	 */
	private String cells(String request) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Element cubeRequest = factory.newDocumentBuilder().parse(new InputSource(new StringReader(request))).getDocumentElement();
		List<Dim> axes = new ArrayList<Dim>();
		List<List<String>> codes = new ArrayList<List<String>>();
		for (String axis : new String[] {"rows", "columns", "pages"}) {
			for (Element dimension : Xml.all(cubeRequest, axis + "/dimension")) {
				Dim dim = dim(Xml.attr(dimension, "name"));
				List<String> list = new ArrayList<String>();
				String level = Xml.attr(dimension, "selectByLevel");
				if (level != null) {
					list.addAll(dim.level(Integer.parseInt(level.trim())));
				}
				String subset = Xml.attr(dimension, "subset");
				if (subset != null) {
					list.addAll(dim.subset(subset));
				}
				if (level == null && subset == null) {
					list.addAll(dim.lowest());
				}
				axes.add(dim);
				codes.add(new ArrayList<String>(new LinkedHashSet<String>(list)));
			}
		}
		List<Msr> asked = new ArrayList<Msr>();
		List<Element> slicer = Xml.all(cubeRequest, "slicer/measure");
		for (Element measure : slicer) {
			asked.add(msr(Xml.attr(measure, "name")));
		}
		if (slicer.isEmpty()) {
			asked.addAll(measures);
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cube>\n");
		root(xml, axes, codes, asked);
		xml.append("</cube>\n");
		return xml.toString();
	}

	private Dim dim(String name) {
		for (Dim dim : dims) {
			if (dim.name.equals(name)) {
				return dim;
			}
		}
		throw new IllegalArgumentException("the cube has no dimension " + name);
	}

	private Msr msr(String name) {
		for (Msr msr : measures) {
			if (msr.name.equals(name)) {
				return msr;
			}
		}
		throw new IllegalArgumentException("the cube has no measure " + name);
	}

	/** The statistics of one measure over the cells of one combination of codes. */
	private static class Acc {
		double sum;
		int count;
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		final Set<Integer> periods = new HashSet<Integer>();

		void add(double x, int period) {
			sum += x;
			count++;
			min = Math.min(min, x);
			max = Math.max(max, x);
			periods.add(period);
		}
	}

	/**
	 * Writes the root: for each combination of the axes' codes (the first axis outermost) a nested
	 * node, and in the innermost one an msrStat for each measure.
	 */
	private void root(StringBuilder xml, List<Dim> axes, List<List<String>> codes, List<Msr> asked) throws IOException {
		loadCells();
		int n = axes.size();
		int time = -1;
		for (int d = 0; d < dims.size(); d++) {
			if (dims.get(d).time) {
				time = d;
			}
		}
		// for each axis, the positions of its requested codes that each lowest-level code falls under
		List<Map<Integer, List<Integer>>> under = new ArrayList<Map<Integer, List<Integer>>>();
		int[] dimOfAxis = new int[n];
		for (int a = 0; a < n; a++) {
			dimOfAxis[a] = dims.indexOf(axes.get(a));
			Map<Integer, List<Integer>> map = new HashMap<Integer, List<Integer>>();
			List<String> list = codes.get(a);
			for (int i = 0; i < list.size(); i++) {
				for (Integer leaf : axes.get(a).leavesOf(list.get(i))) {
					List<Integer> positions = map.get(leaf);
					if (positions == null) {
						positions = new ArrayList<Integer>();
						map.put(leaf, positions);
					}
					positions.add(i);
				}
			}
			under.add(map);
		}
		Map<String, Acc[]> accs = new HashMap<String, Acc[]>();
		for (int row = 0; row < leaves.size(); row++) {
			int[] cell = leaves.get(row);
			List<List<Integer>> matches = new ArrayList<List<Integer>>();
			boolean none = false;
			for (int a = 0; a < n && !none; a++) {
				List<Integer> positions = under.get(a).get(cell[dimOfAxis[a]]);
				none = positions == null;
				matches.add(positions);
			}
			if (!none) {
				accumulate(accs, matches, new int[n], 0, values.get(row), asked, time < 0 ? 0 : cell[time]);
			}
		}
		xml.append("<root>");
		nodes(xml, axes, codes, new int[n], 0, accs, asked);
		xml.append("</root>\n");
	}

	private void accumulate(Map<String, Acc[]> accs, List<List<Integer>> matches, int[] at, int a, double[] row, List<Msr> asked,
			int period) {
		if (a == at.length) {
			String key = key(at);
			Acc[] acc = accs.get(key);
			if (acc == null) {
				acc = new Acc[asked.size()];
				for (int m = 0; m < acc.length; m++) {
					acc[m] = new Acc();
				}
				accs.put(key, acc);
			}
			for (int m = 0; m < asked.size(); m++) {
				double x = row[measures.indexOf(asked.get(m))];
				if (!Double.isNaN(x)) {
					acc[m].add(x, period);
				}
			}
			return;
		}
		for (Integer position : matches.get(a)) {
			at[a] = position;
			accumulate(accs, matches, at, a + 1, row, asked, period);
		}
	}

	private static String key(int[] at) {
		StringBuilder key = new StringBuilder();
		for (int i : at) {
			key.append(i).append(',');
		}
		return key.toString();
	}

	private void nodes(StringBuilder xml, List<Dim> axes, List<List<String>> codes, int[] at, int a, Map<String, Acc[]> accs,
			List<Msr> asked) {
		if (a == at.length) {
			Acc[] acc = accs.get(key(at));
			if (acc != null) {
				for (int m = 0; m < asked.size(); m++) {
					msrStat(xml, asked.get(m), acc[m]);
				}
			}
			return;
		}
		List<String> list = codes.get(a);
		for (int i = 0; i < list.size(); i++) {
			at[a] = i;
			xml.append("<node value=\"").append(esc(list.get(i))).append("\">");
			nodes(xml, axes, codes, at, a + 1, accs, asked);
			xml.append("</node>");
		}
	}

	private static void msrStat(StringBuilder xml, Msr msr, Acc acc) {
		if (acc.count == 0) {
			return;
		}
		boolean summable = "stock".equals(msr.additivity) ? acc.periods.size() <= 1
				: "non-additive".equals(msr.additivity) ? acc.count == 1 : true;
		xml.append("<msrStat name=\"").append(esc(msr.name)).append('"');
		for (String stat : STATS) {
			if (!contains(msr.stats, stat)) {
				continue;
			}
			Double value = null;
			if ("sum".equals(stat) || "value".equals(stat)) {
				value = summable ? acc.sum : null;
			} else if ("avg".equals(stat)) {
				value = acc.sum / acc.count;
			} else if ("count".equals(stat)) {
				value = (double) acc.count;
			} else if ("min".equals(stat)) {
				value = acc.min;
			} else if ("max".equals(stat)) {
				value = acc.max;
			}
			if (value != null) {
				xml.append(' ').append(stat).append("=\"").append(number(value)).append('"');
			}
		}
		xml.append("/>");
	}

	private static boolean contains(String[] list, String s) {
		for (String t : list) {
			if (t.equals(s)) {
				return true;
			}
		}
		return false;
	}

	private static String number(double d) {
		return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}

	/**
	 * Reads the cells (again when the file has changed): for each row the numbers of its
	 * lowest-level codes (by dimension) and its measure values (NaN for an empty field).
	 */
	private synchronized void loadCells() throws IOException {
		if (values != null && loaded == cellFile.lastModified()) {
			return;
		}
		Microdata csv = new Microdata(cellFile);
		int[] dimColumns = new int[dims.size()];
		for (int d = 0; d < dims.size(); d++) {
			dimColumns[d] = column(csv, dims.get(d).name);
		}
		int[] msrColumns = new int[measures.size()];
		for (int m = 0; m < measures.size(); m++) {
			msrColumns[m] = column(csv, measures.get(m).name);
		}
		List<int[]> newLeaves = new ArrayList<int[]>();
		List<double[]> newValues = new ArrayList<double[]>();
		for (String[] row : csv.rows()) {
			int[] cell = new int[dims.size()];
			for (int d = 0; d < dims.size(); d++) {
				Integer leaf = dims.get(d).leafIndex.get(row[dimColumns[d]]);
				if (leaf == null) {
					throw new IOException(cellFile + ": " + row[dimColumns[d]] + " is no lowest-level code of " + dims.get(d).name);
				}
				cell[d] = leaf;
			}
			double[] x = new double[measures.size()];
			for (int m = 0; m < measures.size(); m++) {
				String field = row[msrColumns[m]];
				x[m] = field.length() == 0 ? Double.NaN : Double.parseDouble(field);
			}
			newLeaves.add(cell);
			newValues.add(x);
		}
		leaves = newLeaves;
		values = newValues;
		loaded = cellFile.lastModified();
	}

	private int column(Microdata csv, String name) throws IOException {
		int column = csv.column(name);
		if (column < 0) {
			throw new IOException(cellFile + ": no column " + name);
		}
		return column;
	}

	/** A value for an attribute between double quotes. */
	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
