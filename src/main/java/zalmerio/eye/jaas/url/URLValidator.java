/*
 * Authenticates a user by posting credentials to a configured web address and reading a JSON
 * reply. validate gets the name and password through JAAS callbacks and, for web logins, enforces
 * the per-user session limit. It then hands off to autenticate, which builds an HTTP client from
 * the URLConfiguration, sends either form parameters or a JSON body, and accepts only a reply
 * whose "state" is "valid". On success, the reply's displayName and groups update this validator's
 * display name and associated groups. urlConf is normally injected by the factory; when it is
 * absent, the default configuration file is loaded on every call.
 */
package zalmerio.eye.jaas.url;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.http.client.methods.HttpPost;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.jaas.base.AbstractZalmerioValidator;
import zalmerio.eye.jaas.callback.WebCallbackHandler;
import zalmerio.eye.jaas.search.PrincipalSearchResults;
import zalmerio.eye.jaas.search.PrincipalSearcher;
import zalmerio.eye.site.ZalmerioSessionsManager;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Validates user using the specified URL for authentication. 
 * 
 *
 */
public class URLValidator extends AbstractZalmerioValidator implements PrincipalSearcher {
	/**
	 * The default logger.
	 */
	protected Logger log = Logger.getLogger(URLValidator.class);
	
	/**
	 * The URL configuration.
	 */
	protected URLConfiguration urlConf;
	
	/**
	 * Authenticates the user using the configured URL.
	 * <p>
	 * The results depend on the configuration. 
	 * 
	 * @param callbackHandler The callback handler to get user and password from.
	 * 
	 * @return True if authentication succeeds, otherwise false.
	 */
	public boolean validate(CallbackHandler callbackHandler) 
	{
		// Without a handler there is no way to obtain credentials, so the login fails at once.
		if (callbackHandler == null) 
			return false;
		
		// One name callback and one password callback are filled by a single handle call.
		Callback[] callbacks = new Callback[2];
		callbacks[0] = new NameCallback("Username: ");
		callbacks[1] = new PasswordCallback("Password: ", false);
		
		 username = null;
		 String password = null;
		
		try {
			// An IO or unsupported-callback failure ends validation with false instead of
			// propagating.
			callbackHandler.handle(callbacks);
			username = ((NameCallback) callbacks[0]).getName();
			password = new String( ((PasswordCallback) callbacks[1]).getPassword());
		}
		catch (IOException e) {
			return false;
		}
		catch (UnsupportedCallbackException e) {
			return false;
		}
		
		// isAdmin is true only when a group named exactly "administrators" (case-sensitive) is
		// among the groups already associated with this validator; the flag is passed to the
		// session manager.
		boolean isAdmin = false;
		String[] associatedGroups = getAssociatedGroups();
		if(associatedGroups != null)
		{
			for ( int i=0;i<associatedGroups.length;i++ )
			{
				if (associatedGroups[i].equals(new String("administrators")))
				{
					isAdmin = true;
					break;
				}
			}
		}
		
		ZalmerioSessionsManager zalmerioSessionsMgr = ZalmerioSessionsManager.getInstance();
		WebCallbackHandler webCallbackHandler = null;
		// The session limit is checked only for web logins, and only when
		// MAXIMUN_NUMBER_OF_USER_SESSIONS is positive; otherwise webCallbackHandler stays null and
		// no error flag is set on the handler later.
		if(callbackHandler instanceof WebCallbackHandler && ZalmerioSessionsManager.MAXIMUN_NUMBER_OF_USER_SESSIONS > 0)
		{
			webCallbackHandler = (WebCallbackHandler) callbackHandler;
			
			HttpServletRequest request = webCallbackHandler.getRequest();
			if(request != null)
			{
				HttpSession session = request.getSession();
				if(session != null)
				{
					// The host name comes from a reverse lookup of the remote IP; when that throws
					// or yields nothing, the servlet's own remote host value is used.
					String address = request.getRemoteAddr();
					String host = request.getRemoteHost();
					if(address != null && address.length() > 0)
					{
						try
						{
							host = InetAddress.getByName(address).getHostName();
						}
						catch(Exception e)
						{
							log.error("Failed to get host name from ip " + address, e);
						}
					}
					if(host == null || host.length() == 0)
						host = request.getRemoteHost();
					
					// The session is registered for this user before the password is checked, so a
					// refusal here fails the login without contacting the URL.
					boolean userSessionAllowed = zalmerioSessionsMgr.updateSessionUser(session, username, isAdmin, address, host);
					if(!userSessionAllowed)
					{
						//too many sessions for this user
						webCallbackHandler.setMaxUserSessionsExceeded();
						return false;
					}
				}
			}
		}
		 
		//Check that both user and password have some value
		isValidate = autenticate(username, password);
		// Only web logins receive the wrong-user-or-password flag.
		if(!isValidate && webCallbackHandler != null)
			webCallbackHandler.setWrongUserOrPassword();
		
		return isValidate;
	}
	
