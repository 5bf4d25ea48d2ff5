package telnebex.webclient.velocity.compute.views;

import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.velocity.compute.Formula;

/**
 * Abstract superclass for implementing a class that creates mathformulas.
 * 
 */

public abstract class Views {

	protected HttpServletRequest request;
	protected int scheme;
	protected ResourceBundle translation;
	protected String errormessage;

	/**
	 * constructor taking the request and scheme
	 * 
	 * @param request
	 *            the request
	 * @param type
	 *            the type
	 */

	public Views(final HttpServletRequest request, final String type) {
		this.request = request;
		// type must be an integer string; otherwise NumberFormatException escapes the constructor.
		scheme = Integer.parseInt(type);
		translation = WebviewTranslation.getTranslation();
	}

	public abstract boolean canBeExecuted();

	/**
	 * Only the exact value "true" requests execution.
	 */
	protected boolean getIfExecuteIsRequested() {
		if (request.getParameter("execute") != null
		    && request.getParameter("execute").equals("true")) {
			return true;
		}
		return false;
	}

	public abstract String getFormula() throws WebException;

	public abstract List getVariables();

	/**
	 * Creates a formula from the given operation type, the variables of this
	 * view and the constant.
	 * 
	 * @param type
	 *            the type if the operation
	 * @param constant
	 *            the constant
	 * @param constString
	 *            the String representation of the constant
	 * @return the string that is the mathformula.
	 * @throws WebException
	 */

	protected String createFormula(final int type, final double constant,
	    final String constString) throws WebException {
		// getVariables is evaluated here, so the formula uses the variables named in the current
		// request.
		return new Formula().createFormula(type, getVariables(), constant,
		                                   request, constString);
	}

	/**
	 * If the object is reused it you can use this method to reset the httprequest
	 */

	public void setRequest(final HttpServletRequest request) {
		// Translation is fetched again with the new request; scheme and errormessage keep their
		// earlier values.
		this.request = request;
		translation = WebviewTranslation.getTranslation();
	}

	/**
	 * Returns the error message set when the formula could not be created.
	 * 
	 * @return the error message
	 */

	public String getErrorMessage() {
		return errormessage;
	}

}
