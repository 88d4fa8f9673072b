package zalmerio.eye.computation.conf.monitoring.rules;

/**
 * <p>Defines the result of the execution of ThresholdCountRule.</p>
 *
 * @see SimpleThresholdRule
 * @see SimpleThresholdRuleResult
 */
public class ThresholdCountRuleResult extends SimpleThresholdRuleResult{
    /**
	 * Returns the rule type.
	 * 
	 * @return the rule type.
	 * 
	 */
	@Override
	public String getType() {
		// Must match ThresholdCountRule.THRESHOLD_COUNT_RULE_TYPE so the factory and the result
		// agree on the type.
		return "ThresholdCount";
	}

    // default attribute ====================================================
    /**
     * The desired count for the filtered events.
     */
    protected int count = 1;

    // -----------------------
    // Methods
    // -----------------------

    /**
     * Returns the rule result textual interpretation.
     *
     * @return the rule result textual interpretation.
     */
    @Override
    public String toString(){
        // The weight is the filtered result's weight, which the text reports as a minimum risk
        // level.
        return "Threshold count rule - total of " + getCount() +
                " predefined events with a minimum risk level of " +
                getWeight();
    }

    /**
     * Return the rule matched count.
     *
     * @return the rule matched count.
     */
    public int getCount() {
        return count;
    }

    /**
     * Sets the rule matched count.
     *
     * @param count the rule matched count.
     */
    public void setCount(int count) {
        this.count = count;
    }
}
