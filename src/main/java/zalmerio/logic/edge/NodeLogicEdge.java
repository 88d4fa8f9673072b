package zalmerio.logic.edge;

import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.transaction.data.Transaction;

/**
 * Edge which connects between two nodes
 * 
 */
public abstract class NodeLogicEdge extends LogicEdge {

	/** String that represent type */
	protected String type;

	/** String that represent paradigmId */
	protected String paradigmId;

	/** ID of source in persistence */
	protected String sourceId = null;
	

	/** ID of target in persistence */
	protected String targetId = null;

	public NodeLogicEdge() {
	}

	public NodeLogicEdge(String type) {
		this.type = type;
	}

	/**
	 * @return Returns the paradigmId.
	 */
	public String getParadigmId() {
		return paradigmId;
	}
	
	public InnerEdgeParadigm getParadigm() {
		// The paradigm is looked up by id in the global configuration repository on every call.
		// The result depends on what the repository holds at that moment.
		return BrainConfigurationRepository.getRepository().getEdgeParadigm(paradigmId);
	}

	/**
	 * @param paradigmId
	 *            The paradigmId to set.
	 */
	public void setParadigmId(String paradigmId) {
		this.paradigmId = paradigmId;
	}

	/**
	 * @return Returns the type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            The type to set.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Create NodeLogicEdge by input type
	 * 
	 * @param type
	 *            -
	 * @return NodeLogicEdge
	 */
	public static NodeLogicEdge getNodeLogicEdgeByType(String type) {
		// A null, empty or unknown type returns null.
		if (type == null || type.length() == 0) {
			return null;
		} else if (type.equals("tranToRoutine")) {
			return new TranToRoutineLogicEdge();
		} else if (type.equals("tranToSubTran")) {
			return new StartLogicEdge(type);
		} else if (type.equals("routineToRoutine")) {
			return new RoutineLogicEdge();
		} else if (type.equals("routineToSubTran")
				|| type.equals("subTranToSubTran")
				|| type.equals("subTranToRoutine")) {
			// All three types share InnerLogicEdge, and the type string is kept on the edge.
			return new InnerLogicEdge(type);
		} else {
			return null;
		}
	}

	/*
	 * @see org._3pq.jgrapht.Edge#getSource()
	 */
	public Object getSource() {
		return getSourceNode();
	}

	/*
	 * @see org._3pq.jgrapht.Edge#getTarget()
	 */
	public Object getTarget() {
		return getTargetNode();
	}

	public abstract void setSourceNode(NodeRuntimeInstance source);

	public abstract void setTargetNode(NodeRuntimeInstance target);

	public abstract NodeRuntimeInstance getTargetNode();

	public abstract NodeRuntimeInstance getSourceNode();

	public abstract void setTransaction(Transaction transaction);

	/**
	 * Call this before serializing. The node references live in transient fields, so only these
	 * ids survive. An id is null when its node is unset.
	 */
	public void prepareSerialize() {
		this.sourceId = (getSourceNode() == null) ? null : getSourceNode()
				.getId();
		this.targetId = (getTargetNode() == null) ? null : getTargetNode()
				.getId();

	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	

}
