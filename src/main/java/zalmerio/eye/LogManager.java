/*
 * Manages one log, identified by lbmId, for this node: it lazily loads a LogBrowsingManager (the
 * lbm), builds a LogInfo from it, and keeps LbmPersistencyInfo objects per data version, both
 * cached in memory and serialized as "<version>_lbm.ser" files in the log's data directory.
 * Reading log info goes getLogInfo, then initLogInfo, then getLbm, so the first read also loads
 * the lbm, and reset clears both and rebuilds them. LogDataManagers are built from the LogInfo's
 * LogDataInfo, which initLogDataInfo refreshes from the newest stored data commit. A single
 * writable update manager is lent to one LogDataUpdater key at a time under logsDataManagerLock.
 * In cluster mode, status, state, indexing and analytics changes are sent to other nodes through
 * cluster messaging.
 */
package zalmerio.eye;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.data.index.adapters.defaultadapter.IndexingInfo;
import zalmerio.eye.data.log.info.LogAnalyticsInfo;
import zalmerio.eye.data.log.info.LogIndexingInfo;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.store.analytics.MultiLogComputationResultsPersistency;
import zalmerio.eye.data.store.file.DataManager;
import zalmerio.eye.data.store.log.LbmPersistencyInfo;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.data.store.log.LogDataManager;
import zalmerio.eye.data.store.log.LogDataManagersPool;
import zalmerio.eye.data.store.log.LogDataStoreHelper;
import zalmerio.eye.data.store.log.LogDataUpdater;
import zalmerio.eye.data.store.log.LogFileDataCommit;
import zalmerio.eye.data.util.transformers.AuditColumnsToOptimizeCache;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.cluster.com.ClusterMessagingManager;
import zalmerio.eye.util.cluster.com.client.producers.data.LogAnalyticsInfoWrapper;
import zalmerio.eye.util.cluster.com.client.producers.data.LogIndexingInfoWrapper;
import zalmerio.eye.util.cluster.com.client.producers.data.UpdateLogAnalyticsInfoProducerHandler;
import zalmerio.eye.util.cluster.com.client.producers.data.UpdateLogIndexingInfoProducerHandler;

/**
 * Most state is guarded by the object monitor; the update-manager handoff and the document builder
 * slot use their own locks.
 */
public class LogManager {

    public static final int LBM_LOAD_TYPE_NA = 0;
    public static final int LBM_LOAD_TYPE_FULL = 1;
    public static final int LBM_LOAD_TYPE_BASIC = 2;
    public static final int LBM_LOAD_TYPE_STATIC_DATA_ONLY = 3;

