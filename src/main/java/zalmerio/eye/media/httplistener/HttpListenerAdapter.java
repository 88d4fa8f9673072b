/*
 * Turns each HTTP request sent to a listener into log events. message delegates to messageVer1,
 * which chooses the character encoding, gathers client details and reads a JSON payload from the
 * data parameter or the body. It then hands one event per JSON object to the shared
 * ZalmerioDataMessagesListener, after an optional pre-write transform. Failures are counted in
 * errorCount, and only the first maxErrorCount are logged.
 */
package zalmerio.eye.media.httplistener;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerRecordHandler;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.ListenersRecordHandlerFactory;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.PreWriteListenerRecordHandler;
import zalmerio.eye.data.util.ZalmerioDataMessage;
import zalmerio.eye.data.util.listeners.ZalmerioDataMessagesListener;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.util.StringUtil;

public class HttpListenerAdapter {
	
	public static final String RESPONSE_TYPE_PARAM = "responseType";
	public static final String TIMESTAMP_PARAM = "timestamp";
	public static final String DATA_PARAM = "data";
	public static final String LOG_NAME_PARAM = "logName";
	public static final String HOST_NAME_PARAM = "hostName";
	public static final String LAYOUT_PARAM = "layout";
	public static final String URL_PARAM = "url";

	public static final String CONTENT_TYPE = "Content-Type";
	public static final String JSON_CONTENT_TYPE = "application/json";
	public static final String JSON_UTF8_ENCODING = "UTF-8";
	

	protected int version = 1;
	
	protected String listenerAccountInfoId = null;
	protected String listenerAccountInfoName = null;
	protected ListenerAccountInfo listenerAccountInfo = null;
	protected boolean initialized = false;
	/**
	 * Caps how many failures are logged; once errorCount reaches it, no further failures are
	 * logged.
	 */
	protected int maxErrorCount = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("listeners.http.maxErrorCounts", 10);
	protected boolean useDefaultEncodingForJSON = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.http.useDefaultEncodingForJSON", true);
	protected String defaultCharset = Configuration.getInstance().getPropertiesManager().getProperty("listeners.http.defaultCharset", null);
	
	//FOR DEBUG
	protected boolean loggerEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.http.preWrite.loggerEnabled", false);
	/**
	 * A cached pre-write handler older than this many milliseconds (60000 by default) is fetched
	 * again.
	 */
	protected long preWriteHandlerUpdateIntervalMS = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("listeners.http.preWrite.handlerUpdateIntervalMS", 60000L);
	protected long lastPreWriteHandlerUpdate = -1;
	protected GeneralListenerRecordHandler preWriteHandler = null;
	
	/**
	 * Header names read once, from a comma-separated property, and copied into every JSON object;
	 * null disables the copying.
	 */
	public static String[] HTTP_HEADERS = null;

	static {
		String headersStr = Configuration.getInstance().getPropertiesManager().getProperty("listeners.httplisteners.headers", null);
		if(headersStr != null && headersStr.length() > 0) {
			HTTP_HEADERS = headersStr.split(",");
		}
	}
	
	/**
	 * Works because defaultCharset is declared above it, and field initialisers run in declaration
	 * order.
	 */
	protected boolean hasDefaultEncoding = StringUtil.isNotEmpty(defaultCharset);

	protected int errorCount = 0;

	protected static final Logger log = Logger.getLogger(HttpListenerAdapter.class);

	/**
	 * A null account info leaves id and name null and the version at 1.
	 */
	public HttpListenerAdapter(ListenerAccountInfo listenerAccountInfo) {

		if(listenerAccountInfo != null) {
			this.listenerAccountInfoId = listenerAccountInfo.getId();
			this.listenerAccountInfoName = listenerAccountInfo.getName();
			this.listenerAccountInfo = listenerAccountInfo;
			this.version = listenerAccountInfo.getVersion();
		}
	}

	/**
	 * Ignores its arguments and returns a new default response.
	 */
	public HttpLoggingInitResponse init(HttpServletRequest request, ListenerAccountInfo listenerAccountInfo) {

		return new HttpLoggingInitResponse();
	}

	
  public void message(HttpServletRequest request) throws Exception {
  	
		// Every Throwable is caught and counted here, so callers never see a handling failure.
		try {
			messageVer1(request);
		} catch(Throwable e) {
			if(errorCount < maxErrorCount) {
	  		log.error("Failed to handle event", e);
			}
			errorCount++;
		}
  	
  }
  