	/**
	 * Performs the real work for some URLs may have different ways to do the authentication.
	 * 
	 * @param username The end user name.
	 * @param passwd The password used for authentication.
	 * 
	 * @return True if authentication succeeds.
	 */
	protected boolean autenticate(String username, String passwd) 
	{
		// A null or empty name or password fails without any network call.
		if (username == null || username.length() == 0)
			return false;
		if (passwd == null || passwd.length() == 0)
			return false;
		
		// Without an injected configuration, the default file is parsed again on each
		// authentication.
		URLConfiguration conf = urlConf != null ? urlConf : URLConfiguration.createURLConf(null);
		
		HttpClient httpClient = new HttpClient();
		HttpClientParams params = httpClient.getParams();
		// The single connectionTimeout value (milliseconds, default 5000) bounds connecting,
		// socket reads and waiting for a pooled connection.
		params.setIntParameter("http.connection.timeout", conf.getConnectionTimeout());
		params.setIntParameter("http.socket.timeout", conf.getConnectionTimeout());
		params.setConnectionManagerTimeout(conf.getConnectionTimeout());
		
		// With site auth, basic credentials are sent preemptively for any scope. They are the
		// admin account when adminAuth is set, otherwise the user's own name and password.
		if(conf.isSiteAuth())
		{
			params.setAuthenticationPreemptive(true);
			String adminUser = conf.getAdminUser();
			String adminPassword = conf.getAdminPassword();
			if(!conf.isAdminAuth())
			{
				adminUser = username;
				adminPassword = passwd;
			}
			
			Credentials defaultcreds = new UsernamePasswordCredentials(adminUser, adminPassword);
			httpClient.getState().setCredentials(AuthScope.ANY, defaultcreds);
		}
		
		PostMethod post = new PostMethod(conf.getUrl());
		new HttpPost();
		
		try
		{
			boolean isJson = conf.isJson();
			JSONObject jsonObject = null;
			if(isJson)
			{
				// A JSON request starts from requestParams parsed as a JSON object, or an empty
				// object; anything else parsed there makes the cast throw, which ends in false
				// below.
				if(conf.getRequestParams() != null && conf.getRequestParams().length() > 0)
				{
					JSONParser parser = new JSONParser();
					jsonObject = (JSONObject) parser.parse(conf.getRequestParams());
				}
				else
					jsonObject = new JSONObject();
			}
			else if(conf.getRequestParams() != null && conf.getRequestParams().length() > 0)
			{
				// For form requests, requestParams is read into Properties and each entry becomes
				// a POST parameter.
				Properties prop = ZalmerioUtil.getPropertiesFromString(conf.getRequestParams());
				Iterator iterator = prop.keySet().iterator();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					String value = prop.getProperty(key);
					post.addParameter(key,value);
				}
			}
			
			// The user's credentials go into the body unless HTTP auth already carries them. For
			// example, siteAuth=true with adminAuth=false sends them only in the authorization
			// header, while adminAuth=true sends admin credentials there and the user's in the
			// body.
			if(!conf.isSiteAuth() || conf.isAdminAuth())
			{
				if(jsonObject != null)
				{
					jsonObject.put(conf.getUserNameKey(), username);
					jsonObject.put(conf.getUserPasswordKey(), passwd);
				}
				else
				{
					post.addParameter(conf.getUserNameKey(), username);
					post.addParameter(conf.getUserPasswordKey(), passwd);
				}
			}
			
			if(jsonObject != null)
			{
				// The JSON text becomes the whole request body with the application/json content
				// type.
				StringRequestEntity input = new StringRequestEntity(jsonObject.toJSONString(), "application/json", null); 
				post.setRequestEntity(input);
			}
			
			int httpResult = httpClient.executeMethod(post);
			
			post.getResponseBody();
			String resultStr = post.getResponseBodyAsString();
			
			// Any status of 400 or above is raised as an exception, logged below, and yields
			// false; 2xx and 3xx statuses go on to parsing.
			boolean result = httpResult < 400 ;
			if(!result)
				throw new Exception("Failed to connect to host with error code " + httpResult);

			JSONParser parser = new JSONParser();
			// The reply must be a JSON object; an array or scalar gives false, and unparsable text
			// throws and gives false.
			Object obj = parser.parse(resultStr.trim());
			if(!(obj instanceof JSONObject))
				return false;
			
			JSONObject json = (JSONObject) obj;
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "url validator authentication result = " + json);
			System.out.println("obj = " + obj);
			
