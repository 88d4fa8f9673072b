package zalmerio.middleware.bl.search.executers.v1_0;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.builder.SearchModelApplierUtil;
import zalmerio.eye.search.common.eventlimit.SearchEventLimiter;
import zalmerio.eye.search.context.SearchUIInputContext;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataList;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

/**
 * Reads the events-limit selection from the request's data filter and stores it in the search
 * context under "events-limit-context".
 */
public class SearchUpdateEventsLimitBEExecuter extends SearchBEExecuter {

    private GetDataGenericInput getDataGenericInput;

    public SearchUpdateEventsLimitBEExecuter(HttpServletRequest request, SearchConfigWrapper config, GetDataGenericInput getDataGenericInput) {
        super(request, config);
        this.getDataGenericInput = getDataGenericInput;
    }


    /*
    A special context (SearchUIInputContext) holds the selected key, the selected value and the queryType.
    The selected key and value are taken from the first selected entry of the data filter.
    The queryType is taken from the complex search query, so the limit is aligned with it.
    */
    @Override
    protected Object executeSearchProcess() throws Exception {

        String id = null;
        Long value = null;
        // The query type is read before the filter is inspected because both the selection branch
        // and the default branch need it.
        ComplexSearchQuery complexSearchQuery = this.handler.getModel().getSearchPlusModel().getComplexSearchQuery();
        String queryType = complexSearchQuery.getQueryTypeForLimitation();

        if (getDataGenericInput!=null && StringUtil.isNotEmpty(getDataGenericInput.getDataFilter())){
            String dataFilter = getDataGenericInput.getDataFilter();
            // Only the first view UI input of the filter is used, and only the first selected
            // entry of that input.
            WidgetsViewUIInputDataList widgetsViewUIInputDataList = UserAppsManagerHelper.getFirstViewUIInputData(dataFilter, WidgetsViewUIInputDataList.class);
            if (widgetsViewUIInputDataList != null && CollectionUtils.isNotEmpty(widgetsViewUIInputDataList.getSelectedListEntries())) {
                WidgetsViewUIInputDataList.ListEntry listEntry = widgetsViewUIInputDataList.getSelectedListEntries().get(0);
                id = listEntry.getValue();
                // The entry value serves as both the key and the limit, so it must be numeric; a
                // non-numeric value makes parseLong throw NumberFormatException.
                value = Long.parseLong(listEntry.getValue());
            }
        }

        // The default is consulted only when the filter gave no selection, which includes a null
        // input or an empty filter.
        if (id==null) {
            //no selection provided, take the default for this query type
            Long eventsLimitDefaultValue = SearchModelApplierUtil.getEventsLimitDefaultValueByType(queryType);
            if (SearchEventLimiter.shouldLimitEvents(eventsLimitDefaultValue)){
                id = String.valueOf(eventsLimitDefaultValue);
                value = eventsLimitDefaultValue;
            }
        }
        // The limit context is added only when a selection or an applicable default exists.
        if (id!=null){
            SearchContext context = getSearchContext();
            SearchUIInputContext<Long> limitContext = new SearchUIInputContext<>(id, value,queryType);
            context.addComponentContext("events-limit-context", limitContext);
        }
        // Returns true whether or not a limit context was stored.
        return true;
    }


}
