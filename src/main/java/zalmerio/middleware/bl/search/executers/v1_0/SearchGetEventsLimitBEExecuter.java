/*
 * Builds the events-limit input widget for a structure layout by walking the search context,
 * layout context and search model, and returning null as soon as a piece is missing or the request
 * counts as a drill-down. executeSearchProcess reads the query type, collects the limit items and
 * the default limit for that type, and reads the stored limit context. getSelectedLimitValue then
 * picks the limit to highlight. getLimitInput fills a deep copy of the layout's limit widget with
 * one list entry per limit item.
 */
package zalmerio.middleware.bl.search.executers.v1_0;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.builder.SearchModelApplierUtil;
import zalmerio.eye.search.common.eventlimit.EventLimitationMenuItemDefaults;
import zalmerio.eye.search.common.eventlimit.LimitItem;
import zalmerio.eye.search.common.eventlimit.SearchEventLimiter;
import zalmerio.eye.search.context.SearchUIInputContext;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.ui.layout.SearchLayoutContext;
import zalmerio.eye.util.JSONUtil;
import zalmerio.middleware.bl.commons.layout.pojo.StructureLayout;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

/**
 * return the EventsLimit template 
 */
public class SearchGetEventsLimitBEExecuter extends SearchBEExecuter {

    public SearchGetEventsLimitBEExecuter(HttpServletRequest request, SearchConfigWrapper config) {
        super(request, config);
    }

    @Override
    protected Object executeSearchProcess() throws Exception {

        // result is never assigned, so every early exit below returns null, meaning no widget is
        // sent.
        ObjectNode result = null;

        SearchContext context = getSearchContext();
        if (context == null) {
            return result;
        }

        SearchLayoutContext layoutContext = context.getLayoutContext();
        if (layoutContext == null) {
            return result;
        }

        if (layoutContext.getLayout() instanceof StructureLayout structureLayout) {
            SearchModel searchModel = handler.getModel();
            if (searchModel == null) {
                return result;
            }
            if (searchModel.getSearchPlusModel() == null) {
                return result;
            }

            // A request counts as a drill-down when the model's requester type is 2, or when the
            // execution context's requester type is in the configured set, which defaults to just
            // "2".
            if (searchModel.getRequesterType() == 2 ||
                Configuration.getInstance()
                             .getPropertiesManager()
                             .getPropertyAsStringSet("complexQuery.searchLimitation.drillDownRequestTypes", String.valueOf(2))
                             .contains(String.valueOf(searchModel.getContext().getExecutionContext().getRequesterType()))
            ) {
                //drilldown requests are not limited
                searchModel.getContext().getExecutionContext().reset();
                // Only this path resets the execution context before returning; the other null
                // returns leave it untouched.
                return result;
            }

            ComplexSearchQuery complexSearchQuery = searchModel.getSearchPlusModel().getComplexSearchQuery();
            if (complexSearchQuery == null) {
                return result;
            }

            String queryType = complexSearchQuery.getQueryTypeForLimitation();

            List<LimitItem> limits = new ArrayList<>();
            // limits starts empty and is filled by this call, because getLimitInput later renders
            // one entry per item; the returned value is the default limit for this query type.
            Long eventsLimitDefaultValue = SearchModelApplierUtil.getEventsLimitDefaultValueByType(queryType, limits);

            // The returned context may be null; getSelectedLimitValue treats null as no stored
            // choice yet.
            SearchUIInputContext<Long> limitContext = SearchModelApplierUtil.getAndUpdateContextWithEventsLimit(context, queryType);

            Long selectedLimitValue = getSelectedLimitValue(limitContext, eventsLimitDefaultValue, queryType);
            // A null selection means there is no limit to highlight, so no widget is built.
            if (selectedLimitValue == null) {
                return result;
            }

            Map<String, ObjectNode> widgets = structureLayout.getWidgets();
            ObjectNode defaultEventsLimitInputsWidgetIdObj = widgets.get("DEFAULT_EVENTS_LIMIT_INPUTS_WIDGET_ID");
            if (defaultEventsLimitInputsWidgetIdObj == null) {
                return result;
            }
            return getLimitInput(defaultEventsLimitInputsWidgetIdObj, limits, selectedLimitValue, queryType);
        }
        return result;
    }

