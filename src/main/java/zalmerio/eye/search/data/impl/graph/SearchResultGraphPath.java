/*
 * Records one path through a graph as sets of nodes and edges ordered by entity id. Entities are
 * added one at a time with chaining, and the path prints as its node ids joined by underscores.
 */
package zalmerio.eye.search.data.impl.graph;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class SearchResultGraphPath implements Serializable {
    private static final long serialVersionUID = -6357306878923487656L;

    /**
     * Orders entities by id string; the intersection cast makes the lambda Serializable so the
     * TreeSets can be serialized with the path. A null id throws NullPointerException on insert.
     */
    private final static Comparator<SearchResultGraphEntity> SEARCH_RESULT_GRAPH_ENTITY_COMPARATOR =
            (Comparator<SearchResultGraphEntity> & Serializable) (o1, o2) -> o1.getId().compareTo(o2.getId());


    private Set<SearchResultGraphNode> nodes;

    private Set<SearchResultGraphEdge> edges;

    public SearchResultGraphPath() {
        // Sorted by id with the comparator deciding membership, so a second entity with an id
        // already present is not added.
        nodes = new TreeSet<>(SEARCH_RESULT_GRAPH_ENTITY_COMPARATOR);
        edges = new TreeSet<>(SEARCH_RESULT_GRAPH_ENTITY_COMPARATOR);
    }

    public Set<SearchResultGraphNode> getNodes() {
        return nodes;
    }

    public void setNodes(Set<SearchResultGraphNode> nodes) {
        // Replaces the sorted set with the caller's set, which then governs ordering and
        // duplicates.
        this.nodes = nodes;

    }

    /**
     * Returns this, so calls chain as path.addNode(a).addNode(b).
     */
    public SearchResultGraphPath addNode(SearchResultGraphNode node) {
        nodes.add(node);
        return this;
    }

    public Set<SearchResultGraphEdge> getEdges() {
        return edges;
    }

    public void setEdges(Set<SearchResultGraphEdge> edges) {

        this.edges = edges;
    }

    public SearchResultGraphPath addEdge(SearchResultGraphEdge edge) {
        edges.add(edge);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchResultGraphPath that = (SearchResultGraphPath) o;
        // Set equality, so paths with the same node and edge members are equal regardless of how
        // they were added.
        return Objects.equals(nodes, that.nodes) && Objects.equals(edges, that.edges);
    }

    @Override
    public int hashCode() {

        return Objects.hash(nodes, edges);
    }


    @Override
    public String toString() {
        // Uses the node set's order, by id for the default TreeSet: nodes "b" then "a" print as
        // "a_b". Edges are left out.
        return nodes.stream().map(SearchResultGraphEntity::getId).collect(Collectors.joining("_"));
    }
}
