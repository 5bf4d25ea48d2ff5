// Part of the stand-in for the data server's client library: a variable (telnebex.api.faster.Variable to Variable3).
package telnebex.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import telnebex.api.BasicExecutorLog;
import telnebex.api.faster.Datafile;
import telnebex.api.faster.Section;
import telnebex.api.faster.SimpleVariable;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable3;

/**
 * A var of the codebook; its key is &lt;study key&gt;_&lt;var ID&gt;. Frequencies and summaries are
 * computed from the study's microdata (the column named like the variable), weighted by the
 * variable its wgt-var names. Missing values are the categories marked missing="Y", the values
 * of invalrng and empty fields.
 */
public class VariableImpl extends BaseObject implements Variable3, SimpleVariable {

	/**
	 * A category of the variable; also a category of a variable in an analysis answer.
	 */
	static class Category {

		final String value;

		final String label;

		final boolean missing;

		Category(String value, String label, boolean missing) {
			this.value = value;
			this.label = label;
			this.missing = missing;
		}
	}

	/**
	 * Counts over the microdata.
	 */
	private static class Summary {

		final Map<String, Integer> counts = new HashMap<String, Integer>();

		final Map<String, Double> weightedCounts = new HashMap<String, Double>();

		final Map<String, String> rawValues = new HashMap<String, String>();

		final boolean weighted;

		int valid;

		double validWeight;

		double invalidWeight;

		int numeric;

		double sumWX;

		double sumWXX;

		Double min;

		Double max;

		Summary(boolean weighted) {
			this.weighted = weighted;
		}
	}

	private final StudyImpl study;

	private final String varID;

	private final String name;

	private final String format;

	private final String intervl;

	private final String notes;

	private final String[] concepts;

	private final Double valRangeMin;

	private final Double valRangeMax;

	private final List<Category> categories = new ArrayList<Category>();

	private final Set<String> invalidValues = new HashSet<String>();

	private final String weightVarId;

	private final boolean temporal;

	private final boolean weight;

	private final Datafile datafile;

	private final String[] extNotesURI;

	private final String[] extNotesTitle;

	private final String extNotesRole;

	private final List<Section> sections = new ArrayList<Section>();

	/** The codebook's geoMap elements: map id (resolved against the server's URL), format, level. */
	private final List<String[]> geoMaps = new ArrayList<String[]>();

	private VariableImpl weightVariable;

	VariableImpl(StudyImpl study, Element var, Map<String, DatafileImpl> files) {
		super(study.server(), "fVariable", study.getShortId() + "_" + Xml.attr(var, "ID"), Xml.text(var, "labl"), null, study.getCreationDate());
		this.study = study;
		varID = Xml.attr(var, "ID");
		name = Xml.attr(var, "name");
		String type = Xml.attr(Xml.first(var, "varFormat"), "type");
		format = type == null ? "numeric" : type;
		String interval = Xml.attr(var, "intrvl");
		intervl = interval == null ? "discrete" : interval;
		notes = Xml.text(var, "notes");
		concepts = Xml.texts(var, "concept");
		Element range = Xml.first(var, "valrng/range");
		valRangeMin = toDouble(Xml.attr(range, "min"));
		valRangeMax = toDouble(Xml.attr(range, "max"));
		for (Element item : Xml.all(var, "invalrng/item")) {
			String value = Xml.attr(item, "VALUE");
			if (value != null) {
				invalidValues.add(canonical(value));
			}
		}
		for (Element catgry : Xml.children(var, "catgry")) {
			String value = Xml.text(catgry, "catValu");
			if (value != null) {
				boolean missing = "Y".equals(Xml.attr(catgry, "missing")) || invalidValues.contains(canonical(value));
				categories.add(new Category(value, Xml.text(catgry, "labl"), missing));
			}
		}
		weightVarId = Xml.attr(var, "wgt-var");
		temporal = "Y".equals(Xml.attr(var, "temporal"));
		weight = "wgt".equals(Xml.attr(var, "wgt"));
		String file = Xml.attr(var, "files");
		datafile = file == null ? null : files.get(file.trim().split("\\s+")[0]);
		List<Element> links = Xml.children(var, "ExtLink");
		List<String> uris = new ArrayList<String>();
		List<String> titles = new ArrayList<String>();
		String role = null;
		for (Element link : links) {
			uris.add(Xml.attr(link, "URI"));
			titles.add(Xml.attr(link, "title"));
			if (role == null) {
				role = Xml.attr(link, "role");
			}
		}
		extNotesURI = uris.isEmpty() ? null : uris.toArray(new String[uris.size()]);
		extNotesTitle = titles.isEmpty() ? null : titles.toArray(new String[titles.size()]);
		extNotesRole = role;
		for (Element geoMap : Xml.children(var, "geoMap")) {
			String uri = Xml.attr(geoMap, "URI");
			try {
				uri = new URL(new URL(study.server().getBase() + "/"), uri).toString();
			} catch (MalformedURLException e) {
				// kept as written
			}
			geoMaps.add(new String[] {uri, Xml.attr(geoMap, "mapformat"), Xml.attr(geoMap, "levelno")});
		}
	}

