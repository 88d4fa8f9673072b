package zalmerio.eye;

import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.SystemAuditEvent;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.tagging.GeneralTagManager;
import zalmerio.eye.util.logcache.LogsManagerCache;

/**
 * Class manage all interactions with Log instances used in the system. Each
 * Log is supported by LogManager which manages all interactions with the log.
 */
public class LogsManager {

    /**
     * The maximum available memory the LogsManager can use for Logs cache.
     **/
    public static final double LOGS_MANAGER_MAX_MEMORY_USAGE_PERCENTAGE =
            Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("data.store.logsManagerMaxMemoryUsagePercentage", 10D);
    /*
     * Predefined Lbm Request to be used to get offline lbm.
     */
    protected final static LbmRequest LOAD_OFFLINE_LBM = new LbmRequest(false,
            true, true, false, false, true, false, false);
    /*
     * Predefined Lbm Request to be used to get offline lbm from file.
     */
    protected final static LbmRequest LOAD_OFFLINE_LBM_FROM_FILE = new LbmRequest(false,
            true, false, false, false, true, false, false);
    /*
     * Predefined Lbm Request to be used to get online lbm.
     */
    protected final static LbmRequest LOAD_ONLINE_LBM = new LbmRequest(true,
            false, false, true, false, true, false, false);
    /*
     * Predefined Lbm Request to be used to get online lbm and offline lbm.
     */
    protected final static LbmRequest LOAD_ONLINE_OFFLINE_LBM = new LbmRequest(
            true, true, true, true, false, true, false, false);
    /*
     * Predefined Lbm Request to be used to get offline lbm info only.
     */
    protected final static LbmRequest LOAD_INFO_ONLY_LBM = new LbmRequest(false,
            false, true, false, true, true, false, false);
    /*
     * Predefined Lbm Request to be used in the adminstration area.
     */
    protected final static LbmRequest LOAD_ADMIN_LBM = new LbmRequest(true,
            false, false, false, false, true, false, true);
    /*
     * The single instance of the LogsManager.
     */
    private static LogsManager current;
    /*
     * the LogManagers the LogsManager manage.
     */
    protected HashMap<String, LogManager> logManagers = new HashMap<String, LogManager>();

    /**
     * Backs getLogCacheObject; all writes to it happen while holding its own lock.
     */
    protected HashMap<Object, Object> logsCacheMap = new HashMap<Object, Object>();

    /**
     * Cache for all logs.
     */
    protected LogsManagerCache logsManagerCache = new LogsManagerCache();

    protected final static Logger log = Logger.getLogger(LogsManager.class);

    /**
     * private constructor for singleton purposes.
     */
    private LogsManager() {
        // This replaces the map set in the field initializer with another empty map.
        this.logManagers = new HashMap<String, LogManager>();
    }

    /**
     * get the single instance of the LogsManager.
     *
     * @return the single instance of the LogsManager.
     */
    public static LogsManager getInstance() {
        // The lock is taken only while no instance exists yet; the second check stops two threads
        // from both creating one.
        if (LogsManager.current == null) {
            synchronized (LogsManager.class) {
                if (LogsManager.current == null) {
                    LogsManager.current = new LogsManager();
                }
            }
        }
        return LogsManager.current;
    }

