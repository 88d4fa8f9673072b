/*
 * Groups string graph values by their leading separator-delimited segments, so that expanding a
 * node yields one child per distinct prefix at the next depth. addNewNodesIntoGraph builds the
 * children and adds them to the graph. addNodeFilters turns the chosen nodes into equality and
 * range filters on a query node. isNodeInAggregateCriteria decides whether a raw graph node
 * belongs under a prefix group. The separator parameter is used as a regular expression when
 * splitting and, with backslashes removed, as literal text when joining or matching.
 */
package zalmerio.eye.graph.aggregation.impl.nodes.logical;

import com.zalmerio.graph.interfaces.GraphNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import zalmerio.eye.graph.GraphUtil;
import zalmerio.eye.graph.aggregation.GraphNodeExpandRequest;
import zalmerio.eye.graph.enums.NodeGroupingState;
import zalmerio.eye.graph.pojos.GraphNodeData;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureProperty;
import zalmerio.eye.search.data.impl.graph.SearchResultGraph;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphNode;

public class PrefixNodeLogicalAggregationFunction extends GraphNodeLogicalAggregationFunction<String> {
    /**
     * Parameter names read through getParamOrDefault. The range postfix lookups in addNodeFilters
     * use the same strings written out literally.
     */
    public final static String SEPARATOR_ATT = "separator";
    public final static String EXPAND_LIMIT_ATT = "expandLevel";
    public final static String RANGE_START_POSTFIX_ATT = "rangeStartPostfix";
    public final static String RANGE_END_POSTFIX_ATT = "rangeEndPostfix";

    @Override
    public Collection<SearchResultGraphNode<String>> addNewNodesIntoGraph(GraphNodeExpandRequest<String> request, SearchResultGraph graph) throws Exception {
        // Used as a split regex, so the default escapes the dot. Without the escape every
        // character would match and the split would yield no segments.
        String separator = this.getParamOrDefault(SEPARATOR_ATT, "\\.");
        Collection<GraphNode> expandedLevelNodesFromGraph = request.getExpandLevelNodes().values();
        SearchResultGraphNode<String> nodeToExpand = request.getNodeToExpand();
        GraphNodeData<String> nodeToExpandData = nodeToExpand.getData();
        Map<String, SearchResultGraphNode<String>> createdNodes = new HashMap<>();
        List<GraphStructureProperty> supportedNodePropertiesInfo = request.getSupportedNodePropertiesInfo();
        // Only the first supported property takes part in prefix grouping.
        GraphStructureProperty graphStructureProperty = supportedNodePropertiesInfo.get(0);

        int expandLevel = this.getParamOrDefault(EXPAND_LIMIT_ATT, 2);
        // A grouped node is expanded one segment past its own key: key "a.b" has 2 segments, so
        // level becomes 3.
        if (NodeGroupingState.GROUPED == nodeToExpandData.getNodeGroupingState()) {
            String aggKey = nodeToExpandData.getAggregationInfo().getAggregationKey();
            String[] split = aggKey.split(separator);
            expandLevel = split.length + 1;
        }
        // When the number of expand-level nodes equals the depth, every node becomes its own leaf.
        // In this branch the map is keyed by node id, while the other branch keys it by prefix
        // string.
        if (expandedLevelNodesFromGraph.size() == expandLevel) {
            for (GraphNode graphNode : expandedLevelNodesFromGraph) {
                SearchResultGraphNode<String> searchResultGraphNode = new SearchResultGraphNode<>(graphNode.getId(), request.getGraphType());
                String result = graphNode.getValueAsString(graphStructureProperty.getPropertyNameInGraph());
                this.updateAggregationInfo(searchResultGraphNode, graphStructureProperty, result);
                GraphNodeData graphNodeData = searchResultGraphNode.getData();
                graphNodeData.setNodeGroupingState(NodeGroupingState.LEAF);
                createdNodes.put(searchResultGraphNode.getId(), searchResultGraphNode);
            }
        } else {
            for (GraphNode graphNode : expandedLevelNodesFromGraph) {
                Object valueObj = graphNode.getValue(graphStructureProperty.getPropertyNameInGraph());
                // Values that are not strings are skipped entirely and create no node.
                String result = "";
                if (valueObj instanceof String) { // only supporting string prefix
                    String value = (String) valueObj;
                    // Example with the default separator and level 2: "a.b.c" becomes "a.b", and
                    // "a" stays "a".
                    result = combineMatches(value.split(separator), expandLevel);
                    // The first graph node that maps to a given prefix lends its id to the group
                    // node, and later nodes with the same prefix only update that node's counters.
                    SearchResultGraphNode<String> searchResultGraphNode = createdNodes.get(result);
                    if (searchResultGraphNode == null) {
                        searchResultGraphNode = new SearchResultGraphNode<>(graphNode.getId(), request.getGraphType());
                        this.updateAggregationInfo(searchResultGraphNode, graphStructureProperty, result);
                        createdNodes.put(result, searchResultGraphNode);
                    }
                    GraphNodeData graphNodeData = searchResultGraphNode.getData();
                    // Equal lengths mean the value had no segments beyond the level, so the prefix
                    // is the whole value and the node is a leaf. A longer value adds one to the
                    // group count and marks the node GROUPED. A group that received both kinds of
                    // value ends with whichever state was set last.
                    if (value.length() == result.length()) {
                        graphNodeData.setNodeGroupingState(NodeGroupingState.LEAF);
                    } else {
                        graphNodeData.incrementNumOfGroupNodes();
                        graphNodeData.setNodeGroupingState(NodeGroupingState.GROUPED);
                    }
                }
            }
        }
        for (SearchResultGraphNode newNode : createdNodes.values()) {
            graph.addNode(newNode);
        }
        return createdNodes.values();
    }

