/*
 * Holds the application's security settings and the plug-in objects that carry them out: realm,
 * authenticator and principal-searcher factories, data encryption and a tree of permission groups.
 * setConfiguration reads all of these from a configuration element, loading the plug-in classes
 * from a class loader over extra client jars, and then builds the realm only if security is
 * enabled. updateConfiguration writes the current state back into an element, and the nested
 * ZalmerioPermissionGroup reads and writes its tree, following references to separate XML files.
 * It also reads and writes the session timeout held in the servlet container's web.xml.
 * getInstance gives the shared instance held by Configuration.
 */
package zalmerio.eye.security;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.config.SecurityConfigurator;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.jaas.Authenticator;
import zalmerio.eye.jaas.AuthenticatorFactory;
import zalmerio.eye.jaas.Realm;
import zalmerio.eye.jaas.RealmFactory;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.base.ZalmerioRealm;
import zalmerio.eye.jaas.search.PrincipalSearcherFactory;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.messaging.http.ZalmeRioHttpSSLProtocolSocketFactory;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.crypto.DataEncryption;
import zalmerio.eye.util.crypto.DataEncryptionFactory;

public class ZalmerioSecurityManager implements SecurityConfigurator {
	static Logger log = Logger.getLogger("class");

	public static final String IS_ENABLED_ATT = "isEnabled";
	public static final String IS_START_SSL_ATT = "isStartSSL";
	public static final String LOGIN_URL_ATT = "loginURL";
	public static final String VERIFY_EXTERNAL_LOGIN_ATT = "verifyExternalLogin";
	public static final String VERIFY_EXTERNAL_URL_ATT = "verifyExternalUrl";

	/**
	 * Cached on the first getInstance call; it is never reset afterwards, so the instance
	 * Configuration held at that moment stays the shared one.
	 */
	private static ZalmerioSecurityManager manager;

    public static final String AUTHENTICATOR_FACTORY_CONFIG_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/general/validators.xml";

	protected boolean isEnabled = false;
	protected boolean isSSL = false;
	protected SecurityInfo info;
	protected ZalmerioRealm zalmerioRealm;
	protected RealmFactory realmFactory;
	protected AuthenticatorFactory authenticatorFactory;
	protected PrincipalSearcherFactory searcherFactory;
	protected ZalmerioPermissionGroup permissionsGroup;
	/**
	 * Maps each group name to its ZalmerioPermissionGroup, for every node of the tree rooted at
	 * permissionsGroup; it is rebuilt by mapPermissions whenever a Permissions element is read.
	 */
	protected HashMap permissionsMap = new HashMap();
	/**
	 * Kept as a string because it is copied to and from the text of the session-timeout element in
	 * web.xml unchanged; getSessionTimeout falls back to the last value held, starting at "30".
	 */
	protected String sessionTimeout = "30";
	
	protected String loginURL = null;
	
	/**
	 * Starts as true, and setFactoroesConfiguration only ever sets it to true, so a "false"
	 * attribute leaves the current value.
	 */
	protected boolean verifyExternalLogin = true;
	
	protected String verifyExternalUrl = "";

	/**
	 * When false, setFactoroesConfiguration leaves the JVM's default HTTPS socket factory and the
	 * HTTP client's https protocol as they are.
	 */
	protected boolean useDefaultSSLFactory = true;
	
	protected boolean isEnablingSecurity = false;

    /**
     * info must be created before updateRealm, which stores the realm into it; the factories are
     * read first so the realm factory exists when the realm is built.
     */
    public void setConfiguration(Element elem) {
        this.info = new SecurityInfo();
        this.setFactoroesConfiguration(elem);
        updateRealm();
    }

    public void setIsStartSSL(boolean _isSsl) {
        this.isSSL = _isSsl;
    }

    public boolean isStartSSL() {
        return this.isSSL;
    }

