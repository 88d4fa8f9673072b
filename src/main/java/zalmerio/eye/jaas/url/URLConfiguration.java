package zalmerio.eye.jaas.url;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.jaas.SecurityFactoryConfiguration;
import zalmerio.eye.util.XMLUtil;

/**
 * Holds the configuration of which URL to use for user authentication.
 * The configuration includes the URL and some parameters used in communication. 
 * 
 */
public class URLConfiguration implements SecurityFactoryConfiguration {

        /**
         * The default logger.
         */
	protected static Logger log = Logger.getLogger(URLConfiguration.class);
	
	/**
	 * The request type is json. 
	 */
	public static final String JSON_REQUEST_TYPE = "json";
	
	/**
	 * The name of the configuration element.
	 */
	public static final String URL_CONF_ELE = "URLConf";
	
	/**
	 * The url attribute.
	 */
	public static final String URL_ATT = "url";
	
	/**
	 * The site authentication preferred attribute. 
	 */
	protected static final String SITE_AUTH_ATT = "siteAuth";
	
	/**
	 * The protected admin authentication preferred attribute.
	 */
	protected static final String ADMIN_AUTH_ATT = "adminAuth";
	
	/**
	 * The administrator user attribute. 
	 */
	protected static final String ADMIN_USER_ATT = "adminUser";
	
	/**
	 * The request type attribute.
	 */
	protected static final String REQUEST_TYPE_ATT = "requestType";
	
	/**
	 * The additional parameters attribute.
	 */
	protected static final String REQUEST_PARAMS_ATT = "requestParams";
	
	/**
	 * The administrator password attribute.
	 */
	protected static final String ADMIN_PASSWORD_ATT = "adminPassword";
	
	/**
	 * The connection timeout attribute.
	 */
	protected static final String CONNECTION_TIMEOUT_ATT = "connectionTimeout";
	
	/**
	 * The user name attribute.
	 */
	protected static final String USER_NAME_KEY_ATT = "userNameKey";
	
	/**
	 * The user password attribute.
	 */
	protected static final String USER_PASSWORD_KEY_ATT = "userPasswordKey";
	
	/**
	 * The url used for authentication.
	 */
	protected String url = "";
	
	/**
	 * Whether HTTP credentials are sent to the site.
	 */
	protected boolean siteAuth = false;
	
	/**
	 * Whether to use administrator user authentication or not.
	 */
	protected boolean adminAuth = false;
	
	/**
	 * The name of administrator user.
	 */
	protected String adminUser;
	
	/**
	 * The password for the administrator user,
	 */
	protected String adminPassword;
	
	/**
	 * The request type. If the type is json, then we should construct
	 * a json object to request.
	 */
	protected String requestType = "";
	
	/**
	 * Additional parameters used for the request.
	 */
	protected String requestParams = "";
	
	/**
	 * The user name key. 
	 */
	protected String userNameKey = "userauth";
	
	/**
	 * The user password key.
	 */
	protected String userPasswordKey = "passwordauth";
	
	/**
	 * The connection timeout in milliseconds.
	 */
	protected int connectionTimeout = 5000;
	
	/**
	 * Sets the configuration to the content from the URL configuration file.
	 * 
	 * @param elem  The content in the file.
	 */
	public void setConfiguration(Element elem)
	{
		// Missing attributes fall back to fixed defaults here, so a reload resets url, siteAuth,
		// adminAuth, adminUser and adminPassword even if they were set before.
		setUrl(XMLUtil.getAttribute(elem, URL_ATT, ""));
		setSiteAuth(XMLUtil.getAttribute(elem, SITE_AUTH_ATT, false));
		setAdminAuth(XMLUtil.getAttribute(elem, ADMIN_AUTH_ATT, false));
		setAdminUser(XMLUtil.getAttribute(elem, ADMIN_USER_ATT, null));
		setAdminPassword(XMLUtil.getAttribute(elem, ADMIN_PASSWORD_ATT, null));
		// These fields default to their current values, so a missing attribute keeps whatever the
		// object already holds, for example the 5000 ms timeout or the "userauth" and
		// "passwordauth" keys.
		setConnectionTimeout(XMLUtil.getAttribute(elem, CONNECTION_TIMEOUT_ATT, getConnectionTimeout()));
		
		setRequestType(XMLUtil.getAttribute(elem, REQUEST_TYPE_ATT, getRequestType()));
		setRequestParams(XMLUtil.getAttribute(elem, REQUEST_PARAMS_ATT, getRequestParams()));
		setUserNameKey(XMLUtil.getAttribute(elem, USER_NAME_KEY_ATT, getUserNameKey()));
		setUserPasswordKey(XMLUtil.getAttribute(elem, USER_PASSWORD_KEY_ATT, getUserPasswordKey()));
	}
	
