/*
 * Builds shredder query info for a search verifier, referred to here as a monitor. build asks the
 * verifier for its search data request, keeps the parsed query string only when the query has no
 * error and supports external use, and passes it to buildShederInfos with source type "Verifier"
 * and the verifier id as source id. While that call runs, the base class invokes
 * getCurrentShredderFlowInfo, which creates the monitor info on its first call and returns it
 * wrapped in a new flow info on later calls. Because the monitorInfo field persists, one builder
 * instance holds one monitor info. setSearchMonitor must be called first, or build does nothing.
 */
package zalmerio.eye.shredder.conf.builder;

import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.shredder.conf.query.ShredderQueryFlowInfo;
import zalmerio.eye.shredder.conf.query.monitor.ShredderQueryAbstractMonitorInfo;
import zalmerio.eye.shredder.conf.query.monitor.ShredderQueryComplexMonitorInfo;
import zalmerio.eye.shredder.conf.query.monitor.ShredderQuerySimpleMonitorInfo;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.verifiers.SearchVerifier;

public class ShredderQueryInfoMonitorBuilder extends ShredderQueryInfoBuilder {
    protected SearchVerifier searchMonitor;
    protected ShredderQueryAbstractMonitorInfo monitorInfo;

    public SearchVerifier getSearchMonitor() {
        return searchMonitor;
    }

    public void setSearchMonitor(SearchVerifier searchMonitor) {
        this.searchMonitor = searchMonitor;
    }

    @Override
    public void build() {
        if (searchMonitor == null) {
            return;
        }
        BuilderShredderInfoRequest request = new BuilderShredderInfoRequest();
        request.setSourceType("Verifier");
        request.setSourceId(searchMonitor.getId());
        SearchDataRequest searchDataRequest = searchMonitor.createSearchDataRequest(searchMonitor.getUserContext());
        SearchDataRequest searchReq = searchDataRequest;
        String queryKey = null;
        String searchQuery = null;
        // A step of -1 means no step is known yet, so any positive cache-over-time step below can
        // replace it.
        long step = searchDataRequest != null ? searchDataRequest.getStep() : -1;


        if (searchReq != null) {
            searchReq.updateComplexQuery();
            ComplexSearchQuery complexQuery = searchReq.getComplexQuery();
            if (complexQuery != null) {
                if (StringUtil.isEmpty(complexQuery.getErrorMessage()) && complexQuery.isExternalUseSupported()) {
                    searchQuery = complexQuery.getQueryString();
                    queryKey = complexQuery.getCacheKey();
                }
                long complexStep = complexQuery.getCacheOverTimeStep();
                // The smallest positive step wins. For example, a request step of 60 and a complex
                // step of 30 give 30; a complex step of 0 keeps 60; a request step of -1 and a
                // complex step of 30 give 30.
                if (complexStep > 0 && (step == -1 || complexStep < step)) {
                    step = complexStep;
                }
            }
        }

        // Nothing is built when the query had an error, does not support external use, or no
        // request was created.
        if (StringUtil.isEmpty(searchQuery)) {
            return;
        }
        searchMonitor.getUserContext();
        request.setStep(step);
        request.setQuery(searchQuery);
        if (repository != null) {
            // Monitors use the repository's monitor-specific ignore list, not the general one used
            // for search data.
            request.setIgnoreResources(repository.getIgnoreMonitorSources());
        }
        // Any failure, including Errors, is logged with the monitor's name and id instead of being
        // propagated to the caller.
        try {
            buildShederInfos(request);
        } catch (Throwable e) {
            log.error("Failed to build shredder configuration for monitor " + searchMonitor.getName() + " (" + searchMonitor.getId() + ")", e);
        }
    }


    @Override
    protected ShredderQueryFlowInfo getCurrentShredderFlowInfo(BuilderShredderInfoRequest request, SearchQueryParseResponse response, ShredderQueryFlowInfo lastInfo) {
        if (response == null) {
            return null;
        }
        ShredderQueryFlowInfo result = null;
        // The monitor info is created only once. Later calls skip straight to wrapping the
        // existing instance.
        if (monitorInfo == null) {
            ComplexSearchQuery complexQuery = response.getComplexQuery();
            if (complexQuery != null) {
                int recordsAmount = searchMonitor.getMaxNumberOfFailureEvents();
                if (complexQuery.isComplexQuery()) {
                    ShredderQueryComplexMonitorInfo complexInfo = new ShredderQueryComplexMonitorInfo();
                    // For a complex query, the info is tied to the first non-view computation
                    // query and delegates to the info of the previous flow step, if there is one.
                    ComputationComplexQuery computationQuery = complexQuery.getFirstNonViewQuery();
                    complexInfo.setComputationQuery(computationQuery);
                    monitorInfo = complexInfo;

                    if (lastInfo != null) {
                        monitorInfo.setDelegateInfo(lastInfo.getCurrentQueryInfo());
                    }
                } else {
                    ShredderQuerySimpleMonitorInfo simpleMonitor = new ShredderQuerySimpleMonitorInfo();

                    monitorInfo = simpleMonitor;
                }
                // The time frame is set only when the verifier has a non-empty one; otherwise the
                // info keeps its own default.
                monitorInfo.setMaxEventsToKeep(recordsAmount);
                String runTimeFrame = searchMonitor.getRunTimeFrame();
                if (StringUtil.isNotEmpty(runTimeFrame)) {
                    monitorInfo.setTimeFrame(runTimeFrame);
                }
                monitorInfo.addMonitor(searchMonitor.getId());

                // Repository registration happens only when the query has a global query cache
                // key.
                String cacheKey = complexQuery.getGlobalQueryCache();
                if (cacheKey != null) {
                    cacheKey = getStringValueFromCache(cacheKey);
                    monitorInfo.setSearchQueryKey(cacheKey);
                    StringBuilder builder = new StringBuilder();
                    String key = monitorInfo.getKey();
                    String keyFromCache = getStringValueFromCache(key);
                    // identity check: switch to the cached instance when the cache returned a different one
                    if (key != keyFromCache) {
                        monitorInfo.setCurrentKeyFromCache(keyFromCache);
                        key = keyFromCache;
                    }
                    // The repository key has the form "<info key>#_#<cache key>"; for example, key
                    // "A" with cache key "q1" gives "A#_#q1".
                    builder.append(key);
                    builder.append("#_#").append(cacheKey);
                    updateRepositoryKey(monitorInfo, builder.toString());
                }
            }
        }
        // Returns null only when no monitor info exists, which happens when no complex query was
        // ever parsed.
        if (monitorInfo != null) {
            result = new ShredderQueryFlowInfo();
            result.setCurrentQueryInfo(monitorInfo);
            return result;
        }
        return null;
    }


}
