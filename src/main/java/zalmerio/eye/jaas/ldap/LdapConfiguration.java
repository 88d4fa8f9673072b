/*
 * Holds LDAP connection and search settings, persisted as an XML element. setConfiguration reads
 * an LdapInitEnv child into initProp and initEnv, hex-decrypting the credentials property when it
 * can. It reads an LdapUserEnv child into userProp and userEnv, and many string attributes with
 * defaults. updateConfiguration writes the same back, re-encrypting credentials only in a copy.
 * createLdapConf loads a file under the configured root and instantiates the class named in its
 * "class" attribute, so subclasses survive a save and reload. Each Properties and its Hashtable
 * form a pair, but the Hashtable is a copy made at load time, so changing one does not change the
 * other.
 */
package zalmerio.eye.jaas.ldap;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.jaas.SecurityFactoryConfiguration;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.crypto.CryptoUtil;

public class LdapConfiguration implements SecurityFactoryConfiguration
{
    /**
     * Used only by saveLdapConf to report save failures.
     */
    protected static Logger log = Logger.getLogger(LdapConfiguration.class);

    public static final String LDAP_CONF_ELE = "LdapConf";
    public static final String LDAP_INIT_ENV_ELE = "LdapInitEnv";
    public static final String LDAP_USER_ENV_ELE = "LdapUserEnv";
    public static final String ROOT_PATH_ATT = "rootPath";
    public static final String SEARCH_FILTER_ATT = "searchFilter";
    public static final String USER_PATH_ATT = "userPath";
    public static final String SEARCH_UID_ATT = "searchUid";
    public static final String SEARCH_DISPLAY_NAME_ATT = "searchDisplayName";
    protected static final String GROUP_ID_PATTERN_ATT = "groupIdPattern";
    protected static final String GROUPS_ATTIBUTE_ATT = "groupsAttribute";
    protected static final String ROOT_DOMAIN_ATTRIBUTE_ATT = "rootDomainAttribute";
    protected static final String SSO_USER_HEADER_KEY_ATT = "ssoUserHeaderKey"; 
    protected static final String SSO_CLIENT_IP_KEY_ATT = "ssoClientIP";
    protected static final String SEARCH_GROUPS_ROOT_PATH_ATT = "searchGroupsRootPath";
    protected static final String SEARCH_GROUPS_FILTER_ATT = "searchGroupsFilter";
    protected static final String SEARCH_GROUP_KEY_ATT = "searchGroupKey";
    protected static final String SEARCH_USER_KEY_ATT = "searchUserKey";
    
    /**
     * Stays null until an LdapInitEnv element is read; updateConfiguration writes that element
     * only while initEnv is non-null, and takes its contents from initProp.
     */
    protected Hashtable initEnv = null;
    protected Properties initProp = null;
    
    /**
     * Reset to an empty table on every load, even without an LdapUserEnv element, so a loaded
     * configuration always saves an LdapUserEnv element.
     */
    protected Hashtable userEnv = null;
    protected Properties userProp = null;
    
