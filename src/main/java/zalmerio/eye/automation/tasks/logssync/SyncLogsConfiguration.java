/*
 * Holds the settings of one logs sync run, read from a SyncLogsConfiguration XML element and
 * written back into one: a thread count, an optional repository section, checksum settings, a
 * repository scan setting, proxy remote accounts, a notifications service and a list of per-node
 * configurations. load parses a file and passes the first matching element to setConfiguration.
 * setConfiguration builds the checksum and notifications objects before the nodes, so each node
 * receives the same instances. getConfiguration reverses this and writes the shared notifications
 * once at this level instead of inside every node. setParentLogsRepositoryScanConfig chains this
 * level's scan setting to an outer one, and passes it on to the nodes when none was read locally.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.logssync.notification.SyncLogsNotificationsServiceConfiguration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * The logs sync configuration is defined by a SyncLogsConfiguration 
 * xml element. 
 * <br></br> Within the SyncLogsConfiguration element it is possible to define:
 * <ul>
 * <li>The (max) number of threads that can be used for the sync process</li>
 * <li>Nodes of synchronization</li>
 * <li>The repository directory where the sync process creates an 
 * appropriate tree structure. A 'Repository' is a storage area where all log 
 * file versions of the synchronized logs are kept, in an organized manner.</li>
 * </ul>
 */
public class SyncLogsConfiguration {
	
	protected static Logger log = Logger.getLogger(SyncLogsConfiguration.class);
	
	public static final String SYNC_LOGS_TAG = "SyncLogsConfiguration";
	public static final String PROXY_REMOTE_TAG = "ProxyRemote";
	public static final String REPOSITORY_DIRETORY_ATT = "repositoryDiretory";
	public static final String NUMBER_OF_THREADS_ATT = "numberOfThreads";
	public static final String SCAN_LOGS_ATT = "scanLogs";
	public static final String SCAN_PARENT_ID_ATT = "scanParentId";
	
	/**
	 * Read from the property "zalmerio.tasks.SyncLogsTask" once per instance, falling back to 10; it
	 * is only the default used when the element gives no numberOfThreads attribute.
	 */
	public int MAX_NUMBER_OF_THREADS =  Configuration.
									getInstance().getPropertiesManager()
									.getPropertyAsInt("zalmerio.tasks.SyncLogsTask", 10);
	
	// the max number of threads to use for this sync
	protected int maxNumberOfThreadsToUse = -1;
	
	protected SyncLogsRepositoryConfiguration repositoryConfig = null;
	/**
	 * setConfiguration adds nodes here in the order their SyncLogsNode children appear, without
	 * clearing entries already present.
	 */
	protected List<SyncLogsNodeConfiguration> nodesConfig = new ArrayList<SyncLogsNodeConfiguration>();
	protected SyncLogsChecksumConfiguration checkSumConfig = null;
	protected transient LogsRespositoryScanConfiguration logsRepositoryScanConfig = null;
	/**
	 * True only when setConfiguration got a scan setting from this element. It decides whether
	 * getConfiguration writes that setting and whether setParentLogsRepositoryScanConfig links the
	 * nodes.
	 */
	protected boolean localScanConf = false;
	/**
	 * Stays null unless a ProxyRemote element yields at least one RemoteXplgAccount.
	 */
	protected RemoteXplgAccount[] proxyRemoteAccounts;
	/**
	 * setConfiguration hands this same instance to every node parsed after it, and
	 * getConfiguration relies on that to recognise inherited settings by reference.
	 */
	SyncLogsNotificationsServiceConfiguration notificationsServiceConfiguration = null;
	
	public SyncLogsConfiguration() {
	}
	
