// Part of the stand-in for the data server's client library: the server's searches (RangeQuery and FastQuery of catalogs and studies).
package telnebex.standin;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import telnebex.api.common.EGMSResource2Ex;
import telnebex.api.faster.Cube;
import telnebex.rdf.RDFObject;
import telnebex.util.StopWordException;

/**
 * The searches of the data server, computed from the metadata of the objects below a catalog or
 * study: the studies' codebooks, their variables and cubes, and the resources.
 * <p>
 * RangeQuery: <code>GET Study|Variable|Cube|EGMSResource WHERE condition</code>. A condition joins
 * comparisons with AND, OR, NOT and parentheses; a comparison is <code>Type.field OP 'value'</code>
 * (OP: CONTAINS, LIKE, ==, &lt;, &gt;) or <code>Type.field is null</code>, where Type is Study,
 * Variable, Cube, Dimension, CategoryStatistic or EGMSResource and field may be * (all fields).
 * A comparison on another type than the one asked for holds when it holds for an object related
 * to the hit: a study's variables and cubes, a cube's study and dimensions, a variable's study,
 * categories and the dimensions it is. CONTAINS finds the words of the value, in that order,
 * among the words of a field (ignoring case); LIKE matches the whole field with % and _; dates
 * (yyyy/MM/dd) compare by day.
 * <p>
 * FastQuery: <code>field: word</code>, <code>field: "a phrase"</code> and bare words, joined with
 * AND, OR, NOT and parentheses; * and ? in a word stand for any letters and one letter. A study
 * (and each of its cubes) is searched as its codebook, a variable as its var element, a resource
 * as its e-GMS fields. The fields of a codebook are the paths of its elements without codeBook,
 * joined with "." (an attribute adds ".name"; varGrp and catgry inside their own kind count
 * once), as config/study.xml names them; an element holds all the text inside it. A resource's
 * fields are egms.&lt;name&gt;, the e-GMS getter of that name.
 * <p>
 * A word of the query that is a stop word is refused with a StopWordException.
 */
public class SearchEngine {

	/** FastQuery return types. */
	private static final int STUDY = 0;

	private static final int CUBE = 1;

	private static final int VARIABLE = 2;

	private static final int RESOURCE = 3;

	private static final int STUDY_CUBE_RESOURCE = 4;

	/** Words too common to search for. */
	private static final Set<String> STOP_WORDS = new HashSet<String>(Arrays.asList("a", "an", "and", "are", "as", "at",
			"be", "but", "by", "for", "if", "in", "into", "is", "it", "no", "not", "of", "on", "or", "such", "that", "the",
			"their", "then", "there", "these", "they", "this", "to", "was", "will", "with"));

	/** The Study fields of RangeQuery and the codebook paths they read. */
	private static final Map<String, String> STUDY_FIELDS = new LinkedHashMap<String, String>();

	static {
		STUDY_FIELDS.put("title", "stdyDscr/citation/titlStmt/titl");
		STUDY_FIELDS.put("stdyid", "stdyDscr/citation/titlStmt/IDNo");
		STUDY_FIELDS.put("abstracttext", "stdyDscr/stdyInfo/abstract");
		STUDY_FIELDS.put("keywords", "stdyDscr/stdyInfo/subject/keyword");
		STUDY_FIELDS.put("subcat", "stdyDscr/stdyInfo/subject/topcClas");
		STUDY_FIELDS.put("geographicalcover", "stdyDscr/stdyInfo/sumDscr/geogCover");
		STUDY_FIELDS.put("geographicalunit", "stdyDscr/stdyInfo/sumDscr/geogUnit");
		STUDY_FIELDS.put("analyticunit", "stdyDscr/stdyInfo/sumDscr/anlyUnit");
		STUDY_FIELDS.put("universe", "stdyDscr/stdyInfo/sumDscr/universe");
		STUDY_FIELDS.put("datakind", "stdyDscr/stdyInfo/sumDscr/dataKind");
		STUDY_FIELDS.put("source", "stdyDscr/method/dataColl/sources/dataSrc");
		STUDY_FIELDS.put("timemeth", "stdyDscr/method/dataColl/timeMeth");
		STUDY_FIELDS.put("sampling", "stdyDscr/method/dataColl/sampProc");
		STUDY_FIELDS.put("collmode", "stdyDscr/method/dataColl/collMode");
		STUDY_FIELDS.put("weight", "stdyDscr/method/dataColl/weight");
		STUDY_FIELDS.put("accessconditions", "stdyDscr/dataAccs/useStmt/conditions");
		STUDY_FIELDS.put("accessplace", "stdyDscr/dataAccs/setAvail/accsPlac");
		STUDY_FIELDS.put("seriesname", "stdyDscr/citation/serStmt/serName");
	}