    protected String rootPath = "";
    protected String searchFilter = "";
    protected String userPath;
    protected String searchUid;
    protected String searchDisplayName;
    protected String groupIdPattern;
    protected String groupsAttribute;
    /**
     * The same default is applied again on load when the attribute is absent.
     */
    protected String rootDomainAttribute = "rootDomainNamingContext";
    protected String ssoUserHeaderKey = null;
    protected String ssoClientIP = null;
    protected String searchGroupsRootPath;
    protected String searchGroupsFilter;
    protected String searchGroupAttribute;
    protected String searchUserAttribute;
    
    
    public void setConfiguration(Element elem)
    {
        // retrieving Initial dir context properties
        Element e = XMLUtil.getFirstElementByTagName(elem,LDAP_INIT_ENV_ELE);
        if (e != null)
        {
            // Created whenever the element exists, even if it yields no properties; the element is
            // then written back empty on save.
            initEnv = new Hashtable();
            initProp = XMLUtil.getPropertiesFromElement(e);
            if (initProp != null)
            {
            	// if property contains java.naming.security.credentials, decrypt it
            	String credentials = initProp.getProperty(Context.SECURITY_CREDENTIALS);
            	if (credentials != null)
            	{
            		try
					{
						// After this, initProp and initEnv hold the plain value in memory;
						// encryption happens only when writing.
						credentials = CryptoUtil.decryptFromHex(credentials);
						initProp.put(Context.SECURITY_CREDENTIALS, credentials);
					}
					catch (Exception e1)
                    {
						// keeping the stored value as is
						initProp.put(Context.SECURITY_CREDENTIALS, credentials);
					}
            	}
            		
                // initEnv receives a copy of the properties taken after decryption; it will not
                // see later changes made to initProp.
                initEnv.putAll(initProp);
            }
        }

        // retrieving User dir context properties
        userEnv = new Hashtable();
        // The variable e is reused for the second child element.
        e = XMLUtil.getFirstElementByTagName(elem,LDAP_USER_ENV_ELE);
        if (e != null)
        {
            userProp = XMLUtil.getPropertiesFromElement(e);
            if (userProp != null)
                userEnv.putAll(userProp);
        }

        // retrieving rest of the parameters
        setRootPath(XMLUtil.getAttribute(elem,ROOT_PATH_ATT,""));
        // Only rootPath, searchFilter and rootDomainAttribute get non-null defaults. The rest stay
        // null when absent and, being skipped on save, remain absent after a round trip.
        setSearchFilter(XMLUtil.getAttribute(elem,SEARCH_FILTER_ATT,"uid={0}"));
        setUserPath(XMLUtil.getAttribute(elem,USER_PATH_ATT,null));
        setSearchUid(XMLUtil.getAttribute(elem,SEARCH_UID_ATT,null));
        setSearchDisplayName(XMLUtil.getAttribute(elem,SEARCH_DISPLAY_NAME_ATT,null));
        setGroupIdPattern(XMLUtil.getAttribute(elem,GROUP_ID_PATTERN_ATT,null));
        setGroupsAttribute(XMLUtil.getAttribute(elem,GROUPS_ATTIBUTE_ATT,null));
        setRootDomainAttribute(XMLUtil.getAttribute(elem,ROOT_DOMAIN_ATTRIBUTE_ATT,"rootDomainNamingContext"));
        setSsoUserHeaderKey(XMLUtil.getAttribute(elem,SSO_USER_HEADER_KEY_ATT,null));
        setSsoClientIP(XMLUtil.getAttribute(elem,SSO_CLIENT_IP_KEY_ATT,null));
        setSearchGroupsRootPath(XMLUtil.getAttribute(elem,SEARCH_GROUPS_ROOT_PATH_ATT,null));
        setSearchGroupsFilter(XMLUtil.getAttribute(elem,SEARCH_GROUPS_FILTER_ATT,null));
        setSearchGroupAttribute(XMLUtil.getAttribute(elem,SEARCH_GROUP_KEY_ATT,null));
        setSearchUserAttribute(XMLUtil.getAttribute(elem,SEARCH_USER_KEY_ATT,null));
    }
    
    /**
     * Credentials are encrypted in a copy of initProp, so after a save initProp and initEnv still
     * hold the plain value.
     */
    public void updateConfiguration(Document doc, Element elem)
    {
        // adding className
        elem.setAttribute("class",getClass().getName());

        // adding init env if any
        if (initEnv != null)
        {
            Element e = doc.createElement(LDAP_INIT_ENV_ELE);
            if (initProp != null)
            {
                // encrypting credentials field for storing, in a copy of initProp
                Properties storeProp = (Properties)initProp.clone();
                // The value is read from initProp, which holds plain text. Empty credentials are
                // therefore stored unchanged.
                String credentials = initProp.getProperty(Context.SECURITY_CREDENTIALS);
                if (credentials != null && credentials.length() > 0)
                {
                	try
					{
						credentials = CryptoUtil.encryptToHex(credentials);
						storeProp.put(Context.SECURITY_CREDENTIALS, credentials);
					}
					catch (Exception ex)
					{
						// keep plain text
					}
                }
                
                // storing properties
                Element propElem = XMLUtil.getElementFromProperties(doc,storeProp);
                if (propElem != null)
                    e.appendChild(propElem);
            }
            
            // The LdapInitEnv element is appended even when initProp is null, giving an empty
            // element that loads back as an empty initEnv.
            elem.appendChild(e);
        }
        
        // adding user env if any
        if (userEnv != null)
        {
            Element e = doc.createElement(LDAP_USER_ENV_ELE);
            if (userProp != null)
            {
                Element propElem = XMLUtil.getElementFromProperties(doc,userProp);
                if (propElem != null)
                    e.appendChild(propElem);
            }
            elem.appendChild(e);
        }

        // adding rest of the parameters
        if (getRootPath() != null)
            elem.setAttribute(ROOT_PATH_ATT,getRootPath());
        // With the default applied on load, a loaded configuration always writes searchFilter, for
        // example "uid={0}" when the attribute was absent.
        if (getSearchFilter() != null)
            elem.setAttribute(SEARCH_FILTER_ATT,getSearchFilter());
        if (getUserPath() != null)
            elem.setAttribute(USER_PATH_ATT,getUserPath());
        if (getSearchUid() != null)
            elem.setAttribute(SEARCH_UID_ATT,getSearchUid());
        if (getSearchDisplayName() != null)
            elem.setAttribute(SEARCH_DISPLAY_NAME_ATT,getSearchDisplayName());
        if (getGroupIdPattern() != null)
            elem.setAttribute(GROUP_ID_PATTERN_ATT,getGroupIdPattern());
        if (getGroupsAttribute() != null)
            elem.setAttribute(GROUPS_ATTIBUTE_ATT,getGroupsAttribute());
        if (getRootDomainAttribute() != null)
            elem.setAttribute(ROOT_DOMAIN_ATTRIBUTE_ATT,getRootDomainAttribute());        
        if (getSsoUserHeaderKey() != null)
            elem.setAttribute(SSO_USER_HEADER_KEY_ATT,getSsoUserHeaderKey());        
        if (getSsoClientIP() != null)
            elem.setAttribute(SSO_CLIENT_IP_KEY_ATT,getSsoClientIP());        
        if (getSearchGroupsRootPath() != null)
            elem.setAttribute(SEARCH_GROUPS_ROOT_PATH_ATT,getSearchGroupsRootPath());
        if (getSearchGroupsFilter() != null)
            elem.setAttribute(SEARCH_GROUPS_FILTER_ATT,getSearchGroupsFilter());
        if (getSearchGroupAttribute() != null)
            elem.setAttribute(SEARCH_GROUP_KEY_ATT,getSearchGroupAttribute());
        if (getSearchUserAttribute() != null)
            elem.setAttribute(SEARCH_USER_KEY_ATT,getSearchUserAttribute());

    }
    
