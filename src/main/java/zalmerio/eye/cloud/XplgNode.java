/*
 * Holds the connection settings of one remote node and turns them into a client communication
 * object. getConfiguration writes the settings as attributes of an XplgNode XML element, and
 * setConfiguration reads them back; the password is hex-encrypted through CryptoUtil on the way
 * out and decrypted on the way in. The createZalmeRio... overloads all funnel into the
 * three-argument method. That method builds a property set from the stored settings and global
 * timeouts, then picks a pooled or plain HTTP communication class. In the code here, mode only
 * changes how setConfiguration treats the stored password, so set it before reading a
 * configuration.
 */
package zalmerio.eye.cloud;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.http.ZalmeRioHttpClientCommunication;
import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.menu.MenuData;
import zalmerio.eye.messaging.http.ZalmeRioServerHttpClientCommunication;
import zalmerio.eye.messaging.http.ZalmeRioServerPoolHttpClientCommunication;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.crypto.CryptoUtil;

public class XplgNode implements XmlCofingFile
{
    protected static Logger log = Logger.getLogger(XplgNode.class);

    public static final String XPLG_TAG = "XplgNode";
    public static final String XPLG_ID_ATT = "id";
    public static final String XPLG_NAME_ATT = "name";
    public static final String XPLG_DESC_ATT = "description";
    public static final String XPLG_USER_ATT = "UserName";
    public static final String XPLG_PWD_ATT = "Password";
    public static final String XPLG_HOST_ATT = "host";
    public static final String XPLG_PORT_ATT = "port";
    public static final String XPLG_CONTEXT_ATT = "context";
    public static final String XPLG_SSLPORT_ATT = "ssport";
    public static final String XPLG_TYPE_ATT = "contype";
    public static final String XPLG_AUTOLOG_ATT = "autologin";
    public static final String XPLG_COMM_TYPE_ATT = "commType";
    public static final String XPLG_COMM_PARAMS_ATT = "commParams";
    public static final String XPLG_HTTP = "HTTP";
    public static final String XPLG_ENABLED = "enabled";
    public static final String XPLG_COMPRESS_TRAFFIC = "compressTraffic";
   
    
    protected String id;
    protected String name;
    protected String description;
    protected String userName;
    protected String password;
    protected String host;
    protected String port;
    protected String context;
    protected String sslport;
    protected String contype = XPLG_HTTP;    // HTTP/HTTPS
    protected boolean isAutoLogin;
    /**
     * Read only by setConfiguration: any value other than 1 makes it decrypt a non-blank stored
     * password.
     */
    protected int mode = 0;
    
    /**
     * Only the value "http" makes createZalmeRioClientCommunication add host, port, context,
     * protocol, timeout and compression entries to the communication properties.
     */
    protected String commType  = "http";
    /**
     * Kept as Properties but saved and loaded as one semicolon-separated string; in the http case
     * it becomes the default layer under the per-connection entries.
     */
    protected Properties commParams = new Properties();
    protected boolean isTransient = false;
    /**
     * A disabled node gets null from every createZalmeRio... method, since they all end in the
     * three-argument one.
     */
    protected boolean enabled = true;
    protected boolean compressTraffic = true;
    
    /**
     * Written as a nested child element by getConfiguration when set; setConfiguration fills this
     * existing object from the first MemberMenuData element instead of creating one.
     */
    protected MenuData menudata = null;

    /**
     * Serializes the settings as attributes of a new XplgNode element created in doc; the element
     * is returned without being attached anywhere.
     */
    public Element getConfiguration(Document doc)
    {
        Element elem = doc.createElement(XPLG_TAG);
        elem.setAttribute(XPLG_ID_ATT, this.getId());
        elem.setAttribute(XPLG_NAME_ATT, this.getName());
        elem.setAttribute(XPLG_DESC_ATT, this.getDescription());
        elem.setAttribute(XPLG_USER_ATT, this.getUserName());
        elem.setAttribute(XPLG_ENABLED, String.valueOf(this.isEnabled()));
        
        // The password is saved only for auto-login nodes, as CryptoUtil hex; for other nodes an
        // empty string is written, so they must supply credentials another way.
        String passwd = getPassword();
        if (isAutoLogin()) {
            if (passwd != null) {
                try {
                    String result = CryptoUtil.encryptToHex(passwd);
                    if (result != null) {
                        passwd = result;
                    }
                } catch (Exception e) {
                    log.error("Failed to encrypt password", e);
                }
            }
        } else {
            passwd = "";
        }

        // Auto-login with no password set ends up as an empty attribute rather than a missing one.
        if (passwd == null) {
            passwd = "";
        }
        elem.setAttribute(XPLG_PWD_ATT, passwd);
        elem.setAttribute(XPLG_HOST_ATT, this.getHost());
        elem.setAttribute(XPLG_PORT_ATT, this.getPort());
        elem.setAttribute(XPLG_CONTEXT_ATT, this.getContext());
        elem.setAttribute(XPLG_SSLPORT_ATT, this.getSslport());
        if(this.getContype() != null)
            elem.setAttribute(XPLG_TYPE_ATT, this.getContype());
        elem.setAttribute(XPLG_AUTOLOG_ATT, String.valueOf(this.isAutoLogin()));
        if (menudata != null){
            Element e = menudata.getConfiguration(doc);
            elem.appendChild(e);
        } 
        
        elem.setAttribute(XPLG_COMM_TYPE_ATT, this.getCommType());
        // Flattening the Properties to one string lets it round-trip through setCommParams(String)
        // on load.
        elem.setAttribute(XPLG_COMM_PARAMS_ATT, ZalmerioUtil.getStringFromProperties(this.getCommParams()));
        elem.setAttribute(XPLG_COMPRESS_TRAFFIC, String.valueOf(this.isCompressTraffic()));

        return elem;
    }

