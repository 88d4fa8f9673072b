/*
 * Holds the settings of one log-sync node and converts them to and from an XML element.
 * setConfiguration reads child elements and attributes into the fields, and getConfiguration
 * writes them back under a SyncLogsNode element. On the way out, numbers that are not positive and
 * flags that are false are left out. Java serialization goes through the same XML: writeObject
 * stores the element as a string, and readObject parses that string and calls setConfiguration, so
 * fields outside that XML, such as executionType and metricsInfo, come back unset. Scan settings
 * are shared downward: the node's settings become the parent of each directory's settings, and
 * setParentLogsRepositoryScanConfig links an outer parent above the node.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.flux.tasks.notification.SyncLogsNotificationsServiceConfiguration;
import zalmerio.flux.telemetry.MetricsInfo;
import zalmerio.middleware.bl.commons.core.ExecutionType;

public class SyncLogsNodeConfiguration implements Serializable {
    private final static Logger log = Logger.getLogger(SyncLogsNodeConfiguration.class);
    private static final long serialVersionUID = 1448124361515409399L;
    /**
     * Element and attribute names shared by setConfiguration and getConfiguration, so renaming one
     * changes the XML format in both directions and in the serialized form.
     */
    public static final String SYNC_LOGS_NODE_TAG = "SyncLogsNode";
    public static final String REMOTE_TAG = "Remote";
    public static final String PROXY_REMOTE_TAG = "ProxyRemote";
    public static final String REPOSITORY_DIRECTORY_ATT = "repositoryDirectory";
    public static final String KEY_ATT = "key";
    public static final String READ_DATA_THROUGHPUT_ATT = "readDataThroughput";
    public static final String NUM_OD_READERS_ATT = "numberOfReaders";
    public static final String MULTI_READERS_ATT = "multiReaders";
    public static final String DATA_BLOCKS_SIZE_ATT = "dataBlocksSize";
    public static final String MAX_QUEUE_SIZE_ATT = "maxQueueSize";
    public static final String THROUGHPUT_TIME_CHECK_ATT = "throughputTimeCheck";
    public static final String FULL_SYNC_ATT = "fullSync";
    public static final String UPSTREAM_ATT = "upstream";

    /**
     * Not read from or written to XML, so it is lost when the object is serialized and read back.
     */
    protected ExecutionType executionType;

    /**
     * One entry per SyncLogsDirectory child, in document order. It is null until setConfiguration
     * or the setter runs, and an empty array when the element has no such children.
     */
    protected SyncLogsDirectoryConfiguration[] syncDirectoriesConfig = null;

    protected String repositoryDirectory = "";

    /**
     * Filled from the Account under a Remote child, but only when the created account is a
     * RemoteXplgAccount; proxyRemoteAccounts comes from the ProxyRemote child and account from the
     * first Account element.
     */
    protected RemoteXplgAccount remoteAccount;
    protected RemoteXplgAccount[] proxyRemoteAccounts;
    protected Account account;

    protected String key = null;
    /**
     * The value -1 means unset. getConfiguration writes this and the other numeric settings below
     * only when they are above zero, so 0 and -1 both read back as -1.
     */
    protected int readDataThroughput = -1;

    protected SyncLogsChecksumConfiguration checkSumConfig = null;
    /**
     * True only when the checksum came from this node's own XML or was marked local through the
     * setter; getConfiguration writes the checksum only in that case.
     */
    protected boolean localCheckSum = false;

    /**
     * Rebuilt by setConfiguration during deserialization. It may also be an empty holder created
     * by setParentLogsRepositoryScanConfig only to carry the parent link.
     */
    protected transient LogsRepositoryScanConfiguration logsRepositoryScanConfig = null;
    /**
     * Only when this is true does getConfiguration write the scan settings, and the directories
     * stop being re-parented in setParentLogsRepositoryScanConfig; setConfiguration sets it when the element holds scan settings.
     */
    protected boolean localScanConf = false;

    protected boolean multiReaders = false;
    protected int numberOfReaders = -1;
    protected int dataBlocksSize = -1;
    protected long maxQueueSize= -1;
    protected long throughputTimeCheck = -1;
    protected boolean fullSync = false;
    protected boolean upstream = false;

    protected SyncLogsNotificationsServiceConfiguration notificationsServiceConfiguration = null;

    /**
     * Not part of the XML, so it does not survive serialization.
     */
    protected MetricsInfo metricsInfo = null;

    public SyncLogsNodeConfiguration() {
    }

    /**
     * Builds the directories first, then reads the attributes, accounts, checksum and scan
     * settings, and only then links each directory to the scan settings; that link step needs both
     * the array and the scan config to exist. The Remote, ProxyRemote, Account, Checksum and
     * NotificationsService parts only assign when their element is present, so calling this twice
     * keeps earlier values for any part the second element lacks.
     */
    public void setConfiguration(Element elem) {
        List<Element> list = XMLUtil.getChildsElementsByTagName(elem, "SyncLogsDirectory");
        if (list.isEmpty()) {
            list = XMLUtil.getChildsElementsByTagName(elem, "SyncLogsDirectory");
        }
        // The array is sized to exactly the matching children, so a node without directories gets
        // an empty array rather than null.
        syncDirectoriesConfig = new SyncLogsDirectoryConfiguration[list.size()];
        for (int i=0; i<list.size(); i++) {
            Element directoryElem = list.get(i);
            syncDirectoriesConfig[i] = new SyncLogsDirectoryConfiguration();
            syncDirectoriesConfig[i].setConfiguration(directoryElem);
        }
        // Missing attributes fall back to defaults: an empty repository directory, a null key, and
        // -1 for each numeric setting.
        setRepositoryDirectory(XMLUtil.getAttribute(elem, REPOSITORY_DIRECTORY_ATT, ""));
        setKey(XMLUtil.getAttribute(elem, KEY_ATT, null));
        setReadDataThroughput(XMLUtil.getAttribute(elem, READ_DATA_THROUGHPUT_ATT, -1));
        // The default passed here is the current value, so a missing attribute leaves multiReaders
        // unchanged.
        setMultiReaders(XMLUtil.getAttribute(elem, MULTI_READERS_ATT, multiReaders));
        setNumberOfReaders(XMLUtil.getAttribute(elem, NUM_OD_READERS_ATT, -1));
        setDataBlocksSize(XMLUtil.getAttribute(elem, DATA_BLOCKS_SIZE_ATT, -1));
        setMaxQueueSize(XMLUtil.getAttribute(elem, MAX_QUEUE_SIZE_ATT, -1L));
        setThroughputTimeCheck(XMLUtil.getAttribute(elem, THROUGHPUT_TIME_CHECK_ATT, -1L));
        // A missing attribute keeps the current flag. Any other value counts as true only if it
        // equals "true" ignoring case, so "TRUE" gives true and "yes" gives false.
        setFullSync(XMLUtil.getAttribute(elem, FULL_SYNC_ATT, String.valueOf(isFullSync())).equalsIgnoreCase("true"));
        setUpstream(XMLUtil.getAttribute(elem, UPSTREAM_ATT, String.valueOf(isUpstream())).equalsIgnoreCase("true"));

        {
            Element remoteElem = XMLUtil.getFirstElementByTagName(elem, REMOTE_TAG);
            if (remoteElem != null) {
                Element remoteAccountElem = XMLUtil.getFirstElementByTagName(remoteElem, "Account");
                if (remoteAccountElem != null) {
                    // The created object is configured from the same Account element it was
                    // created from; anything other than a RemoteXplgAccount is ignored here.
                    Account acc = (Account) Configurator.createInstance(remoteAccountElem);
                    if (acc instanceof RemoteXplgAccount) {
                        this.remoteAccount = (RemoteXplgAccount) acc;
                        remoteAccount.setConfiguration(remoteAccountElem);
                    }
                }
            }
        }
        {
            Element remoteElem = XMLUtil.getFirstElementByTagName(elem, PROXY_REMOTE_TAG);
            if (remoteElem != null) {
                // Each Account under ProxyRemote is created and configured in order; entries that
                // are not RemoteXplgAccount instances are skipped.
                list = XMLUtil.getChildsElementsByTagName(remoteElem, "Account");
                ArrayList<RemoteXplgAccount> proxyAccounts = new ArrayList<>();
                for (Element element : list) {
                    if (element != null) {
                        Account acc = (Account) Configurator.createInstance(element);
                        if (acc instanceof RemoteXplgAccount) {
                            RemoteXplgAccount proxyRemoteAccount = (RemoteXplgAccount) acc;
                            proxyRemoteAccount.setConfiguration(element);
                            proxyAccounts.add(proxyRemoteAccount);
                        }
                    }
                }
                // The array is only replaced when at least one proxy account was kept, so an empty
                // ProxyRemote element leaves any earlier value in place.
                if (!proxyAccounts.isEmpty()) {
                    this.proxyRemoteAccounts = proxyAccounts.toArray(new RemoteXplgAccount[0]);
                }
            }
        }
        {
            Element accountElem = XMLUtil.getFirstElementByTagName(elem, "Account");
            if (accountElem != null) {
                // Unlike the remote accounts, any Account type is accepted here.
                Account acc = (Account) Configurator.createInstance(accountElem);
                if (acc != null) {
                    acc.setConfiguration(accountElem);
                    this.account = acc;
                }
            }
        }
        {
            Element checksumElem = XMLUtil.getFirstElementByTagName(elem, "Checksum");
            if (checksumElem != null) {
                SyncLogsChecksumConfiguration checksumConfig = new SyncLogsChecksumConfiguration();
                checksumConfig.setConfiguration(checksumElem);
                this.checkSumConfig = checksumConfig;
                // Marks the checksum as coming from this node, so getConfiguration writes it back.
                localCheckSum = true;
            }
        }
        // Replaced on every call, which drops any parent link set earlier; call
        // setParentLogsRepositoryScanConfig again after reconfiguring.
        logsRepositoryScanConfig = LogsRepositoryScanConfiguration.createLogsRepositoryScanConfiguration(elem);
        localScanConf = logsRepositoryScanConfig != null;

        if (this.syncDirectoriesConfig != null) {
            for (SyncLogsDirectoryConfiguration syncLogsDirectoryConfiguration : syncDirectoriesConfig) {
                // Each directory gets the node's scan settings as its parent, even when they are
                // null.
                syncLogsDirectoryConfiguration.setParentLogsRepositoryScanConfig(logsRepositoryScanConfig);
            }
        }

        {
            Element notificationsElem = XMLUtil.getFirstElementByTagName(elem, "NotificationsService");
            if (notificationsElem != null) {
                SyncLogsNotificationsServiceConfiguration serviceConfig = new SyncLogsNotificationsServiceConfiguration();
                serviceConfig.setConfiguration(notificationsElem);
                this.setNotificationsServiceConfiguration(serviceConfig);
            }
        }
    }

    /**
     * Returns a new element that is not yet attached to doc. Children are added in this order:
     * directories, checksum, scan settings, Remote, ProxyRemote, Account and NotificationsService.
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(SYNC_LOGS_NODE_TAG);
        if (readDataThroughput > 0) {
            elem.setAttribute(READ_DATA_THROUGHPUT_ATT, String.valueOf(readDataThroughput));
        }
        if (getKey() != null) {
            elem.setAttribute(KEY_ATT, getKey());
        }
        if (numberOfReaders > 0) {
            elem.setAttribute(NUM_OD_READERS_ATT, String.valueOf(numberOfReaders));
        }
        if (dataBlocksSize > 0) {
            elem.setAttribute(DATA_BLOCKS_SIZE_ATT, String.valueOf(dataBlocksSize));
        }
        if (maxQueueSize > 0) {
            elem.setAttribute(MAX_QUEUE_SIZE_ATT, String.valueOf(maxQueueSize));
        }
        if (throughputTimeCheck > 0) {
            elem.setAttribute(THROUGHPUT_TIME_CHECK_ATT, String.valueOf(throughputTimeCheck));
        }
        if (multiReaders) {
            elem.setAttribute(MULTI_READERS_ATT, String.valueOf(true));
        }
        if (isFullSync()) {
            elem.setAttribute(FULL_SYNC_ATT, String.valueOf(true));
        }
        if (isUpstream()) {
            elem.setAttribute(UPSTREAM_ATT, String.valueOf(true));
        }

        if (this.syncDirectoriesConfig != null) {
            for (SyncLogsDirectoryConfiguration syncLogsDirectoryConfiguration : syncDirectoriesConfig) {
                Element e = syncLogsDirectoryConfiguration.getConfiguration(doc);
                if (e != null) {
                    elem.appendChild(e);
                }
            }
        }
        // Only a null value is skipped, so an empty repository directory is still written as an
        // empty attribute.
        if (getRepositoryDirectory() != null) {
            elem.setAttribute(REPOSITORY_DIRECTORY_ATT, getRepositoryDirectory());
        }
        // A checksum set through setCheckSumConfig without setLocalCheckSum(true) is left out
        // here, and so is also missing from the serialized form.
        if (this.localCheckSum && this.checkSumConfig != null) {
            Element e = this.checkSumConfig.getConfiguration(doc);
            if (e != null) {
                elem.appendChild(e);
            }
        }
        // Scan settings are written back only when local to this node, that is when read from XML
        // or after setLocalScanConf(true).
        if (this.localScanConf && this.logsRepositoryScanConfig != null) {
            Element e = this.logsRepositoryScanConfig.getConfiguration(doc);
            if (e != null) {
                elem.appendChild(e);
            }
        }
        if (this.remoteAccount != null) {
            // The Remote wrapper is appended only when the account produces an element, so no
            // empty Remote child is written.
            Element remoteElem = doc.createElement(REMOTE_TAG);
            Element accElem = remoteAccount.getConfiguration(doc);
            if (accElem != null) {
                remoteElem.appendChild(accElem);
                elem.appendChild(remoteElem);
            }
        }
        if (this.proxyRemoteAccounts != null && this.proxyRemoteAccounts.length > 0) {
            // This wrapper is appended even when no proxy account produces an element. Reading
            // back an empty wrapper leaves proxyRemoteAccounts unchanged.
            Element remoteElem = doc.createElement(PROXY_REMOTE_TAG);
            for (RemoteXplgAccount proxyAccount : proxyRemoteAccounts) {
                Element accElem = proxyAccount.getConfiguration(doc);
                if (accElem != null) {
                    remoteElem.appendChild(accElem);
                }
            }
            elem.appendChild(remoteElem);

        }
        if (this.account != null) {
            Element accElem = this.account.getConfiguration(doc);
            if (accElem != null) {
                elem.appendChild(accElem);
            }
        }
        if (getNotificationsServiceConfiguration() != null) {
            Element serviceElem = getNotificationsServiceConfiguration().getConfiguration(doc);
            if (serviceElem != null) {
                elem.appendChild(serviceElem);
            }
        }
        return elem;
    }

    /**
     * A null parent is ignored. Otherwise an empty scan config is created when the node has none,
     * so after this call getLogsRepositoryScanConfig is not null. When the scan settings are not
     * local, the node's config sits between the parent and each directory. That empty holder is
     * not written by getConfiguration because localScanConf stays false.
     */
    public void setParentLogsRepositoryScanConfig(LogsRepositoryScanConfiguration parent) {
        if (parent == null) {
            return;
        }
        if (logsRepositoryScanConfig == null) {
            logsRepositoryScanConfig = new LogsRepositoryScanConfiguration();
        }
        logsRepositoryScanConfig.setParentRepositoryScanConfig(parent);

        if (!localScanConf && this.syncDirectoriesConfig != null) {
            for (SyncLogsDirectoryConfiguration syncLogsDirectoryConfiguration : syncDirectoriesConfig) {
                syncLogsDirectoryConfiguration.setParentLogsRepositoryScanConfig(logsRepositoryScanConfig);
            }
        }
    }

    /**
     * Reads the single string written by writeObject. Field initializers do not run during
     * deserialization, so an empty string leaves every field at its Java default, for example 0
     * rather than -1 and a null repository directory. Parse or configuration errors are logged,
     * not thrown.
     */
    private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
        String str = (String) aInputStream.readObject();
        try {
            if (StringUtils.isNotEmpty(str)) {
                Element elem = XMLUtil.parseString(str);
                if (elem != null) {
                    setConfiguration(elem);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Writes the getConfiguration XML as one string. On any failure the error is logged and an
     * empty string is written, so readObject can still read the stream.
     */
    private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
        String str = null;
        try {
            Document doc = XMLUtil.buildXml();
            if (doc != null) {
                Element elem = getConfiguration(doc);
                if (elem != null) {
                    str = XMLUtil.getXml(elem, true);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        aOutputStream.writeObject(str == null ? "" : str);
    }

    public ExecutionType getExecutionType() {
        return executionType;
    }

    /**
     * Returns the array held by this object, so changes to its entries affect this configuration.
     */
    public SyncLogsDirectoryConfiguration[] getSyncDirectoriesConfig() {
        return syncDirectoriesConfig;
    }

    public String getRepositoryDirectory() {
        return repositoryDirectory;
    }

    public RemoteXplgAccount getRemoteAccount() {
        return remoteAccount;
    }

    public RemoteXplgAccount[] getProxyRemoteAccounts() {
        return proxyRemoteAccounts;
    }

    public Account getAccount() {
        return account;
    }

    public String getKey() {
        return key;
    }

    public int getReadDataThroughput() {
        return readDataThroughput;
    }

    public SyncLogsChecksumConfiguration getCheckSumConfig() {
        return checkSumConfig;
    }

    public boolean isLocalCheckSum() {
        return localCheckSum;
    }

    public LogsRepositoryScanConfiguration getLogsRepositoryScanConfig() {
        return logsRepositoryScanConfig;
    }

    public boolean isLocalScanConf() {
        return localScanConf;
    }

    public boolean isMultiReaders() {
        return multiReaders;
    }

    public int getNumberOfReaders() {
        return numberOfReaders;
    }

    public int getDataBlocksSize() {
        return dataBlocksSize;
    }

    public long getMaxQueueSize() {
        return maxQueueSize;
    }

    public long getThroughputTimeCheck() {
        return throughputTimeCheck;
    }

    public boolean isFullSync() {
        return fullSync;
    }

    public boolean isUpstream() {
        return upstream;
    }

    public SyncLogsNotificationsServiceConfiguration getNotificationsServiceConfiguration() {
        return notificationsServiceConfiguration;
    }

    public MetricsInfo getMetricsInfo() {
        return metricsInfo;
    }

    public void setExecutionType(ExecutionType executionType) {
        this.executionType = executionType;
    }

    /**
     * Directories set here are not linked to the node's scan settings until
     * setParentLogsRepositoryScanConfig runs, and only when the settings are not local.
     */
    public void setSyncDirectoriesConfig(SyncLogsDirectoryConfiguration[] syncDirectoriesConfig) {
        this.syncDirectoriesConfig = syncDirectoriesConfig;
    }

    public void setRepositoryDirectory(String repositoryDirectory) {
        this.repositoryDirectory = repositoryDirectory;
    }

    public void setRemoteAccount(RemoteXplgAccount remoteAccount) {
        this.remoteAccount = remoteAccount;
    }

    public void setProxyRemoteAccounts(RemoteXplgAccount[] proxyRemoteAccounts) {
        this.proxyRemoteAccounts = proxyRemoteAccounts;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setReadDataThroughput(int readDataThroughput) {
        this.readDataThroughput = readDataThroughput;
    }

    public void setCheckSumConfig(SyncLogsChecksumConfiguration checkSumConfig) {
        this.checkSumConfig = checkSumConfig;
    }

    public void setLocalCheckSum(boolean localCheckSum) {
        this.localCheckSum = localCheckSum;
    }

    /**
     * Replacing the scan config here does not re-link the directories to it.
     */
    public void setLogsRepositoryScanConfig(LogsRepositoryScanConfiguration logsRepositoryScanConfig) {
        this.logsRepositoryScanConfig = logsRepositoryScanConfig;
    }

    public void setLocalScanConf(boolean localScanConf) {
        this.localScanConf = localScanConf;
    }

    public void setMultiReaders(boolean multiReaders) {
        this.multiReaders = multiReaders;
    }

    public void setNumberOfReaders(int numberOfReaders) {
        this.numberOfReaders = numberOfReaders;
    }

    public void setDataBlocksSize(int dataBlocksSize) {
        this.dataBlocksSize = dataBlocksSize;
    }

    public void setMaxQueueSize(long maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
    }

    public void setThroughputTimeCheck(long throughputTimeCheck) {
        this.throughputTimeCheck = throughputTimeCheck;
    }

    public void setFullSync(boolean fullSync) {
        this.fullSync = fullSync;
    }

    public void setUpstream(boolean upstream) {
        this.upstream = upstream;
    }

    public void setNotificationsServiceConfiguration(SyncLogsNotificationsServiceConfiguration notificationsServiceConfiguration) {
        this.notificationsServiceConfiguration = notificationsServiceConfiguration;
    }

    public void setMetricsInfo(MetricsInfo metricsInfo) {
        this.metricsInfo = metricsInfo;
    }
}
