package zalmerio.eye.computation.conf.monitoring.rules;

import zalmerio.eye.computation.conf.monitoring.ComputationMonitorRuleResult;

/**
 * <p>Defines the result of the execution of SimpleThresholdRule:
 * the time range of the computation results and the risk weight found.</p>
 *
 * @see SimpleThresholdRule
 */
public class SimpleThresholdRuleResult extends ComputationMonitorRuleResult {

    /**
     * Start time of the computation results the rule was evaluated on.
     */
    protected long startTime = -1;

    /**
     * End time of the computation results the rule was evaluated on.
     */
    protected long endTime = -1;

    /**
     * The risk weight found for the rule.
     */
    protected double weight = 0;

    /**
     * Returns the rule type.
     *
     * @return the rule type.
     */
    @Override
    public String getType() {
        return SimpleThresholdRule.SIMPLE_THRESHOLD_RULE_TYPE;
    }

    /**
     * Returns the rule result textual interpretation.
     *
     * @return the rule result textual interpretation.
     */
    @Override
    public String toString() {
        return "Threshold rule - risk level: " + getWeight();
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }
}
