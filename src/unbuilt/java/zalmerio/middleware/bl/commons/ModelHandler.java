/*
 * Base class that collects error messages into one log string. Subclasses append formatted
 * messages and check hasErrors; callers read the log with getErrorResults.
 */
package zalmerio.middleware.bl.commons;

public class ModelHandler {

	private StringBuilder errorLog;

	protected ModelHandler() {

		errorLog = new StringBuilder();
	}

	protected void appendError(String errorMsg, String... strings) {

		// replaces each {i} placeholder with the i-th argument
		for (int i = 0; i < strings.length; i++) {
			// Each {i} is replaced by strings[i]; "bad {0}" with "x" gives "bad x". Messages are
			// appended with no separator.
			errorMsg = errorMsg.replace("{" + i + "}", strings[i]);
		}

		errorLog.append(errorMsg);
	}

	public String getErrorResults() {

		return errorLog.toString();
	}

	protected boolean hasErrors() {

		return (errorLog.length() > 0);
	}

}
