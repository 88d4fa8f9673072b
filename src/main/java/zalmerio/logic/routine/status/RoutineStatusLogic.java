package zalmerio.logic.routine.status;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.rules.RuleEvent;
import zalmerio.logic.status.StatusLogic;

/**
 * <p>Title: RoutineStatusLogic</p>
 *
 * <p>Description: an interface defining basics for routine status logic</p>
 *
 */
public abstract  class RoutineStatusLogic  extends StatusLogic{
	
	/**
	 * update the status of the provided routine according to incoming data that was stored in the data repository
	 * @param routine - the routine which status should be updated
	 * @param session - the data repository from which current status is retrieved including the current time interval
	 * @return -1 for an error, otherwise the number of updated status levels
	 */
	public abstract int updateRoutineStatus(Routine routine,
			BrainSessionDataRepository session);
	
	
	/**
	 * Applies a status change driven by a rule event; the return value follows the same convention
	 * as updateRoutineStatus.
	 */
	public abstract int updateRoutineStatusByRule(Routine routine, RuleEvent event, BrainSessionDataRepository dataRep);
}
