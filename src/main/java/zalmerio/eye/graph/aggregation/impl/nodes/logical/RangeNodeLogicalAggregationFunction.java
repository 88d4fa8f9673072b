/*
 * Aggregates graph nodes by ranges of a string property. When an expanded node has more children
 * than the configured limit, addNewNodesIntoGraph sorts them by value and packs them into at most
 * that many consecutive buckets. Each bucket becomes a GROUPED node whose aggregation key is its
 * first and last value; otherwise each child becomes its own LEAF keyed by its single value.
 * addNodeFilters turns the same two-value or one-value keys back into range and equality filters
 * on a query node. isNodeInAggregateCriteria tests membership by inclusive lexicographic
 * comparison against those bounds. getResultFromId builds a display name from a range node id.
 */
package zalmerio.eye.graph.aggregation.impl.nodes.logical;

import com.zalmerio.graph.interfaces.GraphNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.graph.GraphUtil;
import zalmerio.eye.graph.aggregation.GraphNodeExpandRequest;
import zalmerio.eye.graph.enums.NodeGroupingState;
import zalmerio.eye.graph.pojos.GraphNodeData;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureProperty;
import zalmerio.eye.search.data.impl.graph.SearchResultGraph;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphNode;
import zalmerio.eye.search.ui.model.result.UISearchGraphDataResult;
import zalmerio.eye.site.widgets.data.handler.graph.GraphManager;
import zalmerio.eye.util.StringUtil;

public class RangeNodeLogicalAggregationFunction extends GraphNodeLogicalAggregationFunction<List<String>> {

    /**
     * Parameter name for the bucket limit. When it is not set, the inherited MAX_NUM_OF_CHILDREN
     * default applies.
     */
    protected static String MAX_NUM_OF_CHILDREN_PARAM_NAME = "maxNumOfChildren";

