/*
 * Turns a table search result into the two data sets of a sankey chart: one of nodes and one of
 * weighted edges. Each table row is a chain of column values followed by a numeric weight, with an
 * optional "sankeyMetaData" column that picks a highlight color. updateDataSets runs the whole
 * pipeline. It builds a graph whose node type is the column index, orders each edge's per-row
 * color entries by priority, and folds crowded columns into an "other" node. It then rescales
 * weights column by column, computes graph paths and emits the chart data. The color scheme, and
 * optionally the query color wrappers, must be set before init, because the conversion reads them.
 * typeVsValueToOrderIndex is shared state written during conversion and read later by the
 * original-order node comparator.
 */
package zalmerio.eye.site.ui.charts.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.graph.GraphUtil;
import zalmerio.eye.graph.pojos.GraphEdgeData;
import zalmerio.eye.graph.pojos.GraphEdgeInfo;
import zalmerio.eye.graph.pojos.GraphNodeData;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.impl.graph.SearchResultGraph;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphEdge;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphEntity;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphNode;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphPath;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphPaths;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.view.data.sankey.ColorLabelWrapper;
import zalmerio.eye.site.ui.charts.view.data.sankey.ColorWeightWrapper;
import zalmerio.eye.site.ui.charts.view.data.sankey.QueryColorWrappers;
import zalmerio.eye.site.ui.charts.view.data.sankey.SankeyChartData;
import zalmerio.eye.site.ui.charts.view.data.sankey.SankeyChartDataEdge;
import zalmerio.eye.site.ui.charts.view.data.sankey.SankeyChartDataNode;
import zalmerio.eye.site.ui.charts.view.data.sankey.SankeyChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.sankey.SankeyChartPath;
import zalmerio.eye.site.ui.charts.view.data.sankey.SankeyColorScheme;
import zalmerio.eye.util.StringUtil;

/**
 * Chart type is fixed to "sankey" by the constructor. tableResult, colorScheme and
 * queryColorWrappers arrive through setters, and init then builds the chart from the table rows.
 */
public class SankeyChartModel extends ZalmeRioChartModel {


    // Constants
    private static class DataProperties {
        /**
         * Each edge holds this as a list of int strings, one entry per table row aggregated under
         * the edge, and readers sum the entries.
         */
        static final String WEIGHT_PROPERTY = "weight";
        /**
         * Edges carry a one-entry list holding their current scaled value. Nodes carry a single
         * string written on the first scaling pass.
         */
        static final String SCALED_WEIGHT_PROPERTY = "scaledWeight";
        static final String COLOR_PROPERTY = "color";
        static final String LABEL_PROPERTY = "label";
        /**
         * Written only by the priority sort. It is index-aligned with the color and weight lists
         * and feeds the edge legend.
         */
        static final String OPACITY_PROPERTY = "opacity";
        /**
         * Row-level color index taken from the metadata column, or the "xplg_dontOverrideColor"
         * sentinel when the table has none.
         */
        static final String COLOR_INDEX_PROPERTY = "colorIndex";
    }

    /**
     * Values accepted by "widget.charts.sankey.scaleRange.type". WeightScaler treats any unknown
     * value like NONE, which leaves first-column weights unchanged.
     */
    private static class ScaleType {
        static final String LOG_BASE_10 = "log10";
        static final String LOG_BASE_E = "logE";
        static final String RANGE = "range";
        static final String INCR = "incr";
        static final String NONE = "none";
    }

    /**
     * Values accepted by "widget.charts.sankey.node.comparator". They choose the order in which a
     * crowded column keeps its first nodes before the rest are grouped.
     */
    private static class NodeSortType {
        static final String ID = "id";
        static final String WEIGHT = "weight";
        static final String ORIGINAL = "original";
        static final String NONE = "none";
    }


    /**
     * Kept as strings because they are stored as edge properties and parsed later with
     * Float.parseFloat. This one is used for rows without a metadata color.
     */
    public static String DEFAULT_EDGE_OPACITY = Configuration.getInstance().getPropertiesManager().getProperty("widget.charts.sankey.edge.default.opacity", "0.5");
    /**
     * Used for rows whose metadata column names a picker color, so those edges stand out from the
     * column-colored ones.
     */
    public static String HIGHLIGHTED_EDGE_OPACITY = Configuration.getInstance().getPropertiesManager().getProperty("widget.charts.sankey.edge.highlighted.opacity", "0.8");
    /**
     * Replaces cell values that are empty or "-" before the column suffix is appended.
     */
    private final String EMPTY_TEXT = Configuration.getInstance()
            .getPropertiesManager().getProperty("widget.charts.sankey.empty.label", "EMPTY");
    /**
     * Passed as the length limit to StringUtil.truncate for every cell value that becomes a node
     * id.
     */
    public int MAX_NUM_OF_CHARS = Configuration.getInstance()
            .getPropertiesManager().getPropertyAsInt("widget.charts.sankey.id.maxNumOfChars", -1);

    /**
     * Together with getEdgesFunc, this lets getSortedIds pick either the node set or the edge set
     * of a path with the same code.
     */
    private static Function<SearchResultGraphPath, Set<? extends SearchResultGraphEntity>> getNodesFunc = SearchResultGraphPath::getNodes;
    private static Function<SearchResultGraphPath, Set<? extends SearchResultGraphEntity>> getEdgesFunc = SearchResultGraphPath::getEdges;

    /**
     * Source of both the column metadata and the rows. When it is null, init creates an empty
     * chart.
     */
    protected UISearchTableDataResult tableResult;
    /**
     * Supplies the color index to priority and color index to label maps. When it is null or
     * empty, the edge color sort is skipped and edges get no legend labels.
     */
    private QueryColorWrappers queryColorWrappers;
    private SankeyColorScheme colorScheme;
    /**
     * Column index string (matching the node type), then node id, then the position where that
     * value first appeared in the rows. It is rebuilt on every conversion.
     */
    private Map<String, Map<String, Integer>> typeVsValueToOrderIndex;

    /**
     * Plain string order of node ids, so "b_0" sorts after "a_0" and "10_1" before "9_1".
     */
    private static Comparator<SearchResultGraphNode<?>> COMPARE_NODE_BY_ID = Comparator.comparing(SearchResultGraphEntity::getId);
    /**
     * Orders nodes heaviest first by the sum of raw edge weights. It looks at incoming edges first
     * and falls back to outgoing edges when neither node has any incoming weight, which is the
     * case for first-column nodes.
     */
    private class NodeByWeightComparator implements Comparator<SearchResultGraphNode<?>> {

