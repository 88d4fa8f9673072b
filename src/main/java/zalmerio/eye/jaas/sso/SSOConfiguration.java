/*
 * Holds the settings that an SSO validator uses to find the user in request headers, cookies and
 * parameters, and copies them to and from an XML element whose attribute names are the *_ATT
 * constants. createSSOConf parses a file under Configuration.ZALMERIO_ROOT_PATH, picks which
 * instance to fill and calls setConfiguration on it. saveSSOConf goes the other way, through
 * createEmptyElement and then updateConfiguration. Most string settings are comma-separated lists
 * or patterns that SSOValidator splits and matches one entry at a time.
 */
package zalmerio.eye.jaas.sso;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.jaas.SecurityFactoryConfiguration;
import zalmerio.eye.util.XMLUtil;

public class SSOConfiguration implements  SecurityFactoryConfiguration
{
	/**
	 * Values for debugLevel as SSOValidator reads them: 0 logs no request dump, 1 lists header and
	 * cookie names, and 2 adds their values.
	 */
	public static final int NONE_LEVEL = 0;
	public static final int BASIC_LEVEL = 1;
	public static final int DETAILS_LEVEL = 2;
	
	protected Logger log =  Logger.getLogger(getClass());
	
	public static final String USER_HEADER_KEY_ATT = "userHeaderKey";
	public static final String DISPLAY_NAME_HEADER_KEY_ATT = "displayNameHeaderKey";
	public static final String COOKIE_NAME_ATT = "cookieName";
	public static final String COOKIE_DOMAIN_ATT = "cookieDomain";
	public static final String COOKIE_SEP_ATT = "cookieSep";
	public static final String COOKIE_USER_KEY_ATT = "cookieUserKey";
	public static final String DEBUG_LEVEL_ATT = "debugLevel";
	public static final String PROTECTED_URLS_ATT = "protectedUrls";
	public static final String REDIRECT_URL_ATT = "redirectUrl";
	public static final String GROUP_HEADER_KEY_ATT = "groupHeaderKey";
	public static final String GROUP_ID_PATTERN_ATT = "groupIdPattern";
	public static final String USER_HTTP_REQUEST_KEY_ATT = "userHttpRequestKey";
	
	/**
	 * Every string setting starts as "" rather than null, so a fresh instance's getters give empty
	 * strings that the validator treats as not configured.
	 */
	protected String userHeaderKey = "";
	protected String displayNameHeaderKey = "";
	protected String cookieName = "";
	protected String cookieDomain = "";
	protected String cookieSep = "";
	protected String cookieUserKey = "";
	
	protected int debugLevel = 0; // 1 for basic, 2 for details
    /**
     * Comma-separated path patterns in which * stands for any run of characters; an empty value
     * makes every path protected.
     */
    protected String protectedUrls = "";
    protected String redirectUrl = "";
    protected String groupHeaderKey = "";
    protected String groupIdPattern = ""; // {0} marks the group id
    
    protected String userHttpRequestKey = ""; // the key for the userName to look for in the http request, if there is one
    
    
	/**
	 * Reads every attribute of elem into its field. The two header-key settings pass their current
	 * value as the fallback, so a default set before this call survives when the attribute is
	 * absent. Every other setting falls back to "" or 0, which replaces any earlier value. Calling
	 * this twice with different elements leaves only the second element's values.
	 */
	public void setConfiguration(Element elem) {
		setUserHeaderKey(XMLUtil.getAttribute(elem,USER_HEADER_KEY_ATT,getUserHeaderKey()));
		setDisplayNameHeaderKey(XMLUtil.getAttribute(elem,DISPLAY_NAME_HEADER_KEY_ATT,getDisplayNameHeaderKey()));
		setCookieName(XMLUtil.getAttribute(elem,COOKIE_NAME_ATT,""));
		setCookieDomain(XMLUtil.getAttribute(elem,COOKIE_DOMAIN_ATT,""));
		setCookieSep(XMLUtil.getAttribute(elem,COOKIE_SEP_ATT,""));
		setCookieUserKey(XMLUtil.getAttribute(elem,COOKIE_USER_KEY_ATT,""));
		setDebugLevel(XMLUtil.getAttribute(elem,DEBUG_LEVEL_ATT,0));
		setProtectedUrls(XMLUtil.getAttribute(elem,PROTECTED_URLS_ATT,""));
		setRedirectUrl(XMLUtil.getAttribute(elem,REDIRECT_URL_ATT,""));
		setGroupHeaderKey(XMLUtil.getAttribute(elem,GROUP_HEADER_KEY_ATT,""));
		setGroupIdPattern(XMLUtil.getAttribute(elem,GROUP_ID_PATTERN_ATT,""));
		setUserHttpRequestKey(XMLUtil.getAttribute(elem,USER_HTTP_REQUEST_KEY_ATT,""));
	}
	
