/*
 * Builds saved-search data requests and answers related questions about saved searches: where
 * their data is stored, which columns they output, which saved search a query reads from, how a
 * search term is rewritten onto a saved search's own query, and which log-backed module paths can
 * be removed. Every method is static, and most work through the SavedSearchManager singleton and
 * the Configuration properties. createSearchDataRequest parses the saved search term, settles a
 * step and a time window, and returns null on parse errors or any exception. getFnlLogPaths
 * gathers paths that removeLogsFromFnl then deletes one module at a time.
 */
package zalmerio.eye.search.savedsearch.core;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.filters.query.UpdateQueryFilter;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.operation.FunctionSearchComputationOperation;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.query.parser.SearchComplexQueryParser;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModulePersistence;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.SavedSearchModuleLogPersistence;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.SavedSearchModuleLogPersistenceInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultInfo;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;

public class SavedSearchCoreHelper {
    protected static final Logger log = Logger.getLogger(SavedSearchCoreHelper.class);

    /**
     * Both flags are read once when the class loads, so later property changes are not seen here.
     * Both default to true, and together they decide drillDownFromSearchToEvents.
     */
    private static boolean SAVED_SEARCH_DRILL_DOWN_TO_EVENTS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearch.drillDown.drillDownToEvents", true);
    private static boolean DRILL_DOWN_TO_SAVED_SEARCH_IF_COMPLEX = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearch.drillDown.drillDownSavedSearchFirst", true);

    /**
     * Same as createSearchDataRequest with no user context, so the term is parsed and the request
     * built without a user.
     */
    public static SearchDataRequest createSavedSearchRequest(SavedSearch savedSearch) {
        return SavedSearchCoreHelper.createSearchDataRequest(null, savedSearch);
    }

