/*
 * Keeps a graph as two maps, nodes and edges, each keyed by string, and is itself a search data
 * model event. Nodes refer to edges only by edge key, kept in each node's incoming and outgoing
 * sets, so the edge map and those sets must be kept in step by the caller. addNode merges into an
 * existing node with the same key, while addNodes and addEdges overwrite.
 */
package zalmerio.eye.search.data.impl.graph;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.search.data.SearchDataModelEvent;

public class SearchResultGraph extends SearchDataModelEvent {

    private static final long serialVersionUID = -6727723828067907344L;
    protected Map<String, SearchResultGraphNode> nodes = new HashMap<>();
    protected Map<String, SearchResultGraphEdge> edges = new HashMap<>();

    public SearchResultGraphNode addNode(SearchResultGraphNode node) {
        // Keys the node by its own id.
        return addNode(node.getId(), node);
    }

    /**
     * If the key is new, the given node is stored and returned. Otherwise the existing node
     * absorbs the new node's incoming and outgoing edge keys and merges its data, and the existing
     * node is returned while the passed one is dropped. Example: existing "a" with outgoing {e1}
     * plus a new "a" with outgoing {e2} leaves one node with {e1, e2}.
     */
    public SearchResultGraphNode addNode(String key, SearchResultGraphNode node) {
        SearchResultGraphNode searchResultGraphNode;
        searchResultGraphNode = nodes.get(key);
        if (searchResultGraphNode == null) {
            nodes.put(key, node);
            searchResultGraphNode = node;
        } else {
            searchResultGraphNode.getIncomingEdges().addAll(node.getIncomingEdges());
            searchResultGraphNode.getOutgoingEdges().addAll(node.getOutgoingEdges());
            searchResultGraphNode.getData().merge(node.getData());
        }
        return searchResultGraphNode;
    }

    public void addEdge(String key, SearchResultGraphEdge edge) {
        // Replaces any edge already stored under the key; no node edge sets are updated.
        edges.put(key, edge);
    }

    public void addNodes(Map<String, SearchResultGraphNode> nodes) {
        // Plain putAll: nodes with existing keys are replaced, not merged as in addNode.
        this.nodes.putAll(nodes);
    }

    public void addEdges(Map<String, SearchResultGraphEdge> edges) {
        this.edges.putAll(edges);
    }

    public SearchResultGraphNode removeNode(String key) {
        // Removes only the map entry; edge keys that pointed at this node stay in other nodes'
        // sets.
        return nodes.remove(key);
    }

    public SearchResultGraphEdge removeEdge(String key) {
        return edges.remove(key);
    }

    public SearchResultGraphNode getNode(String key) {
        return nodes.get(key);
    }

    public SearchResultGraphEdge getEdge(String key) {
        return edges.get(key);
    }

    public Map<String, SearchResultGraphNode> getNodes() {
        return nodes;
    }

    public void setNodes(Map<String, SearchResultGraphNode> nodes) {
        this.nodes = nodes;
    }

    public Map<String, SearchResultGraphEdge> getEdges() {
        return edges;
    }

    public void setEdges(Map<String, SearchResultGraphEdge> edges) {
        this.edges = edges;
    }

    public boolean hasNode(String key) {
        // A key mapped to null counts as absent.
        return nodes.get(key) != null;
    }

    public boolean hasEdge(String key) {
        return edges.get(key) != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchResultGraph that = (SearchResultGraph) o;
        if (!nodes.equals(that.nodes)) return false;
        return edges.equals(that.edges);
    }

    @Override
    public int hashCode() {
        int result = nodes.hashCode();
        result = 31 * result + edges.hashCode();
        return result;
    }

    @Override
    public String getEventKey() {
        return null;
    }

    public void setEventKey(String eventKey) {


    }

}