        SearchResultGraph graph;

        NodeByWeightComparator(SearchResultGraph graph) {
            this.graph = graph;
        }

        @Override
        public int compare(SearchResultGraphNode<?> node1, SearchResultGraphNode<?> node2) {
            // try incoming weights
            double sumOfWeightsNode1 = getSumOfWeights(graph, node1.getIncomingEdges(), DataProperties.WEIGHT_PROPERTY);
            double sumOfWeightsNode2 = getSumOfWeights(graph, node2.getIncomingEdges(), DataProperties.WEIGHT_PROPERTY);
            // The fallback needs both sums to be zero. A column mixes node types only through
            // grouping, so in practice both nodes share the same edge direction.
            if (sumOfWeightsNode1 == 0 && sumOfWeightsNode2 == 0) {
                // try outgoing weights
                sumOfWeightsNode1 = getSumOfWeights(graph, node1.getOutgoingEdges(), DataProperties.WEIGHT_PROPERTY);
                sumOfWeightsNode2 = getSumOfWeights(graph, node2.getOutgoingEdges(), DataProperties.WEIGHT_PROPERTY);
            }
            // Arguments are swapped to get descending order. With incoming sums 5 and 3,
            // compare(3, 5) is negative, so the node with 5 comes first.
            return Double.compare(sumOfWeightsNode2, sumOfWeightsNode1);
        }
    }

    /**
     * Keeps nodes in the order their values first appeared in the table rows. Both nodes must be
     * in node1's column and have an entry in typeVsValueToOrderIndex, which holds for nodes built
     * from rows because the map is filled from the same id strings.
     */
    private class NodeByOriginalOrderComparator implements Comparator<SearchResultGraphNode<?>> {

        @Override
        public int compare(SearchResultGraphNode<?> node1, SearchResultGraphNode<?> node2) {
            String type = node1.getType();
            // Only node1's type is looked up, because createAndGroupUnderOtherNodes sorts one
            // column's list at a time.
            Map<String, Integer> valueToOrderIndex = typeVsValueToOrderIndex.get(type);
            Integer orderIndex1 = valueToOrderIndex.get(node1.getId());
            Integer orderIndex2 = valueToOrderIndex.get(node2.getId());
            return Integer.compare(orderIndex1, orderIndex2);
        }
    }

    public SankeyChartModel() {
        chartType = "sankey";
    }


    @Override
    public void init() {
        super.init();
        // The chart must exist before updateDataSets, because the data sets are added directly to
        // this.chart.
        setChart(createChart(chartType));
        if (tableResult != null) {
            List<UISearchDataModelEventWrapper> tableEventWrappers = tableResult.getSearchResultEventWrappers();
            // An empty row list leaves the chart without data sets.
            if (CollectionUtils.isNotEmpty(tableEventWrappers)) {
                updateDataSets(tableEventWrappers);
            }
        }
    }

    /**
     * Builds the graph row by row and returns the number of node columns, which is the column
     * count minus the weight column and minus the metadata column if present. For example, columns
     * src, dst, app, sankeyMetaData, count give 5 - 1 - 1 = 3. The graph gets nodes with ids
     * "value_columnIndex", edges between neighbouring columns and the order index map.
     */
    private int convertTableEventsToGraphAndGetNumOfColumns(List<UISearchDataModelEventWrapper> tableEventWrappers,
                                                            SearchResultGraph graph){
        // -1 means the table has no metadata column, so every value except the last one is treated
        // as a node value.
        int indexToSkip = -1;
        SearchDataMetaColumnInfo[] columnInfos = tableResult.getSearchDataModelMeta().getColumns();
        int numOfColumns = columnInfos.length - 1; // -1 for the weight column
        for (int i=0; i < columnInfos.length; i++) {
            // Only the first column with this name is taken as metadata.
            if ("sankeyMetaData".equals(columnInfos[i].getColumnName())) {
                indexToSkip = i;
                numOfColumns--;
                break;
            }
        }

        // One list per node column, holding the node ids in row order with repeats. Later it is
        // reduced to first-appearance positions for the original-order comparator.
        List<List<String>> listOfValuesByColumnWithDuplicates = new ArrayList<>();
        SearchResultTableDataRow tableEvent = null;
        Object[] data = null;
        for (UISearchDataModelEventWrapper tableEventWrapper : tableEventWrappers) {
            tableEvent = (SearchResultTableDataRow) tableEventWrapper.getEvent();
            data = tableEvent.getRealData();
            if (data != null) {
                // Sentinel color index meaning the edge takes its column-based color instead of a
                // picker color.
                String colorIndex = "xplg_dontOverrideColor";
                if (indexToSkip >= 0) {
                    // The metadata cell must be a String, or the cast fails and the whole update
                    // is aborted and logged.
                    colorIndex = (String) data[indexToSkip];
                }
                // Copy of the row without the metadata cell, so node values sit at positions
                // 0..n-1 and the weight is last.
                List<Object> dataAsList = new ArrayList<>();
                for (int i=0; i < data.length; i++) {
                    if (i != indexToSkip) {
                        // skip color
                        dataAsList.add(data[i]);
                    }
                }
                // The per-column lists are sized from the first row that has data, so all rows are
                // expected to have the same width.
                if (CollectionUtils.isEmpty(listOfValuesByColumnWithDuplicates)) {
                    for (int i=0; i < dataAsList.size() - 1; i++) {
                        //values by column doesn't include weight so subtract 1
                        listOfValuesByColumnWithDuplicates.add(new LinkedList<>());
                    }
                }
                // A row whose weight cannot be read as a number is skipped completely and adds no
                // nodes, edges or order positions.
                Number weight = getNumberValue(dataAsList.get(dataAsList.size() - 1)); //weight should be last column
                if (weight != null) {
                    // One id per row, attached to every edge this row creates, so the edges built
                    // from the row can be linked back to it.
                    String geid = GraphUtil.getId();
                    // Row a, b, c, 7 has four entries, so i runs over 0 and 1 and yields edges
                    // a_0→b_1 and b_1→c_2, each with weight 7. A row with a single node column
                    // yields no edges.
                    for (int i=0; i < dataAsList.size() - 2; i++) { // there is no 'to' part for last 'from' part, so remove 2 instead of 1
                        String from = getColumnData(dataAsList, i);
                        String to = getColumnData(dataAsList, i + 1);
                        listOfValuesByColumnWithDuplicates.get(i).add(from);
                        // On the last pair the 'to' value is also recorded, because the last
                        // column never appears as a 'from' and would otherwise have no order
                        // positions.
                        if (i == dataAsList.size() - 3) {
                            listOfValuesByColumnWithDuplicates.get(i + 1).add(to);
                        }
                        @SuppressWarnings("rawtypes")
                        SearchResultGraphNode source = new SearchResultGraphNode<>(from, String.valueOf(i));
                        @SuppressWarnings("rawtypes")
                        SearchResultGraphNode target = new SearchResultGraphNode<>(to, String.valueOf(i + 1));
                        // Node color depends only on the column index, so every node in a column
                        // gets the same color.
                        addColorToNode(source, i);
                        addColorToNode(target, i+1);
                        // The returned node replaces the local one, so the edge is wired to the
                        // node instance the graph holds when the value was already present.
                        source = graph.addNode(source);
                        target = graph.addNode(target);
                        String edgeId = GraphUtil.addEdgeIfNeeded(source, target, "et", graph);
                        // Each row adds one entry to each of the edge's list properties. The
                        // weight, color, opacity and color index lists are therefore expected to
                        // stay index-aligned, one entry per row.
                        addPropertiesToEdge(graph, edgeId, weight, i, geid, colorIndex);
                    }
                }
            } else {
                int actualNumOfCols = numOfColumns;
                // The logged count adds the metadata column back so it reflects the row width the
                // table declares, minus the weight.
                boolean hasQueryForColoring = indexToSkip != -1;
                if (hasQueryForColoring) {
                    actualNumOfCols++;
                }
                log.error("No data in sankey, actualNumOfCols = " + actualNumOfCols);
            }
        }

        typeVsValueToOrderIndex = new HashMap<>();
        for (int i=0; i < listOfValuesByColumnWithDuplicates.size(); i++) {
            List<String> valuesByColumn = listOfValuesByColumnWithDuplicates.get(i);
            // distinct keeps the first occurrence, so x_0, y_0, x_0 becomes x_0→0, y_0→1.
            List<String> distinctValuesByColumn = valuesByColumn.stream().distinct().collect(Collectors.toList());
            Map<String, Integer> valueToOrderIndex = new HashMap<>();
            for (int orderIndex = 0; orderIndex < distinctValuesByColumn.size(); orderIndex++) {
                valueToOrderIndex.put(distinctValuesByColumn.get(orderIndex), orderIndex);
            }
            typeVsValueToOrderIndex.put(String.valueOf(i), valueToOrderIndex);
        }

        // The count comes from the column metadata, not from the rows.
        // createAndGroupUnderOtherNodes uses it to prepare one bucket per column.
        return numOfColumns;
    }

