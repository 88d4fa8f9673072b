package com.zalmerio.graph.pojos.comms;

import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphNode;

/**
 * A fetch or persist request: the graph (for a fetch, a query graph), the common name of the
 * graphs it goes to or the actual graph, the property whose values are matched as paths, and
 * whether counts are overridden rather than added to.
 */
public class GraphQueryRequest<N extends GraphNode, E extends GraphEdge> {
	private Graph<N, E> graph;
	private String commonGraphName;
	private String actualGraphName;
	private String propertyToFilterAsPath;
	private boolean overrideCount = false;

	public Graph<N, E> getGraph() {
		return graph;
	}

	public void setGraph(Graph<N, E> graph) {
		this.graph = graph;
	}

	public String getCommonGraphName() {
		return commonGraphName;
	}

	public void setCommonGraphName(String commonGraphName) {
		this.commonGraphName = commonGraphName;
	}

	public String getActualGraphName() {
		return actualGraphName;
	}

	public void setActualGraphName(String actualGraphName) {
		this.actualGraphName = actualGraphName;
	}

	public String getPropertyToFilterAsPath() {
		return propertyToFilterAsPath;
	}

	public void setPropertyToFilterAsPath(String propertyToFilterAsPath) {
		this.propertyToFilterAsPath = propertyToFilterAsPath;
	}

	public boolean isOverrideCount() {
		return overrideCount;
	}

	public void setOverrideCount(boolean overrideCount) {
		this.overrideCount = overrideCount;
	}
}