    /**
     * Parses web.xml (a path relative to the working directory) and takes the text of the first
     * session-timeout under the first session-config. If the file is missing, has no
     * session-config or fails to parse, the cached value is returned unchanged; errors are
     * printed, not thrown.
     */
    public String getSessionTimeout(){
        FileInputStream fi = null;
        try {
            File f = new File("ServletContainer/conf/web.xml");
            if (f.exists()) {
                fi = new FileInputStream(f.getAbsoluteFile());
                Document doc = XMLUtil.parseXML(fi, f.getAbsolutePath());
                if (doc != null) {
                    NodeList list = doc.getElementsByTagName("session-config");
                    if (list.getLength() > 0) {
                        Element elem = (Element) list.item(0);
                        elem = XMLUtil.getFirstElementByTagName(elem, "session-timeout");
                        // The value read is also cached, so a later failed read still returns it.
                        this.sessionTimeout = elem.getFirstChild().getNodeValue();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fi != null)
                    fi.close();
            } catch (Exception e) {

            }
        }
        return this.sessionTimeout;
    }

    /**
     * Serialises the whole DOM with an identity transformer to the named file, indented, replacing
     * its contents; any failure is thrown to the caller.
     */
    public void saveXml(Document doc, String name) throws Exception {
        String file = name;
        TransformerFactory tFactory =
                TransformerFactory.newInstance();
        javax.xml.transform.Transformer transformer =
                tFactory.newTransformer();

        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(new File(file));

        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(source, result);
    }

    /**
     * The field is updated first, so getSessionTimeout returns the new value even if web.xml is
     * missing or cannot be rewritten.
     */
    public void setSesionTimeut(String _sesTime){
        this.sessionTimeout = _sesTime;
        FileInputStream fi = null;
        try {
            File f = new File("ServletContainer/conf/web.xml");
            if (f.exists()) {
                fi = new FileInputStream(f);
                Document doc = XMLUtil.parseXML(fi, f.getAbsolutePath());
                if (doc != null) {
                    NodeList list = doc.getElementsByTagName("session-config");
                    if (list.getLength() > 0) {
                        Element elem = (Element) list.item(0);
                        elem = XMLUtil.getFirstElementByTagName(elem, "session-timeout");
                        elem.getFirstChild().setNodeValue(this.sessionTimeout);
                    }
                }
                // The file is rewritten whenever it parsed, even if no session-config was found
                // and nothing changed.
                if (doc != null)
                    saveXml(doc, "ServletContainer/conf/web.xml");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fi != null)
                    fi.close();
            } catch (Exception e) {

            }
        }
    }
    public String getLoginURL() {
		return loginURL;
	}

	public void setLoginURL(String loginURL) {
		this.loginURL = loginURL;
	}
	
	public boolean isVerifyExternalLogin() {
		return verifyExternalLogin;
	}

	public void setVerifyExternalLogin(boolean verifyExternalLogin) {
		this.verifyExternalLogin = verifyExternalLogin;
	}
	
	public String getVerifyExternalUrl() {
		return verifyExternalUrl;
	}

	public void setVerifyExternalUrl(String verifyExternalUrl) {
		this.verifyExternalUrl = verifyExternalUrl;
	}

	public void updateConfiguration(org.w3c.dom.Document doc, Element elem) {
		updateFactoroesConfiguration(doc, elem);
	}

	/**
	 * Not synchronised: concurrent first calls may each run the lookup, but both get the object
	 * Configuration returns.
	 */
	public static ZalmerioSecurityManager getInstance() {
		if (manager == null) {
			manager = (ZalmerioSecurityManager) Configuration.getInstance().getSecurityConfigurator();
		}

		return manager;
	}

