/*
 * Specializes the inner edge paradigm to edges whose two ends are both routines. Endpoint
 * paradigms are kept in RoutineParadigm-typed fields that the generic getters and setters delegate
 * to, so the inherited sourceParadigm and targetParadigm fields go unused. The createEdge
 * overrides accept only Routine instances and build RoutineLogicEdge objects directly, without the
 * Edgehandler type lookup, and register each one with the session's edge handler.
 */
package zalmerio.logic.edge;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.common.ParadigmLisenersHandler;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.rules.EdgeRule;
import zalmerio.logic.rules.EdgeRuleCollections;
import zalmerio.logic.transaction.data.Transaction;

/**
 * Paradigm for logic edges which connects Routine to Routine
 * 
 */
public class RoutineEdgeParadigm extends InnerEdgeParadigm

{
	/**
	 * Paradigm Lisenrs handler
	 */
	protected static ParadigmLisenersHandler listenersHandler = new ParadigmLisenersHandler();

	protected RoutineParadigm sourceRoutineParadigm;

	protected RoutineParadigm targetRoutineParadigm;


	public RoutineEdgeParadigm() {
	}

	public RoutineEdgeParadigm(String type) {
		super(type);
	}

	/*
	 * @see zalmerio.logic.edge.InnerEdgeParadigm#getSourceParadigm()
	 */
	public NodeModelParadigm getSourceParadigm() {
		return getSourceRoutineParadigm();
	}

	/*
	 * @see zalmerio.logic.edge.InnerEdgeParadigm#getTargetParadigm()
	 */
	public NodeModelParadigm getTargetParadigm() {
		return getTargetRoutineParadigm();
	}

	/*
	 * @see zalmerio.logic.edge.InnerEdgeParadigm#setSourceParadigm(zalmerio.logic.common.NodeModelParadigm)
	 */
	public void setSourceParadigm(NodeModelParadigm sourceParadigm) {
		// The cast throws ClassCastException for a paradigm that is not a RoutineParadigm; null
		// passes through and clears the source.
		setSourceRoutineParadigm((RoutineParadigm) sourceParadigm);
	}

	/*
	 * @see zalmerio.logic.edge.InnerEdgeParadigm#setTargetParadigm(zalmerio.logic.common.NodeModelParadigm)
	 */
	public void setTargetParadigm(NodeModelParadigm targetParadigm) {
		setTargetRoutineParadigm((RoutineParadigm) targetParadigm);
	}

	/**
	 * @return Returns the sourceRoutineParadigm.
	 */
	public RoutineParadigm getSourceRoutineParadigm() {
		return sourceRoutineParadigm;
	}

	/**
	 * @param sourceRoutineParadigm
	 *            The sourceRoutineParadigm to set.
	 */
	public void setSourceRoutineParadigm(RoutineParadigm sourceRoutineParadigm) {
		this.sourceRoutineParadigm = sourceRoutineParadigm;
	}

	/**
	 * @return Returns the targetRoutineParadigm.
	 */
	public RoutineParadigm getTargetRoutineParadigm() {
		return targetRoutineParadigm;
	}

	/**
	 * @param targetRoutineParadigm
	 *            The targetRoutineParadigm to set.
	 */
	public void setTargetRoutineParadigm(RoutineParadigm targetRoutineParadigm) {
		this.targetRoutineParadigm = targetRoutineParadigm;
	}

	/*
	 * @see zalmerio.logic.edge.InnerEdgeParadigm#createEdge(zalmerio.logic.common.NodeRuntimeInstance,
	 *      zalmerio.logic.common.NodeRuntimeInstance,
	 *      zalmerio.logic.brain.BrainSessionDataRepository)
	 */
	public InnerLogicEdge createEdge(NodeRuntimeInstance source,
			NodeRuntimeInstance target, BrainSessionDataRepository dataRep) {
		// Any other pair, including a null node, gives null and registers nothing. The casts
		// select the Routine overload below instead of calling this method again.
		if (source instanceof Routine && target instanceof Routine) {
			return createEdge((Routine) source, (Routine) target, dataRep);
		} else {
			return null;
		}

	}

	

	/*
	 * @see zalmerio.logic.edge.InnerEdgeParadigm#createEdge(zalmerio.logic.common.NodeRuntimeInstance,
	 *      zalmerio.logic.common.NodeRuntimeInstance,
	 *      zalmerio.logic.transaction.data.Transaction,
	 *      zalmerio.logic.brain.BrainSessionDataRepository)
	 */
	public InnerLogicEdge createEdge(NodeRuntimeInstance source,
			NodeRuntimeInstance target, Transaction transaction,
			BrainSessionDataRepository dataRep) {
		// Same check as the three-argument form, with the transaction passed along.
		if (source instanceof Routine && target instanceof Routine) {
			return createEdge((Routine) source, (Routine) target, transaction,
					dataRep);
		} else {
			return null;
		}
	}

	public RoutineLogicEdge createEdge(Routine sourceRoutine,
			Routine targetRoutine, BrainSessionDataRepository dataRep) {
		return createEdge(sourceRoutine, targetRoutine, null, dataRep);
	}

	public RoutineLogicEdge createEdge(Routine sourceRoutine,
			Routine targetRoutine, Transaction transaction,
			BrainSessionDataRepository dataRep) {

		
		// The RoutineLogicEdge constructor fixes the edge type to routineToRoutine, and the edge
		// carries this paradigm's id.
		RoutineLogicEdge result =  new RoutineLogicEdge(sourceRoutine,
				targetRoutine, getId());
		result.setTransaction(transaction);
		dataRep.getEdgeHandler().createNewEdge(result);
		return result;
	}

	/**
	 * @param paradigm
	 */
	public void set(RoutineEdgeParadigm paradigm) {
		// The snapshot comes before setInfo so that listeners get the state from before the
		// change.
		RoutineEdgeParadigm oldParadigm = (RoutineEdgeParadigm) this.clone();
		setInfo(paradigm);
		fireParadigmChanged(oldParadigm);
	}

	public void setInfo(RoutineEdgeParadigm paradigm) {
		// Resolves to InnerEdgeParadigm.setInfo; the routine endpoint paradigms are not copied
		// from the argument.
		super.setInfo(paradigm);
		this.rules = paradigm.getRules();
		this.actionsForEventsMap = paradigm.getActionsForEventsMap();
	}

	
	/**
	 * @return Returns the listenersHandler.
	 */
	public static ParadigmLisenersHandler getListenersHandler() {
		// Returns this class's own static handler, which hides the one in NodesEdgeParadigm. Java
		// resolves fields by their declaring class, so the inherited fire methods read
		// NodesEdgeParadigm's field and send their events to that handler.
		return listenersHandler;
	}

	public Object clone() {
		// The result's rules are replaced by a fresh copy of this paradigm's rules, or by an empty
		// rule set when the collection refuses cloning.
		RoutineEdgeParadigm result = (RoutineEdgeParadigm) super.clone();
		if (rules != null) {
			try {
				result.rules = (EdgeRuleCollections) rules.clone();
			} catch (CloneNotSupportedException e) {
				result.rules = new EdgeRuleCollections();
				result.rules.setRules(new EdgeRule[0]);
				e.printStackTrace();
			}
		}
		return result;
	}

}
