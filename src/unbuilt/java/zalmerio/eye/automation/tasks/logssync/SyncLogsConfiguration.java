/*
 * Reads, holds and writes back the XML settings for pulling logs from server nodes. load parses a
 * file and hands the first SyncLogsConfiguration element to setConfiguration, which builds the
 * repository, checksum, repository-scan, proxy-account, notifications and per-node child
 * configurations. The checksum and notifications objects are shared by reference with every node,
 * so they must be read before the node loop runs. getConfiguration rebuilds the element, writing a
 * notifications setting shared by a node only once, at the top level.
 * setParentLogsRepositoryScanConfig can later chain an inherited scan configuration under this one
 * and pass it on to the nodes.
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
import zalmerio.eye.media.Account;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.flux.tasks.notification.SyncLogsNotificationsServiceConfiguration;

public class SyncLogsConfiguration {
    private static final Logger log = Logger.getLogger(SyncLogsConfiguration.class);

    public static final String SYNC_LOGS_TAG = "SyncLogsConfiguration";
    public static final String PROXY_REMOTE_TAG = "ProxyRemote";

    public static final String REPOSITORY_DIRECTORY_ATT = "repositoryDirectory";
    public static final String NUMBER_OF_THREADS_ATT = "numberOfThreads";
    public static final String SCAN_LOGS_ATT = "scanLogs";
    public static final String SCAN_PARENT_ID_ATT = "scanParentId";

    //number of threads in pull:
    public int MAX_NUMBER_OF_THREADS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.tasks.SyncLogsTask", 10);

    /**
     * Stays -1 until setConfiguration or the setter assigns it, so callers see -1 for an object
     * that was never configured.
     */
    protected int maxNumberOfThreadsToUse = -1;

    protected SyncLogsRepositoryConfiguration repositoryConfig = null;

    protected List<SyncLogsNodeConfiguration> nodesConfig = new ArrayList<>();

    protected SyncLogsChecksumConfiguration checkSumConfig = null;

    /**
     * Either parsed from this element or created empty by setParentLogsRepositoryScanConfig;
     * localScanConf tells the two cases apart.
     */
    protected transient LogsRepositoryScanConfiguration logsRepositoryScanConfig = null;
    protected RemoteXplgAccount[] proxyRemoteAccounts;

    SyncLogsNotificationsServiceConfiguration notificationsServiceConfiguration = null;

    /**
     * True only when the scan settings were given in this element, which decides whether
     * getConfiguration writes them back and whether nodes are re-linked to an inherited parent.
     */
    protected boolean localScanConf = false;

    /**
     * Steps run in a fixed order: checksum, scan and notifications settings are read before the
     * SyncLogsNode loop, because each node copies those references when it is created.
     */
    public void setConfiguration(Element elem) {
        Element directoryElem = XMLUtil.getFirstElementByTagName(elem, "SyncLogsRepository");

        // MaxNumberOfThreadsToUse
        setMaxNumberOfThreadsToUse(XMLUtil.getAttribute(elem, NUMBER_OF_THREADS_ATT, MAX_NUMBER_OF_THREADS));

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

        // when defined: scan local logs repository to get available logs:
        logsRepositoryScanConfig = LogsRepositoryScanConfiguration.createLogsRepositoryScanConfiguration(elem);
        // A null result means no local scan settings, so the flag stays false and nodes get a null
        // parent until setParentLogsRepositoryScanConfig supplies one.
        localScanConf = logsRepositoryScanConfig != null;

        Element remoteElem = XMLUtil.getFirstElementByTagName(elem, SyncLogsConfiguration.PROXY_REMOTE_TAG);

        if (remoteElem != null) {
            List<Element> list = XMLUtil.getChildsElementsByTagName(remoteElem, "Account");
            ArrayList<RemoteXplgAccount> proxyAccounts = new ArrayList<>();
            for (Element element : list) {
                // Accounts whose created instance is not a RemoteXplgAccount are dropped.
                Account acc = (Account) Configurator.createInstance(element);
                if (acc instanceof RemoteXplgAccount proxyRemoteAccount) {
                    proxyRemoteAccount.setConfiguration(element);
                    proxyAccounts.add(proxyRemoteAccount);
                }
            }
            // If no account qualifies, proxyRemoteAccounts keeps its earlier value, which is null
            // on a fresh object.
            if (!proxyAccounts.isEmpty()) {
                proxyRemoteAccounts = proxyAccounts.toArray(new RemoteXplgAccount[0]);
            }
        }

        // notifications Service:
        Element notificationsElem = XMLUtil.getFirstElementByTagName(elem, "NotificationsService");

        if (notificationsElem != null) {
            SyncLogsNotificationsServiceConfiguration serviceConfig = new SyncLogsNotificationsServiceConfiguration();
            serviceConfig.setConfiguration(notificationsElem);

            setNotificationsServiceConfiguration(serviceConfig);
        }

        // nodes: server nodes DNs to pull logs from:
        List<Element> list = XMLUtil.getChildsElementsByTagName(elem, "SyncLogsNode");
        for (Element e : list) {
            SyncLogsNodeConfiguration node = new SyncLogsNodeConfiguration();
            // Each node receives the same checksum and notifications objects, not copies, so a
            // later change to either is seen by every node.
            node.setCheckSumConfig(checkSumConfig);
            node.setNotificationsServiceConfiguration(notificationsServiceConfiguration);
            node.setConfiguration(e);
            // The parent scan configuration is attached after the node has parsed its own element.
            node.setParentLogsRepositoryScanConfig(logsRepositoryScanConfig);

            nodesConfig.add(node);
        }
    }

    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(SyncLogsConfiguration.SYNC_LOGS_TAG);

        Element e = null;

        // MaxNumberOfThreadsToUse
        elem.setAttribute(NUMBER_OF_THREADS_ATT, String.valueOf(getMaxNumberOfThreadsToUse()));

        if (repositoryConfig != null) {
            e = repositoryConfig.getConfiguration(doc);
            if (e != null) {
                elem.appendChild(e);
            }
        }

        if (checkSumConfig != null) {
            e = checkSumConfig.getConfiguration(doc);
            if (e != null) {
                elem.appendChild(e);
            }
        }

        // Scan settings created only to hold an inherited parent are not written back, so
        // inherited values are not copied into this element.
        if (localScanConf && logsRepositoryScanConfig != null) {
            e = logsRepositoryScanConfig.getConfiguration(doc); // export only when has local values
            if (e != null) {
                elem.appendChild(e);
            }
        }

        if (nodesConfig != null && !nodesConfig.isEmpty()) {
            for (SyncLogsNodeConfiguration node : nodesConfig) {
                // Identity comparison: only a node still holding the very object inherited from
                // this configuration has it cleared, while a node with its own notifications
                // element keeps and writes it.
                boolean sameNotification = node.getNotificationsServiceConfiguration() == this.getNotificationsServiceConfiguration();
                if (sameNotification) {
                    // Cleared so the node's element leaves out the shared settings, which are
                    // written once below.
                    node.setNotificationsServiceConfiguration(null);
                }
                e = node.getConfiguration(doc);
                if (e != null) {
                    elem.appendChild(e);
                }
                if (sameNotification) {
                    // Restores the shared reference so the in-memory node state is unchanged after
                    // export.
                    node.setNotificationsServiceConfiguration(getNotificationsServiceConfiguration());
                }
            }
        }

        if (getNotificationsServiceConfiguration() != null) {
            e = getNotificationsServiceConfiguration().getConfiguration(doc);
            if (e != null) {
                elem.appendChild(e);
            }
        }

        return elem;
    }

    /**
     * Returns false for a null path, a missing file, or any parse or configuration failure, which
     * is logged as an error; true only after setConfiguration completes.
     */
    public boolean load(String file) {
        if (file == null) {
            if (log.isDebugEnabled()) {
                log.debug("No sync logs configuration file defined");
            }
            return false;
        }
        if (!new File(file).exists()) {
            if (log.isDebugEnabled()) {
                log.debug("Logs sync configuration file " + file + " does not exist");
            }
            return false;
        }

        try {
            Document doc = XMLUtil.parseXML(file);
            NodeList nl = doc.getElementsByTagName(SyncLogsConfiguration.SYNC_LOGS_TAG);
            // Only the first SyncLogsConfiguration element in the document is used, and any later
            // ones are ignored.
            setConfiguration(((Element) nl.item(0)));
            return true;
        } catch (Throwable e) {
            log.error("Failed to load sync logs configuration file " + file, e);
        }
        return false;
    }

    /**
     * A null parent leaves everything unchanged. Otherwise a local scan configuration is created
     * if absent and chained to the parent.
     */
    public void setParentLogsRepositoryScanConfig(LogsRepositoryScanConfiguration parent) {
        if (parent == null) {
            return;
        }

        if (logsRepositoryScanConfig == null) {
            logsRepositoryScanConfig = new LogsRepositoryScanConfiguration();
        }

        logsRepositoryScanConfig.setParentRepositoryScanConfig(parent);

        // With local scan settings the nodes already point at logsRepositoryScanConfig from
        // setConfiguration and see the new parent through it. Without them they were given null,
        // so they are linked here to the newly created object.
        if (!localScanConf && nodesConfig != null) {
            // configure this parent config to nodes:
            for (SyncLogsNodeConfiguration syncLogsNodeConfiguration : nodesConfig) {
                syncLogsNodeConfiguration.setParentLogsRepositoryScanConfig(logsRepositoryScanConfig);
            }
        }
    }

    public int getMAX_NUMBER_OF_THREADS() {
        return MAX_NUMBER_OF_THREADS;
    }

    public int getMaxNumberOfThreadsToUse() {
        return maxNumberOfThreadsToUse;
    }

    public SyncLogsRepositoryConfiguration getRepositoryConfig() {
        return repositoryConfig;
    }

    public List<SyncLogsNodeConfiguration> getNodesConfig() {
        return nodesConfig;
    }

    public SyncLogsChecksumConfiguration getCheckSumConfig() {
        return checkSumConfig;
    }

    public LogsRepositoryScanConfiguration getLogsRepositoryScanConfig() {
        return logsRepositoryScanConfig;
    }

    public RemoteXplgAccount[] getProxyRemoteAccounts() {
        return proxyRemoteAccounts;
    }

    public SyncLogsNotificationsServiceConfiguration getNotificationsServiceConfiguration() {
        return notificationsServiceConfiguration;
    }

    public void setMAX_NUMBER_OF_THREADS(int MAX_NUMBER_OF_THREADS) {
        this.MAX_NUMBER_OF_THREADS = MAX_NUMBER_OF_THREADS;
    }

    public void setMaxNumberOfThreadsToUse(int maxNumberOfThreadsToUse) {
        this.maxNumberOfThreadsToUse = maxNumberOfThreadsToUse;
    }

    public void setRepositoryConfig(SyncLogsRepositoryConfiguration repositoryConfig) {
        this.repositoryConfig = repositoryConfig;
    }

    public void setNodesConfig(List<SyncLogsNodeConfiguration> nodesConfig) {
        this.nodesConfig = nodesConfig;
    }

    public void setCheckSumConfig(SyncLogsChecksumConfiguration checkSumConfig) {
        this.checkSumConfig = checkSumConfig;
    }

    public void setLogsRepositoryScanConfig(LogsRepositoryScanConfiguration logsRepositoryScanConfig) {
        this.logsRepositoryScanConfig = logsRepositoryScanConfig;
    }

    public void setProxyRemoteAccounts(RemoteXplgAccount[] proxyRemoteAccounts) {
        this.proxyRemoteAccounts = proxyRemoteAccounts;
    }

    public void setNotificationsServiceConfiguration(SyncLogsNotificationsServiceConfiguration notificationsServiceConfiguration) {
        this.notificationsServiceConfiguration = notificationsServiceConfiguration;
    }
}
