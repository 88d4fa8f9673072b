/*
 * Holds the common settings of a listener account: its nodes, network endpoint, persistence file,
 * indexing, app tags, template, multi-line wait and log naming. It adds these to PluginAccount's
 * XML read and write. setConfiguration reads each attribute with a default, and getConfiguration
 * writes the same attribute names back, skipping most values that are null. Lookups delegate to an
 * optional LogNameExtractor built from a RecordLogNameExtractor child element. The two runnable
 * checks decide, in a cluster, whether this node should run the listener or the indexer for the
 * account. Version and subVersion come from overridable hooks called in the constructor.
 */
package zalmerio.eye.media.listeners;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.naming.ColumnNamePattern;
import zalmerio.eye.util.naming.FixedNamePattern;
import zalmerio.eye.util.naming.LogNameExtractor;
import zalmerio.eye.util.naming.LogNamePattern;

/**
 * Base listener account; subclasses override the version hooks and the default-returning methods
 * such as splitLogsByServers and needToUpdate.
 */
public class ListenerAccount extends PluginAccount {

	/**
	 * These attribute names are shared by setConfiguration and getConfiguration. Changing one
	 * breaks reading back configurations already written under the old name.
	 */
	public static final String ATT_VERSION = "version";
	public static final String ATT_SUB_VERSION = "subVersion";
	public static final String ATT_ASSIGNED_NODE = "assignedNode";
	public static final String ATT_PROCESSING_NODE = "processingNode";
	public static final String ATT_IP_ADDRESS = "ipAddress";
	public static final String ATT_PORT = "port";
	public static final String ATT_ACCOUNT_INFO_ID = "accountInfoId";
	public static final String ATT_PARENT_FOLDER = "parentFolder";
	public static final String ATT_COLLECTION_POLICY = "collectionPolicy";
	public static final String ATT_PERSISTENCY_PATH = "persistencyPath";
	public static final String ATT_PERSISTENCY_FILE = "persistencyFile";
	public static final String ATT_INDEXING_INTERVAL = "indexingInterval";
	public static final String ATT_INDEXING_INTERVAL_NAME = "indexingIntervalName";
	public static final String ATT_APP_TAGS = "appTags";
	public static final String ATT_TEMPLATE_ID = "templateId";
	public static final String ATT_MULTILINE_WAITING_TIME = "multiLineWaitingTime";

	/**
	 * Initial values of the four key fields below; their setters can replace them per account.
	 */
	public static final String DEFAULT_LOG_TYPE_KEY = "zalmerioType";
	public static final String DEFAULT_LOG_NAME_KEY = "zalmerioName";
	public static final String DEFAULT_LOG_PATH_KEY = "zalmerioPath";
	public static final String DEFAULT_LOG_APP_TAGS_KEY = "zalmerioAppTags";
	public static final String DEFAULT_MESSAGE_KEY = "message";

	public static final int SUB_VERSION_NA = 0;

	protected int version;
	protected int subVersion;
	protected String assignedNode;
	protected String processingNode;
	protected String ipAddress;
	/**
	 * -1 stands for no port: getSummary omits it, and setConfiguration defaults to it.
	 */
	protected int port = -1;
	protected String listenerAccountInfoId;
	protected String parentFolder;
	protected String collectionPolicy;
	protected String persistencyPath;
	protected String persistencyFile;
	protected LogNameExtractor logNameExtractor;
	protected String indexingInterval;
	protected String indexingIntervalName;
	protected String appTags = null;
	protected String templateId;
	protected String multiLineWaitingTime = null;
	protected String logTypeKey = DEFAULT_LOG_TYPE_KEY;
	protected String logNameKey = DEFAULT_LOG_NAME_KEY;
	protected String logPathKey = DEFAULT_LOG_PATH_KEY;
	protected String logAppTagsKey = DEFAULT_LOG_APP_TAGS_KEY;

	/**
	 * The default file prefix "data." makes getFilePattern yield "data.{0}". The version hooks run
	 * before any subclass field initializers, so overrides must not read subclass instance fields.
	 */
	public ListenerAccount() {
		this.persistencyFile = "data.";
		this.version = getCurrentVersion();
		this.subVersion = getCurrentSubVersion();
	}

	@Override
	protected int getCurrentVersion() {
		return 0;
	}

	protected int getCurrentSubVersion() {
		return 0;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);