			// Only the exact, case-sensitive string "valid" succeeds. For example,
			// {"state":"valid","groups":"a, b"} sets the groups to "a" and " b", because split
			// does not trim.
			String state = (String) json.get("state"); 
			boolean isValid = state != null && state.equals("valid"); 
			if(isValid)
			{
				String disName = (String) json.get("displayName"); 
				if(disName != null && disName.length() > 0)
					setDisplayName(disName);
				
				String groups = (String) json.get("groups"); 
				if(groups != null && groups.length() > 0)
					associatedGroups = groups.split(",");
			}
			return isValid;
		} 
		catch (Exception uhe) {
			uhe.printStackTrace();
			// Every failure, including a bad status, a parse error or a network error, is logged
			// and falls through to return false.
			log.error("Failed to authenticate user " + username + " with url " + conf.getUrl(), uhe);
		} finally {
			//Release the connection.
			post.releaseConnection();
			// Each call creates its own client, so its connection is released and idle connections
			// are closed whether the call succeeds or fails.
			httpClient.getHttpConnectionManager().closeIdleConnections(0);
		}  
		
		return false;
	}

	/**
	 * Returns the configured URL configuration.
	 * 
	 * @return The URL configuration.
	 */
	public URLConfiguration getURLConf() {
		return urlConf;
	}

	/**
	 * Sets the URL configuration.
	 * 
	 * @param urlConf The URL configuration to be used.
	 */
	public void setURLConf(URLConfiguration urlConf) {
		this.urlConf = urlConf;
	}
	
	/**
	 * Searching is not supported; always returns null.
	 * 
	 * @param searchTerm The search term.
	 * 
	 * @return Always null.
	 */
	public PrincipalSearchResults search(String searchTerm)
	{
		URLConfiguration conf = urlConf != null ? urlConf : URLConfiguration.createURLConf(null);
		return null;
	}
	
	/**
	 * Creates a principal searcher.
	 * 
	 * @return The new principal searcher.
	 */
	public PrincipalSearcher createPrincipalSearcher() 
	{
		// The validator acts as its own searcher, so searches go to search, which yields no
		// results.
		return this;
	}
}
