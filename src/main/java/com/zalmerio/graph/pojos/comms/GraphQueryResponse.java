package com.zalmerio.graph.pojos.comms;

import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.pojos.CommitResults;

/**
 * The answer to a fetch (the graph found) or a persist (what was committed).
 */
public class GraphQueryResponse<N extends GraphNode, E extends GraphEdge> {
	private Graph<N, E> graph;
	private String commonGraphName;
	private CommitResults commitResults;

	public GraphQueryResponse() {
	}

	public GraphQueryResponse(Graph<N, E> graph) {
		this.graph = graph;
	}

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

	public CommitResults getCommitResults() {
		return commitResults;
	}

	public void setCommitResults(CommitResults commitResults) {
		this.commitResults = commitResults;
	}
}
