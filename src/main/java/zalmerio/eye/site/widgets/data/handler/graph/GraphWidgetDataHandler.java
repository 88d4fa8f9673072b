/*
 * Turns a widget data request into the inputs for a graph search of one log type. The log type
 * comes from the "xplg_graph" parameter or from a trailing "graph <type>" stage of the search
 * query. UI input values are parsed as a query filter against that log type's record mask and
 * flattened into node type → property name → filter function → values. That map becomes a chain of
 * filter nodes, optionally placed under a time range node. createWidgetDataHandlerRequest must run
 * before createWidgetUIData, because the latter reads the logType, filterGraph, startTime and
 * endTime fields that the former sets on this instance.
 */
package zalmerio.eye.site.widgets.data.handler.graph;

import com.zalmerio.graph.enums.GraphFilterFuncName;
import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.pojos.GraphEntityFilter;
import com.zalmerio.graph.pojos.TimeRange;
import com.zalmerio.graph.utils.CommonGraphUtil;
import com.zalmerio.redisgraph.ZalmerioGraph;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

import zalmerio.eye.audity.GraphWidgetDataHandlerRequest;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoRequest;
import zalmerio.eye.data.filters.query.inputs.InputQueryValue;
import zalmerio.eye.graph.GraphUtil;
import zalmerio.eye.graph.pojos.UISearchResultInitRequest;
import zalmerio.eye.search.SearchQueryParseRequest;
import zalmerio.eye.search.ui.model.result.UISearchGraphDataResult;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;
import zalmerio.eye.site.widgets.view.common.uiinputs.util.WidgetsViewUIInputsUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.search.SearchTerm;

public abstract class GraphWidgetDataHandler extends WidgetDataHandler {

    public static final String
            PARAM_BASE_DIRECTORY = "baseDirectory",
            PARAM_WINDOW_WIDTH = "windowWidth",
            PARAM_WINDOW_HEIGHT = "windowHeight";

    /**
     * Maps a SearchTerm op type to a graph filter function: op type 1 and CONTAIN_OP_TYPE are
     * listed, and fillMapWithInputFilters falls back to EQUALS for any other op type.
     */
    private static Map<Integer, GraphFilterFuncName> opTypeToFuncName = new HashMap<>();

    static {
        opTypeToFuncName.put(1, GraphFilterFuncName.EQUALS);
        opTypeToFuncName.put(SearchTerm.CONTAIN_OP_TYPE, GraphFilterFuncName.CONTAINS);
    }

    /**
     * Per-request state written by createWidgetDataHandlerRequest and buildFilterGraph and read
     * later by createWidgetUIData; startTime and endTime are only assigned when a time filter is
     * present.
     */
    protected String logType;
    protected Graph<GraphNode, GraphEdge> filterGraph;
    protected Long startTime = null, endTime = null;