	/** The codebooks read so far. */
	private static final Map<StudyImpl, Codebook> codebooks = new WeakHashMap<StudyImpl, Codebook>();

	private SearchEngine() {
	}

	// ---------------------------------------------------------------- the calls

	/**
	 * RangeQuery of a catalog: the matching objects below it (sub-catalogs included).
	 */
	public static List<RDFObject> rangeQuery(CatalogImpl catalog, String query, Integer from, Integer max) throws Exception {
		RangeQuery q = new RangeQuery(query);
		List<RDFObject> candidates = new ArrayList<RDFObject>();
		for (RDFObject object : below(catalog)) {
			candidates(object, q.type, candidates);
		}
		return page(q.select(candidates), from, max);
	}

	/**
	 * RangeQuery of a study: the study, its variables or its cubes that match.
	 */
	public static List<RDFObject> rangeQuery(StudyImpl study, String query, Integer from, Integer max) throws Exception {
		RangeQuery q = new RangeQuery(query);
		List<RDFObject> candidates = new ArrayList<RDFObject>();
		candidates(study, q.type, candidates);
		return page(q.select(candidates), from, max);
	}

	/**
	 * FastQuery of a catalog: the hits joined by U+00A4, each [type/key],[label] (variables add
	 * [fStudy/key],[study label]).
	 */
	public static String fastQuery(CatalogImpl catalog, String query, int from, int max, int returnType) throws Exception {
		Clause q = new FastParser(query).parse();
		List<String> hits = new ArrayList<String>();
		for (RDFObject object : below(catalog)) {
			if (object instanceof StudyImpl) {
				StudyImpl study = (StudyImpl) object;
				Codebook codebook = codebook(study);
				if (returnType == VARIABLE) {
					for (Map.Entry<String, Doc> var : codebook.varDocs.entrySet()) {
						VariableImpl variable = study.getVariable(var.getKey());
						if (variable != null && q.test(var.getValue())) {
							hits.add(hit(variable) + "," + hit(study));
						}
					}
					continue;
				}
				if (returnType != STUDY && returnType != CUBE && returnType != STUDY_CUBE_RESOURCE || !q.test(codebook.doc)) {
					continue;
				}
				List<Cube> cubes = study.getCubes();
				if (returnType == STUDY || returnType == STUDY_CUBE_RESOURCE && (study.hasData() || cubes.isEmpty())) {
					hits.add(hit(study));
				}
				if (returnType == CUBE || returnType == STUDY_CUBE_RESOURCE) {
					for (Cube cube : cubes) {
						hits.add(hit(cube));
					}
				}
			} else if (object instanceof EGMSResourceImpl && (returnType == RESOURCE || returnType == STUDY_CUBE_RESOURCE)) {
				if (q.test(new ResourceDoc((EGMSResourceImpl) object))) {
					hits.add(hit(object));
				}
			}
		}
		StringBuilder answer = new StringBuilder();
		for (String hit : page(hits, from, max)) {
			if (answer.length() > 0) {
				answer.append('\u00a4');
			}
			answer.append(hit);
		}
		return answer.toString();
	}

	/**
	 * [type/key],[label]
	 */
	private static String hit(RDFObject object) {
		String path = object.getID().getPath();
		String label = object.getLabel();
		return "[" + path.substring(path.indexOf("/obj/") + 5) + "],[" + (label == null ? "" : label) + "]";
	}

	private static <T> List<T> page(List<T> list, Integer from, Integer max) {
		int start = from == null ? 0 : Math.max(0, from.intValue() - 1);
		int end = max == null ? list.size() : (int) Math.min(list.size(), (long) start + max.intValue());
		return start >= end ? new ArrayList<T>() : new ArrayList<T>(list.subList(start, end));
	}

