/*
 * Abstract base for edge storage that keeps two in-memory caches keyed by edge id. One cache holds
 * inner edges between nodes, and the other holds start edges that leave a transaction. Subclasses
 * implement the persistence calls. The synchronized update and delete methods call storage first
 * and then change the matching cache. Static helpers turn pairs of node type strings into edge
 * type constants, and factory methods build dummy routine or transaction nodes tied to a parent
 * transaction.
 */
package zalmerio.logic.brain.repository;

import java.util.HashMap;

import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.edge.LogicEdgeStatus;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.edge.TranToRoutineLogicEdge;
import zalmerio.logic.routine.data.DummyRoutine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.DummyTransaction;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public abstract class Edgehandler extends RepositoryHandler {

	/**
	 * A single lock object shared by every instance of every subclass.
	 */
	protected static Object edgeLock = new Object();
	
	public static final String TRAN_TO_ROUTINE = "tranToRoutine";
	public static final String TRAN_TO_SUB_TRAN = "tranToSubTran";
	public static final String ROUTINE_TO_ROUTINE = "routineToRoutine";
	public static final String SUB_TRAN_TO_ROUTINE = "subTranToRoutine";
	public static final String SUB_TRAN_TO_SUB_TRAN = "subTranToSubTran";
	public static final String ROUTINE_TO_SUB_TRAN = "routineToSubTran";
	
	
	public final static String START_EDGES = "startEdges";
	public final static String INNER_EDGES = "innerEdges";
	/**
	 * Both maps go from edge id to edge, and setInnerEdges and setStartEdges can replace either
	 * one as a whole.
	 */
	protected HashMap innerEdges = new HashMap();
	protected HashMap startEdges = new HashMap();

	public Edgehandler(DataSessionRuntime _dataSessionRuntime) {
		super(_dataSessionRuntime);
	}
	
	public Edgehandler(DataSessionRuntime _dataSessionRuntime, BrainSessionConfigurationRepository sessionConfigRep) {
		super(_dataSessionRuntime, sessionConfigRep);
	}


	public synchronized void clear(){
		innerEdges.clear();
		startEdges.clear();
	}
	
	
	protected void setEdge(final InnerLogicEdge edge){
		// Edges without an id are never cached, and the matching removeEdge ignores them too.
		if(edge.getId()==null) return;
		innerEdges.put(edge.getId(), edge);
	}
	
	protected void setEdge(final StartLogicEdge edge){
		if(edge.getId()==null) return;
		startEdges.put(edge.getId(), edge);
	}
	
	protected void removeEdge(final InnerLogicEdge edge){
		if(edge.getId()==null) return;
		innerEdges.remove(edge.getId());
	}
	
	protected void removeEdge(final StartLogicEdge edge){
		if(edge.getId()==null) return;
		startEdges.remove(edge.getId());
	}
	
	/**
	 * Returns null for an id that is not cached.
	 */
	public InnerLogicEdge getInnerLogicEdgeById(final String edgeId){
		return (InnerLogicEdge)innerEdges.get(edgeId);
	}

	public StartLogicEdge getStartLogicEdgeById(final String edgeId){
		// Any start edge cached under this id must be a TranToRoutineLogicEdge, because the cast
		// throws ClassCastException otherwise.
		return (TranToRoutineLogicEdge)startEdges.get(edgeId);
	}

	/**
	 * Keeps the caller's map itself, so later lookups, puts and clear act on that same map.
	 */
	protected void setInnerEdges(HashMap innerEdges){
		this.innerEdges = innerEdges;
	}

	protected void setStartEdges(HashMap startEdges){
		this.startEdges = startEdges;
	}
	
	public abstract void updateEdgeStatus(InnerLogicEdge edge, String statusStartTime, LogicEdgeStatus edgeStatus, boolean removeFromRuntime);
	
	public abstract void addEdgeCount(LogicEdge edge);
	
	public abstract void createNewEdge(InnerLogicEdge edge);

	public abstract void createNewEdge(StartLogicEdge edge);

	protected abstract void updateEdge(final String id, final String sourceTransactionId, final String targetNodeId);
	
	protected abstract void deleteEdge(final String edgeId);

	public abstract void loadRepository();


	/**
	 * Get Routine -->Routine edge
	 * @return
	 */
	public abstract RoutineLogicEdge getRoutineToRoutineEdgeFromRepositoryById(final Transaction tran, final String edgeId);
	
	public synchronized void updateEdge(final InnerLogicEdge edge){
		// The cache is refreshed only after the storage call returns, so an exception from storage
		// leaves the cache unchanged.
		updateEdge(edge.getId(),
				   edge.getSourceNode().getId(),
				   edge.getTargetNode().getId());
		setEdge(edge);
	}

	public synchronized void updateEdge(final StartLogicEdge edge){
		// A start edge's source is its transaction's id, so the same three-argument storage update
		// serves both edge kinds.
		updateEdge(edge.getId(), edge.getSourceTransaction().getId(),edge.getTargetNode().getId());
		setEdge(edge);
	}

	public synchronized void deleteEdge(final InnerLogicEdge edge){
		deleteEdge(edge.getId());
		removeEdge(edge);
	}

	public synchronized void deleteEdge(final StartLogicEdge edge){
		deleteEdge(edge.getId());
		removeEdge(edge);
	}

	/**
	 * Get the edge type for the given source and target nodes
	 * @param source
	 * @param target
	 * @return the edge type, or "N/A" if unknown
	 */
	public static String getInnerEdgeType(NodeRuntimeInstance source, NodeRuntimeInstance target){
		// Runtime nodes report the types "Transaction" and "Routine". For example, a Routine
		// source with a Transaction target gives ROUTINE_TO_SUB_TRAN, and a null node, a null type
		// or any other name gives "N/A".
		if(source!=null && target!=null){
			String sourceType = source.getNodeType(); 
			String targetType = target.getNodeType();
			if(sourceType!=null && targetType!=null){
				if(sourceType.equals("Transaction")){
					if(targetType.equals("Transaction")){
						return SUB_TRAN_TO_SUB_TRAN;
					}else if(targetType.equals("Routine")){
						return SUB_TRAN_TO_ROUTINE;
					}
				}else if(sourceType.equals("Routine")){
					if(targetType.equals("Transaction")){
						return ROUTINE_TO_SUB_TRAN;
					}else if(targetType.equals("Routine")){
						return ROUTINE_TO_ROUTINE;
					}
				}
			}
		}
		return "N/A";
	}
	
	/**
	 * Get the start edge type for the given target node
	 * @param target
	 * @return the edge type, or "N/A" if unknown
	 */
	public static String getStartEdgeType(NodeModelParadigm target){
		// The match is exact and case-sensitive: "TransactionParadigm" gives TRAN_TO_SUB_TRAN and
		// "routineParadigm", with a lower-case r, gives TRAN_TO_ROUTINE.
		if(target==null) return "N/A";
		String targetType = target.getNodeType();
		if(targetType==null) return "N/A";
		if(targetType.equals("TransactionParadigm")){
			return TRAN_TO_SUB_TRAN;
		}else if(targetType.equals("routineParadigm")){
			return TRAN_TO_ROUTINE;
		}
		return "N/A";
	}

	/**
	 * Get the edge type for the given source and target nodes
	 * @param source
	 * @param target
	 * @return the edge type, or "N/A" if unknown
	 */
	public static String getInnerEdgeType(NodeModelParadigm source, NodeModelParadigm target){
		// Uses the same mapping as the runtime overload, but over the paradigm type names, which
		// are spelled "TransactionParadigm" and "routineParadigm".
		if(source!=null && target!=null){
			String sourceType = source.getNodeType(); 
			String targetType = target.getNodeType();
			if(sourceType!=null && targetType!=null){
				if(sourceType.equals("TransactionParadigm")){
					if(targetType.equals("TransactionParadigm")){
						return SUB_TRAN_TO_SUB_TRAN;
					}else if(targetType.equals("routineParadigm")){
						return SUB_TRAN_TO_ROUTINE;
					}
				}else if(sourceType.equals("routineParadigm")){
					if(targetType.equals("TransactionParadigm")){
						return ROUTINE_TO_SUB_TRAN;
					}else if(targetType.equals("routineParadigm")){
						return ROUTINE_TO_ROUTINE;
					}
				}
			}
		}
		return "N/A";
	}

	public NodeRuntimeInstance createDummy(Transaction tran, NodeModelParadigm targetParadigm, String edgeType){
		NodeRuntimeInstance dummy = null;
		// targetParadigm and its node type must both be non-null. Any type other than
		// "routineParadigm" produces a DummyTransaction, which gets an empty id, while the
		// DummyRoutine gets no id here.
		if(targetParadigm.getNodeType().equals("routineParadigm"))
			dummy = new DummyRoutine();
		else{
			dummy = new DummyTransaction();
			dummy.setId("");
		}
		dummy.setParadigm(targetParadigm);
		dummy.setParentTransaction(tran);
		return dummy;
	}
	
	
	public DummyRoutine createDuummyRoutine(Transaction tran, RoutineParadigm  r ){
		// Unlike createDummy, this sets the paradigm through setRoutineParadigm and assigns no id.
		final DummyRoutine routine = new DummyRoutine();
		routine.setRoutineParadigm(r);
		routine.setParentTransaction(tran);
		return routine;
	}
}
