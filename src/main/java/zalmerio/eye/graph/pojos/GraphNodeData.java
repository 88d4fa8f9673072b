/*
 * Node data with single string values per property, plus a grouping state that starts as LEAF, a
 * grouped-node counter, a selection flag and a map from property name to a set of excluded values.
 * Merging another node into this one changes nothing.
 */
package zalmerio.eye.graph.pojos;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import zalmerio.eye.graph.enums.NodeGroupingState;

public class GraphNodeData<AggKeyType> extends GraphData<String, AggKeyType> {
    private static final long serialVersionUID = 7012462490592660438L;

    protected NodeGroupingState nodeGroupingState = NodeGroupingState.LEAF;
    /**
     * Starts at 0 and rises by one per incrementNumOfGroupNodes call.
     */
    protected int numOfGroupedNodes;
    protected boolean isSelected = false;
    /**
     * Filled through addNotEqual and addNotEquals, which keep one HashSet per property name.
     */
    protected Map<String, Collection<String>> notEqualsMap = new HashMap<>();

    public GraphNodeData() {
    }

    public GraphNodeData(Map<String, String> properties) {
        super(properties);

    }

    @Override
    public void merge(GraphData<String, AggKeyType> other) {

    }

    public NodeGroupingState getNodeGroupingState() {
        return nodeGroupingState;
    }

    public void setNodeGroupingState(NodeGroupingState nodeGroupingState) {
        this.nodeGroupingState = nodeGroupingState;
    }

    public int getNumOfGroupedNodes() {
        return numOfGroupedNodes;
    }

    public void setNumOfGroupedNodes(int numOfGroupedNodes) {
        this.numOfGroupedNodes = numOfGroupedNodes;
    }

    public void incrementNumOfGroupNodes() {
        numOfGroupedNodes++;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public Map<String, Collection<String>> getNotEqualsMap() {
        return notEqualsMap;
    }

    public void setNotEqualsMap(Map<String, Collection<String>> notEqualsMap) {
        this.notEqualsMap = notEqualsMap;
    }

    public void addNotEqual(String propertyNameInUI, String propertyValue) {
        // Wraps the single value so it takes the same path as addNotEquals.
        addNotEquals(propertyNameInUI, Collections.singleton(propertyValue));
    }

    public void addNotEquals(String propertyNameInUI, Collection<String> propertyValues) {
        // Creates the set on first use, so calls accumulate: adding "a" and then ["a","b"] under
        // one name leaves {a,b}, as the HashSet drops the duplicate.
        this.notEqualsMap.putIfAbsent(propertyNameInUI, new HashSet<>());
        this.notEqualsMap.get(propertyNameInUI).addAll(propertyValues);
    }

}
