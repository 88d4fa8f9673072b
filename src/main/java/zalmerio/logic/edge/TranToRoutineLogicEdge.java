/*
 * Runtime edge from a transaction to a routine, with the fixed type tranToRoutine. The routine
 * target lives in its own field, which getTargetNode and setTargetNode use in place of the
 * inherited target node.
 */
package zalmerio.logic.edge;

import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;

public class TranToRoutineLogicEdge extends StartLogicEdge {

	static final long serialVersionUID = 7011672706816718310L;

	protected transient Routine targetRoutine;

	public TranToRoutineLogicEdge() {
		super();
		setType("tranToRoutine");
	}



	public TranToRoutineLogicEdge(Transaction sourceTransaction, Routine targetRoutine,String paradigmId) {
		// Chaining to the no-argument constructor sets the type before the endpoints and the
		// paradigm id are assigned.
		this();

		this.sourceTransaction = sourceTransaction;
		this.targetRoutine = targetRoutine;
		this.paradigmId = paradigmId;
	}

	@Override
	public NodeRuntimeInstance getTargetNode() {

		return getTargetRoutine();
	}

	@Override
	public void setTargetNode(NodeRuntimeInstance targetNode) {
		if (targetNode instanceof Routine) {
			setTargetRoutine((Routine) targetNode);
		}

	}

	public Routine getTargetRoutine() {
		return targetRoutine;
	}

	public void setTargetRoutine(Routine targetRoutine) {
		this.targetRoutine = targetRoutine;
	}



	@Override
	public void dispose() {

		// The parent clears the source transaction and the inherited target; the routine reference
		// is cleared here.
		super.dispose();
		targetRoutine=null;
	}

}
