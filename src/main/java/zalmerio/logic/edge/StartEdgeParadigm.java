/*
 * Describes edges that start at a transaction: it holds a source transaction paradigm and a target
 * paradigm, and turns itself into runtime StartLogicEdge instances. createEdge copies this
 * paradigm's type and id into a new edge and registers it with the session's edge handler. set
 * snapshots the current state, copies the new info in, and then notifies listeners with the
 * snapshot.
 */
package zalmerio.logic.edge;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.common.ParadigmLisenersHandler;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class StartEdgeParadigm extends NodesEdgeParadigm {

	protected TransactionParadigm sourceTransactionParadigm;
	protected NodeModelParadigm targetParadigm;

	public StartEdgeParadigm() {
		super();
	}

	public StartEdgeParadigm(String type) {
		super(type);
	}

	public TransactionParadigm getSourcetransactionParadigm() {
		return this.sourceTransactionParadigm;
	}

	@Override
	public NodeModelParadigm getSourceParadigm() {
		return getSourcetransactionParadigm();
	}

	@Override
	public void setSourceParadigm(NodeModelParadigm modelParadigm) {

		// Only transaction paradigms are accepted as a source; any other paradigm, or null, leaves
		// the current source unchanged.
		if (modelParadigm instanceof TransactionParadigm) {
			setSourcetransactionParadigm((TransactionParadigm) modelParadigm);
		}
	}

	public void setSourcetransactionParadigm(TransactionParadigm sourceTransactionParadigm) {

		this.sourceTransactionParadigm = sourceTransactionParadigm;
	}

	@Override
	public NodeModelParadigm getTargetParadigm() {

		return this.targetParadigm;
	}

	public StartLogicEdge createEdge(Transaction sourceTransaction, NodeRuntimeInstance target,
			BrainSessionDataRepository dataRep) {

		StartLogicEdge result=new StartLogicEdge(this.getType(),sourceTransaction,target,this.getId());
		// The edge is handed to the repository's edge handler before it is returned, so the caller
		// gets an edge that is already registered.
		dataRep.getEdgeHandler().createNewEdge(result);
		return result;
		
	}

	@Override
	public void setTargetParadigm(NodeModelParadigm targetParadigm) {
	
		this.targetParadigm=targetParadigm;
	}

	
	public static ParadigmLisenersHandler getListenersHandler() {
		return StartEdgeParadigm.listenersHandler;
	}

	public void set(StartEdgeParadigm paradigm) {
		// The clone is taken before setInfo overwrites the fields, so listeners receive the prior
		// state.
		StartEdgeParadigm oldParadigm = (StartEdgeParadigm) this.clone();
		setInfo(paradigm);
		fireParadigmChanged(oldParadigm);
	}

	public void setInfo(InnerEdgeParadigm paradigm) {

		super.setInfo(paradigm);

	}
	
}