    @Override
    public void addNodeFilters(GraphNode queryNode, Set<SearchResultGraphNode<String>> nodes, Collection<GraphStructureProperty> supportedNodeProperties) {
        // Nothing is added when no properties are supplied. Otherwise only the first property is
        // used.
        if (supportedNodeProperties != null) {
            GraphStructureProperty graphStructureProperty = supportedNodeProperties.iterator().next();
            String propertyNameInUI = graphStructureProperty.getPropertyNameInUI();
            List<String> equals = new LinkedList<>();
            List<String[]> ranges = new LinkedList<>();
            List<String> notEquals = new LinkedList<>();
            for (SearchResultGraphNode<String> node : nodes) {
                GraphNodeData<String> data = node.getData();
                NodeGroupingState nodeGroupingState = data.getNodeGroupingState();
                // A leaf filters by exact value from its UI property.
                if (NodeGroupingState.LEAF == nodeGroupingState) {
                    equals.add(data.getPropertyValue(propertyNameInUI));
                }
                else if (NodeGroupingState.TOP_LEVEL != nodeGroupingState) {
                    String aggregationValue = data.getAggregationInfo().getAggregationKey();
                    String[] range = new String[]{aggregationValue + getParamOrDefault("rangeStartPostfix", ".A")
                            , aggregationValue + getParamOrDefault("rangeEndPostfix", ".z")};
                    ranges.add(range);
                }
                this.updateNotEquals(data, graphStructureProperty, notEquals);
            }
            // The query node is left unchanged when all three lists are empty.
            if (!ranges.isEmpty() || !equals.isEmpty() || !notEquals.isEmpty()) {
                queryNode.addProperty(GraphUtil.createFilterPropertyUsingRangesAndEquals(graphStructureProperty.getPropertyNameInGraph(), ranges, equals, notEquals));
            }
        }
    }

    @Override
    public boolean isNodeInAggregateCriteria(GraphNode graphNode, SearchResultGraphNode<String> searchResultGraphNode, Collection<GraphStructureProperty> supportedNodeProperties) {
        boolean result = super.isNodeInAggregateCriteria(graphNode, searchResultGraphNode, supportedNodeProperties);
        // Falls back to a prefix test: a value belongs to a group when it equals the group's key
        // or starts with the key followed by the separator.
        if (!result) {
            String aggregationKey = searchResultGraphNode.getData().getAggregationInfo().getAggregationKey();
            Object valueObj = graphNode.getValue(supportedNodeProperties.iterator().next().getPropertyNameInGraph());
            if (valueObj instanceof String) {
                String valueStr = (String) valueObj;
                // Requiring the separator right after the key keeps a key of "a.b" from matching
                // "a.bc" while still matching "a.b.c". The separator's default here is an
                // unescaped "." and any backslashes are removed, because startsWith compares
                // literal text rather than a regex.
                return valueStr.startsWith(aggregationKey) && (valueStr.length() == aggregationKey.length()
                        || valueStr.startsWith(this.getParamOrDefault(SEPARATOR_ATT, ".").replace("\\", ""), aggregationKey.length()));
            }
        }
        return result;
    }

    @Override
    protected void updateAggPropertiesForUI(GraphNodeData<String> data, String propertyNameInUI, String aggregationValue) {
        // The aggregation key is shown in the UI exactly as it is.
        data.addProperty(propertyNameInUI, aggregationValue);
    }

    private String combineMatches(String[] groups, int expandLevel) {
        StringBuilder result = new StringBuilder();
        String separator = this.getParamOrDefault("separator", ".");
        for (int i = 0; i < expandLevel && i < groups.length; i++) {
            result.append(groups[i]);
            if (i != groups.length - 1) {
                result.append(separator);
            }
        }
        String res = result.toString().replace("\\", "");
        if(res.endsWith(".")) {
            res = res.substring(0, res.length() - 1);
        }
        return res;
    }

    /**
     * Joins matcher groups 0 through expandLevel-1, which assumes the matcher has already matched
     * and has at least that many groups.
     */
    private String combineMatches(Matcher matcher, int expandLevel) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < expandLevel; i++) {
            result.append(matcher.group(i));
            if (i != matcher.groupCount() - 1) {
                result.append(this.getParamOrDefault("separator", "."));
            }
        }
        return result.toString();
    }
}
