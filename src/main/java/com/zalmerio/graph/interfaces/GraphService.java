package com.zalmerio.graph.interfaces;

import com.zalmerio.graph.pojos.comms.GraphAdminRequest;
import com.zalmerio.graph.pojos.comms.GraphCacheRequest;
import com.zalmerio.graph.pojos.comms.GraphMetaRequest;
import com.zalmerio.graph.pojos.comms.GraphMetaResponse;
import com.zalmerio.graph.pojos.comms.GraphQueryRequest;
import com.zalmerio.graph.pojos.comms.GraphQueryResponse;

/**
 * A graph data base. Implementations are loaded from outside (by class name, with a (GraphMeta,
 * Boolean) constructor) and work on the graph their meta names.
 */
public interface GraphService<N extends GraphNode, E extends GraphEdge> {

	public GraphQueryResponse<N, E> fetch(GraphQueryRequest<N, E> request);

	public GraphQueryResponse<N, E> persist(GraphQueryRequest<N, E> request);

	public GraphMetaResponse getMetas(GraphMetaRequest request);

	public GraphMeta createEmptyMeta();

	public void addMetas(GraphAdminRequest request);

	public void removeMetas(GraphAdminRequest request);

	public void clearCache(GraphCacheRequest request);
}
