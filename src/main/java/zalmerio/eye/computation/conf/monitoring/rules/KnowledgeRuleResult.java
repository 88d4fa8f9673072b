package zalmerio.eye.computation.conf.monitoring.rules;

/**
 * <p>Defines the result of the execution of KnowledgeRule.</p>
 *    
 *
 * @see KnowledgeRule
 * @see SimpleThresholdRuleResult
 */
public class KnowledgeRuleResult extends SimpleThresholdRuleResult{
    /**
	 * Returns the rule type.
	 * 
	 * @return the rule type.
	 * 
	 */
	@Override
	public String getType() {
		// Must match KnowledgeRule.KNOWLEDGE_RULE_TYPE so the factory and the result agree on the
		// type.
		return "Knowledge";
	}	

    
    // default attribute ====================================================
    /**
     * The desired confidence level of the matched content results. 
     */
    protected int confidenceLevel = -1;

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
        // The weight shown is the observed content risk weight, not the threshold.
        return "Content rule - risk level for content events: " + getWeight();
    }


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
        // KnowledgeRule.getResult never calls this, so it stays -1 unless set elsewhere.
        this.confidenceLevel = confidenceLevel;
    }
}
