package zalmerio.logic.rules;

import zalmerio.logic.common.RuntimeInstance;

/**
 * <p>
 * Title: TimeRule
 * </p>
 * 
 * <p>
 * Description: a rule that defines the interval when an instance should be
 * activated
 * </p>
 *  
 */

public abstract class TimeRule extends AbstractRule {

	// rule group of time rules
	public static final String TIME_GROUP = "timeGroup";

	public TimeRule() {
		super();
		// Time rules are placed in TIME_GROUP rather than the default group.
		super.setRuleGroup(TIME_GROUP);
	}

	/**
	 * Returns the activation interval computed for the entity relative to the given time.
	 */
	public abstract long calculateNextActivationInterval(
			RuntimeInstance entity, long time);

}