    /**
     * Runs over all logs and initializes their LogManagers, saving the logs
     * manager cache when needed.
     */
    public synchronized void init() {
        try {
            ModuleMember[] logs = SiteManagment.getInstance().getAllLogBrowsersIds(true);
            if (logs != null) {
                // This is the same instance as this object, so logsCache and logsManagerCache are
                // the same cache.
                LogsManagerCache logsCache = LogsManager.getInstance().getLogsManagerCache();
                long lastModified = -1;
                boolean largeScale = logsCache.isLargeScale();
                // The cache is only saved on the master node and only in large scale mode.
                // Otherwise lastModified stays -1 and the save block below never runs.
                boolean doSaveCache = largeScale && Configuration.getInstance().isMaster();
                if (doSaveCache) {
                    ModuleMemberChecker moduleMemberChecker = ModuleMemberChecker.getInstance();
                    moduleMemberChecker.update();
                    lastModified = moduleMemberChecker.getLastMemberModified();
                }
                long start = System.currentTimeMillis();
                if (largeScale) {
                    logsManagerCache.loadLogsManagerCache();
                }
                // The timer restarts here so that the reported init time leaves out the cache load
                // above.
                start = System.currentTimeMillis();
                // Every log's LogManager.init runs before the cache is saved and before any
                // initDataInfo call. The data pass below therefore starts only after all logs have
                // their info.
                for (int i = 0; i < logs.length; i++) {
                    LogManager logManager = getLogManager(logs[i].getId());
                    logManager.init();
                }
                GeneralTagManager.getInstance().completedUpdate();
                // The reported time is in milliseconds and covers only the LogManager.init pass.
                AuditManager.getInstance().write(new SystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "configuration cache", "CONFIGURATION", "fininshed init logs manager info for " + logs.length + " logs in " + (System.currentTimeMillis() - start)));
                if (doSaveCache) {
                    ModuleMemberChecker moduleMemberChecker = ModuleMemberChecker.getInstance();
                    moduleMemberChecker.update();
                    // Saving is cancelled if the members changed while the logs were being
                    // initialized, or if no modification time was read before init. Either way the
                    // cache would not match a single known member state.
                    if (moduleMemberChecker.getLastMemberModified() != lastModified || lastModified == -1) {
                        doSaveCache = false;
                    }
                    // Saving is also skipped when the cache already records this modification
                    // time, because a stored cache would add nothing new.
                    if (lastModified != logsManagerCache.getLastMemberModified()) {
                        logsManagerCache.setLastMemberModified(lastModified);
                    } else {
                        doSaveCache = false;
                    }
                }
                if (doSaveCache) {
                    start = System.currentTimeMillis();
                    logsManagerCache.saveLogsManagerCache(false);
                    AuditManager.getInstance().write(new SystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "configuration cache", "CONFIGURATION", "fininshed saving logs manager cache for " + logs.length + " logs in " + (System.currentTimeMillis() - start)));
                }
                start = System.currentTimeMillis();
                for (int i = 0; i < logs.length; i++) {
                    LogManager logManager = getLogManager(logs[i].getId());
                    logManager.initDataInfo();
                }
                AuditManager.getInstance().write(new SystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "configuration cache", "CONFIGURATION", "fininshed init logs manager data for " + logs.length + " logs in " + (System.currentTimeMillis() - start)));
            }
        } catch (Exception e) {
            // A failure is only logged; init never throws, and logs after the failing one are left
            // uninitialized.
            log.error("Failed to init logs manager", e);
        } finally {
            // This runs in finally, so tags are marked updated even when init fails. On success it
            // runs a second time after the call inside the try.
            GeneralTagManager.getInstance().completedUpdate();
        }
    }

    /**
     * This method returns a requested lbm.
     *
     * @param logId the id of the lbm to get.
     * @param lbmRequest the request of the lbm.
     * @return the requested lbm.
     */
    public LogBrowsingManager getLbm(String logId, LbmRequest lbmRequest) throws Exception {
        LogManager logManager = getLogManager(logId);
        if (logManager != null) {
            return logManager.getLbm(lbmRequest);
        }
        return null;
    }

    /**
     * This method is used to get the LogManager for the passed log logId.
     *
     * @param logId the id of the log which the requested LogManager supports.
     * @return the requested LogManager for the passed lbmId.
     */
    public LogManager getLogManager(String logId) {
        // A null or empty id is the only case where null is returned; callers' null checks depend
        // on this.
        if (logId == null || logId.length() == 0) {
            return null;
        }
        LogManager logManager = null;
        // Lookup and creation share one lock, so each log id maps to exactly one LogManager. A
        // LogManager is created on first request, so a non-empty id never gets null.
        synchronized (logManagers) {
            logManager = logManagers.get(logId);
            if (logManager == null) {
                logManager = new LogManager(logId);
                logManagers.put(logId, logManager);
            }
        }
        return logManager;
    }


    /**
     * Remove LogManager from cache.
     *
     * @param logId the id of the log which the requested LogManager supports.
     */
    public void removeLogManager(String logId) {
        // A null, empty or unknown id does nothing.
        if (logId == null || logId.length() == 0) {
            return;
        }
        LogManager logManager = null;
        synchronized (logManagers) {
            logManager = logManagers.get(logId);
            if (logManager != null) {
                logManagers.remove(logId);
            }
        }
    }

    /**
     * This method is used to get the LogInfo for the passed log lbmId.
     *
     * @param lbmId the id of the log which the requested LogManager supports.
     * @return the requested LogInfo for the passed lbmId.
     */
    public LogInfo getLogInfo(String lbmId) {
        if (lbmId == null || lbmId.length() == 0) {
            return null;
        }
        // getLogManager creates a LogManager if none exists, so asking for info also registers the
        // log.
        LogManager logManager = getLogManager(lbmId);
        if (logManager != null) {
            return logManager.getLogInfo();
        }
        return null;
    }

    /**
     * Passes the update request to the LogManager of the given log.
     *
     * @param logId the id of the logBrowsingManaager to update.
     * @param lbmUpdateRequest lbm update request.
     */
    public void updateLbm(String logId, LbmUpdateRequest lbmUpdateRequest) throws Exception {
        // Like getLbm, this creates a LogManager for an unknown id instead of ignoring it.
        LogManager logManager = getLogManager(logId);
        if (logManager != null) {
            logManager.updateLbm(lbmUpdateRequest);
        }
    }

    /**
     * This method returns a new instance of the predefined Lbm offline Request.
     *
     * @return a new instance of the predefined Lbm offline Request.
     */
    public LbmRequest getLoadOfflineLbmRequest() {
        // Callers get a clone, so changing the returned request leaves the shared predefined
        // constant unchanged. The same holds for the other getters below.
        return (LbmRequest) LogsManager.LOAD_OFFLINE_LBM.clone();
    }

    /**
     * This method returns a new instance of the predefined Lbm offline from file Request.
     *
     * @return a new instance of the predefined Lbm offline from file Request.
     */
    public LbmRequest getLoadOfflineLbmFromFileRequest() {
        return (LbmRequest) LogsManager.LOAD_OFFLINE_LBM_FROM_FILE.clone();
    }

    /**
     * This method returns a new instance of the predefined Lbm online Request.
     *
     * @return a new instance of the predefined Lbm online Request.
     */
    public LbmRequest getLoadOnlineLbmRequest() {
        return (LbmRequest) LogsManager.LOAD_ONLINE_LBM.clone();
    }

    /**
     * This method returns a new instance of the predefined Lbm online &
     * offline Request.
     *
     * @return a new instance of the predefined Lbm online & offline Request.
     */
    public LbmRequest getLoadOnlineOfflineLbmRequest() {
        return (LbmRequest) LogsManager.LOAD_ONLINE_OFFLINE_LBM.clone();
    }

    /**
     * This method returns a new instance of the predefined Lbm info only
     * Request.
     *
     * @return a new instance of the predefined Lbm info only Request.
     */
    public LbmRequest getLoadInfoOnlyLbmRequest() {
        return (LbmRequest) LogsManager.LOAD_INFO_ONLY_LBM.clone();
    }

    /**
     * This method returns a new instance of the predefined Lbm request for the
     * adminstration area.
     *
     * @return a new instance ofthe predefined Lbm request for the adminstration
     * area.
     */
    public LbmRequest getLoadAdminLbmRequest() {
        return (LbmRequest) LogsManager.LOAD_ADMIN_LBM.clone();
    }

    /**
     * Returns the value already stored for key, or stores and returns the given value. The first
     * stored value wins. For example, key k with value v1 returns v1; a later call with key k and
     * value v2 still returns v1. This lets equal keys share one stored object.
     */
    public Object getLogCacheObject(Object key, Object value) {
        Object result = logsCacheMap.get(key);
        if (result == null) {
            result = key;
            // The lookup is repeated under the lock so two threads adding the same key end up with
            // the same stored value.
            synchronized (logsCacheMap) {
                Object tmp = logsCacheMap.get(key);
                if (tmp == null) {
                    tmp = value;
                    logsCacheMap.put(key, value);
                }
                result = tmp;
            }
        }
        return result;
    }

    /**
     * @return the logsManagerCache
     */
    public LogsManagerCache getLogsManagerCache() {
        return logsManagerCache;
    }

    /**
     * @return the logs count
     */
    public int getLogsCount() {
        // The live LogManager map is not locked here, so the count can be out of date under
        // concurrent changes.
        return this.logManagers == null ? 0 : logManagers.size();
    }

    public HashMap<String, LogManager> getLogManagers() {
        // This returns the live map, not a copy. Code that iterates it should lock on it, as
        // getLogManager and removeLogManager do.
        return logManagers;
    }
}
