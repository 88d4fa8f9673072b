/*
 * Extends a JGraphT simple directed graph with recursive walks over the edges that leave a vertex.
 * These walks copy the reachable subgraph, measure the longest path, count extra branches, and
 * count vertices at each depth. Every walk goes through the overridden outgoingEdgesOf, which
 * returns a sorted copy of the edges. In that copy, start edges come before inner edges and ties
 * are broken by id, so the walks visit children in a repeatable order.
 */
package zalmerio.logic.brain.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org._3pq.jgrapht.Edge;
import org._3pq.jgrapht.EdgeFactory;
import org._3pq.jgrapht.graph.SimpleDirectedGraph;

import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.edge.StartLogicEdge;

public class LogicDirectedGraph extends SimpleDirectedGraph {

	private static final long serialVersionUID = 982194945978894045L;
	
	public LogicDirectedGraph(){

	}
	
	public LogicDirectedGraph(EdgeFactory edgeFactory){
		super(edgeFactory);
	}
	
	/**
	 * Returns a new graph that uses this graph's edge factory and holds the given vertex, every
	 * vertex reachable from it, and the edges between them.
	 */
	public LogicDirectedGraph cloneSubGraph(Object vertex){
		LogicDirectedGraph transactionGraph = new LogicDirectedGraph(getEdgeFactory());
		cloneSubGraph(vertex, transactionGraph);
		return transactionGraph;
	}
	
	protected void cloneSubGraph(Object vertex, LogicDirectedGraph transactionGraph){
		// A vertex that is already in the copy stops the recursion, so shared targets and cycles
		// are copied only once.
		if(transactionGraph.containsVertex(vertex))
			return;
		transactionGraph.addVertex(vertex);
		List outEdges = outgoingEdgesOf(vertex);
		for (int i = 0; i < outEdges.size(); i++) {
			Edge edge = (Edge)outEdges.get(i);
			cloneSubGraph(edge.getTarget(), transactionGraph);
			// The recursive call above has already added the target, because the graph accepts an
			// edge only when both of its endpoints are present.
			transactionGraph.addEdge(edge);
		}
	}
	
	/**
	 * Counts the vertices on the longest path from the source: a leaf gives 1, and a chain a→b→c
	 * gives 3. There is no visited set, so the reachable part must be acyclic for the recursion to
	 * end.
	 */
	public int getMaxLength(Object source){
		int maxLen = 0;
		List outEdges = outgoingEdgesOf(source);
		for (int i = 0; i < outEdges.size(); i++) {
			Edge edge = (Edge)outEdges.get(i);
			int len = getMaxLength(edge.getTarget());
			if(len > maxLen)
				maxLen = len;
		}
		return maxLen + 1;
	}
	
	/**
	 * Each vertex with k outgoing edges adds k-1, plus the totals of its children. For a→b, a→c,
	 * b→d, b→e, b gives 1 and a gives 1+0+1=2. A subgraph reached by two paths is counted once per
	 * path.
	 */
	public int getMaxExpand(Object source){
		int maxExpand = 0;
		List outEdges = outgoingEdgesOf(source);
		for (int i = 0; i < outEdges.size(); i++) {
			Edge edge = (Edge)outEdges.get(i);
			maxExpand += getMaxExpand(edge.getTarget());
		}
		return maxExpand + (outEdges.size() == 0? 0: outEdges.size()-1);
	}
	
	/**
	 * Element i of the result is the number of vertices found at depth i, and the source sits at
	 * depth 0.
	 */
	public int[] getWidthesLength(Object source){
		ArrayList levels = new ArrayList();
		calculateWidthesLength(source, new HashSet(), levels, 0);
		int[] arr = new int[levels.size()];
		for (int i=0; i<arr.length; i++) {
			arr[i] = ((Integer)levels.get(i)).intValue();
		}
		return arr;
	}
	
	protected void calculateWidthesLength(Object source, HashSet visited, ArrayList levels, int level){
		// The walk is depth-first and uses a visited set, so a vertex reached by two paths is
		// counted only at the depth where the sorted walk first meets it.
		if(visited.contains(source))
			return;
		visited.add(source);
		// Each call goes at most one level deeper than its caller, so level is never more than
		// levels.size(), and a new depth is always appended at the end.
		if(level >= levels.size()){
			levels.add(new Integer(1));
		}else{
			Integer num = (Integer)levels.get(level);
			levels.set(level, new Integer(num.intValue()+1));
		}
		List outEdges = outgoingEdgesOf(source);
		for (int i = 0; i < outEdges.size(); i++) {
			Edge edge = (Edge)outEdges.get(i);
			calculateWidthesLength(edge.getTarget(), visited, levels, level+1);
		}
	}
	
	/**
	 * Returns a fresh list, so callers may change it without touching the graph.
	 */
	public List outgoingEdgesOf(Object vertex) {
		List outEdges = new ArrayList();
		outEdges.addAll(super.outgoingEdgesOf(vertex));
		Collections.sort(outEdges, new Comparator() {
			public int compare(Object o1, Object o2) {
				if(o1==null && o2==null)
					return 0;
				if(o1==null)
					return -1;
				if(o2==null)
					return 1;
				// The comparator casts o2 to the same edge family as o1, so each sorted list must
				// hold edges of a single family.
				if(o1 instanceof NodesEdgeParadigm){
					NodesEdgeParadigm e1 = (NodesEdgeParadigm)o1;
					NodesEdgeParadigm e2 = (NodesEdgeParadigm)o2;
					if(e1 instanceof InnerEdgeParadigm && e2 instanceof StartEdgeParadigm)
						return 1;
					if(e1 instanceof StartEdgeParadigm && e2 instanceof InnerEdgeParadigm)
						return -1;
					return e1.getId().compareTo(e2.getId());
				}
				if(o1 instanceof NodeLogicEdge){
					NodeLogicEdge e1 = (NodeLogicEdge)o1;
					NodeLogicEdge e2 = (NodeLogicEdge)o2;
					if(e1 instanceof InnerLogicEdge && e2 instanceof StartLogicEdge)
						return 1;
					if(e1 instanceof StartLogicEdge && e2 instanceof InnerLogicEdge)
						return -1;
					return e1.getId().compareTo(e2.getId());
				}
				// Edges outside both families compare as equal, and the stable Collections.sort
				// keeps them in their original order.
				return 0;
			}
		});
		return outEdges;
	}
	
}