		// Each attribute absent from the element resets its field to the default given here. For
		// example, a missing persistencyFile becomes null, replacing the constructor's "data.".
		setVersion(XMLUtil.getAttribute(elem, ATT_VERSION, 0));
		setSubVersion(XMLUtil.getAttribute(elem, ATT_SUB_VERSION, 0));
		setAssignedNode(XMLUtil.getAttribute(elem, ATT_ASSIGNED_NODE, null));
		setProcessingNode(XMLUtil.getAttribute(elem, ATT_PROCESSING_NODE, null));
		setIpAddress(XMLUtil.getAttribute(elem, ATT_IP_ADDRESS, null));
		setPort(XMLUtil.getAttribute(elem, ATT_PORT, -1));
		setListenerAccountInfoId(XMLUtil.getAttribute(elem, ATT_ACCOUNT_INFO_ID, null));
		setParentFolder(XMLUtil.getAttribute(elem, ATT_PARENT_FOLDER, null));
		setCollectionPolicy(XMLUtil.getAttribute(elem, ATT_COLLECTION_POLICY, null));
		setPersistencyPath(XMLUtil.getAttribute(elem, ATT_PERSISTENCY_PATH, null));
		setPersistencyFile(XMLUtil.getAttribute(elem, ATT_PERSISTENCY_FILE, null));
		setIndexingInterval(XMLUtil.getAttribute(elem, ATT_INDEXING_INTERVAL, null));
		setIndexingIntervalName(XMLUtil.getAttribute(elem, ATT_INDEXING_INTERVAL_NAME, null));
		setAppTags(XMLUtil.getAttribute(elem, ATT_APP_TAGS, null));
		setTemplateId(XMLUtil.getAttribute(elem, ATT_TEMPLATE_ID, null));
		setMultiLineWaitingTime(XMLUtil.getAttribute(elem, ATT_MULTILINE_WAITING_TIME, null));

		// The extractor is replaced only when the child element exists; otherwise any extractor
		// already set is kept.
		Element e = XMLUtil.getFirstElementByTagName(elem, "RecordLogNameExtractor");
		if (e != null) {
			logNameExtractor = new LogNameExtractor();
			logNameExtractor.setCofiguration(e);
		}
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Writes the runtime class name, so a subclass instance records the subclass and not
		// ListenerAccount.
		elem.setAttribute("classKey", getClass().getName());
		elem.setAttribute(ATT_VERSION, String.valueOf(getVersion()));
		elem.setAttribute(ATT_SUB_VERSION, String.valueOf(getSubVersion()));
		if (getAssignedNode() != null) {
			elem.setAttribute(ATT_ASSIGNED_NODE, getAssignedNode());
		}
		if (getProcessingNode() != null) {
			elem.setAttribute(ATT_PROCESSING_NODE, getProcessingNode());
		}

		if (getIpAddress() != null) {
			elem.setAttribute(ATT_IP_ADDRESS, getIpAddress());
		}
		// Port is written even when it is -1, which setConfiguration reads back unchanged.
		elem.setAttribute(ATT_PORT, String.valueOf(getPort()));

		if (getListenerAccountInfoId() != null) {
			elem.setAttribute(ATT_ACCOUNT_INFO_ID, getListenerAccountInfoId());

		}

		if (getParentFolder() != null) {
			elem.setAttribute(ATT_PARENT_FOLDER, getParentFolder());
		}

		if (getCollectionPolicy() != null) {
			elem.setAttribute(ATT_COLLECTION_POLICY, getCollectionPolicy());
		}

		if (getPersistencyPath() != null) {
			elem.setAttribute(ATT_PERSISTENCY_PATH, getPersistencyPath());
		}

		if (getPersistencyFile() != null) {
			elem.setAttribute(ATT_PERSISTENCY_FILE, getPersistencyFile());
		}

		if (getIndexingInterval() != null) {
			elem.setAttribute(ATT_INDEXING_INTERVAL, getIndexingInterval());
		}

		if (getIndexingIntervalName() != null) {
			elem.setAttribute(ATT_INDEXING_INTERVAL_NAME, getIndexingIntervalName());
		}

		// Empty app tags and template ids are not written, so an empty string reads back as null.
		if (getAppTags() != null && getAppTags().length() > 0) {
			elem.setAttribute(ATT_APP_TAGS, getAppTags());
		}

		if (getTemplateId() != null && getTemplateId().length() > 0) {
			elem.setAttribute(ATT_TEMPLATE_ID, getTemplateId());
		}

		if (StringUtil.isNotEmpty(getMultiLineWaitingTime())) {
			elem.setAttribute(ATT_MULTILINE_WAITING_TIME, getMultiLineWaitingTime());
		}

		if (logNameExtractor != null) {
			Element e = logNameExtractor.getConfiguration(doc);
			if (e != null)
				elem.appendChild(e);
		}

