/*
 * Builds a directed graph that chains a transaction's node events in the order the transaction
 * metadata lists its nodes. For each node meta, the event is looked up by name in the transaction
 * event. When no event is found, an empty node event is created with the name as its paradigm id,
 * so every listed node appears. Each node is joined by an edge from the one before it, and the
 * first node becomes the head. buildGraph must run before getGraph or getHead return a value.
 */
package zalmerio.eye.search.ui.transaction;

import java.util.ArrayList;
import java.util.List;

import org._3pq.jgrapht.Edge;
import org._3pq.jgrapht.EdgeFactory;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeMeta;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionsMeta;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.edge.SimpleEdgeParadigm;

public class SearchTransactionParadigmBuilder {
	
	protected SearchDataModelTransactionEvent transactionEvent;
	protected SearchDataModelTransactionsMeta meta;
	
	protected LogicDirectedGraph transactionGraph;
	protected SearchDataModelEvent head;
	
	public SearchTransactionParadigmBuilder(SearchDataModelTransactionEvent transactionEvent, 
			SearchDataModelTransactionsMeta meta) {
		this.transactionEvent = transactionEvent;
		this.meta = meta;
	}
	
	public void buildGraph() {
		transactionGraph = new LogicDirectedGraph(new EdgeFactory() {
			@Override
			public Edge createEdge(Object sourceVertex, Object targetVertex) {
				return new SimpleEdgeParadigm(sourceVertex, targetVertex);
			}});
		List nodesMetas = meta.getNodesMetaList();
		ArrayList nodes = new ArrayList();
		SearchDataModelNodeEvent node = null;
		// A null meta list leaves the new graph without vertices and the head as it was.
		if(nodesMetas!=null) {
			SearchDataModelNodeMeta nodeMeta = null;
			String nodeName = null;
			for(int i=0;i<nodesMetas.size();i++) {
				nodeMeta = (SearchDataModelNodeMeta)nodesMetas.get(i);
				nodeName = nodeMeta.getNodeName();
				node = transactionEvent.getNodeByName(nodeName);
				if(node==null) {
					node = new SearchDataModelNodeEvent();
					node.setParadigmId(nodeName);
				}
				nodes.add(node);
			}
		}

		SimpleEdgeParadigm edge = null;
		for(int i=0;i<nodes.size();i++) {
			node = (SearchDataModelNodeEvent)nodes.get(i);
			transactionGraph.addVertex(node);
			if(i==0) {
				head = node;
			} else {
				// The edge comes from the graph's factory, which builds SimpleEdgeParadigm
				// instances, so the cast holds. For example, metas A, B, C give edges A to B and B
				// to C.
				edge = (SimpleEdgeParadigm)transactionGraph.getEdgeFactory().createEdge(nodes.get(i-1), node);
				transactionGraph.addEdge(edge);
			}
		}
	}

	public LogicDirectedGraph getGraph() {
		return transactionGraph;
	}

	public SearchDataModelEvent getHead() {
		return head;
	}

}
