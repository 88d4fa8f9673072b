package zalmerio.eye.computation.conf.monitoring.rules;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationsResultFilter;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.monitoring.ComputationMonitorRuleResult;
import zalmerio.eye.util.XMLUtil;

/**
 * <p>Threshold count rule.</p>
 *
 * <p>Defined by:
 *    <ul><li>runtime total risk threshold</li>
 *        <li>desired count</li>
 *    </ul></p>
 *
 *
 * @see ComputationMonitorRule
 * @see SimpleThresholdRule
 */
public class ThresholdCountRule extends SimpleThresholdRule{
    /**
     * The count attribute key.
     */
    public static final String COUNT_ATT = "count";
    /**
     * The constant representing the rule type.
     */
    public static final String THRESHOLD_COUNT_RULE_TYPE = "ThresholdCount";

    // default attribute ====================================================
    /**
     * The desired count of the filtered events.
     */
    protected int count = 1;

    /**
     * Constructor. (used for the configuration reloading).
     */
    public ThresholdCountRule(){}

    /**
     * Constructor.
     *
     * @param  threshold the effected risk level threshold.
     * @param  count the effected total events with the defined threshold.
     */
    public ThresholdCountRule(int threshold, int count){
        super(threshold);
        setCount(count);
    }

    // -----------------------
    // Methods
    // -----------------------

    /**
     * Return the effected count.
     *
     * @return the effected count.
     */
    public int getCount() {
        return count;
    }

    /**
     * Sets the effected count.
     *
     * @param count the effected count.
     */
    public void setCount(int count) {
        this.count = count;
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
        return THRESHOLD_COUNT_RULE_TYPE;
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
     * @see SimpleThresholdRule
     */
    @Override
    public Element getConfiguration(Document doc){
        Element elem = super.getConfiguration(doc);
        elem.setAttribute(COUNT_ATT, String.valueOf(getCount()));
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
        super.setConfiguration(elem);
        // A missing count attribute falls back to 1, matching the field default.
        setCount(XMLUtil.getAttribute(elem, COUNT_ATT, 1));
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
        if(results == null) return null;

        // filter
        ComputationsResultFilter f = new ComputationsResultFilter();
        HashMap<String, String> thresholds = new HashMap<String, String>();
        // This local name hides the inherited riskFilterType, so the key is always built from the
        // default health type here.
        String riskFilterType = ComputationConfiguration.getInstance().getDefaultHealthType() + "_Filter";
        // The threshold goes into the filter, so only events at or above it are kept before
        // counting.
        thresholds.put(riskFilterType, String.valueOf(getThreshold()));
        f.setThresholds(thresholds);
        // Reassigning results means the time range and total below come from the filtered set.
        results = results.getResultsByFilter(f);
        // A filter that yields no result set makes the rule result null.
        if(results == null) return null;

        // result
        ThresholdCountRuleResult ruleResult = (ThresholdCountRuleResult)
                ComputationMonitorRuleResult.createRuleResultByType(getRuleType());
        ruleResult.setStartTime(results.getStartTime());
        ruleResult.setEndTime(results.getEndTime());

        ComputationResult filterResult = results.getResultByType(riskFilterType);
        if(filterResult != null){
            ruleResult.setWeight(filterResult.getWeight());
            // Met when the number of filtered events reaches count; with count 3, three events
            // meet it.
            ruleResult.setRuleMet(results.getTotal() >= getCount());
            // The long total is cast to int and would wrap above Integer.MAX_VALUE.
            ruleResult.setCount((int)results.getTotal());
        }

        return ruleResult;
    }
}