	/**
	 * The studies and resources below a catalog, in the order of server.xml.
	 */
	private static List<RDFObject> below(CatalogImpl catalog) {
		List<RDFObject> list = new ArrayList<RDFObject>();
		for (RDFObject child : catalog.getChildren()) {
			if (child instanceof CatalogImpl) {
				list.addAll(below((CatalogImpl) child));
			} else {
				list.add(child);
			}
		}
		return list;
	}

	private static void candidates(RDFObject object, String type, List<RDFObject> list) {
		if (object instanceof StudyImpl) {
			StudyImpl study = (StudyImpl) object;
			if (type.equalsIgnoreCase("Study")) {
				list.add(study);
			} else if (type.equalsIgnoreCase("Variable")) {
				list.addAll(study.getVariables());
			} else if (type.equalsIgnoreCase("Cube")) {
				list.addAll(study.getCubes());
			}
		} else if (object instanceof EGMSResourceImpl && type.equalsIgnoreCase("EGMSResource")) {
			list.add(object);
		}
	}

	// ---------------------------------------------------------------- words

	/**
	 * The words of a text in lower case; with wildcards, * and ? belong to the words.
	 */
	private static List<String> words(String text, boolean wildcards) {
		List<String> list = new ArrayList<String>();
		for (String word : text.toLowerCase(Locale.ROOT).split(wildcards ? "[^\\p{L}\\p{N}*?]+" : "[^\\p{L}\\p{N}]+")) {
			if (word.length() > 0) {
				list.add(word);
			}
		}
		return list;
	}

	/**
	 * The words of a query value as patterns; a single word that is a stop word is refused.
	 */
	private static List<Pattern> terms(String value, boolean phrase) throws StopWordException {
		List<String> words = words(value, !phrase);
		if (!phrase && words.size() == 1 && STOP_WORDS.contains(words.get(0))) {
			throw new StopWordException(value.trim());
		}
		List<Pattern> patterns = new ArrayList<Pattern>();
		for (String word : words) {
			StringBuilder regex = new StringBuilder();
			for (String part : word.split("((?<=[*?])|(?=[*?]))")) {
				regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
			}
			patterns.add(Pattern.compile(regex.toString()));
		}
		return patterns;
	}

	/**
	 * True when the words of the text hold the terms one after the other.
	 */
	private static boolean containsWords(String text, List<Pattern> terms) {
		if (terms.isEmpty() || text == null) {
			return false;
		}
		List<String> words = words(text, false);
		for (int i = 0; i + terms.size() <= words.size(); i++) {
			int j = 0;
			while (j < terms.size() && terms.get(j).matcher(words.get(i + j)).matches()) {
				j++;
			}
			if (j == terms.size()) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- codebooks

	/**
	 * A study's codebook as search documents: the study's and each variable's.
	 */
	private static class Codebook {

		final Element root;

		final Map<String, Element> vars = new HashMap<String, Element>();

		final Doc doc = new Doc();

		final Map<String, Doc> varDocs = new LinkedHashMap<String, Doc>();

		Codebook(String ddi) throws Exception {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(ddi))).getDocumentElement();
			for (Element child : elements(root)) {
				index(child, name(child), false, false, doc);
			}
			for (Element var : Xml.all(root, "dataDscr/var")) {
				String id = Xml.attr(var, "ID");
				if (id != null) {
					vars.put(id, var);
					Doc varDoc = new Doc();
					index(var, "dataDscr.var", false, false, varDoc);
					varDocs.put(id, varDoc);
				}
			}
		}

		private static void index(Element e, String path, boolean inCatgry, boolean inVarGrp, Doc doc) {
			doc.add(path, Xml.text(e));
			NamedNodeMap attributes = e.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Attr attribute = (Attr) attributes.item(i);
				if (!"http://www.w3.org/2000/xmlns/".equals(attribute.getNamespaceURI())) {
					doc.add(path + "." + name(attribute), attribute.getValue());
				}
			}
			for (Element child : elements(e)) {
				String name = name(child);
				boolean catgry = name.equalsIgnoreCase("catgry");
				boolean varGrp = name.equalsIgnoreCase("varGrp");
				String childPath = catgry && inCatgry || varGrp && inVarGrp ? path : path + "." + name;
				index(child, childPath, inCatgry || catgry, inVarGrp || varGrp, doc);
			}
		}

