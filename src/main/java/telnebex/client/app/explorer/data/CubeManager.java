package telnebex.client.app.explorer.data;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import telnebex.api.MIMEObject;
import telnebex.api.faster.Cube;
import telnebex.client.app.explorer.MDXQuery;
import telnebex.webclient.utils.CompatibilityUtils;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;

/**
 * The CubeManager manages accces to a cube.
 * It also controls the requests to the server to maintain the matrix of available data
 * 
 */
public class CubeManager implements PropertyChangeListener {

	/**
	 * Every query for default data and for missing cells goes to this cube.
	 */
	private Cube cube; // The cube to query
	private TabulateData data; // The data and metadata for the main table
	private MDXQuery query;
	private List listeners;
	private String actionCommand;
	private boolean useGUI; // operate with a GUI
	private CubeManagerErrorHandler errorHandler; // error reporteed if not in GUI mode
	private Log log = LogFactory.getLog(getClass());
	private Boolean hasInputSource; // set to true or false depending on the webclient version

	/**
	 * Creates a CubeManager for a cube
	 * @param cube the cube to be managed
	 * @param gui operate with a GUI 
	 */
	public CubeManager(Cube cube, boolean gui) {
		this.cube = cube;
		this.listeners = new ArrayList();
		this.actionCommand = "";
		this.useGUI = gui;
	}

	/**
	 * Constructor to create a CubeManager for a cube
	 * GUI mode is assumed
	 * 
	 * @param cube the cube to be managed
	 */
	public CubeManager(Cube cube) {
		this(cube, true);
	}

