package zalmerio.logic.routine.rules;

import zalmerio.logic.common.RuntimeInstance;
import zalmerio.logic.rules.TimeRule;

/**
 * <p>Title: RoutineTimeRule</p>
 *
 * <p>Description:
 * Rule defining time activation of a routine
 * </p> 
 *
 */
public class RoutineTimeRule extends TimeRule {
	/**
	 * calculates the next activation interval relative to the current time
	 */
	public long calculateNextActivationInterval(RuntimeInstance entity){
		// Delegates with the current wall-clock time, so the result is relative to the moment of
		// the call.
		return calculateNextActivationInterval(entity,System.currentTimeMillis());
	}
	
	/**
	 * @param entity
	 * @param time
	 * @return always -1
	 */
	public long calculateNextActivationInterval(RuntimeInstance entity, long time) {
	// Always returns -1 whatever the entity or time, so a routine never gets a computed next
	// activation from this rule.
	return -1;
	}
}
