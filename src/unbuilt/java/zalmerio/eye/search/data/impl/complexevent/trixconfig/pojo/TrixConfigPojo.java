/*
 * Aggregates one trix configuration: the TrixConfig, CepConfig, CepNodeConfig and TimeFrameConfig
 * sections, the start and end rules, the enrichment maps and a few scalar settings. Every scalar
 * setting is a raw String, so any conversion to numbers or booleans happens in the caller. Each
 * field has a plain getter and setter, with no defaults and no validation, so any field may be
 * null.
 */
package zalmerio.eye.search.data.impl.complexevent.trixconfig.pojo;

import java.util.Map;

public class TrixConfigPojo {
    protected TrixConfig trix ;
    protected CepConfig cep ;
    protected CepNodeConfig cepNode ;
    protected TimeFrameConfig timeframe ;
    protected String startRule ;
    protected String endRule ;
    protected String runOnDataInParallel ;
    /**
     * The getters return the stored map itself, so changes made by a caller show up in this
     * object.
     */
    protected Map<String,String> enrichments;
    protected Map<String,String> defaultEnrichments;
    protected String changesOnly;

    public TrixConfig getTrix() {
        return trix;
    }

    public void setTrix(TrixConfig trix) {
        this.trix = trix;
    }

    public CepConfig getCep() {
        return cep;
    }

    public void setCep(CepConfig cep) {
        this.cep = cep;
    }

    public TimeFrameConfig getTimeframe() {
        return timeframe;
    }

    public void setTimeframe(TimeFrameConfig timeframe) {
        this.timeframe = timeframe;
    }

    public String getStartRule() {
        return startRule;
    }

    public void setStartRule(String startRule) {
        this.startRule = startRule;
    }

    public String getEndRule() {
        return endRule;
    }

    public void setEndRule(String endRule) {
        this.endRule = endRule;
    }

    public String getRunOnDataInParallel() {
        return runOnDataInParallel;
    }

    public void setRunOnDataInParallel(String runOnDataInParallel) {
        this.runOnDataInParallel = runOnDataInParallel;
    }

    public CepNodeConfig getCepNode() {
        return cepNode;
    }

    public void setCepNode(CepNodeConfig cepNode) {
        this.cepNode = cepNode;
    }

	public String getChangesOnly() {
		return changesOnly;
	}

	public void setChangesOnly(String changesOnly) {
		this.changesOnly = changesOnly;
	}

	/**
	 * No copy is made here; callers share the same map instance.
	 */
	public Map<String, String> getEnrichments() {
		return enrichments;
	}

	public void setEnrichments(Map<String, String> enrichments) {
		this.enrichments = enrichments;
	}

	public Map<String, String> getDefaultEnrichments() {
		return defaultEnrichments;
	}

	public void setDefaultEnrichments(Map<String, String> defaultEnrichments) {
		this.defaultEnrichments = defaultEnrichments;
	}
	
	
	

}
