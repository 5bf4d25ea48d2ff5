// Part of the stand-in for the data server's client library: a study (telnebex.api.faster.Study to Study5).
package telnebex.standin;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;

import telnebex.api.BasicExecutorLog;
import telnebex.api.Bookmark;
import telnebex.api.Dataset;
import telnebex.api.WebExecutorLog;
import telnebex.api.common.Organisation;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Section;
import telnebex.api.faster.Study5;
import telnebex.api.faster.Variable;
import telnebex.api.utils.XMLUtils;
import telnebex.rdf.RDFObject;
import telnebex.util.AccessDeniedException;

/**
 * A study: a folder with its DDI codebook (ddi.xml), optionally its microdata (data.csv, a
 * column for each variable name) and cubes (cube*.xml). The metadata getters read the codebook.
 */
public class StudyImpl extends BaseObject implements Study5, Dataset {

	private final File folder;

	private final String ddi;

	private final String id;

	private final String subTitle;

	private final String abstractText;

	private final String copyright;

	private final String producer;

	private final String contributor;

	private final String status;

	private final String seriesName;

	private final String version;

	private final Date versionDate;

	private final String versionNotes;

	private final Date distributionDate;

	private final String[] keywords;

	private final String[] subcat;

	private final Date periodStart;

	private final Date periodEnd;

	private final Date timePeriod;

	private final Date collectionStart;

	private final String[] geographicalCover;

	private final String geographicalUnit;

	private final String analyticUnit;

	private final String[] universe;

	private final String dataKind;

	private final String[] sampling;

	private final String source;

	private final String dataCollFreq;

	private final String weight;

	private final String dataAppraisal;

	private final List<Organisation> distributors = new ArrayList<Organisation>();

	private final Map<String, VariableImpl> variables = new LinkedHashMap<String, VariableImpl>();

	private final List<SectionImpl> sections = new ArrayList<SectionImpl>();

	private final List<Cube> cubes = new ArrayList<Cube>();

	private final List<Variable> derivedVariables = new ArrayList<Variable>();

	private final List<StatementImpl> propertyStatements = new ArrayList<StatementImpl>();

	private int propertyCount;

	private Microdata microdata;

	private volatile boolean restricted;

	/**
	 * The number of the last var ID V&lt;n&gt; given to a derived variable (0: none yet).
	 */
	private int lastVarNumber;

	StudyImpl(ServerImpl server, String key, File folder) throws IOException {
		this(server, key, folder, Xml.parse(new File(folder, "ddi.xml")));
	}

