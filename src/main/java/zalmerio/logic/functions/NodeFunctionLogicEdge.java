/*
 * Runtime edge that links a source and a target NodeRuntimeInstance within a transaction, keeping
 * only the id of its paradigm edge. NodeFunctionEdge.createLogicEdge builds it from the paradigm's
 * getId() and then sets the transaction. The paradigm itself is looked up by that id whenever it
 * is asked for.
 */
package zalmerio.logic.functions;

import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.transaction.data.Transaction;

/**
 * Logic edge
 * <p>
 * This class stores node instances on a logic level together with the id of their paradigm.
 *
 */
public class NodeFunctionLogicEdge extends LogicEdge {
	private static final long serialVersionUID = -2799140307775423124L;
	protected String paradigmId;
	protected NodeRuntimeInstance sourceNode;
	protected NodeRuntimeInstance targetNode;
	protected Transaction transaction;

	protected String sourceKey;	
	protected String targetKey;
	
	public NodeFunctionLogicEdge() {
		// nothing to do
	}
	/**
	 * Nodes are stored through the setters rather than the fields, so a subclass that overrides
	 * them decides where they land. RoutineFunctionLogicEdge, for example, drops nodes that are
	 * not Routine instances.
	 */
	public NodeFunctionLogicEdge(NodeRuntimeInstance sourceNode, NodeRuntimeInstance targetNode, String paradigmId){
		setSourceNode(sourceNode);
		setTargetNode(targetNode);
		setParadigmId(paradigmId);
	}
	
	public String getParadigmId() {
		return paradigmId;
	}
	
	public void setParadigmId(String paradigmId) {
		this.paradigmId = paradigmId;
	}
	
	/**
	 * Gets NodeFunctionEdge.
	 * @return edge
	 */
	public NodeFunctionEdge getParadigm() {
		// Looked up in the configuration repository on every call rather than cached; the result
		// depends on what is registered under paradigmId at that moment.
		return BrainConfigurationRepository.getRepository().getFunctionEdge(paradigmId);
	}

	public NodeRuntimeInstance getSourceNode() {
		return sourceNode;
	}
	
	public void setSourceNode(NodeRuntimeInstance sourceNode) {
		this.sourceNode = sourceNode;
	}
	
	public NodeRuntimeInstance getTargetNode() {
		return targetNode;
	}
	public void setTargetNode(NodeRuntimeInstance targetNode) {
		this.targetNode = targetNode;
	}
	
	/**
	 * Delegates to getSourceNode so that a subclass override of the node getters also changes the
	 * generic edge endpoints.
	 */
	@Override
	public Object getSource(){
		return getSourceNode();
	}
	@Override
	public Object getTarget(){
		return getTargetNode();
	}
		
	/**
	 * Gets the transaction.
	 * @return transaction
	 */
	public Transaction getTransaction() {
		return transaction;
	}
	/**
	 * Sets a transaction
	 * @param transaction to set.
	 */
	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}
	
	/**
	 * Sets references to null.
	 */
	public void dispose(){
		// Clears only the runtime references; paradigmId, sourceKey and targetKey stay set.
		transaction=null;
		sourceNode=null;
		targetNode=null;
	}
	public String getSourceKey() {
		return sourceKey;
	}
	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}
	public String getTargetKey() {
		return targetKey;
	}
	public void setTargetKey(String targetKey) {
		this.targetKey = targetKey;
	}
	
	
}
