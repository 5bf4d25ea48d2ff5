package telnebex.webclient.profiler;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import telnebex.webclient.velocity.servlet.Parameters;

/**
 * The request of an item embedded in an area profile. It starts with the parameters of the
 * wrapped request; setParameter replaces a parameter's values, and every parameter getter
 * reflects the replaced values.
 */
public class ProfileRequest extends HttpServletRequestWrapper {

	private final Map<String, String[]> parameters;

	public ProfileRequest(HttpServletRequest request) {
		super(request);
		parameters = new LinkedHashMap<String, String[]>(request.getParameterMap());
	}

	/**
	 * Sets a parameter to a single value, replacing any values it had.
	 */
	public void setParameter(String name, String value) {
		parameters.put(name, new String[] { value });
	}

	/**
	 * Marks the request as running inside an area profile and tells whether it renders for a PDF.
	 *
	 * @param request the request to mark
	 * @param pdf true when the item is rendered for the PDF version of the profile
	 */
	public void setAdditionalAreaprofileParameters(ProfileRequest request, boolean pdf) {
		request.setParameter(Parameters.areaProfileKEY, "true");
		request.setParameter("forpdf", String.valueOf(pdf));
	}

	@Override
	public String getParameter(String name) {
		String[] values = parameters.get(name);
		return values != null && values.length > 0 ? values[0] : null;
	}

	@Override
	public String[] getParameterValues(String name) {
		return parameters.get(name);
	}

	@Override
	public Map getParameterMap() {
		return Collections.unmodifiableMap(parameters);
	}

	@Override
	public Enumeration getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}
}
