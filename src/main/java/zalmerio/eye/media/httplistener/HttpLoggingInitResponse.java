/*
 * Holds the result of an HTTP logging init and renders it in the format named by the responseType
 * parameter: a JSON object, a "#"-separated string or an XML-style tag. Each format carries the
 * same four values: logger name, success flag, logging URL and logging level. Null values are
 * written as empty strings. initMessage, responeType and responseString appear in none of the
 * formats.
 */
package zalmerio.eye.media.httplistener;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;

import org.json.simple.JSONObject;

public class HttpLoggingInitResponse {
	public static final String HTTP_LOGGING_INIT_RESPONSE_TAG = "HttpLoggingInitResponse";
	public static final String LOGGER_NAME_PROP = "loggerName";
	public static final String SUCCESSFUL_PROP = "successful";
	public static final String LOGGING_URL_PROP = "loggingUrl";
	public static final String LOGGING_LEVEL_PROP = "loggingLevel";
	
	protected String loggerName = null;
	protected String loggingUrl = null;
	protected String loggingLevel = null;
	protected String responeType = null;
	protected String responseString = null;
	protected boolean successful = false;
	protected String initMessage = null;
	
	/**
	 * A missing or unrecognised responseType falls back to the string format;
	 * HttpListenersManager.initHttpListener instead defaults to JSON.
	 */
	public String getResponse(HttpServletRequest request) {
		String responseType = request.getParameter(HttpListenerInstance.RESPONSE_TYPE_PARAM);
		
		if (responseType != null) {
			if (responseType.equals(HttpListenersManager.RESPONSE_TYPE_JSON)) {
				return getJsonResponse();
			} else if (responseType.equals(HttpListenersManager.RESPONSE_TYPE_XML)) {
				return getXMLElementResponse();
			} else if (responseType.equals(HttpListenersManager.RESPONSE_TYPE_STRING)) {
				return getStringResponse();
			} 
		}
		
		return getStringResponse();
	}
	
	/**
	 * Every value in the JSON is a string, so successful is written as "true" or "false", not as a
	 * JSON boolean.
	 */
	public String getJsonResponse(){
		 JSONObject jsonObj = new JSONObject();
		 HashMap responseMap = getProperties();
	     jsonObj.putAll( responseMap );
	     
		 return jsonObj.toJSONString();
	 }
	
	/**
	 * Always holds exactly four keys, with null values replaced by empty strings.
	 */
	public HashMap getProperties() {
		HashMap<String, String> map = new HashMap<String, String>();
		
		String loggerName = getLoggerName();
		if (loggerName == null) loggerName = "";
		map.put(LOGGER_NAME_PROP, loggerName);
		
		map.put(SUCCESSFUL_PROP, String.valueOf(isSuccessful()));
		
		String loggingUrl = getLoggingUrl();
		if (loggingUrl == null) loggingUrl = "";
		map.put(LOGGING_URL_PROP, loggingUrl);
		
		String loggingLevel = getLoggingLevel();
		if (loggingLevel == null) loggingLevel = "";		
		map.put(LOGGING_LEVEL_PROP, loggingLevel);
						
		return map;
	}
	
	/**
	 * Fields are joined in a fixed order with "#": loggerName "app", unsuccessful, no URL and
	 * level "INFO" give "app#false##INFO".
	 */
	public String getStringResponse() {
		StringBuffer sb = new StringBuffer();
		String loggerName = getLoggerName();
		if (loggerName == null) loggerName = "";
		sb.append(loggerName);
		
		sb.append("#" +String.valueOf(isSuccessful()));
		
		String loggingUrl = getLoggingUrl();
		if (loggingUrl == null) loggingUrl = "";
		sb.append("#" +loggingUrl);
		
		String loggingLevel = getLoggingLevel();
		if (loggingLevel == null) loggingLevel = "";		
		sb.append("#" +loggingLevel);
		
		return sb.toString();
	}
	
	/**
	 * Values are written unquoted: the example used for getStringResponse gives
	 * "<HttpLoggingInitResponse loggerName=app successful=false loggingUrl= loggingLevel=INFO".
	 */
	public String getXMLElementResponse() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("<" + HTTP_LOGGING_INIT_RESPONSE_TAG);
		
		String loggerName = getLoggerName();
		if (loggerName == null) loggerName = "";		
		sb.append(" " + LOGGER_NAME_PROP+ "=" + loggerName);		
		
		sb.append(" " + SUCCESSFUL_PROP + "=" + isSuccessful());
		
		String loggingUrl = getLoggingUrl();
		if (loggingUrl == null) loggingUrl = "";
		sb.append(" " + LOGGING_URL_PROP + "=" + loggingUrl);
		
		String loggingLevel = getLoggingLevel();
		if (loggingLevel == null) loggingLevel = "";
		sb.append(" " + LOGGING_LEVEL_PROP + "=" + loggingLevel);
		
		return sb.toString();
	}
	
	/**
	 * Marks the response failed and stores the message, which is kept in initMessage only and
	 * appears in none of the rendered formats.
	 */
	public void setErrorMessage(String msg) {
		setSuccessful(false);
		setInitMessage(msg);
	}

	public String getLoggerName() {
		return loggerName;
	}

	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public String getLoggingUrl() {
		return loggingUrl;
	}

	public void setLoggingUrl(String loggingUrl) {
		this.loggingUrl = loggingUrl;
	}

	public String getLoggingLevel() {
		return loggingLevel;
	}

	public void setLoggingLevel(String loggingLevel) {
		this.loggingLevel = loggingLevel;
	}

	public String getResponeType() {
		return responeType;
	}

	public void setResponeType(String responeType) {
		this.responeType = responeType;
	}

	public String getResponseString() {
		return responseString;
	}

	public void setResponseString(String responseString) {
		this.responseString = responseString;
	}

	public String getInitMessage() {
		return initMessage;
	}

	public void setInitMessage(String initMessage) {
		this.initMessage = initMessage;
	}
}
