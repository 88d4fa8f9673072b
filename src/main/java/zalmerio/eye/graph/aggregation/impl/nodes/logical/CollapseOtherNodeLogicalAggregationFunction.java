/*
 * Collapses the unselected nodes of one type into a single "OTHER" group node, keeping selected
 * nodes visible beside it. Expansion adds leaf nodes for the requested entities and keeps their
 * existing selection. Filter building turns leaf values into equality constraints and passes every
 * node to updateNotEquals. The criteria check lets a GROUPED node claim any entity whose string
 * value is not in its not-equals list. collapse sets up that list from the values of every node
 * left outside the group.
 */
package zalmerio.eye.graph.aggregation.impl.nodes.logical;

import com.zalmerio.graph.interfaces.GraphNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

import zalmerio.eye.graph.GraphUtil;
import zalmerio.eye.graph.aggregation.GraphNodeCollapseRequest;
import zalmerio.eye.graph.aggregation.GraphNodeExpandRequest;
import zalmerio.eye.graph.enums.NodeGroupingState;
import zalmerio.eye.graph.pojos.GraphNodeData;
import zalmerio.eye.graph.pojos.aggregation.GraphStructureAggregation;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureNode;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureProperty;
import zalmerio.eye.search.data.impl.graph.SearchResultGraph;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphNode;
import zalmerio.eye.site.widgets.data.handler.graph.GraphStructuresManager;
import zalmerio.eye.util.StringUtil;

public class CollapseOtherNodeLogicalAggregationFunction extends GraphNodeLogicalAggregationFunction<String> {

    /**
     * Builds one LEAF node per expand-level node, keyed by id so a repeated id keeps only the last
     * node built, and adds all of them to the graph after the loop.
     */
    @Override
    public Collection<SearchResultGraphNode<String>> addNewNodesIntoGraph(GraphNodeExpandRequest<String> request, SearchResultGraph graph) throws Exception {
        Collection<GraphNode> expandedLevelNodesFromGraph = request.getExpandLevelNodes().values();
        Map<String, SearchResultGraphNode<String>> createdNodes = new HashMap<>();
        List<GraphStructureProperty> supportedNodePropertiesInfo = request.getSupportedNodePropertiesInfo();
        // Only the first supported property drives the aggregation value; an empty list throws
        // here.
        GraphStructureProperty graphStructureProperty = supportedNodePropertiesInfo.get(0);
        for (GraphNode graphNode : expandedLevelNodesFromGraph) {
            // hasNode is checked first so getNode is only called for ids already present, letting
            // a re-expanded node keep its selected flag.
            boolean isAlreadySelected = graph.hasNode(graphNode.getId()) && ((GraphNodeData<?>) graph.getNode(graphNode.getId()).getData()).isSelected();
            SearchResultGraphNode<String> searchResultGraphNode = new SearchResultGraphNode<>(graphNode.getId(), request.getGraphType());
            String result = graphNode.getValueAsString(graphStructureProperty.getPropertyNameInGraph());
            updateAggregationInfo(searchResultGraphNode, graphStructureProperty, result);
            GraphNodeData graphNodeData = (GraphNodeData) searchResultGraphNode.getData();
            if (isAlreadySelected) {
                graphNodeData.setSelected(true);
            }
            //not grouping
            graphNodeData.setNodeGroupingState(NodeGroupingState.LEAF);
            updateNodeDataWithDataFromGraph(graphNodeData, graphNode, request.getSupportedNodePropertiesInfoAll());
            createdNodes.put(searchResultGraphNode.getId(), searchResultGraphNode);
        }
        for (SearchResultGraphNode newNode : createdNodes.values()) {
            graph.addNode(newNode);
        }
        return createdNodes.values();
    }

    /**
     * Equality values come only from LEAF nodes, and the ranges list is always passed empty. A
     * filter property is added only when at least one of the equals or not-equals lists is
     * non-empty. A null property collection skips everything, but an empty one throws on next().
     */
    @Override
    public void addNodeFilters(GraphNode queryNode, Set<SearchResultGraphNode<String>> nodes, Collection<GraphStructureProperty> supportedNodeProperties) {
        if (supportedNodeProperties != null) {
            GraphStructureProperty graphStructureProperty = supportedNodeProperties.iterator().next();
            String propertyNameInUI = graphStructureProperty.getPropertyNameInUI();
            List<String> equals = new LinkedList();
            List<String[]> ranges = new LinkedList<>();
            List<String> notEquals = new LinkedList<>();
            for (SearchResultGraphNode<String> node : nodes) {
                GraphNodeData<String> data = (GraphNodeData) node.getData();
                NodeGroupingState nodeGroupingState = data.getNodeGroupingState();
                if (NodeGroupingState.LEAF == nodeGroupingState)
                    equals.add(data.getPropertyValue(propertyNameInUI));

                // Runs for every node whatever its grouping state, unlike the equals step above.
                updateNotEquals(data, graphStructureProperty, notEquals);
            }
            if ((!equals.isEmpty()) || (!notEquals.isEmpty()))
                queryNode.addProperty(GraphUtil.createFilterPropertyUsingRangesAndEquals(graphStructureProperty.getPropertyNameInGraph(), ranges, equals, notEquals));
        }
    }

    @Override
    protected void updateAggPropertiesForUI(GraphNodeData<String> data, String propertyNameInUI, String aggregationValue) {
        data.addProperty(propertyNameInUI, aggregationValue);
    }

