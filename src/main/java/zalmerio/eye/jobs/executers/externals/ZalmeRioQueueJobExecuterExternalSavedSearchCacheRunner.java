package zalmerio.eye.jobs.executers.externals;

/**
 * Reads the cached results of a saved search job's search requests through the shredder, the same
 * way global cache requests are read, and names the process after the saved search cache.
 */
public class ZalmeRioQueueJobExecuterExternalSavedSearchCacheRunner extends ZalmeRioQueueJobExecuterExternalGlobalCacheRunner {

    @Override
    protected String getProcessName() {
        return "Saved Search Cache Shredder Reader";
    }
}