	/**
	 * The maps of the variable's levels: {map id, format, level number}.
	 */
	List<String[]> getGeoMaps() {
		return geoMaps;
	}

	/**
	 * Finds the variable that wgt-var names, once all variables are read.
	 */
	void resolveWeight() {
		if (weightVarId != null) {
			weightVariable = study.getVariable(weightVarId);
		}
	}

	void addSection(Section section) {
		sections.add(section);
	}

	boolean isWeight() {
		return weight;
	}

	/**
	 * True for a time variable (the codebook's temporal="Y").
	 */
	boolean isTemporal() {
		return temporal;
	}

	/**
	 * A value of the microdata as the analyses compare it (see canonical).
	 */
	String canonicalValue(String raw) {
		return canonical(raw);
	}

	/**
	 * True for a value of the microdata that is a missing code (missing="Y" or invalrng).
	 */
	boolean isMissingValue(String raw) {
		return isMissing(canonical(raw));
	}

	private boolean isNumeric() {
		return "numeric".equals(format);
	}

	/**
	 * A value as it is compared: numbers without trailing zeros ("01" and "1.0" are "1").
	 */
	private String canonical(String value) {
		String s = value.trim();
		if (!"character".equals(format)) {
			try {
				return new BigDecimal(s).stripTrailingZeros().toPlainString();
			} catch (NumberFormatException e) {
				// not a number
			}
		}
		return s;
	}