    /**
     * Reorders each edge's per-row entries so the highest-priority color index comes first,
     * because convertToSankey draws the edge with its first color. It also builds the label list
     * that the edge legend is made from.
     */
    private void sortEdgeColorsBasedOnPriority(SearchResultGraph graph) {
        if (queryColorWrappers == null || CollectionUtils.isEmpty(queryColorWrappers.getQueryColorWrappers())
                || MapUtils.isEmpty(queryColorWrappers.getColorIndexToLabel())) {
            return;
        }
        Map<String, Integer> colorIndexToPriority = queryColorWrappers.getColorIndexToPriority();
        Map<String, String> colorIndexToLabel = queryColorWrappers.getColorIndexToLabel();
        Comparator<ColorWeightWrapper> colorWeightWrapperComparator = (colorWeightWrapper1, colorWeightWrapper2) -> {
            String colorIndex1 = colorWeightWrapper1.getColorIndex();
            String colorIndex2 = colorWeightWrapper2.getColorIndex();
            // Unknown color indices get priority -1 and sort after every known one. For example,
            // priorities 2, unknown, 5 become 5, 2, unknown.
            Integer priority1 = colorIndexToPriority.getOrDefault(colorIndex1, -1);
            Integer priority2 = colorIndexToPriority.getOrDefault(colorIndex2, -1);
            // List.sort is stable, so entries with equal priority keep their row order.
            return Integer.compare(priority2, priority1); // use reverse order, highest priority first
        };

        // sort the colors of each edge
        graph.getEdges().values().forEach(edge -> {
            GraphEdgeData<?> edgeData = (GraphEdgeData) edge.getData();
            List<String> edgeColors = edgeData.getPropertyValue(DataProperties.COLOR_PROPERTY);
            List<String> edgeWeights = edgeData.getPropertyValue(DataProperties.WEIGHT_PROPERTY);
            List<String> edgeOpacities = edgeData.getPropertyValue(DataProperties.OPACITY_PROPERTY);
            List<String> edgeColorIndecies = edgeData.getPropertyValue(DataProperties.COLOR_INDEX_PROPERTY);

            List<ColorWeightWrapper> colorWeightWrappers = new ArrayList<>();
            // Iteration follows the color list. The index, weight and opacity lists are read at
            // the same positions, so they must be at least as long.
            for (int i=0; i < edgeColors.size(); i++) {
                colorWeightWrappers.add(new ColorWeightWrapper(edgeColors.get(i), edgeColorIndecies.get(i), edgeWeights.get(i), edgeOpacities.get(i)));
            }
            colorWeightWrappers.sort(colorWeightWrapperComparator);

            List<String> sortedEdgeColors = new ArrayList<>();
            List<String> sortedEdgeWeights = new ArrayList<>();
            List<String> sortedEdgeLabels = new ArrayList<>();
            List<String> sortedEdgeOpacities = new ArrayList<>();
            for (ColorWeightWrapper colorWeightWrapper : colorWeightWrappers) {
                sortedEdgeColors.add(String.valueOf(colorWeightWrapper.getColor()));
                sortedEdgeWeights.add(colorWeightWrapper.getWeight());
                // Indices without a label keep the sentinel, which convertToSankey filters out of
                // the legend.
                sortedEdgeLabels.add(colorIndexToLabel.getOrDefault(colorWeightWrapper.getColorIndex(), "xplg_dontOverrideColor"));
                sortedEdgeOpacities.add(colorWeightWrapper.getOpacity());
            }
            // put replaces the lists outright, so the sorted order is the only order left on the
            // edge.
            edgeData.getProperties().put(DataProperties.COLOR_PROPERTY, sortedEdgeColors);
            edgeData.getProperties().put(DataProperties.WEIGHT_PROPERTY, sortedEdgeWeights);
            edgeData.getProperties().put(DataProperties.LABEL_PROPERTY, sortedEdgeLabels);
            edgeData.getProperties().put(DataProperties.OPACITY_PROPERTY, sortedEdgeOpacities);
        });
    }

