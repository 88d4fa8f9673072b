/*
 * Holds one graph event: an identifier, an optional time, and node and edge lists. The getters
 * hand out the held lists directly, so callers append to them in place, while the setters replace
 * a whole list.
 */
package zalmerio.eye.graph.pojos.graphevent;

import com.zalmerio.graph.event.GraphEvent;

import java.util.LinkedList;
import java.util.List;

/**
 * GraphEvent Implementation.
 */
public class GraphEventImpl implements GraphEvent<GraphNodeImpl, GraphEdgeImpl> {
    /**
     * Starts as an empty list, so getNodes returns non-null unless setNodes is given null; the
     * same holds for edges.
     */
    private List<GraphNodeImpl> nodes = new LinkedList<>();
    private List<GraphEdgeImpl> edges = new LinkedList<>();
    private String geid;
    private Long time;

    public GraphEventImpl(String geid) {
        this.geid = geid;
    }

    @Override
    public String getGEID() {
        return geid;
    }

    public void setGEID(String geid) {
        this.geid = geid;
    }

    @Override
    public List<GraphNodeImpl> getNodes() {
        return nodes;
    }

    public void setNodes(List<GraphNodeImpl> nodes) {
        this.nodes = nodes;
    }

    @Override
    public List<GraphEdgeImpl> getEdges() {
        return edges;
    }

    public void setEdges(List<GraphEdgeImpl> edges) {
        this.edges = edges;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
