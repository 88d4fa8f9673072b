/*
 * Runtime edge between two routines. It keeps them in transient Routine fields and maps the
 * generic node accessors onto them, so jgrapht and prepareSerialize see the routines as the
 * endpoints. Each constructor sets the type to routineToRoutine, and the edge carries the id of
 * the paradigm that created it.
 */
package zalmerio.logic.edge;

import java.util.HashMap;

import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;

/**
 * Logic edge which connects Routine to Routine in brain
 * 
 */
public class RoutineLogicEdge extends InnerLogicEdge {

	/** The Class serialVersionUID */
	static final long serialVersionUID = 7971055001448596004L;

	
	protected transient Routine sourceRoutine;

	protected transient Routine targetRoutine;

	public RoutineLogicEdge() {
		setType("routineToRoutine");
	}

	public RoutineLogicEdge(Routine sourceRoutine, Routine targetRoutine,
			String paradigmId) {
		// this() sets the type before the endpoints and paradigm id are filled in; the inherited
		// sourceInstance and targetInstance stay null.
		this();
		this.sourceRoutine = sourceRoutine;
		this.targetRoutine = targetRoutine;
		this.paradigmId = paradigmId;
	}

	/*
	 * @see zalmerio.logic.edge.InnerLogicEdge#getSourceNode()
	 */
	public NodeRuntimeInstance getSourceNode() {
		return getSourceRoutine();
	}

	/*
	 * @see zalmerio.logic.edge.InnerLogicEdge#getTargetNode()
	 */
	public NodeRuntimeInstance getTargetNode() {
		return getTargetRoutine();
	}

	/*
	 * @see zalmerio.logic.edge.InnerLogicEdge#setSourceNode(zalmerio.logic.common.NodeRuntimeInstance)
	 */
	public void setSourceNode(NodeRuntimeInstance source) {
		// A node that is not a Routine, null included, is ignored and leaves the current source in
		// place; setSourceRoutine(null) is the way to clear it.
		if (source instanceof Routine) {
			setSourceRoutine((Routine) source);
		}
	}

	/*
	 * @see zalmerio.logic.edge.InnerLogicEdge#setTargetNode(zalmerio.logic.common.NodeRuntimeInstance)
	 */
	public void setTargetNode(NodeRuntimeInstance target) {

		if (target instanceof Routine) {
			setTargetRoutine((Routine) target);
		}

	}

	/**
	 * @return Returns the sourceRoutine.
	 */
	public Routine getSourceRoutine() {
		return sourceRoutine;
	}

	/**
	 * @param sourceRoutine
	 *            The sourceRoutine to set.
	 */
	public void setSourceRoutine(Routine sourceRoutine) {
		this.sourceRoutine = sourceRoutine;
	}

	/**
	 * @return Returns the targetRoutine.
	 */
	public Routine getTargetRoutine() {
		return targetRoutine;
	}

	/**
	 * @param targetRoutine
	 *            The targetRoutine to set.
	 */
	public void setTargetRoutine(Routine targetRoutine) {
		this.targetRoutine = targetRoutine;
	}

	public String toString() {
		String name = getClass().getName();
		name = name.substring(name.lastIndexOf(".") + 1, name.length());
		// As in InnerLogicEdge, the paradigm id is appended only when the edge's own id is set.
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

	public void dispose() {
		// Clears the routines and the transaction; statusMap and the stored ids are kept.
		sourceRoutine = null;
		targetRoutine = null;
		transaction = null;

	}
	
	public HashMap getStatusMap() {
		return statusMap;
	}
	
	

}
