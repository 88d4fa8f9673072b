/*
 * Marks a routine edge's time status, type "3", as failed the first time a timeGroup rule reports
 * status 2 for that edge.
 */
package zalmerio.logic.edge.status;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.edge.LogicEdgeStatus;
import zalmerio.logic.rules.Rule;
import zalmerio.logic.rules.RuleEvent;

public class EdgeTimeStatusLogic extends EdgeRulesStatusLogic {

	public static final String TYPE_EDGE_TIME = "3";

	@Override
	public int updateEdgeStatusByRule(LogicEdge edge, RuleEvent event, BrainSessionDataRepository dataRep) {
		
		InnerLogicEdge routineEdge=(InnerLogicEdge)edge;
		Rule rule=(Rule)event.getSource();
		
		if (rule!=null) {
			if ("timeGroup".equals(rule.getRuleGroup())) {
				if (event.getResult().getStatus()==2) {
					LogicEdgeStatus formerStatus = routineEdge.getStatusByType(TYPE_EDGE_TIME);
					// Only an edge with no time status yet is changed; later failures return 0, so
					// the failure is stored and announced once, as a move from unknown to failed.
					if (formerStatus == null) {
						dataRep.getEdgeHandler().updateEdgeStatus(routineEdge, TYPE_EDGE_TIME, FAILED_STATUS, true);
						fireRuleStatusChanged(UNKNOWN_STATUS, FAILED_STATUS,routineEdge,TYPE_EDGE_TIME, event);
						return 1;
					}
				}
			}
		}
		return 0;
	}


}
