/*
 * Serves a browser-side logging web application in two steps. init checks the request's referer
 * against the account's domains and returns the account's JSON configuration, stamped with the
 * caller's IP, a fresh reference id and the HTTP session id, with the base URL and token filled
 * into its url. messageVer1 then takes batches of JSON events posted by that application, adds
 * request headers to each, and forwards each one as a formatted line to the shared data-messages
 * listener. The constructor sets the token, domain list and configuration text that both paths
 * read, and init adds matching referers to allowedUrls across calls.
 */
package zalmerio.eye.media.httplistener;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.util.HashSet;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.ZalmerioDataMessage;
import zalmerio.eye.data.util.listeners.ZalmerioDataMessagesListener;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.media.listeners.LogloudWebappListenerAccountInfo;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * The account info passed to the constructor must be a LogloudWebappListenerAccountInfo, or the
 * cast there throws ClassCastException.
 */
public class LogloudWebappListenerAdapter extends HttpListenerAdapter
{

	// init parameters
	public static final String EVENT_TYPE_PARAM = "eventType";
	public static final String LEVEL_PARAM = "level";
	public static final String LOGGER_PARAM = "logger";
	public static final String SESSION_UID_PROP = "sessionuid";
	public static final String REQ_IP_PROP = "reqip";
	public static final String REF_ID_PROP = "refid";
	public static final String URL_PROP = "url";
	public static final String BASE_URL_PROP = "baseurl";
	public static final String TOKEN_PROP = "token";

	// event types
	public static final String EVENT_TYPE_INIT = "init";
	public static final String EVENT_TYPE_LOG = "log";
	public static final String EVENT_TYPE_CAPTURE_EVENT = "captureEvent";

	/**
	 * Stays null unless the account is an HttpListenerAccount; init substitutes it for the token
	 * placeholder in the configuration url.
	 */
	protected String token;
	
	/**
	 * Split on commas without trimming, so "a, b" yields "a" and " b" with its leading space; null
	 * when the account has no domains, which makes init skip every check.
	 */
	protected String[] webappDomains;
	/**
	 * Referers, with their query string removed, that have already matched a domain, so later init
	 * calls skip the domain loop for them.
	 */
	protected HashSet<String> allowedUrls = new HashSet<String>();
	
	/**
	 * Kept as text and re-parsed on each init, so the values put into the parsed copy never change
	 * this stored configuration.
	 */
	protected String webAppConfiguration;
	
	
	public LogloudWebappListenerAdapter(ListenerAccountInfo listenerAccountInfo)
	{
		super(listenerAccountInfo);
	
		LogloudWebappListenerAccountInfo logloudListenerAccountInfo = (LogloudWebappListenerAccountInfo)listenerAccountInfo;
		
		ListenerAccount listenerAccount = logloudListenerAccountInfo.getListenerAccount();
		if( listenerAccount instanceof HttpListenerAccount)
		{
			token = ((HttpListenerAccount)listenerAccount).getToken();
		}
		
		String accountWebappDomains = logloudListenerAccountInfo.getWebappDomains();
		if( accountWebappDomains != null )
		{
			//  support for multiple comma-separated domains
			webappDomains = accountWebappDomains.split(",");
		}
		
		JSONObject webAppConfigurationObj = logloudListenerAccountInfo.getWebAppConfiguration();
		if( webAppConfigurationObj != null )
			webAppConfiguration = webAppConfigurationObj.toJSONString();
		else
		{
			// Construction still succeeds; init later reports the missing configuration as an
			// error response.
			log.error("No configuration found for web application " + listenerAccountInfoName, new Throwable());
		}
	}


