/*
 * A search result model that stands in for a saved search. On first use it finds the first saved
 * search referenced by the request's query and tries a fixed chain of loaders. It keeps the
 * saved-search model and the optional delegate that the first successful loader returns.
 * Navigation goes to the delegate when one exists, otherwise to the saved-search model. Close,
 * dispose, cancel and fast-forward reach both. Loading is lazy and runs once: the flag is set even
 * when loading fails, so a failed load is never retried and the model then reports empty results.
 */
package zalmerio.eye.search.data.impl.savedsearch;

import java.util.Set;

import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.savedsearch.modelloader.LoadSearchResultDataModelRequest;
import zalmerio.eye.search.data.impl.savedsearch.modelloader.LoadSearchResultDataModelResponse;
import zalmerio.eye.search.data.impl.savedsearch.modelloader.SavedSearchAggModelLoader;
import zalmerio.eye.search.data.impl.savedsearch.modelloader.SavedSearchGlobalCacheModelLoader;
import zalmerio.eye.search.data.impl.savedsearch.modelloader.SavedSearchModelLoader;
import zalmerio.eye.search.data.impl.savedsearch.modelloader.SavedSearchResultLogBasedModelLoader;
import zalmerio.eye.search.data.impl.savedsearch.modelloader.SavedSearchSerializedModelLoader;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.savedsearch.SavedSearchManager;

public class SearchResultSavedSearchDataModel extends SearchResultDataModel {

    private static final long serialVersionUID = 1654264060760787652L;
    /**
     * Set only in the finally block of updateSavedSearchModel(). Once true, no method reloads the
     * models.
     */
    protected boolean initiliazed = false;
    protected SavedSearch savedSearch = null;
    /**
     * Null until a loader succeeds, and stays null when none does.
     */
    protected SearchResultDataModel savedSearchResultModel = null;
    /**
     * Set when the log-based loader succeeds, or when the request is limited to the global cache
     * and has a cache repository.
     */
    protected boolean logResultUse = false;

