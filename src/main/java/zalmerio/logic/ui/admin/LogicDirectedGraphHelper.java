/*
 * Copies ids from an existing graph onto the builder's graph by matching nodes through their data
 * sources. updateGraphIdsFromGraph walks the root's outgoing edges and passes each to
 * findCorrespondingTranToRoutineEdge. That method searches the source node's outgoing edges for an
 * atomic routine whose data source compares equal, recurses into the routine's own edges through
 * findCorrespondingRoutineEdge, then adopts the source ids and passes the old ids to the builder's
 * maps. Matching is depth first: children are matched and renamed before their parent, and any
 * unmatched node makes the whole call return false, while ids already written stay changed.
 */
package zalmerio.logic.ui.admin;

import java.util.List;

import zalmerio.logic.ConfigMgr;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.RoutineEdgeParadigm;
import zalmerio.logic.edge.TranToRoutineEdgeParadigm;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.sources.xplg.XplgDataSource;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class LogicDirectedGraphHelper {
	
	/**
	 * Returns false if either root is null or any root edge finds no match, and true when the root
	 * has no edges; every root edge is cast to TranToRoutineEdgeParadigm, so the root must carry
	 * only that edge type.
	 */
	public static boolean updateGraphIdsFromGraph( UITransactionParadigmBuilder builder, LogicDirectedGraph fromGraph, 
			// from graphs root reference
			TransactionParadigm fromGraphRoot ) { 
		
		LogicDirectedGraph toGraph = builder.getTransactionGraph();
		
		// to graphs root reference
		TransactionParadigm toGraphRoot = builder.getTransactionParadigm();
		
		if ( fromGraphRoot == null || toGraphRoot == null ) return false;
		
		// get the list of outgoing edges of the root
		List edges = toGraph.outgoingEdgesOf(toGraphRoot);
		
		for ( int i = 0 ; i < edges.size(); i++){
			TranToRoutineEdgeParadigm edge = (TranToRoutineEdgeParadigm)edges.get(i);
			boolean result = findCorrespondingTranToRoutineEdge( builder, edge, fromGraph, fromGraphRoot );
			if (!result) return false;
		}
		
		return true;
		
	}
	
	/**
	 * Matches one edge of the builder's graph against the edges leaving fromGraphNode in
	 * fromGraph; only the first data-source match is tried, so if its sub-edges fail the call
	 * returns false without trying later candidates.
	 */
	public static boolean findCorrespondingTranToRoutineEdge( 
			
			UITransactionParadigmBuilder builder,
			
			TranToRoutineEdgeParadigm edge, 
			
			LogicDirectedGraph fromGraph, 
			
			Object fromGraphNode
			
		){
		
		AtomicConfigurationManager atomicMgr = builder.getAtomicConfMgr();
		// Falls back to the global atomic configuration manager when the builder has none.
		if ( atomicMgr == null ) atomicMgr = ConfigMgr.getInstance().getAtomicConfigManager(); 
		
		LogicDirectedGraph toGraph = builder.getTransactionGraph();
		
		XplgDataSource dataSource = null;
		String atomicParadigmId = null;
		RoutineParadigm routine = edge.getTargetRoutineParadigm(); 
		String routineId = routine.getId();
		String edgeId = edge.getId();
		
		ZalmeRioAtomicParadigm atomic = null;
		
		// check if this is a new parent
		boolean isNew = builder.getTransactionParadigm().getId() == null || builder.getTransactionParadigm().getId().trim().length() == 0;
		String appNameAtomicId = builder.getTransactionParadigm().getApplicationNameAtomicId();
		
		if ( routine instanceof AtomicRoutineParadigm ){
			atomicParadigmId = ((AtomicRoutineParadigm)routine).getAtomicParadigmID();
			
		}
		else return false; // only atomic routines can be matched
		
		// The target's atomic is resolved through atomicMgr, whereas source-graph candidates below
		// are always resolved through the global manager.
		AtomicModelParadigm amp0 = UIDataSourceHelper.getAtomic(atomicParadigmId, atomicMgr );
		
		if ( amp0 instanceof ZalmeRioAtomicParadigm ) {
			atomic = (ZalmeRioAtomicParadigm)amp0;
		}
		else return false;
		
		// A null data source skips the clone and goes into the comparison as null.
		dataSource = atomic.getDateSource();
		if ( dataSource != null ){
			try {
				// work on a copy of the data source
				dataSource = (XplgDataSource) dataSource.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		// get the list of outgoing edges of the matching node in the source graph
		List edges0 = fromGraph.outgoingEdgesOf(fromGraphNode);
		
		for ( int i = 0 ; i < edges0.size(); i++){
			TranToRoutineEdgeParadigm e = (TranToRoutineEdgeParadigm)edges0.get(i);
			RoutineParadigm r = e.getTargetRoutineParadigm();
			if ( r instanceof AtomicRoutineParadigm ){
				String ampId = ((AtomicRoutineParadigm)r).getAtomicParadigmID();
				AtomicModelParadigm amp = ConfigMgr.getInstance().getAtomicConfigManager().getParadigmById(ampId);
				
				final ZalmeRioAtomicParadigm xplgAmp;
				
				if ( amp instanceof ZalmeRioAtomicParadigm ){
					xplgAmp = (ZalmeRioAtomicParadigm)amp;
				}
				else continue;
				
				XplgDataSource ds = xplgAmp.getDateSource();
				
				// The first candidate whose data source compares equal is taken as the match.
				if ( XplgDataSource.compareDataSources(dataSource, ds) ){
					
					// process the sub edges
					List reps = toGraph.outgoingEdgesOf(routine);
					// Children are matched before any id on this node changes, so a failing child
					// leaves this node's own ids untouched.
					for ( int j = 0 ; j < reps.size(); j++){
						RoutineEdgeParadigm rep = (RoutineEdgeParadigm)reps.get(j);
						boolean result = findCorrespondingRoutineEdge( builder, rep, fromGraph, r);
						if ( !result ) return false;
					}
					
					// The clone, not the atomic's own data source object, takes the matched id,
					// and that clone is the one handed to updateRoutinesMap.
					dataSource.setId(ds.getId());
					
					if ( appNameAtomicId != null){
						// For a saved transaction the application-name id is compared with the
						// atomic id, for a new one (null or blank id) with the routine id; on a
						// hit it is repointed to the matched atomic's id.
						if ( ( !isNew && appNameAtomicId.equals(atomic.getId())) || ( isNew && appNameAtomicId.equals(routine.getId()))){
							builder.getTransactionParadigm().setApplicationNameAtomicId(xplgAmp.getId());
						}
					}
					
					atomic.setId(xplgAmp.getId());
					atomic.setDataSourceId(ds.getId());
					
					// update the routine id
					routine.setId(r.getId());
					((AtomicRoutineParadigm)routine).setAtomicParadigmID(atomic.getId());
					edge.setId(e.getId());
					
					// routineId and edgeId were captured before the overwrite, so the builder
					// receives both the old ids and the updated objects.
					builder.updateRoutinesMap((AtomicRoutineParadigm)routine,  routineId,  atomic, dataSource );
					builder.updateEdgesMap(edge, edgeId);
					
					return true;
				}
			}
			
		}
		return false;
	}
	
	/**
	 * Same matching one level down: the target comes from a RoutineEdgeParadigm, and the source
	 * edges are cast to RoutineEdgeParadigm, so each routine's outgoing edges in both graphs must
	 * be of that type; it calls itself for deeper levels.
	 */
	public static boolean findCorrespondingRoutineEdge( 
			
			UITransactionParadigmBuilder builder, 
			
			RoutineEdgeParadigm edge, 
			
			LogicDirectedGraph fromGraph, 
			
			Object fromGraphNode
			
			){
		
		AtomicConfigurationManager atomicMgr = builder.getAtomicConfMgr();
		if ( atomicMgr == null ) atomicMgr = ConfigMgr.getInstance().getAtomicConfigManager(); 

		LogicDirectedGraph toGraph = builder.getTransactionGraph();
		
		XplgDataSource dataSource = null;
		String atomicParadigmId = null;
		NodeModelParadigm routine = edge.getTargetParadigm(); 
		String routineId = routine.getId();
		String edgeId = edge.getId();
		ZalmeRioAtomicParadigm atomic = null;

		// check if this is a new parent
		boolean isNew = builder.getTransactionParadigm().getId() == null || builder.getTransactionParadigm().getId().trim().length() == 0;
		String appNameAtomicId = builder.getTransactionParadigm().getApplicationNameAtomicId();

		
		if ( routine instanceof AtomicRoutineParadigm ){
			atomicParadigmId = ((AtomicRoutineParadigm)routine).getAtomicParadigmID();
			
		}
		else{
			// A non-atomic child target fails the match for the whole chain above it.
			return false;
		}
		
		AtomicModelParadigm amp0 = UIDataSourceHelper.getAtomic(atomicParadigmId, atomicMgr);
		
		if ( amp0 instanceof ZalmeRioAtomicParadigm ){
			atomic = (ZalmeRioAtomicParadigm)amp0;
		}
		else{
			return false;
		}
		
		dataSource = atomic.getDateSource();
		if ( dataSource != null ){
			try {
				// work on a copy of the data source
				dataSource = (XplgDataSource) dataSource.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		// get the list of outgoing edges of the matching node in the source graph
		List edges0 = fromGraph.outgoingEdgesOf(fromGraphNode);
		
		for ( int i = 0 ; i < edges0.size(); i++){
			RoutineEdgeParadigm e = (RoutineEdgeParadigm)edges0.get(i);
			RoutineParadigm r = e.getTargetRoutineParadigm();
			if ( r instanceof AtomicRoutineParadigm ){
				String ampId = ((AtomicRoutineParadigm)r).getAtomicParadigmID();
				AtomicModelParadigm amp = ConfigMgr.getInstance().getAtomicConfigManager().getParadigmById(ampId);
				
				final ZalmeRioAtomicParadigm xplgAmp;
				
				if ( amp instanceof ZalmeRioAtomicParadigm ){
					xplgAmp = (ZalmeRioAtomicParadigm)amp;
				}
				else continue;
				
				XplgDataSource ds = xplgAmp.getDateSource();
				
				if ( XplgDataSource.compareDataSources(dataSource, ds) ){
					
					// process the sub edges
					List reps = toGraph.outgoingEdgesOf(routine);
					for ( int j = 0 ; j < reps.size(); j++){
						RoutineEdgeParadigm rep = (RoutineEdgeParadigm)reps.get(j);
						boolean result = findCorrespondingRoutineEdge( builder, rep, fromGraph, r);
						if ( !result ) return false;
					}
					
					dataSource.setId(ds.getId());
					
					if ( appNameAtomicId != null){
						if ( ( !isNew && appNameAtomicId.equals(atomic.getId())) || ( isNew && appNameAtomicId.equals(routine.getId()))){
							builder.getTransactionParadigm().setApplicationNameAtomicId(xplgAmp.getId());
						}
					}
					
					atomic.setId(xplgAmp.getId());
					atomic.setDataSourceId(ds.getId());
					
					// update the routine id
					routine.setId(r.getId());
					((AtomicRoutineParadigm)routine).setAtomicParadigmID(atomic.getId());
					edge.setId(e.getId());
					
					builder.updateRoutinesMap((AtomicRoutineParadigm)routine,  routineId,  atomic, dataSource );
					builder.updateEdgesMap(edge, edgeId);
					
					return true;
				}
			}
			
		}
		return false;
	}
}