	@Override
	public HttpLoggingInitResponse init(HttpServletRequest request, ListenerAccountInfo listenerAccountInfo)
	{
		// The superclass response is returned unchanged when no domains are configured.
		HttpLoggingInitResponse response = super.init(request, listenerAccountInfo);
		
		String referer;
		if( webappDomains != null )
		{
			// A single "*" entry accepts any referer; with several entries, "*" is just matched as
			// a substring.
			if( !(webappDomains.length == 1 && webappDomains[0].equals("*")) )
			{
				// Make sure that the referer belongs to one of the allowed domains
				referer = request.getHeader("referer");
				// A request with no referer header skips the domain check and is served.
				if( referer != null )
				{
					// "page?x=1" becomes "page" before the lookup, so query strings do not defeat
					// the cache.
					int index = referer.indexOf("?");
					if( index != -1 )
						referer = referer.substring(0,index);
					
					if( !allowedUrls.contains(referer) )
					{
						boolean refererOk = false;
						for(int i=0; i<webappDomains.length; i++)
						{
							// Plain substring containment: a referer passes if any configured
							// domain text occurs anywhere within it.
							if( referer.indexOf(webappDomains[i]) != -1 )
							{
								allowedUrls.add(referer);
								refererOk = true;
								break;
							}
						}
						
						if( !refererOk )
						{						
							response.setErrorMessage("Referer " + referer + " in not allowed for web application " + listenerAccountInfoName);
							return response;
						}
					}
				}
			}
		
			
			String reqIp, refId, sessionId;
		
			reqIp = request.getRemoteAddr();
			refId = UUID.randomUUID().toString();
			// getSession() creates an HTTP session when the request has none, so the id returned
			// here is the one later event posts carry.
			sessionId = request.getSession().getId();
		
		
			if( reqIp == null || reqIp.length() == 0 )
			{
				log.error("Cannot initialize logloud listener adapter " + listenerAccountInfoName + " if remote address is empty", new Throwable());
				response.setErrorMessage("Cannot initialize logloud listener adapter " + listenerAccountInfoName + " if remote address is empty");
				return response;
			}
			else
			if( sessionId == null || sessionId.length() == 0 )
			{
				log.error("Cannot initialize logloud listener adapter " + listenerAccountInfoName + " if session id is empty", new Throwable());
				response.setErrorMessage("Cannot initialize logloud listener adapter " + listenerAccountInfoName + " if session id is empty");
				return response;
			}
		
			
			JSONObject webAppConfigurationObj = null;
			if( webAppConfiguration == null )
			{
				log.error("Cannot initialize logloud listener adapter " + listenerAccountInfoName + " if no configuration exists", new Throwable());
				response.setErrorMessage("Cannot initialize logloud listener adapter " + listenerAccountInfoName + " if no configuration exists");
				return response;
			}
			
			JSONParser jsonParser = new JSONParser();
			try
			{
				// A configuration whose top level is not a JSON object throws ClassCastException
				// here, which the ParseException catch does not handle.
				webAppConfigurationObj = (JSONObject)jsonParser.parse(webAppConfiguration);
				if( webAppConfigurationObj != null )
				{
					JSONObject logloudRoot = (JSONObject)webAppConfigurationObj.get("logloud");
					// Without a "logloud" object the configuration is still returned as
					// successful, just without the request values.
					if( logloudRoot != null )
					{
						// add parameters to configuration:
						if( reqIp != null )
							logloudRoot.put(REQ_IP_PROP, reqIp);
						if( refId != null )
							logloudRoot.put(REF_ID_PROP, refId);
						if( sessionId != null )
							logloudRoot.put(SESSION_UID_PROP, sessionId);
						
						
						// Either the URL is a full address and nothing is replaced, or
						// it is relative to the listener server address so the base URL placeholder is replaced
						String url = (String)logloudRoot.get(URL_PROP);
						if( url != null )
						{
							String baseUrl = getBaseUrl(request);
							// Absolute urls contain no base URL placeholder and pass through
							// unchanged.
							if( baseUrl != null && baseUrl.length() > 0 )
								url = ZalmerioUtil.replaceAll(url, "<%=baseurl%>", baseUrl);
							
							//  replace token anyway
							url = ZalmerioUtil.replaceAll(url, "<%=token%>", token);
							
	
							logloudRoot.put(URL_PROP, url);
						}
					}
							
					response.setSuccessful(true);
					response.setResponeType("json");
					response.setResponseString(webAppConfigurationObj.toJSONString());
				}
			}
			catch (ParseException e1)
			{
				log.error("Failed to parse web application configuration " + webAppConfiguration, new Throwable());
				response.setErrorMessage("Failed to parse web application configuration " + webAppConfiguration);
			}
		}
		
		return response;
	}
	
	
	
	
	protected String getBaseUrl(HttpServletRequest request)
	{
		if( request == null )
			return null;
		
		String contextPath = request.getContextPath();
		if( contextPath == null )
			contextPath = "/logeye";
		
		String schema = request.getScheme();
		String host = request.getServerName();
		int port = request.getServerPort();
		if( schema == null || host == null || port < 0 )
			return null;
		
		String baseUrl = schema + "://" + host + ":" + port + contextPath;
		if( baseUrl.endsWith("/") )
			return baseUrl;
		
		
		return baseUrl + "/";
	}


