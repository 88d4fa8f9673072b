/*
 * Runtime edge joining two node instances, tagged with its type and the id of the paradigm it was
 * built from. The endpoints and transaction are transient, so prepareSerialize in NodeLogicEdge
 * records the endpoint ids before serializing, while statusMap is not transient.
 */
package zalmerio.logic.edge;

import java.util.HashMap;

import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.transaction.data.Transaction;

/**
 * The inner link ( between two node)
 * 
 */
public class InnerLogicEdge extends NodeLogicEdge {
	
	/** serial id */
	private static final long serialVersionUID = 7995746254414853895L;

	/** source node */
	protected transient NodeRuntimeInstance sourceInstance;

	/** target node */
	protected transient NodeRuntimeInstance targetInstance;

	/**
	 * Maps a status type name to the edge's LogicEdgeStatus. getStatusByType gives null for a type
	 * never set, and setStatusForType replaces any earlier value.
	 */
	protected HashMap statusMap = new HashMap();

	protected transient Transaction transaction;

	public InnerLogicEdge() {
		super();
	}

	public InnerLogicEdge(String type) {
		super(type);
	}

	/**
	 * @param type
	 * @param source
	 * @param target
	 * @param paradigmId
	 */
	public InnerLogicEdge(String type, NodeRuntimeInstance source,
			NodeRuntimeInstance target, String paradigmId) {
		// The fields are assigned directly because the implicit no-argument super constructor
		// leaves type unset.
		this.type = type;
		this.sourceInstance = source;
		this.targetInstance = target;
		this.paradigmId = paradigmId;
	}

	public void setSourceNode(NodeRuntimeInstance source) {
		sourceInstance = source;
	}

	public NodeRuntimeInstance getSourceNode() {
		return sourceInstance;
	}

	public void setTargetNode(NodeRuntimeInstance target) {
		targetInstance = target;
	}

	public NodeRuntimeInstance getTargetNode() {
		return targetInstance;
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

	public LogicEdgeStatus getStatusByType(String type) {
		return (LogicEdgeStatus) statusMap.get(type);
	}

	public void setStatusForType(String type, LogicEdgeStatus status) {
		statusMap.put(type, status);

	}

	public String toString() {
		// Keeps only the simple class name, so a subclass prints its own name. The paradigm id is
		// appended only when the edge's own id is set; for example, with paradigm id P the result
		// is InnerLogicEdge - P.
		String name = getClass().getName();
		name = name.substring(name.lastIndexOf(".") + 1, name.length());
		if (id != null) {
			name += " - " + getParadigmId();
		}
		return name;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;

	}

	/**
	 * dispose the edge (set all references to null
	 * 
	 */
	public void dispose() {
		// Drops the node and transaction references but keeps statusMap and the stored ids.
		sourceInstance = null;
		targetInstance = null;
		transaction = null;

	}
	
	public HashMap getStatusMap() {
		return statusMap;
	}

}