	/**
	 * Checksum and NotificationsService must be read before the SyncLogsNode children, because
	 * each node is given them before its own setConfiguration runs.
	 */
	public void setConfiguration(Element elem) {
		Element directoryElem = XMLUtil.getFirstElementByTagName(elem, "SyncLogsRepository");
		// A missing numberOfThreads attribute falls back to the property-based default, which is
		// 10 when the property is absent.
		setMaxNumberOfThreadsToUse(XMLUtil.getAttribute(
				elem, NUMBER_OF_THREADS_ATT, MAX_NUMBER_OF_THREADS));
		if (directoryElem != null) {
			repositoryConfig = new SyncLogsRepositoryConfiguration();
			repositoryConfig.setConfiguration(directoryElem);
		}
		
		Element checksumElem = XMLUtil.getFirstElementByTagName(elem, "Checksum");
		if (checksumElem != null) {
			SyncLogsChecksumConfiguration checksumConfig = new SyncLogsChecksumConfiguration();
			checksumConfig.setConfiguration(checksumElem);
			checkSumConfig = checksumConfig;
		}
		
		// localScanConf records whether the factory returned a setting for this element. The nodes
		// are linked to the same value further down, which is null when there is none.
		logsRepositoryScanConfig = LogsRespositoryScanConfiguration.
				createLogsRepositoryScanConfiguration(elem);
		localScanConf = logsRepositoryScanConfig != null;
		
		List list;
		Element remoteElem = XMLUtil.getFirstElementByTagName(elem, "ProxyRemote");
		if (remoteElem != null) {			
			list = list = XMLUtil.getChildsElementsByTagName(remoteElem, "Account");
			if (list != null) {
				ArrayList<RemoteXplgAccount> proxyAccounts = new ArrayList<RemoteXplgAccount>();
				for (int i = 0; i < list.size(); i++) {
					Element e = (Element) list.get(i);
					if (e != null) {
						// Each Account child is instantiated through Configurator from its
						// element. Children that produce any other Account type are dropped.
						Account acc = (Account) Configurator.createInstance(e);
						if (acc instanceof RemoteXplgAccount) {
							RemoteXplgAccount ra = (RemoteXplgAccount) acc;
							ra.setConfiguration(e);
							proxyAccounts.add(ra);
						}
					}
					
				}
				// With no qualifying account, the array keeps its previous value and is not set to
				// an empty array.
				if (proxyAccounts.size() > 0) {
					proxyRemoteAccounts = proxyAccounts.toArray(new RemoteXplgAccount[proxyAccounts.size()]);
				}
			}
		} // if remote (proxy)
		
		
		Element notificationsElem = XMLUtil.getFirstElementByTagName(elem, "NotificationsService");
		if (notificationsElem != null) {
			SyncLogsNotificationsServiceConfiguration scrc = new SyncLogsNotificationsServiceConfiguration();
			scrc.setConfiguration(notificationsElem);
			setNotificationsServiceConfiguration(scrc);
		}
		
		
		list = XMLUtil.getChildsElementsByTagName(elem, "SyncLogsNode");
		
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				SyncLogsNodeConfiguration node = new SyncLogsNodeConfiguration();
				// Checksum and notifications are set before node.setConfiguration, so they are in
				// place while the node reads its element. The scan parent is linked afterwards.
				node.setCheckSumConfig(checkSumConfig);
				node.setNotificationsServiceConfiguration(notificationsServiceConfiguration);
				node.setConfiguration(e);
				node.setParentLogsRepositoryScanConfig(logsRepositoryScanConfig);
				nodesConfig.add(node);
			}
		}
	}
	
	
	/**
	 * Builds the element that setConfiguration reads back. The scan configuration is written only
	 * when localScanConf is true, that is when setConfiguration read one from the element.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement("SyncLogsConfiguration");
		// Writes -1 when the thread count was never set, either by setConfiguration or by the
		// setter.
		elem.setAttribute(NUMBER_OF_THREADS_ATT, String.valueOf(
				getMaxNumberOfThreadsToUse()));
		
		if (repositoryConfig != null) {
			Element e = repositoryConfig.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		
		if (checkSumConfig != null) {
			Element e = checkSumConfig.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		
		// A scan setting created only by setParentLogsRepositoryScanConfig is not written, because
		// localScanConf stays false for it.
		if (localScanConf && logsRepositoryScanConfig != null) {
			Element e = logsRepositoryScanConfig.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
				
		if (nodesConfig != null && nodesConfig.size() > 0) {
			for (int i = 0; i < nodesConfig.size(); i++) {
				SyncLogsNodeConfiguration node = nodesConfig.get(i);
				// Uses reference equality: a node still holding the instance it was given by
				// setConfiguration counts as inheriting it.
				boolean sameNotification = 
					node.getNotificationsServiceConfiguration() == getNotificationsServiceConfiguration();
				if (sameNotification) {
					// Cleared only while the node writes itself, so the inherited notifications
					// appear once, at this level. It is restored afterwards, so the live node ends
					// unchanged.
					node.setNotificationsServiceConfiguration(null);
				}
				Element e = node.getConfiguration(doc);	
				if (e != null) {
					elem.appendChild(e);
				}
				if (sameNotification) {
					node.setNotificationsServiceConfiguration(getNotificationsServiceConfiguration());
				}
			}
		}
		
		// Written after the loop, so in the output this element follows every node element.
		if (getNotificationsServiceConfiguration() != null) {
			Element e = 
				getNotificationsServiceConfiguration().getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		
		return elem;
	}
	
	
	
	public SyncLogsRepositoryConfiguration getRepositoryConfig() {
		return repositoryConfig;
	}

	public void setRepositoryConfig(
			SyncLogsRepositoryConfiguration repositoryConfig) {
		this.repositoryConfig = repositoryConfig;
	}

	public List<SyncLogsNodeConfiguration> getNodesConfig() {
		return nodesConfig;
	}

	public void setNodesConfig(List<SyncLogsNodeConfiguration> nodesConfig) {
		this.nodesConfig = nodesConfig;
	}

	public int getMaxNumberOfThreadsToUse() {
		return maxNumberOfThreadsToUse;
	}

	public void setMaxNumberOfThreadsToUse(int maxNumberOfThreadsToUse) {
		this.maxNumberOfThreadsToUse = maxNumberOfThreadsToUse;
	}
	
	/**
	 * Load the sync logs configuration from a file.
	 */
	public boolean load(String file) {
		// A null or nonexistent path returns false and is logged only at debug level. Only a parse
		// or configuration failure is logged as an error.
		if (file == null) {
			if (log.isDebugEnabled()) {
				log.debug("No sync logs configuration file defined");
			}
			return false;
		}
		
		// check that the configuration file exists
		if (!(new File(file).exists())) {
			if (log.isDebugEnabled()) {
				log.debug("Logs sync configuration file " + file + 
						" does not exist");
			}							
			return false;
		}
		
		try {
			Document doc = XMLUtil.parseXML(file);
			// getElementsByTagName searches the whole document, so the first SyncLogsConfiguration
			// element found anywhere is used, not necessarily the root.
			NodeList nl = doc.getElementsByTagName(SyncLogsConfiguration.SYNC_LOGS_TAG);
			setConfiguration((Element)nl.item(0));
			return true;
		} catch (Throwable t) {
			log.error("Failed to load sync logs configuration file " + file, t);
			return false;
		}
	}


	public SyncLogsChecksumConfiguration getCheckSumConfig() {
		return checkSumConfig;
	}

	public void setCheckSumConfig(SyncLogsChecksumConfiguration checkSumConfig) {
		this.checkSumConfig = checkSumConfig;
	}

	public LogsRespositoryScanConfiguration getLogsRepositoryScanConfig() {
		return logsRepositoryScanConfig;
	}

	public void setLogsRepositoryScanConfig(
			LogsRespositoryScanConfiguration logsRepositoryScanConfig) {
		this.logsRepositoryScanConfig = logsRepositoryScanConfig;
	}

	/**
	 * Chains this level's scan setting to the given outer one, first creating an empty local
	 * setting if none exists. A null parent changes nothing.
	 */
	public void setParentLogsRepositoryScanConfig(
			LogsRespositoryScanConfiguration parent) {
		if (parent == null) {
			return;
		}
		if (logsRepositoryScanConfig == null) {
			logsRepositoryScanConfig = new LogsRespositoryScanConfiguration();
		}
		logsRepositoryScanConfig.setParentRepositoryScanConfig(parent);
		// When a local setting was read, setConfiguration already linked the nodes to it.
		// Otherwise the nodes received null there, and here they are linked to this level's
		// setting, which is now chained to the parent.
		if (!localScanConf && nodesConfig != null) {
			for (int i = 0; i < nodesConfig.size(); i++) {
				nodesConfig.get(i).setParentLogsRepositoryScanConfig(logsRepositoryScanConfig);
			}
		}
		
	}


	public RemoteXplgAccount[] getProxyRemoteAccounts() {
		return proxyRemoteAccounts;
	}


	public void setProxyRemoteAccounts(RemoteXplgAccount[] proxyRemoteAccounts) {
		this.proxyRemoteAccounts = proxyRemoteAccounts;
	}


	public SyncLogsNotificationsServiceConfiguration getNotificationsServiceConfiguration() {
		return notificationsServiceConfiguration;
	}


	public void setNotificationsServiceConfiguration(
			SyncLogsNotificationsServiceConfiguration notificationsServiceConfiguration) {
		this.notificationsServiceConfiguration = notificationsServiceConfiguration;
	}


}