    @Override
    public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
        WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
        updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);

        // Each optional parameter is copied only when the incoming request carries it, so an
        // absent value never appears as a null parameter.
        String baseDirectory = widgetDataRequest.getParam(PARAM_BASE_DIRECTORY);
        if (baseDirectory != null) {
            widgetDataHandlerRequest.addParam(PARAM_BASE_DIRECTORY, baseDirectory, false);
        }

        String windowWidth = widgetDataRequest.getParam(PARAM_WINDOW_WIDTH);
        if (windowWidth != null) {
            widgetDataHandlerRequest.addParam(PARAM_WINDOW_WIDTH, windowWidth, false);
        }

        String windowHeight = widgetDataRequest.getParam(PARAM_WINDOW_HEIGHT);
        if (windowHeight != null) {
            widgetDataHandlerRequest.addParam(PARAM_WINDOW_HEIGHT, windowHeight, false);
        }

        // An explicit graph parameter wins; otherwise the last pipe stage of the search query
        // decides, e.g. "error | graph net" splits to " graph net", trims and splits to ["graph",
        // "net"], giving logType "net"; any other shape of the last stage leaves logType
        // unchanged.
        String graphLogType = widgetDataRequest.getParam("xplg_graph");
        if (StringUtil.isNotEmpty(graphLogType)) {
            logType = graphLogType;
        } else {
            String[] split = widgetDataRequest.getParam("xplg_searchQuery").split("\\|");
            String[] split1 = split[split.length - 1].trim().split("\\s+");

            if (split1.length == 2 && "graph".equals(split1[0])) {
                logType = split1[1];
            }
        }

        // The time filter has to be resolved first because the filter graph embeds its min and max
        // dates.
        updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);
        DateFilter timeFilter = widgetDataHandlerRequest.getTimeFilter();
        filterGraph = getFilterGraphFromInputs(widgetDataRequest, timeFilter);

        widgetDataHandlerRequest.setUseCache(false);

        return widgetDataHandlerRequest;
    }

    /**
     * Returns null when there are no input filters and no time node applies, as decided in
     * buildFilterGraph.
     */
    protected Graph<GraphNode, GraphEdge> getFilterGraphFromInputs(WidgetDataRequest widgetDataRequest, DateFilter timeFilter) {
        // Keyed by graph node type, then property name; each FuncNamesVsValues groups the values
        // by filter function.
        Map<String, Map<String, FuncNamesVsValues>> graphTypeToPropertyNameVsFuncNamesAndPropertyValues = new HashMap<>();

        WidgetDataFilter widgetDataFilter = widgetDataRequest.getUserDataFilter();
        if (widgetDataFilter != null) {
            WidgetsViewUIInputs uiInputs = widgetDataFilter.getUiInputs();
            if (uiInputs != null) {
                convertUiInputsToMap(widgetDataRequest, uiInputs, graphTypeToPropertyNameVsFuncNamesAndPropertyValues);
            }
        }

        Graph<GraphNode, GraphEdge> filterGraph =
                buildFilterGraph(graphTypeToPropertyNameVsFuncNamesAndPropertyValues, logType, timeFilter);
        GraphUtil.recalculateNodeIds(filterGraph);
        return filterGraph;
    }

    private void convertUiInputsToMap(WidgetDataRequest widgetDataRequest, WidgetsViewUIInputs uiInputs,
                                      Map<String, Map<String, FuncNamesVsValues>> graphTypeToPropertyNameVsFuncNamesAndPropertyValues) {
        GraphStructuresManager graphStructuresManager = GraphStructuresManager.getInstance();
        String[] graphNodeTypes = graphStructuresManager.getGraphNodeTypes(logType);

        // Every node type of the log type is pre-seeded with an empty map, so
        // fillMapWithInputFilters can look up a type's map directly and buildFilterGraph gets a
        // node per type.
        for (String graphNodeType : graphNodeTypes) {
            graphTypeToPropertyNameVsFuncNamesAndPropertyValues.put(graphNodeType, new HashMap<>());
        }

        try {
            QueryFilterParser parser = new QueryFilterParser();

            //(id = 1 OR id = 2 OR id = 3) AND (t1.p1 = a)
            String query = graphStructuresManager.getUiInputsQuery(logType);
            RecordMask recordMask = graphStructuresManager.getRecordMask(logType); //original source mask - to be able to link filter to node
            SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(widgetDataRequest.getUserContext(), null);
            if (widgetDataRequest.isPredefined()) {
                parseRequest.setInoreWriteError(true);
            }

            // The inputs request built from the UI inputs is handed to the parser before parsing,
            // so the configured query is parsed with the user's current input values.
            WidgetsViewUIInputsUtil.updateInputQueryInfoRequest(parseRequest, uiInputs);
            InputQueryInfoRequest inputsRequest = parseRequest.getInputRequest();
            parser.setInputsRequest(inputsRequest);
            AbstractQueryFilter abstractQueryFilter = parser.parseQuery(query, recordMask);
            abstractQueryFilter.update();
            SearchTerm filterEntriesAsSearchTerm = abstractQueryFilter.getFilterEntriesAsSearchTerm();
            // The walk starts with no inherited columns, so the root term's own columns are used
            // for it and passed down to its children.
            fillMapWithInputFilters(filterEntriesAsSearchTerm, null, recordMask, graphTypeToPropertyNameVsFuncNamesAndPropertyValues);
        } catch (Exception e) {
            // Any parse or lookup failure surfaces as an unchecked exception that keeps the
            // original cause.
            throw new IllegalStateException("Failed to build graph filters from UI inputs", e);
        }
    }

    protected Graph<GraphNode, GraphEdge> buildFilterGraph(
            Map<String, Map<String, FuncNamesVsValues>> graphTypeToPropertyNameVsFuncNamesAndPropertyValues,
            String logType, DateFilter timeFilter) {

        // The raw cast is needed because ZalmerioGraph is not declared with these node and edge type
        // arguments.
        Graph<GraphNode, GraphEdge> filterGraph = (Graph) new ZalmerioGraph();
        // nodeToInsertUnder is the current tail of the chain that each new filter node is hung
        // under; it starts at the root and moves down as nodes are added.
        GraphNode nodeToInsertUnder = filterGraph.getRoot();
        boolean isInsertUnderRoot = true;

        boolean timeNodeSpecified = GraphStructuresManager.getInstance().isTimeNodeSpecified(logType);
        boolean hasTimeFilter = timeFilter != null;

        if (hasTimeFilter) {
            Date minDate = timeFilter.getMinDate(), maxDate = timeFilter.getMaxDate();
            // Both bounds are epoch milliseconds; they are kept in fields even when no time node
            // is added, so createWidgetUIData can still pass the range.
            startTime = minDate.getTime();
            endTime = maxDate.getTime();

            // A time node is only added when the log type declares one; it then becomes the parent
            // of the first type node.
            if (timeNodeSpecified) {
                GraphNode timeFilterNode = CommonGraphUtil.getFilterNode(
                        "time",
                        "time",
                        GraphFilterFuncName.RANGE,
                        new Long[]{startTime, endTime});

                nodeToInsertUnder.addChild("timeFilterEdgeId", timeFilterNode);
                nodeToInsertUnder = timeFilterNode;
                isInsertUnderRoot = false;
            }
        }

        // Inputs count as present when at least one node type has a non-empty property map.
        boolean hasAnyInputs = graphTypeToPropertyNameVsFuncNamesAndPropertyValues.values().stream().anyMatch(MapUtils::isNotEmpty);
        // With no inputs, a graph holding just the time node is still useful; otherwise null is
        // returned to mean no filtering at all.
        if (!hasAnyInputs) {
            if (hasTimeFilter && timeNodeSpecified) {
                return filterGraph;
            } else {
                return null;
            }

        }
        String[] graphNodeTypes = GraphStructuresManager.getInstance().getGraphNodeTypes(logType);

        // Builds the chain root → [time] → first type → second type …; a type with no properties
        // still gets a node, just without filters.
        for (String graphNodeType : graphNodeTypes) {
            GraphNode filterNodeWithType = CommonGraphUtil.createShouldNotReturnNode(graphNodeType);

            Map<String, FuncNamesVsValues> propertyNameVsFuncNamesAndPropertyValues = graphTypeToPropertyNameVsFuncNamesAndPropertyValues.get(graphNodeType);
            // One filter is made per function and value pair, e.g. a property with EQUALS {a, b}
            // and CONTAINS {c} gets three filters.
            propertyNameVsFuncNamesAndPropertyValues.forEach((propertyName, funcNamesAndPropertyValues) -> {
                List<GraphEntityFilter<String>> filtersForPropertyName = new LinkedList<>();
                funcNamesAndPropertyValues.getFuncNameVsValues().forEach((funcNames, propertyValues) -> {
                    propertyValues.forEach(propertyValue -> {
                        GraphEntityFilter<String> filterForPropertyName = CommonGraphUtil.createFilterForPropertyName(funcNames, new String[]{propertyValue});
                        filtersForPropertyName.add(filterForPropertyName);
                    });

                });
                //add the collected inputs for this property
                filterNodeWithType.addProperty(propertyName, filtersForPropertyName);
            });

            GraphUtil.addFilterNodeToGraph(filterGraph, nodeToInsertUnder, filterNodeWithType, !isInsertUnderRoot);
            if (!isInsertUnderRoot) {
                // Within this chain each non-root parent receives exactly one child, so its first
                // child edge is the one just linked, and that edge is marked as not returned.
                String edgeId = nodeToInsertUnder.getChildren().keySet().iterator().next();
                CommonGraphUtil.markAsDontReturn(filterGraph.getEdges().get(edgeId));
            }

            isInsertUnderRoot = false;
            nodeToInsertUnder = filterNodeWithType;
        }

        return filterGraph;
    }

    /**
     * Recursively walks the search term tree and records each term's value under the node type and
     * property named by its column. A child inherits the nearest ancestor's columns when those are
     * set, otherwise its own term's columns are used.
     */
    private void fillMapWithInputFilters(SearchTerm searchTerm, int[] prevColumns,
                                         RecordMask recordMask, Map<String, Map<String, FuncNamesVsValues>> graphTypeToPropertyNameVsFuncNamesAndPropertyValues) {
        int[] currColumns = searchTerm.getColumns();

        if (searchTerm.hasChildren()) {
            for (SearchTerm childTerm : searchTerm.getChildren()) {
                fillMapWithInputFilters(childTerm, prevColumns != null ? prevColumns : currColumns, recordMask, graphTypeToPropertyNameVsFuncNamesAndPropertyValues);
            }
        }

        if (prevColumns == null) {
            prevColumns = currColumns;
        }
        // A term with no columns anywhere above it has no column to map to, so it adds nothing.
        if (prevColumns == null) {
            return;
        }
        String columnName = recordMask.getMaskColumn(prevColumns[0]).getName();

        // The mask column name is read as "type.property", e.g. "t1.p1" gives node type "t1" and
        // property "p1"; only the first column of the term is used.
        String[] graphTypeVsPropertyName = columnName.split("\\.");
        String graphType = graphTypeVsPropertyName[0], propertyName = graphTypeVsPropertyName[1];

        int opType = searchTerm.getOpType();
        GraphFilterFuncName funcName = opTypeToFuncName.getOrDefault(opType, GraphFilterFuncName.EQUALS);
        String propertyValue = searchTerm.getTerm();

        // Terms without a value add nothing, and putIfAbsent keeps values already collected for
        // the same property.
        if (propertyValue != null) {
            graphTypeToPropertyNameVsFuncNamesAndPropertyValues.get(graphType).putIfAbsent(propertyName, new FuncNamesVsValues());

            graphTypeToPropertyNameVsFuncNamesAndPropertyValues.get(graphType).get(propertyName).addValue(funcName, propertyValue);
        }
    }

    /**
     * Groups the values of one property by filter function; values are held in a HashSet, so
     * repeated values collapse into one filter and their order is not fixed.
     */
    protected static class FuncNamesVsValues {
        Map<GraphFilterFuncName, Collection<String>> funcNameVsValues = new HashMap<>();

        void addValue(GraphFilterFuncName funcName, String value) {
            funcNameVsValues.putIfAbsent(funcName, new HashSet<>());
            funcNameVsValues.get(funcName).add(value);
        }

        /**
         * Returns null when no value was recorded for that function.
         */
        public Collection<String> getValues(GraphFilterFuncName funcName) {
            return funcNameVsValues.get(funcName);
        }

        public Map<GraphFilterFuncName, Collection<String>> getFuncNameVsValues() {
            return funcNameVsValues;
        }

        public void setFuncNameVsValues(Map<GraphFilterFuncName, Collection<String>> funcNameVsValues) {
            this.funcNameVsValues = funcNameVsValues;
        }
    }

    @Override
    protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest) {


        // startTime and endTime can still be null here when the request had no time filter;
        // filterGraph can also be null.
        UISearchResultInitRequest initRequest = new UISearchResultInitRequest(logType, filterGraph, TimeRange.of(startTime, endTime));
        return new UISearchGraphDataResult(initRequest);
    }



    @Override
    protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        return RESPONSE_TYPE_DATA_GRAPH_CHART;
    }

    /**
     * Ignores its argument and returns an empty request.
     */
    protected GraphWidgetDataHandlerRequest createGraphWidgetDataHandlerRequest(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        return new GraphWidgetDataHandlerRequest();
    }



    @Override
    protected WidgetDataResponse createWidgetDataResponseByType(int responseType,
                                                                WidgetDataHandlerRequest widgetDataHandlerRequest,
                                                                UIDataResult uiDataResult) {
        WidgetDataResponse widgetDataResponse = WidgetsDataHelper.getGraphWidgetDataResponse(responseType, widgetDataHandlerRequest, uiDataResult);
        // A null response from the helper is returned as is, without being updated.
        if (widgetDataResponse != null) {
            updateWidgetDataResponse(widgetDataResponse, widgetDataHandlerRequest);
            //for now - store json data
            widgetDataResponse.setWriteToUserData(true);
        }
        return widgetDataResponse;
    }

    /**
     * Standalone check that parses a sample query with the input "user" bound to "Alice" and no
     * record mask, then prints the parsed filter; exceptions are printed rather than thrown.
     */
    public static void main(String[] args) {
        String query = "(t1.p1 = [XI:user] OR t1.p1 = Bob) AND (t2.p2 = a)";

        SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(null, query);
        QueryFilterParser parser = new QueryFilterParser();
        try {
            InputQueryInfoRequest inputsRequest = new InputQueryInfoRequest();
            inputsRequest.addInputValue("user", new InputQueryValue("user", "Alice"));
            parser.setInputsRequest(inputsRequest);
            AbstractQueryFilter abstractQueryFilter = parser.parseQuery(query);
            parser.getInputsResponse();
            SearchTerm filterEntriesAsSearchTerm = abstractQueryFilter.getFilterEntriesAsSearchTerm();

            System.out.println("finished: " + abstractQueryFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
