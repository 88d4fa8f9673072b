package zalmerio.eye.util.pdf;

import java.util.HashMap;
import java.util.Map;

/**
 * The input of PDFUtil.createHTMLRequest: string parameters (the export request's parameters,
 * such as pdfType, mode, dashboardId) and object attributes (such as the HTTP request or the
 * widget data requests).
 */
public class HTMLRequestQuery {

	protected Map<String, String> parameters = new HashMap<String, String>();

	protected Map<String, Object> attributes = new HashMap<String, Object>();

	public HTMLRequestQuery() {
	}

	public void addParameter(String key, String value) {
		parameters.put(key, value);
	}

	/**
	 * The parameter's value, or null when it was not given.
	 */
	public String getParameter(String key) {
		return parameters.get(key);
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void addAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public String toString() {
		return "parameters=" + parameters + ", attributes=" + attributes.keySet();
	}
}
