/*
 * Batches the data requests of a list of gadgets into one shredder reader request and hands each
 * gadget back its own result. init builds the request from the gadgets already added and records
 * in gadgetsToKeys which request source belongs to which gadget id. updateWithResults uses that
 * map to attach the returned data model and a result time to each gadget, and dispose detaches the
 * models again. The gadget list must therefore be filled before init runs, and the map is the
 * state that links init to the result step.
 */
package zalmerio.eye.jobs.executers.externals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.data.index.SearchEngineCacheManager;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.shredder.ShredderSearchDataRequest;
import zalmerio.eye.search.shredder.ShredderSearchReaderRequest;
import zalmerio.eye.search.shredder.ShredderSearchReaderResponse;
import zalmerio.eye.search.shredder.models.ExternalSearchDataModel;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.util.StringUtil;

public class ZalmeRioQueueJobExecuterExternalGadgetsRunner extends ZalmeRioQueueJobExecuterExternalRunner {

    /**
     * Gadget requests to read for; init only sees those present when it runs, so a gadget added
     * afterwards is not read.
     */
    protected List<WidgetDataHandlerRequest> gadgetsRequests = new ArrayList<>();
    /**
     * Maps a gadget id to the source string of its shredder request, e.g. id g1 with cache key abc
     * gives g1 -> Gadget-abc; a second gadget with the same id overwrites the first entry.
     */
    protected Map<String, String> gadgetsToKeys = new HashMap<>();

    public List<WidgetDataHandlerRequest> getGadgetsRequests() {
        return gadgetsRequests;
    }

    /**
     * Replaces the list wholesale while gadgetsToKeys keeps its entries, so this belongs before
     * init.
     */
    public void setGadgetsRequests(List<WidgetDataHandlerRequest> gadgetsRequests) {
        this.gadgetsRequests = gadgetsRequests;
    }


    public void addGadgetsRequest(WidgetDataHandlerRequest request) {
        gadgetsRequests.add(request);
    }


    @Override
    public void init() throws Exception {
        super.init();

        // A fresh request is built after super.init, so any request the base init may have set is
        // replaced by one that holds only the gadget searches.
        request = new ShredderSearchReaderRequest();

        for (WidgetDataHandlerRequest gadgetRequest : gadgetsRequests) {
            prepareExternalInformationRequest(request, gadgetRequest);
        }
    }


    protected void prepareExternalInformationRequest(ShredderSearchReaderRequest request, WidgetDataHandlerRequest widgetDataHandlerRequest) {
        // The handler is looked up by the explicit handler key and falls back to the gadget type
        // only when that key is null.
        WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(widgetDataHandlerRequest.getHandlerKey() == null ? widgetDataHandlerRequest.getGadgetType() : widgetDataHandlerRequest.getHandlerKey());

        // A missing handler, search request or complex query, a query error or an empty cache key
        // each make the gadget drop out silently: no request is added and no id mapping is
        // written, so updateWithResults later passes over it.
        if (widgetDataHandler != null) {
            SearchDataRequest searchDataRequest = widgetDataHandler.createSearchDataRequest(widgetDataHandlerRequest);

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
                            // The cached repository is switched out of write-only mode so the
                            // search can read from it; when the cache manager returns none the
                            // request is still sent, just without a repository.
                            repository.setWriteOnly(false);
                            searchDataRequest.setRepository(repository);
                        }
                        ShredderSearchDataRequest dataRequest = new ShredderSearchDataRequest();
                        dataRequest.setSearchRequest(searchDataRequest);
                        // The source is the key used in both the request map and the results map;
                        // cache key abc yields Gadget-abc.
                        dataRequest.setSource("Gadget-" + cacheKey);
                        request.addSearchRequest(dataRequest);
                        gadgetsToKeys.put(widgetDataHandlerRequest.getGadgetId(), dataRequest.getSource());
                    }
                }
            }
        }

    }

    @SuppressWarnings("DataFlowIssue")
    @Override
    protected void updateWithResults(ShredderSearchReaderResponse result) throws Exception {

        // One timestamp, taken when the results arrive, is stamped on every gadget of this batch.
        long resultTime = System.currentTimeMillis();

        Map<String, ExternalSearchDataModel> dataModelsResults = result.getDataModelsResults();
        Map<String, ShredderSearchDataRequest> searchRequestsMap = request.getSearchRequestsMap();

        for (WidgetDataHandlerRequest gadgetRequest : gadgetsRequests) {
            // The gadget id leads to its source and the source to the registered request; a gadget
            // whose source finds no request is skipped and keeps its old data.
            String source = gadgetsToKeys.get(gadgetRequest.getGadgetId());

            ShredderSearchDataRequest shredderSearchDataRequest = searchRequestsMap.get(source);

            if (shredderSearchDataRequest == null) {
                continue;
            }

            // When the response carries no result map nothing is set; otherwise a gadget whose
            // source has no entry in it gets a null data model.
            if (dataModelsResults != null) {
                ExternalSearchDataModel shredderDataModel = dataModelsResults.get(source);
                gadgetRequest.setExternalDataModel(shredderDataModel);

                if (resultTime > 0) {
                    gadgetRequest.setResultTime(resultTime);
                }
            }
        }
    }

    @Override
    public void dispose() {
        super.dispose();

        // Only when results were written back are the data models detached from the gadgets, after
        // the base clean-up.
        if (isUpdateResults()) {
            if (gadgetsRequests != null && !gadgetsRequests.isEmpty()) {
                for (WidgetDataHandlerRequest gadgetsRequest : gadgetsRequests) {
                    gadgetsRequest.setExternalDataModel(null);
                }
            }
        }
    }


    protected String getProcessDescription() {
        String desc = super.getProcessDescription();

        StringBuilder builder = new StringBuilder(desc);

        // Keys are joined by commas with no spaces, e.g. the base text plus " for gadgets with
        // keys:a,b"; an empty list leaves the text ending at the colon.
        builder.append(" for gadgets with keys:");

        if (gadgetsRequests != null && !gadgetsRequests.isEmpty()) {
            boolean first = true;
            for (WidgetDataHandlerRequest gadgetsRequest : gadgetsRequests) {
                if (!first) {
                    builder.append(",");
                }

                builder.append(gadgetsRequest.getKey());
                first = false;
            }
        }

        return builder.toString();
    }


    @Override
    protected String getType() {
        return "WIDGETS";
    }

    @Override
    protected String getProcessName() {
        return "Gadgets Shredder Reader";
    }
}
