/*
 * Serves chart widgets that count search results grouped by log, app tag, host or not grouped at
 * all. Building the request sets defaults for the group-by, graph-type and stacking params. The
 * group-by param is then read back both when the summary pipeline is added to the search query and
 * when drill-down links are attached to the result, and each read falls back to "log". Each result
 * row gets a link that reopens the search, scoped to that row's group value and to the widget's
 * time window, and the whole result also gets a general link. Validation adds search-query
 * messages to the inherited ones.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

public class SearchResultChartWidgetDataHandler extends SearchWidgetDataHandler {

    public static final String PARAM_XPLG_GROUP_BY = "xplg_groupBy";
    public static final String PARAM_XPLG_GRAPH_TYPE = "xplg_graphType";

    public static final String DEFAULT_GROUP_BY = "log";
    public static final String DEFAULT_GRAPH_TYPE = "bar";

    @Override
    public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
        WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);

        updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);

        // When the search query cannot be set, the request is returned with only its basic fields,
        // and no group-by, graph or time settings.
        boolean success = updateSearchQuery(widgetDataRequest, widgetDataHandlerRequest);
        if (!success) {
            return widgetDataHandlerRequest;
        }

        //group by
        //this is also the hidden search view type
        String groupBy = widgetDataRequest.getParam(PARAM_XPLG_GROUP_BY);
        // The view group type is used only when the group-by param is absent; an empty group-by
        // also falls through to "log" below.
        if (groupBy == null) {
            groupBy = widgetDataRequest.getParam("xplg_viewGroupType");
        }
        if (groupBy == null || groupBy.length() == 0) {
            groupBy = "log";
        }
        widgetDataHandlerRequest.addParam(PARAM_XPLG_GROUP_BY, groupBy);

        // graph type
        String xplgGraphType = widgetDataRequest.getParam(PARAM_XPLG_GRAPH_TYPE);
        if (xplgGraphType != null && xplgGraphType.length() > 0) {
            widgetDataHandlerRequest.addParam(PARAM_XPLG_GRAPH_TYPE, xplgGraphType, false);
        } else {
            // An empty graph type is treated like a missing one and becomes "bar".
            widgetDataHandlerRequest.addParam(PARAM_XPLG_GRAPH_TYPE, DEFAULT_GRAPH_TYPE, false);
        }

        // stacked type
        String columnType = widgetDataRequest.getParam("column.type");
        String areaType = widgetDataRequest.getParam("area.stack.type");
        // A present column type takes precedence: the area stack type is read only when
        // column.type is null, even if the column type is not stacked.
        if (columnType != null) {
            if (columnType.indexOf("stacked") != -1) {
                widgetDataHandlerRequest.addParam("xplg_stacked", "true");
            }
        } else if (areaType != null) {
            if (areaType.indexOf("stacked") != -1) {
                widgetDataHandlerRequest.addParam("xplg_stacked", "true");
            }
        }

        updateMaxNumOfRecords(widgetDataRequest, widgetDataHandlerRequest, true);
        updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);
        updateUiUserContext(widgetDataRequest, widgetDataHandlerRequest);

        // Enables item clicks on the built request.
        widgetDataHandlerRequest.setAllowItemClick(true);

        return widgetDataHandlerRequest;
    }

    @Override
    protected String createGenerateSearchDataRequestQuery(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchKey) {
        String searchQuery = super.createGenerateSearchDataRequestQuery(widgetDataHandlerRequest, searchKey);

        // A null base query is passed on as null, with no pipeline added.
        if (searchQuery == null) {
            return null;
        }

        String groupBy = widgetDataHandlerRequest.getParam(PARAM_XPLG_GROUP_BY);
        if (groupBy == null || groupBy.length() == 0) {
            groupBy = "log";
        }

        String groupByClause = groupBy;

        // Log grouping also groups by log id, so logs with the same name stay apart, while only
        // the log column is shown.
        if (groupByClause.equalsIgnoreCase("log")) {
            groupByClause += ",searchSummary.column.log id";
        }

        if (groupByClause.equals("none")) {
            searchQuery += "| sum searchSummary.column.total | show column.sum as Count | order by Count desc";
        } else {
            // For groupBy "host" this appends "| sum searchSummary.column.total | group by
            // searchSummary.column.host | show column.host,column.sum as Count | order by Count
            // desc".
            searchQuery += "| sum searchSummary.column.total | group by searchSummary.column." + groupByClause + " | show column." + groupBy + ",column.sum as Count | order by Count desc";
        }

        return searchQuery;
    }

    @Override
    protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult result) {
        // Links are added only to successful search results; other result types are left
        // unchanged.
        if (!(result instanceof UISearchDataResult) || result.isError()) {
            return;
        }

        UISearchDataResult searchResult = (UISearchDataResult) result;

        SearchDataModelMeta searchDataModelMeta = searchResult.getSearchDataModelMeta();
        searchDataModelMeta.setIncludeLinkColumn(true);

        String searchQuery = widgetDataHandlerRequest.getParam("xplg_searchQuery");
        // This return also skips the general link wrapper set at the end of the method.
        if (searchQuery == null) {
            return;
        }

        searchQuery = updateSearchQuery(widgetDataHandlerRequest, searchQuery);

        // -1 marks an open bound when the time filter is missing or has no min or max date.
        long startTime = -1;
        long endTime = -1;

        DateFilter dateFilter = widgetDataHandlerRequest.getTimeFilter();

        if (dateFilter != null) {
            Date minDate = dateFilter.getMinDate();
            if (minDate != null) {
                startTime = minDate.getTime();
            }
            Date maxDate = dateFilter.getMaxDate();
            if (maxDate != null) {
                endTime = maxDate.getTime();
            }
        }

        List<UISearchDataModelEventWrapper> eventWrappers = searchResult.getSearchResultEventWrappers();

        GridValueWrapper linkWrapper;

        if (eventWrappers != null && eventWrappers.size() > 0) {
            SearchResultTableDataRow tableRow = null;

            String[] links;
            String[] tooltips;
            String[] imagePaths;
            int numberOfLinks;

            String currentSearchQuery = null;

            String groupBy = widgetDataHandlerRequest.getParam(PARAM_XPLG_GROUP_BY);
            if (groupBy == null || groupBy.length() == 0) {
                groupBy = "log";
            }

            for (int i = 0; i < eventWrappers.size(); i++) {
                // Each row is cast to a table row; its first column holds the group value used for
                // scoping.
                tableRow = (SearchResultTableDataRow) eventWrappers.get(i).getEvent();

                currentSearchQuery = searchQuery;

                currentSearchQuery = WebUtil.formatSearchTermForLink(currentSearchQuery, false, true);

                //drill down on this row: handle & sign
                currentSearchQuery = ZalmerioUtil.replaceAll(currentSearchQuery, "&", "XPLG_AMPERSAND");

                // The query is scoped to the row's value for log, apps and host. For any other
                // groupBy, including "none", the link reopens the unscoped query.
                if (groupBy.equals("log")) {
                    currentSearchQuery = "(" + currentSearchQuery + ") in log." + encodeLinkValue(String.valueOf(tableRow.getValueAt(0)));
                } else if (groupBy.equals("apps")) {
                    currentSearchQuery = "(" + currentSearchQuery + ") in apptag." + encodeLinkValue(String.valueOf(tableRow.getValueAt(0)));
                } else if (groupBy.equals("host")) {
                    currentSearchQuery = "(" + currentSearchQuery + ") in host." + encodeLinkValue(String.valueOf(tableRow.getValueAt(0)));
                }

                numberOfLinks = 1;
                links = new String[numberOfLinks];
                tooltips = new String[numberOfLinks];
                imagePaths = new String[numberOfLinks];

                String fixedIntervalForCacheSearch = "";
                String xplgTimeUnit = widgetDataHandlerRequest.getParam("xplg_timeUnit");
                String xplgTimeAmount = widgetDataHandlerRequest.getParam("xplg_timeAmount");
                String xplgTimeRange = widgetDataHandlerRequest.getParam("xplg_timeRange");
                // An explicit time range wins, and "default" is resolved to the gadget's actual
                // range. Otherwise amount and unit are joined, so "15" and "minutes" give
                // "last15minutes". If neither is set, the interval stays empty.
                if (xplgTimeRange != null && xplgTimeRange.length() > 0) {
                    if (xplgTimeRange.equals("default")) {
                        xplgTimeRange = WidgetsDataHelper.getGadgetActualTimeRange(xplgTimeRange, widgetDataHandlerRequest);
                    }
                    fixedIntervalForCacheSearch = xplgTimeRange;
                } else if (xplgTimeAmount != null && xplgTimeAmount.length() > 0 && xplgTimeUnit != null && xplgTimeUnit.length() > 0) {
                    fixedIntervalForCacheSearch = "last" + xplgTimeAmount + xplgTimeUnit;
                }

                int requestType;
                // A non-empty user filter key or a live request selects request type 4; all other
                // requests use 2.
                if ((widgetDataHandlerRequest.getUserFilterKey() != null && widgetDataHandlerRequest.getUserFilterKey().length() > 0) || widgetDataHandlerRequest.isLiveRequest()) {
                    requestType = 4;
                } else {
                    requestType = 2;
                }

                // The URL is built as a javascript call that includes the scoped query, the
                // encoded interval, the time bounds, the cache-validation flag and the gadget id.
                links[0] = "javascript:openGadgetLink('[BASE_DIRECTORY]search/view/loadSearchModel.jsp?', 'searchQuery=" + currentSearchQuery + "&fixedIntervalForCacheSearch=" + encodeLinkValue(fixedIntervalForCacheSearch) + "&requesterType=" + requestType + "&startTime=" + startTime + "&endTime=" + endTime + "&validateCacheTimes=" + isDrillDownValidateCacheTimes() + "&gadgetId=" + widgetDataHandlerRequest.getGadgetId() + "')";
                tooltips[0] = "View in Search";
                imagePaths[0] = "[BASE_DIRECTORY]images/widgets/dashboard/gadget/tableRowZoom.gif";

                linkWrapper = GridValueWrapper.createImageLinkGridValueWrapper(links, tooltips, imagePaths);

                linkWrapper.setTarget(null);

                tableRow.setLinkWrapper(linkWrapper);
            }
        }

        //search data link
        linkWrapper = createGeneralLinkWrapper(widgetDataHandlerRequest);

        //search data href
        result.setGeneralLinkWrapper(linkWrapper);
    }


    /**
     * URL-encodes a link value as UTF-8; the empty-string fallback applies only if that charset is
     * rejected.
     */
    private static String encodeLinkValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    @Override
    protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        // The response type follows the graph type set when the request was built, which is "bar"
        // by default.
        String graphType = widgetDataHandlerRequest.getParam(PARAM_XPLG_GRAPH_TYPE);
        return getWidgetDataResponseTypeByDataGraphType(graphType);
    }

    @Override
    public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        // The list is created only when search-query messages exist, so the result can be null
        // when neither source reports anything.
        List validationMessages = super.validateWidgetPrefs(widgetDataHandlerRequest);
        List searchQueryValidationMessages = validateSearchQuery(widgetDataHandlerRequest);
        if (searchQueryValidationMessages != null && searchQueryValidationMessages.size() > 0) {
            if (validationMessages == null) {
                validationMessages = new ArrayList();
            }
            validationMessages.addAll(searchQueryValidationMessages);
        }
        return validationMessages;
    }

    @Override
    protected void updateRequest(SearchDataRequest request) {
        //there is no need to keep docScores
        request.setKeepDocScoresList(false);
    }
}