	/**
	 * Updates the configuration to url configuration file.
	 * 
	 * @param doc The document to be update.
	 * @param elem The parent configuration element to write.
	 */
	public void updateConfiguration(Document doc, Element elem)
	{
		// The class attribute lets createURLConf rebuild the same subclass when the file is read
		// back.
		elem.setAttribute("class", getClass().getName());
		// Null values are left out, so on reload they take the defaults in setConfiguration
		// instead of an empty string.
		if(getUrl() != null)
			elem.setAttribute(URL_ATT, getUrl());
		if(getAdminUser() != null)
			elem.setAttribute(ADMIN_USER_ATT, getAdminUser());
		if(getAdminPassword() != null)
			elem.setAttribute(ADMIN_PASSWORD_ATT, getAdminPassword());
		if(getRequestType() != null)
			elem.setAttribute(REQUEST_TYPE_ATT, getRequestType());
		if(getRequestParams() != null)
			elem.setAttribute(REQUEST_PARAMS_ATT, getRequestParams());
		
		if(getUserNameKey() != null)
			elem.setAttribute(USER_NAME_KEY_ATT, getUserNameKey());
		if(getUserPasswordKey() != null)
			elem.setAttribute(USER_PASSWORD_KEY_ATT, getUserPasswordKey());
		
		// Booleans and the timeout are always written, as "true"/"false" and a decimal string such
		// as "5000".
		elem.setAttribute(SITE_AUTH_ATT, String.valueOf(isSiteAuth()));
		elem.setAttribute(ADMIN_AUTH_ATT, String.valueOf(isAdminAuth()));
		
		elem.setAttribute(CONNECTION_TIMEOUT_ATT, String.valueOf(getConnectionTimeout()));
	}
	
	/**
	 * Creates a new url configuration and set initial values.
	 * 
	 * @param urlConfPath The relative configuration path.
	 * 
	 * @return The new url configuration instance.
	 */
	public static URLConfiguration createURLConf(String urlConfPath)
	{
		// A null or empty path falls back to the standard file under the root path.
		if(urlConfPath == null || urlConfPath.length() == 0)
			urlConfPath = "conf/general/security/urlConf.xml";
		
		URLConfiguration result = new URLConfiguration();
		// The path is relative and is joined straight onto the root path with no separator added.
		Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH + urlConfPath);
		if(doc != null)
		{
			// Only the first child of the document is read, so it must be the configuration
			// element.
			Element e = (Element) doc.getFirstChild();
			if(e != null)
			{
				// Without a class attribute the plain URLConfiguration is used; if the named class
				// cannot be created, it also falls back to the plain class.
				if(e.hasAttribute("class"))
				{
					result = (URLConfiguration) ClassResourceManager.createObject(e.getAttribute("class"));
					if(result == null)
						result = new URLConfiguration();
				}
				
				// If the file is missing or has no root element, the result keeps its field
				// defaults.
				result.setConfiguration(e);
			}
		}
		
