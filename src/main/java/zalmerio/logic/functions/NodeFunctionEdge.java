package zalmerio.logic.functions;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.transaction.data.Transaction;

/**
 * Edge paradigm between two node paradigms, tagged with a type string such as "routineToSubTran".
 */
public class NodeFunctionEdge extends FunctionEdge{
	protected String type;
	protected NodeModelParadigm sourceParadigm;
	protected NodeModelParadigm targetParadigm;
	public NodeFunctionEdge() {
		// nothing to do
	}
	public NodeFunctionEdge(String type) {
		setType(type);
	}
	
	/**
	 * Returns the source paradigm.
	 * 
	 * @return source paradigm
	 */
	public NodeModelParadigm getSourceParadigm() {
		return sourceParadigm;
	}
	/**
	 * Sets the source paradigm.
	 * 
	 * @param sourceParadigm
	 */
	public void setSourceParadigm(NodeModelParadigm sourceParadigm) {
		this.sourceParadigm = sourceParadigm;
	}
	/**
	 * Returns target paradigm.
	 * @return target paradigm
	 */
	public NodeModelParadigm getTargetParadigm() {
		return targetParadigm;
	}
	/**
	 * Sets target paradigm.
	 * @param targetParadigm
	 */
	public void setTargetParadigm(NodeModelParadigm targetParadigm) {
		this.targetParadigm = targetParadigm;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	
	@Override
	public Object getSource(){
		return getSourceParadigm();
	}
	
	@Override
	public Object getTarget(){
		return getTargetParadigm();
	}
	
	/**
	 * Creates a logic Edge based on the paradigm
	 * @param sourceInstance sourceinstance for the logic edge
	 * @param targetInstance targetinstance for the logic edge
	 * @param transaction the transaction for the logic edge
	 * @param dataRep session data repository
	 * @return the logic edge
	 */
	public NodeFunctionLogicEdge createLogicEdge(NodeRuntimeInstance sourceInstance, NodeRuntimeInstance targetInstance, Transaction transaction, BrainSessionDataRepository dataRep){
		// The edge keeps only this paradigm's id, not a reference, and dataRep is not used here.
		NodeFunctionLogicEdge result=new NodeFunctionLogicEdge(sourceInstance, targetInstance, getId());
		result.setTransaction(transaction);
		return result;
	}
	
	
	@Override
	public Object clone() {
		// Adds no copying of its own; the source and target paradigms stay shared with the
		// original.
		NodeFunctionEdge result=(NodeFunctionEdge) super.clone();
	
		
		return result;
	}
	
	/**
	 * Returns for each type an instance of the functionEdge
	 * @param type of the paradigm
	 * @return the paradigm object if it exists, otherwise null
	 */
	public static NodeFunctionEdge getFunctionEdgeByType(String type){
		// Null or empty type falls through to the null return instead of raising an exception.
		if(type!=null && type.length()!=0){
			// Only "routineToRoutine" gets the routine-specific subclass; the other three known
			// types share the plain class.
			if(type.equals("routineToRoutine")){
				return new RoutineFunctionEdge(type);
			}
			else if(type.equals("routineToSubTran")){
				return new NodeFunctionEdge(type);
			}
			else if(type.equals("subTranToSubTran")){
				return new NodeFunctionEdge(type);
			}
			else if(type.equals("subTranToRoutine")){
				return new NodeFunctionEdge(type);
			}
		}
		return null; // unknown type
	}
	
}
