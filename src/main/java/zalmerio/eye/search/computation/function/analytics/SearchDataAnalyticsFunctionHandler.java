/*
 * Bundles what an analytics function needs to run a knowledge query: a processing object, the
 * request it runs, the key the request was built for, a filter manager and two arrays of filter
 * collections. Instances are cached and handed out by the manager, which marks the stored instance
 * as managed. The clone method gives each caller its own request object. The processing object,
 * filter manager and filter arrays stay shared with the stored instance, because super.clone
 * copies references.
 */
package zalmerio.eye.search.computation.function.analytics;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.knowledge.common.KnowledgeDataProcessing;
import zalmerio.eye.knowledge.common.KnowledgeDataRequest;

/** 
 * Holds the knowledge processing objects and filters used by an analytics function
 */
public class SearchDataAnalyticsFunctionHandler implements Cloneable
{
	//support knowledge api for records -------------
	protected transient KnowledgeDataProcessing knowledgeProcess = null;	
	protected transient KnowledgeDataRequest knowledgeRequest;
	protected transient String knowledgeRequestKey = null;	
	//support knowledge api for records +++++++++++++
	
	//filter manager 
	protected transient FilterManager filterManager;	
	protected transient FilterCollection[] riskFilters;
	protected transient FilterCollection[] monitorRiskFilters;	
	
	/**
	 * Set to true once the manager caches this handler. The clones of a cached handler then share
	 * one processing object, so processRequest synchronizes on it.
	 */
	protected transient boolean managerUsed = false;

	public KnowledgeDataProcessing getKnowledgeProcess() {
		return knowledgeProcess;
	}

	public void setKnowledgeProcess(KnowledgeDataProcessing knowledgeProcess) {
		this.knowledgeProcess = knowledgeProcess;
	}

	public KnowledgeDataRequest getKnowledgeRequest() {
		return knowledgeRequest;
	}

	public void setKnowledgeRequest(KnowledgeDataRequest knowledgeRequest) {
		this.knowledgeRequest = knowledgeRequest;
	}

	public String getKnowledgeRequestKey() {
		return knowledgeRequestKey;
	}

	public void setKnowledgeRequestKey(String knowledgeRequestKey) {
		this.knowledgeRequestKey = knowledgeRequestKey;
	}

	public FilterManager getFilterManager() {
		return filterManager;
	}

	public void setFilterManager(FilterManager filterManager) {
		this.filterManager = filterManager;
	}

	public FilterCollection[] getRiskFilters() {
		return riskFilters;
	}

	public void setRiskFilters(FilterCollection[] riskFilters) {
		this.riskFilters = riskFilters;
	}

	public FilterCollection[] getMonitorRiskFilters() {
		return monitorRiskFilters;
	}

	public void setMonitorRiskFilters(FilterCollection[] monitorRiskFilters) {
		this.monitorRiskFilters = monitorRiskFilters;
	}
	
	@Override
	public SearchDataAnalyticsFunctionHandler clone() throws CloneNotSupportedException {
		SearchDataAnalyticsFunctionHandler result =  (SearchDataAnalyticsFunctionHandler)super.clone();
		// Only the request is replaced by its own clone, so a caller that clears and refills its
		// request data works on a different request object than the cached handler and its other
		// clones.
		if (knowledgeRequest != null) result.knowledgeRequest = (KnowledgeDataRequest)knowledgeRequest.clone();		
		return result;
	}

	public boolean isManagerUsed() {
		return managerUsed;
	}

	public void setManagerUsed(boolean managerUsed) {
		this.managerUsed = managerUsed;
	}		
	
	
}
