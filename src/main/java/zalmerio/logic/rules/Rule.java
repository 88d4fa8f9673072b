package zalmerio.logic.rules;

/**
 * <p>
 * Title: Rule
 * </p>
 * 
 * <p>
 * Description:
 * 
 * The common interface for a logic engine rule
 * </p>
 * 
 */
public interface Rule {
	// return the id of a rule
	public String getId();

	/**
	 * Rule type as assigned by the owner; may be null.
	 */
	public String getRuleType();

	/**
	 * rules usually belong to a group. the default group is used by default
	 * 
	 * @return the name of the current group
	 */
	public String getRuleGroup();

	// basic functionality of a rule
	public void addExecutionStatusListener(RuleListener l);

	public void removeExecutionStatusListener(RuleListener l);

	/**
	 * Declared public here so any Rule can be cloned through the interface.
	 */
	public Object clone();

}
