package zalmerio.eye.computation.conf.monitoring.rules;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationsResultFilter;
import zalmerio.eye.computation.conf.monitoring.ComputationMonitorRuleResult;
import zalmerio.eye.util.XMLUtil;

/**
 * <p>Content rule definition and functionality.</p>
 *
 * <p>Defined by:
 *    <ul><li>runtime total risk threshold</li>
 *        <li>desired confidence level</li>
 *    </ul></p>
 *
 *
 * @see ComputationMonitorRule
 * @see SimpleThresholdRule
 */
public class KnowledgeRule extends SimpleThresholdRule{
    /**
     * The confidence level attribute key.
     */
    public static final String CONFIDENCE_LEVEL_ATT = "confidence";
   
    /**
     * The constant representing the rule type.
     */
    public static final String KNOWLEDGE_RULE_TYPE = "Knowledge";
    // default attribute ====================================================
    /**
     * The desired confidence level of the matched content results. 
     */
    protected int confidenceLevel = -1;

    /**
     * Constructor. (used for the configuration reloading).
     */
    public KnowledgeRule(){}

    /**
     * Constructor.
     *
     * @param  threshold the effected risk threshold
     *         (above which the rule is considered to be met).
     * @param  confidenceLevel the desired confidence level.
     */
    public KnowledgeRule(int threshold, int confidenceLevel){
        super(threshold);
        setConfidenceLevel(confidenceLevel);
    }

    // -----------------------
    // Methods
    // -----------------------

    /**
     * Return the confidence level.
     *
     * @return the confidence level.
     */
    public int getConfidenceLevel() {
        return confidenceLevel;
    }

    /**
     * Sets the confidence level.
     *
     * @param confidenceLevel the confidence level.
     */
    public void setConfidenceLevel(int confidenceLevel) {
        this.confidenceLevel = confidenceLevel;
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
        return KNOWLEDGE_RULE_TYPE;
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
        // The parent writes the threshold first; this adds the confidence level to the same
        // element.
        Element elem = super.getConfiguration(doc);
        elem.setAttribute(CONFIDENCE_LEVEL_ATT, String.valueOf(getConfidenceLevel()));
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
        // A missing confidence attribute falls back to -1, matching the field default.
        setConfidenceLevel(XMLUtil.getAttribute(elem, CONFIDENCE_LEVEL_ATT, -1));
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
        // result
        ComputationsResultFilter f = new ComputationsResultFilter();
        // A confidence level of -1 is passed as is; the field and the XML default are both -1.
        f.setConfidenceLevel(getConfidenceLevel());
        KnowledgeRuleResult ruleResult = (KnowledgeRuleResult)
                ComputationMonitorRuleResult.createRuleResultByType(getRuleType());
        ruleResult.setStartTime(results.getStartTime());
        ruleResult.setEndTime(results.getEndTime());
        // Filtering by confidence level happens after the time range is copied, so the result
        // keeps the range of the unfiltered set.
        results = results.getResultsByFilter(f);
        // A filter that yields no result set makes the whole rule result null, not an unmet
        // result.
        if(results == null) return null;

        // Looks up the content risk type, not the filter type the parent class uses.
        ComputationResult filterResult = results.getResultByType(riskContentType);
        // With no matching result the rule stays unmet and its weight keeps its default.
        if(filterResult != null){
            ruleResult.setWeight(filterResult.getWeight());
            ruleResult.setRuleMet(filterResult.getWeight() >= getThreshold());
        }
        return ruleResult;
    }

}