    /**
     * Re-checks the flag inside the synchronized method, so callers that race past checkForInit's
     * unsynchronized check still load only once.
     */
    protected synchronized void updateSavedSearchModel() {
        if (initiliazed) {
            return;
        }
        try {
            if (dataResult != null && dataResult.getRequest() != null) {
                SearchDataRequest request = dataResult.getRequest();
                ComplexSearchQuery complexQuery = request.getComplexQuery();
                if (complexQuery != null) {
                    Set<String> savedSearches = complexQuery.getSearchQuery().getSavedSearches();
                    if (savedSearches != null) {
                        // only the first saved search that resolves is loaded
                        for (String savedSearchId : savedSearches) {
                            // Overwrites the field on each pass. If no id resolves, the field ends
                            // up null.
                            savedSearch = SavedSearchManager.getInstance().getSavedSearchById(request.getUserContext(), savedSearchId);
                            if (savedSearch != null) {
                                try {
                                    updateSavedSearchModel(savedSearch, request);
                                } catch (Exception e) {
                                    log.error("Failed to load saved search data model " + savedSearch, e);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } finally {
            // Placed in finally so that an exception thrown outside the inner try still marks the
            // model initialized.
            initiliazed = true;
        }
    }

    protected void updateSavedSearchModel(SavedSearch savedSearch, SearchDataRequest searchDataRequest) {

        // For global-cache-only requests with a cache repository, no loader runs and both models
        // stay null. Navigation then returns null, zero or false.
        if (searchDataRequest.isForceUseGlobalCacheOnly() && searchDataRequest.getCacheRep() != null) {
            logResultUse = true;
            return;
        }

        // One request object is shared by every loader in the chain. Loaders run in this order:
        // log-based, aggregate, global cache, serialized. The first success wins. If every loader
        // fails, both models stay null.
        LoadSearchResultDataModelRequest loadSearchResultDataModelRequest = new LoadSearchResultDataModelRequest(savedSearch, searchDataRequest, getStatus());
        loadSearchResultDataModelRequest.setResourcesManager(getResourcesManager());

        if (loadModel(loadSearchResultDataModelRequest, new SavedSearchResultLogBasedModelLoader())) {
            logResultUse = true;
            return;
        }
        if (loadModel(loadSearchResultDataModelRequest, new SavedSearchAggModelLoader())) {
            return;
        }
        if (loadModel(loadSearchResultDataModelRequest, new SavedSearchGlobalCacheModelLoader())) {
            return;
        }
        if (loadModel(loadSearchResultDataModelRequest, new SavedSearchSerializedModelLoader())) {
            return;
        }

    }

    private boolean loadModel(LoadSearchResultDataModelRequest loadSearchResultDataModelRequest, SavedSearchModelLoader savedSearchModelLoader) {
        // Each loader can be turned off with the property
        // savedSearches.resultLoader.<type>.enabled, which defaults to true. A disabled loader
        // counts as a failure, so the next loader is tried.
        if (!zalmerio.config.Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.resultLoader." + savedSearchModelLoader.getType() + ".enabled", true)) {
            return false;
        }
        LoadSearchResultDataModelResponse loadSearchResultDataModelResponse = savedSearchModelLoader.load(loadSearchResultDataModelRequest);
        // A null response, or one marked unable to run, returns false and leaves both fields
        // unchanged.
        if (loadSearchResultDataModelResponse != null && !loadSearchResultDataModelResponse.isUnableToRun()) {
            this.savedSearchResultModel = loadSearchResultDataModelResponse.getSavedSearchResultModel();
            this.delegateDataModel = loadSearchResultDataModelResponse.getDelegateDataModel();
            SearchDataResult dataResult = getDataResult();
            if (dataResult != null) {
                // The loaded model shares this model's result object, and that result takes the
                // loader's execution info.
                this.savedSearchResultModel.setDataResult(dataResult);
                dataResult.setSearchExecutionInfo(loadSearchResultDataModelResponse.getSearchExecutionInfo());
                if (dataResult.getIndexResults() != null) {
                    // Sets the result window to the request's time range.
                    dataResult.getIndexResults().setResultStartTime(dataResult.getRequest().getStartTime());
                    dataResult.getIndexResults().setResultEndTime(dataResult.getRequest().getEndTime());
                }
                // For complex queries with a delegate, the event count comes from the delegate.
                // Example: the delegate reports -1 and its index results matched 250 events, so
                // 250 is written and the results are marked basic. If the delegate has no result,
                // -1 is written.
                if (this.delegateDataModel != null && loadSearchResultDataModelRequest.getSearchDataRequest().getComplexQuery().isComplexQuery()) {
                    long eventsCount = this.delegateDataModel.eventsCount();
                    if (eventsCount == -1) {
                        SearchDataResult delegateDataResult = this.delegateDataModel.getDataResult();
                        if (delegateDataResult != null) {
                            IndexSearchResults indexResults = delegateDataResult.getIndexResults();
                            long numberOfEventsMatched = indexResults.getNumberOfEventsMatched();
                            eventsCount = numberOfEventsMatched;
                        }
                    }
                    if (dataResult != null && dataResult.getIndexResults() != null) {
                        dataResult.getIndexResults().setBasic(true);
                        dataResult.getIndexResults().setNumberOfEvents(eventsCount);
                    }
                }
            }
            // Passes on the current flag, because setFastForward calls made before loading had no
            // models to reach.
            if (this.delegateDataModel != null) {
                this.delegateDataModel.setFastForward(isFastForward());
            }
            if (this.savedSearchResultModel != null) {
                this.savedSearchResultModel.setFastForward(isFastForward());
            }
            return true;
        }
        return false;
    }

    /**
     * Every read method calls this first. Close, dispose, cancel, setFastForward and
     * ignoreCpuLimitation do not, so they never trigger a load.
     */
    protected void checkForInit() {
        if (!initiliazed) {
            updateSavedSearchModel();
        }
    }

    @Override
    public SearchDataModelMeta getMetaData() {
        checkForInit();
        if (this.savedSearchResultModel != null) {
            return this.savedSearchResultModel.getMetaData();
        }
        return null;
    }

    @Override
    public long eventsCount() {
        checkForInit();
        // Uses the same -1 fallback to the matched-event count as loadModel. The count is 0 when
        // nothing loaded.
        if (this.delegateDataModel != null) {
            long eventsCount = this.delegateDataModel.eventsCount();
            if (eventsCount == -1) {
                SearchDataResult delegateDataResult = this.delegateDataModel.getDataResult();
                if (delegateDataResult != null) {
                    IndexSearchResults indexResults = delegateDataResult.getIndexResults();
                    long numberOfEventsMatched = indexResults.getNumberOfEventsMatched();
                    eventsCount = numberOfEventsMatched;
                }
            }
            return eventsCount;
        }
        if (this.savedSearchResultModel != null) {
            return this.savedSearchResultModel.eventsCount();
        }

        return 0;
    }

    @Override
    public void goStart() {
        checkForInit();
        if (this.delegateDataModel != null) {
            this.delegateDataModel.goStart();
        } else if (this.savedSearchResultModel != null) {
            this.savedSearchResultModel.goStart();
        }

    }

    @Override
    public void goEnd() {
        checkForInit();
        if (this.delegateDataModel != null) {
            this.delegateDataModel.goEnd();
        } else if (this.savedSearchResultModel != null) {
            this.savedSearchResultModel.goEnd();
        }
    }

    @Override
    public SearchDataModelOperationResponse next(SearchDataModelOperationRequest request) {
        checkForInit();
        // Needs the saved-search model even when a delegate exists; without it, the result is
        // null. The response goes through transformResult before it is returned.
        if (this.savedSearchResultModel != null) {
            SearchDataModelOperationResponse response = null;
            if (this.delegateDataModel != null) {
                response = this.delegateDataModel.next(request);
            } else {
                response = this.savedSearchResultModel.next(request);
            }
            transformResult(response);
            return response;
        }
        return null;
    }

    @Override
    public SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request) {
        checkForInit();
        if (this.savedSearchResultModel != null) {
            SearchDataModelOperationResponse response = null;
            // Mirrors next(), moving backwards.
            if (this.delegateDataModel != null) {
                response = this.delegateDataModel.prev(request);
            } else {
                response = this.savedSearchResultModel.prev(request);
            }
            transformResult(response);
            return response;
        }
        return null;
    }

    @Override
    public SearchDataModelRef getRef() {
        checkForInit();
        if (this.delegateDataModel != null) {
            return this.delegateDataModel.getRef();
        } else if (this.savedSearchResultModel != null) {
            return this.savedSearchResultModel.getRef();
        }
        return null;
    }

    @Override
    public boolean goToRef(SearchDataModelRef ref) {
        // Returns false when neither model loaded.
        checkForInit();
        if (this.delegateDataModel != null) {
            return this.delegateDataModel.goToRef(ref);
        } else if (this.savedSearchResultModel != null) {
            return this.savedSearchResultModel.goToRef(ref);
        }
        return false;
    }

    @Override
    public void close() {
        // Closes both models, because both can be set at once.
        if (this.delegateDataModel != null) {
            this.delegateDataModel.close();
        }
        if (this.savedSearchResultModel != null) {
            this.savedSearchResultModel.close();
        }

    }

    @Override
    public void dispose() {
        if (this.delegateDataModel != null) {
            this.delegateDataModel.dispose();
        }
        if (this.savedSearchResultModel != null) {
            this.savedSearchResultModel.dispose();
        }
    }

    @Override
    public void cancel() {
        // The cancel flag is set on this model before forwarding, so it holds even if the models
        // have not been loaded yet.
        setCancel(true);
        if (this.delegateDataModel != null) {
            this.delegateDataModel.cancel();
        }
        if (this.savedSearchResultModel != null) {
            this.savedSearchResultModel.cancel();
        }
    }

    @Override
    public String getType() {
        checkForInit();
        if (this.savedSearchResultModel != null) {
            return this.savedSearchResultModel.getType();
        } else {
            return null;
        }
    }

    @Override
    public SearchResultDataModel getOutputModel() {
        // When only the saved-search model exists, it is handed out directly as the output.
        // Otherwise the superclass decides.
        checkForInit();
        if (useInputAsOutput() && this.savedSearchResultModel != null) {
            return this.savedSearchResultModel;
        }
        return super.getOutputModel();
    }

    @Override
    public boolean allowCached() {
        checkForInit();
        // Caching is allowed unless the saved-search model serves as output and itself disallows
        // it.
        if (useInputAsOutput() && this.savedSearchResultModel != null) {
            return this.savedSearchResultModel.allowCached();
        }
        return true;
    }

    protected boolean useInputAsOutput() {
        // True only when the saved-search model loaded and no delegate did. The other methods use
        // this to choose which model answers.
        if (this.savedSearchResultModel != null && this.delegateDataModel == null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean shouldAddLink() {
        // Asks in this order: the saved-search model when it serves as output, then the delegate,
        // then the superclass.
        checkForInit();
        if (useInputAsOutput() && this.savedSearchResultModel != null) {
            return this.savedSearchResultModel.shouldAddLink();
        }
        if (this.delegateDataModel != null) {
            return this.delegateDataModel.shouldAddLink();
        }
        return super.shouldAddLink();
    }


    @Override
    public void setFastForward(boolean fastForward) {
        // The superclass flag is set first, so models loaded later pick it up through
        // isFastForward() in loadModel.
        super.setFastForward(fastForward);
        if (this.delegateDataModel != null) {
            this.delegateDataModel.setFastForward(fastForward);
        }
        if (this.savedSearchResultModel != null) {
            this.savedSearchResultModel.setFastForward(fastForward);
        }
    }

    @Override
    public boolean ignoreCpuLimitation() {
        // Reads the configuration on each call, defaulting to true, and needs no loading.
        return zalmerio.config.Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.dataModel.ignoreCpuLimitation", true);
    }

    @Override
    public boolean isSupportTimeFramesStatistics() {
        // Uses the same order as shouldAddLink: the saved-search model as output, then the
        // delegate, then the superclass.
        checkForInit();
        if (useInputAsOutput() && this.savedSearchResultModel != null) {
            return this.savedSearchResultModel.isSupportTimeFramesStatistics();
        }
        if (this.delegateDataModel != null) {
            return this.delegateDataModel.isSupportTimeFramesStatistics();
        }
        return super.isSupportTimeFramesStatistics();
    }
}
