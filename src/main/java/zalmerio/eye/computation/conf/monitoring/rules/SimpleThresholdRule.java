package zalmerio.eye.computation.conf.monitoring.rules;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.conf.monitoring.ComputationMonitorRule;
import zalmerio.eye.computation.conf.monitoring.ComputationMonitorRuleResult;
import zalmerio.eye.util.XMLUtil;

/**
 * <p>Computation rule definition and functionality.</p>
 *
 * <p>Defined by:
 *    <ul><li>runtime total risk threshold</li>
 *    </ul></p>
 *
 * @see ComputationMonitorRule
 */
public class SimpleThresholdRule extends ComputationMonitorRule{
	/**
     * The threshold attribute key.
     */
    public static final String THRESHOLD_ATT = "threshold";
    /**
     * The constant representing the rule type.
     */
    public static final String SIMPLE_THRESHOLD_RULE_TYPE = "SimpleThreshold";
    // default attribute ====================================================
    /**
     * The effected risk threshold.
     */
    protected int threshold = Configuration.getInstance().getPropertiesManager().
                            getPropertyAsInt("dashboard.UI.defaultRiskValueAlert", -1);

    /**
     * Constructor. (used for the configuration reloading).
     */
    public SimpleThresholdRule(){}

    /**
     * Constructor.
     *
     * @param  threshold the effected risk threshold
     *         (above which the rule is considered to be met).
     */
    public SimpleThresholdRule(int threshold){
        // Replaces the default that the field initializer already read from the property.
        this.threshold = threshold;
    }

    // -----------------------
    // Methods
    // -----------------------

    /**
     * Return the effected threshold.
     *
     * @return the effected threshold.
     */
    public int getThreshold() {
        return threshold;
    }

    /**
     * Sets the effected threshold.
     *
     * @param threshold the effected threshold.
     */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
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
        return SIMPLE_THRESHOLD_RULE_TYPE;
    }

    // -----------------------
    // XML
    // -----------------------
    /**
     * Returns the rule XML element definition.
     *
     * @param doc - the document to be used for creating the element.
     * @return the rule XML element definition.
     *
     * @see ComputationMonitorRule#getConfiguration(org.w3c.dom.Document)
     */
    @Override
    public Element getConfiguration(Document doc){
        // Subclasses call this and then add their own attributes to the returned element.
        Element elem = super.getConfiguration(doc);
        elem.setAttribute(THRESHOLD_ATT, String.valueOf(getThreshold()));
        return elem;
    }

    /**
     * Sets the rule object based on the provided XML element definition.
     *
     * @param elem - the rule XML element definition.
     *
     * @see ComputationMonitorRule#setConfiguration(Element)
     */
    @Override
    public void setConfiguration(Element elem){
        // A missing threshold attribute gives -1, not the property default used by the no-argument
        // constructor.
        setThreshold(XMLUtil.getAttribute(elem, THRESHOLD_ATT, -1));
    }

    // -----------------------
    // Results
    // -----------------------

    /**
     * Returns the rule result based on the provided computation results.
     *
     * @param results - the desired results set.
     * @return the rule result.
     */
    @Override
    public ComputationMonitorRuleResult getResult(ComputationResults results){
        // A null result set gives a null rule result instead of an unmet one.
        if(results == null) return null;

        // result
        SimpleThresholdRuleResult ruleResult = (SimpleThresholdRuleResult)
                ComputationMonitorRuleResult.createRuleResultByType(getRuleType());
        ruleResult.setStartTime(results.getStartTime());
        ruleResult.setEndTime(results.getEndTime());

        // Reads the result under the filter type; with no such result the rule stays unmet.
        ComputationResult filterResult = results.getResultByType(riskFilterType);
        if(filterResult != null){
            ruleResult.setWeight(filterResult.getWeight());
            // Met at equality: a threshold of 30 and a weight of 30 meet the rule.
            ruleResult.setRuleMet(filterResult.getWeight() >= getThreshold());
        }

        return ruleResult;
    }
}