    /**
     * Falls back to the not-equals list only when the base check fails and the node is GROUPED.
     * Example: the group excludes {"a","b"} for the UI property; an entity valued "c" returns
     * true, while "a" returns false. A non-String value, an empty map or a missing entry leaves
     * the base result, false.
     */
    @Override
    public boolean isNodeInAggregateCriteria(GraphNode graphNode, SearchResultGraphNode<String> searchResultGraphNode, Collection<GraphStructureProperty> supportedNodeProperties) {
        boolean result = super.isNodeInAggregateCriteria(graphNode, searchResultGraphNode, supportedNodeProperties);
        if (!result) {
            GraphNodeData<String> data = (GraphNodeData) searchResultGraphNode.getData();
            if (data == null)
                return false;

            NodeGroupingState nodeGroupingState = data.getNodeGroupingState();
            if (NodeGroupingState.GROUPED == nodeGroupingState) {

                GraphStructureProperty graphStructureProperty = supportedNodeProperties.iterator().next();
                String propertyNameInGraph = graphStructureProperty.getPropertyNameInGraph();
                String propertyNameInUI = graphStructureProperty.getPropertyNameInUI();

                Object entityPropertyByName = graphNode.getValue(propertyNameInGraph);
                Map<String, Collection<String>> notEqualsMap = data.getNotEqualsMap();
                if (MapUtils.isNotEmpty(notEqualsMap)) {
                    Collection<String> notEqualsForPropertyNameInUI = notEqualsMap.get(propertyNameInUI);
                    if (CollectionUtils.isNotEmpty(notEqualsForPropertyNameInUI) && (entityPropertyByName instanceof String)) {
                        return !notEqualsForPropertyNameInUI.contains(entityPropertyByName);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void collapse(GraphNodeCollapseRequest<String> request, SearchResultGraph graph) {
        SearchResultGraphNode selectedNode = request.getSelectedNode();
        GraphNodeData<String> selectedNodeData = (GraphNodeData<String>) selectedNode.getData();
        // Marking the chosen node selected before partitioning puts it in the outside list, so it
        // is never folded into the group.
        selectedNodeData.setSelected(true);

        String selectedNodeType = selectedNode.getType();


        // The collapsing property comes from the structure configuration for the node type and log
        // type, not from the request's property list.
        final String propertyNameInUI = getPropertyNameInUIForCollapsing(selectedNodeType, request.getLogType());

        String propertyValue = selectedNodeData.getPropertyValue(propertyNameInUI);
        Map<String, SearchResultGraphNode> nodes = graph.getNodes();
        List<String> nodeIdsToInsertUnderOther = new LinkedList<>();
        List<String> nodeIdsNotUnderOther = new LinkedList<>();
        nodes.forEach((nodeId, node) -> {
            GraphNodeData<?> graphNodeData = (GraphNodeData<?>) node.getData();
            // Nodes that are already selected or of another type stay outside the group.
            if (!graphNodeData.isSelected() && node.getType().equals(selectedNodeType))
                nodeIdsToInsertUnderOther.add(nodeId);
            else
                nodeIdsNotUnderOther.add(nodeId);
        });

        // With zero or one candidate no OTHER node is created, but the selected flag set above
        // remains.
        if (nodeIdsToInsertUnderOther.size() <= 1) {
            System.out.println("only one node under 'other' so not adding 'other' node");
            return;
        }

        // Values of every node left outside, including nodes of other types, become exclusions so
        // the OTHER node does not match entities already shown. Empty values are dropped.
        Set<String> propertyValues = nodeIdsNotUnderOther.stream().
                map(nodeId -> (String) graph.getNode(nodeId).getData().getPropertyValue(propertyNameInUI))
                .filter(StringUtil::isNotEmpty).collect(Collectors.toSet());

        SearchResultGraphNode otherNode = GraphUtil.groupNodesUnderOtherNode(graph, selectedNodeType, nodeIdsToInsertUnderOther);


        GraphNodeData<?> otherNodeData = (GraphNodeData<?>) otherNode.getData();
        // Example: unselected hosts A, B and C plus a selected host valued "x" give a group of 3
        // whose not-equals list holds "x" and the other outside values. The OTHER label is stored
        // as the UI property value.
        otherNodeData.addNotEqual(propertyNameInUI, propertyValue);
        otherNodeData.setNumOfGroupedNodes(nodeIdsToInsertUnderOther.size());
        otherNodeData.setNodeGroupingState(NodeGroupingState.GROUPED);
        otherNodeData.addNotEquals(propertyNameInUI, propertyValues);
        otherNodeData.addProperty(propertyNameInUI, "OTHER");
    }

    /**
     * Looks up the default logical aggregation for the type and takes its first supported property
     * id, then resolves that id in the node's property map. A missing structure, aggregation or
     * property entry causes a NullPointerException.
     */
    private String getPropertyNameInUIForCollapsing(String selectedNodeType, String logType) {
        GraphStructuresManager graphStructuresManager = GraphStructuresManager.getInstance();
        GraphStructureNode graphStructureNode = graphStructuresManager.getGraphStructureNode(logType, selectedNodeType);
        Map<String, GraphStructureProperty> nodeProperties = graphStructureNode.getProperties();
        GraphStructureAggregation logicalNodeAggregation = graphStructuresManager.getDefaultNodeLogicalAggregation(logType, selectedNodeType);
        GraphStructureProperty graphStructureProperty = nodeProperties.get(logicalNodeAggregation.getSupportedPropertiesIds()[0]);
        return graphStructureProperty.getPropertyNameInUI();
    }
}
