/*
 * Holds connection, credential and synchronization settings for a remote instance and converts
 * them to and from attributes on a DOM element. getConfiguration adds to the element built by
 * Account, choosing how the password is stored from the inherited mode field. setConfiguration
 * reads the same attribute names back after the base class has read its own.
 * synchronizeConfiguration decides whether parent module and policy ids are written or read, and
 * collectLogs decides which label getRemoteType returns.
 */
package zalmerio.eye.media.remote;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.crypto.CryptoUtil;

/**
 * Account for another ZalmeRio instance reached over HTTP or HTTPS. Its settings round-trip through
 * XML attributes via getConfiguration and setConfiguration.
 */
public class RemoteXplgAccount extends Account {
	/**
	 * Used only to log password encryption and decryption failures during export and import.
	 */
	static Logger log = Logger.getLogger(RemoteXplgAccount.class);

	public static final String TYPE_REMOTE = "remote";
	public static final String HOST_NAME_ATT = "hostName";
	public static final String CONNECTION_TYPE_ATT = "conType";
	public static final String HTTP_PORT_ATT = "httpPort";
	public static final String CONTEXT_ATT = "context";
	public static final String USER_ATT = "userName";
	public static final String PWD_ATT = "pwd";
	public static final String CURRENT_HOST_ATT = "currentHost";
	/**
	 * The attribute name is spelled as written here because getConfiguration and setConfiguration
	 * must use the same key, and elements written earlier carry it.
	 */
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
	
	protected String hostName = "";
	protected String conType = HTTP;
	/**
	 * These defaults hold only until setConfiguration runs. It reads host, connection type, port
	 * and context with DOM getAttribute, which gives an empty string for a missing attribute
	 * rather than these values.
	 */
	protected String httpPort = "30303";
	protected String context = "logeye";
	protected String userName = "";
	protected String pwd = "";
	protected String currentHost = "";
	protected boolean isAutoLoging = false;
	protected boolean useEncrypt = true;
	protected boolean collectLogs = false;
	protected boolean synchronizeConfiguration = false;
	/**
	 * The parent module and policy ids are written and read only while synchronizeConfiguration is
	 * true, and stay null otherwise unless set directly.
	 */
	protected String parentModuleId = null;
	protected String logCollectionPolicyId = null;
	protected boolean compressTraffic = true;
	/**
	 * Starts as null. setConfiguration replaces it with the query attribute, passing "" as the
	 * fallback.
	 */
	protected String query;

	/**
	 * The two labels getRemoteType chooses between, based on collectLogs.
	 */
	public static final String ACCOUNT_TYPE_PROXY = "Proxy";
	public static final String ACCOUNT_TYPE_REMOTE = "Agent";
    
	@Override
	public Element getConfiguration(Document doc) {

		// The base class creates the element and its shared attributes first, and the remote
		// settings are then added onto that same element.
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(HOST_NAME_ATT, hostName);
		elem.setAttribute(CONNECTION_TYPE_ATT, conType);
		elem.setAttribute(HTTP_PORT_ATT, httpPort);
		elem.setAttribute(CONTEXT_ATT, context);

		if (userName != null)
			elem.setAttribute(USER_ATT, userName);
		// This local variable shadows the field, so exporting never changes the password the
		// account holds.
		String pwd;
		// mode 2 exports without the password, mode 1 keeps it unencrypted
		if (mode == 2)
			pwd = "";
		else {
			// For any mode other than 1 or 2, a non-null password is hex-encrypted. If encryption
			// throws, the error is logged and export continues with the value as it was.
			pwd = getPwd();
			if (pwd != null && mode != 1) {
				try {
					pwd = CryptoUtil.encryptToHex(pwd);
				} catch (Exception e) {
					log.error("failed to encrypt pwd for remote xplg account", e);
				}
			}
			if (pwd == null)
				pwd = "";
		}
		if (pwd != null)
			elem.setAttribute(PWD_ATT, pwd);
		elem.setAttribute(CURRENT_HOST_ATT, currentHost);
		elem.setAttribute(AUTO_LOADING_ATT, String.valueOf(isAutoLoging));
		// Records the concrete class name on the element alongside the other settings.
		elem.setAttribute("classKey", RemoteXplgAccount.class.getName());
		// Written as "true" whatever the useEncrypt field holds. setConfiguration reads this flag
		// to decide whether to hex-decrypt the pwd attribute.
		elem.setAttribute(USE_ENCRYPT_PWD, String.valueOf(true));
		elem.setAttribute(COLLECT_LOGS_ATT, String.valueOf(collectLogs));
		elem.setAttribute(SYNCHRONIZE_CONFIGURATION_ATT, String.valueOf(synchronizeConfiguration));
		// These ids are written only while synchronization is on, matching the condition
		// setConfiguration uses when reading them.
		if(synchronizeConfiguration){
			elem.setAttribute(PARENT_MODULE_ID_ATT, parentModuleId);
			elem.setAttribute(LOG_COLLECTION_POLICY_ID_ATT, logCollectionPolicyId);
		}
		elem.setAttribute(COMPRESS_TRAFFIC_ATT, String.valueOf(compressTraffic));
		elem.setAttribute(QUERY_ATT, query);
		
		return elem;

	}