    /**
     * Read once when the class loads; defaults to false.
     */
    protected static boolean WAIT_INIT_LOG_INFO_FULL_ENABLED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.lognamanger.waitInitLogInfoFull.enabled", false);
    /**
     * Full waiting needs the feature enabled and either processorOnly set to false or this node
     * being an allowed processor. For example, with enabled true and processorOnly left at its
     * default of true, a node that is not an allowed processor gets false.
     */
    protected static boolean WAIT_INIT_LOG_INFO_FULL = WAIT_INIT_LOG_INFO_FULL_ENABLED && (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.lognamanger.waitInitLogInfoFull.processorOnly", true) || Configuration.getInstance().isAllowedProcessor());

    protected String lbmId;
    protected LogBrowsingManager lbm;
    
    protected DocumentBuilder documentBuilder;
    /**
     * Guards the single cached documentBuilder slot, separately from the object monitor.
     */
    protected Object documentBuilderSync = new Object();

    protected int lbmLoadType;

    /**
     * Stays null until initLogInfo or getLbm publishes one; reset sets it back to null.
     */
    protected LogInfo logInfo = null;

    /**
     * The writable manager lent to whichever updater holds dataUpdaterKey; a null key means it is
     * free.
     */
    protected LogDataManager logDataUpdateManager;
    protected String dataUpdaterKey = null;

    protected HashMap logDataConsumers;

    protected LogDataManagersPool logDataManagersPool;

    /**
     * Keyed by data version; access is synchronized on the map itself.
     */
    protected HashMap<Integer, LbmPersistencyInfo> lbmPersistencyInfos;

    protected boolean collectionAllowed = true;
    
    protected boolean initialized = false;
    /**
     * Set and cleared only inside synchronized(this) in getLbm, so only a nested call on the same
     * thread can see it true, and that call skips loading.
     */
    protected boolean initializing = false;
    
    /**
     * Likewise set only while holding the monitor, so in practice it stops a nested call on the
     * same thread from starting a second load.
     */
    protected boolean initializingInfo = false;

    protected Object logsDataManagerLock = new Object();

    protected static final Logger log = Logger.getLogger(LogManager.class);

    /**
     * Stores only the id; nothing is loaded until init or the first getLogInfo.
     */
    public LogManager(String lbmId) {
        this.lbmId = lbmId;
        lbmPersistencyInfos = new HashMap<Integer, LbmPersistencyInfo>();
    }

    /**
     * initialized is set even when initLogInfo fails, so init does not retry; later getLogInfo
     * calls still retry while logInfo is null.
     */
    public synchronized void init() {
        if(initialized) {
            return;
        }

        initLogInfo();

        initialized = true;
    }


    protected boolean initLogInfo() {
        return initLogInfo(false);
    }

    /**
     * Asks for the lbm in info-only mode, so getLbm returns the shared instance without building
     * an element. Returns false on an exception or when a full-wait load is already running;
     * otherwise returns true, even if nothing was built.
     */
    protected boolean initLogInfo(boolean forceLogInfoInitialization) {
        LbmRequest request = LogsManager.getInstance().getLoadOfflineLbmFromFileRequest();
        request.setLbmId(lbmId);
        request.setInfoOnly(true);

        try {
            LogBrowsingManager lbm = null;
            lbm = getLbm(request);

            // Without force, a missing lbm leaves logInfo null so a later call tries again; with
            // force, an empty LogInfo is created even when no lbm exists.
            if(logInfo == null && (forceLogInfoInitialization || lbm != null)) {
            	synchronized(this) {
            		// Checked again because another thread may have set logInfo while this one
            		// waited for the monitor.
            		if(logInfo == null) {
            			// When waiting for full initialization, don't start a second one while one is running
            			if(WAIT_INIT_LOG_INFO_FULL && initializingInfo) {
            				return false;
            			}
            			
		                initializingInfo = true;
		            	
		                LogInfo newLogInfo = new LogInfo(lbmId);
		                // Without full waiting, callers can see the new LogInfo before initFromLbm
		                // has filled it; with full waiting it is published only in the finally
		                // block.
		                if(!WAIT_INIT_LOG_INFO_FULL) {
			                logInfo = newLogInfo;
		                }
		                
		                try {
			                if (lbm != null) {
			                    newLogInfo.initFromLbm(lbm);
			                }
		                } finally {
			                // Runs even if initFromLbm throws, so a partly filled LogInfo is kept
			                // and the flag is cleared; the exception then reaches the catch below
			                // and the method returns false.
			                logInfo = newLogInfo;
			                initializingInfo = false;
		                }
            		}
	                
	                return true;
            	}
            }
            
            return true;
        } catch(Exception e) {
            log.error("Failed to get lbm " + lbmId, e);
            return false;
        }
    }

    /**
     * Forces creation, so a LogInfo exists here even when no lbm could be loaded.
     */
    public void initDataInfo() {
        LogInfo logInfo = getLogInfo(true);
        if (logInfo != null) {
            // Calling the getters loads each info part
            logInfo.getLogDataInfo();
            logInfo.getLogIndexingInfo();
            logInfo.getLogAnalyticsInfo();
            logInfo.getLogDataConsumerInfo();
        }
    }

    protected void initPool() {
        logDataManagersPool = new LogDataManagersPool(this, -1, -1, false, true);
    }

    /**
     * Takes the current lbm and info, clears the fields, clears the shared cache entries for this
     * id, then rebuilds through init and initDataInfo. It runs under the monitor, which init
     * re-enters.
     */
    public synchronized void reset() {
        LogInfo tmpInfo = logInfo;
        LogBrowsingManager tmpLbm = this.lbm;

        lbm = null;
        logInfo = null;
        
        if(tmpInfo != null) {
            // Passes the old lbm, since the field has already been cleared.
            tmpInfo.reset(tmpLbm);
        }

        // Must come before init, which returns at once while initialized is true.
        initialized = false;

        LogsManager.getInstance().getLogsManagerCache().resetLogInfo(lbmId);
        AuditColumnsToOptimizeCache.getInstance().invalidateCacheForLogId(lbmId);
        init();

        initDataInfo();
    }

    /**
     * Loads the lbm at most once, from the logs manager cache in large-scale mode and from site
     * management otherwise. Info-only requests get the shared instance. Other requests also create
     * the LogInfo (unless internal) and get a browser built from the lbm's configuration element
     * instead of the shared field.
     */
    public LogBrowsingManager getLbm(LbmRequest lbmRequest) throws Exception {
        // Fast path that skips the monitor once the lbm is loaded.
        if(lbm == null) {
            synchronized(this) {
                if(!initializing) {
                    try {
                        if (lbm == null) {
                            initializing = true;
                            SiteManagment mgmt = SiteManagment.getInstance();

                            LbmRequest request = LogsManager.getInstance().getLoadOfflineLbmFromFileRequest();
                            request.setLbmId(lbmId);
                            request.setUseCachedLbm(false);
                            request.setReuse(true);
                            request.setAllowNullId(true);

                            if(LogsManager.getInstance().getLogsManagerCache().isLargeScale()) {
                                lbm = LogsManager.getInstance().getLogsManagerCache().getCacheLogBrowsingManager(request);
                            }else {
                                lbm = mgmt.getLogBrowserManager(lbmId, request);
                            }
                        }
                    }finally{
                        // Cleared even when loading throws; the exception goes on to the caller.
                        initializing = false;
                    }
                }
            }
        }

        if(lbmRequest.isInfoOnly()) {
            return lbm;
        }

        if(lbm != null) {
            if(!lbmRequest.isInternal()) {
                synchronized (this) {
                    // Builds the LogInfo directly, without the full-wait handling that initLogInfo
                    // has.
                    if(logInfo == null) {
                        logInfo = new LogInfo(lbmId);
                        logInfo.initFromLbm(lbm);
                    }
                }
            }

            Element elem = getLbmElement();

            // When the configuration element cannot be produced, the whole manager is reset and
            // reloaded, and this request gets null.
            if(elem == null) {
                if(lbm != null) {
                    reset();
                }

                return null;
            }

            return (LogBrowsingManager)SiteManagment.getInstance().getDataBrowserFromElement(elem, lbmRequest);
        }

        return null;
    }

    /**
     * Returns null when there is no lbm, no builder could be obtained, or any exception occurs
     * (the exception is logged).
     */
    public Element getLbmElement() {
        try {
            if(lbm == null) {
                return null;
            }

            DocumentBuilder docBuilder = getDocumentBuilder();

            if(docBuilder == null) {
                return null;
            }

            Document doc = docBuilder.newDocument();
            Element elem = lbm.getConfiguration(doc);

            // The builder is returned to the slot only on success; after an exception it is
            // dropped, and the next caller creates a new one.
            releaseDocumentBuilder(docBuilder);

            return elem;
        } catch (Exception e) {
            log.error("Failed to fetch lbm element for " + lbmId, e);
        }

        return null;
    }
    
    /**
     * Single-slot pool: taking the cached builder empties the slot, so two threads never hold the
     * same builder. A new builder is created when the slot is empty, and null is returned if
     * creation fails.
     */
    protected DocumentBuilder getDocumentBuilder() {
    	DocumentBuilder docBuilder = null;
    	synchronized(documentBuilderSync) {
    		if(documentBuilder != null) {
    			docBuilder = documentBuilder;
    			documentBuilder = null;
    		}
    	}
    	
    	if(docBuilder == null) {
    		try {
				docBuilder = XMLUtil.createDocumentBuilder();
			} catch (ParserConfigurationException e) {
				log.error("Failed to create document builder for log " + getLbmId(), e);
			}
    	}
    	
    	return docBuilder;
    }
    
    protected void releaseDocumentBuilder(DocumentBuilder docBuilder) {
    	synchronized(documentBuilderSync) {
    		// The builder is reset before reuse, and the slot holds at most one, so a builder
    		// already there is overwritten.
    		docBuilder.reset();
    		this.documentBuilder = docBuilder;
    	}
    }

    /**
     * Builds a fresh manager on each call; init runs only for requests that ask for updates.
     */
    public LogDataManager getLogDataManager(LbmRequest lbmRequest) {
        LogDataManager logDataManager = null;

        if(lbmRequest.isUsePooledReader() && lbmRequest.isReadOnly() && !lbmRequest.isDedicated() && logDataManagersPool != null) {
        }

        if(logDataManager == null) {
            logDataManager = createLogDataManager(lbmRequest);

            if (lbmRequest.isDoUpdate()) {
                logDataManager.init();
            }
        }

        return logDataManager;
    }

    /**
     * Read-only requests share the LogInfo's LogDataInfo instance; writable requests get
     * logDataInfo.clone() in its place. If the LogInfo is null, the manager is returned without
     * data info or a key.
     */
    public LogDataManager createLogDataManager(LbmRequest lbmRequest) {
        LogDataManager logDataManager = new LogDataManager(lbmId);

        logDataManager.setReadOnly(lbmRequest.isReadOnly());
        logDataManager.setDedicated(lbmRequest.isDedicated());

        LogInfo logInfo = getLogInfo();

        if (logInfo != null && logInfo != null) {
            LogDataInfo logDataInfo = logInfo.getLogDataInfo();
            if(logDataInfo == null) {
                logDataInfo = new LogDataInfo(lbmId);
                // A LogDataInfo created here is filled from disk before it is attached to the
                // LogInfo.
                initLogDataInfo(logDataInfo);

                logInfo.setLogDataInfo(logDataInfo);

            }
            if(logDataInfo != null && !lbmRequest.isReadOnly()) {
                logDataInfo = (LogDataInfo) logDataInfo.clone();
            }

            logDataManager.setLogDataInfo(logDataInfo);

            // For id L1 at time 1234 the key is "L1_1234"; two managers created in the same
            // millisecond get the same key.
            String key = lbmId + "_" + System.currentTimeMillis();
            logDataManager.setKey(key);
        }

        return logDataManager;
    }


    /**
     * Expects getLogInfo to return non-null. The disk refresh runs every time, even when a
     * LogDataInfo already exists.
     */
    public void updateLogDataInfo() {
        LogInfo logInfo = getLogInfo();
        LogDataInfo logDataInfo = logInfo.getLogDataInfo();
        if(logDataInfo == null) {
            logDataInfo = new LogDataInfo(lbmId);
            logInfo.setLogDataInfo(logDataInfo);
        }
        initLogDataInfo(logDataInfo);
    }

    public void updateLbm(LbmUpdateRequest lbmUpdateRequest) {
        if(lbm != null) {
            if(lbmUpdateRequest.getLbmName() != null) {
                lbm.setName(lbmUpdateRequest.getLbmName());
            }
        }
    }

    public void setLogInfoStatus(String currentStatus) {
        setLogInfoStatus(currentStatus, true);
    }

    /**
     * Requires a non-null LogInfo. If it has no JobStatus the status is dropped, but the LogInfo
     * is still published in cluster mode.
     */
    public void setLogInfoStatus(String currentStatus, boolean updateCluster) {
        LogInfo logInfo = getLogInfo();

        JobStatus jobStatus = logInfo.getJobStatus();

        if(jobStatus != null) {
            jobStatus.setCurrentStatus(currentStatus);
        }

        if(Configuration.getInstance().isCluster() && updateCluster) {
            LogDataStoreHelper.publishLogInfo(logInfo, false);
        }
    }

    public void setLogInfoState(int state) {
        setLogInfoState(state, true);
    }

    /**
     * Requires a non-null LogInfo; the one-argument overload publishes to the cluster by default.
     */
    public void setLogInfoState(int state, boolean updateCluster) {
        LogInfo logInfo = getLogInfo();

        logInfo.setDataState(state);

        if(Configuration.getInstance().isCluster() && updateCluster) {
            LogDataStoreHelper.publishLogInfo(logInfo, false);
        }
    }

    public void setNeedToVerifyData(boolean needToVerifyData) {
        setNeedToVerifyData(needToVerifyData, true);
    }

    /**
     * Same pattern as setLogInfoState, for the verify flag.
     */
    public void setNeedToVerifyData(boolean needToVerifyData, boolean updateCluster) {
        LogInfo logInfo = getLogInfo();

        logInfo.setNeedToVerifyData(needToVerifyData);

        if(Configuration.getInstance().isCluster() && updateCluster) {
            LogDataStoreHelper.publishLogInfo(logInfo, false);
        }
    }

    /**
     * Leaves the info unchanged when the data directory is missing, in agent mode, or when the
     * data volume is disabled.
     */
    protected void initLogDataInfo(LogDataInfo logDataInfo) {
        String dataDir = ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(lbmId);
        File directory = new File(dataDir);

        if(!directory.exists() || Configuration.getInstance().isAgentMode() || SiteManagment.getInstance().getZalmerioManagment().isDataVolumeDisabled()) {
            return;
        }

        DataManager dataManager = new DataManager(directory, lbmId, "Log");

        LogInfo logInfo = getLogInfo();

        if(logDataInfo != null) {
            // Refresh the log data info from the last stored commit when it is newer
            logDataInfo.setLbmPersistencyInfo(logInfo.getLbmPersistencyInfo());

            // Compares the commit id held in memory with the newest commit file id on disk. For
            // example, 5 in memory and 7 on disk triggers a reload, while equal ids skip it.
            DataCommit lastCommit = logDataInfo.getLastDataCommit();
            int lastCommitFileId = dataManager.getLastCommitFileId(directory);

            if(lastCommit == null || lastCommit.getCommitId() < lastCommitFileId ) {
                try {
                    lastCommit = dataManager.loadLastDataCommit(false, false, -2L);

                    // Commits of any other type are not applied, and the stored last commit stays
                    // as it was.
                    if(lastCommit instanceof LogFileDataCommit) {
                        LogDataInfo lastCommitLogDataInfo = ((LogFileDataCommit)lastCommit).getLogDataInfo();

                        if(lastCommitLogDataInfo != null) {
                            logDataInfo.updateFromLogDataInfo(lastCommitLogDataInfo);
                        }

                        logDataInfo.setLastDataCommit(lastCommit);
                    }
                }catch(Exception e) {
                    // The info is left as it was before the failed load.
                    log.error("Failed to load last data commit from directory " + directory, e);
                }
            }
        }
    }

    public boolean update() {
        return false;
    }

    /**
     * Returns null if the updater or its key is null, or if another key holds the manager. The
     * writable manager is created on first demand, and the first caller's key claims it. For
     * example, once updater A holds it, B gets null until A releases it, while A gets the same
     * instance again.
     */
    public LogDataManager getLogDataUpdateManager(LogDataUpdater logDataUpdater) {
        synchronized(logsDataManagerLock) {
            if(logDataUpdater == null || logDataUpdater.getKey() == null || (dataUpdaterKey != null && !dataUpdaterKey.equals(logDataUpdater.getKey()))) {
                return null;
            }
            
            if(logDataUpdateManager == null) {
                try {
                    LbmRequest request  = new LbmRequest();
                    request.setReadOnly(false);
                    logDataUpdateManager = createLogDataManager(request);
                } catch (Exception e) {
                    log.error("Failed to get log data manager for lbm id: " + lbmId, e);
                    return null;
                }
            }
            
            if(dataUpdaterKey == null) {
                dataUpdaterKey = logDataUpdater.getKey();
                
                return logDataUpdateManager;
            }
            if (dataUpdaterKey.equals(logDataUpdater.getKey())) {
                return logDataUpdateManager;
            }
            
            return null;
        }

    }

    /**
     * Succeeds when the manager is free or held by this updater's key. Clearing the manager means
     * the next claimant gets a newly created one. logDataUpdater must be non-null whenever a key
     * is held.
     */
    public boolean releaseLogDataUpdateManager(LogDataUpdater logDataUpdater) {
        synchronized(logsDataManagerLock) {
            if(dataUpdaterKey == null || dataUpdaterKey.equals(logDataUpdater.getKey())) {
                dataUpdaterKey = null;
                logDataUpdateManager = null;

                return true;
            }

            if(log.isDebugEnabled()) {
                log.debug("Cannot release log file writer. It is currently being used by another log data updater");
            }

            return false;
        }
    }

    /**
     * Applies the change under the monitor and, in cluster mode, sends the resulting indexing info
     * on every call.
     */
    public void updateFromIndexingInfo(IndexingInfo indexingInfo) {
        LogInfo logInfo = getLogInfo();

        if(logInfo != null) {
            synchronized (this) {
                if(logInfo != null) {
                    logInfo.updateFromIndexingInfo(indexingInfo);
                    LogIndexingInfo logIndexingInfo = logInfo.getLogIndexingInfo();
                    if(logIndexingInfo != null && Configuration.getInstance().isCluster()) {
                        LogIndexingInfoWrapper indexingInfoWrapper = new LogIndexingInfoWrapper(lbmId, logIndexingInfo);
                        UpdateLogIndexingInfoProducerHandler producerHandler = new UpdateLogIndexingInfoProducerHandler(indexingInfoWrapper);

                        ZalmeRioMessage message = producerHandler.getMessageRequest();

                        ClusterMessagingManager.getInstance().sendMessage(message);
                    }
                }
            }
        }
    }

    /**
     * Writes each version once: if the file already exists it returns true without writing. The
     * in-memory map is not updated here.
     */
    public boolean saveLbmPersistencyInfo(LbmPersistencyInfo lbmPersistencyInfo) {
        if (lbmPersistencyInfo == null) {
            return false;
        }

        String dataDir = ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(lbmId);
        File directory = new File(dataDir);

        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                log.error("Failed to create meta data directory for log " + lbmId);
                return false;
            }
        }