		private static List<Element> elements(Element parent) {
			List<Element> list = new ArrayList<Element>();
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					list.add((Element) n);
				}
			}
			return list;
		}

		private static String name(Node n) {
			return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
		}
	}

	private static Codebook codebook(StudyImpl study) throws Exception {
		synchronized (codebooks) {
			Codebook codebook = codebooks.get(study);
			if (codebook == null) {
				codebook = new Codebook(study.GetDDISkeleton(null));
				codebooks.put(study, codebook);
			}
			return codebook;
		}
	}

	// ---------------------------------------------------------------- FastQuery

	/**
	 * A search document: its texts by field.
	 */
	private static class Doc {

		private final Map<String, List<String>> fields = new HashMap<String, List<String>>();

		void add(String field, String text) {
			if (text == null || text.length() == 0) {
				return;
			}
			List<String> list = fields.get(field);
			if (list == null) {
				list = new ArrayList<String>();
				fields.put(field, list);
			}
			list.add(text);
		}

		/**
		 * The texts of a field, or of all fields (field null).
		 */
		List<String> values(String field) {
			if (field == null) {
				List<String> all = new ArrayList<String>();
				for (List<String> list : fields.values()) {
					all.addAll(list);
				}
				return all;
			}
			List<String> list = fields.get(field);
			return list == null ? new ArrayList<String>() : list;
		}
	}

	/**
	 * A resource as a search document: egms.&lt;name&gt; is the e-GMS getter of that name.
	 */
	private static class ResourceDoc extends Doc {

		private final EGMSResourceImpl resource;

		ResourceDoc(EGMSResourceImpl resource) {
			this.resource = resource;
		}

		@Override
		List<String> values(String field) {
			List<String> list = new ArrayList<String>();
			try {
				if (field == null) {
					for (Object value : allGetterValues(resource)) {
						list.add(text(value));
					}
				} else if (field.startsWith("egms.")) {
					for (Object value : getterValues(resource, field.substring(field.lastIndexOf('.') + 1))) {
						list.add(text(value));
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return list;
		}
	}

	/** A node of a parsed query. */
	private interface Clause {

		boolean test(Doc doc);
	}

	private static final Clause NOTHING = new Clause() {
		public boolean test(Doc doc) {
			return false;
		}
	};

	/**
	 * The tokens of a query, which its parser reads one at a time.
	 */
	private static class Tokens {

		final List<String> tokens = new ArrayList<String>();

		private int position;

		String peek() {
			return position < tokens.size() ? tokens.get(position) : null;
		}

		String next() {
			String token = peek();
			if (token == null) {
				throw new IllegalArgumentException("The query ends too early");
			}
			position++;
			return token;
		}

		/** Every token must have been read. */
		void end() {
			if (peek() != null) {
				throw new IllegalArgumentException("Unexpected " + peek() + " in the query");
			}
		}
	}

	/**
	 * The query language of FastQuery.
	 */
	private static class FastParser extends Tokens {

		FastParser(String query) {
			int i = 0;
			while (i < query.length()) {
				char c = query.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '(' || c == ')') {
					tokens.add(String.valueOf(c));
					i++;
				} else if (c == '"') {
					int end = query.indexOf('"', i + 1);
					end = end < 0 ? query.length() : end + 1;
					tokens.add(query.substring(i, end));
					i = end;
				} else {
					int end = i;
					while (end < query.length() && !Character.isWhitespace(query.charAt(end)) && "()\"".indexOf(query.charAt(end)) < 0) {
						end++;
					}
					tokens.add(query.substring(i, end));
					i = end;
				}
			}
		}

		Clause parse() throws StopWordException {
			if (peek() == null) {
				return NOTHING;
			}
			Clause clause = or();
			end();
			return clause;
		}

		private Clause or() throws StopWordException {
			Clause clause = and();
			while ("OR".equals(peek())) {
				next();
				final Clause left = clause;
				final Clause right = and();
				clause = new Clause() {
					public boolean test(Doc doc) {
						return left.test(doc) || right.test(doc);
					}
				};
			}
			return clause;
		}

		private Clause and() throws StopWordException {
			Clause clause = unary();
			while (peek() != null && !")".equals(peek()) && !"OR".equals(peek())) {
				if ("AND".equals(peek())) {
					next();
				}
				final Clause left = clause;
				final Clause right = unary();
				clause = new Clause() {
					public boolean test(Doc doc) {
						return left.test(doc) && right.test(doc);
					}
				};
			}
			return clause;
		}

		private Clause unary() throws StopWordException {
			while ("AND".equals(peek())) {
				next();
			}
			if ("NOT".equals(peek())) {
				next();
				final Clause clause = unary();
				return new Clause() {
					public boolean test(Doc doc) {
						return !clause.test(doc);
					}
				};
			}
			return primary();
		}

		private Clause primary() throws StopWordException {
			String token = next();
			if (token.equals("(")) {
				Clause clause = NOTHING;
				if (!")".equals(peek())) {
					clause = or();
				}
				if (peek() != null) {
					next();
				}
				return clause;
			}
			if (token.equals(")")) {
				throw new IllegalArgumentException("Unexpected ) in the query");
			}
			String field = null;
			String value = token;
			if (token.endsWith(":") && !token.startsWith("\"")) {
				field = token.substring(0, token.length() - 1);
				value = next();
				if (value.equals("(") || value.equals(")")) {
					throw new IllegalArgumentException("No word after " + token);
				}
			} else if (token.matches("[A-Za-z][\\w.]*:.+")) {
				field = token.substring(0, token.indexOf(':'));
				value = token.substring(token.indexOf(':') + 1);
			}
			boolean phrase = value.startsWith("\"");
			final String name = field;
			final List<Pattern> terms = terms(phrase ? value.replace("\"", "") : value, phrase);
			return new Clause() {
				public boolean test(Doc doc) {
					for (String text : doc.values(name)) {
						if (containsWords(text, terms)) {
							return true;
						}
					}
					return false;
				}
			};
		}
	}

	// ---------------------------------------------------------------- RangeQuery

	/** A node of a parsed RangeQuery condition. */
	private interface Condition {

		boolean test(RDFObject hit) throws Exception;
	}

	private static final Condition NONE = new Condition() {
		public boolean test(RDFObject hit) {
			return false;
		}
	};

	/**
	 * GET type WHERE condition.
	 */
	private static class RangeQuery extends Tokens {

		final String type;

		private final Condition condition;

		RangeQuery(String query) throws StopWordException {
			int i = 0;
			while (i < query.length()) {
				char c = query.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '(' || c == ')') {
					tokens.add(String.valueOf(c));
					i++;
				} else if (c == '\'') {
					// the value ends at a quote followed by a space, a parenthesis or the end
					int end = i + 1;
					while (end < query.length() && !(query.charAt(end) == '\''
							&& (end + 1 == query.length() || Character.isWhitespace(query.charAt(end + 1)) || query.charAt(end + 1) == ')'))) {
						end++;
					}
					tokens.add(query.substring(i, Math.min(end + 1, query.length())));
					i = end + 1;
				} else {
					int end = i;
					while (end < query.length() && !Character.isWhitespace(query.charAt(end)) && "()'".indexOf(query.charAt(end)) < 0) {
						end++;
					}
					tokens.add(query.substring(i, end));
					i = end;
				}
			}
			expect("GET");
			type = next();
			if (!Arrays.asList("Study", "Variable", "Cube", "EGMSResource").contains(type)) {
				throw new IllegalArgumentException("Cannot search for " + type);
			}
			expect("WHERE");
			condition = peek() == null ? NONE : or();
			end();
		}

		List<RDFObject> select(List<RDFObject> candidates) throws Exception {
			List<RDFObject> list = new ArrayList<RDFObject>();
			for (RDFObject candidate : candidates) {
				if (condition.test(candidate)) {
					list.add(candidate);
				}
			}
			return list;
		}

		private boolean peekIs(String word) {
			return word.equalsIgnoreCase(peek());
		}

		private void expect(String word) {
			String token = next();
			if (!word.equalsIgnoreCase(token)) {
				throw new IllegalArgumentException("Expected " + word + " instead of " + token);
			}
		}

		private Condition or() throws StopWordException {
			Condition condition = and();
			while (peekIs("OR")) {
				next();
				final Condition left = condition;
				final Condition right = and();
				condition = new Condition() {
					public boolean test(RDFObject hit) throws Exception {
						return left.test(hit) || right.test(hit);
					}
				};
			}
			return condition;
		}

		private Condition and() throws StopWordException {
			Condition condition = unary();
			while (peekIs("AND")) {
				next();
				final Condition left = condition;
				final Condition right = unary();
				condition = new Condition() {
					public boolean test(RDFObject hit) throws Exception {
						return left.test(hit) && right.test(hit);
					}
				};
			}
			return condition;
		}

		private Condition unary() throws StopWordException {
			if (peekIs("NOT")) {
				next();
				final Condition condition = unary();
				return new Condition() {
					public boolean test(RDFObject hit) throws Exception {
						return !condition.test(hit);
					}
				};
			}
			return primary();
		}

		private Condition primary() throws StopWordException {
			String token = next();
			if (token.equals("(")) {
				Condition condition = NONE;
				if (!")".equals(peek())) {
					condition = or();
				}
				expect(")");
				return condition;
			}
			int dot = token.indexOf('.');
			if (dot <= 0) {
				throw new IllegalArgumentException("Expected a field instead of " + token);
			}
			final String fieldType = token.substring(0, dot);
			final String field = token.substring(dot + 1);
			String operator = next();
			if (operator.equalsIgnoreCase("is")) {
				expect("null");
				return new Condition() {
					public boolean test(RDFObject hit) throws Exception {
						for (Object object : related(hit, fieldType)) {
							if (!values(object, field).isEmpty()) {
								return false;
							}
						}
						return true;
					}
				};
			}
			final String op = operator.toUpperCase(Locale.ROOT);
			if (!Arrays.asList("CONTAINS", "LIKE", "==", "<", ">").contains(op)) {
				throw new IllegalArgumentException("Unknown operator " + operator);
			}
			String quoted = next();
			if (quoted.length() < 2 || !quoted.startsWith("'") || !quoted.endsWith("'")) {
				throw new IllegalArgumentException("Expected a quoted value instead of " + quoted);
			}
			final String value = quoted.substring(1, quoted.length() - 1);
			final List<Pattern> terms = op.equals("CONTAINS") ? terms(value, true) : null;
			if (terms != null && terms.size() == 1 && STOP_WORDS.contains(value.trim().toLowerCase(Locale.ROOT))) {
				throw new StopWordException(value.trim());
			}
			return new Condition() {
				public boolean test(RDFObject hit) throws Exception {
					for (Object object : related(hit, fieldType)) {
						for (Object v : values(object, field)) {
							if (compare(v, op, value, terms)) {
								return true;
							}
						}
					}
					return false;
				}
			};
		}
	}

	/**
	 * The objects of a type that a comparison on that type looks at for a hit.
	 */
	private static List<Object> related(RDFObject hit, String type) {
		List<Object> list = new ArrayList<Object>();
		if (type.equalsIgnoreCase("Study")) {
			if (hit instanceof StudyImpl) {
				list.add(hit);
			} else if (hit instanceof VariableImpl) {
				list.add(((VariableImpl) hit).getStudy());
			} else if (hit instanceof CubeImpl) {
				list.add(((CubeImpl) hit).getStudy());
			}
		} else if (type.equalsIgnoreCase("Variable")) {
			if (hit instanceof StudyImpl) {
				list.addAll(((StudyImpl) hit).getVariables());
			} else if (hit instanceof VariableImpl) {
				list.add(hit);
			} else if (hit instanceof CubeImpl) {
				for (Dimension dimension : dimensions((CubeImpl) hit)) {
					list.add(dimension.variable);
				}
			}
		} else if (type.equalsIgnoreCase("Cube")) {
			if (hit instanceof StudyImpl) {
				list.addAll(((StudyImpl) hit).getCubes());
			} else if (hit instanceof VariableImpl) {
				for (Cube cube : ((StudyImpl) ((VariableImpl) hit).getStudy()).getCubes()) {
					for (Dimension dimension : dimensions((CubeImpl) cube)) {
						if (dimension.variable == hit) {
							list.add(cube);
						}
					}
				}
			} else if (hit instanceof CubeImpl) {
				list.add(hit);
			}
		} else if (type.equalsIgnoreCase("Dimension")) {
			List<Cube> cubes = new ArrayList<Cube>();
			if (hit instanceof StudyImpl) {
				cubes.addAll(((StudyImpl) hit).getCubes());
			} else if (hit instanceof VariableImpl) {
				cubes.addAll(((StudyImpl) ((VariableImpl) hit).getStudy()).getCubes());
			} else if (hit instanceof CubeImpl) {
				cubes.add((CubeImpl) hit);
			}
			for (Cube cube : cubes) {
				for (Dimension dimension : dimensions((CubeImpl) cube)) {
					if (!(hit instanceof VariableImpl) || dimension.variable == hit) {
						list.add(dimension);
					}
				}
			}
		} else if (type.equalsIgnoreCase("CategoryStatistic")) {
			for (Object variable : related(hit, "Variable")) {
				list.add(new Categories((VariableImpl) variable));
			}
		} else if (type.equalsIgnoreCase("EGMSResource")) {
			if (hit instanceof EGMSResourceImpl) {
				list.add(hit);
			}
		} else {
			throw new IllegalArgumentException("Unknown type " + type + " in the query");
		}
		return list;
	}

	/** A dimension of a cube with its place (rank, from 1). */
	private static class Dimension {

		final VariableImpl variable;

		final int rank;

		Dimension(VariableImpl variable, int rank) {
			this.variable = variable;
			this.rank = rank;
		}
	}

	private static List<Dimension> dimensions(CubeImpl cube) {
		List<Dimension> list = new ArrayList<Dimension>();
		int rank = 0;
		for (Object dimension : cube.getDimensions()) {
			rank++;
			list.add(new Dimension((VariableImpl) ((telnebex.api.faster.Dimension) dimension).getVariable(), rank));
		}
		return list;
	}

	/** The categories (catgry) of a variable. */
	private static class Categories {

		final VariableImpl variable;

		Categories(VariableImpl variable) {
			this.variable = variable;
		}
	}

	/**
	 * The values (String or Date) of a field of an object; no values for an unknown field.
	 */
	private static List<Object> values(Object object, String field) throws Exception {
		List<Object> list = new ArrayList<Object>();
		String name = field.trim().toLowerCase(Locale.ROOT);
		boolean all = name.equals("*");
		if (object instanceof StudyImpl) {
			StudyImpl study = (StudyImpl) object;
			Element root = codebook(study).root;
			if (all) {
				for (String path : STUDY_FIELDS.values()) {
					addAll(list, Xml.texts(root, path));
				}
			} else if (name.equals("id")) {
				list.add(study.getShortId());
				add(list, study.getId());
			} else if (name.equals("timeperiod")) {
				add(list, study.getTimePeriod());
			} else if (name.equals("periodstart")) {
				add(list, study.getPeriodStart());
			} else if (name.equals("periodend")) {
				add(list, study.getPeriodEnd());
			} else if (name.equals("distributiondate")) {
				add(list, study.getDistributionDate());
			} else if (STUDY_FIELDS.containsKey(name)) {
				addAll(list, Xml.texts(root, STUDY_FIELDS.get(name)));
			}
		} else if (object instanceof VariableImpl) {
			VariableImpl variable = (VariableImpl) object;
			if (all || name.equals("name")) {
				add(list, variable.getName());
			}
			if (all || name.equals("label")) {
				add(list, variable.getLabel());
			}
			if (all || name.equals("questiontext")) {
				add(list, Xml.text(var(variable), "qstn"));
			}
			if (all || name.equals("concept")) {
				addAll(list, variable.getConcept());
			}
			if (name.equals("intervl")) {
				add(list, variable.getIntervl());
			}
			if (name.equals("syntax")) {
				add(list, variable.getSyntax());
			}
		} else if (object instanceof CubeImpl) {
			CubeImpl cube = (CubeImpl) object;
			if (all || name.equals("label")) {
				add(list, cube.getLabel());
			}
			if (all || name.equals("comment")) {
				add(list, cube.getComment());
			}
		} else if (object instanceof Dimension) {
			Dimension dimension = (Dimension) object;
			if (all || name.equals("label")) {
				add(list, dimension.variable.getLabel());
			}
			if (all || name.equals("comment")) {
				add(list, dimension.variable.getNotes());
			}
			if (all || name.equals("rank")) {
				list.add(String.valueOf(dimension.rank));
			}
		} else if (object instanceof Categories) {
			for (Element catgry : Xml.children(var(((Categories) object).variable), "catgry")) {
				if (all || name.equals("label")) {
					add(list, Xml.text(catgry, "labl"));
				}
				if (all || name.equals("value")) {
					add(list, Xml.text(catgry, "catValu"));
				}
			}
		} else if (object instanceof EGMSResourceImpl) {
			list.addAll(all ? allGetterValues(object) : getterValues(object, field.trim()));
		}
		return list;
	}

	private static Element var(VariableImpl variable) throws Exception {
		return codebook((StudyImpl) variable.getStudy()).vars.get(variable.getVarID());
	}

	private static void add(List<Object> list, Object value) {
		if (value != null && !(value instanceof String && ((String) value).trim().length() == 0)) {
			list.add(value);
		}
	}

	private static void addAll(List<Object> list, Object[] values) {
		if (values != null) {
			for (Object value : values) {
				add(list, value);
			}
		}
	}

	/**
	 * The value of the getter get&lt;name&gt; (ignoring case) as a list.
	 */
	private static List<Object> getterValues(Object object, String name) throws Exception {
		List<Object> list = new ArrayList<Object>();
		for (Method method : object.getClass().getMethods()) {
			if (method.getParameterTypes().length == 0 && method.getName().equalsIgnoreCase("get" + name)) {
				Object value = method.invoke(object);
				if (value instanceof Object[]) {
					addAll(list, (Object[]) value);
				} else if (value instanceof Collection) {
					addAll(list, ((Collection<?>) value).toArray());
				} else if (value instanceof String || value instanceof Date) {
					add(list, value);
				}
				break;
			}
		}
		return list;
	}

	/**
	 * The values of a resource's label, comment and e-GMS getters.
	 */
	private static List<Object> allGetterValues(Object object) throws Exception {
		List<Object> list = new ArrayList<Object>();
		add(list, ((RDFObject) object).getLabel());
		add(list, ((RDFObject) object).getComment());
		for (Method method : EGMSResource2Ex.class.getMethods()) {
			Class<?> type = method.getReturnType();
			if (method.getParameterTypes().length == 0 && method.getName().startsWith("get")
					&& !method.getDeclaringClass().getName().startsWith("telnebex.rdf.")
					&& (type == String.class || type == String[].class || type == Date.class)) {
				list.addAll(getterValues(object, method.getName().substring(3)));
			}
		}
		return list;
	}

	private static String text(Object value) {
		return value instanceof Date ? new SimpleDateFormat("yyyy/MM/dd").format((Date) value) : String.valueOf(value);
	}

	/**
	 * A value compared with the operand of a comparison.
	 */
	private static boolean compare(Object value, String op, String operand, List<Pattern> terms) {
		if (op.equals("CONTAINS")) {
			return containsWords(text(value), terms);
		}
		if (op.equals("LIKE")) {
			StringBuilder regex = new StringBuilder();
			for (String part : operand.split("((?<=[%_])|(?=[%_]))")) {
				regex.append(part.equals("%") ? ".*" : part.equals("_") ? "." : Pattern.quote(part));
			}
			return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
					.matcher(text(value)).matches();
		}
		int order;
		if (value instanceof Date) {
			Date date = date(operand);
			if (date == null) {
				return false;
			}
			SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
			order = day.format((Date) value).compareTo(day.format(date));
		} else {
			String text = text(value).trim();
			try {
				order = Double.compare(Double.parseDouble(text), Double.parseDouble(operand.trim()));
			} catch (NumberFormatException e) {
				order = text.compareToIgnoreCase(operand.trim());
			}
		}
		return op.equals("==") ? order == 0 : op.equals("<") ? order < 0 : order > 0;
	}

	/**
	 * yyyy/MM/dd, yyyy/MM or yyyy (also with - or .), or null.
	 */
	private static Date date(String s) {
		String text = s.trim().replace('-', '/').replace('.', '/');
		for (String pattern : new String[] {"yyyy/MM/dd", "yyyy/MM", "yyyy"}) {
			if (text.split("/").length == pattern.split("/").length) {
				SimpleDateFormat format = new SimpleDateFormat(pattern);
				format.setLenient(false);
				try {
					return format.parse(text);
				} catch (ParseException e) {
					return null;
				}
			}
		}
		return null;
	}
}
