/*
 * Graph node holding GraphNodeData plus the keys of its incoming and outgoing edges. Edges are
 * stored elsewhere, in SearchResultGraph, and looked up by these keys. Equality and hash use the
 * id alone, so two nodes with the same id but different type, data or edges are equal.
 */
package zalmerio.eye.search.data.impl.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import zalmerio.eye.graph.pojos.GraphNodeData;

public class SearchResultGraphNode<AggKeyType> extends SearchResultGraphEntity<String, AggKeyType> {
    private static final long serialVersionUID = 3153042598185893717L;

    /**
     * Both sets hold edge keys, not node ids; the neighbor methods below add and remove those
     * keys.
     */
    private Set<String> incomingEdges;
    private Set<String> outgoingEdges;

    public SearchResultGraphNode(String id, String type) {
        super(id, type);
        // Every node starts with empty node data and empty edge sets, which addNode merging relies
        // on.
        data = new GraphNodeData<>();
        incomingEdges = new HashSet<>();
        outgoingEdges = new HashSet<>();

    }

    /**
     * Builds a catch-all node whose id is "other_" plus the type: type "user" gives id
     * "other_user". Repeated calls with one type give equal nodes, since equality uses only the
     * id.
     */
    public static SearchResultGraphNode createNodeOther(String type) {
        return new SearchResultGraphNode<>("other_" + type, type);
    }

    /**
     * A node's data is always a GraphNodeData: the constructor sets one and callers set only
     * GraphNodeData.
     */
    @Override
    public GraphNodeData<AggKeyType> getData() {
        return (GraphNodeData<AggKeyType>) data;
    }

    public Set<String> getIncomingEdges() {
        return incomingEdges;
    }

    public void setIncomingEdges(Set<String> incomingEdges) {
        this.incomingEdges = incomingEdges;
    }

    public Set<String> getOutgoingEdges() {
        return outgoingEdges;
    }

    public void setOutgoingEdges(Set<String> outgoingEdges) {
        this.outgoingEdges = outgoingEdges;
    }

    public void addIncomingNeighbor(String edgeKey) {
        // Adding a key already present leaves the set unchanged.
        incomingEdges.add(edgeKey);


    }

    public void removeIncomingNeighbor(String edgeKey) {
        incomingEdges.remove(edgeKey);


    }

    public void addOutgoingNeighbor(String edgeKey) {
        outgoingEdges.add(edgeKey);


    }

    public void removeOutgoingNeighbor(String edgeKey) {
        outgoingEdges.remove(edgeKey);

    }

    public void addIncomingNeighbors(Set<String> edgeKeys) {

        incomingEdges.addAll(edgeKeys);


    }

    public void addOutgoingNeighbors(Set<String> edgeKeys) {

        outgoingEdges.addAll(edgeKeys);


    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SearchResultGraphNode<?> that = (SearchResultGraphNode<?>) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "id: " + id;
    }

    /**
     * Describes the given graph, not this node. Node keys are sorted, each followed by its
     * incoming and outgoing edge sets, then sorted edge keys with their data. shift is prefixed to
     * every fragment, and a newline follows each node only.
     */
    private String print(String shift, SearchResultGraph g) {
        StringBuilder sb = new StringBuilder();


        sb.append(shift).append("nodes:");
        List<String> keys = new ArrayList<>(g.getNodes().keySet());
        Collections.sort(keys);
        for (String key : keys) {
            SearchResultGraphNode node = g.getNodes().get(key);
            sb.append(shift).append("\tkey: ").append(key);
            sb.append(shift).append("\tincoming:");
            sb.append(shift).append("\t\t").append(node.getIncomingEdges().toString());
            sb.append(shift).append("\toutgoing:");
            sb.append(shift).append("\t\t").append(node.getOutgoingEdges().toString());
            sb.append("\n");
        }

        sb.append(shift).append(" edges:");
        keys = new ArrayList<>(g.getEdges().keySet());
        Collections.sort(keys);
        for (String key : keys) {
            sb.append(shift).append("\t").append(key).append(" data: ").append(g.getEdge(key).getData());
        }


        return sb.toString();
    }
}
