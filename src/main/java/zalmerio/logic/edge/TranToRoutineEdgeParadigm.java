/*
 * Edge paradigm for transaction-to-routine links: it narrows the target paradigm to a
 * RoutineParadigm and creates TranToRoutineLogicEdge instances registered with the session's edge
 * handler. It declares its own static listener handler, which hides the one read by
 * StartEdgeParadigm.getListenersHandler, so the two classes keep separate listener sets.
 */
package zalmerio.logic.edge;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.common.ParadigmLisenersHandler;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.Transaction;

public class TranToRoutineEdgeParadigm extends StartEdgeParadigm {
	protected static ParadigmLisenersHandler listenersHandler = new ParadigmLisenersHandler();
	protected RoutineParadigm targetRoutineParadigm;

	@Override
	public StartLogicEdge createEdge(Transaction sourceTransaction, NodeRuntimeInstance target,
			BrainSessionDataRepository dataRep) {
		// A target that is not a Routine, including null, yields no edge, and nothing is
		// registered.
		if (target instanceof Routine) {
			return createEdge(sourceTransaction, (Routine) target, dataRep);

		}

		return null;
	}

	public TranToRoutineLogicEdge createEdge(Transaction sourceTransaction, Routine targetRoutine,
			BrainSessionDataRepository dataRep) {

		// The edge takes its type from its own no-argument constructor rather than from this
		// paradigm's type; only the paradigm id is copied.
		TranToRoutineLogicEdge result = new TranToRoutineLogicEdge(sourceTransaction, targetRoutine, this.getId());
		dataRep.getEdgeHandler().createNewEdge(result);
		return result;

	}



	@Override
	public NodeModelParadigm getTargetParadigm() {

		return this.getTargetRoutineParadigm();
	}

	public RoutineParadigm getTargetRoutineParadigm() {

		return this.targetRoutineParadigm;
	}

	@Override
	public void setTargetParadigm(NodeModelParadigm targetParadigm) {
		// Any other paradigm type is ignored; the target is kept in targetRoutineParadigm, not in
		// the inherited targetParadigm field.
		if (targetParadigm instanceof RoutineParadigm) {
			setTargetRoutineParadigm((RoutineParadigm) targetParadigm);
		}
	}

	public void setTargetRoutineParadigm(RoutineParadigm targetRoutineParadigm) {

		this.targetRoutineParadigm = targetRoutineParadigm;
	}

	
	public static ParadigmLisenersHandler getListenersHandler() {
		return TranToRoutineEdgeParadigm.listenersHandler;
	}

	public void set(TranToRoutineEdgeParadigm paradigm) {
		TranToRoutineEdgeParadigm oldParadigm = (TranToRoutineEdgeParadigm) this.clone();
		setInfo(paradigm);
		fireParadigmChanged(oldParadigm);
	}

	
	public void setInfo(RoutineEdgeParadigm paradigm) {

		super.setInfo(paradigm);

	}
}