	/**
	 * Writes each field back as an attribute on elem, so that setConfiguration can read it again.
	 * debugLevel is stored as its decimal string, and the doc argument is not read here.
	 */
	public void updateConfiguration(Document doc, Element elem) {
		if (getUserHeaderKey() != null) {
			elem.setAttribute(USER_HEADER_KEY_ATT, getUserHeaderKey());
		}
		if (getDisplayNameHeaderKey() != null) {
			elem.setAttribute(DISPLAY_NAME_HEADER_KEY_ATT, getDisplayNameHeaderKey());
		}
		elem.setAttribute(COOKIE_NAME_ATT, getCookieName());
		elem.setAttribute(COOKIE_DOMAIN_ATT, getCookieDomain());
		elem.setAttribute(COOKIE_SEP_ATT, getCookieSep());
		elem.setAttribute(COOKIE_USER_KEY_ATT, getCookieUserKey());
		elem.setAttribute(DEBUG_LEVEL_ATT, String.valueOf(getDebugLevel()));
		elem.setAttribute(PROTECTED_URLS_ATT, getProtectedUrls());
		elem.setAttribute(REDIRECT_URL_ATT, getRedirectUrl());
		if (getGroupHeaderKey() != null) {
			elem.setAttribute(GROUP_HEADER_KEY_ATT, getGroupHeaderKey());
		}
		if (getGroupIdPattern() != null) {
			elem.setAttribute(GROUP_ID_PATTERN_ATT, getGroupIdPattern());
		}
		if (getUserHttpRequestKey() != null) {
		
		}
		elem.setAttribute(USER_HTTP_REQUEST_KEY_ATT, String.valueOf(getUserHttpRequestKey()));

	}

	
	/**
	 * Returns null for a null or empty path. The path is appended directly to ZALMERIO_ROOT_PATH,
	 * so it must carry any separator it needs. A "class" attribute on the first child of the
	 * parsed document chooses the instance to create, and the cast fails with ClassCastException
	 * if that object is not an SSOConfiguration. Otherwise the ssoConfig argument is filled in
	 * place and returned, and it may itself be null.
	 */
	public static SSOConfiguration createSSOConf(String ssoConfPath, SSOConfiguration ssoConfig) {
		if (ssoConfPath == null || ssoConfPath.length() == 0) {
			return null;
		}
		SSOConfiguration result = null;
		Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH + ssoConfPath);
		if (doc != null) {
			Element e = (Element) doc.getFirstChild();
			if (e != null) {
				if (e.hasAttribute("class")) {
					result = (SSOConfiguration)ClassResourceManager.createObject(e.getAttribute("class")); 
				}
				if (result == null) {
					result = ssoConfig;
				}
				if (result != null) {
					result.setConfiguration(e);
				}
			}
		}
		return result;
	}
	
	/**
	 * Any exception from building, filling or writing the document is logged and not passed on to
	 * the caller, so a failed save is visible only in the log.
	 */
	public void saveSSOConf(String ssoConfPath) {
		try {
			Document doc =  XMLUtil.buildXml();
			Element elem = createEmptyElement(doc);
			if (elem != null) {
				// The element must be filled before it becomes the document root and the document
				// is written, or the file would hold an empty element.
				updateConfiguration(doc,elem);
					// add elem 
					doc.appendChild(elem);
					XMLUtil.saveXml(doc,new File(Configuration.ZALMERIO_ROOT_PATH + ssoConfPath));
				} else {
					log.error("No sso configuration element for file "+ssoConfPath);
				}
		}
		catch (Exception e) {
 			log.error("Failed to save siteminder conf",e);
		}
	}
	
	/**
	 * Returns null here, so saveSSOConf logs an error and writes no file unless a subclass
	 * overrides this to build the root element.
	 */
	protected Element createEmptyElement(Document doc) {
		return null;
	}
	
	public String getUserHeaderKey() {
		return userHeaderKey;
	}

	/**
	 * Takes a comma-separated list of header names, which SSOValidator tries from left to right.
	 */
	public void setUserHeaderKey(String userNameKey) {
		userHeaderKey = userNameKey;
	}

	
	public String getCookieName() {
		return cookieName;
	}

	
	public void setCookieName(String cookieName) {
		this.cookieName = cookieName;
	}

	
	public String getCookieSep() {
		return cookieSep;
	}

	
	public void setCookieSep(String cookieSep) {
		this.cookieSep = cookieSep;
	}

	
	public String getCookieDomain() {
		return cookieDomain;
	}

	
	public void setCookieDomain(String cookieDomain) {
		this.cookieDomain = cookieDomain;
	}

	
	public String getCookieUserKey() {
		return cookieUserKey;
	}

	
	public void setCookieUserKey(String cookieUserKey) {
		this.cookieUserKey = cookieUserKey;
	}

	
	public int getDebugLevel() {
		return debugLevel;
	}

	
	public void setDebugLevel(int debugLevel) {
		this.debugLevel = debugLevel;
	}

    
    public String getProtectedUrls() {
    	return protectedUrls;
    }
    
    public void setProtectedUrls(String protectedUrls) {
    	this.protectedUrls = protectedUrls;
    }
	    
	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public String getGroupHeaderKey() {
		return groupHeaderKey;
	}

	public void setGroupHeaderKey(String groupHeaderKey) {
		this.groupHeaderKey = groupHeaderKey;
	}

	public String getGroupIdPattern() {
		return groupIdPattern;
	}

	public void setGroupIdPattern(String groupIdPattern) {
		this.groupIdPattern = groupIdPattern;
	}

	public String getUserHttpRequestKey() {
		return userHttpRequestKey;
	}

	public void setUserHttpRequestKey(String userHttpRequestKey) {
		this.userHttpRequestKey = userHttpRequestKey;
	}

	public String getDisplayNameHeaderKey() {
		return displayNameHeaderKey;
	}

	public void setDisplayNameHeaderKey(String displayNameHeaderKey) {
		this.displayNameHeaderKey = displayNameHeaderKey;
	}
}
