package telnebex.webclient.velocity.compute;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.Protocol;
import telnebex.api.faster.Study3;
import telnebex.api.faster.Variable;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.velocity.compute.views.ListVariableView;
import telnebex.webclient.velocity.compute.views.RecodeView;
import telnebex.webclient.velocity.compute.views.TwoVariableView;
import telnebex.webclient.velocity.compute.views.Views;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the compute view for creating, listing and deleting derived
 * variables, based on the request parameters
 */
public class ComputeView {

	/* Logging instance */
	private Log log = LogFactory.getLog(this.getClass());
	
	/* The request object */
	private HttpServletRequest request;
	
	/* is the variable updated */
	boolean update = false;
	
	/* The view itself */
	private Views view;
	
	/* Error message */
	private String errormessage;

	/* The variable object */
	private Variable variable;
	
	/* The study id */
	private String studyID;
	
	/* If the variable has been added */
	private boolean added;
	
	/**
	 * Constructor
	 * @param request The request
	 */
	public ComputeView(HttpServletRequest request) throws Exception {
		this.request = request;
		// All work happens here in the constructor, so a ComputeView reflects a single request and
		// is read afterwards only through its getters.
		this.setUp();
	}

	/**
	 * Setup calculation
	 * @throws Exception 
	 *
	 */
	private void setUp() throws Exception {		
		log.debug("Starting the compute view");
		/* Reset the added flag */
		added = false;
		
		/* Remove a selected variable */
		this.deleteVariable();
		
		/* Fetch derived variables */
		this.getDerivedVariabes();
		
		/* If the type is null, then we need to remove all the session objects */
		if (this.getType() == null) {
			// Without a scheme no operation is in progress, so every cached recode view is dropped
			// from the session.
			this.removeAllStoredSessionObjects();
		}
		
		/* Set the study id */
		this.setStudyID();
		
		/* Create the internal view */
		String type = this.getType();
		// No scheme means only the list of derived variables is shown, and view stays null.
		if (type == null) return;
		try {
			this.createOperations();
	
			// A variable is created only when the view yields a formula; otherwise the form is
			// shown again.
			if (view != null && view.getFormula() != null) {
				this.addVariableToServer();
			}
		} catch (Exception e) {
			// Runtime exceptions propagate to the caller; checked ones become the message returned
			// by getErrorMessage.
			if(e instanceof RuntimeException) {
				throw (RuntimeException)e;
			} else {
				errormessage = e.getMessage();
			}
		}
		log.debug("Ending the compute view");
	}

	/**
	 * Get variable
	 * @return variable
	 */
	public Variable getVariable() {
		return this.variable;
	}
	
	/**
	 * Update work
	 * @return
	 */
	public boolean getIfUpdated() {
		return this.update;
	}
	
	/**
	 * Work if successfully added
	 * @return
	 */
	public boolean getIfAdded() {
		return this.added;
	}
	
	/**
	 * Sets the study id
	 *
	 */
	public void setStudyID() {
		try {
			// On failure studyID keeps its previous value, which is null on a fresh instance.
			studyID  = Parameters.get().getStudy().get_stdyID();
		} catch (Exception e) {
			log.warn("Error in fetching studyID");
		}
	}
	
	/**
	 * Gets the study id
	 * @return
	 */
	public String getStudyID() {
		return studyID;
	}
	
	/**
	 * Gets the isEmpty boolean
	 * @return
	 */
	public boolean getIsEmtpy() {
		// True after a create or delete in this request, or when no scheme is selected.
		return (this.getIfUpdated() ? true : this.getType() == null);
	}
	
	
	/**
	 * Gets the type of the view
	 * @return
	 */
	private String getType() {
		return request.getParameter("scheme");
	}
	
	/**
	 * Remove all stored session recodes
	 *
	 */
	private void removeAllStoredSessionObjects() {
		// Names are collected first and removed afterwards, so the session is not changed while
		// its attribute names are being enumerated.
		Enumeration enumeration = request.getSession().getAttributeNames();
		List keys = new Vector();
		while (enumeration.hasMoreElements()) {
			String key = (String)enumeration.nextElement();
			// Matches the keys written in createOperations, which are the recodeVar parameter
			// followed by "recode".
			if (key.endsWith("recode")) {
				log.debug("Removing " + key + " from session.");
				keys.add(key);
			}
		}
		for (int i = 0; i < keys.size(); i++) {
			request.getSession().removeAttribute((String)keys.get(i));
		}
	}
	
