package zalmerio.logic.rules;

/**
 * <p>Title: RuleListener</p>
 *
 * <p>Description:
 * a basic listener for rule execution
 * </p>
 *
 */

public interface RuleListener {
	/**
	 * Called once for each execution status a rule reports.
	 */
	public void ruleExecutionStatus(RuleEvent event);
}