    /**
     * Picks the limit to mark as selected. With no context, the default is used only if
     * shouldLimitEvents accepts it, otherwise null. A context stored for the same query type
     * supplies its own value, which may be null. A context for another query type gives null. For
     * example, a context saved for query type "a" while queryType is "b" yields null, and
     * executeSearchProcess returns null.
     */
    private Long getSelectedLimitValue(SearchUIInputContext<Long> limitContext, Long eventsLimitDefaultValue, String queryType) {

        Long selectedLimitValue = null;
        if (limitContext == null) {
            //no context yet: only a configured default limit is selected
            if (SearchEventLimiter.shouldLimitEvents(eventsLimitDefaultValue)) {
                selectedLimitValue = eventsLimitDefaultValue;
            }
        } else if (limitContext.getQueryType() != null && limitContext.getQueryType().equals(queryType)) {
            //we have context for the query type
            selectedLimitValue = limitContext.getValue();
        } else {
            selectedLimitValue = null;

        }
        return selectedLimitValue;
    }

    private ObjectNode getLimitInput(ObjectNode defaultEventsLimitInputsWidgetIdObj, List<LimitItem> limits, Long selectedLimitValue, String queryType) {
        // The copy keeps the layout's shared widget template intact while its entries are cleared
        // and rebuilt below.
        ObjectNode result = defaultEventsLimitInputsWidgetIdObj.deepCopy();
        JsonNode inputsNode = result.get("inputs");
        if (inputsNode instanceof ArrayNode inputsArray) {
            if (inputsArray.isEmpty()) {
                return result;
            }
            // Only the first input is rewritten; any further inputs stay as in the template.
            JsonNode limitInput = inputsArray.get(0);
            JsonNode listEntriesNode = limitInput.get("listEntries");
            if (listEntriesNode instanceof ArrayNode listEntries) {

                // With no limit items there is no maximum, so the copy is returned with its
                // template entries still in place.
                Optional<Long> max = limits.stream().map(LimitItem::value).max(Long::compare);
                if (max.isEmpty()) {
                    return result;
                }
                long maxLimitSize = max.get();

                EventLimitationMenuItemDefaults eventLimitationMenuItemDefaults = SearchModelApplierUtil.getLimitListDefaultTemplates();

                // Template entries are dropped before this point so only generated entries remain.
                listEntries.removeAll();

                String valueAsStr = String.valueOf(selectedLimitValue);

                boolean showDebugInfo = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.searchLimitation.showDebugInfo", false);

                for (LimitItem limitItem : limits) {
                    // Each entry comes from the with-limit or no-limit template, depending on
                    // shouldLimitEvents for the item's value, with its placeholders replaced. The
                    // debug text is empty unless the showDebugInfo property is set.
                    ObjectNode listEntry = JSONUtil.replaceValues(
                        SearchEventLimiter.shouldLimitEvents(limitItem.value()) ?
                            eventLimitationMenuItemDefaults.withLimit() :
                            eventLimitationMenuItemDefaults.noLimit(),
                        "XPLG_LIMIT_INPUT_VALUE", limitItem.value(),
                        "XPLG_LIMIT_INPUT_MAX_VALUE", maxLimitSize,
                        "XPLG_LIMIT_INPUT_DISPLAY_VALUE", limitItem.name(),
                        "XPLG_LIMIT_INPUT_DEBUG_INFO", showDebugInfo ? "(queryType = " + queryType + ")" : ""
                        );
                    // Selection compares text forms. With selected value 1000, an entry whose
                    // value reads "1000" is marked selected. Several items with that value would
                    // all be marked.
                    listEntry.put("selected", valueAsStr.equals(listEntry.get("value").asText()));
                    listEntries.add(listEntry);
                }

            }

            // The copy is returned even when listEntries is not an array, in which case it is
            // unchanged.
            return result;

        }
        return result;
    }

}
