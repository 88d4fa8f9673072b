/*
 * Process-wide router for HTTP logging requests. Its private constructor loads named logloud event
 * definitions and an HTTP JSON configuration from XML files under the root path. A load failure is
 * only logged, so the singleton is still created. Listener instances register adapters through
 * addHttpListenerAdapter, keyed by account token. message and initHttpListener pick the adapter by
 * the request's token. initHttpListener also scans all listener accounts for the one with that
 * token and passes it to the adapter's init. getLogloudEvent resolves event definitions, falling
 * back to the "default" entry.
 */
package zalmerio.eye.media.httplistener;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class HttpListenersManager {
	/**
	 * Created lazily by getInstance; once set it is never replaced.
	 */
	private static HttpListenersManager current;
	
	/**
	 * Keyed by account token. Entries are written only inside synchronized(this) in
	 * addHttpListenerAdapter, and only with non-null tokens.
	 */
	protected HashMap<String, HttpListenerAdapter> httpListenerAdapters = new HashMap<String, HttpListenerAdapter>();
	/**
	 * Keyed by event name; a later definition with the same name replaces the earlier one.
	 */
	protected HashMap<String, LogloudEvent>  logloudEventNamesPatterns = new HashMap<String, LogloudEvent>();
	protected HttpJsonConfiguration httpJsonConfiguration = null;
	
	protected static final String LOGGING_URL = "localhost:30303/logeye/api/loggingApi.jsp";
	
	protected static final String RESPONSE_TYPE_XML = "xml";
	protected static final String RESPONSE_TYPE_JSON = "json";
	protected static final String RESPONSE_TYPE_STRING = "string";
	/**
	 * Used by initHttpListener when the responseType parameter is missing or empty.
	 */
	protected static final String DEFAULT_RESPONSE_TYPE = RESPONSE_TYPE_JSON;
	
	protected static final String NULL_LAYOUT = "NullLayout";
	protected static final String SIMPLE_LAYOUT = "SimpleLayout";
	protected static final String PATTERN_LAYOUT = "PatternLayout";
	protected static final String XML_LAYOUT = "XmlLayout";
	protected static final String JSON_LAYOUT = "JsonLayout";
	protected static final String JSON_LAYOUT_NAME = "JSON";
	protected static final String HTTP_POST_DATA_LAYOUT = "HttpPostDataLayout";
	
	public static final String LISTENER_EVENT_PREFIX = "XPLG:";
	
	public static final String LOGGING_LEVEL_TRACE = "TRACE";
	public static final String LOGGING_LEVEL_DEBUG = "DEBUG";
	public static final String LOGGING_LEVEL_INFO = "INFO";
	public static final String LOGGING_LEVEL_WARN = "WARN";
	public static final String LOGGING_LEVEL_ERROR = "ERROR";
	public static final String LOGGING_LEVEL_FATAL = "FATAL";	

	/**
	 * All four configuration paths are resolved against Configuration.ZALMERIO_ROOT_PATH.
	 */
	public static final String LOGLOUD_CONFIGURATION_FILE = Configuration.ZALMERIO_ROOT_PATH+"conf/listeners/logloud.xml";
	public static final String DEFAULT_LOGLOUD_JSON_INTIALIZATION_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/listeners/logloud.json";
	public static final String USER_LOGLOUD_JSON_INTIALIZATION_FILE =  Configuration.ZALMERIO_ROOT_PATH + "conf/listeners/logloud.user.json";
	public static final String HTTP_JSON_CONFIGURATION_FILE =  Configuration.ZALMERIO_ROOT_PATH + "conf/listeners/httpJson.xml";
	
	public static final String LOGLOUD_TAG = "Logloud";
	public static final String LOGLOUD_EVENTS_TAG = "LogloudEvents";
	
	public static final String DEFAULT_EVENT_NAME = "default";
	
	/**
	 * Ordered from least to most severe.
	 */
	public static String [] LOGGING_LEVELS = {LOGGING_LEVEL_TRACE, LOGGING_LEVEL_DEBUG, LOGGING_LEVEL_INFO, LOGGING_LEVEL_WARN, LOGGING_LEVEL_ERROR, LOGGING_LEVEL_FATAL};
	
	/**
	 * Maps a listener account type to an adapter class name. Types not listed here get a plain
	 * HttpListenerAdapter from createHttpListenerAdapter.
	 */
	static HashMap<String, String> listenerAdaptersClasses = new HashMap<String, String>();
	
	static {
		listenerAdaptersClasses.put("webappListener", "zalmerio.eye.media.httplistener.LogloudWebappListenerAdapter");
	}
	
	protected static final Logger log = Logger.getLogger(HttpListenersManager.class);
	
	/**
	 * Double-checked locking: the unsynchronized null check avoids taking the class lock once the
	 * instance exists, and the second check stops two threads from both constructing it.
	 */
	public static HttpListenersManager getInstance() {
		if (current == null) {
			synchronized (HttpListenersManager.class){
				if (current == null) {
					current = new HttpListenersManager();
				}
			}
		}
		
		return current;
	}
	
	/**
	 * Logloud events load before the JSON configuration; each load catches its own exceptions, so
	 * a failure leaves the event map empty or httpJsonConfiguration null.
	 */
	private HttpListenersManager() {
		loadLogloudConfiguration();
		loadHttpJsonConfiguration();
	}	
	
	/**
	 * Only the first Logloud element in the file is used.
	 */
	protected void loadLogloudConfiguration() {
		try {
			Document doc =  XMLUtil.parseXML(LOGLOUD_CONFIGURATION_FILE);
			NodeList nl = doc.getElementsByTagName(LOGLOUD_TAG);
			
			setLogloudConfiguration((Element) nl.item(0));
		} catch (Exception exc) {
			log.error("Failed to load logloud configuration from "+LOGLOUD_CONFIGURATION_FILE, exc);
		}
	}
	
	/**
	 * Turns each LogloudEvent child of the LogloudEvents element into an entry in the event map; a
	 * missing LogloudEvents element or child list adds nothing.
	 */
	protected  void setLogloudConfiguration(Element elem) {
		Element e = XMLUtil.getElementByTagName(elem, LOGLOUD_EVENTS_TAG);
		
		if (e != null) {
			List list = XMLUtil.getChildsElementsByTagName(e, LogloudEvent.LOGLOUD_EVENT_TAG);
			
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					Element e1 = (Element) list.get(i);
					LogloudEvent logloudEvent = new LogloudEvent();
					logloudEvent.setConfiguration(e1);
					logloudEventNamesPatterns.put(logloudEvent.getEventName(), logloudEvent);
				}
			}
		}
	}
	
	/**
	 * httpJsonConfiguration is assigned only after setConfiguration returns, so an exception
	 * leaves the field at its previous value, null when called from the constructor.
	 */
	protected void loadHttpJsonConfiguration() {
		try {
			Document doc =  XMLUtil.parseXML(HTTP_JSON_CONFIGURATION_FILE);
			NodeList nl = doc.getElementsByTagName("HttpJsonConfiguration");
			
			Element elem = (Element) nl.item(0);
			
			HttpJsonConfiguration httpJsonConfiguration = new HttpJsonConfiguration();
			httpJsonConfiguration.setConfiguration(elem);
			
			this.httpJsonConfiguration = httpJsonConfiguration;
		} catch (Exception exc) {
			log.error("Failed to load http json configuration from "+HTTP_JSON_CONFIGURATION_FILE, exc);
		}
	}
	
	/**
	 * Reads the LogloudEvents children of elem into the event map in the same way as
	 * setLogloudConfiguration.
	 */
	protected  void setHttpJsonConfiguration(Element elem) {
		Element e = XMLUtil.getElementByTagName(elem, LOGLOUD_EVENTS_TAG);
		
		if (e != null) {
			List list = XMLUtil.getChildsElementsByTagName(e, LogloudEvent.LOGLOUD_EVENT_TAG);
			
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					Element e1 = (Element) list.get(i);
					LogloudEvent logloudEvent = new LogloudEvent();
					logloudEvent.setConfiguration(e1);
					logloudEventNamesPatterns.put(logloudEvent.getEventName(), logloudEvent);
				}
			}
		}
	}	
	
	/**
	 * Builds the adapter class mapped to the account type by reflection, passing the account info
	 * to its constructor. Any result that is not an HttpListenerAdapter, null included, falls back
	 * to the base adapter.
	 */
	public HttpListenerAdapter createHttpListenerAdapter(ListenerAccountInfo listenerAccountInfo) {
		String type = listenerAccountInfo.getType();
		
		String clsName = listenerAdaptersClasses.get(type);
		if (clsName != null) {
			Class[] paramTypes = new Class[] {ListenerAccountInfo.class};
			Object[] initArgs = new Object[] {listenerAccountInfo};
			Object o = Configurator.createInstance(clsName, initArgs, paramTypes);
			if (o instanceof HttpListenerAdapter) {
				return (HttpListenerAdapter) o;
			}
		}
		return new HttpListenerAdapter(listenerAccountInfo);
	}
	
	/**
	 * The token is taken from the query string first, then from getParameter; a token with no
	 * registered adapter drops the request silently.
	 */
	public void message(HttpServletRequest request) {
		String token = HttpListenerAdapter.getQueryParameter(request, "token");
		if (token == null) {
			token = request.getParameter("token");
		}
		// A null token finds no adapter, because adapters are only stored under non-null tokens.
		HttpListenerAdapter listenerAdapter = httpListenerAdapters.get(token);
		
		if (listenerAdapter != null) {
			try {
				// Adapter failures are logged here and not passed on to the caller.
				listenerAdapter.message(request);
			} catch (Exception exc) {
				log.error("Failed to write message for HTTP listener", exc);
			}
		}
	}
	
	/**
	 * Linear scan over every listener account. It returns the first HTTP account whose token
	 * equals the request's token parameter, or null. Unlike message, it reads the token only
	 * through getParameter.
	 */
	protected ListenerAccountInfo getListenerAccountInfo(HttpServletRequest request) {
		String token = request.getParameter("token");
		ListenersManager listenersManager = ListenersManager.getInstance();
		
		List<ListenerAccountInfo> accountInfos = listenersManager.getAllListenerAccountInfos();
		
		if (accountInfos != null) {
			for (int i = 0; i < accountInfos.size(); i++) {
				ListenerAccountInfo listenerAccountInfo = accountInfos.get(i);
				ListenerAccount listenerAccount = listenerAccountInfo.getListenerAccount();
				
				if (listenerAccount instanceof HttpListenerAccount) {
					HttpListenerAccount httpListenerAccount = (HttpListenerAccount) listenerAccount;
					
					String httpAccountToken = httpListenerAccount.getToken();
					if (httpAccountToken != null && httpAccountToken.equals(token)) {
						return listenerAccountInfo;
					}
					
				}
				
			}
		}
		
		return null;
	}
	
	/**
	 * Stores an adapter only when the account is an HttpListenerAccount with a non-null token and
	 * the instance is running; a new adapter replaces any earlier one for the same token.
	 */
	public void addHttpListenerAdapter(HttpListenerInstance httpListenerInstance, ListenerAccountInfo listenerAccountInfo) {
		
		if (listenerAccountInfo != null) {
			String token = null;
			ListenerAccount listenerAccount = listenerAccountInfo.getListenerAccount();
			
			if (listenerAccount instanceof HttpListenerAccount) {
				HttpListenerAccount httpListenerAccount = (HttpListenerAccount) listenerAccount;
				token = httpListenerAccount.getToken();
				
				if (token != null) {
					synchronized (this) {
						if (httpListenerInstance != null && httpListenerInstance.isRunning()) {
							HttpListenerAdapter httpListenerAdapter = createHttpListenerAdapter(listenerAccountInfo);
							
							if (httpListenerAdapter != null) {
								httpListenerAdapters.put(token, httpListenerAdapter);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * A missing or empty token returns a default response with successful false. An unknown
	 * account gives an error response. A known account with no registered adapter gives a default
	 * response without a message.
	 */
	public HttpLoggingInitResponse initHttpListener(HttpServletRequest request) {
		String responseType = request.getParameter(HttpListenerInstance.RESPONSE_TYPE_PARAM);		
		
		if (responseType == null || responseType.length() == 0) {
			responseType = DEFAULT_RESPONSE_TYPE;
		}		
		
		String token = request.getParameter("token");
		HttpLoggingInitResponse loggingInitResponse = new HttpLoggingInitResponse();
		
		if (token != null && token.length() > 0) {	
			HttpListenerAdapter httpListenerAdapter = httpListenerAdapters.get(token);
			
			ListenerAccountInfo listenerAccountInfo = getListenerAccountInfo(request);
			
			if (listenerAccountInfo == null) {		
				loggingInitResponse = new HttpLoggingInitResponse();
				// The new Throwable puts the caller's stack trace into the log entry.
				log.error("Failed to initialize HTTP listener for token "+token+ " - no listener account found", new Throwable());
				loggingInitResponse.setErrorMessage("Failed to initialize HTTP listener for token "+token+ " - no listener account found");				
				return loggingInitResponse;
			}
			
			if (httpListenerAdapter != null) {
				loggingInitResponse = httpListenerAdapter.init(request, listenerAccountInfo);
			}
		}
		
		return loggingInitResponse;
	}
	
	/**
	 * Unknown names resolve to the "default" entry, and the result is null if no default event was
	 * loaded.
	 */
	public LogloudEvent getLogloudEvent(String eventName) {
		if (logloudEventNamesPatterns.containsKey(eventName)) {
			return logloudEventNamesPatterns.get(eventName);
		}
		
		return logloudEventNamesPatterns.get(DEFAULT_EVENT_NAME);
	}

	public HttpJsonConfiguration getHttpJsonConfiguration() {
		return httpJsonConfiguration;
	}
}
