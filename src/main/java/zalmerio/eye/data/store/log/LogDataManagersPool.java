/*
 * Keeps a fixed set of shared, read-only LogDataManager instances for one log and hands out the
 * one with the fewest recorded consumers. The constructor fills the pool eagerly from the
 * LogManager, and the map is keyed by each manager's id. Each wrapper pairs a manager with its set
 * of consumer names, which getLogDataManager() compares when choosing.
 */
package zalmerio.eye.data.store.log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogManager;

public class LogDataManagersPool {

    /**
     * Both pool sizes default to 3 from configuration, and the constructor overrides them unless
     * given -1.
     */
    protected int corePoolSize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.coreLogDataManagerPoolCapacity", 3);

    protected int maxPoolSize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.maxLogDataManagerPoolCapacity", 3);

    protected int logDataManagerMaxConsumers = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.logDataManagerMaxConsumers", 10);

    protected boolean isDedicatedManagers = false;

    protected boolean isReadOnlyManagers = false;

    protected HashMap<String, LogDataManagerWrapper> logDataManagers = null;


    /**
     * Creates corePoolSize managers up front, each requested as non-dedicated and read-only.
     */
    public LogDataManagersPool(LogManager logManager, int coreCapacity, int maxCapacity, boolean isDedicatedManagers, boolean isReadOnlyManagers) {
        if (coreCapacity != -1) {
            corePoolSize = coreCapacity;
        }
        if (maxCapacity != -1) {
            maxPoolSize = maxCapacity;
        }
        logDataManagers = new HashMap<>(corePoolSize);
        LbmRequest lbmRequest = new LbmRequest(logManager.getLbmId());
        lbmRequest.setDedicated(false);
        lbmRequest.setReadOnly(true);
        for (int i = 0; i < corePoolSize; i++) {
            LogDataManager logDataManager = logManager.getLogDataManager(lbmRequest);
            logDataManagers.put(logDataManager.getId(), new LogDataManagerWrapper(logDataManager));
        }
    }

    public int getPoolSize() {
        return logDataManagers.size();
    }

    /**
     * Ties keep the first wrapper in the map's iteration order. Returns null only when the pool is
     * empty.
     */
    public synchronized LogDataManager getLogDataManager() {
        Iterator<LogDataManagerWrapper> it = logDataManagers.values().iterator();
        LogDataManagerWrapper wrapper = null;
        LogDataManagerWrapper wrapperToUse = null;
        while (it.hasNext()) {
            wrapper = it.next();
            if (wrapperToUse == null || wrapper.getConsumersSize() < wrapperToUse.getConsumersSize()) {
                wrapperToUse = wrapper;
            }
        }
        return wrapperToUse != null ? wrapperToUse.logDataManager : null;
    }

    public static class LogDataManagerWrapper {

        protected LogDataManager logDataManager;

        protected Set<String> consumers;

        public LogDataManagerWrapper(LogDataManager logDataManager) {
            this.logDataManager = logDataManager;
        }

        protected int getConsumersSize() {
            return consumers != null ? consumers.size() : 0;
        }

        /**
         * Ignores a null consumer and returns false for a name already present, because consumers
         * is a set.
         */
        protected boolean addConsumer(String consumer) {
            if (consumer != null) {
                if (consumers == null) {
                    consumers = new HashSet<>();
                }
                return consumers.add(consumer);
            }
            return false;
        }

    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    /**
     * Changes only the stored number; managers already in the map are neither added nor removed.
     */
    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
    }

}
