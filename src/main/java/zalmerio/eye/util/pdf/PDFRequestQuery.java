package zalmerio.eye.util.pdf;

import java.util.HashMap;
import java.util.Map;

/**
 * The input of PDFUtil.createPDFRequest: string parameters such as url, html, outputFilePrefix,
 * the page header and footer settings, windowWidth and landscapeValue.
 */
public class PDFRequestQuery {

	protected Map<String, String> parameters = new HashMap<String, String>();

	public PDFRequestQuery() {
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

	public String toString() {
		return "parameters=" + parameters;
	}
}