    /**
     * Restores settings from an element shaped like getConfiguration's output; call setMode first
     * when the stored password must stay as stored.
     */
    public void setConfiguration(Element elem)
    {
        this.setId(elem.getAttribute(XPLG_ID_ATT));
        this.setName(elem.getAttribute(XPLG_NAME_ATT));
        this.setDescription(elem.getAttribute(XPLG_DESC_ATT));
        this.setUserName(elem.getAttribute(XPLG_USER_ATT));
        String passwd = elem.getAttribute(XPLG_PWD_ATT);
        // A blank attribute, which is what non-auto-login nodes are saved with, skips decryption
        // and is stored as is.
        if (passwd != null && passwd.trim().length() > 0) {
            try {
                // in mode 1 the password is kept as stored
                if(mode != 1)
                {
                	passwd = CryptoUtil.decryptFromHex(passwd);
                }
            } catch (Exception e) {
                log.error("Failed to decrypt password - " , e);
            }
        }
        this.setPassword(passwd);
        String isEnableStr = elem.getAttribute(XPLG_ENABLED);
        // Anything but a case-insensitive "false" enables the node, so a missing attribute
        // (getAttribute gives an empty string) leaves it enabled.
        this.setEnabled(isEnableStr == null || !isEnableStr.equalsIgnoreCase("false") ? true : false);
        this.setHost(elem.getAttribute(XPLG_HOST_ATT));
        this.setPort(elem.getAttribute(XPLG_PORT_ATT));
        this.setContext(elem.getAttribute(XPLG_CONTEXT_ATT));
        this.setSslport(elem.getAttribute(XPLG_SSLPORT_ATT));
        // setContype ignores null, so a null here keeps the current protocol.
        this.setContype(elem.getAttribute(XPLG_TYPE_ATT));
        String isAutoupdateStr = elem.getAttribute(XPLG_AUTOLOG_ATT);
        // Unlike the enabled flag, auto-login needs exactly "true"; "TRUE" or a missing attribute
        // turns it off.
        this.setAutoLogin(isAutoupdateStr != null && isAutoupdateStr.equals("true"));


        // getElementsByTagName searches all descendants, not just direct children, and only the
        // first match is used.
        NodeList list = elem.getElementsByTagName("MemberMenuData");
        if (list.getLength() > 0) {
            Element e = (Element) list.item(0);
            menudata.setConfiguration(e);
        }
        
        // XMLUtil supplies the defaults for missing attributes: comm type "http" and no params.
        this.setCommType(XMLUtil.getAttribute(elem, XPLG_COMM_TYPE_ATT, "http"));
        this.setCommParams(XMLUtil.getAttribute(elem, XPLG_COMM_PARAMS_ATT, ""));
        
        String compressTrafficStr = elem.getAttribute(XPLG_COMPRESS_TRAFFIC);
        // Same rule as enabled: traffic compression stays on unless the attribute says "false".
        this.setCompressTraffic(compressTrafficStr == null || !compressTrafficStr.equalsIgnoreCase("false") ? true : false);
    }

    public MenuData getMenuData()
    {
        return menudata;
    }

    public void setMenuData(MenuData men)
    {
    	menudata = men;
    }

    public String getContype()
    {
        return contype;
    }