		return elem;
	}

	/**
	 * Returns the value of the extractor's fixed name pattern; returns null when there is no
	 * extractor or no fixed pattern.
	 */
	public String getLogName() {
		if (logNameExtractor != null) {
			FixedNamePattern fixedNamePattern = logNameExtractor.getFixedLogNamePattern();
			if (fixedNamePattern != null) {
				return fixedNamePattern.getValue();
			}
		}

		return null;
	}

	/**
	 * Scans every type's pattern list for a ColumnNamePattern whose column name equals the
	 * argument. A null argument never matches, because equals(null) is false.
	 */
	public boolean isUsingColumnName(String columnName) {

		if (logNameExtractor != null) {
			HashMap<String, List<LogNamePattern>> logNamePatterns = logNameExtractor.getLogNamePatterns();
			if (logNamePatterns != null) {
				Iterator<List<LogNamePattern>> it = logNamePatterns.values().iterator();
				while (it.hasNext()) {
					List<LogNamePattern> patternsList = it.next();
					if (patternsList != null) {
						for (int i = 0; i < patternsList.size(); i++) {
							LogNamePattern pattern = patternsList.get(i);
							if (pattern instanceof ColumnNamePattern) {
								ColumnNamePattern columnNamePattern = (ColumnNamePattern) pattern;
								String cName = columnNamePattern.getColumnName();
								if (cName != null && cName.equals(columnName)) {
									return true;
								}
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Same scan as isUsingColumnName, returning the first match. HashMap iteration order is
	 * unspecified, so if two types hold patterns for the same column, which one is returned is not
	 * fixed.
	 */
	public ColumnNamePattern getColumnNamePattern(String columnName) {

		if (logNameExtractor != null) {
			HashMap<String, List<LogNamePattern>> logNamePatterns = logNameExtractor.getLogNamePatterns();
			if (logNamePatterns != null) {
				Iterator<List<LogNamePattern>> it = logNamePatterns.values().iterator();
				while (it.hasNext()) {
					List<LogNamePattern> patternsList = it.next();
					if (patternsList != null) {
						for (int i = 0; i < patternsList.size(); i++) {
							LogNamePattern pattern = patternsList.get(i);
							if (pattern instanceof ColumnNamePattern) {
								ColumnNamePattern columnNamePattern = (ColumnNamePattern) pattern;
								String cName = columnNamePattern.getColumnName();
								if (cName != null && cName.equals(columnName)) {
									return columnNamePattern;
								}
							}
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Searches only the list stored under this type, and additionally requires the pattern's own
	 * type to equal the argument.
	 */
	public ColumnNamePattern getColumnNamePatternByType(String type) {

		if (logNameExtractor != null) {
			List<LogNamePattern> patternsList = logNameExtractor.getLogNamePatternsList(type);
			if (patternsList != null) {
				for (int i = 0; i < patternsList.size(); i++) {
					LogNamePattern pattern = patternsList.get(i);
					if (pattern instanceof ColumnNamePattern) {
						ColumnNamePattern columnNamePattern = (ColumnNamePattern) pattern;
						String cType = columnNamePattern.getType();
						if (cType != null && cType.equals(type)) {
							return columnNamePattern;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Searches only the list stored under the given type and matches on column name; the pattern's
	 * own type field is not checked.
	 */
	public ColumnNamePattern getColumnNamePatternByTypeAndColumnName(String type, String columnName) {
		if (logNameExtractor != null) {
			List<LogNamePattern> patternsList = logNameExtractor.getLogNamePatternsList(type);
			if (patternsList != null) {
				for (int i = 0; i < patternsList.size(); i++) {
					LogNamePattern pattern = patternsList.get(i);
					if (pattern instanceof ColumnNamePattern) {
						ColumnNamePattern columnNamePattern = (ColumnNamePattern) pattern;
						String cName = columnNamePattern.getColumnName();
						if (cName != null && cName.equals(columnName)) {
							return columnNamePattern;
						}
					}
				}
			}
		}

		return null;
	}

	@Override
	public String getSummary() {
		String pluginSum = super.getSummary();
		StringBuffer sb = new StringBuffer();
		if (pluginSum != null && pluginSum.length() > 0)
			sb.append(pluginSum);

		if (getAssignedNode() != null) {
			sb.append("Listening Node: " + getAssignedNode());
		}

		if (getPort() != -1) {
			if (sb.length() > 0) {
				sb.append(", Port: ");
			} else
				sb.append("Port: ");

			sb.append(getPort());
		}
		String ipAddress = getIpAddress();
		if (ipAddress != null) {
			sb.append(", Listening Interface: " + ipAddress);
		}

		String logCollectionPolicyName = null;
		String logCollectionPolicyId = getCollectionPolicy();
		if (logCollectionPolicyId != null) {
			LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);
			if (logCollectionPolicy != null) {
				logCollectionPolicyName = logCollectionPolicy.getName();
			}
		}
		if (logCollectionPolicyName != null) {
			sb.append(", Collection Policy: " + logCollectionPolicyName);
		}

		return sb.toString();
	}

	/**
	 * Same text as getSummary without the collection policy, so no LogCollectionSystemManager
	 * lookup is made.
	 */
	public String getShortSummary() {
		String pluginSum = super.getSummary();
		StringBuffer sb = new StringBuffer();
		if (pluginSum != null && pluginSum.length() > 0)
			sb.append(pluginSum);

		if (getAssignedNode() != null) {
			sb.append("Listening Node: " + getAssignedNode());
		}

		if (getPort() != -1) {
			if (sb.length() > 0) {
				sb.append(", Port: ");
			} else
				sb.append("Port: ");

			sb.append(getPort());
		}
		String ipAddress = getIpAddress();
		if (ipAddress != null) {
			sb.append(", Listening Interface: " + ipAddress);
		}

		return sb.toString();
	}

	public boolean splitLogsByServers() {
		// return false for default
		return false;
	}

	/**
	 * Outside a cluster this is always true. In a cluster a blank assigned node falls back to the
	 * first entry of cluster.allowedMasters; "nodeA,nodeB" gives nodeA. With no node at all the
	 * listener does not run. Otherwise the decision goes to shouldRunTaskByAssignedNode.
	 */
	public boolean isListenerRunnable() {
		boolean runnable = true;
		if (Configuration.getInstance().isCluster()) {
			String assignedNode = getAssignedNode();
			if (assignedNode == null || assignedNode.trim().length() == 0) {
				String allowedMasters = Configuration.getInstance().getPropertiesManager().getProperty("cluster.allowedMasters");
				if (allowedMasters != null && allowedMasters.length() > 0) {
					String[] allowedMastersArr = allowedMasters.split(",");
					assignedNode = allowedMastersArr[0];
				}
			}
			if (assignedNode != null && assignedNode.trim().length() > 0) {
				// The default keep-alive timeout is 5*60*1000 = 300000 ms, used unless the
				// property is set.
				long assignedNodeKeepAliveTimeout = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsLong("cluster.job.logCollection.assignedNodeKeepAliveTimeout", 5 * 60 * 1000);
				// Describes the task to shouldRunTaskByAssignedNode; ASSIGNED_NODE_ONLY is passed
				// as "true".
				HashMap<String, Object> extraData = new HashMap<String, Object>();
				extraData.put("LISTENER_NAME", getAccountName());
				extraData.put("MACHINE_NAME", assignedNode);
				extraData.put("ACTION_DESCRIPTION_SUBJECT", "running as listener");
				extraData.put("ACTION_DESCRIPTION", "running as listener of " + getAccountName());
				extraData.put("ACTION_DESCRIPTION_SYSTEM_ALERT", "running as listener of " + getAccountName());
				extraData.put("ASSIGNED_NODE_ONLY", "true");

				if (!Configuration.shouldRunTaskByAssignedNode(assignedNode, assignedNodeKeepAliveTimeout, extraData)) {
					runnable = false;
				}
			} else {
				runnable = false;
			}
		}

		return runnable;
	}

	/**
	 * In a cluster this returns false when assigned jobs are disallowed. A processing node of
	 * "listeningNode" reuses the assigned node, and a blank node leaves indexing to the master.
	 * The timeout and extraData are built as in isListenerRunnable, but marked as indexer work.
	 */
	public boolean isIndexerRunnable() {
		boolean runnable = true;
		if (Configuration.getInstance().isCluster()) {

			if (!Configuration.getInstance().isAllowAssignedJob()) {
				return false;
			}

			String assignedNode = getProcessingNode();
			if (assignedNode != null && assignedNode.equals("listeningNode")) {
				assignedNode = getAssignedNode();
			}

			if (assignedNode != null && assignedNode.trim().length() > 0) {
				long assignedNodeKeepAliveTimeout = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsLong("cluster.job.logCollection.assignedNodeKeepAliveTimeout", 5 * 60 * 1000);
				HashMap<String, Object> extraData = new HashMap<String, Object>();
				extraData.put("LISTENER_NAME", getAccountName());
				extraData.put("MACHINE_NAME", assignedNode);
				extraData.put("ACTION_DESCRIPTION_SUBJECT", "running as indexer");
				extraData.put("ACTION_DESCRIPTION", "running as indexer of " + getAccountName());
				extraData.put("ACTION_DESCRIPTION_SYSTEM_ALERT", "running as indexer of " + getAccountName());
				extraData.put("ASSIGNED_NODE_ONLY", "true");

				if (!Configuration.shouldRunTaskByAssignedNode(assignedNode, assignedNodeKeepAliveTimeout, extraData)) {
					runnable = false;
				}
			} else {
				runnable = Configuration.getInstance().isMaster();
			}

		}

		return runnable;
	}

	/**
	 * Prefix and patterns all derive from persistencyFile. With "data." they are "data.",
	 * "data.{0}" and "data.{string}".
	 */
	public String getFilePrefix() {
		return getPersistencyFile();
	}

	public String getFilePattern() {
		return getPersistencyFile() + "{0}";
	}

	public String getZalmerioFilePattern() {
		return getPersistencyFile() + "{string}";
	}

	/**
	 * The base account reports that no update is needed.
	 */
	public boolean needToUpdate() {
		return false;
	}

	/**
	 * The base implementation performs no update and returns false.
	 */
	public boolean updateToCurrentVersion() {
		return false;
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public void setVersion(int version) {
		this.version = version;
	}

	public int getSubVersion() {
		return subVersion;
	}

	public void setSubVersion(int subVersion) {
		this.subVersion = subVersion;
	}

	public String getAssignedNode() {
		return assignedNode;
	}

	public void setAssignedNode(String assignedNode) {
		this.assignedNode = assignedNode;
	}

	public String getProcessingNode() {
		return processingNode;
	}

	public void setProcessingNode(String processingNode) {
		this.processingNode = processingNode;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public String getListenerAccountInfoId() {
		return listenerAccountInfoId;
	}

	public void setListenerAccountInfoId(String listenerAccountInfoId) {
		this.listenerAccountInfoId = listenerAccountInfoId;
	}

	public String getParentFolder() {
		return parentFolder;
	}

	public void setParentFolder(String parentFolder) {
		this.parentFolder = parentFolder;
	}

	public String getCollectionPolicy() {
		return collectionPolicy;
	}

	public void setCollectionPolicy(String collectionPolicy) {
		this.collectionPolicy = collectionPolicy;
	}

	public String getPersistencyPath() {
		return persistencyPath;
	}

	public void setPersistencyPath(String persistencyPath) {
		this.persistencyPath = persistencyPath;
	}

	public String getPersistencyFile() {
		return persistencyFile;
	}

	public void setPersistencyFile(String persistencyFile) {
		this.persistencyFile = persistencyFile;
	}

	public LogNameExtractor getLogNameExtractor() {
		return logNameExtractor;
	}

	public void setLogNameExtractor(LogNameExtractor logNameExtractor) {
		this.logNameExtractor = logNameExtractor;
	}

	public String getIndexingInterval() {
		return indexingInterval;
	}

	public void setIndexingInterval(String indexingInterval) {
		this.indexingInterval = indexingInterval;
	}

	public String getIndexingIntervalName() {
		return indexingIntervalName;
	}

	public void setIndexingIntervalName(String indexingIntervalName) {
		this.indexingIntervalName = indexingIntervalName;
	}

	public String getAppTags() {
		return appTags;
	}

	public void setAppTags(String appTags) {
		this.appTags = appTags;
	}

	public String getLogTypeKey() {
		return logTypeKey;
	}

	public void setLogTypeKey(String logTypeKey) {
		this.logTypeKey = logTypeKey;
	}

	public String getLogNameKey() {
		return logNameKey;
	}

	public void setLogNameKey(String logNameKey) {
		this.logNameKey = logNameKey;
	}

	public String getLogPathKey() {
		return logPathKey;
	}

	public void setLogPathKey(String logPathKey) {
		this.logPathKey = logPathKey;
	}

	public String getLogAppTagsKey() {
		return logAppTagsKey;
	}

	public void setLogAppTagsKey(String logAppTagsKey) {
		this.logAppTagsKey = logAppTagsKey;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	/**
	 * Returns a one-element array holding the assigned node, or null rather than an empty array
	 * when none is set.
	 */
	public String[] getListeningNodes() {
		if (getAssignedNode() != null) {
			return new String[] { getAssignedNode() };
		}
		return null;
	}

	public String getMultiLineWaitingTime() {
		return multiLineWaitingTime;
	}

	public void setMultiLineWaitingTime(String multiLineWaitingTime) {
		this.multiLineWaitingTime = multiLineWaitingTime;
	}
}
