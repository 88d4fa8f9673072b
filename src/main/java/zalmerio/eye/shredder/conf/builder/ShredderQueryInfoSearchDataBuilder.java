/*
 * Abstract base for builders whose source is a SearchDataRequest. build parses the request, keeps
 * the query string and the smallest positive step, prefers the query's cache key as source id, and
 * calls buildShederInfos. During that call the base class invokes getCurrentShredderFlowInfo,
 * which creates or reuses a search-data info keyed by the global query cache key. For a simple
 * query it puts a simple query info ahead of the search-data info in the flow. Subclasses supply
 * the source type and, through createCurrentShredderQueryInfo, the concrete info class. The
 * searchDataInfo field persists between calls and is dropped when the configuration flag is on and
 * the cache key changes.
 */
package zalmerio.eye.shredder.conf.builder;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.shredder.conf.query.ShredderQueryFlowInfo;
import zalmerio.eye.shredder.conf.query.gadgets.ShredderQueryAbstractSearchDataInfo;
import zalmerio.eye.shredder.conf.query.simple.ShredderQuerySimpleQueryInfo;
import zalmerio.eye.util.StringUtil;

public abstract class ShredderQueryInfoSearchDataBuilder extends ShredderQueryInfoBuilder {
    /**
     * Read from configuration when each builder is created; it defaults to true when the property
     * is absent.
     */
    protected boolean CLEAR_SEARCH_DATA_INFO_ON_DIFFERENT_QUERIES = Configuration.getInstance()
            .getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.clearSearchDataInfoForDifferentQueries", true);
    protected SearchDataRequest searchDataRequest;
    protected ShredderQueryAbstractSearchDataInfo searchDataInfo;

    public SearchDataRequest getSearchDataRequest() {
        return searchDataRequest;
    }

    public void setSearchDataRequest(SearchDataRequest searchDataRequest) {
        this.searchDataRequest = searchDataRequest;
    }

    @Override
    public void build() {
        if (searchDataRequest == null) {
            return;
        }
        BuilderShredderInfoRequest request = new BuilderShredderInfoRequest();
        request.setSourceType(getSourceType());
        // The source id starts as the raw query and is replaced by the query's cache key below
        // when that key is non-empty.
        request.setSourceId(searchDataRequest.getQuery());
        SearchDataRequest searchReq = searchDataRequest;
        String queryKey = null;
        String searchQuery = null;
        // A step of -1 counts as "no step", so a positive cache-over-time step replaces it;
        // otherwise the smaller positive value wins, e.g. 60 and 30 give 30.
        long step = searchDataRequest.getStep();
        if (searchReq != null) {
            searchReq.updateComplexQuery();
            ComplexSearchQuery complexQuery = searchReq.getComplexQuery();
            if (complexQuery != null) {
                if (StringUtil.isEmpty(complexQuery.getErrorMessage()) && complexQuery.isExternalUseSupported()) {
                    searchQuery = complexQuery.getQueryString();
                    queryKey = complexQuery.getCacheKey();
                }
                long complexStep = complexQuery.getCacheOverTimeStep();
                if (complexStep > 0 && (step == -1 || complexStep < step)) {
                    step = complexStep;
                }
            }
        }
        if (StringUtil.isEmpty(searchQuery)) {
            return;
        }
        if (StringUtil.isNotEmpty(queryKey)) {
            request.setSourceId(queryKey);
        }
        searchDataRequest.getUserContext();
        request.setQuery(searchQuery);
        request.setStep(step);
        if (repository != null) {
            // Search data uses the repository's general ignore list rather than the monitor one.
            request.setIgnoreResources(repository.getIgnoreSources());
        }
        try {
            buildShederInfos(request);
        } catch (Throwable e) {
            log.error("Failed to build shredder configuration for search data with request "
                    + searchDataRequest.toString(), e);
        }
    }

    protected String getSourceType() {
        return "Gadget";
    }

