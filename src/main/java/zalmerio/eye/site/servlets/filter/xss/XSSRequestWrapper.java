package zalmerio.eye.site.servlets.filter.xss;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.util.inputvalidation.URLInputValidator;

/**
 * Request handed on by {@link XSSFilter}: every parameter value read through it
 * is cleaned by the {@link URLInputValidator} that applies to the parameter name.
 * Parameters for which no validator applies are passed as they are and printed
 * to the log (unhandled parameters).
 */
public class XSSRequestWrapper extends HttpServletRequestWrapper {

	protected static Logger log = Logger.getLogger(XSSRequestWrapper.class);

	/**
	 * the validator of the requested URL; null when only printing applies
	 */
	protected URLInputValidator urlInputValidator;

	public XSSRequestWrapper(HttpServletRequest request, URLInputValidator urlInputValidator) {
		super(request);
		this.urlInputValidator = urlInputValidator;
	}

	/**
	 * the validator for the given parameter name, or null if none applies
	 */
	protected URLInputValidator getParamValidator(String name) {
		URLInputValidator paramValidator = null;
		if (urlInputValidator != null && name != null) {
			paramValidator = urlInputValidator.getParamNameInputValidator(name);
		}
		if (paramValidator == null) {
			log.info("Unhandled parameter: " + name + " for URL: " + getRequestURI());
		}
		return paramValidator;
	}

	protected String cleanValue(URLInputValidator paramValidator, String value) {
		if (paramValidator == null || value == null) {
			return value;
		}
		return paramValidator.stripXSS(value);
	}

	@Override
	public String getParameter(String name) {
		String value = super.getParameter(name);
		if (value == null) {
			return null;
		}
		return cleanValue(getParamValidator(name), value);
	}

	@Override
	public String[] getParameterValues(String name) {
		String[] values = super.getParameterValues(name);
		if (values == null) {
			return null;
		}
		URLInputValidator paramValidator = getParamValidator(name);
		String[] cleanValues = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			cleanValues[i] = cleanValue(paramValidator, values[i]);
		}
		return cleanValues;
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> params = super.getParameterMap();
		HashMap<String, String[]> cleanParams = new HashMap<String, String[]>();
		Iterator<Map.Entry<String, String[]>> it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String[]> entry = it.next();
			String[] values = entry.getValue();
			if (values == null) {
				cleanParams.put(entry.getKey(), null);
				continue;
			}
			URLInputValidator paramValidator = getParamValidator(entry.getKey());
			String[] cleanValues = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				cleanValues[i] = cleanValue(paramValidator, values[i]);
			}
			cleanParams.put(entry.getKey(), cleanValues);
		}
		return cleanParams;
	}
}
