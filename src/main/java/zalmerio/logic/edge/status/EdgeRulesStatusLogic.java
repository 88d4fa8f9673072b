/*
 * Rule-driven edge status logic whose two update methods change nothing and always return 0. Its
 * three status constants, with codes 0, 1 and 2, are shared with subclasses such as
 * EdgeTimeStatusLogic.
 */
package zalmerio.logic.edge.status;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.edge.LogicEdgeStatus;
import zalmerio.logic.rules.RuleEvent;

public class EdgeRulesStatusLogic extends EdgeStatusLogic {

	

	public static final LogicEdgeStatus UNKNOWN_STATUS = new LogicEdgeStatus(0);
	public static final LogicEdgeStatus SUCCESS_STATUS = new LogicEdgeStatus(1);

	public static final LogicEdgeStatus FAILED_STATUS = new LogicEdgeStatus(2);

	@Override
	public int updateEdgeStatus(LogicEdge edge, BrainSessionDataRepository dataRep) {
	
		return 0;
	}


	@Override
	public int updateEdgeStatusByRule(LogicEdge routine, RuleEvent event, BrainSessionDataRepository dataRep) {
	
		return 0;
	}

}
