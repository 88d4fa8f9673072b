/*
 * A background loop that waits until the saved-search manager is initialized, then refreshes each
 * runnable saved search's per-module result infos on its wrapper and sleeps for a configured
 * interval. For each search it reads the "main" module's result info. If that info was updated
 * since the previous pass started, it rebuilds the wrapper's map of "result"-type module infos.
 * Otherwise it removes entries older than a configured grace period. lastExecutionTime links one
 * pass to the next, and the static entry point runs the same per-search step on a new thread with
 * a fresh instance.
 */
package zalmerio.eye.search.savedsearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultInfo;

public class ResultInfoUpdateThread extends Thread {

    protected static final Logger log = Logger.getLogger(ResultInfoUpdateThread.class);

    /**
     * Start time in millis of the last pass that finished without an exception. It stays -1 until
     * then, so on the first pass any update time of zero or more counts as fresh.
     */
    long lastExecutionTime = -1;

    @Override
    public void run() {

        // When the UI-only flag is set and this process is not the UI, the thread ends here
        // without ever looping.
        if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.resultUpdaterThread.isOnlyInUI")
                && !Configuration.getInstance().isUI()) {
            return;
        }

        // A Throwable from any step is logged and the loop starts again. The sleep at the end of
        // the pass is skipped, so the next pass begins as soon as the manager reports initialized.
        while (true) {
            try {
                while (!SavedSearchManager.isInitialized()) {
                    // Polls at the configured interval, 5000 ms by default, so no pass runs before
                    // the manager is ready.
                    Thread.sleep(Configuration.getInstance().getPropertiesManager().getPropertyAsLong("savedSearches.resultUpdaterThread.initializing.sleepTimeInMillis", 5000l));
                }

                List<SavedSearch> runnableSavedSearches = SavedSearchManager.getInstance().getRunnableSavedSearches();
                // Taken before the searches are processed, so results written during this pass
                // still count as fresh next time. Example: a pass starts at 1000 and ends at 1500;
                // a result updated at 1200 passes 1200 >= 1000 on the next pass.
                long updateTime = System.currentTimeMillis();

                for (SavedSearch savedSearch : runnableSavedSearches) {
                    updateResultsForSingleSavedSearch0(savedSearch);
                }

                // Reached only when every search in the list was processed; an exception leaves
                // the older threshold in place.
                lastExecutionTime = updateTime;

                // Default pause between passes is 60000 ms.
                Thread.sleep(Configuration.getInstance().getPropertiesManager().getPropertyAsLong("savedSearches.resultUpdaterThread.sleepTimeInMillis", 60000l));
            } catch (Throwable t) {
                log.error("result update thread had exception", t);
            }
        }

    }

    /**
     * Starts a new thread for one search. A fresh instance has lastExecutionTime -1, so any
     * non-negative update time takes the rebuild branch and never the purge. Errors thrown while
     * starting the thread are swallowed.
     */
    public static void updateResultsForSingleSavedSearch(SavedSearch savedSearch) {
        try {
            new Thread(() -> {
                new ResultInfoUpdateThread().updateResultsForSingleSavedSearch0(savedSearch);
            }).start();
        } catch (Throwable t) {
        }
    }

    /**
     * Returns without changing anything when either the "main" result info or the wrapper is
     * missing.
     */
    private void updateResultsForSingleSavedSearch0(SavedSearch savedSearch) {
        SavedSearchManager savedSearchManagerInstance = SavedSearchManager.getInstance();
        SavedSearchModuleExecuterResultInfo savedSearchLastInfo = savedSearchManagerInstance.getSavedSearchResultInfoForModuleLazy(savedSearch.getId(),
                "main");

        if (savedSearchLastInfo == null) {
            return;
        }
        SavedSearchWrapper wrapperForSavedSearch = savedSearchManagerInstance.getWrapperForSavedSearch(savedSearch.getId());

        if (wrapperForSavedSearch == null) {
            return;
        }
        if (savedSearchLastInfo.getResultUpdateTime() >= lastExecutionTime) {//result was produced since the previous pass started
            updateForSavedSearch(savedSearchManagerInstance, wrapperForSavedSearch);
        }else {
            clearUpOldResults(wrapperForSavedSearch);
        }

    }

    /**
     * Decides each entry by its own age and removes the stale ones from the wrapper's map in
     * place. Keys are collected first and removed after the loop, so the key set is not changed
     * while it is being iterated.
     */
    private void clearUpOldResults(SavedSearchWrapper wrapperForSavedSearch) {
       Map<String, SavedSearchModuleExecuterResultInfo>  validResultInfos = wrapperForSavedSearch.getValidResultInfos();
       if (validResultInfos == null) {
           return;
       }
       Map<String, SavedSearchModuleConf>  moduleConfOutputKeyToModules = wrapperForSavedSearch.getModuleConfOutputKeyToModules();
       
       List<String> listOfResultsToPugre = new ArrayList<String>();
       for(String moduleKeysFromResutls : validResultInfos.keySet()) {
           SavedSearchModuleExecuterResultInfo savedSearchModuleExecuterResultInfo = validResultInfos.get(moduleKeysFromResutls);
           SavedSearchModuleConf savedSearchModuleConf = moduleConfOutputKeyToModules.get(moduleKeysFromResutls);
           boolean isResultValid = isResultValid(savedSearchModuleConf,savedSearchModuleExecuterResultInfo) ;
           if (!isResultValid) {
               listOfResultsToPugre.add(moduleKeysFromResutls);
           }
       }
       
       for(String keyToPurge:listOfResultsToPugre) {
           validResultInfos.remove(keyToPurge);
       }
    }

    private boolean isResultValid(SavedSearchModuleConf savedSearchModuleConf,
            SavedSearchModuleExecuterResultInfo savedSearchModuleExecuterResultInfo) {
        // An entry is valid only if its update time is strictly later than now minus the grace
        // period, which defaults to 86400000 ms. Example: at now = 100,000,000 the cutoff is
        // 13,600,000, so an entry at exactly 13,600,000 is purged and one at 13,600,001 is kept.
        return savedSearchModuleExecuterResultInfo.getResultUpdateTime() > System.currentTimeMillis()- Configuration.getInstance().getPropertiesManager().getPropertyAsLong("savedSearches.resultUpdaterThread.validResultsGrace", 86400000l);
    }

    /**
     * Replaces the wrapper's map with a new one instead of changing the existing map. The new map
     * holds only modules of type "result", keyed by module key, and leaves out modules whose info
     * lookup returns null.
     */
    private void updateForSavedSearch(SavedSearchManager savedSearchManagerInstance, SavedSearchWrapper savedSearchWrapper) {
        Map<String, SavedSearchModuleConf> moduleConfOutputKeyToModules = savedSearchWrapper.getModuleConfOutputKeyToModules();
        // Without module configuration the wrapper's current result infos are left as they are.
        if (moduleConfOutputKeyToModules == null) {
            return;
        }

        Map<String, SavedSearchModuleExecuterResultInfo> validResultInfos = new HashMap<>();
        for (SavedSearchModuleConf value : moduleConfOutputKeyToModules.values()) {
            if ("result".equals(value.getType())) {
                SavedSearchModuleExecuterResultInfo executerResultInfo = savedSearchManagerInstance
                        .getSavedSearchResultInfoForModuleLazy(savedSearchWrapper.getSavedSearch().getId(), value.getKey());
                if (executerResultInfo == null) {
                    continue;
                }
                validResultInfos.put(value.getKey(), executerResultInfo);
            }
        }

        savedSearchWrapper.setValidResultInfos(validResultInfos);
    }

}
