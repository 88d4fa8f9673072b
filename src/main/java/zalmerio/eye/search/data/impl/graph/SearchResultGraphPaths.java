/*
 * Stores, for each graph node, edge and entity, the set of search result paths filed under it,
 * with entity lookups served by a single combined map. The two-argument constructor fills that
 * combined map from the node and edge maps. The setters replace one map each and do not touch the
 * others, so getPathsForEntity sees only what entityToPath currently holds.
 */
package zalmerio.eye.search.data.impl.graph;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SearchResultGraphPaths implements Serializable {

    private static final long serialVersionUID = -7708354718467521343L;

    private Map<SearchResultGraphNode, Set<SearchResultGraphPath>> nodeToPath = new HashMap<SearchResultGraphNode, Set<SearchResultGraphPath>>();

    private Map<SearchResultGraphEdge, Set<SearchResultGraphPath>> edgeToPath = new HashMap<SearchResultGraphEdge, Set<SearchResultGraphPath>>();

    private Map<SearchResultGraphEntity, Set<SearchResultGraphPath>> entityToPath = new HashMap<SearchResultGraphEntity, Set<SearchResultGraphPath>>();

    public SearchResultGraphPaths() {
    }

    /**
     * The given maps are kept by reference, and their entries are copied into entityToPath. If a
     * key is equal in both maps, the edge map's set wins because it is added second. A null
     * argument makes putAll throw NullPointerException.
     */
    public SearchResultGraphPaths(Map<SearchResultGraphNode, Set<SearchResultGraphPath>> nodeToPath, Map<SearchResultGraphEdge, Set<SearchResultGraphPath>> edgeToPath) {
        this.nodeToPath = nodeToPath;
        this.edgeToPath = edgeToPath;
        entityToPath.putAll(nodeToPath);
        entityToPath.putAll(edgeToPath);
    }

    public Map<SearchResultGraphNode, Set<SearchResultGraphPath>> getNodeToPath() {
        return nodeToPath;
    }

    public void setNodeToPath(Map<SearchResultGraphNode, Set<SearchResultGraphPath>> nodeToPath) {
        this.nodeToPath = nodeToPath;
    }

    public Map<SearchResultGraphEdge, Set<SearchResultGraphPath>> getEdgeToPath() {
        return edgeToPath;
    }

    public void setEdgeToPath(Map<SearchResultGraphEdge, Set<SearchResultGraphPath>> edgeToPath) {
        this.edgeToPath = edgeToPath;
    }

    public Map<SearchResultGraphEntity, Set<SearchResultGraphPath>> getEntityToPath() {
        return entityToPath;
    }

    public void setEntityToPath(Map<SearchResultGraphEntity, Set<SearchResultGraphPath>> entityToPath) {
        this.entityToPath = entityToPath;
    }

    /**
     * Returns null when the entity has no entry in entityToPath.
     */
    public Set<SearchResultGraphPath> getPathsForEntity(SearchResultGraphEntity graphEntity) {
        return entityToPath.get(graphEntity);
    }

}
