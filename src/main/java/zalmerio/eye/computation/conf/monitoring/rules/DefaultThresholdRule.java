package zalmerio.eye.computation.conf.monitoring.rules;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.conf.monitoring.ComputationMonitorRuleResult;

/**
 * <p>Computation rule definition and functionality.</p>
 * <p>
 * Defined by:
 * <ul>
 * <li>runtime total risk threshold</li>
 * </ul>
 * 
 * @see ComputationMonitorRule
 * @see SimpleThresholdRule
 */
public class DefaultThresholdRule extends SimpleThresholdRule {
    /**
     * The constant representing the rule type.
     */
    public static final String DEFAULT_THRESHOLD_RULE_TYPE = "DefaultThreshold";

    /**
     * Constructor. (used for the configuration reloading).
     */
    public DefaultThresholdRule() {
    }

    /**
     * Constructor.
     * 
     * @param threshold the effected risk threshold (above which the rule is
     *            considered to be met).
     */
    public DefaultThresholdRule(int threshold) {
	super(threshold);
    }

    /**
     * Returns the rule type.
     * 
     * @return the rule type.
     * 
     * @see ComputationMonitorRule#getRuleType()
     */
    @Override
    public String getRuleType() {
	return DEFAULT_THRESHOLD_RULE_TYPE;
    }

    /**
     * Returns the rule result based on the provided computation results.
     * 
     * @param results - the desired results set.
     * @return the rule result.
     */
    @Override
    public ComputationMonitorRuleResult getResult(ComputationResults results) {
	if (results == null) {
	    return null;
	}
	// The cast holds only while the factory maps this rule type to a DefaultThresholdRuleResult.
	DefaultThresholdRuleResult ruleResult = (DefaultThresholdRuleResult) ComputationMonitorRuleResult
		.createRuleResultByType(getRuleType());
	ruleResult.setStartTime(results.getStartTime());
	ruleResult.setEndTime(results.getEndTime());

	ComputationResult allResult = results.getAllResult();
	if (allResult != null) {
	    // The stored weight is the configured threshold, not the observed total weight; the
	    // comparison below still uses the observed weight from the all-result.
	    ruleResult.setWeight(getThreshold());
	    // Met when the total weight reaches the threshold; with threshold 50, a weight of 50 meets
	    // it and 49 does not.
	    ruleResult.setRuleMet(allResult.getWeight() >= getThreshold());
	}

	return ruleResult;
    }

}