    /**
     * A null or empty path falls back to the default file. The path is concatenated directly onto
     * the root path without adding a separator.
     */
    public static LdapConfiguration createLdapConf(String ldapConfPath)
    {
        if (ldapConfPath == null || ldapConfPath.length() == 0)
        	ldapConfPath = "conf/general/security/ldapConf.xml";
        
        LdapConfiguration result = new LdapConfiguration();
        // If parsing yields no document, the plain instance is returned without setConfiguration.
        // It keeps field defaults, and userEnv stays null rather than empty.
        Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH+ldapConfPath);
        if (doc != null)
        {
            // Assumes the document's first child is the configuration element; any other node type
            // makes this cast fail.
            Element e = (Element)doc.getFirstChild(); 
            if (e != null)
            {
                if (e.hasAttribute("class"))
                {
                    // Recreates the class written by updateConfiguration. If the object cannot be
                    // created, a base LdapConfiguration is used instead, and the cast requires any
                    // named class to extend this one.
                    result = (LdapConfiguration)ClassResourceManager.createObject(e.getAttribute("class"));
                    if (result == null)
                        result = new LdapConfiguration();
                }
                result.setConfiguration(e);
            }
        }
        
        return result;
    }
    
    /**
     * Unlike createLdapConf, the path is not defaulted here. Failures are logged and not rethrown,
     * so callers cannot tell whether the file was written.
     */
    public void saveLdapConf(String ldapConfPath)
    {
        try
        {
            Document doc = XMLUtil.buildXml();
            Element elem = doc.createElement(LDAP_CONF_ELE);
            // updateConfiguration fills the element before it becomes the document root, and
            // writes the "class" attribute that createLdapConf reads back.
            updateConfiguration(doc,elem);
            doc.appendChild(elem);
            XMLUtil.saveXml(doc,new File(Configuration.ZALMERIO_ROOT_PATH+ldapConfPath));
        }
        catch (Exception e)
        {
            log.error("Failed to save ldap conf",e);
        }
    }

    
    /**
     * @return Returns the rootPath.
     */
    public String getRootPath()
    {
        return rootPath;
    }
    /**
     * @param rootPath The rootPath to set.
     */
    public void setRootPath(String rootPath)
    {
        this.rootPath = rootPath;
    }
    /**
     * @return Returns the searchFilter.
     */
    public String getSearchFilter()
    {
        return searchFilter;
    }
    /**
     * @param searchFilter The searchFilter to set.
     */
    public void setSearchFilter(String searchFilter)
    {
        this.searchFilter = searchFilter;
    }
    /**
     * @return Returns the initEnv.
     */
    public Hashtable getInitEnv()
    {
        return initEnv;
    }
    
    /**
     * @param initEnv The initEnv to set.
     */
    public void setInitEnv(Hashtable initEnv)
    {
        // Replacing initEnv does not change initProp, which is what updateConfiguration saves;
        // initEnv only decides whether the LdapInitEnv element is written.
        this.initEnv = initEnv;
    }
    
    /**
     * @return Returns the userEnv.
     */
    public Hashtable getUserEnv()
    {
        return userEnv;
    }
    
    /**
     * @param userEnv The userEnv to set.
     */
    public void setUserEnv(Hashtable userEnv)
    {
        this.userEnv = userEnv;
    }

    /**
     * @return Returns the initProp.
     */
    public Properties getInitProp()
    {
        return initProp;
    }

    /**
     * @param initProp The initProp to set.
     */
    public void setInitProp(Properties initProp)
    {
        // The Properties set here is what gets saved, but initEnv is not refreshed from it.
        this.initProp = initProp;
    }

    /**
     * @return Returns the userProp.
     */
    public Properties getUserProp()
    {
        return userProp;
    }

    /**
     * @param userProp The userProp to set.
     */
    public void setUserProp(Properties userProp)
    {
        // As with initProp, userEnv is not rebuilt from the value set here; only userProp is
        // saved.
        this.userProp = userProp;
    }

    /**
     * @return the userPath
     */
    public String getUserPath()
    {
        return userPath;
    }

    /**
     * @param userPath the userPath to set
     */
    public void setUserPath(String userPath)
    {
        this.userPath = userPath;
    }
    
    /**
     * @return Returns the searchUid.
     */
    public String getSearchUid()
    {
        return searchUid;
    }
    
    /**
     * @param searchUid The searchUid to set.
     */
    public void setSearchUid(String searchUid)
    {
        this.searchUid = searchUid;
    }
    
    /**
     * @return Returns the searchDisplayName.
     */
    public String getSearchDisplayName()
    {
        return searchDisplayName;
    }
    
    /**
     * @param searchDisplayName The searchDisplayName to set.
     */
    public void setSearchDisplayName(String searchDisplayName)
    {
        this.searchDisplayName = searchDisplayName;
    }

    /**
     * @return the groupIdPattern
     */
    public String getGroupIdPattern()
    {
        return groupIdPattern;
    }

    /**
     * @param groupIdPattern the groupIdPattern to set
     */
    public void setGroupIdPattern(String groupIdPattern)
    {
        this.groupIdPattern = groupIdPattern;
    }

	public String getGroupsAttribute()
	{
		return groupsAttribute;
	}
	
	/**
	 * The stored value is written back under the groupsAttribute attribute.
	 */
	public void setGroupsAttribute(String groupsAttributes)
	{
		this.groupsAttribute = groupsAttributes;
	}

	public String getRootDomainAttribute()
	{
		return rootDomainAttribute;
	}

	/**
	 * Setting null drops the attribute on save; the next load then restores the default.
	 */
	public void setRootDomainAttribute(String domainAttribute)
	{
		this.rootDomainAttribute = domainAttribute;
	}

	public String getSsoUserHeaderKey()
	{
		return ssoUserHeaderKey;
	}

	public void setSsoUserHeaderKey(String ssoUserHeaderKey)
	{
		this.ssoUserHeaderKey = ssoUserHeaderKey;
	}

	/**
	 * @return the ssoClientIP
	 */
	public String getSsoClientIP()
	{
		return ssoClientIP;
	}

	/**
	 * @param ssoClientIP the ssoClientIP to set
	 */
	public void setSsoClientIP(String ssoClientIP)
	{
		this.ssoClientIP = ssoClientIP;
	}

	/**
	 * @return the searchGroupsRootPath
	 */
	public String getSearchGroupsRootPath()
	{
		return searchGroupsRootPath;
	}

	/**
	 * @param searchGroupsRootPath the searchGroupsRootPath to set
	 */
	public void setSearchGroupsRootPath(String searchGroupsRootPath)
	{
		this.searchGroupsRootPath = searchGroupsRootPath;
	}

	/**
	 * @return the searchGroupsFilter
	 */
	public String getSearchGroupsFilter()
	{
		return searchGroupsFilter;
	}

	/**
	 * @param searchGroupsFilter the searchGroupsFilter to set
	 */
	public void setSearchGroupsFilter(String searchGroupsFilter)
	{
		this.searchGroupsFilter = searchGroupsFilter;
	}

	/**
	 * @return the searchGroupAttribute
	 */
	public String getSearchGroupAttribute()
	{
		return searchGroupAttribute;
	}

	/**
	 * @param searchGroupAttribute the searchGroupAttribute to set
	 */
	public void setSearchGroupAttribute(String searchGroupAttribute)
	{
		this.searchGroupAttribute = searchGroupAttribute;
	}

	/**
	 * @return the searchUserAttribute
	 */
	public String getSearchUserAttribute()
	{
		return searchUserAttribute;
	}

	/**
	 * @param searchUserAttribute the searchUserAttribute to set
	 */
	public void setSearchUserAttribute(String searchUserAttribute)
	{
		this.searchUserAttribute = searchUserAttribute;
	}

}