    @Override
    protected ShredderQueryFlowInfo getCurrentShredderFlowInfo(BuilderShredderInfoRequest request,
                                                               SearchQueryParseResponse response,
                                                               ShredderQueryFlowInfo lastInfo) {
        if (response == null) {
            return null;
        }
        ShredderQueryFlowInfo result = null;
        String cacheKey = null;
        ComplexSearchQuery complexQuery = response.getComplexQuery();
        // The stored info is discarded when the new query's global cache key differs. For example,
        // stored "k1" and new "k2" clear it so it is rebuilt, while a match reuses it. The key
        // read here is also reused below.
        if (CLEAR_SEARCH_DATA_INFO_ON_DIFFERENT_QUERIES && searchDataInfo != null &&
                complexQuery != null && searchDataInfo.getSearchQueryKey() != null) {
            cacheKey = complexQuery.getGlobalQueryCache();
            if (!searchDataInfo.getSearchQueryKey().equals(cacheKey)) {
                searchDataInfo = null;
            }
        }
        if (searchDataInfo == null && complexQuery != null) {
            if (cacheKey == null) {
                cacheKey = complexQuery.getGlobalQueryCache();
            }
            // A search-data info is created only for a non-empty global cache key; otherwise
            // searchDataInfo stays null and a simple query yields just the simple query info.
            if (StringUtil.isNotEmpty(cacheKey)) {
                ShredderQueryAbstractSearchDataInfo currGadgetsInfo = createCurrentShredderQueryInfo(response);
                currGadgetsInfo.addQuery(complexQuery.getQueryString());
                searchDataInfo = currGadgetsInfo;
            }
            if (searchDataInfo != null && cacheKey != null) {
                cacheKey = getStringValueFromCache(cacheKey);
                searchDataInfo.setSearchQueryKey(cacheKey);
                // The repository key has the form "<info key>#_#<cache key>".
                StringBuilder builder = new StringBuilder();
                builder.append(searchDataInfo.getKey());
                builder.append("#_#").append(cacheKey);
                updateRepositoryKey(searchDataInfo, builder.toString());
            }

            // For a simple query, a simple query info keyed by the search string becomes the
            // current flow step, using the request's step as its minimum. The search-data info
            // delegates to it and is attached as the next flow step.
            if (!complexQuery.isComplexQuery()) {
                String key = complexQuery.getSearchQuery().getSearchString();
                key = getStringValueFromCache(key);
                result = new ShredderQueryFlowInfo();
                ShredderQuerySimpleQueryInfo indexSummaryInfo = new ShredderQuerySimpleQueryInfo(key);
                indexSummaryInfo.setMinStep(request.getStep());
                StringBuilder builder = new StringBuilder();
                // The key has the form "<info type>#_#<search string>".
                builder.append(indexSummaryInfo.getType());
                builder.append("#_#").append(key);
                updateRepositoryKey(indexSummaryInfo, builder.toString());
                result.setCurrentQueryInfo(indexSummaryInfo);
                if (searchDataInfo != null) {
                    searchDataInfo.setDelegateInfo(indexSummaryInfo);
                    ShredderQueryFlowInfo tmpShredderQueryFlowInfo = new ShredderQueryFlowInfo();
                    tmpShredderQueryFlowInfo.setCurrentQueryInfo(searchDataInfo);
                    result.addNextQueryFlowInfo(tmpShredderQueryFlowInfo);
                }
            } else {
                // For a complex query, the search-data info delegates to the info of the previous
                // flow step, if there is one.
                if (searchDataInfo != null && lastInfo != null) {
                    searchDataInfo.setDelegateInfo(lastInfo.getCurrentQueryInfo());
                }
            }

        }

        // Covers a reused info and the complex-query case, where no result was built above.
        // Returns null when neither a result nor an info exists.
        if (searchDataInfo != null && result == null) {
            result = new ShredderQueryFlowInfo();
            result.setCurrentQueryInfo(searchDataInfo);
            return result;
        }

        return result;
    }

    /**
     * Called only when no reusable info exists and the global cache key is non-empty; it receives
     * the parse response so it can pick the info class from the complex query.
     */
    protected abstract ShredderQueryAbstractSearchDataInfo createCurrentShredderQueryInfo(SearchQueryParseResponse response);
}