        int dataVersion = lbmPersistencyInfo.getDataVersion();

        // For example, data version 3 is stored as "3_lbm.ser".
        File lbmPersistencyInfoFile = new File(directory, dataVersion + "_lbm.ser");
        if (lbmPersistencyInfoFile.exists()) {
            return true;
        }

        ObjectOutputStream oos = null;

        try {
            oos = new ObjectOutputStream(new FileOutputStream(lbmPersistencyInfoFile));
            oos.writeObject(lbmPersistencyInfo);

            return true;
        } catch (Exception e) {
            log.error("Failed to save log info to file " + lbmPersistencyInfoFile, e);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    log.error("Failed to close output stream for log info file " + lbmPersistencyInfoFile, e);
                }
            }
        }

        return true;
    }

    /**
     * Looks in memory first, then on disk, and caches what it loads. Callers get a clone, not the
     * cached object; returns null when neither source has the version.
     */
    public LbmPersistencyInfo getLbmPersistencyInfo(int dataVersion) {
        LbmPersistencyInfo lbmPersistencyInfo = getLbmPersistencyInfoFromMap(dataVersion);

        if(lbmPersistencyInfo == null) {
            lbmPersistencyInfo = loadLbmPersistencyInfo(dataVersion);

            if(lbmPersistencyInfo != null) {
                putLbmPersistencyInfoInMap(lbmPersistencyInfo);
            }
        }

        if(lbmPersistencyInfo != null) {
            lbmPersistencyInfo = (LbmPersistencyInfo)lbmPersistencyInfo.clone();
        }

        return lbmPersistencyInfo;
    }

    protected LbmPersistencyInfo getLbmPersistencyInfoFromMap(int dataVersion) {
        // The constructor already creates the map, so this only matters if it was cleared later.
        if(lbmPersistencyInfos == null) {
            lbmPersistencyInfos = new HashMap<Integer, LbmPersistencyInfo>();
        }

        LbmPersistencyInfo lbmPersistencyInfo = null;

        synchronized (lbmPersistencyInfos) {
            lbmPersistencyInfo = lbmPersistencyInfos.get(dataVersion);
        }

        return lbmPersistencyInfo;
    }

    protected void putLbmPersistencyInfoInMap(LbmPersistencyInfo lbmPersistencyInfo) {
        if(lbmPersistencyInfo == null) {
            return;
        }

        if(lbmPersistencyInfos == null) {
            lbmPersistencyInfos = new HashMap<Integer, LbmPersistencyInfo>();
        }

        synchronized (lbmPersistencyInfos) {
            lbmPersistencyInfos.put(lbmPersistencyInfo.getDataVersion(), lbmPersistencyInfo);
        }
    }

    /**
     * Returns null if the directory or file is missing or the read fails. Closing the
     * ObjectInputStream also closes the file stream under it, which is why fis is closed only when
     * ois was never created.
     */
    protected LbmPersistencyInfo loadLbmPersistencyInfo(int dataVersion) {
        LbmPersistencyInfo lbmPersistencyInfo = null;

        String dataDir = ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(lbmId);
        File directory = new File(dataDir);

        if (!directory.exists()) {
            return lbmPersistencyInfo;
        }

        File lbmPersistencyInfoFile = new File(directory, dataVersion + "_lbm.ser");

        if (!lbmPersistencyInfoFile.exists()) {
            return lbmPersistencyInfo;
        }

        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try {
            fis = new FileInputStream(lbmPersistencyInfoFile);
            ois = new ObjectInputStream(fis);

            lbmPersistencyInfo = (LbmPersistencyInfo) ois.readObject();
        } catch (Exception e) {
            log.error("Failed to load lbm persistency info from file " + lbmPersistencyInfoFile, e);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    log.error("Failed to close input stream of lbm persistency file " + lbmPersistencyInfoFile, e);
                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    log.error("Failed to close input stream of lbm persistency file " + lbmPersistencyInfoFile, e);
                }
            }
        }

        if(lbmPersistencyInfo != null) {
            // Every loaded object has its record mask cleared before being returned or cached.
            lbmPersistencyInfo.setRecordMask(null);
        }

        return lbmPersistencyInfo;
    }

    /**
     * Delegates to the LogInfo under the monitor; does nothing if no LogInfo can be obtained.
     */
    public void updateDataConsumerInfo(String dataRefKey) {
        LogInfo logInfo = getLogInfo();
        if(logInfo != null) {
            synchronized (this) {
                if(logInfo != null) {
                    logInfo.updateDataConsumerInfo(dataRefKey);
                }
            }
        }
    }


    /**
     * Delegates to the LogInfo under the monitor, using the given key and persistency.
     */
    public void updateAnalyticsInfo(String lbmId, String dataRefKey, MultiLogComputationResultsPersistency currentMultiCompResultsPersistency) {
        LogInfo logInfo = getLogInfo();
        if(logInfo != null) {
            synchronized (this) {
                if(logInfo != null) {

                    logInfo.updateAnalyticsInfo(dataRefKey, currentMultiCompResultsPersistency);
                }
            }
        }
    }

    /**
     * Does nothing outside cluster mode. With the defaults (useHeavyQueue true, fullUpdateOnly
     * false), every message goes to the heavy queue; setting fullUpdateOnly to true leaves only
     * calls with null results on it.
     */
    public void updateFromComputationResults(String lbmId, ComputationResults computationResults) {
        if(Configuration.getInstance().isCluster()) {
            LogAnalyticsInfo logAnalyticsInfo = new LogAnalyticsInfo(lbmId);
            logAnalyticsInfo.setLastResults(computationResults);

            LogAnalyticsInfoWrapper logAnalyticsInfoWrapper = new LogAnalyticsInfoWrapper(lbmId, logAnalyticsInfo);

            UpdateLogAnalyticsInfoProducerHandler producerHandler = new UpdateLogAnalyticsInfoProducerHandler(logAnalyticsInfoWrapper);
            ZalmeRioMessage message = producerHandler.getMessageRequest();

            if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("cluster.updateAnalytics.useHeavyQueue", true) &&
                    (computationResults == null ||
                            !Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("cluster.updateAnalytics.fullUpdateOnly.useHeavyQueue", false))) {

                message.setProperty("clusterHeavyPriority", String.valueOf(true));
                logAnalyticsInfoWrapper.setHeavy(true);
            }

            ClusterMessagingManager.getInstance().sendMessage(message);
        }
    }

    public String getLbmId() {
        return lbmId;
    }

    public void setLbmId(String lbmId) {
        this.lbmId = lbmId;
    }

    /**
     * Synchronized, so a lazy load blocks other callers; may still return null if loading fails.
     */
    public synchronized LogInfo getLogInfo() {
        return getLogInfo(false);
    }

    protected synchronized LogInfo getLogInfo(boolean forceLogInfoInitialization) {
        if(logInfo == null) {
            initLogInfo(forceLogInfoInitialization);
        }

        return logInfo;
    }

    /**
     * Replaces the info without touching the initialized flag.
     */
    public synchronized void setLogInfo(LogInfo logInfo) {
        this.logInfo = logInfo;
    }

    public synchronized boolean isCollectionAllowed() {
        return collectionAllowed;
    }

    public synchronized void setCollectionAllowed(boolean collectionAllowed) {
        this.collectionAllowed = collectionAllowed;
    }

    /**
     * Returns the field as it is, with no loading; may be null.
     */
    public LogBrowsingManager getLbm() {
        return lbm;
    }

    /**
     * Sets the field directly, bypassing the loading in getLbm.
     */
    public void setLbm(LogBrowsingManager lbm) {
        this.lbm = lbm;
    }
}
