/*
 * Opens the drill-down view of one complex event, chosen by cepId, from the current search result.
 * executeSearchProcess scans the current table result for the matching complex-event row and
 * records its source index and row id. It stores them in the search context as a SelectedCEP, then
 * prepares a CEPEventUpdatersRunner and submits it to a shared thread pool, leaving its Future on
 * the search model. It returns a context holding a layout, chosen by config id, with placeholders
 * filled from the search and event ids. If setCepId has not been called, no row matches and the
 * process throws.
 */
package zalmerio.middleware.bl.search.executers.trix.cep;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.builder.SearchModelApplier;
import zalmerio.eye.search.context.SearchUIChartComponentContext;
import zalmerio.eye.search.context.SearchUIInputContext;
import zalmerio.eye.search.context.cep.SelectedCEP;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.ui.cep.drilldown.CEPEventUpdatersRunner;
import zalmerio.eye.search.ui.layout.SearchLayoutContext;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelTransactionEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.layout.LayoutsManager;
import zalmerio.middleware.bl.commons.layout.pojo.Layout;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.search.executers.trix.TrixUtil;
import zalmerio.middleware.bl.search.executers.util.SearchExecuterUtil;
import zalmerio.middleware.bl.search.executers.v1_0.SearchBEExecuter;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class SearchCepBEExecuter extends SearchBEExecuter {

    /**
     * These are layout ids looked up in LayoutsManager; the widget layout is used when the model's
     * config id equals the search gadget default config id.
     */
    public static final String DEFAULT_CEP_EVENT_SEARCH_LAYOUT = "defaultCepEventSearchLayout";
    public static final String WIDGET_CEP_EVENT_SEARCH_LAYOUT = "widgetCepEventSearchLayout";
    /**
     * cepId is set by the caller; sourceIndex and sourceRowId are filled while scanning the result
     * and reused for the layout placeholders.
     */
    protected String cepId;
    protected int sourceIndex;
    protected String sourceRowId;


    public SearchCepBEExecuter(HttpServletRequest request, SearchConfigWrapper config){
        super(request, config);
    }

    public void setCepId(String cepId){
        this.cepId = cepId;
    }

    @Override
    protected Object executeSearchProcess() throws Exception {
            SearchModel searchModel =  handler.getModel();
            SearchContext searchContext = searchModel.getContext();
            SelectedCEP selectedCEP = null;
            SearchDataModelComplexEvent complexEvent = null;

            SearchResult currentResult = searchModel.getCurrentResult();
            // If the result, its table model or the current UI result is null, the scan is skipped
            // and the process ends in the exception below.
            if (currentResult != null && currentResult.getTableDataModel() != null && currentResult.getTableDataModel().getCurrentUISearchDataResult() != null) {
                UISearchDataResult currentUISearchDataResult = currentResult.getTableDataModel().getCurrentUISearchDataResult();
                if (currentUISearchDataResult != null) {
                    List<UISearchDataModelEventWrapper> searchResultEventWrappers = currentUISearchDataResult.getSearchResultEventWrappers();
                    if (searchResultEventWrappers != null) {
                        for (int i = 0; i < searchResultEventWrappers.size(); i++) {
                            UISearchDataModelEventWrapper searchResultEventWrapper = searchResultEventWrappers.get(i);
                            SearchDataModelEvent event = searchResultEventWrapper.getEvent();
                            // Only complex events are considered; the first whose node id equals
                            // cepId is used and the loop stops.
                            if(event instanceof SearchDataModelComplexEvent tmpComplexEvent){
                                if (tmpComplexEvent.getNodeId().equals(cepId)) {
                                    complexEvent = tmpComplexEvent;
                                    // This cast assumes a matching complex-event row is wrapped as
                                    // a transaction event wrapper; its link index and row id
                                    // identify where the event came from.
                                    UISearchDataModelTransactionEventWrapper transactionEventWrapper = (UISearchDataModelTransactionEventWrapper)searchResultEventWrapper;
                                    this.sourceIndex = transactionEventWrapper.getTransactionEventLink().getIndex();
                                    this.sourceRowId = transactionEventWrapper.getRowId();
                                    selectedCEP = new SelectedCEP();
                                    selectedCEP.setCepId(cepId);
                                    selectedCEP.setSourceIndex(sourceIndex);
                                    selectedCEP.setSourceRowId(sourceRowId);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Having no current result, or no row whose node id matches, aborts the request with a
            // MiddlewareException.
            if (complexEvent == null) {
                throw new MiddlewareException("Could not find complex event to load");
            }

            SearchUIChartComponentContext uiChartContext = searchContext.getUIChartContext();
            // The chart context is flagged so the chart is redrawn for the drill-down.
            uiChartContext.setNeedToRedrawChart(true);
            ComplexEventInfo complexEventInfo = TrixUtil.getComplexEventInfo(searchModel);

            CEPEventUpdatersRunner cepEventUpdatersRunner = new CEPEventUpdatersRunner(complexEvent, complexEventInfo);
            // The runner is seeded from the search model for the drill-down view and selected-node
            // view context prefixes.
            cepEventUpdatersRunner.updateFromSearchModel(searchModel, Arrays.asList(SearchConstants.ContextPrefixes.CEP_DRILL_DOWN_VIEW, SearchConstants.ContextPrefixes.CEP_DRILL_DOWN_SELECTED_NODE_VIEW));
            // The selection is stored under CEP_SELECTED_CEP_FILTER_CONTEXT, where
            // SearchCEPEventsBEExecuter later reads its source index and row id for event queries.
            if(selectedCEP !=null){
                SearchUIInputContext<SelectedCEP> selectedCEPSearchUIInputContext = new SearchUIInputContext<>(SearchConstants.CEP_SELECTED_CEP_FILTER_CONTEXT, selectedCEP);
                searchContext.addComponentContext(SearchConstants.CEP_SELECTED_CEP_FILTER_CONTEXT, selectedCEPSearchUIInputContext);
            }
            // The runner is initialised before submission and then runs asynchronously on the
            // shared pool; its Future is kept on the search model.
            cepEventUpdatersRunner.init();
            Future<?> future = Configuration.generalCacheThreadPool.submit(cepEventUpdatersRunner);
            searchModel.setExternalRunner(future);
            zalmerio.middleware.bl.search.pojo.SearchContext context =   new zalmerio.middleware.bl.search.pojo.SearchContext();
            String layoutId = SearchModelApplier.SEARCH_GADGET_DEFAULT_CONFIG_ID.equals(SearchExecuterUtil.getConfigId(handler.getModel()))? WIDGET_CEP_EVENT_SEARCH_LAYOUT : DEFAULT_CEP_EVENT_SEARCH_LAYOUT;
            Layout cepLayout = LayoutsManager.getInstance().getClonedLayoutById(layoutId);
            SearchLayoutContext layoutContext = new SearchLayoutContext();
            layoutContext.setLayout(cepLayout);
            // Placeholders are registered only when the search has an id; otherwise
            // updateLayoutWithProps runs with none registered here. For example, sourceIndex 3
            // becomes "3", and a null sourceRowId becomes the text "null".
            if(StringUtil.isNotEmpty(searchModel.getSearchId())){
                layoutContext.addPropForReplacement("{searchId}", searchModel.getSearchId());
                layoutContext.addPropForReplacement("{cepId}", cepId);
                layoutContext.addPropForReplacement("{sourceIndex}", String.valueOf(sourceIndex));
                layoutContext.addPropForReplacement("{sourceRowId}", String.valueOf(sourceRowId));
            }
            layoutContext.updateLayoutWithProps();
            context.setLayout(layoutContext.getLayout());
            context.setLayoutId(layoutId);
            return context;
    }


}