	@Override
	public void setConfiguration(Element elem) {
		// The base class reads its own attributes before this class reads the remote-specific
		// ones.
		super.setConfiguration(elem);
		hostName = elem.getAttribute(HOST_NAME_ATT);
		conType = elem.getAttribute(CONNECTION_TYPE_ATT);
		httpPort = elem.getAttribute(HTTP_PORT_ATT);
		context = elem.getAttribute(CONTEXT_ATT);
		userName = XMLUtil.getAttribute(elem, USER_ATT, "");
		// A missing or blank flag means the password is taken as stored. Otherwise only the exact
		// text "true" turns decryption on, so "TRUE" gives false.
		String useEncryptStr = elem.getAttribute(USE_ENCRYPT_PWD);
		if (useEncryptStr != null && useEncryptStr.trim().length() > 0)
			useEncrypt = useEncryptStr.equals("true");
		else
			useEncrypt = false;
		String pwd = XMLUtil.getAttribute(elem, PWD_ATT, "");
		// If decryption throws, the failure is logged and the attribute text is kept as the
		// password.
		if (useEncrypt) {
			try {
				pwd = CryptoUtil.decryptFromHex(pwd);
			} catch (Exception e) {
				log.error("Failed to decrypt password - ", e);
			}
		}
		setPwd(pwd);

		currentHost = elem.getAttribute(CURRENT_HOST_ATT);
		String isAutoLogingStr = elem.getAttribute(AUTO_LOADING_ATT);
		// Only the exact text "true" enables auto login. A missing attribute reads as "" and gives
		// false.
		isAutoLoging = isAutoLogingStr != null && isAutoLogingStr.equals("true");

		collectLogs = XMLUtil.getAttribute(elem, COLLECT_LOGS_ATT, false);
		synchronizeConfiguration = XMLUtil.getAttribute(elem, SYNCHRONIZE_CONFIGURATION_ATT, false);
		// When synchronization is off, the previous parent module and policy ids are left as they
		// were, not cleared.
		if(synchronizeConfiguration){
			parentModuleId = XMLUtil.getAttribute(elem, PARENT_MODULE_ID_ATT, null);
			logCollectionPolicyId = XMLUtil.getAttribute(elem, LOG_COLLECTION_POLICY_ID_ATT, null);
		}
		compressTraffic = XMLUtil.getAttribute(elem, COMPRESS_TRAFFIC_ATT, true);
		query = XMLUtil.getAttribute(elem, QUERY_ATT, "");
	}

	/**
	 * Returns "Agent" when logs are collected and "Proxy" otherwise.
	 */
	public String getRemoteType(){
		if(isCollectLogs())
			return ACCOUNT_TYPE_REMOTE;
		else
			return ACCOUNT_TYPE_PROXY;
	}

	@Override
	public String getType() {
		return TYPE_REMOTE;
	}

	@Override
	public String getTypeForDisplay() {
		return "Remote ZalmeRio";
	}

	@Override
	public boolean isVerifiable() {
		return true;
	}

	// Getters and setters
	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getConType() {
		return conType;
	}

	public void setConType(String conType) {
		this.conType = conType;
	}

	public String getCurrentHost() {
		return currentHost;
	}

	public void setCurrentHost(String currentHost) {
		this.currentHost = currentHost;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(String httpPort) {
		this.httpPort = httpPort;
	}

	public boolean isAutoLoging() {
		return isAutoLoging;
	}

	public void setAutoLoging(boolean isAutoLoging) {
		this.isAutoLoging = isAutoLoging;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isUseEncrypt() {
		return useEncrypt;
	}

	public void setUseEncrypt(boolean useEncrypt) {
		this.useEncrypt = useEncrypt;
	}

	public boolean isCollectLogs() {
		return collectLogs;
	}

	public void setCollectLogs(boolean collectLogs) {
		this.collectLogs = collectLogs;
	}

	public boolean isSynchronizeConfiguration() {
		return synchronizeConfiguration;
	}

	public void setSynchronizeConfiguration(boolean synchronizeConfiguration) {
		this.synchronizeConfiguration = synchronizeConfiguration;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getParentModuleId() {
		return parentModuleId;
	}

	public void setParentModuleId(String parentModuleId) {
		this.parentModuleId = parentModuleId;
	}
	
	/**
	 * Chooses the default parent module name from a configuration property. Only the tokens
	 * "[ACCOUNT_NAME]" and "[HOST_ADDRESS]" are recognized.
	 */
	public String getDefaultParentModuleName(){
		String defaultParentModuleStructure = Configuration.getInstance().getPropertiesManager()
				.getProperty("remoteZalmerio.synchronizeConfiguration.defaultParentModuleStructure", "[ACCOUNT_NAME]");
		// A null or unrecognized value, such as "[FOO]", falls back to "[ACCOUNT_NAME]", so only
		// "[HOST_ADDRESS]" selects the host name.
		if(defaultParentModuleStructure==null || (!defaultParentModuleStructure.equals("[ACCOUNT_NAME]")&&
				!defaultParentModuleStructure.equals("[HOST_ADDRESS]")))
			defaultParentModuleStructure = "[ACCOUNT_NAME]";
		
		if(defaultParentModuleStructure.equals("[HOST_ADDRESS]"))
			return hostName;
		// accountName is inherited from Account, so the account's own name is the default result.
		return this.accountName;
	}

	public String getLogCollectionPolicyId() {
		return logCollectionPolicyId;
	}

	public void setLogCollectionPolicyId(String logCollectionPolicyId) {
		this.logCollectionPolicyId = logCollectionPolicyId;
	}

	public boolean isCompressTraffic() {
		return compressTraffic;
	}

	public void setCompressTraffic(boolean compressTraffic) {
		this.compressTraffic = compressTraffic;
	}
}