    /**
     * Returns null when the term fails to parse, when a complex query has no global cache query,
     * when the configured period is auto, when the period yields no date filter, or on any
     * exception, which is logged with the saved search name. Otherwise the request carries the
     * query, step and period, plus start and end times when the filter has both bounds.
     */
    public static SearchDataRequest createSearchDataRequest(UserContext userContext, SavedSearch savedSearch) {
        try {
            String query = savedSearch.getSearchTerm();

            long ssMinStep = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("savedSearch.request.minStep", DateUtil.MINUTE);
            long ssMaxStep = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("savedSearch.request.maxStep", 300000L);
            long step = -1;
            long minMS = -1;
            String dataGenerationInterval = savedSearch.getDataGenerationInterval();
            long requestStep = SavedSearchManager.getInstance().getGenerationFrequency(dataGenerationInterval);
            // The generation frequency is clamped between the min and max step. For example, a
            // frequency of 600000 ms with the default max of 300000 gives step 300000. minMS keeps
            // the same value so it can raise the rounding later. A non-positive frequency leaves
            // both at -1.
            if (requestStep > 0) {
                if (requestStep > ssMaxStep)
                    step = minMS = ssMaxStep;
                else {
                    if (requestStep > ssMinStep)
                        step = minMS = requestStep;
                    else
                        step = minMS = ssMinStep;
                }
            }

            SearchDataRequest req = new SearchDataRequest();
            req.setUserContext(userContext);

            // These settings are fixed for every saved search request. The query set here is
            // replaced below when the term parses to a complex query.
            req.setGlobalCache(true);
            req.setQuery(query);
            req.setExecuteMode(SearchDataRequest.EXECUTE_MODE_GADGETS_JOB);
            req.setRequesterType(2);
            req.setSavedSearchId(savedSearch.getId());

            String timeRange = Configuration.getInstance().getPropertiesManager().getProperty("savedSearch.req.default.timePeriod", "last#last10days");
            String origTimeRange = timeRange;
            if (timeRange != null) {
                // A failed parse, or any non-empty error message, ends the build with null.
                SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, savedSearch.getSearchTerm());
                if (response == null || (response.getErrorMessage() != null && response.getErrorMessage().length() > 0)) {
                    return null;
                }
                if (response.getComplexQuery() != null) {
                    // The complex query's global cache query replaces the raw term as the request
                    // query, and it must not be empty.
                    query = response.getComplexQuery().getGlobalQueryCache();
                    if (query == null || query.length() <= 0) {
                        return null;
                    }

                    req.setQuery(query);
                    req.setComplexQuery(response.getComplexQuery());

                    // The first non-view query's over-time step can only lower a positive step.
                    // With step 300000 and an over-time step of 60000, the request uses 60000.
                    // When step is still -1, the test stepFromQuery < step can never pass.
                    ComputationComplexQuery firstNonViewQuery = req.getComplexQuery().getFirstNonViewQuery();
                    if (firstNonViewQuery != null) {
                        long stepFromQuery = firstNonViewQuery.getOveTimeStep();
                        firstNonViewQuery.getOperationByType("overTime");
                        if (stepFromQuery > 0 && stepFromQuery < step) {
                            step = stepFromQuery;
                        }
                    }
                }

                // A configured period of auto gives no request.
                if (origTimeRange.equalsIgnoreCase("auto") && timeRange.equalsIgnoreCase("auto")) {
                    return null;
                } else if (!origTimeRange.equalsIgnoreCase("auto")) {
                    if (timeRange.equalsIgnoreCase("auto")) {
                        timeRange = origTimeRange;
                    } else {
                        long time = DateUtil.getDescriptiveTimeInterval(origTimeRange);
                        long logsTime = DateUtil.getDescriptiveTimeInterval(timeRange);
                        if (logsTime > time) {
                            timeRange = origTimeRange;
                        }
                    }
                }

            }
            // No positive step at this point means no generation frequency was set, so the default
            // step property is used, which is 300000 ms unless configured.
            if (step <= 0)
                step = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("savedSearch.request.defaultStep", 300000L);

            req.setStep(step);
            req.setFixedInterval(timeRange);

            // Rounding uses the range constant for periods starting with "range". A clamped step
            // larger than the chosen constant replaces it, so the date filter gets the larger of
            // the two.
            long msToRound = GadgetsHelper.MS_TO_ROUND;
            if (timeRange.startsWith("range")) {
                msToRound = GadgetsHelper.MS_TO_ROUND_RANGE;
            }
            if (minMS > 0 && minMS > msToRound) {
                msToRound = minMS;
            }
            DateFilter filter = DateUtil.getDateFilterFromTimeFrameKey(timeRange, msToRound, true, true);
            if (filter == null) {
                return null;
            }

            // updateMinTime runs before the bounds are read. If either bound is missing, the
            // request is still returned, just without start and end times.
            filter.updateMinTime();
            if (filter.getMinDate() == null || filter.getMaxDate() == null) {
                return req;
            }

            req.setStartTime(filter.getMinDate().getTime());
            req.setEndTime(filter.getMaxDate().getTime());

            return req;
        } catch (Exception e) {
            log.error("Failed to create cache for saved search " + savedSearch.getName(), e);
        }
        return null;
    }

    /**
     * Looks up the saved search by the request's id under the request's user context, then asks
     * the manager for its repository folder. Returns null when the request has no saved search id.
     */
    public static File getSavedSearchRepositoryPath(SearchDataRequest request) {
        String savedSearchId = request.getSavedSearchId();
        if (StringUtil.isNotEmpty(savedSearchId)) {
            SavedSearchManager mgr = SavedSearchManager.getInstance();
            SavedSearch savedSearch = mgr.getSavedSearchById(request.getUserContext(), savedSearchId);
            return mgr.getSavedSearchRepositoryPath(savedSearch);
        }
        return null;
    }

    /**
     * Appends a subfolder to the repository folder: the request's data type when set, otherwise
     * "main". Returns null when there is no repository folder.
     */
    public static File getMainSavedSearchRepositoryPath(SearchDataRequest request) {
        File f = SavedSearchCoreHelper.getSavedSearchRepositoryPath(request);
        if (f != null) {
            if (StringUtil.isNotEmpty(request.getDataType())) {
                return new File(f, request.getDataType());
            } else
                return new File(f, "main");
        }
        return null;
    }

    /**
     * Collects the column names the given saved searches output, skipping ids that do not resolve
     * or whose query cannot be built. Simple queries contribute the columns of their sources;
     * complex ones contribute the output columns of their last non-view query.
     */
    public static Set<String> getSavedSearchColumns(Set<String> savedSearchIds, UserContext userContext) {
        Set<String> sourcesColumns = new HashSet<String>();
        for (String savedSearchId : savedSearchIds) {
            SavedSearch savedSearch = SavedSearchManager.getInstance().getSavedSearchById(userContext, savedSearchId);
            if (savedSearch != null) {
                ComplexSearchQuery tempComplexQuery = SearchUtil.getComplexQueryForSavedSearch(savedSearch, userContext);
                if (tempComplexQuery == null) {
                    continue;
                }
                ComputationComplexQuery lastNonViewQuery = tempComplexQuery.getLastNonViewQuery();
                // For a query that is not complex, the source names in the search query's sources
                // map become the filter for SearchComplexQueryParser.getSourcesColumn. With an
                // empty map, the filter stays null.
                if (!tempComplexQuery.isComplexQuery()) {
                    ComplexSearchQuery resultComplexQuery = tempComplexQuery.getResultComplexQuery();
                    if (resultComplexQuery != null && resultComplexQuery.getSearchQuery() != null) {
                        HashMap<String, String> sourcesToQueries = tempComplexQuery.getSearchQuery().getSourcesToQueries();
                        HashSet<String> filters = null;
                        if (MapUtils.isNotEmpty(sourcesToQueries)) {
                            filters = new HashSet<String>(sourcesToQueries.keySet());
                        }
                        Set<String> tempSourcesColumns = SearchComplexQueryParser.getSourcesColumn(filters, userContext);
                        if (tempSourcesColumns != null) {
                            sourcesColumns.addAll(tempSourcesColumns);
                        }
                    }
                    continue;
                }

                if (lastNonViewQuery == null) {
                    continue;
                }
                SearchDataMetaColumnInfo[] outputColumnsInfo = lastNonViewQuery.getOutputColumnsInfo(true);
                // An empty column array makes the first operation of the last query be taken as a
                // function, whose validation fills in the output names. Those names are returned
                // at once as the whole result, so columns gathered from earlier ids are not
                // included. If the cast or the validation throws, the exception is ignored and the
                // empty array adds nothing.
                if (outputColumnsInfo != null && outputColumnsInfo.length == 0) {
                    try {
                        Set<String> inputColumnNames = new HashSet<>();
                        Set<String> outputColumnNames = new HashSet<>();
                        FunctionSearchComputationOperation function = (FunctionSearchComputationOperation) lastNonViewQuery.getOperations().get(0);
                        function.validateQueryOperarion(inputColumnNames, outputColumnNames);
                        return outputColumnNames;
                    } catch (Exception e) {
                    }
                }
                if (outputColumnsInfo == null) {
                    continue;
                }
                // Names are lower-cased, so the same column in different case is counted once.
                for (SearchDataMetaColumnInfo searchDataMetaColumnInfo : outputColumnsInfo) {
                    String columnName = searchDataMetaColumnInfo.getColumnName().toLowerCase();
                    sourcesColumns.add(columnName);
                }
            }
        }
        return sourcesColumns;
    }

    /**
     * Takes the first id yielded by the query's saved search set and asks the manager for that
     * saved search's result info for module "main". Returns null when the query uses no saved
     * searches. With several saved searches, which one comes first depends on the set's iteration
     * order.
     */
    public static SavedSearchModuleExecuterResultInfo getComplexSavedSearchExecutionInfo(ComplexSearchQuery complexSearchQuery) {
        if (complexSearchQuery.isUsingSavedSearches()) {
            Set<String> savedSearches = complexSearchQuery.getSearchQuery().getSavedSearches();
            if (savedSearches != null && savedSearches.size() > 0) {
                SavedSearchManager manager = SavedSearchManager.getInstance();
                Iterator<String> iterator = savedSearches.iterator();
                if (iterator.hasNext()) {
                    String savedSearch = iterator.next();
                    return manager.getSavedSearchResultInfoForModule(savedSearch, "main");
                }
            }
        }
        return null;
    }

    /**
     * Returns the id that the set's iterator yields first, or null when the query uses no saved
     * searches.
     */
    public static String getFirstSavedSearchIdForQuery(ComplexSearchQuery complexSearchQuery) {
        if (complexSearchQuery.isUsingSavedSearches()) {
            Set<String> savedSearches = complexSearchQuery.getSearchQuery().getSavedSearches();
            if (savedSearches != null && savedSearches.size() > 0) {
                Iterator<String> iterator = savedSearches.iterator();
                if (iterator.hasNext()) {
                    return iterator.next();
                }
            }
        }
        return null;
    }

    /**
     * Resolves the first id with no user context, and returns null when there is no id.
     */
    public static SavedSearch getFirstSavedSearchForQuery(ComplexSearchQuery complexSearchQuery) {
        String savedSearchId = getFirstSavedSearchIdForQuery(complexSearchQuery);
        if (StringUtil.isNotEmpty(savedSearchId)) {
            return SavedSearchManager.getInstance().getSavedSearchById(null, savedSearchId);
        }
        return null;
    }

    /**
     * Rewrites a term that reads from a saved search so that it runs the saved search's own query,
     * with the filter the term applies to that source merged in. Terms without "search." come back
     * unchanged.
     */
    public static String adjustSearchTermToSavedSearch(SearchQueryParseResponse beforePipeParseResponse, SavedSearch savedSearch,
                                                       UserContext userContext, boolean useSearchPlusModel, String currentSearchTerm) {
        if (!currentSearchTerm.contains("search.")) {
            return currentSearchTerm;
        }

        // For example, "search.x | stats count" becomes "* in search.x | stats count", so it
        // parses as a source list.
        if (currentSearchTerm.startsWith("search.")) {
            currentSearchTerm = "* in " + currentSearchTerm;
        }
        String calculatedFromSimplePart = "*";
        String complexPart = "";
        try {
            // With useSearchPlusModel, the passed response is ignored and the prefixed term is
            // parsed afresh.
            if (useSearchPlusModel) {
                beforePipeParseResponse = SearchUtil.getSearchQueryParseResponse(userContext, currentSearchTerm);
            }
            String filter = beforePipeParseResponse.getSourcesToQueries().get(savedSearch.getId());
            ComplexSearchQuery resultComplexQuery = beforePipeParseResponse.getResultComplexQuery();
            // A missing filter, or a filter of "*", means there is nothing to merge, so the saved
            // search's query string is used as it is.
            if (filter != null && !filter.equals("*") && resultComplexQuery != null) {
                if (resultComplexQuery.isComplexQuery()) {
                    SearchComputationOperation whereOperation = resultComplexQuery.getLastNonViewQuery().getOperationByType("where");
                    if (whereOperation != null) {
                        String initialFilter = whereOperation.getOperationData();
                        // For example, a where clause "a=1" with filter "b=2" becomes "(a=1) and
                        // b=2", replaced in place within the query string.
                        String finalFilter = "(" + initialFilter + ") and " + filter;
                        calculatedFromSimplePart = resultComplexQuery.getQueryString().replace(initialFilter, finalFilter);
                    } else {
                        // With no where clause, the filter is appended as a new where stage.
                        calculatedFromSimplePart = resultComplexQuery.getQueryString() + " | where " + filter;
                    }
                } else {
                    //query is simple plus
                    AbstractQueryFilter simplePlusWhereQueryFilter = SearchViewHelper.convertWhereQueryToSimpleQuery(List.of(), resultComplexQuery.getQueryString());
                    // For a simple-plus query, the filter is parsed and merged into the query's
                    // filter form, then turned back into query text.
                    UpdateQueryFilter updateQueryFilter = new UpdateQueryFilter(new QueryFilterParser().parseQuery(filter), 1);
                    calculatedFromSimplePart = simplePlusWhereQueryFilter.updateQueryFilter(updateQueryFilter).getQuery();
                }
            } else {
                calculatedFromSimplePart = resultComplexQuery.getQueryString();
            }

            // The part from the first pipe onward, for example "| stats count", is appended
            // directly after the rebuilt source query, so the caller's pipeline runs on it.
            int i = currentSearchTerm.indexOf('|');
            if (i != -1) {
                complexPart = currentSearchTerm.substring(i);
            }
        } catch (Exception e) {
            // Any exception is logged, and the term is returned as it stands at this point, with
            // the "* in " prefix if one was added.
            log.error("failed during update process of saved search query", e);
            return currentSearchTerm;
        }

        return calculatedFromSimplePart + complexPart;
    }

    /**
     * With both flags at their default of true, a complex saved search returns false and any other
     * returns true. Turning off drillDownSavedSearchFirst makes the answer equal the
     * drillDownToEvents flag for every search.
     */
    public static boolean drillDownFromSearchToEvents(boolean isSavedSearchComplex) {
        if (DRILL_DOWN_TO_SAVED_SEARCH_IF_COMPLEX && isSavedSearchComplex) {
            return false;
        } else
            return SAVED_SEARCH_DRILL_DOWN_TO_EVENTS;
    }

    /**
     * Gathers the FnL log paths of every module of the saved search, from both the data
     * persistence and the meta persistence whenever they are log persistence. Returns null, not an
     * empty set, when there are no modules or no such path. Duplicate paths collapse into one
     * entry.
     */
    public static Set<String> getFnlLogPaths(String savedSearchId) {
        Set<String> fnlLogsPathToRemove = null;
        Map<String, SavedSearchModuleConf> modulesConfMap = SavedSearchManager.getInstance().getAllModulesConfForSavedSearch(savedSearchId);
        if (modulesConfMap != null) {
            for (SavedSearchModuleConf moduleConf : modulesConfMap.values()) {
                SavedSearchModulePersistence persistence = moduleConf.getPersistence();
                if (persistence instanceof SavedSearchModuleLogPersistence) {
                    SavedSearchModuleLogPersistence logPersistence = ((SavedSearchModuleLogPersistence) persistence);
                    SavedSearchModuleLogPersistenceInfo logInfo = logPersistence.getLogInfo();
                    if (logInfo != null) {
                        String fnlLogPath = logInfo.getFnlLogPath();
                        if (fnlLogPath != null) {
                            if (fnlLogsPathToRemove == null) {
                                fnlLogsPathToRemove = new HashSet<>();
                            }
                            fnlLogsPathToRemove.add(fnlLogPath);
                        }
                    }
                }

                persistence = moduleConf.getMetaPersistence();
                if (persistence instanceof SavedSearchModuleLogPersistence) {
                    SavedSearchModuleLogPersistence metaLogPersistence = ((SavedSearchModuleLogPersistence) persistence);
                    SavedSearchModuleLogPersistenceInfo logInfo = metaLogPersistence.getLogInfo();
                    if (logInfo != null) {
                        String fnlLogPath = logInfo.getFnlLogPath();
                        if (fnlLogPath != null) {
                            if (fnlLogsPathToRemove == null) {
                                fnlLogsPathToRemove = new HashSet<>();
                            }
                            fnlLogsPathToRemove.add(fnlLogPath);
                        }
                    }
                }
            }
        }
        return fnlLogsPathToRemove;
    }

    /**
     * The set must not be null, so a null result from getFnlLogPaths has to be checked before
     * calling this.
     */
    public static void removeLogsFromFnl(Set<String> fnlLogsPathToRemove) {

        for (String fnlLogPath : fnlLogsPathToRemove) {
            try {
                // The admin instance's createPath turns the path into a module id. The module with
                // that id is then removed from its own parent. A failure for one path is logged,
                // and the loop goes on with the rest.
                String memId = SiteManagment.getAdminInstance().createPath(null, fnlLogPath);
                if (memId == null) {
                    log.error("No FnL module path found for: " + fnlLogPath);
                    continue;
                }

                zalmerio.eye.Module parent = SiteManagment.getInstance().getModuleFromId(memId);
                if (parent == null) {
                    log.error("Failed to get parent of FnL module: " + fnlLogPath);
                    continue;
                }
                zalmerio.eye.Module grandparent = SiteManagment.getInstance().getParentModule(parent.getId());
                SiteManagment.getAdminInstance().removeModule(parent, grandparent);
            } catch (Exception e) {
                log.error("Failed to delete FnL module: " + fnlLogPath, e);
            }
        }
    }
}