    /**
     * Appends one row's weight, color, opacity, color index and row id to an edge. It returns
     * silently when the edge or its data is missing.
     */
    private void addPropertiesToEdge(SearchResultGraph graph, String edgeId, Number weight, int sourceColumnIndex,
                                     String geid, String colorIndex) {
        SearchResultGraphEdge edge = graph.getEdge(edgeId);
        if (edge == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        GraphEdgeData edgeData = (GraphEdgeData) edge.getData();
        if (edgeData == null) {
            return;
        }
        // The weight is truncated to an int, so 7.9 becomes 7. Later sums and the legend parse
        // these entries as whole numbers.
        int weightAsInt = weight.intValue();
        edgeData.addEdgeInfo(new GraphEdgeInfo(geid, weightAsInt));
        //add property weight as list since several geids can be aggregate under same edge
        edgeData.addProperty(DataProperties.WEIGHT_PROPERTY, Collections.singletonList(String.valueOf(weightAsInt)));

        //add property color as list since several geids can be aggregate under same edge
        String edgeColor;
        String opacity;
        // Rows without a metadata color use the source column's edge color at default opacity.
        // Rows with a color index use the matching picker color at highlighted opacity.
        if ("xplg_dontOverrideColor".equals(colorIndex)) {
            edgeColor = colorScheme.getEdgeColor(sourceColumnIndex);
            opacity = DEFAULT_EDGE_OPACITY;
        } else {
            edgeColor = colorScheme.getPickerColor(colorIndex);
            opacity = HIGHLIGHTED_EDGE_OPACITY;
        }
        edgeData.addProperty(DataProperties.COLOR_PROPERTY, Collections.singletonList(edgeColor));
        edgeData.addProperty(DataProperties.OPACITY_PROPERTY, Collections.singletonList(opacity));
        edgeData.addProperty(DataProperties.COLOR_INDEX_PROPERTY, Collections.singletonList(colorIndex));

        edgeData.addProperty("geid", Collections.singletonList(geid));
    }

    /**
     * Sets the node's color from the color scheme by column index. The "other" node made by
     * grouping gets the color of its column this way too.
     */
    @SuppressWarnings("unchecked")
    private void addColorToNode(@SuppressWarnings("rawtypes") SearchResultGraphNode node, int columnIndex) {
        GraphNodeData<?> nodeData = node.getData();
        if (nodeData == null) {
            nodeData = new GraphNodeData<>();
        }
        ((GraphNodeData<?>) nodeData).addProperty(DataProperties.COLOR_PROPERTY, colorScheme.getNodeColor(columnIndex));
    }


    /**
     * Maps edge weights to drawn widths. First-column edges go through the configured scale
     * function. Every later edge is resized in proportion so that a node's outgoing widths add up
     * to its incoming width.
     */
    private static class WeightScaler {

        /**
         * Ascending by scaled weight, so INCR ranks the smallest weight as 1.
         */
        private Comparator<SearchResultGraphEdge> EDGE_BY_SCALED_WEIGHT_COMPARATOR = (o1, o2) -> {
            double o1Weight = getScaledWeightForEdge(o1);
            double o2Weight = getScaledWeightForEdge(o2);
            return Double.compare(o1Weight, o2Weight);
        };

        double minWeight;
        double maxWeight;
        double minNewRange;
        double maxNewRange;
        /**
         * Used only by INCR. It holds the sorted scaled weights that a weight is ranked against.
         */
        List<Double> firstColumnWeights;
        Function<Double, Double> scaleFunc;

        WeightScaler(Range currRange, Range newRange, String scaleType, List<SearchResultGraphEdge> firstColumnEdgeList) {
            minWeight = currRange.minWeight;
            maxWeight = currRange.maxWeight;
            minNewRange = newRange.minWeight;
            maxNewRange = newRange.maxWeight;
            switch (scaleType) {
                case ScaleType.RANGE: {
                    // Linear map from [min, max] to [minNew, maxNew]. With min 2, max 12, new
                    // range 10..100 and weight 7, the result is 90 * 5 / 10 + 10 = 55. When all
                    // weights are equal, every weight maps to maxNew.
                    scaleFunc = (weight) -> maxWeight == minWeight ? maxNewRange
                            : (maxNewRange - minNewRange) * (weight - minWeight) / (maxWeight - minWeight) + minNewRange;
                    break;
                }
                case ScaleType.LOG_BASE_10: {
                    // Equals 1 + log10(weight), so 1 maps to 1 and 100 maps to 3. A zero weight
                    // gives negative infinity under Math.log10.
                    scaleFunc = (weight) -> Math.log10(10 * weight);
                    break;
                }
                case ScaleType.LOG_BASE_E: {
                    // Equals 1 + ln(weight), so 1 maps to 1 and e maps to 2.
                    scaleFunc = (weight) -> Math.log(Math.E * weight);
                    break;
                }
                // Replaces a weight by its 1-based rank among the sorted weights. With weights 3,
                // 5, 9, the weight 5 becomes 2. Repeated values take the rank of their first
                // position, and a weight not in the list becomes 0 because indexOf returns -1.
                case ScaleType.INCR: {
                    try{
                        firstColumnEdgeList.sort(EDGE_BY_SCALED_WEIGHT_COMPARATOR);
                        firstColumnWeights = firstColumnEdgeList
                                .stream()
                                .map(edge -> getScaledWeightForEdge(edge))
                                .collect(Collectors.toList());
                        // The Object cast makes indexOf compare by Double equality with the boxed
                        // list entries.
                        scaleFunc = (weight) -> firstColumnWeights.indexOf((Object) weight) + 1.0;
                    } catch (Exception e) {
                        // If the list cannot be sorted or read, for example when it is null,
                        // weights pass through unchanged.
                        scaleFunc = (weight) -> weight;
                    }
                    break;
                }
                case ScaleType.NONE:
                // NONE and any unknown type leave first-column weights unchanged.
                default: {
                    scaleFunc = (weight) -> weight;
                }
            }
        }

        double scaleFirstColumnWeight(double weight) {
            return scaleFunc.apply(weight).doubleValue();
        }

        /**
         * The edge's share of the node's outgoing total, times the node's incoming total. With
         * incoming 60 and outgoing 2 and 6, the edges become 15 and 45. If every outgoing weight
         * is zero, double arithmetic yields NaN.
         */
        double scaleAllColumnWeightExceptFirst(double weight, double allIncomingWeight, double allOutgoingWeight) {
            return (weight / allOutgoingWeight) * allIncomingWeight;
        }
    }

    /**
     * The order of steps matters. Conversion fills typeVsValueToOrderIndex for the node
     * comparator. Grouping runs before scaling so the "other" node gets a scaled weight. Paths are
     * computed on the final graph. Any exception aborts the update before data sets are added and
     * is only logged.
     */
    protected void updateDataSets(List<UISearchDataModelEventWrapper> tableEventWrappers){
        // create graph
        try {
            SearchResultGraph graph = new SearchResultGraph();
            int numOfColumns = convertTableEventsToGraphAndGetNumOfColumns(tableEventWrappers, graph);
            sortEdgeColorsBasedOnPriority(graph);
            createAndGroupUnderOtherNodes(graph, numOfColumns);
            multipleScaleWeights(graph);
            SearchResultGraphPaths graphPaths = GraphUtil.calculateGraphPaths(graph);
            List<SankeyChartDataSet> dataSets = convertToSankey(graph, graphPaths);
            dataSets.forEach(ds -> this.chart.addDataSet(ds));
        } catch (Exception e) {
            log.error("Could not transform table to sankey", e);
        }



    }

    /**
     * Seeds every edge's scaledWeight from its raw weights, then makes one scaling pass with the
     * configured type. Passing null makes scaleWeights read the type from configuration.
     */
    private void multipleScaleWeights(SearchResultGraph graph) {
        addInitialScaledWeights(graph);
        scaleWeights(graph, null, true);
    }

    /**
     * An edge with weights 3 and 4 gets scaledWeight "7.0". Edges whose weights are missing or
     * unparsable get none, and later steps skip them through the -1 sentinel.
     */
    private void addInitialScaledWeights(SearchResultGraph graph) {
        for (SearchResultGraphEdge edge : graph.getEdges().values()) {
            GraphEdgeData<?> edgeData = (GraphEdgeData) edge.getData();
            List<String> weightAsList = edgeData.getPropertyValue(DataProperties.WEIGHT_PROPERTY);
            double weight = getWeightForEdge(weightAsList);
            if (weight != -1) {
                double scaledWeight = weight;
                edgeData.addProperty(DataProperties.SCALED_WEIGHT_PROPERTY, Arrays.asList(String.valueOf(scaledWeight)));
            }
        }
    }


    /**
     * When the smallest scaled weight is below 1.001, it multiplies every edge's scaled weight by
     * 1 / min, so the smallest becomes exactly 1. It returns whether that happened.
     */
    private boolean checkIfLowerThanOneAndMultiply(SearchResultGraph graph, Range range) {
        // The 1.001 threshold also catches a minimum just above 1. For example, 1.0005 gets a
        // multiplier of about 0.9995 and lands on 1.
        boolean hasLowerThanOne = range.minWeight < 1.001;
        if (hasLowerThanOne) { // set to a minimum of 1
            double multiplier = 1 / range.minWeight; // if min is 0.01 then multiplier will be 100 and 0.01 * 100 = 1 so min will be 1
            for (SearchResultGraphEdge edge : graph.getEdges().values()) {
                double oldScaledWeight = getScaledWeightForEdge(edge);
                if (oldScaledWeight != -1) {
                    double scaledWeight = oldScaledWeight * multiplier;
                    GraphEdgeData<?> edgeData = (GraphEdgeData) edge.getData();
                    // Cleared first so the new value is the only entry in the scaled weight list.
                    edgeData.getPropertyValue(DataProperties.SCALED_WEIGHT_PROPERTY).clear();
                    edgeData.addProperty(DataProperties.SCALED_WEIGHT_PROPERTY, Arrays.asList(String.valueOf(scaledWeight)));
                }
            }
        }
        return hasLowerThanOne;
    }

    /**
     * An explicit "none" skips scaling completely. A null or empty type is read from configuration
     * instead. Columns are visited in index order, so a column's incoming edges are already
     * rescaled when its own outgoing edges are resized from them. Node types must be the
     * consecutive strings "0".."n-1".
     */
    private void scaleWeights(SearchResultGraph graph, String scaleType, boolean isFirstTimeScaling) {
        if (ScaleType.NONE.equals(scaleType)) {
            return;
        }
        // The column buckets are built from the graph after grouping, so "other" nodes are scaled
        // like any other node.
        GraphByTypes graphByTypes = new GraphByTypes(graph);
        if (StringUtil.isEmpty(scaleType)) {
            // get scale type from configuration
            scaleType = Configuration.getInstance().getPropertiesManager().getProperty("widget.charts.sankey.scaleRange.type", "none");
        }
        // The default range only matters for RANGE, which replaces it with the measured one.
        Range currRange = new Range();

        List<SearchResultGraphEdge> firstColumnEdgeList = null;
        if (ScaleType.RANGE.equals(scaleType)) {
            // This measures the current scaled weights. On the first pass those equal the raw
            // weight sums.
            currRange = getRange(graph);

        } else if (ScaleType.INCR.equals(scaleType)) {
            Set<SearchResultGraphEdge> firstColumnEdges = new HashSet<>();
            // This walks every column, not only column 0, so INCR ranks against the outgoing edges
            // of all nodes.
            for (int i=0; i < graphByTypes.getNumOfTypes(); i++) {
                List<SearchResultGraphNode> nodes = graphByTypes.getNodes(String.valueOf(i));
                for (SearchResultGraphNode<?> node : nodes) {
                    Set<SearchResultGraphEdge> outgoingEdgesFromOneNode = node.getOutgoingEdges()
                            .stream()
                            .map(outgoingEdgeId -> graph.getEdge(outgoingEdgeId))
                            .collect(Collectors.toSet());
                    firstColumnEdges.addAll(outgoingEdgesFromOneNode);
                }
            }
            firstColumnEdgeList = new ArrayList<>(firstColumnEdges);
        }

        // get the new range
        int minNewRange = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.charts.sankey.scaleRange.min", 10);
        int maxNewRange = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.charts.sankey.scaleRange.max", 100);
        Range newRange = new Range(minNewRange, maxNewRange);

        WeightScaler scaler = new WeightScaler(currRange, newRange, scaleType, firstColumnEdgeList);

        for (int i=0; i < graphByTypes.getNumOfTypes(); i++) { // go on each column
            List<SearchResultGraphNode> nodes = graphByTypes.getNodes(String.valueOf(i));
            for (SearchResultGraphNode<?> node : nodes) {
                // First-column nodes have no incoming edges, so their sums stay 0 and their edges
                // use the configured scale function.
                boolean isFirstNodeColumn = i == 0;
                double sumOfIncomingWeightsForNode = 0;
                double sumOfOutgoingWeightsForNode  = 0;
                if (!isFirstNodeColumn) {
                    // Both sums are taken before this node's outgoing edges are rewritten. The
                    // proportions therefore use the old outgoing values against the already
                    // rescaled incoming ones.
                    sumOfIncomingWeightsForNode = getSumOfWeights(graph, node.getIncomingEdges(), DataProperties.SCALED_WEIGHT_PROPERTY);
                    sumOfOutgoingWeightsForNode = getSumOfWeights(graph, node.getOutgoingEdges(), DataProperties.SCALED_WEIGHT_PROPERTY);
                }
                Set<String> outgoingEdgeIds = node.getOutgoingEdges();
                for (String outgoingEdgeId : outgoingEdgeIds) {
                    SearchResultGraphEdge outgoingEdge = graph.getEdge(outgoingEdgeId);
                    double weight = getScaledWeightForEdge(outgoingEdge);
                    if (weight != -1) {
                        double scaledWeight = 0;
                        if (i == 0) {
                            scaledWeight = scaler.scaleFirstColumnWeight(weight);
                        } else {
                            scaledWeight = scaler.scaleAllColumnWeightExceptFirst(weight, sumOfIncomingWeightsForNode, sumOfOutgoingWeightsForNode);
                        }
                        GraphEdgeData<?> edgeData = (GraphEdgeData) outgoingEdge.getData();
                        edgeData.getPropertyValue(DataProperties.SCALED_WEIGHT_PROPERTY).clear();
                        edgeData.addProperty(DataProperties.SCALED_WEIGHT_PROPERTY, Arrays.asList(String.valueOf(scaledWeight)));
                    }
                }
                // Node sizes are set from raw weights, not scaled ones. A first-column node gets
                // its outgoing total and any other node its incoming total, for example 3 + 4
                // gives "7.0".
                if (isFirstTimeScaling) {
                    if (isFirstNodeColumn) {
                        sumOfOutgoingWeightsForNode  =
                                getSumOfWeights(graph, node.getOutgoingEdges(), DataProperties.WEIGHT_PROPERTY);
                        node.getData().addProperty(DataProperties.SCALED_WEIGHT_PROPERTY, String.valueOf(sumOfOutgoingWeightsForNode));
                    } else {
                        sumOfIncomingWeightsForNode =
                                getSumOfWeights(graph, node.getIncomingEdges(), DataProperties.WEIGHT_PROPERTY);
                        node.getData().addProperty(DataProperties.SCALED_WEIGHT_PROPERTY, String.valueOf(sumOfIncomingWeightsForNode));
                    }
                }

            }
        }
    }

    /**
     * Takes the minimum and maximum of the summed scaled weights over all edges. For edges 3, 7
     * and 12 it returns (3, 12). An edge without a scaled weight counts as -1. An empty graph
     * returns the starting values, so max ends up below min.
     */
    private Range getRange(SearchResultGraph graph) {
        double minWeight = Integer.MAX_VALUE;
        double maxWeight = Integer.MIN_VALUE;
        for (SearchResultGraphEdge edge : graph.getEdges().values()) {
            GraphEdgeData<?> edgeData = (GraphEdgeData) edge.getData();
            List<String> weights = edgeData.getPropertyValue(DataProperties.SCALED_WEIGHT_PROPERTY);
            double weight = -1;
            if (CollectionUtils.isNotEmpty(weights)) {
                weight = weights
                        .stream()
                        .map(weightAsStr -> Double.parseDouble(weightAsStr))
                        .reduce(0D, Double::sum);
            }
            minWeight = Math.min(minWeight, weight);
            maxWeight = Math.max(maxWeight, weight);
        }
        return new Range(minWeight, maxWeight);
    }

    /**
     * Returns -1 when the edge has no scaled weight or it cannot be parsed.
     */
    private static double getScaledWeightForEdge(SearchResultGraphEdge edge) {
        GraphEdgeData<?> edgeData = (GraphEdgeData) edge.getData();
        List<String> scaledWeightsList = edgeData.getPropertyValue(DataProperties.SCALED_WEIGHT_PROPERTY);
        return getWeightForEdge(scaledWeightsList);
    }

    /**
     * Sums all entries, so 2 and 3.5 give 5.5. A null or empty list, or any unparsable entry,
     * gives the -1 sentinel. A true total of -1 looks the same as a missing weight.
     */
    private static double getWeightForEdge(List<String> weightAsList) {
        double weight = -1;
        if (CollectionUtils.isNotEmpty(weightAsList)) {
            try {
                weight = weightAsList
                        .stream()
                        .map(w -> Double.parseDouble(w))
                        .reduce(0D, Double::sum);
            } catch (Exception e) { // in case of an unparsable weight
                weight = -1;
            }
        }
        return weight;
    }

    /**
     * Sums the weights of the given edges, skipping edges whose weight is -1.
     */
    private static double getSumOfWeights(SearchResultGraph graph, Set<String> edgeIds,
                                               String weightProperty) {
        // An empty edge set yields 0, which NodeByWeightComparator uses to tell that a node has no
        // incoming edges.
        double sumOfWeightsForNode = 0;
        for (String edgeId : edgeIds) {
            SearchResultGraphEdge edge = graph.getEdge(edgeId);
            GraphEdgeData<?> edgeData = (GraphEdgeData) edge.getData();
            List<String> weightAsList = edgeData.getPropertyValue(weightProperty);
            double weight = getWeightForEdge(weightAsList);
            if (weight != -1) {
                sumOfWeightsForNode += weight;
            }
        }
        return sumOfWeightsForNode;
    }

    /**
     * The node data set is always added before the edge data set. If building either throws, the
     * error is logged and whatever was added so far is returned, possibly an empty list.
     */
    private List<SankeyChartDataSet> convertToSankey(SearchResultGraph graph, SearchResultGraphPaths graphPaths) {
        List<SankeyChartDataSet> dataSets = new ArrayList<>();

        try {
            SankeyChartDataSet nodesDataSet = addPathAndRetrieveEntities(graphPaths, graph.getNodes());
            SankeyChartDataSet edgesDataSet = addPathAndRetrieveEntities(graphPaths, graph.getEdges());
            dataSets.add(nodesDataSet);
            dataSets.add(edgesDataSet);
        } catch (Exception e) {
            log.error("Error converting to sankey", e);
        }
        return dataSets;
    }

    /**
     * Builds one chart entry per node or edge and attaches the ids of every node and edge that
     * lies on any path through the entity. Nodes carry a color and a scaled size. Edges carry
     * their top color, raw and scaled weights, opacity and legend labels.
     */
    private SankeyChartDataSet addPathAndRetrieveEntities(
            SearchResultGraphPaths graphPaths,
            Map<String, ? extends SearchResultGraphEntity> entityIdsVsEntities) {

        // A set is used, so the entries' order in the data set does not follow the graph's map
        // order.
        Set<SankeyChartData> entitiesSet = new HashSet<>();
        String entityId;
        SearchResultGraphEntity entity;
        for (Map.Entry<String, ? extends SearchResultGraphEntity> entityIdVsEntity : entityIdsVsEntities.entrySet()) {
            entityId = entityIdVsEntity.getKey();
            entity = entityIdVsEntity.getValue();
            Set<SearchResultGraphPath> pathsForEntity = graphPaths.getPathsForEntity(entity);
            // create SankeyPath
            Set<String> nodeIds = getSortedIds(pathsForEntity, getNodesFunc);

            Set<String> edgeIds = getSortedIds(pathsForEntity, getEdgesFunc);
            SankeyChartPath path = new SankeyChartPath(nodeIds, edgeIds);
            SankeyChartData sankeyChartData = null;
            boolean isNode = entity instanceof SearchResultGraphNode<?>;
            if (isNode) {
                GraphNodeData<?> nodeData = (GraphNodeData)entity.getData();
                String color = nodeData.getPropertyValue(DataProperties.COLOR_PROPERTY);
                // The node must have the scaled weight written by scaleWeights. Without it,
                // parseDouble throws and convertToSankey logs the error.
                double scaledNodeWeight = Double.parseDouble(nodeData.getPropertyValue(DataProperties.SCALED_WEIGHT_PROPERTY));
                sankeyChartData = new SankeyChartDataNode(entityId, color, path, scaledNodeWeight);
            } else {
                SearchResultGraphEdge edge = (SearchResultGraphEdge) entity;
                GraphEdgeData<?> edgeData = (GraphEdgeData)edge.getData();
                List<String> colors = edgeData.getPropertyValue(DataProperties.COLOR_PROPERTY);
                // After the priority sort, the first color belongs to the highest-priority row.
                String color = colors.get(0); // in case of several entries pick first
                List<String> scaledEdgeWeights = edgeData.getPropertyValue(DataProperties.SCALED_WEIGHT_PROPERTY);
                // -1 marks an edge without a scaled weight, and that case is logged.
                double scaledEdgeWeight = -1d; // -1 is for edges with no scaled weight
                if (CollectionUtils.isNotEmpty(scaledEdgeWeights)) {
                    scaledEdgeWeight = Double.parseDouble(scaledEdgeWeights.get(0));
                } else {
                    log.error("No scaled weight for edgeId " + edge.getId());
                }
                List<String> opacities = edgeData.getPropertyValue(DataProperties.OPACITY_PROPERTY);
                float opacity = Float.parseFloat(opacities.get(0));
                List<String> weights = edgeData.getPropertyValue(DataProperties.WEIGHT_PROPERTY);
                // The raw weight is the sum over all rows aggregated under the edge.
                double weight = getWeightForEdge(weights);
                String from = edge.getSource().getId();
                String to = edge.getTarget().getId();
                SankeyChartDataEdge sankeyChartDataEdge =
                        new SankeyChartDataEdge(entityId, color, path, from, to, weight, scaledEdgeWeight, opacity);
                // Labels exist only when the priority sort ran. Otherwise the edge gets an empty
                // legend.
                List<String> labels = edgeData.getPropertyValueOrDefault(DataProperties.LABEL_PROPERTY, Collections.emptyList());
                Map<String, Integer> labelToWeight = new LinkedHashMap<>();
                Map<String, String> labelToColor = new HashMap<>();
                for (int i=0; i < labels.size(); i++) {
                    String label = labels.get(i);
                    // Labels and weights are index-aligned because the priority sort rewrote them
                    // together. Labels A, B, A with weights 3, 2, 4 give "A: 7" and "B: 2". A
                    // repeated label keeps the color of its last entry.
                    int weightAsInt = Integer.parseInt(weights.get(i));
                    labelToWeight.compute(label, (k,v) -> v == null ? weightAsInt:Integer.sum(v, weightAsInt));
                    labelToColor.put(label, colors.get(i));
                }
                List<ColorLabelWrapper> reformattedLabels = labelToWeight.keySet()
                        .stream()
                        .filter(oneLabel -> ! "xplg_dontOverrideColor".equals(oneLabel))
                        .map(oneLabel -> new ColorLabelWrapper(oneLabel + ": " + labelToWeight.get(oneLabel), labelToColor.get(oneLabel)))
                        .collect(Collectors.toList());
                sankeyChartDataEdge.setColorLabelWrappers(reformattedLabels);
                sankeyChartData = sankeyChartDataEdge;
            }
            entitiesSet.add(sankeyChartData);
        }

        SankeyChartDataSet dataSet = new SankeyChartDataSet();
        entitiesSet.forEach(dataSet::addChartData);
        return dataSet;
    }

    /**
     * Flattens the chosen entities of all paths into their ids, sorts them as strings and removes
     * duplicates while keeping the sorted order. For example, "e2" and "e10" come out as e10, e2.
     */
    private Set<String> getSortedIds(Set<SearchResultGraphPath> pathsForEntity,
                                     Function<SearchResultGraphPath, Set<? extends SearchResultGraphEntity>> funcToGetEntities) {
        return pathsForEntity
                .stream()
                .map(funcToGetEntities)
                .flatMap(entities -> entities.stream())
                .map(entity -> entity.getId())
                .sorted()
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }


    /**
     * Any column with more nodes than the configured maximum (default 20) is sorted by the
     * configured comparator. The nodes from that index onward are handed to GraphUtil to be
     * grouped under one node of the same column. For example, 25 nodes and a limit of 20 send the
     * last 5 to grouping.
     */
    private void createAndGroupUnderOtherNodes(SearchResultGraph graph, int numOfColumns) {
        // group the nodes beyond the per-column maximum under an "other" node
        int maxNumOfNodesInColumn = Configuration.getInstance().getPropertiesManager()
                .getPropertyAsInt("widget.charts.sankey.maxNumOfNodesPerColumn", 20);
        Map<String, List<SearchResultGraphNode<?>>> typeVsNode = new HashMap<>();
        for (int i=0; i < numOfColumns; i++) {
            // Buckets exist only for column indices below numOfColumns, so every node type must be
            // one of them.
            typeVsNode.put(String.valueOf(i), new ArrayList<>());
        }
        graph.getNodes().values().forEach(node -> typeVsNode.get(node.getType()).add(node));
        String nodeCompareType = Configuration.getInstance().getPropertiesManager()
                .getProperty("widget.charts.sankey.node.comparator", NodeSortType.ORIGINAL);
        Comparator<SearchResultGraphNode<?>> comparator = null;
        switch (nodeCompareType) {
            case NodeSortType.ID: {
                comparator = COMPARE_NODE_BY_ID;
                break;
            }
            case NodeSortType.WEIGHT: {
                // The weight comparator sees raw weights only, because scaling has not run yet.
                comparator = new NodeByWeightComparator(graph);
                break;
            }
            case NodeSortType.ORIGINAL: {
                // This relies on typeVsValueToOrderIndex, which conversion has just filled.
                comparator = new NodeByOriginalOrderComparator();
                break;
            }
            case NodeSortType.NONE:
            // NONE or an unknown setting leaves the nodes in the order the graph's node map
            // returned them.
            default: {
                comparator = null;
            }
        }

        for (Map.Entry<String, List<SearchResultGraphNode<?>>> entry : typeVsNode.entrySet()) {
            String type = entry.getKey();
            List<SearchResultGraphNode<?>> nodes = entry.getValue();
            if (nodes.size() > maxNumOfNodesInColumn) {
                if (comparator!=null) {
                    nodes.sort(comparator);
                }
                List<String> nodeIdsToInsertUnderOther = new ArrayList<>();
                for (int i=maxNumOfNodesInColumn; i < nodes.size(); i++) {
                    nodeIdsToInsertUnderOther.add(nodes.get(i).getId());
                }
                SearchResultGraphNode otherNode = GraphUtil.groupNodesUnderOtherNode(graph, type, nodeIdsToInsertUnderOther);
                addColorToNode(otherNode, Integer.parseInt(type));
            }
        }
    }

    /**
     * Turns a cell into a node id by appending "_" and the column index, so equal values in
     * different columns become separate nodes. With the default label, a "-" in column 2 becomes
     * "EMPTY_2". Cells must not be null, because toString is called on them directly.
     */
    private String getColumnData(List<Object> columnsData, int index) {
        String columnData = columnsData.get(index).toString();
        if (StringUtil.isEmpty(columnData) || columnData.equals("-")) {
            columnData = EMPTY_TEXT;
        }
        return StringUtil.truncate(columnData, MAX_NUM_OF_CHARS) + "_" + index;
    }

    /**
     * Must be set before init, or the chart is created without data.
     */
    public void setTableResult(UISearchTableDataResult tableResult) {
        this.tableResult = tableResult;
    }

    public QueryColorWrappers getQueryColorWrappers() {
        return queryColorWrappers;
    }

    public void setQueryColorWrappers(QueryColorWrappers queryColorWrappers) {
        this.queryColorWrappers = queryColorWrappers;
    }

    public SankeyColorScheme getColorScheme() {
        return colorScheme;
    }

    /**
     * Needed before init, because edge and node colors are read from the scheme during conversion
     * and grouping.
     */
    public void setColorScheme(SankeyColorScheme colorScheme) {
        this.colorScheme = colorScheme;
    }

    /**
     * Snapshot of the graph's nodes bucketed by type, which is the column index. getNodes returns
     * null for a type with no nodes, and getNumOfTypes counts only the types that occur.
     */
    private class GraphByTypes {
        Map<String, List<SearchResultGraphNode>> typeToNodes = new HashMap<>();

        @SuppressWarnings("rawtypes")
        GraphByTypes(SearchResultGraph graph) {
            for (Object obj : graph.getNodes().values()) {
                SearchResultGraphNode node = (SearchResultGraphNode) obj;
                // The bucket is created on a type's first node, then the node is appended.
                typeToNodes.putIfAbsent(node.getType(), new ArrayList<>());
                typeToNodes.get(node.getType()).add(node);
            }
        }

        List<SearchResultGraphNode> getNodes(String type) {
            return typeToNodes.get(type);
        }

        int getNumOfTypes() {
            return typeToNodes.size();
        }
    }

    /**
     * Minimum and maximum weight pair. The no-argument form spans Integer.MIN_VALUE to
     * Integer.MAX_VALUE and is replaced by a measured range only for RANGE scaling.
     */
    private static class Range {
        double minWeight;
        double maxWeight;

        public Range() {
            this(Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        public Range(double minWeight, double maxWeight) {
            this.minWeight = minWeight;
            this.maxWeight = maxWeight;
        }

        /**
         * Prints as "min, max", for example "3.0, 12.0".
         */
        @Override
        public String toString() {
            return minWeight + ", " + maxWeight;
        }
    }

}
