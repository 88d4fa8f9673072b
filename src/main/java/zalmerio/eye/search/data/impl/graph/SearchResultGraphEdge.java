package zalmerio.eye.search.data.impl.graph;

import java.util.List;
import java.util.Objects;

import zalmerio.eye.graph.pojos.GraphEdgeData;

/**
 * Edge from a source node to a target node; its data starts as an empty GraphEdgeData. The graph
 * keeps edges by key, and the nodes keep the keys of their incoming and outgoing edges. Two edges
 * are equal when they have the same id, source and target.
 */
public class SearchResultGraphEdge<AggKeyType> extends SearchResultGraphEntity<List<String>, AggKeyType> {
    private static final long serialVersionUID = -6318529770423684952L;

    private SearchResultGraphNode<AggKeyType> source;
    private SearchResultGraphNode<AggKeyType> target;

    public SearchResultGraphEdge() {
        super();
        data = new GraphEdgeData<>();
    }

    public SearchResultGraphEdge(SearchResultGraphNode<AggKeyType> source, SearchResultGraphNode<AggKeyType> target, String id,
            String type) {
        super(id, type);
        data = new GraphEdgeData<>();
        this.source = source;
        this.target = target;
    }

    public SearchResultGraphNode<AggKeyType> getSource() {
        return source;
    }

    public void setSource(SearchResultGraphNode<AggKeyType> source) {
        this.source = source;
    }

    public SearchResultGraphNode<AggKeyType> getTarget() {
        return target;
    }

    public void setTarget(SearchResultGraphNode<AggKeyType> target) {
        this.target = target;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SearchResultGraphEdge<?> that = (SearchResultGraphEdge<?>) o;
        return Objects.equals(id, that.id) && Objects.equals(source, that.source) && Objects.equals(target, that.target);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, source, target);
    }

    @Override
    public String toString() {
        return "id: " + id + ", " + source + " -> " + target;
    }
}