    @Override
    public Collection<SearchResultGraphNode<List<String>>> addNewNodesIntoGraph(GraphNodeExpandRequest<List<String>> request, SearchResultGraph graph) throws Exception {

        Map<String, SearchResultGraphNode<List<String>>> newlyAddedNodes = new HashMap<>();

        int maxNumOfChildren = getParamOrDefault(MAX_NUM_OF_CHILDREN_PARAM_NAME, MAX_NUM_OF_CHILDREN);

        Collection<GraphNode> children = request.getExpandLevelNodes().values();
        List<GraphStructureProperty> supportedNodePropertiesInfo = request.getSupportedNodePropertiesInfo();
        GraphStructureProperty graphStructureProperty = supportedNodePropertiesInfo.get(0);
        String propertyNameInGraph = graphStructureProperty.getPropertyNameInGraph();
        // A limit of zero or less turns bucketing off, so every child becomes a leaf.
        if (maxNumOfChildren > 0 && children.size() > maxNumOfChildren) {
            List<GraphNode> sortedChildNodes = new ArrayList<>(children);
            // Sorting by string value makes each bucket a contiguous lexicographic range, which
            // the range filters and the membership test rely on.
            sortedChildNodes.sort(new NodeComparatorByValue(propertyNameInGraph));
            // Bucket nodes take their type from the first child's "type" value, while the leaf
            // branch uses the request's graph type.
            String type = children.iterator().next().getValueAsString("type");
            // The bucket size is the ceiling of children divided by the limit, with a minimum of
            // 2. For example, 10 children and a limit of 3 give 4 per bucket, so the indexes are
            // 0-3, 4-7 and 8-9.
            int numOfNodesInBucket = sortedChildNodes.size() / maxNumOfChildren;
            if (sortedChildNodes.size() % maxNumOfChildren != 0) {
                numOfNodesInBucket ++;
            }
            numOfNodesInBucket = Math.max(2, numOfNodesInBucket);
            for (int i = 0; i < maxNumOfChildren; i ++) {
                int start = i * numOfNodesInBucket;
                // all nodes already placed in earlier buckets
                if (start >= sortedChildNodes.size()) {
                    break;
                }
                int end = (i+1) * numOfNodesInBucket;
                if (end > sortedChildNodes.size()) {
                    end = sortedChildNodes.size();
                }
                // bucket size may get reduced
                if (-- end == start) {
                    GraphNode newGraphNode = sortedChildNodes.get(sortedChildNodes.size() - 1);
                    String lastNodeId = newGraphNode.getId();
                    SearchResultGraphNode<List<String>> newSearchResultGraphNode = new SearchResultGraphNode<>(lastNodeId, type);
                    GraphNodeData<List<String>> nodeData = newSearchResultGraphNode.getData();
                    nodeData.setNodeGroupingState(NodeGroupingState.LEAF);

                    String propertyValue = newGraphNode.getValueAsString(propertyNameInGraph);
                    updateAggregationInfo(newSearchResultGraphNode, graphStructureProperty, Collections.singletonList(propertyValue));
                    updateNodeDataWithDataFromGraph(nodeData, newGraphNode, request.getSupportedNodePropertiesInfoAll());
                    newlyAddedNodes.put(lastNodeId, newSearchResultGraphNode);
                    // A leaf is added only if its id is not already in the graph, while bucket
                    // nodes below are added unconditionally.
                    if (!graph.hasNode(newSearchResultGraphNode.getId())) {
                        graph.addNode(newSearchResultGraphNode);
                    }
                    break;
                }

                String rangeStart = sortedChildNodes.get(start).getValueAsString(propertyNameInGraph);
                String rangeEnd = sortedChildNodes.get(end).getValueAsString(propertyNameInGraph);
                // The bucket id comes from the type and the range bounds, so identical bounds and
                // type produce the same id.
                String newNodeId = GraphUtil.getNodeKeyFromRangeAndType(type, rangeStart, rangeEnd);
                SearchResultGraphNode<List<String>> newSearchResultGraphNode = new SearchResultGraphNode<>(newNodeId, type);
                GraphNodeData<List<String>> nodeData = newSearchResultGraphNode.getData();
                nodeData.setNodeGroupingState(NodeGroupingState.GROUPED);
                // Because end is inclusive, the bucket 0-3 counts 4 nodes.
                nodeData.setNumOfGroupedNodes(end - start + 1);
                String[] result = new String[] {rangeStart, rangeEnd};
                this.updateAggregationInfo(newSearchResultGraphNode, graphStructureProperty, Arrays.asList(result));
                newSearchResultGraphNode.setData(nodeData);
                newlyAddedNodes.put(newNodeId, newSearchResultGraphNode);
                graph.addNode(newSearchResultGraphNode);
            }
        } else {
            // The child count is within the limit, so each child is kept as an individual leaf
            // under its own id.
            for (GraphNode newGraphNode : children) {
                SearchResultGraphNode<List<String>> newSearchResultGraphNode = new SearchResultGraphNode<>(newGraphNode.getId(), request.getGraphType());
                String propertyValue = newGraphNode.getValueAsString(propertyNameInGraph);
                this.updateAggregationInfo(newSearchResultGraphNode, graphStructureProperty, Collections.singletonList(propertyValue));
                GraphNodeData<List<String>> nodeData = newSearchResultGraphNode.getData();
                nodeData.setNodeGroupingState(NodeGroupingState.LEAF);
                updateNodeDataWithDataFromGraph(nodeData, newGraphNode,  request.getSupportedNodePropertiesInfoAll());
                newlyAddedNodes.put(newSearchResultGraphNode.getId(), newSearchResultGraphNode);
                if (!graph.hasNode(newSearchResultGraphNode.getId())) {
                    graph.addNode(newSearchResultGraphNode);
                }
            }
        }

        return newlyAddedNodes.values();
    }

    @Override
    public boolean isNodeInAggregateCriteria(GraphNode graphNode, SearchResultGraphNode<List<String>> searchResultGraphNode, Collection<GraphStructureProperty> supportedNodeProperties) {
        boolean result = super.isNodeInAggregateCriteria(graphNode, searchResultGraphNode, supportedNodeProperties);
        if (!result) {
            GraphStructureProperty graphStructureProperty = supportedNodeProperties.iterator().next();
            String propertyNameInGraph = graphStructureProperty.getPropertyNameInGraph();
            // Only two-element keys, as built for buckets, are tested here. Single-value leaf keys
            // fall back to the inherited result.
            List<String> propertyValues = searchResultGraphNode.getData().getAggregationInfo().getAggregationKey();
            if (propertyValues != null) {
                // Sorts the stored key list in place so that index 0 is the lower bound.
                Collections.sort(propertyValues);
                if (propertyValues.size() == 2) {
                    Object value = graphNode.getValue(propertyNameInGraph);
                    if (value instanceof String) {
                        String valueStr = (String) value;
                        // Both bounds are inclusive and compared as strings. With bounds "b" and
                        // "d", "c" and "d" match, but "da" is greater than "d" and does not.
                        return propertyValues.get(0).compareTo(valueStr) <= 0 && valueStr.compareTo(propertyValues.get(1)) <= 0;
                    }
                }
            }
        }
        return  result;
    }

