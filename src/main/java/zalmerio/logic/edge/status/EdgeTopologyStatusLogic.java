/*
 * Tracks an edge's flow status under type "4", which changes only through the three-argument
 * updateEdgeStatus; the overridden update methods do nothing.
 */
package zalmerio.logic.edge.status;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.edge.LogicEdgeStatus;
import zalmerio.logic.rules.RuleEvent;

public class EdgeTopologyStatusLogic extends EdgeStatusLogic {

	public static final String TYPE_FLOW="4";
	
	public static final LogicEdgeStatus OK_FLOW_STATUS = new LogicEdgeStatus(1);
	public static final LogicEdgeStatus ERROR_FLOW_STATUS = new LogicEdgeStatus(2);

	@Override
	public int updateEdgeStatus(LogicEdge edge, BrainSessionDataRepository dataRep) {
		return 0;
	}

	@Override
	public int updateEdgeStatusByRule(LogicEdge routine, RuleEvent event, BrainSessionDataRepository dataRep) {
		return 0;
	}
	
	
	public int updateEdgeStatus(InnerLogicEdge edge, LogicEdgeStatus status, BrainSessionDataRepository dataRep) {
		if (edge==null) {
			return 0;
		}
		LogicEdgeStatus formerStatus=edge.getStatusByType(TYPE_FLOW);
		// A missing flow status counts as OK, so setting OK on a fresh edge returns 0, while
		// setting the error status stores it and returns 1.
		if (formerStatus==null) {
			formerStatus=OK_FLOW_STATUS;
		}
		if (status.equals(formerStatus)) {
			return 0;
		}
		// The last argument is true when the former status is the OK_FLOW_STATUS object itself,
		// which includes the defaulted case.
		dataRep.getEdgeHandler().updateEdgeStatus(edge, TYPE_FLOW, status,formerStatus==OK_FLOW_STATUS);
		fireStatusChanged(formerStatus, status, edge, TYPE_FLOW);
		return 1;
	}

	


}
