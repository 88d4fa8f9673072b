package zalmerio.eye.util.pdf;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.site.UserContext;

/**
 * The HTML page to export, as PDFUtil.createHTMLRequest builds it: its url (or the html file it
 * was written to), the mode (PDFUtil.MODE_CLIENT or MODE_SERVER), the base url and directory, the
 * requesting user, and the parameters of the PDF to make from it (outputFilePrefix, page header
 * and footer, landscapeValue ...).
 */
public class HTMLRequest {

	protected String url = null;

	protected String html = null;

	protected int mode = PDFUtil.MODE_SERVER;

	protected String baseUrl = null;

	protected String baseDirectory = null;

	protected UserContext userContext = null;

	protected Map<String, String> parameters = new HashMap<String, String>();

	public HTMLRequest() {
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}

	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public void addParameter(String key, String value) {
		parameters.put(key, value);
	}

	/**
	 * The parameter's value, or null when it was not set.
	 */
	public String getParameter(String key) {
		return parameters.get(key);
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public String toString() {
		return "[url=" + url + ", html=" + html + ", mode=" + mode + ", parameters=" + parameters + "]";
	}
}
