/*
 * Holds the connection settings and credentials for reaching another ZalmeRio instance, and turns
 * them into XML attributes and back. getConfiguration adds these attributes after the superclass's
 * own. It encrypts the password to hex unless the inherited mode is 1 or 2, and writes whether it
 * did so in the useEncrypt attribute. setConfiguration reads that flag to decide whether to
 * decrypt. The parent module and log collection policy ids are written and read only while
 * configuration sync is on. verify passes the account to RemoteApiHelper and reports its boolean
 * result.
 */
package zalmerio.eye.media.remote;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.core.assets.services.actions.impl.verify.Verifiable;
import zalmerio.core.assets.services.actions.impl.verify.VerifyRequest;
import zalmerio.core.assets.services.actions.impl.verify.VerifyResponse;
import zalmerio.eye.media.Account;
import zalmerio.eye.remote.RemoteApiHelper;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.crypto.CryptoUtil;

/**
 * Account that reaches another ZalmeRio instance over HTTP or HTTPS. It is written to and read from
 * an XML element and can be checked with verify().
 */
public class RemoteXplgAccount extends Account implements Verifiable
{
	private static final long serialVersionUID = -8927651672961324293L;

	static Logger log = Logger.getLogger(RemoteXplgAccount.class);

	public static final String TYPE_REMOTE = "remote";

	public static final String HOST_NAME_ATT = "hostName";
	public static final String CONNECTION_TYPE_ATT = "conType";
	public static final String HTTP_PORT_ATT = "httpPort";
	public static final String CONTEXT_ATT = "context";
	public static final String USER_ATT = "userName";
	public static final String PWD_ATT = "pwd";
	public static final String CURRENT_HOST_ATT = "currentHost";
	public static final String AUTO_LOADING_ATT = "isAutoLoging";
	public static final String USE_ENCRYPT_PWD = "useEncrypt";
	public static final String COLLECT_LOGS_ATT = "collectLogs";
	public static final String SYNCHRONIZE_CONFIGURATION_ATT = "synchronizeConfiguration";
	public static final String PARENT_MODULE_ID_ATT = "parentModuleId";
	public static final String LOG_COLLECTION_POLICY_ID_ATT = "logCollectionPolicyId";
	public static final String COMPRESS_TRAFFIC_ATT = "compressTraffic";
	public static final String QUERY_ATT = "query";

	public static final String CUSTOM = "CUSTOM";
	public static final String DEFAULT_UPPERCASE = "DEFAULT";
	public static final String DEFAULT_LOWERCASE = "default";
	public static final String HTTP = "HTTP";
	public static final String HTTPS = "HTTPS";

	public static final String MODULE = "Module-";
	public static final String NONE = "none";

	/**
	 * These defaults hold only for accounts built in code; setConfiguration replaces hostName,
	 * conType, httpPort, context and currentHost with the element's values, which are empty
	 * strings when an attribute is absent.
	 */
	protected String hostName = "";
	protected String conType = HTTP;
	protected String httpPort = "30303";
	protected String context = "logeye";
	protected String userName = "";
	protected String pwd = "";
	protected String currentHost = "";
	protected boolean isAutoLoging = false;
	/**
	 * Set by setConfiguration from the stored flag; getConfiguration does not read it and derives
	 * the written flag from mode instead.
	 */
	protected boolean useEncrypt = true;
	protected boolean collectLogs = false;
	protected boolean synchronizeConfiguration = false;
	/**
	 * Null until set; written and read back only while synchronizeConfiguration is true.
	 */
	protected String parentModuleId = null;
	protected String logCollectionPolicyId = null;
	protected boolean compressTraffic = true;
	protected String query;

	public static final String ACCOUNT_TYPE_PROXY = "Proxy";
	public static final String ACCOUNT_TYPE_REMOTE = "Agent";

