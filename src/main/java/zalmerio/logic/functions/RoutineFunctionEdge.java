package zalmerio.logic.functions;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.Transaction;

public class RoutineFunctionEdge extends NodeFunctionEdge{
	protected RoutineParadigm sourceRoutineParadigm;
	protected RoutineParadigm targetRoutineParadigm;
	
	public RoutineFunctionEdge() {
		// nothing to do
	}
	public RoutineFunctionEdge(String type) {
		super(type);
	}

	
	@Override
	public NodeModelParadigm getSourceParadigm() {
		// Reads the routine field, so the inherited sourceParadigm field is never used by this
		// class.
		return getSourceRoutineParadigm();
	}
	
	@Override
	public NodeModelParadigm getTargetParadigm() {
		return getTargetRoutineParadigm();
	}
	
	@Override
	public void setSourceParadigm(NodeModelParadigm sourceParadigm) {
		// A non-routine paradigm, including null, is ignored silently, so the old value stays and
		// this cannot be used to clear it.
		if(sourceParadigm instanceof RoutineParadigm){
			setSourceRoutineParadigm((RoutineParadigm) sourceParadigm);
		}
	}
	
	@Override
	public void setTargetParadigm(NodeModelParadigm targetParadigm) {
		if(targetParadigm instanceof RoutineParadigm){
			setTargetRoutineParadigm((RoutineParadigm) targetParadigm);
		}
	}
	
	/**
	 * Gets the source routine paradigm
	 * @return paradigm
	 */
	public RoutineParadigm getSourceRoutineParadigm() {
		return sourceRoutineParadigm;
	}
	/**
	 * Sets the source routine paradigm
	 * @param sourceRoutineParadigm the routine paradigm
	 */
	public void setSourceRoutineParadigm(RoutineParadigm sourceRoutineParadigm) {
		this.sourceRoutineParadigm = sourceRoutineParadigm;
	}
	/**
	 * Gets the target routine paradigm
	 * @return the paradigm
	 */
	public RoutineParadigm getTargetRoutineParadigm() {
		return targetRoutineParadigm;
	}
	/**
	 * Sets the target routine paradigm
	 * @param targetRoutineParadigm the routine paradigm
	 */
	public void setTargetRoutineParadigm(RoutineParadigm targetRoutineParadigm) {
		this.targetRoutineParadigm = targetRoutineParadigm;
	}
	
	@Override
	public NodeFunctionLogicEdge createLogicEdge(NodeRuntimeInstance sourceInstance, NodeRuntimeInstance targetInstance, Transaction transaction, BrainSessionDataRepository dataRep){
		// Both ends must be routines for a routine logic edge; any other mix falls back to the
		// plain node logic edge.
		if(sourceInstance instanceof Routine && targetInstance instanceof Routine){
			RoutineFunctionLogicEdge result=new RoutineFunctionLogicEdge(	(Routine) sourceInstance, 
																	(Routine) targetInstance,
																	getId());
			result.setTransaction(transaction);
			return result;
		}
		return super.createLogicEdge(sourceInstance, targetInstance, transaction, dataRep);
	}
	/**
	 * Creates a logic routine edge
	 * @param sourceRoutine the source logic instance
	 * @param targetRoutine the target logic instance
	 * @param transaction the transaction of the logic edge
	 * @param dataRep session data repository
	 * @return a logic functionEdge with the parameters
	 */
	public RoutineFunctionLogicEdge createLogicEdge(Routine sourceRoutine, Routine targetRoutine, Transaction transaction, BrainSessionDataRepository dataRep){
		RoutineFunctionLogicEdge result=new RoutineFunctionLogicEdge(	sourceRoutine,
																		targetRoutine,
																		getId());
		result.setTransaction(transaction);
		
		return result;
	}
	
	@Override
	public Object clone() {
		// The cast only narrows the type; copying is done by the superclass chain.
		return (RoutineFunctionEdge) super.clone();
	}
}