    public void setContype(String contype)
    {
        // A null argument is ignored so the HTTP default or an earlier value survives.
        if(contype != null)
            this.contype =  contype;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public String getPort()
    {
        return port;
    }

    public void setPort(String port)
    {
        this.port = port;
    }

    public String getSslport()
    {
        return sslport;
    }

    public void setSslport(String sslport)
    {
        this.sslport = sslport;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String pword)
    {
        this.password = pword;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String usrName)
    {
        this.userName = usrName;
    }

    public boolean isAutoLogin()
    {
        return isAutoLogin;
    }

    public void setAutoLogin(boolean isAutoLogin)
    {
        this.isAutoLogin = isAutoLogin;
    }

    public String getContext()
    {
        return context;
    }

    public void setContext(String context)
    {
        this.context = context;
    }

    public Properties getCommParams()
    {
        return commParams;
    }
    
    public void setCommParams(String commParams)
    {
    	// Null or empty gives a fresh empty Properties; otherwise ZalmerioUtil splits the string
    	// into entries on ';'.
    	if (commParams == null || commParams.length() == 0) {
    		this.setCommParams(new Properties());
    	}
    	else {
    		this.setCommParams(ZalmerioUtil.getPropertiesFromString(commParams, ";", false));
    	}
    }

    public void setCommParams(Properties commParams)
    {
        this.commParams = commParams;
    }

    public String getCommType()
    {
        return commType;
    }
    
    public void setCommType(String commType)
    {
        this.commType = commType;
    }
    
    /**
     * This overload and the ones below delegate down to the three-argument method, with missing
     * arguments defaulting to null and false; the pool forms pass isPool true.
     */
    public ZalmeRioClientCommunication createZalmeRioClientCommunication() {
    	
    	return createZalmeRioClientCommunication(null);
    }
    
    public ZalmeRioClientCommunication createZalmeRioClientCommunication(Properties externalProp) {
    	return createZalmeRioClientCommunication(externalProp, false);
    }
    
    public ZalmeRioClientCommunication createZalmeRioPoolClientCommunication() {
    	return createZalmeRioPoolClientCommunication(false);
    }
    
    public ZalmeRioClientCommunication createZalmeRioPoolClientCommunication(boolean isAgent) {
    	return createZalmeRioPoolClientCommunication(null, isAgent);
    }
    
    public ZalmeRioClientCommunication createZalmeRioPoolClientCommunication(Properties externalProp, boolean isAgent) {
    	return createZalmeRioClientCommunication(externalProp, true, isAgent);
    }
    
	protected ZalmeRioClientCommunication createZalmeRioClientCommunication(Properties externalProp, boolean isPool) {
    	return createZalmeRioClientCommunication(externalProp, isPool, false);
	}
	
	/**
	 * Builds the communication for this node. Any exception is logged, and the method then returns
	 * whatever comm holds, which is null if the failure came before a communication object was
	 * built.
	 */
	public ZalmeRioClientCommunication createZalmeRioClientCommunication(Properties externalProp, boolean isPool, boolean isAgent) {
		if (!isEnabled()) {
			return null;
		}
		
    	ZalmeRioClientCommunication comm = null;
    	try {
    		Properties prop = getCommParams();

			// Only the http comm type gets the connection entries; any other type passes the
			// stored commParams unchanged.
			if(commType.equals("http"))
			{
	            // Using commParams as defaults leaves the node's stored params untouched while the
	            // entries set below win in lookups. Properties.setProperty throws on a null value,
	            // so a null host, port or context ends in the catch with a null result.
	            prop = new Properties(prop);
	            prop.setProperty("host", getHost());
	            prop.setProperty("port", getPort());
	            prop.setProperty("context", getContext());
	            prop.setProperty("protocol", getContype());
				
				// A timeout missing from the global configuration is passed on as -1.
				int communicationTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.http.connectionTimeout", -1);
				prop.setProperty("connectionTimeoout", String.valueOf(communicationTimeout));

				int readTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.http.readTimeout", -1);
				prop.setProperty("readTimeoout", String.valueOf(readTimeout));
				
                prop.setProperty("compressTraffic", String.valueOf(isCompressTraffic()));

	            // Put in last so caller entries override both commParams and the values above,
	            // e.g. an external "host" replaces getHost().
	            if (externalProp != null) {
	            	prop.putAll(externalProp);
	            }
			}
            // The class is chosen by isPool and the global media.http.useHttpClient flag (default
            // true), not by commType.
            if (isPool) {
            	ZalmeRioServerPoolHttpClientCommunication poolComm = new ZalmeRioServerPoolHttpClientCommunication();
            	poolComm.setAgent(isAgent);
            	comm = poolComm;
            } else {
            	boolean useHttpClient = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("media.http.useHttpClient", true);
            	if (useHttpClient) {
					comm = new ZalmeRioServerHttpClientCommunication();
            	}
            	else {
            		comm = new ZalmeRioHttpClientCommunication();
            	}
            }
			comm.setProperties(prop);
            
            
			// Credentials are handed over only for auto-login nodes, which are also the only ones
			// whose password is saved.
			if(isAutoLogin()) {
                comm.setUser(getUserName());
                comm.setPassword(getPassword());
            }
		} catch (Exception e) {
			log.error("Failed to create communication");
		}
		return comm;
    }

    /**
     * Get the permissions of the XplogNode
     * @return a ModuleMemberPermissions object
     */
    public ModuleMemberPermissions getPermissions() {
        // Permissions come from the merged metadata registered under type "XplgNode" and this
        // node's id; null when none is found.
        MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
        
        MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType("XplgNode", id, true, false);
        if (metaData != null) {
            return metaData.getPermissions();
        }
        return null;
    }
    
    public int getMode()
    {
    	return mode;
    }
    
    public void setMode(int mode)
    {
    	this.mode = mode;
    }
    
    public boolean isTransient() {
		return isTransient;
	}

	public void setTransient(boolean isTransient) {
		this.isTransient = isTransient;
	}

    public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isCompressTraffic() {
		return compressTraffic;
	}

	public void setCompressTraffic(boolean compressTraffic) {
		this.compressTraffic = compressTraffic;
	}
	
}