	@Override
	protected void messageVer1(HttpServletRequest request) throws Exception
	{
		String sourceId = listenerAccountInfoId;
		String remoteHost = request.getRemoteHost();
		
		String localServer = Configuration.getMachineNameUid();
		String userAgent = request.getHeader("User-Agent");
		if( userAgent == null )
			userAgent = "-";
		
		
		String xForwarderFor = request.getHeader("X-Forwarded-For");
		if( xForwarderFor == null )
			xForwarderFor = "-";
			
		long timestamp = System.currentTimeMillis();
		String sessionId = request.getSession().getId();
		// Defaults to "log" and is copied into each forwarded line.
		String eventType = request.getParameter("eventType");
		if( eventType == null )
			eventType = "log";
		
		String layout = request.getParameter("layout");
			
		String data = request.getParameter("data");
		
		BufferedReader br = request.getReader();
		// Without a "data" parameter the request body is used, with its lines concatenated and
		// line breaks dropped.
		if( data == null )
		{
			StringBuffer sb = new StringBuffer();
			String line = null;
			
			while( (line = br.readLine()) != null)
			{
				sb.append(line);
			}
			
			data = sb.toString();
		}
	
		if( data != null )
		{
			JSONParser jsonParser = new JSONParser();
			try
			{
				Object obj = jsonParser.parse(data);

				// The payload must be a JSON array of objects; anything else throws and is handled
				// by the outer catch.
				JSONArray array = (JSONArray)obj;
				if(array != null)
				{
					for(int i=0; i< array.size(); i++)
					{
						JSONObject jsonObj = (JSONObject)array.get(i);
						
						if( HTTP_HEADERS != null )
						{
							//  add the request headers to each event
							
							for(int j=0; j < HTTP_HEADERS.length; j++)
							{
								String headerName = HTTP_HEADERS[j];
								
								String headerValue = request.getHeader(headerName);
								if( headerValue == null )
									headerValue = "-";

								// Missing headers are recorded as "-" so every event carries the
								// same keys.
								jsonObj.put(headerName,  headerValue);
							}
						}
						
						data = jsonObj.toJSONString();
						
						
						//  check if message part is a json object as well
						Object messageObj = jsonObj.get("message");
						// A message that is itself JSON text is replaced by the parsed object.
						// Non-object or unparsable text keeps the original string and is logged at
						// most up to maxErrorCount times.
						if( messageObj instanceof String )
						{
							try
							{
								Object parsedObj = jsonParser.parse( (String)messageObj );
								if(parsedObj instanceof JSONObject)
								{
									JSONObject msgObj = (JSONObject)parsedObj;
									jsonObj.put("message", msgObj);
									
									data = jsonObj.toJSONString();
								}
								else
								{
									if( errorCount < maxErrorCount )
									{
										log.error( (String)messageObj + " cannot be parsed to JSON Object", new Throwable());
										errorCount++;
									}
								}
							}
							catch(Exception e)
							{
								if( errorCount < maxErrorCount )
								{
									log.error("Failed to parse message string " + (String)messageObj, e);
									errorCount++;
								}
							}
						}
						
						String event = "XPLG:[" + timestamp + "] [xpologext_webapp_listener_json] [" 
							+ localServer + "] [" + remoteHost + "] [" + xForwarderFor + "] [" + userAgent 
							+ "] [" + sessionId + "] [" + eventType + "] [" + layout + "] " + data;

						// Each event becomes one message of type 3 that carries the account id as
						// its source, all sharing the same timestamp.
						ZalmerioDataMessage dataMessage = new ZalmerioDataMessage(3, sourceId, timestamp, event);
					
						ZalmerioDataMessagesListener.getInstance().message(dataMessage);
					}
				}
			}
			catch (Exception e)
			{
				// Forwards one line anyway, carrying data as last assigned: the raw payload if
				// parsing failed before the loop, or the last serialized element if a later
				// element failed.
				String event = "XPLG:[" + timestamp + "] [xpologext_webapp_listener_json] [" 
					+ localServer + "] [" + remoteHost + "] [" + xForwarderFor + "] [" + userAgent 
					+ "] [" + sessionId + "] [" + eventType + "] [" + layout + "] " + data;

				ZalmerioDataMessage dataMessage = new ZalmerioDataMessage(3, sourceId, timestamp, event);
			
				ZalmerioDataMessagesListener.getInstance().message(dataMessage);
				
				if( errorCount < maxErrorCount )
				{
					log.error("Failed to parse data string " + data, e);
					errorCount++;
				}
			}
		}
	}
}
