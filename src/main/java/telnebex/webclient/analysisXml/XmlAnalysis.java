/*
 * Base for analyses that build a Bookmark, execute it and turn the returned MIME content into
 * TelnebexData. Subclasses supply createBookmark and run, and executeIt chains createBookmark,
 * executeBookmark and parseData for them. parseData keeps the raw text in content for
 * getXmlOutput. It then feeds that text to DataParser3 with the weighting flag from isWeighted and
 * the optional label texts from setStrings, so setStrings must be called before parsing to take
 * effect. createVariables and createWeight turn the Variable lists into ID strings.
 */
package telnebex.webclient.analysisXml;

import java.util.List;

import telnebex.api.Bookmark;
import telnebex.api.MIMEObject;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.client.app.explorer.data.DataParser3;
import telnebex.client.app.explorer.data.TelnebexData;
import telnebex.webclient.exception.analysis.AnalysisException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class XmlAnalysis {
	protected Log log = LogFactory.getLog(getClass());
	public static final int TABULATE = 0;
	public static final int DESCRIPTIVE = 1;
	public static final int SCATTERPLOT = 2;
	public static final int REGRESSION = 3;
	public static final int CORRELATION = 4;
	
	/**
	 * The constructor always overwrites this TABULATE default with its type argument.
	 */
	protected int type = TABULATE; 
	protected Study study;
	protected boolean useXml;
	protected String cases;
	protected List weights;
	protected String merge;
	protected String keys;
	protected String content;
	protected List variables;
	private String ALL_LEVEL;
	private String CATEGORIES;
	
	protected XmlAnalysis(Study study, int type, boolean useXml, String cases, List weights, List variables) {
		this.study = study;
		this.type = type;
		this.useXml = useXml;
		this.cases = cases;
		this.weights = weights;
		this.variables = variables;
		keys = "";
		// merge becomes "XML" only when useXml is true; otherwise it stays null.
		if(useXml) {
			merge= "XML";
		}

	}
	
	protected abstract Bookmark createBookmark() throws Exception;
	
	public String getXmlOutput() {
		return content;
	}
	
	public abstract TelnebexData run() throws Exception;
	
	protected MIMEObject executeBookmark(Bookmark bookmark) throws Exception {
		return bookmark.execute();
	}
	
	protected TelnebexData executeIt() throws Exception {
		return parseData(executeBookmark(createBookmark()).getContent());
	}
	
	protected TelnebexData parseData(String input) throws Exception {
		// Kept so getXmlOutput returns the raw text of the last parsed output.
		content = input;

		DataParser3 parser = new DataParser3();
		if(CATEGORIES != null) {
			parser.setCategoryText(CATEGORIES);
		}
		if(ALL_LEVEL != null) {
			parser.setAllText(ALL_LEVEL);
		}
		return parser.getDataFromString(content, isWeighted());		
	}
	
	/**
	 * A null or empty weights list both give false, so the parser is told the data is unweighted.
	 */
	protected boolean isWeighted() {
		if(weights == null) {
			return false;
		} else {
			return (weights.size() > 0);
		}
	}

	/**
	 * Keeps list order, so vars[i] is the ID of the i-th Variable; variables must not be null.
	 */
	protected String[] createVariables() {
		String[] vars = new String[variables.size()];
		for (int i = 0; i < variables.size(); i++) {
			Variable variable = (Variable)variables.get(i);
			vars[i] = variable.getVarID();
		}
		return vars;
	}

	/**
	 * Joins the weight IDs with " , ", e.g. IDs w1 and w2 give "w1 , w2"; an empty list gives an
	 * empty string, and a null list throws.
	 */
	protected String createWeight() {
		StringBuffer buffer = new StringBuffer();
		for(int i = 0; i < weights.size(); i++) {
			Variable variable = (Variable)weights.get(i);	
			if(i>0) {
				buffer.append(" , ");
			}
			buffer.append(variable.getVarID());
		}
		return buffer.toString();	
	}
	
	/**
	 * Method to check for an error in the output if it is returned by the server.
	 * The checks are currently performed on the xml output. 
	 * @param content The output from the executed call.
	 * 
	 * @throws AnalysisException
	 */
	protected void checkForError(String content) throws AnalysisException {
		// Find the error
		int indeks = content.indexOf("<error>");
		// The message starts 7 characters after the match, which is the length of "<error>", and
		// ends at the first "</error>".
		if(indeks != -1) {
			log.debug("Found an error in the output");
			int end = content.indexOf("</error>");
			throw new AnalysisException(content.substring(indeks + 7, end));
		}
	}
	
	/**
	 * Takes effect on the next parseData call; a null value leaves the parser's own default text
	 * in place.
	 */
	public void setStrings(String ALL_LEVEL, String CATEGORIES) {
		this.ALL_LEVEL = ALL_LEVEL;
		this.CATEGORIES = CATEGORIES;
	}

}