	/**
	 * Each step is applied in turn inside one try block, so an exception stops all later steps and
	 * leaves fields set so far in place; the error is only printed.
	 */
	protected void setFactoroesConfiguration(Element elem) {
		try {
			String str = elem.getAttribute(IS_ENABLED_ATT);

			// The realm is not rebuilt here; setConfiguration does that once after all factories
			// are loaded.
			if (str != null && str.equals("true")) {
				setEnabled(true, false);
			}
			
			str = elem.getAttribute(IS_START_SSL_ATT);

			if (str != null && str.equals("true")) {
				setIsStartSSL(true);
			}
			
			str = elem.getAttribute(LOGIN_URL_ATT);
			
			if (str != null && str.trim().length() > 0) {
				setLoginURL(str);
			}
			
			str = elem.getAttribute(VERIFY_EXTERNAL_LOGIN_ATT);
			
			if (str != null && str.equals("true")) {
				setVerifyExternalLogin(true);
			}
			
			Element e;
			// The encryption object is created from the class attribute, configured and
			// initialised; it is installed only if init returns true, otherwise the factory keeps
			// its current encryption.
			e = XMLUtil.getFirstElementByTagName(elem, "DataEncryption");
			
			if (e != null) {
				try {
					DataEncryption dataEnc = (DataEncryption)ClassResourceManager.createObject(e.getAttribute("class"));
					
					if (dataEnc != null) {
						dataEnc.setConfiguration(e);
						if (dataEnc.init()) {
							AddressBook adb = null;
							// Order matters: the address book must be loaded while the factory
							// still holds the old encryption, then saved after the new one is
							// installed, so its stored data is re-encrypted.
							if (dataEnc.isEncryptionChanged()) {
								//load the addressbook with the old encryption so it can be re-saved with the new one
								try {
									adb = AddressBook.getInstance();
								} catch (Throwable e2) {
									log.error("Failed to load addressbook for upgrade encryption", e2);
								}
							}
							
							DataEncryptionFactory.getInstance().setDataEncryption(dataEnc);
							
							if (adb != null) {
								try {
									adb.saveAddressBook();
									AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "CHANGE", "data upgrade", "CONFIGURATION", "updating addressbook data encryption");
								} catch (Throwable e2) {
									log.error("Failed to update encryption for addressbook", e2);
								}
							}
						}
					}
					
				} catch (Throwable e2) {
					log.error("Failed to create data encryption implementation - " + e, e2);
				}
			}
			
			NodeList list = elem.getElementsByTagName("RealmFactory");
			
			// If this file exists and parses, its RealmFactory elements replace the ones inside
			// the configuration element; if parsing fails the inline ones are still used.
			File f = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/security/realm/securityRealm.xml");
			
			if (f.exists()) {
				try {
					Document doc = XMLUtil.parseXML(f.getAbsolutePath());
					
					if (doc != null)
						list = doc.getElementsByTagName("RealmFactory");
					
				} catch (Exception e1) {
					log.error("Failed to load custom security realm from " + f, e1);
				}
			}
			
			// May be null when lib/ext/client is missing or the loader could not be built; the
			// same loader is passed to all three factories.
			ClassLoader loader = getExtJarsClassLoader();	
			
			// Only the first matching element is used for each factory; if none is present, the
			// factory already held is kept.
			if (list.getLength() > 0) {
                e = (Element) list.item(0);
				realmFactory = (RealmFactory) ClassResourceManager.createObject(e.getAttribute("class"), loader);

				if (realmFactory != null) {
					realmFactory.setConfiguration(e);
				}
			}

			list = elem.getElementsByTagName("AuthenticatorFactory");

			if (list.getLength() > 0) {
                e = (Element) list.item(0);
				authenticatorFactory = (AuthenticatorFactory) ClassResourceManager.createObject(e.getAttribute("class"), loader);

				if (authenticatorFactory != null) {
					authenticatorFactory.setConfiguration(e);
				}
			}

			list = elem.getElementsByTagName("PrincipalSearcherFactory");

			if (list.getLength() > 0) {
                e = (Element) list.item(0);
				searcherFactory = (PrincipalSearcherFactory) ClassResourceManager.createObject(e.getAttribute("class"), loader);

				if (searcherFactory != null) {
					searcherFactory.setConfiguration(e);
				}
			}

			e = XMLUtil.getFirstElementByTagName(elem, "Permissions");

			if (e != null) {
				permissionsGroup = new ZalmerioPermissionGroup();
				permissionsGroup.setConfiguration(e);
				// The map is cleared before the new tree is mapped, so names from an earlier
				// configuration do not remain.
				permissionsMap.clear();
				mapPermissions(permissionsGroup);
			}
			
			boolean useApplicationServerSSL = Configuration.getInstance().getPropertiesManager().getProperty("security.useApplicationServerSSL", "false").equals("true");

            // The default SSL setup is skipped when running as a WAR with
            // security.useApplicationServerSSL set to "true", leaving SSL to the application
            // server.
            if (useDefaultSSLFactory && !(Configuration.isWar() && useApplicationServerSSL)) {
				updateSSLSecurity();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a new URLClassLoader on every call over the files in lib/ext/client that
	 * DBMedia.JarZipFilter accepts, with the system class loader as parent. Returns null if the
	 * directory does not exist or building fails; an empty directory gives a loader with no URLs.
	 */
	public static ClassLoader getExtJarsClassLoader() {
		URLClassLoader temp = null;
		try {
			File f = new File(Configuration.ZALMERIO_ROOT_PATH + "lib/ext/client");
			if (!f.exists())
				return null;
			
			File allJars[] = f.listFiles (new DBMedia.JarZipFilter());
			
			URL[] urls = new URL[allJars == null ? 0 : allJars.length];
			if (allJars != null) {
				for (int i = 0; i < urls.length; i++) {
					urls[i] = allJars[i].toURL();
				}
			}

			temp = new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
		}
		catch (Throwable e) {
			log.error("Failed to extJarsClassLoader", e);
		}
		return temp;
	}

	/**
	 * Replaces the process-wide default for HttpsURLConnection and the commons-httpclient https
	 * protocol (port 443), so every later connection made through either uses these settings.
	 */
	protected void updateSSLSecurity() throws Exception{ 
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // Null key and trust managers make the SSLContext use the installed providers'
            // defaults; any failure in this block is ignored and the old default factory stays.
            sc.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        catch(Exception e) {
        }

        try {
            Protocol https = new Protocol("https", new ZalmeRioHttpSSLProtocolSocketFactory(), 443);
            Protocol.registerProtocol("https", https);
        }
		catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Depth-first, parent before children; a later node with a name already in the map replaces
	 * the earlier entry.
	 */
	private void mapPermissions(ZalmerioPermissionGroup group) {
		permissionsMap.put(group.getName(), group);

		for (int i = 0; i < group.getPermissionsChildsCount(); i++) {
			mapPermissions(group.getPermissionChildAt(i));
		}
	}

	/**
	 * The realm is cleared to null while security is disabled, when there is no factory, or when
	 * creating it fails; zalmerioRealm is set only when the realm is an ZalmerioRealm.
	 */
	protected void updateRealm() {
		Realm realm = null;

		if (isEnabled() && realmFactory != null) {
			try {
				realm = realmFactory.createRealm();

			}
			catch (Exception ex) {
				log.error("Failed to update realm", ex);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("zalmerio security manager update realm " + realm + " ,isEnabled=" + isEnabled() + " ,factory=" + realmFactory);
		}

		// info must already exist, which setConfiguration ensures; calling setEnabled(true) before
		// setConfiguration would fail here.
		info.setRealm(realm);

		if (realm != null && realm instanceof ZalmerioRealm) {
			zalmerioRealm = (ZalmerioRealm) realm;
		}
		else {
			zalmerioRealm = null;
		}
	}

	/**
	 * Attributes are set on elem and child elements are appended after any it already has, in the
	 * order authenticator, searcher, realm, permissions, data encryption. Each factory writes its
	 * own settings through updateConfiguration, and its class name is stored so
	 * setFactoroesConfiguration can create it again.
	 */
	protected void updateFactoroesConfiguration(Document doc, Element elem) {
		elem.setAttribute(IS_ENABLED_ATT, String.valueOf(isEnabled()));
        elem.setAttribute(IS_START_SSL_ATT, String.valueOf(isStartSSL()));
		if (getLoginURL() != null) {
			elem.setAttribute(LOGIN_URL_ATT, getLoginURL());
		}
		elem.setAttribute(VERIFY_EXTERNAL_LOGIN_ATT, String.valueOf(isVerifyExternalLogin()));

		if (authenticatorFactory != null) {
            Element e = doc.createElement("AuthenticatorFactory");
			e.setAttribute("class", authenticatorFactory.getClass().getName());
			authenticatorFactory.updateConfiguration(doc, e);
			elem.appendChild(e);
		}

		if (searcherFactory != null) {
            Element e = doc.createElement("PrincipalSearcherFactory");
			e.setAttribute("class", searcherFactory.getClass().getName());
			searcherFactory.updateConfiguration(doc, e);
			elem.appendChild(e);
		}

		if (realmFactory != null) {
            Element e = doc.createElement("RealmFactory");
			e.setAttribute("class", realmFactory.getClass().getName());
			realmFactory.updateConfiguration(doc, e);
			elem.appendChild(e);
		}

		if (permissionsGroup != null) {
            Element e = permissionsGroup.getConfiguration(doc);
			elem.appendChild(e);
		}
		
		// The encryption written is the one currently installed in DataEncryptionFactory, not a
		// field of this object.
		DataEncryption dataEnc = DataEncryptionFactory.getInstance().getDataEncription();
		if (dataEnc != null) {
            Element e = doc.createElement("DataEncryption");
			e.setAttribute("class", dataEnc.getClass().getName());
			dataEnc.updateConfiguration(doc, e);
			elem.appendChild(e);
		}
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		setEnabled(isEnabled, true);
	}

	/**
	 * With updateRealm false only the flag changes and the current realm stays, until updateRealm
	 * is called.
	 */
	protected void setEnabled(boolean isEnabled, boolean updateRealm) {
		this.isEnabled = isEnabled;
		if (updateRealm) {
			updateRealm();
		}
	}

	public SecurityInfo getInfo() {
		return info;
	}

	/**
	 * Returns null when no AuthenticatorFactory was configured; each call asks the factory for a
	 * login bound to the shared info.
	 */
	public Authenticator createZalmerioLogin() throws Exception {
		if (authenticatorFactory != null) {
			return authenticatorFactory.createLogin(info);
		}
		else {
			return null;
		}
	}

	public ZalmerioRealm getZalmerioRealm() {
		return zalmerioRealm;
	}

	public ZalmerioPermissionGroup getPermissionsRootGroup() {
		return permissionsGroup;
	}

	/**
	 * Returns null for an unknown name, or if no Permissions element has been read yet.
	 */
	public ZalmerioPermissionGroup getPermissionGroupByName(String name) {
		return (ZalmerioPermissionGroup) permissionsMap.get(name);
	}

	/**
	 * Read from the properties on every call, so a change to the property applies without
	 * reloading; absent means false.
	 */
	public boolean isEnhancedSecurityMode() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("enhancedSecurityMode", false);
	}

	public boolean isDisableLegacyJspActions() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("enhancedSecurityMode.disableLegacyJspActions", false);
	}
	
	/**
	 * One node of a permission tree: level is 0 at the root and grows by one per level, and parent
	 * links each child back to the group that built it.
	 */
	public static class ZalmerioPermissionGroup {
		public static final String PERMISSIONS_TAG = "Permissions";
		public static final String NAME_ATT = "name";
		public static final String DISPLAY_NAME_ATT = "displayName";
		public static final String COMP_ATT = "component";
		public static final String PROPERTY_KEY_ATT = "propertyKey";
		public static final String REF_ATT = "ref";
		
		String name;
		String displayName;
		String component;
		String propertyKey = "";
		String ref;
        int level = 0;
		ZalmerioPermissionGroup[] permissions = new ZalmerioPermissionGroup[0];
        ZalmerioPermissionGroup parent;

        public ZalmerioPermissionGroup() {
		}
		
		public ZalmerioPermissionGroup(int level, ZalmerioPermissionGroup parent) {
			this.level = level;
            this.parent = parent;
		}

		public void setConfiguration(Element elem) {
			setConfiguration(elem, null);
		}
		
		/**
		 * When a reference is given, either as extRef or as the ref attribute, the referenced file
		 * under the root path is parsed and its document element is read instead of elem. If
		 * parsing returns null, elem is read as given.
		 */
		public void setConfiguration(Element elem, String extRef) {
			if (extRef != null) {
				ref = extRef;	
			}
			else {
				ref = XMLUtil.getAttribute(elem, REF_ATT, null);	
			}
			
			if (ref != null) {
                Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH + ref);
				if (doc != null) {
					elem = doc.getDocumentElement();	
				}
			}
			
			name = elem.getAttribute(NAME_ATT);
			displayName = elem.getAttribute(DISPLAY_NAME_ATT);
			component = XMLUtil.getAttribute(elem, COMP_ATT, null);
			// Passing null as the fallback means a missing attribute replaces the initial empty
			// propertyKey with null.
			propertyKey = XMLUtil.getAttribute(elem, PROPERTY_KEY_ATT, null);
			List list = XMLUtil.getChildsElementsByTagName(elem, PERMISSIONS_TAG);
			List<ZalmerioPermissionGroup> permissionsList = new ArrayList<ZalmerioPermissionGroup>();
			permissions = new ZalmerioPermissionGroup[list.size()];

			// Only direct Permissions children are read here; each child reads its own subtree,
			// and through its own ref attribute its referenced file, in its setConfiguration.
			for (int i = 0; i < list.size(); i++) {
                ZalmerioPermissionGroup permission = new ZalmerioPermissionGroup(level + 1, this);
                Element e = (Element) list.get(i);
				permission.setConfiguration(e);
				permissionsList.add(permission);
				//check if this is a reference permission - if yes add also user file
				String eRef = XMLUtil.getAttribute(e, REF_ATT, null);
				// A reference to an .xml file also pulls in an optional companion file, added
				// right after it as a sibling; for example "perm/a.xml" becomes "perm/a.user.xml"
				// and is added only if that file exists.
				if (eRef != null && eRef.endsWith(".xml")) {
					eRef = eRef.substring(0, eRef.length() - 4) + ".user.xml";	
					File eRefFile = new File (Configuration.ZALMERIO_ROOT_PATH + eRef);
					if (eRefFile.exists()) {
						permission = new ZalmerioPermissionGroup(level + 1, this);
						permission.setConfiguration(null, eRef);
						permissionsList.add(permission);
					}
				}
			}
			
			permissions = permissionsList.toArray(new ZalmerioPermissionGroup[permissionsList.size()]);
		}
		
		/**
		 * A group read through a reference is written back as just the ref attribute, without its
		 * contents or children, so the referenced file stays the source of its subtree.
		 */
		public Element getConfiguration(Document doc) {
			Element e = doc.createElement(PERMISSIONS_TAG);
			
			if (ref != null && ref.length() > 0) {
				e.setAttribute(REF_ATT, ref);	
				return e;
			}
			
			e.setAttribute("name", name);
			e.setAttribute("displayName", displayName);
			
			if (component != null)
				e.setAttribute("component", component);
			
			// Written only when it is not null, so a group read without a propertyKey attribute is
			// also written without one.
			if (propertyKey != null)
				e.setAttribute("propertyKey", propertyKey);

			for (int i = 0; i < permissions.length; i++) {
                Element group = permissions[i].getConfiguration(doc);
				e.appendChild(group);
			}

			return e;
		}

		public String getName() {
			return name;
		}

		public String getDisplayName() {
			return displayName;
		}
		
		public String getComponent() {
			return component;
		}
		
		public void setComponent(String component) {
			this.component = component;
		}
		
		public String getPropertyKey() {
			return propertyKey;
		}
		
		public void setPropertyKey(String propertyKey) {
			this.propertyKey = propertyKey;
		}

		public ZalmerioPermissionGroup[] getPermissionsChilds() {
			return permissions;
		}

		public int getPermissionsChildsCount() {
			return permissions.length;
		}

		public ZalmerioPermissionGroup getPermissionChildAt(int index) {
			return permissions[index];
		}

		public boolean hasChilds() {
			return permissions.length > 0;
		}
		
		public int getLevel() {
			return level;	
		}
		
		/**
		 * Returns the display name, which is null if that attribute was never read.
		 */
		public String toString() {
			return getDisplayName();
		}

        public ZalmerioPermissionGroup getParent() {
            return parent;
        }
    }

	public AuthenticatorFactory getAuthenticatorFactory() {
		return authenticatorFactory;
	}

	public PrincipalSearcherFactory getSearcherFactory() {
		return searcherFactory;
	}

	public void setSearcherFactory(PrincipalSearcherFactory searcherFactory) {
		this.searcherFactory = searcherFactory;
	}

	/**
	 * Only stored and returned by the shown code; nothing in the shown code reads it.
	 */
	public boolean isEnablingSecurity() {
		return isEnablingSecurity;
	}

	public void setEnablingSecurity(boolean isEnablingSecurity) {
		this.isEnablingSecurity = isEnablingSecurity;
	}
	
}
