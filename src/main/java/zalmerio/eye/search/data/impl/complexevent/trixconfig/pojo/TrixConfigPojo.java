/*
 * Holds configuration values as plain fields with matching setters and getters. Nested sections
 * use their own config types, enrichment sections stay as raw JSON trees keyed by name, and
 * flag-like settings are kept as strings rather than booleans.
 */
package zalmerio.eye.search.data.impl.complexevent.trixconfig.pojo;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

// Object, that represents trixconfig.json as it's written in file
// No transformation is applicable here
public class TrixConfigPojo {

    // fields
    protected TrixConfig trix;
    protected CepConfig cep;
    protected CepNodeConfig cepNode;

    protected TimeFrameConfig timeframe;

    protected String startRule;

    protected String endRule;

    /**
     * Stored as the raw string. Nothing in this class parses or validates it.
     */
    protected String runOnDataInParallel;

    /**
     * Maps enrichment names to unparsed JSON subtrees, so their shape is not checked here.
     */
    protected Map<String, JsonNode> enrichments;

    protected Map<String, JsonNode> defaultEnrichments;

    /**
     * Kept as text like the other flags, so any value the source supplies is accepted.
     */
    protected String changesOnly;

    protected String includeInStatisticsQueryFilter;

    // setters
    public void setTrix(TrixConfig trix) {
        this.trix = trix;
    }

    public void setCep(CepConfig cep) {
        this.cep = cep;
    }

    public void setCepNode(CepNodeConfig cepNode) {
        this.cepNode = cepNode;
    }

    public void setTimeframe(TimeFrameConfig timeframe) {
        this.timeframe = timeframe;
    }

    public void setStartRule(String startRule) {
        this.startRule = startRule;
    }

    public void setEndRule(String endRule) {
        this.endRule = endRule;
    }

    public void setRunOnDataInParallel(String runOnDataInParallel) {
        this.runOnDataInParallel = runOnDataInParallel;
    }

    /**
     * The caller's map is stored as the same instance, so later changes by the caller show through
     * getEnrichments.
     */
    public void setEnrichments(Map<String, JsonNode> enrichments) {
        this.enrichments = enrichments;
    }

    public void setDefaultEnrichments(Map<String, JsonNode> defaultEnrichments) {
        this.defaultEnrichments = defaultEnrichments;
    }

    public void setChangesOnly(String changesOnly) {
        this.changesOnly = changesOnly;
    }

    public void setIncludeInStatisticsQueryFilter(String includeInStatisticsQueryFilter) {
        this.includeInStatisticsQueryFilter = includeInStatisticsQueryFilter;
    }

    // getters
    public TrixConfig getTrix() {
        return trix;
    }

    public CepConfig getCep() {
        return cep;
    }

    public CepNodeConfig getCepNode() {
        return cepNode;
    }

    public TimeFrameConfig getTimeframe() {
        return timeframe;
    }

    public String getStartRule() {
        return startRule;
    }

    public String getEndRule() {
        return endRule;
    }

    public String getRunOnDataInParallel() {
        return runOnDataInParallel;
    }

    /**
     * Returns the stored instance itself, so changes made through it affect this object.
     */
    public Map<String, JsonNode> getEnrichments() {
        return enrichments;
    }

    public Map<String, JsonNode> getDefaultEnrichments() {
        return defaultEnrichments;
    }

    public String getChangesOnly() {
        return changesOnly;
    }

    public String getIncludeInStatisticsQueryFilter() {
        return includeInStatisticsQueryFilter;
    }
}
