package zalmerio.logic.detect;

import java.util.HashSet;
import java.util.List;

/**
 * Completes the statistics of the detected graph: every edge gets the number of transactions that
 * went through it as its iterations (so its total time divided by them is the average gap) and the
 * average gap as its weight, and every event with nothing after it is marked as an end event.
 */
public class DefaultDetectionOptimizer implements DetectionOptimizer {

	public DefaultDetectionOptimizer (){
	}

	public void runOptimization (TXDetector detector , TXDetectedResults results){
		if (results == null || results.graph == null)
			return ;

		HashSet visited = new HashSet();
		List firstLevel = results.graph.outgoingEdgesOf(results.root);
		for (int i = 0 ; i < firstLevel.size() ; i++){
			Object evt = ((TXDetectEdge)firstLevel.get(i)).getTarget();
			optimize(results, evt, visited);
		}
	}

	protected void optimize (TXDetectedResults results , Object vertex , HashSet visited){
		if (!visited.add(vertex))
			return ;

		List edges = results.graph.outgoingEdgesOf(vertex);
		if (edges.size() == 0){
			if (vertex instanceof TXDetectedEvt)
				((TXDetectedEvt)vertex).setEnd(true);
			return ;
		}

		for (int i = 0 ; i < edges.size() ; i++){
			TXDetectEdge e = (TXDetectEdge)edges.get(i);
			long iter = e.getFuzzy() > 0 ? e.getFuzzy() : 1 ;
			e.setTotalIter(iter);
			if (e.getTotalTime() >= 0)
				e.setWeight((double)e.getTotalTime() / iter);

			optimize(results, e.getTarget(), visited);
		}
	}
}
