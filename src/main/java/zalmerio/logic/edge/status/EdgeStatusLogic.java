/*
 * Contract for edge status strategies, which update an edge's status either directly or in
 * response to a rule event; the implementations shown return 1 after a change and 0 otherwise.
 */
package zalmerio.logic.edge.status;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.rules.RuleEvent;
import zalmerio.logic.status.StatusLogic;

public abstract class EdgeStatusLogic extends StatusLogic {

	public abstract int updateEdgeStatus(LogicEdge edge, BrainSessionDataRepository dataRep);

	public abstract int updateEdgeStatusByRule(LogicEdge edge, RuleEvent event, BrainSessionDataRepository dataRep);
}
