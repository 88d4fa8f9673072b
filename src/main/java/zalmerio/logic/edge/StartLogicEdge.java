/*
 * Runtime edge from a source transaction to a target node, built with a paradigm's type and id.
 * Both endpoints are transient, so they are not written when the edge is serialized, and dispose
 * clears them.
 */
package zalmerio.logic.edge;

import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.transaction.data.Transaction;

public class StartLogicEdge extends NodeLogicEdge {

	static final long serialVersionUID = 7011672706816718310L;

	/**
	 * After deserialization both endpoints stay null until they are set again.
	 */
	protected transient Transaction sourceTransaction;
	protected transient NodeRuntimeInstance targetNode;

	public StartLogicEdge() {
		super();
	}

	public StartLogicEdge(String type) {
		super(type);
	}

	public StartLogicEdge(String type, Transaction sourceTransaction, NodeRuntimeInstance targetNode,String paradigmId) {
		super();
		this.type = type;
		this.sourceTransaction = sourceTransaction;
		this.targetNode = targetNode;
		this.paradigmId = paradigmId;
	}

	@Override
	public void setTransaction(Transaction transaction) {

		setSourceTransaction(transaction);
	}

	@Override
	public void setSourceNode(NodeRuntimeInstance source) {

		// A source that is not a Transaction, including null, is ignored and the current source
		// stays.
		if (source instanceof Transaction) {
			setTransaction((Transaction) source);
		}

	}

	public Transaction getSourceTransaction() {
		return sourceTransaction;
	}

	public void setSourceTransaction(Transaction sourceTransaction) {
		this.sourceTransaction = sourceTransaction;
	}

	@Override
	public NodeRuntimeInstance getTargetNode() {

		return this.targetNode;
	}

	@Override
	public void setTargetNode(NodeRuntimeInstance targetNode) {
		this.targetNode = targetNode;
		
	}
	
	
	@Override
	public NodeRuntimeInstance getSourceNode() {
	
		return getSourceTransaction();
	}

	
	
	/**
	 * Drops both endpoint references; getSourceNode and getTargetNode return null afterwards.
	 */
	public void dispose() {
		sourceTransaction=null;
		targetNode=null;
	}
}