	private static Double toDouble(String s) {
		if (s == null) {
			return null;
		}
		try {
			return Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private boolean isMissing(String canonicalValue) {
		if (invalidValues.contains(canonicalValue)) {
			return true;
		}
		for (Category category : categories) {
			if (category.missing && canonical(category.value).equals(canonicalValue)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The counts over the microdata, or null when the study has none for this variable.
	 */
	private Summary summarize() throws IOException {
		Microdata data = study.getMicrodata();
		if (data == null || data.column(name) < 0) {
			return null;
		}
		int column = data.column(name);
		int weightColumn = weightVariable == null ? -1 : data.column(weightVariable.getName());
		Summary summary = new Summary(weightColumn >= 0);
		for (String[] row : data.rows()) {
			double w = 1;
			if (weightColumn >= 0) {
				Double d = toDouble(row[weightColumn]);
				w = d == null || d.doubleValue() < 0 ? 0 : d.doubleValue();
			}
			String raw = row[column];
			if (raw.length() == 0) {
				summary.invalidWeight += w;
				continue;
			}
			String value = canonical(raw);
			Integer count = summary.counts.get(value);
			summary.counts.put(value, count == null ? 1 : count + 1);
			Double sum = summary.weightedCounts.get(value);
			summary.weightedCounts.put(value, sum == null ? w : sum + w);
			if (!summary.rawValues.containsKey(value)) {
				summary.rawValues.put(value, raw);
			}
			if (isMissing(value)) {
				summary.invalidWeight += w;
				continue;
			}
			summary.valid++;
			summary.validWeight += w;
			Double x = isNumeric() ? toDouble(raw) : null;
			if (x != null) {
				summary.numeric++;
				summary.sumWX += w * x;
				summary.sumWXX += w * x * x;
				summary.min = summary.min == null ? x : Math.min(summary.min, x);
				summary.max = summary.max == null ? x : Math.max(summary.max, x);
			}
		}
		return summary;
	}

	private Summary summary() {
		try {
			return summarize();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String getVarID() {
		return varID;
	}

	public String getName() {
		return name;
	}

	public Study getStudy() {
		return study;
	}

	public Datafile getDatafile() {
		return datafile;
	}

	public String getFormat() {
		return format;
	}

	/**
	 * Variables of the codebook are not derived.
	 */
	public String getExpression() {
		return null;
	}

	public String getNotes() {
		return notes;
	}

	public String[] getConcept() {
		return concepts;
	}

	public Double getValRangeMin() {
		return valRangeMin;
	}

	public Double getValRangeMax() {
		return valRangeMax;
	}

	/**
	 * The categories of the codebook with their frequencies, then (for a discrete variable) the
	 * other values found in the microdata. Without microdata the frequencies are null.
	 */
	public List getStatistics() throws IOException {
		Summary summary = summarize();
		List<CategoryStatisticImpl> list = new ArrayList<CategoryStatisticImpl>();
		Set<String> listed = new HashSet<String>();
		for (Category category : categories) {
			String value = canonical(category.value);
			listed.add(value);
			Integer frequency = null;
			Double weighted = null;
			if (summary != null) {
				Integer count = summary.counts.get(value);
				frequency = count == null ? 0 : count;
				if (summary.weighted) {
					Double sum = summary.weightedCounts.get(value);
					weighted = sum == null ? 0.0 : sum;
				}
			}
			list.add(new CategoryStatisticImpl(category.value, category.label, frequency, weighted, category.missing));
		}
		if (summary != null && !"contin".equals(intervl)) {
			List<String> others = new ArrayList<String>();
			for (String value : summary.counts.keySet()) {
				if (!listed.contains(value)) {
					others.add(value);
				}
			}
			Collections.sort(others, new Comparator<String>() {
				public int compare(String a, String b) {
					Double x = toDouble(a);
					Double y = toDouble(b);
					if (x != null && y != null) {
						return x.compareTo(y);
					}
					return a.compareTo(b);
				}
			});
			for (String value : others) {
				list.add(new CategoryStatisticImpl(summary.rawValues.get(value), null, summary.counts.get(value),
						summary.weighted ? summary.weightedCounts.get(value) : null, isMissing(value)));
			}
		}
		return list;
	}

	public List getSections() {
		return new ArrayList<Section>(sections);
	}

	public Section getSection() {
		return sections.isEmpty() ? null : sections.get(0);
	}

	/**
	 * The smallest valid value in the microdata, or null.
	 */
	public Double getMinValue() {
		Summary summary = summary();
		return summary == null ? null : summary.min;
	}

	/**
	 * The largest valid value in the microdata, or null.
	 */
	public Double getMaxValue() {
		Summary summary = summary();
		return summary == null ? null : summary.max;
	}

	/**
	 * "contin" or "discrete" (the codebook's intrvl).
	 */
	public String getIntervl() {
		return intervl;
	}

	public void Remove(BasicExecutorLog log) throws Exception {
		throw new UnsupportedOperationException("only derived variables can be removed");
	}

	/**
	 * Only derived variables have a syntax.
	 */
	public String getSyntax() {
		return null;
	}

	public String[] getExtNotesURI() {
		return extNotesURI;
	}

	public String[] getExtNotesTitle() {
		return extNotesTitle;
	}

	public String getExtNotesRole() {
		return extNotesRole;
	}

	/**
	 * The number of cases with a valid value, or null without microdata.
	 */
	public Integer getNoValidResponses() {
		Summary summary = summary();
		return summary == null ? null : summary.valid;
	}

	/**
	 * The weighted number of cases with a valid value, or null when unweighted.
	 */
	public Double getWeightedNoValidResponses() {
		Summary summary = summary();
		return summary == null || !summary.weighted ? null : summary.validWeight;
	}

	/**
	 * The weighted number of cases with a missing value, or null when unweighted.
	 */
	public Double getWeightedNoInvalidResponses() {
		Summary summary = summary();
		return summary == null || !summary.weighted ? null : summary.invalidWeight;
	}

	/**
	 * The weighted standard deviation of a continuous variable's valid values (frequency
	 * weights), or null.
	 */
	public Double getWeightedStdValue() {
		Summary summary = summary();
		if (summary == null || !summary.weighted || !"contin".equals(intervl) || summary.numeric == 0 || summary.validWeight <= 1) {
			return null;
		}
		double variance = (summary.sumWXX - summary.sumWX * summary.sumWX / summary.validWeight) / (summary.validWeight - 1);
		return Math.sqrt(Math.max(0, variance));
	}

	/**
	 * The weighted mean of a continuous variable's valid values, or null.
	 */
	public Double getWeightedMeanValue() {
		Summary summary = summary();
		if (summary == null || !summary.weighted || !"contin".equals(intervl) || summary.numeric == 0 || summary.validWeight <= 0) {
			return null;
		}
		return summary.sumWX / summary.validWeight;
	}
}
