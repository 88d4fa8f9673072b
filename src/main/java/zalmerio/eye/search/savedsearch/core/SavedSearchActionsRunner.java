/*
 * Applies the side effects of editing or creating a saved search. On edit,
 * performSavedSearchDataUpdates compares the original and new search term, collection policy and
 * name case-insensitively; each step runs only if its value changed and its boolean property,
 * which defaults to true, allows it. Those steps delete stored result data, move the result logs
 * to the new collection policy, and rename the result folders. On creation,
 * performFirstTimeActions queues work on the general cache thread pool that builds one search
 * request and runs each module configuration's first-time actions. Failures are logged, not
 * thrown.
 */
package zalmerio.eye.search.savedsearch.core;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.savedsearch.SavedSearchWrapper;
import zalmerio.eye.search.savedsearch.core.write.SavedSearchWriteRequest;
import zalmerio.eye.search.savedsearch.data.computation.SavedSearchExecuter;
import zalmerio.eye.search.savedsearch.data.computation.builder.SavedSearchExecuterBuilder;
import zalmerio.eye.search.savedsearch.data.computation.conf.ModuleConfHelper;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuter;
import zalmerio.eye.site.UserContext;

public class SavedSearchActionsRunner {

    /**
     * Steps run in order: delete, policy, rename. They share one outer try, so an exception in any
     * step, including a null original value in a comparison, skips the later steps and is logged
     * with the same delete message. A change that differs only in letter case triggers nothing.
     */
    public static void performSavedSearchDataUpdates(SavedSearchDataUpdateRequest request) {
        try {
            String savedSearchId = request.getSavedSearchId();
            UserContext userContext = request.getUserContext();
            SiteAdministrator siteAdministrator = SiteManagment.getAdminInstance();

            // This stays null unless the delete step runs. The rename step fetches the paths only
            // if this is null or empty.
            Set<String> fnlPaths = null;
            if (Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsBoolean("savedSearches.onEditSavedSearch.deleteAllData", true) &&
                    !request.getOrigSearchTerm().equalsIgnoreCase(request.getNewSearchTerm())) {
                fnlPaths = SavedSearchCoreHelper.getFnlLogPaths(savedSearchId);
                if (CollectionUtils.isNotEmpty(fnlPaths)) {
                    SavedSearchManager.getInstance().removeSavedSearchData(savedSearchId, fnlPaths);
                }
            }

            if (Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsBoolean("savedSearches.onEditSavedSearch.updateCollectionPolicy", true) &&
                    !request.getOrigCollectionPolicy().equalsIgnoreCase(request.getNewCollectionPolicy())) {

                // The query matches everything under the saved-search result directory and then
                // the folder with the original name. The original name works because the rename
                // step has not yet run.
                SearchQueryParseResponse searchQueryParseResponse = SearchUtil.getSearchQueryParseResponse(null, "* in folder." + ModuleConfHelper.SAVED_SEARCH_FNL_DIR_NAME + " in folder." + request.getOrigName());
                HashMap<String, String> sourcesToQueries = searchQueryParseResponse.getSourcesToQueries();

                if (MapUtils.isNotEmpty(sourcesToQueries)) {
                    // Each key of the parsed source map is treated as a log id. All of them get
                    // the new policy in one call.
                    Set<String> logIds = sourcesToQueries.keySet();
                    LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(request.getNewCollectionPolicy());
                    siteAdministrator.updateLogLogCollectionPolicy(new ArrayList<>(logIds), logCollectionPolicy);
                }
            }

            if (Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsBoolean("savedSearches.onEditSavedSearch.renameAllFolders", true) &&
                    !request.getOrigName().equalsIgnoreCase(request.getNewName())) {
                // This reuses the paths from the delete step when it found some, so they are
                // fetched at most once per call.
                if (CollectionUtils.isEmpty(fnlPaths)) {
                    fnlPaths = SavedSearchCoreHelper.getFnlLogPaths(savedSearchId);
                }

                if (CollectionUtils.isNotEmpty(fnlPaths)) {
                    SiteManagment siteManagment = SiteManagment.getInstance();
                    for (String fnlPath : fnlPaths) {
                        // Each path has its own try, which swallows the error, so one failing
                        // folder does not stop the others from being renamed.
                        try {
                            ModuleMember moduleMember = siteManagment.getPathMember(userContext, fnlPath);
                            // Only members that are modules get renamed. Other member types at a
                            // path are skipped.
                            if (moduleMember instanceof Module) {
                                Module module = (Module) moduleMember;
                                module.setName(request.getNewName()); //update it explicitly

                                // The name is set on the object in all cases, but it is passed to
                                // updateModule only when a parent module is found.
                                Module parentModule = siteManagment.getParentModule(module.getId());
                                if (parentModule != null) {
                                    siteAdministrator.updateModule(module, parentModule);
                                }
                            }
                        } catch (Exception e) { }
                    }
                }
            }
        } catch (Exception e) {
            log.error("Could not delete some data related to saved search", e);
        }
    }

