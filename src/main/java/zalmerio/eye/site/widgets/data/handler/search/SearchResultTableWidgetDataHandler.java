/*
 * Builds the data request for a search-result table widget that counts matching events per group,
 * turns the saved search query into a summing, grouping and ordering query, and attaches a
 * drill-down link to each result row. createWidgetDataHandlerRequest stores the group-by parameter
 * next to the query, record limit, time filter and user context. getFullSearchQuery later reads
 * that same parameter to append the aggregation clauses. populateResultLinks runs on a successful
 * UISearchDataResult and builds, for each row, a JavaScript link that narrows the query to that
 * row's group value and carries the time window, with inserted values passed through
 * escapeJavaScriptString.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SearchResultTableWidgetDataHandler extends SearchWidgetDataHandler {
    public static final String PARAM_XPLG_GROUP_BY = "xplg_groupBy";
    public static final String DEFAULT_GROUP_BY = "log";

    public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest){
        WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
        updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);

        // When the search query cannot be set, the request is returned with only its basic fields,
        // so group-by, record limit, time filter and user context are all left unset.
        if (!updateSearchQuery(widgetDataRequest, widgetDataHandlerRequest)){
            return widgetDataHandlerRequest;
        }

        String groupBy = widgetDataRequest.getParam(PARAM_XPLG_GROUP_BY);
        // A missing or empty group-by falls back to "log"; getFullSearchQuery and
        // populateResultLinks apply the same default, so all three agree when the parameter is
        // absent.
        if (groupBy == null || groupBy.length() == 0){
            groupBy = DEFAULT_GROUP_BY;
        }
        widgetDataHandlerRequest.addParam(PARAM_XPLG_GROUP_BY, groupBy);

        updateMaxNumOfRecords(widgetDataRequest, widgetDataHandlerRequest, true);
        updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);

        updateUiUserContext(widgetDataRequest, widgetDataHandlerRequest);

        return widgetDataHandlerRequest;
    }


    /**
     * Appends the aggregation to the base query, for example groupBy "host" and query "error" give
     * "error| sum searchSummary.column.total | group by searchSummary.column.host | show
     * column.host,column.sum as Count | order by Count desc".
     */
    protected String getFullSearchQuery(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery){
        String groupBy = widgetDataHandlerRequest.getParam(PARAM_XPLG_GROUP_BY);
        if (groupBy == null || groupBy.length() == 0){
            groupBy = DEFAULT_GROUP_BY;
        }

        // "none" produces a single summed total with no group-by clause.
        if (groupBy.equals("none")){
            searchQuery = searchQuery + "| sum searchSummary.column.total | show column.sum as Count | order by Count desc";
        }else{
            String groupByClause = groupBy;
            // Only an exact "Log" with a capital L adds the log id column to the group-by; the
            // default lowercase "log" does not match. The show clause still uses the unmodified
            // groupBy, so the id column is grouped on but not shown.
            if (groupByClause.equals("Log")){
                groupByClause = groupByClause + "," + "searchSummary." + "column.log id";
            }

            searchQuery = searchQuery + "| sum " + "searchSummary." + "column.total" +
                " | group by " + "searchSummary." + "column." + groupByClause +
                " | show column." + groupBy + ",column.sum as Count | order by Count desc";
        }

        return searchQuery;
    }


    protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult result){
        if (result instanceof UISearchDataResult && !result.isError()){
            UISearchDataResult searchResult = (UISearchDataResult) result;

            SearchDataModelMeta searchDataModelMeta = searchResult.getSearchDataModelMeta();
            // The link column must be switched on for the per-row links set below to appear in the
            // table.
            searchDataModelMeta.setIncludeLinkColumn(true);

            String searchQuery = widgetDataHandlerRequest.getParam("xplg_searchQuery");
            // The stored query goes through the two-argument updateSearchQuery overload once, and
            // the result is the shared base for every row link.
            searchQuery = updateSearchQuery(widgetDataHandlerRequest, searchQuery);
            // -1 marks a missing bound and is put into the link unchanged when there is no date
            // filter or it lacks a min or max date.
            long startTime = -1;
            long endTime = -1;

            DateFilter dateFilter = widgetDataHandlerRequest.getTimeFilter();
            if (dateFilter != null){
                Date minDate = dateFilter.getMinDate();
                if (minDate != null){
                    startTime = minDate.getTime();
                }
                Date maxDate = dateFilter.getMaxDate();
                if (maxDate != null){
                    endTime = maxDate.getTime();
                }
            }

            List<UISearchDataModelEventWrapper> eventWrappers = searchResult.getSearchResultEventWrappers();
            if (eventWrappers != null && eventWrappers.size() > 0){
                SearchResultTableDataRow tableRow = null;

                String currentSearchQuery = null;
                String groupBy = widgetDataHandlerRequest.getParam(PARAM_XPLG_GROUP_BY);
                if (groupBy == null || groupBy.length() == 0){
                    groupBy = DEFAULT_GROUP_BY;
                }

                for (int i = 0; i < eventWrappers.size(); ++i) {
                    // Each event of this result is cast to SearchResultTableDataRow; an event of
                    // any other type would throw ClassCastException here.
                    tableRow = (SearchResultTableDataRow)eventWrappers.get(i).getEvent();
                    // Every row restarts from the same base query, so one row's narrowing never
                    // carries over to the next.
                    currentSearchQuery = searchQuery;
                    String currentSearchQueryForJavaScript = currentSearchQuery;
                    currentSearchQueryForJavaScript = WebUtil.formatSearchTermForLink(currentSearchQueryForJavaScript,
                                                                                    true,
                                                                                    true);
                    // After link formatting, "&" is swapped for the XPLG_AMPERSAND marker so it is
                    // not read as a parameter separator inside the link's query string.
                    currentSearchQueryForJavaScript = ZalmerioUtil.replaceAll(currentSearchQueryForJavaScript, "&",
                                                                       "XPLG_AMPERSAND");
                    // Column 0 holds the group value, since the show clause lists the group-by
                    // column first.
                    String groupValueForJavaScript = escapeJavaScriptString(String.valueOf(tableRow.getValueAt(0)));
                    // Only "log", "apps" and "host" narrow the query; other values such as "none"
                    // or "Log" leave it as the base query. Example: query "error", row value
                    // "web1", groupBy "host" gives "(error) in host.web1".
                    if (groupBy.equals("log")){
                        currentSearchQueryForJavaScript = "(" + currentSearchQueryForJavaScript + ") " + "in" + " " + "log." + groupValueForJavaScript;
                    }else if (groupBy.equals("apps")){
                        currentSearchQueryForJavaScript = "(" + currentSearchQueryForJavaScript + ") " + "in" + " " + "apptag." + groupValueForJavaScript;
                    }else if (groupBy.equals("host")){
                        currentSearchQueryForJavaScript = "(" + currentSearchQueryForJavaScript + ") " + "in" + " " + "host." + groupValueForJavaScript;
                    }

                    int numberOfLinks = 1;
                    String links[] = new String[numberOfLinks];
                    String tooltips[] = new String[numberOfLinks];
                    String imagePaths[] = new String[numberOfLinks];

                    String fixedIntervalForCacheSearch = "";

                    String xplgTimeUnit = widgetDataHandlerRequest.getParam("xplg_timeUnit");
                    String xplgTimeAmount = widgetDataHandlerRequest.getParam("xplg_timeAmount");
                    String xplgTimeRange = widgetDataHandlerRequest.getParam("xplg_timeRange");

                    // An explicit time range wins, with "default" resolved to the gadget's actual
                    // range. Otherwise amount and unit must both be non-empty, e.g. "5" and "days"
                    // give "last5days". With neither, the interval stays empty.
                    if (xplgTimeRange != null && xplgTimeRange.length() > 0){
                        if (xplgTimeRange.equals("default")){
                            xplgTimeRange = WidgetsDataHelper.getGadgetActualTimeRange(xplgTimeRange, widgetDataHandlerRequest);
                        }

                        fixedIntervalForCacheSearch = xplgTimeRange;
                    }else if (xplgTimeAmount != null && xplgTimeAmount.length() > 0 && xplgTimeUnit != null && xplgTimeUnit.length() > 0){
                        fixedIntervalForCacheSearch = "last" + xplgTimeAmount + xplgTimeUnit;
                    }

                    int requestType = 2;
                    // The requester type stays 2 unless a non-empty user filter key is present or
                    // the request is live, in which case it becomes 4.
                    if ((widgetDataHandlerRequest.getUserFilterKey() != null && widgetDataHandlerRequest.getUserFilterKey().length() > 0) || widgetDataHandlerRequest.isLiveRequest()){
                        requestType = 4;
                    }

                    // The query and all free-text values are escaped or formatted before
                    // insertion, because they sit inside a single-quoted JavaScript string
                    // argument. The numeric times, requester type and cache flag are appended as
                    // they are.
                    links[0] = "javascript:openGadgetLink('[BASE_DIRECTORY]search/view/loadSearchModel.jsp?', 'searchQuery=" + currentSearchQueryForJavaScript + "&fixedIntervalForCacheSearch=" + escapeJavaScriptString(fixedIntervalForCacheSearch) + "&requesterType=" + requestType + "&startTime=" + startTime + "&endTime=" + endTime + "&validateCacheTimes=" + this.isDrillDownValidateCacheTimes() + "&gadgetId=" + escapeJavaScriptString(String.valueOf(widgetDataHandlerRequest.getGadgetId())) + "')";
                    tooltips[0] = "View in Search";

                    GridValueWrapper linkWrapper = GridValueWrapper.createImageLinkGridValueWrapper(links, null, null);
                    linkWrapper.addClassName("magnifying-glass-icon");
                    linkWrapper.setCustomType("link");
                    linkWrapper.setTarget(null);

                    tableRow.setLinkWrapper(linkWrapper);
                }
            }

            // The general link is set on every successful search result, even when there were no
            // rows to link.
            GridValueWrapper linkWrapper = createGeneralLinkWrapper(widgetDataHandlerRequest);
            result.setGeneralLinkWrapper(linkWrapper);

        }
    }


    protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest){
        return 2;
    }

    private static String escapeJavaScriptString(String value){
        if (value == null){
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++){
            char c = value.charAt(i);
            if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '%' || c == '\u2028' || c == '\u2029'){
                sb.append(String.format("\\u%04x", (int) c));
            }else{
                sb.append(c);
            }
        }
        return sb.toString();
    }


    /**
     * Parent messages and search query messages are merged. A new list is created only when the
     * parent returned null and query messages exist, so null comes back when the parent gave null
     * and the query has no messages.
     */
    public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest){
        List validationMessages = super.validateWidgetPrefs(widgetDataHandlerRequest);

        List searchQueryValidationMessages = validateSearchQuery(widgetDataHandlerRequest);
        if (searchQueryValidationMessages != null &&
                searchQueryValidationMessages.size() > 0){
            if (validationMessages == null){
                validationMessages = new ArrayList();
            }
            validationMessages.addAll(searchQueryValidationMessages);
        }

        return validationMessages;
    }

    protected boolean needToRunValidationResponse(){
        return true;
    }

    protected void updateRequest(SearchDataRequest request) {
        //no need to keep the doc scores list
        request.setKeepDocScoresList(false);
    }


}