  protected void messageVer1(HttpServletRequest request) throws Exception {
  	String sourceId = listenerAccountInfoId;
  	String remoteHost = request.getRemoteHost();
  	
  	String localServer = Configuration.getMachineNameUid();
  	
  	String userAgent = request.getHeader("User-Agent");
  	if(userAgent == null) {
  		userAgent = "-";
  	}
  	
  	String xForwarderFor = request.getHeader("X-Forwarded-For");
  	if(xForwarderFor == null) {
  		xForwarderFor = "-";
  	}
  	
  	// The encoding must be set before any getParameter or getReader call, since the servlet API
  	// ignores setCharacterEncoding after the body is read; so charset comes from the raw query
  	// string. Order: explicit charset, then UTF-8 for an exact application/json Content-Type (one
  	// carrying parameters does not match), then the default only if none is declared.
  	String charset = getQueryParameter(request, "charset");
  	if(charset != null) {
  		request.setCharacterEncoding(charset);
  	} else if(useDefaultEncodingForJSON && JSON_CONTENT_TYPE.equals(request.getHeader(CONTENT_TYPE))) {
  		request.setCharacterEncoding(JSON_UTF8_ENCODING);
  	} else if(hasDefaultEncoding) {
  		if(request.getCharacterEncoding() == null) {
  			request.setCharacterEncoding(defaultCharset);
  		}
  	}
  	
  	String logName = request.getParameter(LOG_NAME_PARAM);
  	if(logName == null || logName.length() == 0) {
  		logName = "-";
  	}
  	
  	// One timestamp per request, shared by every event built from it.
  	long timestamp = System.currentTimeMillis();
  	
  	// getSession creates a session when the client has none, so every event carries a session id.
  	String sessionId = request.getSession().getId();
  	String layout = request.getParameter(LAYOUT_PARAM);
  	if(layout == null || layout.length() == 0) {
  	  layout = "JSON";
    }
  	
  	String hostName = request.getParameter(HOST_NAME_PARAM);
  	if(hostName != null) {
  		hostName = hostName.trim();
  	}
  	// A hostName parameter replaces the remote host after trimming unless it is blank, "-", or
  	// contains "{"; for example " web01 " becomes "web01".
  	if(hostName != null && hostName.length() > 0 && !hostName.equals("-") && !hostName.contains("{")) {
  		remoteHost = hostName;
    }
  	
  	String data = request.getParameter(DATA_PARAM);
  	
  	BufferedReader br = request.getReader();
  	// Without a data parameter, the body lines are concatenated with no separator between them.
  	if(data == null) {
  		StringBuffer sb = new StringBuffer();
  		String line = null;
  		while ((line = br.readLine()) != null) {
  			sb.append(line);
			}
  		
    	data = sb.toString();
  	}
  	
  	if(data != null) {
  		JSONParser jsonParser = new JSONParser();
  		try {
  			Object obj = jsonParser.parse(data);
    		
    		JSONArray array = null;
    		// A single object is wrapped in an array; any other JSON value, such as a number,
    		// leaves array null and sends nothing.
    		if(obj instanceof JSONArray) {
    			array = (JSONArray) obj;
    		} else if(obj instanceof JSONObject) {
    			array = new JSONArray();
    			array.add(obj);
    		}
    		if(array != null) {
    			for (int i=0; i<array.size(); i++) {
    				// A non-object element throws ClassCastException into the catch below, after
    				// the earlier elements have already been sent.
    				JSONObject jsonObj = (JSONObject)array.get(i);
    				
    				if (HTTP_HEADERS != null) {
    					for(int j = 0; j < HTTP_HEADERS.length; j++) {
    						String headerName = HTTP_HEADERS[j];
    						String headerValue = request.getHeader(headerName);
    						if(headerValue == null) {
    							headerValue = "-";
    						}
    						// Configured headers overwrite any same-named payload key, using "-"
    						// for headers the request lacks.
    						jsonObj.put(headerName, headerValue);
    					}
    				}
    				
    				data = jsonObj.toJSONString();

    				// Bracketed fields: timestamp, log name, fixed tag, machine uid, remote host,
    				// X-Forwarded-For, User-Agent, session id and layout, then the JSON text.
    				String event = "XPLG:[" + timestamp + "] " + 
    						           "[" + logName + "] " +
    						           "[xpologext_http_listener_json] " + 
    						           "[" + localServer + "] " + 
    						           "[" + remoteHost + "] " + 
    						           "[" + xForwarderFor + "] " +
    						           "[" + userAgent + "] " +
    						           "[" + sessionId + "] " +
    						           "[" + layout + "] " + data;
   						
    				ZalmerioDataMessage dataMessage = new ZalmerioDataMessage(1, sourceId, timestamp, event, remoteHost);
    				handlePreWrite(dataMessage);
    				ZalmerioDataMessagesListener.getInstance().message(dataMessage);
    			}
    		}
  		} catch(Exception e) {
  			// On a parse failure the raw data is still sent as a single event in the same format.
  			String event = "XPLG:[" + timestamp + "] " + 
       		           "[" + logName + "] " +
       		           "[xpologext_http_listener_json] " + 
       		           "[" + localServer + "] " + 
       		           "[" + remoteHost + "] " + 
       		           "[" + xForwarderFor + "] " +
       		           "[" + userAgent + "] " +
       		           "[" + sessionId + "] " +
       		           "[" + layout + "] " + data;
      						  						
  			ZalmerioDataMessage dataMessage = new ZalmerioDataMessage(1, sourceId, timestamp, event, remoteHost);
    				
       		handlePreWrite(dataMessage);
       		
       		ZalmerioDataMessagesListener.getInstance().message(dataMessage);
      		
      		// Here errorCount grows only while it is below the cap.
      		if(errorCount < maxErrorCount) {
          	log.error("Failed to parse data string " + data, e);
          	errorCount++;
      		}
  		}
  	}
  }
   
  
  protected void handlePreWrite(ZalmerioDataMessage dataMessage) {
  	
		// The property is read on every call, so switching it takes effect without rebuilding the
		// adapter.
		if(!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.http.preWrite.enabled", false)) {
			return;
		}
		
		if(listenerAccountInfo == null) {
			return;
		}
		
	  // Refetches when nothing is cached or the last fetch is older than the interval; a null
	  // result is fetched again on the next call.
	  if(preWriteHandler == null || System.currentTimeMillis() - lastPreWriteHandlerUpdate > preWriteHandlerUpdateIntervalMS) {
  		preWriteHandler = ListenersRecordHandlerFactory.getInstance().getPreWriteListenerRecordHandler(listenerAccountInfo);
  		lastPreWriteHandlerUpdate = System.currentTimeMillis();
  	}
  	  	
  	// Only a PreWriteListenerRecordHandler transforms the message; its exceptions are swallowed
  	// and logged only when loggerEnabled is set.
  	if(preWriteHandler instanceof PreWriteListenerRecordHandler) {
  		try {
  			((PreWriteListenerRecordHandler)preWriteHandler).transformZalmerioMessage(dataMessage);
  		} catch(Exception exc) {
  			if(loggerEnabled) {
  				log.error("Could not transform ZalmerioDataMessage", exc);
  			}
  		}
  	}
  }
  
  /**
   * URL-decodes keys and values as UTF-8 and returns the first match: for
   * "a=1&charset=ISO-8859-1", "charset" gives "ISO-8859-1"; a bare "charset" gives ""; no query or
   * no match gives null.
   */
  static String getQueryParameter(HttpServletRequest request, String name) {
  	String query = request.getQueryString();
  	if(query == null) {
  		return null;
  	}
  	for(String pair : query.split("&")) {
  		int idx = pair.indexOf('=');
  		String key = idx >= 0 ? pair.substring(0, idx) : pair;
  		if(name.equals(URLDecoder.decode(key, StandardCharsets.UTF_8))) {
  			return idx >= 0 ? URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8) : "";
  		}
  	}
  	return null;
  }
  
  public boolean isInitialized() {
		return initialized;
	}
	
	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
}
