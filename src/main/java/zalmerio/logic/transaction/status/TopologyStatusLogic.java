/*
 * Derives two statuses for a transaction from the graph held in the data repository: a topology
 * status (open, closed, partial or partial-closed) and a flow status (ok or error).
 * updateTransactionStatus runs the topology pass first and then the flow pass. Each pass reads the
 * stored status, recomputes it by walking outgoing edges recursively through routines and
 * sub-transactions, and only when the result differs does it write the status through the
 * transaction handler, record any status info and fire a change event. Topology results also
 * travel up to parent transactions. The flow walk writes an ok or error status onto each inner
 * edge it visits, through the topology edge status logic.
 */
package zalmerio.logic.transaction.status;

import java.util.List;

import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.edge.LogicEdgeStatus;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.edge.status.EdgeTopologyStatusLogic;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.rules.AdminRule;
import zalmerio.logic.rules.Rule;
import zalmerio.logic.rules.RuleEvent;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionStatus;

public class TopologyStatusLogic extends TransactionStatusLogic {

/**
 * Keys under which the topology and flow statuses and their info are stored on a transaction.
 */
public static final String TYPE_TOPOLOGY = "1";
public static final String TYPE_FLOW = "4";

/**
 * Most status checks in this class compare by reference, so statuses produced here must be these
 * shared instances; OPEN_STATUS and OK_FLOW_STATUS both carry code 1 but are separate objects.
 */
public static final TransactionStatus OPEN_STATUS = new TransactionStatus(1);
public static final TransactionStatus CLOSE_STATUS = new TransactionStatus(2);
public static final TransactionStatus PARTIAL_STATUS = new TransactionStatus(3);
public static final TransactionStatus PARTIAL_CLOSE_STATUS = new TransactionStatus(4);

public static final TransactionStatus OK_FLOW_STATUS = new TransactionStatus(1);
public static final TransactionStatus ERROR_FLOW_STATUS = new TransactionStatus(2);

/**
 * Slack used by FlowInfo.isLaterThan: a time must exceed the minimum by more than this to count as
 * later, so 0 means any later time counts.
 */
protected long FLOW_DELAY = 0;

/**
 * Returns -1 if the topology status could not be determined, and then the flow pass is skipped;
 * otherwise it returns 1 if either pass changed a status, else 0. A flow result of -1 is folded
 * into 0, so topology 0 with flow -1 gives 0.
 */
@Override
public int updateTransactionStatus(Transaction transaction, BrainSessionDataRepository dataRep, BrainSessionConfigurationRepository configRep) {
	int topologyResult = updateTopologyTransactionStatus(transaction, dataRep, configRep);
	if (topologyResult == -1) return topologyResult;
	
	int flowResult = updateFlowTransactionStatus(transaction, dataRep);
	if (topologyResult == 1 || flowResult == 1) return 1;
	
	return 0;
}

/**
 * Returns 0 when the status is already closed or unchanged, -1 when no status could be computed,
 * and 1 after storing a new one. Closed is final and is never recomputed. On the unchanged paths
 * the parent is re-evaluated only for sub-transactions, while a change climbs to any non-null
 * parent.
 */
public int updateTopologyTransactionStatus(Transaction transaction, BrainSessionDataRepository dataRep, BrainSessionConfigurationRepository configRep) {
	TransactionStatus formerStatus = transaction.getStatusByType(TYPE_TOPOLOGY);
	if (formerStatus == CLOSE_STATUS) {
		if (transaction.isSubTransaction() && transaction.getParentTransaction() != null) updateTopologyTransactionStatus(transaction.getParentTransaction(), dataRep, configRep);
		return 0;
	}
	TransactionStatusWrapper statusWrapper = getTopologyStatus(transaction, dataRep, configRep);
	TransactionStatus status = (statusWrapper != null) ? statusWrapper.getStatus() : null;
	if (status == null) {
		if (transaction.isSubTransaction() && transaction.getParentTransaction() != null) updateTopologyTransactionStatus(transaction.getParentTransaction(), dataRep, configRep);
		return -1;
	}
	if (status.equals(formerStatus)) {
		if (transaction.isSubTransaction() && transaction.getParentTransaction() != null) updateTopologyTransactionStatus(transaction.getParentTransaction(), dataRep, configRep);
		return 0;
	}

	if (statusWrapper.getStatusInfo() != null) transaction.getStatusInfoMap().put(TYPE_TOPOLOGY, statusWrapper.getStatusInfo());
	// The last argument tells the handler whether any topology status was stored before.
	dataRep.getTransactionHandler().updateTransactionStatus(transaction, TYPE_TOPOLOGY, status, formerStatus == null);
	fireStatusChanged(formerStatus, status, transaction, TYPE_TOPOLOGY);
	
	if (transaction.getParentTransaction() != null) updateTopologyTransactionStatus(transaction.getParentTransaction(), dataRep, configRep);
	return 1;
}

/**
 * Only rules in the admin group are acted on, and those must be AdminRule instances or the cast
 * fails; other rules, or a null source, yield 0.
 */
@Override
public int updateTransactionStatusByRule(Transaction transaction, RuleEvent event, BrainSessionDataRepository dataRep, BrainSessionConfigurationRepository configRep) {
	int result = 0;
	Rule rule = (Rule) event.getSource();
	
	if (rule == null) return result;
	if ("adminGroup".equals(rule.getRuleGroup())) result = doAdminRule(transaction, (AdminRule)rule, dataRep);
	
	return result;
}
protected int doAdminRule(Transaction transaction,AdminRule adminRule, BrainSessionDataRepository dataRep) {
	int result = 0;
	int adminType = adminRule.getAdminType();
	
	switch (adminType) {
	default: break;
	}
	
	return result;
}
/**
 * Moves the topology status to partial unless it is already closed; unlike the update path, it
 * fires no change event and leaves the parent untouched.
 */
protected int doFinished(Transaction transaction, AdminRule adminRule, BrainSessionDataRepository dataRep) {
	TransactionStatus formerStatus = transaction.getStatusByType(TYPE_TOPOLOGY);
	if (formerStatus == CLOSE_STATUS) return 0;
	
	dataRep.getTransactionHandler().updateTransactionStatus(transaction, TYPE_TOPOLOGY, PARTIAL_STATUS, formerStatus == null);
	
	return 1;
}

/**
 * Starts from closed, so a transaction with no start edges counts as closed. The target of each
 * start edge is evaluated in turn, and the walk stops at the first result that is neither closed
 * nor partial-closed, including a null status; otherwise the last routine's result is returned.
 */
protected TransactionStatusWrapper getTopologyStatus(Transaction tran, BrainSessionDataRepository dataRep, BrainSessionConfigurationRepository configRep) {
	TransactionStatusWrapper result = new TransactionStatusWrapper(CLOSE_STATUS);
	List list = dataRep.outgoingEdgesOf(tran);
	for (int i = 0; i < list.size(); i++) {
		LogicEdge logicEdge = (LogicEdge) list.get(i);
		if (logicEdge instanceof StartLogicEdge) {
			StartLogicEdge edge = (StartLogicEdge) logicEdge;
			NodeRuntimeInstance node = edge.getTargetNode();
			
			result = getTopologyStatusForRoutine(node, dataRep, configRep);
			if (result.getStatus() != CLOSE_STATUS && result.getStatus() != PARTIAL_CLOSE_STATUS) {
				break;
			}
		}
	}
	return result;
}
public TransactionStatusWrapper getTopologyStatusForRoutine(NodeRuntimeInstance node, BrainSessionDataRepository dataRep, BrainSessionConfigurationRepository configRep) {
	//if this is sub transaction node, check the status of transaction.
	if (node.getNodeType().equals("Transaction")) {
		Transaction t = (Transaction)node;
		TransactionStatus status = t.getStatusByType(TYPE_TOPOLOGY);
		if (status != null) return new TransactionStatusWrapper(status);
	}
	NodeModelParadigm paradigm = node.getParadigm();
	NodeModelParadigm nodeModelParadigm = configRep.getNodeModelParadigmByTypeAndId(paradigm.getNodeType(), paradigm.getId());
	boolean isDummy = node.isDummy();
	
	// A leaf counts as closed only when it is not a dummy and its paradigm both closes
	// transactions and has single logic type; any other leaf is open.
	List list = dataRep.outgoingEdgesOf(node);
	//if there is no route, then return default status.
	if (list.size() == 0) return (!isDummy && nodeModelParadigm.isTransactionCloser() && nodeModelParadigm.isLogicFromType(NodeModelParadigm.SINGLE_LOGIC_TYPE)) 
	? new TransactionStatusWrapper(CLOSE_STATUS) : new TransactionStatusWrapper(OPEN_STATUS);
	
	// The no-arg wrapper leaves the status null, which marks that no child has set it yet; if the
	// node has only non-inner edges, it stays null.
	TransactionStatusWrapper result = new TransactionStatusWrapper();
	boolean isPartial = false;
	NodeLogicEdge nodeEdge = null;

	for (int i = 0; i < list.size(); i++) {
		nodeEdge = (NodeLogicEdge) list.get(i);
		if (!(nodeEdge instanceof InnerLogicEdge)) continue;
		InnerLogicEdge edge = (InnerLogicEdge) nodeEdge;
		NodeRuntimeInstance targetNode = edge.getTargetNode();
		
		TransactionStatusWrapper newResult = getTopologyStatusForRoutine(targetNode, dataRep, configRep);
		// Once a partial result has been adopted, later children are still walked but no longer
		// change the result or isPartial.
		if (result.getStatus() == PARTIAL_STATUS || result.getStatus() == PARTIAL_CLOSE_STATUS) continue;
		
	    // A dummy node turns partial when a child has an id and the paradigm is not logic type 1;
	    // any other node turns partial when an edge has fired fewer times than its repeat count
	    // while its target is closed.
	    if (isDummy) {
	    	isPartial |= (targetNode.getId() != null && !nodeModelParadigm.isLogicFromType(1L));
	    } else {
	    	//normal: check edge repeat. 
	    	isPartial |= (edge.getEdgeCount() < edge.getParadigm().getEdgeRepeat() && newResult.getStatus() == CLOSE_STATUS);
	    }
		// An open child is taken only when nothing is set yet, while a closed child always wins:
		// children open then closed give closed, and closed then open also stays closed.
		if (result.getStatus() == null || newResult.getStatus() == CLOSE_STATUS) result = newResult;
	}

    // partial close vs close and open.
	if (result.getStatus() == CLOSE_STATUS || result.getStatus() == OPEN_STATUS) {
		// A closed result under a paradigm other than logic type 1 becomes partial-closed for
		// dummies or partial walks, and the message names the last edge visited; otherwise a
		// partial walk turns the result into partial with the routine name attached.
		if (result.getStatus() == CLOSE_STATUS && !nodeModelParadigm.isLogicFromType(1L)) {
			if (isDummy || isPartial) {
		        result.setStatus(PARTIAL_CLOSE_STATUS);
		        TransactionTopologyStatusInfo statusInfo = new TransactionTopologyStatusInfo();
		        statusInfo.setErrorMsg("TOPOLOGY ERROR ON ROUTINE " + nodeEdge.getId() + ". (PARTIAL CLOSED ROUTINE)");
		        result.setStatusInfo(statusInfo);
			}
		} else {
			if (isPartial) {
			    result.setStatus(PARTIAL_STATUS);
		        TransactionTopologyStatusInfo statusInfo = new TransactionTopologyStatusInfo();
		        statusInfo.addInfo(TransactionStatusInfo.FLAW_TYPE_ERROR_INFO, "ROUTINE_NAME", ((paradigm == null) ? "N/A" : paradigm.getName()));
		        result.setStatusInfo(statusInfo);
			}
		}
	}
	return result;
}

/**
 * Error is final and returns 0. A missing stored status counts as ok, so a first computed ok
 * writes nothing and a change here moves ok to error; the last argument is true when the prior
 * status was missing or the ok constant.
 */
public int updateFlowTransactionStatus(Transaction transaction, BrainSessionDataRepository dataRep) {
	TransactionStatus formerStatus = transaction.getStatusByType(TYPE_FLOW);
	if (formerStatus == ERROR_FLOW_STATUS) return 0;
	TransactionStatusWrapper statusWrapper = getFlowStatus(transaction, dataRep);
	TransactionStatus status = statusWrapper.getStatus();
	if (status == null) return -1;
	if (formerStatus == null) formerStatus = OK_FLOW_STATUS;
	if (status.equals(formerStatus)) return 0;

	//update the status.
	if (statusWrapper.getStatusInfo() != null) transaction.getStatusInfoMap().put(TYPE_FLOW, statusWrapper.getStatusInfo());
	dataRep.getTransactionHandler().updateTransactionStatus(transaction, TYPE_FLOW, status, formerStatus == OK_FLOW_STATUS);
    fireStatusChanged(formerStatus, status, transaction, TYPE_FLOW);
    return 1;
}
/**
 * Each outgoing edge target that is a Routine is walked with a fresh FlowInfo of time 0. The first
 * error stops the loop; otherwise the last routine's result is returned, or ok when there are
 * none.
 */
protected TransactionStatusWrapper getFlowStatus(Transaction tran, BrainSessionDataRepository dataRep) {
	TransactionStatusWrapper result = new TransactionStatusWrapper(OK_FLOW_STATUS);
	List list = dataRep.outgoingEdgesOf(tran);

	for (int i = 0; i < list.size(); i++) {
		NodeLogicEdge edge = (NodeLogicEdge) list.get(i);
		NodeRuntimeInstance node = edge.getTargetNode();
		if (!(node instanceof Routine)) continue;
		Routine routine = (Routine)node;
		result = getFlowStatusForRoutine(routine, dataRep, new FlowInfo(0));
		if (result.getStatus() == ERROR_FLOW_STATUS) break;
	}
	return result;
}
/**
 * Walks inner edges depth first, giving each child a FlowInfo seeded with this node's creation
 * time (0 for dummies) and pulling back the smallest positive time found below through
 * updateMinBefore.
 */
public TransactionStatusWrapper getFlowStatusForRoutine(NodeRuntimeInstance node, BrainSessionDataRepository dataRep, FlowInfo flowInfo) {
	boolean isDummy = node.isDummy();
	TransactionStatusWrapper result = new TransactionStatusWrapper(OK_FLOW_STATUS);
	
	//if this is sub transaction node, check the flow status of that transaction first.
	if (node.getNodeType().equals("Transaction")) {
		// A flow error in a sub-transaction ends the walk before that node's edges are looked at.
		result = getFlowStatus((Transaction)node, dataRep);
		if (result.getStatus() == ERROR_FLOW_STATUS) {
			return result;
		}
	}
	
	List list = dataRep.outgoingEdgesOf(node); 
	for (int i = 0; i < list.size(); i++) {
		NodeLogicEdge nodeEdge = (NodeLogicEdge) list.get(i);
		if (!(nodeEdge instanceof InnerLogicEdge)) continue;
		InnerLogicEdge edge = (InnerLogicEdge) nodeEdge;
		NodeRuntimeInstance target = edge.getTargetNode();
		//update the time stamp
		FlowInfo dstFlowInfo = new FlowInfo(isDummy ? 0 : node.getCreatedTimeStamp());
		TransactionStatusWrapper newResult = getFlowStatusForRoutine(target, dataRep, dstFlowInfo);
			
		flowInfo.updateMinBefore(dstFlowInfo);
		// Overwritten for each edge, not accumulated: partial when the child reported partial and
		// either end is a dummy, or when this node is a dummy whose paradigm is not logic type 1
		// and a positive time was found below.
		flowInfo.isPartial = (dstFlowInfo.isPartial && (isDummy || target.isDummy())) 
			|| (isDummy && !node.getParadigm().isLogicFromType(1L) && dstFlowInfo.minTime > 0);

	    LogicEdgeStatus edgeStatus = (flowInfo.isPartial) ? EdgeTopologyStatusLogic.ERROR_FLOW_STATUS : EdgeTopologyStatusLogic.OK_FLOW_STATUS; 
		if (edgeStatus == EdgeTopologyStatusLogic.ERROR_FLOW_STATUS) {
			result.setStatus(ERROR_FLOW_STATUS);
			TransactionTopologyStatusInfo statusInfo = new TransactionTopologyStatusInfo();
			statusInfo.addInfo(TransactionStatusInfo.FLAW_TYPE_ERROR_INFO, 
					"ERROR_TYPE", "The transactio's event are not on the right order (flow).");
			statusInfo.addInfo(TransactionStatusInfo.FLAW_TYPE_ERROR_INFO, "ROUTINE_ID", edge.getId());
			result.setStatusInfo(statusInfo);
		}	
		//update edge as well
		updateRoutineLogicEdgeStatus(edge, edgeStatus, dataRep);
	    
		// While this node is still ok, the child's result is adopted, so a child's error rises to
		// the caller; an error set here is kept.
		if(result.getStatus() == OK_FLOW_STATUS) result = newResult;
	}

	return result;
}

/**
 * Edge updates are skipped when no logic is registered under TOPOLOGY.
 */
protected void updateRoutineLogicEdgeStatus(InnerLogicEdge edge, LogicEdgeStatus status, BrainSessionDataRepository dataRep) {
	EdgeTopologyStatusLogic edgeTopologyLogic = (EdgeTopologyStatusLogic)dataRep.getEdgeStatusLogic("TOPOLOGY");
	if (edgeTopologyLogic != null) edgeTopologyLogic.updateEdgeStatus(edge, status, dataRep);
}
/**
 *To send argument
 */
class FlowInfo {
	/**
	 * Smallest positive time seen so far, where 0 means none yet.
	 */
	long minTime = 0;
	boolean isPartial = false;
	
	public FlowInfo(long time) {
		minTime = time;
	}
	/**
	 * Keeps the smaller positive time and ignores 0: starting from 0, a dst of 500 sets 500, then
	 * 300 sets 300, then 0 leaves 300.
	 */
	public void updateMinBefore(FlowInfo dst) {
		if (dst.minTime > 0 && (minTime == 0 || dst.minTime < minTime)) minTime = dst.minTime;
	}
	/**
	 * As an inner class, it reads the enclosing FLOW_DELAY; with a delay of 0 and minTime 100, a
	 * routine created at 101 is later and one created at 100 is not.
	 */
	public boolean isLaterThan(long routineCreated) {
		return minTime > 0 && (routineCreated - minTime > FLOW_DELAY);
	}
}

}