	/**
	 * Delete a variable
	 *
	 */
	private void deleteVariable() {
		
		if (request.getParameter("delete") != null) {
			String varUrl = request.getParameter("derived");
			// Only an id found among the current study's derived variables is deleted; any other
			// value is ignored.
			if (varUrl != null && isDerivedVariable(varUrl)) {
				
				// Failures in lookup or removal are only logged, and update is still set below, so
				// the list is refreshed either way.
				try {
					Variable v = (Variable)Protocol.getDB().retrieve(varUrl);
					v.remove();
					v.Remove(null);
				} catch (Exception e) {
					log.warn("Error when removing derived variable, has it already been removed?");
				}
				log.debug("The object is removed, and is marked stale");
				update = true;
			}
		}
		
	}
	
	/**
	 * Checks that the url denotes a derived variable of the current study
	 * @param varUrl The url of the variable
	 * @return true if the variable is one of the study's derived variables
	 */
	private boolean isDerivedVariable(String varUrl) {
		List derives = this.getDerivedVariabes();
		if (derives == null) return false;
		for (int i = 0; i < derives.size(); i++) {
			Object o = derives.get(i);
			// IDs are compared as strings, so varUrl must equal String.valueOf(getID()) exactly.
			if (o instanceof Variable && varUrl.equals(String.valueOf(((Variable)o).getID()))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * To get all the derived variables
	 * @return
	 *
	 */
	public List getDerivedVariabes() {
		List derives = null;
		try {
			Study3 study = (Study3)Parameters.get().getStudy();
			derives = study.GetDerivedVariables(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Empty lists and lookup failures both come back as null, so callers only need to test for
		// null.
		return derives == null ? null : derives.size() > 0 ? derives : null;
	}
	
	/**
	 * Add the derived variable to the server
	 * @throws Exception 
	 */
	private void addVariableToServer() throws Exception {
		
		try {
			Study3 study = (Study3)Parameters.get().getStudy();
			// Name, label and formula come from the current view; the description is always the
			// same fixed text.
			variable = (Variable)study.CreateDerivedVariable(getVarName(), getLabel(), "A derived variable", getFormula(), null);			
			added = true;
			update= true;
			log.debug("The variable added: " + variable.getLabel()+ " with expression: " + variable.getExpression() + " with url " + variable.getID());
			// Clearing the view and the cached recode views makes the next request start with an
			// empty form.
			view = null;
			this.removeAllStoredSessionObjects();
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			} else {
				e.printStackTrace();
				errormessage = e.getMessage();
			}
		}
	}
	
	/**
	 * gets the error message
	 * @return
	 */
	public String getErrorMessage() {
		// An error reported by the view takes precedence over the one stored here.
		if (view != null && view.getErrorMessage() != null) {
			errormessage = view.getErrorMessage();
		}
		return errormessage;
	}
	
	/**
	 * Gets the view
	 * @return
	 */
	public Views getView() {
		return view;
	}
	
	/**
	 * Creates the view matching the selected scheme
	 * @throws Exception 
	 *
	 */
	private void createOperations() throws Exception {
		
		String type = getType();
		// Schemes match the Formula constants: 0, 1 and 8 take a list of variables, while 2, 5, 9
		// and 12 take one or two operands. Any other value leaves view null.
		if (type.equals("0") || type.equals("1") || type.equals("8")) {
			view = new ListVariableView(request, type);
		} else if (type.equals("2") || type.equals("5") || type.equals("9") || type.equals("12")) {
			view = new TwoVariableView(request, type);
		} else if (type.equals("20")) {
			// see if we have a view in the session
			if (request.getParameter("recodeVar") != null) {
				// A recode view is cached in the session per recode variable so its state survives
				// across requests; a cached one is bound to the new request and recalculated.
				if (request.getSession().getAttribute(request.getParameter("recodeVar") +"recode") != null) {
					view = (RecodeView)request.getSession().getAttribute(request.getParameter("recodeVar")+"recode");
					view.setRequest(request);
					((RecodeView)view).setUp(); // Recalculation
				} else {
					view = new RecodeView(request, type);
					request.getSession().setAttribute(request.getParameter("recodeVar")+"recode", view);
				}
			} else {
				view = new RecodeView(request, type);	
			}
			

		}
	}
	
	/**
	 * Gets the boolean value for can be executed
	 * @return
	 */
	public boolean getIfCanBeExecuted() {
		return view != null ? view.canBeExecuted() : false;
	}
	
	/**
	 * Gets the type
	 * @return
	 */
	public String getComputeType() {
		
		String type = getType();
		if (type == null) return null;
		
		// A non-numeric scheme throws NumberFormatException, and an unknown number gives null.
		int scheme = Integer.parseInt(type);
		if      (scheme == 2) return "sub";
		else if (scheme == 5) return "div";
		else if (scheme == 9) return "pct";
		else if (scheme == 12) return "pcGrw";
		else if (scheme == 0) return "add";
		else if (scheme == 1) return "mul";
		else if (scheme == 8) return "avg";
		else if (scheme == 20) return "recode";

		return null;
	}
	
	/**
	 * Gets the label for the variable from request
	 * @return
	 */
	public String getLabel() {
		if (view != null && view instanceof RecodeView) {
			return HTMLUtils.escapeHtml(((RecodeView)view).getLabel());
		}
		// A missing label becomes an empty string before escaping.
		return HTMLUtils.escapeHtml(request.getParameter("label") != null ? request.getParameter("label") : "");
	}
	
	/**
	 * Gets the variable name
	 * @return
	 */
	public String getVarName() {
		
		if (view != null && view instanceof RecodeView) {
			return ((RecodeView)view).getName();
		} else {
			StringBuilder toReturn = new StringBuilder();
			// Here view must be set. Operand names come first, then the operation and the time, so
			// age and income with scheme 2 give age_income_sub_ followed by the current
			// milliseconds.
			List<Variable> vars = view.getVariables();
			for (Variable v : vars) {
				toReturn.append(v.getName()).append("_");
			}
			toReturn.append(getComputeType()).append("_").append(System.currentTimeMillis());
			return toReturn.toString();
		}
	}
	
	/**
	 * Gets the formula
	 * @return
	 */
	public String getFormula() throws WebException {
		// Once an error has been recorded, no formula is returned.
		if (errormessage != null) return null;
		return view != null ? view.getFormula() : null;
	}
	
	/**
	 * Creates the form
	 * @return
	 */
	public List getForm() {
		
		List form = new Vector();
		Enumeration enumeration = request.getParameterNames();
		// Operation-specific parameters and the scheme are dropped, so the returned name/value
		// pairs carry only the remaining state.
		Hashtable remove = this.getParametersToRemove(true);
		while (enumeration.hasMoreElements()) {

			String parameter = (String)enumeration.nextElement();
			if (remove.containsKey(parameter)) {
				continue;
			}
			String values[] = request.getParameterValues(parameter);
			// A multi-valued parameter produces one entry per value.
			for (int i = 0; i < values.length; i++) {
				Hashtable table = new Hashtable();
				table.put("name", parameter);
				String key = values[i];
				// Only parameters starting with "cases" are HTML-escaped; other values are passed
				// through unchanged.
				if (parameter.startsWith("cases")) {
					key = HTMLUtils.escapeHtml(key);
				}
				table.put("value", key);
				form.add(table);
			}
		}
		
		return form;
	}
	
	/**
	 * Removes the parameters specific to an operation
	 * @param removeScheme if to remove scheme
	 * @return
	 */
	public static Hashtable getParametersToRemove(boolean removeScheme) {
		
		// Used as a set: only the keys matter, and every value is an empty string.
		Hashtable table = new Hashtable();
		table.put("remove", "");
		table.put("_cancelled", "");
		table.put("_opID", "");
		// getForm passes true; with false the scheme passes the filter.
		if (removeScheme) {
			table.put("scheme", "");
		}
		table.put("numValue", "");
		table.put("label", "");
		table.put("compVar", "");
		table.put("formula", "");
		table.put("execute", "");
		table.put("first", "");
		table.put("firstNum", "");
		table.put("second", "");
		table.put("secondNum", "");
		table.put("firstVar", "");
		table.put("secondVar", "");
		table.put("store", "");
		table.put("derived", "");
		table.put("delete", "");
		table.put("varname", "");
		// Recode-specific parameter names are excluded as well.
		table.putAll(RecodeView.exclude(true));
		return table;
	}
	
}