    @Override
    public void addNodeFilters(GraphNode queryNode, Set<SearchResultGraphNode<List<String>>> nodes, Collection<GraphStructureProperty> supportedNodeProperties) {
        List<String[]> ranges = new LinkedList<>();
        List<String> equals = new LinkedList<>();
        List<String> notEquals = new LinkedList<>();
        GraphStructureProperty graphStructureProperty = supportedNodeProperties.iterator().next();
        for (SearchResultGraphNode<List<String>> node : nodes) {
            GraphNodeData<List<String>> data = node.getData();
            // A node without data ends the method before any filter is added, including the values
            // already gathered from earlier nodes.
            if (data == null) {
                return;
            }
            NodeGroupingState nodeGroupingState = data.getNodeGroupingState();
            List<String> rangeValues = data.getAggregationInfo().getAggregationKey();
            if(rangeValues != null) {
                // A leaf's single key value becomes an equality filter.
                if (NodeGroupingState.LEAF == nodeGroupingState) {
                    equals.add(rangeValues.get(0));
                } else if (NodeGroupingState.TOP_LEVEL == nodeGroupingState || NodeGroupingState.GROUPED == nodeGroupingState) {
                    if (rangeValues.size() == 2) {
                        ranges.add(rangeValues.toArray(new String[0]));
                    } else {
                        System.out.println("range list obj has [" + rangeValues.size() + "] values and it should have 2");
                    }
                }
            }
            this.updateNotEquals(data, graphStructureProperty, notEquals);
        }
        // The query node gets a filter property only if at least one list has entries.
        if (!ranges.isEmpty() || !equals.isEmpty() || !notEquals.isEmpty()) {
            queryNode.addProperty(GraphUtil.createFilterPropertyUsingRangesAndEquals(graphStructureProperty.getPropertyNameInGraph(), ranges, equals, notEquals));
        }
    }

    @Override
    protected void updateAggPropertiesForUI(GraphNodeData<List<String>> data, String propertyNameInUI, List<String> aggregationValue) {
        // A null value leaves the data unchanged. One value is shown as is, two values as
        // "start...end", and any other count is passed to StringUtil with "-" as the delimiter.
        if(aggregationValue != null) {
            String propertyValue;
            if (aggregationValue.size() == 1) {
                propertyValue = aggregationValue.get(0);
            } else if (aggregationValue.size() == 2) {
                propertyValue = aggregationValue.get(0) + "..." + aggregationValue.get(1);
            } else {
                propertyValue = StringUtil.getDelimitedListFromCollection(aggregationValue, "", "", "-");
            }
            data.addProperty(propertyNameInUI, propertyValue);
        }
    }

    public static String getResultFromId(String id) {
        String name = id;
        try {
            String[] split = id.split("_");
            if (split.length == 2) {
                String partWithIds = split[1];
                String[] ids = partWithIds.split("@XPLG@");
                if (ids.length == 2) {
                    // Matching start and end ids name the node after that id, including any
                    // "name:" prefix.
                    if (ids[0].equals(ids[1])) {
                        name = ids[0];
                    } else if (UISearchGraphDataResult.REMOVE_PROPERTY_NAME_FROM_UI) {
                        name = "";
                        String startId = ids[0];
                        String[] startPropNameVsValue = startId.split(":");
                        if (startPropNameVsValue.length == 2) {
                            String actualNodeName = startPropNameVsValue[1];
                            name += actualNodeName.substring(0, 1).toUpperCase() + actualNodeName.substring(1);
                        } else {
                            String actualNodeName = startPropNameVsValue[0];
                            name += actualNodeName.substring(0, 1).toUpperCase() + actualNodeName.substring(1);
                        }
                        name += " - ";
                        String endId = ids[1];
                        String[] endPropNameVsValue = endId.split(":");
                        if (endPropNameVsValue.length == 2) {
                            String actualNodeName = endPropNameVsValue[1];
                            name += actualNodeName.substring(0, 1).toUpperCase() + actualNodeName.substring(1, 2) + "...";
                        } else {
                            String actualNodeName = endPropNameVsValue[0];
                            name += actualNodeName.substring(0, 1).toUpperCase() + actualNodeName.substring(1, 2) + "...";
                        }
                    }
                }
            }
        } catch (Exception e) {
            String msg = "error in updating node's name";
            if(GraphManager.GRAPH_PRINT_TO_CONSOLE) {
                System.out.println(msg);
                e.printStackTrace();
            }
            name = id;
        }
        return name;
    }

    class NodeComparatorByValue implements Comparator<GraphNode> {

        private String propertyNameInGraph;

        public NodeComparatorByValue(String propertyNameInGraph) {
            this.propertyNameInGraph = propertyNameInGraph;
        }

        @Override
        public int compare(GraphNode o1, GraphNode o2) {
            try {
                return o1.getValueAsString(propertyNameInGraph).compareTo(o2.getValueAsString(propertyNameInGraph));
            } catch (Exception e) {
                log.error("can't compare two nodes: [" + o1 + "] and [" + o2 + "]. returning 0");
            }
            return 0;
        }
    }
}
