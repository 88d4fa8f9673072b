/*
 * Reads cached search results for a set of search requests through one shredder reader request and
 * writes each result back onto the request that asked for it. init turns every listed search into
 * a shredder data request tagged with its cache key, recording cache key to source in
 * queriesToKeys. updateWithResults follows that map to put each returned data model on its search
 * request, and dispose clears those models again when results were written. Searches must be added
 * before init, and their cache keys must not change before updateWithResults, since the key is
 * read again there.
 */
package zalmerio.eye.jobs.executers.externals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.SearchEngineCacheManager;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.shredder.ShredderSearchDataRequest;
import zalmerio.eye.search.shredder.ShredderSearchReaderRequest;
import zalmerio.eye.search.shredder.ShredderSearchReaderResponse;
import zalmerio.eye.search.shredder.models.ExternalSearchDataModel;
import zalmerio.eye.util.StringUtil;

public class ZalmeRioQueueJobExecuterExternalGlobalCacheRunner extends ZalmeRioQueueJobExecuterExternalRunner {

    /**
     * Searches to read; only the entries present when init runs are sent.
     */
    protected List<SearchDataRequest> searchRequests = new ArrayList<>();
    /**
     * Cache key to source, e.g. key abc maps to Global_Cache-abc; two searches with the same cache
     * key share one entry and both read its result.
     */
    protected Map<String, String> queriesToKeys = new HashMap<>();

    public List<SearchDataRequest> getSearchRequests() {
        return searchRequests;
    }

    public void setSearchRequests(List<SearchDataRequest> searchRequests) {
        this.searchRequests = searchRequests;
    }


    public void addSearchDataRequest(SearchDataRequest request) {
        searchRequests.add(request);
    }


    @Override
    public void init() throws Exception {
        super.init();

        // Replaces any request from the base init with one that holds only these searches.
        request = new ShredderSearchReaderRequest();

        for (SearchDataRequest searchRequest : searchRequests) {
            prepareExternalInformationRequest(request, searchRequest);
        }
    }


    protected void prepareExternalInformationRequest(ShredderSearchReaderRequest request, SearchDataRequest searchDataRequest) {

        // A null search, a null complex query, a query error or an empty cache key skips the
        // search with no request and no map entry, so updateWithResults passes over it.
        if (searchDataRequest != null) {
            searchDataRequest.updateComplexQuery();
            ComplexSearchQuery complexQuery = searchDataRequest.getComplexQuery();
            if (complexQuery != null) {
                if (StringUtil.isNotEmpty(complexQuery.getErrorMessage())) {
                    return;
                }

                String cacheKey = searchDataRequest.getCacheKey();

                if (StringUtil.isNotEmpty(cacheKey)) {
                    SearchDataRepository repository = SearchEngineCacheManager.getIntsance().getSearchDataRepository(searchDataRequest);

                    if (repository != null) {
                        // Write-only is turned off so the read can use the cached repository; when
                        // the cache manager has none the request is sent without one.
                        repository.setWriteOnly(false);
                        searchDataRequest.setRepository(repository);
                    }
                    ShredderSearchDataRequest dataRequest = new ShredderSearchDataRequest();
                    dataRequest.setSearchRequest(searchDataRequest);
                    dataRequest.setSource("Global_Cache-" + cacheKey);
                    request.addSearchRequest(dataRequest);
                    // Keyed by cache key, so requests with the same query but different cache keys
                    // each read their own result.
                    queriesToKeys.put(cacheKey, dataRequest.getSource());

                    // The verify flag lives on the single shared reader request, so each prepared
                    // search overwrites it and the last one that reaches here decides it for the
                    // whole batch; both properties default to true.
                    boolean isComplex = complexQuery.isComplexQuery();
                    if (isComplex) {
                        request.setVerifyPreviousData(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("globalCache.shredder.read.complex.verifyPreviousDataAndTime", true));
                    } else {
                        request.setVerifyPreviousData(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("globalCache.shredder.read.search.verifyPreviousDataAndTime", true));
                    }
                }
            }
        }
    }

    @Override
    protected void updateWithResults(ShredderSearchReaderResponse result) throws Exception {

        // A null response leaves every search unchanged.
        if (result == null) {
            return;
        }

        Map<String, ExternalSearchDataModel> dataModelsResults = result.getDataModelsResults();
        Map<String, ShredderSearchDataRequest> searchRequestsMap = request.getSearchRequestsMap();

        for (SearchDataRequest searchDataRequest : searchRequests) {
            // The cache key is read again here; a search whose key now differs, or that was never
            // registered, finds no request and is skipped.
            String source = queriesToKeys.get(searchDataRequest.getCacheKey());

            ShredderSearchDataRequest shredderSearchDataRequest = searchRequestsMap.get(source);

            if (shredderSearchDataRequest == null) {
                continue;
            }

            // Without a result map nothing is set; a registered search with no entry in it gets a
            // null data model.
            if (dataModelsResults != null) {
                ExternalSearchDataModel shredderDataModel = dataModelsResults.get(source);
                searchDataRequest.setExternalDataModel(shredderDataModel);
            }
        }
    }

    @Override
    public void dispose() {
        super.dispose();

        // Models are detached only when results were written back, after the base clean-up.
        if (isUpdateResults()) {
            if (searchRequests != null && !searchRequests.isEmpty()) {
                for (SearchDataRequest searchDataRequest : searchRequests) {
                    searchDataRequest.setExternalDataModel(null);
                }
            }
        }
    }


    protected String getProcessDescription() {
        String desc = super.getProcessDescription();

        StringBuilder builder = new StringBuilder(desc);

        builder.append(" for global cache with keys:");

        if (searchRequests != null && !searchRequests.isEmpty()) {
            boolean first = true;
            for (SearchDataRequest searchDataRequest : searchRequests) {
                if (!first) {
                    builder.append(",");
                }

                // Lists the query texts rather than the cache keys, comma-joined; an empty list
                // leaves the text ending at the colon.
                builder.append(searchDataRequest.getQuery());
                first = false;
            }
        }

        return builder.toString();
    }


    @Override
    protected String getType() {
        return "SEARCH_ENGINE";
    }

    @Override
    protected String getProcessName() {
        return "Global Cache Shredder Reader";
    }
}