	@Override
	public Element getConfiguration(Document doc)
	{
		// The superclass builds the element, so these attributes sit alongside the base account
		// attributes on the same element.
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(HOST_NAME_ATT, hostName);
		elem.setAttribute(CONNECTION_TYPE_ATT, conType);
		elem.setAttribute(HTTP_PORT_ATT, httpPort);
		elem.setAttribute(CONTEXT_ATT, context);
		if (userName != null)
			elem.setAttribute(USER_ATT, userName);
		// mode 2 writes no password, mode 1 writes it unencrypted
		String pwd;
		if (mode == 2)
		{
			pwd = "";
		}
		else
		{
			pwd = getPwd();
			// Every mode other than 1 and 2 reaches this branch; for example, mode 0 with password
			// "secret" writes the hex ciphertext instead of the plain text.
			if (pwd != null && mode != 1)
			{
				try
				{
					pwd = CryptoUtil.encryptToHex(pwd);
				}
				catch (Exception e)
				{
					log.error("failed to encrypt pwd for remote xplg account", e);
				}
			}
			// A null password is written as an empty attribute rather than being left out.
			if (pwd == null)
				pwd = "";
		}

		if (pwd != null)
			elem.setAttribute(PWD_ATT, pwd);
		elem.setAttribute(CURRENT_HOST_ATT, currentHost);
		elem.setAttribute(AUTO_LOADING_ATT, String.valueOf(isAutoLoging));
		elem.setAttribute("classKey",
				"zalmerio.eye.media.remote.RemoteXplgAccount");
		// "true" only when the password was encrypted above (not in mode 1 or 2). setConfiguration
		// decrypts the stored password only when it reads "true".
		elem.setAttribute(USE_ENCRYPT_PWD, String.valueOf(mode != 2 && mode != 1));
		elem.setAttribute(COLLECT_LOGS_ATT, String.valueOf(collectLogs));
		elem.setAttribute(SYNCHRONIZE_CONFIGURATION_ATT, String.valueOf(synchronizeConfiguration));

		// With sync off, the two ids are neither written here nor read back by setConfiguration,
		// so a reloaded account keeps whatever values it already had.
		if (synchronizeConfiguration)
		{
			elem.setAttribute(PARENT_MODULE_ID_ATT, parentModuleId);
			elem.setAttribute(LOG_COLLECTION_POLICY_ID_ATT, logCollectionPolicyId);
		}
		elem.setAttribute(COMPRESS_TRAFFIC_ATT, String.valueOf(compressTraffic));
		elem.setAttribute(QUERY_ATT, query);

		return elem;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		// DOM getAttribute returns an empty string for a missing attribute, so the next four
		// fields become empty rather than keeping their defaults.
		super.setConfiguration(elem);
		hostName = elem.getAttribute(HOST_NAME_ATT);
		conType = elem.getAttribute(CONNECTION_TYPE_ATT);
		httpPort = elem.getAttribute(HTTP_PORT_ATT);
		context = elem.getAttribute(CONTEXT_ATT);
        userName = XMLUtil.getAttribute(elem, USER_ATT, "");
        String useEncryptStr = elem.getAttribute(USE_ENCRYPT_PWD);
        // An absent or blank flag means the stored password is taken as plain text.
        if(useEncryptStr != null && useEncryptStr.trim().length() > 0)
        {
            // Only the exact lowercase "true" counts; "TRUE" reads as false.
            useEncrypt = useEncryptStr.equals("true") ? true : false;
        }
        else
        {
            useEncrypt = false;
        }
        String pwd = XMLUtil.getAttribute(elem, PWD_ATT, "");
        if (useEncrypt)
        {
            try {
                // Decryption runs before setPwd so the field ends up holding the plain password;
                // on failure the error is logged and the stored hex text is kept as the password.
                pwd = CryptoUtil.decryptFromHex(pwd);

            } catch (Exception e) {
                log.error("Failed to decrypt password - ", e);
            }
        }
        setPwd(pwd);
		currentHost = elem.getAttribute(CURRENT_HOST_ATT);
		String isAutoLogingStr = elem.getAttribute(AUTO_LOADING_ATT);
		// As with the encryption flag, only the exact string "true" turns auto loading on.
		isAutoLoging = isAutoLogingStr != null && isAutoLogingStr.equals("true") ? true
				: false;

		collectLogs = XMLUtil.getAttribute(elem, COLLECT_LOGS_ATT, false);
		synchronizeConfiguration = XMLUtil.getAttribute(elem, SYNCHRONIZE_CONFIGURATION_ATT, false);
		if (synchronizeConfiguration)
		{
			parentModuleId = XMLUtil.getAttribute(elem, PARENT_MODULE_ID_ATT, null);
			logCollectionPolicyId = XMLUtil.getAttribute(elem, LOG_COLLECTION_POLICY_ID_ATT, null);
		}
		// An absent attribute means compression is on, matching the field default.
		compressTraffic = XMLUtil.getAttribute(elem, COMPRESS_TRAFFIC_ATT, true);

		// A missing query reads as an empty string, not null.
		query = XMLUtil.getAttribute(elem, QUERY_ATT, "");
	}

