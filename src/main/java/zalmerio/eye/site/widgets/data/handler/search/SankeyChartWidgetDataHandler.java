/*
 * Rewrites a grouped search query so that a sankey chart can color its flows. The code takes the
 * last group-by clause of the query, parses it to get its columns, and checks that the column
 * count is within a configured range. It then adds an event-query expression built from the
 * widget's filter bands. The rewritten query, the color rules and theme flags are stored in the
 * handler request's params and ext data, and a failure at any step is logged instead of thrown.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import java.util.List;
import java.util.stream.Collectors;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.query.operation.GroupBySearchComputationOperation;
import zalmerio.eye.site.ui.charts.view.data.sankey.QueryColorWrapper;
import zalmerio.eye.site.ui.charts.view.data.sankey.QueryColorWrappers;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.site.widgets.gadgets.pojo.FilterBand;
import zalmerio.eye.site.widgets.gadgets.pojo.FilterBands;
import zalmerio.eye.util.StringUtil;

public class SankeyChartWidgetDataHandler extends DataSummaryChartWidgetDataHandler {

    /**
     * Alias given to the event-query expression that is added to the rewritten query, so each
     * grouped row carries its color data under this column name.
     */
    public static final String SANKEY_META_COLUMN_NAME = "sankeyMetaData";

    @Override
    public void updateRequestForSpecificGadget(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest) {
        String searchQuery = widgetDataHandlerRequest.getParam("xplg_searchQuery");

        // The original query is recorded only when it is non-empty; an empty or missing query
        // leaves the previous value in place.
        if (StringUtil.isNotEmpty(searchQuery)) {
            setOrigQuery(searchQuery);
        }

        // Multi-color mode is on only for the exact string "true"; null or any other value turns
        // it off.
        boolean useMultiColor = "true".equals(widgetDataRequest.getParam("useMultiColor"));
        widgetDataHandlerRequest.addExtData("xplg_sankeyColorScheme", useMultiColor);

        try {

            // Searching the lowercased query matches any casing, and lastIndexOf picks the final
            // group-by when the pipeline has several.
            int groupByIndex = searchQuery.toLowerCase().lastIndexOf("group by");

            // there is no group by so skip the rest
            if (groupByIndex <= 0) {
                return;
            }

            // The clause runs from "group by" to the next pipe, or to the end of the query; for "a
            // | group by host, log | order by x" it is "group by host, log ".
            int indexOfPipe = searchQuery.indexOf("|", groupByIndex);

            String operationData;
            if (indexOfPipe >= 0) {
                operationData = searchQuery.substring(groupByIndex, indexOfPipe);
            } else {
                operationData = searchQuery.substring(groupByIndex);
            }

            GroupBySearchComputationOperation groupBySearchComputationOperation = new GroupBySearchComputationOperation();
            groupBySearchComputationOperation.setOperationData(operationData);

            // A parse failure is only logged, and the column check below still runs on whatever
            // columns the operation holds.
            try {
                groupBySearchComputationOperation.updateData();
            } catch (Exception e) {
                log.error("Could not update data for sankey parsing", e);
            }

            SearchComputationColumnInfo[] operationColumns = groupBySearchComputationOperation.getOperationColumns();
            boolean hasError = checkForError(operationColumns, widgetDataRequest, widgetDataHandlerRequest);

            // Only the error message is set; the query is left unrewritten.
            if (hasError) {
                return;
            }

            // we should have more than enough when grouping
            widgetDataHandlerRequest.addParam("xplg_maxNumOfRecords", String.valueOf(100000), false);

            // The color metadata is computed on the last group-by column.
            SearchComputationColumnInfo lastCol = operationColumns[operationColumns.length - 1];

            String lastColName = lastCol.getColumnName();

            String filterBandsStr = widgetDataRequest.getParam("filterBands");
            FilterBands filterBands = GadgetsHelper.createFilterBandsFromJson(filterBandsStr);

            // When no filter bands can be built, the query stays unchanged but the record limit
            // above still applies.
            if (filterBands == null) {
                return;
            }

            List<FilterBand> bands = filterBands.getFilterBands();

            QueryColorWrappers queryColorWrappers = new QueryColorWrappers();

            for (int i = 0; i < bands.size(); i++) {
                FilterBand filterBand = bands.get(i);
                String filterQuery = filterBand.getFilter();
                String label = filterBand.getLabel();
                String colorIndex = filterBand.getColorIndex();

                // Earlier bands get higher priorities: with three bands, the priorities are 3, 2
                // and 1.
                queryColorWrappers.add(new QueryColorWrapper(filterQuery, bands.size() - i, label, colorIndex));
            }

            // A catch-all rule with priority -1, below every band, matches all rows and keeps
            // their default color.
            queryColorWrappers.add(new QueryColorWrapper("*", -1, "xplg_dontOverrideColor", "xplg_dontOverrideColor"));
            String eventsQueryInnerStr = queryColorWrappers.getQueryColorWrappers().stream().map(QueryColorWrapper::getEventQueryPart).collect(Collectors.joining(", "));

            String eventsQueryFormat = Configuration.getInstance().getPropertiesManager().getProperty("widget.charts.sankey.eventsQueryStrFormat", ", %s as %s in eventQuery format(%s)");

            // With the default format and a last column "host", this gives ", host as
            // sankeyMetaData in eventQuery format(part1, part2, ...)".
            String eventQuery = String.format(eventsQueryFormat, lastColName, SANKEY_META_COLUMN_NAME, eventsQueryInnerStr);

            // The expression goes right after the group-by clause, and any later pipeline stages
            // are appended unchanged after it.
            String newSearchString = searchQuery.substring(0, groupByIndex) + operationData + eventQuery;
            if (indexOfPipe >= 0) {
                newSearchString += searchQuery.substring(indexOfPipe);
            }

            widgetDataHandlerRequest.addParam("xplg_searchQuery", newSearchString);
            widgetDataHandlerRequest.addExtData("xplg_searchQuery", newSearchString);
            widgetDataHandlerRequest.addExtData("xplg_sankeyFilterQueryColors", queryColorWrappers);

            // add isDarkTheme
            widgetDataHandlerRequest.addExtData("xplg_isDarkTheme", widgetDataRequest.isDarkTheme());

        } catch (Exception e) {
            log.error("Could not update query for sankey", e);
        }
    }

    /**
     * Returns true, and sets the handler's error message, when the group-by column count is
     * outside the configured range; global-cache requests are never checked.
     */
    private boolean checkForError(SearchComputationColumnInfo[] operationColumns, WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest) {
        if (widgetDataRequest.isGlobalCache()) {
            return false;
        }
        // validate num of columns
        // first get from config file
        String[] numOfColsRange = Configuration.getInstance().getPropertiesManager().getProperty("widget.charts.sankey.numOfColumnsLimit", "2,5").split(",");

        int minNumOfColumns = 2;
        int maxNumOfColumns = 5;
        try {
            minNumOfColumns = Integer.parseInt(numOfColsRange[0]);
        } catch (Exception e) {
            // ignore
        }
        try {
            maxNumOfColumns = Integer.parseInt(numOfColsRange[1]);
        } catch (Exception e) {
            // ignore
        }

        if (!(operationColumns.length >= minNumOfColumns && operationColumns.length <= maxNumOfColumns)) {

            String errMsg = "Num of columns is " + operationColumns.length + " and it should be at least " + minNumOfColumns + " and no more than " + maxNumOfColumns;

            setErrMsg(errMsg);

            log.error(errMsg + widgetDataHandlerRequest.getGadgetId());
            return true;
        }

        return false;
    }
}