	private StudyImpl(ServerImpl server, String key, File folder, Element codeBook) throws IOException {
		super(server, "fStudy", key, Xml.text(codeBook, "stdyDscr/citation/titlStmt/titl"), Xml.text(codeBook, "stdyDscr/notes"),
				Dates.creationDate(firstNonNull(Xml.attr(Xml.first(codeBook, "docDscr/citation/prodStmt/prodDate"), "date"),
						Xml.attr(Xml.first(codeBook, "stdyDscr/citation/prodStmt/prodDate"), "date")), new File(folder, "ddi.xml")));
		this.folder = folder;
		this.ddi = readText(new File(folder, "ddi.xml"));
		Element study = Xml.first(codeBook, "stdyDscr");
		id = firstNonNull(Xml.text(study, "citation/titlStmt/IDNo"), key);
		subTitle = Xml.text(study, "citation/titlStmt/subTitl");
		abstractText = Xml.text(study, "stdyInfo/abstract");
		copyright = Xml.text(study, "citation/prodStmt/copyright");
		producer = join(Xml.texts(study, "citation/prodStmt/producer"));
		contributor = join(Xml.texts(study, "citation/rspStmt/othId"));
		status = Xml.text(study, "dataAccs/setAvail/avlStatus");
		seriesName = Xml.text(study, "citation/serStmt/serName");
		version = Xml.text(study, "citation/verStmt/version");
		versionDate = Dates.parse(Xml.attr(Xml.first(study, "citation/verStmt/version"), "date"));
		versionNotes = Xml.text(study, "citation/verStmt/notes");
		distributionDate = Dates.parse(Xml.attr(Xml.first(study, "citation/distStmt/distDate"), "date"));
		keywords = Xml.texts(study, "stdyInfo/subject/keyword");
		subcat = Xml.texts(study, "stdyInfo/subject/topcClas");
		periodStart = eventDate(study, "stdyInfo/sumDscr/timePrd", "start");
		periodEnd = eventDate(study, "stdyInfo/sumDscr/timePrd", "end");
		timePeriod = eventDate(study, "stdyInfo/sumDscr/timePrd", "single");
		collectionStart = firstNonNull(eventDate(study, "stdyInfo/sumDscr/collDate", "start"), eventDate(study, "stdyInfo/sumDscr/collDate", "single"));
		geographicalCover = Xml.texts(study, "stdyInfo/sumDscr/geogCover");
		geographicalUnit = join(Xml.texts(study, "stdyInfo/sumDscr/geogUnit"));
		analyticUnit = join(Xml.texts(study, "stdyInfo/sumDscr/anlyUnit"));
		universe = Xml.texts(study, "stdyInfo/sumDscr/universe");
		dataKind = join(Xml.texts(study, "stdyInfo/sumDscr/dataKind"));
		sampling = Xml.texts(study, "method/dataColl/sampProc");
		source = join(Xml.texts(study, "method/dataColl/sources/dataSrc"));
		dataCollFreq = Xml.text(study, "method/dataColl/frequenc");
		weight = Xml.text(study, "method/dataColl/weight");
		dataAppraisal = Xml.text(study, "method/anlyInfo/dataAppr");
		server.register(this);

		int n = 0;
		for (Element e : Xml.all(study, "citation/distStmt/distrbtr")) {
			n++;
			OrganisationImpl organisation = new OrganisationImpl(server, key + "_D" + n, Xml.text(e), Xml.attr(e, "abbr"),
					getCreationDate(), Xml.attr(e, "URI"), Xml.attr(e, "affiliation"));
			server.register(organisation);
			distributors.add(organisation);
		}

		Map<String, DatafileImpl> files = new HashMap<String, DatafileImpl>();
		for (Element e : Xml.children(codeBook, "fileDscr")) {
			String fileId = Xml.attr(e, "ID");
			if (fileId != null) {
				files.put(fileId, new DatafileImpl(fileId));
			}
		}
		Element dataDscr = Xml.first(codeBook, "dataDscr");
		for (Element e : Xml.children(dataDscr, "var")) {
			VariableImpl variable = new VariableImpl(this, e, files);
			variables.put(variable.getVarID(), variable);
			server.register(variable);
		}
		for (VariableImpl variable : variables.values()) {
			variable.resolveWeight();
		}
		readSections(Xml.children(dataDscr, "varGrp"));

		File[] cubeFiles = folder.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith("cube") && name.endsWith(".xml");
			}
		});
		if (cubeFiles != null) {
			Arrays.sort(cubeFiles);
			for (File file : cubeFiles) {
				CubeImpl cube = new CubeImpl(this, file);
				server.register(cube);
				cubes.add(cube);
			}
		}
	}

	private void readSections(List<Element> groups) {
		Map<String, SectionImpl> byId = new LinkedHashMap<String, SectionImpl>();
		Map<SectionImpl, Element> elements = new HashMap<SectionImpl, Element>();
		int n = 0;
		for (Element e : groups) {
			n++;
			String groupId = Xml.attr(e, "ID");
			String name = groupId != null && groupId.matches("VG\\d+") ? groupId : "VG" + n;
			SectionImpl section = new SectionImpl(this, getShortId() + "_" + name, Xml.text(e, "labl"), Xml.text(e, "txt"));
			byId.put(groupId != null ? groupId : "#" + n, section);
			elements.put(section, e);
			server().register(section);
		}
		for (SectionImpl section : byId.values()) {
			Element e = elements.get(section);
			for (String varId : ids(Xml.attr(e, "var"))) {
				VariableImpl variable = variables.get(varId);
				if (variable != null) {
					section.addVariable(variable);
					variable.addSection(section);
				}
			}
			for (String groupId : ids(Xml.attr(e, "varGrp"))) {
				SectionImpl child = byId.get(groupId);
				if (child != null && child != section) {
					section.addSubSection(child);
					child.setParent(section);
				}
			}
		}
		for (SectionImpl section : byId.values()) {
			if (section.getSection() == null) {
				sections.add(section);
			}
		}
	}

	private static List<String> ids(String idrefs) {
		List<String> list = new ArrayList<String>();
		if (idrefs != null) {
			for (String s : idrefs.trim().split("\\s+")) {
				if (s.length() > 0) {
					list.add(s);
				}
			}
		}
		return list;
	}

	private static Date eventDate(Element parent, String path, String event) {
		for (Element e : Xml.all(parent, path)) {
			if (event.equals(Xml.attr(e, "event"))) {
				return Dates.parse(Xml.attr(e, "date"));
			}
		}
		return null;
	}

	private static <T> T firstNonNull(T a, T b) {
		return a != null ? a : b;
	}

	private static String join(String[] values) {
		if (values == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(value);
		}
		return sb.toString();
	}

	/**
	 * A text file in the encoding its XML declaration names (UTF-8 when none).
	 */
	private static String readText(File file) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		String encoding = XMLUtils.scanXMLDecl(XMLUtils.getXMLDecl(new String(bytes, StandardCharsets.ISO_8859_1)), "encoding");
		return new String(bytes, encoding == null ? "UTF-8" : encoding);
	}

	/**
	 * The microdata, read on first use, with a column for each derived variable; null when the
	 * study has none.
	 */
	synchronized Microdata getMicrodata() throws IOException {
		if (microdata == null && hasData()) {
			Microdata data = new Microdata(new File(folder, "data.csv"));
			for (Variable variable : derivedVariables) {
				((DerivedVariable) variable).addTo(data);
			}
			microdata = data;
		}
		return microdata;
	}

	synchronized VariableImpl getVariable(String varId) {
		return variables.get(varId);
	}

	/**
	 * Drops the microdata read so far; it is read again on next use.
	 */
	@Override
	public synchronized void stale() {
		microdata = null;
	}

	public boolean hasData() {
		return new File(folder, "data.csv").isFile();
	}

	public Integer getNumCubes() {
		return Integer.valueOf(cubes.size());
	}

	public List<Cube> getCubes() {
		return new ArrayList<Cube>(cubes);
	}

	public synchronized List<Variable> getVariables() {
		return new ArrayList<Variable>(variables.values());
	}

	public List getSections() {
		return new ArrayList<Section>(sections);
	}

	/**
	 * The study number (DDI IDNo).
	 */
	public String getId() {
		return id;
	}

	/**
	 * The DDI study id (IDNo).
	 */
	public String get_stdyID() {
		return id;
	}

	public String getWeight() {
		return weight;
	}

	public boolean isEmailEnabled() {
		return server().isEmailEnabled();
	}

	public Bookmark GetDDI() throws Exception {
		return new TextAnswer(getID() + "/GetDDI", ddi);
	}

	public Bookmark GetDDISkeleton() throws Exception {
		return new TextAnswer(getID() + "/GetDDISkeleton", ddi);
	}

	public String GetDDISkeleton(BasicExecutorLog log) throws Exception {
		return ddi;
	}

	/**
	 * The chosen variables and cases in a zip (DataSubsets); the answer is the zip's URL.
	 */
	public Bookmark Subset(String vars, String cases, String format, String a, String b) throws Exception {
		return Download(vars, cases, format, false);
	}

	/**
	 * The variables marked as weights in the codebook (wgt="wgt").
	 */
	public List GetWeightVariables(BasicExecutorLog log) throws Exception {
		List<Variable> list = new ArrayList<Variable>();
		for (VariableImpl variable : variables.values()) {
			if (variable.isWeight()) {
				list.add(variable);
			}
		}
		return list;
	}

	public List<RDFObject> RangeQuery(String query, Integer from, Integer max, Boolean withPath, WebExecutorLog log) throws Exception {
		return SearchEngine.rangeQuery(this, query, from, max);
	}

	/**
	 * Adds a statement with the property and the value (a user's bookmark); its URL is
	 * &lt;server base&gt;/obj/cStatement/&lt;study key&gt;_B&lt;n&gt;.
	 */
	public void AddStringProperty(URL property, String value, String label, String comment) throws Exception {
		synchronized (propertyStatements) {
			propertyCount++;
			StatementImpl statement = new StatementImpl(this, getShortId() + "_B" + propertyCount, property, value, label, comment,
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(new Date()));
			server().register(statement);
			propertyStatements.add(statement);
		}
	}

	/**
	 * The statements about this study with the property, in the order they were added.
	 */
	public Collection GetPropertyStatements(URL property) throws Exception {
		List<StatementImpl> list = new ArrayList<StatementImpl>();
		synchronized (propertyStatements) {
			for (StatementImpl statement : propertyStatements) {
				if (statement.getProperty().toString().equals(property.toString())) {
					list.add(statement);
				}
			}
		}
		return list;
	}

	void removeProperty(StatementImpl statement) {
		synchronized (propertyStatements) {
			propertyStatements.remove(statement);
			server().unregister(statement);
			statement.remove();
		}
	}

	public String getAbstractText() {
		return abstractText;
	}

	public String getStdyCopyright() {
		return copyright;
	}

	public String getSource() {
		return source;
	}

	public String getStdyProducer() {
		return producer;
	}

	public String getStdyContributor() {
		return contributor;
	}

	public String getStdyStatus() {
		return status;
	}

	public String getSeriesName() {
		return seriesName;
	}

	public String getStdyVersion() {
		return version;
	}

	public String getStdyVersionNotes() {
		return versionNotes;
	}

	public String getDataKind() {
		return dataKind;
	}

	public String getStdyDataAppraisal() {
		return dataAppraisal;
	}

	public String getGeographicalUnitAsString() {
		return geographicalUnit;
	}

	public String getAnalyticUnit() {
		return analyticUnit;
	}

	public String getStdyDataCollFreq() {
		return dataCollFreq;
	}

	public String[] getKeywords() {
		return keywords;
	}

	public String[] getSampling() {
		return sampling;
	}

	public String[] getUniverse() {
		return universe;
	}

	public String[] getGeographicalCover() {
		return geographicalCover;
	}

	/**
	 * The topic classes (DDI topcClas).
	 */
	public String[] getSubcat() {
		return subcat;
	}

	public Date getPeriodStart() {
		return periodStart;
	}

	public Date getPeriodEnd() {
		return periodEnd;
	}

	public Date getTimePeriod() {
		return timePeriod;
	}

	public Date getDistributionDate() {
		return distributionDate;
	}

	public Date getStdyVersionDate() {
		return versionDate;
	}

	public Date getCollectionStart() {
		return collectionStart;
	}

	public Bookmark Frequency(String cases, Variable variable, List weights, String format, String a, Boolean b) throws Exception {
		return new TextAnswer(getID() + "/Frequency", new Analyses(this, cases, weights).frequency(variable));
	}

	public Bookmark Tabulation(String cases, List vars, List weights, String format, String a) throws Exception {
		return new TextAnswer(getID() + "/Tabulation", new Analyses(this, cases, weights).tabulation(vars));
	}

	public Bookmark Descriptive(String cases, Boolean b, List vars, List weights, String format, String a) throws Exception {
		return new TextAnswer(getID() + "/Descriptive", new Analyses(this, cases, weights).descriptive((Variable) vars.get(0), Boolean.TRUE.equals(b)));
	}

	public Bookmark Breakdown(String cases, Variable measure, Variable breakVar, List weights, String format, String a) throws Exception {
		return new TextAnswer(getID() + "/Breakdown", new Analyses(this, cases, weights).breakdown(measure, breakVar));
	}

	public Bookmark XBreak(String cases, List vars, List weights, String format, String a) throws Exception {
		return new TextAnswer(getID() + "/XBreak", new Analyses(this, cases, weights).xbreak(vars));
	}

	public Bookmark Datalist(String cases, String mode, List vars, Vector v, String format, String a) throws Exception {
		return new TextAnswer(getID() + "/Datalist", new Analyses(this, cases, null).datalist(vars));
	}

	public Bookmark MultipleRegression(String cases, Variable dep, List preds, String method, String missing, List weights, Double d1, Double d2, String format, String a) throws Exception {
		return new TextAnswer(getID() + "/MultipleRegression", new Analyses(this, cases, weights).regression(dep, preds));
	}

	/**
	 * The distributors of the codebook (distrbtr).
	 */
	public List getStudyDistributors() {
		return new ArrayList<Organisation>(distributors);
	}

	/**
	 * The server's resources that name this study as related.
	 */
	public List getRelatedMaterials() {
		return server().getRelatedMaterials(getShortId());
	}

	public Bookmark Correlation(String cases, List vars, String missing, String type, List weights, String format, String a) throws Exception {
		return new TextAnswer(getID() + "/Correlation", new Analyses(this, cases, weights).correlation(vars, missing));
	}

	/**
	 * Makes a variable from the formula (see DerivedVariable), with the var ID V&lt;n&gt; (n after the
	 * largest number of the study's var IDs, never given twice); the microdata get its column.
	 */
	public synchronized RDFObject CreateDerivedVariable(String name, String label, String description, String formula, BasicExecutorLog log) throws Exception {
		Microdata data = getMicrodata();
		if (data == null) {
			throw new Exception("The study " + getID() + " has no microdata");
		}
		for (String varId : variables.keySet()) {
			if (varId.matches("V\\d{1,9}")) {
				lastVarNumber = Math.max(lastVarNumber, Integer.parseInt(varId.substring(1)));
			}
		}
		DerivedVariable variable = DerivedVariable.create(this, "V" + (lastVarNumber + 1), name, label, formula, data);
		lastVarNumber++;
		variables.put(variable.getVarID(), variable);
		derivedVariables.add(variable);
		server().register(variable);
		microdata = null;
		return variable;
	}

	/**
	 * Deletes a derived variable and its column.
	 */
	synchronized void removeDerivedVariable(DerivedVariable variable) {
		derivedVariables.remove(variable);
		variables.remove(variable.getVarID());
		server().unregister(variable);
		microdata = null;
	}

	/**
	 * The derived variables of the study, in the order they were made.
	 */
	public synchronized List GetDerivedVariables(BasicExecutorLog log) throws Exception {
		return new ArrayList<Variable>(derivedVariables);
	}

	public String getStdySubTitl() {
		return subTitle;
	}

	/**
	 * The chosen variables and cases in a zip (DataSubsets); the answer is the zip's URL. A study
	 * that server.xml marks restricted refuses it.
	 */
	public Bookmark Download(String vars, String cases, String format, boolean includeComputed) throws Exception {
		if (restricted) {
			throw new AccessDeniedException("The data of " + getLabel() + " are restricted");
		}
		return new TextAnswer(getID() + "/Download", DataSubsets.write(this, vars, cases, format, includeComputed));
	}

	/**
	 * Marks the study's data as restricted: downloads are refused.
	 */
	void restrictDownloads() {
		restricted = true;
	}
}