	public String getRemoteType()
	{
		// Log-collecting accounts report "Agent" and all others report "Proxy".
		if (isCollectLogs()) return ACCOUNT_TYPE_REMOTE;

		return ACCOUNT_TYPE_PROXY; 
	}

	@Override
	public String getType()
	{
		return TYPE_REMOTE;
	}

	@Override
	protected String getAssetType()
	{
		return "asset.account.xplgRemote";
	}

	@Override
	public String getTypeForDisplay() 
	{	
		return "Remote ZalmeRio";
	}

	@Override
	public VerifyResponse verify(VerifyRequest request) throws Exception 
	{
		VerifyResponse verifyResponse = new VerifyResponse();
        // Any exception from the helper propagates to the caller instead of producing a failed
        // response.
        boolean verify = RemoteApiHelper.verifyRemote(this, true);
        verifyResponse.setSuccess(verify);
		return verifyResponse;
	}

	@Override
	public boolean isVerifiable() 
	{
		return true;
	}

	public String getContext()
	{
		return context;
	}

	public void setContext(String context)
	{
		this.context = context;
	}

	public String getConType()
	{
		return conType;
	}

	public void setConType(String conType)
	{
		this.conType = conType;
	}

	public String getCurrentHost()
	{
		return currentHost;
	}

	public void setCurrentHost(String currentHost)
	{
		this.currentHost = currentHost;
	}

	public String getHostName()
	{
		return hostName;
	}

	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	public String getHttpPort()
	{
		return httpPort;
	}

	public void setHttpPort(String httpPort)
	{
		this.httpPort = httpPort;
	}

	public boolean isAutoLoging()
	{
		return isAutoLoging;
	}

	public void setAutoLoging(boolean isAutoLoging)
	{
		this.isAutoLoging = isAutoLoging;
	}

	public String getPwd()
	{
		return pwd;
	}

	public void setPwd(String pwd)
	{
		this.pwd = pwd;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public boolean isUseEncrypt()
	{
		return useEncrypt;
	}

	public void setUseEncrypt(boolean useEncrypt)
	{
		this.useEncrypt = useEncrypt;
	}

	public boolean isCollectLogs()
	{
		return collectLogs;
	}

	public void setCollectLogs(boolean collectLogs)
	{
		this.collectLogs = collectLogs;
	}

	public boolean isSynchronizeConfiguration()
	{
		return synchronizeConfiguration;
	}

	public void setSynchronizeConfiguration(boolean synchronizeConfiguration)
	{
		this.synchronizeConfiguration = synchronizeConfiguration;
	}

	public String getQuery()
	{
		return query;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}

	public String getParentModuleId()
	{
		return parentModuleId;
	}

	public void setParentModuleId(String parentModuleId)
	{
		this.parentModuleId = parentModuleId;
	}

	public String getDefaultParentModuleName()
	{
		String defaultParentModuleStructure =
				Configuration.getInstance().getPropertiesManager().getProperty(
						"remoteZalmerio.synchronizeConfiguration.defaultParentModuleStructure",
						"[ACCOUNT_NAME]");
		// Any value other than the two known placeholders falls back to the account name. For
		// example, "[HOST_ADDRESS]" with hostName "host-a" returns "host-a", while "[OTHER]"
		// returns accountName.
		if (defaultParentModuleStructure == null ||
				(!defaultParentModuleStructure.equals("[ACCOUNT_NAME]") &&
				 !defaultParentModuleStructure.equals("[HOST_ADDRESS]")))
		{
			defaultParentModuleStructure = "[ACCOUNT_NAME]";
		}

		if (defaultParentModuleStructure.equals("[HOST_ADDRESS]"))
		{
			return hostName;
		}

		return accountName;
	}

	public String getLogCollectionPolicyId()
	{
		return logCollectionPolicyId;
	}

	public void setLogCollectionPolicyId(String logCollectionPolicyId)
	{
		this.logCollectionPolicyId = logCollectionPolicyId;
	}

	public boolean isCompressTraffic() {
		return compressTraffic;
	}

	public void setCompressTraffic(boolean compressTraffic) {
		this.compressTraffic = compressTraffic;
	}

	/**
	 * Always returns an empty string, so the password is never read back through this accessor;
	 * setPass writes the same field as setPwd.
	 */
	public String getPass() {
		return "";
	}

	public void setPass(String pass) {
		this.pwd = pass;
	}
}
