package zalmerio.eye.computation.conf.monitoring.rules;

/**
 * <p>
 * Defines the result of the execution of ThresholdRule.
 * </p>
 * 
 * @see SimpleThresholdRule
 * @see SimpleThresholdRuleResult
 */
public class DefaultThresholdRuleResult extends SimpleThresholdRuleResult {
   
    public String getType() {
    	// Must match DefaultThresholdRule's type string so the factory and the result agree on the
    	// type.
    	return DefaultThresholdRule.DEFAULT_THRESHOLD_RULE_TYPE;
    }

}