	/**
	 * Sets the CubeManagerErrorHandler for this CubeManager
	 * The CubeManagerErrorHandler interface is used to process any errors
	 * which happens when CubeManager is not operated with a GUI.
	 * @param errorHandler the CubeManagerErrorHandler which can handle errors
	 */
	public void setErrorHandler(CubeManagerErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	/**
	 * Gets the default data and metadat for a cube.
	 * TabulateData for the main table is set to the data
	 * returned when this method is called.
	 * 
	 * @return the default data (TabulateData)
	 * @throws Exception if there is a problem communicating with the server
	 */
	public TabulateData getDefaultCubeData() throws Exception {
		return getDefaultCubeData(true);
	}

	/**
	 * Asks the cube for its default view and parses the reply through its InputSource or its
	 * String content, whichever the MIME object supports. getData is passed straight to the query.
	 */
	public TabulateData getDefaultCubeData(boolean getData) throws Exception {
		MIMEObject result = cube.Query("getDefaultCube=@cubepath@", getData, true).execute();
		// The compatibility check runs at most once per manager. The result is cached and reused
		// by patch.
		if (hasInputSource == null) {
			hasInputSource = CompatibilityUtils.hasMIMEInputSource();
		}
		if (hasInputSource) {
			return getDefaultCubeData(result.getInputSource());
		} else {
			return getDefaultCubeData(result.getContent());
		}

	}

	/**
	 * Returns the data and the metadata as TabulateData.
	 * The xml snippet must be a spss cube. 
	 * This method also initializes the MDXQuery which is needed when querying the server for additional data.
	 * 
	 * @param data a snippet of spss cube XML containing contingetncy table and metadata
	 * @return Return the <code>TabulateData</code> obtained from parsing data
	 */
	public TabulateData getDefaultCubeData(String data) {
		return getDefaultCubeData(new InputSource(new StringReader(data)));
	}

	/**
	 * Parses only on the first call. Later calls return the cached TabulateData and ignore the
	 * input. A parse failure is logged and leaves data null, so the caller gets null and the next
	 * call parses again.
	 */
	public TabulateData getDefaultCubeData(InputSource in) {
		if (this.data == null) {
			try {
				CubeParser parser = getCubeParser(null);
				parser.setCubeId(getCubeID());
				addTranslation(parser);
				this.data = parser.getDataFromString(in, false);
				this.data.getTable().setCubeManager(this);
				// The MDXQuery from this same parser is what later requests for missing cells are
				// built from.
				this.query = parser.getMDXQuery();
			} catch (Exception e) {
				log.error(e, e);
			}
		}
		return data;
	}

	/**
	 * Updates the main table to match the view generated.
	 */
	public void updateMatrix() {
		// Notify listeners that we have finished modifying the table
		for (Iterator iter = listeners.iterator(); iter.hasNext();) {
			// Listeners are told before any missing cells are fetched, all with the same action
			// command.
			ActionListener actionListener = (ActionListener) iter.next();
			actionListener.actionPerformed(new ActionEvent(this, 0, actionCommand));
		}


		// Only cells the current view needs are requested. When none are needed, no server call is
		// made.
		List cellCodes = this.data.getTable().getRequiredCellCodes();
		if (cellCodes.isEmpty()) {
			return;
		}

		// Query the cube for the new cells to be put into the matrix.
		log.debug("Need " + cellCodes.size() + " new cells to realize this view");
		// Cells are fetched here only without a GUI. In GUI mode this method stops after notifying
		// listeners. Failures go to the error handler, and are logged if none is set.
		if(!useGUI) {
			try {
				MIMEObject result = queryCube(cellCodes);
				patch(result, cellCodes);
				log.debug("Patched the matrix with the new cells");
			} catch (Exception e) {
				if(errorHandler != null) errorHandler.cubeError(e);
				else log.error(e, e);
			}
		}
	}

	private void patch(MIMEObject result, List cellCodes) throws Exception {
		// Dummy cells for every requested code are added first, and the parser is built on the
		// existing matrix instead of a new one.
		data.getTable().setDummyCells(cellCodes);

		CubeParser parser = getCubeParser(data.getTable());
		addTranslation(parser);
		if (hasInputSource == null) {
			hasInputSource = CompatibilityUtils.hasMIMEInputSource();
		}
		if (hasInputSource) {
			parser.getDataFromString(result.getInputSource(), false);
		} else {
			parser.getDataFromString(result.getContent(), false);
		}

		this.data.changed();
		data.notifyObservers(new TelnebexDataModelUpdate(2));
	}

	/* Get the "ALL" and "CATEGORIES" text from the translation file */
	private void addTranslation(CubeParser parser) {
		// Both keys must exist in the translation bundle, because ResourceBundle.getString throws
		// MissingResourceException otherwise.
		ResourceBundle translation = Parameters.get().getTranslation();
		String ALL_LEVEL = translation.getString("ALL_LEVEL");
		String CATEGORIES = translation.getString("CATEGORIES");

		parser.setAllText(ALL_LEVEL);
		parser.setCategoryText(CATEGORIES);
	}


	/**
	 * <p> Factory method for creating a CubeParser. </p>
	 * <p> Note! The actual parser used by the CubeManager may be overrided by subclass implementations.
	 * @param matrix
	 * @return the parser to be used by the cubemanager.
	 */
	protected CubeParser getCubeParser(Matrix matrix) {
		// Subclasses may override this to supply another parser. A null matrix asks for a parser
		// without an existing matrix.
		return CubeParserFactory.getCubeParser(matrix);
	}

	private MIMEObject queryCube(List cellCodes) throws Exception {
		// The request covers only the given cell codes. The reply is parsed in patch.
		String xmlRequest = this.query.getXMLRequestContrib(cellCodes);
		return cube.Query(xmlRequest, true, false).execute();
	}

	/**
	 * Property change events are ignored.
	 */
	public void propertyChange(PropertyChangeEvent event) {
	}

	public void addActionListener(ActionListener ac) {
		listeners.add(ac);
	}

	public void setActionCommand(String ac) {
		this.actionCommand = ac;
	}

	private String getCubeID() {
		return cube.getID().toString();
	}

	public Cube getCube() {
		return cube;
	}
}
