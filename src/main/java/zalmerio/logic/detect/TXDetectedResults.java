/*
 * Builds a directed graph of detected events under a shared root vertex, joined by TXDetectEdge
 * edges that hold time gaps. First-level events hang off root and are deduplicated by id through
 * idToFirstLvlEvt, while later events attach under a source event and merge with a child that has
 * the same id.
 */
package zalmerio.logic.detect;

import java.util.HashMap;
import java.util.List;

import org._3pq.jgrapht.Edge;
import org._3pq.jgrapht.EdgeFactory;

import zalmerio.logic.brain.model.LogicDirectedGraph;

public class TXDetectedResults {
	public   LogicDirectedGraph graph = null ;
	public   HashMap idToFirstLvlEvt = null;
	public Object root = new Object (); 
	
	public TXDetectedResults (){
		graph = new  LogicDirectedGraph(new EdgeFactory(){
			 public Edge createEdge(Object sourceVertex, Object targetVertex){			    	
		    	return new TXDetectEdge(sourceVertex, targetVertex);		    
		    }
	    });
		
		idToFirstLvlEvt = new HashMap();
		
		
		graph.addVertex(root);
	}
	
	public TXDetectedEvt addTXDetectedEvt (TXDetectedEvt event){	
		
		// A repeated id returns the stored event with its fuzzy count raised instead of the
		// argument, so callers must continue with the returned instance.
		if (idToFirstLvlEvt.containsKey(event.getId())){
			TXDetectedEvt evt = (TXDetectedEvt)idToFirstLvlEvt.get(event.getId());
			
			int fzy = evt.getFuzzyNumber()+1 ;			
			event = evt ;			
			evt.setFuzzyNumber(fzy);
			
			return event ;
		}
		
		idToFirstLvlEvt.put(event.getId(),event);
		
		graph.addVertex(event);
		
		Edge e1 = graph.getEdgeFactory().createEdge(root,event);		
		graph.addEdge(e1);
	
		return event ;
	}

	public TXDetectedEvt addTXDetectedEvt (TXDetectedEvt src , TXDetectedEvt target , long timeGap){	
		
		List edges = graph.outgoingEdgesOf(src);
		
		boolean match = false ;		
		for (int i = 0 ; i < edges.size() ; i ++){
			TXDetectEdge e = (TXDetectEdge)edges.get(i);	
			
			TXDetectedEvt trg = (TXDetectedEvt)e.getTarget();
			// A child with the same id absorbs the new gap: gaps of 30 then 50 give totalTime 80,
			// min 30, max 50 and a fuzzy count of 2 on both the event and the edge.
			if (trg.getId().equals(target.getId())	){			
			
				int fzy = trg.getFuzzyNumber()+1 ;
				
				trg.setFuzzyNumber(fzy);
				
				target = trg ;
				match = true ;
				
				e.setTotalTime(e.getTotalTime()+timeGap);
				
				e.updateMinMax(timeGap);
				e.setFuzzy(trg.getFuzzyNumber());				
			}
		}
		
		if (!match){
			graph.addVertex(target);
			
			TXDetectEdge e1 = (TXDetectEdge)graph.getEdgeFactory().createEdge(src,target);
			e1.setTotalTime(timeGap);
			e1.updateMinMax(timeGap);			
			
			graph.addEdge(e1);
			match = true ;
		}
		
		return target ;
	}

}