    /**
     * Logger shared by all static methods here.
     */
    protected static final Logger log = Logger.getLogger(SavedSearchActionsRunner.class);

    public static void performFirstTimeActions(SavedSearchWrapper savedSearchWrapper) {
        if (!Configuration.getInstance().getPropertiesManager()
                .getPropertyAsBoolean("savedSearches.performFirstTimeActions.enabled", true)) { return; }
        // The flag is fixed to true, so the work is queued on the shared pool and the caller
        // returns without waiting for it.
        boolean runInTheBackground = true;
        if (runInTheBackground) {
            Configuration.generalCacheThreadPool.submit(() -> {
                performFirstTimeActions0(savedSearchWrapper);
            });
        } else {
            performFirstTimeActions0(savedSearchWrapper);
        }
    }

    /**
     * Returns quietly for a null wrapper or saved search. It logs and returns when no request can
     * be built or there are no module configs. Otherwise it hands each config the same base
     * request and one shared data request.
     */
    private static void performFirstTimeActions0(SavedSearchWrapper savedSearchWrapper) {
        if (savedSearchWrapper == null) { return; }
        SavedSearch savedSearch = savedSearchWrapper.getSavedSearch();
        if (savedSearch == null) { return; }

        SearchDataRequest searchDataRequest = SavedSearchCoreHelper.createSavedSearchRequest(savedSearch);
        if (searchDataRequest == null) {
            log.error("Could not perform first time actions and create searchDataRequest for savedSearchId = " + savedSearch.getId());
            return;
        }
        searchDataRequest.setSavedSearch(savedSearch);
        // One data request object is reused across all module configs. Each config later sets a
        // fresh clone of the search request on it.
        SavedSearchDataRequest savedSearchRequest = new SavedSearchDataRequest();
        Map<String, SavedSearchModuleConf> moduleConfOutputKeyToModules = savedSearchWrapper.getModuleConfOutputKeyToModules();
        if (MapUtils.isEmpty(moduleConfOutputKeyToModules)) {
            log.error("Could not perform first time actions, no moduleConfs for savedSearchId = " + savedSearch.getId());
            return;
        }
        for (SavedSearchModuleConf moduleConf: moduleConfOutputKeyToModules.values()) { //each module conf is handled on its own so one failure does not block the others
            performFirstTimeActionForModuleConf(savedSearch, searchDataRequest, savedSearchRequest, moduleConf);
        }
    }

    /**
     * A new write request is made per config. The shared data request gets a clone of the base
     * search request before the builder reads it. A null builder is logged and skipped. Any
     * Throwable, including Errors, is caught and logged without its stack trace, so the caller's
     * loop continues to the next config.
     */
    private static void performFirstTimeActionForModuleConf(SavedSearch savedSearch, SearchDataRequest searchDataRequest, SavedSearchDataRequest savedSearchRequest, SavedSearchModuleConf moduleConf) {
        try {
            SavedSearchWriteRequest writeRequest = new SavedSearchWriteRequest();
            writeRequest.setSavedSearch(savedSearch);
            savedSearchRequest.setSearchDataRequest((SearchDataRequest) searchDataRequest.clone());
            SavedSearchExecuterBuilder builder = SavedSearchExecuter.createBuilder(moduleConf, savedSearchRequest);
            if (builder == null) {
                log.error("no builder so could not write empty result for savedSearchId = " + savedSearch.getId() + ", moduleConf = " + moduleConf);
                return;
            }
            SavedSearchModuleExecuter savedSearchModuleExecuter = builder.build();
            savedSearchModuleExecuter.performFirstTimeActions(writeRequest);
        } catch (Throwable t) {
            log.error("Could not write empty result for savedSearchId = " + savedSearch.getId() + ", moduleConf = " + moduleConf);
        }
    }
}