		// Never null; a missing or unreadable file still yields a default configuration.
		return result;
	}
	
	/**
	 * Save the configuration to the file specified in the configuration path.
	 * 
	 * @param urlConfPath The relative configuration path of url configuration file from parent folder.
	 */
	public void saveURLConf(String urlConfPath)
	{
		try
		{
			Document doc = XMLUtil.buildXml();
			Element elem = doc.createElement(URL_CONF_ELE);
			// Attributes are filled in before the element is attached to the document.
			updateConfiguration(doc, elem);
			doc.appendChild(elem);	
			XMLUtil.saveXml(doc, new File(Configuration.ZALMERIO_ROOT_PATH + urlConfPath));
		}
		catch(Exception e)
		{
			// Failures are only logged, so callers cannot tell whether the file was written.
			log.error("Failed to save url conf", e);
		}

	}

	/**
	 * Returns the URL currently used for user authentication.
	 * 
	 * @return The URL 
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Sets the URL for user authentication.
	 * 
	 * @param url The configured URL.
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Returns whether HTTP credentials are sent to the site.
	 * 
	 * @return True if site authentication is used.
	 */
	public boolean isSiteAuth() {
		return siteAuth;
	}

	/**
	 * Sets whether HTTP credentials are sent to the site.
	 * 
	 * @param siteAuth The preferred value.
	 */
	public void setSiteAuth(boolean siteAuth) {
		this.siteAuth = siteAuth;
	}

	/**
	 * Returns whether to use administrator authentication.
	 * <p>
	 * When set, the administrator credentials are used for site authentication
	 * and the user's own credentials are sent as request parameters.
	 * 
	 * @return The indicator of administrator authentication.
	 */
	public boolean isAdminAuth() {
		return adminAuth;
	}

	/**
	 * Sets whether to use administrator authentication.
	 * 
	 * @param adminAuth The value to be set.
	 */
	public void setAdminAuth(boolean adminAuth) {
		this.adminAuth = adminAuth;
	}

	/**
	 * Returns the administrator user name used for validating users.
	 * 
	 * @return The administrator user name.
	 */
	public String getAdminUser() {
		return adminUser;
	}

	/**
	 * Sets the administrator user name used for validating users.
	 * 
	 * @param adminUser The administrator user
	 */
	public void setAdminUser(String adminUser) {
		this.adminUser = adminUser;
	}

	/**
	 * Returns the administrator password.
	 * 
	 * @return The administrator password.
	 */
	public String getAdminPassword() {
		return adminPassword;
	}

	/**
	 * Sets the administrator password.
	 * 
	 * @param adminPassword The administrator password.
	 */
	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	/**
	 * Returns the connection timeout.
	 * 
	 * @return The connection timeout.
	 */
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * Sets the configured connection timeout.
	 * 
	 * @param connectionTimeout The time out value.
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
	
	/**
	 * Returns the request type. 
	 * 
	 * @return The request type. 
	 */
	public String getRequestType() {
		return requestType;
	}

	/**
	 * Set the request type.
	 * 
	 * @param requestType The request type to be set.
	 */
	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	/**
	 * Returns the request parameters.
	 * <p>
	 * The parameters are sent as POST parameters, or as a json object for json requests. 
	 * 
	 * @return The request parameters.
	 */
	public String getRequestParams() {
		return requestParams;
	}

	/**
	 * Sets the request parameters.
	 * 
	 * @param requestParams the request parameters.
	 */
	public void setRequestParams(String requestParams) {
		this.requestParams = requestParams;
	}
	
	/**
	 * Returns whether the request type is json or not.
	 * 
	 * @return True if the request type is json type, otherwise false.
	 */
	public boolean isJson()
	{
		// Matching ignores case, so "JSON" and "Json" also select a json body.
		return requestType != null && requestType.equalsIgnoreCase(JSON_REQUEST_TYPE);
	}

	/**
	 * Gets the user name key used in request. 
	 * 
	 * @return The user name key.
	 */
	public String getUserNameKey() {
		return userNameKey;
	}

	/**
	 * Sets the user name key.
	 * 
	 * @param userNameKey The user name key.
	 */
	public void setUserNameKey(String userNameKey) {
		this.userNameKey = userNameKey;
	}

	/**
	 * Gets the user password key used in request.
	 * 
	 * @return The user password key
	 */
	public String getUserPasswordKey() {
		return userPasswordKey;
	}

	/**
	 * Sets the user password key.
	 * 
	 * @param userPasswordKey The user password key.
	 */
	public void setUserPasswordKey(String userPasswordKey) {
		this.userPasswordKey = userPasswordKey;
	}
}
