package zalmerio.logic.functions;

import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.routine.data.Routine;

public class RoutineFunctionLogicEdge extends NodeFunctionLogicEdge{
	protected Routine sourceRoutine;
	protected Routine targetRoutine;
	
	public RoutineFunctionLogicEdge() {
		// nothing to do
	}
	/**
	 * Creates a logic edge for routines.
	 * @param sourceRoutine
	 * @param targetRoutine
	 * @param paradigmId
	 */
	public RoutineFunctionLogicEdge(Routine sourceRoutine, Routine targetRoutine, String paradigmId){
		// Fields are set directly because the inherited constructor would route through the node
		// setters.
		this.sourceRoutine=sourceRoutine;
		this.targetRoutine=targetRoutine;
		this.paradigmId=paradigmId;
	}
	
	@Override
	public NodeRuntimeInstance getSourceNode() {
		return getSourceRoutine();
	}
	
	@Override
	public NodeRuntimeInstance getTargetNode(){
		return getTargetRoutine();
	}
	
	@Override
	public void setSourceNode(NodeRuntimeInstance sourceNode){
		// Non-routine nodes, including null, are ignored, so the source cannot be cleared here.
		if(sourceNode instanceof Routine){
			setSourceRoutine((Routine) sourceNode);
		}
	}
	
	@Override
	public void setTargetNode(NodeRuntimeInstance targetNode){
		if(targetNode instanceof Routine){
			setTargetRoutine((Routine) targetNode);
		}
	}
	
	/**
	 * Gets source logic routine for the logic edge.
	 * @return the source logic routine for the logic edge
	 */
	public Routine getSourceRoutine() {
		return sourceRoutine;
	}
	/**
	 * Sets source logic routine for the logic edge.
	 * @param sourceRoutine the source routine for the logic edge
	 */
	public void setSourceRoutine(Routine sourceRoutine) {
		this.sourceRoutine = sourceRoutine;
	}
	/**
	 * Gets target logic routine for the logic edge.
	 * @return the target logic routine for the logic edge
	 */
	public Routine getTargetRoutine() {
		return targetRoutine;
	}
	/**
	 * Sets target logic routine for the logic edge.
	 * @param targetRoutine the target logic routine for the logic edge
	 */
	public void setTargetRoutine(Routine targetRoutine) {
		this.targetRoutine = targetRoutine;
	}
	
	@Override
	public String toString() {
		String name=getClass().getName();
		name = name.substring(name.lastIndexOf(".")+1, name.length());
		
		// Checks id but appends the paradigm id, so a named edge without a paradigm id shows
		// "null".
		if(id != null){
			name+=" - "+getParadigmId();
		}
		return name;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof RoutineFunctionLogicEdge)){
			return false;
		}
		RoutineFunctionLogicEdge routine2=(RoutineFunctionLogicEdge) obj;
		
		// When both have ids, only the ids decide; hashCode is not overridden to match.
		if(getId() != null && routine2.getId() != null){
			return getId().equals(routine2.getId());
		}
		
		// Without ids, routines are compared by identity; a null paradigm id on this edge throws
		// NullPointerException.
		return getParadigmId().equals(routine2.getParadigmId()) && (getSourceRoutine()==routine2.getSourceRoutine()) && (getTargetRoutine()==routine2.getTargetRoutine());
	}
	
	@Override
	public void dispose() {
		super.dispose();
		// Nulls the routine fields too, since the getters read these and not the parent's nodes.
		sourceRoutine=null;
		targetRoutine=null;
	}
}
